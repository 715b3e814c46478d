/*
 * Checks how EventBus picks a thread from each subscriber method's name. onEvent runs on the
 * posting thread. onEventMainThread runs on the main looper thread. onEventBackgroundThread runs
 * off the main thread when posted from main, but on the posting thread when posted from a worker.
 * onEventAsync runs on another thread in both cases. The test posts once from main and once from a
 * worker, then unregisters and checks that nothing more arrives.
 */
package com.garnonia.hyperion.core.hfeventbus;

import static com.garnonia.hyperion.core.LoopbackServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnonia.hyperion.core.hfeventbus.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /** Records, per method, the event and the thread it came on. */
    public static class Subscriber {
        /**
         * Keyed by delivery mode and written from several threads, so it needs a concurrent map. A
         * later event for the same mode replaces the earlier one.
         */
        final Map<String, Object[]> got = new ConcurrentHashMap<>();

        public void onEvent(String event) {
            got.put("post", new Object[]{event, Thread.currentThread()});
        }

        public void onEventMainThread(String event) {
            got.put("main", new Object[]{event, Thread.currentThread()});
        }

        public void onEventBackgroundThread(String event) {
            got.put("background", new Object[]{event, Thread.currentThread()});
        }

        public void onEventAsync(String event) {
            got.put("async", new Object[]{event, Thread.currentThread()});
        }
    }

    @Test
    public void eventsReachEachMethodOnItsThreadUntilUnregistered() throws Exception {
        // The test itself runs on this thread, so the first post counts as a post from main.
        Thread main = Looper.getMainLooper().getThread();
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);

        EventBus.getDefault().post("from main");
        // Four entries means every mode has delivered once.
        await(() -> subscriber.got.size() == 4);
        assertSame(main, subscriber.got.get("post")[1]);
        assertSame(main, subscriber.got.get("main")[1]);
        assertNotSame(main, subscriber.got.get("background")[1]);
        assertNotSame(main, subscriber.got.get("async")[1]);

        subscriber.got.clear();
        Thread poster = new Thread(() -> EventBus.getDefault().post("from worker"));
        poster.start();
        // Joining makes sure the post has been made before the wait starts.
        poster.join();
        await(() -> subscriber.got.size() == 4);
        assertSame(poster, subscriber.got.get("post")[1]);
        assertSame(poster, subscriber.got.get("background")[1]);
        // A main-thread method posted from a worker still runs on main and gets the worker's
        // event.
        assertSame(main, subscriber.got.get("main")[1]);
        assertEquals("from worker", subscriber.got.get("main")[0]);
        assertNotSame(main, subscriber.got.get("async")[1]);

        EventBus.getDefault().unregister(subscriber);
        subscriber.got.clear();
        EventBus.getDefault().post("after");
        // An Integer matches none of the String-typed methods, so it would not reach them even
        // while registered.
        EventBus.getDefault().post(42);
        Thread.sleep(100);
        // The sleep gives other threads time, and idling the main looper runs any queued
        // main-thread delivery, so a late call would show up before the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, subscriber.got.size());
    }
}
