/*
 * Logs in with an account and password and, on success, fills the inherited unit with the session
 * token, bentleyTitle and unit identity, then stamps getTime so Unit.isTokenValid counts one hour
 * from that moment. login answers through its return string: exactly "true" on success, the
 * server's description on a nonzero code, and a fixed failure text on any build, HTTP, IO or parse
 * error.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class XmhmLogin extends XmhmService {

    public XmhmLogin(String regionName) {
        super(regionName);
    }

    //登录后获取到了bentleyTitle和token， 可以查询项目信息，也供其他类作为参数
    public String login(String account, String password) {
        OkHttpClient client;
        RequestBody requestBody;
        Request request;
        Response response;

        client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("account", account);
            jsonObject.put("password", password);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return "登录失败";
        }

        MediaType mediaType = MediaType.parse("application/json");
        requestBody = RequestBody.create(mediaType, jsonObject.toString());
        // No Cookie header is sent here, since this request is the one that yields the token.
        request = new Request.Builder().addHeader("Accept", "application/json").url(url + "login").post(requestBody).build();
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return "登录失败";
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return "登录失败";
            }

            String result = responseBody.string();
            try {
                jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    jsonObject = jsonObject.getJSONObject("data");
                    // If a later field such as data.unit is missing, fields already copied stay in
                    // unit while getTime keeps its old value.
                    unit.bentleyTitle = jsonObject.getString("bentleyTitle");
                    unit.token = jsonObject.getString("token");
                    jsonObject = jsonObject.getJSONObject("unit");

                    unit.unitType = jsonObject.getString("unitType");
                    unit.unitName = jsonObject.getString("unitName");
                    unit.unitCode = jsonObject.getString("unitCode");
                    unit.unitId = jsonObject.getString("unitId");

                    // Set last, so only a fully read reply marks the token as fresh.
                    unit.getTime = System.currentTimeMillis();
                    return "true";
                } else {
                    // A failure to read description here falls to the catch below and returns the
                    // fixed failure text.
                    return jsonObject.getString("description");
                }


            } catch (JSONException e) {
                e.printStackTrace();
                return "登录失败";
            }

        } catch (IOException e) {
            e.printStackTrace();
            return "登录失败";
        }
    }
}
