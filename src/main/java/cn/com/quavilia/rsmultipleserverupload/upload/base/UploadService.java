/*
 * Prepares one file's data for sending to a server and provides the request plumbing for doing so.
 * The main constructor loads the file bytes and looks up the server by region name. It then builds
 * the base url and stores the login name and password in static fields. For a main server only, it
 * rewrites the serial number inside the bytes, then parses them into one of five document types
 * chosen by file type. The protected helpers read pile diameter and concrete strength from the
 * parsed document, produce ids, and send requests through the three sendBase methods, which append
 * an endpoint name to the base url, report every failure as a SendResult code, and pull reply
 * fields by key path through getInt, getString and getObject. The UUID cache and login fields are
 * static, so all instances share them.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.base;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.CkData;
import cn.com.quavilia.rsmultipleserverupload.domain.CzData;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.MtData;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.SdcUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件的基类
 */
public class UploadService {
    public static final String TYPE_POST = "POST";
    public static final String TYPE_GET = "GET";
    public static final String TYPE_POST_HEADER = "POST_HEADER";
    public static final String LOGIN_SUCCESS_RESULT = "true";
    /**
     * Shared by all instances: getUUID checks each new id against this map and records the id it
     * returns with value 0; this class never removes entries, so the map grows by one per id.
     */
    protected static HashMap<String,Integer> usedUuidCache = new HashMap<String,Integer>();
    /**
     * Static, so each call of the three-argument constructor overwrites the name and password seen
     * by every instance; the region-only constructor leaves them as they were.
     */
    public static String USERNAME = null;
    public static String PASSWORD = null;
    public int progressCurrentLength = 0;
    public int progressTotalLength = 0;//网络数据总长度
    public final int UPLOAD_TRY_TIMES = 5;
    public final int SOCKET_TIME_OUT = 3000;
    public boolean mNeedUploadProcessGoOn = true;
    public boolean mIsReceiveFinishPackage = false;
    public int mCurrentUploadTimes = 0;
    /**
     * Holds the file bytes from getData((byte)1); HandleSerialNo may replace the reference with
     * the array returned by SdcUtil.rewrite.
     */
    public byte[] data = null;
    public FileInfo fileInfo;
    public ServerInfo serverInfo;
    public Server server; //服务器信息
    public RsListener rsListener = null;//用来做，网络状态与界面或者service交互

    /**
     * The main constructor sets at most one of these five, picked by file type; a parse failure
     * leaves it null, and the diameter and strength getters then fall back to their defaults.
     */
    protected SbeDoc sbeDoc = null;
    protected SssDoc sssDoc = null;
    protected MtData mtData = null;
    protected CkData ckData = null;
    protected CzData czData = null;

    //要发送到的url
    protected String  url = null;

    /**
     * Only sent as a "charset" request header; request bodies are encoded by String.getBytes()
     * with the platform default charset, not by this value.
     */
    protected final String CHAR_SET_UTF8 = "UTF-8";

    public UploadService(){
    }

    /**
     * 构造函数
     * @param r 用与上传文件时通知UI或是service更新
     * @param fi 要上传的文件
     * @param si 服务器信息
     */
    public UploadService(RsListener r,FileInfo fi,ServerInfo si){
        rsListener = r;
        fileInfo = fi;
        serverInfo = si;
        data = fileInfo.getData((byte)1);
        // Must run before getUrl on the next line, which reads server; if the lookup gives null,
        // getUrl returns an empty string.
        server = WebServiceUtil.getServerByRegionName(si.getRegionName());
        url = getUrl();
        USERNAME = si.getUserName();
        PASSWORD = si.getPassword();
        //文件序列号处理
        if(si.getIsMainServer() == 1){//只有主服务器才重写文件序列号
            // Runs after data is loaded because it edits those bytes; files sent to a server that
            // is not the main one keep their original serial number.
            HandleSerialNo();
        }
        //生成doc
        switch(fileInfo.getFileType()){
            //静载试验桩
            case FileInfo.FILE_TYPE_SB:
                // Unlike the other cases, an exception from SbeDoc is not caught here and leaves
                // the constructor.
                sbeDoc = new SbeDoc(fileInfo.getData((byte) 1));
                break;
            //高应变检测桩及其余类型
            case FileInfo.FILE_TYPE_DC_HIG:
            case FileInfo.FILE_TYPE_DC_LOW:
            case FileInfo.FILE_TYPE_DC_PIT:
            // default shares this branch, so every file type not named elsewhere, including
            // DC_PIT, is parsed as an SssDoc; the later MT, CK and CZ labels still match their own
            // values because switch labels are matched by value, not by position.
            default:
                try {
                    sssDoc = new SssDoc(fileInfo.getData((byte) 1),fileInfo.getFileName());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    sssDoc = null;
                }
                break;
            case FileInfo.FILE_TYPE_MT:
                try {
                    mtData = new MtData(fileInfo.getData((byte) 1), fileInfo.getFileName());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    mtData = null;
                }
                break;
            case FileInfo.FILE_TYPE_CK:
                try {
                    ckData = new CkData(fileInfo.getData((byte) 1));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    ckData = null;
                }
                break;
            case FileInfo.FILE_TYPE_CZ:
                try {
                    czData = new CzData(fileInfo.getData((byte) 1));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    czData = null;
                }
                break;

        }
    }

