/*
 * Serializable record of one media item: content type, file path, size, display name, and an
 * upload flag that starts false.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import java.io.Serializable;

public class MediaBean implements Serializable {
    //多媒体内容
    public enum ContentType{
        Image, Vedio
    }

    public ContentType type = ContentType.Image;
    public String path;
    /**
     * Holds kilobytes when filled by PhotoUtil.
     */
    public int size;
    public String name;
    public boolean isUpload = false;

    public MediaBean(ContentType type, String path, int size, String name) {
        this.type = type;
        this.path = path;
        this.size = size;
        this.name = name;
    }
}
