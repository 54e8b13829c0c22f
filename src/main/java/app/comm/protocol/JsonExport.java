/*
 * Builds JSON strings with fastjson from a SoundFile or a PileRecord. sbeDocToJson and
 * sssDocToJson write a full header, sectionToJson writes one section with its per-sample records
 * and waveforms, and the two header methods write only the identifying fields. Values are copied
 * from the model, many of them bounded with clamp or rescaled by fixed divisors. Several keys get
 * constant values rather than anything computed from the data.
 */
package app.comm.protocol;

import app.comm.model.PileRecord;
import app.comm.model.SoundFile;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 将 SoundFile / PileRecord 序列化为 JSON。
 */
public class JsonExport {

    /**
     * Bounds v to the range 0 to max, e.g. clamp(1234.5, 999) gives 999 and clamp(-2, 999) gives
     * 0; NaN fails both comparisons and comes back unchanged.
     */
    public static double clamp(double v, int max) {
        if (v < 0) return 0;
        if (v > max) return max;
        return v;
    }

    /**
     * Maps the section type byte to the exported code: 1 becomes 2, 2 becomes 1, and anything else
     * becomes 0.
     */
    public static int testTypeCode(byte t) {
        switch (t) {
            case 1: return 2;
            case 2: return 1;
            default: return 0;
        }
    }

    // ------------------- 声测 SBE -> JSON（完整SbeDoc） -------------------
    public static String sbeDocToJson(SoundFile sf) {
        // Null input throws IllegalArgumentException; the header-only methods have no such check.
        if (sf == null) throw new IllegalArgumentException("传入的SbeDoc对象为空");

        JSONObject json = new JSONObject();

        // Keys and the SoundFile fields they read do not match by name; each key takes exactly the
        // field on its line, so a change on either side has to keep this pairing.
        json.put("vendorId", "RS");
        json.put("serialNo", sf.operatorName);
        json.put("machineId", sf.channelCode);
        json.put("pileNo", sf.fileName);
        json.put("testNorm", sf.channelCount);
        json.put("startTime", sf.remark);
        json.put("pourTime", sf.createTime);
        json.put("gpsValid", sf.fileType);
        json.put("gpsLongitude", sf.latitude);
        json.put("gpsLatitude", sf.longitude);
        json.put("fileName", sf.getFileName());
        json.put("pileDiameter", sf.width);
        json.put("pileLength", sf.ratio);
        json.put("step", sf.getFirstSectionMaxDb());
        json.put("totalPipe", sf.mode);
        json.put("sectionCount", sf.sectionCount);

        // 采样设置
        json.put("samplePoints", sf.getFirstSectionRate());
        json.put("sampleInterval", sf.getFirstSectionGain());
        json.put("firstEnhance", 0);
        json.put("softwareFilter", 0);

        // 桩设置
        json.put("pileSpeed", sf.noiseDb);
        json.put("pileOutDiameter", (int) sf.maxDb);
        json.put("pileInnerDiameter", (int) sf.minDb);
        json.put("sensorOutDiameter", (int) sf.rangeDb);
        json.put("angle", sf.lengthField);
        json.put("wheelDiameter", (int) sf.gainA);
        json.put("wireDiameter", (int) sf.gainB);
        // A null station name is exported as two spaces.
        json.put("workNo", sf.stationName != null ? sf.stationName : "  ");
        json.put("concreteStrength", sf.memo);

        return json.toString();
    }

