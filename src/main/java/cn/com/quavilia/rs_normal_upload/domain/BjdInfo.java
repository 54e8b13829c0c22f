/*
 * Holds one application record with its list of piles and renders it as a JSON string in toString.
 * Setters fill the mutable fields. setPileInfoList also drops null entries and sets pileNum, which
 * decides how many piles toString writes. Each scalar value is written as a string: integers
 * through %d and decimals through %.3f in the default locale, with the piles in a pileList array.
 */
package cn.com.quavilia.rs_normal_upload.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BjdInfo {
    //bjd id
    public final long id = 5200;

    //编号
    public String number = "";

    //申请时间
    public String applyTime = "";

    //工点名称
    public String structName = "";

    //墩台编号
    public String pierNum = "";

    //里程
    public final String centerMile = "DK000+0";

    //申请控制方法
    public byte applyMethod = 1;

    //申请桩数
    public int pileNum = 0;

    //联系人姓名
    public final String applicantName = "rs";

    //联系电话
    public final String applicantTel = "11111111111";

    //施加力方式
    public final String stressType = "摩擦桩";

    //桩径(mm)
    public int pileDiameter = 0;

    //起桩方式
    public final String holeMethod = "1";

    //混凝土等级
    public short concreteStrength = 30;

    //受检人员
    public final String receiver = "";

    //施工单位
    public final String constructionOrg = "100";

    //监理单位
    public final String supervisionOrg = "110";

    //设计单位
    public final String designOrg = "120";

    //检测单位
    public final String inspectionOrg = "130";

    public final String sectId = "3526";

    public String sectName = "";

    public final String siteId = "32563";

    public String siteName = "";

    /**
     * Set to an empty list by the constructor and by setPileInfoList(null); toString reads only
     * its first pileNum entries, so entries added directly are not written until setPileInfoList
     * recounts.
     */
    public List<PileInfo> pileInfoList;

    public BjdInfo(){
        pileInfoList = new ArrayList<PileInfo>();
    }

    public void setApplyMethod(byte applyMethod) {
        this.applyMethod = applyMethod;
    }

    public void setApplyTime(String applyTime) {
        this.applyTime = applyTime;
    }

    public void setConcreteStrength(short concreteStrength) {
        this.concreteStrength = concreteStrength;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPierNum(String pierNum) {
        this.pierNum = pierNum;
    }

    public void setPileDiameter(int pileDiameter) {
        this.pileDiameter = pileDiameter;
    }

    public void setPileInfoList(List<PileInfo> pileInfoList) {
        // The given list itself is kept and cleaned in place, not copied, so the caller sees the
        // nulls removed; e.g. [a, null, b] becomes [a, b] with pileNum 2. Null input gives a new
        // empty list and pileNum 0.
        if(pileInfoList == null)
            this.pileInfoList = new ArrayList<PileInfo>();
        else{
            Iterator<PileInfo> iterator = pileInfoList.iterator();
            while (iterator.hasNext()){
                if(iterator.next() == null)
                    iterator.remove();
            }
            this.pileInfoList = pileInfoList;
        }
        pileNum = this.pileInfoList.size();
    }

    public void setSectName(String sectName) {
        this.sectName = sectName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setStructName(String structName) {
        this.structName = structName;
    }

    /**
     * On a JSONException the stack trace is printed and null is returned instead of a string.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // id and the other integers go out as decimal strings, e.g. 5200 as "5200".
            jsonObject.put("id",String.format("%d",id));
            jsonObject.put("number",number);
            jsonObject.put("applyTime",applyTime);
            jsonObject.put("structName",structName);
            jsonObject.put("pierNum",pierNum);
            jsonObject.put("centerMile",centerMile);
            jsonObject.put("applyMethod",String.format("%d",applyMethod));
            jsonObject.put("pileNum",String.format("%d",pileNum));
            jsonObject.put("applicantName",applicantName);
            jsonObject.put("applicantTel",applicantTel);
            jsonObject.put("stressType",stressType);
            // Millimetres become metres with three decimals: 1250 gives "1.250".
            jsonObject.put("pileDiameter",String.format("%.3f",(float)pileDiameter/1000));
            jsonObject.put("holeMethod",holeMethod);
            jsonObject.put("concreteStrength",String.format("%d",concreteStrength));
            // receiver and the four organisation keys are written from literals here, not from the
            // final fields of the same names.
            jsonObject.put("receiver","rs");
            jsonObject.put("constructionOrg","97081");
            jsonObject.put("supervisionOrg","0");
            jsonObject.put("designOrg","0");
            jsonObject.put("inspectionOrg","101186");
            jsonObject.put("sectId",sectId);
            jsonObject.put("sectName",sectName);
            jsonObject.put("siteId",siteId);
            jsonObject.put("siteName",siteName);
            JSONArray pileList = new JSONArray();
            JSONObject pile = null;
            // Runs up to pileNum, not the list size, so pileNum must not exceed the list length or
            // get throws.
            for(int i =0;i<pileNum;++i){
                pile = new JSONObject();
                PileInfo pileInfo = pileInfoList.get(i);
                pile.put("pileId",String.format("%d",pileInfo.pileId));
                pile.put("pileNo",pileInfo.pileNo);
                pile.put("date",pileInfo.date);
                pile.put("desPileLength",String.format("%.3f",pileInfo.desPileLength));
                pile.put("desVolume",String.format("%.3f",pileInfo.desVolume));
                pile.put("pileBottomH",String.format("%.3f",pileInfo.pileBottomH));
                pile.put("pileTopH",String.format("%.3f",pileInfo.pileTopH));
                pile.put("actualvolume",String.format("%.3f",pileInfo.actualvolume));
                pileList.put(pile);
            }
            jsonObject.put("pileList",pileList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject.toString();
    }
}
