/*
 * Decodes a project that arrives in separate parts into public fields: a GBK JSON description, an
 * 80-byte binary header, a packet of node records with waveforms, and a packet of section records.
 * It then links each node to the section with the same 32-byte id. parseJson has to run before any
 * packet with an empty id, because empty ids are filled from sectionUuids. parseNodes has to run
 * before parseSections, which does the linking at its end, and sortSections comes last. The packet
 * parsers return false on a negative count or an overrunning length, and keep any records already
 * added.
 */
package app.comm.protocol;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理工程文件解析, 并将测点(Node)分配到对应的剖面(Section)
 * */
public class PileDataParser {
    public boolean valid = true;

    public final String logTag = "SbTcpTemp";

    /**
     * 存放结构体 Section 的数组
     */
    public List<Section> sections = new ArrayList<Section>();

    /**
     * 存放结构体 WaveRecord 的数组,先收到的Node包在前面
     */
    public List<WaveRecord> nodes = new ArrayList<WaveRecord>();

    /**
     * 工程文件Json信息
     */
    public ProgressInfo header;

    /**
     * 每一个section只有分配一个uuid, 这样node和section才能一一对应
     * **/
    public String []sectionUuids;

    /**
     * 排序所有的Section, 以及排序Section中的node
     * */
    public void sortSections() {
        //对剖面进行排序
        Collections.sort(sections, new SectionComparator());

        //对Node进行排序
        for (Section section : sections) {
            // Only nodes that were linked in parseSections are sorted here; unmatched nodes stay
            // only in the top-level nodes list.
            Collections.sort(section.nodes, new DescendingComparator());
        }
    }

    /**
     * Used to match node ids with section ids. A null on either side counts as unequal, so a null
     * id never matches.
     */
    private boolean bytesEqual(byte[] b1, byte[] b2) {
        if (b1 == null ||b2 == null) {
            return false;
        }

        if (b1.length != b2.length) {
            return false;
        }

        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }

