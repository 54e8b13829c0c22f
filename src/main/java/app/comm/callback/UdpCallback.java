/*
 * Listener for UDP socket setup: success, failure code, or log text.
 */
package app.comm.callback;

import java.net.DatagramSocket;

public interface UdpCallback {
    void onConnected(DatagramSocket socket);
    void onFail(int code, String msg);
    void onLogMessage(String msg);
}