    /**
     * 用来获取平台通用的方法，本类实需要使用Server,Url,sendBaseJsonMessage方法就可以获取，Token
     * 也可以使用此身份，登录
     * @param regionName 区域名称
     */
    public UploadService(String regionName){
        // Sets only server and url, which is all the sendBase methods need; fileInfo, data and the
        // static login fields are left untouched.
        server = WebServiceUtil.getServerByRegionName(regionName);
        url = getUrl();
    }

    public UploadService(String regionName,String sss){

    }

    public void uploadFile(){
    }

    protected String getUrl(){
        if(server == null){
            return "";
        }
        String url = server.ServerIP;
        int phIndex = -1;
        if(url.startsWith("http:")){
            phIndex = 4;
        }
        else if(url.startsWith("https:")){
            phIndex = 5;
        }
        int semiIndex = url.lastIndexOf(':');
        if(semiIndex == -1){
            if(!server.ServerPort.equals("")){
                for(; url.endsWith("/");) {
                    url = url.substring(0,url.length() - 1 );
                }
                url = url+":";
                url = url+server.ServerPort;
                url = url+"/";
            }
        }
        else{
            if(phIndex == semiIndex){
                if(!server.ServerPort.equals("")){
                    for(; url.endsWith("/");) {
                        url = url.substring(0,url.length() - 1 );
                    }
                    url = url+":";
                    url = url+server.ServerPort;
                    url = url+"/";
                }
            }
        }
        // Reached for every non-null server, so the result ends in '/' even when no port was
        // added, and endpoint names passed as acUrl are appended directly after it.
        if(!url.endsWith("/")){
            url += "/";
        }
        return url;
    }
    /*******************************************************************
     *处理文件序列号的方法
     *******************************************************************/
    private void HandleSerialNo(){
        switch(fileInfo.getFileType()) {
            //静载试验桩
            case FileInfo.FILE_TYPE_SB:
                // For SB files byte 10 decides the argument: 6 or 7 passes 44 to rewrite, any
                // other value passes 11. data must hold at least 11 bytes or this index throws.
                if((data[10] ==  6)||(data[10]== 7)) {
                    data = SdcUtil.rewrite(serverInfo.getSerialNo(), data, 44);
                }
                else {
                    data = SdcUtil.rewrite(serverInfo.getSerialNo(), data,11);
                }
                return;
            //高应变检测桩
            case FileInfo.FILE_TYPE_DC_HIG:
            // DC_HIG and DC_LOW share one branch that passes 52 and 32 to the four-argument
            // rewrite.
            case FileInfo.FILE_TYPE_DC_LOW:
            {
                //文件内的序列号
                SdcUtil.rewrite(serverInfo.getSerialNo(),data,52,32);
            }
            break;
            default:
                return;
        }
    }
    /**
     * Returns a random UUID string that no instance in this process has returned before, since
     * usedUuidCache is static. On a repeat it sleeps 200 ms and draws again; an interrupt is only
     * printed and the loop goes on. The chosen id is recorded before it is returned.
     */
    protected String getUUID(){
        String uuid = UUID.randomUUID().toString();
        while(usedUuidCache.containsKey(uuid)){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            uuid = UUID.randomUUID().toString();
        }
        usedUuidCache.put(uuid,0);
        return uuid;
    }

