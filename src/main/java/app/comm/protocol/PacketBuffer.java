package app.comm.protocol;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * 网络包缓冲
 * <p>
 * 发收 都使用。
 */
public class PacketBuffer {
    private final String nullLabel = "null"; //如之前没有读取数据又读取时
    private HashMap<Integer, byte[]> chunks = null;  //数据块
    private byte[] data = null; //来源
    private int position = 0; //读取时为字节位置，写入时为数据块序号

    public PacketBuffer() {
        chunks = new HashMap<Integer, byte[]>();
        this.position = 0;
    }


    public PacketBuffer(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    public static void putByte(byte[] data, byte operationByte, int position) {
        if (data == null) {
            return;
        }
        if (position > data.length - 1) {
            return;
        }
        data[position] = operationByte;
    }

    public static void putFloat(byte[] data, float val, int position) {
        if (data == null) {
            return;
        }
        if (position > data.length - 4) {
            return;
        }
        System.arraycopy(ByteUtil.floatToBytes(val), 0, data, position, 4);
    }

    public static void putInt(byte[] data, int value, int position) {
        if (data == null) {
            return;
        }
        if (position > data.length - 4) {
            return;
        }
        System.arraycopy(ByteUtil.intToBytes(value), 0, data, position, 4);
    }

    private byte[] stringBytes(String value) {
        if (value == null) {
            return new byte[0];
        }
        return value.getBytes(Charset.forName("GB2312"));
    }

    private byte[] fixedStringBytes(String value, int bytesLength) {
        if (bytesLength < 0) {
            bytesLength = 0;
        }
        byte[] bs = new byte[bytesLength];
        if (value == null) {
            return bs;
        }
        byte[] bytes = value.getBytes(Charset.forName("GB2312"));
        System.arraycopy(bytes, 0, bs, 0, Math.min(bytes.length, bytesLength));
        return bs;
    }

    private int totalLength() {
        int len = 0;
        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i) != null) {
                len += chunks.get(i).length;
            }
        }
        return len;
    }

    public void reset() {
        this.position = 0;
        chunks.clear();
    }

    public void writeByte(byte operationByte) {
        chunks.put(position++, new byte[]{operationByte});
    }

    public void writeDouble(double val) {
        chunks.put(position++, ByteUtil.doubleToBytes(val));
    }

    public void writeFloat(float val) {
        chunks.put(position++, ByteUtil.floatToBytes(val));
    }

    public void writeLong(long val) {
        chunks.put(position++, ByteUtil.longToBytes(val));
    }

    public void writeShort(short val) {
        chunks.put(position++, ByteUtil.shortToBytes(val));
    }


    public void writeFloats(float[] vals) {
        byte[] valBytes = new byte[vals.length * 4];
        for (int i = 0; i < vals.length; i++) {
            System.arraycopy(ByteUtil.floatToBytes(vals[i]), 0, valBytes, i * 4, 4);
        }
        writeBytes(valBytes);
    }

    public void writeShorts(short[] vals) {
        byte[] valBytes = new byte[vals.length * 2];
        for (int i = 0; i < vals.length; i++) {
            System.arraycopy(ByteUtil.shortToBytes(vals[i]), 0, valBytes, i * 2, 2);
        }
        writeBytes(valBytes);
    }

    public boolean writeBytes(byte[] data) {
        if (data == null) {
            return false;
        }
        chunks.put(position++, data);
        return true;
    }

    public boolean writeBytesN(byte[] data, int n) {
        if (data == null || n < 0) {
            return false;
        }
        byte[] data1 = new byte[n];
        System.arraycopy(data, 0, data1, 0, n);
        chunks.put(position++, data1);
        return true;
    }


    public void writeInt(int data) {
        chunks.put(position++, ByteUtil.intToBytes(data));
    }

    /**
     * 读取并跳过一个字节
     */
    public byte readByte() {
        if (data == null) {
            return Byte.MAX_VALUE;
        }
        byte ret = data[position];
        position++;
        return ret;
    }

    public short readShort() {
        if (data == null) {
            return Short.MAX_VALUE;
        }
        short ret = ByteUtil.readShort(data, position);
        position += 2;
        return ret;
    }

    public int readInt() {
        if (data == null) {
            return Integer.MAX_VALUE;
        }
        int ret = ByteUtil.readInt(data, position);
        position += 4;
        return ret;
    }


    public long readLong() {
        if (data == null) {
            return Long.MAX_VALUE;
        }
        long ret = ByteUtil.readLong(data, position);
        position += 8;
        return ret;
    }

    public float readFloat() {
        if (data == null) {
            return Float.MAX_VALUE;
        }
        float ret = ByteUtil.readFloat(data, position);
        position += 4;
        return ret;
    }

    public double readDouble() {
        if (data == null) {
            return Double.MAX_VALUE;
        }
        double ret = ByteUtil.readDouble(data, position);
        position += 8;
        return ret;
    }

    public String readString(int length) {
        if (data == null) {
            return nullLabel;
        }
        String ret = ByteUtil.readGb2312String(data, position, length);
        ret = ret.replace("\u0000", "");
        position += length;
        return ret;
    }

    /**
     * 读取一个日期、时间（共16个字节）
     */
    public String readDateTime() {
        short year = readShort();//年
        short month = readShort();//月
        short dayOfWeek = readShort();//周
        short day = readShort();//日
        short hour = readShort();//时
        short min = readShort();//分
        short sec = readShort();//秒
        short milSec = readShort();//毫秒
        String dateTime = (int) year + "-" + ((int) month) + "-";
        dateTime += ((int) day) + " ";
        dateTime += ((int) hour) + ":";
        dateTime += ((int) min) + ":";
        dateTime += ((int) sec);
        return dateTime;
    }

    /**
     * 读取一个日期、时间（共16个字节），月、日、时、分、秒补足两位
     */
    public String readPaddedDateTime() {
        short year = readShort();//年
        short month = readShort();//月
        readShort();//周
        short day = readShort();//日
        short hour = readShort();//时
        short min = readShort();//分
        short sec = readShort();//秒
        readShort();//毫秒
        String dateTime = (int) year + "-";
        dateTime += ((month < 10) ? "0" : "") + ((int) month) + "-";
        dateTime += ((day < 10) ? "0" : "") + ((int) day) + " ";
        if (hour < 0) {
            hour = 0;
        }
        dateTime += ((hour < 10) ? "0" : "") + ((int) hour) + ":";
        if (min < 0) {
            min = 0;
        }
        dateTime += ((min < 10) ? "0" : "") + ((int) min) + ":";
        if (sec < 0) {
            sec = 0;
        }
        dateTime += ((sec < 10) ? "0" : "") + ((int) sec);
        return dateTime;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 前缀是4个字节的长度
     */
    public String readPrefixedString() {
        if (data == null) {
            return nullLabel;
        }
        int length = ByteUtil.readInt(data, position);
        position += 4;
        String ret = ByteUtil.readGb2312String(data, position, length);
        position += length;
        return ret;
    }

    public float[] readFloats(int length) {
        float[] data = new float[length];
        for (int i = 0; i < length; i++) {
            data[i] = readFloat();
        }
        return data;
    }

    public short[] readShorts(int length) {
        short[] data = new short[length];
        for (int i = 0; i < length; i++) {
            data[i] = readShort();
        }
        return data;
    }

    public byte[] readBytes(int length) {
        byte[] ret = new byte[length];
        System.arraycopy(data, position, ret, 0, length);
        position += length;
        return ret;
    }

    public void writeString(String s) {
        byte[] data = stringBytes(s);
        //先写长度
        writeInt(data.length);
        //再写数据
        chunks.put(position++, data);
    }

    /**
     * 定长字符串，不足补0，多余截取
     */

    public void writeFixedString(String s, int bytesLength) {
        byte[] data = fixedStringBytes(s, bytesLength);
        chunks.put(position++, data);
    }

    public void skip(int position) {
        this.position += position;
    }

    public byte[] toByteArray() {
        byte[] data = new byte[totalLength()];
        int pos = 0;
        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i) != null) {
                System.arraycopy(chunks.get(i), 0, data, pos, chunks.get(i).length);
                pos += chunks.get(i).length;
            }
        }
        return data;
    }
}
