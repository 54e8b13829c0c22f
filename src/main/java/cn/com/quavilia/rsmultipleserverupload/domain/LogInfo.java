/*
 * Plain bean for one upload log entry. It links a server id and a source machine to a file, a pile
 * number, a result code, a message and a region. Both times are kept as strings, so any formatting
 * or parsing happens outside this class.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class LogInfo {
    private long id;
    private long ServerId;
    private String TestTime;
    private String UploadTime;
    private String MachineId;
    private String RegionName;
    private String Message;

    public String getTestTime() {
        return TestTime;
    }

    public void setTestTime(String testTime) {
        TestTime = testTime;
    }

    public String getUploadTime() {
        return UploadTime;
    }

    public void setUploadTime(String uploadTime) {
        UploadTime = uploadTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServerId() {
        return ServerId;
    }

    public void setServerId(long serverId) {
        this.ServerId = serverId;
    }


    public String getMachineId() {
        return MachineId;
    }

    public void setMachineId(String machineId) {
        this.MachineId = machineId;
    }

    public String getRegionName() {
        return RegionName;
    }

    public void setRegionName(String regionName) {
        this.RegionName = regionName;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    /**
     * The result code reads 0 until it is set, since int fields start at zero.
     */
    public int getResultCode() {
        return ResultCode;
    }

    public void setResultCode(int resultCode) {
        this.ResultCode = resultCode;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public String getPileNo() {
        return PileNo;
    }

    public void setPileNo(String pileNo) {
        this.PileNo = pileNo;
    }

    /**
     * These three fields are declared below their accessors; field order does not matter in Java,
     * so the getters above read them as usual.
     */
    private int ResultCode;
    private String FileName;
    private String PileNo;

}
