/*
 * Uploads one parsed test file as a base record followed by one record per channel, each record
 * wrapped as XML text inside a SOAP message. uploadFile parses the inherited data into sssDoc and
 * builds every message up front. It then calls SendMessages for at most two passes. Each message
 * gets up to five attempts, and the per-part success flags let a second pass skip parts that
 * already went through. Progress is reported after each part succeeds. The final code is mapped to
 * a text and passed to rsListener.onEnd.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.api;

import android.util.Log;
import android.util.Xml;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ShDc extends GdShService {
	/**
	 * Built once by initMessages, so every retry resends the same XML, including its ids and
	 * creation times.
	 */
	private ShJsonMessage baseJsonMessage = null;
	private ShJsonMessage[] channelJsonMessages = null;
	/**
	 * Success flags that persist between passes; channelUploads[i] matches channelJsonMessages[i].
	 */
	private boolean baseUpload = false;
	private boolean[] channelUploads = null;
	/**
	 * Set on success; it only stops the pass loop in uploadFile.
	 */
	private boolean bExitThread = false;

	public ShDc(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
		super(listener, fileInfo, serverInfo);
	}

	@Override
	public void uploadFile() {
		super.uploadFile();
		String errMsg = "初始化DcData时异常";
		try {
			// A parse failure ends the upload with -305 before any message is sent.
			sssDoc = new SssDoc(data, fileInfo.getFileName());
		} catch (Exception e) {
			e.printStackTrace();
			rsListener.onEnd(serverInfo, fileInfo, -305, errMsg);
			return;
		}
		initMessages();
		if (baseJsonMessage == null || channelJsonMessages == null) {
			rsListener.onEnd(serverInfo, fileInfo, -306, "生成xml字符串时异常");
			return;
		}
		int rTmp = 0;
		// One step for the base record plus one per channel. With 3 channels this gives 4 steps,
		// each worth 25%.
		progressTotalLength = channelJsonMessages.length + 1;
		baseUpload = false;
		// Same length as channelJsonMessages, because both come from sssDoc.channelsNum.
		channelUploads = new boolean[sssDoc.channelsNum];
		// up to two passes; each pass resumes with the parts not yet uploaded
		for (int i = 2; (bExitThread == false) && (i > 0); i--) {
			rTmp = SendMessages();
			if (rTmp == 0) {
				bExitThread = true;
				break;
			}
		}
		if (rsListener != null) {
			// Codes 1 to 6 are replies from the service. The negative codes come from sendMessage
			// or from this class. Any other value, such as -3, maps to the unknown-error text.
			switch (rTmp) {
			case 0: {
				errMsg = "上传成功";
			}
				break;
			case 1: {
				errMsg = "不成功";
			}
				break;
			case 2: {
				errMsg = "机构未备案";
			}
				break;
			case 3: {
				errMsg = "工程质量监督编码未上传";
			}
				break;
			case 4: {
				errMsg = "检验类别不正确";
			}
				break;
			case 5: {
				errMsg = "结论未上传";
			}
				break;
			case 6: {
				errMsg = "监管项目代号不在附录《监管项目代号列表》范围中";
			}
				break;
			case -300: {
				errMsg = "无法找到服务器元素或服务器IP地址为空";
			}
				break;
			case -301: {
				errMsg = "服务器信息对象为空";
			}
				break;
			case -302: {
				errMsg = "服务器信息有误";
			}
				break;
			case -303: {
				errMsg = "服务器异常";
			}
				break;
			case -304: {
				errMsg = "上传传入的参数异常";
			}
				break;
			case -305: {
				errMsg = "初始化DcData时异常";
			}
				break;
			default: {
				errMsg = "其他未知错误";
			}
			}
			// rTmp holds the result of the last pass run.
			rsListener.onEnd(serverInfo, fileInfo, rTmp, errMsg);
		}
	}

	/**
	 * Stops at the first part that still fails and returns that part's code, so later parts wait
	 * for the next pass. For example, with two channels where channel 1 fails in pass one, pass
	 * two sends only channel 1.
	 */
	public int SendMessages() {
		int rTmp = 0;
		if (baseUpload == false) {
			rTmp = SendBaseMsg();
			if (rTmp != 0)
				return rTmp;
			else
				baseUpload = true;
		// This step runs only on the pass that sends the base record; Math.min keeps
		// the reported value at most 100.
		progressCurrentLength += 1;
		if (progressTotalLength == 0) {
			rsListener.onProgress(0);
		} else {
			// Multiplying before dividing keeps the integer percentage. For current 1 of total 4,
			// 100 / 4 = 25.
			int progressOL = progressCurrentLength * 100;
			rsListener.onProgress(Math
					.min(progressOL / progressTotalLength, 100));
		}
		}
		// Channels go in index order.
		for (int i = 0; i < channelJsonMessages.length; i++) {
			if (channelUploads[i] == false) {
				rTmp = SendChannelMsg(i);
				if (rTmp != 0)
					return rTmp;
				else {
					channelUploads[i] = true;
					progressCurrentLength += 1;
					if (progressTotalLength == 0) {
						rsListener.onProgress(0);
					} else {
						int progressOL = progressCurrentLength * 100;
						rsListener.onProgress(Math.min(progressOL
								/ progressTotalLength, 100));
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Makes up to five attempts and returns 0 on the first success, otherwise the last code. It
	 * returns -3 when no base message exists.
	 */
	public int SendBaseMsg() {
		ShJsonMessage tmp = (baseJsonMessage == null) ? null
				: baseJsonMessage;
		if (tmp == null) {
			return -3;
		}
		int rTmp = 0;
		for (int i = 5; i > 0; i--) {
			rTmp = SendMessage(tmp);
			if (rTmp == 0)
				return 0;
		}
		return rTmp;
	}

	/**
	 * Uses the same retry rule as SendBaseMsg. The index must be within channelJsonMessages.
	 */
	public int SendChannelMsg(int index) {
		ShJsonMessage tmp = (channelJsonMessages[index] == null) ? null
				: channelJsonMessages[index];
		if (tmp == null) {
			return -3;
		}
		int rTmp = 0;
		for (int i = 5; i > 0; i--) {
			rTmp = SendMessage(tmp);
			if (rTmp == 0)
				return 0;
		}
		return rTmp;
	}

	/**
	 * Both builders read sssDoc, so sssDoc must be set first.
	 */
	private void initMessages() {
		baseJsonMessage = createBaseInfoMessage();
		channelJsonMessages = createChannelInfoMessage();
		Log.i("das", baseJsonMessage.toString());
	}

	/**
	 * A zero isHighStrainTest selects DYB and any other value selects GYB. The base record is sent
	 * with data type "4".
	 */
	private ShJsonMessage createBaseInfoMessage() {
		ShJsonMessage result = new ShJsonMessage();
		result.methodName = "sendData";
		result.etp_id = getEtpIdByRegionNameOrWebServiceName(
				serverInfo.getRegionName(), server.WebServiceName);
		result.xm_num = sssDoc.isHighStrainTest == 0 ? DYB
				: GYB;
		result.sy_num = sssDoc.serialNo;// 试验序号
		result.data_type = SUPERVISE_PROJECT_DATA;
		result.dataInfo = getDcBaseXmlString(result.xm_num, result.sy_num);
		return result;
	}

	/**
	 * One message per channel. Each carries the same etp_id, xm_num and sy_num as the base record,
	 * with data type "2".
	 */
	private ShJsonMessage[] createChannelInfoMessage() {
		ShJsonMessage[] results = new ShJsonMessage[sssDoc.channelsNum];
		for (int i = 0; i < sssDoc.channelsNum; i++) {
			ShJsonMessage result = new ShJsonMessage();
			result.methodName = "sendData";
			result.etp_id = getEtpIdByRegionNameOrWebServiceName(
					serverInfo.getRegionName(), server.WebServiceName);
			result.xm_num = sssDoc.isHighStrainTest == 0 ? DYB
					: GYB;
			result.sy_num = sssDoc.serialNo;
			result.data_type = AUTO_GATHER_DATA;
			result.dataInfo = getDcChannelXmlString(result.xm_num,
					result.sy_num, i);
			results[i] = result;
		}
		return results;
	}

	/**
	 * Builds a datainfo/record document with the channel's settings and samples. It returns null
	 * on IOException.
	 */
	private String getDcChannelXmlString(String xm_num, String sy_num,
			int channelIndex) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			serializer.setOutput(out, UTF8);
			// The standalone flag adds the attribute that normalizeDeclaration later strips.
			serializer.startDocument(null, true);
			serializer.startTag(null, "datainfo");
			serializer.startTag(null, "record");
			{
				serializer.startTag(null, "customer_id");
				serializer.text(getCustomIdByRegionNameOrWebServiceName(
						serverInfo.getRegionName(), server.WebServiceName));
				serializer.endTag(null, "customer_id");
				serializer.startTag(null, "xm_num");
				serializer.text(xm_num);
				serializer.endTag(null, "xm_num");
				serializer.startTag(null, "sy_num");
				serializer.text(sy_num);
				serializer.endTag(null, "sy_num");
				serializer.startTag(null, "id");
				// Creation time in milliseconds, taken when this record is built, plus the channel
				// index so each channel record gets its own id.
				serializer.text(String.valueOf(System.currentTimeMillis() + channelIndex));
				serializer.endTag(null, "id");
				serializer.startTag(null, "basicinfoid");
				// The same instance id as the base record's basicinfoid, which links the channel
				// records to it.
				serializer.text(UUID_VALUE);
				serializer.endTag(null, "basicinfoid");
				serializer.startTag(null, "signaltype");
				serializer.text(String
						.valueOf(sssDoc.channels[channelIndex].signalType));
				serializer.endTag(null, "signaltype");
				serializer.startTag(null, "sampleinterval");
				serializer.text(String
						.valueOf(sssDoc.channels[channelIndex].sampleRate));
				serializer.endTag(null, "sampleinterval");
				serializer.startTag(null, "samplegain");
				serializer.text(String
						.valueOf(sssDoc.channels[channelIndex].sampleGain));
				serializer.endTag(null, "samplegain");
				serializer.startTag(null, "samplelength");
				serializer.text(String
						.valueOf(sssDoc.channels[channelIndex].sampleLength));
				serializer.endTag(null, "samplelength");
				serializer.startTag(null, "sensorsensitive");
				serializer.text(String
						.valueOf(sssDoc.channels[channelIndex].sensitivity));
				serializer.endTag(null, "sensorsensitive");
				serializer.startTag(null, "filterfrequency");
				serializer.text(String
						.valueOf(sssDoc.channels[channelIndex].filterFrequency));
				serializer.endTag(null, "filterfrequency");
				serializer.startTag(null, "sampletime");
				serializer.text(String
						.valueOf(sssDoc.channels[channelIndex].sampleTime));
				serializer.endTag(null, "sampletime");
				serializer.startTag(null, "channeldata");
				// Samples go as upper-case hex, two characters per byte.
				serializer.text(byteArrayToHexString(sssDoc.channels[channelIndex].data));
				serializer.endTag(null, "channeldata");
				serializer.startTag(null, "createtime");
				serializer.text(TimeUtil.getCurrentTime());
				serializer.endTag(null, "createtime");
				serializer.startTag(null, "creatername");
				serializer.text("exampleco");
				serializer.endTag(null, "creatername");
			}
			serializer.endTag(null, "record");
			serializer.endTag(null, "datainfo");
			serializer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Drops the standalone attribute and turns the single quotes of the XML declaration
		// into double quotes; quotes inside text values are kept.
		return normalizeDeclaration(out.toString());
	}

	/**
	 * Only the text before the first "?>" is rewritten. For example, <?xml version='1.0'
	 * standalone='yes' ?><a/> becomes <?xml version="1.0"  ?><a/>. Input without "?>" is returned
	 * unchanged.
	 */
	private static String normalizeDeclaration(String xml) {
		int end = xml.indexOf("?>");
		if (end < 0) {
			return xml;
		}
		return xml.substring(0, end).replace("standalone='yes'", "").replace("\'", "\"") + xml.substring(end);
	}

	/**
	 * A signed byte is first mapped to 0–255 by adding 256. bi / 16 then gives the high digit and
	 * bi % 16 the low digit. So -1 → 255 → "FF" and 10 → "0A", and an empty array gives "".
	 */
	public static String byteArrayToHexString(byte[] b) {
		String hexstr = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder();
		for (int i = 0, len = b.length; i < len; i++) {
			int bi = b[i];
			if (bi < 0)
				bi += 256;
			sb.append(hexstr.charAt(bi / 16)).append(
					hexstr.charAt(bi % 16));// / 取商 % 取余数
		}
		return sb.toString();
	}

	/**
	 * lengthundersensor is always sent as "0". The same declaration rewriting as the channel XML
	 * is applied at the end.
	 */
	private String getDcBaseXmlString(String xm_num, String sy_num) {
		// Writes the file's header fields in a fixed tag order, formatting numbers with
		// String.valueOf. It returns null on IOException.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			serializer.setOutput(out, UTF8);
			serializer.startDocument(null, true);
			serializer.startTag(null, "datainfo");
			serializer.startTag(null, "record");
			{
				serializer.startTag(null, "customer_id");
				serializer.text(getCustomIdByRegionNameOrWebServiceName(
						serverInfo.getRegionName(), server.WebServiceName));
				serializer.endTag(null, "customer_id");
				serializer.startTag(null, "xm_num");
				serializer.text(xm_num);
				serializer.endTag(null, "xm_num");
				serializer.startTag(null, "sy_num");
				serializer.text(sy_num);
				serializer.endTag(null, "sy_num");
				// Every channel record built by this instance carries the same id.
				serializer.startTag(null, "basicinfoid");
				serializer.text(UUID_VALUE);
				serializer.endTag(null, "basicinfoid");
				serializer.startTag(null, "machineid");
				serializer.text(sssDoc.machineId);
				serializer.endTag(null, "machineid");
				serializer.startTag(null, "serialno");
				serializer.text(sssDoc.serialNo);
				serializer.endTag(null, "serialno");
				serializer.startTag(null, "pileno");
				serializer.text(sssDoc.pileNo);
				serializer.endTag(null, "pileno");
				serializer.startTag(null, "testtime");
				serializer.text(sssDoc.testTime);
				serializer.endTag(null, "testtime");
				serializer.startTag(null, "pilelength");
				serializer.text(String.valueOf(sssDoc.pileLength));
				serializer.endTag(null, "pilelength");
				serializer.startTag(null, "pilediameter");
				serializer.text(String.valueOf(sssDoc.pileDiameter));
				serializer.endTag(null, "pilediameter");
				serializer.startTag(null, "pilevelocity");
				serializer.text(String.valueOf(sssDoc.pileVelocity));
				serializer.endTag(null, "pilevelocity");
				serializer.startTag(null, "concretestrength");
				serializer.text(sssDoc.concreteStrength);
				serializer.endTag(null, "concretestrength");
				serializer.startTag(null, "gpsisvalid");
				serializer.text(String.valueOf(sssDoc.gpsIsValid));
				serializer.endTag(null, "gpsisvalid");
				serializer.startTag(null, "gpslongitude");
				serializer.text(String.valueOf(sssDoc.gpsLongitude));
				serializer.endTag(null, "gpslongitude");
				serializer.startTag(null, "gpslatitude");
				serializer.text(String.valueOf(sssDoc.gpsLatitude));
				serializer.endTag(null, "gpslatitude");
				serializer.startTag(null, "createtime");
				serializer.text(TimeUtil.getCurrentTime());
				serializer.endTag(null, "createtime");
				serializer.startTag(null, "creatername");
				serializer.text("exampleco");
				serializer.endTag(null, "creatername");
				serializer.startTag(null, "shanggangzheng");
				serializer.text(sssDoc.jobNumber);
				serializer.endTag(null, "shanggangzheng");
				// The same flag that chose xm_num in createBaseInfoMessage.
				serializer.startTag(null, "ishighstraintest");
				serializer.text(String.valueOf(sssDoc.isHighStrainTest));
				serializer.endTag(null, "ishighstraintest");
				serializer.startTag(null, "lengthundersensor");
				serializer.text("0");
				serializer.endTag(null, "lengthundersensor");
				serializer.startTag(null, "hammerweight");
				serializer.text(String.valueOf(sssDoc.hammerWeight));
				serializer.endTag(null, "hammerweight");
				serializer.startTag(null, "hammerdropheight");
				serializer.text(String.valueOf(sssDoc.hammerDropHeight));
				serializer.endTag(null, "hammerdropheight");
				serializer.startTag(null, "sectionarea");
				serializer.text(String.valueOf(sssDoc.sectionArea));
				serializer.endTag(null, "sectionarea");
				serializer.startTag(null, "bottomarea");
				serializer.text(String.valueOf(sssDoc.bottomArea));
				serializer.endTag(null, "bottomarea");
				serializer.startTag(null, "density");
				serializer.text(String.valueOf(sssDoc.density));
				serializer.endTag(null, "density");
				serializer.startTag(null, "sectioncircum");
				serializer.text(String.valueOf(sssDoc.sectionPerimeter));
				serializer.endTag(null, "sectioncircum");
				serializer.startTag(null, "jc");
				serializer.text(String.valueOf(sssDoc.jc));
				serializer.endTag(null, "jc");
				serializer.startTag(null, "depthin");
				serializer.text(String.valueOf(sssDoc.depthIn));
				serializer.endTag(null, "depthin");
				serializer.startTag(null, "vs");
				serializer.text(String.valueOf(sssDoc.vs));
				serializer.endTag(null, "vs");
			}
			serializer.endTag(null, "record");
			serializer.endTag(null, "datainfo");
			serializer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return normalizeDeclaration(out.toString());
	}
}
