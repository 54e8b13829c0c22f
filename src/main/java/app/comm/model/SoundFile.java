/*
 * Parses a binary sound-wave record from a byte array into header fields, an array of Section
 * objects and, inside each, an array of Sample objects, and can serialize the object back to
 * bytes. The constructor walks the data from front to back. Every private read helper returns a
 * little-endian value and advances the shared cursor field by the bytes it consumed, so the
 * constructor passes cursor as the index and the order of its calls fixes the layout. Versions 3,
 * 6 and 7 are accepted, and the version decides which fields exist and how sample levels are
 * stored. toBytes writes a version 6 layout whatever version was read. Section and Sample are
 * inner classes that use the outer sample-rate table and encoding helper.
 */
package app.comm.model;

import android.util.Log;

import app.comm.protocol.ByteUtil;
import app.comm.protocol.PacketBuffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * 声波文件结构
 */
public class SoundFile {

    /**
     * Character set readString uses to decode every text field; if the platform does not support
     * it, readString returns an empty string instead of throwing.
     */
    public final String CHARSET = "gb2312";
    /**
     * 设备型号
     */
    public final String MODEL_01E = "RS-ST01E";
    /**
     * A device id passes the constructor's check if it starts with this prefix or the one above;
     * toBytes always writes the one above.
     */
    public final String MODEL_08D = "RS-ST08D";
    /**
     * The only version bytes the constructor accepts; any other value throws
     * IllegalArgumentException with the value appended to the message.
     */
    public static final byte VERSION_7 = 7;
    public static final byte VERSION_6 = 6;
    public static final byte VERSION_3 = 3;
    /**
     * 设备型号
     */
    public String deviceId = null;
    /**
     * 版本号
     */
    public byte version;

    /**
     * 文件forst索引
     */
    public String baseInfoId = null;

    /**
     * 操作员
     */
    public String operatorName = null;
    /**
     * 台站名称
     */
    public String stationName = null;

    /**
     * 通道编号
     */
    public String channelCode = null;

    /**
     * 文件名称
     */
    public String fileName = null;

    /**
     * Set by the constructor to fileName plus ".sbe"; getFileName rebuilds the same name when this
     * is null or empty.
     */
    public String sbeFileName = null;
    /**
     * 远程文件名称
     */
    public String remark;

    /**
     * 文件创建时间
     */
    public String createTime = null;

    /**
     * 备注
     */
    public String memo = null;

    /**
     * 单位代码
     */
    public byte unitCode = 1;
    /**
     * 文件类型
     */
    public byte fileType;
    /**
     * 震中纬度
     */
    public double latitude;
    /**
     * 震中经度
     */
    public double longitude;
    /**
     * 绘图区域:宽度
     */
    public int width;
    /**
     * 绘图区域:高度
     */
    public int height;

    /**
     * These eight fields are read only from version 7 files; versions 3 and 6 keep the initial
     * values shown here.
     */
    public int channelCount = 0;       //录波通道数

    public int triggerLevel = -1;      //触发通道

    public float startDb = -1;        //起始幅度
    public float maxDb = 50;         //最大幅度
    public float minDb = 48;         //最小幅度
    public float rangeDb = 30;       //幅值范围

    public float noiseDb = 5.12f;        //底噪电平

    public float spanDb = 1.48f;         //动态范围

    /**
     * 绘图区域:缩放倍数（放大一千倍，小数点左移三位）
     */
    public float ratio;
    /**
     * 绘图区域:偏移量X
     */
    public float offsetX;
    /**
     * 绘图区域:偏移量Y
     */
    public float offsetY;
    /**
     * 绘图模式
     */
    public byte mode;
    /**
     * 全局：数据长度
     */
    public int lengthField;

    /**
     * flagTwo and flagThree are read only for version 7, so they stay 0 for versions 3 and 6, and
     * toBytes writes flagOne but not these two.
     */
    public byte flagOne = 0;
    public byte flagTwo = 0;
    public byte flagThree = 0;

    public String tagOne;
    public String tagTwo;
    public byte flagFour;
    /**
     * Subtracted from each sample's delay when pixelX is computed; toBytes writes it back
     * unchanged.
     */
    public float scaleFactor;
    /**
     * Read through readCount, so it is never negative and never larger than the bytes left at that
     * point; it sizes sections and bounds the loops over them.
     */
    public int sectionCount;
    public byte flagFive;
    public float gainA;

    public float gainB;


    /**
     * Maps a one-byte index to a rate: index 0 is 512 and each step doubles, up to 8192 at index
     * 4. readSampleRate decodes with it, and Section.getRateIndex and Sample.sampleRateIndex
     * search it in reverse for encoding.
     */
    public short[] sampleRates = new short[]{512, 1024, 2048, 4096, 8192};

    public Section[] sections;

    /**
     * Read position shared by every read helper; each helper adds the bytes it consumed, so the
     * next field starts where the last one ended.
     */
    public int cursor = 0;

