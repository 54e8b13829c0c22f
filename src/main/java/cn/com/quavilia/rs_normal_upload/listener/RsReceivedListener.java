/*
 * Callbacks for one receive: start by name, progress as current of max, finish with bytes and
 * status, errors, and text content.
 */
package cn.com.quavilia.rs_normal_upload.listener;

/**
 * 描述：数据接收过程中的监听器
 */

public interface RsReceivedListener {
    // 接收开始
    void onStart(String name);

    // 接收中
    void onReceiving(int max, int current);

    // 接收完成
    void onFinished(String name, byte[] bytes, byte status);

    // 发生错误
    void onError(int status, String errorMsg);

    void onRsmReceived(int length, int dataType, String content);
}
