/*
 * Routes the single global IronSource rewarded video listener to the IronSourceVideoMananger
 * registered for each placement name. The first init call subscribes activity lifecycle callbacks;
 * these start the SDK on the next activity created while an app key is available, and forward
 * pause and resume to it. Events that carry a placement are sent to that placement's manager.
 * Opened, closed, started and ended go to the placement last passed to setCurrentPlayingPlacement.
 * When no manager matches, and for events with no placement, the event goes to every registered
 * manager.
 */
package com.duapps.ad.video.channels.ironsource;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.duapps.ad.video.internal.LifeCycleHelper;
import com.duapps.ad.video.internal.VideoSDK;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.sdk.controller.ControllerActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 工具类
 */

public class IronSourceAdUtil {
    private static final String TAG = IronSourceAdUtil.class.getSimpleName();
    /**
     * Set by setCurrentPlayingPlacement just before a video is shown; stays until the next call,
     * as nothing in this class resets it.
     */
    private static String showingPlacment = null;
    /**
     * One manager per placement name; registering the same name again replaces the earlier
     * manager.
     */
    private static Map<String, IronSourceVideoMananger> manangerMap = new HashMap<>();

    public IronSourceAdUtil() {

    }

    /**
     * 负责初始化
     */
    private static boolean inited = false;
    /**
     * Set only once the SDK was started with a nonempty app key; until then each new activity
     * tries again.
     */
    private static boolean initedOfSDK = false;
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application
            .ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            if (!initedOfSDK) {
                String appKey = VideoSDK.getIronSourceAppKey(activity.getApplicationContext());
                if (!TextUtils.isEmpty(appKey)) {
                    // A listener that does nothing, so SDK log lines are not passed on anywhere.
                    IronSource.setLogListener(new LogListener() {
                        @Override
                        public void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel) {
                        }
                    });
                    // The key is trimmed before use and only the rewarded video unit is started.
                    IronSource.init(activity, appKey.trim(), IronSource.AD_UNIT.REWARDED_VIDEO);
                    // The one listener for every placement; per-manager delivery is done by
                    // mListener itself.
                    IronSource.setRewardedVideoListener(mListener);
                    initedOfSDK = true;
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The SDK's own ControllerActivity is left out of pause and resume forwarding; any
            // other activity is forwarded.
            if (!(activity instanceof ControllerActivity)) {
                IronSource.onPause(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!(activity instanceof ControllerActivity)) {
                IronSource.onResume(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    };

    /**
     * 初始化接口
     *
     * @param mContext     上下文
     * @param videoMananger 要注册的
     * @param placementName key 便于在存在多个广告的时候进行区分
     */
    public static void init(Context mContext, IronSourceVideoMananger videoMananger, String placementName) {
        // The lifecycle subscription happens only once, whatever placement or manager the call
        // carries.
        if (!inited) {
            LifeCycleHelper.getInstance().subscribeLifeCycle(lifecycleCallbacks);
            inited = true;
        }
        // An empty placement name or a null manager registers nothing.
        if (!TextUtils.isEmpty(placementName)) {
            if (videoMananger != null) {
                if (!TextUtils.isEmpty(placementName)) {
                    manangerMap.put(placementName, videoMananger);
                }
            }
        }
    }

    /**
     * 设置当前正在播放的
     *
     * @param placementName
     */
    public static void setCurrentPlayingPlacement(String placementName) {
        IronSourceAdUtil.showingPlacment = placementName;
    }

    /**
     * 监听事件
     */
    private static RewardedVideoListener mListener = new RewardedVideoListener() {

        @Override
        public void onRewardedVideoAdOpened() {
            if (manangerMap != null && !manangerMap.isEmpty()) {
                // When the showing placement has a manager, it alone gets the event and the
                // broadcast below is skipped.
                if (!TextUtils.isEmpty(showingPlacment)) { //优先发送给正在播放的ad
                    IronSourceVideoMananger iron = manangerMap.get(showingPlacment);
                    if (iron != null) {
                        iron.mRewardedVideoListener.onRewardedVideoAdOpened();
                        return;
                    }
                }
                // Fallback when no manager matches: every registered manager gets the event.
                Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                    IronSourceVideoMananger value = entry.getValue();
                    if (value != null) {
                        value.mRewardedVideoListener.onRewardedVideoAdOpened();
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (manangerMap != null && !manangerMap.isEmpty()) {
                if (!TextUtils.isEmpty(showingPlacment)) { //优先发送给正在播放的ad
                    IronSourceVideoMananger iron = manangerMap.get(showingPlacment);
                    if (iron != null) {
                        iron.mRewardedVideoListener.onRewardedVideoAdClosed();
                        return;
                    }
                }
                Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                    IronSourceVideoMananger value = entry.getValue();
                    if (value != null) {
                        value.mRewardedVideoListener.onRewardedVideoAdClosed();
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            // Availability has no placement, so every manager is told.
            if (manangerMap != null && !manangerMap.isEmpty()) {
                Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                    IronSourceVideoMananger value = entry.getValue();
                    if (value != null) {
                        value.mRewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {
            if (manangerMap != null && !manangerMap.isEmpty()) {
                if (!TextUtils.isEmpty(showingPlacment)) { //优先发送给正在播放的ad
                    IronSourceVideoMananger iron = manangerMap.get(showingPlacment);
                    if (iron != null) {
                        iron.mRewardedVideoListener.onRewardedVideoAdStarted();
                        return;
                    }
                }
                Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                    IronSourceVideoMananger value = entry.getValue();
                    if (value != null) {
                        value.mRewardedVideoListener.onRewardedVideoAdStarted();
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdEnded() {
            if (manangerMap != null && !manangerMap.isEmpty()) {
                if (!TextUtils.isEmpty(showingPlacment)) { //优先发送给正在播放的ad
                    IronSourceVideoMananger iron = manangerMap.get(showingPlacment);
                    if (iron != null) {
                        iron.mRewardedVideoListener.onRewardedVideoAdEnded();
                        return;
                    }
                }
                Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                    IronSourceVideoMananger value = entry.getValue();
                    if (value != null) {
                        value.mRewardedVideoListener.onRewardedVideoAdEnded();
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Reward routing uses the placement in the event, not the showing placement, and falls
            // back to all managers when the name is unknown.
            String key = placement.getPlacementName();
            if (manangerMap != null && !manangerMap.isEmpty()) {
                IronSourceVideoMananger iron = manangerMap.get(key);
                if (iron != null) {
                    iron.mRewardedVideoListener.onRewardedVideoAdRewarded(placement);
                } else {
                    Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                        IronSourceVideoMananger value = entry.getValue();
                        if (value != null) {
                            value.mRewardedVideoListener.onRewardedVideoAdRewarded(placement);
                        }
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            // A show failure carries no placement here, so it goes to every manager.
            if (manangerMap != null && !manangerMap.isEmpty()) {
                Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                    IronSourceVideoMananger value = entry.getValue();
                    if (value != null) {
                        value.mRewardedVideoListener.onRewardedVideoAdShowFailed(error);
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            // Clicks are routed like rewards: the event's placement name first, every manager if
            // none matches.
            String key = placement.getPlacementName();
            if (manangerMap != null && !manangerMap.isEmpty()) {
                IronSourceVideoMananger iron = manangerMap.get(key);
                if (iron != null) {
                    iron.mRewardedVideoListener.onRewardedVideoAdClicked(placement);
                } else {
                    Iterator<Map.Entry<String, IronSourceVideoMananger>> iterator = manangerMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, IronSourceVideoMananger> entry = iterator.next();
                        IronSourceVideoMananger value = entry.getValue();
                        if (value != null) {
                            value.mRewardedVideoListener.onRewardedVideoAdClicked(placement);
                        }
                    }
                }
            }
        }
    };

}
