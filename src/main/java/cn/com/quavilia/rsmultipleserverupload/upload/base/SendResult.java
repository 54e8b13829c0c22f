/*
 * Mutable holder for the outcome of one send: a numeric code, a message and an optional payload,
 * which start as -1, an unknown-result message and null until a caller sets them.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.base;

public class SendResult {
    public int resultCode = -1;
    public String resultMessage = "未知结果";
    public Object resultData = null;

    @Override
    public String toString() {
        return "SendResult{" +
                "resultCode=" + resultCode +
                ", resultMessage='" + resultMessage + '\'' +
                ", resultData=" + resultData +
                '}';
    }
}
