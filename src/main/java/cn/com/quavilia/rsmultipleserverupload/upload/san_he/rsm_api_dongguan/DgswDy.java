/*
 * Uploads one low-strain test record to the server in two stages: a base record for the whole
 * test, then one record per recorded channel. Both stages are built from the inherited sssDoc and
 * serverInfo fields and are tied together by one random id placed in each as lowStrainId. Plan
 * number, plan id and pile id come from the server info remark when it has at least three
 * underscore-separated parts, otherwise from the plan held by HomeActivity.instance. Each request
 * is retried, progress goes to rsListener after each accepted record, and each path through
 * uploadFile ends with one onEnd call.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.DesUtil;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DgswDy extends DgswService {
    /**
     * Id shared by the base record and every one of its channel records; it must be set before
     * either JSON is built.
     */
    private String uuid = null;
    private String baseJson = null;
    /**
     * One serialised channel record per channel slot, null where the document has no channel.
     */
    private String[] channelJson = null;

    public DgswDy(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        if (sssDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -1, "sssDoc对象为空");
            return;
        }
        // A fresh 32-character dashless UUID is made per upload, before both payloads are built,
        // because each of them embeds it.
        uuid = UUID.randomUUID().toString().replace("-", "");
        baseJson = createDyBaseJson();
        channelJson = createChannelJson();
        progressCurrentLength = 0;
        // One step for the base record plus one per channel slot; for example, 4 slots give 5
        // steps, so after the base record onProgress receives 1*100/5 = 20.
        progressTotalLength = 1 + channelJson.length;
        SendResult sendResult = new SendResult();
        // Up to six attempts (i runs from 5 down to 0), stopping at the first result code 0.
        for (int i = 5; i >= 0 && sendResult.resultCode != 0; i--) {
            sendResult = sendBaseJsonMessage(baseJson, "POST", "xcjc/data/uploadLowStrain", new String[]{"status"}, new String[]{"description"}, null);
        }
        // Channels are sent only after the base record is accepted; a rejected base record ends
        // the upload with its code.
        if (sendResult.resultCode != 0) {
            rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, getMessageByResultCode(sendResult));
            return;
        }
        progressCurrentLength += 1;
        rsListener.onProgress(progressCurrentLength * 100 / progressTotalLength);
        for (String channel : channelJson) {
            if (channel != null) {
                // Forces the retry loop to run for this channel, since sendResult still holds the
                // previous success code 0.
                sendResult.resultCode = -1;
                for (int i = 5; i >= 0 && sendResult.resultCode != 0; i--) {
                    sendResult = sendBaseJsonMessage(channel, "POST", "xcjc/data/upLowStrainData", new String[]{"status"}, new String[]{"description"}, null);
                }
                // The first channel that fails all its attempts stops the rest, and its code is
                // the one onEnd reports.
                if (sendResult.resultCode != 0) {
                    break;
                }
                progressCurrentLength += 1;
                rsListener.onProgress(progressCurrentLength * 100 / progressTotalLength);
            }
        }
        // If every channel succeeded, or all slots were null, this reports the last successful
        // result.
        rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, getMessageByResultCode(sendResult));
    }

    /**
     * Builds one signed JSON string per channel index; slots without channel data stay null and
     * are skipped by uploadFile.
     */
    private String[] createChannelJson() {
        String[] jsonString = new String[sssDoc.channelsNum];
        for (int i = 0; i < sssDoc.channelsNum; i++) {
            JSONObject jsonObject = new JSONObject();
            if (sssDoc.channels[i] != null) {
                try {
                    jsonObject.put("lowStrainId", uuid);
                    String[] remarks = null;
                    // getRemark must not be null; an empty remark skips splitting and falls back
                    // to the plan.
                    if (serverInfo.getRemark().length() > 0) {
                        remarks = serverInfo.getRemark().split("_");
                    }
                    // For example, remark "P1_22_305" gives planNum "P1", planId "22" and pileId
                    // "305"; with fewer than three parts, HomeActivity's plan is used, or empty
                    // strings when there is none.
                    if (remarks == null || remarks.length < 3) {
                        if (HomeActivity.instance.dgswPlan != null) {
                            jsonObject.put("planNum", HomeActivity.instance.dgswPlan.planNum);
                            jsonObject.put("planId", HomeActivity.instance.dgswPlan.planId);
                            jsonObject.put("pileId", HomeActivity.instance.dgswPlan.getDyPileId(serverInfo.getPileNo()));
                        } else {
                            jsonObject.put("planNum", "");
                            jsonObject.put("planId", "");
                            jsonObject.put("pileId", "");
                        }
                    } else {
                        jsonObject.put("planNum", remarks[0]);
                        jsonObject.put("planId", remarks[1]);
                        jsonObject.put("pileId", remarks[2]);
                    }
                    jsonObject.put("curValidData", i);
                    // Each channel record gets its own random id in addition to the shared
                    // lowStrainId.
                    jsonObject.put("uuid", UUID.randomUUID().toString().replace("-", ""));
                    jsonObject.put("pointNo", 1);
                    jsonObject.put("pileNo", sssDoc.pileNo);
                    jsonObject.put("curNumber", i);
                    jsonObject.put("sampleTime", sssDoc.channels[i].sampleTime);
                    jsonObject.put("nChnGain", (int) sssDoc.channels[i].sampleGain);
                    jsonObject.put("highPass", 10);
                    jsonObject.put("lowPass", sssDoc.channels[i].filterFrequency);
                    jsonObject.put("integralFlag", sssDoc.channels[i].signalType);
                    jsonObject.put("sensorType", sssDoc.channels[i].signalType);
                    jsonObject.put("samplingInterval", (int) sssDoc.channels[i].sampleRate);
                    // Rounds sensitivity to two decimals; Locale.US keeps '.' as the separator so
                    // parseFloat accepts it, e.g. 1.23456 becomes 1.23.
                    jsonObject.put("sensitivity", Float.parseFloat(String.format(Locale.US, "%.2f", sssDoc.channels[i].sensitivity)));
                    jsonObject.put("pileTop", sssDoc.channels[i].getPileTop());
                    jsonObject.put("pileBot", sssDoc.channels[i].getPileBot());
                    jsonObject.put("delayPoints", sssDoc.channels[i].sampleDelay);
                    jsonObject.put("samplePoints", sssDoc.channels[i].sampleLength);
                    jsonObject.put("machineId", sssDoc.machineId);
                    jsonObject.put("waveData", getShortStringV(sssDoc.channels[i]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                addSignature(jsonObject);
                jsonString[i] = jsonObject.toString();
            }
        }
        return jsonString;
    }

    /**
     * Joins the first sampleLength source samples, each cast to short, with commas, so three
     * samples give "a,b,c" with no trailing comma.
     */
    private String getShortStringV(SssDoc.ChannelData channelData) {
        StringBuilder waveString = new StringBuilder();
        for (int i = 0; i < channelData.sampleLength; i++) {
            if (i != 0) {
                waveString.append(",");
            }
            short data;
            try {
                data = (short) channelData.sourceData[i];
                waveString.append((short) data);
            } catch (Exception e) {
                e.printStackTrace();
                waveString.append(channelData.sourceData[i]);
            }
        }
        return waveString.toString();
    }

    /**
     * Builds the signed base record from the plan identifiers (by the same remark rule as the
     * channels), file and pile details from serverInfo and sssDoc, and the shared lowStrainId.
     */
    private String createDyBaseJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            String[] remarks = null;
            if (serverInfo.getRemark().length() > 0) {
                remarks = serverInfo.getRemark().split("_");
            }
            if (remarks == null || remarks.length < 3) {
                if (HomeActivity.instance.dgswPlan != null) {
                    jsonObject.put("planNum", HomeActivity.instance.dgswPlan.planNum);
                    jsonObject.put("planId", HomeActivity.instance.dgswPlan.planId);
                    jsonObject.put("pileId", HomeActivity.instance.dgswPlan.getDyPileId(serverInfo.getPileNo()));
                } else {
                    jsonObject.put("planNum", "");
                    jsonObject.put("planId", "");
                    jsonObject.put("pileId", "");
                }
            } else {
                jsonObject.put("planNum", remarks[0]);
                jsonObject.put("planId", remarks[1]);
                jsonObject.put("pileId", remarks[2]);
            }
            jsonObject.put("serialNo", serverInfo.getSerialNo());
            jsonObject.put("pileNo", sssDoc.pileNo);
            jsonObject.put("lowStrainId", uuid);
            jsonObject.put("vendorId", "RS");
            jsonObject.put("machineId", sssDoc.machineId);
            jsonObject.put("fileName", serverInfo.getFileName());
            jsonObject.put("startTime", sssDoc.testTime);
            jsonObject.put("pileDiameter", sssDoc.pileDiameterA);
            jsonObject.put("pileLength", sssDoc.pileLength);
            // The velocity is truncated to an int before sending.
            jsonObject.put("velocity", (int) sssDoc.pileVelocity);
            jsonObject.put("sampleNumber", sssDoc.channelsNum);
            jsonObject.put("customParam", new JSONObject());
            // Both sample counts use channelsNum, which counts every slot, including those whose
            // channel is null.
            jsonObject.put("validDataCount", sssDoc.channelsNum);
            try {
                // GPS longitude and latitude are sent as DES-encrypted strings via DesUtil with a
                // fixed key; any failure there sends empty strings for both instead of aborting
                // the record.
                jsonObject.put("coordinateX", DesUtil.encryptDES(String.valueOf(sssDoc.gpsLongitude), "DES_KEY_PLACEHOLDER"));
                jsonObject.put("coordinateY", DesUtil.encryptDES(String.valueOf(sssDoc.gpsLatitude), "DES_KEY_PLACEHOLDER"));
            } catch (Exception e) {
                jsonObject.put("coordinateX", "");
                jsonObject.put("coordinateY", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addSignature(jsonObject);
        return jsonObject.toString();
    }
}
