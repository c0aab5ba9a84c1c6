// Stand-in for AppLovin SDK: com.applovin.sdk.AppLovinSdk; not the real SDK.
package com.applovin.sdk;

import android.content.Context;

/**
 * One SDK instance per process, made by the first initializeSdk or getInstance.
 */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
    }
}
