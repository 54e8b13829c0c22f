/*
 * Holds one analysis result; uploadResultInfo copies each field into the JSON body under the same
 * name.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.gui_zhou_gao_su;

public class ResultInfo {
    public String TestCode = "";   //检测编号
    public String EquipmentCode = "";  //机号
    public String PileCode = "";   //桩号
    public float AvgSpeed = 0;     //平均波速
    public int Type = 1;           //是否可用
    public String Reamrk = "";     //备注
}
