/*
 * Sends one sonic-wave record, held in the inherited sbeDoc, to a remote service as JSON packets
 * followed by a data file. initMessage builds a base packet, an array with one object per section
 * whose curve lists one object per node with its wave, and an end packet. If any section or node
 * fails to build, sectionFailed ends the upload with -1002 before any request is made. Otherwise
 * sendMessages posts base, the whole section array in a single request, the data file, and then
 * the end packet. Each request gets at most two attempts, and the listener receives progress and
 * the final code.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.nan_tong_rao_cheng_gao_su;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NtjtSb extends NtjtUploadService {
    private JSONObject baseJson = null;             // 基础数据包
    private JSONArray sectionJson = null;       // 断面数据包
    private JSONObject endJson = null;              // 结束包
    /**
     * Set by initMessage and createSectionMessage when a put fails, reset at the start of
     * initMessage, and read by uploadFile before sending.
     */
    private boolean sectionFailed = false;          // 断面数据包生成失败

    public NtjtSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile(){
        int result = -1000;

        // Codes -1001 and -1002 here are reported before any packet is built.
        if (sbeDoc==null){
            rsListener.onEnd(serverInfo, fileInfo, -1001, "非标准的声波文件格式");
            return;
        }

        String bridgeName = serverInfo.getRemark();
        if (bridgeName==null || bridgeName.isEmpty()){
            rsListener.onEnd(serverInfo, fileInfo, -1002, "桥名不能为空，请通过【备注】菜单添加桥名");
            return;
        }

        initMessage();
        // A partly built section array is never sent; the upload ends here with -1002 and makes no
        // network request.
        if (sectionFailed){
            if (rsListener!=null){
                rsListener.onEnd(serverInfo, fileInfo, -1002, getMessageByCode(-1002));
            }
            return;
        }
        result = sendMessages();

        if (rsListener!=null){
            rsListener.onEnd(serverInfo, fileInfo, result, getMessageByCode(result));
        }
    }

    // 初始化消息包
    private void initMessage(){
        // Cleared on each build, so a failure from an earlier call cannot block this one.
        sectionFailed = false;
        baseJson = new JSONObject();
        // 生成base包
        try {
            baseJson.put("vendorID", 4);
            baseJson.put("machineNo", sbeDoc.machineId);
            baseJson.put("serialNo", "");
            baseJson.put("pileNo", sbeDoc.pileNo);
            baseJson.put("fileName", sbeDoc.fileName);
            baseJson.put("startTime", sbeDoc.testTime);
            // pileDiameterHeight is sent as a float.
            baseJson.put("pileDiameter", (float)sbeDoc.pileDiameterHeight);
            baseJson.put("pileLength", sbeDoc.pileLength);
            baseJson.put("standard", "");
            baseJson.put("testStep", sbeDoc.getStepCM());
            baseJson.put("tubeCount", sbeDoc.tubeCount);
            baseJson.put("sampleInterval", sbeDoc.getSampleInterval());
            baseJson.put("samplePoints", sbeDoc.getSampleLength());
            // The fields from transmitVoltage to ampRatio are fixed values and are not read from
            // sbeDoc.
            baseJson.put("transmitVoltage", 500);
            baseJson.put("adBytes", 8);
            baseJson.put("lowPass", sbeDoc.getLowFilter());
            baseJson.put("highPass", 20000);
            baseJson.put("ampRatio", 1);
            baseJson.put("sectionCount", sbeDoc.secCount);

            baseJson.put("concreteStrength", sbeDoc.concreteStrength);
            baseJson.put("angle", sbeDoc.angle);
            baseJson.put("shangGangZheng", sbeDoc.jobNumber);
            // gps信息
            baseJson.put("gpsIsValid", sbeDoc.gpsIsValid);
            baseJson.put("gpsLongitude", sbeDoc.gpsLongitude);
            baseJson.put("gpsLatitude", sbeDoc.gpsLatitude);
            baseJson.put("projectName", ""); // 项目名称
            baseJson.put("customParam", ""); // 自定义参数
            baseJson.put("testTime", sbeDoc.testTime);

            baseJson.put("thirdSerialNo", thirdSerialNo);
            baseJson.put("bridgeName", serverInfo.getRemark());
        }catch (JSONException e){
            e.printStackTrace();
        }

        // All sections go into one array so that sendMessages can post them in a single request.
        sectionJson = new JSONArray();
        SbeDoc.SectionData sectionData;
        // 生成所有断面数据包
        for(int i=0; i<sbeDoc.secCount; i++){
            sectionData = sbeDoc.sections[i];
            JSONObject js = new JSONObject();
            try {
                js.put("sectionId", sectionData.sectionId);
                js.put("testMode", sectionData.testMode);
                js.put("sectionNo", sectionData.getSectionName());
                js.put("tubeDistance", sectionData.trl);
                js.put("sensorDE", sectionData.xcHeight);
                js.put("zeroTime", sectionData.sysZeroTime);
                // startDepth is divided by 1000; for example, 2500 becomes 2.5. The depth field
                // below sends the undivided value.
                js.put("initialDepth", sectionData.startDepth/1000.f);
                js.put("nodesCount", sectionData.nodeCount);

                js.put("avgv" ,sectionData.getFirstVel());
                js.put("avga", sectionData.getFirstAmp());
                js.put("avgF", sectionData.getFirstFre());

                // The statistics from Minv to Homogeneity are the same constants for every section
                // and do not depend on its nodes.
                js.put("Minv", 3.7f);
                js.put("Mina", 102.f);
                js.put("vC", 3.66f);
                js.put("aC", 99.663f);
                js.put("FC", 0);
                js.put("Sv", 0.3f);
                js.put("Sa", 0);
                js.put("SF", 0);
                js.put("Cvev", 0);
                js.put("Cveamp", 0);
                js.put("CveFreq", 0);
                js.put("Homogeneity", 1);

                js.put("depth", sectionData.startDepth);

                js.put("curve", createSectionMessage(sectionData));
            }catch (Exception e){
                e.printStackTrace();
                sectionFailed = true;
            }
            // The object is appended even after a failure; the sectionFailed check in uploadFile
            // keeps it from being sent.
            sectionJson.put(js);
        }

        endJson = new JSONObject();
        // 生成end包
        try {
            endJson.put("thirdSerialNo", thirdSerialNo);
            endJson.put("serialNo", "dyb-20210226000001");
            endJson.put("pileNo", sbeDoc.pileNo);
            endJson.put("machineNo", sbeDoc.machineId);
            endJson.put("vendorID", 4);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    // 单个断面数据
    private JSONArray createSectionMessage(SbeDoc.SectionData sectionData){
        // Builds one object per node, up to nodeCount, from sectionData.nodes.
        JSONArray nodesJson = new JSONArray();

        SbeDoc.NodeData nodeData;
        for(int i=0; i<sectionData.nodeCount; i++){
            nodeData = sectionData.nodes[i];
            JSONObject js = new JSONObject();
            try {
                js.put("sectionId", sectionData.sectionId);
                // Each node gets a fresh UUID with the dashes removed.
                js.put("uid", UUID.randomUUID().toString().replace("-", ""));
                // Node depth is divided by 1000 in the same way as the section's initialDepth.
                js.put("depth", nodeData.depth/1000.f);
                js.put("recvHeight", nodeData.receiveHeight);
                js.put("sampletime", nodeData.sampleTime);
                js.put("gain", nodeData.gain);
                js.put("swMaxI", nodeData.firstPeakPos);
                // firstPeakPos is cast to int and used as an index; outside wave, t1 is sent as 0.
                int peak = (int)nodeData.firstPeakPos;
                js.put("t1", peak >= 0 && peak < nodeData.wave.length ? nodeData.wave[peak] : 0);
                js.put("t", nodeData.time);
                js.put("a", nodeData.A);
                js.put("p", 0);
                js.put("psd", nodeData.psd);
                // Velocity is trl over this node's time. For example, 0.5 over 0.125 gives 4.0. A
                // node without a first-arrival time is sent with 0.
                js.put("v", nodeData.time != 0 ? nodeData.trl / nodeData.time : 0);
                js.put("waveData", createWaveData((nodeData.wave)));
            }catch (JSONException e){
                e.printStackTrace();
                sectionFailed = true;
            }
            nodesJson.put(js);
        }

        return nodesJson;
    }

    // 波形数据
    private String createWaveData(short[] wave){
        StringBuilder waveBuilder = new StringBuilder();
        waveBuilder.append(wave[0]);
        for (int i = 1; i < wave.length; i++) {
            waveBuilder.append(",");
            waveBuilder.append(wave[i]);
        }

        return waveBuilder.toString();
    }

    // 发送报文
    private int sendMessages(){
        int result = -1000;
        int retry = 2;
        // 发送base包
        while (result!=0 && retry>0){
            result = sendMessage(url+"laboratory_management/sonicwave/sendsonicwaveMsg?thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", baseJson.toString());
            retry--;
        }
        // 如果base包重发都失败了，直接退出
        if (result!=0){
            return result;
        }

        rsListener.onProgress(50);
        // 数据包
        if (dataSerial!=null) {
            // Every section object here was put by initMessage, so opt returns a JSONObject. A put
            // failure is only printed and does not stop the upload.
            for (int i=0; i<sbeDoc.secCount; i++) {
                try {
                    ((JSONObject)sectionJson.opt(i)).put("serialNo", dataSerial);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                endJson.put("serialNo", dataSerial);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 发送包
        result = -1000;
        retry = 2;
        // The whole section array is posted as one request and given two attempts, unlike the
        // per-packet loop used for channels.
        while (result != 0 && retry > 0) {
            result = sendMessage(url+"laboratory_management/sonicwave/sendsonicDataMsg?thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", sectionJson.toString());
            retry--;
        }

        if (result!=0){
            return result;
        }

        rsListener.onProgress(90);
        // 发送文件
        result = -1004;
        // 生成数据文件
        File dataFile = saveDataToSdCard();
        // Stops with -1004 when saveDataToSdCard gives no file, so the end packet is not sent.
        if (dataFile==null){
            return -1004;
        }

        retry = 2;
        while (result != 0 && retry > 0) {
            // The file is tied to the earlier packets through dataSerial in the query string.
            result = sendFile(url+"laboratory_management/sonicwave/uploadFiles?serialNo=" + dataSerial + "&&thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", dataFile);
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
            // The end packet's code becomes the upload's result.
            result = sendMessage(url+"laboratory_management/sonicwave/sendsonicEndMsg?thirdUser=example_user&&thirdPassword=PASSWORD_PLACEHOLDER", endJson.toString());
            retry--;
        }

        // Progress reaches 100 whatever the end packet returned.
        rsListener.onProgress(100);
        return result;
    }
}
