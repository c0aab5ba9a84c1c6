/*
 * Stand-in for the ad network's native ad (com.duapps.ad, a separate SDK that is not rebuilt here):
 * one ad of the network's inventory, with the fields the video library reads.
 */
package com.duapps.ad.entity.strategy;

public class NativeAd {

    /**
     * Present on a video ad: where its video file is.
     */
    public static class VideoController {
        private final String videoUrl;

        public VideoController(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }
    }

    private final long id;
    private final String title;
    private final String shortDesc;
    private final String iconUrl;
    private final String callToAction;
    private final String logId;
    private final VideoController videoController;

    /**
     * @param videoUrl the video file; null or empty for an ad without video
     */
    public NativeAd(long id, String title, String shortDesc, String iconUrl, String videoUrl,
                    String callToAction, String logId) {
        this.id = id;
        this.title = title;
        this.shortDesc = shortDesc;
        this.iconUrl = iconUrl;
        this.callToAction = callToAction;
        this.logId = logId;
        this.videoController = videoUrl == null || videoUrl.isEmpty() ? null : new VideoController(videoUrl);
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getLogId() {
        return logId;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
