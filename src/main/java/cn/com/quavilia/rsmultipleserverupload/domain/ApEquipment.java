package cn.com.quavilia.rsmultipleserverupload.domain;

/**
 * An instrument found on the network that serves its files from a FlashAir card.
 */
public class ApEquipment {
    private String IP;
    private String machineId;
    private String mac;

    public String getIP() { return IP; }
    public void setIP(String IP) { this.IP = IP; }
    public String getMachineId() { return machineId; }
    public void setMachineId(String machineId) { this.machineId = machineId; }
    public void setMac(String mac) { this.mac = mac; }
}
