package com.duapps.ad.video.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.internal.network.NameValuePair;

import java.util.List;

/**
 * What the library takes from the ad network it rides on: its preferences, request parameters,
 * channel priorities, native ads and reports.
 */
public interface VideoSDKDependency {

    SharedPreferences provideSharedPrefs(Context context);

    List<NameValuePair> getCommonParams(Context context);

    List<String> getPriority(Context context, int sid, String defPriorities);

    void getRewardedVideoAds(Context context, int sid, int adType, AdListArrivalListener listener, int adsToFetch);

    void reportNormalEvent(Context context, String name);

    void reportVideoClick(Context context, String name, String pid);

    void reportVideoShow(Context context, String name, String pid);
}
