package com.duapps.ad.video.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.SparseArray;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.server.AdServerStub;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.video.RecordingListener;
import com.duapps.ad.video.base.FullScreenAdController;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoChannelCacheManager;
import com.duapps.ad.video.base.VideoConfigPuller;
import com.duapps.ad.video.channels.admob.AdmobAdUtil;
import com.duapps.ad.video.channels.ironsource.IronSourceAdUtil;
import com.duapps.ad.video.channels.unity.UnityAdUtil;
import com.duapps.ad.video.internal.VideoSDK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * One channel's job end to end through its SDK's stand-in: init, load, poll, play, reports.
 * Its static helpers (statics reset, network, waiting) serve the other end-to-end tests too.
 */
public abstract class ChannelTestBase {
    private final RecordingListener listener = new RecordingListener();
    protected final List<String> events = listener.events;
    protected Application app;
    private AdServerStub server;

    /**
     * Resets the statics the sandbox keeps between test classes: a first init, a fresh manager and
     * fresh channel utilities.
     */
    public static void resetLibraryStatics() {
        ReflectionHelpers.setStaticField(VideoSDK.class, "mInitialized", false);
        ReflectionHelpers.setStaticField(VideoChannelCacheManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AdmobAdUtil.class, "listenerMap", new SparseArray<>());
        ((List<?>) ReflectionHelpers.getStaticField(AdmobAdUtil.class, "listenerList")).clear();
        ReflectionHelpers.setStaticField(AdmobAdUtil.class, "rewardedVideoAd", null);
        ReflectionHelpers.setStaticField(AdmobAdUtil.class, "mCurrentShowingSid", 0);
        ReflectionHelpers.setStaticField(IronSourceAdUtil.class, "inited", false);
        ReflectionHelpers.setStaticField(IronSourceAdUtil.class, "initedOfSDK", false);
        ReflectionHelpers.setStaticField(IronSourceAdUtil.class, "manangerMap", new HashMap<>());
        ReflectionHelpers.setStaticField(UnityAdUtil.class, "inited", false);
        ReflectionHelpers.setStaticField(UnityAdUtil.class, "manangerMap", new HashMap<>());
    }

    /**
     * The device is connected through a network of the given type (ConnectivityManager.TYPE_*).
     */
    public static void setNetwork(Application app, int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /**
     * Runs the main looper (moving its clock on by stepMillis each turn) until the condition holds,
     * for at most 10 s.
     */
    public static void waitFor(BooleanSupplier condition, long stepMillis) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    @Before
    public void setUp() throws Exception {
        resetLibraryStatics();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        server = new AdServerStub().start();
        VideoConfigPuller.setConfigUrl(server.getConfigUrl());
        ToolStatsCore.getInstance(app).clearRecentEvents();
        // the device has been up a while (Unity reports a fill at most every 4 s of uptime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A sid whose priority lists only the channel and whose ids are in the init JSON loads an ad,
     * plays it, and reports start, fill (code 200) and end (finished).
     *
     * @return the sid's reports
     */
    protected List<String> loadPlayAndReport(int sid, String channel, String ids, String report,
                                             String fillReport) {
        DuAdNetwork.init(app, "{\"sids\": {\"" + sid + "\": [\"" + channel + "\"]}}");
        VideoSDK.init(app, "{\"video\": [{\"pid\": " + sid + ", " + ids + "}]}");
        FullScreenAdController controller = new FullScreenAdController(app, sid, listener);
        // the host's activity comes up (IronSource initialises its SDK on an activity's creation)
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        controller.load();
        waitFor("playable");
        VideoAd ad = controller.poll();
        assertEquals(channel, ad.getChannelName());
        ad.playAd(host, sid);
        waitFor("close");
        List<String> played = new ArrayList<>(events);
        played.removeAll(Arrays.asList("playable", "end"));
        assertEquals(Arrays.asList("start", "completed", "close"), played);

        List<String> reports = new ArrayList<>();
        for (ToolStatsCore.Event event : ToolStatsCore.getInstance(app).getRecentEvents()) {
            if (event.value.contains("\"sid\":" + sid)) {
                reports.add(event.value);
            }
        }
        assertReport(reports, "{\"key\":\"" + report + "_start_play\",\"sid\":" + sid + "}");
        assertReport(reports, "{\"key\":\"" + fillReport + "\",\"sid\":" + sid + ",\"code\":200");
        assertReport(reports, "{\"key\":\"" + report + "_video_end\",\"sid\":" + sid + ",\"finished\":true");
        return reports;
    }

    private static void assertReport(List<String> reports, String start) {
        for (String report : reports) {
            if (report.startsWith(start)) {
                return;
            }
        }
        fail("no report " + start + " in " + reports);
    }

    /**
     * Runs the main looper, its clock 200 ms on each turn, until the event came (at most 10 s).
     */
    private void waitFor(String event) {
        waitFor(() -> events.contains(event), 200);
    }
}
