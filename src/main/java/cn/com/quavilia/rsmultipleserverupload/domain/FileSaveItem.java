/*
 * Tracks one file through saving and uploading. fileStatus starts at STATUS_SAVE_FAIL, so an item
 * counts as failed until a success status is set.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class FileSaveItem {
    /**
     * 待保存的文件分为几种状态。
     */
    public static byte STATUS_SAVE_FAIL = 0x00;
    public static byte STATUS_SAVE_SUCCESS = 0x01;
    public static byte STATUS_UPLOAD_ING = 0x02;
    public static byte STATUS_UPLOAD_FAIL = 0x03;
    public static byte STATUS_UPLOAD_SUCCESS = 0x04;

    public byte fileStatus = STATUS_SAVE_FAIL;
    public long fileId;
    public String fileName;
    public String message = "";
}
