// Stand-in for the Unity plug-in's own library (shipped by the Unity host): com.google.unity.ads.UnityAdListener.
// Unity's side implements it to receive an ad's events.
package com.google.unity.ads;

public interface UnityAdListener {
    void onAdLoaded();

    void onAdFailedToLoad(String errorReason);

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