    /**
     * Returns sbeDoc.pileDiameterWidth for SB and sssDoc.pileDiameterA for DC_HIG and DC_LOW.
     * Every other type, including DC_PIT, which also has an SssDoc, yields 0. A case whose
     * document failed to parse also yields 0.
     */
    protected int getIntDiameter(){
        int diameter = 0;
        switch(fileInfo.getFileType()) {
            //静载试验桩
            case FileInfo.FILE_TYPE_SB:
                if(sbeDoc == null){
                    return diameter;
                }
                diameter = sbeDoc.pileDiameterWidth;
                break;
            //高应变检测桩
            case FileInfo.FILE_TYPE_DC_HIG:
            case FileInfo.FILE_TYPE_DC_LOW:
                if(sssDoc == null){
                    return diameter;
                }
                diameter = sssDoc.pileDiameterA;
                break;
        }
        return diameter;
    }

    /**
     * Same dispatch as getIntDiameter but for concrete strength, with "C30" returned for a null
     * document and for DC_PIT, MT and every other type; a non-null document's field is returned as
     * it is, even when that field is null or empty.
     */
    protected String getConcreteStrength(){
        String concreteStrengthStr = "C30";
        switch(fileInfo.getFileType()) {
            //静载试验桩
            case FileInfo.FILE_TYPE_SB:
                if(sbeDoc == null){
                    return concreteStrengthStr;
                }
                concreteStrengthStr = sbeDoc.concreteStrength;
                break;
            //高应变检测桩
            case FileInfo.FILE_TYPE_DC_HIG:
            case FileInfo.FILE_TYPE_DC_LOW:
                if(sssDoc == null){
                    return concreteStrengthStr;
                }
                concreteStrengthStr = sssDoc.concreteStrength;
                break;
            case FileInfo.FILE_TYPE_DC_PIT:
                break;
            case FileInfo.FILE_TYPE_MT:
                break;
        }
        return concreteStrengthStr;
    }

