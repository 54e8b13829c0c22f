/*
 * Rebuilds one test record from four kinds of packet: a GBK-encoded JSON header into baseInfo,
 * binary node packets into tempNodeList, a binary section packet into sectionList and a
 * fixed-layout end packet into endInfo. Node packets have to be parsed before the section packet,
 * because bytesToSectionArray hands each collected node to the section whose 32-byte SectionId
 * matches it, and nodes parsed afterwards remain only in tempNodeList. sort() then orders the
 * sections and the nodes inside each section. The JSON, section and node parsers return false on a
 * negative count, and the last two also return false on a text or sample length that does not fit
 * the packet; decoding exceptions pass to the caller.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.utils.NodeComparator;
import cn.com.quavilia.rsmultipleserverupload.utils.SectionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SbTcpTemp {
    public BaseInfo baseInfo;
    /**
     * Filled only by bytesToSectionArray and never cleared, so each further call appends more
     * sections.
     */
    public List<Section> sectionList;
    /**
     * Nodes stay here after being handed to a section; nothing in this class removes them, so a
     * later section packet distributes them again.
     */
    public List<Node> tempNodeList;//临时list，先收集测点，后按SectionId归入对应剖面
    /**
     * Stays null until bytesToEndInfo runs, as baseInfo does until bytesToBaseInfo.
     */
    public EndInfo endInfo;

    /**
     * Decodes the packet as GBK text and parses it as one JSON object; every key read with a getX
     * call is required, so a missing or mistyped key throws JSONException, and decimal values are
     * narrowed to float except the two coordinates.
     */
    public boolean bytesToBaseInfo(byte[] dataPackage) throws Exception {
        String content = new String(dataPackage, "GBK");
        JSONObject jsonObject = new JSONObject(content);
        // baseInfo is replaced before any field is read, so a call that throws or returns false
        // leaves a partly filled object behind.
        baseInfo = new BaseInfo();
        baseInfo.BaseInfoId = jsonObject.getString("BaseInfoId");
        baseInfo.VendorID = jsonObject.getString("VendorID");
        baseInfo.MachineId = jsonObject.getString("MachineId");
        baseInfo.SerialNo = jsonObject.getString("SerialNo");
        baseInfo.PileNo = jsonObject.getString("PileNo");
        baseInfo.Standard = jsonObject.getInt("Standard");
        baseInfo.StartTime = jsonObject.getString("StartTime");
        baseInfo.FileName = jsonObject.getString("FileName");
        baseInfo.PileDiameter = (float) jsonObject.getDouble("PileDiameter");
        baseInfo.PileLength = (float) jsonObject.getDouble("PileLength");
        baseInfo.Step = (float) jsonObject.getDouble("Step");
        baseInfo.TotalPipe = jsonObject.getInt("TotalPipe");
        baseInfo.SampleInterval = (float) jsonObject.getDouble("SampleInterval");
        baseInfo.SamplePoints = jsonObject.getInt("SamplePoints");
        baseInfo.ADBytes = jsonObject.getInt("ADBytes");
        baseInfo.Angle = jsonObject.getInt("Angle");
        baseInfo.HighFilter = (float) jsonObject.getDouble("HighFilter");
        baseInfo.LowFilter = (float) jsonObject.getDouble("LowFilter");
        baseInfo.AmpRatio = (float) jsonObject.getDouble("AmpRatio");
        baseInfo.coordinateX = (double) jsonObject.getDouble("coordinateX");
        baseInfo.coordinateY = (double) jsonObject.getDouble("coordinateY");
        baseInfo.GpsIsValid = jsonObject.getInt("GpsIsValid");
        JSONObject customParamObject = jsonObject.getJSONObject("CustomParam");
        baseInfo.customParam = new CustomParam();
        baseInfo.customParam.PileType = customParamObject.getInt("PileType");
        baseInfo.customParam.WaveBaseLine = customParamObject.getInt("WaveBaseLine");
        baseInfo.customParam.FWEnHance = customParamObject.getInt("FWEnHance");
        baseInfo.customParam.DigitalFilter = customParamObject.getInt("DigitalFilter");
        baseInfo.customParam.PipeVelocity = (float) customParamObject.getDouble("PipeVelocity");
        baseInfo.customParam.PipeInnerDia = (float) customParamObject.getDouble("PipeInnerDia");
        baseInfo.customParam.PipeOutDia = (float) customParamObject.getDouble("PipeOutDia");
        baseInfo.customParam.SensorOutDia = (float) customParamObject.getDouble("SensorOutDia");
        baseInfo.customParam.WheelDia = (float) customParamObject.getDouble("WheelDia");
        baseInfo.customParam.LineDia = (float) customParamObject.getDouble("LineDia");
        baseInfo.customParam.SectionCount = customParamObject.getInt("SectionCount");
        // Zero passes and gives empty arrays, though the SectionName and SectionId arrays must
        // still be present; a negative count returns false with every field above already set.
        if (baseInfo.customParam.SectionCount < 0) {
            return false;
        }
        baseInfo.customParam.SectionName = new String[baseInfo.customParam.SectionCount];
        JSONArray jsonArray1 = customParamObject.getJSONArray("SectionName");

        for (int i = 0; i < baseInfo.customParam.SectionCount; i++) {
            // optString yields an empty string past the end of the JSON array, so a SectionCount
            // of 3 with two names gives a third name of "", while extra entries are ignored.
            baseInfo.customParam.SectionName[i] = jsonArray1.optString(i);
        }
        baseInfo.customParam.SectionId = new String[baseInfo.customParam.SectionCount];
        JSONArray jsonArray2 = customParamObject.getJSONArray("SectionId");

        for (int i = 0; i < baseInfo.customParam.SectionCount; i++) {
            // Ids are paired with names by index and padded or cut the same way.
            baseInfo.customParam.SectionId[i] = jsonArray2.optString(i);
        }
        return true;

    }


    //解析断面信息
    public boolean bytesToSectionArray(byte[] dataPackage) throws Exception {

        // Layout: a 4-byte count, then per section 32 bytes BaseInfoId, 32 bytes SectionId, 4
        // bytes TestMode, a 4-byte length followed by that many GBK bytes of SectionNo, and 21
        // four-byte numbers; with a 6-byte SectionNo one section is 32+32+4+4+6+84 = 162 bytes, so
        // two sections make 4+324 = 328 bytes.
        int sectionCount = BitConverter.ToInt32(dataPackage, 0);
        if (sectionCount < 0)
            return false;
        int startIndex = 4;
        for (int i = 0; i < sectionCount; i++) {
            Section section = new Section();

            // Both ids are kept as raw 32-byte arrays, not decoded; SectionId is the key that
            // nodes are matched on below.
            System.arraycopy(dataPackage, startIndex, section.BaseInfoId, 0, 32);
            startIndex += 32;
            System.arraycopy(dataPackage, startIndex, section.SectionId, 0, 32);
            startIndex += 32;

            section.TestMode = BitConverter.ToInt32(dataPackage, startIndex);
            startIndex += 4;

            int noLength = BitConverter.ToInt32(dataPackage, startIndex);
            startIndex += 4;
            // The length must be non-negative and fit in the bytes after it; returning false here
            // keeps the sections already added in this call and skips the node distribution.
            if (noLength < 0 || noLength > dataPackage.length - startIndex)
                return false;
            section.SectionNo = BitConverter.BytesToGBKString(dataPackage, startIndex, noLength);
            startIndex += noLength;

            section.TubeDistance = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.SensorDE = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.ZeroTime = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.InitialDepth = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            // Taken from the packet as is; nothing here compares it with how many nodes end up in
            // nodeList.
            section.NodesCount = BitConverter.ToInt32(dataPackage, startIndex);
            startIndex += 4;

            section.AvgV = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.AvgA = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.AvgF = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.MinV = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.MinA = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.VC = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.AC = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.FC = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.SV = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.SA = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.SF = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.CveV = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.CveAmp = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.CveFreq = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.Homogeneity = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            section.Depth = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;
            sectionList.add(section);

        }
        Log.i(TAG, "剖面个数" + sectionList.size());

        // Each collected node goes to the first section, including sections from earlier calls,
        // whose SectionId equals its own in all 32 bytes; the break stops a node from being added
        // to two sections with the same id.
        for (int i = 0; i < tempNodeList.size(); i++) {
            Node tempNode = tempNodeList.get(i);
            for (int j = 0; j < sectionList.size(); j++) {
                if (compareByteArray(tempNode.SectionId, sectionList.get(j).SectionId)) {
                    sectionList.get(j).nodeList.add(tempNode);
                    break;
                } else {
                    // The loss is logged only after the last section has been checked; with an
                    // empty sectionList the inner loop never runs and every node is skipped
                    // without a log.
                    if (j == sectionList.size() - 1) {
                        Log.e(TAG, "node包被遗弃，原因：无法从现有的剖面列表中找到对应的SectionId");
                    }

                }
            }
        }

        return true;
    }

    public boolean bytesToNodeArray(byte[] dataPackage) throws Exception {
        // Layout: a 4-byte count, then per node 32 bytes SectionId, 32 bytes NodeId, Depth,
        // RecvHeight, a 4-byte length with that many GBK bytes of SampleTime, eight four-byte
        // values, a 4-byte SampleLength and SampleLength 2-byte samples; a 19-byte time with 1024
        // samples takes 112+19+2048 = 2179 bytes.
        int startIndex = 0;
        int NodeCount = BitConverter.ToInt32(dataPackage, startIndex);
        startIndex += 4;
        Log.i("bytesToNodeArray测点个数", NodeCount + "");
        if (NodeCount < 0)
            return false;
        for (int i = 0; i < NodeCount; i++) {
            Log.i("node解析", i + "");
            Node node = new Node();

            System.arraycopy(dataPackage, startIndex, node.SectionId, 0, 32);
            startIndex += 32;
            System.arraycopy(dataPackage, startIndex, node.NodeId, 0, 32);
            startIndex += 32;

            node.Depth = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            node.RecvHeight = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            int textLength = BitConverter.ToInt32(dataPackage, startIndex);
            startIndex += 4;
            // Same bound as the section text length; nodes appended before a failure stay in
            // tempNodeList.
            if (textLength < 0 || textLength > dataPackage.length - startIndex)
                return false;
            node.SampleTime = BitConverter.BytesToGBKString(dataPackage, startIndex, textLength);
            startIndex += textLength;

            node.Gain = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            node.Delay = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            node.SWMaxI = BitConverter.ToInt32(dataPackage, startIndex);
            startIndex += 4;

            node.T1 = BitConverter.ToInt32(dataPackage, startIndex);
            startIndex += 4;

            node.T = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            node.A = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            node.P = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            node.PSD = BitConverter.ToSingle(dataPackage, startIndex);
            startIndex += 4;

            node.SampleLength = BitConverter.ToInt32(dataPackage, startIndex);
            startIndex += 4;
            // Bounded by half the remaining bytes rounded down, since each sample is two bytes;
            // with 5 bytes left at most 2 samples pass.
            if (node.SampleLength < 0 || node.SampleLength > (dataPackage.length - startIndex) / 2)
                return false;

            node.WaveData = new short[node.SampleLength];
            for (int j = 0; j < node.SampleLength; j++) {
                node.WaveData[j] = BitConverter.ToInt16(dataPackage, startIndex);
                startIndex += 2;
            }
            // Nodes are only collected here; they reach a section's nodeList when the section
            // packet is parsed.
            tempNodeList.add(node);
        }

        return true;
    }

    /**
     * Equal only when both arrays exist, have the same length and match byte for byte; two null
     * arrays compare as unequal.
     */
    private boolean compareByteArray(byte[] b1, byte[] b2) {
        if (b1 == null || b2 == null) {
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

    /**
     * Fixed layout: SerialNo 24, PileNo 16 and BaseInfoId 32 bytes copied raw, then NodeCount at
     * offset 72 and SectionCount at offset 76, 80 bytes in all; there is no count check, so the
     * method returns true whenever nothing throws.
     */
    public boolean bytesToEndInfo(byte[] dataPackage) throws Exception {
        endInfo = new EndInfo();
        int startIndex = 0;
        System.arraycopy(dataPackage, startIndex, endInfo.SerialNo, 0, 24);

        startIndex += 24;
        System.arraycopy(dataPackage, startIndex, endInfo.PileNo, 0, 16);

        startIndex += 16;
        System.arraycopy(dataPackage, startIndex, endInfo.BaseInfoId, 0, 32);

        startIndex += 32;
        // The counts are only stored; this class never compares them with the sizes of
        // tempNodeList or sectionList.
        endInfo.NodeCount = BitConverter.ToInt32(dataPackage, startIndex);

        startIndex += 4;
        endInfo.SectionCount = BitConverter.ToInt32(dataPackage, startIndex);

        return true;

    }


    /**
     * Only the two lists are created; baseInfo and endInfo stay null until their packets are
     * parsed.
     */
    public SbTcpTemp() {
        this.sectionList = new ArrayList<Section>();
        this.tempNodeList = new ArrayList<Node>();
    }

    /**
     * Header values from the JSON packet; customParam holds the nested object, whose section
     * arrays are sized from its own SectionCount.
     */
    public class BaseInfo {
        public String BaseInfoId;
        public String VendorID;
        public String MachineId;
        public String SerialNo;
        public String PileNo;
        public int Standard;
        public String StartTime;
        public String FileName;
        public float PileDiameter;
        public float PileLength;
        public float Step;
        public int TotalPipe;
        public float SampleInterval;
        public int SamplePoints;
        public int ADBytes;
        public int Angle;
        public float HighFilter;
        public float LowFilter;
        public float AmpRatio;
        public CustomParam customParam;
        public double coordinateX;
        public double coordinateY;
        public int GpsIsValid;

    }

    /**
     * SectionName and SectionId each have exactly SectionCount entries and are paired by index.
     */
    public class CustomParam {
        public int PileType;
        public int WaveBaseLine;
        public int FWEnHance;
        public int DigitalFilter;
        public float PipeVelocity;
        public float PipeInnerDia;
        public float PipeOutDia;
        public float SensorOutDia;
        public float WheelDia;
        public float LineDia;
        public int SectionCount;
        public String[] SectionName;
        public String[] SectionId;
    }

    /**
     * A non-static inner class, so each instance belongs to an SbTcpTemp object; its nodeList
     * receives the nodes whose SectionId matches.
     */
    public class Section {
        public byte[] BaseInfoId;
        public byte[] SectionId;
        public int TestMode;
        public String SectionNo;
        public float TubeDistance;
        public float SensorDE;
        public float ZeroTime;
        public float InitialDepth;
        public int NodesCount;
        public float AvgV;
        public float AvgA;
        public float AvgF;
        public float MinV;
        public float MinA;
        public float VC;
        public float AC;
        public float FC;
        public float SV;
        public float SA;
        public float SF;
        public float CveV;
        public float CveAmp;
        public float CveFreq;
        public float Homogeneity;
        public float Depth;
        public List<Node> nodeList;

        /**
         * The two id arrays are pre-sized to 32 because the parser copies into them with
         * System.arraycopy rather than assigning new arrays.
         */
        public Section() {
            this.BaseInfoId = new byte[32];
            this.SectionId = new byte[32];
            this.nodeList = new ArrayList<Node>();
        }
    }


    public class EndInfo {
        public byte[] SerialNo;
        public byte[] PileNo;
        public byte[] BaseInfoId;
        public int NodeCount;
        public int SectionCount;


        /**
         * Sizes match the 24, 16 and 32 bytes that bytesToEndInfo copies into these arrays.
         */
        public EndInfo() {
            SerialNo = new byte[24];
            PileNo = new byte[16];
            BaseInfoId = new byte[32];


        }

    }

    public class Node {
        public byte[] SectionId;
        public byte[] NodeId;
        public float Depth;
        public float RecvHeight;
        public String SampleTime;
        public float Gain;
        public float Delay;
        public int SWMaxI;
        public int T1;
        public float T;
        public float A;
        public float P;
        public float PSD;
        public int SampleLength;
        public short[] WaveData;

        /**
         * SectionId must be 32 bytes to match Section.SectionId in compareByteArray, which also
         * checks length.
         */
        public Node() {
            this.SectionId = new byte[32];
            this.NodeId = new byte[32];
        }
    }


    /**
     * An instance field, so its initializer runs before the constructor body and the tag is set
     * before any parser logs.
     */
    private final String TAG = "SbTcpTemp";

    /**
     * Sorts in place with Collections.sort, which is stable, so elements the comparators rank
     * equal keep their current order; tempNodeList is not sorted, and this should run after
     * bytesToSectionArray so nodes are already in their sections.
     */
    public void sort() {
        //list原地排序
        Collections.sort(this.sectionList, new SectionComparator());
        //按照Section中得测点列表进行排序
        for (Section sectionItem : this.sectionList) {
            Collections.sort(sectionItem.nodeList, new NodeComparator());
        }
    }
}
