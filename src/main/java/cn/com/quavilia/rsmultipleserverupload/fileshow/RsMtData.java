/*
 * Builds an MT3 record from a JSON string. Header fields are read by key. The Base64 PointData
 * blob is then decoded and walked point by point through FileBytes. In the same pass, each point's
 * seven ints give the horizontal displacement H, the signed total displacement T and the changes
 * dZ, dH and dT from the previous point. The point count is checked before any array is allocated,
 * so a short blob makes the constructor throw rather than read past its end.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.utils.FileBytes;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class RsMtData extends RsData
{
    public String serialNo; // 检测编号
    public String holeNo;   // 孔编号
    public int round;       // 第几圈
    public int pointMax;    // 点数
    public int distance;    // 距离
    public int startDeep;   // 第一点的深度
    public short direction;  // 方向
    public short smoothDots; // 平滑点数
    public short  lineCable; // 电缆线长度
    public String  machineId;  // 仪器编号
    public String jobNumber;   // 上岗证
    public String  testTime;   // 测试时间
    public byte   gpsValid;    // GPS是否有效
    public double gpsLongitude; // GPS经度
    public double gpsLatitude;  // GPS纬度
    public int    setHigh;      // 0点
    public int    sureMax;      // 最大范围
    public int    deepMiss;
    public int    diaPulley;     // 滑轮直径
    public int    plus;

    public String pileNo;//桩号

    /**
     * Per-point offsets read from the blob; H is derived from them in the constructor loop.
     */
    private int[] xOffset;
    private int[] yOffset;//根据其计算水平位移和总位移

    /**
     * These 4096-slot arrays, like the others below, are replaced in the constructor by arrays of
     * exactly pointMax entries.
     */
    public int[] deep = new int[4096];
    public int[] angle    = new int[4096]; // 倾斜角
    public int[] headAngle= new int[4096]; // 磁方位角
    public int[] hengAngle= new int[4096];
    public int[] Z; // 斜测深度坐标
    public int[] H; // 斜测水平位移
    public int[] T; // 斜测总位移
    public int[] dZ;
    public int[] dH;
    public int[] dT;

    public RsMtData(String szData) throws Exception
    {
        super(szData);

        //非标志位的各值计算
        mType = RsDataType.MT3;

        JSONObject json = new JSONObject(szData);

        serialNo = json.getString("SerialNo");    // 检测编号
        holeNo = json.getString("HoleNo");   // 孔编号
        round = json.getInt("Round");       // 第几圈
        pointMax = json.getInt("PointMax");    // 点数
        distance = json.getInt("Distance");    // 距离
        startDeep = json.getInt("StartDeep");   // 第一点的深度
        direction = (short) json.getInt("Direction");  // 方向
        smoothDots = (short) json.getInt("SmoothDots"); // 平滑点数
        lineCable = (short) json.getInt("LineCable"); // 电缆线长度
        machineId = json.getString("MachineId");  // 仪器编号
        jobNumber = json.getString("ShangGangZheng");   // 上岗证
        testTime = json.getString("TestTime");   // 测试时间
        gpsValid = (byte) json.getInt("GpsValid");    // GPS是否有效
        gpsLongitude = json.getDouble("GpsLongitude"); // GPS经度
        gpsLatitude = json.getDouble("GpsLatitude");  // GPS纬度
        setHigh = json.getInt("SetHigh");    // 0点
        sureMax = json.getInt("SureMax");    // 最大范围
        deepMiss = json.getInt("DeepMiss");
        diaPulley = json.getInt("DiaPulley");     // 滑轮直径
        plus = json.getInt("Plus");

        pileNo = json.getString("PileNo");

        String  pointData = json.getString("PointData");
        byte[] szPointData = Base64.decode(pointData, Base64.NO_WRAP);
        FileBytes fb = new FileBytes(szPointData, Charset.forName("GB2312"));

        // 每个点包含7个int值
        if (pointMax < 0 || pointMax > szPointData.length / (7 * 4))
        {
            // Each point takes 7 ints of 4 bytes, 28 bytes in all. For example, 100 decoded bytes
            // allow at most 3 points (100/28), so a pointMax of 4, or a negative one, stops here.
            throw new Exception("PointMax does not match PointData length");
        }

        deep = new int[pointMax];
        xOffset = new int[pointMax];
        yOffset = new int[pointMax];
        Z = new int[pointMax];
        H = new int[pointMax];
        T = new int[pointMax];
        dZ = new int[pointMax];
        dH = new int[pointMax];
        dT = new int[pointMax];
        angle    = new int[pointMax];
        headAngle= new int[pointMax];
        hengAngle= new int[pointMax];

        for (int i = 0; i < pointMax; i++)
        {
            // This read order fixes the record layout: depth, x, y, Z, tilt angle, head angle,
            // hengAngle.
            deep[i] = fb.GetInt();
            xOffset[i] = fb.GetInt();
            yOffset[i] = fb.GetInt();
            Z[i] = fb.GetInt();
            angle[i] = fb.GetInt();
            headAngle[i] = fb.GetInt();
            hengAngle[i] = fb.GetInt();

            // Squares are taken in long so that large offsets don't overflow before the root; for
            // example, x=3 and y=4 give H=5.
            H[i] = (int) Math.sqrt((long) yOffset[i] * yOffset[i] + (long) xOffset[i] * xOffset[i]);
            T[i] = (int) Math.sqrt((long) H[i] * H[i] + (long) Z[i] * Z[i]);
            // T carries the sign of Z: with H=5 and Z=-12, T is 13 and then becomes -13.
            if (Z[i] < 0){

                T[i] *= -1;
            }
            // Deltas start at the second point; index 0 keeps the array default of 0.
            if (i != 0) {

                dZ[i] = Z[i] - Z[i - 1];
                dH[i] = H[i] - H[i - 1];
                dT[i] = T[i] - T[i - 1];
            }
        }

    }

}
