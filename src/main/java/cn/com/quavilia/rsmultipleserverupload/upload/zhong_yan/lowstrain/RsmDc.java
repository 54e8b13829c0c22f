/*
 * Uploads one low-strain test record to a server in three stages of JSON messages: a start message
 * with pile and sampling parameters, one data message per channel, and an end message. uploadFile
 * checks the server and the parsed document and fills in a missing machine id. It then builds
 * every message once through InitMessages and calls SendMessages for up to five connected
 * attempts, passing each attempt's code and text to the listener. mSendStatus and the per-message
 * bsuccess flags let a retry pick up after the stages and channel messages that already went
 * through, while the inherited progress counters advance per stage. A second builder, which splits
 * channels into 64-sample records, stands beside the one the upload path uses.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.lowstrain;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc.ChannelData;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.JsonMessage;

public class RsmDc extends RSMBJTKService {
    private final String TAG = "RsmDc";
    public RsmDc(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) throws Exception {
        super(rsListener,fileInfo,serverInfo);
        // Runs in the constructor, so it acts on the document once per upload object, before
        // uploadFile builds any message from it.
        sssDoc.handleLowStrainTestChannelData();
    }

    /**
     * Null until InitMessages runs in uploadFile.
     */
    JsonMessage mLowStartMsg = null;
    /**
     * One slot per channel; a slot stays null when its channel is null.
     */
    JsonMessage[] mLowChannelMsgs = null;
    JsonMessage mLowEndMsg = null;
    
    /**
     * One flag each for the start, channel and end stages. A flag is set once its stage returns a
     * non-negative code and is never reset, so later attempts in uploadFile skip finished stages.
     */
    private boolean[] mSendStatus = {false,false,false};

    /**
     * Called after the machine id fallback, so all three stages carry the filled-in id.
     */
    private void InitMessages(SssDoc sssDoc){
        mLowStartMsg = CreateSendLowStartJsonMessage(sssDoc);
        mLowChannelMsgs = CreateSendOnePasswayLowChannelJsonMessage(sssDoc);
        mLowEndMsg = CreateSendLowEndJsonMessage(sssDoc);
    }

    @Override
    public void uploadFile() {
        // The base upload step runs first; the checks below read server and sssDoc only after it.
        super.uploadFile();

        if(server==null){
            rsListener.onEnd(serverInfo,fileInfo,-4,"无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }

        if (sssDoc == null) {
            rsListener.onEnd(serverInfo,fileInfo,-5,"非标准的动测文件");
            return;
        }

        // The id from the file info is used only when the document has none; an existing document
        // id is kept as it is.
        boolean b1 = sssDoc.machineId == null || sssDoc.machineId.isEmpty();
        boolean b2 = fileInfo.getMachineId() != null;
        if (b1 && b2) {
            sssDoc.machineId = fileInfo.getMachineId();
        }

        Log.i(TAG+"该文件流水号",sssDoc.serialNo);

        InitMessages(sssDoc);

        int count = 5;
        int ret = 0;
        // The total gains one unit for the start stage, one per channel slot and one for the end
        // stage. With 3 channel slots it grows by 5 over whatever the base class left in it.
        progressTotalLength++;
        progressTotalLength += mLowChannelMsgs==null?0:mLowChannelMsgs.length;
        progressTotalLength++;
        // Only connected attempts use up the count. While bConnectToServer is false the loop
        // sleeps and keeps waiting until a connection comes or bExitThread is set.
        while(count > 0 && !bExitThread){
            if(bConnectToServer) {
                ret = SendMessages();
                if (rsListener != null) {
                    // bExitThread is set only inside the listener check, so with no listener all
                    // five connected attempts run, even after a success.
                    if(ret >= 0){//只有有结果的才跳出循环
                        bExitThread = true;
                    }
                    String sn = null;
                    // Codes not listed here leave sn null. onEnd runs after every connected
                    // attempt, failed ones included, so a listener can receive several negative
                    // results before the last one.
                    switch (ret){
                        case 0:
                            sn = "成功";
                            break;
                        case -10:
                            sn = "设备商账号验证失败，未知的设备";
                            break;
                        case -3:
                            sn = "数据库操作失败，请联系数据库管理员";
                            break;
                        case -311:
                            sn = "账号为空";
                            break;
                        case -20:
                            sn = "其他错误";
                            break;
                        case -21:
                            sn = "网络错误";
                            break;
                        case -2:
                            sn = "缺少参数包";
                            break;
                        case -301:
                            sn = "服务器无响应";
                            break;
                        case -302:
                            sn = "无法请求结果";
                            break;
                        case -300:
                            sn = "app初始化失败";
                            break;
                        case 1:
                            sn = "数据包重复";
                            break;
                        case 2:
                            sn = "重复的历史数据";
                            break;
                        case -1:
                            sn = "数据格式错误";
                            break;
                    }
                    rsListener.onEnd(serverInfo,fileInfo, ret, sn);
                }
            }else{
                //未连接时等待，不计入重试次数
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Reached only after a connected attempt; the unconnected branch skips it through
            // continue.
            count--;
        }
    }

    /**
     * Returns the first negative code a stage gives, or 0 once all three stages are done.
     */
    private int SendMessages(){
        if(!mSendStatus[0]){
            int ret = SendLowStartMsg();
            if(ret < 0){
                return ret;
            }
            mSendStatus[0] = true;
        }
        // The counter advances outside the flag check, so a stage finished on an earlier attempt
        // counts again. With a total of 4 (two channels), a channel failure leaves the counter at
        // 1. The retry then gives 2, 4 and finally 5, or 125%, which the clamp holds at 100.
        progressCurrentLength++;
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            // Integer percent; the zero check above keeps the division safe when the total is 0.
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }

        if(!mSendStatus[1]){
            int ret = SendLowChannelMsg();
            if(ret < 0){
                return ret;
            }
            mSendStatus[1] = true;
        }
        // Counts every channel slot, null ones included, matching how uploadFile sized the total.
        int l = mLowChannelMsgs==null?0:mLowChannelMsgs.length;
        progressCurrentLength += l;
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }

        if(!mSendStatus[2]){
            int ret = SendLowEndMsg();
            if(ret < 0){
                return ret;
            }
            mSendStatus[2] = true;
        }
        progressCurrentLength++;
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }

        return 0;
    }

    /**
     * A missing start message gives -3 without any send. Any non-negative SendMessage result
     * counts as success and becomes 0, so codes 1 and 2 from the switch never reach uploadFile
     * from this stage.
     */
    private int SendLowStartMsg(){
        int ret = 0;
        JsonMessage msg = mLowStartMsg;
        if(msg==null){
            return -3;
        }

        int count = 5;
        while(count>0){
            ret = SendMessage(msg);
            if(ret >=0){
                return 0;
            }
            count--;
        }

        return ret;
    }

    /**
     * No channel messages counts as success. Each of up to five rounds resends only messages whose
     * bsuccess is still false. It returns 0 when a round counts every slot, or otherwise the
     * result of the last send made.
     */
    private int SendLowChannelMsg(){
        JsonMessage[] msgs = mLowChannelMsgs;
        if(msgs == null){
            return 0;
        }

        int l = msgs.length;
        if(l == 0){
            return 0;
        }

        int ret = 0;
        int count = 5;

        while(count>0){
            int n = 0;//成功的次数
            for(int i=0;i<l;i++){
                JsonMessage msg = msgs[i];
                // A null slot is skipped without being counted in n.
                if(msg==null){
                    continue;
                }

                if(!msg.bsuccess){
                    ret =  SendMessage(msg);
                    if(ret < 0){
                        continue;
                    }else{
                        msg.bsuccess=true;
                    }
                }

                n++;
            }

            if(n==l){
                return 0;
            }
            count--;
        }

        return ret;
    }


    /**
     * Unlike the start stage, a missing end message counts as success and returns 0.
     */
    private int SendLowEndMsg(){
        int ret = 0;
        JsonMessage msg = mLowEndMsg;
        if(msg==null){
            return ret;
        }

        int count = 5;
        while(count>0){
            ret = SendMessage(msg);
            if(ret >=0){
                return 0;
            }
            count--;
        }

        return ret;
    }

    /**
     * A null document gives null, which SendLowStartMsg turns into -3. The JSON is built by
     * concatenation: numbers go in unquoted, pile number, project name and file name pass through
     * esc, and the other strings are inserted as they are.
     */
    public JsonMessage CreateSendLowStartJsonMessage(SssDoc doc){
        if(doc==null){
            return null;
        }

        JsonMessage message = new JsonMessage();
        message.methodName = "sendLowStartMsg";
        message.jsonKey = "lowStartjson";
        // The sampling fields are read from the first channel only, through the document's
        // getters, which also answer for a document without channels.
        StringBuilder sb = new StringBuilder("{");

        //设备标识
        sb.append("\"设备商标识\":\"").append("quavilia").append("\",");
        //终端标识
        sb.append("\"测试仪编号\":\"").append(doc.machineId) .append("\",");
        //流水号
        sb.append("\"流水号\":\"").append(doc.serialNo) .append("\",");

        //桩号
        sb.append("\"试桩编号\":\"").append(esc(doc.pileNo)) .append("\",");
        //当前锤数----总锤数
        sb.append("\"当前锤数\":").append("1") .append(",");
        // Each channel counts as one hammer blow, with the current blow fixed at 1.
        sb.append("\"总锤数\":").append(doc.channelsNum) .append(",");
        //测桩时间
        sb.append("\"测桩时间\":\"").append(doc.testTime).append("\",");
        //工程名
        sb.append("\"工程名称\":\"").append(esc(doc.projectSite)).append("\",");
        //文件名
        sb.append("\"文件名\":\"").append(esc(fileInfo.getFileName())).append("\",");

        //文件类型
        sb.append("\"文件类型\":").append("0").append(",");

        //预设桩长
        sb.append("\"预设桩长\":").append(doc.pileLength).append(",");
        //桩径
        sb.append("\"桩径\":").append(doc.pileDiameterA) .append(",");
        //预设波速
        sb.append("\"预设波速\":").append(doc.pileVelocity) .append(",");
        //高通滤波
        sb.append("\"高通滤波\":").append("0") .append(",");
        //低通滤波
        sb.append("\"低通滤波\":").append((int)(doc.GetLowFilter())) .append(",");

        //是否积分
        sb.append("\"是否积分\":").append(doc.jiFengState).append(",");
        //探头类型
        sb.append("\"探头类型\":").append(doc.sensorType) .append(",");
        //E指数
        sb.append("\"E指数\":").append("1") .append(",");
        //E指数放大位置
        sb.append("\"E指数放大位置\":").append("0") .append(",");
        //桩头
        sb.append("\"桩头\":").append("0") .append(",");
        //桩底
        sb.append("\"桩底\":").append("1") .append(",");
        //缺陷位置
        sb.append("\"缺陷位置\":").append("0") .append(",");

        //采样间隔是否自动计算
        sb.append("\"采样间隔是否自动计算\":").append("0") .append(",");
        //采样间隔
        sb.append("\"采样间隔\":").append(doc.getSampleRate()) .append(",");
        //探头系数
        sb.append("\"探头系数\":").append(doc.GetSensorSensitivity()) .append(",");
        //采样点数
        sb.append("\"采样点数\":").append(doc.getSampleLength()) .append(",");
        //采样数量----通道数
        sb.append("\"采样数量\":").append(doc.channelsNum) .append(",");

        //工地经度
        sb.append("\"工地经度\":").append(doc.gpsLongitude).append(",");
        //工地纬度
        sb.append("\"工地纬度\":").append(doc.gpsLatitude).append(",");

        //附加信息
        sb.append("\"备注\":\"").append(" ") .append("\",");

        //点源距
        sb.append("\"点源距\":").append("300").append("}");

        // The JSON text stays on the message, and the message's methodName and jsonKey go with it
        // to SendMessage.
        message.json = sb.toString();

        return message;
    }


    /**
     * Builds one message per channel, with its full sample series as a single string. A null
     * document or zero channels gives null, which the channel stage treats as nothing to send. The
     * array is sized channelsNum, and n advances only for channels that were built, so null
     * channels leave null slots at the end.
     */
    public JsonMessage[] CreateSendOnePasswayLowChannelJsonMessage(SssDoc doc){
        if(doc==null){
            return null;
        }

        if(doc.channelsNum==0){
            return null;
        }

        JsonMessage[] messages = new JsonMessage[doc.channelsNum];

        int n = 0;

        for(int i=0;i < doc.channelsNum;i++){

            // doc.channels must hold at least channelsNum entries.
            ChannelData channel = doc.channels[i];

            if(channel == null){
                continue;
            }

            StringBuilder sb =new StringBuilder("{");

            //设备标识
            sb.append("\"设备商标识\":\"").append("quavilia").append("\",");
            //终端标识
            sb.append("\"测试仪编号\":\"").append(doc.machineId).append("\",");

            //流水号
            sb.append("\"流水号\":\"").append(doc.serialNo) .append("\",");
            //桩号
            sb.append("\"试桩编号\":\"").append(esc(doc.pileNo)).append("\",");
            //文件名
            sb.append("\"文件名\":\"").append(esc(fileInfo.getFileName())).append("\",");
            //当前锤数----总锤数
            sb.append("\"当前锤数\":").append(i + 1).append(",");
            // The current blow comes from the slot position i, not from n, so a skipped null
            // channel leaves a gap in the numbering instead of shifting the later numbers down.
            sb.append("\"总锤数\":").append(doc.channelsNum).append(",");

            //记录时间
            sb.append("\"记录时间\":\"").append(channel.sampleTime).append("\",");


            //数值
            String data = CreateSendLowChannelFullDataJsonString(channel);

            // The samples go in as one quoted string. If the data builder returns null,
            // StringBuilder appends the text null.
            sb.append("\"数值\":\"").append(data) .append("\"");

            sb.append("}");

            JsonMessage message = new JsonMessage();
            message.methodName = "sendOnePasswayLowChannelMsg";
            message.jsonKey = "lowChanneljson";
            message.json = sb.toString();

            messages[n++] = message;
        }

        return messages;
    }

    /**
     * Joins the first sampleLength values with commas and no trailing comma: with a sampleLength
     * of 3 the result is v0,v1,v2, and with 0 it is empty. sourceData must hold at least
     * sampleLength values.
     */
    public String CreateSendLowChannelFullDataJsonString(ChannelData channel) {

        if (channel.sourceData == null) {
            return null;
        }

        int sampleLength = channel.sampleLength;

        StringBuilder sb = new StringBuilder();

        for(int m=0; m<sampleLength; m++){
            if(m<sampleLength-1){
                sb.append(channel.sourceData[m] + ",");
            }else{
                sb.append(channel.sourceData[m]);
            }
        }

        return sb.toString();
    }

    /**
     * Does not check for a null document. The file name comes from doc.fileName, not from
     * fileInfo, and the state is fixed at 1.
     */
    public JsonMessage CreateSendLowEndJsonMessage(SssDoc doc){
        JsonMessage message = new JsonMessage();
        StringBuilder sb =new StringBuilder("{");
        //设备标识
        sb.append("\"设备商标识\":\"").append("quavilia").append("\",");
        //终端标识
        sb.append("\"测试仪编号\":\"").append(doc.machineId).append("\",");

        //流水号
        sb.append("\"流水号\":\"").append(doc.serialNo) .append("\",");
        //桩号
        sb.append("\"试桩编号\":\"").append(esc(doc.pileNo)).append("\",");
        //文件名
        sb.append("\"文件名\":\"").append(esc(doc.fileName)).append("\",");

        //状态
        sb.append("\"状态\":").append("1").append("}");
        message.methodName = "sendLowEndMsg";
        message.jsonKey = "lowEndjson";
        message.json = sb.toString();

        return message;
    }

    /**
     * Splits each channel into records of 64 samples and builds one message per record, tagged
     * with both the channel and the record number. The array is sized by GetChannelsMsgCount,
     * which counts in the same way, so the write index n fills it exactly.
     */
    public JsonMessage[] CreateSendLowChannelJsonMessage(SssDoc doc){
        if(doc==null){
            return null;
        }

        int n =  GetChannelsMsgCount(doc);
        if(n==0){
            return null;
        }

        JsonMessage[] messages = new JsonMessage[n];

        // n is reused as the write index from here on.
        n = 0;

        for(int i=0;i < doc.channelsNum;i++){

            ChannelData channel = doc.channels[i];

            if(channel==null){
                continue;
            }


            // Holds the prefix shared by every record of this channel; it is left open after the
            // trailing comma so each copy can add its own fields.
            StringBuilder sb =new StringBuilder("{");
            //设备标识
            sb.append("\"设备商标识\":\"").append("quavilia").append("\",");
            //终端标识
            sb.append("\"测试仪编号\":\"").append(doc.machineId).append("\",");

            //流水号
            sb.append("\"流水号\":\"").append(doc.serialNo) .append("\",");
            //桩号
            sb.append("\"试桩编号\":\"").append(doc.pileNo).append("\",");

            //当前锤次
            sb.append("\"当前锤数\":").append(i + 1).append(",");
            //总锤数
            sb.append("\"总锤数\":").append(doc.channelsNum).append(",");

            //记录时间
            sb.append("\"记录时间\":\"").append(doc.testTime).append("\",");

            //通道
            sb.append("\"通道\":").append(i+1).append(",");

            // A channel of 1000 samples gives 15 records here, numbered 1 to 15.
            String[] dataStrings = CreateSendLowChannelDataJsonString(channel);

            for(int j =0;j<dataStrings.length;j++){
                String data = dataStrings[j];

                // Copies the prefix so that each record adds its own record number and values
                // without changing sb.
                StringBuilder sb1 =new StringBuilder(sb.toString());
                //记录号
                sb1.append("\"记录号\":").append(j+1).append(",");
                //数值
                sb1.append("\"数值\":\"").append(data) .append("\"");

                sb1.append("}");

                JsonMessage message = new JsonMessage();
                message.methodName = "sendLowChannelMsg";
                message.jsonKey = "lowChanneljson";
                message.json = sb1.toString();

                messages[n++] = message;
            }
        }

        return messages;
    }

    public String[] CreateSendLowChannelDataJsonString(ChannelData channel) {

        if (channel.sourceData == null) {
            return null;
        }

        int sampleLength = channel.sampleLength;
        // Whole blocks only: 1000 samples give 15 blocks covering 960 samples, and the last 40 are
        // not sent. A sampleLength below 64 gives an empty array, so that channel produces no
        // messages.
        int N = sampleLength / 64;

        String[] strings = new String[N];

        for(int s=0;s<N;s++) {
            StringBuilder sb = new StringBuilder();

            for (int m = 0; m < 64; m++) {
                if (m < 64 - 1) {
                    sb.append(channel.sourceData[s*64 + m] + ",");
                } else {
                    sb.append(channel.sourceData[s*64 + m]);
                }
            }

            strings[s] = sb.toString();
        }

        return strings;
    }

    /**
     * Adds sampleLength / 64 for each non-null channel, the same number of records
     * CreateSendLowChannelJsonMessage writes; channels of 1024 and 100 samples give 16 + 1 = 17.
     */
    public int GetChannelsMsgCount(SssDoc doc){
        int n = 0;

        for(int i=0;i < doc.channelsNum;i++){

            ChannelData channel = doc.channels[i];

            if(channel==null){
                continue;
            }

            n += (channel.sampleLength /64);
        }

        return n;
    }
}
