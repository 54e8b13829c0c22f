/*
 * Uploads one sonic-wave test from the parsed sbeDoc as a chain of signed JSON messages. The chain
 * is a base record, then one message listing all sections, then one message of node measurements
 * per section, each step retried and reported as progress through rsListener. The shared uuid
 * links all messages as sonicWaveId, and secUuid[i] links the i-th section entry to that section's
 * node message. All JSON strings are built before anything is sent, and any failed step ends the
 * upload with its result code.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.DesUtil;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DgswSb extends DgswService {
    /**
     * uuid is the sonicWaveId shared by every message of one upload; secUuid holds one section id
     * per section index and is sized from secCount.
     */
    private String uuid=null;
    private String secUuid[]=null;
    private String baseJson=null;
    private String sectionJson=null;
    private String nodeJson[]=null;
    public DgswSb(RsListener rsListener, FileInfo fi,ServerInfo si) {
        super(rsListener, fi, si);
    }

    @Override
    public void uploadFile() {
        if(sbeDoc==null){
            rsListener.onEnd(serverInfo,fileInfo,-1,"sbeDoc对象为空");
            return;
        }
        SendResult result;
        int repeatTime;
        this.uuid= UUID.randomUUID().toString().replace("-","");
        // Ids must exist before the builders below run, because both the section list and the node
        // messages read secUuid by index.
        this.secUuid=new String[sbeDoc.secCount];
        for(int i=0;i<sbeDoc.secCount;i++) {
            secUuid[i] = UUID.randomUUID().toString().replace("-", "");
        }
        baseJson=createSbBaseJson();
        sectionJson= createSectionJson();
        nodeJson=createNodeJson();

        progressCurrentLength=0;
        // One step each for the base record and the section list plus one per section, e.g. 3
        // sections give 5 steps: 20, 40, then 60, 80, 100 percent.
        progressTotalLength=2+nodeJson.length;
        result=new SendResult();
        repeatTime=5;
        // At most six attempts, with repeatTime counting 5 down to 0; a failure after the last
        // attempt ends the upload before any section data is sent.
        while (repeatTime>=0&&result.resultCode!=0) {
            result= sendBaseJsonMessage(baseJson, "POST", "xcjc/data/uploadSonicWave", new String[]{"status"}, new String[]{"description"}, null);

            repeatTime--;
        }
        if(result.resultCode!=0){
            rsListener.onEnd(serverInfo,fileInfo,result.resultCode,getMessageByResultCode(result));
            return;
        }
        progressCurrentLength++;
        rsListener.onProgress(progressCurrentLength*100/progressTotalLength);

        // Forces a non-zero code so the retry loop runs at least once for the next message.
        result.resultCode=-1;
        repeatTime=5;
        while (repeatTime>=0&&result.resultCode!=0) {
            result= sendBaseJsonMessage(sectionJson, "POST", "xcjc/data/uploadSonicWaveFace", new String[]{"status"}, new String[]{"description"}, null);
            repeatTime--;
        }
        if(result.resultCode!=0){
            rsListener.onEnd(serverInfo,fileInfo,result.resultCode,getMessageByResultCode(result));
            return;
        }
        progressCurrentLength++;
        rsListener.onProgress(progressCurrentLength*100/progressTotalLength);

        // Null entries, from missing sections or failed JSON building, are skipped without
        // advancing progress, so progress can finish below 100.
        for(String json:nodeJson){
            if(json!=null){
                result.resultCode=-1;
                repeatTime=5;
                while (repeatTime>=0&&result.resultCode!=0) {
                    result= sendBaseJsonMessage(json, "POST", "xcjc/data/uploadSonicWaveData", new String[]{"status"}, new String[]{"description"}, null);
                    repeatTime--;
                }
                // The first node message that still fails after its retries stops the chain, and
                // its code is reported below.
                if(result.resultCode!=0){
                    break;
                }
                progressCurrentLength++;
                rsListener.onProgress(progressCurrentLength*100/progressTotalLength);
            }
        }

        // Reports the last result: the failed node message, or the last successful send when every
        // node message went through.
        rsListener.onEnd(serverInfo,fileInfo,result.resultCode,getMessageByResultCode(result));
    }

    private String[] createNodeJson(){
        // The array is indexed like sbeDoc.sections, so entry i carries the nodes of section i
        // under secUuid[i].
        String[] json=new String[sbeDoc.secCount];
        for(int i=0;i<sbeDoc.secCount;i++){
            SbeDoc.SectionData sd=sbeDoc.sections[i];
            if(sd!=null){

                JSONObject jo=new JSONObject();
                try {
                    jo.put("machineId",sbeDoc.machineId);
                    jo.put("sonicWaveId",uuid);//uuid
                    jo.put("sectionId",secUuid[i]);//截面id
                    jo.put("swDList",createNodeJsonList(sd,i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error leaves this entry null, and uploadFile then skips it.
                    continue;
                }
                addSignature(jo);
                json[i]=jo.toString();
            }
        }
        return json;
    }
    private JSONArray createNodeJsonList(SbeDoc.SectionData sd,int secId){
        JSONArray jsonArray=new JSONArray();
        for(int i=0;i<sd.nodeCount;i++){
            SbeDoc.NodeData data=sd.nodes[i];
            if(data!=null) {

                JSONObject json = new JSONObject();
                try {
                    // curValidData is the node index within the section, so gaps from null nodes
                    // remain visible in the numbering.
                    json.put("curValidData",i);//当前有效数据
                    json.put("uuid", UUID.randomUUID().toString().replace("-", ""));//uuid
                    json.put("depth", data.depth);//当前深度
                    json.put("sampleTime", data.sampleTime);//采集时间
                    // Gain and delay are formatted and then truncated to int, e.g. a gain of 63.9
                    // is sent as 63.
                    json.put("gain", (int)Float.parseFloat(String.format(Locale.US, "%.6f", data.gain)));//增益
                    json.put("delay",(int)Float.parseFloat(String.format(Locale.US, "%.3f", data.delayTime)));//延时偏移（正整数）
                    // Reported as the first-peak position plus 10 samples, while T1 sends the
                    // first peak itself truncated to int.
                    json.put("sWMaxI",data.firstPeakPos+10f);//声波最大能量位置
                    json.put("T1",(int)data.firstPeakPos);//Tc
                    json.put("T",(int)Float.parseFloat(String.format(Locale.US, "%.4f", data.time)));

                    json.put("V",(int)data.V);//返回的速度
                    // Amplitude is truncated to int and then narrowed to short, which wraps values
                    // outside the short range.
                    json.put("A",(short)(int)data.A);//  振幅
                    json.put("P",0);//相位
                    json.put("PSD",(int)Float.parseFloat(String.format(Locale.US, "%.6f", data.psd)));
                    json.put("waveData",getShortStringV(data.wave));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(json);
            }
        }
        return jsonArray;
    }

    private String createSectionJson(){
        JSONObject json=new JSONObject();
        try {
            json.put("machineId",sbeDoc.machineId);//仪器id
            json.put("sonicWaveId",uuid);//uuid
            json.put("swfList",createSectionListJson());
            addSignature(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addSignature(json);
        return json.toString();
    }
    /**
     * Null sections are left out, and a section whose JSON fails is also skipped, so swfList can
     * hold fewer entries than secCount.
     */
    private JSONArray createSectionListJson(){
        JSONArray jsonArray=new JSONArray();
        for(int i=0;i<sbeDoc.secCount;i++){
            SbeDoc.SectionData sd=sbeDoc.sections[i];
            if(sd!=null){
                JSONObject json=new JSONObject();
                try {
                    json.put("sectionId",secUuid[i]);//截面id
                    json.put("testMode",sd.testMode);//检测方式
                    json.put("sectionNo",sd.getSectionName());//截面编号
                    json.put("tubeDistance",sd.trl);//声测管间距
                    json.put("sensorDE",sd.xcHeight);//传感器高度
                    json.put("zeroTime", (int)Float.parseFloat(String.format(Locale.US, "%.2f", sd.sysZeroTime)));//系统零值
                    // startDepth is divided by 1000 and kept to four decimals, e.g. 1500 becomes
                    // 1.5; depth below uses the same value rounded to two decimals.
                    json.put("initialDepth", Float.parseFloat(String.format(Locale.US, "%.4f",sd.startDepth/1000f)));//初始深度
                    json.put("nodesCount",sd.nodeCount);//测点数
                    json.put("avgV", (int)sd.getSectionAverageV());//平均速度
                    json.put("avgA", (int)sd.getSectionAverageA());//平均振幅
                    json.put("avgF",sd.getFirstFre());//平均频率
                    json.put("minV",(int)sd.getSectionMinV());//最小速度
                    json.put("minA",(int)sd.getSectionMinA());//最小振幅
                    json.put("VC",0);//波速越限值
                    json.put("AC",0);//振幅越限值
                    json.put("FC",0);//频率越限值
                    json.put("SV",0);//最小截面波速
                    json.put("SA",0);//最小截面振幅
                    json.put("SF",0);//最小截面频率
                    json.put("cveV",0);//波速变异系数
                    json.put("cveAmp",0);//振幅变异系数
                    json.put("cveFreq",0);//频率变异系数
                    json.put("homogeneity","1");//均衡性
                    json.put("depth", Float.parseFloat(String.format(Locale.US, "%.2f",sd.startDepth/1000f)));//深度
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                jsonArray.put(json);
            }
        }
        return jsonArray;
    }
    private String createSbBaseJson() {
        JSONObject json=new JSONObject();
        try {

            String remark=serverInfo.getRemark();
            String[] dytPileId = null;
            // Plan ids come from a remark with at least three underscore-separated parts, else
            // from the plan held by HomeActivity, else empty strings.
            if(remark.length()>0) dytPileId = serverInfo.getRemark().split("_");
            if(dytPileId!=null&&dytPileId.length>=3){
                json.put("planNum",dytPileId[0]);//方案编号
                json.put("planId",dytPileId[1]);// 方案id
                json.put("pileId",dytPileId[2]);// 方案中桩id
            } else{
                if(HomeActivity.instance.dgswPlan!=null){
                    json.put("planNum", HomeActivity.instance.dgswPlan.planNum);//方案编号
                    json.put("planId",HomeActivity.instance.dgswPlan.planId);// 方案id
                    json.put("pileId",HomeActivity.instance.dgswPlan.getDyPileId(serverInfo.getPileNo()));// 方案中桩id
                }else{
                    json.put("planNum", "");//方案编号
                    json.put("planId","");// 方案id
                    json.put("pileId","");// 方案中桩id
                }
            }
            json.put("serialNo",serverInfo.getSerialNo());//设备编号
            json.put("pileNo",sbeDoc.pileNo);//桩号
            json.put("sonicWaveId",uuid);//uuid
            json.put("vendorId","RS");//厂商id
            json.put("machineId",sbeDoc.machineId);//仪器id
            json.put("standard",1);//标准 输入1
            json.put("startTime",sbeDoc.testTime);//检测时间
            json.put("fileName",serverInfo.getFileName());//文件名


            json.put("pileType","");
            json.put("pileDiameter",sbeDoc.getShPileDiameterInfo());//桩径
            // Rounded to two decimals and then truncated, so 12.999 becomes 13 but 12.5 becomes
            // 12.
            json.put("pileLength", (int)Float.parseFloat(String.format(Locale.US, "%.2f",sbeDoc.pileLength)));//桩长
            json.put("step",sbeDoc.getStepMM());//步长

            json.put("totalPipe", sbeDoc.tubeCount);//声测管数
            json.put("sampleInterval", (int)Float.parseFloat(String.format(Locale.US, "%.2f",sbeDoc.getSampleInterval())));//采样间隔
            json.put("samplePoints",sbeDoc.getSampleLength());//采样点数

            json.put("aDBytes",sbeDoc.AdBytes);//A/D分辨率
            json.put("angle",sbeDoc.angle);//角度
            json.put("highFilter",10);//高通滤波
            json.put("lowFilter",sbeDoc.getLowFilter());//低通滤波
            // The ratio is rounded to one decimal, truncated, and then kept within 1 to 9, e.g.
            // 3.96 gives 4, 0.4 gives 1 and 12.7 gives 9.
            int ratio=(int)Float.parseFloat(String.format(Locale.US, "%.1f",sbeDoc.AmpRatio));
            if(ratio <=0) { ratio = 1; }
            if(ratio >9.99f) { ratio =9; }
            json.put("ampRatio",ratio);//放大倍数

            json.put("customParam",new JSONObject());
            json.put("sectionCount",sbeDoc.secCount);
            // Any encryption failure blanks both coordinates together.
            try{
                json.put("coordinateX", DesUtil.encryptDES(sbeDoc.gpsLongitude+"", "DES_KEY_PLACEHOLDER"));//经度
                json.put("coordinateY", DesUtil.encryptDES(sbeDoc.gpsLatitude+"", "DES_KEY_PLACEHOLDER"));//纬度
            }catch (Exception ex){
                json.put("coordinateX", "");//经度
                json.put("coordinateY", "");//纬度
            }
            json.put("transmitDiameter",(int)Float.parseFloat(String.format(Locale.US, "%.1f",sbeDoc.sensorDiameter)));//换能器直径
            json.put("voltage",500);//幅值/电压
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addSignature(json);
        return json.toString();

    }
    /**
     * Joins the samples with commas and no spaces, e.g. 5, -2 becomes "5,-2"; an empty array gives
     * an empty string.
     */
    private String getShortStringV(short[] shortsV){
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<shortsV.length;i++){
            if(i!=0) sb.append(",");
            try {
                sb.append(shortsV[i]);
            } catch (Exception e) {
                e.printStackTrace();
                sb.append(shortsV[i]);
            }
        }
        return sb.toString();
    }



}
