// Plain stand-in for the vncpp VNC client library (a VNC client over JNI that can't be had here): what the client
// reports to the screen that shows its session.
package es.farfuteam.vncpp.model;

public interface ObserverCanvas {

    /** The session has ended (the server closed it). */
    void updateFinish();

    /** The client ran out of memory for the frame. */
    void updateOutOfMemory();
}
