/*
 * Holds a float spacing and an int angle as one pair.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class SbNkkR {
    /**
     * 孔距
     */
    public float nmd;
    /**
     * 角度
     */
    public int nkk;
}
