package it.innova.ambiente.logic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import androidx.core.content.ContextCompat;

import it.innova.ambiente.MainWebViewActivity;
import it.innova.ambiente.data.WifiNetwork;
import it.innova.ambiente.data.scanResult;
import it.innova.ambiente.override.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WiFi is a static class that contains methods for the managing and querying the WiFi network.
 */
public class Wifi {

    /**
     * IP ADDRESS when couldn't join Wifi network
     */
    public static final String FALLBACK_IP_ADDRESS = "0.0.0.0";

    private static String TAG = "Wifi";

    /**
     * Priority given to the configured WiFi network
     */
    private final static int WIFI_MAX_PRIORITY = 99999;

    /**
     * Check if localization is enabled
     * @param context the current Android application context
     * @return True if at least one location provider is enabled, false otherwise
     */
    public static boolean isLocnEnabled(Context context) {
        try {
            // Any enabled provider counts, passive ones included. An exception, such as a missing
            // location service, reports location as off.
            return ((LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).getProviders(true).size() != 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the results of a completed WiFi scan and marks the scan as completed.
     */
    public static void scanSuccess() {
        // lastScan is written before scanCompleted is set, so code that waits on the flag finds
        // the results already stored.
        MainWebViewActivity.lastScan = MainWebViewActivity.wifiManager.getScanResults();
        MainWebViewActivity.scanCompleted = true;
        LogUtils.d(TAG, "results=" + MainWebViewActivity.lastScan.toString());
    }

    /**
     * Logs a failed WiFi scan.
     */
    public static void scanFailure() {
        LogUtils.e(TAG, "scan failure");
    }

    /**
     * Scan for wifi networks.
     */
    public static void scan() {
        try {
            enableWifi();
            // startScan only requests a scan; the results arrive asynchronously and are read by
            // scanSuccess. A false return is reported through scanFailure straight away.
            boolean success = MainWebViewActivity.wifiManager.startScan();
            LogUtils.d(TAG, "success=" + success);
            if (!success)
                // scan failure handling
                scanFailure();
        } catch (Exception ex) {
            LogUtils.e(TAG, ex.getMessage());
        }
    }

    /**
     * Enable the the wifi if it is present and not enabled.
     */
    private static void enableWifi() {
        if (MainWebViewActivity.wifiManager != null && ! MainWebViewActivity.wifiManager.isWifiEnabled()) {
            MainWebViewActivity.wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Returns the SSID of the WiFi network to which the user's device is connected. If the user's
     * device is not connected to a wifi network, then an empty string is returned.
     *
     * @param context the current Android application context
     * @return the SSID of the user's connected WiFi network or an empty string
     */
    public static String getWifi(Context context) {
        LogUtils.e(TAG, "getWifi()");
        enableWifi();
        // WifiInfo.getSSID wraps a UTF-8 SSID in double quotes, so the quotes are stripped below.
        // Without a WiFi connection the result is an empty string.
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // get the SSID of the connected WiFi network or an empty string
        return connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ? MainWebViewActivity.wifiManager.getConnectionInfo().getSSID().replace("\"","") : "";
    }

    /**
     * Returns the IP address of the user's device on the WiFi network to which this device is
     * connected. If this device is not connected to a WiFi network, then the value
     * {@code Wifi.FALLBACK_IP_ADDRESS} is returned.
     *
     * @param context the current Android application context
     * @return the IP address of the user's device on the WiFi network
     */
    public static String getDeviceIpAddress(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here only when the connectivity service is unavailable. A connected WiFi can still
        // yield null from getWifiIp when the manager is missing or WiFi is off, so callers must
        // handle both null and FALLBACK_IP_ADDRESS.
        if (connMgr == null)
            return null;
        else
            return connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ? getWifiIp() : FALLBACK_IP_ADDRESS;
    }

    /**
     * Returns the IP address of this device on the WiFi network to which this device is connected.
     *
     * @return the IP address of this device on the current WiFi network or {@code null}
     */
    private static String getWifiIp() {
        if (MainWebViewActivity.wifiManager == null || ! MainWebViewActivity.wifiManager.isWifiEnabled())
            return null;
        int ip = MainWebViewActivity.wifiManager.getConnectionInfo().getIpAddress();
        // The shift is arithmetic, so the mask on the top byte keeps a last octet of 128 or more
        // in the 0..255 range instead of going negative.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Retrieves a JSON object from a remote IP address
     * @param address The URL to open
     * @return The JSON object retrieved
     * @throws JSONException If the response could not be read or is not a valid JSON object
     */
    static JSONObject getJSONObjectFromURL(String address) throws JSONException {
        String data = "";
        try {
            // setFollowRedirects is static and applies to every HttpURLConnection created
            // afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            URL url = new URL(address);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            data = sb.toString();
        }
        catch (Exception e) {}
        return new JSONObject(data);
    }

    /**
     * Get the WIFI status
     * @return True if WIFI is enabled, false if it is disabled or the WIFI manager is null
     */
    public static boolean isWifiEnabled() {
        boolean activated = false;
        if (MainWebViewActivity.wifiManager != null)
            activated = MainWebViewActivity.wifiManager.isWifiEnabled();
        else
            LogUtils.w(TAG + "::isWifiEnabled","Error accessing the wifi manager");
        return activated;
    }

    /**
     * Link a butler to a user's home
     * @param url URL of the butler to post the link request to
     * @param userId ID of the user
     * @param homeId ID of the home
     * @return True if success, false if error
     */
    public static boolean linkButler(String url, String userId, String homeId) {
        // prepare params hash
        HashMap params = new HashMap();
        params.put("userId", userId);
        params.put("homeId", homeId);

        LogUtils.d(TAG, "params=" + params.toString());

        boolean result = false;
        LogUtils.d(TAG, "url=" + url);
        try {
            HTTPRequest request = HTTPRequest.factory(HTTPRequest.POST, url, params);
            request.setContentType("application/json");
            String response = HTTP.send(request).getBody();
            LogUtils.d(TAG, "result=" + response);
            // A response without a boolean success field, a body that is not JSON, or any
            // transport error all yield false.
            result = new JSONObject(response).getBoolean("success");
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Scans the local WiFi network for devices that can be paired.
     *
     * Every address of the local subnet is probed in parallel; each device that answers with
     * information about itself is added to the given scan result. Devices that do not answer
     * are not included.
     */
    public static void scanNetwork(Context context, scanResult scanResult) {
        LogUtils.d(TAG + "::scanNetwork","doScanNetwork");
        // Get the IP address of the user's device in order to build the ip addresses of the devices
        // on the local network. The device will request information from each of these devices and
        // store that information
        String deviceIP;
        try {
            deviceIP = getDeviceIpAddress(context.getApplicationContext());
            LogUtils.d(TAG + "::scanNetwork","ip=" + deviceIP);
        } catch (Exception ex) {
            LogUtils.w(TAG + "::scanNetwork","exception=" + ex.getMessage());
            return;
        }

        LogUtils.d(TAG, "scan start=" + System.currentTimeMillis());
        WifiDevice wifiDevice;
        try {
            // The pool is kept in MainWebViewActivity.executor, so each scan replaces the
            // reference to any earlier pool. A cached pool starts a thread per pending task, so
            // all 255 probes run at once.
            MainWebViewActivity.executor = Executors.newCachedThreadPool();
            wifiDevice = new WifiDevice(scanResult);
            for (int i = 1; i <= 255; ++i) {
                final int deviceArg = i;
                final String deviceIPArg = deviceIP;
                MainWebViewActivity.executor.submit(() -> {
                    wifiDevice.add(deviceIPArg, deviceArg);
                });
            }
            // The calling thread blocks here for up to 30 s. After that, shutdownNow interrupts
            // probes still sleeping between retries.
            MainWebViewActivity.executor.shutdown();
            try {
                if (!MainWebViewActivity.executor.awaitTermination(30, TimeUnit.SECONDS)) {
                    MainWebViewActivity.executor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                LogUtils.w(TAG + "::scanNetwork", ex.getMessage());
            }
            // Set even when probes were cut short by the timeout, so the collected results may be
            // partial.
            MainWebViewActivity.scanCompleted = true;
        } catch (Exception ex) {
            LogUtils.w(TAG + "::scanNetwork","exception=" + ex.getMessage());
        }
    }

    /**
     * Configures the given WiFi network and connects to it.
     */
    public static void connectWiFi(WifiNetwork net, Context context) {
        try {
            LogUtils.d(TAG,"SSID=" + net.getSSID() + ", Security=" + net.getCapabilities());
            // Both the fine location permission and an enabled location provider are required.
            // Otherwise nothing is configured and only an error is logged.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && isLocnEnabled(context)) {
                String ssid = net.getSSID();
                String password = net.getPassword();

                WifiConfiguration conf = new WifiConfiguration();
                // The framework expects a plain-text SSID inside double quotes; unquoted, it is
                // read as hex.
                conf.SSID = "\"" + ssid + "\"";
                conf.status = WifiConfiguration.Status.ENABLED;
                // Priority orders automatic selection among saved networks, so this one is
                // preferred.
                conf.priority = WIFI_MAX_PRIORITY;

                if (!isWifiEnabled()) {
                    LogUtils.d(TAG, "wifi disabled, enabling it");
                    if (MainWebViewActivity.wifiManager != null)
                        MainWebViewActivity.wifiManager.setWifiEnabled(true);
                    else
                        LogUtils.w(TAG, "Error enabling the WiFi");
                }

                // WEP is tested before WPA, so a capability string naming both is configured as
                // WEP. Strings such as "[WPA2-PSK-CCMP]" match WPA. Any other string, including an
                // empty one, is treated as an open network.
                if (net.getCapabilities().toUpperCase().contains("WEP")) {
                    LogUtils.d(TAG, "Configuring WEP");
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                    // A password of 10, 26 or 32 hex digits is passed unquoted and read as a hex key,
                    // e.g. "A1B2C3D4E5". Anything else, such as "secret1" or "abcde", is quoted and
                    // used as ASCII text.
                    if (password.matches("^([0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{32})$")) {
                        conf.wepKeys[0] = password;
                    } else {
                        conf.wepKeys[0] = "\"".concat(password).concat("\"");
                    }

                    conf.wepTxKeyIndex = 0;

                } else if (net.getCapabilities().toUpperCase().contains("WPA")) {
                    LogUtils.d(TAG, "Configuring WPA");

                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                    // Quoting marks the key as a passphrase rather than a raw 64-hex-digit key.
                    conf.preSharedKey = "\"" + password + "\"";
                } else {
                    LogUtils.d(TAG, "Configuring OPEN network");
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedAuthAlgorithms.clear();
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                }

                List<WifiConfiguration> connList = MainWebViewActivity.wifiManager.getConfiguredNetworks();
                for (WifiConfiguration wifiConfiguration : connList) {
                    if (conf.SSID.equals(wifiConfiguration.SSID)) {
                        MainWebViewActivity.wifiManager.removeNetwork(wifiConfiguration.networkId);
                        MainWebViewActivity.wifiManager.saveConfiguration();
                    }
                }

                // addNetwork returns -1 on failure; then nothing is disconnected or enabled.
                int netId = MainWebViewActivity.wifiManager.addNetwork(conf);
                LogUtils.d(TAG, "Add result " + netId);

                List<WifiConfiguration> list = MainWebViewActivity.wifiManager.getConfiguredNetworks();
                for (WifiConfiguration i : list) {
                    // This match only confirms the SSID is now saved. The network actually enabled
                    // is the one with netId.
                    if (netId != -1 && i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {

                        // enable the new network
                        Log.d(TAG, "WifiConfiguration SSID " + i.SSID);

                        // disconnect
                        boolean isDisconnected = MainWebViewActivity.wifiManager.disconnect();
                        LogUtils.d(TAG, "isDisconnected : " + isDisconnected);

                        // Disconnecting first, and passing true so the other saved networks are
                        // disabled, makes reconnect join the new network.
                        boolean isEnabled = MainWebViewActivity.wifiManager.enableNetwork(netId, true);
                        LogUtils.d(TAG, "isEnabled : " + isEnabled);
                        // connect
                        boolean isReconnected = MainWebViewActivity.wifiManager.reconnect();
                        LogUtils.d(TAG, "isReconnected : " + isReconnected);
                        break;
                    }
                }
            } else {
                Log.e(TAG,"permission ACCESS_FINE_LOCATION missing");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
