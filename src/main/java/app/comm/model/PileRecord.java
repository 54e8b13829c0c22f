/*
 * Parses a pile dynamic-test recording held in a byte array into pile-level fields and an array of
 * Channel objects, then offers signal conditioning and JSON export. The constructor picks a parser
 * from the first 16 bytes: GB2312 text containing KS, WP or HPI goes to the fixed-offset parser,
 * otherwise a BlockReader probes for a tagged-block file whose level-1 item text is PITE. Both
 * parsers fill each channel's rawData and a float samples array with values in a 16-bit range.
 * normalizeChannels then rewrites samples in place (mean removal, scaling, optional integration,
 * low-pass filtering, sign flip), and toJson and toJsonString serialise whatever samples hold when
 * they are called. The channel-0 getters fall back to fixed defaults when no channel is present.
 */
package app.comm.model;

import app.comm.protocol.ByteUtil;
import app.comm.protocol.Machine;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSS 动测文件解析
 *
 * 1.支持WP/WP2/KS/HPI格式的SSS动测文件以及PTE格式文件的分析
 * 2.支持直接以string类型的toJson方法，生产Json字符串格式
 */

public class PileRecord {
    /*-----------------------------SSS文件的Json解析类定义----------------------------*/

    public static class Channel {
        // 通道信息
        public float sampleInterval;         //采样间隔，单位：微秒
        /**
         * Sample count: RS files store 2 bytes here, PTE stores an int that is cast to short; it
         * sizes rawData (2 or 4 bytes per sample) and samples.
         */
        public int sampleLength;            //采样长度
        /**
         * Divisor in the normalizeChannels scale; toJsonString rounds it to the nearest integer.
         */
        public float sampleGain;             //采样增益
        public short channelFlags;         //通道标志
        /**
         * Only 0 selects force scaling and integration in normalizeChannels; every non-zero value
         * gets the velocity-style scale and no integration.
         */
        public short signalType;             //信号类型 0-力 1-速度
        /**
         * RS files hold the raw float; PTE files store 1000 divided by the block value.
         */
        public float sensitivity;          //传感器灵敏度
        public String sampleTime;           //采样时间
        /**
         * The 10000 default survives only for PTE channels without a usable level-4 tag-9 block,
         * because the RS parser always overwrites it; values of 0 or below skip low-pass
         * filtering.
         */
        public short filterFrequency = 10000;      //ks 低通滤波
        /**
         * 28 bytes copied from offsets +36..+63 of an RS channel block; stays null for PTE
         * channels.
         */
        public byte[] header; // 通道头部保留字节

        /**
         * Parsers fill this, and normalizeChannels replaces it with a rescaled copy, so its
         * contents depend on whether that method has run.
         */
        public float[] samples;             //转换后的单位采样数据
        /**
         * RS: the stored sample bytes, 2 or 4 per sample, whose length also sets the stride to the
         * next channel; PTE: 2-byte values produced by readScaledShorts.
         */
        public byte[] rawData;              //原始的采样数据
    }

    public final String TAG = "SssDoc";

    /**
     * RS files read this at offset 345; PTE files count the channels closed by level-3 tag-1
     * blocks. getFilterFrequency and getSampleIntervalOrZero test this count, not channels.length.
     */
    public short channelCount;              // 通道数
    /**
     * For PTE files this may be replaced by a second time found 4 bytes further on (see
     * hasExtraHeader).
     */
    public String createTime = null;               // 创建时间 xxxx/xx/xx xx:xx:xx
    public String fileName = "";                 // 文件名 xxxx.sss

    public float pileVelocity = 0;               // 桩的弹性波速
    public float lengthUnderSensor = 0;        // 传感器以下的桩身长度
    public float pileLength = 0;                // 桩身长度
    /**
     * RS: "Φ" plus width, or width×height; PTE: "Φ" plus the equivalent round diameter from the
     * section area, or empty.
     */
    public String pileDiameter = null;               // 桩径
    public String pileNo = null;                     // 桩编号
    public String machineId = null;              // 主机编号
    /**
     * Raw byte from offset 192 in RS files; toJson turns it into a boolean by comparing with 1.
     */
    public byte gpsValid = 0;                      // GPS是否有效
    public double gpsLongitude = 0;                // GPS 经度
    public double gpsLatitude = 0;                 // GPS 纬度

    /**
     * Null until a parser finishes; afterwards its length equals channelCount.
     */
    public Channel channels[];                     // 通道数据

    /**
     * Only 0 gives the round "Φ" form in parseRsFile; any other value gives width×height.
     */
    public short diameterMode = 1;              // 直径模式, 0=圆直径模式, 1=方直径模式
    public int diameterWidth = 0;               // 长
    public int diameterHeight = 0;              // 宽
    public String concreteStrength = null;           // 混凝土强度
    public String steelCageInfo = null;              // 上岗证
    public String serialNo = null;                 // 序号
    /**
     * PTE parsing assigns the same level-2 text to both projectName and serialNo.
     */
    public String projectName = null;              // 工程名称

    /**
     * The same array the constructor received, not a copy; PTE parsing can rewrite 16 bytes in it,
     * so the caller's array changes too.
     */
    public byte[] rawData = null;                 // 原始数据

    /*------------------------------传感器和机具信息-------------------------------*/
    public int highStrainFlag = 0;                // 动测文件的采样类型：是否为高应变文件
    // 高应变参数
    public float hammerWeight = 0;              // 锤重
    /**
     * These high-strain values stay 0 for RS files unless highStrainFlag is 1; PTE level-4 blocks
     * fill hammerWeight, sectionArea, bottomArea and density, each only while the field is still
     * below 0.01.
     */
    public float hammerDropHeight = 0;          // 落锤高度
    public float sectionArea = 0;               // 桩身截面积
    public float bottomArea = 0;                // 桩底面积
    public float density = 0;                   // 密度
    public float sectionCircum = 0;             // 截面周长
    public float jc = 0;                        // Jc
    public float depthIn = 0;                   // 入土深度
    public float vs = 0;                        // Vs
    public short sensorType = 0;

