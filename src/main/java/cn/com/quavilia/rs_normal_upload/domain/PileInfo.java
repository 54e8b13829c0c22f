/*
 * Holds the values of one pile as public fields with setters; BjdInfo.toString reads them directly
 * and writes each as a string, with the floats rounded to three decimals.
 */
package cn.com.quavilia.rs_normal_upload.domain;

public class PileInfo {
    //编号
    public long pileId = 0;

    //桩号
    public String pileNo = "";

    //施工日期
    public String date = "";

    //设计桩长
    public float desPileLength = 0;

    //设计方量
    public float desVolume = 0;

    //桩底标高
    public float pileBottomH = 0;

    //桩顶标高
    public float pileTopH = 0;

    //实际确认方量
    public float actualvolume = 0;

    public void setActualvolume(float actualvolume) {
        this.actualvolume = actualvolume;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Written with %.3f, so 12.3456 goes out as "12.346".
     */
    public void setDesPileLength(float desPileLength) {
        this.desPileLength = desPileLength;
    }

    public void setDesVolume(float desVolume) {
        this.desVolume = desVolume;
    }

    public void setPileBottomH(float pileBottomH) {
        this.pileBottomH = pileBottomH;
    }

    public void setPileId(long pileId) {
        this.pileId = pileId;
    }

    public void setPileNo(String pileNo) {
        this.pileNo = pileNo;
    }

    public void setPileTopH(float pileTopH) {
        this.pileTopH = pileTopH;
    }
}
