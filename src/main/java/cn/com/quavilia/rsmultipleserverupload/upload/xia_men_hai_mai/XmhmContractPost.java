/*
 * Fetches one page of contracts for a project and turns the reply rows into XmhmContract objects.
 * getContractsInfo follows the same steps as the bridge page query: it may run a fresh XmhmLogin
 * when the token has expired, posts projectId, page and size to url + "contract/Page" with
 * unit.token as Cookie, and leaves msg and xmhmContractList set for the caller beside the returned
 * total or -1.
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

public class XmhmContractPost extends XmhmService {
    /**
     * Set to the reply's description whenever a reply parses, even when code is 0; otherwise it
     * holds one of the local failure texts.
     */
    public String msg = "请求失败";

    public XmhmContractPost(String regionName) {
        super(regionName);
    }

    /**
     * Replaced only when a reply with code 0 is parsed; earlier results survive a failed call.
     */
    public List<XmhmContract> xmhmContractList = null;

    //返回total<0表示失败,msg为错误信息, total>=0表示成功,total为返回内容的总数目, xmhmContractList为返回的结果集
    public int getContractsInfo(String projectId, int page, int size) {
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
            // Unlike the bridge query, the filter sits at the top level of the body rather than
            // inside a params object.
            jsonObject.put("projectId", projectId);
            jsonObject.put("page", page);
            jsonObject.put("size", size);
        } catch (JSONException e1) {
            e1.printStackTrace();
            msg = "请求失败，生成请求信息失败";
            return -1;
        }

        MediaType mediaType = MediaType.parse("application/json");
        requestBody = RequestBody.create(mediaType, jsonObject.toString());
        request = new Request.Builder().addHeader("Accept", "application/json").addHeader("Cookie", unit.token).url(url + "contract/Page").post(requestBody).build();
        try {
            response = client.newCall(request).execute();
            // HTTP errors, an empty body and IO exceptions share one msg text and the result -1.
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
                // A nonzero code returns -1 with the server's description left in msg.
                if (code != 0) return -1;

                jsonObject = jsonObject.getJSONObject("data");
                int total = jsonObject.getInt("total");
                JSONArray jsonArray = jsonObject.getJSONArray("rows");

                int size1 = jsonArray.length();
                xmhmContractList = new ArrayList<>();
                for (int i = 0; i < size1; i++) {
                    XmhmContract xmhmContract = new XmhmContract();
                    jsonObject = jsonArray.getJSONObject(i);
                    // A row without a readable projectId takes the projectId passed to this call,
                    // whereas a missing contractId or contractName makes the whole call return -1.
                    try {
                        xmhmContract.projectId = jsonObject.getString("projectId");
                    } catch (Exception e) {
                        xmhmContract.projectId = projectId;
                    }
                    xmhmContract.contractId = jsonObject.getString("contractId");
                    xmhmContract.contractName = jsonObject.getString("contractName");

                    xmhmContractList.add(xmhmContract);
                }

                // total comes from data.total, not from the number of rows parsed.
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
