/*
 * Loads one unified native ad and passes it to a full-screen activity through
 * NativeInterstitialCache. The AdLoader's success callback marks the ad loaded and stores it with
 * the listener in the cache under this instance's random key. show starts
 * NativeInterstitialActivity with that key and the close and body flags as intent extras, then
 * clears the loaded flag. destroy drops the cache entry and releases the native ad. The key is
 * reused for every load, so a newer ad replaces the older entry.
 */
package com.google.unity.ads.ni;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.UUID;

/**
 * Loads a {@link UnifiedNativeAd} and stores it in NativeInterstitialCache under its own key,
 * so that the started NativeInterstitialActivity can pick it up.
 */
public class NativeInterstitialAd {

    private static final String TAG = "NativeInterstitialAd";

    private String adUnitId;
    private Context context;
    /**
     * Random per instance and never reassigned, so the activity can find this instance's ad in the
     * shared static cache.
     */
    private String adObjKey = UUID.randomUUID().toString();
    private UnifiedNativeAd adNative = null;
    private NativeInterstitialListener adListener;
    private boolean isLoaded = false;


    public NativeInterstitialAd(Context context) {
        this.context = context;
    }


    public final void setAdUnitId(String unitId) {
        this.adUnitId = unitId;
    }

    public final void setAdListener(NativeInterstitialListener listener) {
        this.adListener = listener;
    }

    public final boolean isLoaded() {
        return isLoaded;
    }

    @RequiresPermission("android.permission.INTERNET")
    public final void loadAd(AdRequest adRequest) {

        AdLoader.Builder builder = new AdLoader.Builder(this.context, this.adUnitId);

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Set only when a native ad arrives; a failed load reaches only the listener and
                // leaves the flag as it was.
                isLoaded = true;
                adNative = unifiedNativeAd;

                NativeInterstitialCache.put(adObjKey, adNative, adListener);
            }
        });

        // Video in the ad starts with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader loader = builder.withAdListener(adListener).build();

        loader.loadAd(adRequest);

        // Runs after the load has started and clears the listener's closed flag, so the close
        // event for this new request is forwarded again.
        if (adListener != null) {
            adListener.onAdRequested();
        }
    }

    public void show(boolean withCloseButton, boolean withBody) {
        Intent newIntent = new Intent(context, NativeInterstitialActivity.class);
        newIntent.putExtra("adObjKey", adObjKey);
        newIntent.putExtra("close", withCloseButton);
        newIntent.putExtra("body", withBody);

        context.startActivity(newIntent);
        // The ad counts as used once shown; the cache entry is left in place because the started
        // activity looks the ad up by key.
        isLoaded = false;
    }

    /**
     * Releases the loaded ad and drops its cache entry, so the ad is no longer loaded.
     */
    public void destroy() {
        NativeInterstitialCache.remove(adObjKey);
        if (null != adNative) {
            adNative.destroy();
            adNative = null;
        }
        isLoaded = false;
    }

    public String getMediationAdapterClassName() {
        if (null != adNative) {
            return adNative.getMediationAdapterClassName();
        }

        return null;
    }
}
