/*
 * Carries one listed file's metadata, the instrument it belongs to, a status byte and, once read,
 * its bytes, through plain accessors that check nothing.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

/**
 * A file listed on an instrument's FlashAir card, as kept in pitFileList.
 */
public class FlashAirFile {
    /**
     * Has a setter but no getter in this class.
     */
    private long id;
    private String directory;
    private String fileName;
    /**
     * Kept as a long, so sizes beyond the int range fit.
     */
    private long fileSize;
    private String attribute;
    private long date;
    private long time;
    private String machineId;
    private byte fileStatus;
    /**
     * getData and setData pass the array itself, not a copy, so a change through either reference
     * shows in the other.
     */
    private byte[] data;

    public void setId(long id) { this.id = id; }
    public String getDirectory() { return directory; }
    public void setDirectory(String directory) { this.directory = directory; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getAttribute() { return attribute; }
    public void setAttribute(String attribute) { this.attribute = attribute; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getMachineId() { return machineId; }
    public void setMachineId(String machineId) { this.machineId = machineId; }
    public byte getFileStatus() { return fileStatus; }
    public void setFileStatus(byte fileStatus) { this.fileStatus = fileStatus; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
