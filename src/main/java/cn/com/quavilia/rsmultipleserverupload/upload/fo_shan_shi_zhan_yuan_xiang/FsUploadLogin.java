/*
 * Fetches an access token by posting the account and password to the Obtaintoken endpoint, and
 * stores the credentials, server and token in inherited fields for later calls. Returns "true" on
 * success and a readable failure message otherwise.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.fo_shan_shi_zhan_yuan_xiang;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FsUploadLogin extends FsUploadService {
    public String login() {
        return login(USERNAME, PASSWORD, server);
    }

    public String login(String account, String password, Server login_server) {

        USERNAME = account;
        PASSWORD = password;

        server = login_server;
        String param = "account=" + USERNAME + "&password=" + PASSWORD;
        int result = sendJsonMessage(server.ServerIP + "/API/Obtaintoken", param, "POST");

        // A -2000 result is split by local network state: no IP address means no connection, and
        // otherwise the server is treated as not answering.
        if (result == -2000) {
            if (NetUtil.getIPAddress(RSApplication.getContext()) == null)
                return "登录失败（无网络连接)";
            else
                return "登录失败（服务器无响应)";
        }

        if (result != 0) {
            return "登录失败（结果码:" + result + ")";
        }

        try {
            // The reply is read from the inherited response field that sendJsonMessage fills. Only
            // a "success" value that Boolean.parseBoolean reads as true stores "data" as the
            // token; any other value returns errMsg.
            JSONObject call = new JSONObject(response);
            boolean reCode = Boolean.parseBoolean(call.getString("success"));
            if (reCode) {
                token = call.getString("data");
                return "true";
            } else
                return call.getString("errMsg");

        } catch (JSONException e) {
            e.printStackTrace();
            return "登录失败（非标准JSON返回值)";
        }
    }
}