    /*-----------------------------------------------------------------------*/
    public int filterType = 0;                      // 信号类型标志：1-速度，其余为0
    public int filterApplied = 0;                   // 非0时不做积分
    /**
     * The RS parser sets this from the header text and PTE parsing sets PIT; it decides 2- or
     * 4-byte samples and the WP-specific scale factors in normalizeChannels.
     */
    public Machine.Variant fileFormat = Machine.Variant.WP;   // 文件类型
    public boolean isPteFormat = false;           //是否是PTE格式
    /**
     * Set when a PTE level-2 time starts with a two-digit number below 19.
     */
    public boolean hasExtraHeader = false;        //是否包含额外开头

    public final int DIAMETER_ROUND = 0;
    public final int DIAMETER_RECT = 1;
    public final int GPS_INVALID = 0;
    public final int GPS_VALID = 1;
    public final int SIGNAL_FORCE = 0;
    public final int SIGNAL_VELOCITY = 1;
    public final int LOW_STRAIN = 0;
    public final int HIGH_STRAIN = 1;

    /**
     * fileName and rawData are assigned before the null check. A throwaway BlockReader does the
     * PTE probe, and parsePteFile builds a fresh one because isValidHeader has already moved this
     * one's position. PTE failures surface as IllegalArgumentException; an unrecognised header
     * also throws IllegalArgumentException with its first 8 characters in the message.
     */
    public PileRecord(byte[] byteData, String filename) throws Exception {
        fileName = filename;
        rawData = byteData;

        if (byteData == null) {
            Log.e("SssDoc", "传入构造函数中的byte[] data为空");
            throw new NullPointerException();
        }

        String fileHead = (ByteUtil.readGb2312String(rawData, 0, 16));
        Log.i("#####动测文件fileFlag:" + fileHead, "--文件名称:" + filename);

        // indexOf > 0 requires the marker to follow at least one leading character of the 16-byte
        // header text.
        if (fileHead.indexOf("KS") > 0 || fileHead.indexOf("WP") > 0 || fileHead.indexOf("HPI") > 0 || fileHead.indexOf("WP2") > 0) {
            parseRsFile(rawData);
        } else {
            BlockReader reader = new BlockReader(rawData);
            if (reader.isValidHeader()) {
                try {
                    isPteFormat = true;
                    parsePteFile(rawData);
                } catch (Exception e) {
                    Log.e("SssDoc", "解析 PTE 文件出现异常");
                    throw new IllegalArgumentException("解析 PTE 文件出现异常");
                }
            } else {
                Log.e("SssDoc", "无法识别接收到的动测文件格式");
                throw new IllegalArgumentException("标准开头为：RS-V2.00(KS)/RS-V2.00(WP)/RS-V2.01(WP)，本文件开头为：" + fileHead.substring(0, 8));
            }
        }
    }

    /**
     * Returns channel 0's filterFrequency unfiltered, including 0 or negative values, and 20000
     * when channelCount is 0 or channel 0 is null; getValidFilterFrequency applies a range check
     * instead.
     */
    public short getFilterFrequency() {
        if (channelCount == 0) {
            return 20000;
        }

        Channel channel0 = channels[0];
        if (channel0 == null) {
            return 20000;
        } else {
            return channel0.filterFrequency;
        }
    }

