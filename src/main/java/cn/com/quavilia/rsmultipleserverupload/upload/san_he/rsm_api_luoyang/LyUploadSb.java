/*
 * Uploads one parsed sonic-test document to a remote HTTP JSON API in two stages: one basic-info
 * record for the whole pile, then one record per section. The basic-info upload must succeed
 * first, because its response fills the inherited basicInfoId, which every section record then
 * carries. Progress goes to the RsListener as percentages, and the outcome of the run, whether
 * success or the first error that stops it, is reported once through onEnd. Each stage is sent
 * through sendJsonbMethod, which handles retries and token refresh.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyUploadSb extends LyUploadService {
    /**
     * Set from fileInfo when the basic-info JSON is built, and sent as its "fileName" field.
     */
    private String fileName;

    public LyUploadSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);

        fileName = null;
        // The credentials are kept in the inherited fields so that both this class and
        // sendJsonbMethod's token refresh can log in again.
        USERNAME = serverInfo.getUserName();
        PASSWORD = serverInfo.getPassword();
    }

    @Override
    public void uploadFile() {
        // 如果token不存在，那么获取
        if (null == token) {
            new LyUploadLogin().login(USERNAME, PASSWORD, server);
        }

        int returnCode;
        // A missing document ends the run with -2004, whose tip describes a non-standard file
        // format; no request is sent in that case.
        if (this.sbeDoc == null) {
            returnCode = -2004;
            rsListener.onEnd(serverInfo, fileInfo, returnCode, getTipByResultCode(returnCode));
            return;
        }

        // 1.开始上传
        // 1.1 创建basicInfo的json数据
        String scBasicInfoJson = createScBasicInfoJson();
        rsListener.onProgress(15);

        String scSectionJson;
        // 开始推送
        returnCode = sendJsonbMethod(METHOD_NAME_SC_BASE, scBasicInfoJson);
        if (returnCode != 0) {
            rsListener.onEnd(serverInfo, fileInfo, returnCode, getTipByResultCode(returnCode));
            return;
        }

        // 1.3 创建section的json数据
        rsListener.onProgress(30);
        // The section JSON is built only after the basic-info upload has succeeded, so that
        // basicInfoId is already set.
        String[] scSectionJsons = createScSectionInfos();
        int percent = 30;
        for (String scSectionJson1 : scSectionJsons) {
            scSectionJson = scSectionJson1;

            // 开始推送，重复数据(-5)不中断
            returnCode = sendJsonbMethod(METHOD_NAME_SC_SECTION, scSectionJson);
            // A duplicate (-5) lets the loop go on to the next section, and any other non-zero
            // code stops it, leaving that code in returnCode.
            if (returnCode != 0 && returnCode != -5) {
                break;
            }
            // The 70 points are split by integer division. For example, secCount 4 gives 70 / 5 =
            // 14, so progress reads 44, 58, 72 and 86.
            percent += 70 / (sbeDoc.secCount + 1);
            rsListener.onProgress(percent);
        }

        // This reports the last code seen. With secCount 0 the loop never runs and the 0 from the
        // basic-info upload is reported; if the final section returns -5, the run ends reporting
        // -5.
        rsListener.onEnd(serverInfo, fileInfo, returnCode, getTipByResultCode(returnCode));
    }

    // 创建basicInfo的json数据
    private String createScBasicInfoJson() {
        fileName = fileInfo.getFileName();


        if (sbeDoc == null) {
            return null;
        }

        JSONObject basicInfo = new JSONObject();
        try {
            basicInfo.put("vendorId", "RS"); //厂家ID
            // Serial numbers longer than 16 characters are cut to their first 16; shorter ones are
            // sent unchanged.
            basicInfo.put("serialNo", sbeDoc.serialNo.length() > 16 ? sbeDoc.serialNo.substring(0, 16) : sbeDoc.serialNo); // 仪器序列号
            basicInfo.put("machineId", sbeDoc.machineId); // 桩身设备号
            basicInfo.put("pileNo", sbeDoc.pileNo); // 桩号
            basicInfo.put("testNorm", 1); // 检测标准
            basicInfo.put("startTime", sbeDoc.testTime); // 检测开始时间
            basicInfo.put("pourTime", sbeDoc.pourTime); // 灌桩开始时间
            basicInfo.put("gpsValid", sbeDoc.gpsIsValid); // gps是否有效数据
            basicInfo.put("gpsLongitude", sbeDoc.gpsLongitude); // gps经度
            basicInfo.put("gpsLatitude", sbeDoc.gpsLatitude); // gps纬度
            basicInfo.put("fileName", fileName); // 文件名

            basicInfo.put("pileDiameter", sbeDoc.pileDiameterHeight); // 桩径
            // The cast drops the fraction, so 12.9 is sent as 12.
            basicInfo.put("pileLength", (int) sbeDoc.pileLength); // 桩长
            // For example, pulseStep 2 gives 1.25 * 2 * 10 = 25.
            basicInfo.put("step", (int) (1.25d * sbeDoc.pulseStep * 10)); // 步长
            basicInfo.put("totalPipe", sbeDoc.tubeCount); // 总管数
            basicInfo.put("sectionCount", sbeDoc.secCount); // 分段数

            // The sample fields come from the first section only. When secCount is 0, each falls
            // back to 0, and firstEnhance needs at least one node in that section.
            basicInfo.put("samplePoints", sbeDoc.secCount > 0 ? (int) sbeDoc.sections[0].sampleLength : 0); // 采样点数
            // dFormat rounds to two decimals, and the string is parsed back to a number. For
            // example, 12.5 formats as "12.50" and is sent as 12.5.
            basicInfo.put("sampleInterval", Double.parseDouble(dFormat.format(sbeDoc.secCount > 0 ? sbeDoc.sections[0].sampleRate : 0.0))); // 采样间隔
            basicInfo.put("firstEnhance", sbeDoc.secCount > 0 ? (int) sbeDoc.sections[0].nodes[0].acc : 0); // 初始增强

            // These fields are fixed constants and are not read from the document.
            basicInfo.put("softwareFilter", 0); // 软件滤波
            basicInfo.put("pileSpeed", 5.12); // 升降速度
            basicInfo.put("pileOutDiameter", 50.0); // 桩外直径
            basicInfo.put("pileInnerDiameter", 48.0); // 桩内直径
            basicInfo.put("sensorOutDiameter", 30.0); // 传感器外径

            basicInfo.put("angle", sbeDoc.angle); // 轮轴夹角
            basicInfo.put("wheelDiameter", sbeDoc.dWheel); // 轮直径
            basicInfo.put("wireDiameter", sbeDoc.dCable); // 钢丝绳直径

            basicInfo.put("concreteStrength", sbeDoc.concreteStrength); // 混凝土强度
            basicInfo.put("workNo", sbeDoc.jobNumber); // 工作号
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return basicInfo.toString();
    }

    // 创建scSection的json数据
    private String[] createScSectionInfos() {
        // 创建对应的section json数据
        String[] scSectionJsons = new String[sbeDoc.secCount];
        // Each section gets one JSON string, stored at the same index as the section.
        for (int secIndex = 0; secIndex < sbeDoc.secCount; secIndex++) {
            SbeDoc.SectionData sd = sbeDoc.sections[secIndex];
            // The first node supplies the section-level gain, delay and filter values, so every
            // section needs at least one node.
            SbeDoc.NodeData nd0 = sd.nodes[0];

            JSONObject jsonSection = new JSONObject();
            try {
                // This holds the id from the basic-info response; before a successful basic-info
                // upload it is null.
                jsonSection.put("basicinfoId", basicInfoId);
                jsonSection.put("sectionNo", sd.getSectionName()); // 分段编号
                jsonSection.put("testType", 0); // 测试类型
                // The depth is divided by 1000, so a startDepth of 2500 is sent as 2.5.
                jsonSection.put("testDepth", sd.startDepth / 1000f); // 测试深度
                jsonSection.put("sensorDe", 0); // 传感器方向
                jsonSection.put("tubeDistance", sd.trl); // 声测管间距
                jsonSection.put("gain", nd0.gain); // 增益
                jsonSection.put("zeroTime", sd.sysZeroTime); // 0时刻
                jsonSection.put("delayTime", nd0.delayTime); // 延迟时间
                jsonSection.put("highFilter", nd0.highPass / 1000f); // 高通滤波
                jsonSection.put("lowFilter", nd0.lowPass / 1000f); // 低通滤波
                // The averages, minimums, critical values and coefficients below are fixed values,
                // the same for every section whatever its data.
                jsonSection.put("avgVel", 4.0); // 平均声速
                jsonSection.put("avgAmp", 86.0); // 平均波幅
                jsonSection.put("avgFre", 5.5d); // 平均频率
                jsonSection.put("minVel", 3.0); // 最小声速
                jsonSection.put("minAmp", 76.0); // 最小波幅
                jsonSection.put("vc", 3.8d); // 声速临界值
                jsonSection.put("ac", 80); // 波幅临界值
                jsonSection.put("fc", 2); // 频率临界值
                jsonSection.put("sv", 0.2d); // 声速异常判断值
                jsonSection.put("sa", 2); // 波幅异常判断值
                jsonSection.put("af", 1); // 频率异常判断值
                jsonSection.put("cveVel", 0.05d); // 声速变异系数
                jsonSection.put("cveAmp", 0.05d); // 波幅变异系数
                jsonSection.put("cveFre", 0.05d); // 频率变异系数
                JSONArray defectPosition = new JSONArray(); // 缺陷分段位置
                defectPosition.put(0);
                jsonSection.put("defectPosition", defectPosition);
                jsonSection.put("shakeGrade", 1); // 抖动等级
                jsonSection.put("shakeType", 1); // 抖动类型
                jsonSection.put("sectionData", createSectionData(sd));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            scSectionJsons[secIndex] = jsonSection.toString();
        }

        return scSectionJsons;
    }

    /**
     * Each node of the section becomes one JSON object, in the same order as the nodes.
     */
    private JSONArray createSectionData(SbeDoc.SectionData sd) {
        JSONArray ja = new JSONArray();
        for (SbeDoc.NodeData nd : sd.nodes) {
            JSONObject jsonSectionData = new JSONObject();
            try {
                jsonSectionData.put("depth", nd.depth / 1000f); // 深度
                jsonSectionData.put("tubeDistance", sd.trl); // 管间距
                jsonSectionData.put("gain", nd.gain); // 增益
                jsonSectionData.put("delayTime", nd.delayTime); // 延迟时间
                jsonSectionData.put("acceptHeight", nd.receiveHeight); // 接收高度
                // The index is time divided by sampleRate, truncated; for example, time 120 with
                // sampleRate 2 gives 60. dbIndex below gets the same value.
                jsonSectionData.put("soundIndex", (int) (nd.time / nd.sampleRate)); // 声波初至点
                jsonSectionData.put("dbIndex", (int) (nd.time / nd.sampleRate)); // 峰值点
                jsonSectionData.put("t", nd.time); // 声时
                // A zero time is sent as speed 0 and never divided; otherwise, for example, trl
                // 600 over time 150 gives 4.
                jsonSectionData.put("v", nd.time != 0 ? sd.trl / nd.time : 0); // 声速
                jsonSectionData.put("a", nd.A); // 波幅
                // The main frequency and "i" are fixed values and are not taken from the node.
                jsonSectionData.put("p", 43.0); // 主频
                jsonSectionData.put("psd", nd.psd); // PSD
                jsonSectionData.put("i", 1); // I

                // 波形数据
                JSONArray jaWave = new JSONArray();
                // Every wave sample is copied in order into the JSON array.
                for (int i = 0; i < nd.wave.length; i++) {
                    jaWave.put(nd.wave[i]);
                }
                jsonSectionData.put("waveData", jaWave);
            } catch (JSONException e) {
                // On failure the node object is still added, holding the fields put before the
                // error.
                e.printStackTrace();
            }
            ja.put(jsonSectionData);
        }

        return ja;
    }
}
