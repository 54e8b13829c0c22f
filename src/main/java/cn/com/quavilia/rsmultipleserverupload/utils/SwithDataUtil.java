package cn.com.quavilia.rsmultipleserverupload.utils;

import app.comm.protocol.ByteUtil;
import app.comm.protocol.WaveConverter;

import java.util.Arrays;

/**
 * Converts low-strain files between the 24-bit form of WP2/HPI machines (4 bytes a sample) and the
 * 16-bit WP form (2 bytes a sample). Layout: 720-byte head, section count at 345, then per section
 * a 64-byte head (sample count at +8) and its samples.
 */
public class SwithDataUtil {

    public static byte[] switchWP2ToWP(byte[] data) throws Exception {
        return WaveConverter.convertWp2(data);
    }

    /**
     * The reverse of switchWP2ToWP: the head is tagged WP2 or HPI after the machine, and each
     * sample is shifted back up 8 bits.
     */
    public static byte[] switchWPToWP2(String machineId, byte[] data) throws Exception {
        short sectionNum = ByteUtil.readShort(data, 345);
        int length = data.length;
        for (int i = 0, ptr = 720; i < sectionNum; i++) {
            short count = ByteUtil.readShort(data, ptr + 8);
            length += count * 2;
            ptr += 64 + count * 2;
        }
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, 720);
        byte[] tag = ("RS-V2.01(" + (machineId.contains("HPI") ? "HPI" : "WP2") + ")").getBytes("GB2312");
        Arrays.fill(out, 0, 16, (byte) 0);
        System.arraycopy(tag, 0, out, 0, tag.length);
        int from = 720, to = 720;
        for (int i = 0; i < sectionNum; i++) {
            short count = ByteUtil.readShort(data, from + 8);
            System.arraycopy(data, from, out, to, 64);
            for (int k = 0; k < count; k++) {
                System.arraycopy(ByteUtil.intToBytes(ByteUtil.readShort(data, from + 64 + k * 2) << 8), 0, out, to + 64 + k * 4, 4);
            }
            from += 64 + count * 2;
            to += 64 + count * 4;
        }
        System.arraycopy(data, from, out, to, data.length - from);
        return out;
    }
}
