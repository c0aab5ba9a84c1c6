// Stand-in for IronSource mediation SDK: com.ironsource.mediationsdk.IronSource; not the real SDK.
// After init the rewarded video loads by itself and reports its availability on the main looper
// (an empty app key leaves it unavailable); a show plays the whole ad through the listener and
// uses the ad up.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Loads nothing from a network: init makes the rewarded video available for any non-empty app key,
 * a show fires the open-to-close callbacks at once with no ad screen, and availability stays false
 * until the next init, while the real SDK fetches ads, plays them full screen and reloads by
 * itself.
 */
public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER
    }

    /** Error code of a show while no rewarded video is available. */
    private static final int ERROR_RV_NO_ADS_TO_SHOW = 509;
    private static final String DEFAULT_PLACEMENT = "DefaultRewardedVideo";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static LogListener logListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static boolean available;

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void init(Activity activity, final String appKey, AD_UNIT... adUnits) {
        log("init appKey: " + appKey);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                available = !TextUtils.isEmpty(appKey);
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
                }
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return available;
    }

    public static void showRewardedVideo(String placementName) {
        final Placement placement = new Placement(TextUtils.isEmpty(placementName) ? DEFAULT_PLACEMENT : placementName);
        final boolean showing = available;
        available = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener listener = rewardedVideoListener;
                if (listener == null) {
                    return;
                }
                if (!showing) {
                    listener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_RV_NO_ADS_TO_SHOW, "No ads to show"));
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAvailabilityChanged(false);
                listener.onRewardedVideoAdStarted();
                listener.onRewardedVideoAdEnded();
                listener.onRewardedVideoAdRewarded(placement);
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void onPause(Activity activity) {
        log("onPause " + activity);
    }

    public static void onResume(Activity activity) {
        log("onResume " + activity);
    }

    private static void log(String message) {
        if (logListener != null) {
            logListener.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
        }
    }
}
