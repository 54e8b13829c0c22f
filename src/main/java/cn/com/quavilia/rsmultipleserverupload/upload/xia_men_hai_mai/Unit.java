/*
 * Holds the session data filled in by a login; the token counts as valid for 3,600,000 ms after
 * getTime, so it is invalid while getTime is still 0.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

public class Unit {
    public static final long VALID_TIME = 60 * 60 * 1000;

    public String unitType = "";
    public String unitName = "";
    public String unitCode = "";
    public String unitId = "";
    public String bentleyTitle = "";
    public String token = "";

    public long getTime = 0;

    public boolean isTokenValid() {
        return (System.currentTimeMillis() - getTime) < VALID_TIME;
    }
}
