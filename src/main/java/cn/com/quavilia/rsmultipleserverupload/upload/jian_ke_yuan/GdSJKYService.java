/*
 * Sends a DcDataModel to the server's SOAP endpoint and turns the reply into a listener result.
 * SendMessage wraps the model as one property named dcDataModel under the given method name, posts
 * it over HTTP to server.ServerIP, and maps transport errors, SOAP faults and the numeric return
 * value onto onEnd codes. Subclasses such as GdData build the model and call SendMessage from
 * uploadFile, so server must be set first.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.jian_ke_yuan;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GdSJKYService extends UploadService {
    public final String METHOD_NAME = "uploadAttach"; //上传文件接口
    public static final String CREATERNAME = "northwind";
    public DcDataModel dcDataModel;

    public GdSJKYService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    public void SendMessage(String methodName, DcDataModel dcDataModel) {
        final String ServiceUrl = server.ServerIP;
        SoapObject request = new SoapObject("http://ws.whrsm.com", methodName);
        PropertyInfo proInfo = new PropertyInfo();
        proInfo.setName("dcDataModel");
        proInfo.setValue(dcDataModel);
        proInfo.setType(dcDataModel.getClass());
        request.addProperty(proInfo);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                110);
        // HTTP timeout of 12000 ms.
        HttpTransportSE ht = new HttpTransportSE(ServiceUrl, 12000);
        envelope.dotNet = false;
        envelope.bodyOut = ht;
        envelope.setOutputSoapObject(request);

        // Registration lets the envelope write the float GPS fields.
        MarshalFloat marshalFloat = new MarshalFloat();
        marshalFloat.register(envelope);

        envelope.addMapping("http://ws.whrsm.com", methodName,
                dcDataModel.getClass());
        try {
            ht.call("", envelope);
        } catch (Exception e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -11, "服务器未响应");
            return;
        }
        if (envelope.bodyIn instanceof SoapFault) {
            rsListener.onEnd(serverInfo, fileInfo, -12, ((SoapFault) envelope.bodyIn).faultstring);
        } else if (envelope.bodyIn != null) {
            SoapObject rs = (SoapObject) envelope.bodyIn;
            // The server's int status becomes a listener code: 0 stays 0, 1 becomes -13, -1
            // becomes -14, -10 becomes -15, anything else -16. When bodyIn is null, nothing is
            // reported.
            int state_code= Integer.parseInt(rs.getProperty("return").toString());
            switch (state_code){
                case 0:
                    rsListener.onEnd(serverInfo, fileInfo, 0, "上传成功");
                    break;
                case 1:
                    rsListener.onEnd(serverInfo, fileInfo, -13, "重复上传");
                    break;
                case -1:
                    rsListener.onEnd(serverInfo, fileInfo, -14, "流水号、桩号、设备号为空");
                    break;
                case -10:
                    rsListener.onEnd(serverInfo, fileInfo, -15, "账号或密码错误");
                    break;
                default:
                    rsListener.onEnd(serverInfo, fileInfo, -16, "未知错误");
                    break;
            }
        }
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
    }

}
