package com.duapps.ad.video.base;

import android.view.View;

/**
 * A full-screen video ad with no view of its own: playable while it is valid.
 */
public abstract class VideoAdBase implements VideoAd {

    @Override
    public int getVideoType() {
        return 0;
    }

    @Override
    public boolean isPlayable() {
        return isValid();
    }

    @Override
    public View getVideoView() {
        return null;
    }
}
