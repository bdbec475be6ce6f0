/*
 * Contract that ESP8266.factory returns: identity accessors, path and URL lookup, credential
 * encoding, and the connect and checkConnection steps.
 */
package it.innova.ambiente.data;

public interface ESP8266Interface {

    public String getAPIResource(String resource);

    public String getAPIUrl();

    public String getUid();

    public void setUid(String uid);

    public String getSerial();

    public void setSerial(String serial);

    public void connect(String essid, String password, int dhcp);

    public boolean checkConnection(int retries);

    public String getNamespace();

    public String convertToAscii(String text);
}
