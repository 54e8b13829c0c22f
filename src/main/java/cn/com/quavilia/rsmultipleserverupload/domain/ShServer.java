/*
 * Plain public-field record for one server entry, with no defaults or checks.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class ShServer {
    public long id;
    public String regionName;//区域名称
    public String province;
    public String etpId;
    public String customId;
    public String IP;
}
