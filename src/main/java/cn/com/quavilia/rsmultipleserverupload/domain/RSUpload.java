/*
 * Update descriptor whose fields start as empty strings rather than null.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class RSUpload {
    public String version = "";
    public String date = "";
    public String describe = "";
    public String url = "";
    public String md5 = "";
}
