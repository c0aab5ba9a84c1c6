// Stand-in for AppLovin SDK: com.applovin.sdk.AppLovinAd; not the real SDK.
package com.applovin.sdk;

/**
 * A loaded ad, as the listeners receive it.
 */
public interface AppLovinAd {
}
