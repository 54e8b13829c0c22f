/*
 * Sends data to a SOAP web service and checks login through a second SOAP call. sendHttpMessage
 * puts the account, password, machine id and a JSON string into a request, posts it with a
 * 12-second timeout, and reads the first response property as JSON holding msgNum and msgContent.
 * A successful basic-info call stores basicInfoId in responseBasicInfoId, which later channel
 * calls send as BasicInfoId, so the basic-info call has to succeed first. code and serverMessage
 * keep the last reply, so getMessageByCode can fall back to the server's text.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_ruan;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ZrGzService extends UploadService{

    /**
     * Last msgNum parsed from a reply; sendHttpMessage returns it, and it keeps its old value when
     * a call fails before parsing.
     */
    protected int code = 0;
    protected String serverMessage = null;
    protected final String NAME_SPACE = "http://tempuri.org/";

    protected final String MN_SB_BASE = "addShengBoBasicInfo";
    protected final String MN_SB_SECTION = "addShengBoChannelData";
    protected final String MN_DC_BASE = "addDongCeBasicInfo";
    protected final String MN_DC_CHANNEL = "addDongCeChannelData";

    /**
     * Set only by a basic-info call whose code is 0; a failed basic-info call leaves the previous
     * id in place.
     */
    protected String responseBasicInfoId;

    /**
     * Accepts only true; passing false throws, so uploads must use the three-argument constructor.
     */
    public ZrGzService(boolean isForLogin){
        if (!isForLogin){
            throw new RuntimeException("请使用另一个构造函数，本构造函数专为登录使用");
        }
    }

    public ZrGzService(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
    }

    /**
     * Local checks and failures map to negative codes: -311 for a null user name or IP, -300 for
     * an empty IP, -301 for a transport exception, -302 for an empty or fault body, and -303 for a
     * body that is not JSON. Otherwise it returns the server's msgNum.
     */
    public int sendHttpMessage(String methodName, String json, boolean sendBasicInfo){
        if (serverInfo.getUserName() == null) return -311;
        if (server.ServerIP == null) return -311;
        // The null check comes first, so a null IP gives -311 while "" gives -300.
        if (server.ServerIP.length() <= 0) return -300;

        String url = server.ServerIP;

        // 创建SoapObject对象，指定命名空间和方法名
        SoapObject soapObject = new SoapObject(NAME_SPACE, methodName);
        soapObject.addProperty("pUserId", server.UserName);
        soapObject.addProperty("pPwd", server.Password);
        soapObject.addProperty("MachineId", serverInfo.getMachinedId());
        soapObject.addProperty("Json", json);
        // Channel calls attach the id from the last successful basic-info call; it is null if none
        // has succeeded yet.
        if (!sendBasicInfo) soapObject.addProperty("BasicInfoId", responseBasicInfoId);
        // 生成调用WebService方法的soap格式的请求信息，并指定相应的WebService版本
        SoapSerializationEnvelope evp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        evp.bodyOut = soapObject;
        // Uses the .NET-style serialization of ksoap2 for this service, while login turns it off.
        evp.dotNet = true;
        // 创建HttpTransportSE对象，传递WebService服务器地址
        HttpTransportSE httpTransportSE = new HttpTransportSE(url,12000);

        try {
            httpTransportSE.call("", evp);
        } catch (Exception e) {
            e.printStackTrace();
            return -301;
        }
        if (evp.bodyIn == null || evp.bodyIn instanceof SoapFault){
            return -302;
        }
        SoapObject objResult = null;
        if (evp.bodyIn != null){
            objResult  = (SoapObject) evp.bodyIn;
            try {
                JSONObject jsonResult = new JSONObject(objResult.getProperty(0).toString());
                code = jsonResult.getInt("msgNum");
                serverMessage = jsonResult.getString("msgContent");
                // On a non-JSON reply the raw text goes to serverMessage, so
                // getMessageByCode(-303) finds no case and returns that text.
                if (sendBasicInfo && code == 0){
                    responseBasicInfoId = jsonResult.getString("basicInfoId");
                }
            } catch (JSONException e) {
                serverMessage = objResult.getProperty(0).toString();
                e.printStackTrace();
                return -303;
            }
        }
        return code;
    }

    /**
     * Returns the string "true" on success and a readable error text otherwise; the method name
     * and an extra property come from JsonMessage.CreateLoginMsg.
     */
    public String login(String name, String pwd){
        JsonMessage jsonMessage = JsonMessage.CreateLoginMsg();
        if (name == null || name.length() == 0) return "账号为空";

        String url = server.ServerIP;

        // 创建SoapObject对象，指定命名空间和方法名
        SoapObject soapObject = new SoapObject("http://ws.service.example", jsonMessage.methodName);
        soapObject.addProperty("account", name);
        soapObject.addProperty("pwd", pwd);
        soapObject.addProperty(jsonMessage.jsonKey, jsonMessage.json);
        // 生成调用WebService方法的soap格式的请求信息，并指定相应的WebService版本
        SoapSerializationEnvelope evp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        evp.bodyOut = soapObject;
        evp.dotNet = false;
        // 创建HttpTransportSE对象，传递WebService服务器地址
        HttpTransportSE httpTransportSE = new HttpTransportSE(url,12000);

        try {
            httpTransportSE.call("", evp);
        } catch (Exception e) {
            e.printStackTrace();
            return "服务器无响应";
        }
        // Starts at -302, so a null body falls through to the no-response text.
        int result = -302;
        if (evp.bodyIn instanceof SoapFault){
            return "请求错误";
        }
        SoapObject objResult = null;
        if (evp.bodyIn != null){
            objResult  = (SoapObject) evp.bodyIn;
            result = Integer.parseInt(objResult.getProperty(0).toString());
        }

        // Any value above -10 except -3 counts as success, for example 0, 7 or -9. -3 means a
        // wrong password and -10 a wrong user name. Anything below -10 means no response.
        if (result > -10 && result != -3) return "true";
        if (result == -3) return "密码不对";
        if (result == -10) return "用户名不对";
        return "服务器无响应";
    }

    /**
     * Same call as sendHttpMessage, with the first two arguments swapped.
     */
    public int SendMessage(String json, String methodName, boolean sendBasicInfo) {
        return sendHttpMessage(methodName, json, sendBasicInfo);
    }

    /**
     * Covers the server codes and the local codes above. Other codes, such as -303 or a positive
     * msgNum, return the stored serverMessage if there is one.
     */
    protected String getMessageByCode(int code) {
        switch (code){
            case 0: return "成功";
            case -1: return "用户未登录，请重新登录";
            case -2: return "必传内容没有传";
            case -3: return "Json内容的类型不对";
            case -300: return "服务器IP地址为空";
            case -301: return "请求时异常（.call）";
            case -302: return "服务器返回错误";
            case -311: return "用户名为空或服务器IP地址为空";
        }
        if (serverMessage != null){
            return serverMessage;
        }
        return "其他错误";
    }

    /**
     * Returns the same path whatever methodName is.
     */
    private String getWsdlPath(String methodName){
        String wsdlPath = "QdmNDZKZJSCServiceController?wsdl";
        return  wsdlPath;

    }
}
