/*
 * Provides the HTTP transport and result-code handling shared by the upload classes for this API.
 * sendJsonMessage performs one request and stores the body of a 200 reply in the response field.
 * sendJsonbMethod wraps it with retries, parses the body's "code", logs in again when the token
 * has expired, and saves basicInfoId from a basic-info reply. The static token is shared by all
 * instances and is sent as a request header. getTipByResultCode turns both server codes and local
 * codes into text for the listener.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_luoyang;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LyUploadService extends UploadService {
    // 返回的json信息:code成功为0，data对应返回的数据
    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String CHAR_SET = "UTF-8";

    // token
    public static String expireDate;
    /**
     * Static and shared by all instances; the POST_HEADER request sends it as the "token" header.
     */
    public static String token;
    /**
     * Holds the body of the latest 200 reply and is overwritten by each successful request;
     * sendJsonbMethod parses it right after sendJsonMessage returns 0.
     */
    protected String response = "";

    // 上传方法名,声测
    public final String METHOD_NAME_LOGIN = "/api/login";
    public final String METHOD_NAME_SC_BASE = "/api/waveBasicinfo";
    public final String METHOD_NAME_SC_SECTION = "/api/waveSectionData";
    public final String METHOD_NAME_DC_LOW = "/api/lowData";
    public final String METHOD_NAME_DC_HIGH = "/api/highData";
    // basicInfo返回的数据
    protected String basicInfoId = null;
    /**
     * The pattern gives two decimals and Locale.US keeps '.' as the separator whatever the device
     * locale, so Double.parseDouble can read the result; 0.5 formats as ".50", which still parses
     * to 0.5.
     */
    protected DecimalFormat dFormat = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));

    public LyUploadService() {
    }

    public LyUploadService(RsListener rsListener, FileInfo fileInfo, ServerInfo server) {
        super(rsListener, fileInfo, server);
    }

    /**
     * Returns 0 on success, the server's "code" for other server answers, -2000 for a non-200
     * status, -2001 for an unparseable body, and -2003 once all attempts are used up.
     */
    protected int sendJsonbMethod(String methodName, String jsonData) {
        // 发送出现异常时重试
        int returnCode;
        // i counts down from 5 to 0, allowing six attempts. Only a failed send or a token refresh uses one up.
        int i = 5;
        while (i >= 0) {
            try {
                returnCode = sendJsonMessage(server.ServerIP + methodName, jsonData, "POST_HEADER");
                // -2002 comes from an exception inside sendJsonMessage, so the request is tried
                // again.
                if (returnCode == -2002) {
                    i--;
                    continue;
                }
                // 其他错误
                if (returnCode != 0) {
                    // Only -2000 (a non-200 status) can reach this line, and it is returned at
                    // once without a retry.
                    return returnCode;
                }
            } catch (Exception e) {
                i--;
                continue;
            }

            try {
                JSONObject joresponse = new JSONObject(response);

                // 有错误代码
                returnCode = joresponse.getInt("code");
                if (returnCode == 0) {
                    // 更新basicInfoId
                    if (methodName.equals(METHOD_NAME_SC_BASE)) {
                        JSONObject jsonData2 = joresponse.getJSONObject("data");
                        basicInfoId = jsonData2.getString("basicinfoId");
                    }

                    return returnCode;
                }

                if (returnCode == -2) {
                    // token失效,重新获取token
                    new LyUploadLogin().login(USERNAME, PASSWORD, server);
                    // Retrying after a token refresh also decrements i.
                    i--;
                    continue;
                }
                // Any other server code, such as -5 for a duplicate, is passed back unchanged.
                return returnCode;
            } catch (JSONException e) {
                e.printStackTrace();
                return -2001; // 服务器返回的结果不是标准JSON格式，无法解析结果
            }
        }

        return -2003;
    }

    /**
     * Returns 0 and fills response only on HTTP 200. Any other status gives -2000, and any
     * exception, including a bad URL, a timeout or an I/O failure, falls through to -2002.
     */
    public int sendJsonMessage(String requestUrl, String param, String requestMethod) {
        HttpURLConnection connection = null;
        // 等待输出句柄
        OutputStream os = null;
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            // 设置超时为10秒
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A requestMethod other than the three cases sets no method and writes no body, so the
            // connection keeps its default method.
            switch (requestMethod) {
                case GET:
                    connection.setRequestMethod("GET");
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    byte[] requestStringBytes = param.getBytes(CHAR_SET);
                    // Content-Length counts UTF-8 bytes, not characters, so each Chinese character
                    // adds three.
                    connection.setRequestProperty("Content-Length", String.valueOf(requestStringBytes.length));
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    os = connection.getOutputStream();

                    os.write(requestStringBytes);
                    os.flush();
                    break;
                case "POST_HEADER":
                    connection.setRequestMethod(POST);
                    connection.setRequestProperty("token", token);

                    byte[] requestStringBytes2 = param.getBytes(CHAR_SET);
                    connection.setRequestProperty("Content-Length", String.valueOf(requestStringBytes2.length));
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    os = connection.getOutputStream();

                    os.write(requestStringBytes2);
                    os.flush();
                    break;
            }
            //得到响应码
            int responseCode = connection.getResponseCode();

            // Only exactly 200 counts as success; any other 2xx status still returns -2000.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //得到响应流
                InputStream inputStream = connection.getInputStream();
                //将响应流转换成字符串
                int len = -1;
                byte[] buf = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The body is read in 1024-byte chunks until end of stream, and only then decoded
                // as UTF-8.
                while ((len = inputStream.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                if (os != null) {
                    os.close();
                }
                inputStream.close();
                connection.disconnect();

                response = new String(bos.toByteArray(), CHAR_SET);
                Log.i("请求结果response", response);
                return 0; // 正常，无错误
            }
            Log.i("请求结果", "ResponseCode不为200而是" + responseCode);
            return -2000; // 服务器无响应
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on every path, including after the success branch has already
            // closed the stream and disconnected.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This is reached only after an exception is caught, because both other paths return
        // inside the try.
        return -2002; // 其他错误（无法创建URL进行数据请求）
    }

    /**
     * Maps result codes to the tip text passed to onEnd: small negative codes and 500 come from
     * the server's "code" field, while the -2000 range is produced locally.
     */
    protected String getTipByResultCode(int resultCode) {
        String tip;
        switch (resultCode) {
            case 0:
                tip = "成功";
                break;
            case -1:
                tip = "token不能为空";
                break;
            case -2:
                tip = "token失效，请重新登录";
                break;
            case -3:
                tip = "试验方法值范围错误";
                break;
            case -4:
                tip = "参数错误";
                break;
            case -5:
                tip = "重复数据，不能上传";
                break;
            case -6:
                tip = "桩基本信息未上传";
                break;
            case -10:
                tip = "登录账号、密码错误";
                break;
            case 500:
                tip = "服务器内部错误，请联系平台管理员";
                break;
            case -2000:
                tip = "服务器无响应";
                break;
            case -2001:
                tip = "服务器返回的结果不是标准JSON格式，无法解析结果";
                break;
            case -2002:
                tip = "其他错误（无法创建URL进行数据请求）";
                break;
            case -2003:
                tip = "程序意料之外的错误";
                break;
            case -2004:
                tip = "非标准的文件格式";
                break;
            default:
                // Unlisted codes get a generic tip with the number appended, for example "未知错误code
                // = 7".
                tip = "未知错误code = " + resultCode;
        }

        return tip;
    }
}
