/*
 * Helpers for the byte-level protocol: fixed-width readers and writers in little-endian order
 * (readUnsignedShort alone reads big-endian), decoders for zero-terminated GBK and GB2312 text,
 * and conversions between Date and text. Apart from isBigEndian every method is static, and none
 * of them touches the static fields; each call builds its own buffer or formatter.
 */
package app.comm.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ByteUtil {
    public static  String formatDate(Date date) {
        // A new SimpleDateFormat per call, since that class is not safe to share between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 格式化 Date 对象为字符串
        return sdf.format(date);
    }


    /**
     * Reports the platform's byte order, which does not affect the readers here because they set
     * their order explicitly.
     */
    public boolean isBigEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }


    /**
     * Reads the 2 bytes at pos, low byte first: 0x34, 0x12 gives 0x1234 (4660); fewer than 2 bytes
     * after pos throws.
     */
    public static short readShort(byte[] byteArr, int pos) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArr, pos, Short.BYTES);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }

    public static int readInt(byte[] byteArr, int pos) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArr, pos, Integer.BYTES);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    public static long readLong(byte[] byteArr, int pos) {
        long result = 0;
        // Assembles 8 bytes low byte first, shifting byte k by 8k bits; masking with 0xff stops
        // sign extension, so 0xFF followed by seven zeros gives 255, not -1.
        for (int i = 0; i <= 56; i+=8) {
            result |= ((long)(byteArr[pos] & 0xff)) << i;
            pos++;
        }
        return result;
    }

    public static float readFloat(byte[] byteArr, int pos) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArr, pos, Float.BYTES);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }

    public static double readDouble(byte[] byteArr, long pos) {
        // pos arrives as a long and is narrowed to int.
        ByteBuffer buffer = ByteBuffer.wrap(byteArr, (int) pos, Double.BYTES);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getDouble();
    }


    public static int readUnsignedShort(byte[] byteArr,int pos){
        // Big-endian, unlike readShort: 0x12, 0x34 gives 0x1234 = 4660, always in 0..65535.
        return(((byteArr[pos]&0xff)<<8)|(byteArr[pos+1]&0xff))&0xffff;
    }
    public static long readUnsignedInt(byte[] byteArr,int pos){
        // Little-endian and built as a long so values above Integer.MAX_VALUE stay positive: four
        // 0xFF bytes give 4294967295.
        long i = (long)(byteArr[pos + 0] & 0xff)
                |((long)(byteArr[pos + 1] & 0xff)) << 8
                |((long)(byteArr[pos + 2] & 0xff)) << 16
                |((long)(byteArr[pos + 3] & 0xff)) << 24 ;
        return i & 0xffffffffL;
    }
    /**
     * Each call returns a new array, so callers may keep several results at once.
     */
    public static byte[] shortToBytes(short int16) {
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(int16);
        return buffer.array();
    }


    public static ByteBuffer shortBuffer;
    public static ByteBuffer floatBuffer;
    public static ByteBuffer doubleBuffer;

    public static byte[] longToBytes(long int64) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(int64);
        return buffer.array();
    }

    public static byte[] intToBytes(int int32) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(int32);
        return buffer.array();
    }

    public static byte[] floatToBytes(float float32) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(float32);
        return buffer.array();
    }

    public static byte[] doubleToBytes(double double64) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putDouble(double64);
        return buffer.array();
    }
    public static String readTimestamp(byte[] byteArr, int pos) {
        // Reads 16 bytes as eight little-endian shorts: year, month, day of week, day, hour,
        // minute, second, milliseconds. Day of week and milliseconds are left out of the text, and
        // fields are zero-padded, so year 7 prints as 0007.
        short year = readShort(byteArr, pos);
        short month = readShort(byteArr, pos + 2);
        short dow = readShort(byteArr, pos + 4);
        short date = readShort(byteArr, pos + 6);
        short hour = readShort(byteArr, pos + 8);
        short minute = readShort(byteArr, pos + 10);
        short second = readShort(byteArr, pos + 12);
        short millis = readShort(byteArr, pos + 14);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, date, hour, minute, second);
    }


    public static String readGbkString(byte[] byteArr, int pos, int len) {
        if (byteArr == null || byteArr.length == 0 || pos >= byteArr.length) return "";
        // Clamps len to the bytes left after pos: with a 10-byte array, pos 8 and len 5, only 2
        // bytes are copied, and the copy is decoded with bytesToGb2312String.
        if (pos + len > byteArr.length) len = byteArr.length - pos;
        if (len <= 0) return "";
        byte[] emtArr = new byte[len];
        System.arraycopy(byteArr, pos, emtArr, 0, len);
        return bytesToGb2312String(emtArr);
    }

    public static String bytesToGbkString(byte[] bArrIn) {
        // Empty when the first byte is 0; otherwise the text stops before the first zero byte, so
        // 0x41, 0x42, 0x00, 0x43 decodes as AB, and a decoding failure also yields an empty
        // string.
        if (bArrIn == null || bArrIn.length == 0 || bArrIn[0] == 0) return "";
        byte[] trimmed;
        try {
            for (int i = 1; i < bArrIn.length; i++) {
                if (bArrIn[i] == 0) {
                    trimmed = new byte[i];
                    System.arraycopy(bArrIn, 0, trimmed, 0, i);
                    return new String(trimmed, "GBK");
                }
            }
            return new String(bArrIn, "GBK");
        } catch (Exception e1) {
            return "";
        }
    }
    public static String readGb2312String(byte[] byteArr,int pos,int len){
        if (byteArr == null || byteArr.length == 0|| pos >= byteArr.length)return"";
        // Same clamping as readGbkString: a pos past the end or a non-positive len gives an empty
        // string.
        if (pos + len > byteArr.length)len = byteArr.length - pos;
        if(len <= 0)return "";
        byte[] emtArr = new byte[len];
        System.arraycopy(byteArr, pos, emtArr, 0, len);
        return bytesToGb2312String(emtArr);
    }

    public static String bytesToGb2312String(byte[] bArrIn) {
        // Same zero-termination rules as bytesToGbkString, using the gb2312 charset.
        if (bArrIn == null || bArrIn.length == 0 || bArrIn[0] == 0) return "";
        byte[] trimmed;
        try {
            for (int i = 1; i < bArrIn.length; i++) {
                if (bArrIn[i] == 0) {
                    trimmed = new byte[i];
                    System.arraycopy(bArrIn, 0, trimmed, 0, i);
                    return new String(trimmed, "gb2312");
                }
            }
            return new String(bArrIn, "gb2312");
        } catch (Exception e1) {
            return "";
        }
    }
    public  static Date parseDate(String dateString){
        String format="yyyy-MM-dd";
        DateFormat dateFormat = new SimpleDateFormat(format);
        try {
            // DateFormat.parse reads from the start and ignores trailing text, so a date followed
            // by a time still parses; unparseable text returns null.
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    public  static Date parseDateTime(String dateString){
        String format="yyyy-MM-dd HH:mm:ss";
        DateFormat dateFormat = new SimpleDateFormat(format);
        try {
            // Returns null when the text does not match, so callers must check for null.
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

}