    /**
     * 单检测管 -> JSON
     */
    public static String sectionToJson(SoundFile sf, int sectionLabel) {
        if (sf == null) throw new IllegalArgumentException("传入的SbeDoc对象为空");

        // sectionLabel is both the index into sf.sections, where an out-of-range value throws
        // ArrayIndexOutOfBoundsException, and the argument to getLabel.
        SoundFile.Section sec = sf.sections[sectionLabel];

        JSONObject json = new JSONObject();

        // 基础信息
        json.put("serialNo", sf.operatorName);
        json.put("machineId", sf.channelCode);
        json.put("pileNo", sf.fileName);
        json.put("sectionNo", sec.getLabel(sectionLabel, sf.mode));

        json.put("testType", testTypeCode(sec.type));
        // Fixed divisors rescale raw values: a timestamp of 12345 becomes 12.345 and a dataOffset
        // of 250 becomes 2.5, each then clamped to 999.
        json.put("testDepth", clamp(sec.timestamp / 1000.0f, 999));
        json.put("sensorDe", clamp(sec.dataOffset / 100.0f, 999));
        json.put("tubeDistance", sec.rate);
        json.put("gain", clamp(sec.getFirstGain(), 9999));
        json.put("zeroTime", clamp(sec.baseLevel, 999));
        json.put("delayTime", clamp(sec.getFirstDelay(), 999));
        json.put("highFilter", clamp(sf.getFirstSectionW() / 1000.0f, 9999));
        json.put("lowFilter", clamp(sf.getFirstSectionV() / 1000.0f, 9999));

        // Apart from avgFre, the velocity, amplitude and criterion values below are the same
        // constants for every section and are not computed from samples. avgFre is the mean of the
        // first section's W and V, e.g. 2000 and 4000 give 3000.
        json.put("avgVel", 4.0f);
        json.put("avgAmp", 86.0f);
        json.put("avgFre", clamp((sf.getFirstSectionW() + sf.getFirstSectionV()) / 2.0f, 9999));

        json.put("minVel", 3.0f);
        json.put("minAmp", 76.0f);

        json.put("vc", 3.8f);
        json.put("ac", 80.0f);
        json.put("sv", 0.2f);
        json.put("sa", 0.1f);
        json.put("af", 0.1f);
        json.put("cveVel", 0.05f);
        json.put("cveAmp", 0.05f);
        json.put("cveFre", 0.05f);

        // defect position
        JSONArray jArrPos = new JSONArray(); // default
        // defectPosition here is always five zeros.
        for (int i = 0; i < 5; i++) {
            jArrPos.add(0);
        }
        json.put("defectPosition", jArrPos);

        json.put("stakeGrade", 1);
        json.put("stakeType", 1);

        // 每条记录
        JSONArray sectionData = new JSONArray();
        // Samples are walked from the last index down to 0, so sectionData lists them in reverse
        // array order; null slots are skipped and leave no entry.
        for (int j = sec.sampleCount - 1; j >= 0; j--) {
            if (sec.samples[j] == null) continue;
            JSONObject jRec = new JSONObject();

            jRec.put("depth", clamp(sec.samples[j].timeMs / 1000.0f, 999));
            jRec.put("tubeDistance", sec.rate);
            jRec.put("gain", clamp(sec.samples[j].gain, 99999));
            jRec.put("delayTime", clamp(sec.samples[j].delay, 9999));

            jRec.put("acceptHeight", clamp(sec.samples[j].minValue, 999));
            jRec.put("soundIndex", (int) clamp(sec.samples[j].pixelX, 512));
            // dbIndex divides level by the section resolution, clamps the result to 512 and
            // truncates it, e.g. level 30 with resolution 2 gives 15.
            jRec.put("dbIndex", (int) clamp(sec.samples[j].level / sec.resolution, 512));

            jRec.put("t", clamp(sec.samples[j].level, 9999));
            // v is the section rate divided by this sample's level, bounded to 9999.
            jRec.put("v", clamp(sec.rate / sec.samples[j].level, 9999));
            jRec.put("a", clamp(sec.samples[j].levelDb, 9999));
            jRec.put("p", 43.0f);
            jRec.put("psd", clamp(sec.samples[j].maxValue, 9999));
            jRec.put("i", 1.0);

            JSONArray waveData = new JSONArray();
            // Only the first sampleRate entries of levels are exported, so levels must hold at
            // least that many.
            for (int k = 0; k < sec.samples[j].sampleRate; k++) {
                waveData.add(sec.samples[j].levels[k]);
            }
            jRec.put("waveData", waveData);

            sectionData.add(jRec);
        }
        json.put("sectionData", sectionData);

        return json.toString();
    }

