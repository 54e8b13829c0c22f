/*
 * JZ data holder: keeps the raw JSON without parsing any fields.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

public class RsJzData extends RsData {
    public RsJzData(String json) {
        super(json);
        mType = RsDataType.JZ;
    }
}
