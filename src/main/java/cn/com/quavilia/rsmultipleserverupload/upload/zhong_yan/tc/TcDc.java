/*
 * Uploads one dynamic-test file to a SOAP web service as a chain of JSON packages: a start package
 * describing the pile test, one package per channel carrying its samples, and an end package. The
 * constructor parses the inherited raw data into an SssDoc. uploadFile checks the server and
 * document, fills a missing machine id from the file info, builds every package with initMessages,
 * adds their count to the progress total, then has sendMessages send them in that order. Each
 * package gets up to five tries, progress is reported after each accepted one, and the final code
 * reaches the listener through onEnd with a Chinese text.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.tc;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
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

/**
 * 动测通讯
 */
public class TcDc extends UploadService {

    /**
     * The inherited data bytes are parsed together with the file name; an exception from building
     * the SssDoc leaves the constructor, so no instance is created.
     */
    public TcDc(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) throws Exception {
        super(listener, fileInfo, serverInfo);
        this.sssDoc = null;
        this.sssDoc = new SssDoc(this.data, fileInfo.getFileName());
    }

    /**
     * Built once by initMessages and only read by the send methods; the channel array has one
     * entry per channel count in sssDoc.
     */
    private JsonMessage mLowStartMsg = null;
    private JsonMessage[] mLowChannelMsgs = null;
    private JsonMessage mLowEndMsg = null;

    private boolean bExitThread = false;

    @Override
    public void uploadFile() {
        super.uploadFile();

        // Each early exit reports through onEnd with its own negative code and sends nothing.
        if (this.server == null) {
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }

        if (this.sssDoc == null)
        {
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, -5, "动测数据无法初始化");
            return;
        }

        //若未获取到测试仪编号，则尝试使用文件信息中提供的编号代替
        boolean bFlag = (this.sssDoc.machineId == null) || (this.sssDoc.machineId.isEmpty());
        boolean bInfoFlag = this.fileInfo.getMachineId() != null;

        if (bFlag && bInfoFlag) {
            this.sssDoc.machineId = this.fileInfo.getMachineId();
        }
        //一包数据（一通道数据成一包）
        initMessages(this.sssDoc);
        //计算发送包数量，一共包含：开始包、通道包、结束包
        this.progressTotalLength ++;
        this.progressTotalLength += this.mLowChannelMsgs == null?0:this.mLowChannelMsgs.length;
        this.progressTotalLength ++;

