/*
 * Parses a binary .sdt record in the same sequential way as CkData, but with one channel. It reads
 * a header, test parameters, device and GPS fields, then length-angle-pressure samples, a
 * thickness value, one image string and a trailing raw byte block. Three builders turn the parsed
 * fields into JSON for upload and rely on the constructor having completed.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import cn.com.quavilia.rsmultipleserverupload.utils.FileBytes;
import cn.com.quavilia.rsmultipleserverupload.utils.FloatUtil;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CzData {
    public static final String EXT = ".sdt";

    /**
     * Parallel arrays: index i holds the same sample point in each.
     */
    static class CzChannel {
        public int[] length = null;
        public double[] angle = null;
        public double[] pressure = null;
    }

    static class CzAnalysisData {
        public String sdtImage = null;
        public int thickness = 0;
    }

    public CzData(byte[] data) {
        // The field order is the file layout, since each Get consumes the next value.
        FileBytes fileBytes = new FileBytes(data, Charset.forName("GB2312"));
        String header = fileBytes.GetString(40);
        // The header must end with sed, so a CkData file, which ends with kj, is rejected.
        if (!header.startsWith("RS-BL04B") || !header.endsWith("sed"))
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
        // Unlike CkData there are no arm or calibration fields, so the next section is marked by
        // 640 rather than 740.
        isSignalFilter = fileBytes.GetByte();
        fileBytes.IndexEqual(640);
        serialNo = fileBytes.GetString(16).trim();
        machineId = fileBytes.GetString(24).trim();
        gpsValid = fileBytes.GetByte();
        gpsLongitude = fileBytes.GetDouble();
        gpsLatitude = fileBytes.GetDouble();

        fileBytes.IndexEqual(740);

        int PointNum = fileBytes.GetInt();
        // A negative count becomes zero, which leaves empty sample arrays.
        if (PointNum < 0)
            PointNum = 0;
        // Each point is an int and two floats, 12 bytes in all, so a 1200-byte buffer allows at
        // most 100 points. Larger counts are rejected before any allocation.
        if (PointNum > data.length / 12)
            throw new IllegalArgumentException("数据点数不正确" + PointNum);
        czChannel = new CzChannel();
        czChannel.angle = new double[PointNum];
        czChannel.length = new int[PointNum];
        czChannel.pressure = new double[PointNum];
        // The floats read for angle and pressure are widened to double when stored.
        for (int pointIndex = 0; pointIndex < PointNum; pointIndex++) {
            czChannel.length[pointIndex] = fileBytes.GetInt();
            czChannel.angle[pointIndex] = fileBytes.GetFloat();
            czChannel.pressure[pointIndex] = fileBytes.GetFloat();
        }

        czAnalysisData = new CzAnalysisData();
        // Thickness comes first, then the length-prefixed image, then the length-prefixed raw
        // block.
        czAnalysisData.thickness = fileBytes.GetInt();
        int strlen = fileBytes.GetInt();
        czAnalysisData.sdtImage = fileBytes.GetImageString(strlen);
        strlen = fileBytes.GetInt();
        fileData = fileBytes.GetByteArray(strlen);
        // fileName is the trimmed pile number plus .sdt.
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
    public byte isSignalFilter = 1;
    public byte gpsValid = 0;
    public double gpsLongitude = 0;
    public double gpsLatitude = 0;
    public CzChannel czChannel = null;
    public CzAnalysisData czAnalysisData = null;
    public byte[] fileData = null;

    /**
     * Unlike CkData, this has no split date and time and no channel list, and it spells the filter
     * key isSignalFilt with a lower-case i.
     */
    public JSONObject getBaseJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vendorId", "RS");
        json.put("serialNo", serialNo);
        json.put("machineId", machineId);
        json.put("pileNo", pileNo);
        json.put("testtime", testTime);
        json.put("testUnit", testUnit);
        json.put("projectName", projectName);
        json.put("depth", FloatUtil.toTwoPointFloat(depth));
        json.put("diameter", diameter);
        json.put("beginDepth", FloatUtil.toTwoPointFloat(beginDepth));
        json.put("drillingtime", drillingTime);
        json.put("moveStep", moveStep);
        json.put("pulleyDiameter", FloatUtil.toThreePointFloat(pulleyDiameter));
        json.put("isSignalFilt", isSignalFilter);
        json.put("gpsValid", gpsValid);
        json.put("gpsLongitude", FloatUtil.toSixPointFloat(gpsLongitude));
        json.put("gpsLatitude", FloatUtil.toSixPointFloat(gpsLatitude));
        return json;
    }

    /**
     * Packs every sample point into pointsData. czChannel is always set once the constructor has
     * returned, and zero points give an empty array.
     */
    public JSONObject getChannelJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray ckValues = new JSONArray();
        for (int PointIndex = 0; PointIndex < czChannel.angle.length; PointIndex++) {
            JSONObject ckValue = new JSONObject();
            ckValue.put("length", czChannel.length[PointIndex]);
            ckValue.put("angle", FloatUtil.toTwoPointFloat(czChannel.angle[PointIndex]));
            ckValue.put("pressure", FloatUtil.toTwoPointFloat(czChannel.pressure[PointIndex]));
            ckValues.put(ckValue);
        }
        json.put("pointsData", ckValues);
        return json;
    }

    public JSONObject getAnalysisDataJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sdtImage", czAnalysisData.sdtImage);
        json.put("thickness", czAnalysisData.thickness);
        return json;
    }
}
