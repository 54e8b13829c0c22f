/*
 * Provides the HTTP layer for the uploads. sendJsonMessage sends a JSON body and maps the reply's
 * code, msg and an optional data path into a SendResult, while sendFileToServer writes the
 * record's raw bytes to external storage and posts them as a multipart form. The static tokenMap
 * ties the classes together: login fills it, and each JSON request and form upload sends it as
 * headers. Subclasses set the order of calls and carry basicinfoId from the base-info response
 * into later calls. Transport failures become negative codes, a non-200 HTTP status becomes the
 * code itself, and otherwise the server's own code is returned, with 0 as success.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.nan_ning_kan_cha_yuan;

import android.os.Environment;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 ResultCode    ：
 >=    0，表示正常返回了信息
 >=-100000     ，表示无法解析请求的地址（URL新建）
 >=-100001     ，表示无法连接至对应的地址（URL连接）
 >=-100002     ，表示无法获取请求的输出流
 >=-100003     ，表示无法向请求输出流写入信息
 >=-100004     ，表示无法获取响应码
 >=-100005     ，表示无法获取请求的输入流
 >=-100006     ，表示解析响应结果时出错
 >=-100007     ，表示请求返回的结果不是标准的JSON格式，无法解析结果
 2,   404        表示找不到访问的网页
 3,   500        表示服务器内部错误
 */
public class NnkcyService extends UploadService {
    /** 上传Token */
    protected static HashMap<String, String> tokenMap = new HashMap<>();
    /** 表单上传的分界线 */
    private static final String BOUNDARY = "----------HV2ymHFg03ehbqgZCaKO6jyH";
    /** 登陆服务 */
    protected final String URL_NAME_LOGIN = "api/login";
    /** 文件上传地址 */
    protected final String URL_NAME_FILE = "api/origFileUpload";
    /** 基础信息上传地址 */
    protected final String URL_NAME_CK_BASE = "api/jx/kongjingBasicinfo";
    /** 数据通道上传地址 */
    protected final String URL_NAME_CK_CHANNEL = "api/jx/kongjingPointsdata";
    /** 分析数据上传地址 */
    protected final String URL_NAME_CK_ANALYSIS = "api/jx/kongjingAnalysisdata";
    /** 基础信息上传地址 */
    protected final String URL_NAME_CZ_BASE = "api/sedimentBasicinfo";
    /** 数据通道上传地址 */
    protected final String URL_NAME_CZ_CHANNEL = "api/sedimentPointsdata";
    /** 分析数据上传地址 */
    protected final String URL_NAME_CZ_ANALYSIS = "api/sedimentAnalysisdata";
    /** 基本信息返回ID */
    protected String basicinfoId = null;
    /** 文件上传返回的结果 */
    private String message = null;

    // ///////////////////////////////////////////////////////////////////
    //
    // 以下是构造函数
    //
    // ///////////////////////////////////////////////////////////////////

    /**
     * 构造函数
     *
     * @param server 上传服务器
     */
    public NnkcyService(Server server) {
        // This constructor sets only server and derives url from it; the API path constants are
        // appended to that url as it stands.
        this.server = server;
        url = getUrl();
    }

    /**
     * 构造函数
     *
     * @param rsListener 监听器
     * @param fileInfo   要上传的文件信息
     * @param serverInfo 对应的上传服务器信息
     */
    public NnkcyService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
        new RsPreference();
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // 以下是私有方法或公有方法
    //
    // ///////////////////////////////////////////////////////////////////

