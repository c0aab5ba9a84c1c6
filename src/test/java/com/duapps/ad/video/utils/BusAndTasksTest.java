/*
 * Tests SimpleEventBus delivery, unregistering and data hand-over, and SimpleObservable task
 * chains across the main and background threads. The bus is a shared singleton, so every
 * subscriber here registers under INDEX and tearDown drops them all so none outlive a test.
 * waitFor polls a condition up to 200 times, idling the main looper and sleeping 10 ms between
 * tries, which gives queued and main-thread work about two seconds before the final assert fails.
 */
package com.duapps.ad.video.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BusAndTasksTest {

    /**
     * A fixed index for this test's subscribers; INDEX + 1 serves as an index nobody subscribes
     * to.
     */
    private static final int INDEX = 0x5a5a;

    @After
    public void tearDown() {
        SimpleEventBus.instance.unregisterAll(INDEX);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Runs tasks posted to the main looper, which under Robolectric only run when idled;
            // scheduleMain steps depend on it.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void busDeliversToRegisteredSubscribersAndHandsDataOverOnce() {
        final List<String> got = new CopyOnWriteArrayList<>();
        final Thread caller = Thread.currentThread();
        // Also records whether delivery happened on the thread that called notify.
        SimpleEventBus.Subscriber first = (index, key, data) ->
                got.add("1:" + index + ":" + key + ":" + data + ":" + (Thread.currentThread() == caller));
        SimpleEventBus.Subscriber second = (index, key, data) -> got.add("2:" + key);
        SimpleEventBus bus = SimpleEventBus.instance;
        bus.register(INDEX, first);
        // Registering first twice must still give it one delivery per notice, as the assertion
        // below shows.
        bus.register(INDEX, first);
        bus.register(INDEX, second);
        // A notice for another index must reach neither subscriber; got is still empty when the
        // next check starts.
        bus.notify(INDEX + 1, "other", null);

        // notify delivers on the calling thread, hence the true at the end of first's entry.
        bus.notify(INDEX, "k", 7);
        // Sorted because the order in which subscribers are called is not checked.
        Collections.sort(got);
        assertEquals(Arrays.asList("1:" + INDEX + ":k:7:true", "2:k"), got);

        got.clear();
        bus.unregister(INDEX, second);
        // notifyEnqueue returns at once and delivers later, so the test has to wait for the one
        // remaining subscriber.
        bus.notifyEnqueue(INDEX, "q", "d");
        waitFor(() -> got.size() == 1);
        // queued notices run on the bus's own thread
        assertEquals("1:" + INDEX + ":q:d:false", got.get(0));

        got.clear();
        bus.unregister(INDEX, first);
        // With both unregistered, nothing receives the notice.
        bus.notify(INDEX, "none", null);
        assertTrue(got.isEmpty());

        Object data = new Object();
        bus.put("shared", data);
        assertSame(data, bus.fetch("shared"));
        // fetch hands the object over once; a second fetch for the same key yields null.
        assertNull(bus.fetch("shared"));
    }

    /** Subscribers that each leave the bus when they get their notice. */
    private static void registerLeavingOnNotice(final List<String> got) {
        for (int i = 0; i < 3; i++) {
            SimpleEventBus.instance.register(INDEX, new SimpleEventBus.Subscriber() {
                public boolean onEvent(int index, String key, Object data) {
                    got.add(key);
                    // Unregisters from inside its own onEvent, so the bus must tolerate its
                    // subscriber list changing during delivery.
                    SimpleEventBus.instance.unregister(INDEX, this);
                    return true;
                }
            });
        }
    }

    @Test
    public void subscribersMayLeaveWhileANoticeRuns() {
        final List<String> got = new CopyOnWriteArrayList<>();
        registerLeavingOnNotice(got);
        SimpleEventBus.instance.notify(INDEX, "now", null);
        // All three receive the notice even though each leaves while it is being delivered.
        assertEquals(Arrays.asList("now", "now", "now"), got);

        got.clear();
        registerLeavingOnNotice(got);
        SimpleEventBus.instance.notifyEnqueue(INDEX, "queued", null);
        // The same leave-on-notice case through the queued path, which must also reach all three.
        waitFor(() -> got.size() == 3);
    }

    @Test
    public void tasksRunInOrderOnTheirThreadsEachTakingThePreviousResult() {
        final List<String> trail = new CopyOnWriteArrayList<>();
        final Thread main = Looper.getMainLooper().getThread();
        final List<String> done = new CopyOnWriteArrayList<>();
        // Each task gets the previous task's result; the first gets null.
        new SimpleObservable<String>()
                .scheduleBack(data -> {
                    trail.add("back:" + data + ":" + (Thread.currentThread() == main));
                    return "a";
                })
                .scheduleMain(data -> {
                    trail.add("main:" + data + ":" + (Thread.currentThread() == main));
                    return data + "b";
                })
                .scheduleBack(data -> data + "c")
                .doTasks(new SimpleObservable.Subscription<String>() {
                    public void onComplete(String data) { done.add("complete:" + data); }
                    public void onError(Exception e, int position, String data) { done.add("error"); }
                });
        waitFor(() -> !done.isEmpty());
        // The first task ran off the main thread with null; the second ran on the main thread with
        // a.
        assertEquals(Arrays.asList("back:null:false", "main:a:true"), trail);
        // The last background step appends c, so completion gets abc.
        assertEquals(Collections.singletonList("complete:abc"), done);

        // a failing task ends the chain and reports its position and input
        trail.clear();
        done.clear();
        new SimpleObservable<String>()
                .scheduleBack(data -> "x")
                .scheduleMain(data -> {
                    // The second task, at position 1 counting from 0, throws with its input x.
                    throw new IllegalStateException("boom " + data);
                })
                .scheduleBack(data -> {
                    trail.add("ran");
                    return data;
                })
                .doTasks(new SimpleObservable.Subscription<String>() {
                    public void onComplete(String data) { done.add("complete"); }
                    public void onError(Exception e, int position, String data) {
                        done.add(e.getMessage() + ":" + position + ":" + data);
                    }
                });
        waitFor(() -> !done.isEmpty());
        // One more idle so any task wrongly run after the failure would show up in trail before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // onError gets the exception, position 1 and the failing task's input x, and onComplete is
        // never called.
        assertEquals(Collections.singletonList("boom x:1:x"), done);
        assertTrue(trail.isEmpty());
    }
}
