// Stand-in for Google Mobile Ads: com.google.android.gms.ads.formats.UnifiedNativeAd; not the real SDK.
// A click reported through performClick reaches the loader's AdListener as a click that opens the
// advertiser's page outside the app.
package com.google.android.gms.ads.formats;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;

public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final String mediationAdapterClassName;
    private final AdListener adListener;
    private boolean destroyed;

    public UnifiedNativeAd(String headline, String body, String callToAction,
                           String mediationAdapterClassName, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    /** Releases the ad: clicks on it are no longer reported. */
    public void destroy() {
        destroyed = true;
    }

    public void performClick(Bundle clickData) {
        if (adListener != null && !destroyed) {
            adListener.onAdClicked();
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
        }
    }
}
