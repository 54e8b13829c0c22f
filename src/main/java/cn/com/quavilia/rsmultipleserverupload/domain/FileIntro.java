/*
 * Describes the save and upload progress of one file. It holds identity fields, an SB or DC data
 * type, the fileDataIdArray string and an uploadStatus that takes the constants declared below.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class FileIntro {
    public static final int DATA_TYPE_SB = 0x0A;
    public static final int DATA_TYPE_DC = 0x0B;
    //类型：（0-保存中。1-上传中，2，未上传，3待上传，4上传已完成）
    public static final int UPLOAD_SAVING = 0;
    public static final int UPLOADING = 1;
    public static final int NOT_UPLOAD = 2;
    public static final int TO_UPLOAD = 3;
    /**
     * The Javadoc on uploadStatus lists only 0 to 3; 4 and 5 extend that list. The default of 0
     * equals UPLOAD_SAVING.
     */
    public static final int UPLOAD_FINISH = 4;
    //上传失败
    public static final int UPLOAD_FAILURE = 5;
    public long id;
    public int dataType;
    public int code;
    /**
     * 0：还在保存中 1：上传中 2：未上传 3：待上传。
     */
    public int uploadStatus = 0;
    public long time;
    //上传结束的时间
    public long uploadTime;
    public String message;
    public String fileName;
    public String fileDataIdArray;
    public String missionNo;
    public String serialNo;
    //设备id
    public String machineId;
    public String pileQuantity;
    public String projectName;
}
