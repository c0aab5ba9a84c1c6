/*
 * Per-sid front end that fills the shared cache and takes ads from it. Setup reads the sid's
 * channel priority and keeps the channels the factory accepts, falling back to the single channel
 * "admobv" when none remain. It then has VideoChannelCacheManager create those channels, attach
 * the listener and initialize them. load redoes this setup in the fallback case, initializes any
 * channel not yet ready, and queues a refresh when nothing playable is cached. peek and poll take
 * the first ad in priority order, or from one named channel.
 */
package com.duapps.ad.video.base;

import android.content.Context;

import com.duapps.ad.video.internal.MobulaVideoListener;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VLogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 向内部的下层播放逻辑获取广告数据
 */
public class FullScreenAdController {
    private static final String TAG = FullScreenAdController.class.getSimpleName();
    private final Context mContext;
    private final int mSID;
    private final MobulaVideoListener adListener;
    /**
     * The same list object is handed to the manager, including inside the queued refresh message,
     * so the clear and refill in init change what later refresh passes and cache lookups see.
     */
    private final List<String> priorityArray = Collections.synchronizedList(new ArrayList<String>());
    /**
     * True when no configured channel was valid; load then redoes the setup each time, so a newer
     * priority config can replace the fallback.
     */
    private boolean mUsingDefault = false;
    private long totalWT;

    public FullScreenAdController(Context context, int sid, MobulaVideoListener listenter) {
        mContext = context;
        mSID = sid;
        adListener = listenter;
        init();
    }


    private void init() {
        List<String> channelPriority = VideoSDK.getPriority(mContext, mSID);
        priorityArray.clear();
        priorityArray.addAll(VideoChannelFactory.getValidVideoChannels(channelPriority, mContext, mSID));
        VLogHelper.userLog(mSID + " priority is -> " + priorityArray);

        VideoChannelCacheManager.getInstance().init(mContext);
        if (priorityArray.size() > 0) {
            mUsingDefault = false;
        } else {
            priorityArray.add("admobv");
            mUsingDefault = true;
        }
        VideoChannelCacheManager.getInstance().createVideoChannels(mSID, priorityArray);
        VideoChannelCacheManager.getInstance().registerChannels(mSID, adListener);
        VideoChannelCacheManager.getInstance().initChannels(mSID, priorityArray);

    }


    public void load() {
        //如果使用默认策略，每次load新刷vc配置,会导致重新new过对象
        if (mUsingDefault) {
            init();
        }

        VideoChannelCacheManager videoChannelCacheManager = VideoChannelCacheManager.getInstance();
        videoChannelCacheManager.checkInit(priorityArray, mSID);
        VLogHelper.userLog(mSID + " start to load, priority is -> " + priorityArray);
        // scanCache also removes unplayable ads and posts HAS_ADS when one remains, so a refresh
        // is queued only when nothing playable is left.
        if (!videoChannelCacheManager.scanCache(mSID)) {
            VLogHelper.i(TAG, "no valid ads, need refresh", true);
            videoChannelCacheManager.refresh(priorityArray, mSID);
        }
    }

    public VideoAd peek() {
        return VideoChannelCacheManager.getInstance().peek(mSID, priorityArray);
    }

    public VideoAd peek(String channel) {
        // Restricts the lookup to that one channel, so a channel with nothing cached gives null
        // even if other channels hold ads.
        return VideoChannelCacheManager.getInstance().peek(mSID, Arrays.asList(channel));
    }

    public VideoAd poll() {
        return VideoChannelCacheManager.getInstance().poll(mSID, priorityArray);
    }

    public VideoAd poll(String channel) {
        return VideoChannelCacheManager.getInstance().poll(mSID, Arrays.asList(channel));
    }

}
