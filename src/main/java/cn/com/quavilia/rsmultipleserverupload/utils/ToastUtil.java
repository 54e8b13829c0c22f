package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.Context;

/**
 * The dark toast the screens show: CommonTools' toast in layout custom_toast.
 */
public class ToastUtil {

    public static void showDarkToast(Context context, String message) {
        CommonTools.showShortToast(context, message);
    }
}
