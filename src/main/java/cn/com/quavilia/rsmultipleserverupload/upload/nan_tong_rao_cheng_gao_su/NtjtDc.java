/*
 * Sends one test record, parsed into the inherited sssDoc, to a remote service as a series of JSON
 * packets followed by a data file. uploadFile first checks that the document exists and that the
 * server's remark holds a bridge name. initMessage then builds a base packet, one packet per
 * channel and an end packet into fields. sendMessages posts them in order: base, every channel,
 * the file from saveDataToSdCard, then end. Each request gets at most two attempts, the first one
 * that still fails ends the sequence with its code, and the final code reaches the listener
 * through onEnd.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.nan_tong_rao_cheng_gao_su;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NtjtDc extends NtjtUploadService {
    private JSONObject baseJson = null;             // 基础数据包
    /**
     * One packet per channel, where index i is also the packet's curBlowIndex.
     */
    private JSONObject[] channelJsons = null;       // 波形数据包
    private JSONObject endJson = null;              // 结束包

    public NtjtDc(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile(){
        int result = -1000;

        if (sssDoc==null){
            rsListener.onEnd(serverInfo, fileInfo, -1001, "非标准的动测文件格式");
            return;
        }

        // The same remark is written into the base packet as bridgeName, so this check guarantees
        // that field is never empty.
        String bridgeName = serverInfo.getRemark();
        if (bridgeName==null || bridgeName.isEmpty()){
            rsListener.onEnd(serverInfo, fileInfo, -1002, "桥名不能为空，请通过【备注】菜单添加桥名");
            return;
        }

        // initMessage must run first because sendMessages reads baseJson, channelJsons and
        // endJson, which start out null.
        initMessage();
        result = sendMessages();

        if (rsListener!=null){
            rsListener.onEnd(serverInfo, fileInfo, result, getMessageByCode(result));
        }
    }

    /**
     * Returns 0 only when base, every channel, the file and the end packet are all accepted;
     * otherwise it returns the failing step's code, or -1001 to -1004 for local failures.
     */
    private int sendMessages(){
        int result = -1000;
        // Two attempts per request: for example, a first send returning -5 and a second returning
        // 0 lets the sequence continue.
        int retry = 2;
        // 发送base包
        while (result!=0 && retry>0){
            result = sendMessage(url+"laboratory_management/lowstrain/sendLowStrainMsg?thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", baseJson.toString());
            retry--;
        }
        // 如果base包重发都失败了，直接退出
        if (result!=0){
            return result;
        }

        rsListener.onProgress(50);
        // 数据包
        if (dataSerial!=null) {
            for (JSONObject js : channelJsons) {
                try {
                    // Overwrites the serialNo that initMessage wrote into each channel packet, so
                    // every channel and the end packet carry the same dataSerial.
                    js.put("serialNo", dataSerial);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1002;
                }
            }
            try {
                endJson.put("serialNo", dataSerial);
            } catch (JSONException e) {
                e.printStackTrace();
                return -1003;
            }
            // 发送包
            for (JSONObject js : channelJsons) {
                // Result and retry are reset for each channel, so every channel gets its own two
                // attempts and one failing channel stops the rest.
                result = -1000;
                retry = 2;
                while (result != 0 && retry > 0) {
                    result = sendMessage(url+"laboratory_management/lowstrain/sendLowChannelMsg?thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", js.toString());
                    retry--;
                }
                if (result!=0){
                    return result;
                }
            }
        }else{
            return -1001;
        }
        rsListener.onProgress(90);

        // 发送文件
        result = -1004;
        // 生成数据文件
        File dataFile = saveDataToSdCard();
        if (dataFile==null){
            return -1004;
        }

        // Result is still -1004 here, so the loop always makes at least one attempt.
        retry = 2;
        while (result != 0 && retry > 0) {
            // The upload is tied to the earlier packets through dataSerial in the query string.
            result = sendFile(url + "laboratory_management/lowstrain/uploadFiles?serialNo=" + dataSerial + "&&thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", dataFile);
            retry--;
        }
        if (result!=0){
            return result;
        }
        rsListener.onProgress(95);

        // 发送结束包
        result = -1000;
        retry = 2;
        while (result != 0 && retry > 0) {
            // The end packet's code is returned as is, and progress still reaches 100 even if both
            // attempts fail.
            result = sendMessage(url+"laboratory_management/lowstrain/sendLowEndMsg?thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", endJson.toString());
            retry--;
        }

        rsListener.onProgress(100);
        return result;
    }

    /**
     * Fills all three packet fields from sssDoc and the inherited thirdSerialNo; each JSON error
     * is only printed, so a packet may be sent with only the fields put before the failure.
     */
    private void initMessage(){
        // One UUID, with dashes removed, is shared by every channel packet of this upload.
        UUID waveUid = UUID.randomUUID();
        baseJson = new JSONObject();
        // 生成base包
        try {
            baseJson.put("vendorID", 4);
            baseJson.put("machineNo", sssDoc.machineId);
            baseJson.put("serialNo", "");
            baseJson.put("pileNo", sssDoc.pileNo);
            baseJson.put("fileName", sssDoc.fileName);
            baseJson.put("startTime", sssDoc.testTime);
            // pileDiameterA is sent as a float.
            baseJson.put("pileDiameter", (float)sssDoc.pileDiameterA);
            baseJson.put("pileLength",sssDoc.pileLength);
            baseJson.put("velocity", sssDoc.pileVelocity);
            baseJson.put("sampleCount", sssDoc.channelsNum);
            baseJson.put("projectName", ""); // 项目名称
            baseJson.put("customParam", ""); // 自定义参数
            // gps信息
            baseJson.put("gpsIsValid", sssDoc.gpsIsValid);
            baseJson.put("gpsLongitude", sssDoc.gpsLongitude);
            baseJson.put("gpsLatitude", sssDoc.gpsLatitude);
            baseJson.put("testTime", sssDoc.testTime);
            baseJson.put("lowPass", sssDoc.GetLowFilter());
            baseJson.put("sampleInterval", sssDoc.getSampleRate());
            baseJson.put("concreteStrength", sssDoc.concreteStrength);
            baseJson.put("shangGangZheng", sssDoc.jobNumber);

            baseJson.put("thirdSerialNo", thirdSerialNo);
            baseJson.put("bridgeName", serverInfo.getRemark());
        }catch (JSONException e){
            e.printStackTrace();
        }

        // 生成所有采集通道数据包
        channelJsons = new JSONObject[sssDoc.channelsNum];
        // Assumes sssDoc.channels holds at least channelsNum entries; with zero channels the array
        // is empty and no channel packet is sent.
        for(int i=0; i<sssDoc.channelsNum; i++){
            SssDoc.ChannelData channelData = sssDoc.channels[i];
            JSONObject channelJson = new JSONObject();
            channelJsons[i] = channelJson;
            try {
                channelJson.put("thirdSerialNo", thirdSerialNo);
                // Replaced by dataSerial in sendMessages before any channel is posted.
                channelJson.put("serialNo", "dyb-20210226000001");
                channelJson.put("uuid", waveUid.toString().replace("-",""));
                channelJson.put("curBlowIndex", i);
                channelJson.put("sampleTime", channelData.sampleTime);
                channelJson.put("nChnGain", (int)channelData.sampleGain);
                channelJson.put("highPass", 0);
                channelJson.put("lowPass", sssDoc.GetLowFilter());
                channelJson.put("integralFlag", sssDoc.jiFengState);
                channelJson.put("sensorType", sssDoc.sensorType);
                channelJson.put("samplingInterval", channelData.sampleRate);
                channelJson.put("sensitivity", channelData.sensitivity);
                channelJson.put("pileTop", 0);
                channelJson.put("pileBot", 0);
                channelJson.put("delayPoints", channelData.sampleDelay);
                channelJson.put("samplePoints", channelData.sampleLength);
                channelJson.put("waveData", createWaveData(channelData));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        endJson = new JSONObject();
        // 生成end包
        try {
            endJson.put("thirdSerialNo", thirdSerialNo);
            endJson.put("serialNo", "dyb-20210226000001");
            endJson.put("pileNo", sssDoc.pileNo);
        }catch (JSONException e){
            e.printStackTrace();
        }

        String log = baseJson.toString();
        for(int i=0; i<channelJsons.length; i++){
            log = channelJsons[i].toString();
        }
        log = endJson.toString();
    }

    /**
     * Joins the first sampleLength samples with commas; for example, sourceData {3, -1, 7} with
     * sampleLength 3 gives "3,-1,7". Element 0 is appended unconditionally, so sourceData needs at
     * least one entry and at least sampleLength entries.
     */
    private String createWaveData(SssDoc.ChannelData channelData){
        StringBuilder waveBuilder = new StringBuilder();
        waveBuilder.append(channelData.sourceData[0]);
        for (int i = 1; i < channelData.sampleLength; i++) {
            waveBuilder.append(",");
            waveBuilder.append(channelData.sourceData[i]);
        }

        return waveBuilder.toString();
    }
}
