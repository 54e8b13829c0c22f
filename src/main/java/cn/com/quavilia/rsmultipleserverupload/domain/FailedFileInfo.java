/*
 * Records one file that could not be saved or queued: its id, file name, source machine id and
 * receive time, plus a byte reason code. The reason codes are the byte constants declared in the
 * class. A new record holds FILEINFO_INIT_ERROR until setHaveShowed replaces it.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class FailedFileInfo {
    private long id;
    private String filename;
    private String machineId;
    private long receiveTime;

    /** 错误原因代码：
     * 5. 文件信息初始化异常
     * 6.文件信息保存文件失败
     * 7 进行保存文件，服务器列表为空的情况（一般不可能）
     * 8. 添加保存文件任务，但服务器列表为空的情况
     * 9 已经添加保存文件任务，但是添加进文件保存实体失败
     * */
    private byte haveShowed = FILEINFO_INIT_ERROR;
    /**
     * Static constants are set before any instance exists, so haveShowed can default to
     * FILEINFO_INIT_ERROR even though it is declared above them. Values 5 to 9 follow the order of
     * the reason list.
     */
    public static final byte FILEINFO_INIT_ERROR = 0x05;
    public static final byte FILEINFO_SAVE_ERROR = 0x06;
    public static final byte SERVERLIST_SAVE_ERROR = 0x07;
    public static final byte NO_SERVERS = 0x08;
    public static final byte CAN_NOT_SAVE_TASK = 0x09;

    public byte getHaveShowed() {
        return haveShowed;
    }

    public void setHaveShowed(byte haveShowed) {
        this.haveShowed = haveShowed;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }
}
