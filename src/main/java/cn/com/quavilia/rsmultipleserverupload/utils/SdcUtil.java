/*
 * Writes new values into a file's byte image. Fixed-width GB2312 strings, floats and 32-bit ints
 * overwrite bytes at an offset in the passed array, while a length-prefixed string is replaced in
 * a newly built array of a different size, so callers must keep the returned array.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;

import java.io.UnsupportedEncodingException;

public class SdcUtil {
    /**
     * 把文件中指定长度的byte数组替换成新的string的byte数组
     */
    public static byte[] rewrite(String value, byte[] fileByte, int offset, int length) {
        try {
            // With length 8, "AB" gives its 2 encoded bytes plus 6 zeros; a longer string is cut
            // to length bytes, possibly in the middle of a two-byte character.
            byte[] valueByte = new byte[length];
            byte[] srcByte = value.getBytes("GB2312");
            System.arraycopy(srcByte, 0, valueByte, 0, Math.min(srcByte.length, length));
            System.arraycopy(valueByte, 0, fileByte, offset, length);
            return fileByte;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fileByte;
    }

    /**
     * 把文件中指定开始位置写入Float
     */
    public static byte[] rewrite(float value, byte[] fileByte, int offset) {
        try {
            // All exceptions are caught, so a bad offset leaves fileByte unchanged.
            byte[] srcByte = BitConverter.GetBytes(value);
            System.arraycopy(srcByte, 0, fileByte, offset, srcByte.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileByte;
    }

    /**
     * 把文件中指定开始位置写入Int32
     */
    public static byte[] rewrite(int value, byte[] fileByte, int offset) {
        try {
            byte[] srcByte = BitConverter.GetBytes(value);
            System.arraycopy(srcByte, 0, fileByte, offset, srcByte.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileByte;
    }

    /**
     * 把文件中不定长string的byte数组替换成新的值，注：这里先获取新数据的长度（4字节），然后修改文件文件数组的时候按照先前获取到的数组长度修改
     */
    public static byte[] rewrite(String value, byte[] fileByte, int offset) {
        // If encoding fails the empty array stays, so a zero length is written.
        byte[] srcByte = new byte[0];
        try {
            srcByte = value.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Example: a 20-byte array, offset 2, stored length 6 and a 3-byte new string give a
        // 17-byte result: prefix at 0..1, new length at 2..5, string at 6..8, and the 8 tail bytes
        // that began at 12 at 9..16.
        int overLength = BitConverter.ToInt32(fileByte, offset);
        int nextLength = srcByte.length;
        byte[] nextByte = new byte[fileByte.length + nextLength - overLength];
        byte[] lengthByte = BitConverter.GetBytes(nextLength);
        System.arraycopy(fileByte, 0, nextByte, 0, offset);
        System.arraycopy(lengthByte, 0, nextByte, offset, 4);
        System.arraycopy(srcByte, 0, nextByte, offset + 4, srcByte.length);
        System.arraycopy(fileByte, offset + 4 + overLength, nextByte, offset + nextLength + 4, fileByte.length - offset - 4 - overLength);
        return nextByte;
    }

}
