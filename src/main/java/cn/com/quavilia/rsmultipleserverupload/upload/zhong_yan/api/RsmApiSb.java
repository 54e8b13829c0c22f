/*
 * Uploads ultrasonic pile test data held in sbeDoc to a remote JSON API in two stages. The first
 * is one basic-info POST whose response supplies basicinfoId; the second is one POST per section
 * that carries that id with every node's readings and waveform. uploadFile drives the flow, logs
 * in first when the shared static token is null, and reports progress and a final result code
 * through rsListener. createScBasicInfoJson and createScSectionInfos build the request bodies, the
 * latter calling createSectionData once per section. Section bodies must be built after
 * basicInfoId is set, because each body embeds it.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.api;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超声波（声波）上传到服务器函数包
 * 采样相关的基础参数取自第一个剖面
 * */
public class RsmApiSb extends RsmApiService {

    public RsmApiSb(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
    }
    /**
     * Uses US symbols so the decimal separator is always '.', which Double.parseDouble can read
     * back; for example, 1.236 formats as "1.24" and parses to 1.24.
     */
    protected DecimalFormat dFormat = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * 上传混凝土实测的超声波（声波）数据
     * 请求地址：/api/waveBasicinfo，/api/waveSectionData
     * */
    @Override
    public void uploadFile() {
        super.uploadFile();

        // With no parsed document the upload ends at once with -2004 and makes no network call.
        if (sbeDoc == null) {
            //没有读到数据
            rsListener.onEnd(serverInfo, fileInfo, -2004, getTipByResultCode(-2004));
            return;
        }
        // token is static, so one successful login is reused by every later upload until it is
        // cleared elsewhere.
        if (token == null) {
            //未登录时先登录获取token
            RsmApiLogin rsmApiLogin = new RsmApiLogin(server.RegionName);
            String loginTimeout = rsmApiLogin.login(server.UserName, server.Password);
            // Upload continues if login returns the text "true", or if token has been set anyway;
            // any other outcome ends with -307.
            if (loginTimeout.equals("true") || token != null) {
                //登录成功或已获得token，继续上传
            } else {
                rsListener.onEnd(serverInfo, fileInfo, -307, "登录失败，无法获取上传数据所需的token");
                return;
            }
        }
        //上传基础数据
        String jsonBaseMessage = createScBasicInfoJson();
        rsListener.onProgress(15);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", token);
        // The token header travels with every request below; on success, data.basicinfoId from the
        // response comes back in resultData.
        SendResult sendResult = sendBaseJsonMessage(jsonBaseMessage, "POST", METHOD_NAME_SC_BASE
                , headers
                , new String[]{"code"}, new String[]{"msg"}, new String[]{"data", "basicinfoId"});
        // Any non-zero code, including -5, stops the upload here, before any section is sent.
        if (sendResult.resultCode != 0) {
            //发送失败，不再继续上传
            rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, getTipByResultCode(sendResult.resultCode));
            return;
        }
        // Stored in the field because createScSectionInfos reads basicInfoId when it builds each
        // section body.
        basicInfoId = sendResult.resultData.toString();
        //上传剖面数据
        rsListener.onProgress(30);
        String[] jsonSectionMessages = createScSectionInfos();
        int progress = 30;
        for (String jsonItem : jsonSectionMessages) {
            // Sections are sent in array order, and no data path is requested, so only code and
            // msg are read.
            sendResult = sendBaseJsonMessage(jsonItem, "POST", METHOD_NAME_SC_SECTION, headers, new String[]{"code"}, new String[]{"msg"}, null);
            // The step is integer division; for example, with secCount 4 it is 70/5 = 14, so
            // progress runs 44, 58, 72, 86 and stays below 100 until onEnd.
            if (sendResult.resultCode == 0 || sendResult.resultCode == -5) {
                //上传成功或为重复数据（-5），更新进度并继续上传下一份数据
                rsListener.onProgress(progress += (70 / (sbeDoc.secCount + 1)));
            } else {
                //有一份数据上传失败，不继续上传下一份了
                break;
            }
        }
        // Reports the last result seen: the failing section's code after a break, the last
        // section's 0 or -5 after a full loop, or the basic-info 0 when there are no sections.
        rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, getTipByResultCode(sendResult.resultCode));
    }

    /**
     * 将文件JSON化写入字符串
     * waveBasicinfo的基础数据
     * */
    private String createScBasicInfoJson() {
        // Returns null when there is no document; a JSONException below also gives null rather
        // than a partial body.
        if (sbeDoc == null) {
            //超声波文件读取失败
            return null;
        }

        JSONObject jsoBasic = new JSONObject();
        try {
            jsoBasic.put("vendorId", "RS");
            //如果序列号超过16字符，截取前16字符
            jsoBasic.put("serialNo", sbeDoc.serialNo.length() > 16? sbeDoc.serialNo.substring(0, 16) : sbeDoc.serialNo);
            jsoBasic.put("machineId", sbeDoc.machineId);
            jsoBasic.put("pileNo", sbeDoc.pileNo);
            jsoBasic.put("testNorm", 1);
            jsoBasic.put("startTime", sbeDoc.testTime);
            jsoBasic.put("pourTime", sbeDoc.getPourTimeWithHHmmss());
            jsoBasic.put("gpsValid", sbeDoc.gpsIsValid);
            jsoBasic.put("gpsLongitude", sbeDoc.gpsLongitude);
            jsoBasic.put("gpsLatitude", sbeDoc.gpsLatitude);
            jsoBasic.put("fileName", fileInfo.getFileName());
            //桩径使用桩径高度字段
            jsoBasic.put("pileDiameter", sbeDoc.pileDiameterHeight);
            // The cast drops the fraction, so 12.7 becomes 12.
            jsoBasic.put("pileLength", (int) sbeDoc.pileLength);
            //采集步距乘以1.25，再乘10取整
            jsoBasic.put("step", (int) (sbeDoc.pulseStep * 1.25 * 10));
            jsoBasic.put("totalPipe", sbeDoc.tubeCount);
            jsoBasic.put("sectionCount", sbeDoc.secCount);
            //采样点数与采样间隔取第一个剖面
            jsoBasic.put("samplePoints", sbeDoc.secCount > 0? (int) sbeDoc.sections[0].sampleLength : 0);
            jsoBasic.put("sampleInterval", Double.parseDouble(dFormat.format(sbeDoc.secCount > 0? sbeDoc.sections[0].sampleRate : 0)));
            //首次增益取第一个剖面的第一个测点
            jsoBasic.put("firstEnhance", sbeDoc.secCount > 0? (int) sbeDoc.sections[0].nodes[0].acc : 0);
            jsoBasic.put("softwareFilter", 0);

            //以下为固定值
            jsoBasic.put("pileSpeed", 5.12);
            jsoBasic.put("pileOutDiameter", 50.0);
            jsoBasic.put("pileInnerDiameter", 48.0);
            jsoBasic.put("sensorOutDiameter", 30.0);

            jsoBasic.put("angle", sbeDoc.angle);
            jsoBasic.put("wheelDiameter", sbeDoc.dWheel);
            jsoBasic.put("wireDiameter", sbeDoc.dCable);
            jsoBasic.put("concreteStrength", sbeDoc.concreteStrength);

            jsoBasic.put("workNo", sbeDoc.jobNumber);
        } catch (JSONException e) {
            e.printStackTrace();
            //json转换失败
            return null;
        }
        return jsoBasic.toString();
    }

    /**
     * 将各剖面信息JSON化写入字符串
     * waveSectionData的剖面数据
     * */
    private String[] createScSectionInfos() {
        // One body per section, with index s matching sections[s]; this relies on sections having
        // at least secCount entries.
        String[] resultDynamicA = new String[sbeDoc.secCount];
        for (int s = 0; s < sbeDoc.secCount; s++) {
            SbeDoc.SectionData section = sbeDoc.sections[s];

            // The first node supplies the section-level gain, delay time and filter values, so
            // every section must have at least one node.
            SbeDoc.NodeData info = section.nodes[0];

            JSONObject jsoSection = new JSONObject();
            try {
                // basicInfoId must already hold the id from the basic-info response; if it is
                // still null, the key is left out of the body.
                jsoSection.put("basicinfoId", basicInfoId);
                jsoSection.put("sectionNo", section.getSectionName());
                jsoSection.put("testType", 0);
                // Divided by 1000 as a float; for example, 2500 gives 2.5.
                jsoSection.put("testDepth", section.startDepth / 1000f);
                jsoSection.put("sensorDe", 0);
                jsoSection.put("tubeDistance", section.trl);
                jsoSection.put("gain", info.gain);

                jsoSection.put("zeroTime", section.sysZeroTime);
                jsoSection.put("delayTime", info.delayTime);
                // The same division applies to both filters; for example, 50000 gives 50.0.
                jsoSection.put("highFilter", info.highPass / 1000f);
                jsoSection.put("lowFilter", info.lowPass / 1000f);
                //以下为固定值
                jsoSection.put("avgVel", 4D);
                jsoSection.put("avgAmp", 86D);
                jsoSection.put("avgFre", 5.5D);
                jsoSection.put("minVel", 3D);
                jsoSection.put("minAmp", 76D);
                jsoSection.put("vc", 3.8D);
                jsoSection.put("ac", 80);
                jsoSection.put("fc", 2);
                jsoSection.put("sv", 0.2D);
                jsoSection.put("sa", 2);
                jsoSection.put("af", 1);
                jsoSection.put("cveVel", 0.05D);
                jsoSection.put("cveAmp", 0.05D);
                jsoSection.put("cveFre", 0.05D);
                JSONArray testDefect = new JSONArray();
                testDefect.put(0);
                jsoSection.put("defectPosition", testDefect);
                jsoSection.put("shakeGrade", 1);
                jsoSection.put("shakeType", 1);
                jsoSection.put("sectionData", createSectionData(section));
            } catch (JSONException e) {
                e.printStackTrace();
                //json转换失败
            }
            resultDynamicA[s] = jsoSection.toString();
        }
        return resultDynamicA;
    }

    /**
     * Builds one JSON object per node in node order, so the array index matches the node index.
     */
    private JSONArray createSectionData(SbeDoc.SectionData sectionData) {
        JSONArray jsoFileInfos = new JSONArray();
        for (int i = 0; i < sectionData.nodes.length; i++) {
            SbeDoc.NodeData node = sectionData.nodes[i];
            JSONObject nodeData = new JSONObject();
            try {
                nodeData.put("depth", node.depth / 1000f);
                nodeData.put("tubeDistance", sectionData.trl);
                nodeData.put("gain", node.gain);
                nodeData.put("delayTime", node.delayTime);
                nodeData.put("acceptHeight", node.receiveHeight);
                // soundIndex and dbIndex take the same value, the time divided by the sample rate
                // and truncated; for example, time 120 with rate 0.4 gives 300.
                nodeData.put("soundIndex", (int)(node.time / node.sampleRate));
                nodeData.put("dbIndex", (int)(node.time / node.sampleRate));
                nodeData.put("t", node.time);
                // Velocity is tube distance over time, with a zero time sending 0; for example,
                // trl 800 and time 200 give 4.
                nodeData.put("v", node.time != 0 ? sectionData.trl / node.time : 0);
                nodeData.put("a", node.A);
                nodeData.put("p", 43.0);
                nodeData.put("psd", node.psd);
                nodeData.put("i", 1);
                JSONArray waveData = new JSONArray();
                // Copies the samples one by one so waveData keeps the node's sample order.
                for (int k = 0; k < node.wave.length; k++) {
                    waveData.put(node.wave[k]);
                }
                nodeData.put("waveData", waveData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A node whose fields failed part way is still appended with whatever keys it got.
            jsoFileInfos.put(nodeData);
        }
        return jsoFileInfos;
    }

}
