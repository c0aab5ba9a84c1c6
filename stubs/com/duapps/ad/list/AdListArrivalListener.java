/*
 * Stand-in for the ad network's listener of a native-ad list request (com.duapps.ad, a separate SDK
 * that is not rebuilt here).
 */
package com.duapps.ad.list;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.List;

public interface AdListArrivalListener {

    void onAdLoaded(List<NativeAd> ads);

    void onAdError(AdError error);
}
