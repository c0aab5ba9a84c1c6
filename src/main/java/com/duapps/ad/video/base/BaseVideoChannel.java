/*
 * Base class for one ad source bound to one sid. Subclasses supply init, refresh, pause and
 * resume, and a delayed-refresh trigger. This class sends their events as AdMessage objects to the
 * shared handler of VideoChannelCacheManager. It also spaces out retries after failures until
 * resetRetryCount starts the count over.
 */
package com.duapps.ad.video.base;

import android.content.Context;
import android.os.Handler;

/**
 * 视频广告渠道基类
 */
public abstract class BaseVideoChannel<T extends VideoAd> {

    /**
     * 广告刷新时间
     */
    protected static final int REFRESH_INTERVAL = 3 * 1000;
    /**
     * 重试刷新时间
     */
    protected static final int RETRY_INTERVAL = 25 * 1000;
    // 失败次数大于最大重试次数的重试间隔
    protected static final int FAIL_RETRY_INTERVAL = 25 * 1000 * 60;

    /**
     * Stored as the application context, so a channel does not keep a passed-in Activity alive.
     */
    public final Context mContext; // 管理类的上下文
    public final int mSID; // 管理类的sid
    private final long mWT;  // 管理类的wt
    private final String channelName;// 渠道名称
    public VideoConfig config = VideoConfig.createDefault();
    public boolean isAdPlaying = false;

    protected boolean mInit = false;

    //渠道的优先级
    public int mPriority;

    /**
     * Set by VideoChannelCacheManager.createVideoChannels to the sum of the wt of the channels
     * ahead of it, e.g. 0, 2000 and 4000 ms for the first three.
     */
    public long startTime;

    /**
     * Raised only by startRetryCheck and cleared only by resetRetryCount.
     */
    private int retryCount;


    public BaseVideoChannel(Context context, int sid, long wt, String name) {
        mContext = context.getApplicationContext();
        this.mSID = sid;
        this.mWT = wt;
        this.channelName = name;
    }

    public String getChannelName() {
        return channelName;
    }

    public Handler getMessageHandler() {
        return VideoChannelCacheManager.getInstance().getHandler();
    }

    /**
     * Subclasses may override this; with the default 2, the third and later failures wait
     * FAIL_RETRY_INTERVAL.
     */
    protected int getRetryMax() {
        return 2;
    }

    public abstract void init(Context context, VideoConfig config);

    public boolean isInitialized() {
        return mInit;
    }

    public abstract void refresh();

    public abstract void onPause(Context context);

    public abstract void onResume(Context context);


    public void resetRetryCount() {
        this.retryCount = 0;
    }

    protected abstract void triggerRefreshDelay(long delay);


    /**
     * Wraps obj with this channel's sid and name, so handleMessage can find the sid's cache and
     * listener.
     */
    public void sendAdMessage(int msg, Object obj) {
        Handler handler = getMessageHandler();
        if (null != handler) {
            AdMessage message = new AdMessage(mSID, getChannelName(), obj);
            handler.obtainMessage(msg, message).sendToTarget();
        }
    }

    /**
     * With the default max of 2, failures one and two schedule a 25 s refresh; from then on
     * retryCount stays at 2 and each failure waits 25 min (25*1000*60 = 1,500,000 ms).
     */
    public void startRetryCheck() {
        if (retryCount < getRetryMax()) {
            triggerRefreshDelay(RETRY_INTERVAL);
            retryCount++;
        } else {
            triggerRefreshDelay(FAIL_RETRY_INTERVAL);
        }
    }

}
