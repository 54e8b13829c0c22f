/*
 * Base for the upload classes: it holds the login state shared through static fields (token, user,
 * task), the server URLs, and the reply to the last successful request, and sends every request
 * through sendMessage. Subclasses build a RequestContent whose type selects the headers and body,
 * call sendMessage, and parse the response field only when it returned 0.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Task;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * token and user are static and seen by every subclass instance, while response belongs to one
 * instance, so only the instance that sent a request can read its reply.
 */
public class NbUploadService extends UploadService {

    /**
     * 字符集
     */
    public static final String CHAR_SET = "UTF-8";
    /**
     * 用户
     */
    public static User user;
    /**
     * 令牌
     */
    public static String token;
    /**
     * 任务
     */
    public static Task task;
    /**
     * 地域名称
     */
    public static String REGION_NAME = "宁波地基基础检测远程监控系统";

    /**
     * 服务器的响应消息
     */
    protected String response = "";
    /**
     * 定义浮点数输出模式
     */
    protected DecimalFormat dFormat = new DecimalFormat(".0000");
    /**
     * 定义发送数据超时时长
     */
    private final int TIME_OUT = 10 * 1000;

    /**
     * 登录IP地址
     */
    public final String mLoginIP = "http://nb-monitor.example:7900/jtjc_iot/login";

    /**
     * 任务IP地址
     */
    public final String mTaskIP = "http://nb-monitor.example:7900/jtjc_iot/api/testtask/getTaskList";

    /**
     * 上传IP地址
     */
    public final String mUploadIP = "http://203.0.113.10:8086/";

    /**
     * 获取宁波地区基地检测项目列表的URL地址
     */
    public final String mProjectIP = "http://203.0.113.20/nbjtzj/api/testitem/getTestItemList";

    /**
     * 字符集
     */
    public final String UTF8 = "UTF-8";

    /**
     * 动测开始
     */
    protected final String SEND_URL_DC = "http://nb-monitor.example:7900/jtjc_iot/pile/lowStart";
    /**
     * 声波开始
     */
    protected final String SEND_URL_SB = "http://nb-monitor.example:7900/jtjc_iot/pile/postWaveStart";
    /**
     * 任务类
     */
    protected Task uploadTask = null;

    /**
     * 构造函数
     */
    public NbUploadService() {

    }

    /**
     * 构造函数
     *
     * @param rsListener 回调接口
     * @param fileInfo   文件信息类
     * @param serverInfo 服务器信息类
     */
    public NbUploadService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    /**
     * 发送数据
     *
     * @param rc         请求
     * @param methodName 方法名字，主要用于Log
     * @return 发送结果：如果成功则返回0，如果连接或传输失败则返回-1
     */
    public int sendMessage(RequestContent rc, String methodName) {
        HttpURLConnection httpConn = null;
        OutputStream outputStream = null;
        try {
            // The URL is first passed through HostSetting.apply, and the connection is opened to
            // whatever that returns.
            URL url = new URL(HostSetting.apply(rc.getUrl()));

            // 打开http连接
            httpConn = (HttpURLConnection) url.openConnection();
            // 设置http方法为"POST"
            httpConn.setRequestMethod("POST");
            // Every request is a POST with output enabled, even type 2, which writes no body.
            httpConn.setDoOutput(true);
            // 设置连接超时
            httpConn.setConnectTimeout(TIME_OUT);
            // Both connecting and reading time out after TIME_OUT, ten seconds.
            httpConn.setReadTimeout(TIME_OUT);

            byte[] bytes;
            // Type 0 sends the token header and a UTF-8 JSON body, type 3 the same body without
            // the token header, type 2 only the header, and any other type (such as login's 1)
            // neither.
            switch (rc.getType()) {
                // 只设置Token，无请求体
                case 2:
                    httpConn.setRequestProperty("x-authorization", token);
                    break;
                case 0:
                    // 设置http的属性
                    httpConn.setRequestProperty("x-authorization", token);
                    bytes = rc.getBody().getBytes(UTF8);

                    // Content-Length is the UTF-8 byte count, not the character count: a body of
                    // two Chinese characters is 6 bytes.
                    httpConn.setRequestProperty("Content-Length", String
                            .valueOf(bytes.length));
                    httpConn.setRequestProperty("Content-Type",
                            "application/json");
                    outputStream = httpConn.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.flush();

                    break;

                case 3:
                    // 开启动测不使用X-Auth-Token值
                    bytes = rc.getBody().getBytes(UTF8);

                    httpConn.setRequestProperty("Content-Length", String
                            .valueOf(bytes.length));
                    httpConn.setRequestProperty("Content-Type",
                            "application/json");
                    outputStream = httpConn.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.flush();
                    break;
                default:
                    break;
            }
            // This local variable shadows the response field, which is why the reply body is later
            // stored through this.response.
            int response = httpConn.getResponseCode();
            // Any status other than 200 returns -1 without reading the body, so the response field
            // keeps the text of an earlier request.
            if (response != HttpURLConnection.HTTP_OK) {
                Log.i(methodName + "请求结果", "ResponseCode不为200而是" + response);
                if (outputStream != null) {
                    outputStream.close();
                }
                httpConn.disconnect();
                return -1;
            }
            InputStream inputStream = httpConn.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // The whole reply is collected in 1024-byte chunks before decoding, so a multi-byte
            // character split across two chunks still decodes correctly.
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            if (outputStream != null) {
                outputStream.close();
            }
            inputStream.close();
            httpConn.disconnect();
            this.response = new String(byteArrayOutputStream.toByteArray(),
                    UTF8);
            // 登录的响应含有Token，不写入日志
            if (rc.getType() != 1) {
                Log.i(methodName + "请求结果response", this.response);
            }
            return 0;
        } catch (Exception e) {
            // Any exception, such as a timeout or a malformed URL, closes what was opened and
            // returns -1; errors while closing are ignored.
            e.printStackTrace();
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }

            return -1;
        }
    }

}
