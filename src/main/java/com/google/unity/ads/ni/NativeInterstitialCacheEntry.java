package com.google.unity.ads.ni;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * A loaded native ad with the listener that reports its events to Unity.
 */
public class NativeInterstitialCacheEntry {

    private final UnifiedNativeAd ad;
    private final NativeInterstitialListener listener;

    public NativeInterstitialCacheEntry(UnifiedNativeAd ad, NativeInterstitialListener listener) {
        this.ad = ad;
        this.listener = listener;
    }

    public UnifiedNativeAd getAd() {
        return ad;
    }

    public NativeInterstitialListener getListener() {
        return listener;
    }
}
