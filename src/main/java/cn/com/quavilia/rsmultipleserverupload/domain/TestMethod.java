package cn.com.quavilia.rsmultipleserverupload.domain;

/**
 * Description：检测方法
 */

public enum TestMethod {
    //检测方法（低/高应变法，声测法）
    DYB, GYB, CSB,
}
