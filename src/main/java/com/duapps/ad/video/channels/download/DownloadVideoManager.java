/*
 * Keeps a pool of downloaded video ads for one placement id. It fetches native ads, keeps up to
 * ten of them, downloads their video files one at a time, and announces each ready file to
 * VideoChannelCacheManager as a DownloadVideoAd. Requests run on a private HandlerThread through
 * TRIGGER_REQUEST messages; a loaded list posts DATA_READY, whose handler marks already-cached
 * videos ready and queues the rest for download. Event-bus callbacks for playback, clicks, empty
 * cache, network and config changes update the counters and history map, forward lifecycle
 * messages, send reports and restart requests or downloads. init must run first so the
 * per-placement events are subscribed.
 */
package com.duapps.ad.video.channels.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.base.BaseVideoChannel;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoAdDataPool;
import com.duapps.ad.video.base.VideoChannelCacheManager;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.entity.VideoAdData;
import com.duapps.ad.video.internal.VideoReportHelper;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.DownloadHelper;
import com.duapps.ad.video.utils.SimpleEventBus;
import com.duapps.ad.video.utils.VLogHelper;
import com.duapps.ad.video.utils.VideoSDKUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadVideoManager extends BaseVideoChannel<VideoAd> implements Handler.Callback, SimpleEventBus.Subscriber {

    private static final String TAG = DownloadVideoManager.class.getSimpleName();
    public static final String CHANNEL_NAME = "download";
    public static final int CHANNEL_TYPE = 101;

    private static final int DEFAULT_PAGE_SIZE = 20; //native 请求单次最大条数

    /**
     * Status codes passed to reportShow for playback reports; the three VS_PLAY constants below
     * mark quarter progress points.
     */
    private static final int VS_SHOW = 0;
    private static final int VS_VIDEO_PLAY = 1;
    private static final int VS_VIDEO_FINISH = 2;
    private static final int VS_VIDEO_CANCEL = 3;
    private static final int VS_VIDEO_REPLAY = 4;

    public static final int VS_PLAY_1Q = 100;
    public static final int VS_PLAY_2Q = 101;
    public static final int VS_PLAY_3Q = 102;

    private static final int TRIGGER_REQUEST = 10;
    private static final int DATA_READY = 152;
    private static final long NO_NET_REQUEST_DELAY_MILLIS = 30 * 1000;
    private static final int REQUEST_DELAY_MILLIS = 25 * 1000;
    /**
     * Failed ad-list requests since the last list that held usable ads; onAdLoaded resets it and
     * noAdsLoaded compares it with getRetryMax.
     */
    private int retryCount = 0;
    /**
     * Ads whose video is not cached yet; the head is downloaded next, and a failed download that
     * must wait is put back at the head.
     */
    private final List<VideoAdData> downloadAdQueue = Collections.synchronizedList(new LinkedList<VideoAdData>());
    /**
     * Every loaded ad by its key, across successive lists, so events for ads from an older list
     * are still found; entries leave only on a close event. onAdLoaded also locks on it.
     */
    private final Map<String, VideoAdData> historyDatas = new ConcurrentHashMap<>();
    //native数据缓存队列
    private final List<VideoAdData> cachedDatasList = Collections.synchronizedList(new LinkedList<VideoAdData>());
    /**
     * playedCount and errorCount are reset with each new list; together with the list size they
     * give the number of ads still unused.
     */
    private int playedCount = 0;
    private int errorCount = 0;
    /**
     * Non-null while a download is running, which keeps downloadNext from starting a second one.
     */
    private VideoAdData downloadingAd;
    /**
     * Counts re-requests caused by failed downloads; a successful download resets it, and after 10
     * no further request is scheduled from that path.
     */
    private int downloadErrorRetryCount;
    /**
     * True while an ad-list request is in flight; it blocks new TRIGGER_REQUEST handling and
     * init's subscription step.
     */
    private boolean isRefreshing;


    private final Handler handler;

    public DownloadVideoManager(Context context, int sid, long wt) {
        super(context, sid, wt, CHANNEL_NAME);
        // Each manager gets its own thread, named with the sid, and handleMessage runs on it.
        HandlerThread thread = new HandlerThread("dlVideo:" + sid);
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRIGGER_REQUEST:
                // Removing queued duplicates merges several pending triggers into one request.
                handler.removeMessages(TRIGGER_REQUEST);
                if (!isRefreshing) {
                    // When offline, the request is retried after 30 seconds, and the
                    // network-change subscription lets CN_AVAILABLE trigger it sooner.
                    if (!VideoSDKUtils.checkNetwork(mContext)) {
                        handler.sendEmptyMessageDelayed(TRIGGER_REQUEST, NO_NET_REQUEST_DELAY_MILLIS);
                        isWaitingForNet = true;
                        SimpleEventBus.instance.register(SimpleEventBus.INDEX_NETWORK_CHANGE, this);
                        break;
                    }
                    // The reason comes from msg.obj and is null when the trigger came from
                    // refresh().
                    String refreshReason = (String) msg.obj;
                    doRefresh(mContext, refreshReason);
                }
                break;
            case DATA_READY:
                handler.removeMessages(DATA_READY);
                refreshDownloadAdQueue();
                break;
        }
        return false;
    }

    @Override
    public void refresh() {
        // Posts to the handler thread, so the request never runs on the caller's thread.
        handler.sendEmptyMessage(TRIGGER_REQUEST);
    }

    @Override
    public void triggerRefreshDelay(long delaySeconds) {
        //no op
    }


    @Override
    public void init(Context context, VideoConfig config) {
        if (config != null) {
            this.config = config;
        }
        if (!mInit && !isRefreshing) {
            SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_EVENT + mSID, this);
            SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_REPORT + mSID, this);
            SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_CACHE_EMPTY + mSID, this);
            mInit = true;
        }
    }

    private void doRefresh(Context context, String reason) {
        // Both listener callbacks clear this flag, so the next trigger can go through after any
        // response.
        isRefreshing = true;
        VideoSDK.getRewardedVideoAds(context, mSID, 1, adListArrivalListener, DEFAULT_PAGE_SIZE);
    }

    /**
     * Only NOT_DOWNLOAD entries are handled. A non-empty cache key from DownloadHelper means the
     * video is already stored, so the ad is announced at once; otherwise it joins the download
     * queue.
     */
    private void refreshDownloadAdQueue() {
        if (cachedDatasList != null && cachedDatasList.size() > 0) {
            int readyAdSize = 0;
            // The lock of the list that is iterated, so a new ad list can't clear it meanwhile.
            synchronized (cachedDatasList){
                for(VideoAdData videoAdData : cachedDatasList){
                    if (videoAdData.getVideoAdStatus() == VideoAdData.VideoAdResStatus.NOT_DOWNLOAD) {
                        String cacheKey = getCacheKey(videoAdData.videoUrl);
                        if (!TextUtils.isEmpty(cacheKey)) {
                            videoAdData.setVideoResCacheKey(cacheKey);
                            videoAdData.setVideoAdStatus(VideoAdData.VideoAdResStatus.READY);
                            adReady(videoAdData);
                            readyAdSize++;
                        } else {
                            downloadAdQueue.add(videoAdData);
                        }
                    }
                }
            }
            VideoSDK.log(TAG, mSID + "->readyAdSize:" + readyAdSize + ",needDownloadAdSize:" + downloadAdQueue.size());
            // Downloading starts only when at most 3 ads were found cached. For example, with 5
            // cached, nothing downloads now, and a later show event calls downloadNext once fewer
            // than 3 are ready.
            if(readyAdSize <= 3){
                downloadNext();
            }
        }
    }

    private void adReady(VideoAdData videoAdData) {
        VideoSDK.log(TAG, mSID + "->onAdReady: video res -> " + videoAdData.getVideoResCacheKey());
        // Each ready video is wrapped in a new DownloadVideoAd and sent as AD_PLAYABLE.
        sendAdMessage(VideoChannelCacheManager.AD_PLAYABLE, new DownloadVideoAd(videoAdData,mSID));
    }

    private String getCacheKey(String url) {
        return DownloadHelper.getInstance().getCacheKey(url);
    }

    /**
     * Keeps only ads that have a video controller, in their original order.
     */
    private List<VideoAdData> checkVideoDataValid(List<NativeAd> videoAds) {
        List<VideoAdData> downloadAdData = new ArrayList<>();
        for (NativeAd ad : videoAds) {
            if (ad.getVideoController() != null) {
                downloadAdData.add(new VideoAdData(ad,mSID));
            }
        }
        return downloadAdData;
    }


    private AdListArrivalListener adListArrivalListener = new AdListArrivalListener() {
        @Override
        public void onAdError(AdError adError) {
            isRefreshing = false;
            Log.w("AD_LOAD_ERROR", mSID+"->" + adError.getErrorCode() + " ---> ad load error:" + adError.getErrorMessage());
            noAdsLoaded(adError);
        }

        @Override
        public void onAdLoaded(List<NativeAd> videoAds) {
            isRefreshing = false;
            if (null != videoAds && videoAds.size() > 0) {
                List<VideoAdData> downloadAdDatasList = checkVideoDataValid(videoAds);
                int size = downloadAdDatasList.size();
                // The list is capped at ten: for 14 usable ads, the first 10 are kept.
                size = 10 > size ? size : 10;
                if (size <= 0) {
                    noAdsLoaded(null);
                } else {
                    synchronized (historyDatas) {
                        // A new list replaces the cached list and resets the counters, while
                        // historyDatas keeps older entries for events still in flight.
                        cachedDatasList.clear();
                        playedCount = 0;
                        errorCount = 0;
                        retryCount = 0;
                        VideoAdData videoAdData;
                        for (int i = 0; i < size; i++) {
                            videoAdData = downloadAdDatasList.get(i);
                            historyDatas.put(videoAdData.getAdKey(),videoAdData);
                            VideoAdDataPool.getInstance().put(videoAdData.getAdKey(), videoAdData);
                            cachedDatasList.add(videoAdData);
                        }
                        VideoSDK.log(TAG, mSID + "->store data into cache list -- list.size = " + cachedDatasList.size());
                    }
                    // A pending retry is dropped because data has arrived; queue processing
                    // continues on the handler thread.
                    handler.removeMessages(TRIGGER_REQUEST);
                    handler.sendEmptyMessage(DATA_READY);
                }
            } else { //adList为空时
                noAdsLoaded(null);
            }
        }
    };

    /**
     * retryCount is compared before it is increased. With a retry maximum of 2, the counts 0, 1
     * and 2 each schedule a retry after 25 seconds, and the fourth failure sends AD_ERROR. That
     * error is the received one, or a 1001 error when none was given.
     */
    private void noAdsLoaded(final AdError adError) {
        VideoSDK.log(TAG, mSID+"->noAdsLoaded will retry......" + (adError != null ? adError.getErrorMessage() : "adError null"));
        if (retryCount <= getRetryMax()) {
            triggerRequestAdDelay(REQUEST_DELAY_MILLIS, "--> noAdsLoaded");
            retryCount++;
        } else if(adError != null){
            sendAdMessage(VideoChannelCacheManager.AD_ERROR, adError);
        } else {
            sendAdMessage(VideoChannelCacheManager.AD_ERROR, new AdError(1001,mSID+"->No video ad available, please check your config."));
        }

    }

    @Override
    public boolean onEvent(int eventCategory, String msg, Object data) {
        switch (eventCategory) {
            case SimpleEventBus.INDEX_NETWORK_CHANGE:
                // Each waiting flag is cleared before it resumes work, so a repeated network event
                // does not restart the same request or download twice.
                if ("CW_AVAILABLE".equals(msg) && isWaitingForWifi) {
                    isWaitingForWifi = false;
                    downloadNext();
                }
                if ("CN_AVAILABLE".equals(msg) && isWaitingForNet) {
                    isWaitingForNet = false;
                    triggerRequestAd("network coming");
                }
                break;
            case SimpleEventBus.INDEX_VIDEO_CONFIG_UPDATE:
                if (isWaitingForConfig) {
                    isWaitingForConfig = false;
                    downloadNext();
                }
                break;
            default:
                // per-placement events are registered with the sid added to the event type
                switch (eventCategory - mSID) {
                    case SimpleEventBus.INDEX_VIDEO_EVENT:
                        VideoAdData videoAdData = (VideoAdData) data;
                        // The placement id in the data must match as well, because the event is
                        // handled only for this manager's own ads.
                        if (videoAdData.sid == mSID) {
                            if ("RAC".equals(msg)) {
                                sendAdMessage(VideoChannelCacheManager.AD_START, null);
                            }
                            if ("RVS".equals(msg)) {
                                // The ready count is read once and used both for starting a
                                // download and for deciding on a new request.
                                int readyAdCount = VideoChannelCacheManager.getInstance().getReadyAdCount(mSID, CHANNEL_NAME);
                                if(readyAdCount < 3){
                                    downloadNext();
                                }
                                VideoAdData bdData = historyDatas.get(videoAdData.getAdKey());
                                if (null != bdData) {
                                    bdData.setVideoAdStatus(VideoAdData.VideoAdResStatus.PLAYED);
                                }
                                playedCount++;
                                // For example, with 10 cached ads, 6 played and 4 failed, the
                                // remaining count is 0, so a new list is requested.
                                int remainCount = cachedDatasList.size() - playedCount - errorCount;
                                // request again when nothing is ready or downloading, or the cached list is used up
                                if ((readyAdCount <= 0 && downloadingAd == null) || remainCount <= 0) {
                                    triggerRequestAd(mSID+"->triggerRequestAd by start event, remain count->" + remainCount + ",readyCount->" + readyAdCount + ",downloading:" + (downloadingAd != null));
                                }
                            }
                            if ("RVE".equals(msg)) {
                                VideoAdData bdData = historyDatas.get(videoAdData.getAdKey());
                                if (null != bdData) {
                                    bdData.setVideoAdStatus(VideoAdData.VideoAdResStatus.SHOWN);
                                }
                                sendAdMessage(VideoChannelCacheManager.AD_COMPLETED, null);
                            }
                            if ("RVC".equals(msg)) {
                                VideoAdData bdData = historyDatas.get(videoAdData.getAdKey());
                                if (null != bdData) {
                                    bdData.setClicked(true);
                                }
                                if (null != VideoSDK.callback) {
                                    // A failing host callback is caught so that AD_CLICK is still
                                    // sent.
                                    try {
                                        VideoSDK.callback.onClick(mSID, CHANNEL_NAME);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                sendAdMessage(VideoChannelCacheManager.AD_CLICK, null);
                            }
                            // A closed ad leaves both historyDatas and VideoAdDataPool under its
                            // key before AD_CLOSE is sent.
                            if ("RAD".equals(msg)) {
                                String adKey = videoAdData.getAdKey();
                                VideoAdData adData = historyDatas.get(adKey);
                                if(null != adData) {
                                    historyDatas.remove(adKey);
                                    VideoAdDataPool.getInstance().remove(adKey);
                                }
                                sendAdMessage(VideoChannelCacheManager.AD_CLOSE, null);
                            }
                        }
                        break;
                    case SimpleEventBus.INDEX_VIDEO_CACHE_EMPTY:
                        // Only a "download" cache-empty event for this sid counts; it schedules a
                        // request after one second.
                        if ("download".equals(msg) && (Integer) data == mSID) {
                            triggerRequestAdDelay(1000, mSID + "->cache empty , trigger next");
                        }
                        break;
                    case SimpleEventBus.INDEX_VIDEO_REPORT:
                        SimpleEventBus.EventData eventData = (SimpleEventBus.EventData) data;
                        if (eventData != null && eventData.data != null) {
                            VideoAdData ad = (VideoAdData) eventData.data;
                            if (ad.sid == mSID) {
                                if ("RVS".equals(msg)) {
                                    reportShow(VS_VIDEO_PLAY, ad,eventData.isMute,eventData.isPortrait);
                                }
                                if ("PKP".equals(msg)) {
                                    VideoSDK.log(TAG, mSID+"->kep point data:" + eventData.ratio + "," + eventData.position + "," + eventData.totalLength);
                                    // The ratio is rounded to the nearest quarter: 0.25 gives 1
                                    // (VS_PLAY_1Q), 0.5 gives 2 (VS_PLAY_2Q), and any other
                                    // rounded value, such as 0 for 0.1 or 3 for 0.75, maps to
                                    // VS_PLAY_3Q.
                                    int quarter = Math.round(eventData.ratio / 0.25f);
                                    reportShow(quarter == 1 ? VS_PLAY_1Q : quarter == 2 ? VS_PLAY_2Q : VS_PLAY_3Q, ad,eventData.isMute,eventData.isPortrait);
                                }
                                if ("RVE".equals(msg)) {
                                    reportShow(VS_VIDEO_FINISH, ad,eventData.isMute,eventData.isPortrait);
                                }
                                if ("RVCC".equals(msg)) {
                                    reportShow(VS_VIDEO_CANCEL, ad,eventData.isMute,eventData.isPortrait);
                                }
                                if ("RVR".equals(msg)) {
                                    reportShow(VS_VIDEO_REPLAY, ad,eventData.isMute,eventData.isPortrait);
                                }
                            }
                        }
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Reloads config from local storage on every call, replacing the field. When this channel is
     * set to Wi-Fi only, the active network must be TYPE_WIFI.
     */
    private boolean networkSatisfied() {
        boolean satisfied = false;
        if (VideoSDKUtils.checkNetwork(mContext)) {
            config = VideoConfig.fromLocalStroage(mContext, mSID);
            if (config.isOnlyWifi(CHANNEL_NAME)) {
                if (VideoSDKUtils.getActiveNetworkType(mContext) == ConnectivityManager.TYPE_WIFI) {
                    satisfied = true;
                }
            } else {
                satisfied = true;
            }
        }
        return satisfied;
    }

    private VideoAdData getNextDownLoadData() {
        // The caller must make sure the queue is not empty; downloadNext checks its size first.
        return downloadAdQueue.remove(0);
    }

    /**
     * Returns true when a download started or when it is now waiting for Wi-Fi. It returns false
     * when the queue is empty, a download is already running, or it is waiting for config.
     */
    private boolean downloadNext() {
        boolean hasDownload = false;
        if (downloadAdQueue.size() <= 0) {
            // nothing queued for download
        } else if (!networkSatisfied()) {
            // With an empty config, the Wi-Fi-only rule cannot be read, so it waits for a config
            // update instead of a network change.
            if(config.isEmpty()){
                SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_CONFIG_UPDATE, this);
                isWaitingForConfig = true;
            } else {
                SimpleEventBus.instance.register(SimpleEventBus.INDEX_NETWORK_CHANGE, this);
                isWaitingForWifi = true;
                hasDownload = true;
            }
        } else {
            if(downloadingAd != null){
                // a download is already running
            }else {
                doDownloadAdRes(getNextDownLoadData());
                hasDownload = true;
            }
        }
        return hasDownload;
    }


    private void doDownloadAdRes(final VideoAdData dlVideoData) {
        if (dlVideoData == null) {
            return;
        }
        // Setting downloadingAd here is what makes downloadNext skip while this download runs.
        downloadingAd = dlVideoData;
        dlVideoData.setVideoAdStatus(VideoAdData.VideoAdResStatus.DOWNLOADING);
        // elapsedRealtime measures the download time without being affected by wall-clock changes.
        final long dlStartMillis = SystemClock.elapsedRealtime();
        DownloadHelper.getInstance().enqueueDownload(dlVideoData.videoUrl, new DownloadHelper.DownloadCallback() {
            @Override
            public void onCompletion(String originUrl, String cacheUrl, int fileLength, boolean fromCache) {
                // Cleared first, so the downloadNext call inside this callback can start the next
                // file.
                downloadingAd = null;
                downloadErrorRetryCount = 0;
                dlVideoData.setVideoResCacheKey(cacheUrl);
                dlVideoData.setVideoAdStatus(VideoAdData.VideoAdResStatus.READY);
                adReady(dlVideoData);
                // the next queued video downloads while fewer than 3 ads are ready
                if (VideoChannelCacheManager.getInstance().getReadyAdCount(mSID, CHANNEL_NAME) < 3) {
                    downloadNext();
                }
                final long dlCostTime = SystemClock.elapsedRealtime() - dlStartMillis;
                // Only real network downloads are reported, not hits served from the cache.
                if (!fromCache) {
                    VideoReportHelper.reportDownloadVideoEnd(dlCostTime, dlVideoData.logId, dlVideoData.id, fileLength);
                }
            }

            @Override
            public void onError(Object error) {
                downloadingAd = null;
                VideoSDK.log(TAG, mSID+"->download error : " + error);
                if (VLogHelper.isLogEnabled() && error instanceof Throwable) {
                    VLogHelper.e(TAG, mSID+"->download error: ",(Throwable)error);
                }
                // Each ad gets exactly one retry: the first failure retries, and the second marks
                // it ERROR.
                if (dlVideoData.retryCount <= 0) {
                    dlVideoData.retryCount++;
                    retryDownloadAdRes(dlVideoData);
                } else {
                    errorCount++;
                    dlVideoData.setVideoAdStatus(VideoAdData.VideoAdResStatus.ERROR);
                    // When nothing is left to download and at most one ad is ready, a new list is
                    // requested after 3 seconds. This repeats up to 10 times until a download
                    // succeeds.
                    if (downloadAdQueue.size() <= 0) {
                        final int readyAdCount = VideoChannelCacheManager.getInstance().getReadyAdCount(mSID, CHANNEL_NAME);
                        VideoSDK.log(TAG, mSID+"->readyAdCount is :" + readyAdCount + "，downloadErrorRetryCount is " + downloadErrorRetryCount);
                        if (readyAdCount <= 1) {
                            if(downloadErrorRetryCount< 10) {
                                triggerRequestAdDelay(3000, "onError, downloadErrorRetryCount :" + downloadErrorRetryCount + ",readyAdCount :" + readyAdCount);
                            }
                            // The counter keeps rising past 10, so no further request is scheduled
                            // from here until a success resets it.
                            downloadErrorRetryCount++;
                        }
                    } else {
                        VideoSDK.log(TAG, mSID+"->error happens again, trigger downloadNext");
                        downloadNext();
                    }
                }
                if(error instanceof RuntimeException){
                    RuntimeException ex = (RuntimeException)error;
                    VLogHelper.userLog("cache download error: " + ex + "\n" + ex.getMessage());
                }
            }

            @Override
            public void onProgress(String url, int progress) {
                // Progress is logged only at multiples of 20.
                if (progress % 20 == 0) {
                    VLogHelper.userLog("cache res downloading progress: " + progress);
                }
            }
        });
    }

    /**
     * Each waiting flag records which event resumes stalled work: Wi-Fi or config for downloads,
     * and any network for requests.
     */
    private boolean isWaitingForWifi = false;
    private boolean isWaitingForNet = false;
    private boolean isWaitingForConfig = false;

    private void retryDownloadAdRes(VideoAdData dlVideoData) {
        // The retry goes through the same network and config checks as downloadNext before
        // downloading again.
        if (!networkSatisfied()) {
            // back at the head of the queue, so the wait ends in its retry
            downloadAdQueue.add(0, dlVideoData);
            if(config.isEmpty()){
                SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_CONFIG_UPDATE, this);
                isWaitingForConfig = true;
            }else {
                SimpleEventBus.instance.register(SimpleEventBus.INDEX_NETWORK_CHANGE, this);
                isWaitingForWifi = true;
            }
        } else {
            doDownloadAdRes(dlVideoData);
        }
    }

    private void triggerRequestAd(String reason) {
        triggerRequestAdDelay(0, reason);
    }

    private void triggerRequestAdDelay(long delay, String reason) {
        // The reason travels as msg.obj. A new trigger can be absorbed by the removeMessages call
        // in handleMessage if another trigger runs first.
        handler.sendMessageDelayed(handler.obtainMessage(TRIGGER_REQUEST, reason), delay);
    }

    private void reportShow(int status, VideoAdData data, boolean isMute, boolean isPortrait) {
        // The mute and orientation flags are sent as 1 or 0.
        VideoReportHelper.reportDownlodVideoShow(mContext, mSID, status, data.logId, data.id, isMute ? 1 : 0, isPortrait ? 1 : 0);
    }
}
