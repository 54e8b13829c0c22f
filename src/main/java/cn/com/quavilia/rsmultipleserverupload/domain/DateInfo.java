/*
 * Holds either a date (year, month and day) or a region name; the constructor used picks which,
 * and the other part stays at 0 or empty. The constants name the all and unknown markers and three
 * sort orders.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public class DateInfo {
    //设置所有数据
    public static final int ALL = -1;
    //数据未知
    public static final int UNKNOWN = 0;

    public static final byte SORT_BY_TEST_TIME = 0;
    public static final byte SORT_BY_UPLOAD_TIME = 1;
    public static final byte SORT_BY_REGION_NAME = 2;

    public int year = 0;
    public int month = 0;
    public int day = 0;
    public String regionName = "";

    public DateInfo(int year, int month, int day){
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public DateInfo(String regionName){
        this.regionName = regionName;
    }
}
