package cn.com.quavilia.rsmultipleserverupload.utils;

import android.util.Base64;

import app.comm.protocol.PacketBuffer;

import java.nio.charset.Charset;

/**
 * Cursor reader (over a file's bytes) and writer (collecting values, then ToBytes) of the
 * instrument files, under the names the file classes call it by. The work is done in PacketBuffer;
 * numbers are little-endian, text is read as GB2312 and written in the given charset.
 */
public class FileBytes extends PacketBuffer {
    private final Charset charset;

    public FileBytes() {
        super();
        charset = Charset.forName("GB2312");
    }

    public FileBytes(byte[] data, Charset charset) {
        super(data);
        this.charset = charset;
    }

    /** Fixed-width text, cut at the first zero byte; the whole width is consumed. */
    public String GetString(int length) {
        return readString(length);
    }

    public byte GetByte() {
        return readByte();
    }

    public short GetShort() {
        return readShort();
    }

    public int GetInt() {
        return readInt();
    }

    public float GetFloat() {
        return readFloat();
    }

    public double GetDouble() {
        return readDouble();
    }

    /** A 16-byte SYSTEMTIME as yyyy-MM-dd HH:mm:ss. */
    public String GetSYSTEMTIMEFormat() {
        return readPaddedDateTime();
    }

    /** length bytes of an image, as Base64 text. */
    public String GetImageString(int length) {
        return Base64.encodeToString(readBytes(length), Base64.NO_WRAP);
    }

    public byte[] GetByteArray(int length) {
        return readBytes(length);
    }

    public void IndexAdd(int count) {
        skip(count);
    }

    public void IndexEqual(int index) {
        setPosition(index);
    }

    public int GetIndex() {
        return getPosition();
    }

    public void Save(byte value) {
        writeByte(value);
    }

    public void Save(short value) {
        writeShort(value);
    }

    public void Save(int value) {
        writeInt(value);
    }

    public void Save(float value) {
        writeFloat(value);
    }

    public void Save(double value) {
        writeDouble(value);
    }

    public void Save(byte[] value) {
        writeBytes(value);
    }

    /** Text with a 4-byte length before it. */
    public void Save(String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(charset);
        writeInt(bytes.length);
        writeBytes(bytes);
    }

    /** Text in a field of length bytes, zero-padded or cut. */
    public void Save(String value, int length) {
        byte[] field = new byte[length];
        if (value != null) {
            byte[] bytes = value.getBytes(charset);
            System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, length));
        }
        writeBytes(field);
    }

    public byte[] ToBytes() {
        return toByteArray();
    }
}
