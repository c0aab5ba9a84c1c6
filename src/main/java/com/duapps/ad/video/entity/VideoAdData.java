package com.duapps.ad.video.entity;

import com.duapps.ad.entity.strategy.NativeAd;

/**
 * One native video ad of a placement (sid) and the state of its cached video file.
 */
public class VideoAdData {

    /**
     * Where the ad's video file stands: not fetched, being fetched, cached and playable, failed,
     * played (started) or shown to the end.
     */
    public enum VideoAdResStatus {
        NOT_DOWNLOAD, DOWNLOADING, READY, ERROR, PLAYED, SHOWN
    }

    public final int sid;
    public final long id;
    public final String logId;
    public final String videoUrl;
    public final String title;
    public final String iconUrl;
    public final String callToAction;
    /**
     * Download attempts repeated after a failure.
     */
    public int retryCount;

    private volatile VideoAdResStatus videoAdStatus = VideoAdResStatus.NOT_DOWNLOAD;
    private volatile String videoResCacheKey;
    private volatile boolean clicked;

    public VideoAdData(NativeAd ad, int sid) {
        this.sid = sid;
        this.id = ad.getId();
        this.logId = ad.getLogId();
        this.videoUrl = ad.getVideoController() != null ? ad.getVideoController().getVideoUrl() : null;
        this.title = ad.getTitle();
        this.iconUrl = ad.getIconUrl();
        this.callToAction = ad.getCallToAction();
    }

    /**
     * The ad's key in VideoAdDataPool, e.g. "7_1001" for ad 1001 of sid 7.
     */
    public String getAdKey() {
        return sid + "_" + id;
    }

    public VideoAdResStatus getVideoAdStatus() {
        return videoAdStatus;
    }

    public void setVideoAdStatus(VideoAdResStatus status) {
        this.videoAdStatus = status;
    }

    /**
     * The DownloadHelper key of the cached video file.
     */
    public String getVideoResCacheKey() {
        return videoResCacheKey;
    }

    public void setVideoResCacheKey(String cacheKey) {
        this.videoResCacheKey = cacheKey;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }
}
