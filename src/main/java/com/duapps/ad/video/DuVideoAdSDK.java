package com.duapps.ad.video;

import android.content.Context;

import com.duapps.ad.video.internal.VideoSDK;

/**
 * The host app's entry point: initialise with the placement ids, turn debug logging on, set an
 * AdMob test device and a click callback.
 */
public class DuVideoAdSDK {

    /**
     * Debug logging of the library (and, when no test device is set, AdMob's test device lookup).
     */
    public static boolean logDebug = false;

    private static String sAdmobTestDeviceId;

    /**
     * Told when the user clicks an ad of a sid, with the channel that showed it.
     */
    public interface Callback {
        void onClick(int sid, String channel);
    }

    /**
     * @param pidsJson {"video":[{"pid":sid, "fbid":..., "amid":..., ...}, ...]}; empty is refused
     *                 with IllegalArgumentException
     */
    public static void init(Context context, String pidsJson) {
        VideoSDK.init(context, pidsJson);
    }

    public static void setCallback(Callback callback) {
        VideoSDK.callback = callback;
    }

    public static void setAdmobTestDeviceId(String admobTestDeviceId) {
        sAdmobTestDeviceId = admobTestDeviceId;
    }

    public static String getAdmobTestDeviceId() {
        return sAdmobTestDeviceId;
    }
}
