/*
 * Uploads the document held in sbeDoc to a remote service as one base record plus one record per
 * section. Each record is an XML string wrapped in an ShJsonMessage. uploadFile builds every
 * message up front through initMessages, then runs SendMessages for at most two passes. Each pass
 * sends the base record and then each section not yet accepted, and every send is tried up to five
 * times. The baseUpload and sectionUploads flags survive between passes, so a second pass resumes
 * after the last accepted message. Progress goes to the RsListener after each accepted message,
 * and the final code is mapped to a text for onEnd.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.api;

import android.util.Xml;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

/**
 * sbeDoc, serverInfo, server, progressCurrentLength, progressTotalLength, UUID_VALUE and
 * SendMessage are not declared here, so they come from GdShService or its ancestors.
 */
public class ShSb extends GdShService {

    /**
     * Set to true after a pass returns 0, which stops the two-pass loop in uploadFile.
     */
    private boolean bExitThread = false;

    public ShSb(RsListener rsListener, FileInfo fileInfo, ServerInfo server) {
        super(rsListener, fileInfo, server);
    }

    //上传文件
    @Override
    public void uploadFile()
    {
        // The parent call is expected to fill sbeDoc. A null sbeDoc right after it is reported as
        // a non-standard file with code -305, and nothing is sent.
        super.uploadFile();
        if(sbeDoc == null){
            rsListener.onEnd(this.serverInfo, this.fileInfo, -305, "非标准的声波文件格式");
            return;
        }
        int result = 0;
        initMessages();
        if (baseJsonMessage != null && sectionJsonMessages != null)
        {
            // One progress step per section plus one for the base record. For example, 3 sections
            // give a total of 4.
            progressTotalLength = sectionJsonMessages.length + 1;
            baseUpload = false;
            // Sized from secCount, the same length createSectionInfoMessage uses, so
            // sectionUploads[i] tracks sectionJsonMessages[i].
            sectionUploads = new boolean[sbeDoc.secCount];
            // At most two passes. A failed pass keeps its accepted flags, so the retry sends only
            // what is still missing. With five tries per message, one message can be sent up to
            // ten times.
            for (int i = 2; (i > 0) && (!bExitThread); i--)
            {
                result = SendMessages();
                if (result == 0)
                {
                    bExitThread = true;
                    break;
                }
            }
            if (rsListener != null)
            {
                String message;
                // Codes -300 to -305 and 0 to 6 have their own texts. Any other code, such as -3
                // from a null message, falls to the default text.
                switch (result)
                {
                    case -300:
                        message = "无法找到服务器元素或服务器IP地址为空";
                        break;
                    case -301:
                        message = "服务器信息对象为空";
                        break;
                    case -302:
                        message = "服务器信息有误";
                        break;
                    case -303:
                        message = "服务器异常";
                        break;
                    case -304:
                        message = "上传传入的参数异常";
                        break;
                    case -305:
                        message = "初始化DcData时异常";
                        break;
                    case 0:
                        message = "上传成功";
                        break;
                    case 1:
                        message = "不成功";
                        break;
                    case 2:
                        message = "机构未备案";
                        break;
                    case 3:
                        message = "工程质量监督编码未上传";
                        break;
                    case 4:
                        message = "检验类别不正确";
                        break;
                    case 5:
                        message = "结论未上传";
                        break;
                    case 6:
                        message = "监管项目代号不在附录《监管项目代号列表》范围中";
                        break;
                    default:
                        message = "其他未知错误";
                        break;
                }
                rsListener.onEnd(this.serverInfo, this.fileInfo, result, message);
            }
        }else{
            // Code -306 is used when either the base message or the section array is missing after
            // initMessages.
            rsListener.onEnd(this.serverInfo, this.fileInfo, -306, "生成声波xml字符串时异常");
        }
    }

