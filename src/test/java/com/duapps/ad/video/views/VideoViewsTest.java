/*
 * Tests DuVideoView against Robolectric's ShadowMediaPlayer and draws NumRoundProgressBar into
 * bitmaps. Each video test registers a 2000 ms clip, drives the view through setup, start, seek,
 * pause and stop, and supplies a SurfaceTexture only when a test wants playback to begin. Time
 * moves only when the paused main looper is idled, so the asserts check what the view does before
 * and after each idle. The player is read from the view by reflection, so after a release the
 * helper gives null.
 */
package com.duapps.ad.video.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoViewsTest {

    private Application app;
    private final Uri clip = Uri.parse("file:///sdcard/clip.mp4");
    private final List<String> states = new ArrayList<>();
    private final List<String> seeks = new ArrayList<>();
    private DuVideoView view;
    private SurfaceTexture texture;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes the duration and the preparation delay. With a delay of 0, preparation
        // completes on the next idle of the looper, even idle(0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), new ShadowMediaPlayer.MediaInfo(2000, 0));
        view = new DuVideoView(app);
    }

    @After
    public void tearDown() {
        if (texture != null) {
            view.onSurfaceTextureDestroyed(texture);
            texture.release();
        }
        view.stop();
    }

    /**
     * idleFor moves the main looper's clock forward and runs the tasks that fall due. The shadow
     * player's position moves with that clock, so idle(300) adds 300 ms of playback.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer player() {
        // Reads the view's private field. The asserts expect it to be null once stop, an error or
        // a lost surface has released the player.
        MediaPlayer mp = ReflectionHelpers.getField(view, "mMediaPlayer");
        return mp == null ? null : shadowOf(mp);
    }

    /** The window's surface arrives. */
    private void surface() {
        texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.onSurfaceTextureAvailable(texture, 640, 360);
    }

    @Test
    public void playsThroughItsStatesWithSeekVolumeAndPositions() throws Exception {
        view.setVideoStateChangeListener(new VideoStateListener() {
            public void onStateChange(VideoState newState, VideoState targetState) {
                states.add(newState + "/" + targetState);
            }

            public void onSeekComplete(int fromPos, int toPos) {
                seeks.add(fromPos + ">" + toPos);
            }
        });
        final List<int[]> positions = new CopyOnWriteArrayList<>();
        view.setPositionCallback((position, buffered, duration) -> positions.add(new int[]{position, duration}));

        view.setup(clip);
        // asked for while preparing: kept for later
        view.setRequestedVolume(0.25f);
        view.seekTo(800);
        view.start();
        // Preparation has not finished yet, so the requested volume must not be on the player; it
        // only appears after idle(0) runs the prepared callback.
        assertTrue(player().getLeftVolume() != 0.25f);
        idle(0);
        assertEquals(0.25f, player().getLeftVolume(), 0f);
        // The player is prepared but not started, because the view has no surface yet.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player().getState());

        surface();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // The seek to 800 held during preparing is applied on start, which is reported as the seek
        // from 0 to 800.
        assertEquals(800, view.getCurrentPosition());
        assertEquals(Arrays.asList("0>800"), seeks);
        // This waits in real time, at most 100 rounds of 10 ms, instead of idling the looper, so
        // the position callback is awaited off the main looper. The list is copy-on-write because
        // it is written there and read here.
        for (int i = 0; i < 100 && positions.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(positions.get(0)[0] >= 800 && positions.get(0)[1] == 2000);

        view.pause();
        view.seekTo(1500);
        idle(0);
        assertEquals(Arrays.asList("0>800", "800>1500"), seeks);
        view.start();
        assertEquals(1500, view.getCurrentPosition());
        // 1500 + 600 = 2100 runs past the 2000 ms clip, which gives the PLAYBACK_COMPLETED entry
        // below.
        idle(600);

        view.stop();
        assertNull(player());
        // Each entry is newState/targetState in the order the listener heard them, ending with
        // stop's return to IDLE.
        assertEquals(Arrays.asList("PREPARING/IDLE", "PREPARED/STARTED", "STARTED/STARTED", "PAUSED/STARTED",
                "STARTED/STARTED", "PLAYBACK_COMPLETED/STARTED", "IDLE/IDLE"), states);
    }

    @Test
    public void seekOutsideTheClipIsIgnoredAndADoneSeekIsNotRepeated() {
        view.setup(clip);
        view.start();
        idle(0);
        surface();
        idle(0);
        // 2500 is beyond the 2000 ms clip, so no seek happens. The 1200 seek plus 300 ms of play
        // gives 1500.
        view.seekTo(2500);
        view.seekTo(1200);
        idle(300);
        assertEquals(1500, view.getCurrentPosition());
        // resuming goes on from where it paused, not back to the last seek
        view.pause();
        view.start();
        idle(0);
        assertEquals(1500, view.getCurrentPosition());
    }

    @Test
    public void callsOnlyWhatThePlayersStateAllows() {
        Uri gone = Uri.parse("file:///sdcard/gone.mp4");
        // Setting this URI as a data source will throw the IOException, which makes the next setup
        // fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));
        view.setup(clip);
        // With ASSERT, the shadow throws on any call the player's current state does not allow, so
        // the test fails if the view makes such a call.
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // a failed setup leaves no released player behind, so the next one makes a new player
        view.setup(gone);
        assertEquals(VideoState.ERROR, view.getState());
        view.setup(clip);
        // The invalid-state behaviour belongs to a player instance, so the new player needs it set
        // again.
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // asked to start while preparing: it starts once prepared
        surface();
        view.start();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // after an error only reset and release reach the player
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(player());
        assertEquals(VideoState.IDLE, view.getState());
    }

    @Test
    public void playbackGoesOnWhenTheSurfaceReturns() {
        view.setup(clip);
        view.start();
        surface();
        // Playing 700 ms before the surface goes gives a position for the test to check after the
        // surface comes back.
        idle(700);
        view.onSurfaceTextureDestroyed(texture);
        assertNull(player());

        surface();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // The new player resumes at the 700 ms reached before the surface was destroyed.
        assertEquals(700, view.getCurrentPosition());
    }

    private static int countWhite(Bitmap bitmap) {
        int white = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                white += bitmap.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        return white;
    }

    private static Bitmap draw(View bar) {
        // The 90x40 size matches the bar's measure and layout, so every pixel the bar draws lands
        // in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(90, 40, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * NATIVE graphics mode rasterises for real, so getPixel returns the drawn colours instead of
     * blanks.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressBarDrawsTheNumberInItsCircleThenSkip() {
        NumRoundProgressBar bar = new NumRoundProgressBar(app);
        bar.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 90, 40);

        bar.setProgress(25, 7);
        Bitmap number = draw(bar);
        // the circle (radius 20) sits two thirds across: 40..80
        assertEquals(0, Color.alpha(number.getPixel(10, 20)));
        // 48 lies inside the circle, whose background is drawn with alpha 0x99. The transparent
        // pixel at x 10 shows that nothing is drawn left of the circle.
        assertEquals(0x99, Color.alpha(number.getPixel(48, 20)));
        // the ring keeps three quarters: left of the circle, not its upper right
        assertEquals(Color.WHITE, number.getPixel(42, 20));
        assertTrue(number.getPixel(73, 7) != Color.WHITE);
        // More than 100 white pixels comes from the ring and the digits together.
        assertTrue(countWhite(number) > 100);
        bar.setProgress(25, 8);
        // Changing only the second argument from 7 to 8 must change the drawing.
        assertTrue(!draw(bar).sameAs(number));

        bar.setSkip(true);
        Bitmap skip = draw(bar);
        // a pill across the whole bar, round at both ends, with the text in it
        assertEquals(0x99, Color.alpha(skip.getPixel(5, 20)));
        assertEquals(0x99, Color.alpha(skip.getPixel(85, 20)));
        // A corner pixel stays transparent, which shows that the pill's ends are rounded and not
        // square.
        assertEquals(0, Color.alpha(skip.getPixel(1, 3)));
        assertTrue(countWhite(skip) > 30);
    }
}
