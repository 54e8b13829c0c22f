/*
 * Keeps one shared UDP socket and reports its state to an Android Handler through numbered
 * messages. start opens the socket. reset closes it and then opens a new one. onStop closes it and
 * clears the field.
 */
package app.comm.protocol;

import android.os.Handler;
import android.os.Message;

import app.comm.WifiThread;

import java.net.DatagramSocket;

public class SocketManager {
    public final String TAG="q";
    public static SocketManager instance;
    public static final Object LOCK = new Object();
    public final Handler handler;
    public SocketManager (Handler handler ){
        this.handler = handler;
    }

    /**
     * Only the first call's handler is kept. Later calls return the existing instance and ignore
     * their argument.
     */
    public static SocketManager getInstance(Handler handler) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SocketManager(handler);
                }
            }
        }
        return instance;
    }

    public void reset() {
        onStop();
        openSocket();
    }

    public void start() {
    openSocket();
    }

    public DatagramSocket socket=null;
    public DatagramSocket getSocket(){
        return socket;
    }

    public void openSocket() {
        // An open socket is reported again with what 17 only, and no new socket is created.
        if(socket!=null){
            Message msg=handler.obtainMessage();
            msg.what=17;
            msg.obj =socket;
            handler.sendMessage(msg);
            return;
        }
        socket = WifiThread.createSocket();
        if(socket==null){
            // On failure, empty message 6 is sent and socket stays null, so a later call tries
            // again.
            handler.sendEmptyMessage(6);
            return;
        }
        Message msg=handler.obtainMessage();
        msg.what=17;
        msg.obj =socket;
        handler.sendMessage(msg);
        // Only a newly created socket also gets a second message, what 26, carrying the same
        // socket.
        msg=handler.obtainMessage();
        msg.what=26;
        msg.obj =socket;
        handler.sendMessage(msg);
    }

    public void onStop(){
        if (socket != null) socket.close();
        // Clearing the field makes the next openSocket create a new socket instead of re-reporting
        // the closed one.
        socket = null;
    }

}
