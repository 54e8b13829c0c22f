/*
 * Parses a pile dynamic-test file into public fields and per-channel ChannelData objects, then
 * prepares the channels for display and serializes them to JSON. The constructor looks at the
 * first 16 bytes and picks one of two parsers. One reads KS/WP/WP2/HPI files at fixed byte
 * offsets. The other walks the tagged records of a PIT file through a PitData cursor. After
 * construction, handleLowStrainTestChannelData may rewrite each channel's sourceData in place, and
 * toRsFileShowJson and createRSGybJson then read that same sourceData, truncating every sample to
 * a 16-bit integer. getChangedPileNoData patches a new pile number into a caller's raw KS file
 * bytes.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each format fills only the fields it carries. Fields a format does not carry keep the initial
 * values declared here.
 */
public class SssDoc {
	private final String TAG = "SssDoc";
	/**
	 * The raw file bytes are held by reference as given. The PIT parser may overwrite a 16-byte
	 * timestamp inside this array (see haveRecoverTime).
	 */
	public byte[] Data = null;
    /**
     * Holds 1 for a high-strain test and 0 otherwise. The KS/WP parser sets 1 when the int at
     * offset 16 is 2 or more; the PIT parser always sets 0.
     */
    public int isHighStrainTest = 0;

    public String projectSite = null;

	public boolean isPit = false;
	/**
	 * Set when the PIT project time's first two characters parse to a number below 19. The parser
	 * then takes the time from the following record and copies it over the original bytes in Data.
	 */
	public boolean haveRecoverTime = false;
	public String serialNo = null;
	public String pileNo = null;
    public String concreteStrength = null;
    public String pileDiameter = null;
    public float hammerWeight;
    public float hammerDropHeight;
    /**
     * A value of 0 makes pileDiameter "Φ" plus pileDiameterA. Any other value gives "A×B".
     */
    public short pileType = 1;
    public int pileDiameterA = 0;
    public int pileDiameterB = 0;
    public String testTime = null;
    public byte gpsIsValid = 0;
    public double gpsLongitude = 0.0;
    public double gpsLatitude = 0.0;
    public String machineId = null;
    public static final String NULL_PIT_MACHINE = "PIT";
    public String jobNumber = null;
    public float pileLength = 0;
    public float pileVelocity = 0;
    public float sectionArea;
    public float bottomArea;
    public float density;
    
    /**
     * After either parser finishes, this equals channels.length.
     */
    public short channelsNum = 0;
    public ChannelData[] channels = null;
    
    public float jc;
    public float vs;
    public float lengthUnderSensor; // 传感器下桩身长
    public float sectionPerimeter; // 截面周长
    public float depthIn;
    public short hpile_ham_total; // 锤数
    
    /**
     * Stays WP until a parser sets it. handleLowStrainTestChannelData uses it to pick the
     * WP-specific scale factors.
     */
    public MachineType machineType = MachineType.WP;
    /**
     * 传感器类型 0:加速度 1:速度
     */
    public int sensorType = 0;
    
    /**
     * Holds JIFENG_YES (0) when the channel must be integrated, which happens only for signalType
     * 0. Like sensorType, the last channel processed decides the value.
     */
    public int jiFengState = 0;

    public enum MachineType{KS, WP, WP2, HPI, PIT};
    public String fileName = ""; // 动测文件的名称
    public final int RSM_FILETYPE = 0;
    private final int PIT_FILETYPE = 1;

    private final int SENSOR_ACC = 0; // 传感器类型为加速度
    private final int SENSOR_V = 1; // 传感器类型为速度
    private final int JIFENG_YES = 0;
    private final int JIFENG_NO = 1;
    private final int STRAINTEST_LOW = 0;
    private final int STRAINTEST_HIGH = 1;

    /**
     * Throws IllegalArgumentException when the bytes match neither format or when PIT parsing
     * fails. After a successful return, channels is non-null and channelsNum matches its length.
     */
    public SssDoc(byte[] data, String filePath) throws Exception {
        fileName = filePath;
    	Data = data;
        if (null == Data) {
            Log.e(TAG, "传入构造函数中的byte[] data为空");
            throw null;
        }
        // The format flag sits in the first 16 bytes, for example "RS-V2.00(KS)".
        String str = BitConverter.BytesToString(data, 0, 16);
        Log.i("#####动测文件fileFlag:" + str, "--文件名称:" + filePath);
        int start = str.indexOf("KS");
        int end = str.indexOf("WP");
        // indexOf > 0 requires the tag to follow a prefix: "KS" in "RS-V2.00(KS)" is at index 9,
        // while a tag at index 0 does not count. "WP2" already contains "WP", so the last test
        // adds no new case.
        if (start > 0 || end > 0 || (str.indexOf("HPI") > 0) || str.indexOf("WP2") > 0) {
            parseKsWpHpiMachineData(data); // ks wp 或 hpi 设备产生的数据
        } else {
        	// isPitFile moves this cursor, so parsePITMachineData builds its own PitData starting
        	// again from position 0.
        	PitData pitData = new PitData(data);
        	if (!pitData.isPitFile()) {
        		Log.e(TAG, "无法识别接收到的动测文件格式");
                throw new IllegalArgumentException("标准开头为：RS-V2.00(KS)/RS-V2.00(WP)/RS-V2.01(WP)，" +
                        "本文件开头为：" + str.substring(0, 8));
            }
            try {
            	// Set before parsing, so isPit stays true even when the PIT parser then throws.
            	isPit = true;
    			parsePITMachineData(data); // pit 设备产生的数据
    		} catch (Exception e) {
    			Log.e(TAG, "解析 PTE 文件出现异常");
                throw new IllegalArgumentException("解析 PTE 文件出现异常");
    		}
        }
    }
    
