// Stand-in for AppLovin SDK: com.applovin.sdk.AppLovinAdClickListener; not the real SDK.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
