/*
 * Uploads an SssDoc in parts: one base JSON object, then one JSON object per channel whose samples
 * are Base64-encoded. uploadFile relies on super.uploadFile() to set server and sssDoc, builds
 * every message once, then runs SendMessages up to twice. The boolean status flags record which
 * parts have been sent, so a second pass resends only the part that failed and those after it.
 * Each single part also gets up to two attempts through SendMessage. Progress goes to
 * rsListener.onProgress and the final code to onEnd.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_ruan;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its per-upload state in instance fields, so one instance handles one upload.
 */
public class ZrGzDc extends ZrGzService {
    private final String TAG = "RsmDc";

    /**
     * Once set, the base part is skipped on a later pass of SendMessages.
     */
    private boolean dyBaseStatus = false;   //动测数据中基础数据的上传状态
    private JSONObject dyBaseJson;
    private boolean[] dyChannelStatus;      //动测数据中通道数据的上传状态
    private JSONObject[] dyChannelJson;

    public ZrGzDc(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) throws Exception {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }
        if (sssDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -5, "非标准的动测文件");
            return;
        }
        // Placeholder code; the retry loop below always runs at least once and replaces it.
        code = -300;
        try {
            this.InitMessages(sssDoc);
        } catch (JSONException e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -6, "创建JSON时异常，异常信息:" + e.getMessage());
            return;
        }
        // The total counts one unit for the base part, one per channel, and one more. For example,
        // 3 channels with counters starting at 0 give a total of 5, and SendMessages reports 20,
        // 40, 60 and 80.
        progressTotalLength++;
        progressTotalLength = progressTotalLength + (dyChannelJson == null ? 0 : dyChannelJson.length);
        progressTotalLength++;
        // Whole-sequence retry: together with the two attempts per part, a part that keeps failing
        // is sent at most 4 times before onEnd receives its code.
        int retryCount = 2;
        while (retryCount > 0) {
            code = this.SendMessages();
            if (code == 0) {
                break;
            }
            retryCount--;
        }
        rsListener.onEnd(serverInfo, fileInfo, code, getMessageByCode(code));
    }


    private int SendMessages() {
        if (!dyBaseStatus) {
            code = sendDyBaseJson();
            if (code != 0) {
                return code;
            }
            dyBaseStatus = true;
        }
        // This step runs on every pass, even when the base was sent earlier, so a retry counts it
        // again; capping at 100 keeps the reported value in range.
        progressCurrentLength++;
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress >= 100 ? 100 : progress);
        }
        for (int i = 0; i < dyChannelJson.length; i++) {
            if (!dyChannelStatus[i]) {
                code = sendDyChannelJson(dyChannelJson[i]);
                if (code != 0) {
                    return code;
                }
                dyChannelStatus[i] = true;
                progressCurrentLength++;
                if (progressTotalLength == 0) {
                    rsListener.onProgress(0);
                } else {
                    int progress = progressCurrentLength * 100 / progressTotalLength;
                    rsListener.onProgress(progress >= 100 ? 100 : progress);
                }
            }
        }
        // Returns 0 after every pending channel succeeds; if nothing was pending, it returns the
        // code left by the previous send.
        return code;
    }

    private void InitMessages(SssDoc sssDoc) throws JSONException {
        this.dyBaseJson = createDyBaseJson(sssDoc);
        this.dyChannelJson = createDyChannelJson(sssDoc);
    }

    /**
     * Tries the base JSON at most twice and returns the last code, which is 0 on success.
     */
    private int sendDyBaseJson() {
        int code = 0;
        int retryCount = 2;
        while (retryCount > 0) {
            code = SendMessage(dyBaseJson.toString(), "addDongCeBasicInfo", true);
            if (code == 0) {
                break;
            }
            retryCount--;
        }
        return code;
    }

    /**
     * Each channel message gets the same two attempts, sent under "addDongCeChannelData".
     */
    private int sendDyChannelJson(JSONObject jsonObject) {
        int code = 0;
        int retryCount = 2;
        while (retryCount > 0) {
            code = SendMessage(jsonObject.toString(), "addDongCeChannelData", false);
            if (code == 0) {
                break;
            }
            retryCount--;
        }
        return code;
    }

    /**
     * 创建动测基础信息的JSON对象
     *
     * @throws JSONException
     */
    public JSONObject createDyBaseJson(SssDoc sssDoc) throws JSONException {
        // Returns null for a missing document; uploadFile rejects a null sssDoc before this is
        // reached.
        if (sssDoc == null) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("SerialNo", sssDoc.serialNo);
        info.put("PileNo", sssDoc.pileNo);
        info.put("TestTime", sssDoc.testTime);
        info.put("PileLength", sssDoc.pileLength);
        info.put("PileDiameter", sssDoc.pileDiameter);
        info.put("PileVelocity", sssDoc.pileVelocity);
        info.put("ConcreteStrength", sssDoc.concreteStrength);
        info.put("GpsIsValid", sssDoc.gpsIsValid);
        info.put("GpsLongitude", sssDoc.gpsLongitude);
        info.put("GpsLatitude", sssDoc.gpsLatitude);
        info.put("ShangGangZheng", sssDoc.jobNumber);
        info.put("IsHighStrainTest", sssDoc.isHighStrainTest);
        info.put("LengthUnderSensor", sssDoc.lengthUnderSensor);
        info.put("HammerWeight", sssDoc.hammerWeight);
        info.put("HammerDropHeight", sssDoc.hammerDropHeight);
        info.put("SectionArea", sssDoc.sectionArea);
        info.put("BottomArea", sssDoc.bottomArea);
        info.put("Density", sssDoc.density);
        info.put("SectionCircum", sssDoc.sectionPerimeter);
        info.put("Jc", sssDoc.jc);
        info.put("DepthIn", sssDoc.depthIn);
        info.put("Vs", sssDoc.vs);
        return info;
    }

    public JSONObject[] createDyChannelJson(SssDoc sssDoc) throws JSONException {
        if (sssDoc == null) {
            return null;
        }
        // The status array is reallocated here to the same length as the JSON array, which keeps
        // indexes aligned and marks every channel as unsent.
        dyChannelStatus = new boolean[sssDoc.channelsNum];
        JSONObject[] jsonObjectArray = new JSONObject[sssDoc.channelsNum];
        for (int i = 0; i < sssDoc.channelsNum; i++) {
            SssDoc.ChannelData channelData = sssDoc.channels[i];
            // A null channel leaves a null entry at its index.
            if (channelData != null) {
                jsonObjectArray[i] = new JSONObject();
                jsonObjectArray[i].put("SignalType", channelData.signalType);
                jsonObjectArray[i].put("SampleInterval", channelData.sampleRate);
                jsonObjectArray[i].put("SampleGain", channelData.sampleGain);
                jsonObjectArray[i].put("SampleLength", channelData.sampleLength);
                jsonObjectArray[i].put("SensorSensitive", channelData.sensitivity);
                jsonObjectArray[i].put("FilterFrequency", channelData.filterFrequency);
                jsonObjectArray[i].put("SampleTime", channelData.sampleTime);
                jsonObjectArray[i].put("ChannelData", createWaveBase64String(channelData));
            }
        }
        return jsonObjectArray;
    }

    /**
     * 创建Base64波形字符串
     */
    public String createWaveBase64String(SssDoc.ChannelData channelData) {
        if (channelData.sourceData == null) {
            return "";
        }
        // Two bytes per sample, sized from sampleLength; this assumes sourceData holds
        // sampleLength values, and fewer leave trailing zero bytes. For example, 1024 samples give
        // 2048 bytes and a 2732-character Base64 string.
        byte[] bytes = new byte[channelData.sampleLength * 2];
        int i = 0;
        for (float temp : channelData.sourceData) {
            // Each float is narrowed to short, so the fraction is dropped before its two bytes are
            // copied in.
            System.arraycopy(BitConverter.GetBytes((short) temp), 0, bytes, i * 2, 2);
            i = i + 1;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }


}