    /**
     * Returns false without touching originData unless machineId starts with "KS"
     * (case-insensitive) and the new name encodes to at least one byte. It must run after the
     * constructor, because machineId is read here.
     */
    public boolean getChangedPileNoData(byte[] originData, String newPileNo) {
    	// 只有 KS 设备才可以修改桩号
    	String keyWord = "KS";
    	if (!machineId.toUpperCase().startsWith(keyWord)) {
    		return false;
    	}
    	byte[] buffer = new byte[0];
    	// Strips only the exact ".SSS" and ".sss" suffix spellings. Mixed case such as ".Sss"
    	// stays in the name.
    	newPileNo = newPileNo.replace(".SSS", "").replace(".sss", "");
    	try {
			buffer = newPileNo.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	if (buffer.length == 0) {
    		return false;
		}
    	// The name is zero-padded to a fixed 16 bytes and written to offset 148, the same slot the
    	// KS/WP parser reads pileNo from. A GB2312 encoding longer than 16 bytes makes the first
    	// arraycopy throw.
    	byte[] dstPileNo = new byte[16];
    	System.arraycopy(buffer, 0, dstPileNo, 0, buffer.length);
    	System.arraycopy(dstPileNo, 0, originData, 148, dstPileNo.length);
    	return true;
    }

    /**
     * Reads the fixed-offset header, then a run of channel blocks starting at offset 720. Each
     * block is a 64-byte channel header followed by sampleLength samples: 2 bytes each for KS/WP
     * and 4 bytes each for WP2/HPI.
     */
    private void parseKsWpHpiMachineData(byte[] data) {
        String str = BitConverter.BytesToString(data, 0, 16);
        int start = str.indexOf("KS");

        // KS is tested first, and WP2 before HPI and WP, because "WP2" also matches "WP".
        if (start > 0) {
            machineType = MachineType.KS;
        } else if (str.indexOf("WP2") > 0) {
            machineType = MachineType.WP2;
        } else if (str.indexOf("HPI") > 0) {
            machineType = MachineType.HPI;
        } else {
            machineType = MachineType.WP;
        }

        // 测试类型，>= 2 为高应变
        isHighStrainTest = BitConverter.ToInt32(data, 16) >= 2 ? 1 : 0;
        projectSite = BitConverter.BytesToString(data, 20, 32).trim();

        // read header
		serialNo = BitConverter.BytesToString(data, 52, 32).trim(); // 工程编号
		pileNo = BitConverter.BytesToString(data, 148, 16);
        short concreteGrade = BitConverter.ToInt16(data, 164);	//混凝土强度等级
        // A stored grade of 7 means "C7.5". Any other value is prefixed directly, so 30 becomes
        // "C30".
        if (concreteGrade == 7) {
            concreteStrength = "C7.5";
        } else {
            concreteStrength = "C" + concreteGrade;
        }

        pileType = BitConverter.ToInt16(data, 166); // 桩类型
        pileDiameterA = BitConverter.ToInt32(data, 168); // 桩径(mm)
        pileDiameterB = BitConverter.ToInt32(data, 172); // 桩径(mm)
        // For example, type 0 with A = 800 gives "Φ800", while type 1 with A = 400 and B = 500
        // gives "400×500".
        pileDiameter = pileType == 0 ? ("Φ" + pileDiameterA) : (pileDiameterA + "×" + pileDiameterB);// 桩径
        testTime = BitConverter.SYSTEMTIMEToString(data, 176); // 测试时间
        gpsIsValid = data[192]; // 定位是否有效
        gpsLongitude = BitConverter.ToDouble(data, 193L); // 经度
        gpsLatitude = BitConverter.ToDouble(data, 201L); // 纬度
        machineId = BitConverter.BytesToString(data, 209, 16); // 仪器编号
        jobNumber = BitConverter.BytesToString(data, 241, 32);
        pileLength = BitConverter.ToSingle(data, 337);
        pileVelocity = BitConverter.ToSingle(data, 341);
        channelsNum = BitConverter.ToInt16(data, 345);

        // High-strain files carry their own pile length and velocity at 401 and 405, which replace
        // the values just read from 337 and 341.
        if (isHighStrainTest == 1) { // 如果是高应变文件，单独处理
            pileLength = BitConverter.ToSingle(data, 401);
            pileVelocity = BitConverter.ToSingle(data, 405);
            lengthUnderSensor = BitConverter.ToSingle(data, 409);
            hammerWeight = BitConverter.ToSingle(data, 413);
            hammerDropHeight = BitConverter.ToSingle(data, 417);
            sectionArea = BitConverter.ToSingle(data, 421);
            bottomArea = BitConverter.ToSingle(data, 425);
            density = BitConverter.ToSingle(data, 429);
            sectionPerimeter = BitConverter.ToSingle(data, 433);
            jc = BitConverter.ToSingle(data, 437);
            depthIn = BitConverter.ToSingle(data, 441);
            vs = BitConverter.ToSingle(data, 445);
            hpile_ham_total = BitConverter.ToInt16(data, 449);
        }

        /**********
		* 解析出此文件包含动测通道数据
		*/

		int position = 720; // 通道信息数据开始位置
        // A negative count would make the array allocation throw NegativeArraySizeException, so it
        // is rejected first with a clearer message.
        if (channelsNum < 0) {
            throw new IllegalArgumentException("通道数无效：" + channelsNum);
        }
		channels = new ChannelData[channelsNum];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ChannelData();
			channels[i].sensitivity = BitConverter.ToSingle(data, position);
			channels[i].sampleRate = BitConverter.ToSingle(data, position + 4);
			channels[i].sampleLength = BitConverter.ToInt16(data, position + 8);
            // The sample length feeds array sizes below, so a negative value is rejected here for
            // the same reason.
            if (channels[i].sampleLength < 0) {
                throw new IllegalArgumentException("采样长度无效：" + channels[i].sampleLength);
            }
			channels[i].sampleGain = BitConverter.ToSingle(data, position + 10);
			channels[i].sampleDelay = BitConverter.ToInt16(data, position + 14);
			channels[i].signalType = BitConverter.ToInt16(data, position + 16);
			channels[i].filterFrequency = BitConverter.ToInt16(data, position + 18);
			channels[i].sampleTime = BitConverter.SYSTEMTIMEToString(data, position + 20);
			channels[i].sampleBak = new byte[28];
			// 28 spare header bytes are kept as-is. Samples begin at position + 64.
			System.arraycopy(data, position + 36, channels[i].sampleBak, 0, channels[i].sampleBak.length);
            // For KS/WP, each little-endian 16-bit sample becomes one float in sourceData without
            // scaling.
            if (machineType != MachineType.WP2 && machineType != MachineType.HPI) {
                channels[i].data = new byte[(channels[i])
                        .sampleLength * 2];
                System.arraycopy(data, position + 64, channels[i].data, 0,
                        (channels[i]).data.length);
                channels[i].sourceData = new float[(channels[i])
                        .sampleLength];
                for (int n = 0; n < channels[i].sampleLength; n++) {
                    channels[i].sourceData[n] = BitConverter.ToInt16(
                            (channels[i]).data, n * 2);
                }
            } else {
                // WP2/HPI samples are 32-bit. They are shrunk to the 16-bit range so that later
                // code and the JSON output can treat every machine alike.
                channels[i].data = new byte[channels[i].sampleLength * 4];
                int[] buffer = new int[channels[i].sampleLength];
                System.arraycopy(data, position + 64, channels[i].data, 0,
                        channels[i].data.length);
                float maxValue = getMax(channels[i].data,
                        channels[i].sampleLength, buffer);
                float scale = 1;
                // The threshold is 1 << 23 = 8388608. For example, a peak of 16777215 gives scale
                // = 1 + 16777215 / 8388607 ≈ 3.0, so that peak becomes 5592405 before the shift.
                if (maxValue > (1 << 23)) {
                    scale = 1 + maxValue / ((1 << 23) - 1);
                }
                channels[i].sourceData = new float[channels[i].sampleLength];
                for (int n = 0; n < channels[i].sampleLength; n++) {
                    if (scale > 1) {
                        buffer[n] = (int) (buffer[n] / scale);
                    }
                    // Values still above 2^23 - 1 are clamped to 32767. The rest are shifted right
                    // by 8, so 8388607 maps to 32767 and 5592405 maps to 21845. The arithmetic
                    // shift keeps negative samples negative.
                    if (buffer[n] > (1 << 23) - 1) {
                        channels[i].sourceData[n] = (1 << 15) - 1;
                    } else {
                        channels[i].sourceData[n] = (int) ((buffer[n]) >> 8);
                    }
                }
            }
            // The next channel block starts right after this one's 64-byte header and its sample
            // bytes.
            position += 64 + channels[i].data.length;
		}
        // KS hammer weight is multiplied by 1000, the same factor the PIT parser applies to its
        // hammer weight record.
        if (machineType == MachineType.KS) {
            hammerWeight = hammerWeight * 1000;
        }
	}

