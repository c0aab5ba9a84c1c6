/*
 * Looks up a download-channel ad by key, checks that its video file is cached, builds the layout
 * in code and plays the file in a DuVideoView. The view's state changes and timer ticks drive the
 * progress bar, the quarter reports and the end panel. The started, completed, atEnd and quarters
 * flags keep each event to its due count and decide which controls act. When the lookup or the
 * cache check fails, adData stays null, the screen finishes at once, and every later lifecycle
 * method skips its work.
 */
package com.duapps.ad.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.video.base.VideoAdDataPool;
import com.duapps.ad.video.entity.VideoAdData;
import com.duapps.ad.video.utils.DownloadHelper;
import com.duapps.ad.video.utils.SimpleEventBus;
import com.duapps.ad.video.utils.VideoSDKUtils;
import com.duapps.ad.video.views.DuVideoView;
import com.duapps.ad.video.views.NumRoundProgressBar;
import com.duapps.ad.video.views.PositionCallback;
import com.duapps.ad.video.views.VideoState;
import com.duapps.ad.video.views.VideoStateListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Plays a download-channel ad's cached video full screen, with the ad's icon, title and
 * call-to-action. Extras: "adData" (the ad's key in VideoAdDataPool), "FORCE_WATCHING" (no skip
 * before the end), "MUTE_DEFAULT", "predefinedOrientation". Ad events go to
 * SimpleEventBus.INDEX_VIDEO_EVENT + sid (RAC shown, RVS started, RVE ended, RVC clicked, RAD
 * closed), play reports to INDEX_VIDEO_REPORT + sid (RVS, PKP per quarter, RVE, RVCC skipped, RVR
 * replayed).
 */
