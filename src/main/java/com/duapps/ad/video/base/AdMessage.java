package com.duapps.ad.video.base;

/**
 * What a channel posts to the cache manager's handler: the sid, the channel that sent it and the
 * message's data (the ad, an error, or the channel list of a refresh).
 */
public class AdMessage {
    private final int sid;
    private final String channelName;
    private final Object data;

    public AdMessage(int sid, String channelName, Object data) {
        this.sid = sid;
        this.channelName = channelName;
        this.data = data;
    }

    public int getSid() {
        return sid;
    }

    public String getChannelName() {
        return channelName;
    }

    public Object getData() {
        return data;
    }
}
