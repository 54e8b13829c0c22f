/*
 * Accumulates received byte chunks in a fixed buffer and extracts protocol frames from it, handing
 * each one to the sink callback. feed appends a chunk, then calls findFrame repeatedly, each time
 * from the position the previous call returned. findFrame looks for a start marker followed by a
 * known command byte, reads the additional-length field and checks the end marker. checkFrame then
 * confirms that the bytes sum to zero and records the frame bounds in frameStart and frameEnd.
 * After the scan, everything up to the end of the last emitted frame is dropped, and the rest
 * moves to the front to wait for more bytes. The WithLog variants follow the same steps while
 * reporting each decision to a FrameLogger.
 */
package app.comm.protocol;

import app.comm.TransportThread;
import app.comm.callback.PacketCallback;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * 将分段收到的字节累积并抽出完整帧，完整帧通过回调交出。
 */
public class FrameParser {
    public final PacketCallback sink;
    /**
     * Unconsumed bytes live in buffer from index 0 up to bufferLength; tempBuffer is used only as
     * staging space when the buffer is compacted.
     */
    public byte[] buffer = new byte[TransportThread.MAX_BUFFER_SIZE];
    public byte[] tempBuffer = new byte[TransportThread.MAX_BUFFER_SIZE];
    public int bufferLength = 0;
    /**
     * Inclusive bounds of the last frame that passed its checksum, set only by checkFrame;
     * findFrame resets both to -1 first, so -1 after a search means that search found no valid
     * frame.
     */
    public int frameStart = -1, frameEnd = -1;
    /**
     * Where the next findFrame call starts; feed restarts it at 0 on every call.
     */
    public int scanPos = 0;
    public final LinkedList<Frame> frames = new LinkedList<>();

    public FrameParser(PacketCallback sink) {
        this.sink = sink;
    }

    /**
     * Adds each byte from start to end inclusive into a byte, so the sum wraps modulo 256, and a
     * frame is valid when the total including its checksum byte wraps to 0. It returns end + 1
     * whether or not the sum matches, so the caller steps past the candidate either way; only a
     * match records frameStart and frameEnd.
     */
    private int checkFrame(byte[] chBuffer, int start, int end) {
        byte checkSum = 0;
        for (int i = start; i <= end; i++) {
            checkSum += chBuffer[i];
        }
        if (checkSum == 0) {
            frameStart = start;
            frameEnd = end;
            return end + 1;
        }
        return end + 1;
    }

    private int checkFrameWithLog(byte[] chBuffer, int start, int end,final FrameLogger logger) {
        byte checkSum = 0;
        for (int i = start; i <= end; i++) {
            checkSum += chBuffer[i];
        }
        logger.log("checkSum里的校验和是：" + checkSum);
        if (checkSum == 0) {
            frameStart = start;
            frameEnd = end;
            return end + 1;
        }
        return end + 1;
    }

    /**
     * Accepted command bytes are the listed Packet constants plus the literal 2; a start marker
     * followed by anything else is treated as stray data and the scan moves on.
     */
    private boolean isCommandByte(byte pos) {
        return pos == Packet.LOGIN_DC || pos == Packet.FILE_DC || pos == Packet.LOCATE_DC
                || pos == Packet.TEST_END || pos == Packet.LOGIN_SONIC || pos == Packet.FILE_SB
                || pos == Packet.LOCATE_SONIC || pos == Packet.SEARCH || pos == Packet.SOUND_BASIC
                || pos == Packet.SOUND_SECTION || pos == Packet.SOUND_NODE
                || pos == Packet.SOUND_END || pos == Packet.SOUND_NODES_PACKED
                || pos == Packet.FILE_MT || pos == Packet.INSPECTION_REQUEST
                || pos == Packet.FILE_SINGLE_HAMMER || pos == Packet.LOGIN_CKCZ
                || pos == Packet.FILE_CK || pos == Packet.LOCATE_CKCZ || pos == Packet.FILE_CZ
                || pos == 2;
    }

