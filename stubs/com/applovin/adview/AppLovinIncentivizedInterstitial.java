// Stand-in for AppLovin SDK: com.applovin.adview.AppLovinIncentivizedInterstitial; not the real SDK.
// A preload fills on the main looper (an empty zone id fails with INVALID_ZONE); a show plays the
// whole ad through the given listeners and uses the ad up.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    /** AppLovinErrorCodes.INVALID_ZONE. */
    private static final int INVALID_ZONE = -7;
    private static final String DEFAULT_ZONE = "default";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String zoneId;
    private AppLovinAd loadedAd;

    private AppLovinIncentivizedInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    /** The interstitial of the default zone. */
    public static AppLovinIncentivizedInterstitial create(Context context) {
        AppLovinSdk.getInstance(context);
        return new AppLovinIncentivizedInterstitial(DEFAULT_ZONE);
    }

    /**
     * The sdk argument is ignored here, while the SDK builds the interstitial on the given
     * instance.
     */
    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(zoneId)) {
                    if (listener != null) {
                        listener.failedToReceiveAd(INVALID_ZONE);
                    }
                    return;
                }
                loadedAd = new AppLovinAd() {
                };
                if (listener != null) {
                    listener.adReceived(loadedAd);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    /**
     * The context and clickListener are ignored here, and adClicked is never called. Unlike the
     * SDK, which shows the ad full screen and reports as the user watches, this stub reports
     * display, playback, reward and hide in one main-looper task, always as fully watched.
     */
    public void show(Context context, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener,
                     final AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = loadedAd;
        if (ad == null) {
            return;
        }
        loadedAd = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
                if (playbackListener != null) {
                    playbackListener.videoPlaybackBegan(ad);
                }
                if (rewardListener != null) {
                    rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                }
                if (playbackListener != null) {
                    playbackListener.videoPlaybackEnded(ad, 100d, true);
                }
                if (displayListener != null) {
                    displayListener.adHidden(ad);
                }
            }
        });
    }

    /**
     * The stand-in's show runs to its end in one main-looper turn, so nothing is left on screen
     * to take down.
     */
    public void dismiss() {
    }
}
