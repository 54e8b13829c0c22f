/*
 * Static helpers that do not depend on each other. They cover date formatting and parsing, number
 * parsing with fallbacks, and little-endian and zero-terminated byte decoding. They also convert
 * full-width text to half-width, encode and decode Base64, compute MD5 hex digests and run Triple
 * DES with Base64 text. The rest are small Android window, dialog, network and package calls. The
 * only state is six ThreadLocal formatter caches, and each getter fills its own cache the first
 * time it runs on a given thread. Many helpers catch exceptions and return a default value such as
 * "", null, 0 or the epoch instead of throwing.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class RemoteDeviceUtil {
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * This pattern puts two spaces between the day and the hour, so the output has that gap.
     */
    private static final String DATETIME_SHORT_FORMAT = "MM-dd  HH:mm";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String TIME_SHORT_FORMAT = "HH:mm";
    /**
     * Gives an 8-digit date, an underscore and a 6-digit time, with no characters that are awkward
     * in file or folder names.
     */
    private static final String DATETIME_FOLDER_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Each thread gets its own formatter per pattern because SimpleDateFormat keeps mutable state
     * while formatting and parsing and is not thread-safe; every getter below creates its instance
     * on a thread's first call and reuses it afterwards.
     */
    private static final ThreadLocal<DateFormat> mDateTimeFormatThreadLocal = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> mDateTimeShortFormatThreadLocal = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> mDateFormatThreadLocal = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> mTimeFormatThreadLocal = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> mTimeShortFormatThreadLocal = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> mDateTimeFolderFormatThreadLocal = new ThreadLocal<>();

    private static DateFormat getDateTimeFormat() {
        DateFormat dateFormat = mDateTimeFormatThreadLocal.get();
        if (dateFormat == null) {
            SimpleDateFormat sdf =
                    new SimpleDateFormat(DATETIME_FORMAT, Locale.getDefault());
            dateFormat = sdf;
            mDateTimeFormatThreadLocal.set(dateFormat);
        }
        return dateFormat;
    }

    private static DateFormat getDateTimeShortFormat() {
        DateFormat dateFormat = mDateTimeShortFormatThreadLocal.get();
        if (dateFormat == null) {
            SimpleDateFormat sdf =
                    new SimpleDateFormat(DATETIME_SHORT_FORMAT, Locale.getDefault());
            dateFormat = sdf;
            mDateTimeShortFormatThreadLocal.set(dateFormat);
        }
        return dateFormat;
    }

    private static DateFormat getDateFormat() {
        DateFormat dateFormat = mDateFormatThreadLocal.get();
        if (dateFormat == null) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            dateFormat = sdf;
            mDateFormatThreadLocal.set(dateFormat);
        }
        return dateFormat;
    }

    private static DateFormat getTimeFormat() {
        DateFormat dateFormat = mTimeFormatThreadLocal.get();
        if (dateFormat == null) {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
            dateFormat = sdf;
            mTimeFormatThreadLocal.set(dateFormat);
        }
        return dateFormat;
    }

    private static DateFormat getTimeShortFormat() {
        DateFormat dateFormat = mTimeShortFormatThreadLocal.get();
        if (dateFormat == null) {
            SimpleDateFormat sdf =
                    new SimpleDateFormat(TIME_SHORT_FORMAT, Locale.getDefault());
            dateFormat = sdf;
            mTimeShortFormatThreadLocal.set(dateFormat);
        }
        return dateFormat;
    }

    private static DateFormat getDateTimeFolderFormat() {
        DateFormat dateFormat = mDateTimeFolderFormatThreadLocal.get();
        if (dateFormat == null) {
            SimpleDateFormat sdf =
                    new SimpleDateFormat(DATETIME_FOLDER_FORMAT, Locale.getDefault());
            dateFormat = sdf;
            mDateTimeFolderFormatThreadLocal.set(dateFormat);
        }
        return dateFormat;
    }

    /**
     * 转换为日期时间字符串
     */
    public static String formatDateTime(Date date) {
        return getDateTimeFormat().format(date);
    }

    /**
     * 转换为短日期时间字符串
     */
    public static String formatDateTimeShort(Date date) {
        return getDateTimeShortFormat().format(date);
    }

    /**
     * 转换为日期字符串
     */
    public static String formatDate(Date date) {
        return getDateFormat().format(date);
    }

    /**
     * 转换为时间字符串
     */
    public static String formatTime(Date date) {
        return getTimeFormat().format(date);
    }

    /**
     * 转换为短时间字符串
     */
    public static String formatTimeShort(Date date) {
        return getTimeShortFormat().format(date);
    }

    /**
     * 转换为日期时间文件夹字符串
     */
    public static String formatDataTimeFolder(Date date) {
        return getDateTimeFolderFormat().format(date);
    }

    /**
     * 字符串 转换为日期时间
     */
    public static Date DateFromString(String dt) {
        try {
            // Accepts only the full yyyy-MM-dd HH:mm:ss pattern in the default locale; any
            // exception, whether a ParseException or one caused by bad input, yields the epoch
            // Date(0), so callers never receive null.
            return getDateTimeFormat().parse(dt);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    /**
     * 转换为 整型
     */
    public static int stringToInt(String text) {
        // A missing or malformed value becomes 0.
        return stringToInt(text, 0);
    }

    /**
     * 转换为 整型 失败可以设置默认值
     */
    public static int stringToInt(String text, int def) {
        // Null or empty text returns def, and so does anything Integer.parseInt rejects, such as
        // "1.5" or a value beyond int range; the text is not trimmed, so " 12" also gives def.
        if (text == null || text.isEmpty())
            return def;
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 转换为 float
     */
    public static float stringToFloat(String text) {
        return stringToFloat(text, 0);
    }

    /**
     * 转换为 float 失败可以设置默认值
     */
    public static float stringToFloat(String text, float def) {
        if (text == null || text.isEmpty())
            return def;
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 转换为 double
     */
    public static double stringToDouble(String text) {
        return stringToDouble(text, 0);
    }

    /**
     * 转换为 double 失败可以设置默认值
     */
    public static double stringToDouble(String text, double def) {
        if (text == null || text.isEmpty())
            return def;
        try {
            // This is the only numeric parser here that trims first, so " 3.5 " parses to 3.5.
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 字符串 --> 指定长度的二进制数组
     */
    public static byte[] stringToFixedBytes(String text, int len) {
        // The result always has exactly len bytes; text is encoded with the platform default
        // charset, and short text leaves the remaining bytes zero.
        byte[] bytes = new byte[len];
        byte[] buffers = text.getBytes();
        if (buffers.length < len) {
            System.arraycopy(buffers, 0, bytes, 0, buffers.length);
        } else {
            // When the text fills or exceeds the buffer only len - 1 bytes are copied, so the last
            // byte stays zero as a terminator: "abcd" with len 4 gives 'a','b','c',0. len must be
            // at least 1 on this path, because len - 1 is the copy length.
            System.arraycopy(buffers, 0, bytes, 0, len - 1);
        }
        return bytes;
    }

    /**
     * 转半角的函数(DBC case)
     */
    public static String stringToDBC(String text) {
        // Null returns "" rather than null.
        if (text == null)
            return "";
        if (text.isEmpty()) {
            return "";
        }
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // 12288 (U+3000) becomes an ASCII space, and 65281..65374 (U+FF01..U+FF5E) shift down
            // by 65248 onto ASCII 33..126, so full-width 'A' (65313) becomes 65; every other
            // character is kept.
            if (c[i] == 12288) {
                // 空格
                c[i] = (char) 32;
            } else if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * byte数组 转换为 字符串
     */
    public static String bytesToString(byte[] bytes) {
        // bytes must not be null here, since bytes.length is read before the three-argument
        // version checks for null.
        return bytesToString(bytes, 0, bytes.length);
    }

    /**
     * byte数组 转换为 字符串
     */
    public static String bytesToString(byte[] bytes, int startIndex) {
        return bytesToString(bytes, startIndex, bytes.length - startIndex);
    }

    /**
     * byte数组 转换为 字符串
     */
    public static String bytesToString(byte[] bytes, int startIndex, int len) {
        // Returns "" for empty input, for a start at or past the end, and for a non-positive len;
        // an end beyond the array is clamped below.
        if (bytes == null || bytes.length == 0 || bytes.length <= startIndex || len <= 0)
            return "";
        int end = len + startIndex;
        if (end > bytes.length)
            end = bytes.length;
        // Stops at the first zero byte, treating the range as a zero-terminated string:
        // {'a','b',0,'c'} read from 0 with len 4 yields "ab".
        for (int i = startIndex; i < end; ++i) {
            if (bytes[i] == 0) {
                end = i;
                break;
            }
        }
        if (end == startIndex)
            return "";
        byte[] buffer = new byte[end - startIndex];
        System.arraycopy(bytes, startIndex, buffer, 0, end - startIndex);
        // Bytes are decoded with the platform default charset.
        return new String(buffer);
    }

    /**
     * byte 2个数组 转换为 无符号的 short
     * 采用 低位在前高位在后方法
     */
    public static int bytesToUnsignedShort(byte[] bytes, int startIndex) {
        // Little-endian: {0x34, 0x12} gives 0x1234 = 4660, and {0xFF, 0xFF} gives 65535 here where
        // bytesToShort returns -1. startIndex + 1 must be inside the array.
        int value = (bytes[startIndex] & 0xff) + ((bytes[startIndex + 1] & 0xff) << 8);
        return value;
    }

    /**
     * byte 2个数组 转换为 short
     * 采用 低位在前高位在后方法
     */
    public static short bytesToShort(byte[] bytes, int startIndex) {
        // The cast keeps the low 16 bits and reads them as a signed value.
        return (short) (((bytes[startIndex] & 0xff) | ((bytes[startIndex + 1] & 0xff) << 8)));
    }

    /**
     * byte 4个数组 转换为 int
     * 采用 低位在前高位在后方法
     */
    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 0);
    }

    /**
     * byte 4个数组 转换为 int
     * 采用 低位在前高位在后方法
     */
    public static int bytesToInt(byte[] bytes, int startIndex) {

        // Masking each byte with 0xff stops sign extension from spilling into the higher bits;
        // {0x01,0x00,0x00,0x80} gives 0x80000001 = -2147483647. Four bytes from startIndex must
        // exist.
        return (bytes[startIndex] & 0xff) |
                ((bytes[startIndex + 1] & 0xff) << 8) |
                ((bytes[startIndex + 2] & 0xff) << 16) |
                ((bytes[startIndex + 3] & 0xff) << 24);
    }

    /**
     * byte 4个数组 转换为 float 低位在前高位在后方法
     */
    public static float bytesToFloat(byte[] bytes) {
        // Reinterprets the int bits as an IEEE 754 float: {0x00,0x00,0x80,0x3F} is 0x3F800000,
        // which is 1.0f.
        return Float.intBitsToFloat(bytesToInt(bytes));
    }

    /**
     * byte 4个数组 转换为 float 低位在前高位在后方法
     */
    public static float bytesToFloat(byte[] bytes, int startIndex) {
        return Float.intBitsToFloat(bytesToInt(bytes, startIndex));
    }

    /**
     * 大小写转换
     */
    public static String stringUpperLowerExchange(String strIn) {
        if (strIn == null)
            return null;
        if (strIn.isEmpty())
            return "";
        // Swaps case only for ASCII letters, so "aB1" becomes "Ab1". With a UTF-8 default charset
        // every byte of a non-ASCII character is 0x80 or above, which is negative as a Java byte,
        // so those bytes are left unchanged.
        byte[] strArr = strIn.getBytes();
        for (int i = 0; i < strArr.length; ++i) {
            if (strArr[i] >= 65 && strArr[i] <= 90) {
                strArr[i] += 32;
            } else if (strArr[i] >= 97 && strArr[i] <= 122) {
                strArr[i] -= 32;
            }
        }
        return new String(strArr);
    }

    /**
     * Base64编码
     */
    public static String encodeBase64(String data) {
        try {
            // NO_WRAP keeps the output on one line; a null input throws inside the try and yields
            // "".
            return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Base64解码
     */
    public static String decodeBase64(String data) {
        try {
            // DEFAULT decoding accepts line breaks in the input; invalid Base64 throws
            // IllegalArgumentException, which is turned into "".
            return new String(Base64.decode(data.getBytes(), Base64.DEFAULT));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * MD5值计算
     */
    public static String getMD5(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());

            byte[] bMD5Byte = md.digest();
            // Each digest byte becomes two lowercase hex digits, zero-padded below 0x10, so a
            // 16-byte MD5 digest gives 32 characters.
            StringBuilder sb = new StringBuilder(bMD5Byte.length * 2);
            for (byte b : bMD5Byte) {
                int bT = 0xFF & b;
                if (bT < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(bT));
            }
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 3DES加密(ENCRYPT_MODE), 结果Base64编码
     */
    public static String decrypt3DES(String source, String txtKey, String codePage) {
        try {
            byte[] key = txtKey.getBytes();
            // Keys shorter than 24 bytes are padded with zero bytes up to 24; DESedeKeySpec reads
            // only the first 24 bytes, so key text beyond that has no effect.
            if (key.length < 24) {
                byte[] newKey = new byte[24];
                System.arraycopy(key, 0, newKey, 0, key.length);
                key = newKey;
            }
            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKey desKey = SecretKeyFactory.getInstance("DESede").generateSecret(spec);
            // ECB mode with no IV, so the same text and key always produce the same output; PKCS5
            // padding rounds the length up to the next multiple of 8, so 10 bytes become 16 and 16
            // bytes become 24.
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            // source is encoded with the charset named by codePage; an unknown name throws and the
            // method returns null.
            byte[] bytes = cipher.doFinal(source.getBytes(codePage));
            return new String(Base64.encode(bytes, Base64.NO_WRAP));
        } catch (Exception e) {
            // Unlike the Base64 and MD5 helpers, which return "", every failure here returns null.
            return null;
        }
    }

    /**
     * Base64解码后进行3DES解密(DECRYPT_MODE)
     */
    public static String encrypt3DES(String source, String txtKey, String codePage) {
        try {
            // Uses the same key padding and cipher settings as decrypt3DES, so a string produced
            // there with the same key and codePage is turned back into the original text here.
            byte[] key = txtKey.getBytes();
            if (key.length < 24) {
                byte[] newKey = new byte[24];
                System.arraycopy(key, 0, newKey, 0, key.length);
                key = newKey;
            }

            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKey desKey = SecretKeyFactory.getInstance("DESede").generateSecret(spec);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            // A corrupt or truncated ciphertext, or the wrong key, makes decoding or doFinal
            // throw, which gives null.
            byte[] bytes = cipher.doFinal(Base64.decode(source, Base64.DEFAULT));
            return new String(bytes, codePage);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Catching InterruptedException clears the thread's interrupt flag, so it is set again for
     * callers to check with isInterrupted(); in that case the method can return before millis have
     * passed.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses reflection to write false into the mShowing field declared by the dialog class's direct
     * superclass. It only has an effect when that superclass declares the field; any reflective
     * failure is swallowed and the dialog is left unchanged.
     */
    public static void setDisableCloseDialog(DialogInterface dialog) {
        if (dialog == null)
            return;
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Counterpart of setDisableCloseDialog: it writes true back into the same field, so it is
     * called after the disable variant to restore the flag.
     */
    public static void setEnableCloseDialog(DialogInterface dialog) {
        if (dialog == null)
            return;
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * 检测网络状态
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active or known network the capabilities come back null, and the method then
        // reports false.
        Network mNetwork = mConnectivityManager.getActiveNetwork();
        NetworkCapabilities mNetworkCapabilities = mConnectivityManager
                .getNetworkCapabilities(mNetwork);

        if (mNetworkCapabilities == null) {
            return false;
        }

        // VALIDATED means the system has confirmed internet access, so a network that is connected
        // but has not passed validation counts as unavailable.
        return mNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * 将状态栏颜色设置为指定控件的背景色
     */
    public static void setStatusBarColor(Activity activity, int controlID, boolean bBlackWord) {

        // controlID must name a view in the activity's layout, otherwise this line throws; a
        // background that is not a plain ColorDrawable leaves the window unchanged.
        Drawable d = activity.findViewById(controlID).getBackground();
        if (d instanceof ColorDrawable) {
            Window window = activity.getWindow();
            // Both flag changes are needed for setStatusBarColor to take effect: translucent
            // status must be off and the window must draw the system bar background.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(((ColorDrawable)d).getColor());

            View decorView = window.getDecorView();
            if (decorView != null) {
                int mUIFlag = decorView.getSystemUiVisibility();
                int mUIFlagNew;
                // LIGHT_STATUS_BAR asks for dark status bar icons; the flag is set with OR or
                // cleared with AND-NOT so the other visibility bits are kept.
                if (bBlackWord) {
                    mUIFlagNew = mUIFlag | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    mUIFlagNew = mUIFlag & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(mUIFlagNew);
            }
        }
    }

    public static boolean isInstallApp(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is caught and returns false.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_GIDS);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }
}
