/*
 * Exercises the app's caches and background loaders: a strong LRU cache evicts the least recently
 * used entry, weak caches still return evicted values while a reference to them lives, and
 * AsyncLoader1 and MultiAsyncLoader run work off the main thread, pass results back on it, and
 * obey pause, resume, stop and invalidate.
 */
package com.ss.android.common.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.sdk.util.MultiAsyncLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CachesAndLoadersTest {

    @Test
    public void cachesEvictTheLeastRecentlyUsedAndKeepItWeakly() {
        // Capacity 2: reading "a" makes it most recent, so putting "c" evicts "b".
        CacheStrategy<String, Object> strong = new CacheStrategy<String, Object>(2);
        strong.put("a", "A");
        strong.put("b", "B");
        strong.get("a");
        strong.put("c", "C");
        assertNull(strong.get("b"));
        assertEquals("A", strong.get("a"));

        Object held = new Object();
        // With capacity 1 "held" leaves the strong part when "other" arrives, yet get still
        // returns it because the local variable keeps the object alive behind a weak reference.
        LRUWeakCache<String, Object> weak = new LRUWeakCache<String, Object>(1);
        weak.put("held", held);
        weak.put("other", new Object());
        assertSame(held, weak.get("held"));

        LRUWeakCache<String, Object> shrinking = new LRUWeakCache<String, Object>(3);
        Object one = new Object();
        shrinking.put("1", one);
        shrinking.put("2", "2");
        shrinking.put("3", "3");
        // Shrinking to one entry and adding "4" leaves "3" out of the strong map, while "1" is
        // still found because one keeps it reachable.
        shrinking.shrink(1);
        shrinking.put("4", "4");
        assertNull(shrinking.mMap.get("3"));
        assertSame(one, shrinking.get("1"));

        com.ss.android.sdk.util.LRUWeakCache<String, Object> sdk = new com.ss.android.sdk.util.LRUWeakCache<String, Object>(4);
        sdk.put("k", held);
        // After release the strong map holds nothing, and putWeak does not add to it, yet both
        // values come back through get while held and one are referenced here.
        sdk.release();
        sdk.putWeak("w", one);
        assertTrue(sdk.mMap.isEmpty());
        assertSame(held, sdk.get("k"));
        assertSame(one, sdk.get("w"));
    }

    /**
     * Records what the loader does: runs counts doInBackground calls made on worker threads,
     * offMain stays true only if none ran on the main looper, and loaded lists view=result pairs
     * as they are delivered.
     */
    static class Recorder implements AsyncLoader1.LoaderProxy<String, String, Void, String, String> {
        final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
        final AtomicInteger runs = new AtomicInteger();
        volatile boolean offMain = true;

        @Override
        public String doInBackground(String key, String param, Void extra) {
            runs.incrementAndGet();
            // The &= makes a single main-thread run turn offMain false for good.
            offMain &= Looper.myLooper() != Looper.getMainLooper();
            return param.toUpperCase();
        }

        @Override
        public void onLoaded(String key, String param, Void extra, String view, String result) {
            // Failing here shows a result was delivered off the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            loaded.add(view + "=" + result);
        }
    }

    @Test
    public void loaderWorksOffTheMainThreadAndHandsResultsToIt() {
        Recorder proxy = new Recorder();
        AsyncLoader1<String, String, Void, String, String> loader = new AsyncLoader1<>(8, 2, proxy);
        loader.loadData("k", "x", null, "v1");
        // waitUntil keeps idling the main looper so the delivery posted by the worker can run.
        AppHost.waitUntil(() -> proxy.loaded.size() == 1);
        assertEquals("v1=X", proxy.loaded.get(0));
        assertTrue(proxy.offMain);
    }

    @Test
    public void pauseHoldsWorkUntilResumeAndStopDropsIt() throws Exception {
        Recorder proxy = new Recorder();
        AsyncLoader1<String, String, Void, String, String> loader = new AsyncLoader1<>(8, 1, proxy);
        loader.pause();
        loader.loadData("k", "x", null, "v");
        // The sleep gives a worker time to run and idle flushes any delivery, so zero runs proves
        // the paused loader held the job.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, proxy.runs.get());
        loader.resume();
        AppHost.waitUntil(() -> proxy.loaded.size() == 1);

        loader.pause();
        loader.loadData("j", "y", null, "w");
        // stop comes after the job is queued, and runs staying at 1 after resume shows the queued
        // job was dropped instead of run.
        loader.stop();
        loader.resume();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, proxy.runs.get());
    }

    @Test
    public void invalidateDropsPrefetchesButKeepsWhatAViewWaitsFor() throws Exception {
        Recorder proxy = new Recorder();
        AsyncLoader1<String, String, Void, String, String> loader = new AsyncLoader1<>(8, 1, proxy);
        loader.pause();
        // A null view marks this load as a prefetch that no view waits for.
        loader.loadData("prefetch", "p", null, null);
        loader.loadData("shown", "s", null, "page");
        // invalidate is called while paused, so both jobs are still queued when it runs.
        loader.invalidate();
        loader.resume();
        AppHost.waitUntil(() -> proxy.loaded.size() == 1);
        // The extra sleep and idle give a dropped prefetch time to show up late, so the
        // single-entry list is meaningful.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("page=S"), proxy.loaded);
    }

    @Test
    public void duplicateKeysShareOneRunAndEveryTargetIsTold() {
        AtomicInteger runs = new AtomicInteger();
        List<Set<String>> told = new ArrayList<Set<String>>();
        MultiAsyncLoader<String, String, Void, String, String> loader = new MultiAsyncLoader<>(
                new MultiAsyncLoader.LoaderProxy<String, String, Void, String, String>() {
                    @Override
                    public String doInBackground(String key, String param, Void extra) {
                        runs.incrementAndGet();
                        return param;
                    }

                    @Override
                    public void onLoaded(String key, String param, Void extra, Set<String> targets, String result) {
                        told.add(targets);
                    }
                });
        loader.pause();
        // Two loads with key "k" but different targets are queued while paused so they can merge.
        loader.loadData("k", "x", null, "a");
        loader.loadData("k", "x", null, "b");
        loader.resume();
        AppHost.waitUntil(() -> told.size() == 1);
        assertEquals(1, runs.get());
        // One background run serves both targets, and onLoaded gets a set containing both "a" and
        // "b".
        assertEquals(2, told.get(0).size());
    }
}
