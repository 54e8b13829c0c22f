/*
 * Uploads one sonic transmission pile test to the same service, using the same flow as the
 * low-strain upload. It requires a parsed sbeDoc and reuses or fetches the token. It then builds
 * one data record and posts it up to five times, reporting through rsListener.onEnd.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhe_jiang_gong_lu_shui_yun;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  基桩声波透射法上传.
 */
public class ZjglsySb extends ZjglsyService {
    public ZjglsySb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }
    @Override
    public void uploadFile() {
        // -1003 is reported when the file did not yield a sonic transmission document, and no
        // request is made.
        if (sbeDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -1003, getMessageByCode(-1003));
            return;
        }
        // Same token rule: a non-null token at most 3000000 ms old is reused. Otherwise getToken
        // must return 0, or the upload ends with -1004.
        if ((Token != null && (System.currentTimeMillis() - tokenGetTime) <= TOKEN_VALID_TIME) || getToken() == 0) {
            String msg = initMessage();
            rsListener.onProgress(50);
            // Trace: a first send returning 0 stops the loop at the next pass. Otherwise up to
            // five sends are made, and the last code is reported.
            int ret = -1;
            for (int i = 0; i < 5; i++) {
                if (ret == 0) {
                    break;
                }
                // Every retry resends the identical body, so the dataKey does not change between
                // attempts.
                ret = sendMessage("IoTWebApi/api/v1/Visitor/UploadForeignTrialData", "POST", msg, true);
            }
            rsListener.onEnd(serverInfo, fileInfo, ret, getMessageByCode(ret));
        } else {
            rsListener.onEnd(serverInfo, fileInfo, -1004, getMessageByCode(-1004));
        }
    }
    private String initMessage() {
        JSONObject baseJson = new JSONObject();
        try {
            JSONArray dataJsonArray = new JSONArray();
            JSONObject dataJson = new JSONObject();
            dataJson.put("设备厂家", "示例仪器");
            dataJson.put("设备编号", sbeDoc.machineId);
            dataJson.put("桩号", sbeDoc.pileNo); // 桩号
            dataJson.put("检测位置经度", sbeDoc.gpsLongitude);
            dataJson.put("检测位置纬度", sbeDoc.gpsLatitude);
            dataJson.put("桩长", sbeDoc.pileLength);
            dataJson.put("桩径", sbeDoc.pileDiameterWidth);
            dataJson.put("检测日期", sbeDoc.testTime); // 检测时间
            dataJson.put("浇筑日期", sbeDoc.pourTime); // 浇筑日期
            dataJson.put("混凝土强度",sbeDoc.concreteStrength); // 混凝土强度
            dataJson.put("声测管数量",sbeDoc.tubeCount);  // 声测管数量
            // Tube names, step, average velocity and average amplitude come from SbeDoc helpers
            // named for this service, not from raw fields.
            dataJson.put("声测管名称",sbeDoc.getSectionNamesWithZjglsy());  // 声测管名称

            dataJson.put("检测剖面数量",sbeDoc.secCount);
            dataJson.put("剖面测试步距",sbeDoc.getStepWithZjglsy());
            dataJson.put("剖面平均波速",sbeDoc.getAverageVelocityWithZjglsy());
            dataJson.put("剖面幅度平均值",sbeDoc.getAverageAWithZjglsy());

            // The raw test file is embedded in the same record as Base64 without line wrapping.
            dataJson.put("测试原始数据", Base64.encodeToString(fileInfo.getData((byte) 1), Base64.NO_WRAP)); //测试原始数据
            dataJsonArray.put(dataJson);

            baseJson.put("facilityCode", serverInfo.getRemark());
            baseJson.put("dataKey", getUUID());
            baseJson.put("data", dataJsonArray);
            baseJson.put("handType", "add");
            // JGLP04002a identifies the record as the sonic transmission test type.
            baseJson.put("trialTypeCode", "JGLP04002a");
            baseJson.put("trialTypeName", "基桩声波透射法");

        } catch (JSONException e) {
            // On JSONException the partly filled object is still returned and sent.
            e.printStackTrace();
        }
        return baseJson.toString();
    }

}
