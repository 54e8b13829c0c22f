/*
 * Uploads one low-strain pile test to the road and waterway service. uploadFile needs a parsed
 * sssDoc, then reuses the cached token or fetches a new one. It builds the JSON body with
 * initMessage and posts it with up to five attempts. Token handling, the HTTP call and reply
 * parsing come from ZjglsyService, and the result is reported through rsListener.onEnd with a code
 * and the text getMessageByCode gives for it.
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
 *  基桩低应变法上传.
 */
public class ZjglsyDc extends ZjglsyService {

    public ZjglsyDc(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }
    @Override
    public void uploadFile() {
        // Without a parsed low-strain document there is nothing to send, so the upload ends at
        // once with -1003 and makes no network call.
        if (sssDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -1003, getMessageByCode(-1003));
            return;
        }
        // The cached token is reused only while it is non-null and at most TOKEN_VALID_TIME ms
        // old. Otherwise short-circuit evaluation calls getToken, and any nonzero result from it
        // ends the upload with -1004.
        if ((Token != null && (System.currentTimeMillis() - tokenGetTime) <=  TOKEN_VALID_TIME ) || getToken() == 0) {
            String msg = initMessage();
            rsListener.onProgress(50);
            // ret starts at -1 so the first pass always sends, and the check at the top of each
            // pass stops once a send has returned 0. Example: fail then succeed gives two sends
            // and ret 0; five failures leave the fifth send's code.
            int ret = -1;
            for (int i = 0; i < 5; i++) {
                if (ret == 0) {
                    break;
                }
                // The same msg, with the same dataKey, is resent on each attempt, with the token
                // header added.
                ret = sendMessage("IoTWebApi/api/v1/Visitor/UploadForeignTrialData", "POST", msg, true);
            }
            rsListener.onEnd(serverInfo, fileInfo, ret, getMessageByCode(ret));
        } else {
            rsListener.onEnd(serverInfo, fileInfo, -1004, getMessageByCode(-1004));
        }
    }
    /**
     * Builds the request body from one record in the data array plus fixed test-type fields. A
     * JSONException is only printed, so the returned string may hold only the keys put before it.
     */
    private String initMessage() {
        JSONObject baseJson = new JSONObject();
        try {
            JSONArray dataJsonArray = new JSONArray();
                JSONObject dataJson = new JSONObject();
                dataJson.put("设备厂家", "示例仪器");
                dataJson.put("设备编号", sssDoc.machineId);
                dataJson.put("桩号", sssDoc.pileNo); // 桩号
                dataJson.put("检测位置经度", sssDoc.gpsLongitude);
                dataJson.put("检测位置纬度", sssDoc.gpsLatitude);
                dataJson.put("桩长", sssDoc.pileLength);  // 桩长
                dataJson.put("桩径", sssDoc.pileDiameterA);  // 桩径
                dataJson.put("检测日期", sssDoc.testTime); // 检测时间
                // Numeric values are sent as strings by appending an empty string, while pile
                // length, diameter, coordinates and date go in as their own types.
                dataJson.put("波速", sssDoc.pileVelocity + "");  // 波速
                dataJson.put("锤重", sssDoc.hammerWeight + "");  // 锤重
                dataJson.put("锤落距", sssDoc.hammerDropHeight + "");  // 锤落距
                dataJson.put("截面积", sssDoc.sectionArea + "");  // 截面积
                dataJson.put("柱底面积", sssDoc.bottomArea + "");  // 柱底面积
                dataJson.put("测点截面周长", sssDoc.sectionPerimeter + "");  // 测点截面周长
                dataJson.put("阻尼系数", sssDoc.jc + "");  // 阻尼系数
                dataJson.put("桩身应力波传播速度", sssDoc.pileVelocity + ""); // 桩身应力波传播速度
                // Raw file bytes from fileInfo.getData((byte) 1) are Base64 encoded with NO_WRAP,
                // so the string carries no line breaks.
                dataJson.put("测试原始数据", Base64.encodeToString(fileInfo.getData((byte) 1), Base64.NO_WRAP)); // 测试原始文件Base64码
            dataJsonArray.put(dataJson);

            // facilityCode is taken from the server entry's remark.
            baseJson.put("facilityCode", serverInfo.getRemark());
            baseJson.put("dataKey", getUUID());
            baseJson.put("data", dataJsonArray);
            baseJson.put("handType", "add");
            // This code and name mark the record as a low-strain test, while the sonic
            // transmission upload sends JGLP04002a.
            baseJson.put("trialTypeCode", "JGLP04002b");
            baseJson.put("trialTypeName", "基桩低应变法");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseJson.toString();
    }


}
