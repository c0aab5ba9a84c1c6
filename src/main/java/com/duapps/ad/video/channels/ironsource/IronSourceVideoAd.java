/*
 * Wraps one IronSource placement as a playable video ad; playing it records the placement for
 * callback routing, shows it through the global SDK and reports the show.
 */
package com.duapps.ad.video.channels.ironsource;

import android.content.Context;

import com.duapps.ad.video.base.VideoAdBase;
import com.duapps.ad.video.internal.VideoReportHelper;
import com.ironsource.mediationsdk.IronSource;

public class IronSourceVideoAd extends VideoAdBase {
    private static final String TAG = IronSourceVideoAd.class.getSimpleName();
    private final String placementName;

    public IronSourceVideoAd(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public String getChannelName() {
        return IronSourceVideoMananger.CHANNEL_NAME;
    }

    @Override
    public int getAdChannelType() {
        return IronSourceVideoMananger.CHANNEL_TYPE;
    }

    @Override
    public boolean destroy() {
        // Holds no SDK object of its own, so there is nothing to release.
        return false;
    }

    @Override
    public boolean isValid() {
        // Asks the SDK whether any rewarded video is available, not just this placement.
        return IronSource.isRewardedVideoAvailable();
    }

    @Override
    public void playAd(Context context, int sid) {
        // Set before showing, so the opened, started, ended and closed callbacks reach this
        // placement's manager.
        IronSourceAdUtil.setCurrentPlayingPlacement(placementName);
        IronSource.showRewardedVideo(placementName);
        VideoReportHelper.reportIronSourceVideoShow(context, sid);
    }
}