    /**
     * 生成客户端上传到服务器端的JSON格式的动测数据
     */
    public String toRsFileShowJson() {
        // BaseData repeats the header fields once. Channels holds one object per channel with its
        // samples.
        JSONObject root = new JSONObject();
        JSONObject baseData = new JSONObject();
        // LowFilter is the first channel's filterFrequency, or 0 when there are no channels.
        float lowFilter = channels.length > 0? channels[0].filterFrequency: 0;
        try {
            baseData.put("MachineId", machineId);
            baseData.put("SerialNo", serialNo);
            baseData.put("PileNo", pileNo);
            baseData.put("PileDiameter", pileDiameter);
            baseData.put("GpsIsValid", gpsIsValid == 1);
            baseData.put("GpsLongitude", gpsLongitude);
            baseData.put("GpsLatitude", gpsLatitude);
            baseData.put("ConcreteStrength", concreteStrength);
            baseData.put("ShangGangZheng", jobNumber);
            baseData.put("TestTime", testTime);
            baseData.put("PileLength", pileLength);
            baseData.put("PileVelocity", pileVelocity);
            baseData.put("HammerWeight", hammerWeight);
            baseData.put("SectionArea", sectionArea);
            baseData.put("Density", density);
            baseData.put("IsHighStrainTest", isHighStrainTest);
            baseData.put("LengthUnderSensor", lengthUnderSensor);
            baseData.put("HammerDropHeight", hammerDropHeight);
            baseData.put("BottomArea", bottomArea);
            baseData.put("SectionCircum", sectionPerimeter);
            baseData.put("LowFilter", lowFilter);
            baseData.put("DepthIn", depthIn);
            baseData.put("Jc", jc);
            baseData.put("Vs", vs);
            root.put("BaseData", baseData);

            JSONArray channelArray = new JSONArray();
            for (int i = 0; i < channels.length; i++) {
                ChannelData channel = channels[i];
                JSONObject channelToJson = new JSONObject();
                channelToJson.put("Index", i);
                channelToJson.put("SampleInterval", channel.sampleRate);
                channelToJson.put("SampleGain", channel.sampleGain);
                channelToJson.put("SampleLength", channel.sampleLength);
                channelToJson.put("SampleTime", channel.sampleTime);
                channelToJson.put("FilterFrequency", channel.filterFrequency);
                channelToJson.put("SensorSensitive", channel.sensitivity);
                channelToJson.put("SignalType", channel.signalType);
                JSONArray datas = new JSONArray();
                for (int j = 0; j < channel.sourceData.length; j++) {
                    // Each float sample is cast to short. If handleLowStrainTestChannelData ran
                    // first, the samples are physical values, and the cast drops their fractional
                    // parts.
                    datas.put((short) channel.sourceData[j]);
                }
                channelToJson.put("ChannelData", datas);
                channelArray.put(channelToJson);
            }
            root.put("Channels", channelArray);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null instead of a partial document when any put fails.
            return null;
        }
        return root.toString();
    }
    
