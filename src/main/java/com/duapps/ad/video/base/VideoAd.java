package com.duapps.ad.video.base;

import android.content.Context;
import android.view.View;

/**
 * A cached ad of one channel, ready to be played for a sid.
 */
public interface VideoAd {

    String getChannelName();

    int getVideoType();

    boolean isValid();

    boolean isPlayable();

    boolean destroy();

    void playAd(Context context, int sid);

    View getVideoView();

    int getAdChannelType();
}
