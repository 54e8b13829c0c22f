package app.comm.callback;

import app.comm.protocol.Packet;

/**
 * Receives one decoded Packet per call.
 */
public interface PacketCallback {
    void onPacket(Packet packet);
}
