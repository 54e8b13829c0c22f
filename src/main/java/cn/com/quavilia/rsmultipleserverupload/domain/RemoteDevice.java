/*
 * Stored entry for a remote device. The one-argument constructor fills in a fixed default password
 * and sets lastConnectTime to the current time in epoch milliseconds.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class RemoteDevice {

    public long id;
    public String machineId;
    public String password;
    public long lastConnectTime;

    public RemoteDevice(String id) {
        machineId = id;
        password = "quavilia";
        lastConnectTime = System.currentTimeMillis();
    }

    public RemoteDevice() {

    }
}
