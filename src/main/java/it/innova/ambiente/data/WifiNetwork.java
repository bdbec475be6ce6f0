package it.innova.ambiente.data;

/**
 * A WiFi network, as a scan finds it or as the page asks to join it. Gson writes its fields as
 * they are named here; fields never set are left out.
 */
public class WifiNetwork {

    private String SSID;
    private String BSSID;
    private String capabilities;
    private int frequency;
    private String password;
    private String security;

    public WifiNetwork(String SSID) {
        this.SSID = SSID;
    }

    public WifiNetwork(String SSID, String BSSID, String capabilities, int frequency) {
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.frequency = frequency;
    }

    public String getSSID() {
        return SSID;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecurity(String security) {
        this.security = security;
    }
}
