/*
 * Lists the six channel names VideoChannelFactory defines, download first, as the default video
 * channel set.
 */
package com.duapps.ad.video.base;

public class Const {

    /**
     * The channels VideoChannelFactory can create.
     */
    public static final String[] DEFAULT_VIDEO_CHANNELS = {
            VideoChannelFactory.CHANNEL_DLVIDEO_NAME,
            VideoChannelFactory.CHANNEL_FBVIDEO_NAME,
            VideoChannelFactory.CHANNEL_ADMOBVIDEO_NAME,
            VideoChannelFactory.CHANNEL_UNITYVIDEO_NAME,
            VideoChannelFactory.CHANNEL_IRONSOURCE_NAME,
            VideoChannelFactory.CHANNEL_APPLOVIN_NAME
    };
}
