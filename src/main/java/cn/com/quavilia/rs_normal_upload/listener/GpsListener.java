package cn.com.quavilia.rs_normal_upload.listener;

/**
 * 描述：监听GPS的状态
 */
public interface GpsListener {

    //无GPS权限
    void onNoGpsPermission();

    //系统不支持定位
    void onNotSupportLocation();

    //GPS服务可用
    void onGpsServiceAvailable();

    //GPS服务不可用，需要打开GPS服务
    void onGpsServiceDisable();

    //返回定位信息
    void onGps(double longitude, double latitude);
}