    /**
     * Frame layout used: start marker at pos, command at pos + 1, additional length at pos + 18
     * and pos + 19, end marker at pos + 21 + length, so a frame spans 22 + length bytes. Returns
     * the index just past a candidate, or -1 when nothing is found or the bytes after a start
     * marker are too few to decide; in that case they stay buffered for the next feed.
     */
    private int findFrame(byte[] chBuffer, int bufferLength, int startPos) {
        frameStart = -1;
        frameEnd = -1;

        //取得包头和包尾时，去除包头包尾的长度，剩下的是总校验和的长度，需要做验证；
        //取得包头包尾时，如果不验证成功，不认为这是包；
        //同时，取包头时，至少要保留足够取得数据位及其之后的数据的长度，否则避免数组下标超标，也认为不是包
        for (int pos = startPos; pos < bufferLength; pos++) {
            //取包头，满足包头标识条件时，才可能成为包
            if (chBuffer[pos] == Packet.startMarker) {
                //长度必须足够不产生数组下标超标时
                if (bufferLength < (pos + 2)) {
                    return -1;
                }

                //包头+1取得的是命令字，命令字必须是预定下来的时候才可能是一个包
                if (!isCommandByte(chBuffer[pos + 1])) {
                    continue;
                }

                //包的长度必须大于一定的值，因为要在附加长度不为0的情况下取得附加长度字段
                if (bufferLength < pos + 20) {
                    // Indices up to pos + 19 must exist to read the two-byte length field;
                    // returning rather than continuing stops the scan and keeps the partial frame
                    // for later data.
                    return -1;
                }

                //取得附加长度
                short additional_len = ByteUtil.readShort(chBuffer, pos + 18);
                // For SOUND_NODES_PACKED the field counts 8-byte units, e.g. 3 means 24 bytes. The
                // compound multiply narrows back to short, so a field of 4096 or more wraps, and a
                // negative result is rejected by the next check.
                if (chBuffer[pos + 1] == Packet.SOUND_NODES_PACKED) {
                    additional_len *= 8;
                }

                //此时仍然要有足够的长度取得包尾和包的校验和
                if (additional_len < 0) {
                    continue;
                }
                // Example: at pos 0 with length 10, the end marker sits at index 31, so at least
                // 32 bytes must be buffered; checkFrame then sums indices 0 to 31 and returns 32.
                if (bufferLength < (pos + 21 + additional_len + 1)) {
                    return -1;
                }

                //验证包尾
                if (chBuffer[pos + 21 + additional_len] != Packet.endMarker) {
                    continue;
                }

                //验证帧的校验和
                int checkSum_pos = checkFrame(chBuffer, pos, pos + 21 + additional_len);
                // checkSum_pos is end + 1 and so always positive, meaning a candidate with a bad
                // checksum also returns here; feed tells the two cases apart by frameStart.
                if (checkSum_pos > 0) {
                    return checkSum_pos;
                }
            }
        }
        return -1;
    }

    //找起始帧和结束帧的函数
    private int findFrameWithLog(byte[] chBuffer, int bufferLength, int startPos,final FrameLogger logger) {
        frameStart = -1;
        frameEnd = -1;

        //取得包头和包尾时，去除包头包尾的长度，剩下的是总校验和的长度，需要做验证；
        //取得包头包尾时，如果不验证成功，不认为这是包；
        //同时，取包头时，至少要保留足够取得数据位及其之后的数据的长度，否则避免数组下标超标，也认为不是包
        for (int pos = startPos; pos < bufferLength; pos++) {
            //取包头，满足包头标识条件时，才可能成为包
            if (chBuffer[pos] == Packet.startMarker) {
                logger.log("第" + pos + "个是帧头");
                //长度必须足够不产生数组下标超标时
                if (bufferLength < (pos + 2)) {
                    logger.log("第" + pos + "个是帧头时，剩余长度不够");
                    return -1;
                }

                //包头+1取得的是命令字，命令字必须是预定下来的时候才可能是一个包
                if (!isCommandByte(chBuffer[pos + 1])) {
                    logger.log("第" + pos + "个是帧头时，命令字校验不通过");
                    continue;
                }

                //包的长度必须大于一定的值，因为要在附加长度不为0的情况下取得附加长度字段
                if (bufferLength < pos + 20) {
                    logger.log("第" + pos + "个是帧头时，附加数据长度不够");
                    return -1;
                }

                //取得附加长度
                short additional_len = ByteUtil.readShort(chBuffer, pos + 18);
                logger.log("第" + pos + "个是帧头时，附加数据长度是" + additional_len);
                if (chBuffer[pos + 1] == Packet.SOUND_NODES_PACKED) {
                    additional_len *= 8;
                }

                //此时仍然要有足够的长度取得包尾和包的校验和
                if (additional_len < 0) {
                    logger.log("第" + pos + "个是帧头时，附加数据长度小于0，不合理");
                    continue;
                }
                if (bufferLength < (pos + 21 + additional_len + 1)) {
                    logger.log("第" + pos + "个是帧头时，计算得到的帧尾下标是：" + (pos + 21 + additional_len));
                    return -1;
                }

                //验证包尾
                if (chBuffer[pos + 21 + additional_len] != Packet.endMarker) {
                    continue;
                }

                //验证帧的校验和
                int checkSum_pos = checkFrameWithLog(chBuffer, pos, pos + 21 + additional_len,logger);
                logger.log("第" + pos + "个是帧头时，校验和是：" + checkSum_pos);
                if (checkSum_pos > 0) {
                    return checkSum_pos;
                }
            }
        }
        logger.log("没有找到帧头帧尾");
        return -1;
    }

