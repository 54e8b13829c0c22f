/*
 * Uploads the inherited sbeDoc as one sendSbBasic message followed by one sendSbDetail message per
 * section, through the inherited SendMessage. uploadFile checks the document, builds all messages,
 * then runs up to two send passes and reports the final code to rsListener.onEnd. The baseUpload
 * and sectionUploads flags persist across passes, so a retry pass resumes at the first unsent
 * message instead of starting over. Progress is the count of accepted messages out of sections
 * plus one.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class ShRsSb extends ShRsService {

    public ShRsSb(RsListener listener,FileInfo file,ServerInfo servInfo) {
        super(listener,file,servInfo);
    }

	private ShRsMessage baseJsonMessage = null;
	private ShRsMessage[] sectionJsonMessages = null;
	
	private boolean bExitThread = false;
	private boolean baseUpload = false;
	/**
	 * Sized from sbeDoc.secCount, which is also the length of sectionJsonMessages, so indexes line
	 * up.
	 */
	private boolean[] sectionUploads = null;

	@Override
	public void uploadFile() {
		super.uploadFile();
		// Without a parsed document there is nothing to encode, so the upload ends with -305.
		if( sbeDoc == null )
		{
			rsListener.onEnd(serverInfo, fileInfo, -305, "非标准的声波文件格式");
			return;
		}
		
		//生成json字符串
		try {
			// A JSONException is only printed here; the null check below then decides whether to
			// continue, while an IOException ends the upload with -306 at once.
			initMessages();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        catch (IOException e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -306, "生成声波json字符串时异常");
            return;
        }
		if( baseJsonMessage == null || sectionJsonMessages == null )
		{
			rsListener.onEnd(serverInfo, fileInfo, -306, "生成声波json字符串时异常");
			return;
		}
		
		// Sections plus the base message; with 4 sections each accepted message adds 20 percent.
		progressTotalLength = sectionJsonMessages.length + 1;
		baseUpload = false;
		sectionUploads = new boolean[sbeDoc.secCount];
		
        int retSend = 0;
		// At most two passes; a fully successful pass sets bExitThread and ends the loop early.
		for (int i = 2; !bExitThread && i > 0; --i)
		{
			retSend = SendMessages();
			if( retSend == 0 )
			{
				bExitThread = true;
				break;
			}
		}
        if( rsListener != null )
        {
            String rsMsg = "其他未知错误";
            if( retSend == 0 ) rsMsg = "上传成功";
            rsListener.onEnd(serverInfo,fileInfo,retSend,rsMsg);
        }
	}
	
	/**
	 * Returns 0 when the base message and every section are sent, otherwise the first failing
	 * code, leaving the flags so that the next pass continues from that point.
	 */
	public int SendMessages() 
	{
		if( !baseUpload )// 基本信息没有上传，进行上传
		{
			int ret = SendBaseMsg();
			if( ret != 0 )
				return ret;
			else
			{
				baseUpload = true;
				++progressCurrentLength;
			}
		}
		//上传，基本信息
		if(progressTotalLength == 0)
			rsListener.onProgress(0);
		else
		{
			int nPos = progressCurrentLength *100/ progressTotalLength;
			rsListener.onProgress(Math.min(nPos, 100));
		}
		for (int i = 0; i < sectionJsonMessages.length; ++i)
		{
			// A section slot left null by createSectionInfoMessage makes SendSectionMsg return -3,
			// which ends the pass with that code.
			if( !sectionUploads[i] )
			{
				int ret = SendSectionMsg(i);
				if( ret != 0 )
					return ret;
				else
				{
					sectionUploads[i] = true;
					++progressCurrentLength;
					if(progressTotalLength == 0)
						rsListener.onProgress(0);
					else
					{
						int nPos = progressCurrentLength *100/ progressTotalLength;
						rsListener.onProgress(Math.min(nPos, 100));
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Up to five attempts; returns 0 on the first success, otherwise the last attempt's code, or
	 * -3 when no message exists.
	 */
	public int SendBaseMsg()
	{
		int ret = 0;
		if( baseJsonMessage == null ) return -3;
		for (int i = 5; i > 0; --i)
		{
			ret = SendMessage(baseJsonMessage);
			if (ret == 0)
				return 0;
		}
		return ret;
	}
	
	/**
	 * Same five-attempt rule for the section at index.
	 */
	public int SendSectionMsg(int index)
	{
		ShRsMessage json = sectionJsonMessages[index];
		int ret = 0;
		if( json == null ) return -3;
		for (int i = 5; i > 0; --i)
		{
			ret = SendMessage(json);
			if (ret == 0)
				return 0;
		}
		return ret;
	}

	private void initMessages() throws JSONException, IOException {
		baseJsonMessage = createBaseInfoMessage();
		sectionJsonMessages = createSectionInfoMessage();
    }

    /**
     * The basic-info id goes under id, basicinfoid and basicid so that each section message, which
     * repeats it, refers back to this record.
     */
    private ShRsMessage createBaseInfoMessage() throws JSONException {
        ShRsMessage msg = new ShRsMessage();
        msg.methodName = "sendSbBasic";

        JSONObject content = new JSONObject();
        //sb 区域基本信息
        SbeDoc.SectionData secInfo = null;
        if (sbeDoc.secCount > 0 && sbeDoc.sections[0] != null)
            secInfo = sbeDoc.sections[0];
        content.put("id",basicInfoId);
        content.put("basicinfoid", basicInfoId);
        content.put("basicid", basicInfoId);
        content.put("customerId", customerId);
        content.put("machineid", sbeDoc.machineId);
        content.put("serialno", sbeDoc.serialNo);
        content.put("pileno", sbeDoc.pileNo);
        content.put("testtime", sbeDoc.testTime);

        content.put("pilelength", ""+sbeDoc.pileLength);
        content.put("pilediameter", ""+sbeDoc.pileDiameterHeight);
        content.put("concretestrength", sbeDoc.concreteStrength);
        content.put("tubecount", sbeDoc.tubeCount);
        content.put("sectioncount", sbeDoc.secCount);
        // The step value comes from getStepMM rather than a raw field.
        content.put("step", ""+sbeDoc.getStepMM());
        content.put("angle", ""+sbeDoc.angle);
        content.put("gpsisvalid", ""+(int)sbeDoc.gpsIsValid);
        content.put("gpslongitude", ""+sbeDoc.gpsLongitude);
        content.put("gpslatitude", ""+sbeDoc.gpsLatitude);
        content.put("shanggangzheng", ""+sbeDoc.jobNumber);
        content.put("createtime", TimeUtil.getCurrentTime());
        content.put("creatername", "quavilia");

        msg.json = content.toString();
        return msg;
    }

    /**
     * The array is allocated with secCount slots; a slot stays null when sections is shorter than
     * that count or holds null there.
     */
    private ShRsMessage[] createSectionInfoMessage() throws JSONException, IOException {
        ShRsMessage[] ret = new ShRsMessage[sbeDoc.secCount];

        for (int i = 0; i < sbeDoc.secCount; i++) {
            if( sbeDoc.sections.length <= i || sbeDoc.sections[i] == null )
                continue;

            SbeDoc.SectionData secData = sbeDoc.sections[i];

            ShRsMessage msg = new ShRsMessage();
            msg.methodName = "sendSbDetail";

            JSONObject detailInfo = new JSONObject();
            detailInfo.put("id",UUID.randomUUID().toString().replace("-", ""));
            detailInfo.put("customerId", customerId);
            detailInfo.put("basicinfoid", basicInfoId);
            detailInfo.put("basicid", basicInfoId);
            detailInfo.put("sectionname",secData.getSectionName());
            detailInfo.put("testmode",""+(int)secData.testMode);
            detailInfo.put("tubedistance",""+(int)(secData.trl));
            // The scaled step is truncated to an int, so 8 becomes "10" and 5 (6.25) becomes "6".
            detailInfo.put("step",""+(int)(secData.pulseStep*1.25f));
            detailInfo.put("zerotime",""+secData.sysZeroTime);
            detailInfo.put("sampleinterval",""+secData.sampleRate);
            detailInfo.put("samplelength",""+(int)(secData.sampleLength));
            detailInfo.put("nodescount",""+secData.nodeCount);
            detailInfo.put("dataversion",""+(int)sbeDoc.dataVersion);

            detailInfo.put("dataversion", ""+(int) sbeDoc.dataVersion);
            // The section's serialized bytes are Base64-encoded, and the replaceAll calls strip
            // any CR or LF characters so the value is a single unbroken line.
            String originalData = Base64.encode(secData.toBytes());
            String data = originalData.replaceAll("\r\n","").replaceAll("\n","").replaceAll("\r","");
            detailInfo.put("sectiondata", data);
            detailInfo.put("createtime", TimeUtil.getCurrentTime());
            detailInfo.put("creatername", "quavilia");
            msg.json = detailInfo.toString();

            ret[i] = msg;
        }

        return ret;
    }
}
