/*
 * Holds one file's details (pile, test time, file name and ids) plus the target server's name,
 * type and credentials, with upload state and dates, all through getters and setters. Identity
 * rests on id alone, which decides how list lookups treat these records.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class ServerInfo {

    //服务器状态
    public static final int MAIN_SERVER=1;
    /**
     * Server role codes, 1 main and 0 additional; they differ from Server's MAIN_SERVER 0 and
     * NOT_MAIN_SERVER 1, and setIsMainServer does not check which scheme a caller uses.
     */
    public static final int ADDI_SERVER=0;
    //上传状态
    public static final int UPLOAD_STATUS_NOT=1;
    /**
     * Upload state codes 1, 0 and -1; setIsUploaded accepts any int without checking against them.
     */
    public static final int UPLOAD_STATUS_ED=0;
    public static final int UPLOAD_STATUS_FAILED=-1;

    /**
     * Only ProjectName and Remark start as "", so their getters return null only if set to null;
     * the other String fields start null.
     */
    private String ProjectName="";//工程名
    private long id;
    private float PileLength=0.0F;//桩长
    private String SerialNo;//仪器编号
    private String RegionName;//服务器名称
    private String PileNo;//桩号
    private String Remark="";//备注说明
    private byte GpsValid=0;
    private String TestTime;
    private String FileName;
    private int FileType;
    /**
     * Defaults to 0, which equals UPLOAD_STATUS_ED, so a fresh object reads as uploaded until set.
     */
    private int IsUploaded;
    private int IsJoint = 0;//是否是接桩
    private long FileId;
    private long ReceiveTime;
    private String MachinedId;
    private int ServerType;
    /**
     * Defaults to 0, which equals ADDI_SERVER.
     */
    private int IsMainServer;
    private long UploadTime;
    private  String UserName;
    private  String Password;
    /**
     * The test date parts start at 0 and are stored apart from the TestTime string; nothing here
     * keeps the two in step.
     */
    private int testYear=0;
    private int testMonth=0;
    private int testDay=0;
    //上传年月日
    private int uploadYear;
    /**
     * Upload date parts likewise start at 0 and are independent of UploadTime.
     */
    private int uploadMonth;
    private int uploadDay;
    /**
     * UI selection state only; equals ignores it, as it ignores every field but id.
     */
    private boolean selected=false;

    public String getProjectName() {
        return ProjectName;
    }

    public void setProjectName(String projectName) {
        ProjectName = projectName;
    }

    public float getPileLength() {
        return PileLength;
    }

    public void setPileLength(float pileLength) {
        PileLength = pileLength;
    }

    public byte getGpsValid() {
        return GpsValid;
    }

    public void setGpsValid(byte gpsValid) {
        GpsValid = gpsValid;
    }

    public int getTestYear() {
        return testYear;
    }

    public void setTestYear(int testYear) {
        this.testYear = testYear;
    }

    public int getTestMonth() {
        return testMonth;
    }

    public void setTestMonth(int testMonth) {
        this.testMonth = testMonth;
    }

    public int getTestDay() {
        return testDay;
    }

    public void setTestDay(int testDay) {
        this.testDay = testDay;
    }

    public int getIsJoint() {
        return IsJoint;
    }

    public void setIsJoint(int isJoint) {
        IsJoint = isJoint;
    }

    public String getMachinedId() {
        return MachinedId;
    }

    public void setMachinedId(String machinedId) {
        MachinedId = machinedId;
    }

    public long getReceiveTime() {
        return ReceiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        ReceiveTime = receiveTime;
    }

    public long getFileId() {
        return FileId;
    }

    public void setFileId(long fileId) {
        FileId = fileId;
    }

    public int getServerType() {
        return ServerType;
    }

    public void setServerType(int serverType) {
        ServerType = serverType;
    }

    public int getIsMainServer() {
        return IsMainServer;
    }

    public void setIsMainServer(int isMainServer) {
        IsMainServer = isMainServer;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPileNo() {
        return PileNo;
    }

    public void setPileNo(String pileNo) {
        PileNo = pileNo;
    }

    public String getTestTime() {
        return TestTime;
    }

    public void setTestTime(String testTime) {
        TestTime = testTime;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public int getFileType() {
        return FileType;
    }

    public void setFileType(int fileType) {
        FileType = fileType;
    }

    public String getRegionName() {
        return RegionName;
    }

    public void setRegionName(String regionName) {
        RegionName = regionName;
    }

    public int getIsUploaded() {
        return IsUploaded;
    }

    public void setIsUploaded(int isUploaded) {
        IsUploaded = isUploaded;
    }

    public String getSerialNo() {
        return SerialNo;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }

    //判断是否是当前数据
    @Override
    public boolean equals(Object obj) {
        // Only id is compared, so two records with different file or server details but the same
        // id are equal, and List.indexOf or remove will find whichever comes first.
        if(this.id==((ServerInfo)obj).getId()){
            return true;
        }else{
            return false;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getUploadTime() {
        return UploadTime;
    }

    public void setUploadTime(long uploadTime) {
        UploadTime = uploadTime;
    }

    public int getUploadMonth() {
        return uploadMonth;
    }

    public void setUploadMonth(int uploadMonth) {
        this.uploadMonth = uploadMonth;
    }

    public int getUploadYear() {
        return uploadYear;
    }

    public void setUploadYear(int uploadYear) {
        this.uploadYear = uploadYear;
    }

    public int getUploadDay() {
        return uploadDay;
    }

    public void setUploadDay(int uploadDay) {
        this.uploadDay = uploadDay;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }
}
