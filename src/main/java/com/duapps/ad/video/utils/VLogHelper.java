package com.duapps.ad.video.utils;

import android.util.Log;

import com.duapps.ad.video.DuVideoAdSDK;

/**
 * The library's logging: debug lines only while the host has turned logging on.
 */
public class VLogHelper {

    private static final String USER_TAG = "DuVideoAdSDK";

    public static boolean isLogEnabled() {
        return DuVideoAdSDK.logDebug;
    }

    /**
     * A line for the host's developer, written whatever the log setting.
     */
    public static void userLog(String msg) {
        Log.i(USER_TAG, msg);
    }

    public static void i(String tag, String msg, boolean debugOnly) {
        if (!debugOnly || isLogEnabled()) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