    /**
     *发送请求到指定url
     * @param jsonStr 发送的实体
     * @param type 请求方式
     * @param acUrl addres接口的名称
     * @param getResultCodeString 响应码在结果JSON中的路径
     * @param getResultMsgString 提示信息在结果JSON中的路径
     * @param getResultDataString 数据在结果JSON中的路径
     * @return 发送的结果
     */
    protected SendResult sendBaseJsonMessage(String jsonStr,String type,String acUrl,String[] getResultCodeString,String[] getResultMsgString, String[] getResultDataString){
        // Every outcome comes back in ret rather than as an exception. Codes -100000 to -100007
        // mark the step that failed, in order: URL, connect, output stream, write, response code,
        // input stream, JSON error, other parse error. A non-200 HTTP status is returned as the
        // code itself. On success, the code and message are read from the reply by the given
        // paths.
        SendResult ret = new SendResult();
        URL u;
        try {
            u = new URL(this.url+acUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            ret.resultCode = -100000;
            ret.resultMessage = "无法解析请求的地址（URL新建）";
            return ret;
        }
        //url连接
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) u.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            ret.resultCode = -100001;
            ret.resultMessage = "无法连接至对应的地址（URL连接）";
            return ret;
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.addRequestProperty("charset",CHAR_SET_UTF8);      //设置编码
        conn.addRequestProperty("Content-Type","application/json");
        //指定请求方式
        try {
            // A rejected method name is only printed, and the request goes on with whatever method
            // the connection already has.
            conn.setRequestMethod(type);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        conn.setConnectTimeout(1000 * 20);  //连接超时
        conn.setReadTimeout(1000 * 20); //读取超时
        DataOutputStream out = null;
        try {
            // openConnection does not contact the server; getOutputStream does, so an unreachable
            // host usually surfaces here as -100002 rather than as -100001.
            out = new DataOutputStream(conn.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100002;
            ret.resultMessage = "无法获取请求的输出流";
            return ret;
        }
        try {
            // getBytes() uses the platform default charset, not the UTF-8 named in the header.
            out.write(jsonStr.getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100003;
            ret.resultMessage = "无法向请求输出流写入信息";
            return ret;
        }
        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100004;
            ret.resultMessage = "无法获取响应码";
            return ret;
        }
        // Any status other than 200, including other 2xx codes, is returned as resultCode without
        // reading the body.
        if (responseCode != 200) {
            Log.i("响应结果","响应码 "+responseCode);
            conn.disconnect();
            ret.resultCode = responseCode;
            ret.resultMessage = "请求失败（ResponseCode:"+responseCode+"）";
            return ret;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100005;
            ret.resultMessage = "无法获取请求的输入流";
            return ret;
        }
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int l = 0;
        try {
            // A read error mid-stream is only printed; the bytes that arrived are still parsed
            // below, so a cut-off body reaches the JSON step.
            while ( (l = in.read(b)) != -1) {
                builder.write(b,0,l);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.disconnect();
        // toString() decodes the reply with the platform default charset.
        String responseStr = builder.toString();
        Log.i("响应结果", responseStr);
        JSONObject jo = null;
        try {
            jo = new JSONObject(responseStr);
            // Re-parsing jo's own text yields an equal object; each getter below also copies jo
            // before walking it.
            jo = new JSONObject(jo.toString());
            // A null or empty code path makes getInt return -100006, the same value as a parse
            // failure; a missing key throws JSONException and also ends as -100006.
            ret.resultCode = getInt(jo,getResultCodeString);
            ret.resultMessage = getString(jo,getResultMsgString);
            // getString returns null only for a null or empty message path; a missing key throws
            // instead.
            if(ret.resultMessage == null){
                ret.resultMessage = "无法解析响应结果中的提示信息";
            }
            // resultData is set only when a data path is given; otherwise it keeps SendResult's
            // default.
            if(getResultDataString != null) {
                ret.resultData = getObject(jo, getResultDataString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret.resultCode = -100006;
            ret.resultMessage = "解析响应结果时出错";
            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            ret.resultCode = -100007;
            ret.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
            return ret;
        }
        return ret;
    }

    /**
     * Works like the first sendBaseJsonMessage but adds the given headers after charset and
     * Content-Type. addRequestProperty appends rather than replaces, so a Content-Type key in
     * headers gives the request a second value instead of overriding application/json. A null or
     * empty map sends only the two default headers.
     */
    protected SendResult sendBaseJsonMessage(String jsonStr,String type,String acUrl,HashMap<String,String> headers,String[] getResultCodeString,String[] getResultMsgString, String[] getResultDataString){
        SendResult ret = new SendResult();
        URL u;
        try {
            u = new URL(this.url+acUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            ret.resultCode = -100000;
            ret.resultMessage = "无法解析请求的地址（URL新建）";
            return ret;
        }
        //url连接
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) u.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            ret.resultCode = -100001;
            ret.resultMessage = "无法连接至对应的地址（URL连接）";
            return ret;
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.addRequestProperty("charset",CHAR_SET_UTF8);      //设置编码
        conn.addRequestProperty("Content-Type","application/json");
        if((headers!=null)&&(headers.size()>0)) {
            for (String key : headers.keySet()) {
                conn.addRequestProperty(key,headers.get(key));
            }
        }

        //指定请求方式
        try {
            conn.setRequestMethod(type);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        conn.setConnectTimeout(1000 * 20);  //连接超时
        conn.setReadTimeout(1000 * 20); //读取超时
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(conn.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100002;
            ret.resultMessage = "无法获取请求的输出流";
            return ret;
        }
        try {
            out.write(jsonStr.getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100003;
            ret.resultMessage = "无法向请求输出流写入信息";
            return ret;
        }
        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100004;
            ret.resultMessage = "无法获取响应码";
            return ret;
        }
        if (responseCode != 200) {
            Log.i("响应结果","响应码 "+responseCode);
            conn.disconnect();
            ret.resultCode = responseCode;
            ret.resultMessage = "请求失败（ResponseCode:"+responseCode+"）";
            return ret;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100005;
            ret.resultMessage = "无法获取请求的输入流";
            return ret;
        }
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int l = 0;
        try {
            while ( (l = in.read(b)) != -1) {
                builder.write(b,0,l);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.disconnect();
        String responseStr = builder.toString();
        Log.i("响应结果", responseStr);
        JSONObject jo = null;
        try {
            jo = new JSONObject(responseStr);
            jo = new JSONObject(jo.toString());
            ret.resultCode = getInt(jo,getResultCodeString);
            ret.resultMessage = getString(jo,getResultMsgString);
            if(ret.resultMessage == null){
                ret.resultMessage = "无法解析响应结果中的提示信息";
            }
            if(getResultDataString != null) {
                ret.resultData = getObject(jo, getResultDataString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret.resultCode = -100006;
            ret.resultMessage = "解析响应结果时出错";
            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            ret.resultCode = -100007;
            ret.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
            return ret;
        }
        return ret;
    }

    /**
     *发送请求到指定url,使用form方式提交
     * @param jsonStr 发送的实体
     * @param type 请求方式
     * @param acUrl addres接口的名称
     * @param getResultCodeString 响应码在结果JSON中的路径
     * @param getResultMsgString 提示信息在结果JSON中的路径
     * @param getResultDataString 数据在结果JSON中的路径
     * @return 发送的结果
     */
    protected SendResult sendBaseFormMessage(String jsonStr,String type,String acUrl,String[] getResultCodeString,String[] getResultMsgString, String[] getResultDataString){
        // Differs from sendBaseJsonMessage in three ways. The connection is cast to
        // HttpsURLConnection, so the base url must be https; an http url throws
        // ClassCastException, which the IOException handler does not catch. Content-Type is
        // form-urlencoded and jsonStr is sent unchanged, so it should already be a form body such
        // as a=1&b=2. The reply is decoded as GB2312.
        SendResult ret = new SendResult();
        URL u;
        try {
            u = new URL(this.url+acUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            ret.resultCode = -100000;
            ret.resultMessage = "无法解析请求的地址（URL新建）";
            return ret;
        }
        //url连接
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) u.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            ret.resultCode = -100001;
            ret.resultMessage = "无法连接至对应的地址（URL连接）";
            return ret;
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.addRequestProperty("charset",CHAR_SET_UTF8);      //设置编码
        conn.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
        //指定请求方式
        try {
            conn.setRequestMethod(type);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        conn.setConnectTimeout(1000 * 20);  //连接超时
        conn.setReadTimeout(1000 * 20); //读取超时
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(conn.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100002;
            ret.resultMessage = "无法获取请求的输出流";
            return ret;
        }
        try {
            out.write(jsonStr.getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100003;
            ret.resultMessage = "无法向请求输出流写入信息";
            return ret;
        }
        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100004;
            ret.resultMessage = "无法获取响应码";
            return ret;
        }
        if (responseCode != 200) {
            Log.i("响应结果","响应码 "+responseCode);
            conn.disconnect();
            ret.resultCode = responseCode;
            ret.resultMessage = "请求失败（ResponseCode:"+responseCode+"）";
            return ret;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            ret.resultCode = -100005;
            ret.resultMessage = "无法获取请求的输入流";
            return ret;
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int l = 0;
        try {
            while ( (l = in.read(b)) != -1) {
                bao.write(b,0,l);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.disconnect();
        String responseStr;
        try {
            // Only this method decodes the reply as GB2312; the JSON variants use the platform
            // default charset.
            responseStr = bao.toString("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret.resultCode = -100008;
            ret.resultMessage = "本设备不支持GB2312字符集";
            return ret;
        }
        Log.i("响应结果",responseStr);
        JSONObject jo = null;
        try {
            jo = new JSONObject(responseStr);
            jo = new JSONObject(jo.toString());
            ret.resultCode = getInt(jo,getResultCodeString);
            ret.resultMessage = getString(jo,getResultMsgString);
            if(ret.resultMessage == null){
                ret.resultMessage = "无法解析响应结果中的提示信息";
            }
            if(getResultDataString != null) {
                ret.resultData = getObject(jo, getResultDataString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret.resultCode = -100006;
            ret.resultMessage = "解析响应结果时出错";
            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            ret.resultCode = -100007;
            ret.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
            return ret;
        }
        return ret;
    }

    /**
     * Walks path through nested objects: every key but the last must name a JSON object, and the
     * last is read as an int. Example: path {"data","code"} on {"data":{"code":1}} returns 1. A
     * null or empty path returns -100006; a missing key or a value that cannot be read as an int
     * throws JSONException.
     */
    protected int getInt(JSONObject jo , String[] path) throws JSONException {
        JSONObject jt = new JSONObject(jo.toString());
        if((path == null)||(path.length <= 0)){
            return -100006;
        }
        else{
            if(path.length > 1){
                for (int i = 0; i < path.length - 1; i++) {
                    jt = jt.getJSONObject(path[i]);
                }
            }
            return jt.getInt(path[path.length- 1]);
        }
    }

    /**
     * Same walk as getInt, but the last key is read with getString, and a null or empty path
     * returns null, which the sendBase methods replace with a fixed fallback message.
     */
    protected String getString(JSONObject jo , String[] path) throws JSONException {
        JSONObject jt = new JSONObject(jo.toString());
        if((path == null)||(path.length <= 0)){
            return null;
        }
        else{
            if(path.length > 1){
                for (int i = 0; i < path.length - 1; i++) {
                    jt = jt.getJSONObject(path[i]);
                }
            }
            return jt.getString(path[path.length- 1]);
        }
    }

    /**
     * Same walk, returning the last value untyped, so callers receive whatever type the parser
     * produced for it, such as a JSONObject, JSONArray, number, string or JSONObject.NULL.
     */
    protected Object getObject(JSONObject jo , String[] path) throws JSONException {
        JSONObject jt = new JSONObject(jo.toString());
        if((path == null)||(path.length <= 0)){
            return null;
        }
        else{
            if(path.length > 1){
                for (int i = 0; i < path.length - 1; i++) {
                    jt = jt.getJSONObject(path[i]);
                }
            }
            return jt.get(path[path.length- 1]);
        }
    }

    /**
     * Builds an id from equipment type, equipment code, test time and user name; for a given
     * non-empty testTime the same inputs always give the same id. testTime must look like
     * "yyyy-MM-dd HH:mm:ss" with two-digit fields (TimeUtil's current time is used when null or
     * empty); other shapes change the length or throw at the splits. The three text inputs must
     * not be null. Each is reduced to a byte sum, padded with fixed letters, and cut into pieces
     * interleaved with the time fields.
     */
    protected String getSelfUUID(String equipType,String equipCode,String testTime,String username) {
        String orderA[] = {"e", "a", "c", "b", "d"};
        //四个部分的生成
        String uuid[] = new String[16];
        String time = "";
        if ((testTime == null) || (testTime.isEmpty())) {
            time = TimeUtil.getCurrentTime();
        } else {
            time = testTime;
        }
        String timeSplit[] = time.split(" ");
        String timeDateSplit[] = timeSplit[0].split("-");
        String timeTimeSplit[] = timeSplit[1].split(":");
        long timeloat = 0;
        // The year is replaced by the sum of its UTF-8 bytes: four ASCII digits sum to between 192
        // and 228, so the result is always three digits, which uuid[13] and uuid[15] rely on.
        byte[] timeBytes = timeDateSplit[0].getBytes(StandardCharsets.UTF_8);
        for (byte b : timeBytes) {
            timeloat = timeloat + b;
        }
        timeDateSplit[0] = timeloat + "";
        //A部分
        String partA = "";
        //A前一位
        if (equipType.toUpperCase().contains("WP")) {
            // Checks run in this order, so a type containing both WP and HPI gets 'a'; a type
            // matching none of them gets 'f'.
            partA += "a";
        } else if (equipType.toUpperCase().contains("HPI")) {
            partA += "b";
        } else if (equipType.toUpperCase().contains("KS")) {
            partA += "c";
        } else if (equipType.toUpperCase().contains("CS")) {
            partA += "d";
        } else if (equipType.toUpperCase().contains("MT")) {
            partA += "e";
        }
        else {
            partA += "f";
        }
        //根据设备型号计算出来的数字
        byte[] bytesB = equipType.toUpperCase().getBytes(StandardCharsets.UTF_8);
        // Java bytes are signed, so ASCII characters add positively but non-ASCII bytes subtract,
        // and a negative sum puts '-' into the id. Example: type "AB" sums 65+66 = 131, padded to
        // "131e"; partA gets "13" after its letter and uuid[1] gets "1e".
        long loat = 0;
        for (byte b : bytesB) {
            loat = loat + b;
        }
        String partB = "";
        partB += loat;
        int orderIndex = 0;
        // A sum has at least one character, so at most three letters from orderA are ever needed;
        // characters past the fourth are never used.
        while (partB.length() < 4) {
            partB = String.format("%s%s", partB, orderA[orderIndex++]);
        }
        partA += partB.substring(0,2);

        //C部分
        String partC = "";
        String orderC[] = {"f","c","a","d","b"};
        // partC is the user name's byte sum padded to four characters from orderC; uuid[3] takes
        // its first two and uuid[9] its last two.
        byte[] bytesC = username.getBytes(StandardCharsets.UTF_8);
        long loaC = 0;
        for (byte b : bytesC) {
            loaC = loaC + b;
        }
        partC += loaC;
        orderIndex = 0;
        while (partC.length() < 4) {
            partC = String.format("%s%s", partC, orderC[orderIndex++]);
        }
        //D部分
        String partD = "";
        String orderD[] = {"a","b","c","d","e","f","a","b","c","d","e"};
        byte[] bytesD = equipCode.getBytes(StandardCharsets.UTF_8);
        long loaD = 0;
        // Weighted sum: the first byte counts length times and the last once, so codes with the
        // same characters in another order give different values. Example: "AB" gives 65*2 + 66*1
        // = 196, padded to "196abcdefa".
        for (int i =0 ;i < bytesD.length;i++) {
            loaD = loaD + bytesD[i]*(bytesD.length - i);
        }
        partD += loaD;
        orderIndex = 0;
        // orderD holds eleven letters, enough because loaD's text has at least one character and
        // needs at most nine more.
        while (partD.length() < 10) {
            partD = String.format("%s%s", partD, orderD[orderIndex++]);
        }
        // Fixed interleave: seconds, partB tail, hours, partC head, partD[6..8), month, partD
        // head, minutes, partD[8..10), partC tail, day, partD[4..6), partD[2..4), year-sum digits
        // one and two, partA (three characters), year-sum digit three. With two-digit time fields
        // this totals 32 characters.
        uuid[0] = timeTimeSplit[2];
        uuid[1] = partB.substring(2,4);
        uuid[2] = timeTimeSplit[0];
        uuid[3] = partC.substring(0,2);
        uuid[4] = partD.substring(6,8);
        uuid[5] = timeDateSplit[1];
        uuid[6] = partD.substring(0,2);
        uuid[7] = timeTimeSplit[1];
        uuid[8] = partD.substring(8,10);
        uuid[9] = partC.substring(2,4);
        uuid[10] = timeDateSplit[2];
        uuid[11] = partD.substring(4,6);
        uuid[12] = partD.substring(2,4);
        uuid[13] = timeDateSplit[0].substring(0,2);
        uuid[14] = partA;
        uuid[15] = timeDateSplit[0].substring(2,3);
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < uuid.length;i++){
            sb.append(uuid[i]);
        }
        return sb.toString();

    }

    /**
     * Lays out getSelfUUID's 32 characters as 8-4-4-4-12. Hyphens go in from the highest position
     * down (20, 16, 12, 8) so each insertion leaves the earlier cut points unshifted; a result
     * shorter than 20 characters throws StringIndexOutOfBoundsException.
     */
    protected String getSelfUUIDHg(String equipType,String equipCode,String testTime,String username) {
        String strUUIDHg = getSelfUUID(equipType, equipCode, testTime, username);
        strUUIDHg = strUUIDHg.substring(0,20) + "-" + strUUIDHg.substring(20);
        strUUIDHg = strUUIDHg.substring(0,16) + "-" + strUUIDHg.substring(16);
        strUUIDHg = strUUIDHg.substring(0,12) + "-" + strUUIDHg.substring(12);
        strUUIDHg = strUUIDHg.substring(0,8) + "-" + strUUIDHg.substring(8);
        return strUUIDHg.toString();
    }

}
