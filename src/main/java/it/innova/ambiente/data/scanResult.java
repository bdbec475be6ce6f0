/*
 * Collects Device entries; add is synchronized, while get returns the list itself rather than a
 * copy.
 */
package it.innova.ambiente.data;

import java.util.ArrayList;
import java.util.List;

public class scanResult {

    private List<Device> lastDevices = new ArrayList();

    public synchronized void add(Device device){
        this.lastDevices.add(device);
    }

    public List<Device> get(){
        return this.lastDevices;
    }

}
