/*
 * Pairs a version number, set at construction, with its content text.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class ItemVersionInfo {
    public String versionNo;
    public String versionContent;

    public ItemVersionInfo(String versionNo) {
        this.versionNo = versionNo;
    }
}
