/*
 * Public-field record of a machine id, its modification time and a match status byte.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class MachineScpy {
    public long id ;
    public String machineId ;
    public long lastModifiedTime;
    /**0:match, 1:not match
     *
     */
    public byte status = 0;
}
