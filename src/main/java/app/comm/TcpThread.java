/*
 * Serves one instrument connection over TCP. processLoop opens a listening socket on port 5003 and
 * waits in acceptClient until a client connects. It then wraps the client's streams and reads into
 * receiveBuffer, handing each chunk to receivePacket tagged MODE_TCP. Reading ends on end of
 * stream, a socket timeout, any other exception, or a read that took over ten seconds, and the
 * loop then finishes in stopCommunicate. onIdle, called from another thread, clears the flags and
 * closes both sockets so that a blocked accept or read fails and the loop exits; sendBytes writes
 * to the same client stream once it exists.
 */
package app.comm;

import app.comm.model.BjdUploader;
import app.comm.model.GpsInfo;
import app.comm.protocol.FrameParser;

import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpThread extends TransportThread {

    public final String tag = "TcpCommunicationThread";
    public static final int TCP_PORT = 5003;

    /**
     * Volatile because onIdle may close and null these sockets from another thread while the loop
     * is using them.
     */
    public volatile ServerSocket serverSocket = null;
    public DataInputStream inputStream = null;
    public volatile Socket clientSocket = null;
    public DataOutputStream outputStream = null;
    public byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
    public final int bufferLimit=100;
    /**
     * Cleared by a successful accept or by stopCommunicate; while it stays true, acceptClient
     * retries after each accept timeout.
     */
    public volatile boolean waitingForClient = true;

    public TcpThread(Handler handler, GpsInfo gpsInfo, BjdUploader upfile) {
        super(handler, gpsInfo, upfile);
        packetParser = new FrameParser(this);
    }


    private void openServerSocket() throws IOException {
        serverSocket = new ServerSocket(TCP_PORT);
        // An 8000 ms accept timeout makes accept throw periodically, so acceptClient can recheck
        // waitingForClient instead of blocking forever.
        serverSocket.setSoTimeout(8000);
        serverSocket.setReceiveBufferSize(1024*1024*5);
    }

    private void acceptClient() {//等待客户端连接
        while (waitingForClient) {
            try {
                clientSocket = serverSocket.accept();
                clientSocket.setSoTimeout(8000);
                clientSocket.setSendBufferSize(1024*1024*5);
                waitingForClient = false;
            } catch (IOException e) {
                Log.i(tag, "等待连接...");
            } catch (NullPointerException e) {
                Log.e("监听时出错", "exitFromError:" + enabled);
                break;
            }
        }
    }


    @Override
    public void processLoop() {
        try {
            openServerSocket();
        } catch (IOException e) {
            // enabled is forced true so that stopCommunicate also runs the base-class stop after
            // releasing the sockets.
            enabled=true;
            stopCommunicate();  //一定要调起本方法，让其释放连接资源
            return;
        }
        if (serverSocket == null) {
            enabled = true;
            stopCommunicate(); //一定要调起本方法，让其释放连接资源
            return;
        }
        acceptClient();
        // Both conditions hold only after onIdle has closed and cleared the sockets itself, so the
        // thread returns without a second stop.
        if (serverSocket == null && !enabled) {
            return;
        }
        try {
            inputStream = new DataInputStream(clientSocket.getInputStream());
            outputStream = new DataOutputStream(clientSocket.getOutputStream());
        } catch (IOException e) {
            enabled=true;
            stopCommunicate();  //一定要调起本方法，让其释放连接资源
            return;
        } catch (NullPointerException e1) {
            enabled=true;
            stopCommunicate();  //一定要调起本方法，让其释放连接资源
            return;
        }

        startCommunicate();
        running=true;
        while (running && !isInterrupted()) {
            int bytesRead;
            try {
                long now =System.currentTimeMillis();
                Log.i(tag, " TCP - reading...");
                // Blocks for at most the 8000 ms timeout set at accept; here a timeout ends the
                // connection rather than retrying.
                bytesRead = inputStream.read(receiveBuffer);
                Log.w("CommunicationThread0429","【TCP模式-WIFI】，接收字节数："+bytesRead);

                // Checked after read returns: a read that took, for example, 10500 ms breaks out
                // and its bytes are not passed on.
                if (System.currentTimeMillis()-now>10*1000){
                    Log.i(tag, "退出--手动超时");
                    break;
                }
                if (bytesRead == -1) {
                    Log.i(tag, "退出--收到-1");
                    break;
                }
            } catch (SocketTimeoutException e1) {
                e1.printStackTrace();
                Log.i(tag, "退出--仪器断开连接");
                break;
            } catch (IOException e2) {
                e2.printStackTrace();
                Log.i(tag, "退出--APP手动关闭连接");
                break;
            } catch (Exception e3) {
                e3.printStackTrace();
                Log.i(tag, "退出--其他异常");
                break;
            }
            // Only the first bytesRead bytes of the reused buffer are valid, because the next read
            // overwrites the buffer.
            receivePacket(this.receiveBuffer, bytesRead, null, ConnectionMode.MODE_TCP);
        }
        Log.i(tag, "退出--循环结束");
        stopCommunicate();
    }


    @Override
    public void onIdle() {
        Log.i(tag, "退出--手动关闭--handExit");
        // Closing the sockets makes a blocked accept or read throw, which is how the loop on the
        // other thread wakes and exits.
        enabled = false;
        running = false;
        if (clientSocket != null) {
            try {
                clientSocket.close();
                clientSocket = null;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void stopCommunicate() {
        running = false;
        waitingForClient = false;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (enabled){
            super.stopCommunicate();
        }
    }


    @Override
    public void sendBytes(byte[] bytes) {
        // Nothing is sent before a client has connected; any exception from writing, flushing or
        // the log's read of bytes[1] is printed and not rethrown.
        if (outputStream != null && bytes != null) {
            try {
                outputStream.write(bytes);
                outputStream.flush();
                Log.i("CommunicationThread0428", "TCP模式--向仪器写入数据包，命令字：" + bytes[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
