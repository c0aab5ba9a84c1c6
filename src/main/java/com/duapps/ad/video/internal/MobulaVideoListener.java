package com.duapps.ad.video.internal;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;

/**
 * The host's listener of one sid's ads, handed in to FullScreenAdController.
 */
public interface MobulaVideoListener {

    void onAdPlayable();

    void onAdError(AdError error);

    void onAdStart();

    void onVideoCompleted();

    void onAdClick();

    void onAdClose();

    void onAdEnd(AdResult result);
}
