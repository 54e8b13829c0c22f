/*
 * Holds the metadata and raw bytes of one received instrument file, and converts those bytes on
 * demand for download or upload. getData chooses by the requested data type and by FileType. It
 * returns Data as is, converts it when RsMath checks accept it, or rebuilds it through SbeDoc or
 * SssDoc. Some of these conversions overwrite the stored Data, so later calls see the converted
 * bytes. getProjectName and getTestTimeDir derive values from FileType and TestTime; the other
 * members are plain accessors.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import cn.com.quavilia.rsmultipleserverupload.utils.RsMath;
import cn.com.quavilia.rsmultipleserverupload.utils.SwithDataUtil;

public class FileInfo {
    //静态常量
    public static final String WORK_LICENSE_NAME = "WorkLicenseNo";
    public static final String WORK_LICENSE_DEFAULT_VALUE = "";
    public static final byte DATA_TYPE_ORIGIN = 0x00;
    public static final byte DATA_TYPE_UPLOAD = 0x01;
    public static final byte DATA_TYPE_DOWNLOAD = 0x02;
    public static final int UPLOAD_STATUS_NO = 0;
    public static final int IS_DOWNLOAD_NO = 0;
    public static final int IS_DOWNLOAD_YET = 1;
    public static final int UPLOAD_STATUS_FAILED = -1;
    public static final int UPLOAD_STATUS_SUCCESS = 1;

    /*文件类型：0  声波文件
     * 1  动测高应变
     * 2  动测低应变
     * 3  动测管桩
     * 4 孔桩测斜
        5 注册里有开始注册的文件信息
        6.成桩记录*/
    public static final int FILE_TYPE_SB = 0;
    public static final int FILE_TYPE_DC_HIG = 1;
    public static final int FILE_TYPE_DC_LOW = 2;
    public static final int FILE_TYPE_DC_PIT = 3;
    public static final int FILE_TYPE_MT = 4;
    public static final int FILE_TYPE_CK = 5;
    public static final int FILE_TYPE_CZ = 6;

    /**
     * FileId and the other capitalized fields are private and are reached only through accessors;
     * uploadStatus is the one public field.
     */
    private long FileId;
    private String PileNo;
    private String TestTime;
    //显示在列表里的勾选状态
    private int IsDownload = 0;
    //GPS是否有效:  0:关 1:开 2:锁定
    private byte GPSIsValid;
    //GPS经度：左移两位，为真值，东经
    private double GPSLongitude;
    //GPS纬度：左移两位，为真值，北纬
    private double GPSLatitude;
    //桩长
    private float PileLength;
    //桩径
    private String PileDiameter;
    //砼强度
    private String ConcreteStrength;
    //文件内容
    private byte[] Data;
    /**
     * MachineId is also passed, upper-cased, to the download conversion in getData, so its value
     * affects how the bytes are converted.
     */
    private String MachineId;
    private long ReceiveTime;
    private int FileType;
    private String FileName;
    //镶嵌的的文件序列号集合
    private String IdArray;
    //成桩工程名称
    private String ProjectName;
    private String WorkLicenseNo;
    //是否上传至服务器。默认是0，就是没有上传过
    //1：上传成功  -1：上传失败 0. 没有上传过
    public int uploadStatus = 0;
    private String SerialNo;

    //是否输出上传至服务器标配。默认是1；
    //1：输出到服务器 0：不输出
    private int IsOutPut = 1;

    public FileInfo() {

    }


    /**
     * Any type other than FILE_TYPE_SB returns the stored value, which is null if it was never
     * set.
     */
    public String getProjectName() {
        //声波文件不存在这项，强制返回空字符串
        if (FileType == FILE_TYPE_SB) {
            return "";
        }
        return ProjectName;
    }

    public void setProjectName(String projectName) {
        ProjectName = projectName;
    }

    public int getIsDownload() {
        return IsDownload;
    }

    public void setIsDownload(int isDownload) {
        IsDownload = isDownload;
    }

    public String getWorkLicenseNo() {
        return WorkLicenseNo;
    }

    public void setWorkLicenseNo(String workLicenseNo) {
        WorkLicenseNo = workLicenseNo;
    }

    public int getIsOutPut() {
        return IsOutPut;
    }

    public void setIsOutPut(int isOutPut) {
        IsOutPut = isOutPut;
    }

    public String getSerialNo() {
        return SerialNo;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }

    /*返回文件内容。
   注意，声波文件，如果第11个字节是（0~6），直接返回；否则直接转换返回
  * */
    public byte[] getData(byte dataType) {
        //声波文件，以第11个字节为判断条件，是否转换成 0~6 的格式
        switch (dataType) {
            // Download path: the bytes are converted only when RsMath.is16BitWp2HpiData accepts
            // them for this machine id. The result replaces Data, so every later call keeps the
            // conversion.
            case DATA_TYPE_DOWNLOAD:
                //处理文件内容
                if (RsMath.is16BitWp2HpiData(MachineId, Data)) {
                    // On any failure, including a null MachineId, the exception is printed and
                    // Data keeps its old bytes, because the assignment never ran.
                    try {
                        Data = SwithDataUtil.switchWPToWP2(MachineId.toUpperCase(), Data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Upload path: the result depends on FileType. Types with no case here, such as
            // FILE_TYPE_DC_HIG, return Data unchanged.
            case DATA_TYPE_UPLOAD:
                switch (FileType) {
                    case FILE_TYPE_SB: {
                        //处理文件内容
                        //第11个字节是（0~6）格式。直接上传就可以
                        if (Data[10] == 0x07) {
                            SbeDoc sbeDoc = new SbeDoc(Data);
                            return sbeDoc.ToEditionSixBytes();
                        }
                    }

                    break;
                    case FILE_TYPE_DC_LOW: {
                        // Unlike the sound-wave case, the converted bytes are stored back into
                        // Data. If the conversion fails, the error is printed and the old bytes
                        // are returned.
                        if (RsMath.is24Bit(Data)) {
                            try {
                                Data = SwithDataUtil.switchWP2ToWP(Data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                    //针对SSS，检测恢复时间是否有效，进行修改后再传
                    case FILE_TYPE_DC_PIT: {
                        try {
                            // The parsed copy is returned only when SssDoc reports
                            // haveRecoverTime. Otherwise, or if parsing throws, the stored Data is
                            // returned unchanged.
                            SssDoc sss = new SssDoc(Data, FileName);
                            if (sss.haveRecoverTime)
                                return sss.Data;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
                break;
        }
        // Reached for DATA_TYPE_ORIGIN, for any unlisted dataType, and for every branch that did
        // not return early.
        return Data;
    }

    public void setData(byte[] data) {
        Data = data;
    }

    public long getFileId() {
        return FileId;
    }

    public void setFileId(long fileId) {
        FileId = fileId;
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

    /**
     * Gives a folder label from TestTime. A null TestTime yields a fixed placeholder text;
     * otherwise the first ten characters are returned. A TestTime shorter than ten characters
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public String getTestTimeDir() {
        if (TestTime == null) {
            return "未知检测时间";
        }

        return TestTime.substring(0, 10);
    }

    public void setTestTime(String testTime) {
        TestTime = testTime;
    }

    public byte getGPSIsValid() {
        return GPSIsValid;
    }

    public void setGPSIsValid(byte GPSIsValid) {
        this.GPSIsValid = GPSIsValid;
    }

    public double getGPSLatitude() {
        return GPSLatitude;
    }

    public void setGPSLatitude(double GPSLatitude) {
        this.GPSLatitude = GPSLatitude;
    }

    public double getGPSLongitude() {
        return GPSLongitude;
    }

    public void setGPSLongitude(double GPSLongitude) {
        this.GPSLongitude = GPSLongitude;
    }

    public float getPileLength() {
        return PileLength;
    }

    public void setPileLength(float pileLength) {
        this.PileLength = pileLength;
    }

    public String getPileDiameter() {
        return PileDiameter;
    }

    public void setPileDiameter(String pileDiameter) {
        PileDiameter = pileDiameter;
    }

    public String getConcreteStrength() {
        return ConcreteStrength;
    }

    public void setConcreteStrength(String concreteStrength) {
        ConcreteStrength = concreteStrength;
    }

    public String getMachineId() {
        return MachineId;
    }

    public void setMachineId(String machineId) {
        MachineId = machineId;
    }

    public long getReceiveTime() {
        return ReceiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        ReceiveTime = receiveTime;
    }

    public int getFileType() {
        return FileType;
    }

    public void setFileType(int fileType) {
        this.FileType = fileType;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getIdArray() {
        return IdArray;
    }

    public void setIdArray(String idArray) {
        IdArray = idArray;
    }

}
