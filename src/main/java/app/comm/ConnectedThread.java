/*
 * Runs an established Bluetooth socket as a TransportThread. The constructor takes the socket's
 * input and output streams, installs a FrameParser bound to this thread as packetParser, and calls
 * startCommunicate(). processLoop() reads raw chunks into a reused buffer and passes each one to
 * receivePacket tagged MODE_BLT. sendBytes() writes outgoing packets. stopCommunicate() closes the
 * streams and the socket and then defers to the superclass; the read loop calls it when it ends,
 * and so does sendBytes on a missing stream or after a write failure on a disconnected socket.
 */
package app.comm;

import app.comm.model.BjdUploader;
import app.comm.model.GpsInfo;
import app.comm.protocol.FrameParser;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectedThread extends TransportThread {

    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Reused for every read. receivePacket is given the read count because bytes past it are left
     * over from earlier reads.
     */
    public byte[] buffer = new byte[MAX_BUFFER_SIZE];
    public final String name;
    /**
     * Set true on the first non-empty read and never reset in this class.
     */
    public boolean received = false;

    public ConnectedThread(Handler _handler, BluetoothSocket bluetoothSocket, GpsInfo gpsInfo, BjdUploader _uploader, String macAddress) {
        super(_handler, gpsInfo, _uploader);
        this.packetParser = new FrameParser(this);
        name = macAddress;
        socket = bluetoothSocket;
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Without an output stream, startCommunicate() is skipped.
            if (outputStream == null) return;
            startCommunicate();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            inputStream = null;
            outputStream = null;
            e.printStackTrace();
        }
    }

    /**
     * 根据请求包判定并返回日志描述
     * @param data 发送的数据包
     * @return 字符串
     */
    private String describeReply(byte[] data) {
        switch (data[1]) {
            case -122:
                return "发送【成孔文件回复】包";
            case -120:
                return "发送【沉渣文件回复】包";
            case 81:
                return "发送【动测文件回复】包";
            default:
                return null;
        }
    }

    @Override
    public void stopCommunicate() {
        running = false;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                inputStream = null;
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                outputStream = null;
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        super.stopCommunicate();
    }

    @Override
    public synchronized void sendBytes(byte[] data) {
        if (outputStream == null) {
            sendMessage(27, "发送包时输入流对象为空，发送中断");
            stopCommunicate();
            return;
        }
        if (data == null) {
            sendMessage(27, "发送包时包数组对象为空，发送中断");
            return;
        }
        try {
            outputStream.write(data);
            // data[1] is logged as the command byte, so packets are expected to be at least two
            // bytes long.
            sendMessage(27, "发送了数据包，命令字：" + data[1]);
        } catch (IOException e) {
            e.printStackTrace();
            // A write error tears the connection down only when the socket reports it is no longer
            // connected. Otherwise the packet is dropped and the thread keeps running.
            if (socket != null && !socket.isConnected()) {
                stopCommunicate();
            }
        }
    }

    @Override
    public void onIdle() {
        // Clears both flags and closes only the socket, leaving the stream fields as they are.
        enabled = false;
        running = false;
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processLoop() {
        running = true;
        if (inputStream == null || outputStream == null) {
            this.stopCommunicate();
            return;
        }
        try {
            // Waits one second before the first read.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int readCount;
        while (running) {
            try {
                readCount = inputStream.read(buffer);
                Log.w("CommunicationThread0429", "【蓝牙模式】，接收字节数：" + readCount);
                // A count of -1 means end of stream and ends the loop; zero-byte reads are
                // skipped.
                if (readCount < 0) break;
                if (readCount != 0) {
                    received = true;
                    receivePacket(buffer, readCount, null, ConnectionMode.MODE_BLT);
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        // Reached when running is cleared, at end of stream, or after a read error, so cleanup
        // runs whichever way the loop ends.
        this.stopCommunicate();
    }
}