    // 将原始数据读入 buffer，返回绝对值的最大值
    private int getMax(byte[] data, int sum, int[] buffer) {
        int iMax1 = 0;
        for (int i = 0; i < sum; i++) {
            buffer[i] = BitConverter.ToInt32(data, i * 4);
            int abs = Math.abs(buffer[i]);
            if (iMax1 < abs) {
                iMax1 = abs;
            }
        }

        return iMax1;
    }
    
    /**
     * 解析 PIT 设备产生的数据
     */
	private void parsePITMachineData(byte[] fileData) throws Exception {
		// PIT files carry no machine id, diameter record, grade or GPS, so those fields get fixed
		// values. The diameter may still be derived from a section-area record below.
		isHighStrainTest = STRAINTEST_LOW;
		machineType = MachineType.PIT;
		machineId = NULL_PIT_MACHINE;
		pileDiameter = "";
        concreteStrength = "C35";
        gpsIsValid = 0;
        jobNumber = "";
        PitData pit = new PitData(fileData);
		// Next reads each record's 4-byte header: label, type and 16-bit size. The value that
		// follows is either read or skipped by size, which keeps the cursor aligned on the next
		// header.
		pit.Next();
        try {
            // File-head records come first. Labels 2 and 3 are strings measured in 16-bit
            // characters, so they must be skipped with IgnoreString and not IgnoreValue.
            while ((int) pit.DataType == PitData.DATATYPE_FILEHEAD) {
                switch (pit.InfoLabel) {
                    case 2:
                    case 3:
                        pit.IgnoreString();
                        break;
                    default:
                        pit.IgnoreValue();
                        break;
                }
                pit.Next();
            }
            // 工程信息
            while ((int) pit.DataType == PitData.DATATYPE_PROJECTINFO) {
                switch (pit.InfoLabel) {
                    case 2:
                        // The single project-name string fills both projectSite and serialNo.
                        projectSite = serialNo = pit.GetString();
                        break;
                    case 3:
                        pit.IgnoreString();
                        break;
                    case 4:
                        // The no-argument time read advances pos past the 16-byte time. So pos + 4
                        // skips the following record's 4-byte header and lands on its 16-byte
                        // value, and pos - 16 is where the time just read started.
                        if (Integer.parseInt((testTime = pit.GetTimeStringNoPosAdd()).substring(0, 2)) < 19) {
                            haveRecoverTime = true;
                            testTime = pit.GetTimeStringNoPosAdd(pit.pos + 4);
                            System.arraycopy(Data, pit.pos + 4, Data, pit.pos - 16, 16);
                        }
                        break;
                    default:
                        pit.IgnoreValue();
                        break;
                }
                pit.Next();
            }
            // 读通道
            ArrayList<ChannelData> channelDataList = new ArrayList<ChannelData>();
            ChannelData channelData = null;
            double scale = 1.0;
            while (true) {
                if ((int) pit.DataType == PitData.DATATYPE_CHANNEL) {
                    switch (pit.InfoLabel) {
                        case 0:
                            channelData = new ChannelData();
                            channelData.signalType = 0;
                            break;
                        case 1:
                            channelDataList.add(channelData);
                            break;
                        case 3:
                            // The pile number comes from the first channel that supplies one.
                            // Later channel names are skipped.
                            if (pileNo == null || pileNo.isEmpty()) {
                                pileNo = pit.GetString();
                            } else {
                                pit.IgnoreString();
                            }
                            break;
                        case 4:
                        case 5:
                            pit.IgnoreString();
                            break;
                        default:
                            pit.IgnoreValue();
                            break;
                    }
                }
                // 读通道参数
                if ((int) pit.DataType == PitData.DATATYPE_CHANNEL_PARAMETER) {
                    switch (pit.InfoLabel) {
                        case 3:
                            if (pileVelocity <= 0.01f) {
                                pileVelocity = (float) pit.GetDouble();
                            } else {
                                pit.IgnoreValue();
                            }
                            break;
                        case 4:
                            if (pileLength <= 0.01f) {
                                pileLength = (float) pit.GetDouble();
                            } else {
                                pit.IgnoreValue();
                            }
                            break;
                        case 9:
                            double b = pit.GetDouble();
                            if (b > 0) {
                                // The filter value is pileVelocity / (2 × b), so it depends on the
                                // velocity record coming earlier. For example, velocity 3800 and b
                                // = 1 gives 1900. The result is kept only if it fits in 0..32767.
                                b = pileVelocity / (2 * b);
                            }
                            if (b >= 0 && b <= 32767) {
                                channelData.filterFrequency = (short) b;
                            }
                            break;
                        case 14:
                            // Sensitivity is 1000 divided by the stored value, so 100 gives 10.
                            channelData.sensitivity = 1000f / (float) pit.GetDouble();
                            break;
                        case 15:
                            // Adding 0.1 before truncation keeps a stored 2.9999 from becoming 2.
                            channelData.sampleGain = (short) (pit.GetDouble() + 0.1);
                            break;
                        case 18:
                            if (hammerWeight < 0.01f) {
                                hammerWeight = (float) pit.GetDouble() * 1000f;
                            } else {
                                pit.IgnoreValue();
                            }
                            break;
                        case 19:
                            if (sectionArea < 0.01f) {
                                sectionArea = (float) pit.GetDouble();
                                bottomArea = (float) sectionArea;
                                // Diameter in mm is twice the rounded radius from area = πr². For
                                // example, an area of 0.50266 gives a radius of 400 and a result
                                // of "Φ800".
                                pileDiameterA = (int) (Math.sqrt(sectionArea / Math.PI) * 1000 + 0.5);
                                pileDiameterA *= 2;
                                pileDiameter = "Φ" + pileDiameterA;
                            } else {
                                pit.IgnoreValue();
                            }

                            break;
                        case 20:
                            // 1000000 divided by the stored value; 50000 gives 20. Later code
                            // divides sampleRate by 1000000 to get the sample interval it passes
                            // to jiFen and DiTong.
                            channelData.sampleRate = (float) (1000000 / pit.GetDouble());
                            break;

                        case 27:
                            if (density < 0.01f) {
                                density = (float) pit.GetDouble() / 0.00981f;
                            } else {
                                pit.IgnoreValue();
                            }
                            break;
                        default:
                            pit.IgnoreValue();
                            break;
                    }
                }
                // 读通道数据
                if ((int) pit.DataType == PitData.DATATYPE_CHANNEL_DATA) {
                    switch (pit.InfoLabel) {
                        case 3:
                            channelData.sampleTime = pit.GetTimeStringNoPosAdd();
                            break;
                        case 6:
                            // This scale is passed to GetAD. It must come from a label-6 record
                            // before the label-8 samples of the same channel.
                            scale = pit.GetDouble() * channelData.sensitivity * 32768 / 49050;
                            break;
                        case 8:
                            channelData.sampleLength = (short) pit.GetInt();
                            // Samples are stored as 16-bit little-endian bytes, the same layout
                            // the KS/WP parser produces, so the shared conversion loop below works
                            // for both formats.
                            channelData.data = pit.GetAD(channelData.sampleLength, scale);
                            break;
                        default:
                            pit.IgnoreValue();
                            break;
                    }
                }
                // 读通道计算结果
                if ((int) pit.DataType == PitData.DATATYPE_CHANNEL_ANALYSISRESULT) {
                    switch (pit.InfoLabel) {
                        case 8:
                            pit.IgnoreAD();
                            break;
                        default:
                            pit.IgnoreValue();
                            break;
                    }
                }
                // The end check runs after the current record is handled, so the last record
                // before the end of the file is still processed.
                if (pit.IsEof()) {
                    break;
                }
                pit.Next();
            }
            channelsNum = (short) channelDataList.size();
            channels = new ChannelData[channelsNum];
            for (int i = 0; i < channelsNum; i++) {
                channels[i] = channelDataList.get(i);
                // Each channel's 16-bit sample bytes are widened to floats in sourceData, matching
                // the KS/WP path.
                channels[i].sourceData = new float[channels[i].sampleLength];
                for (int n = 0; n < channels[i].sampleLength; n++) {
                    channels[i].sourceData[n] = BitConverter.ToInt16(channels[i].data, n * 2);
                }
            }
        } catch (Exception e) {
            // Any failure, including a cursor running past the array, surfaces as one generic
            // exception. The constructor catches it.
            throw new Exception("解析 PTE 文件出现异常");
        }
	}
	
