/*
 * Device variant for type "001" firmware that versionGreater rejects: it keeps the base version 1
 * paths and unchanged text, and sends form parameters.
 */
package it.innova.ambiente.data;

public class DuePuntoZeroOld extends ESP8266 implements ESP8266Interface {

    public DuePuntoZeroOld() {
        this.namespace = "it.kumbe.innovapp20";
    }

    public DuePuntoZeroOld(String uid, String serial){
        this.namespace = "it.kumbe.innovapp20";
        this.setUid(uid);
        this.setSerial(serial);
    }

    public boolean isRawPayload(){
        return false;
    }

}
