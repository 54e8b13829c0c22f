/*
 * Listener for a Bluetooth connection attempt: success with socket, failure code, or log text.
 */
package app.comm.callback;

import android.bluetooth.BluetoothSocket;

public interface BluetoothCallback {
    void onConnected(String devName, BluetoothSocket socket);
    void onFail(int code, String reason);
    void onLogMessage(String msg);
}
