/*
 * Logs in with user name and password sent as URL query parameters and, on success, stores the
 * returned token and user details in the static fields of NbUploadService, where the other upload
 * classes read them. The result is the string "true" or a message describing the failure.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.utils.NetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NbUploadLogin extends NbUploadService {

    /**
     * 登录，更新Token和用户（user）的信息（保存在基类NbUploadService中）
     *
     * @param userName 用户名
     * @param password 密码
     * @return 返回操作结果：如果成功，则返回"true"；否则返回失败信息
     */
    public String login(String userName, String password) {
        RequestContent rc = new RequestContent();
        String query;
        try {
            // 对参数进行URL编码，避免特殊字符破坏请求
            query = "?loginname=" + URLEncoder.encode(String.valueOf(userName), UTF8)
                    + "&password=" + URLEncoder.encode(String.valueOf(password), UTF8);
        } catch (UnsupportedEncodingException e) {
            // When the charset is not supported, the raw values are appended without encoding.
            query = "?loginname=" + userName + "&password=" + password;
        }
        rc.setUrl(mLoginIP + query);
        // Type 1 matches no case in sendMessage, so the request is a POST with no token header and
        // no body, and its reply is not logged.
        rc.setType(1);
        int result = sendMessage(rc, "登录");
        // -1 covers both connection failures and non-200 replies; a null local IP address from
        // NetUtil is read as no network, anything else as the server not answering.
        if (result == -1) {
            if (NetUtil.getIPAddress(RSApplication.getContext()) == null) {
                return "登录失败（无网络连接)";
            } else {
                return "登录失败（服务器无响应)";
            }
        } else if (result == 0) {
            try {
                JSONObject json = new JSONObject(response);
                boolean success = json.getBoolean("success");
                // Only a success reply changes token and user; a failure returns the server's msg
                // and leaves the earlier token in place.
                if (success) {
                    token = json.getString("token");
                    JSONObject data = json.getJSONObject("data");
                    user = new User();
                    user.setTid(data.getString("tid"));
                    user.setLoginname(data.getString("loginname"));
                    user.setName(data.getString("name"));
                    user.setOrgTid(data.getString("orgTid"));
                    return "true";
                } else {
                    return json.getString("msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "登录失败（非标准JSON返回值)";
            }
        } else {
            return "登录失败（结果码:" + result + ")";
        }
    }
}
