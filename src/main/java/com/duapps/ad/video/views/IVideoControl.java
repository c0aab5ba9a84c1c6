/*
 * Lets a caller load a Uri into a video view, stop it, read its current and requested VideoState
 * and follow changes through a listener, and set the volume, full screen and the controls' anchor.
 */
package com.duapps.ad.video.views;

import android.net.Uri;
import android.view.View;

/**
 * Control of a video view beyond MediaController.MediaPlayerControl.
 */
public interface IVideoControl {

    void setup(Uri uri);

    void stop();

    void stopComplete();

    VideoState getState();

    VideoState getTargetState();

    long getInitialBufferTime();

    View getView();

    void hide(boolean animated);

    float getVolume();

    void setRequestedVolume(float volume);

    void setFullScreen(boolean fullScreen);

    void setControlsAnchorView(View view);

    void setVideoMPD(String mpd);

    void setVideoStateChangeListener(VideoStateListener listener);
}
