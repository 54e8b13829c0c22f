/*
 * Converts a buffer whose first 16 bytes of text contain "WP2" to 16-bit samples; any other buffer
 * is returned unchanged. The header text is rewritten and the first 720 bytes are copied. Each
 * section's 64-byte header is kept, and its 32-bit samples are scaled and stored as two bytes
 * each.
 */
package app.comm.protocol;

import java.io.UnsupportedEncodingException;

public class WaveConverter {
    /**
     * Decodes sampleCount four-byte ints into samples and returns their largest absolute value, or
     * 0 for a zero count.
     */
    public static int readSamplesMaxAbs(byte[] buff, int sampleCount, int []samples) {
        int max = 0;
        for (int i = 0; i < sampleCount; i += 1) {
            samples[i] = ByteUtil.readInt(buff, i*4);
            int t = Math.abs(samples[i]);
            if (max < t){
                max = t;
            }
        }
        return max;
    }

    public static byte[] convertWp2(byte[] testInWP) throws Exception {
        String p = ByteUtil.readGb2312String(testInWP, 0, 16);
        if (!p.contains("WP2")) {
            return testInWP;
        }

        //替换文件头
        byte[] dstHeader = null;
        try {
            dstHeader = "RS-V2.01(WP)".getBytes("GB2312");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return testInWP;
        }
        // The input array itself is overwritten, and the bytes after the new text up to 16 are
        // zeroed.
        System.arraycopy(dstHeader, 0,testInWP, 0, dstHeader.length);
        if (16 > dstHeader.length) {
            int zeros = 16-dstHeader.length;
            byte []padding = new byte[zeros];
            System.arraycopy(padding, 0,testInWP, dstHeader.length, zeros);
        }

        // 计算输出文件大小
        int fileLen = testInWP.length;
        int ptr = 720;
        // Sections start at offset 720; each section's point count is a short 8 bytes into its
        // header.
        short sectionNum = ByteUtil.readShort(testInWP, 345);

        // 每个剖面: 64字节剖面头 + 每点4字节数据
        for (int i = 0; i < sectionNum; i += 1) {
            short dataCount = ByteUtil.readShort(testInWP, ptr+ 8);
            // Each point shrinks from 4 bytes to 2, so a 100-point section advances the input by
            // 464 bytes and trims 200 bytes from the output.
            fileLen -= dataCount * 2;
            ptr += 64+ dataCount * 4;
        }
        byte[] testOutWP2 = new byte[fileLen];
        // 复制工程文件头信息
        System.arraycopy(testInWP, 0, testOutWP2, 0, 720);
        int l = 0;
        int inPtr = 720;
        int outPtr = 720;
        for (int i = 0; i < sectionNum; i += 1) {
            int offsetBase = inPtr;
            // l 当前剖面的测点数
            l = ByteUtil.readShort(testInWP, offsetBase + 8);

            int frombase = inPtr;
            int tobase = outPtr;
            inPtr += 64 + l * 4;
            outPtr += 64 + l * 2;

            System.arraycopy(testInWP, frombase, testOutWP2, tobase, 64);

            byte [] sectionData = new byte[l * 4];
            // Sections may hold at most 4096 points.
            int []samples = new int[4096];
            // read one section
            System.arraycopy(testInWP, frombase + 64, sectionData, 0, l * 4);

            // 根据该剖面波形的最大绝对值, 超过2^23时按比例缩小
            float int32Mult;
            float max = readSamplesMaxAbs(sectionData, l, samples);
            // Above 0x800000, each sample is divided by 1 + max / 0x7fffff; a peak of 16,777,214
            // gives a factor of 3 and becomes 21,845 after the shift.
            if (max > 0x800000) {
                int32Mult = 1+ max/((float)0x7fffff);
            }
            else {
                int32Mult = 1;
            }
            int []isamples = new int[l];
            for (int j = 0; j < l; j += 1) {
                if (int32Mult > 1) {
                    samples[j] /= int32Mult;
                }
                if (samples[j] > 0x7fffff) {
                    isamples[j] = 0x7fff;
                }
                else {
                    // The shift keeps the top 16 of 24 bits, so 0x7fffff becomes 0x7fff.
                    isamples[j] = samples[j]>>8;
                }
            }
            for (int k = 0; k < l; k += 1) {
                byte [] bytes = ByteUtil.shortToBytes((short)isamples[k]);
                System.arraycopy(bytes, 0, testOutWP2, tobase+64+ k*2, 2);
            }
        }
        return testOutWP2;
    }
}
