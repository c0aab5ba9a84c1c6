/*
 * One ready Unity Ads video, created by UnityVideoMananger when a placement becomes ready.
 * Validity checks and show calls use the placement-specific Unity methods, or the
 * default-placement ones when the id is empty. playAd always shows on the main thread, posting to
 * UnityVideoMananger.handler when called from another thread.
 */
package com.duapps.ad.video.channels.unity;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.duapps.ad.video.base.VideoAdBase;
import com.duapps.ad.video.internal.LifeCycleHelper;
import com.duapps.ad.video.internal.VideoReportHelper;
import com.unity3d.ads.UnityAds;

public class UnityVideoAd extends VideoAdBase {
    private static final String TAG = UnityVideoAd.class.getSimpleName();
    private final String placementId;

    public UnityVideoAd(String id) {
        placementId = id;
    }

    @Override
    public String getChannelName() {
        return UnityVideoMananger.CHANNEL_NAME;
    }

    @Override
    public int getAdChannelType() {
        return UnityVideoMananger.CHANNEL_TYPE;
    }

    @Override
    public boolean isValid() {
        if (TextUtils.isEmpty(placementId)) {
            return UnityAds.isReady();
        } else {
            return UnityAds.isReady(placementId);
        }
    }

    @Override
    public boolean destroy() {
        return false;
    }

    private void play(Context context, int sid) {
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            // Falls back to the foreground activity, and then to a FakeActivity wrapping the given
            // context when there is none.
            activity = LifeCycleHelper.getInstance().getForegroundActivity();
            if (activity == null) {
                activity = new UnityAdUtil.FakeActivity(context);
            }
        }
        if (TextUtils.isEmpty(placementId)) {
            UnityAds.show(activity);
        } else {
            UnityAds.show(activity, placementId);
        }
        // Reported right after the show call returns, before any Unity start callback.
        VideoReportHelper.reportUnityVideoShow(context, sid);
    }

    @Override
    public void playAd(final Context context, final int sid) {
        // Already on the main thread, so the ad is shown synchronously without posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            play(context, sid);
        } else {
            UnityVideoMananger.handler.post(new Runnable() {
                @Override
                public void run() {
                    play(context, sid);
                }
            });
        }
    }
}
