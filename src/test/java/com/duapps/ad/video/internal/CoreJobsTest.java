/*
 * Exercises the library's core jobs under Robolectric against a local AdServerStub: parsing the
 * pids JSON at init, a mediated load and play that falls to the admobv default, a sid whose
 * channels all fail, reports gated by log priority, and parsing of channel priority strings. setUp
 * resets library statics and the VideoSDK callback, grants network permissions, fakes a wifi
 * connection, points VideoConfigPuller at the stub and clears recorded stats, so each test starts
 * from the same state. tearDown empties the native ad stock and stops the stub. Listener callbacks
 * land in the events list, which the tests poll with ChannelTestBase.waitFor.
 */
package com.duapps.ad.video.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.duapps.ad.video.channels.ChannelTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.duapps.ad.AdError;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.list.DuNativeAdsManager;
import com.duapps.ad.server.AdServerStub;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.video.RecordingListener;
import com.duapps.ad.video.DuVideoAdSDK;
import com.duapps.ad.video.base.FullScreenAdController;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoConfigPuller;
import com.duapps.ad.video.channels.ChannelTestBase;
import com.duapps.ad.video.channels.admob.AdmobAdUtil;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core jobs: init, mediation load and play (admobv, the default channel), all channels
 * failing, reports gated by the log priority.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * Records controller callbacks as strings such as playable, start, close or error:<code>;
     * events is the same list, read directly by the assertions.
     */
    private final RecordingListener listener = new RecordingListener();
    private final List<String> events = listener.events;
    private Application app;
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        ChannelTestBase.resetLibraryStatics();
        // VideoSDK holds its host callback in a static field; nulling it keeps a callback set in
        // one test, such as the click recorder in loadPollAndPlayAnAdmobAd, from receiving events
        // in a later test.
        ReflectionHelpers.setStaticField(VideoSDK.class, "callback", null);
        app = RuntimeEnvironment.getApplication();
        // Grants internet and network-state permissions on the shadowed application so the code
        // under test may open connections and read connectivity.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ChannelTestBase.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        server = new AdServerStub().start();
        // Config pulls go to the local stub instead of a remote server, so the stub decides what
        // every sid gets.
        VideoConfigPuller.setConfigUrl(server.getConfigUrl());
        // ToolStatsCore is a per-process singleton, so recent events from earlier tests must be
        // cleared before any test counts them.
        ToolStatsCore.getInstance(app).clearRecentEvents();
    }

    @After
    public void tearDown() {
        // The native ad stock is static and would otherwise carry ads over into the next test.
        DuNativeAdsManager.clearStock();
        server.stop();
    }

    @Test
    public void initStoresIdsPerSidAndRefusesEmptyJson() {
        DuAdNetwork.init(app, "{}");
        // Two sids with different channel ids; 302 has no fbid, which is why the Facebook lookup
        // for it below yields null.
        VideoSDK.init(app, "{\"video\": ["
                + "{\"pid\": 301, \"fbid\": \"fb301\", \"amid\": \"am301\", \"ut_gid\": \"game\", \"ut_pid\": \"ut301\"},"
                + "{\"pid\": 302, \"amid\": \"am302\", \"ironsource_appkey\": \"isKey\", \"ironsource_id\": \"is302\","
                + " \"applovin_zone_id\": \"zone302\"}]}");

        assertEquals("fb301", VideoSDK.getFacebookPid(app, 301));
        assertEquals("am301", VideoSDK.getAdmobPid(app, 301));
        assertEquals("ut301", VideoSDK.getUnityPlacementId(app, 301));
        // The Unity game id and IronSource app key are read without a sid, one value for the app
        // rather than one per sid.
        assertEquals("game", VideoSDK.getUTGameId(app));
        assertEquals("am302", VideoSDK.getAdmobPid(app, 302));
        assertEquals("is302", VideoSDK.getIronSourcePid(app, 302));
        assertEquals("isKey", VideoSDK.getIronSourceAppKey(app));
        assertEquals("zone302", VideoSDK.getApplovinZoneId(app, 302));
        assertEquals(null, VideoSDK.getFacebookPid(app, 302));
        // containsAll tolerates sids stored besides these two.
        assertTrue(VideoSDK.getSids(app).containsAll(Arrays.asList(301, 302)));
        // kept in the file the ad network shares with the library
        assertEquals("am302", app.getSharedPreferences("_toolbox_prefs", Context.MODE_PRIVATE).getString("amid302", null));
        // lifecycle tracking is on: the host's activity is known; the image loader gets set up
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Building and setting up an activity after init must be enough for the lifecycle helper
        // to report it as both foreground and context activity.
        assertSame(host, LifeCycleHelper.getInstance().getForegroundActivity());
        assertSame(host, LifeCycleHelper.getInstance().getContextActivity());
        waitFor(() -> ImageLoader.getInstance().isInited(), 0);
        // the environment check found the ad network, whose common params reach the library
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any log under the environment error tag fails the test, with that log's message as
            // the failure text.
            assertFalse(item.msg, "DU_VIDEO_ENV_ERROR".equals(item.tag));
        }
        assertFalse(VideoSDK.getCommonParams(app).isEmpty());

        // Both the empty string and null must be rejected through the public DuVideoAdSDK entry
        // point.
        for (String empty : new String[]{"", null}) {
            try {
                DuVideoAdSDK.init(app, empty);
                // Reached only when init returns instead of throwing IllegalArgumentException.
                fail("empty pids JSON accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void loadPollAndPlayAnAdmobAd() {
        // no priority stored for the sid: the default, admobv
        DuAdNetwork.init(app, "{}");
        // Sid 311 carries only an AdMob id, so admobv is the one channel that can fill.
        DuVideoAdSDK.init(app, "{\"video\": [{\"pid\": 311, \"amid\": \"am311\"}]}");
        final List<String> hostClicks = new CopyOnWriteArrayList<>();
        // The host callback records each click as sid:channel, letting the test check the sid and
        // channel passed through.
        DuVideoAdSDK.setCallback(new DuVideoAdSDK.Callback() {
            public void onClick(int sid, String channel) { hostClicks.add(sid + ":" + channel); }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FullScreenAdController controller = new FullScreenAdController(host, 311, listener);

        controller.load();
        waitFor(() -> events.contains("playable"), 100);
        // poll removes the ad from the controller; peek returning null afterwards shows it was
        // taken and no second ad is waiting.
        VideoAd ad = controller.poll();
        assertEquals("admobv", ad.getChannelName());
        assertEquals(null, controller.peek());

        ad.playAd(host, 311);
        // while it plays the user taps the ad: AdMob reports leaving the application
        ((RewardedVideoAdListener) ReflectionHelpers.getStaticField(AdmobAdUtil.class, "mListener"))
                .onRewardedVideoAdLeftApplication();
        waitFor(() -> events.contains("close"), 0);
        // Skips the first event and drops one click, whose place among start, completed and close
        // is not fixed, so only the order of the other three is checked.
        assertEquals(Arrays.asList("start", "completed", "close"), without(events.subList(1, events.size()), "click"));
        assertTrue(events.contains("click"));
        // Exactly one host click, for sid 311 on admobv, so the tap reached the host once.
        assertEquals(Arrays.asList("311:admobv"), hostClicks);
    }

    @Test
    public void sidWhoseChannelsAllFailGetsOnAdError() {
        // the ad network has no ads for the sid; its AdMob id is missing, so that channel never fills
        DuAdNetwork.init(app, "{\"sids\": {\"321\": [\"download\", \"admobv\"]}}");
        VideoSDK.init(app, "{\"video\": [{\"pid\": 321}]}");

        new FullScreenAdController(app, 321, listener).load();
        // the download channel retries every 25 s before it gives up
        waitFor(() -> events.contains("error:" + AdError.NO_FILL.getErrorCode()), 5000);
        // The error must be the only event: no playable or other callback comes before it.
        assertEquals(Arrays.asList("error:" + AdError.NO_FILL.getErrorCode()), events);
    }

    @Test
    public void reportsGoOutOnlyAtTheAllowedLogPriority() {
        VideoSDK.init(app, "{\"video\": [{\"pid\": 331}]}");
        List<String> sent = new ArrayList<>();
        // Each round re-inits the ad network with one log priority, clears recorded stats, sends
        // the same three reports and collects what was recorded, tagged with the priority.
        for (int priority : new int[]{0, 1, 3}) {
            DuAdNetwork.init(app, "{\"logPriority\": " + priority + "}");
            ToolStatsCore.getInstance(app).clearRecentEvents();
            VideoReportHelper.reportAdmobStartPlay(app, 331);
            VideoReportHelper.reportAdmobClick(app, 331);
            VideoReportHelper.reportUnityVideoShow(app, 331);
            for (ToolStatsCore.Event event : ToolStatsCore.getInstance(app).getRecentEvents()) {
                sent.add(priority + " " + event);
            }
        }
        // At priority 0 nothing goes out; at 1 the AdMob click and Unity show go out; at 3 the
        // AdMob start-play behaviour event joins them, so start-play needs a higher priority than
        // the other two.
        assertEquals(Arrays.asList(
                "1 admob_click | 331 | 0",
                "1 unity_video_show | 331 | 1",
                "3 behavior | {\"key\":\"admob_start_play\",\"sid\":331} | 1",
                "3 admob_click | 331 | 0",
                "3 unity_video_show | 331 | 1"), sent);
    }

    @Test
    public void priorityIsAJsonArrayOrBareChannelNames() {
        // A JSON array keeps its order: download before admobv.
        assertEquals(Arrays.asList("download", "admobv"),
                VideoPriorityPolicy.fromJsonString(1, "[\"download\", \"admobv\"]").channelPriorities);
        assertEquals(Arrays.asList("admobv"), VideoPriorityPolicy.fromJsonString(1, "admobv").channelPriorities);
        // Comma-separated bare names are split and the space after each comma trimmed.
        assertEquals(Arrays.asList("unity", "facebook"), VideoPriorityPolicy.fromJsonString(1, "unity, facebook").channelPriorities);
        // An unterminated JSON array yields an empty list instead of being read as bare names or
        // throwing.
        assertTrue(VideoPriorityPolicy.fromJsonString(1, "[\"unity\"").channelPriorities.isEmpty());
        // A null priority string also yields an empty list.
        assertTrue(VideoPriorityPolicy.fromJsonString(1, null).channelPriorities.isEmpty());
    }

    /**
     * Copies first so the recorded events list stays untouched; remove(Object) drops only the
     * first match, so a second click would remain and fail the order check.
     */
    private static List<String> without(List<String> list, String item) {
        List<String> rest = new ArrayList<>(list);
        rest.remove(item);
        return rest;
    }
}
