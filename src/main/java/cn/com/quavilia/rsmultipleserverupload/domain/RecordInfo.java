/*
 * One line of record text with a type; the type is one of the four TYPE_* constants, and the
 * constructor sets both fields.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class RecordInfo {
    public int type = RecordInfo.TYPE_NORMAL;
    public String record = "";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_FAIL = 2;
    public static final int TYPE_SUM = 3;

    public RecordInfo(int type, String record) {
        this.type = type;
        this.record = record;
    }
}
