/*
 * Wraps one process-wide AdMob rewarded-video instance that every sid channel shares. initAdmob
 * creates the instance against the current activity and attaches a single dispatching listener.
 * Channels register their own listeners through addListener, then call loadAdmob and show. Each
 * SDK call runs on the main thread, either directly or posted through the main-looper handler. The
 * dispatcher sends load results to registered listeners in turn, and playback events to the
 * listener of the sid last passed to show. It also records the mediation adapter name of the last
 * loaded ad.
 */
package com.duapps.ad.video.channels.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.video.DuVideoAdSDK;
import com.duapps.ad.video.internal.LifeCycleHelper;
import com.duapps.ad.video.utils.VLogHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

public class AdmobAdUtil {
    private static final String TAG = AdmobAdUtil.class.getSimpleName();
    /**
     * Null until initAdmob's main-thread code runs; isPlayable, loadAdmob and show all return
     * early while it is null.
     */
    protected static RewardedVideoAd rewardedVideoAd;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Result slot for isPlayable: the main thread writes it and the waiting caller reads it, both
     * while holding lock.
     */
    static boolean isLoaded;
    private static final Object lock = new Object();
    /**
     * The initial value 0 means no show yet, and getAdListener then rotates instead of routing by
     * sid.
     */
    private static int mCurrentShowingSid;

    /**
     * Stores or replaces the listener for sid, then rebuilds listenerList from listenerMap in key
     * order. The rotation list therefore holds exactly one entry per sid: registering sid 5 twice
     * keeps one entry, the later listener.
     */
    static void addListener(int sid, RewardedVideoAdListener listener) {
        synchronized (listenerList) {
            listenerMap.put(sid, listener);
            listenerList.clear();
            for (int index = 0; index < listenerMap.size(); index++) {
                listenerList.add(listenerMap.get(listenerMap.keyAt(index)));
            }
        }
    }

    public static Activity getCurrentActivity() {
        return LifeCycleHelper.getInstance().getContextActivity();
    }

