/*
 * Holder of text fields for one project record, with no behavior.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class HsyzProject {
    public String departname;
    public String rwdno;
    public String projectName;
    public String sydate;
    public String sgbwName;
    public String SYLX;
    public String createTime;
}
