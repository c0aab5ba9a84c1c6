/*
 * Loads Facebook rewarded video ads on a per-instance background thread and turns the SDK's
 * callbacks into cache messages and reports. A refresh posts a message to the handler;
 * handleMessage either starts a retry check when offline or builds a new RewardedVideoAd for the
 * configured placement id and loads it. The listener then reports the load result, clicks, the
 * start of playback, completion and closing. The impression, completion and close callbacks share
 * the playingAd, isShowed and isFinished fields to tell whether a shown video was watched to the
 * end. init must run before any refresh, since every refresh goes through the handler it creates.
 */
package com.duapps.ad.video.channels.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.video.base.BaseVideoChannel;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoChannelCacheManager;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.internal.VideoReportHelper;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VideoSDKUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FacebookVideoMananger extends BaseVideoChannel<VideoAd> implements Handler.Callback {
    public static final String CHANNEL_NAME = "facebook";
    public static final int CHANNEL_TYPE = 102;
    private static final String TAG = FacebookVideoMananger.class.getSimpleName();
    /**
     * The only message code the handler handles: run one load attempt.
     */
    private static final int TRIGGER_REQUEST = 10;
    private Handler handler;
    /**
     * The ad that logged an impression, kept so the close callback can destroy it.
     */
    private RewardedVideoAd playingAd;
    private long lastLoadTime;
    /**
     * Set by completion only after an impression was seen, and read when the video closes to
     * report whether it was watched through.
     */
    private boolean isFinished = false;
    private boolean isShowed = false;

    public FacebookVideoMananger(Context context, int sid, long wt) {
        super(context, sid, wt, CHANNEL_NAME);
    }

    @Override
    public int getRetryMax() {
        return 1;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRIGGER_REQUEST:
                // Drops any other pending load requests, so several triggers posted close together
                // run a single load.
                handler.removeMessages(TRIGGER_REQUEST);
                if (!VideoSDKUtils.checkNetwork(mContext)) {
                    startRetryCheck();
                } else {
                    doRefresh();
                }
                break;
        }
        // Returning false from a Handler.Callback also lets the Handler's own handleMessage run.
        return false;
    }

    @Override
    public void init(Context context, VideoConfig config) {
        // The guard keeps repeated init calls from starting more threads; the thread name carries
        // the sid to tell instances apart.
        if (!mInit) {
            HandlerThread backgroundThread = new HandlerThread("fbVideo" + ":" + mSID);
            backgroundThread.start();
            handler = new Handler(backgroundThread.getLooper(), this);
            mInit = true;
        }
    }

    private void triggerRefresh() {
        triggerRefreshDelay(0);
    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void triggerRefreshDelay(long delay) {
        // A delay of 0 posts the load at once.
        handler.sendEmptyMessageDelayed(TRIGGER_REQUEST, delay);
    }

    @Override
    public void refresh() {
        triggerRefreshDelay(REFRESH_INTERVAL);
    }

    private void doRefresh() {
        String pid = VideoSDK.getFacebookPid(mContext, mSID);
        // With no placement id nothing is loaded and no message is sent, so the cache gets neither
        // an ad nor an error.
        if (!TextUtils.isEmpty(pid)) {
            RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(mContext, pid);
            rewardedVideoAd.setAdListener(listener);
            rewardedVideoAd.loadAd();
            // Stamped right after loadAd starts; onAdLoaded subtracts it to get the load time it
            // reports.
            lastLoadTime = SystemClock.elapsedRealtime();
        }
    }

    private RewardedVideoAdListener listener = new RewardedVideoAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            // Rewarded video ad failed to load
            com.duapps.ad.AdError error = new com.duapps.ad.AdError(adError.getErrorCode(), "Facebook msg: "
                    + adError.getErrorMessage());
            // The Facebook error code is kept and its message prefixed, so the cache sees which
            // channel failed.
            sendAdMessage(VideoChannelCacheManager.AD_ERROR, error);
            ad.destroy();
            startRetryCheck();
            // -1 is reported as the load time because no ad arrived.
            VideoReportHelper.reportFacebookPullEnd(mSID, adError.getErrorCode(), -1);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Any successful load clears the retry count, whatever kind of ad it is.
            resetRetryCount();
            // Rewarded video ad is loaded
            if (ad instanceof RewardedVideoAd) {
                RewardedVideoAd rewardedVideoAd = (RewardedVideoAd) ad;
                long timeTakenToLoadAd = SystemClock.elapsedRealtime() - lastLoadTime;
                sendAdMessage(VideoChannelCacheManager.AD_PLAYABLE, new FacebookVideoAd(rewardedVideoAd));
                // 200 is reported as the result code of a successful load, alongside the elapsed
                // time.
                VideoReportHelper.reportFacebookPullEnd(mSID, 200, timeTakenToLoadAd);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Rewarded video ad clicked
            VideoReportHelper.reportFacebookClick(mContext, mSID);
            if (VideoSDK.callback != null) {
                // An exception from the host's callback is caught, so the click still reaches the
                // cache below.
                try {
                    VideoSDK.callback.onClick(mSID, CHANNEL_NAME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendAdMessage(VideoChannelCacheManager.AD_CLICK, null);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Rewarded Video ad impression - the event will fire when the
            // video starts playing
            sendAdMessage(VideoChannelCacheManager.AD_START, null);
            if (ad instanceof RewardedVideoAd) {
                // Marks this ad as the one showing and clears any earlier finished flag.
                playingAd = (RewardedVideoAd) ad;
                isFinished = false;
                isShowed = true;
            }
            // Asks for the next ad 8 seconds after playback starts, so a new one loads while this
            // video plays.
            triggerRefreshDelay(8000);
            VideoReportHelper.reportFacebookStartPlay(mContext, mSID);
        }

        @Override
        public void onRewardedVideoCompleted() {
            sendAdMessage(VideoChannelCacheManager.AD_COMPLETED, null);
            // Completion after a recorded impression flips the video to finished; without an
            // impression it only schedules a refresh 500 ms later.
            if (isShowed) {
                isFinished = true;
                isShowed = false;
            } else {
                // 未记录展示时主动刷新
                triggerRefreshDelay(500);
            }
        }

        @Override
        public void onRewardedVideoClosed() {
            // The Rewarded Video ad was closed - this can occur during the video
            if (playingAd != null) {
                // The shown ad is destroyed on close and the reference dropped, so a later close
                // has nothing to destroy.
                playingAd.destroy();
                playingAd = null;
            }
            VideoReportHelper.reportFacebookVideoEnd(mContext, mSID,
                    isFinished);
            // Reset after reporting, so the next video starts out as not finished.
            isFinished = false;
            sendAdMessage(VideoChannelCacheManager.AD_CLOSE, null);
        }
    };
}
