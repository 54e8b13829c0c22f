/*
 * Builds a pile-test upload request from the parsed document sssDoc and posts it to /api/highData
 * for high-strain tests or to /api/lowData otherwise. uploadFile drives the flow: it logs in when
 * no token is held, stops with code -2004 when there is no document, and picks a JSON builder by
 * sssDoc.isHighStrainTest. It then sends the result through sendJsonbMethod and reports progress
 * and the final code to rsListener. Both builders read the same sssDoc fields and fill fixed
 * defaults for values the document does not carry. Each also turns every channel's raw samples
 * into a waveData array under testData.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyUploadDc extends LyUploadService {

    public LyUploadDc(RsListener rsListener, FileInfo fileInfo,
                      ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    /**
     * Progress goes to 30 before building, 80 after building and 90 after sending. On each path
     * onEnd is called once, either with -2004 or with the send result translated by
     * getTipByResultCode.
     */
    @Override
    public void uploadFile() {
        //1. 如果没有登录则优先登录
        if (token == null) {
            // Login runs on a separate LyUploadLogin instance, with this upload's credentials and
            // server.
            LyUploadLogin lyLogin = new LyUploadLogin();
            lyLogin.login(USERNAME, PASSWORD, server);
        }
        //2. 先创建json
        if (sssDoc == null) {
            // A null document ends the upload with -2004 before any JSON is built or sent. The
            // return keeps the code below from dereferencing sssDoc.
            rsListener.onEnd(serverInfo, fileInfo, -2004,
                    getTipByResultCode(-2004));
            return;
        }
        String methodJson;
        int resultCode;
        rsListener.onProgress(30);
        //检测、高应变
        if (sssDoc.isHighStrainTest == 1) {
            // Only the value 1 selects the high-strain payload; any other value, such as 0 or 2,
            // falls to the low-strain branch.
            methodJson = createDcHighDataJson();
            rsListener.onProgress(80);
            // A builder that hits a JSONException returns null, and that null is what gets passed
            // here as the request body.
            resultCode = sendJsonbMethod("/api/highData", methodJson);
        } else {
            //低应变
            methodJson = createDcLowDataJson();
            rsListener.onProgress(80);
            resultCode = sendJsonbMethod("/api/lowData", methodJson);
        }
        rsListener.onProgress(90);
        rsListener.onEnd(serverInfo, fileInfo, resultCode,
                getTipByResultCode(resultCode));
    }

    /**
     * 创建高应变数据
     */
    private String createDcHighDataJson() {
        // All fields are added in one try block, so a JSONException on any put abandons the whole
        // object. The method then returns null instead of a partial payload.
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("vendorId", "RS");
            // Serial numbers longer than 16 characters are cut to their first 16; for example, a
            // 20-character serial keeps characters 0 to 15. Shorter ones pass unchanged.
            mainObject.put("serialNo", sssDoc.serialNo.length() > 16 ? sssDoc.serialNo.substring(0,16)
                    : sssDoc.serialNo);
            mainObject.put("machineId", sssDoc.machineId); //接口中与设备表中的machineID对应
            mainObject.put("pileNo", sssDoc.pileNo);
            mainObject.put("fileName", sssDoc.fileName);
            // totalCount reports the channel count while curNumber is fixed at 1, so the whole
            // test goes out in this single request.
            mainObject.put("totalCount", sssDoc.channelsNum);
            mainObject.put("curNumber", 1);
            mainObject.put("fileType", 0); //int型文件类型，0上传的为原始文件,1上传的为压缩文件
            mainObject.put("startTime", sssDoc.testTime);
            mainObject.put("gpsValid", sssDoc.gpsIsValid);
            mainObject.put("gpsLongitude", sssDoc.gpsLongitude);
            mainObject.put("gpsLatitude", sssDoc.gpsLatitude);
            mainObject.put("pileDiameter", sssDoc.pileDiameterA); //桩径(cm)
            mainObject.put("pileLength", sssDoc.pileLength); //桩全长(m)
            mainObject.put("lengthUnderSensor", sssDoc.lengthUnderSensor); //测点至桩底距离(m)
            mainObject.put("lengthInSoil", sssDoc.lengthUnderSensor); //入土深度(m)
            mainObject.put("testArea", sssDoc.sectionArea); //截面积(cm2)
            mainObject.put("bottomArea", sssDoc.bottomArea); //桩端截面积(cm2)
            mainObject.put("pileArea", sssDoc.sectionArea); //桩身截面积(cm2)
            mainObject.put("pileDensity", sssDoc.density); //桩身密度
            mainObject.put("testDensity", sssDoc.density); //桩身混凝土密度(t/m3) 即设置里面的密度
            mainObject.put("avgSpeed", sssDoc.pileVelocity); //平均波速 即设置里面的波速
            mainObject.put("testSpeed", sssDoc.pileVelocity);
            mainObject.put("powerBearing", 0); //tinyint 有效锤击时的经验承载力特征值(kN)
            mainObject.put("secureRatio", 1.5); //安全系数
            mainObject.put("jc", sssDoc.jc); //有效捶击时的经验：系数, 即分析设置里面的经验系数
            //有效锤击时的经验：落距(m)
            mainObject.put("hammerDropHeight", sssDoc.hammerDropHeight);
            mainObject.put("depthIn", sssDoc.depthIn); //入土加权平均 即设置里面的穿透量
            // Hammer weight is clamped to at most 9999, so 12000 is sent as 9999 while 800 is sent
            // as 800.
            mainObject.put("hammerWeight", sssDoc.hammerWeight > 9999 ? 9999 : sssDoc.hammerWeight); //锤重量(kN) 即设置里面的锤重
            //锤击入土深度(cm/击) 即设置里面的穿透量/锤击编号
            mainObject.put("depthPerHammer", sssDoc.channelsNum > 0
                    ? sssDoc.depthIn / sssDoc.channelsNum : 0);
            mainObject.put("calMethod", 1); //计算方法 1面积加权 2叠加法 即设置里面的分析方法
            // Channel 0's sampleRate stands for the whole test. It is cast to int, which truncates
            // any fraction, so 19.8 becomes 19. With no channels the value sent is 0.
            double dataLength = sssDoc.channelsNum > 0 ? sssDoc.channels[0].sampleRate : 0;
            mainObject.put("sampleInterval", (int)dataLength); //int型 采样间隔(us)

            //力传感器
            JSONArray forceSensorArray = new JSONArray();
            // Both entries of the two-element accSensor array come from channel 0's sensitivity,
            // falling back to 3.115 when there are no channels.
            forceSensorArray.put(sssDoc.channelsNum > 0 ? sssDoc.channels[0].sensitivity : 3.115f);
            forceSensorArray.put(sssDoc.channelsNum > 0 ? sssDoc.channels[0].sensitivity : 3.115f);
            mainObject.put("accSensor", forceSensorArray);

            //力传感器校准
            JSONArray forceAdAdjustArray = new JSONArray();
            // This calibration array and the ones after it are fixed pairs of 1, one per sensor
            // slot, and read nothing from the document.
            forceAdAdjustArray.put(1);
            forceAdAdjustArray.put(1);
            mainObject.put("accAdjust", forceAdAdjustArray);

            //力传感器校准系数
            JSONArray forceCoefficientArray = new JSONArray();
            forceCoefficientArray.put(1);
            forceCoefficientArray.put(1);
            mainObject.put("accCal", forceCoefficientArray);

            //加速度传感器电荷灵敏度(pC/g)精确到小数点后三位
            JSONArray accelerometerSensitiveArray = new JSONArray();
            accelerometerSensitiveArray.put(1);
            accelerometerSensitiveArray.put(1);
            mainObject.put("eccSensor", accelerometerSensitiveArray);

            //加速度传感器校准
            JSONArray accelerometerPrecisionArray = new JSONArray();
            accelerometerPrecisionArray.put(1);
            accelerometerPrecisionArray.put(1);
            mainObject.put("eccAdjust", accelerometerPrecisionArray);

            //加速度传感器校准系数
            JSONArray accelerometerParamArray = new JSONArray();
            accelerometerParamArray.put(1);
            accelerometerParamArray.put(1);
            mainObject.put("eccCal", accelerometerParamArray);

            //以下是RSP值
            mainObject.put("rsp", 0);
            // rsp through bta and remarks are sent as constant 0; none of them is read from
            // sssDoc.
            mainObject.put("rmx", 0);
            mainObject.put("rsu", 0);
            mainObject.put("fmx", 0);
            mainObject.put("vmx", 0);
            mainObject.put("emx", 0);
            mainObject.put("dmx", 0);
            mainObject.put("dfn", 0);
            mainObject.put("csx", 0);
            mainObject.put("tsx", 0);
            mainObject.put("tsn", 0);
            mainObject.put("bta", 0);
            mainObject.put("remarks", 0);

            //检测工作编号
            mainObject.put("workNo", sssDoc.jobNumber);
            mainObject.put("cileTop", 1);
            mainObject.put("cileBottom", 2);
            mainObject.put("sounding", sssDoc.pileLength);
            mainObject.put("cetionCircum", sssDoc.sectionPerimeter); //周长 即基本参数周长

            //高应变数据
            JSONArray gySessionArray = new JSONArray();
            // Adds one testData entry per channel, numbered from 1, so a 3-channel test yields
            // channelNo 1, 2 and 3. channelsNum must not exceed the length of the channels array,
            // or the indexing throws.
            for (int index = 0; index < sssDoc.channelsNum; index++) {
                JSONObject gySubObject = new JSONObject();
                SssDoc.ChannelData channel = sssDoc.channels[index];
                gySubObject.put("sampleTime", channel.sampleTime);
                gySubObject.put("channelNo", index + 1);
                //波形中的一个点
                JSONArray wave = new JSONArray();
                float[] rawWave = channel.sourceData;

                // Every sample of sourceData is copied in order, so waveData has exactly as many
                // points as the raw array.
                for (float aRawWave : rawWave) {
                    wave.put((aRawWave));
                }
                gySubObject.put("waveData", wave);
                gySessionArray.put(gySubObject);
            }
            mainObject.put("testData", gySessionArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return mainObject.toString();
    }

    /**
     * 创建低应变数据
     */
    private String createDcLowDataJson() {
        // Shares the serial, machine, GPS and waveform handling of the high-strain builder but
        // sends low-strain settings. A JSONException here also makes the method return null.
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("vendorId", "RS");
            // Applies the same 16-character cut as the high-strain payload.
            mainObject.put("serialNo", sssDoc.serialNo.length() > 16 ? sssDoc.serialNo.substring(0,16)
                    : sssDoc.serialNo);
            //接口中与设备表中的machineID对应
            mainObject.put("machineId", sssDoc.machineId);
            mainObject.put("pileNo", sssDoc.pileNo);
            mainObject.put("fileName", sssDoc.fileName);
            mainObject.put("totalCount", sssDoc.channelsNum);
            mainObject.put("startTime", sssDoc.testTime);
            mainObject.put("gpsValid", sssDoc.gpsIsValid);
            mainObject.put("gpsLongitude", sssDoc.gpsLongitude);
            mainObject.put("gpsLatitude", sssDoc.gpsLatitude);
            //int 文件类型,0上传的为原始文件,1上传的为压缩文件
            mainObject.put("fileType", 0);
            mainObject.put("pileDiameter", sssDoc.pileDiameterA); //桩径(cm)
            mainObject.put("pileLength", sssDoc.pileLength); //桩全长(m)
            //波速(m/s) 即设置里面工程经验波速
            mainObject.put("pileVelocity", sssDoc.pileVelocity);
            //int 缺省值为0，数字滤波高通
            mainObject.put("highFilter", 0);
            //int 缺省值为20000，数字滤波低通
            mainObject.put("lowFilter", 20000);
            //tinyint 积分类型 即选项里面的积分类型
            mainObject.put("integralFlag", sssDoc.jiFengState);
            //TinyInt 传感器类型 1磁电式 2压电式
            mainObject.put("sensorType", sssDoc.channelsNum > 0
                    ? (int) sssDoc.channels[0].signalType : 0);
            //TinyInt 手锤敲击测点位置最大编号 系统默认为1
            mainObject.put("eindex", 1);
            //数组Array 手锤敲击测点从小到大的位置 小于桩顶的为负数,大于桩顶的为正数   目前不填
            mainObject.put("eindexPosition", 0);
            //TinyInt 是否测量桩顶
            mainObject.put("pileHead", 0);
            //TinyInt 是否测量桩底
            mainObject.put("pileEnd", 1);
            //缺陷位置
            JSONArray motorIds = new JSONArray();
            // defectPosition is a one-element array holding 0; no defect positions are taken from
            // the document.
            motorIds.put(0);
            mainObject.put("defectPosition",motorIds);
            //TinyInt 指示样本是否为自动校准 目前不添加程控冲击下的参数 0不自动校准
            mainObject.put("sampleAutoCal",0);
            //采样间隔(us) 即数据里面的采样率
            double dataLength = sssDoc.channelsNum > 0 ? sssDoc.channels[0].sampleRate : 1;
            // Unlike the high-strain payload, the interval is sent without an int cast and
            // defaults to 1 rather than 0 when there are no channels. The sensitivity and
            // samplePoints that follow also read channel 0, with defaults of 0.05 and 512.
            mainObject.put("sampleInterval",dataLength);
            //灵敏度 即所选传传感器中的灵敏度，二者选其一 两个通道时只传第一个 不填默认为0.05
            mainObject.put("sensorSensitive",
                    sssDoc.channelsNum > 0 ? sssDoc.channels[0].sensitivity : 0.05);
            //TInyInt 采样通道数目 即样本数目
            mainObject.put("simpleCount",sssDoc.channelsNum);
            //SMALLINT int16，缺省为512，采样长度（对应20Khz来说） 即数据中的“长度”
            mainObject.put("samplePoints",
                    sssDoc.channelsNum > 0 ? sssDoc.channels[0].sampleLength : 512);
            //备注
            mainObject.put("remarks", "");
            //int,缺省为300，采样间隔距离
            mainObject.put("pointDistance", 300);
            //检测工作编号
            mainObject.put("workNo", sssDoc.jobNumber);
            //叠加次数Array 例如[1,2,3,5]  系统默认为[0]
            JSONArray stackingArray = new JSONArray();
            // Puts one 0 per channel, so stacking has the same length as the testData array built
            // below. Zero channels give an empty array.
            for (int index = 0; index < sssDoc.channelsNum; index++) {
                stackingArray.put(0);
            }
            mainObject.put("stacking",stackingArray);
            //TinyInt 0:沉管灌注桩  1:预制管桩
            mainObject.put("stakeStyle", sssDoc.pileType == 0 ? 0 : 1);
            //int 桩径B
            mainObject.put("sideLength", sssDoc.pileDiameterB);
            //int 选项里面的设计混凝土强度等级的值
            mainObject.put("concreteStrength", sssDoc.concreteStrength);
            //TinyInt 此数据保存类型,0基础数据,不传波形 1只传波形,修改以后只传一次. 系统默认为1
            mainObject.put("saveType",0);

            //波形
            JSONArray gySessionArray = new JSONArray();
            // Numbers channels from 1 under curNumber, where the high-strain payload uses
            // channelNo.
            for (int index = 0; index < sssDoc.channelsNum; index++) {
                JSONObject gySubObject = new JSONObject();
                SssDoc.ChannelData channel = sssDoc.channels[index];
                gySubObject.put("sampleTime", channel.sampleTime);
                gySubObject.put("curNumber", index + 1);
                //波形中的一个点
                JSONArray wave = new JSONArray();
                float[] rawWave = channel.sourceData;

                for (float aRawWave : rawWave) {
                    wave.put((aRawWave));
                }
                gySubObject.put("waveData", wave);
                gySessionArray.put(gySubObject);
            }
            mainObject.put("testData", gySessionArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return mainObject.toString();
    }
}
