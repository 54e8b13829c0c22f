/*
 * Callback interface passing one integer result code and message text.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan;

public interface ICheckResultListener {
    void onResult(int resultCode, String message);
}
