/*
 * Adapts one Facebook RewardedVideoAd to VideoAd: valid while it is loaded, played with show,
 * released by destroy.
 */
package com.duapps.ad.video.channels.facebook;

import android.content.Context;

import com.duapps.ad.video.base.VideoAdBase;
import com.facebook.ads.RewardedVideoAd;

/**
 * Wraps one loaded Facebook rewarded video; its events go to the listener the manager set on it.
 */
public class FacebookVideoAd extends VideoAdBase {
    /**
     * Set to null by destroy, after which the ad is invalid and playAd does nothing.
     */
    private RewardedVideoAd rewardedVideoAd;

    public FacebookVideoAd(RewardedVideoAd rewardedVideoAd) {
        this.rewardedVideoAd = rewardedVideoAd;
    }

    @Override
    public String getChannelName() {
        return FacebookVideoMananger.CHANNEL_NAME;
    }

    @Override
    public int getAdChannelType() {
        return FacebookVideoMananger.CHANNEL_TYPE;
    }

    @Override
    public boolean isValid() {
        // False once destroyed or while the SDK reports the ad as not loaded.
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded();
    }

    @Override
    public boolean destroy() {
        if (rewardedVideoAd != null) {
            // Cleared after destroy, so a second destroy does not reach the SDK ad again.
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        // Always true, even when there was nothing left to release.
        return true;
    }

    @Override
    public void playAd(Context context, int sid) {
        // context and sid are unused; the events go to the listener already set on the ad.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.show();
        }
    }
}
