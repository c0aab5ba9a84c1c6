/*
 * Stand-in for the ad network's entry point (com.duapps.ad, a separate SDK that is not rebuilt here).
 * A host initialises it before the video library. init writes into the preferences file the network
 * shares with the library ("_toolbox_prefs") what the library reads from it:
 *   du_ad_network_init   how many times the network was initialised (> 0 once it is)
 *   key_vsdk_params      the common request parameters, a JSON array of {"name", "value"} objects
 *   key_vsdk_sid_<sid>   a sid's channel priority, as the host gave it
 *   key_vsdk_log_pt      the report log priority, when the host gave one
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

public class DuAdNetwork {

    public static final String PREFS_NAME = "_toolbox_prefs";

    private static volatile String sAdmobTestDeviceId;

    /**
     * @param configJson the host's configuration, every key optional:
     *                   {"sids": {"101": ["download", "admobv"], ...},  a sid's channel priority
     *                   (stored as given, in the form the video library's priority policy reads),
     *                   "logPriority": 3, "admobTestDeviceId": "..."}
     * @throws IllegalArgumentException when configJson is not a JSON object
     */
    public static void init(Context context, String configJson) {
        JSONObject config;
        try {
            config = new JSONObject(TextUtils.isEmpty(configJson) ? "{}" : configJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad ad network config: " + e.getMessage(), e);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("du_ad_network_init", prefs.getInt("du_ad_network_init", 0) + 1);
        editor.putString("key_vsdk_params", commonParams(context).toString());

        JSONObject sids = config.optJSONObject("sids");
        if (sids != null) {
            Iterator<String> keys = sids.keys();
            while (keys.hasNext()) {
                String sid = keys.next();
                Object priority = sids.opt(sid);
                editor.putString("key_vsdk_sid_" + sid, String.valueOf(priority));
            }
        }
        if (config.has("logPriority")) {
            editor.putInt("key_vsdk_log_pt", config.optInt("logPriority"));
        }
        editor.commit();
        sAdmobTestDeviceId = config.optString("admobTestDeviceId", null);
    }

    /**
     * The AdMob test device id the host configured, or null.
     */
    public static String getAdmobTestDeviceId() {
        return sAdmobTestDeviceId;
    }

    private static JSONArray commonParams(Context context) {
        JSONArray params = new JSONArray();
        params.put(param("pkg", context.getPackageName()));
        params.put(param("locale", Locale.getDefault().toString()));
        params.put(param("sdk", String.valueOf(Build.VERSION.SDK_INT)));
        return params;
    }

    private static JSONObject param(String name, String value) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("value", value);
        } catch (JSONException ignore) {
            // names are never null
        }
        return obj;
    }
}
