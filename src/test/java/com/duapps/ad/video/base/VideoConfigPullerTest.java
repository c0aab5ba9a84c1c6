/*
 * Checks the video config pull against AdServerStub, counting notifications on the config-update
 * bus index through one subscriber. setUp grants permissions, sets a wifi network, makes the stub
 * serve CONFIGS and points the puller at it before any init. One test lets VideoSDK.init start the
 * puller and idles the main looper until an update arrives. The others keep init from starting it
 * and run one pull task synchronously through pullNow. The mInitialized flag is saved in setUp and
 * restored in tearDown, so the forcing done in initSdk does not leak into other test classes.
 */
package com.duapps.ad.video.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.server.AdServerStub;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.video.channels.ChannelTestBase;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.SimpleEventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The config pull against the ad server's stand-in: 200 stores each sid's config and notifies bus
 * index 9, 304 keeps what is stored, an error status is reported and changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConfigPullerTest {
    /**
     * Two pids, one with a Facebook id and one with an AdMob id; the first test checks that both
     * pids appear in the request.
     */
    private static final String PIDS = "{\"video\": [{\"pid\": 7101, \"fbid\": \"f1\"}, {\"pid\": 7102, \"amid\": \"a2\"}]}";
    /**
     * Served on a 200: 7101 under download forces watching, is immersive, not incentive and
     * wifi-only, while 7102 under admobv flips every flag and allows all networks, so each getter
     * is asserted both ways.
     */
    private static final String CONFIGS = "{\"7101\": {\"download\": {\"force\": 1, \"immersive\": 1, \"incent\": 0, \"connectEvi\": \"wifi\"}},"
            + " \"7102\": {\"admobv\": {\"force\": 0, \"immersive\": 0, \"incent\": 1, \"connectEvi\": \"all\"}}}";

    /**
     * Number of config-update events seen; tests compare it with 0 or 1 to tell whether a pull
     * stored anything.
     */
    private final AtomicInteger updates = new AtomicInteger();
    private final SimpleEventBus.Subscriber subscriber = new SimpleEventBus.Subscriber() {
        @Override
        public boolean onEvent(int index, String msgKey, Object data) {
            updates.incrementAndGet();
            return true;
        }
    };
    private Application app;
    private AdServerStub server;
    /**
     * Value of VideoSDK.mInitialized before the test, put back in tearDown.
     */
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        // Read before initSdk overwrites the flag.
        initialized = ReflectionHelpers.getStaticField(VideoSDK.class, "mInitialized");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ChannelTestBase.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        server = new AdServerStub().start();
        server.setConfigs(CONFIGS);
        // Must point at the stub before any init can start a pull.
        VideoConfigPuller.setConfigUrl(server.getConfigUrl());
        DuAdNetwork.init(app, "{}");
        // Cleared so the error test reads only this test's vc_end report.
        ToolStatsCore.getInstance(app).clearRecentEvents();
        SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_CONFIG_UPDATE, subscriber);
    }

    @After
    public void tearDown() {
        SimpleEventBus.instance.unregister(SimpleEventBus.INDEX_VIDEO_CONFIG_UPDATE, subscriber);
        VideoConfigPuller.setEnvironment("prod");
        ReflectionHelpers.setStaticField(VideoSDK.class, "mInitialized", initialized);
        server.stop();
    }

    /**
     * Initialises the library; the puller it starts once per process runs only when asked.
     */
    private void initSdk(boolean startPuller) {
        // True makes init act as if already done, so it does not start the puller; initSdk(false)
        // stores true, initSdk(true) stores false.
        ReflectionHelpers.setStaticField(VideoSDK.class, "mInitialized", !startPuller);
        VideoSDK.init(app, PIDS);
    }

    /**
     * One pull on this thread, as the puller's handler runs it.
     */
    private void pullNow() {
        // Only the task is used: run() executes on the test thread, so the pull and its bus event
        // are done before pullNow returns.
        VideoConfigPuller puller = new VideoConfigPuller(app, Looper.getMainLooper());
        puller.new PullVideoConfigTask(app).run();
    }

    @Test
    public void initPullsAndStoresEachSidsConfig() throws Exception {
        initSdk(true);
        // Up to 500 rounds of idling plus 10 ms sleeps, ending as soon as the first update
        // arrives.
        for (int i = 0; i < 500 && updates.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One notification for both sids, so a pull notifies once, not once per sid.
        assertEquals(1, updates.get());
        // Each log entry starts with the response status, then path and query.
        String request = server.getRequestLog().get(0);
        assertTrue(request, request.startsWith("200 " + AdServerStub.CONFIG_PATH + "?"));
        assertTrue(request, request.contains("7101") && request.contains("7102") && request.contains("res="));

        VideoConfig first = VideoConfig.fromLocalStroage(app, 7101);
        assertFalse(first.isEmpty());
        assertTrue(first.isForceWatching("download"));
        assertTrue(first.isImmersive("download"));
        assertFalse(first.isIncentive("download"));
        assertTrue(first.isOnlyWifi("download"));
        VideoConfig second = VideoConfig.fromLocalStroage(app, 7102);
        assertFalse(second.isForceWatching("admobv"));
        assertFalse(second.isImmersive("admobv"));
        assertTrue(second.isIncentive("admobv"));
        assertFalse(second.isOnlyWifi("admobv"));
        // The stored server time equals the stub's Last-Modified value.
        assertEquals(server.getLastModified(), VideoSDK.getVideoConfigServerTime(app));
    }

    @Test
    public void notModifiedKeepsStoredConfigAndServerTime() {
        initSdk(false);
        // First pull gets a 200, stores configs and notifies once.
        pullNow();
        String stored = VideoSDK.getVideoConfig(app, 7101);
        assertEquals(1, updates.get());

        // This pull sends the stored time, so the stub answers 304.
        pullNow();
        List<String> log = server.getRequestLog();
        assertTrue(log.toString(), log.get(log.size() - 1).startsWith("304 "));
        // Still one: a 304 sends no update.
        assertEquals(1, updates.get());
        assertEquals(stored, VideoSDK.getVideoConfig(app, 7101));
        // the next pull still asks with the server's time, so it gets 304 again
        assertEquals(server.getLastModified(), VideoSDK.getVideoConfigServerTime(app));
    }

    @Test
    public void errorStatusLeavesConfigAndReportsCode() throws Exception {
        initSdk(false);
        // Pre-stored config that the failed pull must leave unchanged.
        VideoSDK.setVideoConfig(app, 7101, "{\"sid\": 7101, \"config\": \"{}\"}");
        server.setErrorStatus(503);
        pullNow();

        assertEquals(0, updates.get());
        assertEquals("{\"sid\": 7101, \"config\": \"{}\"}", VideoSDK.getVideoConfig(app, 7101));
        // A sid with nothing stored reads as the empty string.
        assertEquals("", VideoSDK.getVideoConfig(app, 7102));
        int reported = 0;
        // The last vc_end report found wins, and its code field must carry the HTTP status.
        for (ToolStatsCore.Event event : ToolStatsCore.getInstance(app).getRecentEvents()) {
            if (event.value.contains("\"vc_end\"")) {
                reported = new JSONObject(event.value).getInt("code");
            }
        }
        assertEquals(503, reported);
    }
}
