/*
 * Finds a device through its local address, sends it Wi-Fi credentials, then polls a cloud API
 * until the device reports in. factory reads the local status endpoint and builds the subclass
 * that matches the reported type and firmware version. connect posts the essid and password to the
 * local address. checkConnection and waitConnection then call each other recursively, sharing one
 * retry counter, until they succeed or hit the limit. Subclasses change the namespace, API paths,
 * URL, credential encoding and payload format by overriding hooks.
 */
package it.innova.ambiente.data;

import com.google.gson.Gson;

import it.innova.ambiente.logic.HTTP;
import it.innova.ambiente.logic.HTTPRequest;
import it.innova.ambiente.override.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ESP8266 {

    private static String TAG = "ESP8266";

    /**
     * Read once when the class loads, from the system property or its default; factory uses it
     * directly, before any instance exists.
     */
    private static String localUrl = System.getProperty("ambiente.localUrl", "http://192.168.4.1/");
    private static String statusApi = "api/v/1/status";

    /**
     * checkConnection gives up once retries exceeds this, so a call that starts at 0 allows six
     * rounds.
     */
    private int cloudMaxRetries = 5;
    /**
     * Read per instance at construction; Fancoil bypasses it by overriding getAPIUrl.
     */
    private String apiUrl = System.getProperty("ambiente.apiUrl", "https://api.example/");
    private String uid = "";
    private String serial = "";
    /**
     * Empty here; subclasses set it in their constructors, and waitConnection sends it as the
     * namespace parameter.
     */
    protected String namespace = "";

    public String getAPIResource(String resource){
        return "api/v/1/" + resource;
    }

    /**
     * The field is static, so all instances share the same local address.
     */
    private String getLocalUrl(){
        return localUrl;
    }

    public String getAPIUrl(){
        return this.apiUrl;
    }

    public String getUid(){
        return this.uid;
    }

    public void setUid(String uid){
        this.uid = uid;
    }

    public String getSerial(){
        return this.serial;
    }

    public void setSerial(String serial){
        this.serial = serial;
    }

    public String getNamespace(){
        return this.namespace;
    }

    /**
     * Returns nothing: the response body is only logged, and any failure, including a null essid
     * or password, is logged and swallowed.
     */
    public void connect(String essid, String password, int dhcp){
        try{

            //connetto il dispositivo tramite API
            HashMap params = new HashMap();
            // Encoded by the subclass hook; the password is left out of the log line below.
            params.put("essid", this.convertToAscii(essid));
            params.put("pwd", this.convertToAscii(password));
            params.put("dhcp", dhcp);

            LogUtils.d(TAG, "essid=" + params.get("essid") + ", dhcp=" + dhcp);

            String url = this.getLocalUrl() + this.getAPIResource("network/set");

            LogUtils.d(TAG, "url=" + url);

            HTTPRequest request = HTTPRequest.factory(HTTPRequest.POST, url, params);

            String networkSet = HTTP.send(request).getBody();

            LogUtils.d(TAG, "networkSet=" + networkSet);

        }catch (Exception ex){
            LogUtils.e(TAG, ex.getMessage());
        }
    }

    /**
     * Second step of the poll, reached only after the connection endpoint answered success. A
     * false answer or any error waits 10 seconds and restarts from checkConnection with one more
     * retry, so the retry limit covers both steps.
     */
    private boolean waitConnection(int retries) {
        try {

            HashMap params = new HashMap();
            params.put("namespace", this.getNamespace());

            LogUtils.d(TAG, "params=" + params);

            String url = this.getAPIUrl() + this.getAPIResource("waitfordevice");

            LogUtils.d(TAG, "url=" + url);

            HashMap header = new HashMap();
            header.put("X-serial", this.getSerial() );
            header.put("X-UID", this.getUid());
            LogUtils.d(TAG, "headers=" + header);

            HTTPRequest request = HTTPRequest.factory(HTTPRequest.POST, url, params, header);
            request.setTimeout(10000);

            // When this is true, params go out as a JSON body; otherwise the map keeps the
            // request's default form content type.
            if (this.isRawPayload()) {
                request.setRawPayload(new Gson().toJson(params));
                request.setContentType("application/json");
                LogUtils.d(TAG, "rawPayload=" + request.getRawPayload() + ", content-type=" + request.getContentType());
            }

            String body = HTTP.send(request).getBody();

            LogUtils.d(TAG, "response=" + body);

            // A body without a boolean "success" key throws and takes the error path below.
            JSONObject checkConnection = new JSONObject(body);

            if (checkConnection.getBoolean("success")) {
                return true;
            } else {
                //aspetto X secondi prima di passare al prossimo ciclo
                Thread.sleep(10000);
                return this.checkConnection(retries + 1);

            }
        } catch (Exception ex) {
            LogUtils.e(TAG, ex.getMessage());
            try {
                //aspetto X secondi prima di passare al prossimo ciclo
                Thread.sleep(10000);
                return this.checkConnection(retries + 1);
            } catch (Exception ext) {
                LogUtils.e(TAG, ex.getMessage());
                return false;
            }
        }
    }

    /**
     * Entry point for the cloud poll; callers pass 0. Each failed round sleeps 10 seconds, so with
     * the default limit a device that never appears gets false after about a minute of sleeps plus
     * request time.
     */
    public boolean checkConnection(int retries){
        LogUtils.d(TAG, "checkConnection()");

        // Checked before any request, so a call with retries already above the limit returns false
        // at once.
        if(retries > this.cloudMaxRetries){
            return false;
        }

        try {

            String url = this.getAPIUrl() + this.getAPIResource("connection");

            LogUtils.d(TAG, "url=" + url);

            HashMap header = new HashMap();
            header.put("X-serial", this.getSerial() );
            header.put("X-UID", this.getUid());
            LogUtils.d(TAG, "headers=" + header);

            HTTPRequest request = HTTPRequest.factory(HTTPRequest.GET, url, new HashMap(), header);
            request.setTimeout(10000);

            String checkConnectionResponse = HTTP.send(request).getBody();
            JSONObject checkConnection = new JSONObject(checkConnectionResponse);

            if(checkConnection.getBoolean("success")){
                return this.waitConnection(retries);
            }else{
                //aspetto X secondi prima di passare al prossimo ciclo
                Thread.sleep(10000);
                return this.checkConnection(retries + 1);
            }

        } catch (Exception ex) {
            LogUtils.e(TAG, ex.getMessage());
            try {
                //aspetto X secondi prima di passare al prossimo ciclo
                Thread.sleep(10000);
                return this.checkConnection(retries + 1);
            } catch (Exception ext) {
                LogUtils.e(TAG, ex.getMessage());
                return false;
            }
        }
    }

    /**
     * True when version is at least 1.0.38. Dot-separated parts are compared as integers, and a
     * missing part counts as 0. For example, "1.0.40" wins at the third part (40 > 38), while
     * "1.0" loses there (0 < 38).
     */
    private static boolean versionGreater(String version) {

        if (version.equals("1.0.38")) {
            return true;
        }

        String[] v1 = version.split("\\.");
        String[] v2 = "1.0.38".split("\\.");

        int max_length = Math.max(v1.length, v2.length);
        for (int i = 0; i < max_length; i++) {

            int v1i = 0;
            if (i < v1.length) {
                // A non-numeric part throws NumberFormatException, which factory catches and turns
                // into null.
                v1i = Integer.parseInt(v1[i]);
            }
            int v2i = 0;
            if (i < v2.length) {
                v2i = Integer.parseInt(v2[i]);
            }

            if (v1i < v2i) {
                return false;
            }

            if (v1i > v2i) {
                return true;
            }

        }

        return false;
    }



    /**
     * Returns null when the status call fails, reports success false, lacks UID, sw.V or
     * setup.serial, or names an unknown device type.
     */
    public static ESP8266Interface factory() {

        try {

            HTTPRequest request = HTTPRequest.factory(HTTPRequest.GET, ESP8266.localUrl + ESP8266.statusApi);

            String body = HTTP.send(request).getBody();
            LogUtils.d(TAG, "status=" + body);

            JSONObject status = new JSONObject(body);

            if (status.getBoolean("success")) {

                String version = status.getJSONObject("sw").getString("V");
                String deviceType = "";

                // A device that omits deviceType is treated as the first type.
                if (status.has("deviceType")) {
                    deviceType = status.getString("deviceType");
                } else {
                    LogUtils.d(TAG, "device has not deviceType, using default value version=" + version
                            + ", deviceType=" + Device.DEVICE_TYPE_001);
                    deviceType = Device.DEVICE_TYPE_001;
                }

                String uid = status.getString("UID");
                String serial = status.getJSONObject("setup").getString("serial");

                LogUtils.d(TAG, "version=" + version + ", deviceType=" + deviceType);

                ESP8266Interface device;

                switch (deviceType) {
                    case Device.DEVICE_TYPE_001:
                        // For the first type, firmware at or above 1.0.38 gets DuePuntoZero and
                        // older firmware gets DuePuntoZeroOld.
                        if(ESP8266.versionGreater(version)){
                            device = new DuePuntoZero(uid, serial);
                        }else{
                            device = new DuePuntoZeroOld(uid, serial);
                        }
                        break;
                    case Device.DEVICE_TYPE_002:
                        device = new Fancoil(uid, serial);
                        break;
                    default:
                        device = null;
                }

                return device;
            } else {
                return null;
            }

        } catch (Exception ex) {
            LogUtils.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the text unchanged by default; subclasses turn it into character codes.
     */
    public String convertToAscii(String text){
        return text;
    }

    public boolean isRawPayload(){
        return true;
    }

}