	/**
	 * 过滤，积分，判断数据正负
	 */
	public void handleLowStrainTestChannelData() {
		// High-strain channels are left exactly as parsed.
		if (isHighStrainTest == STRAINTEST_HIGH) {
			return;
		}
		// Each call rescales, integrates and filters sourceData again, so it belongs exactly once
		// after construction and before JSON export. Every step assumes sourceData has
		// sampleLength entries, at least one.
		for (int i = 0; i < channels.length; i++) {
			// 滤直流(去除振幅中的零点漂移)
			channels[i].sourceData = removeDC(channels[i].sourceData);
			// 转成物理量
			float factor;
			if (channels[i].signalType == 0) {
				// For signalType 0 the factor is 49050.004 / (32768 × gain × sensitivity). With
				// gain 1 and sensitivity 10 that is about 0.1497. WP files use twice that factor,
				// and other signal types use 50 in place of 49050.004, divided by 500 for WP.
				factor = (float) (49050.004f / (32768f * channels[i].sampleGain * channels[i].sensitivity));
				if (machineType == MachineType.WP)
					factor *= 2;
			} else {
				factor = (float) (50.0f / (32768f * channels[i].sampleGain * channels[i].sensitivity));
				if (machineType == MachineType.WP)
					factor /= 500;
			}
			for (int n = 0; n < channels[i].sampleLength; n++) {
				channels[i].sourceData[n] = channels[i].sourceData[n] * factor;
			}
			
            switch (channels[i].signalType) {
                case 1:
                    sensorType = SENSOR_V;
                    jiFengState = JIFENG_NO;
                    break;
                case 2:
                case 3:
                default:
                    sensorType = SENSOR_ACC;
                    jiFengState = JIFENG_NO;
                    break;
                case 0:
                	sensorType = SENSOR_ACC;
                	jiFengState = JIFENG_YES;
                    break;
            }
			
			// 积分
			if (jiFengState == JIFENG_YES) {
				// Only signalType 0 is integrated, using sampleRate / 1000000 as the step.
				jiFen(channels[i].sourceData, channels[i].sampleRate / 1000000f);
			}

			// 过滤
			if (channels[i].filterFrequency > 0) {
				// A filterFrequency of 0 or less skips the low-pass step.
				DiTong(channels[i].sourceData, channels[i].filterFrequency, channels[i].sampleRate / 1000000f);
			}

			// 判断正负
			float max = GetMaxData(channels[i].sourceData);
			// GetMaxData returns -1 when the sample with the largest magnitude it finds is
			// negative. The channel is then negated so that peak reads as positive.
			if (max < 0f) {
				for (int n = 0; n < channels[i].sampleLength; n++) {
					channels[i].sourceData[n] *= -1;
				}
			}
		}
	}
	
