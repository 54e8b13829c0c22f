/*
 * Uploads one parsed test file to a remote check service in three stages: a begin record, one or
 * more detail records, and an end record. uploadFile picks a builder by the server's file type,
 * and the builder fills the shared fields beginJson, detailJson and endJson with form bodies that
 * carry the JSON as a URL-encoded Data parameter. The send methods then post those bodies in that
 * order, and each body is attempted at most twice. A begin or detail failure ends the upload with
 * that result; once the end stage is reached, its result is what gets reported. DeviceId and
 * CheckSerialNo come from the task taken from HomeActivity when the listener constructor runs.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.si_chuan_peng_ye;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskScpy;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScpyRs extends ScpyService {
    /**
     * Pause in milliseconds between the stages and before every attempt at a detail body.
     */
    private final long WAIT_GAP = 500;
    public SendResult sendResult = null;

    /**
     * Stays null when the address-only constructor is used, so uploadFile on such an object stops
     * at once with code -100010.
     */
    private TaskScpy taskScpy;

    /**
     * Written by one of the create methods and read by the send methods, so they must be built
     * before any send; uploadFile keeps that order by building inside the switch before the first
     * send.
     */
    private String beginJson = null;
    private String[] detailJson = null;
    private String endJson = null;


    public ScpyRs(String address) {
        super(address);
    }

    public ScpyRs(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
        // The reference is read once here, so a task chosen later in HomeActivity is not seen by
        // this object.
        taskScpy = HomeActivity.taskScpy;
    }

    @Override
    public void uploadFile() {
        super.uploadFile();

        // Every builder reads machineId and CheckSerialNo from the task, so this check must come
        // before the switch.
        if (taskScpy == null) {
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, -100010, "未选择检测任务");
            return;
        }

        //根据文件类型生成待发送的数据
        switch (this.serverInfo.getFileType()) {
            case FileInfo.FILE_TYPE_SB:
                if (sbeDoc == null) {
                    this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                    return;
                }

                try {
                    this.createSbJson();
                } catch (JSONException e) {
                    e.printStackTrace();

                    this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                    return;
                }
                break;
            case FileInfo.FILE_TYPE_DC_LOW:
                if (sssDoc == null) {
                    this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                    return;
                }

                try {
                    this.createDyJson();
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (sbeDoc == null) {
                        this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                        return;
                    }
                }

                break;
            case FileInfo.FILE_TYPE_DC_HIG:
                if (sssDoc == null) {
                    this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                    return;
                }

                try {
                    this.createGyJson();
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (sbeDoc == null) {
                        this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                        return;
                    }
                }
                break;
            case FileInfo.FILE_TYPE_DC_PIT:
                if (sssDoc == null) {
                    this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                    return;
                }

                try {
                    this.createDyJson();
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (sbeDoc == null) {
                        this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1000011, "无法解析原始文件");
                        return;
                    }
                }
                break;
            default:
                this.rsListener.onEnd(this.serverInfo, this.fileInfo, -100009, "不支持的文件类型（FileType = " + this.serverInfo.getFileType() + "）");
                return;
        }

        SendResult sendResult;

        // Begin is sent first; on a non-zero code the detail and end bodies are never posted.
        sendResult = sendBeginData();
        if (sendResult.resultCode != 0) {
            //发送失败
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, sendResult.resultCode, sendResult.resultMessage);
            return;
        }

        // Progress reaches 30 after the begin stage; sendDetailData then raises it in steps from
        // 30, and it is set to 80 after the details.
        this.rsListener.onProgress(30);

        //准备发送明细数据
        try {
            // An interrupt during the pause is only printed, and the upload goes on with the next
            // stage.
            Thread.sleep(WAIT_GAP);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendResult = sendDetailData();
        if (sendResult.resultCode != 0) {
            //发送失败
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, sendResult.resultCode, sendResult.resultMessage);

            return;
        }

        this.rsListener.onProgress(80);

        //准备发送结束数据
        try {
            Thread.sleep(WAIT_GAP);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The end result is not checked here; it is passed to onEnd as the final outcome even when
        // it failed.
        sendResult = sendEndData();

        this.rsListener.onProgress(100);
        //最终结果由sendEndData的结果决定
        this.rsListener.onEnd(this.serverInfo, this.fileInfo, sendResult.resultCode, sendResult.resultMessage);
    }

    private SendResult sendBeginData() {
        SendResult sendResult = new SendResult();

        // Two attempts with no pause between them. The loop exits on the first code 0; otherwise
        // the second attempt's result is returned.
        int i = 2;
        while (i > 0) {
            i--;

            sendResult = this.sendBaseFormMessage(this.beginJson, "POST", "UploadCheckBeginData", new String[]{"ErrorCode"}, new String[]{"Msg"}, null);

            if (sendResult.resultCode == 0) {
                //成功
                break;
            }
        }

        return sendResult;
    }

    private SendResult sendDetailData() {
        SendResult sendResult = new SendResult();

        int pd = 30;//进度值
        int sendCount = 30;
        // Spreads 40 progress points over the detail bodies by integer division, e.g. 3 bodies
        // give 13 each, so progress goes 43, 56, 69.
        if (this.detailJson.length > 0) sendCount = 40 / this.detailJson.length;

        // Bodies go in array order. Each one gets up to two attempts, and there is a WAIT_GAP
        // pause before every attempt.
        for (String detailJson : this.detailJson) {
            int i = 2;
            while (i > 0) {
                i--;

                try {
                    Thread.sleep(WAIT_GAP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendResult = this.sendBaseFormMessage(detailJson, "POST", "UploadCheckingData", new String[]{"ErrorCode"}, new String[]{"Msg"}, null);
                if (sendResult.resultCode == 0) {
                    //成功则退出本次发送
                    pd += sendCount;
                    this.rsListener.onProgress(pd);
                    break;
                }
            }

            // A non-zero code here means both attempts for this body failed. The loop stops, and
            // the failed result is returned, so later bodies are not sent.
            if (sendResult.resultCode != 0) {
                //有一个发送错误则退出明细数据发送
                break;
            }
        }

        return sendResult;
    }

    private SendResult sendEndData() {
        SendResult sendResult = new SendResult();

        // Same two-attempt pattern as the begin stage, with no pause between attempts.
        int i = 2;
        while (i > 0) {
            i--;

            sendResult = this.sendBaseFormMessage(this.endJson, "POST", "UploadCheckEndData", new String[]{"ErrorCode"}, new String[]{"Msg"}, null);

            if (sendResult.resultCode == 0) {
                //成功则结束并退出
                break;
            }
        }

        return sendResult;
    }

    /**
     * Standalone end call that needs no prepared endJson, so it also works on an object made with
     * the address-only constructor. It makes a single attempt with a fresh timestamp and returns
     * true only on code 0.
     */
    public boolean sendEndData(String deviceID, String checkSerialNo) {
        long timeStamp = System.currentTimeMillis() / 1000;
        String params = "DeviceId=" + deviceID + "&CheckSerialNo=" + checkSerialNo + "&TimeStamp=" + timeStamp;
        return this.sendBaseFormMessage(params, "POST", "UploadCheckEndData", new String[]{"ErrorCode"}, new String[]{"Msg"}, null).resultCode == 0;
    }

    /***************************************************************

     以下负责转换检测doc为服务器的json格式

     ****************************************************************/

    private void createSbJson() throws JSONException {

        // One timestamp in whole seconds is shared by the begin, detail and end bodies built here.
        long timeStamp = System.currentTimeMillis() / 1000;

        // Form body with the JSON form-encoded after Data=. Category 11 marks the begin and
        // detail bodies of this file kind. The end body carries no Category or Data.
        this.beginJson = "DeviceId=" + formEncode(String.valueOf(this.taskScpy.machineId))
                + "&CheckSerialNo=" + formEncode(String.valueOf(this.taskScpy.CheckSerialNo))
                + "&Category=11"
                + "&Data=" + formEncode(this.getSbBeginJson())
                + "&TimeStamp=" + timeStamp;
        // One detail body per section, in section order; secCount entries are read from sections,
        // so that array must hold at least secCount items.
        this.detailJson = new String[sbeDoc.secCount];
        for (int i = 0; i < sbeDoc.secCount; i++) {
            String detailText = "DeviceId=" + this.taskScpy.machineId
                    + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                    + "&Category=11"
                    + "&Data=" + formEncode(this.getSbDetailJson(sbeDoc.sections[i]))
                    + "&TimeStamp=" + timeStamp;
            this.detailJson[i] = detailText;
        }
        this.endJson = "DeviceId=" + this.taskScpy.machineId
                + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                + "&TimeStamp=" + timeStamp;

    }

    /**
     * Spaces become '+' and other reserved characters become %XX, so JSON braces and quotes
     * survive in a form body. UTF-8 is a charset every Java platform must support, so the
     * raw-value fallback is not expected to run.
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    //基本数据
    private String getSbBeginJson() throws JSONException {
        // Casts to int drop the fraction toward zero, e.g. a diameter of 50.8 is sent as 50.
        JSONObject jo = new JSONObject();

        jo.put("Longitude", sbeDoc.gpsLongitude);
        jo.put("Latitude", sbeDoc.gpsLatitude);
        jo.put("CheckBeginDate", sbeDoc.testTime);
        jo.put("PourDate", sbeDoc.pourTime);
        jo.put("FileName", sbeDoc.fileName);
        jo.put("ShiftDistance", sbeDoc.getStepMM());
        jo.put("TubeNumber", sbeDoc.tubeCount);//声测管数量
        jo.put("SectionNumber", sbeDoc.secCount);
        jo.put("SampleInterval", (int) sbeDoc.getSampleInterval());//什么单位？
        jo.put("HeadWaveEnhance", 1);//是或者否
        jo.put("SoftwareFilter", 0);
        jo.put("AcousticTubeMaterialSpeed", sbeDoc.VSteel);//钢管管波声速
        jo.put("AcousticTubeOuterDiameter", (int) sbeDoc.tubeOuterD);
        jo.put("AcousticTubeInnerDiameter", (int) sbeDoc.tubeInnerD);
        jo.put("ProbeOuterDiameter", (int) sbeDoc.sensorDiameter);//探头外径
        jo.put("Azimuth", sbeDoc.angle);
        jo.put("WheelDiameter", (int) sbeDoc.dWheel);//测量轮直径
        jo.put("WireDiameter", (int) sbeDoc.dCable);//线缆直径
        jo.put("ConcreteStrength", sbeDoc.concreteStrength);//强度等级
        return jo.toString();
    }

    //每一个剖面的数据
    private String getSbDetailJson(SbeDoc.SectionData section) throws JSONException {
        // Depth and filter values are divided by 1000.0F before they are sent, e.g. a startDepth
        // of 2500 becomes 2.5. The statistics fields are fixed constants, not values computed from
        // the section.
        JSONObject jo = new JSONObject();

        jo.put("ProfileNumber", section.getSectionName());//字符串
        jo.put("Category", 0);//int
        jo.put("Category", 0);
        jo.put("TestDepth", section.startDepth / 1000.0F);
        jo.put("SensorHeightDifference", section.xcHeight / 1000.0F);
        jo.put("Span", section.trl);
        jo.put("Gain", section.getSampleGain());
        jo.put("ZeroCalibration", (int) section.sysZeroTime);
        jo.put("DelayTime", (int) section.getSampleDelay());
        jo.put("HighPassFilter", section.getHighPass() / 1000.0F);
        jo.put("LowPassFilter", section.getLowPass() / 1000.0F);
        jo.put("AverageSoundSpeed", section.getSectionAverageV() / 1000.0F);
        jo.put("AverageRange", section.getSectionAverageA());
        jo.put("FrequencyAverage", 4.3f);
        jo.put("MinSoundVelocity", section.getSectionMinV() / 1000.0F);
        jo.put("MinRange", section.getSectionMinA());
        jo.put("SoundVelocityCV", 0);
        jo.put("RangeCV", 0);
        jo.put("FrequencyCV", 0);
        jo.put("SoundVelocitySD", 0);
        jo.put("RangeSD", 0);
        jo.put("FrequencySD", 0);
        jo.put("SoundVelocityDC", 0);
        jo.put("SoundVelocityDC", 0);
        jo.put("RangeDC", 0);
        jo.put("FrequencyDC", 0);
        // Five zeros, filled by getSbDefectPosition.
        jo.put("DefectPosition", this.getSbDefectPosition());
        jo.put("UniformityLevel", 1);
        jo.put("IntegrityCategory", 1);//不能写死数字
        // Node array for this section, built by getSbSection.
        jo.put("SectionData", this.getSbSection(section));

        return jo.toString();
    }

    //深度线数据
    private JSONArray getSbSection(SbeDoc.SectionData section) throws JSONException {
        // One JSON entry per node, for the first nodeCount nodes of the section.
        JSONArray ja = new JSONArray();

        for (int i = 0; i < section.nodeCount; i++) {
            SbeDoc.NodeData node = section.nodes[i];

            JSONObject jo = new JSONObject();
            jo.put("Depth", node.depth / 1000.0F);
            jo.put("Span", node.trl);
            jo.put("Gain", section.getSampleGain());
            jo.put("DelayTime", node.delayTime);
            jo.put("DelayTime", (int) node.delayTime);
            jo.put("ReceiveHeight", node.receiveHeight);
            jo.put("FirstSoundIndexValue", node.firstPeakPos);
            jo.put("FirstWaveCrestIndexValue", node.firstPeakPos);
            jo.put("SoundTime", node.time);
            // A zero sound time gives 0 instead of a division by zero. Otherwise the speed is
            // distance over time, e.g. 600 over 150 gives 4.
            jo.put("SoundSpeed", node.time != 0 ? node.trl / node.time : 0);//测距除以声时
            jo.put("Range", node.A);
            // 1000 divided by the node's sampleRate, e.g. a sampleRate of 4 gives 250.0.
            jo.put("DominantFrequency", 1000.0F / node.sampleRate);//主频
            jo.put("PSD", node.psd);
            jo.put("WaveFormDatas", this.getSbNodeWaveArray(node));//波形数据

            ja.put(jo);
        }

        return ja;
    }

    //深度线的所有波形数据
    private JSONArray getSbNodeWaveArray(SbeDoc.NodeData node) {
        // Copies the first sampleLength samples in order, so wave must hold at least that many.
        JSONArray ja = new JSONArray();
        for (int i = 0; i < node.sampleLength; i++) {
            ja.put(node.wave[i]);
        }

        return ja;
    }

    //缺陷位置（暂未使用）
    private JSONArray getSbDefectPosition() {
        // Always five zeros.
        JSONArray ja = new JSONArray();
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);

        return ja;
    }

    /**
     * Category 9 form bodies. There is exactly one detail body, and it holds a single hammer
     * record.
     */
    private void createGyJson() throws JSONException {

        long timeStamp = System.currentTimeMillis() / 1000;

        this.beginJson = "DeviceId=" + this.taskScpy.machineId
                + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                + "&Category=9"
                + "&Data=" + formEncode(this.getGyBeginJson())
                + "&TimeStamp=" + timeStamp;
        // A single detail body, so sendDetailData gives it all 40 progress points, from 30 to 70.
        this.detailJson = new String[1];
        this.detailJson[0] = "DeviceId=" + this.taskScpy.machineId
                + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                + "&Category=9"
                + "&Data=" + formEncode(this.getGyDetailJson())
                + "&TimeStamp=" + timeStamp;
        this.endJson = "DeviceId=" + this.taskScpy.machineId
                + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                + "&TimeStamp=" + timeStamp;
    }

    //基本数据
    private String getGyBeginJson() throws JSONException {
        // Both pile length fields are filled from the same lengthUnderSensor value.
        JSONObject jo = new JSONObject();

        jo.put("Longitude", sssDoc.gpsLongitude);
        jo.put("Latitude", sssDoc.gpsLatitude);
        jo.put("FileName", sssDoc.fileName);
        jo.put("FileType", 0);//什么含义？
        jo.put("UnderMeasurePileLength", sssDoc.lengthUnderSensor);//需要检查
        jo.put("BuriedPileLength", sssDoc.lengthUnderSensor);
        jo.put("CheckBeginDate", sssDoc.testTime);

        return jo.toString();
    }

    //锤击数据
    private String getGyDetailJson() throws JSONException {
        // The hammer count is fixed at 1, and HammerDatas holds one record with index 1.
        JSONObject jo = new JSONObject();

        jo.put("TotalhammerCount", 1);

        JSONArray ja = new JSONArray();
        JSONObject hj = new JSONObject();
        hj.put("CurrentHammerTimes", 1);//锤击次数索引
        hj.put("SampleDate", sssDoc.testTime);//与上面的比较？？
        hj.put("ConcreteStrength", sssDoc.concreteStrength);//混凝土强度
        hj.put("UnderMeasurePileLength", sssDoc.lengthUnderSensor);//砼面测点下桩长
        hj.put("BuriedPileLength", sssDoc.lengthUnderSensor);//桩埋长度
        hj.put("MeasurePointSectionArea", sssDoc.sectionArea);//测点处桩身截面积
        hj.put("PileBodySectionArea", sssDoc.sectionArea);//桩身截面积
        hj.put("PileBottomSectionArea", sssDoc.bottomArea);//桩底截面积
        hj.put("PileBodyDensity", sssDoc.density);//桩身砼密度
        hj.put("MeasurePointDensity", sssDoc.density);//测点密度
        hj.put("AverageWaveVelocity", sssDoc.vs);//砼面测点下桩长单位长度桩身平均波速（m/s）
        hj.put("AverageWaveVelocity", sssDoc.pileVelocity);//桩身平均波速（m/s），桩波速设置项中的数据
        hj.put("MeasurePointWaveVelocity", sssDoc.vs);//砼面以下桩身平均波速
        hj.put("DesignBearCapacity", 0);//根据原设计算得的单桩极限承载力（kN）undefined
        hj.put("SafetyFactor", 1);//undefined
        hj.put("KeithFactor", sssDoc.jc);//Kenthe 值
        hj.put("FalDistance", sssDoc.hammerDropHeight);//落距
        hj.put("HammerWeight", sssDoc.hammerWeight);//锤重
        hj.put("InitialSoilDepth", sssDoc.lengthUnderSensor);//己确定中风化岩深度
        hj.put("ComputeMethod", 1);//计算方法
        // The sample rate is cast to int, which drops any fraction.
        hj.put("SampleInterval", (int) sssDoc.getSampleRate());//采样间隔（µs）??
        // Both sensitivity arrays come from getSensitivity, which reads channels 0 and 1.
        hj.put("SensitivityFactor", this.getSensitivity());//感应系数
        hj.put("AdjustmentFactor", this.getSensitivityFactor());//调整系数
        hj.put("WhetherAcceleInvolvedCalc", this.getAccCalculateStatus());//是否参与计算
        hj.put("StrainGaugeSensitivityFactor", this.getSensitivity());//灵敏系数（应变），同加速度
        hj.put("StrainGaugeAdjustFactor", this.getSensitivityFactor());//调整系数（应变）
        hj.put("StrainGaugeInvolvedCalc", this.getAccCalculateStatus());//是否参与计算（应变）??
        hj.put("DampFactorMethodCapacity", 0);//衰竭法极限承载力（kN）
        hj.put("MaxResistance", 0);//最大抗阻值
        hj.put("UnloadMethodCapacity", 0);//卸荷法极限承载力（kN）
        hj.put("MaxForce", 0);//最大凯力值
        hj.put("SpeedForce", 0);//速度抗阻平均值
        hj.put("MaxStrain", 0);//最大应变值
        hj.put("MaxDisplacement", 0);//最大位移
        hj.put("DisplacementFinalValue", 0);//位移末状态
        hj.put("MaxCompressiveStress", 0);//最大压力
        hj.put("MaximumTensileStress", 0);//最大拉力
        hj.put("BetaFactor", 0);//贝塔系数
        hj.put("PileTopCursorPosition", 0);//桩头光标位置
        hj.put("PileBottomCursorPosition", 0);//桩底光标位置
        hj.put("Sounding", sssDoc.pileLength);//触探值
        hj.put("SectionPerimeter", sssDoc.sectionArea);//截面周长，需要区分是圆截面还是方截面

        // Waveforms of all channels go inside this one hammer record.
        hj.put("ChannelData", this.getChannelData());

        ja.put(hj);
        jo.put("HammerDatas", ja);

        return jo.toString();
    }

    /**
     * One entry per channel for the first channelsNum channels. Channel numbers start at 1, and
     * samples are cast to int, which truncates toward zero, e.g. -3.7 becomes -3.
     */
    private JSONArray getChannelData() throws JSONException {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < sssDoc.channelsNum; i++) {
            JSONObject jo = new JSONObject();
            JSONArray ja2 = new JSONArray();
            SssDoc.ChannelData channelData = sssDoc.channels[i];
            for (int j = 0; j < channelData.sampleLength; j++) {
                ja2.put((int) channelData.sourceData[j]);
            }

            jo.put("ChannelNumber", i + 1);//支线号（从1开始）
            jo.put("ChannelWaveformData", ja2);//支线波形数据

            ja.put(jo);
        }

        return ja;
    }

    /**
     * Reads channels[0] and channels[1], so the document must hold at least two channels or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private JSONArray getSensitivity() {
        JSONArray ja = new JSONArray();

        for (int i = 0; i < 2; i++) ja.put((int) sssDoc.channels[i].sensitivity);

        return ja;
    }

    /**
     * Two 1s, one per channel, matching the two entries from getSensitivity.
     */
    private JSONArray getSensitivityFactor() {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < 2; i++) ja.put(1);

        return ja;
    }

    /**
     * Two zeros, one per channel.
     */
    private JSONArray getAccCalculateStatus() {
        JSONArray ja = new JSONArray();
        ja.put(0);
        ja.put(0);

        return ja;
    }


    /**
     * Category 10 form bodies, used for both DC_LOW and DC_PIT files. There is exactly one detail
     * body.
     */
    private void createDyJson() throws JSONException {
        long timeStamp = System.currentTimeMillis() / 1000;

        this.beginJson = "DeviceId=" + this.taskScpy.machineId
                + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                + "&Category=10"
                + "&Data=" + formEncode(this.getDyBeginJson())
                + "&TimeStamp=" + timeStamp;
        this.detailJson = new String[1];
        this.detailJson[0] = "DeviceId=" + this.taskScpy.machineId
                + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                + "&Category=10"
                + "&Data=" + formEncode(this.getDyDetailJson())
                + "&TimeStamp=" + timeStamp;
        this.endJson = "DeviceId=" + this.taskScpy.machineId
                + "&CheckSerialNo=" + this.taskScpy.CheckSerialNo
                + "&TimeStamp=" + timeStamp;
    }

    //基本数据
    private String getDyBeginJson() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put("Longitude", sssDoc.gpsLongitude);
        jo.put("Latitude", sssDoc.gpsLatitude);
        // Sum of twice each side dimension, e.g. A = 300 and B = 400 gives 1400.
        jo.put("SquarePileSideLength", sssDoc.pileDiameterA * 2 + sssDoc.pileDiameterB * 2);
        jo.put("HighPassFilter", sssDoc.GetHighFilter());
        jo.put("LowPassFilter", sssDoc.GetLowFilter());
        jo.put("IsIntegral", 0);//是什么??
        jo.put("ProbeType", sssDoc.GetSensorType());//是什么?
        jo.put("ProbeCoefficient", sssDoc.GetSensorSensitivity());//??
        jo.put("CheckBeginDate", sssDoc.testTime);

        return jo.toString();
    }

    //锤击数据
    private String getDyDetailJson() throws JSONException {
        // Nesting is {MeasurePointDatas: [ {...} ]}, with a single measure point that holds every
        // channel.
        JSONArray ja = new JSONArray();
        JSONObject jo = new JSONObject();

        // Each channel counts as one hammer blow, so this count matches the number of
        // HammerTimeDatas entries.
        jo.put("TotalhammerCount", sssDoc.channelsNum);

        jo.put("WaveVelocity", sssDoc.pileVelocity);//参数配置:桩波速，单位m/s

        jo.put("ExponentMagnificate", 1);//指数放大系数
        jo.put("ExponentPosition", 0);//指数放大:位置??

        // Pile top, pile bottom and sample interval come from channel 0. An empty channel array
        // gives 0 for both positions and 1 for the interval.
        jo.put("PileHeadPosition", sssDoc.channels.length > 0 ? sssDoc.channels[0].getPileTop() : 0);//桩头位置
        jo.put("PileBottomPosition", sssDoc.channels.length > 0 ? sssDoc.channels[0].getPileBot() : 0);//桩底位置
        jo.put("DefectPosition", this.getDefectPosition());//屏蔽缺陷位置??
        jo.put("SampleIntervalIsCalc", 1);//不知什么意义
        jo.put("SampleInterval", (int) (sssDoc.channels.length > 0 ? sssDoc.channels[0].sampleRate : 1));//采样间隔（帧）
        jo.put("SampleCount", sssDoc.channelsNum);//采集点数（帧）
        jo.put("SamplePoints", sssDoc.getSampleLength());//帧
        jo.put("PointSourceDistance", sssDoc.pileDiameterA / 3);//震源距，有问题？
        jo.put("ConcreteStrength", sssDoc.concreteStrength);

        //不知道什么意思
        jo.put("StorageMode", 0);

        jo.put("StackTimesPerTrack", this.getStackTimesPerTrack());

        jo.put("HammerTimeDatas", this.getDyChannelList());

        ja.put(jo);

        JSONObject jo2 = new JSONObject();
        jo2.put("MeasurePointDatas", ja);

        return jo2.toString();
    }

    /**
     * Channels 0 to channelsNum - 1 become hammer entries with indexes 1 to channelsNum.
     */
    private JSONArray getDyChannelList() throws JSONException {
        JSONArray ja = new JSONArray();

        for (int i = 0; i < sssDoc.channelsNum; i++) {
            JSONObject jo = new JSONObject();

            jo.put("SampleDate", sssDoc.channels[i].sampleTime);
            jo.put("CurrentHammerTimes", i + 1);//锤击次数索引

            //波形数据
            JSONArray ja2 = this.getDyChannelWave(sssDoc.channels[i]);

            jo.put("WaveFormDatas", ja2);
            ja.put(jo);
        }

        return ja;
    }

    /**
     * A null channel yields an empty array; otherwise the first sampleLength samples are cast to
     * int.
     */
    private JSONArray getDyChannelWave(SssDoc.ChannelData channelData) {
        JSONArray ja = new JSONArray();

        if (channelData == null) return ja;
        for (int i = 0; i < channelData.sampleLength; i++) {
            ja.put((int) channelData.sourceData[i]);
        }

        return ja;
    }

    /**
     * Sixteen zeros.
     */
    private JSONArray getStackTimesPerTrack() {
        JSONArray ja = new JSONArray();
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);
        ja.put(0);

        return ja;
    }

    /**
     * Three zeros, unlike the five that getSbDefectPosition sends for SB files.
     */
    private JSONArray getDefectPosition() {
        JSONArray ja = new JSONArray();
        ja.put(0);
        ja.put(0);
        ja.put(0);

        return ja;
    }
}