    //按进度发送数据
    public int SendMessages()
    {
        // Starts at 0, so a call where everything is already accepted sends nothing and reports
        // success.
        int result = 0;
        //发送基本信息
        if(!baseUpload){
            // A failure here returns before any section is tried, because the sections are only
            // sent after the base record is accepted.
            result = SendBaseMsg();
            if(result != 0){
                return result;
            }
            baseUpload = true;
            progressCurrentLength++;
        }
        // The count for the base message is added only when it is accepted. The Math.min below
        // keeps the reported value at 100 or less.
        // uploadFile sets the total to at least 1 before calling here, but this method is public
        // and may run before that.
        if (progressTotalLength == 0)
        {
            ///避免除零异常
            rsListener.onProgress(0);
        }
        else {
            // With 3 sections the total is 4, so accepting the base record reports 1 * 100 / 4 =
            // 25.
            int tmpProgress = (progressCurrentLength * 100 / progressTotalLength);
            rsListener.onProgress(Math.min(tmpProgress,100));
        }
        //发送剖面信息
        for(int i =0 ;i < sectionJsonMessages.length; i++){
            if(!sectionUploads[i]){
                result = SendSectionMsg(i);
                if(result != 0){
                    return result;
                }
                sectionUploads[i] = true;
                progressCurrentLength++;
                if (progressTotalLength == 0)
                {
                    ///避免除零异常
                    rsListener.onProgress(0);
                }
                else {
                    // Continuing the 3-section example, the reports after each section are 50, 75
                    // and 100.
                    int tmpProgress = (progressCurrentLength * 100 / progressTotalLength);
                    rsListener.onProgress(Math.min(tmpProgress,100));
                }
            }
        }

        // Every non-zero code returns early, so reaching this line always means 0.
        return result;
    }

    /**
     * True once the base record has been accepted. SendMessages then skips it on later passes.
     */
    private boolean baseUpload = false;
    //发送数据
    public int SendBaseMsg()
    {
        // Stays -3 when there is no base message, so nothing is sent and uploadFile shows the
        // default unknown-error text.
        int result = -3;

        //发送基本信息
        if (baseJsonMessage != null)
        {
            // Up to five attempts. The loop stops at the first 0, otherwise the code from the last
            // attempt is returned.
            for(int i = 5; i > 0; i--) {
                result = SendMessage(baseJsonMessage);
                if( result ==  0){
                    break;
                }
            }
        }
        return result;
    }

    /**
     * One flag per section, set only after that section's message returns 0.
     */
    private boolean[] sectionUploads = null;

