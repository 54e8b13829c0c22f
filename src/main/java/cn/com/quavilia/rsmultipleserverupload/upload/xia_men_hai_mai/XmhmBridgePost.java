/*
 * Fetches one page of bridges and turns the reply rows into XmhmBridge objects. getBridgesInfo
 * runs a new XmhmLogin when the inherited unit's token has expired, posts the page request to url
 * + "bridget/Page" with unit.token as the Cookie header, and parses the JSON reply. Besides the
 * return value (the reported total, or -1), results land in instance state: msg and
 * xmhmBridgeList.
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

public class XmhmBridgePost extends XmhmService {
    /**
     * Keeps this default until a call sets it; once a reply is parsed it holds the reply's
     * description, on success as well as on a nonzero code.
     */
    public String msg = "请求失败";

    public XmhmBridgePost(String regionName) {
        super(regionName);
    }

    /**
     * Null until a reply with code 0 is parsed; each such reply replaces it with a new list, so a
     * later failed call can leave an earlier page's list in place.
     */
    public List<XmhmBridge> xmhmBridgeList = null;

    //返回total<0表示失败,msg为错误信息, total>=0表示成功,total为返回内容的总数目, xmhmBridgeList为返回的结果集
    public int getBridgesInfo(XmhmProject xmhmProject, String bridgeName, int page, int size) {
        // A login is attempted only when the token is older than Unit.VALID_TIME; any login result
        // other than the exact string "true" ends the call with -1.
        if (!unit.isTokenValid()) {
            String loginResult = new XmhmLogin(server.RegionName).login(server.UserName, server.Password);
            if (!loginResult.equals("true")) {
                msg = "请求失败，账号验证失败";
                return -1;
            }
        }

        OkHttpClient client;
        RequestBody requestBody;
        Request request;
        Response response;

        client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();

        try {
            // params is added only if a project or a bridge name is given: with xmhmProject null
            // and bridgeName "A" it is {"bridgetName":"A"}, and with both null the body holds only
            // page and size.
            JSONObject jsonObjectParams = null;
            if (xmhmProject != null) {
                jsonObjectParams = new JSONObject();
                jsonObjectParams.put("engineeringName", xmhmProject.engineeringName);
            }
            if (bridgeName != null) {
                if (jsonObjectParams == null) {
                    jsonObjectParams = new JSONObject();
                }
                jsonObjectParams.put("bridgetName", bridgeName);
            }

            if (jsonObjectParams != null) {
                jsonObject.put("params", jsonObjectParams);
            }

            jsonObject.put("page", page);
            jsonObject.put("size", size);
        } catch (JSONException e1) {
            e1.printStackTrace();
            msg = "请求失败，生成请求信息失败";
            return -1;
        }

        MediaType mediaType = MediaType.parse("application/json");
        requestBody = RequestBody.create(mediaType, jsonObject.toString());
        request = new Request.Builder().addHeader("Accept", "application/json").addHeader("Cookie", unit.token).url(url + "bridget/Page").post(requestBody).build();
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                msg = "请求失败，服务器或有故障";
                return -1;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                msg = "请求失败，服务器或有故障";
                return -1;
            }

            String result = responseBody.string();
            try {
                jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                msg = jsonObject.getString("description");
                if (code != 0) return -1;

                jsonObject = jsonObject.getJSONObject("data");
                int total = jsonObject.getInt("total");
                JSONArray jsonArray = jsonObject.getJSONArray("rows");

                int size1 = jsonArray.length();
                // The list is created before the rows are read, so a row that fails to parse
                // leaves it partly filled while the call returns -1.
                xmhmBridgeList = new ArrayList<>();
                for (int i = 0; i < size1; i++) {
                    XmhmBridge xmhmBridge = new XmhmBridge();
                    jsonObject = jsonArray.getJSONObject(i);

                    xmhmBridge.bridgetId = jsonObject.getString("bridgetId");
                    xmhmBridge.engineeringName = jsonObject.getString("engineeringName");
                    xmhmBridge.projectId = jsonObject.getString("projectId");
                    xmhmBridge.frictionPile = jsonObject.getInt("frictionPile");
                    xmhmBridge.rockPiles = jsonObject.getInt("rockPiles");

                    // bridgetName is the only row field that may be absent or unreadable; it then
                    // becomes "", whereas any other absent field makes the whole call fail.
                    try {
                        xmhmBridge.bridgetName = jsonObject.getString("bridgetName");
                    } catch (Exception e) {
                        xmhmBridge.bridgetName = "";
                    }

                    xmhmBridgeList.add(xmhmBridge);
                }

                return total;
            } catch (JSONException e) {
                e.printStackTrace();
                msg = "获取失败，无法解析平台给的请求结果";
                return -1;
            }

        } catch (IOException e) {
            e.printStackTrace();
            msg = "请求失败，服务器或有故障";
            return -1;
        }
    }
}
