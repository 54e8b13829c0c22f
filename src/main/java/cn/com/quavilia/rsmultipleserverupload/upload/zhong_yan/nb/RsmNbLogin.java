/*
 * Logs a user in by posting the name and password as JSON to the api/user/login path through the
 * inherited sendJsonMessage, then turns its integer code into a Chinese error message. On code 0
 * the body left in the inherited response field is parsed. A true success flag fills the static
 * mLoginer, which every RsmNbService instance shares, and the method returns the string "true";
 * otherwise it returns the server's msg text.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.nb;

import cn.com.quavilia.rsmultipleserverupload.domain.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class RsmNbLogin extends RsmNbService {

    /**
     * Uses the no-argument superclass constructor, so only the server is set; listener, file and
     * server info stay unset, and login needs none of them.
     */
    public RsmNbLogin(Server server) {
        this.server = server;
    }

    public String login(String userName, String pwd) {
        int result = 0;

        if (server == null) {
            return "未获取到服务器地址";
        }

        JSONObject postJson = new JSONObject();

        try {
            postJson.put("loginname", userName);
            postJson.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        result = sendJsonMessage(postJson.toString(), "api/user/login", "POST");

        switch (result) {
            case -1:
                return "地址无法解析";
            case -2:
                return "无法打开对应连接";
            case -3:
                return "设置的请求类型无法识别";
            case -4:
                return "发送数据时获取输出流异常";
            case -5:
                return "接收数据时获取输入流异常";
            case -6:
                return "使用了不支持的编码集";
            case -7:
                return "无法获取响应内容的长度";
            case -8:
                return "无法读取响应内容";
            // The body must hold success and, on success, a token plus a data object with all five
            // string fields; any missing key lands in the JSONException branch.
            case 0:
                try {
                    JSONObject rJson = new JSONObject(response);
                    boolean success = rJson.getBoolean("success");

                    if (success) {
                        // Replaces the static login, so the new token is seen by every
                        // RsmNbService instance.
                        mLoginer = new Loginer();
                        mLoginer.setToken(rJson.getString("token"));

                        JSONObject data = rJson.getJSONObject("data");
                        mLoginer.setTid(data.getString("tid"));
                        mLoginer.setLoginname(data.getString("loginname"));
                        mLoginer.setName(data.getString("name"));
                        mLoginer.setOrgTid(data.getString("orgTid"));
                        mLoginer.setPosition(data.getString("position"));

                        return "true";
                    } else {
                        return rJson.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "返回的json为非标准格式";
                }
            default:
                return "发生预料之外的错误，结果代码" + result;
        }
    }
}
