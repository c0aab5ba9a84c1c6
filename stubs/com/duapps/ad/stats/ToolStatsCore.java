/*
 * Stand-in for the ad network's statistics reporter (com.duapps.ad, a separate SDK that is not rebuilt
 * here). Instead of sending events to the network's servers it logs each one and keeps the most
 * recent ones, which getRecentEvents() returns.
 */
package com.duapps.ad.stats;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ToolStatsCore {

    private static final String TAG = "ToolStatsCore";
    private static final int MAX_EVENTS = 200;

    private static ToolStatsCore sInstance;

    /**
     * One reported event: the three values reportEvent got.
     */
    public static class Event {
        public final String key;
        public final String value;
        public final int type;

        Event(String key, String value, int type) {
            this.key = key;
            this.value = value;
            this.type = type;
        }

        @Override
        public String toString() {
            return key + " | " + value + " | " + type;
        }
    }

    private final LinkedList<Event> events = new LinkedList<Event>();

    private ToolStatsCore() {
    }

    public static synchronized ToolStatsCore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ToolStatsCore();
        }
        return sInstance;
    }

    public void reportEvent(String key, String value, int type) {
        Event event = new Event(key, value, type);
        Log.i(TAG, "reportEvent: " + event);
        synchronized (events) {
            events.add(event);
            if (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
    }

    /**
     * The last events reported (at most 200), oldest first.
     */
    public List<Event> getRecentEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }

    public void clearRecentEvents() {
        synchronized (events) {
            events.clear();
        }
    }
}
