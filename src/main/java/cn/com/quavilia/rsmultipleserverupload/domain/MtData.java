/*
 * Parses a reinforcement-cage measurement file from raw bytes into header fields and per-point
 * arrays, then re-encodes the points for upload. The constructor reads the buffer in one fixed
 * sequence through a FileBytes cursor and then jumps to position 720 for the point records. It
 * throws IllegalArgumentException when the title or the point count is bad. toRsApiBaseString can
 * smooth X, Y and Z before it packs the points and Base64-encodes them. toRsFileShowJson wraps
 * that string together with header fields into JSON.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.util.Base64;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.utils.FileBytes;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Map;

public class MtData {
    public static final String MT_FILE_HEAD = "RS-";
    public static final String MT_FILE_SIGN = "RBMT";
    public short fileUploadStatus;
    public String projectSite;
    public String serialNo;
    //孔码
    public String holeNo;
    //圈数
    public int round;
    //点数
    public int pointMax;
    //距离
    public int distance;
    //起始深度
    public int startDeep;
    public int setHigh;
    //选择方向
    public short direction;
    //平滑点数
    public short smoothDots;
    //线缆
    public short lineCable;
    //孔斜大小
    public int sureMax;
    //软件版本
    public int softVer;
    //硬件版本
    public int hardVer;
    //传感器版本
    public int sensorVer;
    public int deepMiss;

    //机器id
    public String machineId;
    //测试人员
    public String testerName;
    //上岗证号码
    public String jobNumber;
    //测试时间
    public String testTime;
    //GPS是否有效: 0:关 1:开 2:锁定
    public byte gpsValid;

    //GPS经度：左移两位，为真值，东经
    public double gpsLongitude;
    //GPS纬度：左移两位，为真值，北纬
    public double gpsLatitude;


    //主动轮直径
    public int diaPulley;
    //正负 1：负、2：正
    public int plus;

    //桩号
    public String pileNo;
    //是否平滑
    public boolean isSmooth;
    public byte[] data;
    //深度m
    public int[] deep;
    public int[] X;
    public int[] Y;
    public int[] Z;
    //倾角
    public int[] angle;
    //顶
    public int[] headAngle;
    //横
    public int[] hengAngle;
    //文件名称
    public String fileName;

    public MtData(byte[] data, String fileName) throws Exception {
        // All seven arrays have a fixed capacity of 4096 points; pointMax is checked against this
        // before any point is read.
        deep = new int[4096];
        X = new int[4096];
        Y = new int[4096];
        Z = new int[4096];
        angle = new int[4096];
        headAngle = new int[4096];
        hengAngle = new int[4096];
        this.data = data;
        this.fileName = fileName;
        FileBytes fileBytes = new FileBytes(data, Charset.forName("GB2312"));
        String title = fileBytes.GetString(16).toUpperCase();
        // The title is upper-cased first, so marker case in the file does not matter. A title
        // passes if it starts with the head marker or contains the sign marker; only a title with
        // neither is rejected.
        if (!title.startsWith(MT_FILE_HEAD) && !title.contains(MT_FILE_SIGN)) {
            throw new IllegalArgumentException("非标准的钢筋笼数据格式");
        }
        //工程部位
        projectSite = fileBytes.GetString(32).trim();
        serialNo = fileBytes.GetString(32);
        // Every read and skip moves the same cursor, so the skip counts here and below decide
        // where each later field is taken from. Changing one of them shifts every field that
        // follows.
        fileBytes.IndexAdd(64 - 2);
        fileUploadStatus = fileBytes.GetShort();
        holeNo = fileBytes.GetString(16);
        round = fileBytes.GetInt();
        pointMax = fileBytes.GetInt();
        distance = fileBytes.GetInt();
        startDeep = fileBytes.GetInt();
        direction = fileBytes.GetShort();
        smoothDots = fileBytes.GetShort();
        lineCable = fileBytes.GetShort();
        softVer = fileBytes.GetInt();
        hardVer = fileBytes.GetInt();
        sensorVer = fileBytes.GetInt();
        fileBytes.IndexAdd(20);
        machineId = fileBytes.GetString(16);
        testerName = fileBytes.GetString(16);
        jobNumber = fileBytes.GetString(32);
        fileBytes.IndexAdd(64);
        testTime = fileBytes.GetSYSTEMTIMEFormat();
        gpsValid = fileBytes.GetByte();
        gpsLongitude = fileBytes.GetDouble();
        gpsLatitude = fileBytes.GetDouble();
        setHigh = fileBytes.GetInt();
        sureMax = fileBytes.GetInt();
        deepMiss = fileBytes.GetInt();
        diaPulley = fileBytes.GetInt();
        plus = fileBytes.GetInt();
        pileNo = fileBytes.GetString(16);
        isSmooth = fileBytes.GetByte() == 1;

        fileBytes.IndexAdd(56);
        //定位到720关键点
        fileBytes.IndexEqual(720);
        // Rejects negative counts and counts above 4096 before the loop starts. A bad header then
        // fails with this message instead of an array index error partway through.
        if (pointMax < 0 || pointMax > X.length) {
            throw new IllegalArgumentException("非标准的钢筋笼数据格式");
        }
        // Points are read as X, Y, Z, depth, angle and head angle, an order that differs from the
        // one toRsApiBaseString writes.
        for (int i = 0; i < pointMax; i++) {
            X[i] = fileBytes.GetInt();
            Y[i] = fileBytes.GetInt();
            Z[i] = fileBytes.GetInt();
            deep[i] = fileBytes.GetInt();
            angle[i] = fileBytes.GetShort();
            headAngle[i] = fileBytes.GetShort();
        }
        Log.i("解析钢筋笼", "data.length = " + data.length + "     FileBytes.Index = " + fileBytes.GetIndex());
    }

    /**
     * Builds the point payload. When isSmooth is set, X, Y and Z are first smoothed in place, so
     * each call smooths the arrays again and later calls start from already smoothed values.
     */
    public String toRsApiBaseString() {
        FileBytes fileBytes = new FileBytes();
        if (isSmooth) {
            smooth(pointMax, smoothDots);
        }

        // Each point is written as seven values in the order depth, X, Y, Z, angle, headAngle,
        // hengAngle.
        for (int i = 0; i < pointMax; i++) {
            fileBytes.Save(deep[i]);
            fileBytes.Save(X[i]);
            fileBytes.Save(Y[i]);
            fileBytes.Save(Z[i]);
            fileBytes.Save(angle[i]);
            fileBytes.Save(headAngle[i]);
            fileBytes.Save(hengAngle[i]);
        }
        return android.util.Base64.encodeToString(fileBytes.ToBytes(), android.util.Base64.NO_WRAP);
    }

    //平滑 X, Y, Z 三个数组
    private void smooth(int pointMax, int smoothDots) {
        // Computes a moving average over a window of smoothDots points. Values under 1 return at
        // once, and a window of 1 leaves every value as it is.
        if (smoothDots < 1) return;
        int left = smoothDots / 2;
        int right = left;
        int index = left;
        // With 5 points, left and right are both 2, so the window runs from index-2 to index+2.
        // With 4 points, left drops to 1, so the window runs from index-1 to index+2, which is
        // still four points.
        if (smoothDots % 2 == 0) {
            //smoothDots是偶数
            left--;
            index = left;
        }
        int sumX, sumY, sumZ;
        // Indexes too close to either end for a full window keep their raw values. Results
        // overwrite the arrays as the loop goes, so windows that reach back to earlier indexes
        // read values that are already averaged.
        for (; index < pointMax - right; index++) {
            sumX = 0;
            sumY = 0;
            sumZ = 0;
            for (int i = index - left; i <= index + right; i++) {
                sumX += X[i];
                sumY += Y[i];
                sumZ += Z[i];
            }
            X[index] = sumX / smoothDots;
            Y[index] = sumY / smoothDots;
            Z[index] = sumZ / smoothDots;
        }
    }

    /**
     * Builds a JSON object from header fields plus the encoded points. Building it runs
     * toRsApiBaseString, so it also applies the in-place smoothing.
     */
    public String toRsFileShowJson() {
        JSONObject json = new JSONObject();
        //合同编号、施工编号、桩号
        json.put("SerialNo", serialNo);
        json.put("HoleNo", holeNo);
        json.put("Round", round);
        json.put("PointMax", pointMax);

        //距离
        json.put("Distance", distance);
        //起始深度
        json.put("StartDeep", startDeep);
        //选择方向
        json.put("Direction", direction);
        //平滑点数
        json.put("SmoothDots", smoothDots);
        //线缆
        json.put("LineCable", lineCable);

        //机器id
        json.put("MachineId", machineId);
        //上岗证号码
        json.put("ShangGangZheng", jobNumber);
        //测试时间
        json.put("TestTime", testTime);
        //GPS是否有效: 0:关 1:开 2:锁定
        json.put("GpsValid", gpsValid);
        //GPS经度：左移两位，为真值，东经
        json.put("GpsLongitude", gpsLongitude);
        //GPS纬度：左移两位，为真值，北纬
        json.put("GpsLatitude", gpsLatitude);

        json.put("SetHigh", setHigh);
        //孔斜大小
        json.put("SureMax", sureMax);
        json.put("DeepMiss", deepMiss);
        //主动轮直径
        json.put("DiaPulley", diaPulley);
        //正负 1：负、2：正
        json.put("Plus", plus);

        //桩号
        json.put("PileNo", pileNo);

        json.put("PointData", toRsApiBaseString());
        return json.toString();
    }
}
