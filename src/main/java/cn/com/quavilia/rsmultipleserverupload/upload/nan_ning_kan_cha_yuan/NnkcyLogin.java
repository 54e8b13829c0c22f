/*
 * Logs in by posting loginName and password as JSON to api/login and, when the reply's code is 0,
 * stores data.token in the static tokenMap shared by all service classes; the upload classes call
 * it when that map is empty.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.nan_ning_kan_cha_yuan;

import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆服务
 */

public class NnkcyLogin extends NnkcyService {

    public NnkcyLogin(Server server) {
        super(server);
    }

    /**
     * 登陆
     * @param userName 登陆名
     * @param password 密码
     * @return 成功返回："true"，失败返回错误提示信息
     */
    public String login(String userName, String password) {
        // Clearing first means a failed login leaves tokenMap empty, so the next upload run tries
        // to log in again, and this request goes out without a token header.
        tokenMap.clear();

        // 发送消息进行登陆
        JSONObject js = new JSONObject();
        try {
            js.put("loginName", userName);
            js.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            return "登陆失败（无法生成请求数据）";
        }
        // There is a single attempt with no retry; the reply's msg becomes the error text on
        // failure.
        SendResult sendResult = sendJsonMessage(js.toString(), "POST",
                URL_NAME_LOGIN,
                new String[]{"code"},
                new String[]{"msg"},
                new String[]{"data", "token"});

        if (sendResult.resultCode == 0) {
            // The token is stored under the key "token", which sendJsonMessage uses as the header
            // name and formUpload reads directly.
            tokenMap.put("token", sendResult.resultData.toString());
            return "true";
        } else {
            return sendResult.resultMessage;
        }
    }
}