        return true;
    }

    // 字节之和为0时视为空Id
    private boolean isAllZero(byte[] b) {
        // Null counts as empty. Otherwise the signed byte values are summed, and a total of zero
        // marks the id as empty.
        if (b == null) {
            return true;
        }

        int sum = 0;
        for (byte val : b) {
            sum += val;
        }

        if (sum == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Filled by parseJson; no method in this class sets total or completed.
     */
    public class ProgressInfo {
        public String baseInfoId;

        public String vendorId;
        //仪器标识
        public String machineId;
        //工程编号
        public String serialNo;
        //桩号
        public String pileNo;

        public int standard;
        //开始时间
        public String startTime;
        //工程文件名
        public String fileName;

        //桩径
        public float pileDiameter;
        //桩长
        public float pileLength;
        //测量步长
        public float step;
        //管数
        public int totalPipe;
        //采样间隔
        public float sampleInterval;
        //采样点数
        public int samplePoints;
        //采样精度
        public int adBytes;
        //补偿角
        public int angle;
        //高通
        public float highFilter;
        //低通
        public float lowFilter;
        //增益
        public float ampRatio;

        //经度
        public double coordinateX;
        //纬度
        public double coordinateY;
        //GPS
        public int gpsIsValid;

        //工程文件CustomParam
        public CustomParam customParam;

        // 测点总数与已收测点数（协议在结束包之前不带总数，为0时按收包数计进度）
        public int total;
        public int completed;
    }

    /**
     * sectionNames and sectionIds both get sectionCount entries, with "" wherever the JSON array
     * is shorter.
     */
    public class CustomParam {
        //桩类型
        public int pileType;
        //波基线
        public int waveBaseLine;
        //是否波形增强
        public int fwEnhance;
        //数字滤波
        public int digitalFilter;
        //声速
        public float pipeVelocity;
        //管内径
        public float pipeInnerDia;
        //管外径
        public float pipeOutDia;
        //探头外径
        public float sensorOutDia;
        //轮径
        public float wheelDia;
        //线径
        public float lineDia;
        //剖面个数
        public int sectionCount;
        //剖面名称
        public String[] sectionNames;
        //剖面Id
        public String[] sectionIds;
    }

    /**
     * One record from parseSections. An empty sectionId is replaced with a generated id so that
     * nodes can still be matched to it.
     */
    public class Section {
        public byte[] header = new byte[32];
        //剖面Id(使用ASC码)
        public byte[] sectionId = new byte[32];
        //序号
        public int index;
        //剖面名称
        public String name;

        //起始深度
        public float startDepth;
        //终点深度
        public float endDepth;
        //测量步长
        public float stepDepth;
        //桩径
        public float pileDiameter;
        //采样点数
        public int pointCount;
        //声速
        public float velocity;
        public float speed;
        //振幅倍率
        public float amplitudeScale;
        //增益
        public float gain;
        //偏移
        public float offset;
        //开始时间
        public float timeStart;
        //结束时间
        public float timeEnd;
        //采样频率
        public float sampleRate;
        //高通
        public float highFilter;
        //低通
        public float lowFilter;
        //振幅比
        public float ampRatio;
        //角度
        public float angle;
        //X轴位置
        public float coordX;
        //Y轴位置
        public float coordY;
        //振幅门槛
        public float ampThreshold;
        //预留
        public float reserved;

        // 根据 sectionId 确定 section 与 Node 的对应关系
        public List<WaveRecord> nodes = new ArrayList<WaveRecord>();
    }

    /**
     * One record from parseNodes; its sectionId decides which Section.nodes list it joins.
     */
    public class WaveRecord {
        //剖面Id(使用ASC码)
        public byte[] sectionId = new byte[32];
        //测点Id(使用ASC码)
        public byte[] nodeId = new byte[32];
        //深度
        public float depth;
        //位置
        public float position;
        //标签
        public String label;
        //声速
        public float velocity;
        //测点温度
        public float temperature;
        //WAVEDATA测点波形数据保存与数组的起点
        public int startIndex;
        //波形数据每点的时间间隔
        public int sampleRate;
        //桩径或管距
        public float pipeDia;
        //波幅
        public float amplitude;
        //增益
        public float gain;
        //波形偏移
        public float offset;
        //该Node包中的波形点数
        public int sampleCount;
        //波形数据
        public short[] samples;
    }

    /**
     * Layout read by parseFileHeader: raw byte fields at offsets 0, 24 and 40, then ints at
     * offsets 72 and 76.
     */
    public class FileHeader {
        public byte[] ident = new byte[24];
        // tag
        public byte[] tag = new byte[16];
        // 工程名
        public byte[] description = new byte[32];
        //测点个数
        public int nodeCount;
        //剖面个数
        public int sectionCount;
    }

    /**
     * Encodes the id as GB2312 into a fixed 32-byte buffer. Longer ids are cut at 32 bytes and
     * shorter ones are followed by zeros; a 32-character generated hex id fills it exactly.
     * sectionIndex must lie within sectionUuids.
     */
    public byte[] getSectionIdBytes(int sectionIndex) {
        byte []buff = new byte[32];
        try {
            byte []idBuff = sectionUuids[sectionIndex].getBytes("GB2312");
            int len = Math.min(buff.length, idBuff.length);
            System.arraycopy(idBuff, 0, buff, 0, len);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buff;
    }

    public String getSectionId(int sectionIndex) {
        return sectionUuids[sectionIndex];
    }

    /**
     * 解析工程文件Json数据
     */
    public boolean parseJson(byte[] buff) throws Exception {
        // org.json's getString, getInt, getDouble and getJSONObject throw when a key is missing or
        // has the wrong type, so a missing required key ends the parse with an exception rather
        // than false.
        String jsonStr = new String(buff, "GBK");
        JSONObject json = new JSONObject(jsonStr);
        header = new ProgressInfo();

        header.baseInfoId = json.getString("BaseInfoId");
        header.vendorId = json.getString("VendorID");
        header.machineId = json.getString("MachineId");
        header.serialNo = json.getString("SerialNo");
        header.pileNo = json.getString("PileNo");
        header.standard = json.getInt("Standard");
        header.startTime = json.getString("StartTime");
        header.fileName = json.getString("FileName");

        header.pileDiameter = (float) json.getDouble("PileDiameter");
        header.pileLength = (float) json.getDouble("PileLength");
        header.step = (float) json.getDouble("Step");

        header.totalPipe = json.getInt("TotalPipe");
        header.sampleInterval = (float) json.getDouble("SampleInterval");
        header.samplePoints = json.getInt("SamplePoints");
        header.adBytes = json.getInt("ADBytes");

        header.angle = json.getInt("Angle");
        header.highFilter = (float) json.getDouble("HighFilter");
        header.lowFilter = (float) json.getDouble("LowFilter");
        header.ampRatio = (float) json.getDouble("AmpRatio");

        header.coordinateX = json.getDouble("coordinateX");
        header.coordinateY = json.getDouble("coordinateY");
        header.gpsIsValid = json.getInt("GpsIsValid");

        JSONObject cParam = json.getJSONObject("CustomParam");
        header.customParam = new CustomParam();
        header.customParam.pileType = cParam.getInt("PileType");
        header.customParam.waveBaseLine = cParam.getInt("WaveBaseLine");
        header.customParam.fwEnhance = cParam.getInt("FWEnHance");
        header.customParam.digitalFilter = cParam.getInt("DigitalFilter");
        header.customParam.pipeVelocity = (float) cParam.getDouble("PipeVelocity");

        header.customParam.pipeInnerDia = (float) cParam.getDouble("PipeInnerDia");
        header.customParam.pipeOutDia = (float) cParam.getDouble("PipeOutDia");
        header.customParam.sensorOutDia = (float) cParam.getDouble("SensorOutDia");
        header.customParam.wheelDia = (float) cParam.getDouble("WheelDia");
        header.customParam.lineDia = (float) cParam.getDouble("LineDia");

        header.customParam.sectionCount = cParam.getInt("SectionCount");
        // A negative count returns false after header has already been replaced and partly filled.
        // A count of zero is accepted and gives empty arrays.
        if (header.customParam.sectionCount < 0) {
            return false;
        }
        header.customParam.sectionNames = new String[header.customParam.sectionCount];
        JSONArray nameArray = cParam.getJSONArray("SectionName");
        for (int i = 0; i < header.customParam.sectionCount; i += 1) {
            // optString returns "" past the end of the array, so a short SectionName array still
            // yields sectionCount names.
            header.customParam.sectionNames[i] = nameArray.optString(i);
        }

        header.customParam.sectionIds = new String[header.customParam.sectionCount];
        sectionUuids = new String[header.customParam.sectionCount];
        for (int i = 0; i < header.customParam.sectionCount; i += 1) {
            // A UUID with its dashes removed is 32 hex characters, which matches the 32-byte id
            // buffer.
            sectionUuids[i] = UUID.randomUUID().toString().replace("-","");
        }

        // 有SectionId时使用它, 否则保留生成的uuid
        JSONArray sectionIdArray = cParam.getJSONArray("SectionId");
        for (int i = 0; i < header.customParam.sectionCount; i += 1) {
            header.customParam.sectionIds[i] = sectionIdArray.optString(i);
            // Only non-empty SectionId entries replace the generated UUID, so every index keeps a
            // non-empty id.
            if (!header.customParam.sectionIds[i].equals("")) {
                sectionUuids[i] = header.customParam.sectionIds[i];
            }
        }
        return true;
    }

    public FileHeader fileHeader;
    /**
     * Needs at least 72 bytes before the int reads, or arraycopy throws; returns true whenever no
     * exception occurs.
     */
    public boolean parseFileHeader(byte[] buff) throws Exception {
        fileHeader = new FileHeader();
        System.arraycopy(buff, 0, fileHeader.ident, 0, 24);
        System.arraycopy(buff, 24, fileHeader.tag, 0, 16);
        System.arraycopy(buff, 40, fileHeader.description, 0, 32);
        fileHeader.nodeCount = ByteUtil.readInt(buff, 72);
        fileHeader.sectionCount = ByteUtil.readInt(buff, 76);

        return true;
    }

    /**
     * Appends to nodes instead of replacing it, so repeated calls accumulate records.
     */
    public boolean parseNodes(byte[] buff) throws Exception {
        int nCount = ByteUtil.readInt(buff, 0);
        Log.i("bytesToNodeArray测点个数",  "" + nCount);
        if (nCount < 0) {
            return false;
        }
        // Each record holds two 32-byte ids, depth and position, a label length followed by GBK
        // label bytes, eight four-byte fields, the sample count, and then two bytes per sample.
        // The fixed part is 112 bytes, so a 6-byte label with 100 samples takes 318 bytes.
        int idx = 4;
        for (int i = 0; i < nCount; i += 1) {
            WaveRecord r = new WaveRecord();

            System.arraycopy(buff, idx, r.sectionId, 0, 32);
            if (isAllZero(r.sectionId)) {
                // An empty id takes the generated id at the node's position i within this packet.
                // A zero-id section at position i gets the same id in parseSections, which is how
                // the two pair up.
                r.sectionId = getSectionIdBytes(i);
            }
            idx += 32;

            System.arraycopy(buff, idx, r.nodeId, 0, 32);
            idx += 32;
            r.depth = ByteUtil.readFloat(buff, idx);
            idx += 4;
            r.position = ByteUtil.readFloat(buff, idx);
            idx += 4;
            int l = ByteUtil.readInt(buff, idx);
            idx += 4;
            // Checked before reading: a negative or overlong label returns false and leaves
            // earlier nodes in the list.
            if (l < 0 || l > buff.length - idx) {
                return false;
            }
            r.label = ByteUtil.readGbkString(buff, idx, l);
            idx += l;

            r.velocity = ByteUtil.readFloat(buff, idx);
            idx += 4;
            r.temperature = ByteUtil.readFloat(buff, idx);
            idx += 4;
            r.startIndex = ByteUtil.readInt(buff, idx);
            idx += 4;
            r.sampleRate = ByteUtil.readInt(buff, idx);
            idx += 4;
            r.pipeDia = ByteUtil.readFloat(buff, idx);
            idx += 4;
            r.amplitude = ByteUtil.readFloat(buff, idx);
            idx += 4;
            r.gain = ByteUtil.readFloat(buff, idx);
            idx += 4;
            r.offset = ByteUtil.readFloat(buff, idx);
            idx += 4;
            r.sampleCount = ByteUtil.readInt(buff, idx);
            idx += 4;

            // Halving the remaining bytes caps the count at the number of whole shorts left; for
            // example, 201 remaining bytes allow at most 100 samples.
            if (r.sampleCount < 0 || r.sampleCount > (buff.length - idx) / 2) {
                return false;
            }
            r.samples = new short[r.sampleCount];
            for (int j = 0; j < r.sampleCount; j += 1) {
                r.samples[j] = ByteUtil.readShort(buff, idx);
                idx += 2;
            }
            nodes.add(r);
        }

        return true;
    }

    /**
     * 解析剖面数据, 并把已收到的测点分配到对应的剖面
     */
    public boolean parseSections(byte[] buff) throws Exception {
        // Each record holds a 32-byte raw header, a 32-byte id, an index, a name length followed
        // by the GBK name, and 21 four-byte values: 156 fixed bytes plus the name.
        int count = ByteUtil.readInt(buff, 0);
        // number of section
        if (count < 0) {
            return false;
        }
        int idx = 4;
        for (int i = 0; i < count; i += 1) {
            Section s = new Section();

            System.arraycopy(buff, idx, s.header, 0, 32);
            idx += 32;
            System.arraycopy(buff, idx, s.sectionId, 0, 32);
            if (isAllZero(s.sectionId)) {
                // Same fallback as in parseNodes, keyed by the section's position i.
                s.sectionId = getSectionIdBytes(i);
            }
            idx += 32;
            s.index = ByteUtil.readInt(buff, idx);
            idx += 4;
            int l = ByteUtil.readInt(buff, idx);
            idx += 4;
            if (l < 0 || l > buff.length - idx) {
                return false;
            }
            s.name = ByteUtil.readGbkString(buff, idx,  l);
            idx += l;

            s.startDepth = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.endDepth = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.stepDepth = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.pileDiameter = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.pointCount = ByteUtil.readInt(buff, idx);
            idx += 4;

            s.velocity = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.speed = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.amplitudeScale = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.gain = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.offset = ByteUtil.readFloat(buff, idx);
            idx += 4;

            s.timeStart = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.timeEnd = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.sampleRate = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.highFilter = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.lowFilter = ByteUtil.readFloat(buff, idx);
            idx += 4;

            s.ampRatio = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.angle = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.coordX = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.coordY = ByteUtil.readFloat(buff, idx);
            idx += 4;

            s.ampThreshold = ByteUtil.readFloat(buff, idx);
            idx += 4;
            s.reserved = ByteUtil.readFloat(buff, idx);
            idx += 4;

            sections.add(s);
        }

        Log.i(logTag, "剖面个数" + sections.size());

        // Each node joins the first section with an equal id, and the search stops there. A node
        // still unmatched at the last section is logged and stays only in nodes. With no sections,
        // nothing is linked and nothing is logged.
        for (int i = 0; i < nodes.size(); i += 1) {
            WaveRecord r = nodes.get(i);
            for (int j = 0; j < sections.size(); j += 1) {
                if (bytesEqual(r.sectionId, sections.get(j).sectionId)) {
                    sections.get(j).nodes.add(r);
                    break;
                }
                else if (j == sections.size() - 1) {
                    Log.e(logTag, "node包被遗弃，原因：无法从现有的剖面列表中找到对应的SectionId");
                }
            }
        }

        for (int i = 0; i < sections.size(); i += 1) {
            // Skipping empty sections keeps nodes.get(0) from failing.
            if (sections.get(i).nodes.isEmpty()) {
                continue;
            }
            Log.i("测点波幅", "剖面："+ sections.get(i).sectionId + "  深度： " + sections.get(i).nodes.get(0).depth +"   波幅：" + sections.get(i).nodes.get(0).amplitude);
        }

        return true;
    }
}