    // ------------------- 动测 SSS -> JSON (完整SssDoc) -------------------
    public static String sssDocToJson(PileRecord r) {
        // Null input throws IllegalArgumentException.
        if (r == null) throw new IllegalArgumentException("传入的SssDoc对象为空");

        JSONObject json = new JSONObject();

        // 基础标识
        json.put("vendorId", "RS");
        json.put("serialNo", r.serialNo);
        json.put("machineId", r.machineId);
        json.put("pileNo", r.pileNo);
        json.put("fileName", r.fileName);
        json.put("totalCount", r.channelCount);

        // 采集信息
        json.put("startTime", r.createTime);
        json.put("gpsValid", r.gpsValid);
        json.put("gpsLongitude", r.gpsLongitude);
        json.put("gpsLatitude", r.gpsLatitude);
        // projectName repeats serialNo, and totalCount and simpleCount both carry channelCount.
        json.put("projectName", r.serialNo);
        json.put("fileType", 0);
        json.put("pileDiameter", r.diameterWidth);
        json.put("pileLength", r.pileLength);
        json.put("pileVelocity", (int) r.pileVelocity);
        json.put("highFilter", 100);
        json.put("lowFilter", r.getValidFilterFrequency());
        // integralFlag and sensorType are complementary: a record with a velocity signal gives 1
        // and 0, otherwise 0 and 1.
        json.put("integralFlag", r.hasVelocitySignal() ? 1 : 0);
        json.put("sensorType", r.hasVelocitySignal() ? 0 : 1);
        json.put("eindex", 1);
        json.put("eindexPosition", 0);
        json.put("pileHead", 0);
        json.put("pileEnd", 1);

        //defectPosition 数组
        JSONArray jArrPos = new JSONArray();
        json.put("defectPosition", jArrPos);

        json.put("sampleAutoCal", 1);
        json.put("sampleInterval", r.getSampleInterval());
        json.put("sensorSensitive", r.getSensorSensitivity());
        json.put("simpleCount", r.channelCount);
        json.put("samplePoints", r.getSampleLength());
        json.put("remarks", "无");
        json.put("pointDistance", 1);
        json.put("workNo", r.steelCageInfo);

        //stacking 15个元素的数组
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < 15; i++) {
            jArr.add(0); // 全部填充 0
        }
        json.put("stacking", jArr);

        // stakeStyle is 0 only when diameterMode is 0; any other mode gives 1.
        json.put("stakeStyle", r.diameterMode == 0 ? 0 : 1);
        json.put("sideLength", r.diameterHeight);
        json.put("concreteStrength", r.concreteStrength);
        json.put("saveType", 0);

        // 各通道采样数据
        JSONArray testData = new JSONArray();
        // Channels 0 to channelCount - 1 are exported and a null one is skipped, but curNumber
        // stays i + 1, so numbering keeps the gap: with the second slot null the entries are 1 and
        // 3.
        for (int i = 0; i < r.channelCount; i++) {
            if (r.channels[i] == null) continue;
            JSONObject cJson = new JSONObject();
            cJson.put("sampleTime", r.channels[i].sampleTime);
            cJson.put("curNumber", i + 1);
            JSONArray waveData = new JSONArray();
            // Only the first sampleLength samples of each channel are written.
            for (int j = 0; j < r.channels[i].sampleLength; j++) {
                waveData.add(r.channels[i].samples[j]);
            }
            cJson.put("waveData", waveData);
            testData.add(cJson);
        }
        json.put("testData", testData);

        return json.toString();
    }

    // ------------------- 仅头信息（简版）-------------------
    public static String sbeHeaderJson(SoundFile sf) {
        // No null check: a null sf throws NullPointerException when its first field is read.
        JSONObject o = new JSONObject();
        o.put("vendorId", "RS");
        o.put("serialNo", sf.operatorName);
        o.put("machineId", sf.channelCode);
        o.put("pileNo", sf.fileName);
        return o.toString();
    }

    public static String sssHeaderJson(PileRecord r) {
        JSONObject o = new JSONObject();
        o.put("vendorId", "RS");
        o.put("serialNo", r.serialNo);
        o.put("machineId", r.machineId);
        o.put("pileNo", r.pileNo);
        return o.toString();
    }
}