    /**
     * Appends receiveSize bytes and emits every complete valid frame through sink.onPacket; the
     * return value is always null. If the chunk would overflow MAX_BUFFER_SIZE, all buffered bytes
     * and the chunk itself are discarded. Scanning restarts at index 0 on each call, so bytes left
     * from earlier calls are examined again together with the new ones.
     */
    public Packet feed(byte[] buffer, final int receiveSize) {
        if (buffer == null || receiveSize == 0) {
            return null;
        }

        if (bufferLength + receiveSize > TransportThread.MAX_BUFFER_SIZE) {
            reset();
            return null;
        }

        System.arraycopy(buffer, 0, this.buffer, bufferLength, receiveSize);

        bufferLength += receiveSize;
        scanPos = 0;
        // Local shadow of the field: it marks one past the last emitted frame, or 0 when none was
        // emitted, in which case nothing is removed from the buffer.
        int frameEnd = 0;

        //在包头和包尾范围内的数据，是我们能够处理的包，将它们取出，并将已经的数据向前移动，形成的空余部分用原数组中被取出去的数据复位
        while ((scanPos = this.findFrame(this.buffer, bufferLength, scanPos)) > 0) {
            // frameStart is -1 when the candidate failed its checksum; such a candidate is skipped
            // rather than emitted.
            if ((this.frameStart >= 0) && (this.frameEnd > 0)) {
                this.sink.onPacket(new Packet().readFrom(this.buffer,this.frameStart));
                frameEnd = this.frameEnd + 1;
            }
        }

        if (frameEnd != 0) {
            // Example: with 50 bytes buffered and a frame at 10 to 39, frameEnd is 40. Bytes 0 to
            // 39 are dropped, the 10 bytes at 40 to 49 move to index 0, and bufferLength becomes
            // 10.
            if (frameEnd == bufferLength) {
                Arrays.fill(this.buffer, (byte) 0);
                bufferLength = 0;
            } else {
                // The tail is staged in tempBuffer because the whole buffer is zeroed before the
                // tail is copied back.
                System.arraycopy(this.buffer, frameEnd, this.tempBuffer, 0, bufferLength - frameEnd);
                Arrays.fill(this.buffer, (byte) 0);
                System.arraycopy(this.tempBuffer, 0, this.buffer, 0, bufferLength - frameEnd);
                bufferLength -= frameEnd;
            }
        }

        return null;
    }

    /**
     * Drops all buffered bytes and scan state; feed calls it on overflow.
     */
    public void reset() {
        Arrays.fill(buffer, (byte) 0);
        Arrays.fill(tempBuffer, (byte) 0);
        bufferLength = 0;
        this.frameStart = -1;
        this.frameEnd = -1;
        scanPos = 0;
    }

    /**
     * Same steps as feed, but reports each decision to logger and returns nothing.
     */
    public void feedWithLog(byte[] buffer, final int receiveSize,final FrameLogger logger) {
        if (buffer == null || receiveSize == 0) {
            logger.log("包的长度为0");
            return;
        }

        if (bufferLength + receiveSize > TransportThread.MAX_BUFFER_SIZE) {
            reset();
            logger.log("已接收的数据长度超过了缓存数组长度");
            return;
        }

        System.arraycopy(buffer, 0, this.buffer, bufferLength, receiveSize);

        bufferLength += receiveSize;
        scanPos = 0;
        int frameEnd = 0;

        //在包头和包尾范围内的数据，是我们能够处理的包，将它们取出，并将已经的数据向前移动，形成的空余部分用原数组中被取出去的数据复位
        while ((scanPos = this.findFrameWithLog(this.buffer, bufferLength, scanPos,logger)) > 0) {
            if ((this.frameStart >= 0) && (this.frameEnd > 0)) {
                this.sink.onPacket(new Packet().readFrom(this.buffer,this.frameStart));
                frameEnd = this.frameEnd + 1;
                logger.log("找到了帧头（" + this.frameStart + "）帧尾（" + this.frameEnd + "）");
            }
        }

        if (frameEnd != 0) {
            if (frameEnd == bufferLength) {
                Arrays.fill(this.buffer, (byte) 0);
                bufferLength = 0;
            } else {
                System.arraycopy(this.buffer, frameEnd, this.tempBuffer, 0, bufferLength - frameEnd);
                Arrays.fill(this.buffer, (byte) 0);
                System.arraycopy(this.tempBuffer, 0, this.buffer, 0, bufferLength - frameEnd);
                bufferLength -= frameEnd;
            }
        }

        logger.log("解析结束");
        return;
    }

    /**
     * After this, feed, feedWithLog and reset would throw NullPointerException on the missing
     * arrays, so it belongs at the end of the parser's use.
     */
    public void release() {
        buffer = null;
        tempBuffer = null;
    }

    /**
     * Receives the diagnostic text produced by the WithLog methods.
     */
    public interface FrameLogger {
        void log(String msg);
    }
}
