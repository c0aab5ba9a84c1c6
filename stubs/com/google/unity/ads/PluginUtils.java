// Stand-in for the Unity plug-in's own library (shipped by the Unity host): com.google.unity.ads.PluginUtils.
package com.google.unity.ads;

public class PluginUtils {

    /**
     * Maps AdRequest's error codes (0 internal error, 1 invalid request, 2 network error, 3 no fill)
     * to the reason Unity is given.
     */
    public static String getErrorReason(int errorCode) {
        switch (errorCode) {
            case 0:
                return "Internal error";
            case 1:
                return "Invalid request";
            case 2:
                return "Network error";
            case 3:
                return "No fill";
            default:
                return "Unknown error " + errorCode;
        }
    }
}
