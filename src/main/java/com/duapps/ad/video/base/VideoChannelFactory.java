/*
 * Maps a channel name from the remote config to a new video channel manager and filters fetched
 * channel names against the locally supported set. createVideoChannelByType compares the name
 * against the constants below, one at a time. For every third-party channel, it builds the manager
 * only when checkClassExist accepts a class name from that ad SDK. Otherwise it returns null, so
 * callers must be ready for null. getValidVideoChannels keeps only names found in
 * Const.DEFAULT_VIDEO_CHANNELS and holds no state between calls.
 */
package com.duapps.ad.video.base;

import android.content.Context;
import android.util.Log;

import com.duapps.ad.video.channels.admob.AdmobVideoMananger;
import com.duapps.ad.video.channels.applovin.ApplovinMananger;
import com.duapps.ad.video.channels.download.DownloadVideoManager;
import com.duapps.ad.video.channels.facebook.FacebookVideoMananger;
import com.duapps.ad.video.channels.ironsource.IronSourceVideoMananger;
import com.duapps.ad.video.channels.unity.UnityVideoMananger;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VideoSDKUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 视频SDK渠道工厂类 通过指定参数(渠道名称)返回相应的渠道实例
 *
 */
public class VideoChannelFactory {

    public final static String CHANNEL_FBVIDEO_NAME = "facebook";
    public final static String CHANNEL_DLVIDEO_NAME = "download";
    public final static String CHANNEL_ADMOBVIDEO_NAME = "admobv";
    public final static String CHANNEL_UNITYVIDEO_NAME = "unity";
    public final static String CHANNEL_IRONSOURCE_NAME = "ironsource";
    public final static String CHANNEL_APPLOVIN_NAME = "applovinvideo";

    /**
     * This has the same value as CHANNEL_UNITYVIDEO_NAME, so a name matching either constant takes
     * the Unity branch below.
     */
    public final static String CHANNEL_UNITY_NAME = "unity";
    private static final String TAG = VideoChannelFactory.class.getSimpleName();

    /**
     * 通过指定参数获取视频渠道类，如果找不到渠道返回null
     */
    public static BaseVideoChannel<VideoAd> createVideoChannelByType(int sid,
                                                                     String channelName, Context context, long wt) {
        // The field is final and every branch assigns it exactly once, so a new branch that
        // forgets to set it will not compile.
        final BaseVideoChannel<VideoAd> ret;
        // The constants are the receivers of equals, so a null channelName falls through to the
        // final else: the method logs it and returns null instead of throwing.
        if (CHANNEL_DLVIDEO_NAME.equals(channelName)) {
            ret = new DownloadVideoManager(context, sid, wt);
        } else if (CHANNEL_FBVIDEO_NAME.equals(channelName)) {
            // The Facebook manager is built only if this check passes; if it fails, the method
            // returns null and logs a warning.
            if (VideoSDKUtils.checkClassExist("com.facebook.ads.RewardedVideoAdListener")) {
                ret = new FacebookVideoMananger(context, sid, wt);
            } else {
                ret = null;
                Log.w("AD_CHANNEL_ERROR", "Facebook rewarded video ad class not found");
            }
        } else if (CHANNEL_ADMOBVIDEO_NAME.equals(channelName)) {
            if (VideoSDKUtils.checkClassExist("com.google.android.gms.ads.reward.RewardedVideoAd")) {
                ret = new AdmobVideoMananger(context, sid, wt);
            } else {
                ret = null;
                Log.w("AD_CHANNEL_ERROR", "AdMob rewarded video ad class not found");
            }
        } else if (CHANNEL_UNITYVIDEO_NAME.equals(channelName)) {
            if (VideoSDKUtils.checkClassExist("com.unity3d.ads.IUnityAdsListener")) {
                ret = new UnityVideoMananger(context, sid, wt);
            } else {
                ret = null;
                Log.w("AD_CHANNEL_ERROR", "Unity rewarded video ad class not found");
            }
        } else if (CHANNEL_IRONSOURCE_NAME.equals(channelName)) {
            if (VideoSDKUtils.checkClassExist("com.ironsource.mediationsdk.sdk.RewardedVideoListener")) {
                ret = new IronSourceVideoMananger(context, sid, wt);
            } else {
                ret = null;
                Log.w("AD_CHANNEL_ERROR", "IronSource rewarded video ad class not found");
            }
        } else if (CHANNEL_APPLOVIN_NAME.equals(channelName)) {
            if (VideoSDKUtils.checkClassExist("com.applovin.sdk.AppLovinSdk")) {
                ret = new ApplovinMananger(context, sid, wt);
            } else {
                ret = null;
                Log.w("AD_CHANNEL_ERROR", "Applovin rewarded video ad class not found");
            }
        } else {
            // The name matches no known channel, for example "vungle". The result is null and is
            // logged through VideoSDK.log, not Log.w.
            ret = null;
            VideoSDK.log(TAG, "Unsupport error video channel:" + channelName);
        }
        return ret;
    }

    /**
     * 根据拉取回来的渠道配置，生成符合本地库定义的渠道名称列表，确保了拉取到的有效渠道是在可接入渠道列表中
     */
    static List<String> getValidVideoChannels(List<String> srcList,
                                              Context context, int sid) {
        // The list is sized for the largest possible result: one slot per default channel.
        List<String> validList = new ArrayList<String>(
                Const.DEFAULT_VIDEO_CHANNELS.length);
        List<String> defaultList = Arrays.asList(Const.DEFAULT_VIDEO_CHANNELS);
        // The output follows the order of srcList, and a duplicate in srcList stays duplicated.
        // For example, if the defaults contain facebook and download, the input
        // ["facebook","foo","download"] gives ["facebook","download"]. A null srcList throws a
        // NullPointerException on size().
        for (int i = 0; i < srcList.size(); i++) {
            String channelItem = srcList.get(i);
            if (defaultList.contains(channelItem)) {
                validList.add(channelItem);
            }
        }
        return validList;
    }
}