    public byte[] data = null;

    /**
     * 解析声波文件，文件数据必须是从文件开头截取的，否则解析出错
     *
     * @param file 文件数据
     */
    public SoundFile(byte[] file) throws NullPointerException, IllegalArgumentException {
        // The message constant is already set here although it is declared at the end of the
        // class, because Java runs all instance field initializers before the constructor body.
        Objects.requireNonNull(file, MSG_NULL_DATA);
        this.data = file;

        // Parsing starts at byte 0 with no search for a header, which is why the array must begin
        // at the start of the file.
        this.cursor = 0;
        // The id is a fixed 10-byte field; readString advances cursor by all 10 bytes even when a
        // zero byte ends the text early.
        deviceId = readString(0, 10);
        Log.i("声波-name", deviceId);
        // Only a prefix match is required, so extra characters after the model name in the 10-byte
        // field are accepted.
        if (!deviceId.startsWith(MODEL_01E) && !deviceId.startsWith(MODEL_08D))
            throw new IllegalArgumentException(MSG_INVALID_ID);

        //读取版本号
        version = readByte(cursor);
        if (version != VERSION_3 && version != VERSION_6 && version != VERSION_7)
            throw new IllegalArgumentException(MSG_INVALID_VERSION + ",版本号为" + version);

        //读取文件佚id
        if (version == VERSION_6 || version == VERSION_7)
            baseInfoId = readString(cursor, 33);
        else
            baseInfoId = "";

        //读取操作员
        operatorName = readPrefixedString(cursor);

        //读取台站名称
        stationName = readPrefixedString(cursor);

        //读取通道编号
        channelCode = readPrefixedString(cursor);

        //读取文件名称
        fileName = readPrefixedString(cursor);

        //读取远程文件名称
        remark = readPrefixedString(cursor);

        //读取创建时间
        createTime = readPrefixedString(cursor);
        // With no stored creation time, the time is derived from the remark field, first parsed as
        // date and time and, if that throws, as a date alone. An exception from the second parse
        // is not caught here. The Calendar round trip then formats the result through
        // ByteUtil.formatDate.
        if (createTime.isEmpty()) {
            Date date;
            try {
                date = ByteUtil.parseDateTime(remark);
            } catch (Exception e) {
                date = ByteUtil.parseDate(remark);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            createTime = ByteUtil.formatDate(calendar.getTime());
        }

        //读取备注
        memo = readPrefixedString(cursor);

        //文件类型
        fileType = readByte(cursor);

        //震中纬度
        latitude = readDouble(cursor);

        //震中经度
        longitude = readDouble(cursor);


        // Versions 3 and 6 store one int for both width and height. Version 7 stores width and
        // height separately, then the channel count, trigger channel and six float levels: 40
        // bytes in all.
        if (version == VERSION_3 || version == VERSION_6) {
            width = height = readInt(cursor);//宽高
        } else {
            //宽度
            width = readInt(cursor);
            height = readInt(cursor);

            //通道数
            channelCount = readInt(cursor);

            //触发通道
            triggerLevel = readInt(cursor);

            //起始幅度
            startDb = readFloat(cursor);
            maxDb = readFloat(cursor);
            minDb = readFloat(cursor);
            rangeDb = readFloat(cursor);

            noiseDb = readFloat(cursor);
            spanDb = readFloat(cursor);
        }

        //缩放倍数
        ratio = readInt(cursor) / 1000f;

        //偏移量X
        offsetX = readInt(cursor);

        //偏移量Y
        offsetY = readInt(cursor);

        //绘图模式
        mode = readByte(cursor);

        //全局：数据长度 (4字节)
        lengthField = readInt(cursor);

        // Version 7 adds two length-prefixed tag strings here; other versions get empty tags, so
        // both fields are never null after parsing.
        if (version == VERSION_7) {
            //预留 Tag1
            tagOne = readPrefixedString(cursor);
            //预留 Tag2
            tagTwo = readPrefixedString(cursor);
        } else {
            tagOne = "";
            tagTwo = "";
        }
        //保留字段
        flagOne = readByte(cursor);
        // Two extra flag bytes exist only in version 7, between flagOne and flagFour.
        if (version == VERSION_7) {
            flagTwo = readByte(cursor);
            flagThree = readByte(cursor);
        }
        //保留字段
        flagFour = readByte(cursor);
        scaleFactor = readFloat(cursor);
        //读取剖面数量
        sectionCount = readCount(cursor);
        //保留字段
        flagFive = readByte(cursor);

        gainA = readFloat(cursor);
        gainB = readFloat(cursor);

        sbeFileName = fileName + ".sbe";

        // Multiplier table indexed by the gain-index byte of version 3 and 6 samples; it has 16
        // entries, so indexes 0 to 15 apply a multiplier and others leave the base gain as it is.
        short[] sampleGains = new short[]{1, 2, 4, 8, 10, 20, 40, 80, 100, 200, 400, 800, 1000, 2000, 4000, 8000};
        //读取剖面信息
        sections = new Section[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            Section section = new Section();

            //ID
            int gain = 0;
            // Versions 6 and 7 store a 33-byte section id. Version 3 has none, so a random UUID
            // without hyphens (32 hex characters) is generated, and parsing the same bytes twice
            // gives different ids.
            section.id = version == VERSION_6 || version == VERSION_7 ? readString(cursor, 33) : UUID.randomUUID().toString().replace("-", "");
            //名称
            section.name = readPrefixedString(cursor);
            //类型
            section.type = readByte(cursor);
            //数据偏移量
            section.dataOffset = readInt(cursor);
            //时间戳
            section.timestamp = readInt(cursor);
            //采样间隔
            section.rate = readShort(cursor);
            //数据分辨率
            section.resolution = readFloat(cursor);
            // baseLevel exists only in version 7 sections, adding 4 bytes before the sample-rate
            // index byte.
            if (version == VERSION_7)
                section.baseLevel = readFloat(cursor);
            else section.baseLevel = 0;
            //采样率
            section.sampleRate = readSampleRate(cursor);

            //量程
            section.rangeIndex = readByte(cursor);
            //过滤模式
            section.filterType = readByte(cursor);
            //数据长度
            section.sampleCount = readCount(cursor);

            // sampleCount came through readCount, so this array can never be longer than the
            // number of bytes left in the data.
            section.samples = new Sample[section.sampleCount];

            // Used only by the version 3 branch, which derives maxValue from the change between
            // one sample and the previous one in the same section.
            Sample prevSample = null;
            for (int s = 0; s < section.sampleCount; s++) {
                Sample sample = new Sample();

                // Versions 6 and 7 share this layout. Version 7 adds a float gain after maxValue;
                // version 6 instead has a gain flag byte and a gain-index byte after mode.
                if (version == VERSION_6 || version == VERSION_7) {
                    //Label
                    sample.label = readString(cursor, 33);
                    //Unit
                    sample.unit = readPrefixedString(cursor);
                    //最小振动值
                    sample.minValue = readFloat(cursor);
                    //最大幅度
                    sample.maxValue = readFloat(cursor);
                    // Version 6 skips this read, so its gain stays 0 until the flag and index
                    // bytes further down set it.
                    if (version == VERSION_7)
                        sample.gain = readFloat(cursor);
                    //TAG
                    sample.tag = readString(cursor, 8);
                    //最小单位振幅值
                    sample.scale = readFloat(cursor);
                    //采样频率索引
                    sample.sampleRate = readSampleRate(cursor);

                    //采样点延时(米)
                    sample.delay = readFloat(cursor);
                    //采样精度
                    sample.bitDepth = readByte(cursor);
                    // 通道
                    sample.channel = readByte(cursor);
                    //推波时间
                    sample.durationMs = (short) (readByte(cursor) == 0 ? 500 : 1000);
                    //测量模式
                    sample.mode = readByte(cursor);
                    // Version 6 gain: a flag byte of 0 gives a base of 1, any other value 0.01,
                    // then the base is multiplied by sampleGains at the index byte. Example: flag
                    // 1 and index 8 give 0.01 × 100 = 1.0; index 16 leaves 0.01.
                    if (version == VERSION_6) {
                        gain = readByte(cursor);//增益调整标识
                        sample.gain = gain == 0 ? 1f : 0.01f;
                        gain = readByte(cursor);//增益系数
                        sample.gainIndex = (short) gain;
                        if (gain < sampleGains.length && gain >= 0)
                            sample.gain *= sampleGains[gain];
                    }
                    //采样超时时间
                    sample.timeoutMs = readByte(cursor) == 0 ? 60000 : 250000;
                    //采样点重启次数
                    sample.retryCount = readByte(cursor) == 0 ? 10 : 5000;
                    //采样模式（保护层)
                    sample.flagA = readByte(cursor);
                    //采样模式
                    sample.flagB = readByte(cursor);
                    //幅值
                    sample.level = readFloat(cursor);
                    // A positive stored value v becomes 20·log10(v·1000) dB, e.g. 0.1 gives
                    // 20·log10(100) = 40; zero or negative values are instead divided by 1,000,000
                    // and offset by the fixed constant.
                    sample.levelDb = readFloat(cursor);
                    if (sample.levelDb > 0)
                        sample.levelDb = (float) (20 * Math.log10(sample.levelDb * 1000));//dB
                    else
                        sample.levelDb = (sample.levelDb / 1000000f) + 0.0001112220f;

                    // 噪声 similar
                    sample.weight = readFloat(cursor);
                    //调整序号
                    sample.sampleIndex = readInt(cursor);
                    // 时间 ms
                    sample.timeMs = readInt(cursor);
                    // The number of level points equals the sample's rate value, e.g. 1024 points
                    // for rate index 1. Version 6 stores each point as one signed byte and version
                    // 7 as a two-byte short, so that block is 1024 or 2048 bytes long.
                    if (version == VERSION_6)
                        //采样数据
                        sample.levels = readShortsFromBytes(cursor, sample.sampleRate);//采样数据
                    else
                        //采样数据
                        sample.levels = readShorts(cursor, sample.sampleRate);//采样数据
                } else if (version == VERSION_3) {
                    //Label
                    sample.label = "";
                    // Version 3 samples lack most fields, so they get the values a zero byte
                    // decodes to in the version 6/7 branch (500 ms, 60000, 10). The tag is the
                    // section name followed by the sample's index, e.g. "AB0".
                    sample.unit = "";//Unit
                    sample.minValue = 0;//最小振动值
                    sample.tag = section.name + s;
                    sample.scale = section.resolution;
                    sample.sampleRate = section.sampleRate;
                    sample.bitDepth = 1;
                    sample.channel = 0;
                    sample.durationMs = 500;
                    sample.mode = 0;
                    sample.timeoutMs = 60000;
                    sample.retryCount = 10;
                    sample.flagA = 0;
                    sample.flagB = 0;

                    //采样点延时
                    cursor += 13;//跳过13字节
                    // Before this read, 13 bytes are skipped unread; 4 more are skipped after it
                    // and 4 before level. The skips move cursor directly because every read helper
                    // takes cursor as its position.
                    sample.delay = readFloat(cursor);
                    //增益调整标识
                    cursor += 4;//跳过4字节
                    // Same gain rule as version 6: a base of 1 or 0.01 from the flag, multiplied
                    // by the table entry when the index is 0 to 15.
                    gain = readByte(cursor);
                    sample.gain = gain == 0 ? 1 : 0.01f;
                    //增益系数
                    short gainIndex = (short) readByte(cursor);
                    sample.gainIndex = gainIndex;
                    if (gainIndex < sampleGains.length && gainIndex >= 0)
                        sample.gain *= sampleGains[gainIndex];
                    //幅值
                    cursor += 4;//跳过4字节
                    sample.level = readFloat(cursor);
                    sample.levelDb = readFloat(cursor);
                    if (sample.levelDb > 0)
                        sample.levelDb = (float) (20 * Math.log10(sample.levelDb * 1000));//dB
                    else
                        sample.levelDb = (sample.levelDb / 1000000f) + 0.0001112220f;

                    // 噪声
                    sample.weight = readFloat(cursor);
                    //调整序号
                    sample.sampleIndex = readInt(cursor);
                    // 时间 ms
                    sample.timeMs = readInt(cursor);
                    //采样数据
                    sample.levels = readShortsFromBytes(cursor, section.sampleRate);//采样数据

                    // maxValue is the squared change in level divided by the elapsed seconds,
                    // taken as an absolute value. Example: previous level 2 at 1000 ms, current
                    // level 4 at 3000 ms gives 4 / ((1000 − 3000) / 1000) = −2, so 2. The first
                    // sample of a section keeps 0; equal times give a float division by zero.
                    sample.maxValue = 0;//最大幅度
                    if (prevSample != null) {
                        float deltaY = (float) Math.pow(sample.level - prevSample.level, 2);
                        float deltaX = (prevSample.timeMs - sample.timeMs) / 1000f;
                        sample.maxValue = Math.abs(deltaY / deltaX);
                    }
                }
                // 横坐标起始位置
                sample.pixelX = (int) ((sample.level - (sample.delay - this.scaleFactor)) / section.resolution + 0.5f);

                // pixelX is by now (level − (delay − scaleFactor)) / resolution plus 0.5,
                // truncated to an int. Example: level 10, delay 3, scaleFactor 1, resolution 2
                // give (10 − 2) / 2 + 0.5 = 4.5, stored as 4.
                section.samples[s] = sample;

                // Tracks the largest level point across all samples of the section; since maxLevel
                // starts at Float.MIN_VALUE, the smallest positive float, a section whose points
                // are all zero or negative keeps that value.
                for (short l : sample.levels) {
                    if (section.maxLevel < l) {
                        section.maxLevel = l;
                    }
                }
                prevSample = sample;
            }
            sections[i] = section;
        }
    }

    private byte sampleRateToIndex(int rate) {
        short[] timeScales = new short[]{1, 2, 4, 8, 10, 20, 40, 80, 100, 200, 400, 800, 1000, 2000, 4000, 8000};
        for (int i = 0; i < 16; i++)
            if (timeScales[i] == rate) return (byte) i;
        return 0;
    }

    /**
     * Converts decibels to a linear factor as 10^(db/20): 20 dB gives 10, 0 dB gives 1, about −26
     * dB gives 0.05.
     */
    private float dbToGain(float db) {
        return (float) Math.pow(10, db / 20.0);
    }

    private byte[] readBytes(int index, int len) {
        cursor += len;
        byte[] tmp = new byte[len];
        System.arraycopy(data, index, tmp, 0, len);
        return tmp;
    }

    /**
     * With convert set, each value is divided by 64 (integer division, toward zero) and clamped to
     * −128..127: 8000 gives 125, 9000 gives 140 clamped to 127, −9000 gives −128. Without convert,
     * only the low byte is kept.
     */
    private byte[] encodeShorts(short[] arr, boolean convert) {
        byte[] samples = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            if (convert) {
                int b = arr[i] / 64;
                if (b > 127) b = 127;
                if (b < -128) b = -128;
                samples[i] = (byte) b;
            } else
                samples[i] = (byte) arr[i];
        }
        return samples;
    }

