/*
 * Appends one string per callback to a list, so a test can compare a whole run such as
 * ["playable","start","completed","end"] in one assertion.
 */
package com.duapps.ad.video;

import com.duapps.ad.AdError;
import com.duapps.ad.video.internal.MobulaVideoListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host's listener that records each event by name ("error:" + code for an error).
 */
public class RecordingListener implements MobulaVideoListener {
    /**
     * Copy-on-write, so callbacks from other threads and the test's reads cannot collide.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void onAdPlayable() { events.add("playable"); }
    public void onAdError(AdError error) { events.add("error:" + error.getErrorCode()); }
    public void onAdStart() { events.add("start"); }
    public void onVideoCompleted() { events.add("completed"); }
    public void onAdClick() { events.add("click"); }
    public void onAdClose() { events.add("close"); }
    public void onAdEnd(AdResult result) { events.add("end"); }
}
