/*
 * Drives the ad library end to end inside a Robolectric run. It grants network permissions, marks
 * Wi-Fi as connected, and starts AdServerStub with a config and two native ads for SID_DOWNLOAD.
 * It then initialises DuAdNetwork and then DuVideoAdSDK, loads one FullScreenAdController per sid,
 * plays each sid's ad and finally drives a NativeInterstitial. Every callback goes through print
 * into the shared events list. The run moves on only through waitFor, which keeps idling the main
 * looper until the expected event string shows up.
 */
package com.duapps.ad.video.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.duapps.ad.AdError;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.DuNativeAdsManager;
import com.duapps.ad.server.AdServerStub;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAdSDK;
import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.ad.video.base.FullScreenAdController;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoConfigPuller;
import com.duapps.ad.video.internal.MobulaVideoListener;
import com.duapps.ad.video.views.DuVideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.unity.ads.UnityAdListener;
import com.google.unity.ads.ni.NativeInterstitial;
import com.google.unity.ads.ni.NativeInterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A host app's part, run under Robolectric (the Android host here): it starts the ad server's and the
 * ad network's stand-ins, initialises the library for two sids, loads and plays an ad for each, then
 * does Unity's part for the native interstitial. Each event is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Placement ids used as sids everywhere below: per the DuAdNetwork.init JSON, 1001 gets the
     * download and admobv channels and 1002 gets four network channels.
     */
    private static final int SID_DOWNLOAD = 1001;
    private static final int SID_NETWORKS = 1002;

    /**
     * A CopyOnWriteArrayList, so a callback can add on another thread while waitFor iterates it in
     * contains without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The recorded strings are what every waitFor condition matches, e.g. "1001 playable", so the
     * wording here and in the listeners must stay exactly in step.
     */
    private void print(String event) {
        events.add(event);
        System.out.println("[example] " + event);
    }

    /**
     * Each callback prints the sid plus a fixed word. waitFor depends on "playable", "completed"
     * and "close", and onAdEnd drops its AdResult.
     */
    private MobulaVideoListener listener(final int sid) {
        return new MobulaVideoListener() {
            public void onAdPlayable() { print(sid + " playable"); }
            public void onAdError(AdError error) { print(sid + " error " + error.getErrorCode()); }
            public void onAdStart() { print(sid + " start"); }
            public void onVideoCompleted() { print(sid + " completed"); }
            public void onAdClick() { print(sid + " click"); }
            public void onAdClose() { print(sid + " close"); }
            public void onAdEnd(AdResult result) { print(sid + " end"); }
        };
    }

    /**
     * Run by JUnit through RobolectricTestRunner, so the Android classes used below are
     * Robolectric's.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Gives ConnectivityManager an active, connected TYPE_WIFI network, so connectivity checks
        // in the library see a Wi-Fi connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the device has been up a while
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // the ad server, with the two sids' video configs and the download ads' creatives
        AdServerStub server = new AdServerStub().start();
        // Only SID_DOWNLOAD gets a config; the string built here is {"1001": {"download":
        // {"connectEvi": "all"}}}.
        server.setConfigs("{\"" + SID_DOWNLOAD + "\": {\"download\": {\"connectEvi\": \"all\"}}}");
        // Set before DuVideoAdSDK.init, so requests made from init go to this server; the wait
        // after init checks its request log.
        VideoConfigPuller.setConfigUrl(server.getConfigUrl());
        // Registers an icon and a video file for each ad on the server and hands SID_DOWNLOAD two
        // native ads that carry those URLs.
        DuNativeAdsManager.stock(SID_DOWNLOAD, Arrays.asList(
                new NativeAd(1, "Puzzle", "", server.addIcon("p.png", 48), server.addVideo("p.mp4", 60000), "Install", "l1"),
                new NativeAd(2, "Racing", "", server.addIcon("r.png", 48), server.addVideo("r.mp4", 70000), "Install", "l2")));

        // the ad network first, then the library
        DuAdNetwork.init(app, "{\"sids\": {\"" + SID_DOWNLOAD + "\": [\"download\", \"admobv\"], \""
                + SID_NETWORKS + "\": [\"facebook\", \"unity\", \"ironsource\", \"applovinvideo\"]}}");
        // Prints "host callback: click <sid> <channel>" when the library reports a click.
        DuVideoAdSDK.setCallback(new DuVideoAdSDK.Callback() {
            public void onClick(int sid, String channel) { print("host callback: click " + sid + " " + channel); }
        });
        // SID_DOWNLOAD carries the AdMob id, and SID_NETWORKS carries the Facebook, Unity,
        // ironSource and AppLovin ids.
        DuVideoAdSDK.init(app, "{\"video\": [{\"pid\": " + SID_DOWNLOAD + ", \"amid\": \"am-1001\"}, {\"pid\": "
                + SID_NETWORKS + ", \"fbid\": \"fb-1002\", \"ut_gid\": \"game-1\", \"ut_pid\": \"rewardedVideo\","
                + " \"ironsource_appkey\": \"is-key\", \"ironsource_id\": \"is-1002\", \"applovin_zone_id\": \"zone-1002\"}]}");
        // Blocks until the server has logged at least one request, so init has reached it before
        // any load.
        waitFor(() -> !server.getRequestLog().isEmpty());

        // One controller per sid, each with its own listener, so every event string carries its
        // sid.
        FullScreenAdController download = new FullScreenAdController(app, SID_DOWNLOAD, listener(SID_DOWNLOAD));
        FullScreenAdController networks = new FullScreenAdController(app, SID_NETWORKS, listener(SID_NETWORKS));
        // A created, started and resumed plain Activity serves as the host context for playAd and
        // for the Unity part.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both loads are issued before anything is awaited, so the two sids load side by side.
        download.load();
        networks.load();

        // The condition also requires peek("download") to be non-null, so the poll that follows
        // has a download-channel ad to take.
        waitFor(() -> events.contains(SID_DOWNLOAD + " playable") && download.peek("download") != null);
        play(app, host, download.poll("download"), SID_DOWNLOAD);
        waitFor(() -> events.contains(SID_NETWORKS + " playable"));
        // Polls without naming a channel; play prints which channel the ad came from.
        play(app, host, networks.poll(), SID_NETWORKS);

        unityPart(host);
        server.stop();
        System.out.println("[example] done");
    }

    private void play(Application app, Activity host, VideoAd ad, int sid) {
        print(sid + " plays a " + ad.getChannelName() + " ad");
        // Every MediaPlayer source reports a 2000 ms duration with no preparation delay, which
        // fixes how long the download video runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ad.playAd(host, sid);
        // Only the download channel starts VideoFullScreenActivity here; for other channels only
        // the close event is awaited.
        if ("download".equals(ad.getChannelName())) {
            // start the screen the ad asks for, as the system would, and give it its surface
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Built from that intent, so onCreate finds the ad's key in its extras.
            ActivityController<VideoFullScreenActivity> screen = Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
            View root = screen.get().getWindow().getDecorView();
            DuVideoView video = find(root, DuVideoView.class, null);
            // Robolectric draws nothing, so the texture is created and handed to the view directly
            // to let playback begin.
            SurfaceTexture texture = new SurfaceTexture(0);
            video.setSurfaceTexture(texture);
            video.onSurfaceTextureAvailable(texture, 640, 360);
            // 2100 ms of looper time passes the 2000 ms duration set above, so playback reaches
            // completion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            waitFor(() -> events.contains(sid + " completed"));
            // "Install" is the ad's callToAction, so this clicks the screen's call-to-action
            // button.
            find(root, Button.class, "Install").performClick();
            find(root, Button.class, "Close").performClick();
            // Drives the screen through destroy, where it posts its closing event; the wait below
            // needs that event.
            screen.pause().stop().destroy();
        }
        waitFor(() -> events.contains(sid + " close"));
    }

    private void unityPart(Activity host) {
        NativeInterstitial interstitial = new NativeInterstitial(host, new UnityAdListener() {
            public void onAdLoaded() { print("unity loaded"); }
            public void onAdFailedToLoad(String reason) { print("unity failed to load: " + reason); }
            public void onAdOpened() { print("unity opened"); }
            public void onAdClosed() { print("unity closed"); }
            public void onAdLeftApplication() { print("unity left application"); }
        });
        interstitial.create("unity-unit-1");
        interstitial.loadAd(new AdRequest.Builder().build());
        waitFor(() -> events.contains("unity loaded"));
        // Show is called only after the loaded event has been seen.
        interstitial.show(true, true);
        // Waits until show has started an activity from the host; peek leaves the intent for
        // getNextStartedActivity.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        NativeInterstitialActivity screen = Robolectric.buildActivity(NativeInterstitialActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // the close control counts down, then Unity closes the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Pressed after six seconds of looper time; the run then waits for Unity's closed event.
        screen.onBackPressed();
        waitFor(() -> events.contains("unity closed"));
    }

    /**
     * Depth-first, pre-order search that returns the first match or null. A non-null text casts
     * the view to Button, so text may be given only when type is Button or a subclass.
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
     * Runs the main looper, its clock 200 ms on each turn, until the condition holds (at most 20 s).
     */
    private static void waitFor(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, while each turn advances the looper's clock by 200
        // ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the example stopped waiting after 20 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                // The 10 ms real sleep gives other threads, such as the server and downloads, time
                // to move between looper turns.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the run as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
