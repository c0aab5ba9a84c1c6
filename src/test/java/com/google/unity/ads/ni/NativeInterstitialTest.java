/*
 * Tests NativeInterstitial, which loads an ad and reports to a UnityAdListener standing in for
 * Unity, together with the NativeInterstitialActivity that a show launches. Robolectric only
 * records the started Intent, so the helper starts the screen from it. Clicks, back presses and
 * the close countdown are then driven by advancing the main looper clock. Events reach the
 * listener asynchronously, so every check on them polls until the expected total count is seen.
 * The screen finds its ad in NativeInterstitialCache by the "adObjKey" extra, and a finished close
 * must remove that entry.
 */
package com.google.unity.ads.ni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.unity.R;
import com.google.unity.ads.UnityAdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeInterstitialTest {

    /** Unity's part: records the events the plug-in reports (they arrive on their own threads). */
    static class UnityEvents implements UnityAdListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void onAdLoaded() { events.add("loaded"); }
        public void onAdFailedToLoad(String errorReason) { events.add("failed:" + errorReason); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdLeftApplication() { events.add("left"); }

        int count(String event) {
            // Copies first because iterating a synchronized list is not itself locked, while the
            // copy is taken through the list's synchronized toArray.
            return Collections.frequency(new ArrayList<>(events), event);
        }

        /**
         * Polls up to 200 rounds of about 10 ms each. The final assert demands the exact total, so
         * a duplicated event fails as well as a missing one.
         */
        void await(String event, int times) throws InterruptedException {
            for (int i = 0; i < 200 && count(event) < times; i++) {
                // Runs the tasks posted to the main looper, where some events may be delivered.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(event, times, count(event));
        }
    }

    private final UnityEvents unity = new UnityEvents();
    private Activity host;
    private NativeInterstitial interstitial;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start the
        // interstitial screen.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        interstitial = new NativeInterstitial(host, unity);
    }

    private void load(int loads) throws InterruptedException {
        interstitial.loadAd(new AdRequest.Builder().build());
        unity.await("loaded", loads);
    }

    /** Shows the ad and starts the screen from the Intent the show recorded. */
    private NativeInterstitialActivity show(boolean closeButton, boolean body) {
        interstitial.show(closeButton, body);
        // Pops the Intent the show recorded; nothing runs until the activity is built from it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(NativeInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NativeInterstitialActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void countDown() {
        // Advances the main looper by the full countdown, after which the close controls work.
        ShadowLooper.idleMainLooper(NativeInterstitialActivity.COUNTDOWN_SECONDS, TimeUnit.SECONDS);
    }

    @Test
    public void loadShowAndCloseAsUnityDoes() throws Exception {
        interstitial.create("ca-unit-1");
        assertFalse(interstitial.isLoaded());
        load(1);
        assertTrue(interstitial.isLoaded());
        assertEquals("com.google.ads.mediation.admob.AdMobAdapter",
                interstitial.getMediationAdapterClassName());

        NativeInterstitialActivity screen = show(true, true);
        // Showing uses up the loaded ad, so another show needs a new load.
        assertFalse(interstitial.isLoaded());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ni_round_close).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ni_text_close).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ni_body).getVisibility());
        // The headline must contain the ad unit id given to create.
        assertTrue(text(screen, R.id.ni_headline).contains("ca-unit-1"));
        assertTrue(text(screen, R.id.ni_body).length() > 0);

        // A tap on the call-to-action is the ad's click: Unity hears the ad opened and left the app.
        screen.findViewById(R.id.ni_call_to_action).performClick();
        unity.await("opened", 1);
        unity.await("left", 1);

        countDown();
        screen.findViewById(R.id.ni_round_close).performClick();
        assertTrue(screen.isFinishing());
        unity.await("closed", 1);

        // Unity loads again for the next show: no button, no body, closed by back once the count is over.
        load(2);
        screen = show(false, false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ni_text_close).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ni_round_close).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ni_body).getVisibility());
        countDown();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        unity.await("closed", 2);
    }

    @Test
    public void destroyedAdIsNoLongerLoadedNorShown() throws Exception {
        interstitial.create("ca-unit-3");
        load(1);
        interstitial.destroy();
        assertFalse(interstitial.isLoaded());
        interstitial.show(true, true);
        // A destroyed ad must not start any activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void failedLoadReachesUnityWithReason() throws Exception {
        // An empty ad unit id makes the load fail with the reason "Invalid request".
        interstitial.create("");
        interstitial.loadAd(new AdRequest.Builder().build());
        unity.await("failed:Invalid request", 1);
        assertFalse(interstitial.isLoaded());
        assertNull(interstitial.getMediationAdapterClassName());
        assertEquals(0, unity.count("loaded"));
    }

    @Test
    public void screenClosesOnlyAfterCountdownAndReportsOnce() throws Exception {
        interstitial.create("ca-unit-2");
        load(1);
        NativeInterstitialActivity screen = show(true, false);
        String key = screen.getIntent().getStringExtra("adObjKey");
        View close = screen.findViewById(R.id.ni_round_close);

        // One second short of the countdown, so the close click and the back press must both be
        // ignored and the cache entry kept.
        ShadowLooper.idleMainLooper(NativeInterstitialActivity.COUNTDOWN_SECONDS - 1, TimeUnit.SECONDS);
        close.performClick();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(NativeInterstitialCache.get(key) != null);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        close.performClick();
        // A second click after the screen is finishing must not report a second close.
        close.performClick();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(NativeInterstitialCache.get(key));
        unity.await("closed", 1);
        // Gives a late duplicate close time to arrive before the count of exactly 1 is checked.
        Thread.sleep(100);
        assertEquals(1, unity.count("closed"));

        // A later show of the closed ad has nothing to show and closes at once.
        assertFalse(interstitial.isLoaded());
        // Rebuilds the screen with the key of the closed ad. Its cache entry is gone, so the
        // activity finishes during create.
        Intent again = new Intent(host, NativeInterstitialActivity.class).putExtra("adObjKey", key);
        assertTrue(Robolectric.buildActivity(NativeInterstitialActivity.class, again).create().get().isFinishing());
    }

    @Test
    public void closeButtonsCountDownEachSecondThenOfferClose() throws Exception {
        interstitial.create("ca-unit-3");
        load(1);
        NativeInterstitialActivity round = show(true, false);
        // Both screens stay live, so their countdowns advance on the same looper clock.
        load(2);
        NativeInterstitialActivity text = show(false, false);
        // Each pass checks the number of seconds left, then moves one second, e.g. 3, 2, 1 when
        // the countdown is 3.
        for (int left = NativeInterstitialActivity.COUNTDOWN_SECONDS; left > 0; left--) {
            assertEquals(String.valueOf(left), text(round, R.id.ni_round_close));
            assertEquals("Close in " + left, text(text, R.id.ni_text_close));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("\u2573", text(round, R.id.ni_round_close));
        assertEquals("Skip now", text(text, R.id.ni_text_close));
    }
}
