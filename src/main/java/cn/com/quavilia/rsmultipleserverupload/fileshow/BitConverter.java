package cn.com.quavilia.rsmultipleserverupload.fileshow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The readers and writers of receive.BitConverter, with the date parsing the sound-wave file
 * needs.
 */
public class BitConverter extends cn.com.quavilia.rsmultipleserverupload.receive.BitConverter {

    /**
     * yyyy-MM-dd HH:mm:ss; throws on text it can't parse, so the caller can try another form.
     */
    public static Date StringToDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    /**
     * yyyy-MM-dd; null when the text doesn't match.
     */
    public static Date StringNoHourToDate(String text) {
        return parseDate(text);
    }
}
