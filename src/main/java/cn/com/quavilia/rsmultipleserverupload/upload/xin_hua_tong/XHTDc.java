/*
 * Uploads one dynamic-test record to the platform in two stages: a basic-info JSON message, then
 * one JSON message per measurement channel. uploadFile builds both from sssDoc and sizes progress
 * by counting the messages. SendMessages then logs in and sends the basic info before the channel
 * data, reporting progress after each stage. Each stage is retried up to five times. The
 * mSendStatus flags and each channel message's bsuccess flag record what has already gone through,
 * so a repeated send on the same object skips finished work. Failures end through rsListener.onEnd
 * with an error code and a stage-specific text.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xin_hua_tong;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.JsonMessage;

public class XHTDc extends XHTZJSCService {

    /**
     * Machine id taken from the FileInfo, used only when the parsed document carries none.
     */
    private String mRecvMachineId = null;
    private String fileName = null;

    /**
     * Built by InitMessages; null when no document was available.
     */
    JsonMessage mDongCeBasicInfo = null;
    /**
     * One slot per channel; when some channels are absent, null slots can remain at the end.
     */
    JsonMessage[] mDongceChannelData = null;

    /**
     * Index 0 marks the basic info as sent and index 1 the channel data; both flags last for the
     * life of this object.
     */
    private boolean[] mSendStatus = {false, false};

    public XHTDc(RsListener uploadListener, FileInfo fileInfo, ServerInfo serverInfo) throws Exception {
        super(uploadListener, fileInfo, serverInfo);

        mRecvMachineId = fileInfo.getMachineId();
        fileName = fileInfo.getFileName();
    }

    /**
     * Rebuilds both messages from the document; a null document leaves any earlier messages as
     * they were.
     */
    private void InitMessages(SssDoc sssDoc) {
        if (sssDoc == null) {
            return;
        }

        mDongCeBasicInfo = CreateDongCeBasicInfoJsonMessage(sssDoc);

        mDongceChannelData = CreateDongCeChannelDataJsonMessage(sssDoc);
    }

    // 开始上传文件
    @Override
    public void uploadFile() {
        super.uploadFile();

        // server and sssDoc are checked only after super.uploadFile() has run; a missing server
        // ends with -4, while a missing document returns without calling onEnd.
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }

        if (null == sssDoc)
            return;

        if (sssDoc.machineId == null || sssDoc.machineId.isEmpty()) {
            sssDoc.machineId = mRecvMachineId;
        }

        InitMessages(sssDoc);
        // The progress total counts messages: one for the basic info plus one per channel slot,
        // e.g. 1 + 3 = 4 for three channels.
        progressTotalLength += mDongCeBasicInfo == null ? 0 : 1;
        progressTotalLength += mDongceChannelData == null ? 0 : mDongceChannelData.length;

        SendMessages();
    }

    private void SendMessages() {
        // Login comes first; a non-zero result stops the upload before anything is sent.
        if (login() != 0) {
            rsListener.onEnd(serverInfo, fileInfo, -1008, "发送动测基本数据时--无法登陆");
            return;
        }

        // 1 发送动测基本信息
        if (!mSendStatus[0]) {
            // Skipped when an earlier call on this object already sent the basic info.
            int ret = SendDongCeBasicInfo();
            if (ret != 0) {
                rsListener.onEnd(serverInfo, fileInfo, ret, "发送动测基本数据时--服务器返回的错误");
                return;
            }
            mSendStatus[0] = true;
        }

        // 进度信息
        progressCurrentLength += mDongCeBasicInfo == null ? 0 : 1;
        // The step above is counted even when this stage was skipped, so repeated calls can push
        // the current count past the total; the cap at 100 handles that.
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            // Integer percentage: with a total of 4, sending the basic info gives 1 * 100 / 4 =
            // 25.
            int progress = progressCurrentLength * 100 / progressTotalLength;
            if (progress > 100)
                progress = 100;
            rsListener.onProgress(progress);
        }

        // 2 发送所有通道数据
        if (!mSendStatus[1]) {
            int ret = SendDongCeChannelData();
            if (ret != 0) {
                rsListener.onEnd(serverInfo, fileInfo, ret, "发送动测剖面数据时--服务器返回的错误");
                return;
            }
            mSendStatus[1] = true;
        }

        // 进度信息
        progressCurrentLength += mDongceChannelData == null ? 0 : mDongceChannelData.length;
        // In the same example, finishing the channel stage gives 4 * 100 / 4 = 100.
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            progress = Math.min(progress, 100);

            rsListener.onProgress(progress);
        }
    }

    // 发送动测基本数据
    private int SendDongCeBasicInfo() {
        // A missing basic-info message is reported as -3 rather than skipped.
        if (mDongCeBasicInfo == null) {
            return -3;
        }

        int ret = 0;
        // Up to five attempts; the first 0 returns at once, otherwise the code from the last
        // attempt is returned.
        for (int i = 5; i > 0; i--) {
            ret = SendMessage(mDongCeBasicInfo);
            if (ret == 0) {
                return ret;
            }
        }
        return ret;
    }

    // 发送剖面通道数据
    private int SendDongCeChannelData() {
        // Having no channel messages counts as success, so only the basic info is sent.
        if (mDongceChannelData == null) {
            return 0;
        }

        int channelNum = mDongceChannelData.length;
        if (channelNum == 0) {
            return 0;
        }

        int ret = 0;
        // Up to five passes over all channels; each pass resends only the messages not yet marked
        // successful.
        for (int i = 5; i > 0; i--) {
            int nSucessCount = 0;
            ret = 0;
            for (int j = 0; j < channelNum; j++) {
                JsonMessage jsonMessage = mDongceChannelData[j];
                // Empty slots are skipped and are not counted in nSucessCount.
                if (jsonMessage == null) {
                    continue;
                }

                if (!jsonMessage.bsuccess) {
                    int sendRet = SendMessage(jsonMessage);
                    if (sendRet == 0) {
                        jsonMessage.bsuccess = true;
                    } else {
                        // A failed channel keeps bsuccess false so the next pass retries it, and
                        // the current pass carries on with the remaining channels.
                        ret = sendRet;
                        continue;
                    }
                }

                nSucessCount++;
            }

            //所有通道全部发送成功，则退出
            if (nSucessCount == channelNum) {
                // Reached only when every slot has counted as sent, including channels that
                // succeeded in earlier passes.
                ret = 0;
                break;
            }
        }
        // After the final pass this holds the last error of that pass, or 0 if none failed.
        return ret;
    }

    /**
     * Builds the basic-info JSON by hand: text values pass through escapeJson and are quoted,
     * while numbers are appended unquoted in Java's default number format.
     */
    public JsonMessage CreateDongCeBasicInfoJsonMessage(SssDoc sssDoc) {
        if (sssDoc == null) {
            return null;
        }

        JsonMessage jsonMessage = new JsonMessage();
        jsonMessage.methodName = "AddDongCeBasicInfo";
        jsonMessage.jsonKey = "Json";
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        sb.append("\"SerialNo\":\"").append(escapeJson(sssDoc.serialNo)).append("\",");
        sb.append("\"PileNo\":\"").append(escapeJson(sssDoc.pileNo)).append("\",");
        sb.append("\"TestTime\":\"").append(escapeJson(sssDoc.testTime)).append("\",");
        sb.append("\"PileLength\":").append(sssDoc.pileLength).append(",");

        // For high-strain tests the diameter is derived from the section perimeter as perimeter *
        // 1000 / 3.14, cut down by the int cast and prefixed with Φ; e.g. a perimeter of 1.57
        // gives a value close to 1570 / 3.14 = 500 before truncation.
        if (sssDoc.isHighStrainTest == 1) {//高应变
            int sectionPerimeter = (int) (sssDoc.sectionPerimeter * 1000.0f / (3.14f));
            sb.append("\"PileDiameter\":\"").append("Φ").append(sectionPerimeter).append("\",");
        } else {
            sb.append("\"PileDiameter\":\"").append(escapeJson(sssDoc.pileDiameter)).append("\",");
        }

        sb.append("\"PileVelocity\":").append(sssDoc.pileVelocity).append(",");
        sb.append("\"ConcreteStrength\":\"").append(escapeJson(sssDoc.concreteStrength)).append("\",");
        sb.append("\"GpsIsValid\":").append(sssDoc.gpsIsValid).append(",");
        sb.append("\"GpsLongitude\":").append(sssDoc.gpsLongitude).append(",");
        sb.append("\"GpsLatitude\":").append(sssDoc.gpsLatitude).append(",");
        sb.append("\"ShangGangZheng\":\"").append(escapeJson(sssDoc.jobNumber)).append("\",");
        sb.append("\"IsHighStrainTest\":").append(sssDoc.isHighStrainTest).append(",");
        sb.append("\"LengthUnderSensor\":").append(sssDoc.lengthUnderSensor).append(",");
        sb.append("\"HammerWeight\":").append(sssDoc.hammerWeight).append(",");
        sb.append("\"HammerDropHeight\":").append(sssDoc.hammerDropHeight).append(",");
        sb.append("\"SectionArea\":").append(sssDoc.sectionArea).append(",");

        sb.append("\"BottomArea\":").append(sssDoc.bottomArea).append(",");
        sb.append("\"Density\":").append(sssDoc.density).append(",");
        sb.append("\"SectionCircum\":").append(sssDoc.sectionPerimeter).append(",");

        sb.append("\"Jc\":").append(sssDoc.jc).append(",");
        sb.append("\"DepthIn\":").append(sssDoc.depthIn).append(",");
        sb.append("\"Vs\":").append(sssDoc.vs);
        sb.append("}");

        jsonMessage.json = sb.toString();

        return jsonMessage;
    }

    private static String escapeJson(Object value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public JsonMessage[] CreateDongCeChannelDataJsonMessage(SssDoc sssDoc) {
        if (sssDoc == null) {
            return null;
        }

        // The array is sized by channelsNum, so channels must hold at least that many entries.
        int channelCount = sssDoc.channelsNum;

        if (channelCount == 0) {
            return null;
        }

        JsonMessage[] jsonMessages = new JsonMessage[channelCount];
        int nTemp = 0;
        for (int i = 0; i < sssDoc.channelsNum; i++) {
            SssDoc.ChannelData channelData = sssDoc.channels[i];
            // Null channels are skipped and the rest are packed to the front, which leaves
            // trailing null slots that the sending loop skips.
            if (channelData == null) {
                continue;
            }

            JsonMessage jsonMessage = new JsonMessage();
            jsonMessage.methodName = "AddDongCeChannelData";
            jsonMessage.jsonKey = "Json";
            jsonMessage.json = CreateDongCeChannelDataJsonString(channelData);

            jsonMessages[nTemp] = jsonMessage;
            nTemp++;
        }

        return jsonMessages;
    }

    /**
     * Expects a non-null channel; signalType and filterFrequency are cut down to int, while
     * sampleRate is written unchanged under the SampleInterval key.
     */
    public String CreateDongCeChannelDataJsonString(SssDoc.ChannelData channelData) {
        String strSignalType = "\"SignalType\":" + (int) channelData.signalType + ",";
        String strSampleRate = "\"SampleInterval\":" + channelData.sampleRate + ",";
        // Adding 0.5 before the cast rounds non-negative gains to the nearest whole number, e.g.
        // 3.6 becomes 4.1 and then 4.
        String strSampleGain = "\"SampleGain\":" + (int) (channelData.sampleGain + 0.5f) + ",";
        String strSampleLength = "\"SampleLength\":" + channelData.sampleLength + ",";
        String strSensitivity = "\"SensorSensitive\":" + channelData.sensitivity + ",";
        String strFilterFrequency = "\"FilterFrequency\":" + (int) channelData.filterFrequency + ",";
        String strSampleTime = "\"SampleTime\":" + "\"" + channelData.sampleTime + "\",";

        // Flag 2 is Base64.NO_WRAP, so the encoded samples contain no line breaks inside the JSON
        // string.
        String strChannelData = "\"ChannelData\":" + "\"" + Base64.encodeToString(channelData.data, 2) + "\"";//Base64

        String strContent = "{" + strSignalType + strSampleRate + strSampleGain + strSampleLength + strSensitivity +
                strFilterFrequency + strSampleTime + strChannelData + "}";

        return strContent;
    }
}
