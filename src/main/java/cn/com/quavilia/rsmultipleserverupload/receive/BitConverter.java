package cn.com.quavilia.rsmultipleserverupload.receive;

import app.comm.protocol.ByteUtil;

import java.util.Date;

/**
 * The little-endian readers and writers of the instrument files, under the names the upload and
 * file code calls them by. The work is done once, in ByteUtil.
 */
public class BitConverter extends ByteUtil {

    public static short ToInt16(byte[] value, int startIndex) {
        return readShort(value, startIndex);
    }

    public static int ToInt32(byte[] value, int startIndex) {
        return readInt(value, startIndex);
    }

    public static float ToSingle(byte[] value, int startIndex) {
        return readFloat(value, startIndex);
    }

    public static double ToDouble(byte[] value, long startIndex) {
        return readDouble(value, startIndex);
    }

    public static byte[] GetBytes(short value) {
        return shortToBytes(value);
    }

    public static byte[] GetBytes(int value) {
        return intToBytes(value);
    }

    public static byte[] GetBytes(float value) {
        return floatToBytes(value);
    }

    /**
     * GB2312 text of a fixed-width field, cut at the first zero byte.
     */
    public static String BytesToString(byte[] value, int startIndex, int length) {
        return readGb2312String(value, startIndex, length);
    }

    public static String BytesToGBKString(byte[] value, int startIndex, int length) {
        return readGbkString(value, startIndex, length);
    }

    /**
     * A 16-byte SYSTEMTIME as yyyy-MM-dd HH:mm:ss.
     */
    public static String SYSTEMTIMEToString(byte[] value, int startIndex) {
        return readTimestamp(value, startIndex);
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String DateToString(Date date) {
        return formatDate(date);
    }
}
