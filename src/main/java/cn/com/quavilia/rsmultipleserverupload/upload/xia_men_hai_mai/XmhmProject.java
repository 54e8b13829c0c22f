/*
 * Plain holder for one project row as parsed by XmhmProjectPost; optional fields default to 0 or
 * "".
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

public class XmhmProject {
    public String engineeringCode;      // 工程编号
    public String engineeringName;      // 工程名称
    public String projectId;            // 工程id
    public int engineeringType;         // 工程类型
    public int projectStatus;
}
