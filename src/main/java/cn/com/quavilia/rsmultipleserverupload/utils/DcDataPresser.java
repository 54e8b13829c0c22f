/*
 * Merges packets that each carry a 720-byte header into one array. The first packet's header is
 * kept, and each packet's bytes after offset 720 are appended in list order. The 16-bit values at
 * offset 345 of all packets are summed and written back at 345 of the result.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;

import java.util.List;

//数据合并工具
public class DcDataPresser {

    //传入报文列表，输出经过整理的报文数组
    public synchronized static byte[] createFile(List<byte[]> fileData) {
        // Needs at least one packet, and every packet at least 720 bytes long. A single packet is
        // returned as is, with its value at 345 untouched.
        int len = fileData.size();
        if (len == 1) {
            return fileData.get(0);
        }

        long maxlen = 0;
        for (int i = 0; i < len; i++) {
            if (maxlen < fileData.get(i).length) {
                maxlen = fileData.get(i).length;
            }
        }


        byte[][] filePart = new byte[len][(int) maxlen];
        int[] everySize = new int[len];
        int totalSize = 0;
        int crcNum = 0;
        for (int i = 0; i < len; i++) {
            //将arraylist中数据复制到数组filePart里
            byte[] temp = fileData.get(i);
            everySize[i] = temp.length;
            for (int j = 0; j < temp.length; j++) {
                filePart[i][j] = temp[j];
            }

            //得到每个文件的总字节数（文件头720字节，校验码位于345）
            if (i == 0) {
                totalSize += everySize[i];
                crcNum = BitConverter.ToInt16(temp, 345);
            }
            else {
                // Later packets add only their body; with packets of 1000, 900 and 800 bytes,
                // totalSize is 1000 + 180 + 80 = 1260.
                totalSize += (everySize[i] - 720);
                crcNum += BitConverter.ToInt16(temp, 345);
            }
        }

        byte[] result = new byte[totalSize];
        //逐个字段拼接到result中
        int accSize = 0;//每个文件的所用字节数累加
        for (int i = 0; i < len; i++) {
            byte[] temp = new byte[everySize[i]];
            for (int j = 0; j < everySize[i]; j++) {
                temp[j] = filePart[i][j];
            }
            if (i == 0) {
                System.arraycopy(temp, 0, result, 0, 720);
                accSize += 720;
            }

            int tmpLen = everySize[i] - 720;
            System.arraycopy(temp, 720, result, accSize, tmpLen);
            accSize += tmpLen;
        }

        //更新校验码
        byte[] crcByte = BitConverter.GetBytes((short) crcNum);
        System.arraycopy(crcByte, 0,
                result, 345, crcByte.length);

        return result;
    }
}
