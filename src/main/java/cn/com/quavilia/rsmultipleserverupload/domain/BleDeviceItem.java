/*
 * Holds one Bluetooth device row: the device, its name and MAC, a pairing or connection status and
 * a connect direction, both stored as ints taken from the constants below.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.bluetooth.BluetoothDevice;

public class BleDeviceItem {
    public static final int STATUS_NOT_PAIRED = -1;
    public static final int STATUS_PAIRED = 0;
    public static final int STATUS_CONNECTED = 2;
    public static final int CONNECTING_OUT = -1;
    public static final int CONNECTING_IN = 1;

    public int status = STATUS_NOT_PAIRED;// 配对、未配对、连接状态
    public int connect = CONNECTING_OUT;// 连接状态，连自己 or 服务连
    public BluetoothDevice device;

    public String deviceName;
    public String mac;

}
