package com.google.unity.ads.ni;

/**
 * A close control that shows the countdown before the native interstitial can be closed.
 */
public interface CloseButton {
    void onStart(int timeLeftSeconds);

    void onTick(int timeLeftSeconds);

    void onFinish();
}