public class VideoFullScreenActivity extends Activity
        implements VideoStateListener, PositionCallback, View.OnClickListener {

    /**
     * Null when onCreate finished early; the lifecycle methods test it because the views were
     * never built in that case.
     */
    private VideoAdData adData;
    private boolean forceWatching;
    private boolean mute;
    private DuVideoView videoView;
    private NumRoundProgressBar progressBar;
    private Button ctaButton;
    private Button replayButton;
    private Button closeButton;
    private View endPanel;
    /**
     * Kept across replays, so the RVS event is posted once per screen; completed does the same for
     * the RVE event.
     */
    private boolean started;
    private boolean completed;
    /**
     * Set while the end panel shows; it stops tick updates, pausing and the skip action.
     */
    private boolean atEnd;
    /**
     * Quarters of the current play already reported (0..3).
     */
    private int quarters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adData = VideoAdDataPool.getInstance().get(getIntent().getStringExtra("adData"));
        File file = adData == null ? null : DownloadHelper.getInstance().getCachedFile(adData.getVideoResCacheKey());
        // A missing ad or an uncached file finishes before any view exists, and adData is cleared
        // so onDestroy posts no RAD.
        if (file == null) {
            adData = null;
            finish();
            return;
        }
        // -1 (extra absent) keeps the default orientation.
        int orientation = getIntent().getIntExtra("predefinedOrientation", -1);
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }
        // When the extras are absent, the screen is forced-watch and muted.
        forceWatching = getIntent().getBooleanExtra("FORCE_WATCHING", true);
        mute = getIntent().getBooleanExtra("MUTE_DEFAULT", true);
        // Must come before the videoView calls, because buildLayout creates videoView.
        setContentView(buildLayout());

        videoView.setVideoStateChangeListener(this);
        videoView.setPositionCallback(this);
        // Volume 0 when muted, 1 otherwise.
        videoView.setRequestedVolume(mute ? 0f : 1f);
        videoView.setup(Uri.fromFile(file));
        videoView.start();
        postEvent("RAC");
    }

    private View buildLayout() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        int dp8 = VideoSDKUtils.dip2px(this, 8);

        videoView = new DuVideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        progressBar = new NumRoundProgressBar(this);
        // The bar acts as a skip control only when watching is not forced.
        progressBar.setSkip(!forceWatching);
        progressBar.setOnClickListener(this);
        // With dp8 as 8 dp, the bar is 72 x 32 dp at the top end, with margins of 8, 16, 16 and 8
        // dp.
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(dp8 * 9, dp8 * 4, Gravity.TOP | Gravity.END);
        barParams.setMargins(dp8, dp8 * 2, dp8 * 2, dp8);
        root.addView(progressBar, barParams);

        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(0x99000000);
        bottomBar.setPadding(dp8, dp8, dp8, dp8);
        ImageView icon = new ImageView(this);
        bottomBar.addView(icon, new LinearLayout.LayoutParams(dp8 * 6, dp8 * 6));
        TextView title = new TextView(this);
        title.setText(adData.title);
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        title.setPadding(dp8, 0, dp8, 0);
        bottomBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ctaButton = addButton(bottomBar, adData.callToAction);
        root.addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Loads the icon asynchronously; the shared ImageLoader must already be initialised, as
        // ImageLoaderHelper.initImageLoader does.
        ImageLoader.getInstance().displayImage(adData.iconUrl, icon);

        LinearLayout panel = new LinearLayout(this);
        replayButton = addButton(panel, "Replay");
        closeButton = addButton(panel, "Close");
        // Hidden until showEnd.
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        endPanel = panel;
        return root;
    }

    /**
     * Every button shares this activity as its click listener, and onClick tells them apart by
     * identity.
     */
    private Button addButton(LinearLayout parent, CharSequence text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        parent.addView(button);
        return button;
    }

    @Override
    public void onClick(View view) {
        // Posted on every click, before or after the end.
        if (view == ctaButton) {
            postEvent("RVC");
        } else if (view == progressBar) {
            // skip to the end panel
            if (!forceWatching && !atEnd) {
                // Reported before stopping, so the position and ratio mark where the user skipped.
                report("RVCC", videoView.getCurrentPosition(), videoView.getDuration());
                videoView.stop();
                showEnd();
            }
        } else if (view == replayButton) {
            // Resetting atEnd and quarters makes ticks and PKP reports run again. started and
            // completed stay set, so no second RVS or RVE event is posted, although the RVE report
            // repeats.
            atEnd = false;
            quarters = 0;
            endPanel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            report("RVR", 0, videoView.getDuration());
            videoView.seekTo(0);
            videoView.start();
        } else if (view == closeButton) {
            finish();
        }
    }

    @Override
    public void onStateChange(VideoState newState, VideoState targetState) {
        // Later STARTED states, after a resume or replay, post nothing.
        if (newState == VideoState.STARTED && !started) {
            started = true;
            postEvent("RVS");
            report("RVS", 0, videoView.getDuration());
        } else if (newState == VideoState.PLAYBACK_COMPLETED) {
            int duration = videoView.getDuration();
            // Reports the quarters the ticks missed; e.g. with quarters at 1, the second and third
            // quarter are reported now.
            reportQuarters(duration, duration);
            report("RVE", duration, duration);
            if (!completed) {
                completed = true;
                postEvent("RVE");
            }
            showEnd();
        } else if (newState == VideoState.ERROR) {
            // An error shows the end panel with no report or event.
            showEnd();
        }
    }

    @Override
    public void onSeekComplete(int fromPos, int toPos) {
    }

    /**
     * Called on the view's timer thread.
     */
    @Override
    public void onPosition(final int position, int buffered, final int duration) {
        // Ticks come from the view's timer thread, so the UI work and the changes to quarters run
        // on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips ticks with zero duration, which would divide by zero, and ticks after the
                // end.
                if (duration > 0 && !atEnd) {
                    // E.g. position 1500 of 2000 gives 75 percent, and (500 + 999) / 1000 = 1
                    // second left; the remaining time is rounded up to whole seconds.
                    progressBar.setProgress(position * 100 / duration, (duration - position + 999) / 1000);
                    reportQuarters(position, duration);
                }
            }
        });
    }

    /**
     * Reports each quarter the position has passed once per play, with the quarter's own ratio.
     */
    private void reportQuarters(int position, int duration) {
        // Long math keeps position * 4 from overflowing. E.g. with duration 2000, position 1100
        // and quarters 0: 4400 >= 2000 reports 500, 4400 >= 4000 reports 1000, and 4400 < 6000
        // stops.
        while (quarters < 3 && position * 4L >= (quarters + 1) * (long) duration) {
            quarters++;
            report("PKP", duration * quarters / 4, duration);
        }
    }

    private void showEnd() {
        // Set before the views change, so ticks already queued are ignored.
        atEnd = true;
        progressBar.setVisibility(View.INVISIBLE);
        endPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // At the end the video is already stopped or complete, so nothing is paused.
        if (adData != null && !atEnd) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused, or stopped when the window's surface went away: play on from where it was
        if (adData != null && !atEnd
                && (videoView.getState() == VideoState.PAUSED || videoView.getState() == VideoState.IDLE)) {
            videoView.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while watching is forced and the end has not been reached.
        if (!forceWatching || atEnd) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adData != null) {
            // Cleared before stop, so no tick reaches this activity after destroy.
            videoView.setPositionCallback(null);
            videoView.stop();
            // RAD is posted only when an ad was actually shown.
            postEvent("RAD");
        }
    }

    private void postEvent(String key) {
        // Each sid has its own bus index, INDEX_VIDEO_EVENT + sid; this needs a non-null adData.
        SimpleEventBus.instance.notifyEnqueue(SimpleEventBus.INDEX_VIDEO_EVENT + adData.sid, key, adData);
    }

    private void report(String key, int position, int duration) {
        // Any orientation other than landscape, including undefined, counts as portrait.
        boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        // A zero duration gives ratio 0 instead of dividing by zero.
        float ratio = duration > 0 ? (float) position / duration : 0f;
        SimpleEventBus.instance.notifyEnqueue(SimpleEventBus.INDEX_VIDEO_REPORT + adData.sid, key,
                new SimpleEventBus.EventData(mute, portrait, position, duration, ratio, adData));
    }
}
