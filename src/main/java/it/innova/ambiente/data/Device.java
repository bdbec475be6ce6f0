/*
 * Holds one device's identity and connection data as plain fields, each defaulting to empty or
 * false. setType is the only setter that changes its input, mapping a raw type code to a stored
 * code.
 */
package it.innova.ambiente.data;

public class Device {

    /**
     * Raw type codes that setType accepts; ESP8266.factory also switches on the first two.
     */
    public static final String DEVICE_TYPE_001 = "001";
    public static final String DEVICE_TYPE_002 = "002";
    public static final String DEVICE_TYPE_BUTLER = "BUTLER";

    private String uid = "";
    private String name = "";
    private String serial = "";
    private String ipAddress = "";
    private String type = "";
    private boolean cloudConnected = false;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serial;
    }

    public void setSerialNumber(String serial) {
        this.serial = serial;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getType() {
        return type;
    }

    public boolean getCloudConnected() {
        return cloudConnected;
    }

    public void setCloudConnected(boolean cloudConnected) {
        this.cloudConnected = cloudConnected;
    }

    public void setType(String type) {
        // Maps "001" to "20" and "002" to "FCL", keeps "BUTLER" unchanged, and stores an empty
        // string for any other code. A null argument throws NullPointerException, because a switch
        // on a null String does.
        switch (type) {
            case DEVICE_TYPE_001:
                type = "20";
                break;
            case DEVICE_TYPE_002:
                type = "FCL";
                break;
            case DEVICE_TYPE_BUTLER:
                break;
            default:
                type = "";
                break;
        }
        this.type = type;
    }
}