    //发送数据
    public int SendSectionMsg(int sectionIndex)
    {
        // Returns -3 without sending when this section has no message. sectionIndex must be inside
        // the array bounds.
        int result = -3;

        //发送剖面信息
        if (sectionJsonMessages[sectionIndex] != null)
        {
            // The same five-try rule as SendBaseMsg, applied to a single section.
            for(int i = 5; i > 0; i--) {
                result = SendMessage(sectionJsonMessages[sectionIndex]);
                if( result ==  0){
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Built once per uploadFile call. Retries resend this same object, so its payload, including
     * createtime, is not rebuilt.
     */
    private ShJsonMessage baseJsonMessage = null;
    private ShJsonMessage[] sectionJsonMessages = null;


    //初始化数据
    private void initMessages(){
        // Both builders read sbeDoc, so this must run after the null check in uploadFile.
        baseJsonMessage = createBaseInfoMessage();
        sectionJsonMessages = createSectionInfoMessage();
    }

    //创建声波文件发送的基本数据对
    private ShJsonMessage createBaseInfoMessage(){
        ShJsonMessage jsonMessage = new ShJsonMessage();
        jsonMessage.methodName = "sendData";
        // The same region name and web service name give every message, base and section, the same
        // etp_id lookup.
        jsonMessage.etp_id = getEtpIdByRegionNameOrWebServiceName(this.serverInfo.getRegionName(), this.server.WebServiceName);
        jsonMessage.xm_num = "ZXCSB_GROU";
        jsonMessage.sy_num = this.sbeDoc.serialNo;
        // data_type is "4" for the base record and "2" for section records. xm_num and sy_num are
        // the same in both.
        jsonMessage.data_type = "4";
        jsonMessage.dataInfo =  getSbBaseXmlString(jsonMessage.xm_num,jsonMessage.sy_num);
        return jsonMessage;
    }

    //创建声波剖面信息数据对
    private ShJsonMessage[] createSectionInfoMessage(){
        // One message per section, where index i is built from sbeDoc.sections[i].
        ShJsonMessage[] jsonMessages = new ShJsonMessage[this.sbeDoc.secCount];
        for(int i = 0; i < this.sbeDoc.secCount; i++) {
            ShJsonMessage jsonMessage = new ShJsonMessage();
            jsonMessage.methodName = "sendData";
            jsonMessage.etp_id = getEtpIdByRegionNameOrWebServiceName(this.serverInfo.getRegionName(), this.server.WebServiceName);
            jsonMessage.xm_num = "ZXCSB_GROU";
            jsonMessage.sy_num = this.sbeDoc.serialNo;
            jsonMessage.data_type = "2";
            // The XML payload is built now. If serialization fails, dataInfo is null while the
            // message itself still exists.
            jsonMessage.dataInfo = getSbSectionXmlString(jsonMessage.xm_num, jsonMessage.sy_num, i);
            jsonMessages[i] = jsonMessage;
        }
        return jsonMessages;
    }

    //生成声波剖面信息
    private String getSbSectionXmlString(String xmNum, String syNum,int sectionIndex){
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        try {
            // The bytes written to dataBuffer are encoded as UTF-8.
            serializer.setOutput(dataBuffer, "UTF-8");
            //声明为UTF-8编码
            serializer.startDocument(null, true);
            serializer.startTag(null, "datainfo");

            {
                serializer.startTag(null, "record");

                {
                    serializer.startTag(null, "customer_id");
                    serializer.text(getCustomIdByRegionNameOrWebServiceName(this.serverInfo.getRegionName(), this.server.WebServiceName));
                    serializer.endTag(null, "customer_id");
                }
                {
                    serializer.startTag(null, "xm_num");
                    serializer.text(xmNum);
                    serializer.endTag(null, "xm_num");
                }
                {
                    serializer.startTag(null, "sy_num");
                    serializer.text(syNum);
                    serializer.endTag(null, "sy_num");
                }
                {
                    serializer.startTag(null, "id");
                    // A new 32-character id without hyphens is made for each section record each
                    // time the messages are built.
                    serializer.text(UUID.randomUUID().toString().replace("-",""));
                    serializer.endTag(null, "id");
                }
                {
                    serializer.startTag(null, "basicinfoid");
                    // Uses the same UUID_VALUE as the base record's basicinfoid, so every section
                    // record carries the base record's identifier.
                    serializer.text(UUID_VALUE);
                    serializer.endTag(null, "basicinfoid");
                }
                {
                    serializer.startTag(null, "sectionname");
                    serializer.text(this.sbeDoc.sections[sectionIndex].getSectionName());
                    serializer.endTag(null, "sectionname");
                }
                {
                    serializer.startTag(null, "testmode");
                    serializer.text(String.valueOf(this.sbeDoc.sections[sectionIndex].testMode));
                    serializer.endTag(null, "testmode");
                }
                {
                    serializer.startTag(null, "tubedistance");
                    serializer.text(String.valueOf(this.sbeDoc.sections[sectionIndex].trl));
                    serializer.endTag(null, "tubedistance");
                }
                {
                    serializer.startTag(null, "step");
                    // step, sample interval, sample length and node count come from document-level
                    // getters, so every section record carries the same values.
                    serializer.text(String.valueOf(this.sbeDoc.getStepMM()));
                    serializer.endTag(null, "step");
                }
                {
                    serializer.startTag(null, "zerotime");
                    serializer.text(String.valueOf(this.sbeDoc.sections[sectionIndex].sysZeroTime));
                    serializer.endTag(null, "zerotime");
                }
                {
                    serializer.startTag(null, "sampleinterval");
                    serializer.text(String.valueOf(this.sbeDoc.getSampleInterval()));
                    serializer.endTag(null, "sampleinterval");
                }
                {
                    serializer.startTag(null, "samplelength");
                    serializer.text(String.valueOf(this.sbeDoc.getSampleLength()));
                    serializer.endTag(null, "samplelength");
                }
                {
                    serializer.startTag(null, "nodescount");
                    serializer.text(String.valueOf(this.sbeDoc.getNodesCount()));
                    serializer.endTag(null, "nodescount");
                }
                {
                    serializer.startTag(null, "dataversion");
                    serializer.text(String.valueOf(this.sbeDoc.dataVersion));
                    serializer.endTag(null, "dataversion");
                }
                {
                    serializer.startTag(null, "sectiondata");
                    // The section's raw bytes go out as uppercase hex, two characters per byte,
                    // using byteArrayToHexString.
                    serializer.text(byteArrayToHexString(this.sbeDoc.sections[sectionIndex].toBytes()));
                    serializer.endTag(null, "sectiondata");
                }

                {
                    serializer.startTag(null, "createtime");
                    // Records when the payload was built, not when it was sent.
                    serializer.text(TimeUtil.getCurrentTime());
                    serializer.endTag(null, "createtime");
                }
                {
                    serializer.startTag(null, "creatername");
                    serializer.text("examplecorp");
                    serializer.endTag(null, "creatername");
                }
                serializer.endTag(null, "record");
            }
            serializer.endTag(null, "datainfo");
            serializer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException the stack trace is printed and null is returned, so no XML is
            // produced for this section.
            return null;
        }
        // The serializer writes the XML declaration with single quotes and standalone='yes'. Only
        // the declaration is changed: the standalone part is dropped and its single quotes become
        // double quotes.
        return normalizeDeclaration(dataBuffer.toString());
    }

    //十六进制字符转化
    public static String byteArrayToHexString(byte[] array) {
        // Index 0 to 15 gives the matching uppercase hex digit.
        String[] HEXDECIMALS = new String[] {
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A",
                "B", "C", "D", "E", "F" };
        StringBuilder builder = new StringBuilder();
        for (byte b : array) {
            // Java bytes are signed. Adding 256 maps -128..-1 onto 128..255, so every x is in
            // 0..255.
            int x = b;
            if (x < 0) {
                x += 256;
            }
            // High digit then low digit. For example, byte -1 becomes 255, which gives "F" + "F";
            // byte 10 gives "0A". An empty array gives "".
            builder.append(HEXDECIMALS[x / 16] + HEXDECIMALS[x % 16]);
        }
        return builder.toString();
    }

    private static String normalizeDeclaration(String xml) {
        // Only the text before the first "?>" is edited, so quotes inside the record data stay as
        // they are.
        int end = xml.indexOf("?>");
        if (end < 0) {
            return xml;
        }
        // For example, <?xml version='1.0' encoding='UTF-8' standalone='yes' ?> becomes <?xml
        // version="1.0" encoding="UTF-8"  ?>, with two spaces left where the standalone part was.
        String head = xml.substring(0, end).replace("standalone='yes'","").replace("'", "\"");
        return head + xml.substring(end);
    }

    //生成声波基本数据
    private String getSbBaseXmlString(String xmNum, String syNum){
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        try {
            serializer.setOutput(dataBuffer, "UTF-8");
            //声明为UTF-8编码
            serializer.startDocument(null, true);
            serializer.startTag(null, "datainfo");

            {
                serializer.startTag(null, "record");

                {
                    serializer.startTag(null, "customer_id");
                    // customer_id uses the same region and web service lookup inputs as etp_id.
                    serializer.text(getCustomIdByRegionNameOrWebServiceName(this.serverInfo.getRegionName(), this.server.WebServiceName));
                    serializer.endTag(null, "customer_id");
                }

                {
                    serializer.startTag(null, "xm_num");
                    serializer.text(xmNum);
                    serializer.endTag(null, "xm_num");
                }
                {
                    serializer.startTag(null, "sy_num");
                    serializer.text(syNum);
                    serializer.endTag(null, "sy_num");
                }

                {
                    serializer.startTag(null, "basicinfoid");
                    // The same identifier the section records use in their basicinfoid.
                    serializer.text(UUID_VALUE);
                    serializer.endTag(null, "basicinfoid");
                }
                {
                    serializer.startTag(null, "machineid");
                    serializer.text(this.sbeDoc.machineId);
                    serializer.endTag(null, "machineid");
                }

                {
                    serializer.startTag(null, "serialno");
                    serializer.text(this.sbeDoc.serialNo);
                    serializer.endTag(null, "serialno");
                }

                {
                    serializer.startTag(null, "pileno");
                    serializer.text(this.sbeDoc.pileNo);
                    serializer.endTag(null, "pileno");
                }

                {
                    serializer.startTag(null, "testtime");
                    serializer.text(this.sbeDoc.testTime);
                    serializer.endTag(null, "testtime");
                }

                {
                    serializer.startTag(null, "pilelength");
                    serializer.text(String.valueOf(this.sbeDoc.pileLength));
                    serializer.endTag(null, "pilelength");
                }

                {
                    serializer.startTag(null, "pilediameter");
                    // Sends the larger of the two diameter fields. For example, 800 and 1000 give
                    // 1000.
                    serializer.text(String.valueOf(Math.max(this.sbeDoc.pileDiameterHeight,sbeDoc.pileDiameterWidth)));
                    serializer.endTag(null, "pilediameter");
                }

                {
                    serializer.startTag(null, "concretestrength");
                    serializer.text(this.sbeDoc.concreteStrength);
                    serializer.endTag(null, "concretestrength");
                }

                {
                    serializer.startTag(null, "gpsisvalid");
                    serializer.text(String.valueOf(this.sbeDoc.gpsIsValid));
                    serializer.endTag(null, "gpsisvalid");
                }

                {
                    serializer.startTag(null, "gpslongitude");
                    serializer.text(String.valueOf(this.sbeDoc.gpsLongitude));
                    serializer.endTag(null, "gpslongitude");
                }

                {
                    serializer.startTag(null, "gpslatitude");
                    serializer.text(String.valueOf(this.sbeDoc.gpsLatitude));
                    serializer.endTag(null, "gpslatitude");
                }
                {
                    serializer.startTag(null, "createtime");
                    serializer.text(TimeUtil.getCurrentTime());
                    serializer.endTag(null, "createtime");
                }
                {
                    serializer.startTag(null, "creatername");
                    serializer.text("examplecorp");
                    serializer.endTag(null, "creatername");
                }
                {
                    serializer.startTag(null, "shanggangzheng");
                    // The document's jobNumber is sent under the shanggangzheng tag.
                    serializer.text(this.sbeDoc.jobNumber);
                    serializer.endTag(null, "shanggangzheng");
                }

                {
                    serializer.startTag(null, "tubecount");
                    serializer.text(String.valueOf(this.sbeDoc.tubeCount));
                    serializer.endTag(null, "tubecount");
                }

                {
                    serializer.startTag(null, "sectioncount");
                    // Matches the number of section messages built in createSectionInfoMessage.
                    serializer.text(String.valueOf(this.sbeDoc.secCount));
                    serializer.endTag(null, "sectioncount");
                }

                {
                    serializer.startTag(null, "step");
                    // The same getStepMM value that each section record sends under its own step
                    // tag.
                    serializer.text(String.valueOf(this.sbeDoc.getStepMM()));
                    serializer.endTag(null, "step");
                }
                {
                    serializer.startTag(null, "angle");
                    serializer.text(String.valueOf(this.sbeDoc.angle));
                    serializer.endTag(null, "angle");
                }

                serializer.endTag(null, "record");
            }
            serializer.endTag(null, "datainfo");
            serializer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // As in the section builder, a failure leaves the base message with null dataInfo.
            return null;
        }
        return normalizeDeclaration(dataBuffer.toString());
    }

}
