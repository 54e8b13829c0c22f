/*
 * Plain counters for one serialMachineValue, each starting at zero.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class SerialInfo {
    public String serialMachineValue;
    public int uploadedData = 0;//已上传
    public int notUpload = 0;//未上传
    public int failedUpload = 0;//失败
    public int totalData = 0;
}
