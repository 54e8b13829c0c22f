/*
 * Shared base for these SOAP uploaders: it holds customerId and a per-instance basicInfoId, which
 * base and detail messages share. sendMessage wraps one ShRsMessage in a SOAP 1.1 request, posts
 * it to server.ServerIP with an 8000 ms timeout and maps the outcome to an int. The codes are -300
 * for no server address, -301 for no serverInfo, -303 for a transport exception, -304 for a SOAP
 * fault or an empty body, and otherwise the number the server returns. Subclasses call it through
 * SendMessage.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ShRsService extends UploadService {
	
	public ShRsService( RsListener listener,FileInfo file,ServerInfo servInfo ) {
		super(listener, file, servInfo);
		UUID_VALUE = UUID.randomUUID().toString().replace("-", "");
	}
	
	public static String customerId = "YOUR_CUSTOMER_ID";
	protected String UUID_VALUE = null;
	/**
	 * Generated once per instance, so every message of one upload carries the same basic-info id.
	 */
	protected String basicInfoId = UUID.randomUUID().toString().replace("-", "");

	@Override
	public void uploadFile() {
		super.uploadFile();
	}


	public int sendMessage(ShRsMessage jsonMsg) {
		int ret = -304;
		if (server == null || server.ServerIP == null)
			return -300;
		if (serverInfo == null)
			return -301;
		String SOAP_ACTION = "";
		String url = server.ServerIP;
		
		// The method name becomes the SOAP operation, and the JSON text is its only property,
		// named json.
		SoapObject soapObject = new SoapObject("http://webservice.scene.example/", jsonMsg.methodName);
		soapObject.addProperty("json", jsonMsg.json);
		// 实例化SoapSerializationEnvelope，传入的WebService协议版本
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// 设置是否是.Net开发的WebService
		envelope.bodyOut = soapObject;
		envelope.dotNet = false;
		HttpTransportSE httpTrans = new HttpTransportSE(url,8000);

		try {
			// 调用http请求WebService
			httpTrans.call(SOAP_ACTION, envelope);
		} catch (Exception e) {
			e.printStackTrace();
			return -303;
		}
		if (envelope.bodyIn instanceof SoapFault) {// soap协议错误
			return -304;
		}
		
		if (envelope.bodyIn != null) // 找到服务端的方法
		{
			SoapObject ss = (SoapObject) envelope.bodyIn;
			// The first property of the response body is parsed as the status code; callers treat
			// 0 as success.
			ret = Integer.parseInt(ss.getProperty(0).toString());
		}
		return ret;
	}


	protected int SendMessage(ShRsMessage json) {
		return sendMessage(json);
	}


}
