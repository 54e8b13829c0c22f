/*
 * Formats and parses local times with a new SimpleDateFormat created on each call, and delegates a
 * few date formats to DateUtil. The two upload-sign methods share a static counter so each sign
 * they produce is one second later than the previous one. getTimeBySDFStr returns the current time
 * for text it cannot parse, and the Sh and test-time helpers go through it.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import app.comm.protocol.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeUtil {

    /**
     * The first sign call starts from the clock; every later call adds 1000 ms. Two signs made in
     * the same instant therefore still differ, and the counter runs ahead of the real time.
     */
    private static Long currentUploadTime = null;

    /**
     * 获取当前时间，格式为yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(System.currentTimeMillis());
    }

    public static String getCurrentTimeNoChinese() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(System.currentTimeMillis());
    }

    public static String getFormattedTimeByLong(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        return sdf.format(time);
    }

    /**
     * Gives a 12-digit yyMMddHHmmss sign from the shared counter.
     */
    public static String getUploadFileSign12() {
        if (currentUploadTime == null) {
            currentUploadTime = System.currentTimeMillis();
        } else {
            currentUploadTime = currentUploadTime + 1000;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        return sdf.format(currentUploadTime);
    }

    /**
     * The 14-digit timestamp is doubled six times, giving 14*64 = 896 characters, and the first 72
     * are kept: five full copies plus the first two digits of a sixth.
     */
    public static String getUploadFileSign72() {
        if (currentUploadTime == null) {
            currentUploadTime = System.currentTimeMillis();
        } else {
            currentUploadTime = currentUploadTime + 1000;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String odlStr = sdf.format(currentUploadTime);
        for (int i = 0; i < 6; i++) {
            odlStr = odlStr + odlStr;
        }
        return odlStr.substring(0, 72);
    }

    public static long getCurrentTimeLong() {
        return System.currentTimeMillis();
    }

    /**
     * Text that cannot be parsed gives the current time instead of an error, so callers cannot
     * tell bad input from "now".
     */
    public static long getTimeBySDFStr(String sdfStr) {
        long rst = 0l;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            rst = sdf.parse(sdfStr).getTime();
        } catch (ParseException e) {
            rst = getCurrentTimeLong();
        }
        return rst;
    }

    /**
     * yyyy-MM-dd
     */
    public static String getCurrentDate() {
        return DateUtil.todayDate();
    }

    /**
     * yyyy年MM月dd日 HH:mm:ss
     */
    public static String getFormattedTimeByLongUsedChinese(long time) {
        return DateUtil.formatChineseDateTime(time);
    }

    /**
     * [0] year, [1] month, [2] day of a yyyy-MM-dd HH:mm:ss text; all 0 when it can't be parsed.
     */
    public static int[] getYearMonthDayByTimeString(String time) {
        return DateUtil.parseDateParts(time);
    }

    /**
     * The time sent with the Dongguan platform's signature, in the form its getNowDate gives.
     */
    public static String getShCurrentTime() {
        return getCurrentTime();
    }

    public static long getShSystemTimeToLong(String time) {
        return getTimeBySDFStr(time);
    }

    public static long getTimeLongByTestTime(String testTime) {
        return getTimeBySDFStr(testTime);
    }
}