    /**
     * 发送JSON文本消息，并获取返回结果，由于不同类型的数据格式，及传值地址不同，需要具体特殊处理
     *
     * @param sData         要发送的JSON数据
     * @param sRequestType  请求类型，例如POST等
     * @param sAddress      传值地址
     * @param sCodeName     结果码名称
     * @param sMessageName  结果信息名称
     * @param sDataName     结果数据名称
     * @return 返回结果集，封装在SendResult中
     */
    protected SendResult sendJsonMessage(String sData, String sRequestType, String sAddress,
                                         String[] sCodeName, String[] sMessageName, String[] sDataName) {
        SendResult sendResult = new SendResult();

        // 建立请求URL
        URL uriApi;
        try {
            // The address is concatenated directly, so url must end where the paths begin, e.g.
            // base + "api/login".
            uriApi = new URL(this.url + sAddress);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            sendResult.resultCode = -100000;
            sendResult.resultMessage = "无法解析请求的地址（URL新建）";
            return sendResult;
        }

        // 打开连接
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) uriApi.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            sendResult.resultCode = -100001;
            sendResult.resultMessage = "无法连接至对应的地址（URL连接）";
            return sendResult;
        }
        connection.setDoInput(true);  // 设置是否允许获取输入流
        connection.setDoOutput(true); // 设置是否允许获取输出流
        connection.addRequestProperty("charset", "UTF-8"); // 设置编码格式
        connection.addRequestProperty("Content-Type", "application/json");

        // 添加Token
        if (tokenMap != null && tokenMap.size() > 0) {
            for (String s : tokenMap.keySet()) {
                connection.addRequestProperty(s, tokenMap.get(s));
            }
        }

        try {
            // An unsupported method is only printed, and the request continues with whatever
            // method the connection already has.
            connection.setRequestMethod(sRequestType);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        connection.setConnectTimeout(20 * 1000); // 设置连接超时时间
        connection.setReadTimeout(20 * 1000);     // 设置读取超时时间

        // 获取请求的输出流
        DataOutputStream out;
        try {
            // The connection is actually opened by getOutputStream, so an unreachable host
            // typically shows up here as -100002 rather than at openConnection.
            out = new DataOutputStream(connection.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            connection.disconnect();
            sendResult.resultCode = -100002;
            sendResult.resultMessage = "无法获取请求的输出流";
            return sendResult;
        }

        // 向请求输出流写入信息
        try {
            // The whole body is written and the stream closed before the response code is
            // requested.
            out.write(sData.getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            connection.disconnect();
            sendResult.resultCode = -100003;
            sendResult.resultMessage = "无法向请求输出流写入信息";
            return sendResult;
        }

        // 获取响应码
        int resultCode;
        try {
            // Reading the response code waits for the server's reply, within the 20-second read
            // timeout.
            resultCode = connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            connection.disconnect();
            sendResult.resultCode = -100004;
            sendResult.resultMessage = "无法获取响应码";
            return sendResult;
        }
        // Any status other than 200 is returned as the result code itself, e.g. 404 or 500, so
        // callers see positive non-zero codes for HTTP errors alongside the server's own codes.
        if (resultCode != 200) {
            Log.i("响应结果", "响应码 " + resultCode);
            connection.disconnect();
            sendResult.resultCode = resultCode;
            sendResult.resultMessage = "请求失败（ResponseCode:" + resultCode + "）";

            return sendResult;
        }

        // 获取请求的输入流
        DataInputStream indata;
        try {
            indata = new DataInputStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            connection.disconnect();
            sendResult.resultCode = -100005;
            sendResult.resultMessage = "无法获取请求的输入流";
            return sendResult;
        }

        // 获取响应信息（将结果从缓存中取出）
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int count = 0;
        // The body is collected in 4 KB chunks; a read error ends the loop, and whatever arrived
        // so far is still parsed.
        while (true) {
            try {
                count = indata.read(buf);
                if (count == -1) {
                    break;
                } else {
                    buffer.write(buf, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        connection.disconnect();
        // The bytes are decoded as UTF-8 only after the whole body is buffered, so multi-byte
        // characters split between chunks stay intact.
        String mResult = new String(buffer.toByteArray(), Charset.forName("UTF-8"));
        Log.i("响应结果", mResult);

        // 将结果解析为JSON对象
        try {
            // Invalid JSON, or a missing or mistyped code, msg or data-path key, throws
            // JSONException and yields -100006.
            JSONObject json = new JSONObject(mResult);
            JSONObject json2 = new JSONObject(json.toString());

            // 获取响应代码
            sendResult.resultCode = getInt(json2, sCodeName);

            // 获取响应信息
            sendResult.resultMessage = getString(json2, sMessageName);
            // getString returns null only when no message path is given; a missing msg key throws
            // instead.
            if (sendResult.resultMessage == null) {
                sendResult.resultMessage = "无法解析响应结果中的提示信息";
            }

            // 获取响应数据
            if (sendResult.resultCode == 0 && sDataName != null) {
                // Data is read only for a zero code and a non-null path, so failed or data-less
                // replies leave resultData untouched.
                sendResult.resultData = getObject(json2, sDataName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult.resultCode = -100006;
            sendResult.resultMessage = "解析响应结果时出错";
        } catch (Exception e) {
            // Exceptions that are not JSONException map to -100007.
            e.printStackTrace();
            sendResult.resultCode = -100007;
            sendResult.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
        }

        return sendResult;
    }

    /**
     * 按照传入的字段查寻将JSON数据解析成Int值，例如data.result.code
     *
     * @param reader JSON对象
     * @param s      传入的字段
     * @return 整形值
     * @throws JSONException 解析出错时
     */
    @Override
    protected int getInt(JSONObject reader, String[] s) throws JSONException {
        // Every path element but the last is read as a nested object, and the last is read as an
        // int; e.g. {"code"} reads the top-level code, while {"data","x"} reads data.x. The walk
        // runs on a reparsed copy. An empty or null path returns -100006 instead of throwing.
        JSONObject readerTemp = new JSONObject(reader.toString());
        if (s != null && s.length > 0) {
            if (s.length > 1) {
                for (int i = 0; i < s.length - 1; i++) {
                    readerTemp = readerTemp.getJSONObject(s[i]);
                }
            }
            return readerTemp.getInt(s[s.length - 1]);
        } else {
            return -100006;
        }
    }

    /**
     * 按照传入的字段查寻将JSON数据解析成String值，例如data.result.message
     *
     * @param reader JSON对象
     * @param s      传入的字段
     * @return 字符串值
     * @throws JSONException 解析出错时
     */
    @Override
    protected String getString(JSONObject reader, String[] s) throws JSONException {
        // Walks the path the same way as getInt but returns the last key as a String; only an
        // empty or null path gives null.
        JSONObject readerTemp = new JSONObject(reader.toString());
        if (s != null && s.length > 0) {
            if (s.length > 1) {
                for (int i = 0; i < s.length - 1; i++) {
                    readerTemp = readerTemp.getJSONObject(s[i]);
                }
            }
            return readerTemp.getString(s[s.length - 1]);
        } else {
            return null;
        }
    }

    /**
     * 按照传入的字段查寻将JSON数据解析为Object，例如data.result.message
     *
     * @param reader JSON对象
     * @param s      传入的字段
     * @return 对象值
     * @throws JSONException 解析出错时
     */
    @Override
    protected Object getObject(JSONObject reader, String[] s) throws JSONException {
        // Walks the path the same way as getInt and returns the final value untyped, e.g. a number
        // or a string for data.basicinfoId.
        JSONObject readerTemp = new JSONObject(reader.toString());
        if (s != null && s.length > 0) {
            if (s.length > 1) {
                for (int i = 0; i < s.length - 1; i++) {
                    readerTemp = readerTemp.getJSONObject(s[i]);
                }
            }
            return readerTemp.get(s[s.length - 1]);
        } else {
            return null;
        }
    }

    /**
     * 上传原始数据文件
     *
     * @param id 基本信息表的ID
     * @return 返回上传是否成功
     */
    public SendResult sendFileToServer(String id) {
        SendResult sendResult = new SendResult();

        // 保存文件到外存上
        File file = saveDataToSdCard();
        // Code -5 covers a directory that cannot be created and a failed write, since both make
        // saveDataToSdCard return null.
        if (file == null || !file.exists()) {
            sendResult.resultCode = -5;
            sendResult.resultMessage = "无法在存储卡上生成文件";
            return sendResult;
        }

        // 上传文件
        int i = 5;
        int result = -1;
        do {
            result = sendFile(file, id);
            i--;
        } while (i >= 0 && result != 0);

        sendResult.resultCode = result;
        // message holds the msg from the most recent response that had one, so after a -7 it may
        // come from an earlier attempt or still be null.
        sendResult.resultMessage = message;

        return sendResult;
    }

    /**
     * 发送文件至服务器
     *
     * @param file 要发送的文件
     * @param id   基本信息表的ID
     * @return 服务器端返回的结果码
     */
    public int sendFile(File file, String id) {
        // The form sends the id as basicinfoId and the file under the field name "file".
        String urlString = url + URL_NAME_FILE;
        Map<String, String> params = new HashMap<String, String>();
        Map<String, File> files = new HashMap<String, File>();

        params.put("basicinfoId", id);
        files.put("file", file);
        try {
            // A non-200 reply makes formUpload return an empty string, which fails parsing below
            // and yields -7 like any other error.
            String result = formUpload(urlString, params, files);
            Log.i("上传结果", result);

            JSONObject jsonObject = new JSONObject(result);
            // msg is read before code, so message is updated even if reading code then fails.
            message = jsonObject.getString("msg");
            return jsonObject.getInt("code");
        } catch (Exception e) {
            e.printStackTrace();
            return -7; // 发送出错
        }
    }

    /**
     * 以multipart表单形式向指定URL上传参数和文件
     * @param urlString URL
     * @param params 自定义参数
     * @param files 上传参数
     * @return 服务器返回的字符串，响应码不是200时为空串
     * @throws Exception 上传异常错误
     */
    public static String formUpload(String urlString, Map<String, String> params, Map<String, File> files) throws Exception {
        java.net.URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        // The boundary declared in this header is the same constant that separates the parts in
        // the body.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        // The header takes whatever token login last stored in the static map.
        conn.setRequestProperty("token", tokenMap.get("token"));

        // 请求正文信息
        // 第一部分：
        // 1.1 构建一个StringBuilder对象用于存储要发送的请求信息
        StringBuilder sb = new StringBuilder();
        // 1.2 添加分界线
        sb.append("--");
        sb.append(BOUNDARY);

        // 获取传值流
        DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
        // 发送表单字段数据(文本数据)
        for (String s : params.keySet()) {
            // Each field is written as CRLF, header, blank line, value, CRLF and boundary, so the
            // text part ends on a bare boundary that the file header's leading CRLF continues.
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append(s).append("\"");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append(params.get(s));
            sb.append("\r\n");
            sb.append("--");
            sb.append(BOUNDARY);
        }
        // All text fields go out as one UTF-8 block before any file bytes.
        outStream.write(sb.toString().getBytes("UTF-8"));

        // 发送文件数据
        // 文件上传的请求协议格式为：
        // [1][2][3][4][5]
        // [1]请求包的分割线(自定义)
        // [2]回车或换行
        // [3]服务器端提供接受"文件"的名称
        // [4]从第一个回车换行后，一个空行，到第二个回车换行止(必须空行)，其间包括的是文件名称。
        // [5]再一个回车换行(必须)，到最后一个分割线结束处，包括的是这个"文件"的数据。
        // 开始构建第二请求部分
        for (String s : files.keySet()) {
            // 2.1 构建文件头
            StringBuilder sb1 = new StringBuilder();
            // The filename comes from the saved file's own name, which is fileInfo's file name.
            sb1.append("\r\nContent-Disposition:form-data; name=\"").append(s).append("\"; filename=\"").append(files.get(s).getName()).append("\"\r\nContent-Type:multipart/form-data\r\n\r\n");
            String filehead = sb1.toString();
            // 写入文件头数据
            outStream.write(filehead.getBytes("utf-8"));
            File file = files.get(s);

            // 2.2 将文件内容数据读取并写入传值流
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // The whole file is read into one array sized from its length (cast to int), so it
                // is held fully in memory, and only as many bytes as read returns are written.
                byte[] bufferOut = new byte[(int) file.length()];
                int bytes = in.read(bufferOut);
                outStream.write(bufferOut, 0, bytes);
            } finally {
                in.close();
            }
        }
        // 以下部分是第3和第4部分
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8");
        outStream.write(tail);

        // 接收信息
        InputStream responseStream = null;

        // The body must be flushed and closed before getResponseCode, which completes the request
        // and waits for the reply.
        outStream.flush();
        outStream.close();

        // Only a 200 reply is read; the stream and connection are closed in finally even if
        // reading fails.
        if (conn.getResponseCode() == 200) {
            responseStream = conn.getInputStream();
            try {
                return changeInputStream(responseStream, "utf-8");
            } finally {
                responseStream.close();
                conn.disconnect();
            }
        } else {
            conn.disconnect();
            return "";
        }
    }

    /**
     * 将输入流读取为字符串
     * @param inputStream 输入流
     * @param encode 字符编码
     * @return 读取的字符串，出错或输入流为空时为空串
     */
    public static String changeInputStream(InputStream inputStream, String encode) {
        // Reads in 1 KB chunks and decodes once at the end. An IOException, including an unknown
        // encoding name, discards the partial data and returns an empty string, and a null stream
        // gives an empty string as well.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        String result = "";
        if (inputStream != null) {
            try {
                while ((len = inputStream.read(data)) != -1) {
                    byteArrayOutputStream.write(data, 0, len);
                }

                result = new String(byteArrayOutputStream.toByteArray(), encode);

            } catch (IOException e) {
            }
        }

        return result;
    }


    /**
     * 将要上传的文件保存到存储卡上
     * @return 保存的文件，失败时为null
     */
    private File saveDataToSdCard() {
        File sdCardBaseDir = Environment.getExternalStorageDirectory();
        // Files go under QuaviLia/<machineId>/<serialNo>/ on external storage, one folder per
        // machine and serial number.
        File file = new File(sdCardBaseDir, "QuaviLia" + File.separator + fileInfo.getMachineId() + File.separator + fileInfo.getSerialNo() + File.separator);

        String sRootPath = file.getAbsolutePath();
        // If mkdirs fails, null is returned, which sendFileToServer reports as -5.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }

        File f = new File(sRootPath + File.separator + fileInfo.getFileName());
        // Any older copy with the same name is removed before the new bytes are written.
        if (f.exists()) {
            f.delete();
        }

        try {
            byte[] bytes = null;
            // CK and CZ files take their bytes from ckData or czData, and every other file type
            // uses fileInfo.getData((byte) 1).
            switch (fileInfo.getFileType()) {
                case FileInfo.FILE_TYPE_DC_HIG:
                    bytes = fileInfo.getData((byte) 1);
                    break;
                case FileInfo.FILE_TYPE_DC_LOW:
                    bytes = fileInfo.getData((byte) 1);
                    break;
                case FileInfo.FILE_TYPE_CK:
                    bytes = ckData.fileData;
                    break;
                case FileInfo.FILE_TYPE_CZ:
                    bytes = czData.fileData;
                    break;
                default:
                    bytes = fileInfo.getData((byte) 1);
                    break;
            }
            // The stream is closed in finally; an IOException while opening or writing returns
            // null.
            FileOutputStream fileOutputStream = new FileOutputStream(f);
            try {
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return f;
    }

}
