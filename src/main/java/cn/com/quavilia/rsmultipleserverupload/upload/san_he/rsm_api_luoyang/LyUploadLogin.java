/*
 * Logs in to the server's /api/login with a user name and password. On success it keeps the
 * returned token and expiry date in inherited fields. The no-argument form reuses the credentials
 * and server already held, while the three-argument form overwrites them first. The result is a
 * string: "true" on success, otherwise a message describing the failure.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LyUploadLogin extends LyUploadService {
    /**
     * 登录
     */
    public String login() {
        return login(USERNAME, PASSWORD, server);
    }

    /**
     * 登录
     * @param userName 用户名
     * @param password 密码
     * @param server 服务器信息
     */
    public String login(String userName, String password, Server server) {
        this.server = server;
        USERNAME = userName;
        PASSWORD = password;
        String urlString = this.server.ServerIP + "/api/login";
        JSONObject param = new JSONObject();
        try {
            param.put("loginName", USERNAME);
            param.put("password", PASSWORD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int resultCode = sendJsonMessage(
                urlString, param.toString(), "POST");
        // -2000 is treated as no reply at all. In that case the local IP lookup decides between
        // reporting no network and no server response.
        if (resultCode != -2000) {
            if (resultCode == 0) {
                try {
                    // response holds the body left by sendJsonMessage. A transport code of 0 only
                    // means the request completed, so the body's own code must also be 0 before
                    // token and expireDate are read.
                    JSONObject resultObject = new JSONObject(response);
                    int code = resultObject.getInt("code");
                    if (code == 0) {
                        JSONObject info = resultObject.getJSONObject("data");
                        expireDate = info.getString("expireDate");
                        token = info.getString("token");
                        return "true";
                    } else {
                        return getTipByResultCode(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "登录失败（非标准JSON返回值)";
                }
            } else {
                return "登录失败（结果码:" + resultCode + ")";
            }
        } else {
            if (NetUtil.getIPAddress(RSApplication.getContext()) == null) {
                return "登录失败（无网络连接)";
            } else {
                return "登录失败（服务器无响应)";
            }
        }
    }
}
