package app.comm.callback;

import app.comm.protocol.Frame2;

/**
 * Receives one decoded Frame2 per call.
 */
public interface PacketCallback {
    void onPacket(Frame2 packet);
}
