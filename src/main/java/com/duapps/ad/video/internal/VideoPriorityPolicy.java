package com.duapps.ad.video.internal;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A sid's channel order, as the ad network stores it under "key_vsdk_sid_<sid>": a JSON array of
 * channel names, e.g. ["download","facebook","admobv"]. Text that is not an array is read as
 * channel names separated by commas, so the bare default "admobv" gives ["admobv"].
 */
public class VideoPriorityPolicy {
    private static final String TAG = VideoPriorityPolicy.class.getSimpleName();

    /**
     * Never null; empty when nothing usable is stored.
     */
    public List<String> channelPriorities = new ArrayList<String>();

    public static VideoPriorityPolicy fromJsonString(int sid, String text) {
        VideoPriorityPolicy policy = new VideoPriorityPolicy();
        if (TextUtils.isEmpty(text)) {
            return policy;
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(trimmed);
                for (int i = 0; i < array.length(); i++) {
                    policy.add(array.optString(i));
                }
            } catch (JSONException e) {
                VideoSDK.log(TAG, sid + " bad priority: " + text);
            }
        } else {
            for (String name : trimmed.split(",")) {
                policy.add(name);
            }
        }
        return policy;
    }

    private void add(String name) {
        if (name != null && name.trim().length() > 0) {
            channelPriorities.add(name.trim());
        }
    }
}
