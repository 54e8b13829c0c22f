/*
 * Fetches one page of projects from the platform, optionally filtered by engineering name, and
 * maps each returned row into an XmhmProject. getProjectsInfo relies on the shared login token
 * from XmhmService and logs in again when that token is no longer valid. It then POSTs the page
 * request with the token in the Cookie header. Callers read the results from the public fields:
 * xmhmProjects holds the parsed rows and msg holds the server description or a local error text.
 * It returns the server's total count on success and -1 otherwise.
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

public class XmhmProjectPost extends XmhmService {

    /**
     * Holds the default text until getProjectsInfo replaces it with an error message or the
     * server's description.
     */
    public String msg = "请求失败";
    /**
     * Replaced by a new list only when the server answers with code 0; failures keep whatever the
     * previous call left.
     */
    public List<XmhmProject> xmhmProjects = null;

    public XmhmProjectPost(String secret) {
        super(secret);
    }

    // 获取项目列表
    public int getProjectsInfo(String engineeringName, int page, int size) {

        // 先确定账号是否是登陆状态
        if (!unit.isTokenValid()) {
            // Re-login uses the inherited server account, and the Cookie below reads the static
            // unit.token shared by all Xmhm requests.
            XmhmLogin xmhmLogin = new XmhmLogin(server.RegionName);
            String res = xmhmLogin.login(server.UserName, server.Password);
            // Any reply other than the exact string "true" is treated as a failed login.
            if (!res.equals("true")) {
                msg = "请求失败，账号验证失败";
                return -1;
            }
        }

        OkHttpClient httpClient = new OkHttpClient();
        // 发送请求，获取结果，组装projects
        JSONObject requestJson = new JSONObject();
        try {
            JSONObject paramsJson = null;
            // A null name sends no params object, so no name filter applies; an empty string is
            // still sent as a filter.
            if (engineeringName != null) {
                paramsJson =  new JSONObject();
                paramsJson.put("engineeringName", engineeringName);
                requestJson.put("params", paramsJson);
            }
            // page and size are passed to the server as given, without checks.
            requestJson.put("page", page);
            requestJson.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "请求失败，生成请求信息失败";
            return -1;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Cookie", unit.token)
                .url(url + PATH_NAME_PROJECT)
                .post(requestBody)
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            // Non-2xx responses go to the else branch; the platform's own result is the code field
            // read below.
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = responseBody.string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        int code = jsonObject.getInt("code");
                        // description becomes msg before code is examined, so a non-zero code
                        // returns -1 with the server's explanation.
                        msg = jsonObject.getString("description");

                        if (code == 0) {
                            // 成功返回结果
                            JSONObject data = jsonObject.getJSONObject("data");
                            // total is the server's full count, which can be larger than the
                            // number of rows on this page.
                            int total = data.getInt("total");
                            JSONArray rows = data.getJSONArray("rows");
                            int len = rows.length();
                            xmhmProjects = new ArrayList<>();
                            for (int i = 0; i < len; i++) {
                                XmhmProject xmhmProject = new XmhmProject();

                                // projectId and engineeringName are required; if either is
                                // missing, JSONException sends the whole call to -1.
                                JSONObject item = rows.getJSONObject(i);
                                // base info
                                xmhmProject.projectId = item.getString("projectId");
                                // projectStatus, engineeringCode and engineeringType are optional
                                // and fall back to 0, "" and 0 when missing or unreadable.
                                try {
                                    xmhmProject.projectStatus = item.getInt("projectStatus");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    xmhmProject.projectStatus = 0;
                                }
                                try {
                                    xmhmProject.engineeringCode = item.getString("engineeringCode");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    xmhmProject.engineeringCode = "";
                                }
                                try {
                                    xmhmProject.engineeringType = item.getInt("engineeringType");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    xmhmProject.engineeringType = 0;
                                }
                                xmhmProject.engineeringName = item.getString("engineeringName");
                                xmhmProjects.add(xmhmProject);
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
                // The body is closed because nothing reads it on this path.
                response.close();
                msg = "请求失败，服务器或有故障";
            }
        } catch (IOException e) {
            e.printStackTrace();
            msg = "请求失败，服务器或有故障";
        }
        // Shared exit for every failure, with msg already describing the cause.
        return -1;
    }
}
