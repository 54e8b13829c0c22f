/*
 * Formats the current time or a given epoch-millisecond value in fixed text patterns, and parses
 * "yyyy-MM-dd HH:mm:ss" strings into year, month and day or into local midnight. It also produces
 * timestamp strings that do not repeat within a run. nextShortTimestamp and nextLongId share the
 * static lastTimestamp, so a call to either one advances the same one-second sequence.
 */
package app.comm.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期工具类
 */
public class DateUtil {
    /**
     * Shared by parseDateParts, currentDateTime and todayStartMillis; its pattern text is
     * identical to dateTimeFormatAlt.
     */
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // 注意大小写
    public static SimpleDateFormat dateTimeFormatAlt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * yyyy-MM-dd
     */
    public static String todayDate() {
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormater.format(System.currentTimeMillis());
    }


    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(long milliSeconds) {
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormater.format(milliSeconds);
    }

    /**
     * [0] == year, [1] == month, [2] == day
     */
    public static int[] parseDateParts(String dateStr) {
        // If parsing fails, the array is returned still zero-filled, so callers get {0, 0, 0}
        // instead of an exception.
        int[] parts = new int[3];
        GregorianCalendar g = new GregorianCalendar();
        try {
            Date n = dateTimeFormat.parse(dateStr);
            g.setTime(n);
        }
        catch (ParseException e) {
            e.printStackTrace();
            return parts;
        }
        parts[0] = g.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March comes back as 2 and is stored as 3.
        parts[1] = g.get(Calendar.MONTH) + 1;
        parts[2] = g.get(Calendar.DAY_OF_MONTH);
        return parts;
    }

    /*
     * yyyy-MM-dd HH:mm:ss
     */
    public static String currentDateTime() {
        return dateTimeFormat.format(System.currentTimeMillis());
    }

    /*
     * yyyy年MM月dd日 HH:mm:ss
     */
    public static String formatChineseDateTime(long milliSeconds) {
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        return dateFormater.format(milliSeconds);
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    // 注意大小写
    public static String currentDateTimeAlt() {
        return dateTimeFormatAlt.format(System.currentTimeMillis());
    }


    /*
     * yyyyMMddHHmmss
     */
    public static String compactTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(System.currentTimeMillis());
    }

    /**
     * 获得当天的零点
     */
    public static long todayStartMillis() {
        String todayStr = todayDate();
        // Parsing today's date with a zero time gives the epoch millis of local midnight.
        String strDateStart = todayStr + " 00:00:00";
        try {
            Date n = dateTimeFormat.parse(strDateStart);
            return n.getTime();
        }
        catch (ParseException e){
            e.printStackTrace();
        }
        // Fallback when parsing fails: 24 * 3600 * 1000 = 86,400,000 ms, exactly one day before
        // now.
        return System.currentTimeMillis() - 24 * 3600 * 1000;
    }

    /**
     * Null until the first generator call, which seeds it from the clock. Each later call adds
     * 1000 ms however little time has passed, so the values can run ahead of the real clock.
     */
    public static Long lastTimestamp;
    /**
     * 取到下一个不能重复的short 时间戳, 格式 yyMMddHHmmss, 每次调用递增一秒
     */
    public static String nextShortTimestamp() {
        if (lastTimestamp == null) {
            lastTimestamp = System.currentTimeMillis();
        }
        else {
            lastTimestamp += 1000L;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        return formatter.format(lastTimestamp);
    }

    /**
     * 不重复的时间戳(yyyyMMddHHmmss)重复拼接后取前72个字符
     */
    public static String nextLongId() {
        if (lastTimestamp == null) {
            lastTimestamp = System.currentTimeMillis();
        }
        else {
            lastTimestamp += 1000L;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String s = formatter.format(lastTimestamp);

        // Six doublings turn the 14-character stamp into 896 characters. The first 72 are five
        // full copies plus the first two year digits.
        for (int i = 0; i < 6; i++) {
            s += s;
        }
        return s.substring(0, 72);
    }
}
