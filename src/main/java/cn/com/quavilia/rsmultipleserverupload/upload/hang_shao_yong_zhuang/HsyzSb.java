/*
 * Runs one sonic-document upload after the inherited uploadFile: it stops with -2004 when no
 * document was parsed and -2005 when the JSON cannot be built, then posts the body, retrying on
 * failure, and reports the last failure code, or progress 100 and code 0 on success. Unlike
 * FsUploadSb it checks no token before sending.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a parsed sonic-test document in one JSON request to IP_SB_DATA: the base info and every
 * section, the section data in Base64. Progress runs 20, then 100.
 */
public class HsyzSb extends HsyzService {
    public HsyzSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
        if (sbeDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -2004, "无效的声波文件格式");
            return;
        }
        String body;
        try {
            body = createSbJson();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -2005, "声波数据包创建失败");
            return;
        }
        rsListener.onProgress(20);

        // Starting at -1 makes the loop run at least once; after a failure the pause happens even
        // when no try is left.
        int ret = -1;
        // Up to 6 attempts, 500 ms apart, as HsyzDc sends its base package.
        for (int testTime = 5; ret != 0 && testTime >= 0; testTime--) {
            // The URL joins host, port and the IP_SB_DATA path; the body is built once, so every
            // attempt carries the same baseinfoid.
            ret = sendMessage(server.ServerIP + ":" + server.ServerPort + IP_SB_DATA, body, "POST", MessageType.UPLOAD_SB);
            if (ret != 0) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (ret != 0) {
            rsListener.onEnd(serverInfo, fileInfo, ret, "上传声波数据时不成功");
            return;
        }
        rsListener.onProgress(100);
        rsListener.onEnd(serverInfo, fileInfo, 0, "成功");
    }

    private String createSbJson() throws JSONException, IOException {
        JSONObject base = new JSONObject();
        // A fresh 32-character hex id on each call: the four dashes of the random UUID are
        // stripped.
        base.put("baseinfoid", UUID.randomUUID().toString().replace("-", ""));
        base.put("pileno", sbeDoc.pileNo);
        base.put("testtime", sbeDoc.testTime);
        base.put("pilelength", sbeDoc.pileLength);
        // The larger of the two diameter fields is sent.
        base.put("pilediameter", Math.max(sbeDoc.pileDiameterHeight, sbeDoc.pileDiameterWidth));
        base.put("concretestrength", sbeDoc.concreteStrength);
        base.put("shanggangzheng", sbeDoc.jobNumber);
        base.put("machineid", sbeDoc.machineId);
        base.put("serialno", sbeDoc.serialNo);
        base.put("gpsisvalid", sbeDoc.gpsIsValid);
        base.put("gpslongitude", sbeDoc.gpsLongitude);
        base.put("gpslatitude", sbeDoc.gpsLatitude);
        base.put("tubecount", sbeDoc.tubeCount);
        base.put("step", sbeDoc.getStepMM());
        // 检测编号
        base.put("rwdno", sbeDoc.serialNo);
        JSONArray sections = new JSONArray();
        for (int i = 0; i < sbeDoc.secCount; i++) {
            SbeDoc.SectionData section = sbeDoc.sections[i];
            JSONObject js = new JSONObject();
            js.put("sectionname", section.getSectionName());
            // Numeric fields go in as JSON numbers here, where FsUploadSb sends them as strings.
            js.put("testmode", section.testMode);
            js.put("tubedistance", section.trl);
            js.put("zerotime", section.sysZeroTime);
            js.put("sampleinterval", section.sampleRate);
            js.put("samplelength", section.sampleLength);
            js.put("nodescount", section.nodeCount);
            // NO_WRAP keeps the Base64 on one line, with no newline characters inside the JSON
            // string.
            js.put("sectiondata", Base64.encodeToString(section.toBytes(), Base64.NO_WRAP));
            sections.put(js);
        }
        base.put("sections", sections);
        return base.toString();
    }
}
