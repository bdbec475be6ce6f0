/*
 * Hosts a web page in a WebView and registers this activity with its JavaScript as the "Android"
 * object, so the page can drive Wi-Fi, location and device setup. Each bridge method either
 * answers at once or starts a background thread, and every result goes back to the page through
 * throwEvent, which runs GLOBALS.throwEvent(name, json) on the WebView's thread. Wi-Fi scan
 * results arrive through a broadcast receiver that is registered in onCreate and removed in
 * onDestroy. Static flags are shared between bridge calls and the polling threads they start.
 * Runtime location permission results are routed either to a waiting geolocation prompt from the
 * page or to a location-services check, chosen by request code.
 */
package it.innova.ambiente;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import it.innova.ambiente.data.ESP8266;
import it.innova.ambiente.data.ESP8266Interface;
import it.innova.ambiente.data.WifiNetwork;
import it.innova.ambiente.data.scanResult;
import it.innova.ambiente.logic.Wifi;
import it.innova.ambiente.override.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class MainWebViewActivity extends AppCompatActivity {

    /**
     * Request code used only when the page's geolocation prompt needs the runtime permission; its
     * result answers the stored geolocation callback.
     */
    private static final int REQUEST_FINE_LOCATION = 1;
    /**
     * Request code shared by the GPS permission request and the location settings screen; in
     * onRequestPermissionsResult a grant under this code leads to checkLocation.
     */
    private static final int SCAN_WIFI_GPS_ENABLE = 4097;
    /**
     * Local page that onReceivedError loads whenever a page load fails.
     */
    private static final String NO_CONNECTION = "file:///android_asset/html/no_connection.html";
    private WebView mWebView;

    /**
     * Assigned in onCreate from the application context.
     */
    public static WifiManager wifiManager;
    /**
     * Iterated by wifi_receiver on each successful scan, so it must hold the results before that
     * broadcast is handled.
     */
    public static List<ScanResult> lastScan;
    /**
     * Reset to false by scanWifi and listDevices before each scan starts.
     */
    public static boolean scanCompleted;
    /**
     * Set by the checkWifi polling thread when the SSID matches; it is one of the two loop exit
     * conditions.
     */
    public static boolean checkWifiSuccess;
    /**
     * Volatile because stopCheckWifi writes it on a bridge thread while the checkWifi polling
     * thread reads it in its loop test.
     */
    public static volatile boolean checkWifiStopped;
    /**
     * Ends connectWifi's polling loop early once the target SSID is seen.
     */
    public static boolean connectCompleted;
    public static ExecutorService executor;

    private static final String TAG = "MainWebViewActivity";

    /**
     * Together with geolocationCallback, this holds a geolocation prompt that waits for the
     * runtime permission dialog; onRequestPermissionsResult reads both under
     * REQUEST_FINE_LOCATION.
     */
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;
    
    /**
     * On API 23 and up, success is EXTRA_RESULTS_UPDATED, which is false when the system did not
     * produce fresh results. Older versions count any SCAN_RESULTS_AVAILABLE_ACTION broadcast as
     * success, and a failure reaches the page as SCAN_WIFI_THROTTLING.
     */
    BroadcastReceiver wifi_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = false;

            if (Build.VERSION.SDK_INT >= 23)
                success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            else
                success = (intent.getAction()!=null) && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            if (success) {
                Wifi.scanSuccess();
                // Each ScanResult is copied into a WifiNetwork holding SSID, BSSID, capabilities
                // and frequency, so Gson serializes only those fields and the page receives
                // {"networks": [...]}.
                List<WifiNetwork> networks=new ArrayList<WifiNetwork>();
                for(ScanResult result: lastScan)
                    networks.add(new WifiNetwork(result.SSID, result.BSSID, result.capabilities, result.frequency));

                LogUtils.d(TAG, "networksJson=" + new Gson().toJson(networks));

                throwEvent("listWifiSuccess", "{\"networks\": " + new Gson().toJson(networks) + "}");
            }
            else {
                Wifi.scanFailure();
                // scan failure handling
                throwEvent("listWifiError", "{\"error\":\"SCAN_WIFI_THROTTLING\"}");
            }
        }
    };

    /**
     * Like the other bridge methods, it returns nothing to JavaScript; the answer arrives as a
     * wifiEnabled or wifiDisabled event.
     */
    @JavascriptInterface
    public void isWifiEnabled() {

        LogUtils.d(TAG, "isWifiEnabled() called");

        boolean enabled=Wifi.isWifiEnabled();

        LogUtils.d(TAG, "enabled=" + enabled);

        if (enabled)
            throwEvent("wifiEnabled", "{}");
        else
            throwEvent("wifiDisabled", "{}");
    }

    /**
     * Only opens the system Wi-Fi settings screen; this method sends no event back to the page.
     */
    @JavascriptInterface
    public void enableWifi() {
        LogUtils.d(TAG, "enableWifi() called");

        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
    }

    @JavascriptInterface
    public void checkGPS() {

        // Both conditions must hold: the runtime permission is granted and location services are
        // on. Missing either one gives checkGPSDisabled.
        boolean enabled = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && Wifi.isLocnEnabled(this);

        if (enabled)
            throwEvent("checkGPSEnabled", "{}");
        else
            throwEvent("checkGPSDisabled", "{}");
    }

    /**
     * The request uses SCAN_WIFI_GPS_ENABLE, so a grant leads on to checkLocation, which opens
     * location settings if the service is off.
     */
    @JavascriptInterface
    public void enableGPS() {
        requestGPSPermission();
    }


    @JavascriptInterface
    public void checkWifi(String ssid) {/*SUCCESS, ERROR*/

        LogUtils.d(TAG, "checkWifi() called with ssid=" + ssid);

        checkWifiSuccess =false;
        checkWifiStopped =false;

        new Thread(() -> {
            while (!checkWifiSuccess && !checkWifiStopped) {
                try {
                    String ssid2check=Wifi.getWifi(getApplicationContext());

                    LogUtils.d(TAG, "ssid2check=" + ssid2check);

                    // If Wifi.getWifi returns null, this throws; the catch below logs it and the
                    // loop tries again after the sleep.
                    if (ssid2check.equals(ssid)) {
                        checkWifiSuccess = true;
                        LogUtils.d(TAG, "checkWifiSuccess=" + checkWifiSuccess);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, e.getMessage());
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, e.getMessage());
                }
            }
            // If the stop flag was set, the error event wins even when a match was also found in
            // the same pass.
            if (checkWifiStopped)
                throwEvent("checkWifiError", "{}");
            else
                throwEvent("checkWifiSuccess", "{}");
        }).start();
    }

    @JavascriptInterface
    public void stopCheckWifi() {
        checkWifiStopped =true;

        LogUtils.d(TAG, "checkWifiStopped=true");
    }

    @JavascriptInterface
    public void scanWifi() {/*SUCCESS, ERROR*/
        LogUtils.d(TAG, "scanWifi() called");

        scanCompleted = false;
        Wifi.scan();
    }

    @JavascriptInterface
    public void getWifi() {
        LogUtils.d(TAG, "getWifi() called");

        try {
            // Runs on the calling bridge thread. Gson quotes and escapes both the SSID and the
            // error message, so each becomes a valid JSON string or null.
            String ssid=Wifi.getWifi(getApplicationContext());

            throwEvent("getWifiSuccess", "{\"ssid\":" + new Gson().toJson(ssid) + "}");
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
            throwEvent("getWifiError", "{\"error\":" + new Gson().toJson(e.getMessage()) + "}");
        }
    }
    @JavascriptInterface
    public void listDevices() {

        scanCompleted=false;

        LogUtils.d(TAG, "listDevices() called");

        scanResult result= new scanResult();
        Runnable runnable=()-> {
            Wifi.scanNetwork(this, result);
            String devices=new Gson().toJson(result.get());

            LogUtils.d(TAG, "scan end=" + System.currentTimeMillis());

            LogUtils.d(TAG, "lastDevices=" + devices);

            throwEvent("listDevicesSuccess", "{\"devices\": " + devices + "}");
        };

        new Thread(runnable).start();
    }

    @JavascriptInterface
    public void showWifi() {
        LogUtils.d(TAG, "showWifi() called");

        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
    }

    @JavascriptInterface
    public void connectWifi(String ssid, String password) {
        LogUtils.d(TAG, "connectWifi() called");

        connectCompleted=false;
        Runnable runnable=()-> {
            Wifi.connectWiFi(getWifiNetwork(ssid, password), this);

            new Thread(() -> {
                for(int i=0;i<20 && !connectCompleted; i++) {
                    try {
                        String ssid2check=Wifi.getWifi(getApplicationContext());

                        LogUtils.d(TAG, "SSID 2 connect=" + ssid + ", SSID connected=" + ssid2check);

                        if (ssid2check.equals(ssid)) {
                            connectCompleted = true;
                            throwEvent("connectSuccess", "{\"ssid\": " + new Gson().toJson(ssid) + "}");
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, e.getMessage());
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        LogUtils.e(TAG, e.getMessage());
                    }
                }
                if (!connectCompleted)
                    throwEvent("connectError", "{}");
            }).start();
        };
        new Thread(runnable).start();
    }

    @JavascriptInterface
    public void clearHistory() {/*if i use webView.clearHistory() directly, it will raise an exception. */
        LogUtils.d(TAG, "clearHistory() called");

        mWebView.post(()-> {
            mWebView.clearHistory();
        });
    }

    @JavascriptInterface
    public void cloudConnection(String ssid, String password, int dhcp) {

        LogUtils.d(TAG, "cloudConnection() called");

        Runnable runnable=()-> {
            try {
                ESP8266Interface esp= ESP8266.factory();
                if (esp!=null) {
                    esp.connect(ssid, password, dhcp);
                    if (esp.checkConnection(0))
                        throwEvent("cloudConnectionSuccess", "{\"uid\": " + new Gson().toJson(esp.getUid()) + ", \"serial\": " + new Gson().toJson(esp.getSerial()) + "}");
                    else
                        throwEvent("cloudConnectionError", "{}");
                } else
                    throwEvent("cloudConnectionError", "{}");
            } catch(Exception e) {
                LogUtils.e(TAG, e.getMessage());
                throwEvent("cloudConnectionError", "{}");
            }
        };

        new Thread(runnable).start();
    }

    @JavascriptInterface
    public void linkButler(String url, String userId, String homeId) {

        LogUtils.d(TAG, "linkButler() called");

        Runnable runnable=()-> {
            try {
                if (Wifi.linkButler(url, userId, homeId)) {
                    LogUtils.d(TAG, "linkButler() success");
                    throwEvent("linkButlerSuccess", "{}");
                } else {
                    LogUtils.d(TAG, "linkButler() error");
                    throwEvent("linkButlerError", "{}");
                }
            } catch(Exception e) {
                LogUtils.e(TAG, e.getMessage());
                throwEvent("linkButlerError", "{}");
            }
        };

        new Thread(runnable).start();
    }

    /**
     * With capabilities set to the empty string, neither "WPA" nor "WEP" matches, so security
     * resolves to "OPEN"; the password is still stored on the object.
     */
    private WifiNetwork getWifiNetwork(final String ssid, String password) {
        WifiNetwork wf=new WifiNetwork(ssid);

        wf.setPassword(password);
        wf.setCapabilities("");
        wf.setFrequency(0);

        wf.setSecurity(wf.getCapabilities().contains("WPA") ? "WPA" : wf.getCapabilities().contains("WEP") ? "WEP" : "OPEN");

        return wf;
    }

    /**
     * param must already be a JavaScript expression, normally JSON; name is placed inside single
     * quotes as given. For example, throwEvent("wifiEnabled", "{}") runs
     * GLOBALS.throwEvent('wifiEnabled', {}); and the result callback ignores the returned value.
     */
    private void throwEvent(final String name, final String param) {/*evaluateJavascript() method does not work ok if it is not called into main thread*/
        /*each webView callBack functions should be called with main thread*/
        mWebView.post(() -> {
            try {
                mWebView.evaluateJavascript("GLOBALS.throwEvent('" + name + "', " + param + ");", value -> {/*ValueCallback<String>()*/
                });
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            }
        });
    }

    /**
     * The user agent is first set to the system http.agent value, then read back and rewritten
     * below. The first WebViewClient is replaced by the later one. The "Android" interface is
     * added before loadUrl, so the page sees it from its first load.
     */
    private void setWebView() {
        //webView client
        mWebView.setWebViewClient(new WebViewClient());

        //webView settings
        mWebView.getSettings().setUserAgentString(System.getProperty("http.agent"));
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setSupportZoom(false);

        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);

        mWebView.clearCache(true);
        mWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        mWebView.addJavascriptInterface(this, "Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mWebView.getSettings().setSafeBrowsingEnabled(false) ;

        WebView.setWebContentsDebuggingEnabled(true);

        String userAgentString = mWebView.getSettings().getUserAgentString();
        // replace removes every "wv" in the string, not just one token. For example, "(Linux;
        // Android 10; wv)" becomes "(Linux; Android 10; )" before " app" is appended.
        userAgentString = userAgentString.replace("wv", "");
        userAgentString = userAgentString + " app";
        mWebView.getSettings().setUserAgentString(userAgentString);

        LogUtils.d("WebView USER AGENT", userAgentString);

        mWebView.setWebChromeClient(new GeoWebChromeClient());

        /*handle url loading errors*/
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isAppUrl(url))
                    return false;
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    LogUtils.e(TAG, e.getMessage());
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                LogUtils.e(TAG, "Error loading the URL " + failingUrl + ", description=" + description);
                mWebView.loadUrl(NO_CONNECTION);
            }
        });

        /*load url in the defined string resource */
        mWebView.loadUrl(getApplicationContext().getString(R.string.domain));
    }

    /**
     * Asset URLs always count as app URLs. Other URLs count only when their host equals the host
     * of the domain string resource, ignoring case; subdomains and other hosts do not. If the
     * resource has no host, only asset URLs pass.
     */
    private boolean isAppUrl(String url) {
        if (url == null)
            return false;
        if (url.startsWith("file:///android_asset/"))
            return true;
        Uri uri = Uri.parse(url);
        Uri home = Uri.parse(getApplicationContext().getString(R.string.domain));
        return home.getHost() != null && home.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Opens location settings only when location services are off. SCAN_WIFI_GPS_ENABLE is reused
     * as the activity request code.
     */
    private void checkLocation() {
        LogUtils.d(TAG, "checkLocation");
        try {
            if (!Wifi.isLocnEnabled(this))
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SCAN_WIFI_GPS_ENABLE);
        }
        catch(SecurityException se) {
            LogUtils.e(TAG, "SecurityException: " + se.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /*called when only user responded to request */
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.d(TAG, "permissions=" + Arrays.toString(permissions));
        LogUtils.d(TAG, "grantResults=" + Arrays.toString(grantResults));

        // Dispatch by request code: SCAN_WIFI_GPS_ENABLE comes from enableGPS, and
        // REQUEST_FINE_LOCATION comes from the geolocation prompt.
        switch (requestCode) {
            case SCAN_WIFI_GPS_ENABLE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocation();
                } else {
                    Toast.makeText(this, "Permission denied to access your location", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case REQUEST_FINE_LOCATION: {
                // Answers the waiting page prompt with the grant result. retain is false, so the
                // WebView asks again on the next request. The stored callback is not cleared here.
                boolean enabled = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (geolocationCallback != null)
                    geolocationCallback.invoke(geolocationOrigin, enabled, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // The receiver is registered on the application context, and onDestroy unregisters it from
        // the same context. wifiManager is assigned only after setWebView has started the page
        // load.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getApplicationContext().registerReceiver(wifi_receiver, filter);
        setContentView(R.layout.activity_main_webview);

        // Get the Android WebView from the layout
        mWebView = findViewById(R.id.webview);
        this.setWebView();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

    }

    @Override
    public void onBackPressed() {
        if(mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    private void requestGPSPermission() {
        // Uses SCAN_WIFI_GPS_ENABLE, so the result is handled in the first case of
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SCAN_WIFI_GPS_ENABLE);
    }

    @Override
    protected void onDestroy() {
        getApplicationContext().unregisterReceiver(wifi_receiver);
        super.onDestroy();
    }
    
    /**
     * Origins outside the app are denied at once. App origins are granted if the permission is
     * already held, or on versions before M. Otherwise the permission is requested and the
     * callback is stored. When a rationale should be shown, meaning the user refused before, the
     * prompt is denied without asking again.
     */
    public class GeoWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!isAppUrl(origin)) {
                callback.invoke(origin, false, false);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Make sure we have permission to access location
                if (ContextCompat.checkSelfPermission(MainWebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Ask for permission
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainWebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(MainWebViewActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_FINE_LOCATION);
                        // These are stored for onRequestPermissionsResult, which runs later on the
                        // main thread after the dialog closes.
                        geolocationOrigin = origin;
                        geolocationCallback = callback;
                    } else {
                        // asked and refused before, so the page is answered that location is denied
                        callback.invoke(origin, false, false);
                    }
                } else {
                    // We already have permission, so handle as normal
                    callback.invoke(origin, true, false);
                }
            } else {
                // Pre M, so just handle as normal
                callback.invoke(origin, true, false);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // A request for a new window opens the link's hit-test URL in an external app and
            // returns false, so no second WebView is created. Without a URL, for example from a
            // script-opened window, the default handling applies.
            String url = view.getHitTestResult().getExtra();
            Context context = view.getContext();
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return false;
            }

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }
}
