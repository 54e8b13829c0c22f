/*
 * Uploads an SbeDoc in parts: one base JSON string, then one JSON string per section carrying the
 * section's node bytes in Base64. uploadFile needs super.uploadFile() to set server and sbeDoc,
 * builds all strings once, and runs SendMessages a single time. The base part gets two attempts,
 * while each section gets one and is followed by a 3-second pause on success. The status flags
 * mark the parts already sent, and progress and the final code go to rsListener.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_ruan;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its per-upload state in instance fields, so one instance handles one upload.
 */
public class ZrGzSb extends ZrGzService {
    private boolean sbBaseStatus = false;   //声波数据中基础数据的上传状态

    private String sbBaseJson;
    private boolean[] sbSectionStatus;      //声波数据中剖面数据的上传状态
    private String[] sbSectionJson;


    public ZrGzSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) throws Exception {
        super(rsListener, fileInfo, serverInfo);

    }

    @Override
    public void uploadFile() {
        super.uploadFile();
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }
        if (sbeDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -5, "非标准的动测文件");
            return;
        }
        // Placeholder code; SendMessages always replaces it.
        code = -300;
        try {
            // Any exception, not only JSONException, ends the upload here with -6.
            this.InitMessages(sbeDoc);
        } catch (Exception e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -6, "创建JSON时异常，异常信息:" + e.getMessage());
            return;
        }
        progressTotalLength++;
        progressTotalLength = progressTotalLength + (sbSectionJson == null ? 0 : sbSectionJson.length);
        progressTotalLength++;
        // A single pass, so the first section that fails ends the upload with that section's code.
        int retryCount = 1;

        while (retryCount > 0) {
            code = this.SendMessages();
            if (code == 0) {
                break;
            }
            retryCount--;
        }
        rsListener.onEnd(serverInfo, fileInfo, code, getMessageByCode(code));

    }


    //向服务器发送声波数据
    private int SendMessages() {
        if (!sbBaseStatus) {
            code = sendSbBaseJson();
            if (code != 0) {
                return code;
            }
            sbBaseStatus = true;
        }
        progressCurrentLength++;
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress >= 100 ? 100 : progress);
        }
        // Sections are sent in index order, and each one marks its flag only after a 0 code.
        for (int i = 0; i < sbSectionJson.length; i++) {
            if (!sbSectionStatus[i]) {
                code = sendSbSectionJson(sbSectionJson[i]);
                if (code != 0) {
                    return code;
                }
                sbSectionStatus[i] = true;
                progressCurrentLength++;
                if (progressTotalLength == 0) {
                    rsListener.onProgress(0);
                } else {
                    int progress = progressCurrentLength * 100 / progressTotalLength;
                    rsListener.onProgress(progress >= 100 ? 100 : progress);
                }
                try {
                    // Waits 3000 ms after every section that was sent, so 10 sections add about 30
                    // s; an interruption is only printed and the loop continues.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return code;
    }

    private void InitMessages(SbeDoc sbeDoc) throws JSONException {
        sbBaseJson = createSbBaseJson(sbeDoc);
        sbSectionJson = createSbSectionJson(sbeDoc);

    }


    /**
     * The base string gets up to two attempts, sent under "addShengBoBasicInfo".
     */
    private int sendSbBaseJson() {
        int code = 0;
        int retryCount = 2;
        while (retryCount > 0) {
            code = SendMessage(sbBaseJson.toString(), "addShengBoBasicInfo", true);
            if (code == 0) {
                break;
            }
            retryCount--;
        }
        return code;
    }

    /**
     * With retryCount 1 this makes exactly one attempt.
     */
    private int sendSbSectionJson(String jsonData) {
        int code = 0;
        int retryCount = 1;
        while (retryCount > 0) {
            code = SendMessage(jsonData, "addShengBoChannelData", false);
            if (code == 0) {
                break;
            }
            retryCount--;
        }
        return code;
    }

    /**
     * 创建声波基础信息的JSON字符串
     *
     * @throws JSONException
     */
    public String createSbBaseJson(SbeDoc sbeDoc) throws JSONException {
        if (sbeDoc == null) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("SerialNo", sbeDoc.serialNo);
        info.put("PileNo", sbeDoc.pileNo);
        info.put("TestTime", sbeDoc.testTime);
        info.put("PileLength", sbeDoc.pileLength);
        info.put("PileDiameter", sbeDoc.getPileDiameterInfo());
        info.put("ConcreteStrength", sbeDoc.concreteStrength);
        info.put("TubeCount", sbeDoc.tubeCount);
        info.put("SectionCount", sbeDoc.secCount);
        info.put("Step", sbeDoc.getStepMM());
        info.put("Angle", sbeDoc.angle);
        info.put("GpsIsValid", sbeDoc.gpsIsValid);
        info.put("GpsLongitude", sbeDoc.gpsLongitude);
        info.put("GpsLatitude", sbeDoc.gpsLatitude);
        info.put("ShangGangZheng", sbeDoc.jobNumber);
        return info.toString();
    }

    /**
     * 创建声波剖面信息的JSON字符串
     *
     * @throws JSONException
     */
    public String[] createSbSectionJson(SbeDoc sbeDoc) throws JSONException {
        if (sbeDoc == null) {
            return null;
        }
        // Reallocating the status array keeps it the same length as the string array and marks
        // every section as unsent.
        sbSectionStatus = new boolean[sbeDoc.secCount];
        String[] sbSectionJsonArray = new String[sbeDoc.secCount];
        for (int i = 0; i < sbeDoc.secCount; i++) {
            SbeDoc.SectionData sbeDocSection = sbeDoc.sections[i];
            if (sbeDocSection != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("SectionName", sbeDocSection.getSectionName());
                jsonObject.put("TestMode", sbeDocSection.testMode);
                jsonObject.put("TubeDistance", sbeDocSection.trl);
                // Scales pulseStep by 1.25 and then by 10 before narrowing to short: a pulseStep
                // of 8 gives 8 × 1.25 × 10 = 100.
                jsonObject.put("Step", (short) (sbeDocSection.pulseStep * 1.25f * 10));
                jsonObject.put("ZeroTime", sbeDocSection.sysZeroTime);
                jsonObject.put("SampleInterval", sbeDocSection.sampleRate);
                jsonObject.put("SampleLength", sbeDocSection.sampleLength);
                jsonObject.put("NodesCount", sbeDocSection.nodeCount);
                jsonObject.put("DataVersion", sbeDoc.dataVersion);
                // With no nodes, GetNodesBytes returns an empty array and SectionData becomes an
                // empty string.
                jsonObject.put("SectionData", Base64.encodeToString(GetNodesBytes(sbeDocSection), Base64.NO_WRAP));
                sbSectionJsonArray[i] = jsonObject.toString();
            }
        }
        return sbSectionJsonArray;
    }

    /**
     * 创建节点数据的字节数组
     * 如果没有节点则返回长度为零的byte数组
     */
    public byte[] GetNodesBytes(SbeDoc.SectionData sbeDocSection) {
        // Checked first because the record length is taken from nodes[0].
        if (sbeDocSection.nodeCount == 0) {
            return new byte[0];
        }
        // Every node is given the same record length, 24 bytes plus the first node's sampleLength.
        // For example, 3 nodes with sampleLength 1000 give 1024-byte records and 3072 bytes in
        // all.
        int nodeLengthByte = 24 + sbeDocSection.nodes[0].sampleLength;
        byte[] nodeBytes = new byte[sbeDocSection.nodeCount * nodeLengthByte];
        for (int j = 0; j < sbeDocSection.nodeCount; j++) {
            // Only the first nodeLengthByte bytes of each node's toBytes() are copied, into that
            // node's own slot.
            System.arraycopy(sbeDocSection.nodes[j].toBytes(), 0, nodeBytes, j * nodeLengthByte, nodeLengthByte);
        }
        return nodeBytes;
    }

}
