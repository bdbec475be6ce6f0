/*
 * Device variant that sends credentials as comma-separated character codes, routes "setup" and
 * "network/set" to API version 2, and keeps waitConnection parameters as a map instead of a JSON
 * body.
 */
package it.innova.ambiente.data;

import java.util.Arrays;
import java.util.List;

public class DuePuntoZero extends ESP8266 implements ESP8266Interface {

    public DuePuntoZero() {
        this.namespace = "it.kumbe.innovapp20";
    }

    public DuePuntoZero(String uid, String serial){
        this.namespace = "it.kumbe.innovapp20";
        this.setUid(uid);
        this.setSerial(serial);
    }

    public String getAPIResource(String resource){

        List<String> checks = Arrays.asList("setup", "network/set");

        // For example, "network/set" gives "api/v/2/network/set" and "status" gives
        // "api/v/1/status".
        return (checks.contains(resource) ? "api/v/2" : "api/v/1") + "/" + resource;
    }

    public String convertToAscii(String text){
        char[] chars = text.toCharArray();
        StringBuilder cb = new StringBuilder();

        int i = 0;
        for (char x : chars){
            cb.append((byte) x);

            if (i != chars.length - 1){
                cb.append(",");
            }

            i += 1;

        }
        return cb.toString();
    }

    public boolean isRawPayload(){
        return false;
    }
}
