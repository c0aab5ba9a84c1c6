/*
 * Adapts ad SDK events to a UnityAdListener, forwarding loaded, failed, opened, left-application
 * and closed events each on a freshly started thread. Clicks go to an optional ClickedListener on
 * the calling thread, and impressions are only logged. A closed flag lets onAdClosed forward at
 * most one close per request; onAdRequested clears it when a new load starts.
 */
package com.google.unity.ads.ni;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.unity.ads.PluginUtils;
import com.google.unity.ads.UnityAdListener;

public class NativeInterstitialListener extends AdListener {

    private final static String TAG = "UnityNativeIntersLisner";

    private UnityAdListener unityAdListener = null;
    private ClickedListener clickedListener = null;
    /**
     * True once a close has been forwarded; set only in onAdClosed and cleared only by
     * onAdRequested.
     */
    private boolean closed = false;


    NativeInterstitialListener(UnityAdListener listener) {
        unityAdListener = listener;
    }

    public void setClickedListener(ClickedListener listener) {
        clickedListener = listener;
    }

    public boolean closed() {
        return closed;
    }

    public void onAdRequested() {
        Log.d(TAG, "onAdRequested: clear closed flag");
        // When we request an ad, it does not close yet.
        closed = false;
    }

    @Override
    public void onAdClicked() {
        Log.d(TAG, "onAdClicked: ");
        // Clicks never reach the UnityAdListener; without a ClickedListener they are only logged.
        if (clickedListener != null)
            clickedListener.onAdClicked();
    }

    @Override
    public void onAdImpression () {
        Log.d(TAG, "onAdImpression: ");
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "onAdClosed");
        // If we have not marked it closed and we have an adListener, notify it.
        if (!closed && unityAdListener != null) {
            closed = true;
            // Delivery happens off the caller's thread, and the runnable checks unityAdListener
            // again before calling it.
            Thread eventThread = new Thread(new Runnable() { public void run() {
                if (unityAdListener != null)
                    unityAdListener.onAdClosed();
            }});
            eventThread.start();
        }
    }

    @Override
    public void onAdFailedToLoad(final int errCode) {
        Log.d(TAG, "onAdFailedToLoad: errCode-" + errCode);
        if (unityAdListener != null) {
            // The numeric code is turned into a reason string before the thread starts, so the
            // Unity side receives text rather than the code.
            final String reason = PluginUtils.getErrorReason(errCode);
            Thread eventThread = new Thread(new Runnable() { public void run() {
                if (unityAdListener != null)
                    unityAdListener.onAdFailedToLoad(reason);
            }});
            eventThread.start();
        }
    }

    @Override
    public void onAdLeftApplication() {
        Log.d(TAG, "onAdLeftApplication: ");
        if (unityAdListener != null) {
            Thread eventThread = new Thread(new Runnable() { public void run() {
                if (unityAdListener != null)
                    unityAdListener.onAdLeftApplication();
            }});
            eventThread.start();
        }
    }

    @Override
    public void onAdOpened() {
        Log.d(TAG, "onAdOpened: ");
        if (unityAdListener != null) {
            Thread eventThread = new Thread(new Runnable() { public void run() {
                if (unityAdListener != null)
                    unityAdListener.onAdOpened();
            }});
            eventThread.start();
        }
    }

    @Override
    public void onAdLoaded() {
        Log.d(TAG, "onAdLoaded: ");
        if (unityAdListener != null) {
            Thread eventThread = new Thread(new Runnable() { public void run() {
                if (unityAdListener != null)
                    unityAdListener.onAdLoaded();
            }});
            eventThread.start();
        }
    }

    /**
     * Receives the click events forwarded by this listener.
     */
    interface ClickedListener {
        /**
         * Called on the thread that delivered the SDK click, unlike the Unity events.
         */
        void onAdClicked();
    }

}
