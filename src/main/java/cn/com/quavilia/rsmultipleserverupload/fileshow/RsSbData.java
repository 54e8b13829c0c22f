/*
 * Parses an SB record. A BaseData object supplies the header fields, and each SectionData entry
 * becomes a Section holding its Nodes and their waveforms. While nodes are read, each Section
 * tracks its largest absolute sample and the range of delay times. Once a section's nodes are all
 * in, normalizeAmp uses that maximum to scale every waveform into 0..15. Velocity and amplitude
 * lines are computed on first request and cached per section.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RsSbData extends RsData {


    public class Node implements Serializable{
        public int Depth=0;          // 孔深
        public float EllipsisTime=0;  // 时延
        public float Gain=0;          // 增益
        public float Frequency=0;     // 频率
        public float FirstPeakValue=0;// 首峰值
        public float FirstPeakTime=0; // 首波时间
        public short[] Data = new short[0];//波形
        /**
         * Cache for ampNorlize; once set, later calls return it whatever argument they pass.
         */
        private short[] NormalizedAmp = null;

        /**
         * Divides samples by maxAbsAmp/16 using integer division and clamps the result to 0..15.
         * With maxAbsAmp 320 the divisor is 20, so 250 becomes 12 and -100 becomes -5, then 0.
         * Below 16 the divisor is 0, and an all-zero array of Data.length is returned.
         */
        public short[] ampNorlize(short maxAbsAmp){
            short maxReference = 15;

            if(NormalizedAmp != null){
                return NormalizedAmp;
            }

            short ampScalor = (short)(maxAbsAmp / 16);

            NormalizedAmp = new short[Data.length];

            if(ampScalor == 0){
                return NormalizedAmp;
            }

            for(int sampleIndex = 0; sampleIndex < Data.length; sampleIndex++){
                NormalizedAmp[sampleIndex] = (short)(Data[sampleIndex]/ampScalor);

                if(NormalizedAmp[sampleIndex] > maxReference){
                    NormalizedAmp[sampleIndex] = maxReference;
                }else if(NormalizedAmp[sampleIndex] < 0){
                    NormalizedAmp[sampleIndex] = 0;
                }
            }
            return NormalizedAmp;
        }
    }

    public class Section implements Serializable{

        public String SectionName="";     // 剖面名称
        public String  TestMode="";       // 测试模式
        public float   TubeDistance=0;    // 接收、发射管间距
        public int     Step=0;            // 测试步长
        public float   ZeroTime=0;        // 零时
        public float   SampleInterval=0;  // 采样间隔
        public int     SampleLength=0;    // 采样长度（单位：点）
        public float   XcHeight=0;        // 套管高度
        public int     NodesCount=0;      // 节点数
        public List<Node> NodeList = new ArrayList<Node>();

        /**
         * Filled on the first createVLine call; later changes to NodeList or TubeDistance are not
         * reflected.
         */
        private float[] VelocityLine;
        /**
         * Velocity per node is TubeDistance divided by FirstPeakTime; for example, 1.0 / 0.25 =
         * 4.0. The loop runs to NodesCount, not NodeList.size(), so NodeList must hold at least
         * NodesCount nodes or get throws. A zero FirstPeakTime gives Infinity or NaN under float
         * division.
         */
        public float[] createVLine(){
            Log.i("测距",""+TubeDistance);
            if(VelocityLine != null){
                return VelocityLine;
            }

            VelocityLine = new float[NodesCount];

            for(int i = 0; i< NodesCount; i++){
                VelocityLine[i] = TubeDistance/ (float)NodeList.get(i).FirstPeakTime;
            }

            return VelocityLine;
        }
        private float[] ALine;
        /**
         * Follows the same caching and NodesCount rule as createVLine, copying each node's
         * FirstPeakValue.
         */
        public float[] createALine(){
            if(ALine != null){
                return ALine;
            }

            ALine = new float[NodesCount];

            for(int i = 0; i< NodesCount; i++){
                ALine[i] = (float)NodeList.get(i).FirstPeakValue ;
            }

            return ALine;
        }

        /**
         * Running extremes filled while the constructor reads nodes. A section with no nodes keeps
         * the sentinels MAX_VALUE and -MAX_VALUE.
         */
        public short maxWaveValue = 0;
        public float minDelayTime = Float.MAX_VALUE;
        public float maxDelayTime = -Float.MAX_VALUE;
        /**
         * Must run only after all nodes are added, because each node caches its result from the
         * maximum passed on its first call.
         */
        void normalizeAmp(){
            for(Node node : NodeList){
                node.ampNorlize(maxWaveValue);
            }
        }
    }
    public RsSbData(String szData) throws  Exception{
        //非标志位的各值计算
        super(szData);

        mType = RsDataType.SB;

        JSONObject json = new JSONObject(szData);

        // A missing BaseData or a missing key below throws JSONException, and the constructor
        // fails.
        JSONObject baseData = json.getJSONObject("BaseData");

        MachineId = baseData.getString("MachineId");
        SerialNo = baseData.getString("SerialNo");
        PileNo = baseData.getString("PileNo");
        TestTime = baseData.getString("TestTime");
        PileLength = (float)baseData.getDouble("PileLength");
        PileDiameter = baseData.getString("PileDiameter");
        ConcreteStrength = baseData.getString("ConcreteStrength");
        TubeCount = (short)baseData.getInt("TubeCount");
        SectionCount = (short)baseData.getInt("SectionCount");
        Step = baseData.getInt("Step");
        Angle = (float)baseData.getDouble("Angle");
        // Only the value 1 counts as valid; any other integer gives false.
        GpsIsValid = baseData.getInt("GpsIsValid") == 1;
        GpsLongitude = (float)baseData.getDouble("GpsLongitude");
        GpsLatitude = (float)baseData.getDouble("GpsLatitude");
        ShangGangZheng = baseData.getString("ShangGangZheng");

        // SectionList is already an empty list here, because field initializers run right after
        // super() returns and before the rest of this body.
        JSONArray sectionJsonArray = json.getJSONArray("SectionData");

        for(int sectionIndex = 0; sectionIndex < sectionJsonArray.length(); sectionIndex++){
            JSONObject sectionJson = sectionJsonArray.getJSONObject(sectionIndex);

            Section section = new Section();

            section.SectionName = sectionJson.getString("SectionName");
            section.TestMode = sectionJson.getString("TestMode");
            section.TubeDistance = (float)sectionJson.getDouble("TubeDistance");
            section.Step = sectionJson.getInt("Step");
            section.ZeroTime = (float)sectionJson.getDouble("ZeroTime");
            section.SampleInterval = (float)sectionJson.getDouble("SampleInterval");
            section.SampleLength = sectionJson.getInt("SampleLength");
            section.XcHeight = (float)sectionJson.getDouble("XcHeight");
            // NodesCount is stored as given and is not checked against the length of Nodes.
            section.NodesCount = sectionJson.getInt("NodesCount");

            JSONArray nodesJsonArray = sectionJson.getJSONArray("Nodes");

            for(int nodeIndex = 0; nodeIndex < nodesJsonArray.length(); nodeIndex++){
                JSONObject nodeJson = nodesJsonArray.getJSONObject(nodeIndex);
                Node node = new Node();

                node.Depth = nodeJson.getInt("Depth");          // 孔深
                node.EllipsisTime = (float)nodeJson.getDouble("EllipsisTime");  // 时延
                node.Gain = (float)nodeJson.getDouble("Gain");          // 增益
                node.Frequency = (float)nodeJson.getDouble("Frequency");     // 频率
                node.FirstPeakValue = (float)nodeJson.getDouble("FirstPeakValue");// 首峰值
                node.FirstPeakTime = (float)nodeJson.getDouble("FirstPeakTime"); // 首波时间
                // The buffer is sized by SampleLength. A shorter Data array leaves trailing zeros,
                // and a longer one throws ArrayIndexOutOfBoundsException.
                node.Data = new short[section.SampleLength];//波形

                JSONArray dataJsonArray = nodeJson.getJSONArray("Data");

                for(int dataIndex = 0; dataIndex < dataJsonArray.length(); dataIndex++){
                    node.Data[dataIndex] = (short)dataJsonArray.getInt(dataIndex);

                    // The comparison is done in int so that the magnitude of a negative sample
                    // counts toward the section maximum.
                    if(section.maxWaveValue < Math.abs((int)node.Data[dataIndex])){
                        section.maxWaveValue = (short)Math.abs((int)node.Data[dataIndex]);
                    }
                }
                if(section.minDelayTime > node.EllipsisTime){
                    section.minDelayTime = node.EllipsisTime;
                }
                if(section.maxDelayTime < node.EllipsisTime){
                    section.maxDelayTime = node.EllipsisTime;
                }

                section.NodeList.add(node);
            }
            // Runs once per section, after its maximum is final.
            section.normalizeAmp();

            SectionList.add(section);
        }
    }

    public String MachineId = "";
    public String SerialNo = "";
    public String PileNo = "";
    public String TestTime = "";
    public float PileLength = 0;
    public String PileDiameter = "";
    public String ConcreteStrength = "";
    public short TubeCount = 0;    // 管子数
    public short SectionCount = 0; // 剖面总数，单位：个
    public int Step = 0;
    public float Angle = 0;
    public boolean GpsIsValid = false;
    public float GpsLongitude = 0;
    public float GpsLatitude = 0;
    public String ShangGangZheng;
    public float PileVelocity;
    public List<Section> SectionList = new ArrayList<Section>();
}
