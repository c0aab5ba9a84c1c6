// Stand-in for Google Mobile Ads: com.google.android.gms.ads.AdLoader; not the real SDK.
// A load fills later on the main looper: the native ad goes to the OnUnifiedNativeAdLoadedListener,
// then AdListener.onAdLoaded; an empty ad unit id fails with onAdFailedToLoad(invalid request).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Fills every non-empty ad unit id without a network request, building a native ad whose text
 * comes from the ad unit id and ignoring the context, request and options, unlike the real SDK,
 * which fetches the ad from Google's servers.
 */
public class AdLoader {
    /** AdRequest's ERROR_CODE_INVALID_REQUEST. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** The adapter the stand-in reports for every ad it fills: AdMob's own network. */
    private static final String ADAPTER_CLASS_NAME = "com.google.ads.mediation.admob.AdMobAdapter";

    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                UnifiedNativeAd ad = new UnifiedNativeAd("Ad for " + adUnitId,
                        "A native ad filled for the ad unit " + adUnitId + ".", "Open",
                        ADAPTER_CLASS_NAME, adListener);
                if (nativeListener != null) {
                    nativeListener.onUnifiedNativeAdLoaded(ad);
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
