package com.google.unity.ads.ni;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.HashMap;

/**
 * Hosts a static HashMap for quick transmission of ads among activities
 * You can get by an adObjKey you believe is in the hashMap.
 *
 */


public class NativeInterstitialCache {

    /**
     * A static map shared by the whole process. It is a plain HashMap with no locking.
     */
    private static HashMap<String, NativeInterstitialCacheEntry> adsMap = new HashMap<>();

    public static NativeInterstitialCacheEntry put(String adObjKey, UnifiedNativeAd adObject, NativeInterstitialListener listener) {
        NativeInterstitialCacheEntry newEntry = new NativeInterstitialCacheEntry(adObject, listener);
        // A put under an existing key replaces the earlier entry.
        adsMap.put(adObjKey, newEntry);
        return newEntry;
    }

    public static NativeInterstitialCacheEntry get(String adObjKey) {
        // Returns null for a key never put or already removed.
        return adsMap.get(adObjKey);
    }

    public static NativeInterstitialCacheEntry remove(String adObjKey) {
        return adsMap.remove(adObjKey);
    }
}
