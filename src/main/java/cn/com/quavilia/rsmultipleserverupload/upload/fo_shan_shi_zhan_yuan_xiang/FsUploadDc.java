/*
 * Uploads one dynamic test record to the server's UploadReportDetail endpoint in two stages: one
 * base-info packet first, then one packet per channel, all tied together by a single random id.
 * Each packet is a form-encoded string holding the token, a project code, the serial number and a
 * JSON array. The base packet gets up to six attempts 500 ms apart. Channels get up to six rounds,
 * and each round resends only the channels not yet accepted. Progress goes to the listener at 30,
 * at 60, in per-channel steps and at 95, and each return path reports once through onEnd with
 * either an error code or the final result.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.api.ShDc;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FsUploadDc extends FsUploadService {

    public FsUploadDc(RsListener rsListener, FileInfo info, ServerInfo server) {
        super(rsListener, info, server);
    }

    @Override
    public void uploadFile() {
        // The parent step runs before anything below reads token or sssDoc.
        super.uploadFile();

        // Logs in with the stored credentials only when no token is held; the message that login
        // returns is not inspected here.
        if (token == null)
            new FsUploadLogin().login(USERNAME, PASSWORD, server);

        // A null sssDoc ends the upload with -2004 before any network call is made.
        if (sssDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -2004, "无效的动测文件格式");
            return;
        } else {
            rsListener.onProgress(30);
        }

        // A UUID with its dashes removed gives a 32-character hex id, and the same value goes into
        // the base packet and into every channel packet, linking them.
        String basicInfoId = UUID.randomUUID().toString().replace("-", "");

        // 基本信息包发送
        String sendDataBase_Dc = createDcBaseInfo(basicInfoId);
        if (sendDataBase_Dc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -2005, "动测基本信息包创建失败");
            return;
        }

        // 尝试进行6次发送，计数为：5,4,3,2,1,0
        int tryCount = 5;
        // Starting at -1 makes the loop below run at least once.
        int result = -1;

        while (result != 0) {
            if (tryCount < 0)
                break;

            result = sendJsonMessage(server.ServerIP + "/API/UploadReportDetail", sendDataBase_Dc
                    , "POST");

            tryCount--;
            try {
                // The pause follows every attempt, including a successful one, and an interrupt
                // only prints its trace without stopping the retries.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (result == 0) {
            rsListener.onProgress(60);
        } else {
            // After six failed attempts, the last non-zero code from sendJsonMessage is passed on
            // as the error code.
            rsListener.onEnd(serverInfo, fileInfo, result, "上传动测基本信息包时不成功");
            return;
        }

        // 创建通道数据包
        String[] sendDataChannelArray_Dc = createDcChannelData(basicInfoId);
        if (sendDataChannelArray_Dc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -2005, "动测通道数据包创建失败");
            return;
        }

        // 发送通道包
        boolean[] isSend = new boolean[sendDataChannelArray_Dc.length];
        int sentCount = 0;
        // Holds the code of the most recent failed send, which becomes the error code if some
        // channel never succeeds.
        int failResult = 0;
        tryCount = 5;
        // Rounds run with tryCount from 5 down to 0, so there are six at most; sends within a
        // round are 100 ms apart, and each round ends with a 1 s pause.
        while (!isSuccess(isSend)) {
            if (tryCount < 0)
                break;
            for (int i = 0; i < sendDataChannelArray_Dc.length; i++) {
                if (isSend[i])
                    continue;

                result = sendJsonMessage(server.ServerIP + "/API/UploadReportDetail"
                        , sendDataChannelArray_Dc[i], "POST");

                // Integer division: with 4 channels, successes report 68, 77, 86 and 95.
                if (result == 0)
                    rsListener.onProgress(60 + 35 * ++sentCount / sendDataChannelArray_Dc.length);
                else
                    failResult = result;

                isSend[i] = (result == 0);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tryCount--;
        }

        if (isSuccess(isSend))
            rsListener.onProgress(95);
        else {
            rsListener.onEnd(serverInfo, fileInfo, failResult, "上传动测通道数据包时不成功");
            return;
        }

        // result is 0 here, because every send in the final round had to succeed for all flags to
        // be true.
        rsListener.onEnd(serverInfo, fileInfo, result, "成功");
    }


    /**
     * Returns true only when every flag is set; an empty array would also count as success, but
     * zero channels are already rejected when the packets are built.
     */
    private boolean isSuccess(boolean[] isSend) {
        for (boolean b : isSend) {
            if (!b)
                return false;
        }
        return true;
    }

    /**
     * 创建动测基础包
     */
    private String createDcBaseInfo(String basicInfoId) {
        // The server receives a JSON array holding this single object.
        JSONArray resultJsons = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("BasicInfoid", basicInfoId);               //UUID
            obj.put("Machineld", sssDoc.machineId);
            obj.put("serialNo", sssDoc.serialNo);
            obj.put("PileNo", sssDoc.pileNo);
            obj.put("TestTime", sssDoc.testTime);
            obj.put("PileLength", sssDoc.pileLength);
            obj.put("PileDiameter", sssDoc.pileDiameter);
            obj.put("PileVelocity", sssDoc.pileVelocity);
            obj.put("ConcreteStrength", sssDoc.concreteStrength);
            obj.put("Gpsisvalid", (int) sssDoc.gpsIsValid + "");
            obj.put("Gpslongitude", sssDoc.gpsLongitude);
            obj.put("Gpslatitude", sssDoc.gpsLatitude);
            obj.put("createtime", TimeUtil.getCurrentTime());
            obj.put("createname", "quavilia");
            obj.put("Shanggangzheng", sssDoc.jobNumber);
            obj.put("ishighundersensor", sssDoc.isHighStrainTest + "");     //是否高应变检测
            // Formatted to two decimals in the default locale, so 1.5 becomes "1.50".
            obj.put("Lengthundersensor", String.format("%.2f", sssDoc.lengthUnderSensor));
            obj.put("hammerweight", sssDoc.hammerWeight);
            obj.put("hammerdropheight", sssDoc.hammerDropHeight);
            obj.put("sectionarea", sssDoc.sectionArea);
            obj.put("bottomarea", sssDoc.bottomArea);
            obj.put("density", sssDoc.density);
            obj.put("sectioncircum", sssDoc.sectionPerimeter);
            obj.put("jc", sssDoc.jc);
            obj.put("depthin", sssDoc.depthIn);
            obj.put("vs", sssDoc.vs);
            resultJsons.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String result;
        try {
            // Each field is form-URL-encoded in UTF-8; XM_NUM takes the first code when
            // isHighStrainTest is 0 and the second code for any other value.
            result = "Token=" + URLEncoder.encode(token, "UTF-8") +
                    "&XM_NUM=" + URLEncoder.encode(sssDoc.isHighStrainTest == 0 ? "ZXDYB_GROU" : "ZXGYB_GROU", "UTF-8") +
                    "&SY_NUM=" + URLEncoder.encode(sssDoc.serialNo, "UTF-8") +
                    "&DataJson=" + URLEncoder.encode(resultJsons.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }


    /**
     * 创建动测通道包数组
     */
    private String[] createDcChannelData(String basicInfoId) {
        // A channel count of zero or less returns null, which uploadFile reports as -2005.
        if (sssDoc.channelsNum <= 0)
            return null;

        // The array is sized by channelsNum while entries are read from channels[i], so channels
        // must hold at least that many elements.
        String[] result = new String[sssDoc.channelsNum];
        String temp = null;

        for (int i = 0; i < sssDoc.channelsNum; i++) {
            SssDoc.ChannelData channel;
            channel = sssDoc.channels[i];

            JSONArray array = new JSONArray();

            JSONObject obj = new JSONObject();
            try {
                obj.put("BasicInfoid", basicInfoId);
                obj.put("SignaType", (int) channel.signalType + "");
                obj.put("SampleInterval", channel.sampleRate + "");
                obj.put("SampleGain", channel.sampleGain + "");
                obj.put("SampleLength", channel.sampleLength + "");
                obj.put("SensorSensitive", channel.sensitivity + "");
                obj.put("FilterFrequency", (int) channel.filterFrequency + "");
                obj.put("SampleTime", channel.sampleTime);
                // Channel numbers in the fragment are 1-based, so index 0 is written as CH 1.
                obj.put("ChanneData", MakeChannelDataJson(channel.data, i + 1));
                // The raw sample bytes are also sent unconverted, as a hex string.
                obj.put("ShengChannelData", ShDc.byteArrayToHexString(channel.data));
                obj.put("CreateTime", TimeUtil.getCurrentTime());
                obj.put("CreateName", "quavilia");
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            array.put(obj);

            try {
                // Channel packets use a fixed XM_NUM, whatever the test type.
                temp = "Token=" + URLEncoder.encode(token, "UTF-8") +
                        "&XM_NUM=" + URLEncoder.encode("ZX01X1", "UTF-8") +
                        "&SY_NUM=" + URLEncoder.encode(sssDoc.serialNo, "UTF-8") +
                        "&DataJson=" + URLEncoder.encode(array.toString(), "UTF-8");
            } catch (UnsupportedEncodingException | StackOverflowError e) {
                e.printStackTrace();
            }

            result[i] = temp;
        }
        return result;
    }


    // 将小端 16 位采样数据转为以逗号分隔的通道数据 JSON 片段
    private String MakeChannelDataJson(byte[] data, int nCHJ) {
        String result = "";
        result += "{";
        // The escaped quotes put literal backslash-quote pairs into the text, so for channel 2 the
        // fragment begins {\"CH\":\"2\".
        result += String.format("\\\"CH\\\":\\\"%d\\\"", nCHJ);
        result += ",\\\"Data\\\":\\\"";
        int gz = 0;
        byte[] MB = data;
        // The sample count is half the byte count, so an odd trailing byte is ignored.
        int FSZS = MB.length / 2;
        for (int i = 0; i < FSZS; i++) {
            // The low byte comes first: bytes 0xFE, 0xFF give 254 + 255 * 256 = 65534, and
            // subtracting 65536 yields -2.
            int cc = (MB[2 * i] & 0xFF) + (MB[2 * i + 1] & 0xFF) * 256;
            if (cc >= 32768)
                cc = cc - 65536;
            gz = (short) cc;
            if (i > 0)
                result += ",";
            result += gz;
        }
        result += "\\\"";
        result += "}";
        return result;
    }

}
