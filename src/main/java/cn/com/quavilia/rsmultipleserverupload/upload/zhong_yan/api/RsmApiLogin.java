/*
 * Logs in to the JSON API by POSTing loginName and password to api/login. When the code read from
 * the reply is 0, the data/token value is stored in token and "true" is returned. Otherwise it
 * returns the reply's msg, or a fixed failure text if the body cannot be built.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.api;

import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RsmApiLogin extends RsmApiService {

    public RsmApiLogin(String regionName) {
        super(regionName);
    }

    public String login(String userId, String pwd) {

        JSONObject json = new JSONObject();
        try {
            json.put("loginName", userId);
            json.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
            return "失败";
        }
        String subUrl = "api/login";

        SendResult result = sendBaseJsonMessage(json.toString(), "POST", subUrl, new String[]{"code"}, new String[]{"msg"}, new String[]{"data", "token"});
        if (result.resultCode == 0){
            token = result.resultData.toString();
            return "true";
        }

        return result.resultMessage;
    }
}