        while (!bExitThread) {
            //发送数据包,在方法内部调用反馈信息
            int result = sendMessages();

            if (this.rsListener == null) {
                continue;
            }

            // sendMessages returns either 0 or the first negative code, so only full success
            // passes this test.
            if (result>=0) {
                bExitThread = true;
            }
            String message = null;
            // Codes with no case here reach onEnd with a null message.
            switch (result) {
                case 0:
                    message = "成功";
                    break;
                case -2:
                    message = "缺少参数包";
                    break;
                case -20:
                    message = "其他错误";
                    break;
                case -21:
                    message = "网络错误";
                    break;
                case -3:
                    message = "数据库操作失败，请联系数据库管理员";
                    break;
                case -301:
                    message = "服务器无响应";
                    break;
                case -302:
                    message = "无法请求结果";
                    break;
                case -311:
                    message = "账号为空";
                    break;
                case -10:
                    message = "设备商账号验证失败，未知的设备";
                    break;
                case 1:
                    message = "数据包重复";
                    break;
                case 2:
                    message = "重复的历史数据";
                    break;
                case -1:
                    message = "数据格式错误";
                    break;
                case -300:
                    message = "app初始化失败";
                    break;
            }
            this.rsListener.onEnd(this.serverInfo, this.fileInfo,result, message);

            // Ends after a single report, so the whole sequence is never resent here; only the
            // per-package retries apply.
            break;
        }
    }

    /**
     * Sends the start package, every channel in index order, then the end package, and stops at
     * the first package that still fails after its retries, returning that code. After each
     * accepted package the current count rises by one, and the percent is current*100/total,
     * capped at 100. With a total of 5, the start package gives 20 and the third package gives 60.
     * A zero total reports 0 instead of dividing by zero.
     */
    private int sendMessages() {
        int result = sendStartJson();
        if (result<0) {
            return result;
        }
        progressCurrentLength ++;
        if (this.progressTotalLength == 0) {
            this.rsListener.onProgress(0);
        } else {
            int percent = progressCurrentLength * 100 / this.progressTotalLength;
            this.rsListener.onProgress(percent>100?100:percent);
        }

        //获得通道
        for (int channelIndex=0; channelIndex < this.mLowChannelMsgs.length; channelIndex ++) {
            result = sendChannelJson(channelIndex);
            if (result<0) {
                return result;
            }
            progressCurrentLength ++;
            if (this.progressTotalLength == 0) {
                this.rsListener.onProgress(0);
            } else {
                int percent = progressCurrentLength * 100 / this.progressTotalLength;
                this.rsListener.onProgress(percent>100?100:percent);
            }
        }

        result = sendEndJson();
        if (result<0) {
            return result;
        }
        progressCurrentLength ++;
        if (this.progressTotalLength == 0) {
            this.rsListener.onProgress(0);
        } else {
            int percent = progressCurrentLength * 100 / this.progressTotalLength;
            this.rsListener.onProgress(percent>100?100:percent);
        }

        return 0;
    }

    /**
     * Tries the start package at most five times. Any non-negative server code counts as accepted
     * and is returned as 0, while five failures return the last negative code. Each try may wait
     * up to the transport's 12-second timeout.
     */
    private int sendStartJson(){
        int result = 0;
        int failedCount = 5;//重发次数
        while (failedCount > 0) {
            result = sendMessagePackage(this.mLowStartMsg);
            if (result >= 0) {
                break;
            }
            failedCount --;
        }
        if (result<0) {
            return result;
        }
        return 0;
    }

    /**
     * Same five-try rule as the start package, applied to the channel at index.
     */
    private int sendChannelJson(int index) {
        int result = 0;
        int failedCount = 5;//重发次数
        while (failedCount > 0) {
            result = sendMessagePackage(this.mLowChannelMsgs[index]);
            if (result >= 0) {
                break;
            }
            failedCount --;
        }

        if (result<0) {
            return result;
        }
        return 0;
    }

    /**
     * Same five-try rule, applied to the end package.
     */
    private int sendEndJson() {
        int result = 0;
        int failedCount = 5;//重发次数
        while (failedCount>0) {
            result = sendMessagePackage(this.mLowEndMsg);
            if (result >= 0) {
                break;
            }
            failedCount--;
        }
        if (result<0) {
            return result;
        }
        return 0;
    }

    private void initMessages(SssDoc sssDoc){
        //信息头
        this.mLowStartMsg=new JsonMessage();
        this.mLowStartMsg.methodName="sendLowStartMsg";
        this.mLowStartMsg.json=getStartJson(sssDoc);
        this.mLowStartMsg.jsonKey="lowStartjson";

        //通道数据包
        this.mLowChannelMsgs=new JsonMessage[sssDoc.channelsNum];//通道个数包
        for (int index =0;index<this.mLowChannelMsgs.length;index++) {
            this.mLowChannelMsgs[index]=getChannelJson(sssDoc, index);
        }

        //文件尾包
        this.mLowEndMsg=new JsonMessage();
        this.mLowEndMsg.methodName="sendLowEndMsg";
        this.mLowEndMsg.json=getEndJson(sssDoc);
        this.mLowEndMsg.jsonKey="lowEndjson";
    }

    /**
     * Makes one SOAP 1.1 call to server.ServerIP using the package's method name and JSON key,
     * plus the account and password from serverInfo. It returns -301 when the call throws (no
     * response, timeout or transport error), -302 for a SOAP fault or an empty body, and otherwise
     * the first property of the reply parsed as an integer.
     */
    private int sendMessagePackage(JsonMessage jsonMessage)
    {
        String url = server.ServerIP;

        SoapObject rpc = new SoapObject("http://ws.vendor.example", jsonMessage.methodName);

        rpc.addProperty("account", serverInfo.getUserName());
        rpc.addProperty("pwd", serverInfo.getPassword());

        rpc.addProperty(jsonMessage.jsonKey, jsonMessage.json);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        envelope.dotNet = false;
        // Timeout is 12000 ms.
        HttpTransportSE httpse = new HttpTransportSE(url, 12000);
        try {
            // Sends an empty SOAPAction; the operation is chosen by the method name in the body.
            httpse.call("", envelope);
        } catch (Exception e) {
            e.printStackTrace();
            return -301;//服务器无响应
        }
        if (envelope.bodyIn instanceof SoapFault) {
            return -302;
        } else {
            String result = null;
            if (envelope.bodyIn != null)
            {
                // The reply's first property must be a decimal integer; otherwise Integer.parseInt
                // throws NumberFormatException out of this method.
                result =((SoapObject)envelope.bodyIn).getProperty(0).toString();
                return Integer.parseInt(result);
            }//返回结果
        }
        return -302;
    }

    /**
     * Identifies the upload with the same vendor, machine id, serial number, pile number and file
     * name as the other packages, with 状态 fixed at 1. A JSONException is printed and the partly
     * filled object is still returned, as in the other builders.
     */
    private String getEndJson(SssDoc sssDoc) {
        JSONObject jsonObject= new JSONObject();
        try {
            jsonObject.put("设备商标识", "examplevendor");
            jsonObject.put("测试仪编号", sssDoc.machineId);
            jsonObject.put("流水号", sssDoc.serialNo);//流水号
            jsonObject.put("试桩编号", sssDoc.pileNo);
            jsonObject.put("文件名", sssDoc.fileName);
            jsonObject.put("状态", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns null for a null document, an index above channelsNum, or a missing channel;
     * otherwise builds one package for the channel.
     */
    private JsonMessage getChannelJson(SssDoc sssDoc, int i){
        if (sssDoc == null){
            return null;
        }
        if(i>sssDoc.channelsNum) {
            return null;
        }
        SssDoc.ChannelData channel=sssDoc.channels[i];
        if (channel==null) {
            return null;
        }
        JsonMessage dataMsg=new JsonMessage();
        dataMsg.methodName="sendOnePasswayLowChannelMsg";//上传单通道数据
        JSONObject jsonObject= new JSONObject();
        try {
            jsonObject.put("设备商标识", "examplevendor");
            jsonObject.put("测试仪编号", sssDoc.machineId);
            jsonObject.put("流水号", sssDoc.serialNo);//流水号
            jsonObject.put("试桩编号", sssDoc.pileNo);
            jsonObject.put("文件名", sssDoc.fileName);
            // The blow count is 1-based: channel index 0 is sent as blow 1 of channelsNum, while
            // the start package sends 0.
            jsonObject.put("当前锤数", i+1);
            jsonObject.put("总锤数", sssDoc.channelsNum);
            jsonObject.put("记录时间", channel.sampleTime);
            // Samples are sent as one comma-joined string.
            jsonObject.put("数值", getNodeString(channel.sourceData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataMsg.json=jsonObject.toString();
        dataMsg.jsonKey="lowChanneljson";
        return dataMsg;
    }

    /**
     * Joins samples with commas and no spaces, using Java's float-to-string form: {1.5f, 2.0f}
     * gives "1.5,2.0"; a null or empty array gives an empty string.
     */
    private String getNodeString(float[] sourceData){
        StringBuilder temp=new StringBuilder();
        if (sourceData!=null){
            for(int i=0;i<sourceData.length;i++) {
                if (i!=0) {
                    temp.append(",");
                }
                temp.append(sourceData[i]);
            }
        }
        return temp.toString();
    }

    /**
     * Describes the whole test for the start package. Filter, sample interval, sensor factor and
     * point count come from channels[0], so at least one channel is required. With none, the array
     * access throws ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
     * Keys set to literal numbers are sent with those values as written.
     */
    private String getStartJson(SssDoc sssDoc) {
        JSONObject jsonObject= new JSONObject();

        try {
            jsonObject.put("设备商标识", "examplevendor");
            jsonObject.put("测试仪编号", sssDoc.machineId);
            jsonObject.put("流水号", sssDoc.serialNo);//流水号
            jsonObject.put("试桩编号", sssDoc.pileNo);
            jsonObject.put("当前锤数", 0);
            jsonObject.put("总锤数", sssDoc.channelsNum);
            jsonObject.put("测桩时间", sssDoc.testTime );
            jsonObject.put("工程名称", sssDoc.projectSite);
            jsonObject.put("文件名", sssDoc.fileName);
            jsonObject.put("文件类型",0);
            jsonObject.put("预设桩长", sssDoc.pileLength);
            jsonObject.put("桩径", sssDoc.pileDiameterA);
            jsonObject.put("预设波速", sssDoc.pileVelocity);
            jsonObject.put("高通滤波", 0);
            jsonObject.put("低通滤波", sssDoc.channels[0].filterFrequency);
            jsonObject.put("是否积分", sssDoc.jiFengState);
            jsonObject.put("探头类型", sssDoc.sensorType);
            jsonObject.put("E指数", 1);
            jsonObject.put("E指数放大位置", 0);
            jsonObject.put("桩头", 0);
            jsonObject.put("桩底", 1);
            jsonObject.put("缺陷位置", 0);
            jsonObject.put("采样间隔是否自动计算", 0);
            jsonObject.put("采样间隔", sssDoc.channels[0].sampleRate);
            jsonObject.put("探头系数", sssDoc.channels[0].sensitivity);
            // The sample count repeats channelsNum, the same value sent as 总锤数.
            jsonObject.put("采样数量", sssDoc.channelsNum);
            jsonObject.put("采样点数", sssDoc.channels[0].sampleLength );
            jsonObject.put("工地经度", sssDoc.gpsLongitude);//经度
            jsonObject.put("工地纬度", sssDoc.gpsLatitude);//纬度
            jsonObject.put("备注", "");
            jsonObject.put("点源距", 300);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
