// Plain stand-in for the vncpp VNC client library (a VNC client over JNI that can't be had here). It draws nothing:
// it opens a TCP connection to the host and port it is given, reports NoServerFound when nothing answers there,
// sends pointer events over the open connection in the RFB PointerEvent layout, and reports the end of the session
// when the server closes it.
package es.farfuteam.vncpp.model;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class VncBridgeJNI {

    public enum ConnectionError {
        ALLOK, NoServerFound
    }

    /** Button masks of the RFB PointerEvent: leftDown holds button 1, leftUp releases it. */
    public enum MouseEvent {
        leftDown(1), leftUp(0);

        final int mask;

        MouseEvent(int mask) {
            this.mask = mask;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final List<ObserverCanvas> mObservers = new ArrayList<>();
    private volatile Socket mSocket;

    public void addObserver(ObserverCanvas observer) {
        mObservers.add(observer);
    }

    /** Connects to host:port; the password and colour choice go unused, as no RFB session is run here. */
    public ConnectionError startConnect(String host, int port, String password, boolean fullColor) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            Log.d("VncBridgeJNI", "no server at " + host + ":" + port + ": " + e);
            return ConnectionError.NoServerFound;
        }
        mSocket = socket;
        new Thread(() -> {
            try {
                while (socket.getInputStream().read() >= 0) {
                    // the stand-in reads no frames
                }
            } catch (IOException ignored) {
            }
            if (mSocket == socket) {
                for (ObserverCanvas observer : mObservers) {
                    observer.updateFinish();
                }
            }
        }).start();
        return ConnectionError.ALLOK;
    }

    public synchronized void sendMouseEvent(int x, int y, MouseEvent event) {
        Socket socket = mSocket;
        if (socket == null) {
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(5);
            out.writeByte(event.mask);
            out.writeShort(x);
            out.writeShort(y);
            out.flush();
        } catch (IOException e) {
            Log.d("VncBridgeJNI", "pointer event not sent: " + e);
        }
    }

    public void finishVnc() {
        Socket socket = mSocket;
        mSocket = null;
        mObservers.clear();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
