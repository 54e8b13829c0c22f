/*
 * Runs one upload end to end: the inherited uploadFile runs first, a login is tried only while the
 * shared static token is unset, and the upload stops with -2000, -2004 or -2005 when there is
 * still no token, no parsed sonic document, or the packages cannot be built. Packages go out in
 * order and sending stops at the first one whose tries all fail, and that code reaches onEnd.
 * Progress starts at 30 and climbs toward 95 as packages succeed.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.api.ShDc;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one sonic-test document the way FsUploadDc uploads a dynamic one: a base-info package,
 * then one package per section, all to the same endpoint and linked by a shared id.
 */
public class FsUploadSb extends FsUploadService {

    public FsUploadSb(RsListener rsListener, FileInfo info, ServerInfo server) {
        super(rsListener, info, server);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();

        // The second check catches a login that left the token unset.
        if (token == null)
            new FsUploadLogin().login(USERNAME, PASSWORD, server);
        if (token == null) {
            rsListener.onEnd(serverInfo, fileInfo, -2000, "登录失败，未取得Token");
            return;
        }
        if (sbeDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -2004, "无效的声波文件格式");
            return;
        }
        rsListener.onProgress(30);

        String[] packages;
        try {
            // Built once before sending, so every retry resends identical text, including the same
            // id and createtime.
            packages = createSbPackages(UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -2005, "声波数据包创建失败");
            return;
        }

        // The base package goes first; each package gets up to 6 tries, 500 ms apart.
        int result = 0;
        for (int i = 0; i < packages.length && result == 0; i++) {
            for (int tryCount = 5; tryCount >= 0; tryCount--) {
                result = sendJsonMessage(server.ServerIP + "/API/UploadReportDetail", packages[i], "POST");
                if (result == 0)
                    break;
                try {
                    // The pause also follows the last failed try; an interrupt is only printed and
                    // the loop goes on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (result == 0)
                rsListener.onProgress(30 + 65 * (i + 1) / packages.length);
        }
        rsListener.onEnd(serverInfo, fileInfo, result, result == 0 ? "成功" : "上传声波数据包时不成功");
    }

    /**
     * The base package, then one package per section.
     */
    private String[] createSbPackages(String basicInfoId) throws JSONException, IOException {
        // Index 0 is the base package and section i goes to index i + 1; sections must hold at
        // least secCount entries.
        String[] result = new String[sbeDoc.secCount + 1];
        JSONObject obj = new JSONObject();
        obj.put("BasicInfoid", basicInfoId);
        obj.put("Machineld", sbeDoc.machineId);
        obj.put("serialNo", sbeDoc.serialNo);
        obj.put("PileNo", sbeDoc.pileNo);
        obj.put("TestTime", sbeDoc.testTime);
        obj.put("PileLength", sbeDoc.pileLength);
        // The larger of the two diameter fields is sent.
        obj.put("PileDiameter", Math.max(sbeDoc.pileDiameterHeight, sbeDoc.pileDiameterWidth));
        obj.put("ConcreteStrength", sbeDoc.concreteStrength);
        // Cast to int and sent as a decimal string, like the numeric section fields below.
        obj.put("Gpsisvalid", (int) sbeDoc.gpsIsValid + "");
        obj.put("Gpslongitude", sbeDoc.gpsLongitude);
        obj.put("Gpslatitude", sbeDoc.gpsLatitude);
        obj.put("Shanggangzheng", sbeDoc.jobNumber);
        obj.put("TubeCount", sbeDoc.tubeCount);
        obj.put("SectionCount", sbeDoc.secCount);
        obj.put("createtime", TimeUtil.getCurrentTime());
        obj.put("createname", "quavilia");
        result[0] = toForm(obj);

        for (int i = 0; i < sbeDoc.secCount; i++) {
            SbeDoc.SectionData section = sbeDoc.sections[i];
            obj = new JSONObject();
            obj.put("BasicInfoid", basicInfoId);
            obj.put("SectionName", section.getSectionName());
            obj.put("TestMode", section.testMode + "");
            obj.put("TubeDistance", section.trl + "");
            obj.put("Step", sbeDoc.getStepMM() + "");
            obj.put("ZeroTime", section.sysZeroTime + "");
            obj.put("SampleInterval", section.sampleRate + "");
            obj.put("SampleLength", section.sampleLength + "");
            obj.put("NodesCount", section.nodeCount + "");
            obj.put("DataVersion", sbeDoc.dataVersion + "");
            // Section bytes go as text from ShDc.byteArrayToHexString.
            obj.put("SectionData", ShDc.byteArrayToHexString(section.toBytes()));
            obj.put("CreateTime", TimeUtil.getCurrentTime());
            obj.put("CreateName", "quavilia");
            result[i + 1] = toForm(obj);
        }
        return result;
    }

    /**
     * A form body of four URL-encoded UTF-8 fields, with the object wrapped in a one-element JSON
     * array as DataJson; URLEncoder.encode with a charset name can throw
     * UnsupportedEncodingException, hence the IOException.
     */
    private String toForm(JSONObject obj) throws IOException {
        return "Token=" + URLEncoder.encode(token, "UTF-8") +
                "&XM_NUM=" + URLEncoder.encode("ZXCSB_GROU", "UTF-8") +
                "&SY_NUM=" + URLEncoder.encode(sbeDoc.serialNo, "UTF-8") +
                "&DataJson=" + URLEncoder.encode(new JSONArray().put(obj).toString(), "UTF-8");
    }
}
