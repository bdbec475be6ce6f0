/*
 * Fan-coil device variant with its own namespace and a cloud URL read from its own system property
 * on every call. It sends credentials as comma-separated character codes and uses JSON bodies for
 * waitConnection.
 */
package it.innova.ambiente.data;

public class Fancoil extends ESP8266 implements ESP8266Interface {

    public Fancoil() {
        this.namespace = "it.kumbe.innova.fancoil";
    }

    public Fancoil(String uid, String serial){
        this.namespace = "it.kumbe.innova.fancoil";
        this.setUid(uid);
        this.setSerial(serial);
    }

    public String getAPIUrl(){
        return System.getProperty("ambiente.fancoilApiUrl", "https://fancoil.api.example/");
    }

    /**
     * Each char is cast to byte, so "ab" becomes "97,98" with no trailing comma, and empty text
     * gives an empty string.
     */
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
        return true;
    }

}
