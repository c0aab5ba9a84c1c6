/*
 * Listens for connectivity broadcasts, stores the result of VideoSDKUtils.checkNetwork, and posts
 * network-change events on SimpleEventBus for the connected and Wi-Fi cases.
 */
package com.duapps.ad.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.duapps.ad.video.utils.SimpleEventBus;
import com.duapps.ad.video.utils.VideoSDKUtils;

/**
 * Follows connectivity changes: keeps currentNetworkAvailable and posts "CN_AVAILABLE" (connected)
 * and "CW_AVAILABLE" (on Wi-Fi) on SimpleEventBus.INDEX_NETWORK_CHANGE. VideoSDK.init registers it.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Volatile because the receiver writes it while other threads read it.
     */
    public static volatile boolean currentNetworkAvailable;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast other than CONNECTIVITY_ACTION leaves the flag unchanged.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        currentNetworkAvailable = VideoSDKUtils.checkNetwork(context);
        if (currentNetworkAvailable) {
            SimpleEventBus.instance.notifyEnqueue(SimpleEventBus.INDEX_NETWORK_CHANGE, "CN_AVAILABLE", null);
            // Posted only after CN_AVAILABLE and only while connected, so a lost connection posts
            // nothing at all.
            if (VideoSDKUtils.getActiveNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                SimpleEventBus.instance.notifyEnqueue(SimpleEventBus.INDEX_NETWORK_CHANGE, "CW_AVAILABLE", null);
            }
        }
    }
}
