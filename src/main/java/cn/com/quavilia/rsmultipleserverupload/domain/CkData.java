/*
 * Parses a binary .hdt record into public fields and turns them into JSON for upload. The
 * constructor reads straight through FileBytes with GB2312 text: a checked header, then test
 * parameters, then device and GPS fields, then point and channel counts, per-point samples,
 * analysis results, two image strings and a trailing raw byte block. The three JSON builders only
 * read what the constructor filled in, so they rely on it having returned. A bad header or count
 * stops construction with IllegalArgumentException.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import cn.com.quavilia.rsmultipleserverupload.utils.FileBytes;
import cn.com.quavilia.rsmultipleserverupload.utils.FloatUtil;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CkData {
	public static final String EXT = ".hdt";
	static class CkAnalysisData {
		public String armImage=null;
		public String holeImage=null;
		public double designDepth=0;
		public double testDepth=0;
		public double designDiameter=0;
		public double maxDiameter=0;
		public double minDiameter=0;
		public double avgDiameter=0;
		public double verticality=0;
	}
	
	/**
	 * One measurement channel. The three arrays are parallel, so index i is the same sample point
	 * in each, and depth and azimuth at that point are shared by all channels.
	 */
	static class CkChannel {
        public byte channelNo = 0;
        public double[] depth = null;
        public int[] azimuth = null;
        public double[] armAngle = null;
    }
	
    public CkData(byte[] data) {
        // Each Get call consumes the next field, so the order of these reads is the file layout
        // and must not be rearranged.
        FileBytes fileBytes = new FileBytes(data, Charset.forName("GB2312"));
        String header = fileBytes.GetString(40);
        // The header must start with the format tag and end with kj; a CzData file, whose header
        // ends with sed, fails this check.
        if (!header.startsWith("RS-BL04B") || !header.endsWith("kj"))
            throw new IllegalArgumentException("文件头标识不正确" + header);
        pileNo = fileBytes.GetString(70).trim();
        testTime = fileBytes.GetString(90).trim();
        testUnit = fileBytes.GetString(120).trim();
        projectName = fileBytes.GetString(120).trim();
        depth = fileBytes.GetDouble();
        diameter = fileBytes.GetInt();
        beginDepth = fileBytes.GetDouble();
        drillingTime = fileBytes.GetString(90).trim();
        moveStep = fileBytes.GetInt();
        pulleyDiameter = fileBytes.GetDouble();
        armLength = fileBytes.GetDouble();
        armZeroLength = fileBytes.GetDouble();
        probeDiameter = fileBytes.GetDouble();
        factorA13 = fileBytes.GetDouble();
        factorB13 = fileBytes.GetDouble();
        factorA24 = fileBytes.GetDouble();
        factorB24 = fileBytes.GetDouble();
        isSignalFilter = fileBytes.GetByte();
        fileBytes.IndexEqual(740);
        serialNo = fileBytes.GetString(16).trim();
        machineId = fileBytes.GetString(24).trim();
        gpsValid = fileBytes.GetByte();
        gpsLongitude = fileBytes.GetDouble();
        gpsLatitude = fileBytes.GetDouble();

        fileBytes.IndexEqual(840);

        int PointNum = fileBytes.GetInt();
        int ChannelNum = fileBytes.GetInt();
        // Negative counts are clamped to zero, which gives empty arrays instead of a negative
        // array size.
        if (ChannelNum < 0)
            ChannelNum = 0;
        if (PointNum < 0)
            PointNum = 0;
        // Each point takes 8 bytes for depth and azimuth plus 4 bytes per channel, so the count is
        // capped by the buffer size before anything is allocated. For example, 10000 bytes and 4
        // channels allow at most 10000 / 24 = 416 points. Long arithmetic keeps 4 * ChannelNum
        // from overflowing.
        if (ChannelNum > data.length || PointNum > data.length / (8L + 4L * ChannelNum))
            throw new IllegalArgumentException("数据点数或通道数不正确" + PointNum + "," + ChannelNum);
        ckChannels = new CkChannel[ChannelNum];
        // Arrays for all channels are created up front so the point loop below can fill them by
        // index.
        for (int channelIndex = 0; channelIndex < ChannelNum; channelIndex++) {
            ckChannels[channelIndex] = new CkChannel();
            // Channel numbers are the 0-based index and are not read from the file.
            ckChannels[channelIndex].channelNo = (byte) channelIndex;
            ckChannels[channelIndex].depth = new double[PointNum];
            ckChannels[channelIndex].armAngle = new double[PointNum];
            ckChannels[channelIndex].azimuth = new int[PointNum];
        }

        // Records are point-major: for each point a float depth and an int azimuth, then one float
        // arm angle per channel. Depth and azimuth are copied into every channel.
        for (int pointIndex = 0; pointIndex < PointNum; pointIndex++) {
            float  depth = fileBytes.GetFloat();
            int azimuth = fileBytes.GetInt();
            for (int channelIndex = 0; channelIndex < ChannelNum; channelIndex++) {
                float  angle = fileBytes.GetFloat();
                ckChannels[channelIndex].depth[pointIndex] = depth;
                ckChannels[channelIndex].azimuth[pointIndex] = azimuth;
                ckChannels[channelIndex].armAngle[pointIndex] = angle;
            }
        }
        ckAnalysisData = new CkAnalysisData();
        // The analysis section follows directly after the last point record.
        ckAnalysisData.testDepth = fileBytes.GetDouble();
        ckAnalysisData.maxDiameter = fileBytes.GetDouble();
        ckAnalysisData.minDiameter = fileBytes.GetDouble();
        ckAnalysisData.avgDiameter = fileBytes.GetDouble();
        ckAnalysisData.verticality = fileBytes.GetDouble();
        // 读取图片
        int strlen = fileBytes.GetInt();
        ckAnalysisData.armImage = fileBytes.GetImageString(strlen);
        strlen = fileBytes.GetInt();
        ckAnalysisData.holeImage = fileBytes.GetImageString(strlen);

        // The trailing block is length-prefixed the same way and kept raw in fileData. fileName
        // comes from the trimmed pile number, so pile A12 gives A12.hdt.
        strlen = fileBytes.GetInt();
        fileData = fileBytes.GetByteArray(strlen);
        fileName = pileNo + EXT;
    }

    public String fileName = null;
    public String serialNo = null;
    public String machineId = null;
    public String pileNo = null;
    public String testTime = null;
    public String testUnit = null;
    public String projectName = null;
    public double depth = 0;
    public int diameter = 0;
    public double beginDepth = 0;
    public String drillingTime = null;
    public int moveStep = 0;
    public double pulleyDiameter = 0;
    public double armLength = 0;
    public double armZeroLength = 0;
    public double probeDiameter = 0;
    public double factorA13 = 0;
    public double factorB13 = 0;
    public double factorA24 = 0;
    public double factorB24 = 0;
    public byte isSignalFilter = 1;

    public byte gpsValid = 0;
    public double gpsLongitude = 0;
    public double gpsLatitude = 0;
    public CkChannel[] ckChannels = null;
    public CkAnalysisData ckAnalysisData = null;
    public byte[] fileData = null;

    /**
     * Builds the header-level upload object. testTime must have at least 19 characters: characters
     * 0–9 become testPiledate and 11–18 become testPiletime. A shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public JSONObject getBaseJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vendorId", "RS");
        json.put("serialNo", serialNo);
        json.put("machineId", machineId);
        json.put("pileNo", pileNo);
        json.put("testtime", testTime);
        json.put("testPiledate", testTime.substring(0, 10));
        json.put("testPiletime", testTime.substring(11, 19));
        json.put("testUnit", testUnit);
        json.put("projectName", projectName);
        json.put("depth", FloatUtil.toTwoPointFloat(depth));
        json.put("diameter", diameter);
        json.put("beginDepth", FloatUtil.toTwoPointFloat(beginDepth));
        json.put("drillingtime", drillingTime);
        json.put("moveStep", moveStep);
        json.put("pulleyDiameter", FloatUtil.toThreePointFloat(pulleyDiameter));
        json.put("armlength", FloatUtil.toOnePointFloat(armLength));
        json.put("armzerolength", FloatUtil.toThreePointFloat(armZeroLength));
        // probeDiameter is divided by 1000 before formatting, so a stored 50 is sent as 0.05.
        json.put("probeDiameter", FloatUtil.toTwoPointFloat(probeDiameter / 1000));
        json.put("factora13", FloatUtil.toThreePointFloat(factorA13));
        json.put("factorb13", FloatUtil.toThreePointFloat(factorB13));
        json.put("factora24", FloatUtil.toThreePointFloat(factorA24));
        json.put("factorb24", FloatUtil.toThreePointFloat(factorB24));
        json.put("IsSignalFilt", isSignalFilter);
        json.put("gpsValid", gpsValid);
        json.put("gpsLongitude", FloatUtil.toSixPointFloat(gpsLongitude));
        json.put("gpsLatitude", FloatUtil.toSixPointFloat(gpsLatitude));
        // Only the channel numbers go into channelParam; the sample data is built separately by
        // getChannelJson.
        int mChannelNum = ckChannels == null ? 0 : ckChannels.length;
        JSONArray channelinfo = new JSONArray();
        for (int channelIndex = 0; channelIndex < mChannelNum; channelIndex++) {
            JSONObject channel = new JSONObject();
            channel.put("channelNum", ckChannels[channelIndex].channelNo);
            channelinfo.put(channel);
        }
        json.put("channelParam", channelinfo);
        return json;
    }

    /**
     * Returns one object per channel, with its channel number as passway and all its points in
     * pointsData. No channels give an empty array.
     */
    public JSONObject[] getChannelJson() throws JSONException {
        int mChannelNum = ckChannels == null ? 0 : ckChannels.length;
        JSONObject[] channel_p_values = new JSONObject[mChannelNum];
        for (int channelIndex = 0; channelIndex < mChannelNum; channelIndex++) {
            JSONObject ckCurve = new JSONObject();
            ckCurve.put("passway", ckChannels[channelIndex].channelNo);

            JSONArray ckValues = new JSONArray();
            // armAngle's length bounds the loop; the depth and azimuth arrays have the same length
            // because the constructor creates all three together.
            for (int PointIndex = 0; PointIndex < ckChannels[channelIndex].armAngle.length; PointIndex++) {
                JSONObject ckValue = new JSONObject();
                ckValue.put("depth", FloatUtil.toTwoPointFloat(ckChannels[channelIndex].depth[PointIndex]));
                ckValue.put("azimuth", ckChannels[channelIndex].azimuth[PointIndex]);
                ckValue.put("armangle", FloatUtil.toTwoPointFloat(ckChannels[channelIndex].armAngle[PointIndex]));
                ckValues.put(ckValue);
            }
            ckCurve.put("pointsData", ckValues);
            channel_p_values[channelIndex] = ckCurve;
        }
        return channel_p_values;
    }

    /**
     * Exports the analysis summary. ckAnalysisData is always set once the constructor has
     * returned, so no null check is made.
     */
    public JSONObject getAnalysisDataJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("armImage", ckAnalysisData.armImage);
        json.put("holeImage", ckAnalysisData.holeImage);
        json.put("designDepth", FloatUtil.toTwoPointFloat(ckAnalysisData.designDepth));
        json.put("testDepth", FloatUtil.toTwoPointFloat(ckAnalysisData.testDepth));
        json.put("designDiameter", FloatUtil.toOnePointFloat(ckAnalysisData.designDiameter));
        json.put("maxDiameter", FloatUtil.toOnePointFloat(ckAnalysisData.maxDiameter));
        json.put("minDiameter", FloatUtil.toOnePointFloat(ckAnalysisData.minDiameter));
        json.put("avgDiameter", FloatUtil.toOnePointFloat(ckAnalysisData.avgDiameter));
        json.put("verticality", FloatUtil.toTwoPointFloat(ckAnalysisData.verticality));
        return json;
    }
}
