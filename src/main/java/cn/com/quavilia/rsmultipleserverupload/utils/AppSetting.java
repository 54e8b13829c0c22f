/*
 * Keeps app-wide upload preferences (auto upload, delay in seconds and sort type) in one shared
 * instance that writes each value through RsPreference and reads it back from there on every get.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.Context;

public class AppSetting {
    private static AppSetting appSetting = null;
    private static Context mContext = null;
    private static RsPreference rsPreference = null;

    private boolean isAutoUpload = true;
    private int delayTime = 0;

    private AppSetting(){

    }

    /**
     * Each call replaces the stored context. The instance and the preference helper are created
     * only on first use, so later calls return the same object.
     */
    public static AppSetting getInstance(Context context){
        mContext = context;
        if (null == appSetting){
            appSetting = new AppSetting();
        }
        if (null == rsPreference){
            rsPreference = new RsPreference();
        }

        return appSetting;
    }

    /**
     * The in-memory field changes only when the preference commit reports success. A failed commit
     * leaves it as it was and returns false.
     */
    public synchronized boolean setAutoUpload(boolean autoUpload){
        if (rsPreference.putBooleanAndCommit("isAutoUpload", autoUpload)) {
            this.isAutoUpload = autoUpload;
            return true;
        }

        return false;
    }

    public synchronized boolean getAutoUpload(){
        return rsPreference.getBoolean("isAutoUpload", true);
    }

    public synchronized boolean setDelayTimes(int seconds){
        if (rsPreference.putIntAndCommit("DELAY_SECONDS", seconds)) {
            this.delayTime = seconds;
            return true;
        }

        return false;
    }

    public synchronized int getDelayTime(){
        return rsPreference.getInt("DELAY_SECONDS", 0);
    }

    public synchronized boolean setSortType(byte sortType){
        if (rsPreference.putIntAndCommit("SORT_TYPE", (int) sortType)) {
            return true;
        }

        return false;
    }

    public synchronized byte getSortType() {
        return (byte) rsPreference.getInt("SORT_TYPE", 0);
    }
}
