package cn.com.quavilia.rs_normal_upload.listener;

/**
 * <p>文件描述：连接的监听</p>
 */

public interface RsConnectListener {
    // 打印消息
    void onLogMessage(String message);

    // 开始搜索消息
    void onSearchStart();

    // 找到任意的远程设备消息
    void onMachineFound(int count, String message);

    // 连接成功消息
    void onSuccess(String id);

    // 失败消息
    void onFail(int failCode, String msg);

    // 其他信息
    void onNormal(int normalCode, String msg);
}
