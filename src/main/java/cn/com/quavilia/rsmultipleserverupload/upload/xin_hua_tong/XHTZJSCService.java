/*
 * Provides login and JSON message sending over SOAP 1.1 for this upload target. login calls the
 * sign-in method and keeps the name=value part of each Set-Cookie header. sendJsonMessage then
 * sends those cookies with every request. A successful reply's BasicInfoId is stored per machine
 * id, and SendMessage attaches it to later requests, so callers must log in first and send basic
 * info before dependent data. Each outcome is reported through rsListener.onEnd as well as
 * returned as an int code.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xin_hua_tong;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.JsonMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class XHTZJSCService extends UploadService {

    public final String TAG = "XHTZJSCService";

    /**
     * Indexes into subclass arrays that are kept per message kind.
     */
    public static final int WAVE_START_MESSAGE = 0;   //超声波基本数据
    public static final int WAVE_CRITICAL_MESSAGE = 1;   //超声波可疑剖面数据

    /**
     * The same value is sent as both the user id and the password.
     */
    protected final String USER_INFO = "YOUR_USER_INFO";
    /**
     * Filled only by successful logins and sent with every sendJsonMessage call; nothing in this
     * class clears it.
     */
    private List<HeaderProperty> cookies = new ArrayList<HeaderProperty>();
    /**
     * Maps a machine id to the last numeric BasicInfoId the server returned for it.
     */
    public HashMap<String, String> mIdHashMap;
    public String machineId = null;
    protected final String XHT_LOGIN_METHODNAME = "GetSysLogin";



    public XHTZJSCService() {
    }

    public XHTZJSCService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
        mIdHashMap = new HashMap<String, String>();
        machineId = fileInfo.getMachineId();

        // The file's own machine id is used only when the supplied one is null, empty or "PIT",
        // and only if the base class already holds a parsed document of the matching type.
        if (machineId == null || machineId.isEmpty() || machineId.equals("PIT")) {      //假如传入的machineId不是从元素集合中获取的，则直接从文件中获取
            int fileType = fileInfo.getFileType();
            if (fileType == FileInfo.FILE_TYPE_SB) {
                if (sbeDoc != null && sbeDoc.machineId != null) {
                    machineId = sbeDoc.machineId;
                }
            } else if (fileType == FileInfo.FILE_TYPE_MT) {
                if (mtData != null && mtData.machineId != null) {
                    machineId = mtData.machineId;
                }
            } else {
                if (sssDoc != null && sssDoc.machineId != null) {
                    machineId = sssDoc.machineId;
                }
            }
        }
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
    }

    /* method:要调用的方法，在新华通的Web服务中
    * json:上传数据的json包
    * basicinfoid:基本信息ID，可为空
    *
    * */
    public int sendJsonMessage(String method, String json, String basicinfoid) {

        // Returns -1007 when no server is set; transport errors and SOAP faults return -1, and a
        // server error returns its MsgNum.
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -1007, "无法找到对应的服务器元素");
            return -1007;
        }

        String URL = server.ServerIP;
        String SOAPACTION = "http://tempuri.org/" + method;
        SoapObject soapObject = new SoapObject("http://tempuri.org/", method); // 创建SoapObject对象
        soapObject.addProperty("pUserId", USER_INFO); //添加属性pUserId
        soapObject.addProperty("pPwd", USER_INFO);   //增加属性pPwd
        soapObject.addProperty("MachineId", machineId);
        if (basicinfoid != null)
            soapObject.addProperty("BasicInfoId", basicinfoid);  //不为空时
        soapObject.addProperty("Json", json);

        // 生成调用Web服务方法的SOAP请求信息,并指定SOAP的版本
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = soapObject;
        // Tells ksoap2 to serialize the request in the style .NET services expect.
        envelope.dotNet = true;
        // Twelve-second timeout for each call.
        HttpTransportSE httpTransportSE = new HttpTransportSE(URL, 12000);
        int msgnum = -1;
        try {
            httpTransportSE.call(SOAPACTION, envelope, cookies);// 调用Web服务
        } catch (Exception e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -1001, "服务器无响应");
            return -1;
        }
        if (envelope.bodyIn instanceof SoapFault) {
            rsListener.onEnd(serverInfo, fileInfo, -1002, "响应时返回错误类型");
            return -1;                //响应数据错误类型
        }
        if (envelope.bodyIn != null) {
            // The first response property is a JSON text holding MsgNum, MsgContent and, on
            // success, BasicInfoId.
            String jsonstr = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
            JSONTokener jsonTokener = new JSONTokener(jsonstr);
            try {
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

                msgnum = Integer.parseInt(jsonObject.getString("MsgNum"));
                String msgContent = jsonObject.getString("MsgContent");
                if (msgnum == 0) {
                    String tempid = jsonObject.getString("BasicInfoId");       //待保存的声波ID
                    //如果提供了machineid,则将其对应的tempid保存
                    if (machineId != null) {
                        try {
                            Integer.parseInt(tempid);
                            mIdHashMap.put(machineId, tempid);
                        } catch (NumberFormatException e) {
                        }
                    }

                    rsListener.onEnd(serverInfo, fileInfo, 0, "成功");
                    return 0;
                } else {
                    /*失败*/
                    rsListener.onEnd(serverInfo, fileInfo, msgnum, msgContent);
                    return msgnum;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Stays -1 when the body is null; after a JSONException it holds whatever MsgNum was
        // parsed before the exception.
        return msgnum;
    }


    /**
     * Returns 0 only when the server answers true; each failure returns -1, and only transport
     * errors and faults also call onEnd.
     */
    public int login() {

        String URL = server.ServerIP;
        String SOAPACTION = "http://tempuri.org/" + XHT_LOGIN_METHODNAME;
        SoapObject soapObject = new SoapObject("http://tempuri.org/", XHT_LOGIN_METHODNAME); // 创建SoapObject对象
        soapObject.addProperty("pUserID", USER_INFO); //添加属性pUserId
        soapObject.addProperty("pPwd", USER_INFO);   //增加属性pPwd

        // 生成调用Web服务方法的SOAP请求信息,并指定SOAP的版本
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = soapObject;
        envelope.dotNet = true;
        HttpTransportSE httpTransportSE = new HttpTransportSE(URL, 12000);
        List responseHeader = null;
        try {
            // No cookies are sent here; the response headers are returned so the session cookie
            // can be read from them.
            responseHeader = httpTransportSE.call(SOAPACTION, envelope, null);// 调用Web服务
        } catch (Exception e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -1003, "服务器无响应");
            return -1;
        }
        if (envelope.bodyIn instanceof SoapFault) {
            rsListener.onEnd(serverInfo, fileInfo, -1004, "响应时返回错误类型");
            return -1;                //响应数据错误类型
        }
        if (envelope.bodyIn != null) {
            String isOKstr = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
            // Lowercasing lets a .NET-style "True" parse as true; any other text parses as false.
            boolean isOK = Boolean.parseBoolean(isOKstr.toLowerCase());

            //提取cookie注册.
            if (isOK) {
                for (int i = 0; i < responseHeader.size(); i++) {
                    // Appending "" turns a null key into the text null, so equalsIgnoreCase cannot
                    // throw.
                    String key = ((HeaderProperty) responseHeader.get(i)).getKey() + "";   //可能获得空的Key
                    if (key.equalsIgnoreCase("Set-Cookie")) {
                        String valueStr = ((HeaderProperty) responseHeader.get(i)).getValue(); /*形如 ASP.NET_SessionId=...; path=/; HttpOnly*/
                        // Keeps only the name=value part and drops attributes such as path and
                        // HttpOnly.
                        String cook = valueStr.split(";")[0];
                        cookies.add(new HeaderProperty("Cookie", cook));//增加Cookie.
                    }
                }
            }

            return isOK ? 0 : -1;
        }
        return -1; //默认
    }


    /* 发送登陆服务 */
    public int SendLogin() {

        int res = -24;
        // Up to five login attempts; the result of the last one is returned when all fail.
        for (int i = 5; i > 0; i--) {
            res = login();
            if (res == 0)      //登陆成功
                return 0;
        }
        return res;
    }


    public int SendMessage(JsonMessage jsonMessage) {

        String tempId = null;
        // No id is found before basic info succeeds, so the first message goes out without
        // BasicInfoId and later ones carry the stored id.
        if (mIdHashMap.containsKey(machineId))
            tempId = mIdHashMap.get(machineId);
        return sendJsonMessage(jsonMessage.methodName, jsonMessage.json, tempId);
    }

}
