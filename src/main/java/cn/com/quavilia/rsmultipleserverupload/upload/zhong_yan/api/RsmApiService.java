/*
 * Base for uploads to this JSON API. It holds the endpoint paths, a login token shared by all
 * instances, the basicinfoId passed from the basic-info request to the section requests, and a
 * table from result codes to messages. The two sendBaseJsonMessage overloads each perform one HTTP
 * request. Each builds its URL from url plus a suffix, writes the body as JSON, and allows 20 s
 * each to connect and to read. On HTTP 200 it parses the body and pulls the code, the message and
 * optional data along key paths. The overloads differ only in whether extra headers are added.
 * Caught failures come back as codes in SendResult: -100000 to -100007, or the raw HTTP status.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传至服务器函数包
 * */
public class RsmApiService extends UploadService {

    protected final String METHOD_NAME_LOGIN = "api/login";

    protected final String METHOD_NAME_DYB = "api/lowData";
    protected final String METHOD_NAME_GYB = "api/highData";
    /**
     * Each suffix is appended to url with no separator added, and these two begin with '/' while
     * the three above do not, so the base URL's trailing slash decides which form yields a valid
     * path.
     */
    public final String METHOD_NAME_SC_BASE = "/api/waveBasicinfo";
    public final String METHOD_NAME_SC_SECTION = "/api/waveSectionData";

    /**
     * Per instance; null until a basic-info request succeeds.
     */
    protected String basicInfoId = null;//waveBasicinfo返回的基础数据ID，上传剖面数据时需携带

    //服务器登录token，静态保存以便后续上传复用
    protected static String token = null;

    public RsmApiService(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
    }
    public RsmApiService(String url) {
        super(url);
    }

    /**
     * Covers the server codes 0 to -6, -10 and 500, plus the local codes -2000 to -2004. Any other
     * code, including the -1000xx codes made by sendBaseJsonMessage, falls to the default text
     * with the code appended; for example, -100004 gives that text ending in -100004.
     */
    protected String getTipByResultCode(int code) {
        switch (code) {
            //超声波数据读取确认
            case -2004:
                return "非标准的文件格式";
            //异常代码
            case -2003:
                return "程序意料之外的错误";
            case -2002:
                return "其他错误（无法创建URL进行数据请求）";
            case -2001:
                return "服务器返回的结果不是标准JSON格式，无法解析结果";
            case -2000:
                return "服务器无响应";
            //login
            case -10:
                return "登录账号、密码错误";
            case 0:
                return "成功";
            case -1:
                return "token不能为空";
            case -2:
                return "token失效，请重新登录";
            case -3:
                return "试验方法值范围错误";
            case -4:
                return "参数错误";
            case -5:
                return "重复数据，不能上传";
            case -6:
                return "桩基本信息未上传";
            case 500:
                return "服务器内部错误，请联系平台管理员";
            default:
                return "未知错误code = " + code;
        }
    }

    /**
     * 发送基础RESTful API请求，返回状态
     * RESTful API返回统一为Json，如果个别要返回别的格式再重写
     * @param requestContent 请求内容
     * @param requestMethod 请求方式，POST还是GET
     * @param urlPathSuffix 请求URL地址的后续路径，与URL拼接形成可用路径
     * @param headerArgs 请求头部后续参数，如token
     * @param resultCodeStructInRootA 返回结果json中code字段的逐级路径
     * @param resultMessageStructInRootA 返回结果json中提示信息字段的逐级路径
     * @param resultDataStructInRootA 返回结果json中数据字段的逐级路径，填写后通过sendResult.resultData返回
     * */
    @Override
    protected SendResult sendBaseJsonMessage(String requestContent, String requestMethod, String urlPathSuffix, HashMap<String, String> headerArgs, String[] resultCodeStructInRootA, String[] resultMessageStructInRootA, String[] resultDataStructInRootA) {
        // A fresh result per call, so nothing carries over from an earlier request.
        SendResult sendResult = new SendResult();
        //创建URL实例
        URL url;
        try {
            // Plain string concatenation; a malformed result returns -100000 before any connection
            // is made.
            url = new URL(this.url + urlPathSuffix);
        } catch (MalformedURLException e) {
            //无法解析请求的地址（URL新建）
            e.printStackTrace();
            sendResult.resultCode = -100000;
            sendResult.resultMessage = "无法解析请求的地址（URL新建）";
            return sendResult;
        }
        //获取连接的实例
        HttpURLConnection httpURLConnection;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            //无法连接至对应的地址（URL连接）
            e.printStackTrace();
            sendResult.resultCode = -100001;
            sendResult.resultMessage = "无法连接至对应的地址（URL连接）";
            return sendResult;
        }

