/*
 * Listener reporting a file transfer's start, progress and finished data.
 */
package app.comm.callback;

public interface TransferCallback {
    void onStart(String fileName);
    void onReceiving(int percent, int total);
    void onFinished(String fileName, byte[] data, byte funcCode);
}