	public short GetHighFilter() {
		return 0;
	}
	
	public short GetLowFilter() {
        // 20000 is returned when there are no channels. Otherwise the result is the first
        // channel's filterFrequency, the same value toRsFileShowJson writes as LowFilter.
        if (channelsNum == 0)
            return 20000;
        ChannelData channels = this.channels[0];
        if (null == channels)
            return 20000;
        return channels.filterFrequency;
	}
	
	public short GetSensorType() {
        if (channels != null && channels.length > 0) {
            return channels[0].signalType;
        }
		return 0;
	}
	
	public float GetSensorSensitivity() {
		if (channels != null && channels.length > 0) {
			return channels[0].sensitivity;
		}
		// 10.8 is returned only when there are no channels.
		return 10.8f;
	}
	
	/**
	 * 获取数据的采样间隔(默认取第一个通道的值)
	 */
	public float getSampleRate() {
        if (channelsNum == 0 || channels[0] == null)
            return 0;
        return channels[0].sampleRate;
	}
	
	/**
	 * 获取数据的数据长度(默认取第一个通道的值)
	 */
	public int getSampleLength() {
        if (channelsNum == 0 || channels[0] == null)
            return 0;
        return channels[0].sampleLength;
	}
	
    /**
     * 去零漂
     */
    private float[] removeDC(float[] buffer) {
        float sum = 0;
        for (float a : buffer) {
            sum += a;
        }
        float avg = sum / buffer.length;

        float[] result = new float[buffer.length];
        for (int n = 0; n < result.length; n++) {
            result[n] = buffer[n] - avg;
        }
        return result;
    }

    /**
     * 判断正负
     */
    private static float GetMaxData(float[] data) {
        // The sign starts as positive for data[0] and changes only when a later sample has a
        // strictly larger magnitude.
        float max = Math.abs(data[0]); // 最大值的绝对值
        float ret = 1; // 最大值的符号

        for (int i = 1; i < data.length / 4; i++) {
            if (max < Math.abs(data[i])) {
                max = Math.abs(data[i]);
                ret = data[i] < 0 ? -1 : 1;
            }
        }
        return ret;
    }

    /**
     * 低通滤波
     * 
     * @param data
     * @param F
     *            过滤点
     * @param SampleXtrv
     *            采样间隔
     */
    private static void DiTong(float[] data, float F, float SampleXtrv) {
        float z = 1, u = 0;
        // This is a one-pole recursive low-pass: y[n] = u·x[n] + (1 − u)·y[n − 1], with u =
        // 2π·F·dt. For example, F = 1000 and dt = 0.00002 gives u ≈ 0.126. The filter needs at
        // least one sample, since data[0] is read.
        u = F * 2 * 3.1415927f * SampleXtrv;
        z = 1 - u;

        float[] buffer2 = new float[data.length];
        buffer2[0] = u * data[0];
        for (int n = 1; n < buffer2.length; n++) {
            buffer2[n] = data[n] * u + buffer2[n - 1] * z;
        }
        for (int n = 0; n < data.length; n++) {
            data[n] = buffer2[n];
        }
    }

    /**
     * 积分
     */
    public static void jiFen(float[] data, float sampleRate) {
        float h = sampleRate;
        float[] buffer2 = new float[data.length];
        // 数值积分
        buffer2[0] = 0;
        for (int i = 1; i < data.length - 1; i++) {
            // Each step adds (x[i − 1] + 4x[i] + x[i + 1])·h / 6 to the running sum. The last
            // output copies the one before it, because no x[i + 1] exists there.
            buffer2[i] = buffer2[i - 1] + (data[i - 1] + data[i] * 4 + data[i + 1]) * h / 6;
        }
        buffer2[data.length - 1] = buffer2[data.length - 2];
        // 趋势项纠正
        float b;
        b = 0;
        // The correction windows read fixed indices up to 1020, so the input needs at least 1021
        // samples. The first window averages buffer2[481..540] (60 values), divides by 431, and
        // subtracts that slope times (i − 80) from index 80 onward.
        for (int i = 80 + 401; i < 80 + 461; i++) {
            b += buffer2[i];
        }
        b /= 60;
        b /= 431;
        for (int i = 80; i < data.length; i++) {
            buffer2[i] -= b * (i - 80);
        }
        b = 0;
        // The second window averages buffer2[1001..1020] (20 values), divides by 469, and
        // subtracts that slope times (i − 541) from index 541 onward.
        for (int i = 80 + 921; i < 80 + 941; i++) {
            b += buffer2[i];
        }
        b /= 20;
        b /= 469;
        for (int i = 80 + 461; i < data.length; i++) {
            buffer2[i] -= b * (i - 80 - 461);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer2[i];
        }
    }

