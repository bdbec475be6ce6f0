package it.innova.ambiente.logic;

import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONException;
import org.junit.Test;

public class WifiTest {

    @Test(timeout = 20000)
    public void deviceThatNeverAnswersTimesOut() throws Exception {
        // the connection is taken in the socket's backlog, and no answer ever comes
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + device.getLocalPort() + "/api/v/1/status";
            assertThrows(JSONException.class, () -> Wifi.getJSONObjectFromURL(url));
        }
    }
}
