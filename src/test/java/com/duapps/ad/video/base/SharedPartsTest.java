/*
 * Robolectric tests for the video library's shared parts, mostly VideoChannelCacheManager. setUp
 * gives each test a fresh manager backed by a preferences file of its own. Tests plant fakes in
 * private fields through ReflectionHelpers (mChannelMap, mRefreshHandler, a download manager's
 * handler) and pass the manager messages through handleMessage directly, so nothing waits on a
 * looper except where a test idles or drains one. Anything registered with a process-wide
 * singleton, such as event bus listeners or a lifecycle subscriber, is removed in a finally block
 * so it cannot reach later tests.
 */
package com.duapps.ad.video.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.RecordingListener;
import com.duapps.ad.video.channels.download.DownloadVideoManager;
import com.duapps.ad.video.channels.download.ImpressionLimitHelper;
import com.duapps.ad.video.channels.ironsource.IronSourceAdUtil;
import com.duapps.ad.video.internal.LifeCycleHelper;
import com.duapps.ad.video.internal.MobulaVideoListener;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.internal.VideoSharedPrefs;
import com.duapps.ad.video.utils.SimpleEventBus;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.sdk.controller.ControllerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle forwarding, pruning invalid ads, the per-sid cache, config flags and the impression
 * limit.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    private Application app;
    private VideoChannelCacheManager mgr;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Points the static preferences that VideoSharedPrefs holds at a file named for this
        // class, so whatever the tests store lands there.
        ReflectionHelpers.setStaticField(VideoSharedPrefs.class, "mPreferences",
                app.getSharedPreferences("shared_parts_test", Context.MODE_PRIVATE));
        // Clearing the singleton makes getInstance build a new manager, so no channel or cached ad
        // carries over from an earlier test.
        ReflectionHelpers.setStaticField(VideoChannelCacheManager.class, "instance", null);
        mgr = VideoChannelCacheManager.getInstance();
        mgr.init(app);
    }

    /**
     * Logs each refresh, pause and resume as "action channel:sid" into calls; init and
     * triggerRefreshDelay do nothing, so the log holds only the calls a test makes.
     */
    private class CountingChannel extends BaseVideoChannel<VideoAd> {
        CountingChannel(int sid, String name) {
            super(app, sid, 0, name);
        }
        public void init(Context context, VideoConfig config) { }
        public void refresh() { calls.add("refresh " + getChannelName() + ":" + mSID); }
        public void onPause(Context context) { calls.add("pause " + getChannelName() + ":" + mSID); }
        public void onResume(Context context) { calls.add("resume " + getChannelName() + ":" + mSID); }
        protected void triggerRefreshDelay(long delay) { }
    }

    /**
     * Both isValid and isPlayable follow the one flag, and destroy only records that it ran, so a
     * test can see which ads pruning threw away.
     */
    private static class FakeAd implements VideoAd {
        final String channel;
        final boolean valid;
        boolean destroyed;
        FakeAd(String channel, boolean valid) { this.channel = channel; this.valid = valid; }
        public String getChannelName() { return channel; }
        public int getVideoType() { return 0; }
        public boolean isValid() { return valid; }
        public boolean isPlayable() { return valid; }
        public boolean destroy() { destroyed = true; return true; }
        public void playAd(Context context, int sid) { }
        public View getVideoView() { return null; }
        public int getAdChannelType() { return 0; }
    }

    private static final MobulaVideoListener QUIET = new MobulaVideoListener() {
        public void onAdPlayable() { }
        public void onAdError(AdError error) { }
        public void onAdStart() { }
        public void onVideoCompleted() { }
        public void onAdClick() { }
        public void onAdClose() { }
        public void onAdEnd(AdResult result) { }
    };

    /**
     * Registers the sid's channels and then passes the manager the AD_PLAYABLE message a channel
     * would send, which the tests expect to put the ad in that sid's cache.
     */
    private void cacheAd(int sid, FakeAd ad) {
        mgr.registerChannels(sid, QUIET);
        mgr.handleMessage(Message.obtain(null, VideoChannelCacheManager.AD_PLAYABLE, new AdMessage(sid, ad.channel, ad)));
    }

    @Test
    public void pauseAndResumeReachEveryChannelOfEverySid() {
        Map<String, BaseVideoChannel<VideoAd>> channels = ReflectionHelpers.getField(mgr, "mChannelMap");
        // Three channels over two sids: sid 1 has download and admobv, sid 2 has only admobv.
        for (String key : new String[]{"download:1", "admobv:1", "admobv:2"}) {
            String[] parts = key.split(":");
            channels.put(key, new CountingChannel(Integer.parseInt(parts[1]), parts[0]));
        }

        mgr.onPause(app);
        mgr.onResume(app);
        // the forms naming pids do nothing
        mgr.onPause(app, 1);
        mgr.onResume(app, 2);

        // Sorting removes any dependence on map order; the six entries show every channel paused
        // and resumed exactly once, so the two pid-taking calls added none.
        List<String> sorted = new ArrayList<>(calls);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("pause admobv:1", "pause admobv:2", "pause download:1",
                "resume admobv:1", "resume admobv:2", "resume download:1"), sorted);
    }

    @Test
    public void oneSidsRefreshOrOldListenerLeavesTheOthersInPlace() throws Exception {
        Map<String, BaseVideoChannel<VideoAd>> channels = ReflectionHelpers.getField(mgr, "mChannelMap");
        channels.put("download:1", new CountingChannel(1, "download"));
        channels.put("download:2", new CountingChannel(2, "download"));
        Handler refreshHandler = ReflectionHelpers.getField(mgr, "mRefreshHandler");
        final CountDownLatch busy = new CountDownLatch(1);
        // Holds the refresh thread on a latch so that both sids' refresh requests are queued
        // before either runs.
        refreshHandler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        // both sids' refreshes wait in the queue together
        mgr.refresh(Collections.singletonList("download"), 1);
        mgr.refresh(Collections.singletonList("download"), 2);
        busy.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        // The handler runs its queue in order, so once this posted task fires the test expects
        // both refreshes to have run; the result shows that sid 2's request did not replace sid
        // 1's.
        refreshHandler.post(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("refresh download:1", "refresh download:2"), calls);

        // a new screen registered for the sid before the old one unregistered
        RecordingListener newer = new RecordingListener();
        mgr.registerChannels(3, QUIET);
        mgr.registerChannels(3, newer);
        // Unregistering the older listener must leave the newer one in place, so the AD_COMPLETED
        // message for sid 3 reaches newer as "completed".
        mgr.unregisterChannels(3, QUIET);
        mgr.handleMessage(Message.obtain(null, VideoChannelCacheManager.AD_COMPLETED, new AdMessage(3, "download", null)));
        assertEquals(Collections.singletonList("completed"), newer.events);
    }

    @Test
    public void lifeCycleSubscribersGetActivityCallbacksAndIronSourceSkipsItsOwnActivity() {
        final List<String> seen = new CopyOnWriteArrayList<>();
        Application.ActivityLifecycleCallbacks recorder = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { seen.add("created"); }
            public void onActivityStarted(Activity a) { seen.add("started"); }
            public void onActivityResumed(Activity a) { seen.add("resumed"); }
            public void onActivityPaused(Activity a) { seen.add("paused"); }
            public void onActivityStopped(Activity a) { seen.add("stopped"); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { seen.add("destroyed"); }
        };
        LifeCycleHelper helper = LifeCycleHelper.getInstance();
        helper.registerRootLifeCycle(app);
        helper.subscribeLifeCycle(recorder);
        // Subscribes the same callbacks twice; each event being asserted only once below shows
        // that the duplicate is not added.
        helper.subscribeLifeCycle(recorder);
        IronSourceAdUtil.init(app, null, null);
        final List<String> ironSource = new CopyOnWriteArrayList<>();
        // Keeps the first word of each IronSource log message, which is how the forwarded onResume
        // and onPause calls are seen.
        IronSource.setLogListener((tag, message, level) -> ironSource.add(message.split(" ")[0]));
        try {
            // setup runs create, start and resume; the resumed host becomes the foreground
            // activity, and after destroy no context activity is left.
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            assertSame(host.get(), helper.getForegroundActivity());
            host.pause().stop().destroy();
            assertEquals(null, helper.getContextActivity());
            assertEquals(Arrays.asList("created", "started", "resumed", "paused", "stopped", "destroyed"), seen);
            assertEquals(Arrays.asList("onResume", "onPause"), ironSource);

            // IronSource's own ad screen is not forwarded to IronSource
            Robolectric.buildActivity(ControllerActivity.class).setup().pause();
            assertEquals(Arrays.asList("onResume", "onPause"), ironSource);
            assertEquals(Arrays.asList("created", "started", "resumed", "paused"), seen.subList(6, seen.size()));
        } finally {
            ((List<?>) ReflectionHelpers.getField(helper, "mSubscribers")).remove(recorder);
        }
    }

    @Test
    public void pruningRemovesInvalidAdsOfEverySidAndAnEmptiedDownloadChannelAsksForAds() {
        // Sid 71 gets one valid and one invalid download ad plus an invalid admobv ad, sid 72 only
        // an invalid download ad, and sid 73 only a valid admobv ad.
        FakeAd kept = new FakeAd("download", true);
        FakeAd stale = new FakeAd("download", false);
        FakeAd otherChannel = new FakeAd("admobv", false);
        cacheAd(71, kept);
        cacheAd(71, stale);
        cacheAd(71, otherChannel);
        cacheAd(72, new FakeAd("download", false));
        cacheAd(73, new FakeAd("admobv", true));
        final List<String> empty = new CopyOnWriteArrayList<>();
        // Records every cache-empty notice for each sid as its index, key and data joined by
        // colons.
        for (int sid = 71; sid <= 73; sid++) {
            SimpleEventBus.instance.register(SimpleEventBus.INDEX_VIDEO_CACHE_EMPTY + sid,
                    (index, key, data) -> empty.add((index - 0xf1) + ":" + key + ":" + data));
        }
        // A real download manager for sid 72, whose handler the test expects to hold a message
        // with what 10 after pruning; its looper is quit in the finally block.
        DownloadVideoManager download72 = new DownloadVideoManager(app, 72, 0);
        download72.init(app, null);
        Handler downloadHandler = ReflectionHelpers.getField(download72, "handler");
        try {
            mgr.clearInvalidAdAllSidChannel("download");

            // Sid 71 keeps only the valid download ad, which peek serves, and the invalid one is
            // destroyed rather than just dropped.
            assertEquals(1, mgr.getReadyAdCount(71, "download"));
            assertSame(kept, mgr.peek(71, Collections.singletonList("download")));
            assertTrue(stale.destroyed);
            // only the named channel is pruned
            assertEquals(1, mgr.getReadyAdCount(71, "admobv"));
            assertEquals(0, mgr.getReadyAdCount(72, "download"));
            // 72 was emptied, 73 has no download queue: both ask for new ads
            assertEquals(Arrays.asList("72:download:72", "73:download:73"), empty);
            assertTrue(downloadHandler.hasMessages(10));
        } finally {
            // The download manager's looper and its event bus listeners are process-wide, so they
            // are torn down even when an assertion fails.
            downloadHandler.getLooper().quit();
            for (int sid = 71; sid <= 73; sid++) {
                SimpleEventBus.instance.unregisterAll(SimpleEventBus.INDEX_VIDEO_CACHE_EMPTY + sid);
            }
            SimpleEventBus.instance.unregisterAll(SimpleEventBus.INDEX_VIDEO_EVENT + 72);
            SimpleEventBus.instance.unregisterAll(SimpleEventBus.INDEX_VIDEO_REPORT + 72);
        }
    }

    @Test
    public void cacheNotifiesForTheFirstTwoAdsAndServesInPriorityOrder() {
        final List<String> notes = new ArrayList<>();
        // One main-looper handler, shared by two caches, records every notice as its what and
        // channel name.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            notes.add(msg.what + ":" + ((AdMessage) msg.obj).getChannelName());
            return true;
        });
        VideoAdCache cache = new VideoAdCache(5, handler);
        FakeAd d1 = new FakeAd("download", true);
        FakeAd d2 = new FakeAd("download", true);
        FakeAd a1 = new FakeAd("admobv", true);

        // a burst collapses into one notice carrying the latest channel; another sid's notice on
        // the shared handler stays
        new VideoAdCache(6, handler).add(new FakeAd("facebook", true));
        cache.add(d1);
        cache.add(a1);
        // Idling runs the queued notices: sid 6's facebook notice, then a single notice for sid
        // 5's two adds, carrying admobv, the later of d1 and a1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(VideoAdCache.HAS_ADS + ":facebook", VideoAdCache.HAS_ADS + ":admobv"), notes);
        cache.add(d2);
        shadowOf(Looper.getMainLooper()).idle();
        // A third ad brings the count to three and sends no notice, so the list stays at two.
        assertEquals(2, notes.size());

        // peek follows the given order and leaves the ad in place; poll skips channels with no ad
        // (facebook) and takes a channel's oldest ad, so d1 comes before d2.
        assertSame(a1, cache.peek(Arrays.asList("admobv", "download")));
        assertSame(d1, cache.poll(Arrays.asList("facebook", "download")));
        assertSame(d2, cache.poll(Arrays.asList("download", "admobv")));
        assertEquals(null, cache.poll(Collections.singletonList("facebook")));
        // the count is down to one, so the next ad notifies again
        cache.add(new FakeAd("unity", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoAdCache.HAS_ADS + ":unity", notes.get(2));
    }

    @Test
    public void configFlagsForEmptyAndGivenConfigs() {
        // With nothing stored for sid 81 the config is empty and every flag takes its default:
        // forced, not immersive, incentive, Wi-Fi only, and an empty key.
        VideoConfig none = VideoConfig.fromLocalStroage(app, 81);
        assertTrue(none.isEmpty());
        assertTrue(none.isForceWatching("download"));
        assertFalse(none.isImmersive("download"));
        assertTrue(none.isIncentive("download"));
        assertTrue(none.isOnlyWifi("download"));
        assertEquals("", none.getAppKey("download"));
        // The stored text is JSON but its config field is not, which also leaves the config empty.
        VideoSDK.setVideoConfig(app, 83, "{\"sid\": 83, \"config\": \"not json\"}");
        assertTrue(VideoConfig.fromLocalStroage(app, 83).isEmpty());

        // The config field is itself a JSON string, hence the double escaping: download has force
        // 1, immersive 1, incent 0, connectEvi "all" and key k1, while admobv has only connectEvi
        // "wifi".
        VideoSDK.setVideoConfig(app, 82, "{\"sid\": 82, \"config\": \"{\\\"download\\\": {\\\"force\\\": 1,"
                + " \\\"immersive\\\": 1, \\\"incent\\\": 0, \\\"connectEvi\\\": \\\"all\\\", \\\"key\\\": \\\"k1\\\"},"
                + " \\\"admobv\\\": {\\\"connectEvi\\\": \\\"wifi\\\"}}\"}");
        VideoConfig given = VideoConfig.fromLocalStroage(app, 82);
        assertFalse(given.isEmpty());
        assertTrue(given.isForceWatching("download"));
        assertTrue(given.isImmersive("download"));
        assertFalse(given.isIncentive("download"));
        assertFalse(given.isOnlyWifi("download"));
        assertEquals("k1", given.getAppKey("download"));
        assertTrue(given.isOnlyWifi("admobv"));
        // admobv sets no force and reads as not forced, while the empty config above reads as
        // forced, so the force default differs between the two cases.
        assertFalse(given.isForceWatching("admobv"));
        // a channel the config does not name
        assertFalse(given.isForceWatching("unity"));
        assertTrue(given.isIncentive("unity"));
        assertTrue(given.isOnlyWifi("unity"));
    }

    @Test
    public void impressionLimitAllowsAdsWithinTheDailyCount() {
        // Without a context, or with no limit stored, ads are allowed.
        assertTrue(ImpressionLimitHelper.isAllowReturned(null));
        assertTrue(ImpressionLimitHelper.isAllowReturned(app));
        long now = System.currentTimeMillis();
        // A limit of 3, a count of 3 and a pull two hours ago: the count has reached the limit
        // within the day, so ads are refused.
        app.getSharedPreferences("_toolbox_prefs", Context.MODE_PRIVATE).edit()
                .putInt("impl_limit", 3)
                .putInt("impl_limit_native_", 3)
                .putLong("impl_limit_native__pull_time", now - 2 * 3600_000L).commit();
        assertFalse(ImpressionLimitHelper.isAllowReturned(app));

        app.getSharedPreferences("_toolbox_prefs", Context.MODE_PRIVATE).edit()
                .putInt("impl_limit_native_", 2).commit();
        // A count of 2 is below the limit of 3, so ads are allowed again.
        assertTrue(ImpressionLimitHelper.isAllowReturned(app));

        // a window older than a day starts afresh, whatever the count
        app.getSharedPreferences("_toolbox_prefs", Context.MODE_PRIVATE).edit()
                .putInt("impl_limit_native_", 3)
                .putLong("impl_limit_native__pull_time", now - 25 * 3600_000L).commit();
        assertTrue(ImpressionLimitHelper.isAllowReturned(app));
    }
}