    /**
     * 生成各通道数据的 JSON 数组字符串，首尾带单引号
     */
    public String createRSGybJson() {
        boolean highStrain = isHighStrainTest == STRAINTEST_HIGH;
        // The shared header text is repeated inside every channel object. It ends with a comma so
        // the channel fields can follow directly.
        String baseInfo = "\"BasicInfoId\":1,\"Id\":1,"
                + "\"MachineId\":\"" + machineId + "\","
                + "\"SerialNo\":\"" + serialNo + "\","
                + "\"PileNo\":\"" + pileNo + "\","
                + "\"CreateTime\":\"" + testTime + "\","
                + "\"CreaterName\":\"examplecorp\","
                + "\"PileLength\":" + pileLength + ","
                + "\"PileDiameter\":\"" + pileDiameter + "\","
                + "\"GpsIsValid\":" + (int) gpsIsValid + ","
                + "\"GpsLongitude\":" + gpsLongitude + ","
                + "\"GpsLatitude\":" + gpsLatitude + ","
                + "\"ConcreteStrength\":\"" + concreteStrength + "\","
                + "\"ShangGangZheng\":\"" + jobNumber + "\","
                + "\"PileVelocity\":" + pileVelocity + ","
                + "\"IsHighStrainTest\":" + highStrain + ","
                + "\"LengthUnderSensor\":" + lengthUnderSensor + ","
                + "\"HammerWeight\":" + hammerWeight + ","
                + "\"HammerDropHeight\":" + hammerDropHeight + ","
                + "\"SectionArea\":" + sectionArea + ","
                + "\"BottomArea\":" + bottomArea + ","
                + "\"Density\":" + density + ","
                + "\"SectionCircum\":" + sectionPerimeter + ","
                + "\"Jc\":" + jc + ","
                + "\"DepthIn\":" + depthIn + ","
                + "\"Vs\":" + vs + ",";
        // The array is wrapped in single quotes, so the returned text is a quoted literal and not
        // bare JSON.
        StringBuilder result = new StringBuilder("'[");
        for (int i = 0; i < channelsNum; i++) {
            result.append(createRSGybChannelJson(baseInfo, channels[i]));
            if (i < channelsNum - 1) {
                result.append(",");
            }
        }
        return result.append("]'").toString();
    }

    private String createRSGybChannelJson(String baseInfo, ChannelData channel) {
        if (channel == null) {
            return "";
        }
        StringBuilder json = new StringBuilder("{");
        json.append(baseInfo);
        json.append("\"SignalType\":" + (int) channel.signalType + ",");
        json.append("\"SampleInterval\":" + channel.sampleRate + ",");
        // Gain is rounded to the nearest integer, so 2.6 becomes 3. Sensitivity and filter
        // frequency are written as quoted strings.
        json.append("\"SampleGain\":" + (int) (channel.sampleGain + 0.5f) + ",");
        json.append("\"SampleLength\":" + channel.sampleLength + ",");
        json.append("\"SensorSensitive\":\"" + channel.sensitivity + "\",");
        json.append("\"FilterFrequency\":\"" + (int) channel.filterFrequency + "\",");
        json.append("\"SampleTime\":\"" + channel.sampleTime + "\",");
        json.append("\"ChannelData\":");
        json.append("[");
        if (channel.sourceData != null) {
            int length = channel.sourceData.length;
            for (int i = 0; i < length; i++) {
                if (i < length - 1) {
                    // Samples are truncated to short, as in toRsFileShowJson. A comma follows
                    // every sample except the last.
                    json.append((int) (short) channel.sourceData[i] + ",");
                } else {
                    json.append((short) channel.sourceData[i]);
                }
            }
        }
        return json.append("]").append("}").toString();
    }
    
    /**
     * A forward-only cursor over PIT records. Next must be called before each value read, and each
     * value must be consumed by exactly one Get or Ignore call so that pos lands on the next
     * header.
     */
    public class PitData {
    	
    	private static final byte DATATYPE_FILEHEAD = 1;
    	private static final byte DATATYPE_PROJECTINFO = 2;
    	private static final byte DATATYPE_CHANNEL = 3;
    	private static final byte DATATYPE_CHANNEL_PARAMETER = 4;
    	private static final byte DATATYPE_CHANNEL_DATA = 5;
    	private static final byte DATATYPE_CHANNEL_ANALYSISRESULT = 6;
    	
    	public byte[] file;
    	public int pos;
		public byte InfoLabel;
        public byte DataType;
        public int DataSize;
        
        public PitData(byte[] fileData) {
        	this.file = fileData;
        	this.pos = 0;
        }
        
        public void Next() {
            InfoLabel = this.file[this.pos];
            DataType = this.file[this.pos + 1];
            // The size is a 16-bit little-endian count: bytes for numeric values, 16-bit
            // characters for strings.
            DataSize = BitConverter.ToInt16(this.file, this.pos + 2);
            this.pos = this.pos + 4;
        }

        public void IgnoreValue() {
            this.pos += DataSize;
        }

        public void IgnoreString() {
            this.pos += DataSize * 2;
        }
        
