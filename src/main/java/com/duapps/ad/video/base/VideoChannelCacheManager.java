/*
 * Process-wide singleton that owns each sid's ad cache, channel objects and listener, and turns
 * channel events into listener callbacks. Channels are kept under the key "name:sid" and are
 * created, initialized and refreshed per sid. Refresh requests run on the background thread
 * "vcMgr-r", while channel events and the caches' HAS_ADS notices are handled in order on
 * "vcMgr-m". The playing channel is recorded per sid, so availability and errors are held back
 * while an ad plays and the cache is rechecked when it ends or closes. init(Context) must run
 * before createVideoChannels, which returns early while no context is set.
 */
package com.duapps.ad.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.internal.MobulaVideoListener;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.SimpleEventBus;
import com.duapps.ad.video.utils.VLogHelper;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public class VideoChannelCacheManager extends Observable implements Handler.Callback {
    public static final String TAG = VideoChannelCacheManager.class.getSimpleName();
    /**
     * volatile so that the double-checked getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile VideoChannelCacheManager instance;
    /**
     * Used only on mRefreshHandler; the AD_ codes and HAS_ADS go to mHandler.
     */
    public static final int MSG_REFRESH = 11;
    public static final int AD_START = 1;
    public static final int AD_END = 2;
    public static final int AD_PLAYABLE = 3;
    public static final int AD_ERROR = 4;
    public static final int AD_COMPLETED = 5;
    public static final int AD_CLICK = 6;
    public static final int AD_CLOSE = 7;

    private Context mContext;
    /**
     * Maps sid to the playing channel name; it is set on AD_START and cleared on AD_END or
     * AD_CLOSE, and any entry means an ad is playing for that sid.
     */
    public SparseArray<String> currentPlayingChannel = new SparseArray<String>();

    private final Handler mHandler;
    private final SparseArray<VideoAdCache> cacheSparseArray;
    private final Handler mRefreshHandler;

    /**
     * Two separate threads, so a channel's refresh work cannot hold up the delivery of callbacks.
     */
    private VideoChannelCacheManager() {
        HandlerThread thread = new HandlerThread("vcMgr-m", Process.THREAD_PRIORITY_BACKGROUND);
        HandlerThread refreshThread = new HandlerThread("vcMgr-r", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        refreshThread.start();
        mHandler = new Handler(thread.getLooper(), this);
        cacheSparseArray = new SparseArray<VideoAdCache>();
        mRefreshHandler = new Handler(refreshThread.getLooper(), mRefreshCallback);

    }

    /**
     * Keyed by getChannelKeyName, e.g. channel admobv for sid 5 is stored as "admobv:5"; entries
     * are never removed here.
     */
    private Map<String, BaseVideoChannel<VideoAd>> mChannelMap = new ConcurrentHashMap<>();
    /** Each sid's latest refresh message, so a refresh removes only its own sid's messages. */
    private final Map<Integer, AdMessage> pendingRefresh = new ConcurrentHashMap<>();
    /**
     * One listener per sid; a later registration replaces the earlier one.
     */
    private SparseArray<MobulaVideoListener> mListenerMap = new SparseArray<MobulaVideoListener>();


    public static VideoChannelCacheManager getInstance() {
        if (instance == null) {
            synchronized (VideoChannelCacheManager.class) {
                if (instance == null) {
                    instance = new VideoChannelCacheManager();
                }
            }
        }

        return instance;
    }

    /**
     * Same filtering as FullScreenAdController's setup, but without the fallback channel.
     */
    private List<String> getSidChannels(int sid) {
        List<String> defaultPriority = VideoSDK.getPriority(mContext, sid);
        return VideoChannelFactory.getValidVideoChannels(defaultPriority, mContext, sid);
    }

    /**
     * Makes the sid's cache on first use and binds it to mHandler, so its HAS_ADS messages come
     * back to handleMessage; the lock stops two threads from each making a cache for one sid.
     */
    private VideoAdCache getVideoAdCache(int sid) {
        synchronized (cacheSparseArray) {
            VideoAdCache cache = cacheSparseArray.get(sid);
            if (cache == null) {
                cache = new VideoAdCache(sid, mHandler);
                cacheSparseArray.put(sid, cache);
            }
            return cache;
        }
    }

    private boolean isAdPlaying(int sid) {
        return null != currentPlayingChannel.get(sid);
    }

    /**
     * Builds one debug line naming the message code, channel and data; for HAS_ADS it adds every
     * sid's cache through VideoAdCache.toString.
     */
    private void logMsg(Message msg) {
        String log = "";
        String cache = "";
        switch (msg.what) {
            case AD_START:
                log += "AD_START";
                break;

            case AD_END:
                log += "AD_END";
                break;

            case AD_PLAYABLE:
                log += "AD_PLAYABLE";
                break;

            case AD_ERROR:
                log += "AD_ERROR";
                break;

            case AD_COMPLETED:
                log += "AD_COMPLETED";
                break;

            case AD_CLICK:
                log += "AD_CLICK";
                break;

            case AD_CLOSE:
                log += "AD_CLOSE";
                break;

            case VideoAdCache.HAS_ADS:
                log += "HAS_ADS";
                //debug
                int size = cacheSparseArray.size();
                for (int i = 0; i < size; i++) {
                    cache += cacheSparseArray.keyAt(i) + ":->" + cacheSparseArray.valueAt(i) + "|\n";
                }
                break;
        }
        log += " -> ";
        AdMessage adMessage = (AdMessage) msg.obj;
        int sid = 0;
        if (null != adMessage) {
            sid = adMessage.getSid();
            log += adMessage.getChannelName();
            log += null == adMessage.getData() ? "" : (" - data: " + adMessage.getData().toString());
        }
        VideoSDK.log(TAG, sid + "-> New vcMgr msg : " + log + "\n" + cache);
    }

    private void notifyChannelEmpty(int sid, String channelName) {
        // The bus key is sid + INDEX_VIDEO_CACHE_EMPTY (0xf1), e.g. sid 5 gives 246. Subscribers
        // must use the same offset.
        int key = sid + SimpleEventBus.INDEX_VIDEO_CACHE_EMPTY;
        SimpleEventBus.instance.notify(key, channelName, sid);
    }

    private Handler.Callback mRefreshCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_REFRESH:
                    AdMessage adMessage = (AdMessage) msg.obj;
                    // Also drops this sid's latest queued MSG_REFRESH, so a burst of refresh()
                    // calls leads to fewer refresh passes; other sids' refreshes stay queued.
                    mRefreshHandler.removeMessages(MSG_REFRESH, pendingRefresh.get(adMessage.getSid()));
                    // The data is the priority list that was passed to refresh, so channels are
                    // refreshed in its current order, and names with no channel object for this
                    // sid are skipped.
                    List<String> channels = (List<String>) adMessage.getData();
                    int sid = adMessage.getSid();
                    for (String channelName : channels) {
                        BaseVideoChannel<VideoAd> channel = mChannelMap.get(getChannelKeyName(sid, channelName));
                        if (channel != null) {
                            channel.refresh();
                        }
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run, which does nothing for
            // these plain Handlers.
            return false;
        }
    };

    /**
     * Initializes only channels that exist for the sid and are not initialized, using the sid's
     * stored config; if no config is stored, the channel stays uninitialized until a later call.
     */
    void checkInit(List<String> defaultPriority, int sid) {
        for (String channelName : defaultPriority) {
            BaseVideoChannel<VideoAd> channel = mChannelMap.get(getChannelKeyName(sid, channelName));
            if (channel != null && !channel.isInitialized()) {
                VideoConfig config = VideoConfig.fromLocalStroage(mContext, sid);
                if (config != null) {
                    channel.init(mContext, config);
                }
            }
        }
    }

    /**
     * 清理各个sid缓存Ad中的无效数据
     * @param channel 渠道名称
     */
    public void clearInvalidAdAllSidChannel(String channel) {
        // Holds the cacheSparseArray lock for the whole loop; getVideoAdCache takes the same lock
        // again inside, which works because Java monitors are reentrant.
        synchronized (cacheSparseArray) {
            int size = cacheSparseArray.size();
            for (int i = 0; i < size; i++) {
                int sid = cacheSparseArray.keyAt(i);
                clearInvalidCacheAd(sid, channel);
            }
        }
    }

    /**
     * 清空渠道有效性检查
     * @param sid sid id
     * @param channel 渠道key 如：admobv
     */
    public void clearInvalidCacheAd(int sid, String channel) {
        // An unknown sid gets a new empty cache, and a missing queue counts as empty, so the empty
        // event is sent even when nothing was cached.
        VideoAdCache cache = getVideoAdCache(sid);
        boolean channelEmpty = cache.clearInvalidCacheAd(channel);
        if (channelEmpty) {
            notifyChannelEmpty(sid, channel);
        }
    }

    private String getChannelKeyName(int sid, String channelName) {
        return channelName + ":" + sid;
    }

    /**
     * A channel already made for this sid and name is reused; only new ones are built, with a wt
     * of 2000 ms. Each existing channel gets mPriority from its position among the channels that
     * exist, and a startTime that steps by 2000 ms. For [a, b, c] where b cannot be created, a
     * gets priority 0 and start 0, c gets priority 1 and start 2000, and 4000 is returned.
     */
    long createVideoChannels(int sid, List<String> channels) {
        long startTime = 0L;

        if (mContext == null || channels == null || channels.size() == 0 || mChannelMap == null) {
            return startTime;
        }
        int i = 0;
        long wt = 2 * 1000;
        for (String channelName : channels) {
            VideoSDK.log(TAG, "Create video channel:"+ channelName + "," + "wt:" + wt);
            String channelKeyName = getChannelKeyName(sid, channelName);
            BaseVideoChannel<VideoAd> channel = mChannelMap.get(channelKeyName);
            if (channel == null) {
                channel = VideoChannelFactory.createVideoChannelByType(sid, channelName, mContext, wt);
                if (channel != null) {
                    mChannelMap.put(channelKeyName, channel);
                }
            }
            if (channel != null) {
                startTime += wt;
                channel.startTime = startTime - wt;
                VideoSDK.log(TAG, "channel:" + channelName + "startTime:" + channel.startTime);
                channel.mPriority = i;
                i++;
            }
        }
        return startTime;
    }

    Handler getHandler() {
        return mHandler;
    }

    public int getReadyAdCount(int sid, String channelName) {
        return getVideoAdCache(sid).getReadyAdCount(channelName);
    }

    /**
     * Runs on vcMgr-m for every message from channels and caches. Messages without an AdMessage,
     * or for a sid with no registered listener, are dropped, so an ad that arrives before
     * registerChannels is not cached.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;


        if (VLogHelper.isLogEnabled()) {
            logMsg(msg);
        }


        AdMessage adMessage = (AdMessage) msg.obj;
        if (null != adMessage) {
            String channelName = adMessage.getChannelName();
            int sid = adMessage.getSid();
            VideoAdCache videoAdCache = getVideoAdCache(sid);
            Object obj = adMessage.getData();
            MobulaVideoListener listener = mListenerMap.get(sid);
            // 如果通过监听器过滤出的监听结果为空则不执行后续逻辑
            if (null == listener) {
                return false;
            }

            switch (what) {
                case AD_PLAYABLE:
                    VideoAd item = (VideoAd) obj;
                    if (null != item) {
                        // add may post HAS_ADS back onto this same thread, so onAdPlayable is
                        // called after this message has been handled.
                        videoAdCache.add(item);
                    }
                    break;

                case VideoAdCache.HAS_ADS:
                    // While an ad plays for this sid, availability is not reported; AD_END and
                    // AD_CLOSE recheck the cache afterwards.
                    if (!isAdPlaying(sid)) {
                        VLogHelper.i(TAG, sid + "-> has ad invoke " + listener, true);
                        listener.onAdPlayable();
                    }
                    break;

                case AD_ERROR:
                    // 没有正在播放的广告，且没有可以播放的广告
                    if (!isAdPlaying(sid) && !videoAdCache.checkHasAds(false)) {
                        // checkHasAds(false) above removes unplayable ads without posting HAS_ADS;
                        // a payload that is not an AdError, including null, is reported as
                        // NO_FILL.
                        if (obj instanceof AdError) {
                            listener.onAdError((AdError) obj);
                        } else {
                            listener.onAdError(AdError.NO_FILL);
                        }
                    }
                    break;

                case AD_COMPLETED:
                    listener.onVideoCompleted();
                    break;

                case AD_END:
                    // The playing entry is cleared first so that the HAS_ADS posted by the cache
                    // check below can reach onAdPlayable.
                    currentPlayingChannel.remove(sid);
                    AdResult result = (AdResult) obj;
                    listener.onAdEnd(result);
                    VLogHelper.userLog("AD_END-sent： " + sid + "，" + result);
                    //检查广告有效性
                    videoAdCache.checkHasAds();
                    break;

                case AD_START:
                    // Marks the sid as playing, which holds back HAS_ADS and AD_ERROR reports
                    // until AD_END or AD_CLOSE.
                    currentPlayingChannel.put(sid, channelName);
                    listener.onAdStart();
                    break;

                case AD_CLICK:
                    listener.onAdClick();
                    break;

                case AD_CLOSE:
                    // Cleared before the cache check for the same reason as in AD_END.
                    currentPlayingChannel.remove(sid);
                    listener.onAdClose();
                    videoAdCache.checkHasAds();
                    break;
            }
        }
        return false;
    }

    /**
     * Only the first context is kept, as its application context; later calls change nothing.
     */
    public void init(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Unlike checkInit, this calls init even on channels that are already initialized, reading the
     * stored config once per channel.
     */
    void initChannels(int sid, List<String> priorityArray) {
        for (String channelName : priorityArray) {
            BaseVideoChannel<VideoAd> channel = mChannelMap.get(getChannelKeyName(sid, channelName));
            if (channel != null) {
                VideoConfig config = VideoConfig.fromLocalStroage(mContext, sid);
                if (config != null) {
                    channel.init(mContext, config);
                }
            }
        }
    }

    /**
     * Pauses every channel of every sid only when no ids are passed; when any ids are given, the
     * call does nothing.
     */
    public void onPause(Context context, int... pid) {
        if (pid == null || pid.length == 0) {
            for (Map.Entry<String, BaseVideoChannel<VideoAd>> entry : mChannelMap.entrySet()) {
                BaseVideoChannel<VideoAd> channel = entry.getValue();
                if (channel != null) {
                    channel.onPause(context);
                }
            }
        }
    }

    /**
     * Same rule as onPause: channels are resumed only when no ids are passed.
     */
    public void onResume(Context context, int... pid) {
        if (pid == null || pid.length == 0) {
            for (Map.Entry<String, BaseVideoChannel<VideoAd>> entry : mChannelMap.entrySet()) {
                BaseVideoChannel<VideoAd> channel = entry.getValue();
                if (channel != null) {
                    channel.onResume(context);
                }
            }
        }
    }

    public VideoAd peek(int sid, List<String> priority) {
        return getVideoAdCache(sid).peek(priority);
    }

    public VideoAd poll(int sid, List<String> priority) {
        return getVideoAdCache(sid).poll(priority);
    }

    /**
     * Keeping the sid's latest message lets the refresh callback remove it while it is still
     * queued. For example, with three calls m1, m2 and m3 before the thread runs, handling m1
     * removes m3 while m2 still runs, so two passes take place.
     */
    public void refresh(List<String> defaultPriority, int sid) {
        AdMessage message = new AdMessage(sid, null, defaultPriority);
        pendingRefresh.put(sid, message);
        mRefreshHandler.obtainMessage(MSG_REFRESH, message).sendToTarget();
    }

    void registerChannels(int sid, MobulaVideoListener listener) {
        if (null != listener) {
            VLogHelper.i(TAG, sid + " regis listener " + listener, true);
            mListenerMap.put(sid, listener);
        }
    }

    /**
     * Removes unplayable ads and posts HAS_ADS if one remains; load uses the result to decide
     * whether to queue a refresh.
     */
    boolean scanCache(int sid) {
        return getVideoAdCache(sid).checkHasAds();
    }

    /**
     * Compared by reference, so only the exact listener object that was registered removes the
     * entry.
     */
    public void unregisterChannels(int sid, MobulaVideoListener listener) {
        // A listener registered since for the same sid stays.
        if (mListenerMap.get(sid) == listener) {
            mListenerMap.remove(sid);
        }
    }

}