        //设置数据传输格式和编码格式
        //打开读写标志
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        // charset is sent as a header of its own, not as a parameter of Content-Type.
        httpURLConnection.addRequestProperty("charset", "UTF-8");
        httpURLConnection.addRequestProperty("Content-Type", "application/json");
        //设置请求头部，以便携带后续字段，如登录token
        if (headerArgs != null && headerArgs.size() > 0) {
            Iterator<String> itHeader = headerArgs.keySet().iterator();
            while (itHeader.hasNext()) {
                String headerKey = itHeader.next();
                httpURLConnection.addRequestProperty(headerKey, headerArgs.get(headerKey));
            }
        }
        //设置请求方式
        try {
            // If the method name is rejected, the error is only printed and the request goes on
            // with the connection's existing method.
            httpURLConnection.setRequestMethod(requestMethod);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        //设置连接超时参数（单位为毫秒）
        httpURLConnection.setConnectTimeout(20000);
        httpURLConnection.setReadTimeout(20000);

        //创建数据输出流
        DataOutputStream dos;
        try {
            // Getting the output stream opens the connection, so an unreachable host or a connect
            // timeout usually fails here with -100002.
            dos = new DataOutputStream(httpURLConnection.getOutputStream());
        } catch (IOException e) {
            //无法获取请求的输出流
            e.printStackTrace();
            httpURLConnection.disconnect();
            sendResult.resultCode = -100002;
            sendResult.resultMessage = "无法获取请求的输出流";
            return sendResult;
        }
        //写入请求数据
        try {
            // getBytes() encodes with the platform default charset.
            dos.write(requestContent.getBytes());
            dos.flush();
            dos.close();
        } catch (IOException e) {
            //无法向请求输出流写入信息
            e.printStackTrace();
            httpURLConnection.disconnect();
            sendResult.resultCode = -100003;
            sendResult.resultMessage = "无法向请求输出流写入信息";
            return sendResult;
        }

        //获取请求响应码
        int intResponseCode;
        try {
            // The request is sent and the status line is read here; a read timeout or network
            // failure gives -100004.
            intResponseCode = httpURLConnection.getResponseCode();
        } catch (IOException e) {
            //无法获取响应码
            e.printStackTrace();
            httpURLConnection.disconnect();
            sendResult.resultCode = -100004;
            sendResult.resultMessage = "无法获取响应码";
            return sendResult;
        }
        //根据响应码读取输入请求流
        if (intResponseCode == HttpURLConnection.HTTP_OK) {
            //创建数据输入流
            DataInputStream dataInputStream;
            try {
                dataInputStream = new DataInputStream(httpURLConnection.getInputStream());
            } catch (IOException e) {
                //无法获取请求的输入流
                e.printStackTrace();
                httpURLConnection.disconnect();
                sendResult.resultCode = -100005;
                sendResult.resultMessage = "无法获取请求的输入流";
                return sendResult;
            }
            //读取响应流数据
            ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until end of stream, appending only the bytes actually read
            // each time.
            int ch = 0;
            byte[] mData = new byte[4096];
            try {
                while ((ch = dataInputStream.read(mData)) != -1) {
                    responseBytes.write(mData, 0, ch);
                }
            } catch (IOException e) {
                // A read error ends the request with -100005. The text received so far is not
                // handed to the parser below.
                e.printStackTrace();
                sendResult.resultCode = -100005;
                sendResult.resultMessage = "读取响应流数据时出错";
                return sendResult;
            } finally {
                // Runs after either a full read or a failed one, so the connection is released on
                // both paths.
                httpURLConnection.disconnect();
            }
            //输出响应流信息
            String strResponse = new String(responseBytes.toByteArray());
            Log.i("响应结果", strResponse);
            //解析JSON响应
            try {
                // Text that is not a JSON object throws JSONException here and returns -100006.
                JSONObject jsonRoot = new JSONObject(strResponse);

                // Re-parses the object's own text, giving an equal copy that the lookups below
                // read from.
                JSONObject jsonResult = new JSONObject(jsonRoot.toString());
                //解析上传响应码
                sendResult.resultCode = getInt(jsonResult, resultCodeStructInRootA);
                sendResult.resultMessage = getString(jsonResult, resultMessageStructInRootA);
                // A missing message does not fail the call; the code and data are still returned
                // with fallback text.
                if (sendResult.resultMessage == null) {
                    sendResult.resultMessage = "无法解析响应结果中的提示信息";
                }

                //判断是否需要处理data数据
                if (resultDataStructInRootA != null) {
                    //返回data字段中的对应值
                    sendResult.resultData = getObject(jsonResult, resultDataStructInRootA);
                }

                return sendResult;
            } catch (JSONException e) {
                e.printStackTrace();
                //返回信息解析失败
                sendResult.resultCode = -100006;
                sendResult.resultMessage = "解析响应结果时出错";
                return sendResult;
            } catch (Exception e) {
                e.printStackTrace();
                //返回的结果不是标准的JSON格式，无法解析结果
                sendResult.resultCode = -100007;
                sendResult.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
                return sendResult;
            }

        } else {
            //请求失败，返回错误码
            Log.i("响应结果", "响应码 " + intResponseCode);
            httpURLConnection.disconnect();
            // The HTTP status itself becomes the result code; for example, 500 maps to the
            // server-error text in getTipByResultCode, while 404 falls to the default text.
            sendResult.resultCode = intResponseCode;
            sendResult.resultMessage = "请求失败（ResponseCode:" + intResponseCode + "）";
            return sendResult;
        }
    }

