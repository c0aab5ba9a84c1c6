package com.duapps.ad.video.views;

/**
 * Periodic playback position while a video plays; called off the main thread.
 */
public interface PositionCallback {

    /**
     * @param position current position in ms
     * @param buffered buffered position in ms (0 when unknown)
     * @param duration total length in ms
     */
    void onPosition(int position, int buffered, int duration);
}
