package it.innova.ambiente;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.net.InetAddress;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone as the tests and the start play it: MainWebViewActivity as Robolectric builds it, the
 * Wi-Fi network that the phone is on, and the events that the app throws back to the page.
 */
class Phone {

    final ActivityController<MainWebViewActivity> controller = Robolectric.buildActivity(MainWebViewActivity.class).setup();
    final MainWebViewActivity activity = controller.get();
    final WebView webView = activity.findViewById(R.id.webview);
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private String lastScript;

    /** Puts the phone on the Wi-Fi network ssid, at the address ip. */
    void joinWifi(String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(MainWebViewActivity.wifiManager).setConnectionInfo(info);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs what other threads posted to the main thread until the app throws an event, and returns
     * it as "name json"; null when none comes within millis.
     */
    String nextEvent(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            while (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                // each event is a new string, so one thrown twice in a row is seen twice
                if (script != null && script != lastScript) {
                    lastScript = script;
                    return script.replaceFirst("^GLOBALS\\.throwEvent\\('(\\w+)', (.*)\\);$", "$1 $2");
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    String nextEvent() throws InterruptedException {
        return nextEvent(30000);
    }
}
