/*
 * Turns Unity Ads callbacks, which UnityAdUtil routes here by placement id, into this channel's
 * cache-manager messages. init registers this manager with UnityAdUtil on the main thread, posting
 * through the shared static handler when called from another thread. Ready sends AD_PLAYABLE with
 * a new UnityVideoAd and a throttled success report. Start records the play time, and finish
 * reports the duration and completion, then sends AD_CLOSE. The refresh methods are empty, and the
 * shared handler is built without a callback, so it only runs posted Runnables.
 */
package com.duapps.ad.video.channels.unity;

import android.content.Context;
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
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityVideoMananger extends BaseVideoChannel<VideoAd> implements Handler.Callback {
    private static final String TAG = UnityVideoMananger.class.getSimpleName();
    /**
     * Package-private and static so that UnityVideoAd.playAd can post its show call through the
     * same main-thread handler.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    public static final String CHANNEL_NAME = "unity";
    public static final int CHANNEL_TYPE = 104;
    private String placementId;

    public UnityVideoMananger(Context context, int sid, long wt) {
        super(context, sid, wt, CHANNEL_NAME);

        // An empty id makes UnityAdUtil register this manager as the default one.
        placementId = VideoSDK.getUnityPlacementId(context, sid);
    }

    @Override
    public void init(final Context context, VideoConfig config) {
        if (mInit) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            UnityAdUtil.init(context, this, placementId);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UnityAdUtil.init(context, UnityVideoMananger.this, placementId);
                }
            });
        }

        // Set as soon as the registration is posted, so a second init before the Runnable runs
        // still returns early.
        mInit = true;
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void onResume(Context context) {

    }

    private long playTimeMillis = -1;
    /**
     * Starts at 0, so the first ready event is reported once elapsedRealtime has reached 4000 ms.
     */
    private long reportTime;
    IUnityAdsListener listener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(final String placementId) {
            reportSuccessInTime();
            // AD_PLAYABLE is sent on every ready event, even when the report is throttled.
            sendAdMessage(VideoChannelCacheManager.AD_PLAYABLE, new UnityVideoAd(placementId));
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            playTimeMillis = SystemClock.elapsedRealtime();
            isAdPlaying = true;
            VideoReportHelper.reportUnityStartPlay(mContext, mSID);
            sendAdMessage(VideoChannelCacheManager.AD_START, null);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            long playDurationMillis = -1;

            if (playTimeMillis > 0) {
                // For example, a start at 5000 and a finish at 35000 gives 30000 ms; with no
                // recorded start, the duration stays -1.
                playDurationMillis = SystemClock.elapsedRealtime() - playTimeMillis;
            }
            playTimeMillis = -1;

            isAdPlaying = false;
            // Only COMPLETED counts as finished. Any other finish state skips AD_COMPLETED, while
            // AD_CLOSE is always sent.
            boolean finished = finishState == UnityAds.FinishState.COMPLETED;
            VideoReportHelper.reportUnityVideoEnd(mContext, mSID, finished, playDurationMillis);
            if (finished) {
                sendAdMessage(VideoChannelCacheManager.AD_COMPLETED, null);
            }
            sendAdMessage(VideoChannelCacheManager.AD_CLOSE, null);
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String reason) {
            // The AdError code is the enum ordinal, while the end-pull report always uses 1001.
            sendAdMessage(VideoChannelCacheManager.AD_ERROR, new AdError(unityAdsError.ordinal(), reason));
            VideoReportHelper.reportUnityEndPull(mContext, mSID, 1001);
        }
    };

    // Reports a successful fill at most once every 4 seconds.
    private void reportSuccessInTime() {
        // For example, with the last report at 10000, a ready event at 12000 is skipped, and one
        // at 14000 is reported and moves reportTime to 14000.
        if ((SystemClock.elapsedRealtime() - reportTime) >= 4000) {
            VideoReportHelper.reportUnityEndPull(mContext, mSID, 200);
            reportTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRIGGER_REQUEST:
                doRefresh();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void refresh() {

    }

    private void doRefresh() {

    }

    @Override
    public void triggerRefreshDelay(long delay) {

    }

    private static final int TRIGGER_REQUEST = 10;
}