    /**
     * Does nothing once the shared ad exists, and only logs when no activity is available. When
     * called off the main thread, the field stays null until the posted runnable runs, so a check
     * made right after returning can still see null.
     */
    public static void initAdmob(Context context) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            VLogHelper.userLog("ActivityContext is not available and Admob init failed");
        } else if (rewardedVideoAd == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                rewardedVideoAd.setRewardedVideoAdListener(mListener);
                VLogHelper.i(TAG, "initAdmob: " + rewardedVideoAd, true);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                        rewardedVideoAd.setRewardedVideoAdListener(mListener);
                        VLogHelper.i(TAG, "initAdmob: " + rewardedVideoAd, true);
                    }
                });
            }
        }
    }

    public static boolean isPlayable() {
        if (rewardedVideoAd == null) {
            return false;
        }
        // On the main thread the SDK can be asked directly; otherwise the query is handed to the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return rewardedVideoAd.isLoaded();
        }
        // Off the main thread: ask the main thread and wait for its answer
        try {
            // The lock is held while posting, so the runnable, which needs the same lock, cannot
            // set isLoaded and notify before this thread is waiting; wait releases the lock for
            // it.
            synchronized (lock) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            isLoaded = rewardedVideoAd.isLoaded();
                            lock.notifyAll();
                        }
                    }
                });
                lock.wait();
                return isLoaded;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void loadAdmob(Context context, final String placementId, int sid) {
        if (rewardedVideoAd == null) {
            VLogHelper.userLog("rewardedVideoAd == null and return");
            return;
        }
        final AdRequest.Builder builder = new AdRequest.Builder();
        try {
            // The test device id comes first from DuVideoAdSDK. Only when that is empty and debug
            // logging is on is it read by reflection from DuAdNetwork. Any failure in either
            // lookup is swallowed, so the load still goes ahead without a test device.
            String admobTestDeviceId = DuVideoAdSDK.getAdmobTestDeviceId();
            if (!TextUtils.isEmpty(admobTestDeviceId)) {
                builder.addTestDevice(admobTestDeviceId);
                VLogHelper.userLog("your admobTestDeviceId is successfully set to " + admobTestDeviceId);
            } else if (DuVideoAdSDK.logDebug) {
                admobTestDeviceId = (String) DuAdNetwork.class.getMethod("getAdmobTestDeviceId").invoke(null);
                if (!TextUtils.isEmpty(admobTestDeviceId)) {
                    builder.addTestDevice(admobTestDeviceId);
                    VLogHelper.userLog("your admobTestDeviceId is successfully set to " + admobTestDeviceId);
                }
            }
        } catch (Throwable th) {
        }
        VLogHelper.i(TAG, sid + " ->load Admob ,pid: " + placementId, true);
        // The builder is final so the posted runnable can build the request on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rewardedVideoAd.loadAd(placementId, builder.build());
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoAd.loadAd(placementId, builder.build());
                }
            });
        }
    }

    public static void show(int sid) {
        if (rewardedVideoAd == null) {
            return;
        }
        // Recorded before showing so that the opened, started, rewarded and closed events reach
        // this sid's listener.
        mCurrentShowingSid = sid;
        VLogHelper.userLog("playing sid: " + mCurrentShowingSid + ", mediation: " + mediationName);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rewardedVideoAd.show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoAd.show();
                }
            });
        }
    }

    // Load events rotate through the registered listeners; play events go to the showing sid
    private static RewardedVideoAdListener getAdListener(boolean rotate) {
        if (listenerMap.size() == 0) {
            return null;
        }
        // Example of rotation: with sids 3 and 7 registered, the list is [3, 7] and currentIndex
        // starts at 0. The first load event raises it to 1 and picks sid 7; the next raises it to
        // 2, and 2 % 2 = 0 picks sid 3.
        if (rotate || mCurrentShowingSid == 0) {
            currentIndex++;
            synchronized (listenerList) {
                return listenerList.get(currentIndex % listenerList.size());
            }
        }
        // Null when the showing sid never registered; every caller checks for null.
        return listenerMap.get(mCurrentShowingSid);
    }

    /**
     * Keyed by sid and the source from which listenerList is rebuilt.
     */
    private static SparseArray<RewardedVideoAdListener> listenerMap = new SparseArray<>();
    private static final List<RewardedVideoAdListener> listenerList = new ArrayList<>();
    /**
     * The single listener set on the shared instance; it fans each event out to one channel
     * listener.
     */
    private static RewardedVideoAdListener mListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            // Keeps the simple class name after the last dot, e.g. "a.b.FooAdapter" becomes
            // "FooAdapter". When the SDK returns null, the previous name stays.
            String fullClassname = AdmobAdUtil.rewardedVideoAd.getMediationAdapterClassName();
            if (fullClassname != null) {
                AdmobAdUtil.mediationName = fullClassname.substring(fullClassname.lastIndexOf(".") + 1);
            }
            RewardedVideoAdListener listener = getAdListener(true);
            VLogHelper.userLog("Admob onRewardedVideoAdLoaded " + listenerMap.size() + ", " + listener);
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            RewardedVideoAdListener listener = getAdListener(false);
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onRewardedVideoStarted() {
            RewardedVideoAdListener listener = getAdListener(false);
            if (listener != null) {
                listener.onRewardedVideoStarted();
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            VLogHelper.userLog("Admob onRewardedVideoAdClosed:");
            RewardedVideoAdListener listener = getAdListener(false);
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onRewarded(RewardItem reward) {
            RewardedVideoAdListener listener = getAdListener(false);
            if (listener != null) {
                listener.onRewarded(reward);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            RewardedVideoAdListener listener = getAdListener(false);
            if (listener != null) {
                listener.onRewardedVideoAdLeftApplication();
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            VLogHelper.userLog("Admob onRewardedVideoAdFailedToLoad:" + errorCode);
            // Failures rotate like loads, so each failure reaches exactly one registered channel.
            RewardedVideoAdListener listener = getAdListener(true);
            if (listener != null) {
                listener.onRewardedVideoAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            RewardedVideoAdListener listener = getAdListener(false);
            if (listener != null) {
                listener.onRewardedVideoCompleted();
            }
        }
    };
    /**
     * Incremented before each use, so the first pick is index 1 modulo the list size.
     */
    private static int currentIndex = 0;
    /**
     * Stays AdMobAdapter until a loaded ad reports its mediation adapter class.
     */
    public static String mediationName = AdmobVideoMananger.ADMOB_ADAPTER;
}
