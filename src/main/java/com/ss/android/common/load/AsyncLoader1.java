/*
 * Shared state is the queue (its front runs next), the key-to-request map and the worker count,
 * all guarded by this object's monitor. loadData creates or joins a request and calls dispatch,
 * which starts worker threads up to mConcurrency. Each worker takes requests from the front, runs
 * doInBackground outside the lock and posts the result to the main looper, where the request
 * leaves the map and its targets are told. A request stays in the map while it runs, so later
 * calls for its key still join it.
 */
package com.ss.android.common.load;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads values by key on worker threads and hands each result to the main thread. Requests for
 * a key that is queued or running join it: one background run serves every target that asked.
 * The newest request is served first; past the capacity the oldest queued one is dropped.
 */
public class AsyncLoader1<K, P, E, V, R> {

    public interface LoaderProxy<K, P, E, V, R> {
        R doInBackground(K key, P param, E extra);

        void onLoaded(K key, P param, E extra, V view, R result);
    }

    static final int DEFAULT_CAPACITY = 16;
    static final int DEFAULT_CONCURRENCY = 2;

    static class Request<K, P, E, V> {
        final K key;
        final P param;
        final E extra;
        /**
         * Insertion-ordered and free of duplicates, so a view that asks twice is told once, in the
         * order the views arrived.
         */
        final Set<V> targets = new LinkedHashSet<V>();

        Request(K key, P param, E extra) {
            this.key = key;
            this.param = param;
            this.extra = extra;
        }
    }

    private final LoaderProxy<K, P, E, V, R> mProxy;
    private final int mCapacity;
    private final int mConcurrency;
    private final Deque<Request<K, P, E, V>> mQueue = new ArrayDeque<Request<K, P, E, V>>();
    private final Map<K, Request<K, P, E, V>> mRequests = new HashMap<K, Request<K, P, E, V>>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mWorkers;
    private boolean mPaused;
    private boolean mStopped;

    public AsyncLoader1(LoaderProxy<K, P, E, V, R> proxy) {
        this(DEFAULT_CAPACITY, DEFAULT_CONCURRENCY, proxy);
    }

    public AsyncLoader1(int capacity, int concurrency, LoaderProxy<K, P, E, V, R> proxy) {
        mCapacity = capacity;
        mConcurrency = concurrency;
        mProxy = proxy;
    }

    protected R doInBackground(K key, P param, E extra) {
        return mProxy.doInBackground(key, param, extra);
    }

    /**
     * Runs on the main thread; a null target (a prefetch) is told too.
     */
    protected void onLoaded(K key, P param, E extra, Set<V> targets, R result) {
        if (targets.isEmpty()) {
            mProxy.onLoaded(key, param, extra, null, result);
            return;
        }
        for (V view : targets)
            mProxy.onLoaded(key, param, extra, view, result);
    }

    /**
     * A target waits on one key at a time, so a recycled view leaves its earlier request.
     */
    public synchronized void loadData(K key, P param, E extra, V view) {
        if (mStopped)
            return;
        if (view != null) {
            // Keys are compared by identity or equals, so only requests for other keys lose the
            // view.
            for (Request<K, P, E, V> r : mRequests.values())
                if (r.key != key && !r.key.equals(key))
                    r.targets.remove(view);
        }
        Request<K, P, E, V> request = mRequests.get(key);
        if (request == null) {
            request = new Request<K, P, E, V>(key, param, extra);
            mRequests.put(key, request);
            mQueue.addFirst(request);
            // Past capacity, the request queued longest is dropped together with its map entry. At
            // capacity 16, the 17th new key drops the oldest one, whose views are never told.
            if (mQueue.size() > mCapacity)
                mRequests.remove(mQueue.removeLast().key);
        } else if (mQueue.remove(request)) {
            mQueue.addFirst(request);
        }
        if (view != null)
            request.targets.add(view);
        dispatch();
    }

    private void dispatch() {
        if (mPaused || mStopped)
            return;
        // Starts at most one worker per call and never more workers than there are queued
        // requests; with concurrency 2 and one queued request, only one starts.
        if (mWorkers < mConcurrency && mWorkers < mQueue.size()) {
            mWorkers++;
            Thread worker = new Thread("AsyncLoader") {
                @Override
                public void run() {
                    work();
                }
            };
            worker.setDaemon(true);
            worker.start();
        } else {
            notifyAll();
        }
    }

    private void work() {
        while (true) {
            final Request<K, P, E, V> request;
            synchronized (this) {
                if (mPaused || mStopped || mQueue.isEmpty()) {
                    // The count drops under the lock as the worker exits, so a later dispatch can
                    // start a replacement.
                    mWorkers--;
                    return;
                }
                request = mQueue.removeFirst();
            }
            R result = null;
            try {
                // Runs without the lock so loadData can keep adding views; an Exception thrown
                // here delivers a null result.
                result = doInBackground(request.key, request.param, request.extra);
            } catch (Exception e) {
            }
            final R value = result;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Set<V> targets;
                    synchronized (AsyncLoader1.this) {
                        // After stop nothing is delivered, even for loads that finished earlier.
                        if (mStopped)
                            return;
                        // Removed only here on the main thread, so views that joined while the
                        // load ran are still in the set. The copy lets callbacks call loadData
                        // without changing the set being iterated.
                        mRequests.remove(request.key);
                        targets = new LinkedHashSet<V>(request.targets);
                    }
                    onLoaded(request.key, request.param, request.extra, targets, value);
                }
            });
        }
    }

    /**
     * Holds queued work until resume; running loads finish.
     */
    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        // Each dispatch starts at most one worker, so it is called once per allowed worker.
        for (int i = 0; i < mConcurrency; i++)
            dispatch();
    }

    /**
     * Drops all work for good; nothing more is delivered.
     */
    public synchronized void stop() {
        mStopped = true;
        mQueue.clear();
        mRequests.clear();
    }

    /**
     * Drops queued requests that no view waits for; a shown view's request stays.
     */
    public synchronized void invalidate() {
        for (Iterator<Request<K, P, E, V>> it = mQueue.iterator(); it.hasNext();) {
            Request<K, P, E, V> r = it.next();
            // A request with no targets is a prefetch, or one whose views all moved to other keys.
            if (r.targets.isEmpty()) {
                it.remove();
                mRequests.remove(r.key);
            }
        }
    }
}