    /**
     * Checks the bound itself before reading and reports the array length and the needed end
     * position; cursor moves only when the read succeeds.
     */
    private byte readByte(int index) {
        if (data.length < index + 1)
            throw new NullPointerException(MSG_INDEX_OUT_OF_BOUNDS + ",数组长度：" + data.length + ",下标：" + (index + 1));
        byte result = data[index];
        cursor += 1;
        return result;
    }

    /**
     * 读取字节，并转换为byte类型（每个字节范围：-128~127）
     * 将short范围 -32768~32767，数值缩写为 /64
     *
     * @param index 开始位置
     * @param count short个数
     * @return byte[]
     */
    private byte[] readScaledBytes(int index, int count) {
        byte[] results = new byte[count];
        for (int i = 0; i < count; i++) {
            int b = readShort(index + i) / 64;
            if (b > 127) b = 127;
            if (b < -128) b = -128;
            results[i] = (byte) b;
        }
        return results;
    }

    /**
     * Rejects negative counts and counts larger than the bytes left after the count itself.
     * Example: a 100-byte array with cursor at 96 after the read allows at most 4, so a count of 5
     * throws.
     */
    private int readCount(int index) {
        int count = readInt(index);
        if (count < 0 || count > data.length - cursor)
            throw new IllegalArgumentException(MSG_INDEX_OUT_OF_BOUNDS + ",数组长度：" + data.length + ",数量：" + count);
        return count;
    }

