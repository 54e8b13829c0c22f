/*
 * Holds the fields of one test-file upload and exposes them to ksoap2 as fifteen indexed SOAP
 * properties. Callers fill it through the setters. During serialization ksoap2 asks
 * getPropertyCount for the count, then getPropertyInfo for each index's name and type and
 * getProperty for its value; setProperty is the reverse path, storing a value by index. The three
 * switch methods and the count must share one index order, which sorts the names by character code
 * (createrName first, username last, testMethod before testerId because uppercase sorts first).
 * Adding a field means adding a case to each switch and raising the count.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.jian_ke_yuan;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;

public class DcDataModel implements KvmSerializable {
    private String username;
    private String password;
    private String createrName;
    /**
     * serialNo, pileNo and machinelId start as empty strings, while the other String fields stay
     * null until set.
     */
    private String serialNo = "";
    private String pileNo = "";
    private String machinelId = "";
    /**
     * Integer code for the test method; GdData sends 0 for low strain, 1 for high strain and 2 for
     * wave speed.
     */
    private int testMethod;
    private String testTime;
    private String testerId;
    private String uploadTime;
    /**
     * The whole test file as Base64 text, as GdData fills it; it travels inline in the SOAP body,
     * so request size grows with the file.
     */
    private String file;
    private String fileType;           //文件类型，包括sss,pte,sbe
    private String remark;
    /**
     * Float coordinates are written through MarshalFloat, so the envelope must have it registered,
     * as GdSJKYService.SendMessage does.
     */
    private float gpsLatitude;
    private float gpsLongitude;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getPileNo() {
        return pileNo;
    }

    public void setPileNo(String pileNo) {
        this.pileNo = pileNo;
    }

    public String getMachinelId() {
        return machinelId;
    }

    public void setMachinelId(String machinelId) {
        this.machinelId = machinelId;
    }

    public int getTestMethod() {
        return testMethod;
    }

    public void setTestMethod(int testMethod) {
        this.testMethod = testMethod;
    }

    public String getTestTime() {
        return testTime;
    }

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public String getTesterId() {
        return testerId;
    }

    public void setTesterId(String testerId) {
        this.testerId = testerId;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public float getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(float gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public float getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(float gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    @Override
    public Object getProperty(int index) {
        // The float and int fields come back autoboxed as Float and Integer, and any index outside
        // 0–14 yields null.
        switch (index) {
            case 0:
                return createrName;
            case 1:
                return file;
            case 2:
                return fileType;
            case 3:
                return gpsLatitude;
            case 4:
                return gpsLongitude;
            case 5:
                return machinelId;
            case 6:
                return password;
            case 7:
                return pileNo;
            case 8:
                return remark;
            case 9:
                return serialNo;
            case 10:
                return testMethod;
            case 11:
                return testTime;
            case 12:
                return testerId;
            case 13:
                return uploadTime;
            case 14:
                return username;
            default:
                return null;
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        // String fields take value.toString(), so a null value throws NullPointerException.
        // Indexes 3 and 4 cast to Float and index 10 to Integer, throwing ClassCastException for
        // any other type. Indexes outside 0–14 are ignored and change nothing.
        switch (index) {
            case 0:
                this.createrName = value.toString();
                break;
            case 1:
                this.file = value.toString();
                break;
            case 2:
                this.fileType = value.toString();
                break;
            case 3:
                this.gpsLatitude = ((Float) value).floatValue();
                break;
            case 4:
                this.gpsLongitude = ((Float) value).floatValue();
                break;
            case 5:
                this.machinelId = value.toString();
                break;
            case 6:
                this.password = value.toString();
                break;
            case 7:
                this.pileNo = value.toString();
                break;
            case 8:
                this.remark = value.toString();
                break;
            case 9:
                this.serialNo = value.toString();
                break;
            case 10:
                this.testMethod = ((Integer) value).intValue();
                break;
            case 11:
                this.testTime = value.toString();
                break;
            case 12:
                this.testerId = value.toString();
                break;
            case 13:
                this.uploadTime = value.toString();
                break;
            case 14:
                this.username = value.toString();
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Sets the element name and type written for each index; the name strings match the field
        // names exactly, and an unknown index leaves info untouched.
        switch (index) {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "createrName";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "file";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "fileType";
                break;
            case 3:
                // Typing the coordinates as MarshalFloat.class routes them through the
                // MarshalFloat marshaller rather than the built-in string and integer handling.
                info.type = MarshalFloat.class;
                info.name = "gpsLatitude";
                break;
            case 4:
                info.type = MarshalFloat.class;
                info.name = "gpsLongitude";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "machinelId";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "password";
                break;
            case 7:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "pileNo";
                break;
            case 8:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "remark";
                break;
            case 9:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "serialNo";
                break;
            case 10:
                // INTEGER_CLASS matches the autoboxed Integer that getProperty returns for index
                // 10.
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "testMethod";
                break;
            case 11:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "testTime";
                break;
            case 12:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "testerId";
                break;
            case 13:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "uploadTime";
                break;
            case 14:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "username";
                break;
        }
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of cases in the three switches; a smaller value drops trailing
        // properties such as username, and a larger one makes ksoap2 request indexes that return
        // null.
        return 15;
    }
}
