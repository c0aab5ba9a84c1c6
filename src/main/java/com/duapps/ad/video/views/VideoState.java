package com.duapps.ad.video.views;

/**
 * States of a video view's player.
 */
public enum VideoState {
    IDLE,
    PREPARING,
    PREPARED,
    STARTED,
    BUFFERING,
    PAUSED,
    PLAYBACK_COMPLETED,
    ERROR
}
