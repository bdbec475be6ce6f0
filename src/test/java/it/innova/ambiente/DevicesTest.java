/*
 * Robolectric tests that start a HomeNetwork with the listed cloud, board and butler, call the
 * activity's device bridge methods from a phone joined to it, and check both the event thrown back
 * to the page and what the network recorded. The network is kept in a field so that the @After
 * method stops it after every test, including failed ones. Other tests check HTTPRequest's JSON
 * round trip, which class ESP8266.factory picks for a board's type and firmware, and Device's type
 * codes and API paths.
 */
package it.innova.ambiente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.innova.ambiente.data.Device;
import it.innova.ambiente.data.DuePuntoZero;
import it.innova.ambiente.data.DuePuntoZeroOld;
import it.innova.ambiente.data.ESP8266;
import it.innova.ambiente.data.ESP8266Interface;
import it.innova.ambiente.data.Fancoil;
import it.innova.ambiente.logic.HTTPRequest;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HomeNetwork;

/**
 * Devices, cloud and butlers, played by the stand-in in stubs/ at the addresses that the pom's
 * settings point the app at: the board's access point at 127.0.0.2, the clouds at 127.0.0.1:8090.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static final String CLOUD = "cloud=127.0.0.1:8090";
    /**
     * The fields in order are address, uid, serial, name, type code and firmware version;
     * listDevices reports the type code 001 as "20".
     */
    private static final String BOARD = "board=127.0.0.2,A1B2,SN20,Kitchen,001,1.0.40";
    /**
     * The fields are address, uid and name; listDevices also reports the uid as the butler's
     * serial.
     */
    private static final String BUTLER = "butler=127.0.0.3,BT7,Hall";
    private static final String LINK = "http://127.0.0.3/index.php?Action=Link";

    private HomeNetwork network;

    @After
    public void stopNetwork() {
        if (network != null)
            network.stop();
    }

    private Phone phoneAtHome() throws Exception {
        Phone phone = new Phone();
        phone.joinWifi("home", "127.0.0.1");
        return phone;
    }

    @Test
    public void listDevicesFindsBoardsAndButlers() throws Exception {
        network = HomeNetwork.start(BOARD, BUTLER);
        Phone phone = phoneAtHome();
        phone.activity.listDevices();
        String event = phone.nextEvent(45000);
        assertTrue(event, event.startsWith("listDevicesSuccess {\"devices\": ["));
        assertTrue(event, event.contains("{\"uid\":\"A1B2\",\"name\":\"Kitchen\",\"serial\":\"SN20\",\"ipAddress\":\"127.0.0.2\",\"type\":\"20\",\"cloudConnected\":true}"));
        assertTrue(event, event.contains("{\"uid\":\"BT7\",\"name\":\"Hall\",\"serial\":\"BT7\",\"ipAddress\":\"127.0.0.3\",\"type\":\"BUTLER\",\"cloudConnected\":false}"));
        // Splitting on "uid" gives one more piece than there are matches, so two devices give
        // three pieces and the count is exactly 2.
        assertEquals(2, event.split("\"uid\"").length - 1);
    }

    @Test
    public void cloudConnectionRegistersTheBoard() throws Exception {
        network = HomeNetwork.start(CLOUD, BOARD);
        Phone phone = phoneAtHome();
        phone.activity.cloudConnection("home", "secret", 1);
        assertEquals("cloudConnectionSuccess {\"uid\": \"A1B2\", \"serial\": \"SN20\"}", phone.nextEvent());
        HomeNetwork.Board board = network.board("A1B2");
        // The board keeps the essid, password and dhcp flag that were passed to cloudConnection.
        assertEquals("home secret 1", board.essid + " " + board.pwd + " " + board.dhcp);
    }

    @Test
    public void cloudConnectionFailsWithoutABoard() throws Exception {
        network = HomeNetwork.start(CLOUD);
        Phone phone = phoneAtHome();
        phone.activity.cloudConnection("home", "secret", 1);
        assertEquals("cloudConnectionError {}", phone.nextEvent());
    }

    @Test
    public void linkButlerLinksItToTheHome() throws Exception {
        network = HomeNetwork.start(BUTLER);
        Phone phone = phoneAtHome();
        // An empty home id fails and leaves the butler unlinked, with userId still null; the
        // second call, with home1, links it.
        phone.activity.linkButler(LINK, "user1", "");
        assertEquals("linkButlerError {}", phone.nextEvent());
        assertNull(network.butler("BT7").userId);

        phone.activity.linkButler(LINK, "user1", "home1");
        assertEquals("linkButlerSuccess {}", phone.nextEvent());
        assertEquals("user1 home1", network.butler("BT7").userId + " " + network.butler("BT7").homeId);
    }

    @Test
    public void requestKeepsItsFieldsThroughJson() {
        Map<String, Object> params = new HashMap<>();
        params.put("essid", "home");
        HTTPRequest request = HTTPRequest.factory(HTTPRequest.POST, "http://127.0.0.2/api/v/1/network/set", params);
        request.setBasicAuth("user", "pass");
        request.setTimeout(5000);
        request.setRawPayload("{\"essid\":\"home\"}");
        request.setContentType("application/json");

        // The copy made from toJSON must keep the method, URL, params, timeout, content type, raw
        // payload and the Authorization header that setBasicAuth added.
        HTTPRequest copy = HTTPRequest.factoryFromJSON(request.toJSON());
        assertEquals("Basic dXNlcjpwYXNz", copy.getHeaders().get("Authorization"));
        assertEquals(HTTPRequest.POST + " http://127.0.0.2/api/v/1/network/set {essid=home} 5000 application/json {\"essid\":\"home\"}",
                copy.getMethod() + " " + copy.getUrl() + " " + copy.getParams() + " " + copy.getTimeout() + " " + copy.getContentType() + " " + copy.getRawPayload());
    }

    /** The class that factory picks for the board at the access point, its set-up and its cloud check. */
    private ESP8266Interface setUp(String type, String version) throws Exception {
        network = HomeNetwork.start(CLOUD, "board=127.0.0.2,A1B2,SN20,Kitchen," + type + "," + version);
        // A null result means the board was not recognised, so the set-up checks are skipped.
        ESP8266Interface esp = ESP8266.factory();
        if (esp != null) {
            esp.connect("home", "secret", 0);
            assertTrue(esp.checkConnection(0));
            assertEquals("A1B2 SN20 home secret 0", esp.getUid() + " " + esp.getSerial() + " " + network.board("A1B2").essid
                    + " " + network.board("A1B2").pwd + " " + network.board("A1B2").dhcp);
        }
        // Stopped here so the next call can start a new network; the tests still read the stopped
        // network's board record afterwards.
        network.stop();
        return esp;
    }

    @Test
    public void factoryPicksTheBoardByTypeAndFirmware() throws Exception {
        // Both 1.0.38 and 1.1 give DuePuntoZero while 1.0.9 gives DuePuntoZeroOld, so the version
        // parts are compared as numbers; compared as text, "1.0.9" would sort after "1.0.38". The
        // field waited holds the namespace the board received, in form style for these boards.
        assertEquals(DuePuntoZero.class, setUp("001", "1.0.38").getClass());
        assertEquals("namespace=it.kumbe.innovapp20", network.board("A1B2").waited);
        assertEquals(DuePuntoZero.class, setUp("001", "1.1").getClass());
        assertEquals(DuePuntoZeroOld.class, setUp("001", "1.0.9").getClass());
        assertEquals("namespace=it.kumbe.innovapp20", network.board("A1B2").waited);
        // A Fancoil board receives the namespace as JSON instead. An unknown type 003 and an
        // unparsable version 1.0.x both make factory return null.
        assertEquals(Fancoil.class, setUp("002", "1.0.1").getClass());
        assertEquals("{\"namespace\":\"it.kumbe.innova.fancoil\"}", network.board("A1B2").waited);
        assertNull(setUp("003", "1.0.40"));
        assertNull(setUp("001", "1.0.x"));

        // A butler at the access point's address is not taken for a board either.
        network = HomeNetwork.start("butler=127.0.0.2,BT7,Hall");
        assertNull(ESP8266.factory());
    }

    @Test
    public void typesAndApiPaths() {
        Device device = new Device();
        String types = "";
        // Type codes map 001 to 20, 002 to FCL and BUTLER to itself, while 003 maps to an empty
        // string, which gives the two final commas.
        for (String type : new String[] {"001", "002", "BUTLER", "003"}) {
            device.setType(type);
            types += device.getType() + ",";
        }
        assertEquals("20,FCL,BUTLER,,", types);

        // DuePuntoZero uses version 2 paths for network/set and setup but version 1 for status;
        // DuePuntoZeroOld and Fancoil use version 1.
        assertEquals("api/v/2/network/set api/v/2/setup api/v/1/status", new DuePuntoZero().getAPIResource("network/set") + " "
                + new DuePuntoZero().getAPIResource("setup") + " " + new DuePuntoZero().getAPIResource("status"));
        assertEquals("api/v/1/network/set api/v/1/network/set", new DuePuntoZeroOld().getAPIResource("network/set") + " "
                + new Fancoil().getAPIResource("network/set"));
    }
}
