/*
 * Reads and writes the app's settings in the private SharedPreferences file rs_preference, opened
 * through RSApplication's context when the object is built. Each put builds its own editor and
 * commits at once, returning whether the write reached storage.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;

/**
 * The app's settings, kept in one SharedPreferences file through RSApplication's context.
 * Unset values read as "", 0 and false unless the caller gives a default.
 */
public class RsPreference {
    private final SharedPreferences sp;

    public RsPreference() {
        // RSApplication's context must be available before any RsPreference is constructed.
        sp = RSApplication.getContext().getSharedPreferences("rs_preference", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public int getInt(String key) {
        // Reading a key stored as another type throws ClassCastException, as SharedPreferences
        // does.
        return sp.getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public boolean putStringAndCommit(String key, String value) {
        // commit writes synchronously on the calling thread and returns false if the write failed,
        // so two puts are two separate writes.
        return sp.edit().putString(key, value).commit();
    }

    public boolean putIntAndCommit(String key, int value) {
        return sp.edit().putInt(key, value).commit();
    }

    public boolean putBooleanAndCommit(String key, boolean value) {
        return sp.edit().putBoolean(key, value).commit();
    }
}
