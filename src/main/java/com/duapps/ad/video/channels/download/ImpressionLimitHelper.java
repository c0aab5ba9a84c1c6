/*
 * Decides whether an ad may be returned, from a daily impression cap read out of the private
 * SharedPreferences file "_toolbox_prefs". The cap comes from "impl_limit"; a cap of 0 or an unset
 * value turns the check off. Otherwise the last pull time and pull count are read under keys built
 * from "impl_limit" and the "native" subkey. The request is refused only when a pull was recorded
 * within the last day and the count has reached the cap. The class only reads these values and
 * never writes them.
 */
package com.duapps.ad.video.channels.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 曝出次数（展示次数）限制
 */

public class ImpressionLimitHelper {

    private static final String TAG = ImpressionLimitHelper.class.getSimpleName();
    /**
     * Every read opens this one file in private mode, so the cap, the counts and the times all
     * share a single store.
     */
    private static final String PREFS_FILE = "_toolbox_prefs";
    private static final String PULL_TIME = "_pull_time";
    private static final String KEY_IMPRESSION_LIMIT = "impl_limit";
    /**
     * This holds the same text as the cap key, but it is only used as a prefix for composed keys,
     * so the count lives under "impl_limit_native_" and does not clash with the cap stored under
     * "impl_limit".
     */
    private static final String KEY_IMPRESSION_LIMIT_COUNT = "impl_limit";

    private static final String SEPARATOR = "_";
    /**
     * 86,400,000 milliseconds, the window within which pulls are counted against the cap.
     */
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;


    private static final String API_NATIVE = "native";

    /**
     * 是否允许返回广告
     *
     * @param mContext
     * @return
     */
    public static boolean isAllowReturned(Context mContext) {
        // Without a context the preferences can't be read, so the limit is skipped and the ad is
        // allowed.
        if (mContext == null) return true;
        Context context = mContext.getApplicationContext();
        // 是否在曝出次数限制内
        return isImpressionLimitNative(context);
    }

    public static boolean isImpressionLimitNative(Context context) {
        return ImpressionLimitHelper.isImpressionLimit(context, API_NATIVE);
    }


    /**
     * 验证是不是在曝出次数限制范围内
     *
     * @param context
     * @param subKey 当前的key
     * @return true：在限制范围内，false:超出范围
     */
    public static boolean isImpressionLimit(Context context, String subKey) {
        //判断开关是多少，去sp中曝出次数和，次数判断是否可用
        //获取曝出上限的开关
        int maxImpressionLimit = ImpressionLimitHelper.getMaxImpressionLimit(context);
        //如果为0则没有开关
        if (maxImpressionLimit == 0) {
            // 0 is also what getMaxImpressionLimit returns when the value was never stored, so an
            // unset cap means no limit.
            return true;
        }
        // For subKey "native" this gives "impl_limit_native_", the key that isPullEnable reads the
        // count from.
        String key = ImpressionLimitHelper.composeSubKey(KEY_IMPRESSION_LIMIT_COUNT, subKey);
        return ImpressionLimitHelper.isPullEnable(key, context, maxImpressionLimit, ONE_DAY);
    }


    /**
     * Each argument is followed by the separator, the last one too, so ("impl_limit", "native")
     * becomes "impl_limit_native_".
     */
    private static String composeSubKey(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String argument : args) {
            sb.append(argument).append(SEPARATOR);
        }
        return sb.toString();
    }

    public static int getMaxImpressionLimit(Context context) {
        // 默认为0，表示无限制。
        return getInt(context, KEY_IMPRESSION_LIMIT, 0);
    }

    private static long getPullTime(String subKey, Context context) {
        // The time key is the subkey plus "_pull_time", e.g. "impl_limit_native__pull_time"
        // (double underscore). A missing entry reads as 0.
        return getLong(context, subKey + PULL_TIME, 0);
    }

    private static int getInt(Context context, String key, int defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }

    private static long getLong(Context context, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    private static int getPullTimes(String subKey, Context context) {
        // The count sits directly under the subkey and defaults to 0 when absent.
        return getInt(context, subKey, 0);
    }

    /**
     * 根据上次拉取时间和已拉取次数判断是否能拉取广告。
     *
     * @param subKey           子Key
     * @param context          上下文
     * @param limitNumber      限定次数
     * @param outOfTimedPeriod 过期时间
     * @return true：可以拉取，false：不可拉取
     */
    public static boolean isPullEnable(String subKey, Context context, int limitNumber, long outOfTimedPeriod) {
        // A stored time of 0 means no pull was ever recorded, so the count is not read at all.
        long pullTime = getPullTime(subKey, context);
        if (pullTime == 0) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        boolean allowed = false;
        // The interval is in milliseconds. If the clock was moved back it is negative, which still
        // counts as inside the window.
        long elapsedMillis = currentTime - pullTime;
        // Inside the window the count decides: with a cap of 3 and a pull 2 hours ago, a count of
        // 2 allows the pull and a count of 3 refuses it.
        if (elapsedMillis <= outOfTimedPeriod) {
            int times = getPullTimes(subKey, context);
            //次数小于限定数，没有超过拉取间隔
            if (elapsedMillis > outOfTimedPeriod || times >= limitNumber) {
                allowed = false;
            } else {
                allowed = true;
            }
        } else {
            // Once the last pull is older than the window the count is ignored, e.g. 25 hours
            // after it with any count.
            allowed = true;
        }
        return allowed;
    }
}
