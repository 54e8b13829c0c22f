/*
 * Parses a binary sonic pile-test file into public fields: one SectionData per section, and inside
 * each one NodeData per measured point with its waveform. It can also write the data back out in
 * the edition 6 layout, as JSON, or as per-node byte blocks. The constructor walks the byte array
 * once, front to back. Each private reader takes an offset, reads little-endian data there and
 * advances the shared cursor mIndex, so callers pass mIndex and the order of reads in the
 * constructor is the file layout. Editions 3, 6 and 7 differ in which fields are present, and the
 * branches on edition keep the cursor aligned with the data.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.fileshow.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.utils.FileBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields left at their initial values (criterion, AdBytes, the tube and sensor sizes, the wave
 * speeds, tubeNoType and tubeLocation) keep those defaults for editions 3 and 6, whose files do
 * not carry them.
 */
public class SbeDoc {

    /**
     * 编码
     */
    private final String CHAR_SET = "gb2312";
    /**
     * 名称标识（ST01E设备）
     */
    private final String NAME_SIGN_ST01E = "RS-ST01E";
    /**
     * 名称标识（ST08D设备）
     */
    private final String NAME_SIGN_ST08D = "RS-ST08D";
    /**
     * 标识（设备名称）
     */
    public String name = null;
    /**
     * 基本信息id
     */
    public String baseInfoId = null;
    /**
     * 序列号
     */
    public String serialNo = null;
    /**
     * 作业号
     */
    public String jobNumber = null;
    /**
     * 设备编号
     */
    public String machineId = null;
    /**
     * 桩号
     */
    public String pileNo = null;
    /**
     * 测试时间
     */
    public String testTime = null;
    /**
     * 灌注时间
     */
    public String pourTime = null;
    /**
     * 混凝土标号
     */
    public String concreteStrength = null;
    /**
     * 数据版本
     */
    public byte dataVersion = 1;
    /**
     * 判定标准
     */
    public int criterion = 1;
    /**
     * 分辨率
     */
    public int AdBytes = 8;
    /**
     * 幅值比例
     */
    public float AmpRatio = 1f;
    /**
     * 管外径
     */
    public float tubeOuterD = 50f;
    /**
     * 管内径
     */
    public float tubeInnerD = 48f;
    /**
     * 传感器直径
     */
    public float sensorDiameter = 30f;
    /**
     * 钢波速
     */
    public float VSteel = 5.12f;
    /**
     * 水波速
     */
    public float VWater = 1.48f;
    /**
     * 桩身类型
     */
    public byte pileType = 0;
    /**
     * 声测管点号类型
     */
    public byte tubeNoType = 0;
    /**
     * 声测管点号分布
     */
    public byte tubeLocation = 0;
    /**
     * 支持的文件版本号3
     */
    public static final byte EDITION_THREE = 3;
    /**
     * 支持的文件版本号6
     */
    public static final byte EDITION_SIX = 6;
    /**
     * 支持的文件版本号7
     */
    public static final byte EDITION_SEVEN = 7;
    /**
     * 支持的采样长度数组，文件中以下标0,1,2,3,4存储
     */
    private short[] sampleLengthArray = {512, 1024, 2048, 4096, 8192};
    /**
     * 数组下标指针，用于拆分文件读取时的比较
     */
    private int mIndex = 0;
    /**
     * 文件版本号
     */
    public byte edition;
    /**
     * 字节数组
     */
    private byte[] mData = null;
    /**
     * gps数据是否有效
     */
    public byte gpsIsValid;
    /**
     * gps经度
     */
    public double gpsLongitude;
    /**
     * gps纬度
     */
    public double gpsLatitude;
    /**
     * 桩径长度
     */
    public int pileDiameterHeight;
    /**
     * 桩径宽度
     */
    public int pileDiameterWidth;
    /**
     * 桩长
     */
    public float pileLength;
    /**
     * 起桩深度
     */
    public float startDepth;
    /**
     * 最小深度
     */
    public float minDepth;
    /**
     * 管数
     */
    public byte tubeCount;
    /**
     * 夹角
     */
    public int angle;
    /**
     * 箭头起点
     */
    public String arrowOrigin;
    /**
     * 箭头终点
     */
    public String arrowDest;
    /**
     * 步距，单位为1.25cm
     */
    public byte pulseStep;
    /**
     * 系统延时
     */
    public float sysZeroTime;
    /**
     * 剖面个数
     */
    public int secCount;
    /**
     * 传感器类型 0机械，1电子
     */
    public byte sensorType;
    /**
     * 滚轮直径
     */
    public float dWheel;
    /**
     * 钢缆直径
     */
    public float dCable;
    /**
     * 剖面集合
     */
    public SectionData[] sections;
    /**
     * 文件名称
     */
    public String fileName = null;

