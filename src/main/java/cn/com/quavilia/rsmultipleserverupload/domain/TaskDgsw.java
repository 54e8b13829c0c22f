/*
 * Holds one pile-testing task: header strings plus four public lists of Pile entries, one per test
 * method, each starting empty. The three lookup methods scan a single list for the first Pile
 * whose pileNo equals the argument. toBjdInfo and toString(TestMethod) pick their list from the
 * TestMethod argument, while getTestMethodName reads the testMethod field instead. jzPileList has
 * no matching TestMethod value, so only getAllPiles reads it.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import cn.com.quavilia.rs_normal_upload.domain.BjdInfo;
import cn.com.quavilia.rs_normal_upload.domain.PileInfo;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Description：基桩检测任务二
 */

public class TaskDgsw implements Serializable {
    //任务ID
    public String planId;
    //项目名称
    public String projectName;
    //检测单位
    public String jcUnit;
    //工点编号（合同段编号）
    public String gcNum;
    //检测负责人
    public String fzRyName;
    //检测负责人手机号码
    public String fzRyPhone;
    //检测单编号(任务编号)
    public String planNum;
    //流水号
    public String serialNo;
    //检测方法（低/高应变法，声测法）
    public TestMethod testMethod = TestMethod.DYB;

    //桩列表信息
    public ArrayList<Pile> dyPileList= new ArrayList<>(); //低应变法测桩信息
    public ArrayList<Pile> gyPileList= new ArrayList<>(); //高应变法测桩信息
    public ArrayList<Pile> sbPileList= new ArrayList<>(); //声波透射法测桩信息
    public ArrayList<Pile> jzPileList= new ArrayList<>(); //静载法测桩信息

    /**
     * Plain holder of one pile's data; in this class only pileNo and pileId are read, and
     * toBjdInfo passes on only pileNo.
     */
    public static class Pile implements Serializable {
        public String pileNo;
        public String pileId;

        public String xmName;
        public String equipment;
        public String jcRyName;
        public String startDetectionTime;
        public String endDetectionTime;
        public String validLentime;
    }

    /**
     * 根据桩号从低应变桩列表获取桩ID
     */
    public String getDyPileId(String pileNo){
        // Returns the pileId of the first low-strain pile whose pileNo matches. A null or empty
        // argument, or no match, gives an empty string rather than null. For example, with piles
        // A1→7 and A2→9, "A2" yields "9" and "A3" yields "".
        if(pileNo!=null&&!pileNo.isEmpty()){
            for(Pile pile :dyPileList){
                if(pile.pileNo.equals(pileNo)){
                    return pile.pileId;
                }
            }
        }
        return "";
    }

    /**
     * 根据桩号从高应变桩列表获取桩ID
     */
    public String getGyPileId(String pileNo){
        // Same lookup as getDyPileId, but over gyPileList.
        if(pileNo!=null&&!pileNo.isEmpty()){
            for(Pile pile :gyPileList){
                if(pile.pileNo.equals(pileNo)){
                    return pile.pileId;
                }
            }
        }
        return "";
    }

    /**
     * 根据桩号从声波桩列表获取桩ID
     */
    public String getSbPileId(String pileNo){
        // Same lookup again, over sbPileList.
        if(pileNo!=null&&!pileNo.isEmpty()){
            for(Pile pile :sbPileList){
                if(pile.pileNo.equals(pileNo)){
                    return pile.pileId;
                }
            }
        }
        return "";
    }

    /**
     * Builds a BjdInfo from the task header, using fixed diameter and strength constants and the
     * current time, then adds one PileInfo per pile in the list chosen by testMethod1. A null
     * testMethod1 throws NullPointerException at the switch. Each PileInfo gets only the pile
     * number, zero lengths, volumes and heights, and the current date.
     */
    public BjdInfo toBjdInfo(TestMethod testMethod1){
        BjdInfo bjdInfo = new BjdInfo();
        bjdInfo.setStructName(this.projectName);
        bjdInfo.setSectName(this.gcNum);
        //没有桥墩信息，置空
        bjdInfo.setSiteName("");
        bjdInfo.setPierNum("");
        bjdInfo.setApplyTime(TimeUtil.getCurrentTime());
        bjdInfo.setPileDiameter(500);
        bjdInfo.setNumber(this.serialNo);
        bjdInfo.setConcreteStrength((short)30);

        ArrayList<Pile> pileArrayList;
        switch (testMethod1) {
            // The default label falls through to DYB, so any unlisted value uses the low-strain
            // list and method 1.
            default:
            case DYB:
                bjdInfo.setApplyMethod((byte) 1);//低应变法1
                pileArrayList = dyPileList;
                break;
            case GYB:
                bjdInfo.setApplyMethod((byte) 2);//高应变法2
                pileArrayList = gyPileList;
                break;
            case CSB:
                bjdInfo.setApplyMethod((byte) 3);//声测法3
                pileArrayList = sbPileList;
                break;
        }
        ArrayList<PileInfo> pileInfos = new ArrayList<>();
        for(Pile pile:pileArrayList){
            PileInfo pileInfo = new PileInfo();
            pileInfo.setPileNo(pile.pileNo);
            pileInfo.setDesPileLength(0);
            pileInfo.setActualvolume(0);
            pileInfo.setDesVolume(0);
            pileInfo.setPileTopH(0);
            pileInfo.setPileBottomH(0);
            pileInfo.setDate(TimeUtil.getCurrentDate());
            pileInfos.add(pileInfo);
        }
        bjdInfo.setPileInfoList(pileInfos);
        return bjdInfo;
    }

    /**
     * 根据TestMethod获取所有桩号的字符串
     */
    public String toString(TestMethod testMethod1){
        // Joins the pile numbers of the chosen list with the "、" separator, so P1, P2, P3 becomes
        // "P1、P2、P3", and an empty list gives an empty string. The list is chosen as in toBjdInfo,
        // including the fall-through default.
        ArrayList<Pile> pileArrayList;
        switch (testMethod1) {
            default:
            case DYB:
                pileArrayList = dyPileList;
                break;
            case GYB:
                pileArrayList = gyPileList;
                break;
            case CSB:
                pileArrayList = sbPileList;
                break;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for(Pile pile :pileArrayList){
            if(stringBuilder.length()>0){
                stringBuilder.append("、");
            }
            stringBuilder.append(pile.pileNo);
        }
        return stringBuilder.toString();
    }

    /**
     * 获取检测方法名称
     */
    public String getTestMethodName(){
        // Unlike the two methods above, this reads the testMethod field, which starts as DYB; a
        // null field would throw at the switch.
        switch (testMethod){
            case GYB:
                return "高应变";
            case CSB:
                return "超声波";
            case DYB:
            default:
                return "低应变";
        }
    }

    /**
     * 获取所有的桩
     */
    public ArrayList<Pile> getAllPiles(){
        // Returns a new list in the order low-strain, high-strain, acoustic, static. The Pile
        // objects are shared, so editing one changes the entry in the task's own list, while
        // adding to or removing from the result does not.
        ArrayList<Pile> pileArrayList = new ArrayList<>();
        pileArrayList.addAll(dyPileList);
        pileArrayList.addAll(gyPileList);
        pileArrayList.addAll(sbPileList);
        pileArrayList.addAll(jzPileList);
        return pileArrayList;
    }
}
