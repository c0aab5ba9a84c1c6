package com.duapps.ad.video.channels.admob;

import android.content.Context;

import com.duapps.ad.video.base.VideoAdBase;

/**
 * The ad loaded into the RewardedVideoAd that AdmobAdUtil shares between sids; it plays through
 * AdmobAdUtil.show so the play events reach the playing sid.
 */
public class AdmobVideoAd extends VideoAdBase {

    @Override
    public String getChannelName() {
        return AdmobVideoMananger.CHANNEL_NAME;
    }

    @Override
    public int getAdChannelType() {
        return AdmobVideoMananger.CHANNEL_TYPE;
    }

    @Override
    public boolean isValid() {
        return AdmobAdUtil.isPlayable();
    }

    @Override
    public boolean destroy() {
        // The shared instance outlives this ad; nothing is released.
        return false;
    }

    @Override
    public void playAd(Context context, int sid) {
        AdmobAdUtil.show(sid);
    }
}