    /**
     * 初始化
     */
    public SbeDoc(byte[] data) throws NullPointerException, IllegalArgumentException {
        // A null array fails here before any field is set; an array shorter than the fields it
        // claims fails later, inside one of the readers.
        Objects.requireNonNull(data, "声波：文件数组为空");

        // Resetting the cursor makes the reads below start at the first byte. Every later read
        // depends on the one before it having advanced mIndex.
        mData = data;
        mIndex = 0;

        // 标识,前10个字节
        name = getString(0, 10);
        Log.i("声波-name", name);

        // A file of fewer than 10 bytes yields an empty name, since getString returns empty when
        // the range does not fit, and is rejected here. Longer names pass as long as they begin
        // with one of the two signs.
        if (!name.startsWith(NAME_SIGN_ST01E) && !name.startsWith(NAME_SIGN_ST08D)) {
            throw new IllegalArgumentException("声波：无法识别的文件（非法的设备标识符）");
        }

        // 版本号
        edition = getByte(mIndex);

        // The edition byte at offset 10 selects the layout for everything after it; any value
        // other than 3, 6 or 7 stops parsing.
        if (edition != EDITION_THREE && edition != EDITION_SIX && edition != EDITION_SEVEN) {
            throw new IllegalArgumentException(
                    "声波：无法识别的文件（非法的版本号）," + "版本号为" + edition
            );
        }

        // Editions 6 and 7 carry a fixed 33-byte id, kept up to its first zero byte. Edition 3 has
        // none, so the cursor does not move.
        if (edition == EDITION_SIX || edition == EDITION_SEVEN) {
            // 基础信息id
            baseInfoId = getString(mIndex, 33);
        } else {
            baseInfoId = "";
        }

        // 序列号
        serialNo = getString(mIndex);

        // 作业号
        jobNumber = getString(mIndex);

        // 设备编号
        machineId = getString(mIndex);

        // 桩号
        pileNo = getString(mIndex);

        // 测试时间
        testTime = getString(mIndex);

        // 浇筑时间
        pourTime = getString(mIndex);
        // When the file stores no pour time, it is rebuilt from testTime. The full date-time parse
        // is tried first and the date-only parse on any exception, then the Date is formatted back
        // with DateToString. An exception from the fallback parse leaves the constructor.
        if (pourTime.isEmpty()) {
            // 灌注时间为空时，用测试时间代替
            Date date;
            try {
                date = BitConverter.StringToDate(testTime);
            } catch (Exception e) {
                date = BitConverter.StringNoHourToDate(testTime);
            }
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            pourTime = BitConverter.DateToString(c.getTime());
        }

        // 混凝土强度
        concreteStrength = getString(mIndex);

        // gps数据是否有效
        gpsIsValid = getByte(mIndex);

        // gps经度
        gpsLongitude = getDouble(mIndex);

        // gps纬度
        gpsLatitude = getDouble(mIndex);

        // Editions 3 and 6 store one diameter int, copied into both height and width, and no
        // settings block; AmpRatio gets a fixed constant for them. Edition 7 reads height, width
        // and then eight settings in the order shown.
        if (edition == EDITION_THREE || edition == EDITION_SIX) {
            // 版本3和6时，桩径只有一个整数
            pileDiameterHeight = pileDiameterWidth = getInt(mIndex);
            AmpRatio = 39.215687f;
        } else {
            pileDiameterHeight = getInt(mIndex);
            pileDiameterWidth = getInt(mIndex);
            // 判定标准
            criterion = getInt(mIndex);
            // 分辨率
            AdBytes = getInt(mIndex);
            // 幅值比例
            AmpRatio = getFloat(mIndex);
            // 管外径
            tubeOuterD = getFloat(mIndex);
            // 管内径
            tubeInnerD = getFloat(mIndex);
            // 传感器尺寸
            sensorDiameter = getFloat(mIndex);
            // 钢波速
            VSteel = getFloat(mIndex);
            // 水波速
            VWater = getFloat(mIndex);
        }

        // 桩长，单位mm，转换为m
        pileLength = getInt(mIndex) / 1000f;

        // 起桩深度，mm
        startDepth = getInt(mIndex);

        // 最小深度
        minDepth = getInt(mIndex);

        // 管数
        tubeCount = getByte(mIndex);

        // 夹角
        angle = getInt(mIndex);

        // Only edition 7 stores the direction strings; other editions get empty strings, never
        // null.
        if (edition == EDITION_SEVEN) {
            // 测试起始方向
            arrowOrigin = getString(mIndex);
            arrowDest = getString(mIndex);
        } else {
            arrowOrigin = "";
            arrowDest = "";
        }

        // 桩身类型，0圆形，1方形
        pileType = getByte(mIndex);

        //版本7
        if (edition == EDITION_SEVEN) {
            // 声测管点号类型
            tubeNoType = getByte(mIndex);
            // 声测管点号分布
            tubeLocation = getByte(mIndex);
        }

        // 步距，单位为1.25cm
        pulseStep = getByte(mIndex);

        // 系统延时
        sysZeroTime = getFloat(mIndex);

        // 剖面个数
        secCount = checkCount(getInt(mIndex), "剖面个数");

        // 传感器类型 0机械，1电子
        sensorType = getByte(mIndex);

        // 滚轮直径
        dWheel = getFloat(mIndex);

        // 钢缆直径
        dCable = getFloat(mIndex);

        // 文件名
        fileName = pileNo + ".sbe";

        //增益倍数数组
        short[] ampIndexArray = {1, 2, 4, 8, 10, 20, 40, 80, 100, 200, 400, 800, 1000, 2000, 4000, 8000};

        // 剖面对象
        sections = new SectionData[secCount];

        // Section records and their node records are interleaved in the file. Each section, with
        // all its nodes and waveforms, must therefore be read in full before the next one begins.
        for (int i = 0; i < secCount; i++) {
            SectionData sd = new SectionData();

            // Edition 3 has no section id, so a random 32-character hex string is generated
            // instead: a UUID with its dashes removed. ToEditionSixBytes later writes it into the
            // 33-byte id slot.
            if (edition == EDITION_SIX || edition == EDITION_SEVEN) {
                // 剖面随机编号
                sd.sectionId = getString(mIndex, 33);
            } else {
                sd.sectionId = UUID.randomUUID().toString().replace("-", "");
            }

            // 剖面名称
            sd.sectionName = getString(mIndex);

            // 测试方法
            sd.testMode = getByte(mIndex);

            // 判号，mm
            sd.xcHeight = getInt(mIndex);

            // 起桩深度，mm
            sd.startDepth = getInt(mIndex);

            // 双换能器时的间距，mm
            sd.trl = getShort(mIndex);

            // 采样间隔
            sd.sampleRate = getFloat(mIndex);

            // Only edition 7 stores a per-section system delay; firstPeakPos below uses the
            // document-level sysZeroTime instead. The sampleLength byte read next is an index into
            // sampleLengthArray, so 2 selects 2048, and a value outside 0 to 4 throws
            // ArrayIndexOutOfBoundsException.
            if (edition == EDITION_SEVEN) {
                sd.sysZeroTime = getFloat(mIndex);
            } else {
                sd.sysZeroTime = 0f;
            }

            // 采样长度
            sd.sampleLength = sampleLengthArray[getByte(mIndex)];

            // 步距，1.25cm
            sd.pulseStep = getByte(mIndex);

            // 测试方向
            sd.moveDirect = getByte(mIndex);

            // 节点个数
            sd.nodeCount = checkCount(getInt(mIndex), "节点个数");

            // 节点
            sd.nodes = new NodeData[sd.nodeCount];

            // lastNd is the previous node of this section only, because it is declared inside the
            // section loop. Edition 3 uses it to derive psd from neighbouring nodes.
            NodeData lastNd = null;
            NodeData nd = null;
            // nodeCount has passed checkCount, so it is not negative and not more than the bytes
            // left, which bounds the array size. Node records are much larger than one byte, so a
            // truncated file can still fail inside this loop with a reader exception.
            for (int j = 0; j < sd.nodeCount; j++) {
                nd = new NodeData();

                // Editions 6 and 7 store every node field here. They differ only in how gain is
                // encoded and in the sample width of the waveform.
                if (edition == EDITION_SIX || edition == EDITION_SEVEN) {
                    // 随机数
                    nd.nodeId = getString(mIndex, 33);

                    // 采样时间
                    nd.sampleTime = getString(mIndex);

                    // 测点标高
                    nd.receiveHeight = getFloat(mIndex);

                    // 传播时间的方差和深度差的比值（0.0001ms^2/M）
                    nd.psd = getFloat(mIndex);

                    // Edition 7 stores gain directly as a float. Edition 6 derives it instead from
                    // two bytes that follow the emit width.
                    if (edition == EDITION_SEVEN) {
                        // 增益
                        nd.gain = getFloat(mIndex);
                    }

                    // 名称
                    nd.name = getString(mIndex, 8);

                    // 采样率
                    nd.sampleRate = getFloat(mIndex);

                    // 采样长度
                    nd.sampleLength = sampleLengthArray[getByte(mIndex)];

                    // 延时时间
                    nd.delayTime = getFloat(mIndex);

                    // 触发模式
                    nd.trigMode = getByte(mIndex);

                    // 触发电平
                    nd.triLevel = getByte(mIndex);

                    // 发射电压
                    nd.emitVol = (short) (getByte(mIndex) == 0 ? 500 : 1000);

                    // 发射脉宽
                    nd.emitWidth = getByte(mIndex);

                    //仅版本6支持
                    if (edition == EDITION_SIX) {
                        // 增益
                        nd.gain = getByte(mIndex) == 0 ? 1.0f : 0.01f;
                        // 增益中的区间
                        nd.amp = (short) (getByte(mIndex));
                        // The flag byte gives a base of 1.0 (flag 0) or 0.01 (any other flag), and
                        // amp indexes ampIndexArray to scale it. Flag 1 with amp 5 gives 0.01 × 20
                        // = 0.2; flag 0 with amp 3 gives 8. An amp outside 0 to 15 leaves the base
                        // unscaled.
                        if (nd.amp < 16 && nd.amp >= 0) {
                            nd.gain *= ampIndexArray[nd.amp];
                        }
                    }

                    // 低通滤波
                    nd.lowPass = getByte(mIndex) == 0 ? 60000 : 250000;

                    // 高通滤波
                    nd.highPass = getByte(mIndex) == 0 ? 10 : 5000;

                    // 补偿系数
                    nd.acc = getByte(mIndex);

                    // 偏移
                    nd.offset = getByte(mIndex);

                    // 第一峰值时间
                    nd.time = getFloat(mIndex);

                    // 第一峰值幅值
                    nd.A = getFloat(mIndex);

                    // 幅值换算为dB
                    if (nd.A > 0) {
                        // A positive first-peak amplitude becomes decibels as 20 times log10 of A
                        // times 1000, so A = 0.5 gives 20 × log10(500) ≈ 53.98. Zero or negative
                        // values are not converted but divided by a million and shifted by a fixed
                        // constant.
                        nd.A = (float) (Math.log10(nd.A * 1000f) * 20);
                    } else {
                        nd.A = nd.A / 1000000f + 0.000111222f;
                    }

                    // 第一峰值频率
                    nd.freq = getFloat(mIndex);

                    // 声测管间距
                    nd.trl = getInt(mIndex);

                    // 节点深度
                    nd.depth = getInt(mIndex);

                    // Edition 6 waveforms use one signed byte per sample and edition 7 two
                    // little-endian bytes per sample. The cursor therefore moves sampleLength
                    // bytes or twice that.
                    if (edition == EDITION_SIX) {
                        // 波形数据
                        nd.wave = getShortArrayInByteBit(mIndex, nd.sampleLength);
                    } else {
                        // 波形数据
                        nd.wave = getShortArray(mIndex, nd.sampleLength);
                    }

                } else if (edition == EDITION_THREE) {
                    // 随机数
                    nd.nodeId = "";

                    // 采样时间
                    nd.sampleTime = "";

                    // 测点标高
                    nd.receiveHeight = 0;

                    // 传播时间的方差和深度差的比值（0.0001ms^2/M）
                    nd.psd = 0;

                    // 名称
                    nd.name = sd.sectionName + j;

                    // 采样率
                    nd.sampleRate = sd.sampleRate;

                    // 采样长度
                    nd.sampleLength = sd.sampleLength;

                    // 触发模式
                    nd.trigMode = 1;

                    // 触发电平
                    nd.triLevel = 0;

                    // 发射电压
                    nd.emitVol = 500;

                    // 发射脉宽
                    nd.emitWidth = 0;

                    // 低通滤波
                    nd.lowPass = 60000;

                    // 高通滤波
                    nd.highPass = 10;

                    // 补偿系数
                    nd.acc = 0;

                    // 偏移
                    nd.offset = 0;

                    // 采样率
                    nd.sampleRate = getFloat(mIndex += 8);

                    // 采样长度
                    nd.sampleLength = sampleLengthArray[getByte(mIndex)];

                    // 延时时间
                    nd.delayTime = getFloat(mIndex);

                    // 增益
                    nd.gain = getByte(mIndex += 4) == 0 ? 1.0f : 0.01f;
                    // 增益中的区间
                    nd.amp = (short) (getByte(mIndex));
                    // Reads above that pass mIndex += 8 or mIndex += 4 first move the cursor past
                    // that many bytes and then read there. This skips edition 3 data that is not
                    // kept. The gain flag and amp then combine as in edition 6, and the section
                    // values assigned earlier to sampleRate and sampleLength are overwritten by
                    // the node's own.
                    if (nd.amp < 16 && nd.amp >= 0) {
                        nd.gain *= ampIndexArray[nd.amp];
                    }

                    // 第一峰值时间
                    nd.time = getFloat(mIndex += 4);

                    // 第一峰值幅值（mv）
                    nd.A = getFloat(mIndex);

                    // 幅值换算为dB
                    if (nd.A > 0) {
                        nd.A = (float) (Math.log10(nd.A * 1000f) * 20);
                    } else {
                        nd.A = nd.A / 1000000f + 0.000111222f;
                    }

                    // 第一峰值频率
                    nd.freq = getFloat(mIndex);

                    // 声测管间距
                    nd.trl = getInt(mIndex);

                    // 节点深度
                    nd.depth = getInt(mIndex);

                    // 波形数据
                    nd.wave = getShortArrayInByteBit(mIndex, nd.sampleLength);

                    // 由相邻测点的首波时间差和深度差计算
                    if (lastNd != null) {
                        // Edition 3 stores no psd, so from the second node on it is the squared
                        // first-peak time difference divided by the depth difference in metres,
                        // made positive. Times 100 then 102 at depths 5000 then 5200 mm give 4 /
                        // -0.2 = -20, so 20. The first node of each section keeps 0, and equal
                        // depths divide by zero in float.
                        nd.psd = Math.abs((float) Math.pow(nd.time - lastNd.time, 2.0) / ((lastNd.depth - nd.depth) / 1000f));
                    }
                }

                // Turns the first-peak time into a sample index. The delay minus the
                // document-level sysZeroTime is removed, the rest is divided by the sample
                // interval, and adding 0.5 before truncation rounds non-negative results. Time
                // 120, delay 20, sysZeroTime 10 and interval 0.5 give (120 − 10) / 0.5 + 0.5 =
                // 220.5, so 220.
                nd.firstPeakPos = (int) (((float) nd.time - (nd.delayTime - sysZeroTime)) / sd.sampleRate + 0.5f);

                //计算新版波速
                if (nd.time > 0 && nd.trl > 0) {
                    // V is computed only for a positive time and spacing and otherwise stays 0.
                    // trl 800 and time 200 give 800 × 1000 / 200 = 4000.
                    nd.V = nd.trl * 1000 / nd.time;
                }

                sd.nodes[j] = nd;

                // maxValue starts at Float.MIN_VALUE, the smallest positive float. A section whose
                // samples are all zero or negative keeps that tiny value.
                for (short s : nd.wave) {
                    if (sd.maxValue < s) {
                        sd.maxValue = s;
                    }
                }

                // Remembered for the edition 3 psd of the next node in this section.
                lastNd = nd;
            }

            this.sections[i] = sd;
        }

    }

