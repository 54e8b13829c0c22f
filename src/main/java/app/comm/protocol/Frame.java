/*
 * Holds a byte array and a separate length for how many of its bytes count.
 */
package app.comm.protocol;

/**
 * 封装一帧协议数据（byte[] + length）。
 */
public class Frame {
    public byte[] data;
    public int length;

    public Frame(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