    /**
     * Turns a stored index into a rate through sampleRates: index 2 gives 2048; a negative index
     * or one of 5 or more throws.
     */
    private short readSampleRate(int index) {
        byte rateIndex = readByte(index);
        if (rateIndex < 0 || rateIndex >= sampleRates.length)
            throw new IllegalArgumentException(MSG_INDEX_OUT_OF_BOUNDS + ",采样率索引：" + rateIndex);
        return sampleRates[rateIndex];
    }

    /**
     * ByteBuffer.wrap throws when fewer than 8 bytes remain from index, and cursor is advanced
     * only after a successful read; readFloat, readInt and readShort follow the same pattern.
     */
    private double readDouble(int index) {
        double result;
        result = ByteBuffer.wrap(data, index, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        cursor += 8;
        return result;
    }

    private float readFloat(int index) {
        float result;
        result = ByteBuffer.wrap(data, index, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        cursor += 4;
        return result;
    }

    /**
     * An invalid range returns an empty string without moving cursor. Otherwise cursor advances by
     * the full length and the text ends at the first zero byte from position 1 on; a zero in
     * position 0 does not end it.
     */
    private String readString(int index, int length) {
        Objects.requireNonNull(data, MSG_NULL_DATA);
        if (length < 0 || index < 0 || data.length - index < length)
            return "";
        cursor += length;
        byte[] tmp = new byte[length];
        System.arraycopy(data, index, tmp, 0, length);
        try {
            for (int i = 1; i < length; i++)
                if (tmp[i] == 0x00) {//处理空字符
                    byte[] t = new byte[i];
                    System.arraycopy(tmp, 0, t, 0, i);
                    return new String(t, CHARSET);
                }
            return new String(tmp, CHARSET);
        } catch (UnsupportedEncodingException ignore) {
            return "";
        }
    }

    /**
     * Little-endian: bytes 01 00 00 00 give 1, and 00 01 00 00 give 256.
     */
    private int readInt(int index) {
        int result;
        result = ByteBuffer.wrap(data, index, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        cursor += 4;
        return result;
    }

    private long readLong(int index) {
        long result;
        result = ByteBuffer.wrap(data, index, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        cursor += 8;
        return result;
    }

    private short readShort(int index) {
        short result;
        result = ByteBuffer.wrap(data, index, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        cursor += 2;
        return result;
    }

    /**
     * Each readShort call adds 2 to cursor, so reading n values consumes 2n bytes starting at
     * index.
     */
    private short[] readShorts(int index, int n) {
        short[] shorts = new short[n];
        for (int i = 0; i < shorts.length; i++)
            shorts[i] = readShort(index + i * 2);
        return shorts;
    }

    /**
     * Each byte is sign-extended into a short, so 0xFF becomes −1; cursor moves by n before the
     * loop because no per-element helper is called.
     */
    private short[] readShortsFromBytes(int index, int n) {
        cursor += n;
        short[] shorts = new short[n];
        for (int i = 0; i < shorts.length; i++)
            shorts[i] = (short) data[index + i];
        return shorts;
    }

    /**
     * The length is read at cursor, which the callers also pass as index, so index + 4 is where
     * the text begins. A length of zero or less consumes only the 4 length bytes and gives an
     * empty string.
     */
    private String readPrefixedString(int index) {
        int length = readInt(cursor);
        if (length <= 0)
            return "";
        return readString(index + 4, length);
    }

    /**
     * Writes the fields in the order the constructor reads a version 6 file. It calls adjustGain
     * on every sample first, so the samples' gain and gainIndex are changed in memory by each
     * call.
     */
    public byte[] toBytes() {
        PacketBuffer buffer = new PacketBuffer();

        // The model prefix and the version byte are fixed, whatever id and version the object was
        // parsed from.
        buffer.writeFixedString(MODEL_01E, 10);

        buffer.writeByte((byte) 6);

        buffer.writeFixedString(baseInfoId, 33);

        buffer.writeString(operatorName);

        buffer.writeString(stationName);

        buffer.writeString(channelCode);

        buffer.writeString(fileName);

        buffer.writeString(remark);

        buffer.writeString(createTime);

        buffer.writeString(memo);

        buffer.writeByte(fileType);

        buffer.writeDouble(latitude);

        buffer.writeDouble(longitude);

        // The version 6 layout has one int for width and height, so height is not written.
        buffer.writeInt(width);

        // ratio is scaled back by 1000 and truncated, e.g. 1.5 becomes 1500; any digits beyond
        // three decimals are lost.
        buffer.writeInt((int) (ratio * 1000));

        buffer.writeInt((int) offsetX);

        buffer.writeInt((int) offsetY);

        buffer.writeByte(mode);

        buffer.writeInt(lengthField);

        buffer.writeByte(flagOne);

        buffer.writeByte(flagFour);

        buffer.writeFloat(scaleFactor);

        buffer.writeInt(sectionCount);

        buffer.writeByte(flagFive);

        buffer.writeFloat(gainA);

        buffer.writeFloat(gainB);

        // Loops to sectionCount, so sections must hold at least that many non-null entries.
        for (int i = 0; i < sectionCount; i++) {

            Section section = sections[i];

            buffer.writeFixedString(section.id, 33);

            buffer.writeString(section.name);

            buffer.writeByte(section.type);

            buffer.writeInt(section.dataOffset);

            buffer.writeInt((int) section.timestamp);

            buffer.writeShort(section.rate);

            buffer.writeFloat(section.resolution);

            // Reverse lookup in sampleRates; a rate not in the table is written as index 0, which
            // parses back as 512.
            buffer.writeByte(section.getRateIndex());

            buffer.writeByte(flagFour);

            buffer.writeByte(section.filterType);

            buffer.writeInt(section.sampleCount);

            for (int j = 0; j < section.sampleCount; j++) {

                Sample sample = section.samples[j];

                // Must run before the gain flag and gainIndex are written, since adjustGain leaves
                // gain at 1 or 0 and sets the index those two bytes take.
                sample.adjustGain();

                buffer.writeFixedString(sample.label, 33);

                buffer.writeString(sample.unit);

                buffer.writeFloat(sample.minValue);

                buffer.writeFloat(sample.maxValue);

                buffer.writeFixedString(sample.tag, 8);

                buffer.writeFloat(sample.scale);

                buffer.writeByte(sample.sampleRateIndex());

                buffer.writeFloat(sample.delay);

                buffer.writeByte(sample.bitDepth);

                buffer.writeByte(sample.channel);

                // Any duration other than 500 is written as 1, which parses back as 1000; timeout
                // and retry count follow the same two-value rule.
                buffer.writeByte((byte) (sample.durationMs == 500 ? 0 : 1));

                buffer.writeByte(sample.mode);

                buffer.writeByte((byte) (sample.gain == 1f ? 0 : 1));

                buffer.writeByte((byte) sample.gainIndex);

                buffer.writeByte((byte) (sample.timeoutMs == 60000 ? 0 : 1));

                buffer.writeByte((byte) (sample.retryCount == 10 ? 0 : 1));

                buffer.writeByte(sample.flagA);

                buffer.writeByte(sample.flagB);

                buffer.writeFloat(sample.level);

                buffer.writeFloat(sample.levelDb);

                buffer.writeFloat(sample.weight);

                buffer.writeInt(sample.sampleIndex);

                buffer.writeInt(sample.timeMs);

                // Levels are written one byte per point after the divide-by-64 clamp, matching the
                // version 6 single-byte level block.
                buffer.writeBytes(encodeShorts(sample.levels, true));
            }
        }

        return buffer.toByteArray();
    }

    /**
     * 获取文件名称
     *
     * @return 文件名称
     */
    public String getFileName() {
        // Returns the stored name, or builds fileName plus ".sbe" when it is missing.
        if (sbeFileName != null && !sbeFileName.isEmpty())
            return sbeFileName;
        return fileName + ".sbe";
    }

    //获取第一个剖面的W
    public int getFirstSectionW() {
        // Returns the first sample's retry count from the first section, or 0 when there is no
        // section or no sample.
        if (sectionCount == 0 || sections[0] == null) return 0;
        return sections[0].getFirstRetryCount();
    }

    //获取第一个剖面的V
    public int getFirstSectionV() {
        if (sectionCount == 0 || sections[0] == null) return 0;
        return sections[0].getFirstTimeout();
    }

    //获取第一个剖面的采样点数
    public int getFirstSectionSampleCount() {
        if (sections.length == 0 || sections[0] == null) return 0;
        return sections[0].sampleCount;
    }

    //获取第一个剖面的数据分辨率
    public float getFirstSectionGain() {
        // Returns the first section's resolution, defaulting to 1 when there is no section.
        if (sectionCount == 0) return 1f;
        Section section = sections[0];
        return section == null ? 1f : section.resolution;
    }

    //获取第一个剖面的采样率
    public int getFirstSectionRate() {
        // Defaults to 512, the rate at index 0 of the table.
        if (sectionCount == 0) return 512;
        Section section = sections[0];
        return section == null ? 512 : section.sampleRate;
    }

    //根据第一个剖面的量程计算，默认200
    public int getFirstSectionMaxDb() {
        // The range index times 12.5, truncated: index 4 gives 50; with no section the default is
        // 200.
        if (sections.length > 0 && sections[0] != null)
            return (int) (sections[0].rangeIndex * 1.25f * 10);
        return 200;
    }

    @Override
    public String toString() {
        // Lists baseInfoId and each section's id on its own line, numbering sections from 1.
        StringBuilder sbData = new StringBuilder();
        sbData.append("baseInfoId:");
        sbData.append(baseInfoId);
        sbData.append("\n");
        if (sections != null)
            for (int i = 0; i < sections.length; i++) {
                sbData.append("剖面").append(i + 1).append("-ID:").append(sections[i].id).append("\n");
            }
        else {
            sbData.append("sections:");
            sbData.append("null\n");
        }
        return sbData.toString();
    }

    /**
     * One section as parsed from the file; its samples array holds sampleCount entries after
     * construction.
     */
    public class Section {
        public String id;//ID
        public String name;//名称
        public byte type;//类型
        public int dataOffset;//数据偏移量
        public long timestamp;//时间戳
        public short rate;     //采样间隔
        public float resolution;//数据分辨率
        public float baseLevel;

        public short sampleRate;//采样率

        public int sampleCount; //数据长度
        public byte rangeIndex;  //量程
        public byte filterType;  //过滤模式

        public Sample[] samples; //样本

        /**
         * Lists every pair major-minor with 1 ≤ major < minor ≤ n, n(n−1)/2 entries in all; n = 3
         * gives "1-2", "1-3", "2-3".
         */
        private String[] buildPairNames(int n) {
            int count = 0;
            for (int major = 1; major < n; major++) {
                for (int minor = major + 1; minor <= n; minor++) {
                    count++;
                }
            }
            String[] pairs = new String[count];
            int index = 0;
            for (int major = 1; major < n; major++) {
                for (int minor = major + 1; minor <= n; minor++) {
                    pairs[index++] = major + "-" + minor;
                }
            }
            return pairs;
        }

        public float getFirstDelay() {
            return samples.length > 0 ? samples[0].delay : 0f;
        }

        /**
         * Names shorter than 2 characters pick pair index from buildPairNames(length); a
         * two-character name such as "AB" becomes "A-B"; longer names are returned as they are.
         */
        public String getLabel(int index, int length) {
            if (name.length() < 2) {
                return buildPairNames(length)[index];
            }
            if (name.length() == 2)
                return name.substring(0, 1) + "-" + name.substring(1, 2);
            return name;
        }

        public float getFirstGain() {
            return samples.length > 0 ? samples[0].gain : 1f;
        }

        public int getFirstRetryCount() {
            return samples.length > 0 ? samples[0].retryCount : 0;
        }

        public int getFirstTimeout() {
            return samples.length > 0 ? samples[0].timeoutMs : 0;
        }

        public float maxLevel = Float.MIN_VALUE;

        /**
         * Position of this section's rate in the outer sampleRates table, or 0 when it is not
         * there.
         */
        public byte getRateIndex() {
            short[] sampleRates = getSampleRates(SoundFile.this);
            for (int i = 0; i < sampleRates.length; i++)
                if (this.sampleRate == sampleRates[i])
                    return (byte) i;
            return 0;
        }
    }

    /**
     * One sample point of a section; levels holds sampleRate values after parsing.
     */
    public class Sample {
        public String label;//Label
        public String unit;//Unit
        public float minValue;//最小振动值
        public float maxValue;//最大幅度
        public String tag;//TAG
        public float scale;//最小单位振幅值
        public short sampleRate; //采样率
        public float delay;//采样点延时(米)
        public byte bitDepth; //采样精度
        public byte channel; //通道
        public short durationMs;//推波时间
        public byte mode; //采样模式
        public float gain;//增益调整
        public short gainIndex;//增益系数
        public int timeoutMs;//采样超时时间
        public int retryCount;//采样重试次数
        public byte flagA;//采样节点保护曾
        public byte flagB; //采样模式
        public float level;//振幅
        public float levelDb;//振幅Db
        public int timeMs;//时间
        public float weight;//噪声(similar)
        public int sampleIndex; //调整序号
        public short[] levels;//采样数据

        public float pixelX; //水平位置

        //调整放大倍数
        public void adjustGain() {
            // gain is treated as decibels and converted to a linear factor, then mapped to a flag
            // value (1 or 0) and a gain index clamped to 0..15. Example: gain 12 gives about 3.98,
            // which falls below 10, so gain becomes 0 and gainIndex 3.98 / 2 = 1. Factors of 0.05
            // or less give gain 1, index 0; factors of 10000 or more keep both values.
            float adjustGain = dbToGain(this.gain);
            if (adjustGain <= 0.05) {
                this.gain = 1;
                this.gainIndex = 0;
            } else if (adjustGain < 1) {
                this.gain = 0;
                this.gainIndex = 0;
            } else if (adjustGain < 10) {
                this.gain = 0;
                this.gainIndex = (short) (adjustGain / 2);
            } else if (adjustGain < 100) {
                this.gain = 0;
                this.gainIndex = (short) (adjustGain / 20);
            } else if (adjustGain < 1000) {
                this.gain = 0;
                this.gainIndex = (short) (adjustGain / 200);
            } else if (adjustGain < 10000) {
                this.gain = 0;
                this.gainIndex = (short) (adjustGain / 2000);
            }
            if (this.gainIndex < 0) this.gainIndex = 0;
            else if (this.gainIndex > 15) this.gainIndex = 15;
        }

        /**
         * Same reverse lookup as Section.getRateIndex, applied to this sample's own rate.
         */
        public byte sampleRateIndex() {
            short[] sampleRates = getSampleRates(SoundFile.this);
            for (int i = 0; i < sampleRates.length; i++)
                if (this.sampleRate == sampleRates[i])
                    return (byte) i;
            return 0;
        }

        /**
         * Lays out six 4-byte values at offsets 0, 4, 8, 12, 16 and 20 (time, delay, gain, level,
         * levelDb, weight), then one scaled byte per level point from offset 24.
         */
        public byte[] toBytes() {
            byte[] body = encodeShortsOf(SoundFile.this, levels, true);//采样数据
            byte[] data = new byte[24 + body.length];

            //时间
            System.arraycopy(ByteUtil.intToBytes(timeMs), 0, data, 0, 4);
            //采样点延时
            System.arraycopy(ByteUtil.floatToBytes(delay), 0, data, 4, 4);
            //增益调整
            System.arraycopy(ByteUtil.floatToBytes(gain), 0, data, 8, 4);
            //振幅
            System.arraycopy(ByteUtil.floatToBytes(level), 0, data, 12, 4);
            //振幅Db
            System.arraycopy(ByteUtil.floatToBytes(levelDb), 0, data, 16, 4);
            //weight(similar)
            System.arraycopy(ByteUtil.floatToBytes(weight), 0, data, 20, 4);
            //采样数据
            System.arraycopy(body, 0, data, 24, body.length);

            return data;
        }

        /**
         * Joins the first sampleRate level points with commas, e.g. "3,-1,0"; levels must hold at
         * least sampleRate entries, which parsing guarantees.
         */
        public String joinLevels() {
            StringBuilder l = new StringBuilder();
            for (int i = 0; i < this.sampleRate; i++) {
                if (i != 0)
                    l.append(",");
                l.append(this.levels[i]);
            }
            return l.toString();
        }
    }

    public static class Bounds {
        public float left = 0, top = 0, right = 0, bottom = 0;
    }


    /**
     * Message texts for the exceptions the parser throws; instance constants, set before any
     * constructor code runs.
     */
    public final String MSG_NULL_DATA = "声波：文件数组为空";
    public final String MSG_INVALID_ID = "声波：无法识别的文件（非法的设备标识符）";
    public final String MSG_INVALID_VERSION = "声波：无法识别的文件（非法的版本号）";
    public final String MSG_INDEX_OUT_OF_BOUNDS = "声波：数组下标越界";


    /**
     * Static forwarders let callers reach the private helpers and the rate table through a given
     * instance.
     */
    public static float dbToGainOf(SoundFile soundFile, float db) {
        return soundFile.dbToGain(db);
    }

    public static byte[] encodeShortsOf(SoundFile soundFile, short[] arr, boolean convert) {
        return soundFile.encodeShorts(arr, convert);
    }

    public static short[] getSampleRates(SoundFile soundFile) {
        return soundFile.sampleRates;
    }
}