    /**
     * 发送基础RESTful API请求（不带额外请求头），返回状态
     * RESTful API返回统一为Json，如果个别要返回别的格式再重写
     * @param requestContent 请求内容
     * @param requestMethod 请求方式，POST还是GET
     * @param urlPathSuffix 请求URL地址的后续路径，与URL拼接形成可用路径
     * @param resultCodeStructInRootA 返回结果json中code字段的逐级路径
     * @param resultMessageStructInRootA 返回结果json中提示信息字段的逐级路径
     * @param resultDataStructInRootA 返回结果json中数据字段的逐级路径，填写后通过sendResult.resultData返回
     * */
    @Override
    protected SendResult sendBaseJsonMessage(String requestContent, String requestMethod, String urlPathSuffix, String[] resultCodeStructInRootA, String[] resultMessageStructInRootA, String[] resultDataStructInRootA) {
        // Follows the same steps and returns the same codes as the overload above, but adds no
        // extra headers, so no token is sent; a change to either copy needs the same change in the
        // other.
        SendResult sendResult = new SendResult();
        //创建URL实例
        URL url;
        try {
            url = new URL(this.url + urlPathSuffix);
        } catch (MalformedURLException e) {
            //无法解析请求的地址（URL新建）
            e.printStackTrace();
            sendResult.resultCode = -100000;
            sendResult.resultMessage = "无法解析请求的地址（URL新建）";
            return sendResult;
        }
        //获取连接的实例
        HttpURLConnection httpURLConnection;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            //无法连接至对应的地址（URL连接）
            e.printStackTrace();
            sendResult.resultCode = -100001;
            sendResult.resultMessage = "无法连接至对应的地址（URL连接）";
            return sendResult;
        }

