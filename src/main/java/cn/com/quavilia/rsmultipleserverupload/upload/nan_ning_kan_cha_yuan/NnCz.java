/*
 * Uploads one record, built from czData, in four dependent steps: the base info, a single channel
 * object, the analysis data, and finally the raw file as a multipart form. The basicinfoId
 * returned by the base step is written into the channel and analysis objects and into the file
 * form, so no later step can run before the base step succeeds. Login happens first only when the
 * static tokenMap shared by all service instances is empty. Each return path reports through
 * exactly one rsListener.onEnd call.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.nan_ning_kan_cha_yuan;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 沉渣数据上传服务
 */
public class NnCz extends NnkcyService {

    public NnCz(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        // Code -1 means there is no czData, so no request is made.
        if (czData == null) {
            rsListener.onEnd(serverInfo, fileInfo, -1, "czData对象为空");
            return;
        }

        JSONObject baseJson = null;
        JSONObject channelJson = null;
        JSONObject analysisDataJson = null;
        // Building all three objects up front means a failure (-2) happens before anything reaches
        // the server.
        try {
            baseJson = czData.getBaseJson();
            channelJson = czData.getChannelJson();
            analysisDataJson = czData.getAnalysisDataJson();
        } catch (JSONException e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -2, "无法生成上传内容JSON");
            return;
        }
        progressCurrentLength = 0;
        // Base, channel and analysis count as three units; the listener still receives the fixed
        // values 50, 90 and 100.
        progressTotalLength = 1 + 1 + 1;

        // 判断没有Token的话，需要先进行登陆
        if (tokenMap.size() == 0) {
            // A successful login stores the token in the static tokenMap, which sendJsonMessage
            // then sends as a header on the requests below.
            NnkcyLogin nnkcyLogin = new NnkcyLogin(this.server);
            String loginRet = nnkcyLogin.login(serverInfo.getUserName(), serverInfo.getPassword());
            // Any result other than "true" is the error text and ends the upload with -3.
            if (!loginRet.equals("true")) {
                rsListener.onEnd(serverInfo, fileInfo, -3, loginRet);
                return;
            }
        }

        // 上传基本信息，等待结果（重试次数在所有上传步骤间共用）
        SendResult sendResult = null;
        // Starting at 5 gives the base step up to six attempts, and whatever remains carries over
        // to the channel and analysis steps below, each of which still sends at least once.
        int i = 5;
        do {
            // The data path data.basicinfoId is read only when the reply's code is 0.
            sendResult = sendJsonMessage(baseJson.toString(), "POST",
                    URL_NAME_CZ_BASE,
                    new String[]{"code"},
                    new String[]{"msg"},
                    new String[]{"data", "basicinfoId"});
            i--;
        } while (i >= 0 && sendResult.resultCode != 0);
        if (sendResult.resultCode != 0) {
            rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, "服务器返回信息：" + sendResult.resultMessage);
            return;
        } else {
            basicinfoId = sendResult.resultData.toString();
        }
        rsListener.onProgress(50);

        // 上传各个数据通道，等待结果
        try {
            // The id is stamped onto the channel object in place; if the put fails, the error is
            // only printed and the request goes ahead.
            channelJson.put("basicinfoId", basicinfoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Trace: if the base step needed two tries, i is 3, so this step has up to four attempts
        // (i = 3, 2, 1, 0).
        do {
            sendResult = sendJsonMessage(channelJson.toString(), "POST",
                    URL_NAME_CZ_CHANNEL, new String[]{"code"}, new String[]{"msg"}, null);
            i--;
        } while (i >= 0 && sendResult.resultCode != 0);
        if (sendResult.resultCode != 0) {
            rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, "服务器返回信息：" + sendResult.resultMessage);
            return;
        }
        rsListener.onProgress(90);

        // 上传分析处理数据
        try {
            // The same id links the analysis data to the base record on the server.
            analysisDataJson.put("basicinfoId", basicinfoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the attempts left over from the earlier steps remain here, with a minimum of one
        // send.
        do {
            sendResult = sendJsonMessage(analysisDataJson.toString(), "POST",
                    URL_NAME_CZ_ANALYSIS, new String[]{"code"}, new String[]{"msg"}, null);
            i--;
        } while (i >= 0 && sendResult.resultCode != 0);
        if (sendResult.resultCode != 0) {
            rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, "服务器返回信息：" + sendResult.resultMessage);
            return;
        }

        // 发送文件到服务器
        sendResult = sendFileToServer(basicinfoId);
        rsListener.onProgress(100);

        if (sendResult.resultCode == 0) {
            rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, "成功");
        } else {
            rsListener.onEnd(serverInfo, fileInfo, sendResult.resultCode, "服务器返回信息：" + sendResult.resultMessage);
        }
    }


}
