/*
 * Builds one high-strain test record from the parsed sssDoc and posts it to
 * xcjc/data/uploadHighStrain, retrying on failure and reporting progress and the outcome through
 * rsListener. uploadFile first creates the record id, then createGyBaseJson assembles the
 * top-level object. That object embeds a one-element hammer list from createGyChannelList, which
 * embeds the per-channel list from createCdList, and each channel carries a waveform string from
 * getShortStringV. The finished object is signed with addSignature and sent as a string, so uuid
 * must be set before createGyBaseJson runs.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.DesUtil;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DgswGy extends DgswService {
    /**
     * Record id written as highStrainId, regenerated on every uploadFile call so each upload is a
     * new record on the server.
     */
    private String uuid=null;
    private String baseJson=null;
    public DgswGy(RsListener rsListener, FileInfo fi,ServerInfo si) {
        super(rsListener, fi, si);
    }

    @Override
    public void uploadFile() {
        // Without a parsed document nothing can be built, so the upload ends at once with code -1.
        if(sssDoc==null){
            rsListener.onEnd(serverInfo,fileInfo,-1,"sssDoc对象为空");
            return;
        }
        SendResult result;
        int repeatTime;
        // Dropping the dashes leaves a 32-character hex id.
        this.uuid= UUID.randomUUID().toString().replace("-","");
        baseJson=createGyBaseJson();

        // Only one request follows, so progress jumps straight to 60 and the final report comes
        // through onEnd.
        rsListener.onProgress(60);

        result=new SendResult();
        repeatTime=5;
        // repeatTime counts 5 down to 0, giving at most six attempts; the loop stops as soon as
        // resultCode is 0.
        while (repeatTime>=0&&result.resultCode!=0) {
            result= sendBaseJsonMessage(baseJson, "POST", "xcjc/data/uploadHighStrain", new String[]{"status"}, new String[]{"description"}, null);
            repeatTime--;
        }
        // Reports the code of the last attempt, whether it succeeded or was the sixth failure.
        rsListener.onEnd(serverInfo,fileInfo,result.resultCode,getMessageByResultCode(result));
    }


    private String createGyBaseJson() {
        JSONObject json=new JSONObject();
        try {
            String remark=serverInfo.getRemark();
            String[] dytPileId = null;
            // A remark with at least three underscore-separated parts supplies the plan ids
            // directly, e.g. "A_12_7" gives planNum "A", planId "12" and pileId "7"; extra parts
            // are ignored.
            if(remark.length()>0) dytPileId = serverInfo.getRemark().split("_");
            if(dytPileId!=null&&dytPileId.length>=3){
                json.put("planNum",dytPileId[0]);//方案编号
                json.put("planId",dytPileId[1]);// 方案id
                json.put("pileId",dytPileId[2]);// 方案中桩id
            } else{
                // Otherwise the ids come from the plan held by HomeActivity, with the pile id
                // looked up by pile number; with no plan all three are empty strings.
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
            json.put("pileNo",sssDoc.pileNo);//桩号
            json.put("highStrainId",uuid);//uuid
            json.put("vendorId","RS");//厂商id
            json.put("machineId",sssDoc.machineId);//仪器id
            json.put("fileName",serverInfo.getFileName());//文件名
            json.put("testTime",sssDoc.testTime);//检测时间
            json.put("totalHammers",1);//锤击数（打桩记录）
            json.put("fileType",0);//文件类型 0业务文件 1图片文件
            // Any encryption failure blanks both coordinates together rather than leaving one of
            // them encrypted.
            try{
                json.put("coordinateX", DesUtil.encryptDES(sssDoc.gpsLongitude+"", "DES_KEY_PLACEHOLDER"));//经度
                json.put("coordinateY", DesUtil.encryptDES(sssDoc.gpsLatitude+"", "DES_KEY_PLACEHOLDER"));//纬度
            }catch (Exception ex){
                json.put("coordinateX", "");//经度
                json.put("coordinateY", "");//纬度
            }
            json.put("hdList",createGyChannelList());//打桩记录集合

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, so a partially filled object is still signed and
        // returned.
        addSignature(json);
        return json.toString();
    }

    private JSONArray createGyChannelList(){
        JSONArray jsonArray=new JSONArray();
        // Sample count and interval for the hammer record come from the first channel only.
        SssDoc.ChannelData cd=sssDoc.channels[0];
        JSONObject item=new JSONObject();
        try {
            item.put("curHammer",0);//当前锤击 不需要

            item.put("pileDiameter",sssDoc.pileDiameterA);//桩径

            // Formatting with Locale.US keeps a '.' decimal separator so parseFloat accepts it;
            // e.g. 12.3456 becomes "12.35" and then 12.35f.
            item.put("pileLength",Float.parseFloat(String.format(Locale.US,"%.2f",sssDoc.pileLength)));//入土深度 桩长 只保留两位小数

            item.put("lengthUnderSensor",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.lengthUnderSensor)));//传感器距桩尖长度
            item.put("channelNumber",sssDoc.channelsNum);//通道数
            item.put("lengthInSoil",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.lengthUnderSensor)));//入土长度 只保留两位小数

            item.put("testArea",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.sectionArea)));//检测面积（桩面积） 只保留两位小数

            item.put("bottomArea",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.bottomArea)));//桩尖面积

            item.put("pileArea",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.sectionArea)));

            item.put("pileDensity",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.density)));//桩密度
            item.put("testDensity",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.density)));//检测密度


            // The cast truncates toward zero, e.g. 3812.9 becomes 3812.
            item.put("avgSpeed", (int) sssDoc.pileVelocity);//平均速度 只取整数
            item.put("testSpeed",(int) sssDoc.pileVelocity);//检测速度

            item.put("Js",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.jc)));

            // Multiplied by 1000 and truncated, e.g. 1.5 becomes 1500.
            item.put("hammerDropheight", (int)(sssDoc.hammerDropHeight*1000));//锤落高

            item.put("hammerWeight",(int)sssDoc.hammerWeight);//锤重

            item.put("samplePoints",cd.sampleLength);//采样点数
            item.put("sampleInterval",(int)cd.sampleRate);//采样间隔
            item.put("powerBearing",0);//功率角
            item.put("depthIn",Float.parseFloat(String.format(Locale.US, "%.2f",sssDoc.depthIn)));//阻止值 只保留两位小数

            item.put("preDepthPerHammer",0);//每时贯入度 不录入

            item.put("RSP",0);//最小阻抗 不录入

            item.put("RMX",0);//最大阻抗 不录入

            item.put("RSU",0);//上支阻抗 不录入

            item.put("FMX",0);//最大力值 不录入

            item.put("VMX",0);//最大速度 不录入

            item.put("EMX",0);//能量最值 不录入

            item.put("DMX",0);//最大贯入 不录入

            item.put("DFN",0);//残余贯入度 不录入

            item.put("CSX",0);//最大压应力 不录入

            item.put("TSX",0);//最大拉应力 不录入

            item.put("cileTop",0);//桩顶锤击力 不录入

            item.put("cileBottom",0);//桩尖锤击力 不录入
            item.put("cectionCircum",sssDoc.sectionPerimeter);//桩周长

            // A strength such as "C30" becomes "30", then 30; text that is not numeric after
            // removing C throws NumberFormatException, which the JSONException handler does not
            // catch.
            item.put("concreteStrength",(int)Float.parseFloat(sssDoc.concreteStrength.replace("C","")));//混凝土强度
            item.put("customParam",new JSONObject());
            item.put("cdList",createCdList());//通道数组

        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(item);
        return jsonArray;
    }

    private JSONArray createCdList(){
        JSONArray jsonArray=new JSONArray();
        // One entry per channel up to channelsNum, numbered from 1 in channelNo.
        for(int i=0;i<sssDoc.channelsNum;i++){
            SssDoc.ChannelData data=sssDoc.channels[i];
            JSONObject item=new JSONObject();
            try {
                item.put("uuid",UUID.randomUUID().toString().replace("-",""));// uuid
                item.put("channelNo",i+1);//通道号
                // Signal type 3 is sent as sensor type 2; every other type is sent as 0.
                item.put("sensorType",data.signalType==3?2:0);//传感器类型(加速度/应变转为力)
                item.put("delayPoints",data.sampleDelay);//延点（正整数）
                item.put("chnGain",(int)data.sampleGain);//增益
                item.put("sensorCH",Float.parseFloat(String.format(Locale.US, "%.2f",data.sensitivity)));//传感器灵敏度


                item.put("waveData",getShortStringV(data,i));//波形数据

            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(item);
        }
        return jsonArray;
    }  private String getShortStringV(SssDoc.ChannelData data,int chNum){
        // The result always has sampleLength values; they stay zero when gain or sensitivity is
        // zero, and also from the first sample that throws in the conversion loop onward.
        short[] shortsV=new short[data.sampleLength];

        //通道转为short
        if(data.sampleGain != 0 && data.sensitivity != 0){
            try{
                // Each raw sample is scaled by 5000/32768, divided by the gain, multiplied by 10
                // and divided by the sensitivity, e.g. 32768 with gain 10 and sensitivity 50 gives
                // 100. The (short) cast wraps values outside the short range instead of clamping
                // them.
                for(int i=0;i<shortsV.length;i++) {
                    //力 5000V ad 32768 增益 放大10倍 灵敏度
                    shortsV[i] = (short)(int)(data.sourceData[i] * 5000 / 32768/ data.sampleGain*10 / data.sensitivity);
                    // Channels with index 2 and up are scaled by 0.4 and truncated back to short
                    // by the compound assignment, so 100 becomes 40.
                    if(chNum >=2) shortsV[i] *=0.4f;
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Joins the values with commas and no spaces, e.g. 3, -1, 0 becomes "3,-1,0".
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<data.sampleLength;i++){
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
