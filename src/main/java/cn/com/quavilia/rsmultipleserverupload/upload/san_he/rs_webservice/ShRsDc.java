/*
 * Uploads one strain-test file: the inherited data and the file name become an SssDoc, which is
 * turned into one sendDcBasic message and one sendDcDetail message per channel, all sent through
 * the inherited SendMessage. uploadFile builds the messages, runs up to two send passes and
 * reports the final code through rsListener.onEnd. The baseUpload and channelUploads flags live on
 * the instance, so a second pass skips every message already accepted and resumes at the one that
 * failed. Progress is reported after each accepted message as the count of sent messages against
 * their total.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ShRsDc extends ShRsService {

    public ShRsDc(RsListener listener,FileInfo file,ServerInfo servInfo) {
        super(listener,file,servInfo);
    }

    /**
     * Built by initMessages; channelMessages[i] is tracked by channelUploads[i].
     */
    private ShRsMessage baseMessage = null;
    private ShRsMessage[] channelMessages = null;

	/**
	 * Set to true only after a pass returns 0, which stops the pass loop.
	 */
	private boolean bExitThread = false;
	private boolean baseUpload = false;
	/**
	 * Sized from sssDoc.channelsNum, the same count createChannelInfoMessage uses for
	 * channelMessages, so the two arrays have equal length.
	 */
	private boolean[] channelUploads = null;


	@Override
	public void uploadFile() {
		super.uploadFile();
        try {
            // A failure building the document ends the upload with -305, before any message is
            // created or sent.
            sssDoc = new SssDoc(data, fileInfo.getFileName());
        } catch (Exception e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -305, "初始化DcData时异常");
            return;
        }
        try {
            initMessages();
        } catch (JSONException e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -306, "生成高低应变json字符串时异常");
            return;
        }
		
		// Without both the base message and the channel array nothing can be sent, so the upload
		// ends with -306.
		if( baseMessage == null || channelMessages == null )
		{
			rsListener.onEnd(serverInfo, fileInfo, -306, "生成高低应变json字符串时异常");
			return;
		}
		
		// One step per channel plus one for the base message; with 3 channels the total is 4, so
		// each accepted message adds 25 percent.
		progressTotalLength = channelMessages.length + 1;
		baseUpload = false;
		channelUploads = new boolean[sssDoc.channelsNum];
		
        int retSend = 0;
		// Two passes at most; because the upload flags survive between passes, the second pass
		// resends only what the first left unsent, for example channel 1 onward if channel 1
		// failed all its retries.
		for (int i = 2; !bExitThread && i > 0; --i)
		{
			retSend = SendMessages();
			if( retSend == 0 )
			{
				bExitThread = true;
				break;
			}
		}
        // retSend holds the code of the last pass, so any non-zero code gets the generic error
        // text while the numeric code still reaches the listener.
        if( rsListener != null )
        {
            String rsMsg = "其他未知错误";
            if( retSend == 0 ) rsMsg = "上传成功";
            rsListener.onEnd(serverInfo,fileInfo,retSend,rsMsg);
        }
	}
	
	/**
	 * Returns 0 once the base message and every channel are sent, or the first failing code;
	 * messages that are already sent keep their flags, so the next call continues from the
	 * failure.
	 */
	public int SendMessages()
    {
        if (!baseUpload)// 基本信息没有上传，进行上传
        {
            int ret = SendBaseMsg();
            if (ret != 0)
                return ret;
            else
            {
                baseUpload = true;
                // The base message counts as one progress step; with a total of 4 this gives 1 *
                // 100 / 4 = 25.
                ++progressCurrentLength;
            }
        }
        // 上传，基本信息
        // The counter is not reset between passes, so the percentage is capped at 100.
        if (progressTotalLength == 0)
            rsListener.onProgress(0);
        else
        {
            int nPos = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(Math.min(nPos, 100));
        }
        // Channels are sent strictly in index order, and the first failure returns at once, so
        // later channels wait for the next pass.
        for (int i = 0; i < channelMessages.length; ++i)
        {
            if (!channelUploads[i])
            {
                int ret = SendChannelMsg(i);
                if (ret != 0)
                    return ret;
                else
                {
                    channelUploads[i] = true;
                    ++progressCurrentLength;
                    if (progressTotalLength == 0)
                        rsListener.onProgress(0);
                    else
                    {
                        int nPos = progressCurrentLength * 100 / progressTotalLength;
                        rsListener.onProgress(Math.min(nPos, 100));
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Tries the base message up to five times and returns 0 on the first success; otherwise it
     * returns the last attempt's code, or -3 when there is no message.
     */
    public int SendBaseMsg()
    {
        int ret = 0;
        if (baseMessage == null)
            return -3;

        for (int i = 5; i > 0; --i) {
            ret = SendMessage(baseMessage);
            if (ret == 0)
                return 0;
        }
        return ret;
    }

    /**
     * Same five-attempt rule for one channel; -3 when that slot is empty.
     */
    public int SendChannelMsg(int index)
    {
        ShRsMessage msg = channelMessages[index];
        int ret = 0;
        if( msg == null ) return -3;

        for (int i = 5; i > 0; --i) {
            ret = SendMessage(msg);
            if (ret == 0)
                return 0;
        }
        return ret;
    }


	/**
	 * The base message is built before the channels; an exception in either propagates to
	 * uploadFile, which ends the upload with -306.
	 */
	private void initMessages() throws JSONException {
		baseMessage = createBaseInfoMessage();
		channelMessages = createChannelInfoMessage();
	}

    /**
     * The same basicInfoId is written under id, basicinfoid and basicid, and each detail message
     * carries it as basicinfoid and basicid, which ties the channels to this base record.
     */
    private ShRsMessage createBaseInfoMessage() throws JSONException {
        ShRsMessage msg = new ShRsMessage();
        msg.methodName = "sendDcBasic";

        JSONObject content = new JSONObject();
        content.put("id",basicInfoId);
        content.put("customerId", customerId);
        content.put("basicinfoid", basicInfoId);
        content.put("basicid", basicInfoId);
        content.put("machineid",sssDoc.machineId);
        content.put("serialno",sssDoc.serialNo);
        content.put("pileno",sssDoc.pileNo);
        content.put("testtime",sssDoc.testTime);
        content.put("pilelength",String.valueOf(sssDoc.pileLength));
        content.put("pilediameter",String.valueOf(sssDoc.pileDiameterA));
        // The int cast drops the fraction, so 3850.7 is sent as "3850".
        content.put("pilevelocity",String.valueOf((int)sssDoc.pileVelocity));
        content.put("concretestrength" ,sssDoc.concreteStrength);
        content.put("gpsisvalid",""+(int)sssDoc.gpsIsValid);
        content.put("gpslongitude",""+sssDoc.gpsLongitude);
        content.put("gpslatitude",""+sssDoc.gpsLatitude);
        content.put("shanggangzheng",sssDoc.jobNumber);
        content.put("createtime", TimeUtil.getCurrentTime());
        content.put("creatername", "quavilia");

        content.put("ishighstrainTest", ""+sssDoc.isHighStrainTest );
        content.put("lengthundersensor",""+sssDoc.lengthUnderSensor );
        content.put("hammerweight" , ""+sssDoc.hammerWeight );
        content.put("hammerdropheight",""+sssDoc.hammerDropHeight );
        content.put("sectionarea",""+sssDoc.sectionArea );
        content.put("bottomarea",""+sssDoc.bottomArea );
        content.put("density",""+sssDoc.density );
        content.put("sectioncircum",""+sssDoc.sectionPerimeter );
        content.put("jc",""+sssDoc.jc );
        content.put("depthin",""+sssDoc.depthIn );
        content.put("vs",""+sssDoc.vs );

        msg.json = content.toString();
        return msg;
    }

    /**
     * Builds one sendDcDetail message per channel in channel order; each gets a fresh record id,
     * while the basic-info id links it back to the base message.
     */
    private ShRsMessage[] createChannelInfoMessage() throws JSONException {
        int channelNumber = sssDoc.channelsNum;
        ShRsMessage[] ret = new ShRsMessage[channelNumber] ;

        for( int i=0;i < channelNumber;i++ ) {
            SssDoc.ChannelData channelData = sssDoc.channels[i];

            ShRsMessage msg = new ShRsMessage();
            msg.methodName = "sendDcDetail";

            JSONObject detailInfo = new JSONObject();
            // A UUID string has 36 characters; removing its four hyphens leaves a 32-character hex
            // id.
            detailInfo.put("id",UUID.randomUUID().toString().replace("-", ""));
            detailInfo.put("customerid",customerId);
            detailInfo.put("basicinfoid",basicInfoId);
            detailInfo.put("basicid", basicInfoId);
            detailInfo.put("signaltype",""+(int)channelData.signalType);
            detailInfo.put("sampleinterval",""+channelData.sampleRate);
            detailInfo.put("samplegain",""+channelData.sampleGain);
            detailInfo.put("samplelength",""+channelData.sampleLength);
            detailInfo.put("sensorsensitive",""+channelData.sensitivity);
            detailInfo.put("filterfrequency",""+(int)channelData.filterFrequency);
            detailInfo.put("sampletime",channelData.sampleTime);

            // NO_WRAP keeps the Base64 text of the raw sample bytes on a single line.
            String dataStr = Base64.encodeToString(channelData.data, Base64.NO_WRAP);
            detailInfo.put("channeldata", dataStr);

            detailInfo.put("createtime", TimeUtil.getCurrentTime());
            detailInfo.put("creatername", "quavilia");
            msg.json = detailInfo.toString();

            ret[i] = msg;
        }
        return ret;
    }


}
