/*
 * A static holder for one SharedPreferences object that VideoSDK.init installs. Every typed getter
 * and setter goes through getSharedPreferences, which throws IllegalStateException while none is
 * installed. Writes use apply(), so readers see a new value at once while it is written to disk in
 * the background.
 */
package com.duapps.ad.video.internal;

import android.content.SharedPreferences;
import android.util.Log;

public class VideoSharedPrefs {

    /**
     * Null until setSharedPreferences runs; the static field is shared by all callers in the
     * process.
     */
    private static SharedPreferences mPreferences;
    private static final String TAG = VideoSharedPrefs.class.getSimpleName();

    public static boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    /**
     * 获取log Priority
     *
     * @return
     */
    public static int getLogPriority() {
        // Defaults to 3 when "key_vsdk_log_pt" is not stored, a level at which every report in
        // VideoSDK's dependency is sent.
        return getInt("key_vsdk_log_pt", 3);
    }

    public static long getLong(String key, long defValue) {
        return getSharedPreferences().getLong(key, defValue);
    }

    private static SharedPreferences getSharedPreferences() {
        // Failing fast here means any store access before init throws instead of returning
        // defaults.
        if (mPreferences == null) {
            final String errInfo = "DuVideoAdSDK  is not initialized!";
            Log.e("ERROR", errInfo);
            Log.e("ERROR", errInfo);
            throw new IllegalStateException("DuVideoAd is not initialized!");
        }
        return mPreferences;
    }

    public static String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        final SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean(key, value);
        // apply() does not report write failures; commit() would block and return a result.
        edit.apply();
    }

    public static void setInt(String key, int value) {
        final SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void setLong(String key, long value) {
        final SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putLong(key, value);
        edit.apply();
    }

    /**
     * Package-private, so only code in this package, such as VideoSDK.init, can install or replace
     * the store.
     */
    static void setSharedPreferences(SharedPreferences pref) {
        mPreferences = pref;
    }

    public static void setString(String key, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString(key, value);
        edit.apply();
    }
}