    /**
     * 对KS主机的文件，将去掉扩展名的文件名写入数据的桩号区域(偏移148，16字节)
     */
    public boolean setPileNoFromFileName(byte[] data, String fileName) {
        // machineId must already be set by a parser, so call this after construction; only IDs
        // starting with KS in any case qualify. The name without .SSS/.sss is GB2312-encoded and
        // copied into a zero-filled 16-byte field at data[148..163], the area parseRsFile reads
        // pileNo from, with longer names cut at 16 bytes. Example: "A12.sss" gives 3 name bytes
        // then 13 zeros. Returns false when the stripped name is empty or cannot be encoded.
        if (!machineId.toUpperCase().startsWith("KS")) {
            return false;
        }

        byte[] nameBytes = new byte[0];
        String name = fileName.replace(".SSS", "").replace(".sss", "");
        try {
            nameBytes = name.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (nameBytes.length == 0) {
            return false;
        }

        byte[] pileNoBytes = new byte[16];
        System.arraycopy(nameBytes, 0, pileNoBytes, 0, Math.min(nameBytes.length, pileNoBytes.length));
        System.arraycopy(pileNoBytes, 0, data, 148, 16);
        return true;
    }

    /**
     * 文件转换为JSON
     */
    public String toJsonString() {
        // Builds one object per channel, each repeating the same pile-level prefix, joins them
        // with commas inside brackets and wraps the whole in single quotes. String fields are
        // placed between quotes as they are, so a null field becomes the text null in quotes.
        // IsHighStrainTest is written as true/false here but as the int flag in toJson.
        boolean isHighStrainTest = (highStrainFlag == 1);
        StringBuilder sb = new StringBuilder();

        // The prefix ends with a comma so channelToJson can append the channel fields straight
        // after it.
        String pitInfo = "\"BasicInfoId\":1,\"Id\":1,";
        pitInfo += "\"MachineId\":\"" + machineId + "\",";
        pitInfo += "\"SerialNo\":\"" + serialNo + "\",";
        pitInfo += "\"PileNo\":\"" + pileNo + "\",";
        pitInfo += "\"CreateTime\":\"" + createTime + "\",";
        pitInfo += "\"CreaterName\":\"exampleco\",";
        pitInfo += "\"PileLength\":" + pileLength + ",";
        pitInfo += "\"PileDiameter\":\"" + pileDiameter + "\",";
        pitInfo += "\"GpsIsValid\":" + ((int) gpsValid) + ",";
        pitInfo += "\"GpsLongitude\":" + gpsLongitude + ",";
        pitInfo += "\"GpsLatitude\":" + gpsLatitude + ",";
        pitInfo += "\"ConcreteStrength\":\"" + concreteStrength + "\",";
        pitInfo += "\"ShangGangZheng\":\"" + steelCageInfo + "\",";
        pitInfo += "\"PileVelocity\":" + pileVelocity + ",";
        pitInfo += "\"IsHighStrainTest\":" + isHighStrainTest + ",";
        pitInfo += "\"LengthUnderSensor\":" + lengthUnderSensor + ",";
        pitInfo += "\"HammerWeight\":" + hammerWeight + ",";
        pitInfo += "\"HammerDropHeight\":" + hammerDropHeight + ",";
        pitInfo += "\"SectionArea\":" + sectionArea + ",";
        pitInfo += "\"BottomArea\":" + bottomArea + ",";
        pitInfo += "\"Density\":" + density + ",";
        pitInfo += "\"SectionCircum\":" + sectionCircum + ",";
        pitInfo += "\"Jc\":" + jc + ",";
        pitInfo += "\"DepthIn\":" + depthIn + ",";
        pitInfo += "\"Vs\":" + vs + ",";

        // Iterates channelCount entries, so channels must be non-null whenever the count is
        // positive.
        int count = channelCount;
        sb.append("'");
        sb.append("[");
        for (int i = 0; i < count; i++) {
            sb.append(channelToJson(pitInfo, channels[i]));
            if (i < count - 1) {
                sb.append(",");
            }
        }

        sb.append("]");
        sb.append("'");
        return sb.toString();
    }

    /**
     * 文件转换为JSON
     */
    public String toJson() {

        // Uses org.json to build {"BaseData":{...},"Channels":[...]}. LowFilter is channel 0's
        // filterFrequency, or 0 with no channels. Each sample is truncated to short, so normalised
        // values between -1 and 1 become 0. Needs channels non-null and every channel with
        // samples; a JSONException returns null instead of a partial string.
        JSONObject pitInfo = new JSONObject();
        JSONObject BaseData = new JSONObject();

        float LowFilter = channels.length > 0 ? channels[0].filterFrequency : 0;

        try {
            BaseData.put("MachineId", machineId);
            BaseData.put("SerialNo", serialNo);
            BaseData.put("PileNo", pileNo);
            BaseData.put("PileDiameter", pileDiameter);
            BaseData.put("GpsIsValid", gpsValid == 1);
            BaseData.put("GpsLongitude", gpsLongitude);
            BaseData.put("GpsLatitude", gpsLatitude);
            BaseData.put("ConcreteStrength", concreteStrength);
            BaseData.put("ShangGangZheng", steelCageInfo);
            BaseData.put("TestTime", createTime);
            BaseData.put("PileLength", pileLength);

            BaseData.put("PileVelocity", pileVelocity);
            BaseData.put("HammerWeight", hammerWeight);
            BaseData.put("SectionArea", sectionArea);
            BaseData.put("Density", density);
            BaseData.put("IsHighStrainTest", highStrainFlag);

            BaseData.put("LengthUnderSensor", lengthUnderSensor);
            BaseData.put("HammerDropHeight", hammerDropHeight);
            BaseData.put("BottomArea", bottomArea);
            BaseData.put("SectionCircum", sectionCircum);
            BaseData.put("LowFilter", LowFilter);
            BaseData.put("DepthIn", depthIn);
            BaseData.put("Jc", jc);
            BaseData.put("Vs", vs);

            pitInfo.put("BaseData", BaseData);

            JSONArray Channels = new JSONArray();
            int count = channels.length;

            for (int i = 0; i < count; i++) {
                Channel channel = channels[i];
                JSONObject cannObject = new JSONObject();
                cannObject.put("Index", i);
                cannObject.put("SampleInterval", channel.sampleInterval);
                cannObject.put("SampleGain", channel.sampleGain);
                cannObject.put("SampleLength", channel.sampleLength);
                cannObject.put("SampleTime", channel.sampleTime);
                cannObject.put("FilterFrequency", channel.filterFrequency);
                cannObject.put("SensorSensitive", channel.sensitivity);
                cannObject.put("SignalType", channel.signalType);

                JSONArray channelData = new JSONArray();

                for (int k = 0; k < channel.samples.length; k++) {
                    channelData.put((short) channel.samples[k]);
                }

                cannObject.put("ChannelData", channelData);

                Channels.put(cannObject);
            }

            pitInfo.put("Channels", Channels);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return pitInfo.toString();
    }

    /**
     * A null channel yields an empty string. SampleGain is rounded half-up by adding 0.5 before
     * the int cast (2.6 → 3); sensitivity, filter frequency and sample time are written as quoted
     * strings; samples are truncated toward zero by the short cast (12.9 → 12, -12.9 → -12).
     */
    private String channelToJson(String pitInfo, Channel channel) {
        if (channel == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(pitInfo);

        sb.append("\"SignalType\":" + channel.signalType + ",");
        sb.append("\"SampleInterval\":" + channel.sampleInterval + ",");
        sb.append("\"SampleGain\":" + (int) (channel.sampleGain + 0.5F) + ",");
        sb.append("\"SampleLength\":" + channel.sampleLength + ",");
        sb.append("\"SensorSensitive\":" + "\"" + channel.sensitivity + "\",");
        sb.append("\"FilterFrequency\":" + "\"" + channel.filterFrequency + "\",");
        sb.append("\"SampleTime\":" + "\"" + channel.sampleTime + "\",");
        sb.append("\"ChannelData\":");
        sb.append("[");

        if (channel.samples != null) {
            for (int i = 0, count = channel.samples.length; i < count; i++) {
                if (i < count - 1) {
                    sb.append((short) channel.samples[i] + ",");
                } else {
                    sb.append((short) channel.samples[i]);
                }
            }
        }
        sb.append("]");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Reads the fixed-offset layout: header text selects the variant (KS tested first, then WP2,
     * then HPI, else WP), pile fields sit at fixed offsets up to 449, and channel blocks start at
     * 720. Each block is a 64-byte header followed by sampleLength samples of 2 bytes (WP, KS) or
     * 4 bytes (WP2, HPI), and blocks must follow each other with no gap because position moves by
     * exactly header plus sample bytes.
     */
    private void parseRsFile(byte[] filedata) {
        String fileFlag = ByteUtil.readGb2312String(filedata, 0, 16);

        if (fileFlag.indexOf("KS") > 0) {
            fileFormat = Machine.Variant.KS;
        } else if (fileFlag.indexOf("WP2") > 0) {
            fileFormat = Machine.Variant.WP2;
        } else if (fileFlag.indexOf("HPI") > 0) {
            fileFormat = Machine.Variant.HPI;
        } else {
            fileFormat = Machine.Variant.WP;
        }

        // The int at offset 16 must be at least 2 to mark a high-strain file: 1 gives 0, while 2
        // or 3 give 1.
        highStrainFlag = (ByteUtil.readInt(filedata, 16) >= 2) ? 1 : 0; // offset 16
        projectName = ByteUtil.readGb2312String(filedata, 20, 32).trim(); // offset 20
        serialNo = ByteUtil.readGb2312String(filedata, 52, 32).trim(); // offset 52
        // Unlike projectName and serialNo, pileNo is not trimmed.
        pileNo = ByteUtil.readGb2312String(filedata, 148, 16); // offset 148

        short concrete = ByteUtil.readShort(filedata, 164); // offset 164
        // Value 7 maps to "C7.5"; any other value v becomes "C" + v, e.g. 30 → "C30".
        concreteStrength = (concrete == 7) ? "C7.5" : "C" + concrete;
        diameterMode = ByteUtil.readShort(filedata, 166); // offset 166
        diameterWidth = ByteUtil.readInt(filedata, 168); // offset 168
        diameterHeight = ByteUtil.readInt(filedata, 172); // offset 172
        // Example: mode 0 with width 800 gives "Φ800"; mode 1 with 600 and 400 gives "600×400".
        pileDiameter = (diameterMode == 0) ? ("Φ" + diameterWidth) : (diameterWidth + "×" + diameterHeight);

        createTime = ByteUtil.readTimestamp(filedata, 176); // offset 176
        gpsValid = filedata[192]; // offset 192
        gpsLongitude = ByteUtil.readDouble(filedata, 193); // offset 193
        gpsLatitude = ByteUtil.readDouble(filedata, 201); // offset 201
        machineId = ByteUtil.readGb2312String(filedata, 209, 16); // offset 209
        steelCageInfo = ByteUtil.readGb2312String(filedata, 241, 32); // offset 241

        // Pile parameters start at offset 337 for non-high strain tests
        pileLength = ByteUtil.readFloat(filedata, 337); // offset 337
        // Offsets 337/341 are read for every file; for high-strain files the block below replaces
        // pileLength and pileVelocity with the values at 401/405.
        pileVelocity = ByteUtil.readFloat(filedata, 341); // offset 341
        // A negative count makes the array allocation below throw NegativeArraySizeException.
        channelCount = ByteUtil.readShort(filedata, 345); // offset 345

        int position = 720;

        /**
         * high strain test parameters
         */
        if (highStrainFlag == 1) {
            pileLength = ByteUtil.readFloat(filedata, 401); // offset 401
            pileVelocity = ByteUtil.readFloat(filedata, 405); // offset 405
            lengthUnderSensor = ByteUtil.readFloat(filedata, 409); // offset 409
            hammerWeight = ByteUtil.readFloat(filedata, 413); // offset 413
            hammerDropHeight = ByteUtil.readFloat(filedata, 417); // offset 417
            sectionArea = ByteUtil.readFloat(filedata, 421); // offset 421
            bottomArea = ByteUtil.readFloat(filedata, 425); // offset 425
            density = ByteUtil.readFloat(filedata, 429); // offset 429
            sectionCircum = ByteUtil.readFloat(filedata, 433); // offset 433
            jc = ByteUtil.readFloat(filedata, 437); // offset 437
            depthIn = ByteUtil.readFloat(filedata, 441); // offset 441
            vs = ByteUtil.readFloat(filedata, 445); // offset 445
            sensorType = ByteUtil.readShort(filedata, 449); // offset 449
        }

        /**
         * channel data, starting at offset 720
         */
        channels = new Channel[channelCount];

        // Channel header layout: +0 sensitivity, +4 interval, +8 two-byte length, +10 gain, +14
        // flags, +16 signal type, +18 filter, +20 16-byte sample time, +36..+63 kept in header.
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new Channel();
            channels[i].sensitivity = ByteUtil.readFloat(filedata, position);
            channels[i].sampleInterval = ByteUtil.readFloat(filedata, position + 4);
            channels[i].sampleLength = ByteUtil.readShort(filedata, position + 8);
            channels[i].sampleGain = ByteUtil.readFloat(filedata, position + 10);
            channels[i].channelFlags = ByteUtil.readShort(filedata, position + 14);
            channels[i].signalType = ByteUtil.readShort(filedata, position + 16);
            channels[i].filterFrequency = ByteUtil.readShort(filedata, position + 18);
            channels[i].sampleTime = ByteUtil.readTimestamp(filedata, position + 20); // 采样时间

            channels[i].header = new byte[28];
            System.arraycopy(filedata, position + 36, channels[i].header, 0, channels[i].header.length);

            // Rejects negative counts and counts whose samples would run past the end of filedata;
            // the long casts keep the product from overflowing. Example: 1024 WP2 samples need
            // 4096 bytes after position + 64.
            int bytesPerSample = (fileFormat == Machine.Variant.WP2 || fileFormat == Machine.Variant.HPI) ? 4 : 2;
            if (channels[i].sampleLength < 0
                    || (long) channels[i].sampleLength * bytesPerSample > (long) filedata.length - (position + 64)) {
                throw new IllegalArgumentException("动测文件通道数据长度无效");
            }

            if (fileFormat == Machine.Variant.WP2 || fileFormat == Machine.Variant.HPI) {
                // WP2 and HPI format: 32-bit integers
                channels[i].rawData = new byte[channels[i].sampleLength * 4];
                int[] samples = new int[channels[i].sampleLength];
                System.arraycopy(filedata, position + 64, channels[i].rawData, 0, channels[i].rawData.length);

                // fillSamples decodes the 32-bit samples and returns the peak magnitude used for
                // scaling.
                int maxAmplitude = fillSamples(channels[i].rawData, channels[i].sampleLength, samples);
                float scale = 1.0F;

                // Above a peak of 8388608 every sample is divided by 1 + peak/8388607 before the
                // shift; e.g. peak 16777214 gives scale 3, so that sample becomes 5592404 and then
                // 21845 after >> 8.
                if (maxAmplitude > 8388608.0f) {
                    scale += maxAmplitude / 8388607.0f;
                }

                channels[i].samples = new float[channels[i].sampleLength];

                for (int j = 0; j < channels[i].sampleLength; j++) {
                    if (scale > 1.0) {
                        samples[j] = (int) (samples[j] / scale);
                    }

                    // Values above Integer.MAX_VALUE / 256 (8388607) are clamped to
                    // Short.MAX_VALUE; the rest shift arithmetically, so negatives stay negative
                    // (-256 → -1).
                    if (samples[j] > Integer.MAX_VALUE / 256) // Check for overflow
                    {
                        channels[i].samples[j] = Short.MAX_VALUE;
                    } else {
                        channels[i].samples[j] = samples[j] >> 8; // Convert to 16-bit range
                    }
                }
            } else {
                // WP and KS format: 16-bit integers
                channels[i].rawData = new byte[channels[i].sampleLength * 2];
                System.arraycopy(filedata, position + 64, channels[i].rawData, 0, channels[i].rawData.length);

                channels[i].samples = new float[channels[i].sampleLength];

                for (int j = 0; j < channels[i].sampleLength; j++) {
                    // Each WP/KS sample is the 2-byte value at j * 2 decoded by
                    // ByteUtil.readShort.
                    channels[i].samples[j] = ByteUtil.readShort(channels[i].rawData, j * 2);
                }
            }

            // Example: a WP channel of 1024 samples moves the next block start by 64 + 2048 bytes.
            position += channels[i].rawData.length + 64; // Move to next channel (64-byte header + sample data)
        }

        // Applied after all fields are read, so only a high-strain hammerWeight changes; otherwise
        // it is still 0.
        if (fileFormat == Machine.Variant.KS) {
            hammerWeight *= 1000; // 锤重单位换算
        }
    }

    /**
     * Looks only at indices 0 to length/4 - 1 and returns -1 when the largest-magnitude sample
     * there is negative, else 1. data[0] sets the starting magnitude with sign 1, and ties keep
     * the earlier sample. Example: length 8, data[0] = 2, data[1] = -6 → -1. Needs a non-empty
     * array.
     */
    public static float dominantSign(float[] data) {
        float maxSqrt = Math.abs(data[0]);
        float sign = 1;

        for (int i = 1; i < data.length / 4; i++) {
            if (maxSqrt < Math.abs(data[i])) {
                maxSqrt = Math.abs(data[i]);
                sign = data[i] < 0.0f ? -1 : 1;
            }
        }

        return sign;
    }

    /**
     * 除去均值
     * @param data 数据
     * @return 去均值后的数据
     */
    private float[] removeMean(float[] data) {
        // Returns a new array and leaves the input untouched; [1, 2, 3] has mean 2 and gives [-1,
        // 0, 1]. Empty input yields an empty result.
        float sum = 0.0f;

        for (float value : data) {
            sum += value;
        }

        float avg = sum / data.length;
        float[] normalizedData = new float[data.length];

        for (int i = 0; i < normalizedData.length; i++) {
            normalizedData[i] = data[i] - avg;
        }

        return normalizedData;
    }


    /*
     * Simpson 积分，变加速度为速度
     *
     */
    public static void integrateVelocity(float[] values, float dataInterval) {
        // Overwrites values with a running integral where each step adds (v[i-1] + 4·v[i] +
        // v[i+1])·dt/6, with dt in seconds as normalizeChannels passes it; e.g. constant 1 at dt =
        // 0.00002 adds 0.00002 per step. vel[0] is 0 and the last point copies its neighbour. The
        // detrend loops read fixed indices up to 1020, so the array needs at least 1021 elements
        // or an ArrayIndexOutOfBoundsException is thrown.
        int count = values.length;
        int i = 0;
        float[] vel;

        vel = new float[count];

        vel[0] = 0.0F;

        for (i = 1; i < count - 1; i++) {
            vel[i] = vel[i - 1] + (values[i - 1] + 4 * values[i] + values[i + 1]) * dataInterval / 6.0F;
        }

        vel[count - 1] = vel[count - 2];

        float sum2 = 0.0F;
        // First detrend: the mean of vel[481..540] (60 points) divided by 431 is a slope removed
        // as (i - 80)·slope from index 80 on; at index 511 the amount removed equals that mean,
        // e.g. 0.86.
        for (i = 480 + 1; i < 480 + 61; i ++) {
            sum2 += vel[i];
        }

        sum2 = sum2 / 60.0F;
        sum2 = sum2 / 431.0F;

        for (i = 80; i < count; i ++) {
            vel[i] = vel[i] - (i - 80) * sum2;  // 后端去趋势
        }

        float sum1 = 0.0F;
        // Second detrend works on the already-corrected values: the mean of vel[1001..1020]
        // divided by 469, removed as (i - 541)·slope from 541 on, so index 1010 loses exactly that
        // mean.
        for (i = 1000 + 1; i < 1000 + 21; i ++) {
            sum1 += vel[i];
        }

        sum1 = sum1 / 20.0F;
        sum1 = sum1 / 469.0F;

        for (i = 541; i < count; i ++) {
            vel[i] = vel[i] - (i - 541) * sum1;  // 后端去趋势
        }


        // Copying back is what makes the result visible through the caller's array.
        for (i = 0; i < values.length; i++) {
            values[i] = vel[i];
        }
    }

    /*
     * 一阶低通滤波
     */
    public static void lowPassFilter(float[] samples, float cutoffFreq, float timeInterval) {
        // First-order recursion y[i] = α·x[i] + (1 - α)·y[i-1] with α = 2π·cutoff·dt and y[0] =
        // α·x[0], written back in place. Example: 1000 at dt = 0.00002 s gives α ≈ 0.126. α is not
        // clamped, and the recursion is a weighted average only while α ≤ 1, i.e. cutoff·dt ≤
        // about 0.159. Needs a non-empty array.
        float alpha = cutoffFreq * 2 * 3.1415927F * timeInterval;
        float[] filtered = new float[samples.length];

        filtered[0] = alpha * samples[0];

        for (int i = 1; i < samples.length; i++) {
            filtered[i] = alpha * samples[i] + (1 - alpha) * filtered[i - 1];
        }

        for (int i = 0; i < filtered.length; i++) {
            samples[i] = filtered[i];
        }
    }


    /**
     * Does nothing for high-strain files. Mutates samples and the shared filter fields, so a
     * second call rescales and re-integrates already processed data. Each samples array must hold
     * at least sampleLength values, and force channels need enough samples for integrateVelocity.
     */
    public void normalizeChannels() {
        if (highStrainFlag == 1) {
            return;     //高应变，不需要进行处理
        }

        for (int channelIndex = 0; channelIndex < channels.length; channelIndex++) {
            channels[channelIndex].samples = removeMean(channels[channelIndex].samples);

            float scale;

            if (channels[channelIndex].signalType == 0) { // Force signal
                // Force scale is 49050.004 / (gain·32768·sensitivity), doubled for WP; e.g. gain 1
                // and sensitivity 1.5 give 49050.004/49152 ≈ 0.998, or ≈ 1.996 for WP.
                scale = 49050.004F / (channels[channelIndex].sampleGain * 32768.0F * channels[channelIndex].sensitivity);
                if (fileFormat == Machine.Variant.WP) {
                    scale *= 2;
                }
            } else {
                // Other signal types use 50 / (gain·32768·sensitivity), divided by a further 500
                // for WP files.
                scale = 50.0F / (channels[channelIndex].sampleGain * 32768.0F * channels[channelIndex].sensitivity);
                if (fileFormat == Machine.Variant.WP) {
                    scale /= 500;
                }
            }

            for (int j = 0; j < channels[channelIndex].sampleLength; ++j) {
                channels[channelIndex].samples[j] *= scale;
            }

            // Only signalType 0 leaves filterApplied at 0, which is the sole route to integration
            // below.
            switch (channels[channelIndex].signalType) {
                case 0:
                    filterType = 0;
                    filterApplied = 0;
                    break;

                case 1:
                    filterType = 1;
                    filterApplied = 1;
                    break;

                default:
                    filterType = 0;
                    filterApplied = 1;
                    break;
            }

            if (filterApplied == 0) {
                // sampleInterval is stored in microseconds, so it is converted to seconds here and
                // for the filter.
                integrateVelocity(channels[channelIndex].samples, channels[channelIndex].sampleInterval / 1000000.0f);
            }

            /*
             * 低通滤波
             */
            if (channels[channelIndex].filterFrequency > 0) {
                // With the 10000 default and a 20 µs interval, α is about 1.26, outside the
                // averaging range noted on lowPassFilter.
                lowPassFilter(channels[channelIndex].samples, channels[channelIndex].filterFrequency, channels[channelIndex].sampleInterval / 1000000.0f);
            }

            // The flip makes the largest sample in the first quarter positive.
            float sign = dominantSign(channels[channelIndex].samples);

            if (sign < 0) {
                for (int j = 0; j < channels[channelIndex].sampleLength; ++j) {
                    channels[channelIndex].samples[j] = channels[channelIndex].samples[j] * (-1.0f);
                }
            }
        }
    }

    /**
     * 获取滤波频率设置
     * @return 返回有效(0-9999)的滤波频率
     */
    public int getValidFilterFrequency() {
        // Only channel-0 values from 1 to 9998 pass; 0, negatives, 9999 and above (including the
        // 10000 default) all give 9999.
        int filter = 9999;

        if (channels != null && channels.length > 0 && channels[0] != null) {
            if (channels[0].filterFrequency > 0 && channels[0].filterFrequency < 9999) {
                filter = channels[0].filterFrequency;
            }
        }

        return filter;
    }

    /**
     * 获取采样间隔(us)
     * @return 返回采样间隔,单位:us
     */
    public float getSampleInterval() {
        // Returns channel 0's interval in microseconds, or 10.0 when there is no usable channel.
        float interval = 10.0f;

        if (channels != null && channels.length > 0 && channels[0] != null) {
            interval = channels[0].sampleInterval;
        }

        return interval;
    }

    /**
     * 获取采样长度
     * @return 返回采样点长度,单位:采样点
     */
    public int getSampleLength() {
        // Returns channel 0's sample count, or 1024 when there is no usable channel.
        int length = 1024;

        if (channels != null && channels.length > 0 && channels[0] != null) {
            length = channels[0].sampleLength;
        }

        return length;
    }

    /**
     * Unlike getSampleInterval this returns 0 rather than 10 when empty, and tests channelCount
     * instead of channels.length.
     */
    public float getSampleIntervalOrZero() {
        if (channelCount == 0) {
            return 0;
        } else {
            return (channels[0] == null) ? 0.0f : channels[0].sampleInterval;
        }
    }

    /**
     * 获取传感器灵敏度
     * @return 返回传感器灵敏度,默认为10.0
     */
    public float getSensorSensitivity() {
        // Channel 0's sensitivity, or 10.0 when there is no usable channel.
        float sensitivity = 10.0f;

        if (channels != null && channels.length > 0 && channels[0] != null) {
            sensitivity = channels[0].sensitivity;
        }

        return sensitivity;
    }

    /**
     * 是否包含速度信号
     * @return true,包含;false,不包含
     */
    public boolean hasVelocitySignal() {
        // Only channel 0 is examined, and only signalType 1 counts as velocity.
        boolean hasVel = false;

        if (channels != null && channels.length > 0 && channels[0] != null) {
            hasVel = (channels[0].signalType == 1);
        }

        return hasVel;
    }

    /**
     * Decodes sampleLength 4-byte ints at i * 4 with ByteUtil.readInt into samples and returns the
     * largest absolute value, 0 when there are no samples.
     */
    private int fillSamples(byte[] bytes, int sampleLength, int[] samples) {
        int maxSample = 0;

        for (int i = 0; i < sampleLength; i++) {
            samples[i] = ByteUtil.readInt(bytes, i * 4);
            int d = Math.abs(samples[i]);

            if (maxSample < d) {
                maxSample = d;
            }
        }

        return maxSample;
    }

    /*-----------------------------以下为PTE文件的解析函数----------------------------*/

    public class BlockReader {
        /**
         * The same array given to the constructor; parsePteFile passes PileRecord.rawData, so both
         * see any in-place edits.
         */
        public byte[] buffer;
        public byte level;
        /**
         * Payload size whose unit depends on the reader used: UTF-16 characters for
         * readUtf16String and skipShortArray, bytes for skipBytes, and exactly 4, 8 or 16 for
         * readInt, readDouble and readTimeString, which throw otherwise.
         */
        public int length;
        /**
         * Next unread byte; readHeader and every read or skip advance it except readStringAt.
         */
        public int position;
        public byte tag;
        /**
         * isValidHeader switches on these names, while parsePteFile compares level-3 to level-6
         * tags with plain numbers whose meaning depends on the level.
         */
        public static final byte TAG_START = 1;
        public static final byte TAG_SUB = 2;
        public static final byte TAG_ITEM = 3;
        public static final byte TAG_VALUE = 4;
        public static final byte TAG_TEXT = 5;
        public static final byte TAG_ARRAY = 6;

        public BlockReader(byte[] rawRecord) {
            buffer = rawRecord;
            position = 0;
        }

        /**
         * Needs a header length of 8; advances first, then reads at the old position.
         */
        public double readDouble() throws Exception {
            if (length != 8) {
                throw new Exception("解析 PTE 文件出现异常(GetDouble)。");
            }
            position += 8;
            return ByteUtil.readDouble(buffer, position - 8);
        }

        /**
         * Reads a timestamp at an absolute offset without moving position.
         */
        public String readStringAt(int pos) {
            return ByteUtil.readTimestamp(buffer, pos);
        }

        /**
         * Reads sampleLength 8-byte doubles from position, then scales so the largest magnitude
         * becomes 29491.2 and stores each truncated int as two bytes, low byte first. Example:
         * peak 2.0 gives factor 14745.6, so a sample of -1.0 becomes -14745, stored as 0x67, 0xC6.
         */
        public byte[] readScaledShorts(int sampleLength, double scale) {
            Double[] samples = new Double[sampleLength];
            Double maxSample = Double.MIN_VALUE;
            Double minSample = Double.MAX_VALUE;

            for (int i = 0; i < sampleLength; ++i) {
                samples[i] = ByteUtil.readDouble(buffer, position);

                if (maxSample < samples[i]) {
                    maxSample = samples[i];
                }

                if (minSample > samples[i]) {
                    minSample = samples[i];
                }

                position += 8;
            }

            // Picks the larger of the positive peak and the negated minimum as the full-scale
            // magnitude.
            double maxVal = (maxSample < -minSample) ? -minSample : maxSample;
            double scaleFactor = 29491.2 / maxVal;
            byte[] scaledSamples = new byte[sampleLength * 2];

            // Save the scaled short sample
            for (int i = 0; i < sampleLength; ++i) {
                int value = (int) (samples[i] * scaleFactor);
                scaledSamples[i * 2] = (byte) (value & 0x00FF);
                scaledSamples[i * 2 + 1] = (byte) (value >> 8 & 0x00FF);
            }

            return scaledSamples;
        }

        /**
         * Needs a header length of 4.
         */
        public int readInt() throws Exception {
            if (length != 4) {
                throw new Exception("解析 PTE 文件出现异常(GetInt)。");
            }

            position += 4;
            return ByteUtil.readInt(buffer, position - 4);
        }

        /**
         * Reads length characters of two bytes each, low byte first; bytes 0x50 0x00 give 'P'.
         * Advances by 2·length.
         */
        public String readUtf16String() {
            char[] chars = new char[length];

            for (int i = 0; i < length; i++) {
                chars[i] = (char) ((buffer[position] & 0xFF) + (buffer[position + 1] & 0xFF) * 0x100);
                position += 2;
            }

            return new String(chars);
        }

        /**
         * Needs a header length of 16; reads the timestamp, then moves past it.
         */
        public String readTimeString() throws Exception {
            String result = null;

            if (length != 16) {
                throw new Exception("解析 PTE 文件出现异常(GetTime)。");
            }

            result = ByteUtil.readTimestamp(buffer, position);
            position += 16;

            return result;
        }

        /**
         * Reads the 4-byte element count from the payload (so the header length must be 4), then
         * skips 8 bytes per element; a count of 1000 skips 8000 bytes.
         */
        public void skipDoubleArray() throws Exception {
            int arrayLength = readInt();
            position += 8 * arrayLength;
        }

        /**
         * Skips 2·length bytes, matching the UTF-16 text payload sized by readUtf16String.
         */
        public void skipShortArray() {
            position += 2 * length;
        }

        public void skipBytes() {
            position += length;
        }

        public boolean isAtEnd() {
            return (buffer.length <= position);
        }

        /**
         * Header layout: tag byte, level byte, two-byte length, after which position points at the
         * payload; reading past the buffer throws ArrayIndexOutOfBoundsException.
         */
        public void readHeader() {
            tag = buffer[position];
            level = buffer[position + 1];
            length = ByteUtil.readShort(buffer, position + 2);
            position += 4;
        }

        /**
         * Walks level-1 blocks while the level stays 1: tag 0 has no payload, TAG_SUB and
         * TAG_VALUE are skipped, TAG_ITEM decides by comparing its text with "PITE" ignoring case,
         * and any other tag rejects. Exceptions and leaving level 1 also return false. The walk
         * moves position, so this reader cannot then be used for parsing.
         */
        public boolean isValidHeader() {
            try {
                do {
                    readHeader();

                    switch (tag) {
                        case 0:
                            break;

                        case TAG_SUB:
                            skipShortArray();
                            break;

                        case TAG_ITEM:
                            return readUtf16String().equalsIgnoreCase("PITE");

                        case TAG_VALUE:
                            skipBytes();
                            break;

                        default:
                            return false;
                    }

                } while (level == 1);
            } catch (Exception e) {
                return false;
            }

            return false;
        }
    }

    /**
     * Sets PTE defaults, then walks blocks by level: level-1 blocks are skipped, level-2 blocks
     * give the project text and record time, and levels 3 to 6 carry channels, pile parameters and
     * samples until the buffer ends. Pile-level values are first-wins, each taken only while the
     * field is still at or below 0.01. Any exception, including a parameter block arriving before
     * a level-3 tag-0 block has created a channel, is replaced by a new Exception carrying only a
     * message.
     */
    private void parsePteFile(byte[] pterec) throws Exception {
        highStrainFlag = 0;
        fileFormat = Machine.Variant.PIT;
        machineId = "PIT";
        pileDiameter = "";
        concreteStrength = "C35";   // Default concrete strength
        gpsValid = 0;
        steelCageInfo = "";

        BlockReader reader = new BlockReader(pterec);
        // Every branch consumes the current payload, then the loop reads the next header, so this
        // first read primes the loops.
        reader.readHeader();

        try {
            // 第1层数据块
            while (reader.level == 1) {
                switch (reader.tag) {
                    case BlockReader.TAG_SUB:
                    case BlockReader.TAG_ITEM:
                        reader.skipShortArray();
                        break;

                    default:
                        reader.skipBytes();
                        break;
                }

                reader.readHeader();
            }

            // 第2层数据块：试验信息
            while (reader.level == 2) {
                switch (reader.tag) {
                    case BlockReader.TAG_SUB:
                        projectName = serialNo = reader.readUtf16String();
                        break;

                    case BlockReader.TAG_ITEM:
                        reader.skipShortArray();
                        break;

                    case BlockReader.TAG_VALUE:
                        createTime = reader.readTimeString(); //记录时间
                        // When the time's first two characters parse below 19 (e.g. "05..."), the
                        // time 4 bytes past position is taken and those 16 bytes are copied over
                        // the 16 just read in rawData, the same array this reader walks. position
                        // is not moved, so the next readHeader starts at those 4 bytes. Non-digit
                        // characters raise NumberFormatException, which the outer catch turns into
                        // the generic exception.
                        if (Integer.parseInt(createTime.substring(0, 2)) < 19) {
                            hasExtraHeader = true;
                            // Skip 4 bytes and get the real test time
                            createTime = reader.readStringAt(reader.position + 4);
                            // Move the 16 bytes after them back over the preceding time
                            System.arraycopy(rawData, reader.position + 4, rawData, reader.position - 16, 16);
                        }
                        break;

                    default:
                        reader.skipBytes();
                        break;
                }

                reader.readHeader();
            }

            // 第3层及以下：通道及桩参数
            ArrayList<Channel> channelList = new ArrayList<>();
            Channel channel = null;
            double sensorRatio = 1.0;

            while (true) {
                // Blocks at levels other than 3 to 6 consume no payload here, so the next header
                // is read straight after their own header.
                switch (reader.level) {
                    case 3: // 通道开始、结束及桩号
                        // Tag 0 opens a channel, and its signalType is always 0, so
                        // normalizeChannels treats PTE channels as force; tag 1 appends the
                        // current channel to the list.
                        switch (reader.tag) {
                            case 0:
                                channel = new Channel();
                                channel.signalType = 0;
                                break;

                            case 1:
                                channelList.add(channel);
                                break;

                            case 3:
                                // Only the first non-empty pile number is kept; later ones are
                                // skipped.
                                if (pileNo == null || pileNo.isEmpty()) {
                                    pileNo = reader.readUtf16String();
                                } else {
                                    reader.skipShortArray();
                                }
                                break;

                            case 4:
                            case 5:
                                reader.skipShortArray();
                                break;

                            default:
                                reader.skipBytes();
                                break;
                        }
                        break;

                    case 4: // 桩及通道参数
                        switch (reader.tag) {
                            case 3:
                                // Guard thresholds make these first-wins: a value is taken only
                                // while the field is still near zero.
                                if (pileVelocity <= 0.01F) {
                                    pileVelocity = (float) reader.readDouble();
                                } else {
                                    reader.skipBytes();
                                }
                                break;

                            case 4:
                                if (pileLength <= 0.01F) {
                                    pileLength = (float) reader.readDouble();
                                } else {
                                    reader.skipBytes();
                                }
                                break;

                            case 9: {
                                double filter = reader.readDouble();
                                // A positive value v becomes pileVelocity / (2v), e.g. 3800 /
                                // (2·0.5) = 3800, so it relies on pileVelocity being read earlier
                                // and gives 0 while it is still 0. Zero stays 0, which disables
                                // filtering; results outside 0..32767 leave the channel's previous
                                // value.
                                if (filter > 0.0) {
                                    filter = pileVelocity / (filter * 2.0);
                                }
                                if (filter >= 0.0 && filter <= 32767.0) {
                                    channel.filterFrequency = (short) (int) filter;
                                }
                                break;
                            }

                            case 14:
                                // Example: 200 gives sensitivity 5.0.
                                channel.sensitivity = 1000.0F / (float) reader.readDouble();
                                break;

                            case 15:
                                // Adding 0.1 before truncating rounds up only from .9: 9.95 → 10,
                                // 9.85 → 9.
                                channel.sampleGain = (short) (int) (reader.readDouble() + 0.1);
                                break;

                            case 18:
                                if (hammerWeight < 0.01F) {
                                    hammerWeight = (float) reader.readDouble() * 1000.0F;
                                } else {
                                    reader.skipBytes();
                                }
                                break;

                            case 19:
                                if (sectionArea < 0.01F) {
                                    float area = (float) reader.readDouble();
                                    sectionArea = area;
                                    bottomArea = area;
                                    // 由截面积换算等效圆直径
                                    diameterWidth = (int) (Math.sqrt(area / Math.PI) * 1000.0 + 0.5) * 2;
                                    pileDiameter = "Φ" + diameterWidth;
                                } else {
                                    reader.skipBytes();
                                }
                                break;

                            case 20:
                                // The block holds a rate; 50000 gives 20 µs.
                                channel.sampleInterval = (float) (1000000.0 / reader.readDouble()); //采样间隔,单位:us
                                break;

                            case 27:
                                if (density < 0.01F) {
                                    // Example: 0.0245 / 0.00981 ≈ 2.497.
                                    density = (float) reader.readDouble() / 0.00981F;
                                } else {
                                    reader.skipBytes();
                                }
                                break;

                            default:
                                reader.skipBytes();
                                break;
                        }
                        break;

                    case 5: // 采样信息
                        switch (reader.tag) {
                            case 3:
                                channel.sampleTime = reader.readTimeString(); //采样时间
                                break;

                            case 6:
                                // Uses the current channel's sensitivity, so a tag-14 block must
                                // come first for it to count.
                                sensorRatio = reader.readDouble() * channel.sensitivity * 32768.0 / 49050.0;
                                break;

                            case 8:
                                // The count is cast to short, then that many doubles are read
                                // straight after the int, regardless of the header length.
                                channel.sampleLength = (short) reader.readInt(); //采样长度
                                channel.rawData = reader.readScaledShorts(channel.sampleLength, sensorRatio);
                                break;

                            default:
                                reader.skipBytes();
                                break;
                        }
                        break;

                    case 6:
                        // Tag 8 here holds a counted array of doubles; every other level-6 block
                        // is skipped by its byte length.
                        if (reader.tag == 8) {
                            reader.skipDoubleArray();
                        } else {
                            reader.skipBytes();
                        }
                        break;
                }

                // The end test runs after each block's payload is consumed, so a trailing partial
                // header is never read.
                if (reader.isAtEnd()) {
                    break;
                }

                reader.readHeader();
            }

            /**
             * 根据PTE的通道数解析通道数据
             */
            channelCount = (short) channelList.size();
            channels = new Channel[channelCount];

            for (int i = 0; i < channelCount; i++) {
                channels[i] = channelList.get(i);
                channels[i].samples = new float[channels[i].sampleLength];

                for (int j = 0; j < channels[i].sampleLength; j++) {
                    channels[i].samples[j] = ByteUtil.readShort(channels[i].rawData, j * 2);
                }
            }
        } catch (Exception e) {
            throw new Exception("解析 PTE 文件出现异常");
        }
    }
}
