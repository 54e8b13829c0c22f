/*
 * Sends one message to a SOAP web service and returns the integer that the service replies with,
 * or a negative local code when something fails before a usable reply arrives. Two static maps,
 * keyed by region name or web service name, hold the etp and customer ids. addApiTicket fills them
 * and the lookup methods read them, giving "Unknown" when there is no entry. Each instance makes
 * one random id without dashes that subclasses can put into every record they build.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.api;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GdShService extends UploadService {
	/**
	 * Static, so every instance sees the entries added through addApiTicket.
	 */
	protected static Map<String, String> etpIdMap = new HashMap<String, String>();
	protected static Map<String, String> customIdMap = new HashMap<String, String>();

	protected final String GYB = "ZXGYB_GROU";
	protected final String DYB = "ZXDYB_GROU";
	protected final String CSB = "ZXCSB_GROU";
	protected final String UTF8 = "UTF-8";

	protected final String SUPERVISE_PROJECT_DATA = "4";
	protected final String AUTO_GATHER_DATA = "2"; // 自动采集数据

	/**
	 * 32 hex characters once the dashes are removed; it is fixed for the instance's lifetime.
	 */
	protected String UUID_VALUE = null;

	/**
	 * 构造函数
	 * 
	 * @param listener
	 * @param fileInfo
	 * @param serverInfo
	 */
	public GdShService(RsListener listener, FileInfo fileInfo,
			ServerInfo serverInfo) {
		super(listener, fileInfo, serverInfo);
		this.UUID_VALUE = UUID.randomUUID().toString();
		this.UUID_VALUE = this.UUID_VALUE.replace("-", "");
	}

	/**
	 * Both maps are updated under the same name, replacing any existing entry for that name.
	 */
	public static void addApiTicket(String regionName, String etpId,
			String customId) {
		etpIdMap.remove(regionName);
		etpIdMap.put(regionName, etpId);
		customIdMap.remove(regionName);
		customIdMap.put(regionName, customId);
	}

	/**
	 * A non-empty web service name that has an entry wins over the region name. For example, with
	 * the map {A→1}, region "A" and web service "B", the lookup for B misses and the method
	 * returns 1.
	 */
	protected String getEtpIdByRegionNameOrWebServiceName(String regionName,
			String webServiceName) {
		if (webServiceName.equals("") == false) {
			if (etpIdMap.containsKey(webServiceName)) {
				return etpIdMap.get(webServiceName);
			}
		}
		if (etpIdMap.containsKey(regionName)) {
			return etpIdMap.get(regionName);
		}
		return "Unknown";
	}

	/**
	 * Uses the same precedence as the etp id lookup, but reads customIdMap.
	 */
	protected String getCustomIdByRegionNameOrWebServiceName(String regionName,
			String webServiceName) {
		if (webServiceName.equals("") == false) {
			if (customIdMap.containsKey(webServiceName)) {
				return customIdMap.get(webServiceName);
			}
		}
		if (customIdMap.containsKey(regionName)) {
			return customIdMap.get(regionName);
		}
		return "Unknown";
	}

	@Override
	public void uploadFile() {
		super.uploadFile();
	}

	/**
	 * The local codes are -300 when there is no server or IP, -301 when there is no serverInfo,
	 * -303 when the call throws, and -304 on a SOAP fault or an empty body. Otherwise the method
	 * returns the reply's first property as an int, and callers take 0 as success.
	 */
	public int sendMessage(ShJsonMessage shJsonMessage) {
		if (null == server || null == server.ServerIP)
			return -300;

		if (null == serverInfo) {
			return -301;
		}
		String soap_url = server.ServerIP;
		SoapObject soapObject = new SoapObject(
				"http://jcejgdataservice.platform.hhh.com/",
				shJsonMessage.methodName);
		soapObject.addProperty("xm_num", shJsonMessage.xm_num);
		soapObject.addProperty("sy_num", shJsonMessage.sy_num);
		soapObject.addProperty("etp_id", shJsonMessage.etp_id);
		soapObject.addProperty("data_type", shJsonMessage.data_type);
		soapObject.addProperty("dataInfo", shJsonMessage.dataInfo);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;
		envelope.dotNet = false;
		// The second argument is the connection timeout in milliseconds.
		HttpTransportSE transport = new HttpTransportSE(soap_url, 12000);
		try {
			transport.call("", envelope);
		} catch (Exception e) {
			e.printStackTrace();
			return -303;// 服务器异常
		}
		if (envelope.bodyIn instanceof SoapFault) {
			return -304; // 上传传入的参数异常
		} else if (envelope.bodyIn != null) {
			SoapObject soapObject2 = (SoapObject) envelope.bodyIn;
			Object object = soapObject2.getProperty(0);
			// A reply whose first property is not numeric makes parseInt throw
			// NumberFormatException to the caller.
			return Integer.parseInt(object.toString());
		}
		return -304; // 上传传入的参数异常
	}

	/**
	 * Upper-case alias; ShDc's send loops call this name.
	 */
	protected int SendMessage(ShJsonMessage shJsonMessage) {
		return sendMessage(shJsonMessage);
	}
}