    /**
     * 转为字符串
     *
     * @return sbe对象的字符串
     */
    @Override
    public String toString() {
        // Lists the base info id and then each section's id, one per line, numbered from 1.
        StringBuilder builder = new StringBuilder();
        builder.append("baseInfoId:").append(baseInfoId).append("\n");

        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                builder.append("剖面").append(i + 1).append("-ID:").append(sections[i].sectionId).append("\n");
            }
        } else {
            builder.append("sections:").append("null").append("\n");
        }

        return builder.toString();
    }

    /**
     * 转换成版本6的数组
     */
    public byte[] ToEditionSixBytes() {
        // The Save calls below follow, one for one, the reads of the constructor's edition 6 path.
        // Reordering or dropping any of them misaligns every field after it.
        FileBytes bs = new FileBytes();

        // The output always carries the ST01E sign and edition 6, whatever edition was parsed.
        bs.Save(NAME_SIGN_ST01E, 10);
        bs.Save((byte) EDITION_SIX);

        //基本信息
        bs.Save(baseInfoId, 33);
        bs.Save(serialNo);
        bs.Save(jobNumber);
        bs.Save(machineId);
        bs.Save(pileNo);
        bs.Save(testTime);
        bs.Save(pourTime);
        bs.Save(concreteStrength);

        //GPS信息
        bs.Save(gpsIsValid);
        bs.Save(gpsLongitude);
        bs.Save(gpsLatitude);

        //版本6时，桩径只有一个整数
        bs.Save(pileDiameterHeight);

        //桩信息
        bs.Save((int) (pileLength * 1000));
        // pileLength was divided by 1000 on read, so multiplying and truncating restores
        // millimetres: 25.0 becomes 25000. Only pileDiameterHeight is written, as edition 6 has a
        // single diameter.
        bs.Save((int) startDepth);
        bs.Save((int) minDepth);
        bs.Save(tubeCount);
        bs.Save(angle);
        // Edition 6 has no direction strings, tube point type or location, and no settings block,
        // so none of those are written.
        bs.Save(pileType);

        //测试信息
        bs.Save(pulseStep);

        // 系统延时
        bs.Save(sysZeroTime);

        // 剖面个数
        bs.Save(secCount);

        // 传感器类型 0机械，1电子
        bs.Save(sensorType);

        // 滚轮直径
        bs.Save(dWheel);

        // 钢缆直径
        bs.Save(dCable);

        // secCount equals sections.length after parsing. Each section header matches the
        // constructor's edition 6 section reads, with the sample length written as its table index
        // (4096 becomes 3; lengths not in the table become 0).
        for (int sectionIndex = 0; sectionIndex < secCount; sectionIndex++) {
            SectionData sec = sections[sectionIndex];

            bs.Save(sec.sectionId, 33);
            bs.Save(sec.sectionName);
            bs.Save(sec.testMode);
            bs.Save(sec.xcHeight);
            bs.Save((int) sec.startDepth);
            bs.Save(sec.trl);
            bs.Save(sec.sampleRate);
            bs.Save(sec.getSampleLength());
            bs.Save(pulseStep);
            bs.Save(sec.moveDirect);
            bs.Save(sec.nodeCount);

            for (int nodeIndex = 0; nodeIndex < sec.nodeCount; nodeIndex++) {
                NodeData nd = sec.nodes[nodeIndex];
                // AmpdBToAmpPre overwrites this node's gain and amp before they are written, so
                // after export the node no longer holds its parsed gain. The gain flag byte is
                // then 0 only when gain is exactly 1.
                nd.AmpdBToAmpPre();
                bs.Save(nd.nodeId, 33);
                bs.Save(nd.sampleTime);
                bs.Save(nd.receiveHeight);
                bs.Save(nd.psd);
                bs.Save(nd.name, 8);
                bs.Save(nd.sampleRate);
                bs.Save(nd.getSampleLength());
                bs.Save(nd.delayTime);
                bs.Save(nd.trigMode);
                bs.Save(nd.triLevel);
                // emitVol, lowPass and highPass go back to the one-byte flags they were decoded
                // from: 500, 60000 and 10 map to 0, anything else to 1.
                bs.Save((byte) (nd.emitVol == 500 ? 0 : 1));
                bs.Save(nd.emitWidth);
                bs.Save((byte) (nd.gain == 1 ? 0 : 1));
                bs.Save((byte) nd.amp);
                bs.Save((byte) (nd.lowPass == 60000 ? 0 : 1));
                bs.Save((byte) (nd.highPass == 10 ? 0 : 1));
                bs.Save(nd.acc);
                bs.Save(nd.offset);
                // A holds the value computed on read, the decibel form for positive amplitudes,
                // and is written as it stands.
                bs.Save(nd.time);
                bs.Save(nd.A);
                bs.Save(nd.freq);
                bs.Save(nd.trl);
                bs.Save(nd.depth);
                // Edition 7 samples are divided by 64 and clamped to a signed byte to fit edition
                // 6's one-byte samples. Other editions already hold one-byte samples.
                bs.Save(getByteArrayByShortArray(nd.wave, edition == EDITION_SEVEN));
            }
        }

        return bs.ToBytes();
    }

    /**
     * 获取打桩时间
     */
    public String getPourTimeWithHHmmss() {
        // Uses the same parse-with-fallback as the constructor: full date-time first, then date
        // only, then formatted with DateToString. An exception from the fallback parse leaves this
        // method.
        Date date;
        try {
            date = BitConverter.StringToDate(this.pourTime);
        } catch (Exception e) {
            date = BitConverter.StringNoHourToDate(this.pourTime);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return BitConverter.DateToString(c.getTime());
    }

    /**
     * 获取声测管测试间距
     */
    public float getStepCM() {
        // pulseStep counts units of 1.25 cm and is taken from the first section, so 16 gives 20
        // cm. With no sections the result is 20.
        if (sections.length > 0 && sections[0] != null) {
            return sections[0].pulseStep * 1.25f;
        } else {
            return 20;
        }
    }

    /**
     * 获取声测管测试间距
     */
    public int getStepMM() {
        // The same step in millimetres, truncated: 16 × 1.25 × 10 = 200, while 13 gives 162.5,
        // truncated to 162.
        if (sections.length > 0 && sections[0] != null) {
            return (int) (sections[0].pulseStep * 1.25f * 10);
        } else {
            return 200;
        }
    }

    /**
     * 获取声测管测试间距，用逗号截断
     */
    public String getStepWithZjglsy() {
        //取sections的测试间距
        StringBuilder sb = new StringBuilder();
        // Joins each non-null section's step in millimetres with commas, e.g. "200,150". The comma
        // is added only once the builder already holds text, so null sections leave no empty
        // entries.
        for (SectionData curSection : sections) {
            if (curSection != null) {
                if (sb.toString().length() != 0) {
                    sb.append(",");
                }
                sb.append((int) (curSection.pulseStep * 1.25f * 10));
            }
        }
        return sb.toString();
    }

    /**
     * 获取剖面名称，用逗号截断
     */
    public String getSectionNamesWithZjglsy() {
        //取sections的剖面名称
        StringBuilder sb = new StringBuilder();
        // Joins the display names from getSectionName the same way, so a two-character name "12"
        // appears as "1-2".
        for (SectionData curSection : sections) {
            if (curSection != null) {
                if (sb.toString().length() != 0) {
                    sb.append(",");
                }
                sb.append(curSection.getSectionName());
            }
        }
        return sb.toString();
    }

    /**
     * 获取波速，用逗号截断
     */
    public String getAverageVelocityWithZjglsy() {
        //取sections的平均速度
        StringBuilder sb = new StringBuilder();
        // Each section's mean speed is truncated to an int; a section with no positive first-peak
        // time contributes 0.
        for (SectionData curSection : sections) {
            if (curSection != null) {
                if (sb.toString().length() != 0) {
                    sb.append(",");
                }
                sb.append((int) curSection.getSectionAverageV());
            }
        }
        return sb.toString();
    }

    /**
     * 获取波幅，用逗号截断
     */
    public String getAverageAWithZjglsy() {
        StringBuilder sb = new StringBuilder();
        // Each section's mean first-peak amplitude, in the form set on read, truncated to an int.
        for (SectionData curSection : sections) {
            if (curSection != null) {
                if (sb.toString().length() != 0) {
                    sb.append(",");
                }
                sb.append((int) curSection.getSectionAverageA());
            }
        }
        return sb.toString();
    }

    /**
     * 导出json
     */
    public String toRsFileShowJson() {
        // Builds a BaseData object and a SectionData array holding each section's nodes and full
        // waveform. A JSONException makes the method return null rather than a partial document.
        JSONObject jsonRoot = new JSONObject();
        try {
            //base
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MachineId", this.machineId);
            jsonObject.put("SerialNo", this.serialNo);
            jsonObject.put("PileNo", this.pileNo);
            jsonObject.put("TestTime", this.testTime);
            // Metres go back to millimetres here, so 25.0 gives 25000.0.
            jsonObject.put("PileLength", this.pileLength * 1000);
            // A round pile (type 0) shows "φ" and the width; other types show width × height. Both
            // are followed by the name from getPileTypeName.
            if (this.pileType == 0) {
                jsonObject.put("PileDiameter", "φ" + this.pileDiameterWidth + "--" + getPileTypeName(this.pileType));
            } else {
                jsonObject.put("PileDiameter", this.pileDiameterWidth + "×" + this.pileDiameterHeight + "--" + getPileTypeName(this.pileType));
            }
            jsonObject.put("ConcreteStrength", this.concreteStrength);
            jsonObject.put("TubeCount", this.tubeCount);
            jsonObject.put("SectionCount", this.secCount);
            // Step is the document pulseStep converted to centimetres and truncated: 12 × 1.25 =
            // 15.
            jsonObject.put("Step", (int) (this.pulseStep * 1.25));
            jsonObject.put("Angle", this.angle);
            jsonObject.put("GpsIsValid", this.gpsIsValid);
            jsonObject.put("GpsLongitude", this.gpsLongitude);
            jsonObject.put("GpsLatitude", this.gpsLatitude);
            jsonObject.put("ShangGangZheng", this.jobNumber);
            jsonRoot.put("BaseData", jsonObject);

            //sections
            JSONArray jsonSections = new JSONArray();
            //循环所有剖面
            for (int sectionIndex = 0; sectionIndex < this.secCount; sectionIndex++) {
                JSONObject jsonSection = new JSONObject();
                SectionData secData = this.sections[sectionIndex];
                jsonSection.put("SectionName", secData.getSectionName());
                jsonSection.put("TestMode", getTestMode(secData.testMode));
                jsonSection.put("TubeDistance", secData.trl);
                jsonSection.put("Step", (int) (secData.pulseStep * 1.25));
                // Every section gets the document-level sysZeroTime, not its own.
                jsonSection.put("ZeroTime", this.sysZeroTime);
                jsonSection.put("SampleInterval", secData.sampleRate);
                jsonSection.put("SampleLength", secData.sampleLength);
                jsonSection.put("XcHeight", secData.xcHeight);
                jsonSection.put("NodesCount", secData.nodeCount);
                //nodes
                JSONArray nodesArray = new JSONArray();
                //循环当前剖面的所有测点
                for (int nodeIndex = 0; nodeIndex < secData.nodeCount; nodeIndex++) {
                    JSONObject jsonNode = new JSONObject();
                    NodeData nodeData = secData.nodes[nodeIndex];
                    jsonNode.put("Depth", nodeData.depth);
                    jsonNode.put("EllipsisTime", nodeData.delayTime);
                    jsonNode.put("Gain", nodeData.gain);
                    jsonNode.put("Frequency", nodeData.freq);
                    jsonNode.put("FirstPeakValue", nodeData.A);
                    jsonNode.put("FirstPeakTime", nodeData.time);
                    //wave
                    JSONArray waveList = new JSONArray();
                    // Samples go in as they are held, so edition 7 values are not divided by 64
                    // here.
                    for (int i = 0; i < nodeData.wave.length; i++) {
                        waveList.put(nodeData.wave[i]);
                    }
                    jsonNode.put("Data", waveList);
                    nodesArray.put(jsonNode);
                }
                jsonSection.put("Nodes", nodesArray);
                jsonSections.put(jsonSection);
            }
            jsonRoot.put("SectionData", jsonSections);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonRoot.toString();
    }

    /**
     * 获取桩径信息
     */
    public String getPileDiameterInfo() {
        // Non-round piles give height × width; round piles give "φ" plus the height, so a round
        // 800 pile shows "φ800". The JSON PileDiameter puts width first.
        if (this.pileType != 0) {
            return this.pileDiameterHeight + "×" + this.pileDiameterWidth;
        } else {
            return "φ" + this.pileDiameterHeight;
        }
    }

    /**
     * 获取桩径信息，圆形桩不带φ
     */
    public String getShPileDiameterInfo() {
        // As getPileDiameterInfo, but a round pile gives just the number, e.g. "800".
        if (this.pileType != 0) {
            return this.pileDiameterHeight + "×" + this.pileDiameterWidth;
        } else {
            return "" + this.pileDiameterHeight;
        }
    }

    /**
     * 波形数组转字节数组，editionSeven时缩小64倍并截断到字节范围
     */
    private byte[] getByteArrayByShortArray(short[] waveArray, boolean editionSeven) {
        // The output has one byte per sample. With editionSeven each value is divided by 64
        // (integer division, toward zero) and clamped to -128..127: 9000 gives 140, clamped to
        // 127, and -100 gives -1. Otherwise each short is narrowed to its low byte, which leaves
        // values read from one-byte samples unchanged.
        byte[] bytes = new byte[waveArray.length];
        for (int i = 0; i < waveArray.length; i++) {
            if (editionSeven) {
                int wave = waveArray[i];
                wave /= 64;
                if (wave > 127) {
                    wave = 127;
                }
                if (wave < -128) {
                    wave = -128;
                }
                bytes[i] = (byte) wave;
            } else {
                bytes[i] = (byte) waveArray[i];
            }
        }
        return bytes;
    }

    /**
     * 获取增益标识
     */
    private byte getAmpByArray(int ratio) {
        // Returns the position of ratio in the gain table, so 100 gives 8. A ratio not in the
        // table gives 0, the same as a ratio of 1.
        short[] ampIndexArray = {1, 2, 4, 8, 10, 20, 40, 80, 100, 200, 400, 800, 1000, 2000, 4000, 8000};
        for (int i = 0; i < 16; i++) {
            if (ampIndexArray[i] == ratio) {
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * 声波增益多少倍
     */
    private float AmpdBToZoom(float AmpdB) {
        // Converts decibels to a linear factor, 10 to the power dB/20: 40 dB gives 100 and 0 dB
        // gives 1.
        return (float) Math.pow(10, AmpdB / 20.0);
    }

    /**
     * 校验个数，不能为负且不能超过剩余字节数
     */
    private int checkCount(int count, String label) {
        // Rejects a count that is negative or larger than the number of unread bytes, e.g. 5000
        // when 300 bytes remain. This keeps a bad count from sizing a huge array, though each item
        // takes more than one byte.
        if (count < 0 || count > mData.length - mIndex) {
            throw new IllegalArgumentException("声波：无法识别的文件（非法的" + label + "）," + label + "为" + count);
        }
        return count;
    }

    /**
     * 获取字节
     */
    private byte getByte(int mIndex) {
        // The parameter hides the cursor field. The byte is read at the passed offset while
        // this.mIndex advances by one, so the two stay in step only when callers pass mIndex. An
        // offset past the end is reported as NullPointerException, the type the constructor
        // declares.
        if (mData.length < mIndex + 1) {
            throw new NullPointerException("声波：数组下标越界,数组长度：" + mData.length + ",下标：" + (mIndex + 1));
        }
        this.mIndex++;
        return mData[mIndex];
    }

    /**
     * 获取字节数组
     */
    private byte[] getByteArray(int startIndex, int length) {
        // Advances the cursor by length whatever startIndex is, then copies; System.arraycopy
        // throws if the range runs past the array.
        mIndex += length;
        byte[] Bytes = new byte[length];
        System.arraycopy(mData, startIndex, Bytes, 0, length);
        return Bytes;
    }

    /**
     * 获取短整形（数组），每个值占1个字节
     */
    private short[] getShortArrayInByteBit(int startIndex, int length) {
        // Each signed byte is widened to a short with its sign, so the byte 0xF0 becomes -16. The
        // cursor moves one byte per sample.
        mIndex += length;
        short[] Shorts = new short[length];
        for (int i = 0; i < length; i++) {
            Shorts[i] = (short) mData[i + startIndex];
        }
        return Shorts;
    }

    /**
     * 获取字节数组，由短整形缩小64倍得到
     */
    private byte[] getByteArrayInShortBit(int startIndex, int length) {
        // Each short read is divided by 64 and clamped to -128..127, so 9000 becomes 127. Each
        // getShort call also advances the cursor by 2.
        byte[] Bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int wave = getShort(startIndex + i);
            wave /= 64;
            if (wave > 127) {
                wave = 127;
            }
            if (wave < -128) {
                wave = -128;
            }
            Bytes[i] = (byte) wave;
        }
        return Bytes;
    }

    /**
     * 获取短整形（数组）
     */
    private short[] getShortArray(int startIndex, int length) {
        // Reads length shorts two bytes apart. Each getShort call advances the cursor by 2, so it
        // ends 2 × length bytes further on.
        short[] Shorts = new short[length];
        for (int i = 0; i < length; i++) {
            Shorts[i] = getShort(startIndex + i * 2);
        }
        return Shorts;
    }

    /**
     * 获取定长字符串，遇到0截断
     */
    private String getString(int startIndex, int length) {
        Objects.requireNonNull(mData, "声波：文件数组为空");

        // When fewer than length bytes remain, the result is empty and the cursor is not advanced.
        if (mData.length < startIndex + length) {
            return "";
        }
        // The full fixed width is consumed even when a zero byte ends the text early, so a 33-byte
        // id holding "AB" and then zeros still moves the cursor 33 bytes.
        mIndex += length;
        byte[] s = new byte[length];
        System.arraycopy(mData, startIndex, s, 0, length);
        try {
            // The string is cut short at the first zero byte.
            for (int i = 0; i < length; i++) {
                if (s[i] == 0) {
                    byte[] os = new byte[i];
                    System.arraycopy(s, 0, os, 0, i);
                    return new String(os, CHAR_SET);
                }
            }
            return new String(s, CHAR_SET);
        } catch (UnsupportedEncodingException uee) {
            // If the gb2312 charset is not supported, the field reads as empty.
            return "";
        }
    }

    /**
     * 获取变长字符串，前4个字节为长度
     */
    private String getString(int startIndex) {
        // The 4-byte length is read at the cursor, which moves past it; the text then starts 4
        // bytes after startIndex, where the cursor now is when callers pass mIndex. A length of 0
        // or less gives an empty string and consumes only those 4 bytes.
        int length = getInt(mIndex);
        if (length <= 0) {
            return "";
        } else {
            return getString(startIndex + 4, length);
        }
    }

    /**
     * 获取32位整型
     */
    private int getInt(int startIndex) {
        // ByteBuffer.wrap with an offset and length throws IndexOutOfBoundsException when fewer
        // than 4 bytes remain, and the cursor advances only after a successful read. The long,
        // short, double and float readers below work the same way with their own widths.
        int result = ByteBuffer.wrap(mData, startIndex, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        mIndex += 4;
        return result;
    }

    /**
     * 获取64位长整型
     */
    private long getLong(int startIndex) {
        long result = ByteBuffer.wrap(mData, startIndex, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        mIndex += 8;
        return result;
    }

    /**
     * 获取16位短整型
     */
    private short getShort(int startIndex) {
        short result = ByteBuffer.wrap(mData, startIndex, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        mIndex += 2;
        return result;
    }

    /**
     * 获取64位双浮点
     */
    private double getDouble(int startIndex) {
        double result = ByteBuffer.wrap(mData, startIndex, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        mIndex += 8;
        return result;
    }

    /**
     * 获取32位浮点（实数）
     */
    private float getFloat(int startIndex) {
        float result = ByteBuffer.wrap(mData, startIndex, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        mIndex += 4;
        return result;
    }

    /**
     * 获取采样间隔
     */
    public float getSampleInterval() {
        // Sample interval, low-pass value and sample length all come from the first section, with
        // 1, 0 and 512 when there is none.
        if (secCount == 0) {
            return 1;
        } else {
            SectionData secData = sections[0];
            if (secData != null) {
                return secData.sampleRate;
            } else {
                return 1;
            }
        }
    }

    /**
     * 获取低通
     */
    public int getLowFilter() {
        // The value is the first node's low-pass of the first section, via SectionData.getLowPass.
        if (secCount == 0) {
            return 0;
        } else {
            SectionData secData = sections[0];
            if (secData != null) {
                return secData.getLowPass();
            } else {
                return 0;
            }
        }
    }

    /**
     * 获取采样长度
     */
    public int getSampleLength() {
        if (secCount == 0) {
            return 512;
        } else {
            SectionData secData = sections[0];
            if (secData != null) {
                return secData.sampleLength;
            } else {
                return 512;
            }
        }
    }

    /**
     * 获取测试点个数
     */
    public int getNodesCount() {
        // Counts only the first section's nodes, not a total across sections. This checks
        // sections.length where the getters above check secCount; the two are equal after parsing.
        if (sections.length == 0) {
            return 0;
        } else {
            SectionData secData = sections[0];
            if (secData != null) {
                return secData.nodeCount;
            } else {
                return 0;
            }
        }
    }

    /**
     * 桩身类型
     */
    private String getPileTypeName(int pileType) {
        // Codes outside 0 to 5 give the unknown label.
        switch (pileType) {
            case 0:
                return "圆形桩";
            case 1:
                return "正方形";
            case 2:
                return "长方形";
            case 3:
                return "直槽段";
            case 4:
                return "转角槽段";
            case 5:
                return "复测3";
            default:
                return "未知";
        }
    }

    /**
     * 测试方式
     */
    private String getTestMode(byte testMode) {
        // Codes outside 0 to 5 give the unknown label.
        switch (testMode) {
            case 0:
                return "水平同步";
            case 1:
                return "斜同步";
            case 2:
                return "扇形";
            case 3:
                return "复测1";
            case 4:
                return "复测2";
            case 5:
                return "复测3";
            default:
                return "未知";
        }
    }


    /**
     * 测点
     */
    public class NodeData {
        //随机数
        public String nodeId;
        //测试时间
        public String sampleTime;
        // 测点标高
        public float receiveHeight;
        //深度和传递时间的均方差
        public float psd;
        //名称
        public String name;
        //采样率
        public float sampleRate;
        //采样长度
        public short sampleLength;
        //延迟时间
        public float delayTime;
        //触发方式
        public byte trigMode;
        //触发电平
        public byte triLevel;
        //发射电压
        public short emitVol;
        //发射脉宽
        public byte emitWidth;
        //增益
        public float gain;
        // 增益中的区间
        public short amp;
        //低通
        public int lowPass;
        //高通
        public int highPass;
        //补偿系数
        public byte acc;
        //偏移
        public byte offset;
        //第一峰值时间
        public float time;
        //第一峰值幅值
        public float A;
        //第一峰值频率
        public float freq;
        //声测管间距
        public int trl;
        //测点深度
        public int depth;
        //首波峰所在的采样点位置
        public float firstPeakPos;
        //波速
        public float V;
        //测试波形
        public short[] wave;

        /**
         * 将接收到的幅值dB ===>>> 发送幅值预设
         */
        public void AmpdBToAmpPre() {
            // gain is taken as decibels, converted to a linear factor and banded. Up to 0.05 sets
            // gain 1 and amp 0; below 1 sets both to 0; from 1 up to 10000 gain becomes 0 and amp
            // is the factor divided by 2, 20, 200 or 2000 for its decade, truncated. 15 dB gives
            // about 5.62, so amp 2. Factors of 10000 or more leave gain and amp as they were,
            // apart from the clamp below.
            float ampTmp = AmpdBToZoom(gain);
            if (ampTmp <= 0.05) {
                gain = 1f;
                amp = 0;
            } else if (ampTmp < 1) {
                gain = 0f;
                amp = 0;
            } else if (ampTmp < 10) {
                gain = 0f;
                amp = (short) (ampTmp / 2);
            } else if (ampTmp < 100) {
                gain = 0f;
                amp = (short) (ampTmp / 20);
            } else if (ampTmp < 1000) {
                gain = 0f;
                amp = (short) (ampTmp / 200);
            } else if (ampTmp < 10000) {
                gain = 0f;
                amp = (short) (ampTmp / 2000);
            }
            // amp is kept within 0..15, the index range of the gain table.
            if (amp < 0) {
                amp = 0;
            } else if (amp > 15) {
                amp = 15;
            }
        }

        /**
         * 采样长度标识
         */
        public byte getSampleLength() {
            // Returns the table index of this node's length, so 2048 gives 2. A length not in the
            // table gives 0, which reads back as 512.
            for (int i = 0; i < sampleLengthArray.length; i++) {
                if (sampleLength == sampleLengthArray[i]) {
                    return (byte) i;
                }
            }
            return 0;
        }

        public byte[] toBytes() {
            // Takes the first 4 bytes of BitConverter.GetBytes for depth, delay, gain, first-peak
            // time, amplitude and frequency, at offsets 0 to 20. One byte per sample follows from
            // offset 24, so a 512-sample node gives 536 bytes. Edition 7 samples are divided by 64
            // and clamped first.
            byte[] bs = getByteArrayByShortArray(this.wave, edition == SbeDoc.EDITION_SEVEN);

            byte[] result = new byte[6 * 4 + bs.length];

            System.arraycopy(BitConverter.GetBytes(this.depth), 0, result, 0, 4);
            System.arraycopy(BitConverter.GetBytes(this.delayTime), 0, result, 4, 4);
            System.arraycopy(BitConverter.GetBytes(this.gain), 0, result, 8, 4);
            System.arraycopy(BitConverter.GetBytes(this.time), 0, result, 12, 4);
            System.arraycopy(BitConverter.GetBytes(this.A), 0, result, 16, 4);
            System.arraycopy(BitConverter.GetBytes(this.freq), 0, result, 20, 4);

            System.arraycopy(bs, 0, result, 24, bs.length);

            return result;
        }

        public String toWaveString() {
            StringBuilder builder = new StringBuilder();
            // Joins the first sampleLength samples with commas, so wave must hold at least that
            // many; the constructor reads exactly sampleLength samples.
            for (int i = 0; i < sampleLength; i++) {
                if (i != 0) {
                    builder.append(",");
                }
                builder.append(wave[i]);
            }
            return builder.toString();
        }
    }

    /**
     * 剖面
     */
    public class SectionData {
        //剖面id
        public String sectionId;
        //剖面名称
        public String sectionName;
        //测试方式(0：水平同步；1：斜同步；2：扇形；3：复测1；4：复测2；5：复测3)
        public byte testMode;
        //判号 mm
        public int xcHeight;
        //起桩深度 mm
        public long startDepth;
        //收发距mm
        public short trl;
        //采样间隔
        public float sampleRate;
        //系统延时
        public float sysZeroTime;
        //采样长度
        public short sampleLength;
        //步距，单位为1.25cm
        public byte pulseStep;
        //测试方向
        public byte moveDirect;
        //节点数
        public int nodeCount;
        //节点集合
        public NodeData[] nodes;
        //当前剖面的最大波值
        public float maxValue = Float.MIN_VALUE;

        /**
         * 获取剖面名称
         */
        public String getSectionName() {
            // Names shorter than 2 characters become "0-0" and exactly 2 characters are split with
            // a dash ("AB" becomes "A-B"). Longer names are returned unchanged, and a null name
            // throws.
            if (sectionName.length() < 2) {
                return ("0-0");
            } else if (sectionName.length() == 2) {
                return (sectionName.substring(0, 1) + "-" + sectionName.substring(1, 2));
            }
            return sectionName;
        }

        /**
         * 采样长度标识
         */
        public byte getSampleLength() {
            // The same table lookup as NodeData.getSampleLength, applied to the section's length.
            for (int i = 0; i < sampleLengthArray.length; i++) {
                if (sampleLength == sampleLengthArray[i]) {
                    return (byte) i;
                }
            }
            return 0;
        }

        /**
         * 获取增益
         */
        public float getSampleGain() {
            // Gain, delay, high-pass and low-pass of a section are those of its first node, with
            // fixed fallbacks when it has no nodes.
            if (nodes.length > 0) {
                return nodes[0].gain;
            } else {
                return 1;
            }
        }

        /**
         * 获取延时
         */
        public float getSampleDelay() {
            if (nodes.length > 0) {
                return nodes[0].delayTime;
            } else {
                return 0;
            }
        }

        /**
         * 获取高通
         */
        public int getHighPass() {
            if (nodes.length > 0) {
                return nodes[0].highPass;
            } else {
                return 0;
            }
        }

        /**
         * 获取低通
         */
        public int getLowPass() {
            if (nodes.length > 0) {
                return nodes[0].lowPass;
            } else {
                return 0;
            }
        }

        /**
         * 获取首波波速
         */
        public int getFirstVel() {
            if (nodes.length > 0) {
                if (nodes[0].time > 0) {
                    // Unlike getSectionAverageV there is no factor of 1000, so trl 800 and time
                    // 200 give 4.
                    return (int) (nodes[0].trl / nodes[0].time);
                }
            }
            return 0;
        }

        /**
         * 获取首波波幅
         */
        public int getFirstAmp() {
            if (nodes.length > 0) {
                return (int) (nodes[0].A);
            }
            return 0;
        }

        /**
         * 获取首波频率
         */
        public int getFirstFre() {
            if (nodes.length > 0) {
                return (int) (nodes[0].freq);
            }
            return 0;
        }

        /**
         * 获取剖面平均波速
         */
        public float getSectionAverageV() {
            // Averages trl / time over nodes with a positive first-peak time, then multiplies by
            // 1000. Nodes 800/200 and 800/250 give (4 + 3.2) / 2 × 1000 = 3600; with no usable
            // node the result is 0.
            float total = 0;
            int count = 0;
            for (NodeData curNode : nodes) {
                if (curNode.time <= 0) {
                    continue;
                }
                total += (curNode.trl / curNode.time);
                count += 1;
            }
            if (count > 0) {
                total /= count;
            }
            return total * 1000;
        }

        /**
         * 获取剖面最小波速
         */
        public float getSectionMinV() {
            // Nodes with a non-positive time are skipped. If none remains, Float.MAX_VALUE times
            // 1000 overflows to positive infinity.
            float minTmp = Float.MAX_VALUE;
            for (NodeData curNode : nodes) {
                if (curNode.time <= 0) {
                    continue;
                }
                float total = (curNode.trl / curNode.time);
                if (minTmp > total) {
                    minTmp = total;
                }
            }
            return minTmp * 1000;
        }

        /**
         * 获取剖面平均波幅
         */
        public float getSectionAverageA() {
            // Every node counts, including those whose non-positive amplitude was only scaled down
            // on read rather than turned into decibels; an empty section gives 0.
            float total = 0;
            int count = 0;
            for (NodeData curNode : nodes) {
                total += curNode.A;
                count += 1;
            }
            if (count > 0) {
                total /= count;
            }
            return total;
        }

        /**
         * 获取剖面最小波幅
         */
        public float getSectionMinA() {
            // Smallest absolute amplitude; with no nodes, Float.MAX_VALUE is returned.
            float min = Float.MAX_VALUE;
            for (NodeData curNode : nodes) {
                if (min > Math.abs(curNode.A)) {
                    min = Math.abs(curNode.A);
                }
            }
            return min;
        }

        public byte[] toBytes() throws IOException {
            // For each node in order, writes the same six GetBytes values and one-byte samples as
            // NodeData.toBytes, with the same edition 7 scaling, all into one array.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            for (int i = 0; i < nodeCount; i++) {
                NodeData node = nodes[i];

                os.write(BitConverter.GetBytes(node.depth));
                os.write(BitConverter.GetBytes(node.delayTime));
                os.write(BitConverter.GetBytes(node.gain));
                os.write(BitConverter.GetBytes(node.time));
                os.write(BitConverter.GetBytes(node.A));
                os.write(BitConverter.GetBytes(node.freq));
                os.write(edition == SbeDoc.EDITION_SEVEN ? getByteArrayByShortArray(node.wave, true) : getByteArrayByShortArray(node.wave, false));
            }
            return os.toByteArray();
        }

        public JSONArray toJsonArray() throws JSONException {
            // One JSON object per node, with the summary values and the waveform as byte-range
            // integers scaled the same way for edition 7.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < nodeCount; i++) {
                NodeData node = nodes[i];
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("depth", node.depth);
                jsonObject.put("delay", node.delayTime);
                jsonObject.put("gain", node.gain);
                jsonObject.put("time", node.time);
                jsonObject.put("A", node.A);
                jsonObject.put("frequency", node.freq);
                jsonObject.put("wave", edition == SbeDoc.EDITION_SEVEN ? getJsonArrayByShortArray(node.wave, true) : getJsonArrayByShortArray(node.wave, false));
                jsonArray.put(jsonObject);
            }
            return jsonArray;
        }

        /**
         * Mirrors getByteArrayByShortArray but puts each byte value into a JSON array, so every
         * entry lies within -128..127.
         */
        private JSONArray getJsonArrayByShortArray(short[] waveArray, boolean editionSeven) {
            JSONArray jsonArray = new JSONArray();
            for (short w : waveArray) {
                if (editionSeven) {
                    int wave = w;
                    wave /= 64;
                    if (wave > 127) {
                        wave = 127;
                    }
                    if (wave < -128) {
                        wave = -128;
                    }
                    jsonArray.put((byte) wave);
                } else {
                    jsonArray.put((byte) w);
                }
            }
            return jsonArray;
        }
    }

    public static class VAX0 {
        public float ave = 0;
        public float s = 0;
        public float x0 = 0;
        public float min = 0;
    }
}
