/*
 * Pairs a left and a right serial number string; isValidRelation accepts a pair only when both are
 * non-null and non-empty.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class SerialRelation {
    public String LeftSerialNo = null;
    public String RightSerialNo = null;

    //是否是合法的（LeftSerialNo和RightSerialNo）对象
    public boolean isValidRelation() {
        if (this.LeftSerialNo == null ||this.LeftSerialNo.equals("") || this.RightSerialNo == null || this.RightSerialNo.equals("")) {
            return false;
        }
        return true;
    }
}
