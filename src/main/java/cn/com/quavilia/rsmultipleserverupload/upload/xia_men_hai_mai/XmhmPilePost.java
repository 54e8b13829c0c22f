/*
 * Fetches the pile list from the platform with one JSON POST, optionally narrowed to a single
 * bridge, and turns each returned row into an XmhmPile. getPilesInfo first checks the login token
 * held in the static unit shared by all Xmhm request objects, and logs in again with the inherited
 * server account if the token is no longer valid. It then sends the request with that token as the
 * Cookie header. Callers read the outcome from the public fields: xmhmPileList holds the parsed
 * piles and msg holds the server's description or a local error text. The return value is the
 * server's total count on success and -1 on any failure.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 获取桩基列表
public class XmhmPilePost extends XmhmService {

    /**
     * Keeps this default text until a call overwrites it with an error or with the server's
     * description.
     */
    public String msg = "请求失败";
    /**
     * Stays null until a response with code 0 arrives; each such response replaces it with a fresh
     * list, and other outcomes leave the previous value in place.
     */
    public List<XmhmPile> xmhmPileList = null;

    // 构造函数
    public XmhmPilePost(String secret) {
        super(secret);
    }

    // 获取桩基
    public int getPilesInfo(XmhmBridge xmhmBridge) {

        // 先确定账号是否是登陆状态
        if (!unit.isTokenValid()) {
            // The Cookie header below reads unit.token, which is static and shared with every
            // other Xmhm request object.
            XmhmLogin xmhmLogin = new XmhmLogin(server.RegionName);
            String res = xmhmLogin.login(server.UserName, server.Password);
            // Only the exact reply "true" counts as a successful login; any other reply stops here
            // with -1.
            if (!res.equals("true")) {
                msg = "请求失败，账号验证失败";
                return -1;
            }
        }

        OkHttpClient httpClient = new OkHttpClient();
        // 发送请求，获取结果，组装piles数据
        JSONObject requestJson = new JSONObject();
        try {
            JSONObject paramsJson = null;
            // A null bridge sends no params object, so the query is not narrowed to one bridge.
            if (xmhmBridge != null) {
                paramsJson =  new JSONObject();
                paramsJson.put("bridgetId", xmhmBridge.bridgetId);
                paramsJson.put("bridgetName", xmhmBridge.bridgetName);
                requestJson.put("params", paramsJson);
            }
            // Asks for one page of up to 10000 rows so that a single call can bring back the piles
            // at once.
            requestJson.put("page", 1);
            requestJson.put("size", 10000);
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "请求失败，生成请求信息失败";
            return -1;
        }
        // The body is the JSON text built above, and unit.token goes out as the raw Cookie value.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Cookie", unit.token)
                .url(url + PATH_NAME_PILE)
                .post(requestBody)
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            // Only 2xx HTTP responses are parsed; the platform's own success flag is the code
            // field checked below.
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = responseBody.string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        int code = jsonObject.getInt("code");
                        // msg takes the server description before code is checked, so on a
                        // non-zero code the caller gets -1 together with the server's own
                        // explanation.
                        msg = jsonObject.getString("description");

                        if (code == 0) {
                            // 成功返回结果
                            JSONObject data = jsonObject.getJSONObject("data");
                            // The returned total is the server's count, not len, so it can differ
                            // from the size of xmhmPileList.
                            int total = data.getInt("total");
                            JSONArray rows = data.getJSONArray("rows");
                            int len = rows.length();
                            xmhmPileList = new ArrayList<>();
                            for (int i = 0; i < len; i++) {
                                XmhmPile xmhmPile = new XmhmPile();
                                JSONObject item = rows.getJSONObject(i);

                                xmhmPile.bridgetId = item.getString("bridgetId");
                                xmhmPile.persistenceLayer = item.getString("persistenceLayer");
                                xmhmPile.pileLength = (float) item.getDouble("pileLength");
                                xmhmPile.pileId = item.getString("pileId");
                                xmhmPile.engineeringName = item.getString("engineeringName");
                                // pileType arrives as a JSON string and is parsed into an int.
                                xmhmPile.pileType = Integer.parseInt(item.getString("pileType"));
                                xmhmPile.pileNo = item.getString("pileNo");
                                xmhmPile.pileDiameter = (float) item.getDouble("pileDiameter");
                                xmhmPile.projectId = item.getString("projectId");
                                xmhmPile.pileHeight = (float) item.getDouble("pileHeight");
                                // bridgetName is the only optional field and becomes "" when it is
                                // missing; any other missing key throws JSONException, and the
                                // call returns -1.
                                try {
                                    xmhmPile.bridgetName = item.getString("bridgetName");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    xmhmPile.bridgetName = "";
                                }
                                xmhmPileList.add(xmhmPile);
                            }
                            return total;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = "获取失败，无法解析平台给的请求结果";
                    }
                } else {
                    msg = "请求失败，服务器或有故障";
                }
            } else {
                // The body is closed here because nothing reads it on this path.
                response.close();
                msg = "请求失败，服务器或有故障";
            }
        } catch (IOException e) {
            e.printStackTrace();
            msg = "请求失败，服务器或有故障";
        }
        // Every failure path ends here, including a non-zero code, whose msg was already set from
        // the description.
        return -1;
    }
}
