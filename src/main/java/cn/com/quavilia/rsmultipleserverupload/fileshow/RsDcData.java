/*
 * Parses one dynamic-test JSON document into public fields: scalar settings come from the
 * "BaseData" object, and one Channel is built per element of the "Channels" array, in array order.
 * All parsing happens in the constructor, which throws on any missing key, wrong type or malformed
 * text, so a caller gets either a fully filled object or none; RsDataShow catches that and shows
 * an error. Fields the constructor never reads keep their declared defaults.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基桩连平台结构--动测数据对象
 * 关键字 BaseData 对应基础信息（BaseInfo）
 */

public class RsDcData extends RsData {
    //赋默认值
    public String BaseInfoId = "";
    /**
     * BaseInfoId, BasicInfoId, PileType, CreateTime, CreaterName, the outer SensorSensitive and
     * the result fields from PileGrade through HeadIndex are never read from the JSON, so they
     * stay at these defaults after parsing.
     */
    public long BasicInfoId = 0;
    public String MachineId = "";
    public String SerialNo = "";
    public String PileNo = "";
    public String PileDiameter = "";
    public boolean GpsIsValid = false;
    /**
     * Coordinates are narrowed from double to float, which keeps about seven significant digits,
     * so 116.397128 becomes roughly 116.39713.
     */
    public float GpsLongitude = 0;
    public float GpsLatitude = 0;
    /**
     * 混凝土强度等级 （Example: C50）
     */
    public String ConcreteStrength = "";
    /**
     * 上覆层重度
     */
    public String ShangGangZheng = "";
    /**
     * 测量桩长
     */
    public float PileLength = 0;
    /**
     * 波速
     */
    public float PileVelocity = 0;
    /**
     * 桩类型（Example: 静压桩）
     */
    public String PileType = "";
    /**
     * 测试时间 （yyyy-MM-dd HH:mm:ss）
     */
    public String TestTime = "";
    /**
     * 数据创建时间 （yyyy-MM-dd HH:mm:ss）
     */
    public String CreateTime = "";
    /**
     * 测试执行人名称
     */
    public String CreaterName = "";
    /**
     * 锤重(t)
     */
    public float HammerWeight = 0;
    /**
     * 桩身横截面面积(m2)
     */
    public float SectionArea = 0;
    /**
     * 桩身混凝土密度 (kg/m3)
     */
    public float Density = 0;
    /**
     * 传感器灵敏系数(με/N)
     */
    public float SensorSensitive = 0;
    /**
     * 距离桩顶截面长度 (m)
     */
    public float LengthUnderSensor = 0;
    /**
     * 落锤高度
     */
    public float HammerDropHeight = 0;
    /**
     * 桩底横截面积
     */
    public float BottomArea = 0;
    /**
     * 灌注桩桩身平均截面周长
     */
    public float SectionCircum = 0;
    /**
     * 传感器插入深度
     */
    public float DepthIn = 0;
    /**
     * 混凝土声波率
     */
    public float Jc = 0;
    /**
     * 声速
     */
    public float Vs = 0;
    /**
     * 桩身完整性类别
     */
    public int PileGrade = 0;
    /**
     * 承载力
     */
    public int RealLoad = 0;
    /**
     * 完整系数
     */
    public int Integrity = 0;
    /**
     * 检测结果
     */
    public String PileResult = "";
    /**
     * 结果桩长
     */
    public float ResultPileLength = 0;
    /**
     * 结果波速
     */
    public float ResultVelocity = 0;
    /**
     * 当前检测通道
     */
    public int HeadIndex = 0;
    /**
     * 低通滤波
     */
    public float LowFilter = 0;
    /**
     * 是否高应变 (解析赋值时 1 是高应变，其他是低应变)
     */
    public boolean IsHighStrainTest = false;
    /**
     * 动测通道
     */
    public List<Channel> channelList = new ArrayList<>();

    /**
     * 通道类
     */
    public class Channel implements Serializable {
        /**
         * Index is read from the JSON, not taken from the array position, so it need not match the
         * channel's place in channelList.
         */
        public int Index = 0;
        public float SampleInterval = 0;
        public int SampleLength = 0;
        public String SampleTime = "";
        /**
         * The int read from the JSON is narrowed to byte, so values outside -128 to 127 wrap; for
         * example, 200 becomes -56.
         */
        public byte SignalType = 0;
        public float SampleGain = 0;
        public String FilterFrequency = "";
        public String SensorSensitive = "";
        /**
         * Starts as an empty array, so a negative SampleLength leaves a channel with no samples
         * rather than null.
         */
        public short[] ChannelData = new short[0];
    }


