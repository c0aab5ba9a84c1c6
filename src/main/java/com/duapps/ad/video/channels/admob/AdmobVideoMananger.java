/*
 * Adapts the shared AdMob rewarded ad to the SDK's video-channel model for one sid. init creates a
 * main-looper handler with this object as callback and asks AdmobAdUtil to create the shared ad.
 * refresh and triggerRefreshDelay post TRIGGER_REQUEST; handling it checks the network, then
 * doRefresh registers this channel's listener once and starts a load with the next placement id.
 * The listener turns SDK events into cache-manager messages and into report calls chosen by the
 * mediation name recorded in AdmobAdUtil. Three flags track one playback, so that start is
 * reported once and the end report knows whether the video finished.
 */
package com.duapps.ad.video.channels.admob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.AdError;
import com.duapps.ad.video.base.BaseVideoChannel;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoChannelCacheManager;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.internal.VideoReportHelper;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VLogHelper;
import com.duapps.ad.video.utils.VideoSDKUtils;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One channel per sid, loading through the shared instance in AdmobAdUtil. Message what TRIGGER_REQUEST
 * triggers a load on the main thread.
 */
public class AdmobVideoMananger extends BaseVideoChannel<VideoAd> implements Handler.Callback {
    public static final String ADMOB_ADAPTER = "AdMobAdapter";
    public static final String APPLOVIN_ADAPTER = "ApplovinAdapter";
    public static final int CHANNEL_TYPE = 103;
    private static final String TAG = AdmobVideoMananger.class.getSimpleName();
    private static final int TRIGGER_REQUEST = 10;
    public static final String CHANNEL_NAME = "admobv";
    public static final String FACEBOOK_ADAPTER = "FacebookAdapter";
    public static final String IRONSOURCE_ADAPTER = "IronSourceRewardedAdapter";
    public static final String UNITY_ADAPTER = "UnityAdapter";
    /**
     * Round-robin position in admobIds, advanced on every load.
     */
    private int counter;
    private Handler handler;
    /**
     * Filled only while empty, with one id from VideoSDK, so it holds at most one placement id.
     */
    private List<String> admobIds = new ArrayList<>();
    /**
     * Becomes true when a completed or rewarded event arrives during a tracked playback; read by
     * the close report.
     */
    private boolean isFinished = false;
    /**
     * The two isShowedFor flags are both set by onStart, and each is cleared by its own event
     * (completed or rewarded).
     */
    private boolean isShowedForCompleted = false;
    private boolean isShowedForRewarded = false;
    /**
     * Elapsed-realtime start of the last load, used both for load latency and for the close
     * duration.
     */
    private long lastLoadTime;
    private RewardedVideoAdListener listener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            VLogHelper.i(TAG, AdmobVideoMananger.this.mSID + "-> onRewardedVideoAdLoaded:", true);
            AdmobVideoMananger.this.resetRetryCount();
            // Load latency in milliseconds: a load started at 10000 and finished at 12500 is
            // reported as 2500 with result 200.
            long plt = SystemClock.elapsedRealtime() - AdmobVideoMananger.this.lastLoadTime;
            AdmobVideoMananger.this.sendAdMessage(VideoChannelCacheManager.AD_PLAYABLE, new AdmobVideoAd());
            AdmobVideoMananger.this.onRewardedVideoAdPullEndReport(200, plt);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            VLogHelper.i(TAG, AdmobVideoMananger.this.mSID + "-> onRewardedVideoAdOpened", true);
            AdmobVideoMananger.this.onStart();
        }

        @Override
        public void onRewardedVideoAdClosed() {
            VLogHelper.i(TAG, AdmobVideoMananger.this.mSID + "-> onRewardedVideoAdClosed", true);
            // The close report reads isFinished, so it must run before the flags are reset; a
            // reload is then queued so a fresh ad is ready.
            AdmobVideoMananger.this.sendAdMessage(VideoChannelCacheManager.AD_CLOSE, null);
            AdmobVideoMananger.this.ononRewardedVideoAdClosedReport();
            AdmobVideoMananger.this.isFinished = false;
            AdmobVideoMananger.this.isShowedForCompleted = false;
            AdmobVideoMananger.this.isShowedForRewarded = false;
            AdmobVideoMananger.this.triggerRefreshDelay(500);
        }

        @Override
        public void onRewarded(RewardItem reward) {
            // AD_COMPLETED is sent in every case. Inside a tracked playback the event marks the
            // video finished; otherwise a reload is scheduled instead.
            AdmobVideoMananger.this.sendAdMessage(VideoChannelCacheManager.AD_COMPLETED, null);
            if (AdmobVideoMananger.this.isShowedForRewarded) {
                AdmobVideoMananger.this.isFinished = true;
                AdmobVideoMananger.this.isShowedForRewarded = false;
                return;
            }
            AdmobVideoMananger.this.triggerRefreshDelay(500);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            AdmobVideoMananger.this.onRewardedVideoAdLeftApplicationReport();
            if (VideoSDK.callback != null) {
                try {
                    VideoSDK.callback.onClick(AdmobVideoMananger.this.mSID, CHANNEL_NAME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AdmobVideoMananger.this.sendAdMessage(VideoChannelCacheManager.AD_CLICK, null);
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Failures send AD_ERROR, start the base class retry check, and report the error code
            // with latency -1.
            AdmobVideoMananger.this.sendAdMessage(VideoChannelCacheManager.AD_ERROR, new AdError(errorCode, "AdMob errorCode: " + errorCode));
            AdmobVideoMananger.this.startRetryCheck();
            AdmobVideoMananger.this.onRewardedVideoAdPullEndReport(errorCode, -1);
        }

        @Override
        public void onRewardedVideoCompleted() {
            // Same rule as onRewarded, but without a message: it finishes a tracked playback,
            // otherwise it schedules a reload.
            if (AdmobVideoMananger.this.isShowedForCompleted) {
                AdmobVideoMananger.this.isFinished = true;
                AdmobVideoMananger.this.isShowedForCompleted = false;
                return;
            }
            AdmobVideoMananger.this.triggerRefreshDelay(500);
        }

        @Override
        public void onRewardedVideoStarted() {
            VLogHelper.i(TAG, AdmobVideoMananger.this.mSID + "-> onRewardedVideoStarted", true);
            AdmobVideoMananger.this.onStart();
        }
    };
    private boolean listenerAdd = false;

    private void onStart() {
        // Opened and started both land here. The first sets both flags, so the second returns
        // without sending AD_START again, unless a flag was cleared in between.
        if (!this.isShowedForCompleted || !this.isShowedForRewarded) {
            this.isShowedForCompleted = true;
            this.isShowedForRewarded = true;
            this.isFinished = false;
            sendAdMessage(VideoChannelCacheManager.AD_START, null);
            onStartReport();
        }
    }

    private void onStartReport() {
        String adapterType = AdmobAdUtil.mediationName;
        VLogHelper.userLog("AdMob mediationName: " + adapterType + ", onStartReport");
        // Unknown adapter names fall through to the AdMob reports in this and the three report
        // methods below.
        if (adapterType.equals(ADMOB_ADAPTER)) {
            VideoReportHelper.reportAdmobStartPlay(this.mContext, this.mSID);
        } else if (adapterType.equals(APPLOVIN_ADAPTER)) {
            VideoReportHelper.reportApplovinStartPlay(this.mContext, this.mSID);
        } else if (adapterType.equals(FACEBOOK_ADAPTER)) {
            VideoReportHelper.reportFacebookStartPlay(this.mContext, this.mSID);
        } else if (adapterType.equals(IRONSOURCE_ADAPTER)) {
            VideoReportHelper.reportIronSourceStartPlay(this.mContext, this.mSID);
        } else if (adapterType.equals(UNITY_ADAPTER)) {
            VideoReportHelper.reportUnityStartPlay(this.mContext, this.mSID);
        } else {
            VideoReportHelper.reportAdmobStartPlay(this.mContext, this.mSID);
        }
    }

    private void onRewardedVideoAdPullEndReport(int reason, long plt) {
        String adapterType = AdmobAdUtil.mediationName;
        VLogHelper.userLog("AdMob mediationName: " + adapterType + ", onRewardedVideoAdPullEndReport");
        if (adapterType.equals(ADMOB_ADAPTER)) {
            VideoReportHelper.reportAdmobPullEnd(this.mSID, reason, plt);
        } else if (adapterType.equals(APPLOVIN_ADAPTER)) {
            VideoReportHelper.reportApplovinPullEnd(this.mSID, reason, plt);
        } else if (adapterType.equals(FACEBOOK_ADAPTER)) {
            VideoReportHelper.reportFacebookPullEnd(this.mSID, reason, plt);
        } else if (adapterType.equals(IRONSOURCE_ADAPTER)) {
            // The IronSource and Unity pull-end reports take the context and result but not the
            // latency.
            VideoReportHelper.reportIronSourceEndPull(this.mContext, this.mSID, reason);
        } else if (adapterType.equals(UNITY_ADAPTER)) {
            VideoReportHelper.reportUnityEndPull(this.mContext, this.mSID, reason);
        } else {
            VideoReportHelper.reportAdmobPullEnd(this.mSID, reason, plt);
        }
    }

    private void ononRewardedVideoAdClosedReport() {
        String adapterType = AdmobAdUtil.mediationName;
        VLogHelper.userLog("AdMob mediationName: " + adapterType + ", ononRewardedVideoAdClosedReport");
        // Measured from the last load start, not from the show, and passed only to the IronSource
        // and Unity reports.
        long duration = SystemClock.elapsedRealtime() - this.lastLoadTime;
        if (adapterType.equals(ADMOB_ADAPTER)) {
            VideoReportHelper.reportAdmobVideoEnd(this.mContext, this.mSID, this.isFinished);
        } else if (adapterType.equals(APPLOVIN_ADAPTER)) {
            VideoReportHelper.reportApplovinVideoEnd(this.mContext, this.mSID, this.isFinished);
        } else if (adapterType.equals(FACEBOOK_ADAPTER)) {
            VideoReportHelper.reportFacebookVideoEnd(this.mContext, this.mSID, this.isFinished);
        } else if (adapterType.equals(IRONSOURCE_ADAPTER)) {
            VideoReportHelper.reportIronSourceVideoEnd(this.mContext, this.mSID, this.isFinished, duration);
        } else if (adapterType.equals(UNITY_ADAPTER)) {
            VideoReportHelper.reportUnityVideoEnd(this.mContext, this.mSID, this.isFinished, duration);
        } else {
            VideoReportHelper.reportAdmobVideoEnd(this.mContext, this.mSID, this.isFinished);
        }
    }

    private void onRewardedVideoAdLeftApplicationReport() {
        String adapterType = AdmobAdUtil.mediationName;
        VLogHelper.userLog("AdMob mediationName: " + adapterType + ", onRewardedVideoAdLeftApplicationReport");
        if (adapterType.equals(ADMOB_ADAPTER)) {
            VideoReportHelper.reportAdmobClick(this.mContext, this.mSID);
        } else if (adapterType.equals(APPLOVIN_ADAPTER)) {
            VideoReportHelper.reportApplovinClick(this.mContext, this.mSID);
        } else if (adapterType.equals(FACEBOOK_ADAPTER)) {
            VideoReportHelper.reportFacebookClick(this.mContext, this.mSID);
        } else if (adapterType.equals(IRONSOURCE_ADAPTER)) {
            VideoReportHelper.reportIronSourceClick(this.mContext, this.mSID);
        } else if (adapterType.equals(UNITY_ADAPTER)) {
            VideoReportHelper.reportUnityClick(this.mContext, this.mSID);
        } else {
            VideoReportHelper.reportAdmobClick(this.mContext, this.mSID);
        }
    }

    public AdmobVideoMananger(Context context, int sid, long wt) {
        super(context, sid, wt, CHANNEL_NAME);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRIGGER_REQUEST:
                // Dropping pending triggers merges refreshes queued close together, e.g. one from
                // rewarded and one from closed, into a single load.
                this.handler.removeMessages(TRIGGER_REQUEST);
                // When offline, the retry check runs instead of a load.
                if (!VideoSDKUtils.checkNetwork(this.mContext)) {
                    startRetryCheck();
                    break;
                }
                doRefresh();
                break;
        }
        return false;
    }

    private void doRefresh() {
        if (this.admobIds.isEmpty()) {
            String pid = VideoSDK.getAdmobPid(this.mContext, this.mSID);
            // Without a pid the method returns without loading and without starting a retry.
            if (TextUtils.isEmpty(pid)) {
                VLogHelper.i(TAG, this.mSID + "-> no admob Pid", true);
                return;
            }
            this.admobIds.add(pid);
        }
        if (!this.listenerAdd) {
            AdmobAdUtil.addListener(this.mSID, this.listener);
            this.listenerAdd = true;
        }
        // With one id, counter % 1 always selects index 0; with n ids, loads cycle through them in
        // order.
        AdmobAdUtil.loadAdmob(this.mContext, this.admobIds.get(this.counter++ % this.admobIds.size()), this.mSID);
        this.lastLoadTime = SystemClock.elapsedRealtime();
    }

    @Override
    public int getRetryMax() {
        return 1;
    }

    @Override
    public void init(Context context, VideoConfig config) {
        // mInit becomes true only if the shared ad already exists. Until then, each init call
        // recreates the handler and calls initAdmob again, which does nothing once the ad is set.
        if (!this.mInit) {
            if (AdmobAdUtil.rewardedVideoAd != null) {
                this.mInit = true;
            }
            this.handler = new Handler(Looper.getMainLooper(), this);
            AdmobAdUtil.initAdmob(context);
        }
    }

    @Override
    public void triggerRefreshDelay(long delay) {
        // Needs init to have run first, since handler is only assigned there.
        this.handler.sendEmptyMessageDelayed(TRIGGER_REQUEST, delay);
    }

    @Override
    public void refresh() {
        triggerRefreshDelay(500);
    }

    public List<String> getAdmobIds() {
        // Returns the live list, so changes made by callers change the ids doRefresh uses.
        return this.admobIds;
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }
}
