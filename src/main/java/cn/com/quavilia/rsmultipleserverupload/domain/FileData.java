/*
 * Plain record for one chunk of file data, linked by fileIntroId. Its type holds one of the SB_*
 * or DC_* codes and data holds the text.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class FileData {
    /**
     * SB_* codes run from 0x10 to 0x16 and DC_* codes from 0x17 to 0x19, so the two groups never
     * overlap.
     */
    public static final int SB_START = 0x10;
    public static final int SB_CRITICAL = 0x11;
    public static final int SB_DEFECT = 0x12;
    public static final int SB_SHEET = 0x13;
    public static final int SB_POINT = 0x14;
    public static final int SB_TRAIN = 0x15;
    public static final int SB_END = 0x16;

    public static final int DC_START = 0x17;
    public static final int DC_CHANNEL = 0x18;
    public static final int DC_END = 0x19;
    public long id;
    public long fileIntroId;
    //数组分割的下标
    public int arrayIndex = 0;
    public int type;
    public String data;
}
