package com.duapps.ad.video.views;

/**
 * Told of a video view's state changes and finished seeks.
 */
public interface VideoStateListener {

    /**
     * @param newState    the state the player has just entered
     * @param targetState the state last asked for
     */
    void onStateChange(VideoState newState, VideoState targetState);

    /**
     * @param fromPos where the seek started, in ms
     * @param toPos   where it was asked to go, in ms
     */
    void onSeekComplete(int fromPos, int toPos);
}