    public RsDcData(String json) throws Exception {
        // The raw text is stored, and the type is set to DC, before parsing begins.
        super(json);
        mType = RsDataType.DC;
        JSONObject jsonObject0 = new JSONObject(json);
        // BaseData is required; a document without it throws here, before any field is filled.
        JSONObject jsonObject = jsonObject0.getJSONObject("BaseData");
        //检测仪器ID
        MachineId = jsonObject.getString("MachineId");
        //检测流水号
        SerialNo = jsonObject.getString("SerialNo");
        //桩编号
        PileNo = jsonObject.getString("PileNo");
        //桩直径
        PileDiameter = jsonObject.getString("PileDiameter");
        //GPS是否有效
        GpsIsValid = jsonObject.getBoolean("GpsIsValid");
        //GPS经度
        GpsLongitude = (float) jsonObject.getDouble("GpsLongitude");
        //GPS纬度
        GpsLatitude = (float) jsonObject.getDouble("GpsLatitude");
        //混凝土强度等级 （Example: C50）
        ConcreteStrength = jsonObject.getString("ConcreteStrength");
        //上覆层重度
        ShangGangZheng = jsonObject.getString("ShangGangZheng");
        //测试时间 yyyy-MM-dd HH:mm:ss格式的时间
        TestTime = jsonObject.getString("TestTime");
        //测量桩长(m)
        PileLength = (float) jsonObject.getDouble("PileLength");
        //波速(m/s)
        PileVelocity = (float) jsonObject.getDouble("PileVelocity");
        //锤重(t)
        HammerWeight = (float) jsonObject.getDouble("HammerWeight");
        //桩身横截面积（m^2）
        SectionArea = (float) jsonObject.getDouble("SectionArea");
        //桩身混凝土密度 (kg/m3)
        Density = (float) jsonObject.getDouble("Density");
        //是否高应变 (解析赋值时 1 是高应变)
        IsHighStrainTest = jsonObject.getInt("IsHighStrainTest") == 1;
        //传感器距桩头截面距离(m)
        LengthUnderSensor = (float) jsonObject.getDouble("LengthUnderSensor");
        //落锤高度
        HammerDropHeight = (float) jsonObject.getDouble("HammerDropHeight");
        //桩底横截面积
        BottomArea = (float) jsonObject.getDouble("BottomArea");
        //桩身平均截面周长
        SectionCircum = (float) jsonObject.getDouble("SectionCircum");
        //低通滤波
        LowFilter = (float) jsonObject.getDouble("LowFilter");
        //传感器插入深度
        DepthIn = (float) jsonObject.getDouble("DepthIn");
        //混凝土声波率
        Jc = (float) jsonObject.getDouble("Jc");
        //声速
        Vs = (float) jsonObject.getDouble("Vs");

        //Channels
        JSONArray jsonArray = jsonObject0.getJSONArray("Channels");
        for (int i = 0; i < jsonArray.length(); i++) {
            // The element is cast directly, so an entry that is not an object throws
            // ClassCastException rather than JSONException; RsDataShow catches both as Exception.
            JSONObject object = (JSONObject) jsonArray.get(i);
            // As an inner class, each Channel is bound to this RsDcData instance and keeps a
            // reference to it.
            Channel channel = new Channel();
            //通道索引
            channel.Index = object.getInt("Index");
            //采样间隔
            channel.SampleInterval = (float) object.getDouble("SampleInterval");
            //采样增益
            channel.SampleGain = (float) object.getDouble("SampleGain");
            //采样长度
            channel.SampleLength = object.getInt("SampleLength");
            //采样时间
            channel.SampleTime = object.getString("SampleTime");
            //滤波频率(String，并非单个值)
            channel.FilterFrequency = object.getString("FilterFrequency");
            //传感器灵敏系数
            channel.SensorSensitive = object.getString("SensorSensitive");
            //信号类型
            channel.SignalType = (byte) object.getInt("SignalType");

            //原始通道数据对象
            JSONArray dataJsonArray = object.getJSONArray("ChannelData");
            //原始通道数据
            if(channel.SampleLength >= 0) {
                // SampleLength, not the length of the JSON array, sizes the buffer: extra
                // ChannelData entries are ignored, and fewer entries than SampleLength make getInt
                // throw. With SampleLength 3 and data [10, -5, 70000], the samples become 10, -5
                // and 4464, because the cast to short keeps only the low 16 bits.
                channel.ChannelData = new short[channel.SampleLength];
                for (int j = 0; j < channel.SampleLength; j++) {
                    channel.ChannelData[j] = (short) dataJsonArray.getInt(j);
                }
            }
            // Channels keep the order of the JSON array.
            channelList.add(channel);
        }
    }

}
