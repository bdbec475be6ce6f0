/*
 * Robolectric tests of MainWebViewActivity's page bridge, its WebView clients, and its Wi-Fi and
 * location handling, each on a fresh Phone built in setUp. The tests call bridge methods directly,
 * then read the event thrown to the page through Phone.nextEvent, the next started screen through
 * nextOpened, and the shadows of the WebView, WifiManager and permissions. wifiManager and
 * scanCompleted are static on the activity, so they are read through the class. Permission results
 * are fed back by hand through onRequestPermissionsResult, with grantLocation called first when
 * later checks must see the grant.
 */
package it.innova.ambiente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import it.innova.ambiente.data.WifiNetwork;
import it.innova.ambiente.logic.Wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewActivityTest {

    /**
     * These are results for onRequestPermissionsResult, with one entry for the single permission
     * requested.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    /**
     * This is the action of the screen that a permission request starts under Robolectric, so
     * nextOpened reports a request by this name.
     */
    private static final String PERMISSION_ASKED = "android.content.pm.action.REQUEST_PERMISSIONS";

    private Phone phone;
    private MainWebViewActivity activity;
    private ShadowWebView webView;

    @Before
    public void setUp() {
        phone = new Phone();
        activity = phone.activity;
        webView = shadowOf(phone.webView);
    }

    /**
     * The grant is made at application level, so the activity's later permission checks see it;
     * tests call this before feeding GRANTED back.
     */
    private void grantLocation() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void setLocationEnabled(boolean enabled) {
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(enabled);
    }

    /**
     * Takes the next started screen off Robolectric's queue and gives its action, plus its data
     * URI when one is set; returns null when none is left. Each call consumes one screen, so a
     * later call sees only newer ones.
     */
    private String nextOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData());
    }

    @Test
    public void startLoadsTheAppWithItsBridge() {
        // At start the action bar is hidden, the scan-results receiver is registered, the page at
        // R.string.domain is loaded and the activity itself is exposed to the page as Android;
        // destroying the activity unregisters the receiver.
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        assertEquals(activity.getString(R.string.domain), webView.getLastLoadedUrl());
        assertSame(activity, webView.getJavascriptInterface("Android"));

        phone.controller.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void pageNavigationStaysOnTheAppHost() throws Exception {
        WebView view = phone.webView;
        // A load error such as a failed host lookup (code -2) replaces the page with the bundled
        // no_connection page.
        webView.getWebViewClient().onReceivedError(view, -2, "host lookup", "https://app.example/");
        assertEquals("file:///android_asset/html/no_connection.html", webView.getLastLoadedUrl());

        // Returning false keeps a link in the WebView: the app's host matches regardless of case,
        // and the bundled asset page stays in the WebView too.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(view, "https://APP.example/devices"));
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/html/no_connection.html"));
        assertNull(nextOpened());
        // A link to another host returns true and is handed to an ACTION_VIEW screen.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(view, "https://maps.example/place"));
        assertEquals(Intent.ACTION_VIEW + " https://maps.example/place", nextOpened());

        // A new-window request opens the link under the hit test in an ACTION_VIEW screen and
        // returns false, so no WebView window is made.
        webView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://help.example/"));
        assertFalse(webView.getWebChromeClient().onCreateWindow(view, false, true, null));
        assertEquals(Intent.ACTION_VIEW + " https://help.example/", nextOpened());

        // Back steps through the WebView history while there is any, and otherwise finishes the
        // activity.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity.clearHistory();
        // The history is cleared by a task posted to the main thread, so the looper must run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.wasClearHistoryCalled());
    }

    @Test
    public void wifiStateAndNetworkName() throws Exception {
        // The shadow Wi-Fi starts enabled, and getWifi reports the SSID that joinWifi set.
        activity.isWifiEnabled();
        assertEquals("wifiEnabled {}", phone.nextEvent());
        phone.joinWifi("home", "192.168.1.20");
        activity.getWifi();
        assertEquals("getWifiSuccess {\"ssid\":\"home\"}", phone.nextEvent());
    }

    @Test
    public void wifiOffOrMissing() throws Exception {
        // With Wi-Fi off the state event turns to wifiDisabled; with no Wi-Fi network info getWifi
        // fails, and the message that follows is not checked.
        MainWebViewActivity.wifiManager.setWifiEnabled(false);
        activity.isWifiEnabled();
        assertEquals("wifiDisabled {}", phone.nextEvent());

        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.getWifi();
        assertTrue(phone.nextEvent().startsWith("getWifiError "));
    }

    @Test
    public void wifiSettingsOpen() {
        // Both enableWifi and showWifi open the Wi-Fi settings screen.
        activity.enableWifi();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextOpened());
        activity.showWifi();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextOpened());
    }

    @Test
    public void grantedLocationOpensItsSettingsWhenOff() throws Exception {
        setLocationEnabled(false);
        activity.checkGPS();
        assertEquals("checkGPSDisabled {}", phone.nextEvent());

        // Without the permission, enableGPS first asks for it; once it is granted while location
        // is off, the result opens the location settings screen.
        activity.enableGPS();
        assertEquals(PERMISSION_ASKED, nextOpened());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextOpened());

        setLocationEnabled(true);
        activity.checkGPS();
        assertEquals("checkGPSEnabled {}", phone.nextEvent());
        // With location on, the same granted result opens nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        assertNull(nextOpened());
    }

    @Test
    public void locationPermissionRefusedOrAskedByThePage() {
        activity.enableGPS();
        assertEquals(PERMISSION_ASKED, nextOpened());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A refusal shows a toast and opens no settings screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        assertEquals("Permission denied to access your location", ShadowToast.getTextOfLatestToast());
        assertNull(nextOpened());

        List<String> answers = new ArrayList<>();
        // The callback records each answer the page would get, as "origin allowed".
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://tracker.example/", callback);
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example/", callback);
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example/", callback);
        grantLocation();
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example/", callback);
        // The answers come in prompt order: another origin is refused, and the app's origin is
        // refused while the permission is denied, also once a rationale would be shown, then
        // allowed once the permission is granted.
        assertEquals(List.of("https://tracker.example/ false", "https://app.example/ false", "https://app.example/ false", "https://app.example/ true"), answers);
    }

    @Test
    public void checkWifiSucceedsOnThatNetwork() throws Exception {
        // checkWifi succeeds when the phone's current SSID is the one named.
        phone.joinWifi("board-ap", "192.168.4.2");
        activity.checkWifi("board-ap");
        assertEquals("checkWifiSuccess {}", phone.nextEvent());
    }

    @Test
    public void stoppedCheckWifiFails() throws Exception {
        phone.joinWifi("home", "192.168.1.20");
        activity.checkWifi("board-ap");
        // On another network checkWifi keeps waiting, so no event comes within 2.5 seconds;
        // stopCheckWifi then ends the wait with an error.
        assertNull(phone.nextEvent(2500));
        activity.stopCheckWifi();
        assertEquals("checkWifiError {}", phone.nextEvent());
    }

    @Test
    public void scanWifiListsTheNetworksFound() throws Exception {
        ScanResult result = new ScanResult();
        result.SSID = "home";
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = "[WPA2-PSK-CCMP]";
        result.frequency = 2412;
        // One scan result is planted here; scanWifi waits for the scan-results broadcast, which
        // the test sends with results marked as updated.
        shadowOf(MainWebViewActivity.wifiManager).setScanResults(Collections.singletonList(result));

        activity.scanWifi();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        // The list uses WifiNetwork's field names, and Gson leaves out password and security
        // because they were never set; the static scanCompleted is set as well.
        assertEquals("listWifiSuccess {\"networks\": [{\"SSID\":\"home\",\"BSSID\":\"00:11:22:33:44:55\",\"capabilities\":\"[WPA2-PSK-CCMP]\",\"frequency\":2412}]}", phone.nextEvent());
        assertTrue(MainWebViewActivity.scanCompleted);
    }

    @Test
    public void throttledScanFails() throws Exception {
        activity.scanWifi();
        // A broadcast saying the results were not updated is reported as throttling.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        assertEquals("listWifiError {\"error\":\"SCAN_WIFI_THROTTLING\"}", phone.nextEvent());
    }

    @Test
    public void connectWifiJoinsTheNetworkOrGivesUp() throws Exception {
        // With no Wi-Fi network info and no location permission, connectWifi fails at once.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.connectWifi("board-ap", "");
        assertEquals("connectError {}", phone.nextEvent());

        grantLocation();
        // Once the permission is granted, the connection is made off the main thread. The test
        // therefore polls for up to ten seconds of real time until a network has been enabled, and
        // that network's SSID is stored in quotes.
        activity.connectWifi("board-ap", "");
        long end = System.currentTimeMillis() + 10000;
        ShadowWifiManager wifi = shadowOf(MainWebViewActivity.wifiManager);
        while (wifi.getLastEnabledNetwork() == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        WifiConfiguration enabled = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertEquals("\"board-ap\"", enabled.SSID);

        // Success comes once the phone is on the requested network.
        phone.joinWifi("board-ap", "192.168.4.2");
        assertEquals("connectSuccess {\"ssid\": \"board-ap\"}", phone.nextEvent());
    }

    /**
     * Runs Wifi.connectWiFi for a network with the given capabilities and password, then finds the
     * configuration saved under the quoted SSID; returns null when none was added.
     */
    private WifiConfiguration configure(String ssid, String capabilities, String password) {
        WifiNetwork network = new WifiNetwork(ssid, "00:11:22:33:44:55", capabilities, 2412);
        network.setPassword(password);
        Wifi.connectWiFi(network, activity);
        for (WifiConfiguration configuration : MainWebViewActivity.wifiManager.getConfiguredNetworks())
            if (configuration.SSID.equals("\"" + ssid + "\""))
                return configuration;
        return null;
    }

    @Test
    public void connectWiFiConfiguresBySecurity() {
        // Without location permission no configuration is added.
        assertNull(configure("refused", "[WPA2-PSK-CCMP]", "secret1"));
        grantLocation();

        // A WEP network uses key management NONE with shared authentication. A text key is stored
        // in quotes, while a ten-digit hex key is stored as it is.
        WifiConfiguration wep = configure("wep", "[WEP]", "secret1");
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
        assertEquals("\"secret1\"", wep.wepKeys[0]);
        assertEquals("A1B2C3D4E5", configure("wephex", "[WEP]", "A1B2C3D4E5").wepKeys[0]);

        // WPA2 uses WPA_PSK with the key stored in quotes, while an open network uses NONE alone,
        // with no authentication algorithm and no WEP key.
        WifiConfiguration wpa = configure("wpa", "[WPA2-PSK-CCMP]", "secret1");
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"secret1\"", wpa.preSharedKey);

        WifiConfiguration open = configure("open", "[ESS]", "");
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(open.allowedAuthAlgorithms.isEmpty());
        assertNull(open.wepKeys[0]);
    }
}
