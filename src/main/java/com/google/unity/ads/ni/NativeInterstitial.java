/*
 * Wraps a NativeInterstitialAd for callers on any thread: create, loadAd, show and destroy queue
 * their work on the activity's UI thread, while isLoaded and getMediationAdapterClassName read the
 * wrapped ad directly. The one NativeInterstitialListener built in the constructor is given to the
 * ad that create makes, so ad events reach the UnityAdListener through it. The queued runnables
 * run in order, so create must be called before loadAd or show for the wrapped ad to exist when
 * their runnables run.
 */
package com.google.unity.ads.ni;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.unity.ads.UnityAdListener;

/*

It's a wrapper to NativeInterstitialAd class.

*/

public class NativeInterstitial {

    private static final String TAG = "NativeInterstitial";

    private Activity activity= null;
    private NativeInterstitialListener adListener = null;
    private UnityAdListener unityAdListener;

    public NativeInterstitial(Activity activity, UnityAdListener listener) {
        this.activity = activity;
        adListener = new NativeInterstitialListener(listener);
    }

    /**
     * Null until the runnable queued by create has run; isLoaded, destroy and
     * getMediationAdapterClassName treat null as not loaded or nothing to release.
     */
    private NativeInterstitialAd interstitial;

    public void create(final String unitId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitial = new NativeInterstitialAd(activity);
                interstitial.setAdUnitId(unitId);
                interstitial.setAdListener(adListener);
            }
        });
    }

    public void loadAd(final AdRequest request) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitial.loadAd(request);
            }
        });
    }


    public boolean isLoaded() {
        if (interstitial != null) {
            return interstitial.isLoaded();
        } else {
            return false;
        }
    }

    public void show(boolean closeButton, boolean body) {
        // The flags are copied into final locals so the anonymous runnable can capture them; they
        // choose whether the shown ad gets a close button and its body.
        final boolean closeFlag = closeButton;
        final boolean bodyFlag = body;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread because the ad may have been shown
                // or destroyed between queuing and running; a not-ready ad is only logged.
                if (interstitial.isLoaded()) {
                    interstitial.show(closeFlag, bodyFlag);
                } else {
                    Log.d(TAG, "Interstitial was not ready to be shown.");
                }
            }
        });
    }

    public void destroy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) {
                    interstitial.destroy();
                }
            }
        });
    }

    /**
     * Returns the class name of the mediation adapter loaded by the interstitial. If the
     * interstitial hasn't been loaded or is showing a non-mediated ad, return null;
     *
     */
    public String getMediationAdapterClassName() {
        if (null != interstitial) {
            return interstitial.getMediationAdapterClassName();
        }

        return null;
    }


}
