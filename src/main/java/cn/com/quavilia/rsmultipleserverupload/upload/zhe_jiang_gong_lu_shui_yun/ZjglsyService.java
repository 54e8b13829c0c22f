/*
 * Shared base for this service's uploads. It holds the session token and the last error text, and
 * sendMessage makes one blocking HTTP call, parses the JSON reply and turns it into an integer
 * code. getToken is a sendMessage call without the token header, and its success stores the new
 * token. Subclasses then call sendMessage with the header and map the returned code to text with
 * getMessageByCode. Negative codes are local failures, 0 is success, and other values are the
 * server's own status.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhe_jiang_gong_lu_shui_yun;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  浙江公路水运上传服务.
 */
public class ZjglsyService extends UploadService {

    /**
     * Instance field, so each new upload object starts without a token and has to request one.
     */
    protected String Token = null;  // 登陆标识
    protected long tokenGetTime = 0; // 上次获取Token的时间
    /**
     * Milliseconds, compared against System.currentTimeMillis() minus tokenGetTime; 3000000 ms is
     * 50 minutes.
     */
    protected final long TOKEN_VALID_TIME = 3000000;
    /**
     * Sent as the key query parameter of the token request.
     */
    protected final String KEY = "YOUR_API_KEY";
    /**
     * Overwritten by sendMessage when the server rejects a request, and returned by
     * getMessageByCode for every code it does not map itself.
     */
    protected String message = "未知错误"; // 错误信息
    public ZjglsyService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }
    /**
     * 获取token.
     *
     * @return 0：成功    非0：错误代码
     */
    protected int getToken() {
        // Posts an empty JSON object with addToken false, so on status 10000 sendMessage saves
        // result.token into Token.
        return sendMessage("SysConfigWebApi/api/v1/Visitor/GetToken?key=" + KEY, "POST", new JSONObject().toString(), false);
    }

    /**
     * -1002 and server status codes fall to the default branch and return message, which
     * sendMessage set for that same failure. For example, a status of 10001 returns the server's
     * result.message text.
     */
    protected String getMessageByCode(int retValue) {
        switch (retValue) {
            case -1000:
                return "服务器无响应";
            case -1003:
                return "非标准超声波文件格式";
            case -1004:
                return "凭证失效且获取失败";
            case -1001:
                return "响应结果不是标准的JSON格式";
            case 0:
                return "上传成功";
            default:
                return message;
        }
    }


    /**
     * 发送JSON格式数据.
     *
     * @param url         请求路径.
     * @param requestBody json格式字符串.
     * @return 操作结果. 0： 成功  其他：失败
     */
    public int sendMessage(String url, String method, String requestBody, boolean addToken) {
        int resultCode = 0;
        // 第一步参数核查
        if (method.equals("POST") && requestBody == null) {
            throw new IllegalArgumentException("当请求方法为" + method + "参数HashMap<String, String> requestBody一定不能为空");
        }
        // A new client is created on every call.
        OkHttpClient client = new OkHttpClient();  //创建OkHttpClient对象。
        // The JSON body is built for every method but attached only for POST.
        RequestBody postBody = RequestBody.create(requestBody, MediaType.parse("application/json"));  // 对body数据进行组装
        Request.Builder builder = new Request.Builder();  // 创建一个Request.Builder
        // this.url is the base address held by UploadService, and the relative path is appended
        // with no separator added.
        builder.url(this.url + url);  // 设置URL
        if (method.equals("POST")) {
            builder.post(postBody); //传递请求体
            builder.addHeader("Accept", "application/json");
            builder.addHeader("Content-Type", "application/json");
        } else {
            builder.get();
        }
        if (addToken) {
            // The current Token is sent as-is in the token header.
            builder.addHeader("token", Token);
        }
        Request request = builder.build(); //获得Request对象
        String str;
        try {
            // execute() blocks the calling thread until the reply arrives. Any failure here, such
            // as a network error, returns -1000 before parsing.
            str = client.newCall(request).execute().body().string();// 执行请求，并获取响应结果
            // 获取token的响应含有凭证，不写入日志
            if (addToken) {
                Log.d("ZjglsyService", "响应结果：" + str);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1000;
        }

        try {
            JSONObject jsonObject = new JSONObject(str);
            // Success needs both issucess true and result.status 10000. issucess false gives
            // -1002; non-JSON text or a missing key throws and gives -1001.
            boolean issucess = jsonObject.getBoolean("issucess");
            if (issucess) {
                JSONObject resultJson = jsonObject.getJSONObject("result");
                int status = resultJson.getInt("status");
                // 10000 is the only success status. On the token request, the token from the same
                // result object is saved.
                if (status == 10000) {
                    if (!addToken) {
                        Token = resultJson.getString("token");
                    }
                    resultCode = 0;
                } else {
                    // Any other status is returned unchanged as the result code, with the server's
                    // message kept for getMessageByCode.
                    resultCode = status;
                    message = resultJson.getString("message");
                }
            } else {
                resultCode = -1002;
                message = "服务器返回失败";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // message is left unchanged here, but -1001 has its own fixed text.
            resultCode = -1001;
        }

        return resultCode;
    }
}
