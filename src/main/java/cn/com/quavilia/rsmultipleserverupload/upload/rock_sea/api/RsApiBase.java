/*
 * Base for the upload API calls: it opens a JSON POST to the server address plus a path, writes a
 * body, reads the whole reply and turns it into a result code, which getMessageByResultCode maps
 * to display text. HandleHttp must run first because it creates the shared connection field;
 * sendPackageAndGetResult and sendMessage then write and read on it. Each request overwrites
 * connection, dis and dos, so one instance handles one request at a time. The login ticket lives
 * in static fields shared by every instance. It is loaded from preferences under region-prefixed
 * keys, and HandleHttp sends it as a Basic Authorization header.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api.ZjjtBase;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class RsApiBase extends UploadService {

    /**
     * sendPackageAndGetResult first stores the HTTP status here and then replaces it with the
     * reply's JSON "code" when one is found.
     */
    protected int resultCode = 0;
    protected String resultMessage = "请求错误";
    protected HttpURLConnection connection = null;
    protected DataInputStream dis = null;
    protected DataOutputStream dos = null;

    protected final String POST_REQUEST = "POST";

    protected SimpleDateFormat sdf=new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
    /**
     * All these paths are appended to the server address; only the login path contains "Ticket",
     * so it alone goes out without the Authorization header.
     */
    protected final String METHOD_NAME_LOGIN = "/api/Ticket";
    protected final String BASE_METHOD_NAME = "/api/ScData";
    protected final String SECTION_METHOD_NAME = "/api/ScSectionData";
    protected final String GY_METHOD_NAME = "/api/GyData";
    protected final String DY_METHOD_NAME = "/api/DyData";
    protected final String MT_METHOD_NAME = "/api/GlData";

    /**
     * Every constant below has a text in getMessageByResultCode. Among the -300x codes, this file
     * sets only RESULT_CODE_UEE and RESULT_CODE_SNR, and it sets them when HandleHttp throws.
     */
    protected final int RESULT_CODE_SUCCESS_REUPLOAD = 1;
    protected final int RESULT_CODE_SUCCESS = 0;
    protected final int RESULT_CODE_BAD_REQUEST = 400;
    protected final int RESULT_CODE_UEE = -3001;
    protected final int RESULT_CODE_FBN = -3002;
    protected final int RESULT_CODE_UFV = -3003;
    protected final int RESULT_CODE_CFS = -3004;
    protected final int RESULT_CODE_USSF = -3005;
    protected final int RESULT_CODE_ULOGIN = -3006;
    protected final int RESULT_CODE_SNR = -3007;
    protected final int RESULT_CODE_USDF = -3008;
    protected final int RESULT_CODE_TICKET_ERROR = -1;//令牌验证错误
    protected final int RESULT_CODE_TICKET_CHECK_FAILURE = -2;//令牌验证失败
    protected final int RESULT_CODE_APP_CHECK_FAILURE = -3;//APP验证失败
    protected final int RESULT_CODE_TEST_CHECK_FAILURE = -4;//检测单位验证失败
    protected final int RESULT_CODE_MACHINE_CHECK_FAILURE = -5;//设备验证失败
    protected final int RESULT_CODE_FORBIDDEN_UPLOAD = -6;//禁止上传
    protected final int RESULT_CODE_TIME_OUT= -7;//时间相差大
    protected final int RESULT_CODE_PARA_ERROR = -1001;//提交数据的参数不合法
    protected final int RESULT_CODE_MACHINE_REGISTER_ERROR = -1002;//提交数据的设备未备案
    protected final int RESULT_CODE_SERIAL_NO_ERROR = -1003;//流水号错误
    protected final int RESULT_CODE_DATA_INVALID = -2001;//提交数据的数据无效
    protected final int RESULT_CODE_NO_TEST_ID = -2002;//提交数据的ID不存在
    protected final int RESULT_CODE_TEST_ID_INVALID = -2003;//提交数据的ID为非法调用
    protected final int RESULT_CODE_UNSUPPORT_FILE_TYPE = -2004;//不支持的文件格式
    protected final int RESULT_CODE_FILE_SIZE_OUT = -2005;//文件大小超出限制
    protected final int RESULT_CODE_CANT_CREATE_JSON = -2006;//无法创建上传json

    /**
     * Static, so all instances and regions in the process share one ticket, and the most recent
     * readLoginInfo call overwrites it.
     */
    protected static String ticket ;
    protected static String expire_time ;
    protected static int expire_in;

    protected String uuid = null;

    /**
     * readLoginInfo runs after super returns because it reads serverInfo, which the superclass
     * constructor sets.
     */
    public RsApiBase(RsListener rsListener, FileInfo fileItem, ServerInfo server) {
        super(rsListener, fileItem, server);
        readLoginInfo();
    }


    /**
     * This constructor skips readLoginInfo, so the static ticket keeps whatever was last loaded or
     * set.
     */
    public RsApiBase(String regionName, String serverType) {
        super(regionName, serverType);

    }

    /**
     * Preferences are read for every instance, so the statics hold the login info saved under
     * this instance's region, whichever region logged in last.
     */
    protected void readLoginInfo() {
        RsPreference pf = new RsPreference();
        // Keys that were never saved give 0 and null, so a region that has not logged in leaves
        // ticket null and no Authorization header is sent.
        expire_in = pf.getInt(serverInfo.getRegionName()+"-RsApiBase-expire_in", 0);
        expire_time = pf.getString(serverInfo.getRegionName()+"-RsApiBase-expire_time", null);
        ticket = pf.getString(serverInfo.getRegionName()+"-RsApiBase-ticket", null);
    }

    /**
     * Writes the current statics under the same keys readLoginInfo reads, such as
     * "X-RsApiBase-ticket" for region "X". Call it after a login has updated them.
     */
    protected void saveLoginInfo(String regionName) {
        RsPreference pf = new RsPreference();
        pf.putIntAndCommit(regionName+"-RsApiBase-expire_in", expire_in);
        pf.putStringAndCommit(regionName+"-RsApiBase-expire_time", expire_time);
        pf.putStringAndCommit(regionName+"-RsApiBase-ticket", ticket);
    }

    /**
     * A connection failure only sets RESULT_CODE_SNR and returns. An IOException while writing or
     * reading propagates. The outcome is left in resultCode and resultMessage, not returned.
     */
    protected void sendPackageAndGetResult(String bodyJson, String postFixUrl) throws IOException {

        try {
            HandleHttp(postFixUrl);
        } catch (IOException e) {
            e.printStackTrace();
            resultCode = RESULT_CODE_SNR;
            return;
        }
        dos = new DataOutputStream(connection.getOutputStream());
        // getBytes and new String below both use the platform default charset, which is UTF-8 on
        // Android and matches the charset header.
        dos.write(bodyJson.getBytes());
        dos.flush();
        resultCode = connection.getResponseCode();

        dis = new DataInputStream(connection.getInputStream());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bs = new byte[4096];
        int len = 0;
        while ((len = dis.read(bs)) != -1) {
            bos.write(bs, 0, len);
        }
        resultMessage = new String(bos.toByteArray());
        Log.i("response", resultMessage);

        try {
            JSONObject jo = new JSONObject(resultMessage);
            // Only for status 200, 201 or 404 is the status replaced by the JSON "code". Any other
            // status, or a body that is not JSON, leaves resultCode as the HTTP status.
            if (resultCode == 200 || resultCode == 201 || resultCode == 404) {
                try {
                    resultCode = jo.getInt("code");
                    // Each code 0 advances the shared counter and reports an integer percent. For
                    // example, with progressTotalLength 4, the second success reports 2*100/4 =
                    // 50. A zero total throws ArithmeticException, which the catch below swallows
                    // after the counter has advanced.
                    if (resultCode==0){
                        progressCurrentLength ++;
                        rsListener.onProgress(progressCurrentLength * 100 / progressTotalLength);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("response-code", "" + resultCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }



    /**
     * Returns the code instead of storing it, but also leaves the HTTP status in resultCode and
     * the body in resultMessage. For status 200 with {"code":-7} it returns -7. Any other status
     * is returned as it is. Unlike sendPackageAndGetResult, a non-JSON body throws JSONException
     * to the caller.
     */
    public int sendMessage(String postFixUrl, String bodyJson) throws IOException, JSONException {
        int result = 0;
        try {
            HandleHttp(postFixUrl);
        } catch (IOException e) {
            e.printStackTrace();
            result = RESULT_CODE_UEE;
            return result;
        }
        dos = new DataOutputStream(connection.getOutputStream());
        dos.write(bodyJson.getBytes());
        dos.flush();
        resultCode = connection.getResponseCode();

        dis = new DataInputStream(connection.getInputStream());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bs = new byte[4096];
        int len = 0;
        while ((len = dis.read(bs)) != -1) {
            bos.write(bs, 0, len);
        }
        resultMessage = new String(bos.toByteArray());
        Log.i("response#" + postFixUrl, resultMessage);

        JSONObject jo = new JSONObject(resultMessage);
        if (resultCode == 200) {
            try {
                // A 200 reply without "code" returns 200, which getMessageByResultCode has no text
                // for.
                result = jo.getInt("code");
            } catch (Exception e) {
                e.printStackTrace();
                result = resultCode;
            }
        } else {
            result = resultCode;
        }
        return result;
    }

    /**
     * Only configures the connection; it does not connect. The path is concatenated to ServerIP
     * with no separator added, and both connect and read time out after 20 seconds.
     */
    public void HandleHttp(String urlStr) throws IOException {
        URL url = new URL(server.ServerIP+urlStr);
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        if(ticket != null && !urlStr.contains("Ticket")){
            connection.addRequestProperty("Authorization", "Basic "+ticket);
        }
        connection.addRequestProperty("charset", "UTF-8");
        connection.addRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod(POST_REQUEST);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);

    }

    /**
     * Dispatches on the region name; only the one named region is handled, and every other region
     * gets null.
     */
    public static String handleOtherProcess(Server currentServer, int resultCode,String result){
        String rst = null;
        if(currentServer.RegionName.equals("浙江交通监管")){
            rst = ZjjtBase.handleOtherProcess(currentServer, resultCode,result);
        }
        return rst;
    }

    /**
     * Codes with no case, such as 200 or 500, return defalutMessage unchanged.
     */
    protected String getMessageByResultCode(int resultCode, String defalutMessage){
        String message = defalutMessage;
        switch (resultCode){
            case RESULT_CODE_CANT_CREATE_JSON:
                message =  "无法创建上传json";
                break;
            case RESULT_CODE_FILE_SIZE_OUT:
                message =  "文件大小超出限制";
                break;
            case RESULT_CODE_UNSUPPORT_FILE_TYPE:
                message =  "不支持的文件格式";
                break;
            case RESULT_CODE_TEST_ID_INVALID:
                message =  "实验记录ID非法调用";
                break;
            case RESULT_CODE_NO_TEST_ID:
                message =  "实验记录ID不存在";
                break;
            case RESULT_CODE_DATA_INVALID:
                message =  "数据无效";
                break;
            case RESULT_CODE_SERIAL_NO_ERROR:
                message =  "流水号错误";
                break;
            case RESULT_CODE_MACHINE_REGISTER_ERROR:
                message =  "设备备案错误";
                break;
            case RESULT_CODE_PARA_ERROR:
                message =  "参数错误";
                break;
            case RESULT_CODE_TIME_OUT:
                message =  "APP与服务器时间相差超过10分钟(请调整手机时间至标准时间)";
                break;
            case RESULT_CODE_FORBIDDEN_UPLOAD:
                message =  "禁止上传";
                break;
            case RESULT_CODE_MACHINE_CHECK_FAILURE:
                message =  "设备验证失败";
                break;
            case RESULT_CODE_TEST_CHECK_FAILURE:
                message =  "检测单位验证失败";
                break;
            case RESULT_CODE_APP_CHECK_FAILURE:
                message =  "APP验证失败"; ;
                break;
            case RESULT_CODE_TICKET_CHECK_FAILURE:
                message =  "令牌验证失败";
                break;
            case RESULT_CODE_TICKET_ERROR:
                message =  "令牌验证失败（服务器）"; ;
                break;
            case RESULT_CODE_SUCCESS_REUPLOAD:
                message =  "数据重复";
                break;
            case RESULT_CODE_SUCCESS:
                message =  "上传成功";
                break;
            case RESULT_CODE_BAD_REQUEST:
                message =  "请求出错";
                break;

            case RESULT_CODE_UEE:
                message =  "处理流水号时异常，不支持的编码集";
                break;

            case RESULT_CODE_FBN:
                message =  "处理流水号时异常，文件数组为空";
                break;

            case RESULT_CODE_UFV:
                message =  "处理流水号时异常，无法识别文件版本";
                break;

            case RESULT_CODE_CFS:
                message =  "服务器元素为空，请至APP的【设置】—【服务器配置】界面中获取列表后再次上传";
                break;

            case RESULT_CODE_USSF:
                message =  "非标准的原始声波文件，无法上传";
                break;

            case RESULT_CODE_ULOGIN:
                message =  "登录请求失败";
                break;

            case RESULT_CODE_SNR:
                message =  "服务器无响应";
                break;

            case RESULT_CODE_USDF:
                message =  "非标准的原始动测文件，无法上传";
                break;
        }
        return message;
    }
}
