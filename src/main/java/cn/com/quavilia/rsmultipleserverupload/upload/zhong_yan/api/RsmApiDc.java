/*
 * Uploads one pile-test record as JSON over HTTP. Once the base uploadFile has run, uploadFile
 * builds a low-strain or high-strain body depending on sssDoc.isHighStrainTest, logs in first when
 * no token is held, then POSTs the body with a token header, making up to three attempts. Progress
 * goes to the listener at 40, 80 and 100. Each path out of uploadFile makes exactly one onEnd call
 * with a result code and message. The two builders share the header fields and differ in the extra
 * measurement fields and in how they send each channel's samples.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.api;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.FloatUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RsmApiDc extends RsmApiService {

    /**
     * Request body built by initMessages; null when building threw.
     */
    private String dcJson;

    public RsmApiDc(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
        // A null sssDoc after the base upload ends the upload with -305 before any JSON is built.
        if (sssDoc == null){
            rsListener.onEnd(serverInfo, fileInfo, -305, "初始化DcData时异常");
            return;
        }
        initMessages();
        rsListener.onProgress(40);
        // initMessages sets this to null on a JSONException, which ends the upload with -306.
        if (dcJson == null){
            rsListener.onEnd(serverInfo,fileInfo,-306,"初始化DcData时异常");
            return;
        }

        // Login is attempted only when token is null, using a new RsmApiLogin for the server's
        // region. Any answer other than "true" ends the upload with -307. A token that is already
        // set skips login entirely.
        if (token == null && !new RsmApiLogin(server.RegionName).login(server.UserName, server.Password).equals("true")){
            rsListener.onEnd(serverInfo, fileInfo, -307, "登录失败，无法获取上传数据所需的token");
            return;
        }
        rsListener.onProgress(80);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);
        // isHighStrainTest 0 picks the low-strain endpoint, and any other value picks the
        // high-strain one, matching the body chosen in initMessages.
        String subUrl = sssDoc.isHighStrainTest == 0 ? "api/lowData" :"api/highData";
        SendResult result;
        // Makes at most three attempts and stops at the first resultCode 0. For example, fail,
        // fail, succeed makes three calls and reports 0, while three failures report the third
        // result.
        int sendTime = 3;
        do {
            result = sendBaseJsonMessage(dcJson, "POST", subUrl, headers, new String[]{"code"}, new String[]{"msg"}, null);
            sendTime --;
        }while (sendTime > 0 && result.resultCode != 0);
        rsListener.onProgress(100);
        rsListener.onEnd(serverInfo, fileInfo, result.resultCode, getTipByResultCode(result.resultCode));
    }

    /**
     * Picks the builder by isHighStrainTest; a builder failure leaves dcJson null for uploadFile
     * to check.
     */
    private void initMessages() {
        if (sssDoc.isHighStrainTest == 0){
            try {
                dcJson = getDyJson();
            } catch (JSONException e) {
                e.printStackTrace();
                dcJson = null;
            }
        }else {
            try {
                dcJson = getGyJson();
            } catch (JSONException e) {
                e.printStackTrace();
                dcJson = null;
            }
        }
    }

    /**
     * Builds the low-strain body. The serial number is cut to its first 16 characters, so a
     * 20-character number keeps 16. Flag and layout fields are fixed constants. testData holds one
     * object per channel, numbered from 1.
     */
    private String getDyJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vendorId", "RS");
        json.put("serialNo", sssDoc.serialNo.length() > 16 ? sssDoc.serialNo.substring(0, 16) : sssDoc.serialNo);
        json.put("machineId", sssDoc.machineId);
        json.put("pileNo", sssDoc.pileNo);
        json.put("fileName", sssDoc.fileName);
        json.put("totalCount", sssDoc.channelsNum);
        json.put("startTime", sssDoc.testTime);
        json.put("gpsValid", sssDoc.gpsIsValid);
        json.put("gpsLongitude", sssDoc.gpsLongitude);
        json.put("gpsLatitude", sssDoc.gpsLatitude);
        json.put("projectName", sssDoc.projectSite);
        json.put("fileType", 0);
        json.put("pileDiameter", sssDoc.pileDiameterA);
        json.put("pileLength", FloatUtil.toTwoPointFloat(sssDoc.pileLength));
        // Cast to int drops the fraction, so 3999.7 becomes 3999.
        json.put("pileVelocity", (int)sssDoc.pileVelocity);
        json.put("highFilter", sssDoc.GetHighFilter());
        json.put("lowFilter", sssDoc.GetLowFilter());
        json.put("integralFlag", 0);
        json.put("sensorType", 0);
        json.put("eindex", 1);
        json.put("eindexPosition", 1);
        json.put("pileHead", 1);
        json.put("pileEnd", 2);
        json.put("defectPosition", new JSONArray());
        json.put("sampleAutoCal", 1);
        json.put("sampleInterval", FloatUtil.toFourPointFloat(sssDoc.getSampleRate()));
        json.put("sensorSensitive", sssDoc.GetSensorSensitivity());
        json.put("simpleCount", sssDoc.channelsNum);
        json.put("samplePoints", sssDoc.getSampleLength());
        json.put("remarks", "");
        json.put("pointDistance", 0);
        json.put("workNo", sssDoc.jobNumber);
        json.put("stacking", new JSONArray());
        // pileType 0 maps to 0 and every other pileType maps to 1.
        json.put("stakeStyle", sssDoc.pileType == 0 ? 0 : 1);
        json.put("sideLength", sssDoc.pileDiameterB);
        json.put("concreteStrength", sssDoc.concreteStrength);
        json.put("saveType", 0);
        JSONArray channelsJsons = new JSONArray();
        // Reads channels[0] to channels[channelsNum-1], so the array must hold at least
        // channelsNum entries.
        for (int i = 0; i < sssDoc.channelsNum; i ++){
            JSONObject channelJson = new JSONObject();
            channelJson.put("sampleTime", sssDoc.channels[i].sampleTime);
            channelJson.put("curNumber", i + 1);
            JSONArray waveData = new JSONArray();
            // Sends only the first sampleLength values of sourceData, which must be at least that
            // long.
            for (int j = 0; j < sssDoc.channels[i].sampleLength; j ++){
                waveData.put(sssDoc.channels[i].sourceData[j]);
            }
            channelJson.put("waveData", waveData);

            channelsJsons.put(channelJson);
        }
        json.put("testData", channelsJsons);

        return json.toString();
    }

    /**
     * Builds the high-strain body with the same header fields as the low-strain one, plus pile,
     * hammer and sensor values. The result fields such as rmx and fmx are sent as 0. Each channel
     * object carries channelNo instead of curNumber.
     */
    private String getGyJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vendorId", "RS");
        json.put("serialNo", sssDoc.serialNo.length() > 16 ? sssDoc.serialNo.substring(0, 16) : sssDoc.serialNo);
        json.put("machineId", sssDoc.machineId);
        json.put("pileNo", sssDoc.pileNo);
        json.put("fileName", sssDoc.fileName);
        json.put("totalCount", sssDoc.channelsNum);
        json.put("curNumber", 1);
        json.put("startTime", sssDoc.testTime);
        json.put("gpsValid", sssDoc.gpsIsValid);
        json.put("gpsLongitude", sssDoc.gpsLongitude);
        json.put("gpsLatitude", sssDoc.gpsLatitude);
        json.put("fileType", 0);
        json.put("pileDiameter", sssDoc.pileDiameterA);
        json.put("pileLength", FloatUtil.toTwoPointFloat(sssDoc.pileLength));
        json.put("lengthUnderSensor", FloatUtil.toTwoPointFloat(sssDoc.lengthUnderSensor));
        json.put("lengthInSoil", FloatUtil.toTwoPointFloat(sssDoc.lengthUnderSensor));
        json.put("testArea", FloatUtil.toTwoPointFloat(sssDoc.sectionArea));
        json.put("bottomArea", FloatUtil.toTwoPointFloat(sssDoc.bottomArea));
        json.put("pileArea", FloatUtil.toTwoPointFloat(sssDoc.sectionArea));
        json.put("pileDensity", FloatUtil.toTwoPointFloat(sssDoc.density));
        json.put("testDensity", FloatUtil.toTwoPointFloat(sssDoc.density));
        json.put("avgSpeed", FloatUtil.toTwoPointFloat(sssDoc.pileVelocity));
        json.put("testSpeed", FloatUtil.toTwoPointFloat(sssDoc.vs));
        json.put("powerBearing", 0);
        json.put("secureRatio", 0);
        json.put("jc", FloatUtil.toTwoPointFloat(sssDoc.jc));
        json.put("hammerDropHeight", FloatUtil.toTwoPointFloat(sssDoc.hammerDropHeight));
        json.put("depthIn", FloatUtil.toTwoPointFloat(sssDoc.depthIn));
        json.put("hammerWeight", FloatUtil.toTwoPointFloat(sssDoc.hammerWeight));
        json.put("depthPerHammer", 0);
        json.put("calMethod", 1);
        // Cast to int truncates here, so 12.8 becomes 12, while the low-strain body passes the
        // rate through FloatUtil.toFourPointFloat.
        json.put("sampleInterval", (int)sssDoc.getSampleRate());
        JSONArray accSensor = new JSONArray();
        // Both entries repeat channel 0's sensitivity; the constant is used only when channelsNum
        // is 0.
        accSensor.put(sssDoc.channelsNum > 0 ? sssDoc.channels[0].sensitivity : 3.115f);
        accSensor.put(sssDoc.channelsNum > 0 ? sssDoc.channels[0].sensitivity : 3.115f);
        json.put("accSensor", accSensor);
        JSONArray accAdjust = new JSONArray();
        accAdjust.put(1);
        accAdjust.put(1);
        json.put("accAdjust", accAdjust);
        JSONArray accCal = new JSONArray();
        accCal.put(1);
        accCal.put(1);
        json.put("accCal", accCal);
        JSONArray eccSensor = new JSONArray();
        eccSensor.put(1);
        eccSensor.put(1);
        json.put("eccSensor", eccSensor);
        JSONArray eccAdjust = new JSONArray();
        eccAdjust.put(1);
        eccAdjust.put(1);
        json.put("eccAdjust", eccAdjust);
        JSONArray eccCal = new JSONArray();
        eccCal.put(1);
        eccCal.put(1);
        json.put("eccCal", eccCal);
        json.put("rsp", 0);
        json.put("rmx", 0);
        json.put("rsu",0);
        json.put("fmx", 0);
        json.put("vmx", 0);
        json.put("emx", 0);
        json.put("dmx", 0);
        json.put("dfn", 0);
        json.put("csx", 0);
        json.put("tsx", 0);
        json.put("tsn", 0);
        json.put("bta", 0);
        json.put("remarks", 0);
        json.put("workNo", sssDoc.jobNumber);
        json.put("cileTop", 1);
        json.put("cileBottom", 2);
        json.put("sounding", sssDoc.pileLength);
        json.put("cetionCircum", sssDoc.sectionPerimeter);
        json.put("concreteStrength", sssDoc.concreteStrength);

        JSONArray channelsJsons = new JSONArray();
        for (int i = 0; i < sssDoc.channelsNum; i ++){
            JSONObject channelJson = new JSONObject();
            SssDoc.ChannelData channel = sssDoc.channels[i];
            channelJson.put("sampleTime", channel.sampleTime);
            channelJson.put("channelNo", i + 1);

            JSONArray waveData = new JSONArray();
            // Sends every element of sourceData, not limited to sampleLength as in the low-strain
            // body.
            for (float d: channel.sourceData){
                waveData.put(d);
            }
            channelJson.put("waveData", waveData);

            channelsJsons.put(channelJson);
        }
        json.put("testData", channelsJsons);

        return json.toString();
    }
}
