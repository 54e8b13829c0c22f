/*
 * Public-field record of one machine's connection type, status and last connection time.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class MachineRecord {
    public int connectType;
    public long lastConnectTime;
    public long id;
    public String machineId;
    public byte status;
}
