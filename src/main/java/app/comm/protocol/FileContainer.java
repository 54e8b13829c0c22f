/*
 * Splits a file-packet byte array into a header (head) and the bytes after the tail offset (tail),
 * and reads a 4-byte length and checksum at offsets chosen by type. FILE_SB uses a 12-byte header
 * with the length at 12, the checksum at 16 and the tail from 20; every other type uses 72, 72, 76
 * and 80. toBytes rebuilds the header block only. getTypeCode maps the type to its acknowledgement
 * code, and the two name methods decode path text from the header.
 */
package app.comm.protocol;

import android.util.Log;

import java.util.Objects;

/**
 * 文件包
 */

public class FileContainer {
    /**
     * The default offsets match the FILE_SB layout; the constructor sets them again for whichever
     * type is passed.
     */
    public byte type = Packet.FILE_SB;
    int headerLength = 12; //命令码、保留位，数据长度
    int lengthOffset = 12;
    int checksumOffset = 16;
    int tailOffset = 20;
    int maxLength = 23068672;
    byte[] head;
    byte[] tail;
    int length;
    int checksum;

    public FileContainer(byte[] data, byte type) {
        this.type = type;
        Objects.requireNonNull(data, "data");
        if (type == Packet.FILE_SB) {
            headerLength = 12; //命令码、保留位，数据长度
            lengthOffset = 12;
            checksumOffset = 16;
            tailOffset = 20;
            maxLength = 23068672;
        } else {
            headerLength = 72;
            lengthOffset = 72;
            checksumOffset = 76;
            tailOffset = 80;
            maxLength = 1024 * 1024 * 4;
        }
        // Data that is too short is only printed and construction continues.
        if (data.length < tailOffset) {
            System.out.printf("附加数据的长度不应小于" + tailOffset + "个字节", "data");
        }
        length = ByteUtil.readInt(data, lengthOffset);
        // An out-of-range length is only logged and stays stored as read.
        if (length <= 0 || length > maxLength) {
            Log.e("文件包格式有误", "文件长度应大于0且小于" + maxLength);
        }
        checksum = ByteUtil.readInt(data, checksumOffset);

        // For FILE_SB, head holds bytes 0–11, and the length (12–15) and checksum (16–19) sit
        // between head and tail. For other types, head holds bytes 0–71.
        head = new byte[headerLength];
        System.arraycopy(data, 0, head, 0, headerLength);

        // Example: 100 bytes of FILE_SB data give an 80-byte tail copied from index 20.
        tail = new byte[data.length - tailOffset];
        System.arraycopy(data, tailOffset, tail, 0, tail.length);
    }

    public byte[] toBytes() {
        // Returns tailOffset bytes: head, then length and checksum written back at their offsets.
        // Tail is not included, so FILE_SB yields 20 bytes and other types 80.
        byte[] data = new byte[tailOffset];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(ByteUtil.intToBytes(length), 0, data, lengthOffset, 4);
        System.arraycopy(ByteUtil.intToBytes(checksum), 0, data, checksumOffset, 4);
        return data;
    }

    /**
     * Any type not listed falls back to FILE_ACK_SB.
     */
    public byte getTypeCode() {
        byte ret;
        switch (type) {
            case Packet.FILE_SB:
                ret = Packet.FILE_ACK_SB;
                break;
            case Packet.FILE_DC:
                ret = Packet.FILE_ACK_DC;
                break;
            case Packet.FILE_MT:
                ret = Packet.FILE_ACK_MT;
                break;
            case Packet.FILE_CZ:
                ret = Packet.FILE_ACK_CZ;
                break;
            case Packet.FILE_CK:
                ret = Packet.FILE_ACK_CK;
                break;
            default:
                ret = Packet.FILE_ACK_SB;
                break;
        }
        return ret;
    }

    /**
     * Returns an empty string for FILE_SB, FILE_CK and FILE_CZ. For other types it decodes the
     * first head.length - 8 bytes (64 for a 72-byte header) as GB2312 and returns the text after
     * the last backslash. When there is no backslash it returns "*.sss".
     */
    public String getEmbeddedName() {
        String filePath;
        if (tail == null || type == Packet.FILE_SB || type == Packet.FILE_CK || type == Packet.FILE_CZ) {
            filePath = "";
        } else {
            byte[] bytes2 = new byte[head.length - 8];
            System.arraycopy(head, 0, bytes2, 0, bytes2.length);
            String path = ByteUtil.bytesToGb2312String(bytes2);
            int dotIndex = path.lastIndexOf("\\");
            if (dotIndex >= 0) {
                filePath = path.substring(dotIndex + 1);
            } else {
                filePath = "*.sss";
            }

        }
        return filePath;
    }

    /**
     * Decodes the same header bytes as getEmbeddedName, but for every type except FILE_SB,
     * including CK and CZ. It splits on the last forward slash and falls back to "*.pte".
     */
    public String getFileName() {
        String filePath;
        if (tail == null) {
            filePath = "";
        } else {
            if (type == Packet.FILE_SB) {
                filePath = "";
            } else {
                byte[] bytes2 = new byte[head.length - 8];
                System.arraycopy(head, 0, bytes2, 0, bytes2.length);
                String path = ByteUtil.bytesToGb2312String(bytes2);
                Log.i("文件路径filePath", path);
                if (path == null) {
                    filePath = "*.pte";
                } else {
                    int dotIndex = path.lastIndexOf("/");
                    if (dotIndex >= 0) {
                        filePath = path.substring(dotIndex + 1);
                    } else {
                        filePath = "*.pte";
                    }
                }
                Log.i("文件路径filename", filePath);
            }
        }
        return filePath;
    }
}
