/*
 * Opens an RFCOMM Bluetooth socket to one device and reports the outcome through a Handler. run()
 * first cancels any running discovery, giving up after about five seconds, then builds the socket
 * by reflection on channel 1. It hands the blocking connect() to a second thread, so run() returns
 * before the connection settles. The failure paths post a text message with what 27 and a message
 * with what 6. Success posts what 7 carrying the socket, then what 22 carrying the device name.
 */
package app.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

public class ConnectThread extends Thread {
    /**
     * Written by run() and read by the inner connecting thread. It is set to null on the early
     * failure paths.
     */
    public BluetoothSocket socket;
    /**
     * Receives every status and log message. It must be non-null, because the first thing each
     * path does is call obtainMessage on it.
     */
    public Handler handler;
    public BluetoothDevice device;

    public ConnectThread(Handler _handler, BluetoothDevice device) {
        handler = _handler;
        this.device = device;
    }

    public void run() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            handler.obtainMessage(6).sendToTarget();
            socket = null;
            Message logMessage = handler.obtainMessage();
            logMessage.what = 27;
            logMessage.obj = "连接前，获取到的蓝牙适配器为空";
            handler.sendMessage(logMessage);
            return;
        }
        // Budget in milliseconds for stopping discovery. Each pass cancels discovery and sleeps
        // 200 ms, and the loop still runs when count is 0. So it stops after 26 passes, when count
        // reaches -200, which is about 5.2 s.
        int count = 5000;
        while (ba.isDiscovering() && count >= 0) {
            ba.cancelDiscovery();
            try {
                Thread.sleep(200);
                count -= 200;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Failure is declared only if discovery is still on once the budget is spent. If discovery
        // stops on the last pass, the connection goes ahead.
        if (count < 0 && ba.isDiscovering()) {
            handler.obtainMessage(6).sendToTarget();
            socket = null;
            Message logMessage = handler.obtainMessage();
            logMessage.what = 27;
            logMessage.obj = "连接前,无法关闭蓝牙搜索进程";
            handler.sendMessage(logMessage);
            return;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //根据获取到的远程蓝牙设备， 来创建蓝牙插口
        Log.d("b", "连接成功前获取的设备名：" + device.getName());
        try {
            try {
                Method m;
                // Looks up createRfcommSocket(int) on the device's runtime class by reflection. It
                // is invoked below with 1, so the socket targets RFCOMM channel 1.
                m = device.getClass().getMethod("createRfcommSocket", int.class);
                try {
                    // If invoke throws, for example when the call is rejected, the attempt ends
                    // here and the inner thread is never started.
                    socket = (BluetoothSocket) m.invoke(device, 1);
                } catch (Exception e) {
                    handler.obtainMessage(6).sendToTarget();
                    socket = null;
                    Message logMessage = handler.obtainMessage();
                    logMessage.what = 27;
                    logMessage.obj = e.getMessage();
                    handler.sendMessage(logMessage);
                    return;
                }
                // connect() blocks, so it runs on its own thread after a further 100 ms pause.
                // run() returns right after t.start(), and the result reaches callers only through
                // the handler.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            // On failure the socket is closed, and the what 27 text is posted
                            // before what 6. This is the reverse of the order used by the early
                            // failure paths.
                            socket.connect();
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                socket.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            Message logMessage = handler.obtainMessage();
                            logMessage.what = 27;
                            logMessage.obj = "连接线程子线程001--" + e.getMessage();
                            handler.sendMessage(logMessage);
                            handler.obtainMessage(6).sendToTarget();
                            return;
                        }
                        Log.d("b", "连接成功后获取的设备名：" + device.getName());
                        //蓝牙连接成功。
                        Message msg = handler.obtainMessage();
                        msg.what = 7;
                        msg.obj = socket;
                        handler.sendMessage(msg);
                        //通知设备变更
                        Message deviceMessage = handler.obtainMessage();
                        deviceMessage.what = 22;
                        deviceMessage.obj = device.getName();
                        handler.sendMessage(deviceMessage);
                    }
                });
                t.start();
            } catch (NoSuchMethodException e) {
                handler.obtainMessage(6).sendToTarget();
                socket = null;
                Message logMessage = handler.obtainMessage();
                logMessage.what = 27;
                logMessage.obj = e.getMessage();
                handler.sendMessage(logMessage);
                return;
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            Message logMessage = handler.obtainMessage();
            logMessage.what = 27;
            logMessage.obj = e.getMessage();
            handler.sendMessage(logMessage);
            handler.obtainMessage(6).sendToTarget();
        }
    }
}
