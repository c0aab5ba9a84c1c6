// Stand-in for Unity Ads: com.unity3d.ads.UnityAds; not the real SDK.
// After initialize the game's placements load by themselves and are reported ready on the main
// looper (an empty game id fails with INVALID_ARGUMENT); a show plays the whole ad through the
// listener and the placement is no longer ready afterwards.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnityAds {
    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    /** The placements a new Unity Ads game is configured with; the first is the default one. */
    private static final List<String> GAME_PLACEMENTS = Arrays.asList("video", "rewardedVideo");

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> readyPlacements = new HashSet<>();
    private static IUnityAdsListener listener;
    private static boolean debugMode;

    public static void initialize(Activity activity, final String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(gameId)) {
                    if (listener != null) {
                        listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Unity Ads game id is empty");
                    }
                    return;
                }
                for (String placementId : GAME_PLACEMENTS) {
                    readyPlacements.add(placementId);
                    if (listener != null) {
                        listener.onUnityAdsReady(placementId);
                    }
                }
            }
        });
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isReady() {
        return isReady(GAME_PLACEMENTS.get(0));
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    public static void show(Activity activity) {
        show(activity, GAME_PLACEMENTS.get(0));
    }

    public static void show(Activity activity, final String placementId) {
        final boolean ready = readyPlacements.remove(placementId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                    return;
                }
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
