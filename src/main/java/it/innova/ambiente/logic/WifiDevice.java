package it.innova.ambiente.logic;

import it.innova.ambiente.data.Device;
import it.innova.ambiente.data.scanResult;
import it.innova.ambiente.override.LogUtils;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Probes addresses of the local network for known devices
 */
class WifiDevice {
    /**
     * Debug tag
     */
    private static String TAG = "WifiDevice";

    /**
     * Scan result collecting the found devices
     */
    private scanResult res;

    /**
     * @param scanResult scan result to which found devices are added
     */
    WifiDevice(scanResult scanResult) {
        res = scanResult;
    }

    /**
     * Check if given IP address is reachable
     * @param ipAddress IP address
     * @return True if reachable, false otherwise
     */
    private boolean checkIfReachable(String ipAddress) {
        boolean reachable = false;
        try {
            InetAddress byName = InetAddress.getByName(ipAddress);
            // isReachable waits up to 1000 ms. Any lookup or I/O error counts as unreachable, and
            // the HTTP probes are then skipped.
            reachable = byName.isReachable(1000);
        }
        catch (Exception ex) {}

        return reachable;
    }

    /**
     * Probes the address built from the first three parts of the given IP address and the given
     * number, first as ESP8266 device, then as butler.
     * @param deviceIP IP address of this device on the local network
     * @param deviceNum last part of the address to probe
     */
    void add(String deviceIP, int deviceNum) {
        // add runs on many pool threads at once, so res receives add calls from several threads
        // concurrently.
        try {
            String[] t = deviceIP.split("\\.");
            deviceIP = t[0] + "." + t[1] + "." + t[2] + "." + deviceNum;
            if (checkIfReachable(deviceIP)) {
                boolean isESP8266 = false;
                // There are up to three attempts, with a 1 s pause after each failure, including
                // the last. An interrupt from shutdownNow ends the sleep with an exception that
                // stops probing this address.
                for (int i = 0; i < 3 && !isESP8266; ++i) {
                    try {
                        // Any exception counts as a failed attempt, including a JSONException from
                        // an unreadable response or a missing success field.
                        isESP8266 = addESP8266(deviceIP);
                    } catch (Exception ex) {}
                    if (!isESP8266)
                        Thread.sleep(1000);
                }

                // a device already found as ESP8266 is not probed as butler
                boolean isButler = isESP8266;
                for (int i = 0; i < 3 && !isButler; ++i) {
                    try {
                        isButler = addButler(deviceIP);
                    } catch (Exception ex) {}
                    if (!isButler)
                        Thread.sleep(1000);
                }
            }
        } catch (Exception ex) {
            LogUtils.w(TAG + "::add", ex.getMessage());
        }
    }

    /**
     * Queries the given address for an ESP8266 device and adds it to the scan result
     * @param deviceIP IP address to query
     * @return True if a device was added, false otherwise
     */
    private boolean addESP8266(String deviceIP) throws Exception {
        boolean added = false;
        JSONObject json = Wifi.getJSONObjectFromURL("http://" + deviceIP + "/api/v/1/status");
        LogUtils.d(TAG + "::addESP8266", "IP=" + deviceIP + ", JSON=" + json);
        // getBoolean throws when success is missing or not a boolean. The exception propagates to
        // the retry loop in add.
        boolean success = json.getBoolean("success");
        if (success) {
            try {
                // name, serial and UID are required; if any is missing the device is skipped and
                // false is returned. Only deviceType is optional, defaulting to an empty string.
                String name = json.getJSONObject("setup").getString("name");
                String serialNumber = json.getJSONObject("setup").getString("serial");
                String lanMac = json.getString("UID");
                String type = "";
                try {
                    type = json.getString("deviceType");
                } catch (JSONException ignored) {
                    LogUtils.d(TAG + "::addESP8266", ignored.getMessage());
                }

                Device lastDevice = new Device();
                lastDevice.setIPAddress(deviceIP);
                lastDevice.setUid(lanMac);
                lastDevice.setName(name);
                lastDevice.setSerialNumber(serialNumber);
                lastDevice.setType(type);
                // ESP8266 devices are always marked cloud-connected, whatever the response says.
                lastDevice.setCloudConnected(true);

                // Add the found device to the scan result
                res.add(lastDevice);
                added = true;
            } catch (JSONException ignored) {}
        }

        return added;
    }

    /**
     * Queries the given address for a butler and adds it to the scan result
     * @param deviceIP IP address to query
     * @return True if a device was added, false otherwise
     */
    private boolean addButler(String deviceIP) {
        boolean added = false;
        // Unlike addESP8266, every failure here is swallowed and reported as false.
        try {
            JSONObject json = Wifi.getJSONObjectFromURL("http://" + deviceIP + "/index.php?Action=Scan");
            LogUtils.d(TAG + "::addButler","IP=" + deviceIP + ", JSON=" + json);
            boolean success = json.getBoolean("success");

            if (success) {
                try {
                    // Each field of RESULT is optional, but RESULT itself is required. Without it
                    // the JSONException is logged and nothing is added.
                    String name = json.getJSONObject("RESULT").has("nome") ? json.getJSONObject("RESULT").getString("nome") : "";
                    String serialNumber = json.getJSONObject("RESULT").has("codice_seriale") ? json.getJSONObject("RESULT").getString("codice_seriale") : "";
                    boolean cloudConnected = json.getJSONObject("RESULT").has("cloudConnected") ? json.getJSONObject("RESULT").getBoolean("cloudConnected") : false;

                    Device lastDevice = new Device();
                    lastDevice.setIPAddress(deviceIP);
                    // The serial number doubles as the uid, so a butler without codice_seriale
                    // gets an empty uid.
                    lastDevice.setUid(serialNumber);
                    lastDevice.setName(name);
                    lastDevice.setSerialNumber(serialNumber);
                    lastDevice.setType(Device.DEVICE_TYPE_BUTLER);
                    lastDevice.setCloudConnected(cloudConnected);

                    // Add the found device to the scan result
                    res.add(lastDevice);
                    added = true;
                } catch (JSONException ex) {
                    LogUtils.w(TAG + "::addButler", ex.getMessage());
                }
            }
        } catch (Exception ex) {}
        return added;
    }
}
