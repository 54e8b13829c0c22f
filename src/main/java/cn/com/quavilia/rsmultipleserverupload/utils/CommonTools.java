/*
 * Static UI helpers for Android screens: custom and plain toasts, a simple alert, spinner and
 * horizontal progress dialogs, dp/px conversion, and a status bar height lookup. The progress
 * dialog builders return the dialog so the caller can update it and later pass it to
 * dismissDialog.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quavilia.rsmultipleserverupload.R;

/**
 * 公用工具
 */
public class CommonTools {
    /**
     * Inflates the custom toast layout and shows it near the bottom, raised 300 px, for the short
     * duration.
     */
    public static void showShortToast(Context context, String message) {
        //美化Toast
        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.custom_toast,null);
        TextView textView = (TextView) view.findViewById(R.id.toast_message);
        textView.setText(message);
        Toast mToast = new Toast(context);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.BOTTOM, 0, 300);
        mToast.setView(view);
        mToast.show();
    }

    /**
     * alter dialog
     *
     * @param context
     * @param msg
     */
    public static void ShowDialog(Context context, String msg) {
        // The ok button's listener does nothing itself; the alert closes because a positive button
        // dismisses its dialog by default.
        new AlertDialog.Builder(context)
                .setTitle("notification")
                .setMessage(msg)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 显示dialog
     *
     * @param activity
     * @param message
     */
    public static ProgressDialog showDialog(Activity activity,
                                            String message) {
        // Returns null when the activity is null, so callers must allow for a missing dialog.
        ProgressDialog dia = null;
        if (activity != null) {
            dia = new ProgressDialog(activity);
            dia.setMessage(message);
            dia.show();
        }
        return dia;
    }

    public static ProgressDialog showDialog(Activity activity,
                                            String message, int max) {
        ProgressDialog dia = null;
        if (activity != null) {
            dia = new ProgressDialog(activity);
            dia.setMessage(message);
            dia.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar runs from 0 to max, and the caller advances it with setProgress on the
            // returned dialog.
            dia.setMax(max);
            dia.setProgress(0);
            dia.show();
        }
        return dia;
    }

    /**
     * dismiss dialog
     *
     * @param dialog
     */
    public static void dismissDialog(ProgressDialog dialog) {
        // Accepts null and dialogs already closed, so it can be called on every exit path.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 显示Toast
     *
     * @param activity
     * @param message
     */
    public static void showToast(Activity activity,
                                 String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values; 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest dp. For example, 300 px at density 2.0 gives 150.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取 顶部状态栏的 高度
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        java.lang.reflect.Field field = null;
        int x = 0;
        int sbar = 0;
        try {
            // Reads the status bar height resource id by reflection from the platform's internal
            // dimension class, then converts it to pixels.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            sbar = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return sbar;
    }
}
