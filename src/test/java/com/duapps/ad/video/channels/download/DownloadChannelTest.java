/*
 * Exercises the download channel against AdServerStub. setUp resets library statics, starts on a
 * mobile network, serves configs for three sids and waits until 6103's config is stored, so each
 * test starts with configs in place. Ads are put into DuNativeAdsManager's stock and loaded
 * through FullScreenAdController. Progress is followed through VideoAdDataPool statuses,
 * RecordingListener events, per-sid report keys on SimpleEventBus and ToolStatsCore's recent
 * events. tearDown empties the stock and drops report subscribers, which are process-wide, so they
 * do not reach later tests.
 */
package com.duapps.ad.video.channels.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.DuNativeAdsManager;
import com.duapps.ad.server.AdServerStub;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.video.RecordingListener;
import com.duapps.ad.video.channels.ChannelTestBase;
import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.ad.video.base.FullScreenAdController;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoAdDataPool;
import com.duapps.ad.video.base.VideoChannelCacheManager;
import com.duapps.ad.video.base.VideoConfigPuller;
import com.duapps.ad.video.entity.VideoAdData;
import com.duapps.ad.video.entity.VideoAdData.VideoAdResStatus;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.DownloadHelper;
import com.duapps.ad.video.utils.SimpleEventBus;
import com.duapps.ad.video.views.DuVideoView;
import com.duapps.ad.video.views.NumRoundProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The download channel end to end: native video ads from the ad network's stand-in, their files
 * downloaded from the stand-in server, played in VideoFullScreenActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadChannelTest {

    /**
     * 6101 forces watching on any network, 6102 allows any network, 6103 is wifi-only.
     */
    private static final int SID_PLAY = 6101;
    private static final int SID_RETRY = 6102;
    private static final int SID_WIFI = 6103;
    /**
     * No config and no priority list; used only with ad data placed straight into the pool.
     */
    private static final int SID_SKIP = 6104;

    private final RecordingListener listener = new RecordingListener();
    private final List<String> events = listener.events;
    private Application app;
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        // a fresh init (cache folder, network receiver) and manager for this test's application
        ChannelTestBase.resetLibraryStatics();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Starting on mobile makes the wifi-only sid 6103 wait.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        server = new AdServerStub().start();
        server.setConfigs("{\"6101\": {\"download\": {\"force\": 1, \"connectEvi\": \"all\"}},"
                + "\"6102\": {\"download\": {\"connectEvi\": \"all\"}},"
                + "\"6103\": {\"download\": {\"connectEvi\": \"wifi\"}}}");
        VideoConfigPuller.setConfigUrl(server.getConfigUrl());
        DuAdNetwork.init(app, "{\"sids\": {\"6101\": [\"download\"], \"6102\": [\"download\"], \"6103\": [\"download\"]}}");
        VideoSDK.init(app, "{\"video\": [{\"pid\": 6101}, {\"pid\": 6102}, {\"pid\": 6103}]}");
        // A non-empty 6103 config shows the pull started by init has stored its result.
        waitFor(() -> !VideoSDK.getVideoConfig(app, SID_WIFI).isEmpty());
    }

    @After
    public void tearDown() {
        DuNativeAdsManager.clearStock();
        SimpleEventBus.instance.unregisterAll(SimpleEventBus.INDEX_VIDEO_REPORT + SID_PLAY);
        SimpleEventBus.instance.unregisterAll(SimpleEventBus.INDEX_VIDEO_REPORT + SID_SKIP);
        server.stop();
    }

    @Test
    public void loadsDownloadsAndPlaysTwoAds() throws Exception {
        // Videos of 60000 and 80000 bytes served by the stub; addIcon and addVideo return their
        // URLs.
        DuNativeAdsManager.stock(SID_PLAY, Arrays.asList(
                new NativeAd(1, "First", "", server.addIcon("i1.png", 32), server.addVideo("v1.mp4", 60000), "Install", "log1"),
                new NativeAd(2, "Second", "", server.addIcon("i2.png", 32), server.addVideo("v2.mp4", 80000), "Open", "log2")));
        List<String> reports = new CopyOnWriteArrayList<>();
        SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_REPORT + SID_PLAY, (index, key, data) -> reports.add(key));
        ToolStatsCore.getInstance(app).clearRecentEvents();
        FullScreenAdController controller = new FullScreenAdController(app, SID_PLAY, listener);

        controller.load();
        // Pool keys are sid_id, so ads 1 and 2 must both be READY and the listener must have heard
        // playable.
        waitFor(() -> status(SID_PLAY, 1) == VideoAdResStatus.READY && status(SID_PLAY, 2) == VideoAdResStatus.READY
                && events.contains("playable"));
        VideoAdData first = VideoAdDataPool.getInstance().get(SID_PLAY + "_1");
        // The cached file holds the full 60000 bytes that addVideo served.
        assertEquals(60000, DownloadHelper.getInstance().getCachedFile(first.getVideoResCacheKey()).length());

        VideoAd ad = controller.poll();
        assertEquals("download", ad.getChannelName());
        // Every source reports 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Playing with the application as context starts VideoFullScreenActivity; the test builds
        // it from the recorded intent.
        ad.playAd(app, SID_PLAY);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoFullScreenActivity> screen = Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        waitFor(() -> events.contains("start"));

        // the window's surface arrives: playback starts, then runs to its end
        DuVideoView video = find(screen.get().getWindow().getDecorView(), DuVideoView.class, null);
        // Runs pending main-looper work before the surface is supplied.
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        // The availability callback is called directly, since no real surface appears.
        video.onSurfaceTextureAvailable(texture, 640, 360);
        // 2100 ms covers the 2000 ms video, so it plays to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> events.contains("completed") && reports.size() >= 5);
        // RVS at start, one PKP per quarter mark, RVE at the end; showStatuses later checks 1,
        // 100, 101, 102, 2 for the same run.
        assertEquals(Arrays.asList("RVS", "PKP", "PKP", "PKP", "RVE"), reports);
        // the screen offers replay and close once the video has ended
        assertEquals(View.VISIBLE, ((View) find(screen.get().getWindow().getDecorView(), Button.class, "Replay").getParent()).getVisibility());

        // The call-to-action button carries the ad's text, Install.
        find(screen.get().getWindow().getDecorView(), Button.class, "Install").performClick();
        waitFor(() -> events.contains("click"));
        find(screen.get().getWindow().getDecorView(), Button.class, "Close").performClick();
        assertTrue(screen.get().isFinishing());
        // Runs the rest of the lifecycle so the close event is sent.
        screen.pause().stop().destroy();
        waitFor(() -> events.contains("close"));
        // the second ad is still cached and offered again
        waitFor(() -> events.lastIndexOf("playable") > events.indexOf("close"));
        assertEquals(Arrays.asList("start", "completed", "click", "close", "playable"), events.subList(events.indexOf("start"), events.size()));

        // the play reports reached the ad network's statistics: started, three quarters, finished
        waitFor(() -> showStatuses().size() >= 5);
        // Statuses parsed from each event key; the event value holds the sid.
        assertEquals(Arrays.asList(1, 100, 101, 102, 2), showStatuses());
    }

    @Test
    public void failedDownloadIsRetriedOnceThenMarkedError() {
        // A creative the stub lacks, so every request gets 404.
        String missing = server.getBaseUrl() + AdServerStub.CREATIVE_PATH + "missing.mp4";
        DuNativeAdsManager.stock(SID_RETRY, Arrays.asList(new NativeAd(7, "Gone", "", null, missing, "Go", "log7")));

        new FullScreenAdController(app, SID_RETRY, listener).load();
        waitFor(() -> status(SID_RETRY, 7) == VideoAdResStatus.ERROR);

        int attempts = 0;
        for (String request : server.getRequestLog()) {
            attempts += request.equals("404 " + AdServerStub.CREATIVE_PATH + "missing.mp4") ? 1 : 0;
        }
        // A first try plus one retry before the status becomes ERROR.
        assertEquals(2, attempts);
        assertFalse(events.contains("playable"));
    }

    @Test
    public void wifiOnlyDownloadWaitsForWifi() throws Exception {
        String url = server.addVideo("w.mp4", 60000);
        DuNativeAdsManager.stock(SID_WIFI, Arrays.asList(new NativeAd(9, "Wifi", "", null, url, "Go", "log9")));

        new FullScreenAdController(app, SID_WIFI, listener).load();
        // The channel is found in the manager's map under the key download:sid.
        Object channel = ((java.util.Map<?, ?>) ReflectionHelpers.getField(
                VideoChannelCacheManager.getInstance(), "mChannelMap")).get("download:" + SID_WIFI);
        // While waiting for wifi the status stays NOT_DOWNLOAD and no request for w.mp4 reaches
        // the stub.
        waitFor(() -> (Boolean) ReflectionHelpers.getField(channel, "isWaitingForWifi"));
        assertEquals(VideoAdResStatus.NOT_DOWNLOAD, status(SID_WIFI, 9));
        assertFalse(server.getRequestLog().toString().contains("w.mp4"));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Setting the shadow network sends no broadcast, so the connectivity change is broadcast
        // here for the library's receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> events.contains("playable"));
        assertEquals(VideoAdResStatus.READY, status(SID_WIFI, 9));
    }

    @Test
    public void viewerMaySkipOnlyWhenWatchingIsNotForced() throws Exception {
        int sid = SID_SKIP;
        // Load is bypassed: the URL is never fetched, 60000 bytes go straight into the cache under
        // skip-test, and the data goes into the pool.
        VideoAdData data = new VideoAdData(new NativeAd(3, "Skip", "", null, "http://127.0.0.1/s.mp4", "Go", "log3"), sid);
        data.setVideoResCacheKey("skip-test");
        Files.write(DownloadHelper.getInstance().getCachedFile("skip-test").toPath(), new byte[60000]);
        VideoAdDataPool.getInstance().put(data.getAdKey(), data);
        List<String> reports = new CopyOnWriteArrayList<>();
        SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_REPORT + sid, (index, key, d) -> reports.add(key));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The same ad, shown forced first, then unforced.
        for (boolean forced : new boolean[]{true, false}) {
            Intent intent = new Intent(app, VideoFullScreenActivity.class).putExtra("adData", data.getAdKey())
                    .putExtra("FORCE_WATCHING", forced);
            VideoFullScreenActivity screen = Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup().get();
            // Tapping the skip badge, then back, tries both ways of ending early.
            find(screen.getWindow().getDecorView(), NumRoundProgressBar.class, null).performClick();
            screen.onBackPressed();
            View endPanel = (View) find(screen.getWindow().getDecorView(), Button.class, "Replay").getParent();
            // forced: neither the skip badge nor back ends the video; otherwise the skip shows the end panel
            assertEquals(forced ? View.GONE : View.VISIBLE, endPanel.getVisibility());
            // Only the unforced screen finishes.
            assertEquals(!forced, screen.isFinishing());
        }
        // Only the unforced run reports RVCC, once.
        waitFor(() -> reports.contains("RVCC"));
        assertEquals(Arrays.asList("RVCC"), reports);
    }

    private void setNetwork(int type) {
        ChannelTestBase.setNetwork(app, type);
    }

    /**
     * Null when the pool has no entry for sid_id.
     */
    private static VideoAdResStatus status(int sid, long id) {
        VideoAdData data = VideoAdDataPool.getInstance().get(sid + "_" + id);
        return data == null ? null : data.getVideoAdStatus();
    }

    private List<Integer> showStatuses() {
        List<Integer> statuses = new ArrayList<>();
        for (ToolStatsCore.Event event : ToolStatsCore.getInstance(app).getRecentEvents()) {
            if (event.key.contains("download_video_show") && String.valueOf(SID_PLAY).equals(event.value)) {
                // The regex keeps only the digits after "status":, so a key containing
                // "status":101 yields 101.
                statuses.add(Integer.valueOf(event.key.replaceAll(".*\"status\":(\\d+).*", "$1")));
            }
        }
        return statuses;
    }

    /**
     * Depth-first search returning the first view of the type, or null; a given text is compared
     * after a cast to Button, so text applies only to Button searches.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper until the condition holds (at most 10 s).
     */
    private static void waitFor(BooleanSupplier condition) {
        // A step of 0 leaves the looper clock unchanged and runs only tasks already due.
        ChannelTestBase.waitFor(condition, 0);
    }
}
