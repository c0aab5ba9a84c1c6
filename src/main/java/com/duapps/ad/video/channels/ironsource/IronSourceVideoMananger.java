/*
 * Turns IronSource rewarded-video callbacks into this channel's cache-manager messages. init runs
 * once per instance: it passes this channel and placementName to IronSourceAdUtil.init, creates a
 * main-looper handler, and queues an immediate TRIGGER_REQUEST, which handleMessage routes to the
 * empty doRefresh. The listener's callbacks share the play-tracking fields. Opening records a
 * start time, ended or rewarded sends AD_COMPLETED, and closing reports the duration, resets the
 * per-play state and sends AD_CLOSE. A true availability change sends AD_PLAYABLE with a new
 * IronSourceVideoAd for the placement.
 */
package com.duapps.ad.video.channels.ironsource;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.duapps.ad.AdError;
import com.duapps.ad.video.base.BaseVideoChannel;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoChannelCacheManager;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.internal.VideoReportHelper;
import com.duapps.ad.video.internal.VideoSDK;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceVideoMananger extends BaseVideoChannel<VideoAd> implements Handler.Callback {
    private static final String TAG = IronSourceVideoMananger.class.getSimpleName();
    public static final String CHANNEL_NAME = "ironsource";
    public static final int CHANNEL_TYPE = 121;
    private Handler handler;
    private static final int TRIGGER_REQUEST = 10;
    private String placementName;


    public IronSourceVideoMananger(Context context, int sid, long wt) {
        super(context, sid, wt, CHANNEL_NAME);

        // Resolved once per instance for this sid, then used both for IronSourceAdUtil.init and
        // for every IronSourceVideoAd created when availability turns true.
        placementName = VideoSDK.getIronSourcePid(mContext, mSID);
    }

    @Override
    public void init(Context context, VideoConfig config) {
        // A repeat call returns here, before a second handler is created or a second trigger is
        // queued.
        if (mInit) {
            return;
        }
        IronSourceAdUtil.init(context, this, placementName);
        // The handler must exist before triggerRefresh runs, because triggerRefreshDelay
        // dereferences it; calling triggerRefreshDelay before init would throw a
        // NullPointerException.
        handler = new Handler(Looper.getMainLooper(), this);
        triggerRefresh();
        mInit = true;
    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onResume(Context context) {

    }

    /**
     * -1 means no open has been seen for the current play; onRewardedVideoAdOpened sets it to
     * elapsedRealtime.
     */
    private long playTimeMillis = -1;
    /**
     * Set by whichever of the ended or rewarded callbacks arrives first, so AD_COMPLETED goes out at
     * most once per play; cleared on close.
     */
    private volatile boolean isFinished = false;
    private boolean isShowed = false;
    private Bundle reward = null;


    RewardedVideoListener mRewardedVideoListener =
            new RewardedVideoListener() {
                @Override
                public void onRewardedVideoAdStarted() {
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Stays -1 when close arrives without a recorded open; for example, opened at
                    // 10000 and closed at 25000 gives 15000 ms.
                    long playDurationMillis = -1;
                    if (playTimeMillis > 0) {
                        playDurationMillis = SystemClock.elapsedRealtime() - playTimeMillis;
                    }
                    playTimeMillis = -1;
                    isAdPlaying = false;
                    // isFinished is read here before it is cleared, so the end report tells
                    // whether ended or rewarded fired during this play.
                    VideoReportHelper.reportIronSourceVideoEnd(mContext, mSID, isFinished, playDurationMillis);
                    isFinished = false;
                    isShowed = false;
                    reward = null;
                    // AD_CLOSE goes out after the per-play fields are reset, so the next play
                    // starts clean.
                    sendAdMessage(VideoChannelCacheManager.AD_CLOSE, null);
                }

                @Override
                public void onRewardedVideoAvailabilityChanged(boolean available) {
                    // A false availability change is ignored and sends no message.
                    if (available) {
                        VideoReportHelper.reportIronSourceEndPull(mContext, mSID, 200);
                        sendAdMessage(VideoChannelCacheManager.AD_PLAYABLE, new IronSourceVideoAd(placementName));
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    playTimeMillis = SystemClock.elapsedRealtime();
                    isAdPlaying = true;
                    VideoReportHelper.reportIronSourceStartPlay(mContext, mSID);
                    sendAdMessage(VideoChannelCacheManager.AD_START, null);
                    isShowed = true;
                }

                @Override
                public void onRewardedVideoAdClicked(Placement placement) {
                    VideoReportHelper.reportIronSourceClick(mContext, mSID);
                    // An exception from the external click callback is caught, so AD_CLICK is
                    // still sent.
                    if (VideoSDK.callback != null) {
                        try {
                            VideoSDK.callback.onClick(mSID, CHANNEL_NAME);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sendAdMessage(VideoChannelCacheManager.AD_CLICK, null);
                }

                @Override
                public void onRewardedVideoAdEnded() {
                    // Both this callback and the rewarded one can fire for the same play; the
                    // isFinished check keeps AD_COMPLETED to one send.
                    if (!isFinished) {
                        isFinished = true;
                        sendAdMessage(VideoChannelCacheManager.AD_COMPLETED, null);
                    }
                }

                @Override
                public void onRewardedVideoAdRewarded(Placement placement) {
                    if (!isFinished) {
                        isFinished = true;
                        sendAdMessage(VideoChannelCacheManager.AD_COMPLETED, null);
                    }
                }

                @Override
                public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                    int errorCode = ironSourceError.getErrorCode();
                    sendAdMessage(VideoChannelCacheManager.AD_ERROR, new AdError(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage()));
                    // The end-pull report carries the IronSource error code where a successful
                    // fill reports 200.
                    VideoReportHelper.reportIronSourceEndPull(mContext, mSID, errorCode);
                }

            };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRIGGER_REQUEST:
                // Clears any further queued or delayed triggers, so several pending requests
                // collapse into this one doRefresh call.
                handler.removeMessages(TRIGGER_REQUEST);
                doRefresh();
                break;
            default:
                break;
        }
        // Returning false lets Handler run its own handleMessage as well; a plain Handler's is
        // empty.
        return false;
    }

    @Override
    public void refresh() {

    }

    private void doRefresh() {

    }

    private void triggerRefresh() {
        triggerRefreshDelay(0);
    }

    @Override
    public void triggerRefreshDelay(long delay) {
        // delay is in milliseconds; 0 queues the trigger to run as soon as the main looper reaches
        // it.
        handler.sendEmptyMessageDelayed(TRIGGER_REQUEST, delay);
    }
}
