/*
 * Uploads a sonic transmission test to a second service in two steps: a base-information JSON
 * record, then the test file. uploadFile first runs the parent's uploadFile. It rejects the upload
 * when no matching server or no parsed document exists. It then generates a dashless UUID and
 * builds the base JSON with InitMessages. Only after the base step succeeds is the file sent
 * through sendFileToServer. Each step gets at most two attempts, and the outcome goes to
 * rsListener.onEnd with a code and message.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_nan_an_quan;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据上传.
 */

public class ZnaqData extends ZnaqService {
    /**
     * Built by InitMessages and sent as the base step's body.
     */
    private JSONObject baseJson;
    /**
     * 32-character hex id for the current upload, written into the base JSON as BaseInfoId.
     */
    private String uuid;

    public ZnaqData(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    // 初始化基本信息
    private void InitMessages() throws JSONException {
        // Only FILE_TYPE_SB is handled. The other listed types and unknown types throw
        // IllegalArgumentException, which uploadFile turns into code -6.
        baseJson = new JSONObject();
        switch (fileInfo.getFileType()) {
            case FileInfo.FILE_TYPE_SB:
                baseJson = createSbBaseJson(sbeDoc);
                // Pile and serial numbers are copied to the inherited pileNo and serialNo fields
                // before the file step runs.
                this.pileNo = sbeDoc.pileNo;
                this.serialNo = sbeDoc.serialNo;
                break;
            case FileInfo.FILE_TYPE_DC_HIG:
            case FileInfo.FILE_TYPE_DC_LOW:
            case FileInfo.FILE_TYPE_DC_PIT:
            case FileInfo.FILE_TYPE_MT:
            case FileInfo.FILE_TYPE_CK:
            case FileInfo.FILE_TYPE_CZ:
                throw new IllegalArgumentException("暂不支持该类型的数据上传");
            default:
                throw new IllegalArgumentException("未知的文件类型");
        }
    }

    @Override
    public void uploadFile() {
        // The server and document fields checked below are read after the parent's uploadFile has
        // run.
        super.uploadFile();
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }
        // The upload ends with -5 only when all five parsed documents are null.
        if (sbeDoc == null && sssDoc == null && mtData == null && ckData == null && czData == null) {
            rsListener.onEnd(serverInfo, fileInfo, -5, "非标准的示例仪器测试文件");
            return;
        }
        // 生成UUID
        uuid = UUID.randomUUID().toString().replace("-", "");

        // 基本信息文件打包
        try {
            InitMessages();
        } catch (Exception e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -6, "创建JSON时异常，异常信息:" + e.getMessage());
            return;
        }
        SendResult result;
        progressTotalLength = 1;  // 基本信息接口1次
        // 第一步 基本信息
        result = new SendResult();
        // Placeholders for the loop below, which always runs at least once and replaces result.
        result.resultCode = -1;
        result.resultMessage = "未知错误";
        // i counts 2 then 1, so the base record is sent at most twice, and the loop stops at the
        // first code 0.
        for (int i = 2; i > 0; i--) {
            result = sendZnaqJsonMessage(baseJson.toString(), "api/index/basedata", new String[]{"code"}, new String[]{"msg"}, null);
            if (result.resultCode == 0) {
                break;
            }
        }
        // A failed base step ends the upload with the last attempt's code and message, and the
        // file is never sent.
        if (result.resultCode != 0) {
            rsListener.onEnd(serverInfo, fileInfo, result.resultCode, result.resultMessage);
            return;
        }
        // 第二步 文件上传
        for (int i = 2; i > 0; i--) {
            try {
                result = sendFileToServer(new String[]{"code"}, new String[]{"msg"}, null);
            } catch (JSONException e) {
                e.printStackTrace();
                result.resultCode = -10002;
                result.resultMessage = "无法生成JSON信息";
                break;
            }
            if (result.resultCode == 0) {
                break;
            }
        }
        // Reports the last file attempt, or the -10002 failure.
        rsListener.onEnd(serverInfo, fileInfo, result.resultCode, result.resultMessage);
    }

    /**
     * 生成声波透射检测基本信息JSON.
     *
     * @param sbeDoc 声波透射检测基本信息实体类
     * @return JsonObject
     * @throws JSONException 格式异常
     */
    public JSONObject createSbBaseJson(SbeDoc sbeDoc) throws JSONException {
        // A null document yields null instead of an exception.
        if (sbeDoc == null) {
            return null;
        }
        JSONObject baseJson = new JSONObject();
        // uuid links this record to the current upload. It is null until uploadFile generates it.
        baseJson.put("BaseInfoId", uuid);  // 文档编号
        baseJson.put("PileNo", sbeDoc.pileNo);  // 桩号
        baseJson.put("TestTime", sbeDoc.testTime); // 检测时间
        baseJson.put("PileLength", sbeDoc.pileLength); // 桩长
        baseJson.put("PileDiameter", sbeDoc.getPileDiameterInfo());// 桩径
        baseJson.put("ConcreteStrength", sbeDoc.concreteStrength);
        baseJson.put("TubeCount", sbeDoc.tubeCount);  // 声测管数量
        baseJson.put("SectionCount", sbeDoc.secCount); // 剖面数量
        baseJson.put("Step", sbeDoc.getStepMM());  // 步距
        baseJson.put("Angle", sbeDoc.angle); // 夹角
        baseJson.put("ShangGangZheng", sbeDoc.jobNumber); // 上岗证
        baseJson.put("MachineId", sbeDoc.machineId); // 机器编号
        baseJson.put("SerialNo", sbeDoc.serialNo);
        baseJson.put("GpsIsValid", sbeDoc.gpsIsValid);
        baseJson.put("GpsLongitude", sbeDoc.gpsLongitude);
        baseJson.put("GpsLatitude", sbeDoc.gpsLatitude);
        return baseJson;
    }


}
