/*
 * Plays one video URI through a MediaPlayer drawn onto this TextureView, and exposes it to
 * Android's MediaController and to the IVideoControl interface. setup prepares the player
 * asynchronously. start records targetState STARTED, and playback begins once onPrepared or
 * onSurfaceTextureAvailable finds both a prepared player and an available surface. currentState
 * changes only through setVideoState, which reports each change to the listener together with the
 * target. stop releases the player but keeps the last position in resumedPos, so losing the
 * surface stops playback and its return sets the player up again and seeks back. While playing, a
 * Timer thread reports the position to the PositionCallback.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VLogHelper;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DuVideoView extends TextureView
        implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl,
        IVideoControl {
    private static final String TAG = DuVideoView.class.getSimpleName();

    private Uri mUri;
    private MediaPlayer mMediaPlayer;
    private Surface surface;
    private VideoStateListener videoStateListener;
    /**
     * A random decimal number below 10,000,000, fixed when the view is created.
     */
    private final String uniqueId = String.valueOf(new Random().nextInt(10000000));
    private long initialBufferTime;
    /**
     * Period of the position reports in milliseconds; the first report comes after a fifth of it,
     * 200 ms with the default.
     */
    private long progressEventInterval = 1000;

    /**
     * currentState is what the player is doing, while targetState is what callers last asked for:
     * STARTED after start and IDLE after stop.
     */
    private VideoState currentState = VideoState.IDLE;
    private VideoState targetState = VideoState.IDLE;

    /**
     * Created in setup only for non-asset sources and released in stop; getFrameBitmap returns
     * null while it is absent.
     */
    private MediaMetadataRetriever mediaMetadataRetriever;

    /**
     * Position in milliseconds to restore. stop and seekTo set it, start applies it, and
     * onSeekComplete, onCompletion and stopComplete clear it.
     */
    private int resumedPos = 0;

    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * A stored request, 0 by default, so the player is muted until a higher value is set; it
     * reaches the player in onPrepared, or in setRequestedVolume once preparation is over.
     */
    private float volume = 0;
    private boolean fullScreen = false;
    /**
     * Position just before the latest seek, reported with the target in onSeekComplete.
     */
    private int currentPos = 0;
    private View anchorView;
    private MediaController mMediaController;

    private Timer videoTimer;
    private PositionCallback positionCallback;

    /**
     * Set by hide; once true, the touch listeners no longer show or hide the controller.
     */
    private boolean hide = false;

    public DuVideoView(Context context) {
        super(context);
    }

    /**
     * The states in which the player holds prepared media, so seeking and frame grabs are allowed.
     */
    private boolean isReadyState() {
        return currentState == VideoState.PREPARED ||
                currentState == VideoState.STARTED ||
                currentState == VideoState.PAUSED ||
                currentState == VideoState.PLAYBACK_COMPLETED;
    }

    /**
     * Notifies only on a real change, and passes the targetState current at the call, so during
     * stop the listener already sees a target of IDLE.
     */
    private void setVideoState(VideoState newState) {
        if (newState != currentState) {
            currentState = newState;
            if (null != videoStateListener) {
                videoStateListener.onStateChange(newState, targetState);
            }
        }
    }

    /**
     * Restarts the periodic position report; any existing timer is cancelled first so only one
     * runs.
     */
    private void startVideoProgressTimer() {
        if (null != videoTimer) {
            stopVideoProgressTimer();
        }
        videoTimer = new Timer();
        videoTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so positionCallback is called off the main
                // thread. Nothing is reported while the player is not playing, reaching the
                // duration cancels the timer from inside its own task, and any exception from the
                // player is printed and that tick skipped.
                if (null != positionCallback && null != mMediaPlayer) {
                    try {
                        if (mMediaPlayer.isPlaying()) {
                            int currentPos = mMediaPlayer.getCurrentPosition();
                            int duration = mMediaPlayer.getDuration();
                            if (currentPos >= duration) {
                                stopVideoProgressTimer();
                            } else {
                                positionCallback.onPosition(currentPos, 0, duration);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, progressEventInterval / 5, progressEventInterval);
    }

    @Override
    public boolean canPause() {
        // Pause is refused only while the player is still preparing.
        return currentState != VideoState.PREPARING;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return null != mMediaPlayer ? mMediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    public Bitmap getFrameBitmap(int time, int option) {
        Bitmap ret = null;
        // time is in microseconds and option is one of MediaMetadataRetriever's OPTION_ constants;
        // outside a ready state, or when no retriever exists, null is returned.
        if (isReadyState() && null != mediaMetadataRetriever) {
            VideoSDK.log(TAG, "get frame at ----> " + time);
            ret = mediaMetadataRetriever.getFrameAtTime(time, option);
        }

        return ret;
    }

    @Override
    public long getInitialBufferTime() {
        return initialBufferTime;
    }

    @Override
    public VideoState getState() {
        return currentState;
    }

    @Override
    public VideoState getTargetState() {
        return targetState;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void hide(boolean animated) {
        // animated is ignored and the controller is hidden at once.
        if (null != mMediaController) {
            mMediaController.setVisibility(GONE);
        }
        hide = true;

    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        VideoSDK.log(TAG, "onBufferingUpdate : " + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        stopVideoProgressTimer();
        setVideoState(VideoState.PLAYBACK_COMPLETED);
        seekTo(0);
        // With resumedPos cleared, a later start does not seek to an old position.
        resumedPos = 0;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // ERROR is set before stop so that stop skips getCurrentPosition and stop on the failed
        // player. Returning true keeps MediaPlayer from also calling onCompletion.
        setVideoState(VideoState.ERROR);
        stop();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Buffering start and end move the state to BUFFERING and back to STARTED; rendering start
        // is only logged and other codes are ignored.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                VideoSDK.log(TAG, "--MEDIA_INFO_VIDEO_RENDERING_START-->" + extra);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                VideoSDK.log(TAG, "--MEDIA_INFO_BUFFERING_START-->" + extra);
                setVideoState(VideoState.BUFFERING);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                VideoSDK.log(TAG, "--MEDIA_INFO_BUFFERING_END-->" + extra);
                setVideoState(VideoState.STARTED);
                break;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a known video size, getDefaultSize gives the spec size for EXACTLY and AT_MOST
        // and 0 for UNSPECIFIED, and these are kept.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if ((videoWidth > 0) && (videoHeight > 0)) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            // Both sides are fixed, so one side shrinks to keep the video aspect. For a 1920x1080
            // video in 1000x1000, 1920*1000 > 1000*1080, so height becomes 1080*1000/1920 = 562
            // after integer division.
            if ((widthSpecMode == MeasureSpec.EXACTLY) && (heightSpecMode == MeasureSpec.EXACTLY)) {
                width = widthSpecSize;
                height = heightSpecSize;

                if ((videoWidth * height) < (width * videoHeight)) {
                    width = videoWidth * height / videoHeight;
                } else if ((videoWidth * height) > (width * videoHeight)) {
                    height = videoHeight * width / videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // Only the width is fixed: height follows the aspect, but an AT_MOST height caps
                // it without reducing the width.
                width = widthSpecSize;
                height = videoHeight * width / videoWidth;

                if ((heightSpecMode == MeasureSpec.AT_MOST) && (height > heightSpecSize)) {
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // Only the height is fixed: width follows the aspect, but an AT_MOST width caps it
                // without reducing the height.
                height = heightSpecSize;
                width = videoWidth * height / videoHeight;

                if ((widthSpecMode == MeasureSpec.AT_MOST) && (width > widthSpecSize)) {
                    width = widthSpecSize;
                }
            } else {
                //No limitation ? or Limited by parent.
                width = videoWidth;
                height = videoHeight;

                //if max_height exist and smaller than height, then set have smaller width.
                if ((heightSpecMode == MeasureSpec.AT_MOST) && (height > heightSpecSize)) {
                    width = videoWidth * heightSpecSize / videoHeight;
                    height = heightSpecSize;
                } else {
                    height = videoHeight;
                }

                // The width cap is applied last and recomputes height from it, so it overrides the
                // height adjustment above.
                if ((widthSpecMode == MeasureSpec.AT_MOST) && (width > widthSpecSize)) {
                    width = widthSpecSize;
                    height = videoHeight * width / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // PREPARED is set before setRequestedVolume so the stored volume is applied now instead of
        // being skipped.
        this.setVideoState(VideoState.PREPARED);
        // The controller exists only when fullScreen was set before preparation finished; it
        // drives this view through MediaPlayerControl.
        if (fullScreen) {
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(anchorView == null ? this : anchorView);
            mMediaController.setMediaPlayer(this);
            mMediaController.setEnabled(true);

        }
        setRequestedVolume(volume);

        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();

        // A saved position at or beyond the duration is dropped, so start does not seek to it.
        if (resumedPos > 0 && resumedPos >= mMediaPlayer.getDuration()) {
            resumedPos = 0;
        }

        // Starts only when start was requested and the surface is available; otherwise
        // onSurfaceTextureAvailable starts it later.
        if (targetState == VideoState.STARTED
                && isAvailable()) {
            start();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (null != videoStateListener) {
            // Reports the position before the seek and the requested one, then clears the pending
            // position.
            videoStateListener.onSeekComplete(currentPos, resumedPos);
        }
        resumedPos = 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        VideoSDK.log(TAG, "onSurfaceTextureAvailable-> w&h:" + width + "," + height);
        // One Surface wraps the texture until it is destroyed; setup also hands it to any player
        // it creates later.
        if (null == this.surface) {
            this.surface = new Surface(surface);
        }
        if (null != mMediaPlayer) {
            mMediaPlayer.setSurface(this.surface);
            // Covers preparation that finished before the surface arrived, when onPrepared could
            // not start.
            if (targetState == VideoState.STARTED
                    && currentState == VideoState.PREPARED) {
                start();
            }
        } else if (targetState == VideoState.STARTED) {
            // The player was released with the surface: start sets it up again from resumedPos.
            start();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        VideoSDK.log(TAG, "onSurfaceTextureDestroyed->");
        // Returning true below lets TextureView release the SurfaceTexture itself once this
        // Surface and the player are gone.
        if (null != this.surface) {
            this.surface.release();
            this.surface = null;
        }
        stop();
        // Set after stop, which clears it, so the returning surface starts playback again.
        targetState = VideoState.STARTED;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        VideoSDK.log(TAG, "onSurfaceTextureSizeChanged-> w&h:" + width + "," + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // A side of 0 keeps onMeasure on its default path, so no relayout is requested.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();

        if (videoWidth != 0 && videoHeight != 0) {
            requestLayout();
        }
    }

    @Override
    public void pause() {
        // PLAYBACK_COMPLETED is kept, so a pause after the end is not reported as PAUSED; with no
        // player, the state drops to IDLE. The progress timer keeps running but reports nothing
        // while the player is not playing.
        if (null != mMediaPlayer) {
            if (canPause()) {
                mMediaPlayer.pause();
                if (currentState != VideoState.PLAYBACK_COMPLETED) {
                    setVideoState(VideoState.PAUSED);
                }
            }
        } else {
            setVideoState(VideoState.IDLE);
        }
    }

    @Override
    public void seekTo(int pos) {
        // Once ready, only positions strictly between 0 and the duration reach the player, and 0
        // or out-of-range values are ignored; before that, the position waits in resumedPos for
        // start.
        if (mMediaPlayer != null && isReadyState()) {
            if (pos < getDuration() && pos > 0) {
                currentPos = getCurrentPosition();
                resumedPos = pos;
                mMediaPlayer.seekTo(pos);
            }
        } else {
            resumedPos = pos;
        }
    }

    @Override
    public void setControlsAnchorView(View view) {
        this.anchorView = view;
        // Every touch on the anchor is consumed, and each ACTION_UP toggles the controller unless
        // hide was called; view must not be null.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!hide && mMediaController != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (mMediaController.isShowing()) {
                        mMediaController.hide();
                    } else {
                        mMediaController.show();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        // Only turning full screen on installs a listener; the controller itself is built in
        // onPrepared, so this must come before preparation completes.
        if (this.fullScreen) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (!hide && mMediaController != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (mMediaController.isShowing()) {
                            mMediaController.hide();
                        } else {
                            mMediaController.show();
                        }
                    }
                    return true;
                }
            });
        }
    }

    public void setPositionCallback(PositionCallback positionCallback) {
        this.positionCallback = positionCallback;
    }

    @Override
    public void setRequestedVolume(float volume) {
        this.volume = volume;
        // Before preparation is over, the value is only stored and onPrepared applies it.
        if (null != mMediaPlayer
                && currentState != VideoState.PREPARING
                && currentState != VideoState.IDLE) {
            mMediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    @Override
    public void setVideoMPD(String mpd) {

    }

    @Override
    public void setVideoStateChangeListener(VideoStateListener listener) {
        this.videoStateListener = listener;
    }

    @Override
    public void setup(final Uri uri) {
        mUri = uri;
        MediaPlayer mp;
        // A reused player is reset to idle and detached from the surface before it takes the new
        // source.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.setSurface(null);
            mp = mMediaPlayer;
        } else {
            mp = new MediaPlayer();
        }
        try {
            // A null scheme throws here and ends in the catch below with ERROR. For asset URIs,
            // the path after the leading slash names a file in the app assets, read through a
            // descriptor that is closed once setDataSource has it.
            if (uri.getScheme().equals("asset")) {
                AssetFileDescriptor afd = null;
                try {
                    afd = getContext().getAssets()
                            .openFd(uri.getPath().substring(1));
                    mp.setDataSource(
                            afd.getFileDescriptor(),
                            afd.getStartOffset(),
                            afd.getLength());
                } catch (IOException | SecurityException e) {
                    VideoSDK.log(TAG, "Failed to open assets " + e);
                    setVideoState(VideoState.ERROR);
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            VideoSDK.log(TAG, "Unable to close" + e);
                        }
                    }
                }
            } else {
                mp.setDataSource(getContext(), uri);
                // Only non-asset sources get the retriever that getFrameBitmap reads.
                if (null == mediaMetadataRetriever) {
                    mediaMetadataRetriever = new MediaMetadataRetriever();
                }
                mediaMetadataRetriever.setDataSource(getContext(), uri);
            }
            mp.setLooping(false);
            mp.setOnBufferingUpdateListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setOnInfoListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnVideoSizeChangedListener(this);
            mp.setOnSeekCompleteListener(this);

            // Preparation ends later in onPrepared or onError, and the surface may be attached
            // before then.
            mp.prepareAsync();
            if (null != surface) {
                mp.setSurface(surface);
            }
            mMediaPlayer = mp;
            setVideoState(VideoState.PREPARING);
        } catch (Exception e) {
            setVideoState(VideoState.ERROR);
            mp.release();
            // A reused player is released too, so the next start sets up a new one.
            mMediaPlayer = null;
            VLogHelper.e(TAG, "Cannot prepare media player with SurfaceTexture: ", e);
        }
        // Surface callbacks reach this view only from this point on.
        setSurfaceTextureListener(this);
    }

    /**
     * With no player this only calls setup, and while the player prepares it only records the
     * request. Playback then begins in onPrepared because targetState is STARTED.
     */
    @Override
    public void start() {
        targetState = VideoState.STARTED;
        if (mMediaPlayer == null) {
            setup(mUri);
        } else if (currentState != VideoState.PREPARING) {
            // Without an available surface, the player stays PREPARED and
            // onSurfaceTextureAvailable starts it later, while the seek and the timer below still
            // run.
            if (isAvailable()) {
                mMediaPlayer.start();
                setVideoState(VideoState.STARTED);
            }
            // The seek follows start, and onSeekComplete then clears resumedPos.
            if (resumedPos > 0) {
                mMediaPlayer.seekTo(resumedPos);
            }
            //Start video progress timer
            startVideoProgressTimer();
        }
    }

    @Override
    public void stop() {
        targetState = VideoState.IDLE;
        if (mMediaPlayer != null) {
            // A position of 0 does not overwrite an earlier saved one. A player in the Error state
            // allows only reset and release.
            boolean failed = currentState == VideoState.ERROR;
            int pos = failed ? 0 : mMediaPlayer.getCurrentPosition();
            if (pos > 0) {
                resumedPos = pos;
            }

            stopVideoProgressTimer();
            if (!failed) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (null != mMediaController) {
                mMediaController.hide();
                mMediaController.setEnabled(false);
            }
        }
        if (null != mediaMetadataRetriever) {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException ignored) {
                // declared since API 29; nothing to do on a failed release
            }
            mediaMetadataRetriever = null;
        }
        // Reported even without a player, with targetState already IDLE.
        setVideoState(VideoState.IDLE);
    }

    @Override
    public void stopComplete() {
        // PLAYBACK_COMPLETED is reported before stop moves to IDLE. The position that stop saved
        // is then dropped, so the next start plays from the beginning.
        setVideoState(VideoState.PLAYBACK_COMPLETED);
        stop();
        resumedPos = 0;
    }

    /**
     * Idempotent. It is also called from the timer thread itself, hence synchronized.
     */
    public synchronized void stopVideoProgressTimer() {
        if (null != videoTimer) {
            videoTimer.cancel();
            videoTimer.purge();
            videoTimer = null;
        }
    }
}