        public void IgnoreAD() throws Exception {
            // The sample count is a 4-byte int, followed by that many 8-byte doubles.
            int i = GetInt();
            this.pos += i * 8;
        }
        
        public String GetString() {
        	char[] value = new char[DataSize];
            int i;
            for (i = 0; i < DataSize; i++) {
                // Each character is one little-endian 16-bit unit, made of the low byte plus 256
                // times the high byte.
                value[i] = (char) ((file[this.pos] & 0xFF) + (file[this.pos + 1] & 0xFF) * 256);
                this.pos += 2;
            }
            return new String(value);
        }

        public int GetInt() throws Exception {
            // The size check stops a mismatched record from being read as the wrong type and
            // leaving the cursor out of step.
            if (DataSize != 4)
                throw new Exception("解析 PTE 文件出现异常(GetInt)。");
            this.pos += 4;
            return BitConverter.ToInt32(this.file, this.pos - 4);
        }

        public double GetDouble() throws Exception {
            if (DataSize != 8)
                throw new Exception("解析 PTE 文件出现异常(GetDouble)。");
            this.pos += 8;
            return BitConverter.ToDouble(this.file, this.pos - 8);
        }

        /**
         * Despite its name, this overload advances pos past the 16 bytes it reads. Only the int
         * overload below leaves pos unchanged.
         */
        public String GetTimeStringNoPosAdd() throws Exception {
            if (DataSize != 16)
                throw new Exception("解析 PTE 文件出现异常(GetTime)。");
            String returnValue = BitConverter.SYSTEMTIMEToString(this.file,
                    this.pos);
            this.pos += 16;
            return returnValue;
        }
        
        public String GetTimeStringNoPosAdd(int pos) {
            return BitConverter.SYSTEMTIMEToString(this.file, pos);
        }
        
        public byte[] GetAD(int arraySize, double factor) {
            Double[] buffer = new Double[arraySize];
            Double max = Double.MIN_VALUE, min = Double.MAX_VALUE;
            for (int i = 0; i < arraySize; i++) {
                buffer[i] = BitConverter.ToDouble(this.file, this.pos);
                if (max < buffer[i])
                    max = buffer[i];
                if (min > buffer[i])
                    min = buffer[i];
                pos += 8;
            }
            // The samples are rescaled so the largest magnitude maps to 29491.2. For example, with
            // a peak of 2.0 the factor is 14745.6, so a sample of 1.0 becomes 14745, stored as
            // bytes 0x99, 0x39.
            double maxValue = 29491.2;
            if (max < -min)
                max = -min;
            factor = maxValue / max;
            byte[] value = new byte[2 * arraySize];
            for (int i = 0; i < arraySize; i++) {
                int j = (int) (buffer[i] * factor);
                value[i * 2] = (byte) (j & 0x00FF);
                value[i * 2 + 1] = (byte) ((j >> 8) & 0x00FF);
            }
            return value;
        }

        public boolean IsEof() {
            // Reaching or passing the end of the array counts as the end of the file.
            if (this.file.length <= this.pos) {
                return true;
            }
            return false;
        }
		
    	/**
    	 * 判断是否为 PIT 动测文件
    	 */
		public boolean isPitFile() {
			// Walks file-head records from the start of the file. The file counts as PIT only if a
			// label-3 string equals "PITE", ignoring case, before any other label or record type
			// appears. Running off the array also yields false.
			try {
				while (true) {
	    			Next();
	                switch (InfoLabel) {
	                    case 0:
	                        break;
	                    case 2:
	                        IgnoreString();
	                        break;
	                    case 3:
	                        String flag = GetString();
	                        return flag.equalsIgnoreCase("PITE");
	                    case 4:
	                    	IgnoreValue();
	                        break;
	                    default:
	                        return false;
	                }
	                if ((int) this.DataType != PitData.DATATYPE_FILEHEAD) {
	                	return false;
	                }
	    		}
			} catch (Exception e) {
				return false;
			}
		}
    }
    
    /**
     * Per-channel values filled by either parser. data holds the raw sample bytes, and sourceData
     * holds the float samples that later processing rewrites.
     */
    public class ChannelData {
    	public float sensitivity;
    	public float sampleRate;
    	public int sampleLength;
    	public float sampleGain;
    	public short sampleDelay;
    	public short signalType;
        public short filterFrequency = 3392;
    	public String sampleTime;
    	public byte[] sampleBak;
        public short pileTop = 0; // 桩顶位置
    	
    	public byte[] data;
        public float[] sourceData;
        
        /**
         * Finds the index of the largest-magnitude sample and caches it in pileTop. If that index
         * is 0, nothing is cached and the search repeats on the next call.
         */
        public int getPileTop() {
            if (pileTop > 0)
                return pileTop;
            int i, pileTop;
            float max = 0;
            pileTop = this.pileTop;
            for (i = 0; i < this.sourceData.length; i++) {
                if (max < Math.abs(this.sourceData[i])) {
                    pileTop = i;
                    max = Math.abs(this.sourceData[i]);
                }
            }
            this.pileTop = (short) (pileTop);
            return this.pileTop;
        }

        public int getPileBot() {
            if (pileTop <= 0)
                getPileTop();
            if (pileTop <= 0)
                return 0;
            if (this.sampleRate <= 0)
                return 0;
            // The bottom index adds pileLength × 2000000 / pileVelocity / sampleRate to the top,
            // using the enclosing document's length and velocity. For example, 10, 4000 and 20 add
            // 250 samples.
            return (int) (pileTop + pileLength * 2000000 / pileVelocity / sampleRate);
        }
    }
}
