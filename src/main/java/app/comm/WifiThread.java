/*
 * Exchanges instrument packets over UDP. createSocket binds port 5002, and the resulting socket is
 * passed to the constructor, which takes a full Wi-Fi lock and calls startCommunicate when that
 * socket is non-null. processLoop receives datagrams into receiveBuffer and hands each one, with
 * its packet carrying the sender's address, to receivePacket tagged MODE_WIFI. It keeps going
 * until running is cleared, the socket closes or a non-timeout I/O error occurs, then calls
 * stopCommunicate. sendBytes addresses each datagram to currentDevice's host and port.
 */
package app.comm;

import app.comm.model.BjdUploader;
import app.comm.model.GpsInfo;
import app.comm.protocol.FrameParser;
import app.comm.protocol.SocketManager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class WifiThread extends TransportThread {


    public static final int UDP_PORT = 5002;

    public DatagramSocket socket;
    public byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];

    public WifiManager.WifiLock wifiLock = null;

    public WifiThread(Handler handler, Context context, DatagramSocket socket, GpsInfo gpsInfo, BjdUploader upfile) {
        super(handler, gpsInfo, upfile);
        this.packetParser = new FrameParser(this);
        this.socket = socket;
        // With a null socket no lock is taken and startCommunicate is not called.
        if (socket != null) {
            //建立wifi锁
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
            }
            if (this.wifiLock != null) {
                this.wifiLock.acquire();
            }
            startCommunicate();
        }
    }

    public static DatagramSocket createSocket() {
        try {
            DatagramSocket s = new DatagramSocket(UDP_PORT);
            // The 8000 ms timeout makes receive return periodically so processLoop can recheck
            // running.
            s.setSoTimeout(8000);
            s.setReceiveBufferSize(1024 * 1024 * 5);
            s.setSendBufferSize(1024 * 1024 * 5);
            return s;
        } catch (SocketException e1) {
            e1.printStackTrace();
            // Callers get null when the port cannot be bound, for example when another socket
            // already holds 5002.
            return null;
        }
    }

    @Override
    public void stopCommunicate() {
        this.running = false;
        try {
            // The isHeld guard avoids releasing a lock that is not held, which WifiLock rejects
            // with an exception.
            if (this.wifiLock != null && this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.monitorThread != null && this.monitorThread.isAlive()) {
            this.monitorThread.onIdle();
        }
        super.stopCommunicate();
    }

    @Override
    public void sendBytes(byte[] bytes) {
        if (this.socket != null && bytes != null) {
            // Locking on the socket makes sends from different threads go out one datagram at a
            // time.
            synchronized (this.socket) {
                try {
                    // With no current device the bytes are dropped without a log.
                    if (currentDevice != null) {
                        DatagramPacket dp = new DatagramPacket(bytes, bytes.length, new InetSocketAddress(this.currentDevice.getHost(), this.currentDevice.getPort()));
                        socket.send(dp);
                        Log.i("CommunicationThread0428", "WiFi模式--向仪器写入数据包" + "  IP:" + this.currentDevice.getHost() + ",Port: " + this.currentDevice.getPort() + "");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("CommunicationThread0428", "wifiSocket为空，或者bytes为空");
            // These bytes are not sent; the socket fetched here is used only by later calls.
            this.socket = SocketManager.getInstance(handler).getSocket();
        }

    }

    @Override
    public void onIdle() {
        // Only clears flags; processLoop notices at its next check, up to one 8000 ms receive
        // timeout later.
        enabled = false;
        running = false;
    }


    @Override
    public void processLoop() {
        running = true;
        DatagramPacket dp = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
        Log.i("测试-wifi-流程", "线程开始运行...bWifiAlive=" + running);
        while (running) {
            // socket must be non-null here; this check ends the loop once the socket has been
            // closed elsewhere.
            if (socket.isClosed()) {
                Log.i("测试-wifi", "wifi-sockeck关闭状态，无法接收");
                break;
            }
            try {
                socket.receive(dp);
                byte[] data = dp.getData();
                int datalen = dp.getLength();
                Log.w("CommunicationThread0429","【UDP模式-WIFI】，接收字节数："+datalen);
                // data is receiveBuffer itself, so in practice it is datalen that skips
                // zero-length datagrams.
                if (data == null || data.length == 0 || datalen == 0) {
                    continue;
                }
                receivePacket(data, datalen, dp, ConnectionMode.MODE_WIFI);


            } catch (SocketTimeoutException e1) {
                // A timeout just loops again so that running is re-read.
                continue;
            } catch (IOException e2) {
                break;
            }
        }
        stopCommunicate();
    }
}