        //设置数据传输格式和编码格式
        //打开读写标志
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.addRequestProperty("charset", "UTF-8");
        httpURLConnection.addRequestProperty("Content-Type", "application/json");
        //设置请求方式
        try {
            // As above, a rejected method name is only printed.
            httpURLConnection.setRequestMethod(requestMethod);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        //设置连接超时参数（单位为毫秒）
        httpURLConnection.setConnectTimeout(20000);
        httpURLConnection.setReadTimeout(20000);

        //创建数据输出流
        DataOutputStream dos;
        try {
            // Opens the connection; a connect failure or timeout usually surfaces here as -100002.
            dos = new DataOutputStream(httpURLConnection.getOutputStream());
        } catch (IOException e) {
            //无法获取请求的输出流
            e.printStackTrace();
            httpURLConnection.disconnect();
            sendResult.resultCode = -100002;
            sendResult.resultMessage = "无法获取请求的输出流";
            return sendResult;
        }
        //写入请求数据
        try {
            // Encoded with the platform default charset, while the charset header says UTF-8.
            dos.write(requestContent.getBytes());
            dos.flush();
            dos.close();
        } catch (IOException e) {
            //无法向请求输出流写入信息
            e.printStackTrace();
            httpURLConnection.disconnect();
            sendResult.resultCode = -100003;
            sendResult.resultMessage = "无法向请求输出流写入信息";
            return sendResult;
        }

        //获取请求响应码
        int intResponseCode;
        try {
            // Sends the request and blocks until a status arrives or the 20 s read limit passes.
            intResponseCode = httpURLConnection.getResponseCode();
        } catch (IOException e) {
            //无法获取响应码
            e.printStackTrace();
            httpURLConnection.disconnect();
            sendResult.resultCode = -100004;
            sendResult.resultMessage = "无法获取响应码";
            return sendResult;
        }
        //根据响应码读取输入请求流
        if (intResponseCode == HttpURLConnection.HTTP_OK) {
            //创建数据输入流
            DataInputStream dataInputStream;
            try {
                // Only reached for HTTP 200; every other status goes to the else branch below.
                dataInputStream = new DataInputStream(httpURLConnection.getInputStream());
            } catch (IOException e) {
                //无法获取请求的输入流
                e.printStackTrace();
                httpURLConnection.disconnect();
                sendResult.resultCode = -100005;
                sendResult.resultMessage = "无法获取请求的输入流";
                return sendResult;
            }
            //读取响应流数据
            ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
            int ch = 0;
            byte[] mData = new byte[4096];
            try {
                while ((ch = dataInputStream.read(mData)) != -1) {
                    responseBytes.write(mData, 0, ch);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Shares -100005 with the failure to open the input stream, so only the message
                // tells the two apart.
                sendResult.resultCode = -100005;
                sendResult.resultMessage = "读取响应流数据时出错";
                return sendResult;
            } finally {
                // Disconnects after both a full read and a failed one.
                httpURLConnection.disconnect();
            }
            //输出响应流信息
            String strResponse = new String(responseBytes.toByteArray());
            Log.i("响应结果", strResponse);
            //解析JSON响应
            try {
                JSONObject jsonRoot = new JSONObject(strResponse);

                // Parses a copy of the root object, and the lookups below read from that copy.
                JSONObject jsonResult = new JSONObject(jsonRoot.toString());
                //解析上传响应码
                sendResult.resultCode = getInt(jsonResult, resultCodeStructInRootA);
                sendResult.resultMessage = getString(jsonResult, resultMessageStructInRootA);
                if (sendResult.resultMessage == null) {
                    sendResult.resultMessage = "无法解析响应结果中的提示信息";
                }

                //判断是否需要处理data数据
                if (resultDataStructInRootA != null) {
                    //返回data字段中的对应值
                    sendResult.resultData = getObject(jsonResult, resultDataStructInRootA);
                }

                // The code here is the one the server put in the JSON, which may be non-zero even
                // though the HTTP status was 200.
                return sendResult;
            } catch (JSONException e) {
                e.printStackTrace();
                //返回信息解析失败
                sendResult.resultCode = -100006;
                sendResult.resultMessage = "解析响应结果时出错";
                return sendResult;
            } catch (Exception e) {
                e.printStackTrace();
                //返回的结果不是标准的JSON格式，无法解析结果
                sendResult.resultCode = -100007;
                sendResult.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
                return sendResult;
            }

        } else {
            //请求失败，返回错误码
            Log.i("响应结果", "响应码 " + intResponseCode);
            httpURLConnection.disconnect();
            // A non-200 status skips parsing, so resultData stays unset.
            sendResult.resultCode = intResponseCode;
            sendResult.resultMessage = "请求失败（ResponseCode:" + intResponseCode + "）";
            return sendResult;
        }
    }

}
