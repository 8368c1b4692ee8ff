/*
 * Forwards every call to one wrapped AsyncLoader1, swapping the view and extra arguments on the
 * way in and back again in the proxy callbacks. Queueing, joining of requests, worker threads and
 * main-thread delivery therefore behave exactly as in AsyncLoader1.
 */
package com.ss.android.common.load;

/**
 * AsyncLoader1 with the view before the extra and an untyped result.
 */
public class AsyncLoader<K, P, V, E> {

    public interface LoaderProxy<K, P, V, E> {
        Object doInBackground(K key, P param, E extra);

        void onLoaded(K key, P param, V view, E extra, Object result);
    }

    private final AsyncLoader1<K, P, E, V, Object> mLoader;

    public AsyncLoader(LoaderProxy<K, P, V, E> proxy) {
        // Uses AsyncLoader1's default capacity and concurrency.
        this(AsyncLoader1.DEFAULT_CAPACITY, AsyncLoader1.DEFAULT_CONCURRENCY, proxy);
    }

    public AsyncLoader(int capacity, int concurrency, final LoaderProxy<K, P, V, E> proxy) {
        // The inner proxy bridges the two callback shapes: results are typed Object, and onLoaded
        // puts the view back ahead of the extra.
        mLoader = new AsyncLoader1<K, P, E, V, Object>(capacity, concurrency,
                new AsyncLoader1.LoaderProxy<K, P, E, V, Object>() {
                    @Override
                    public Object doInBackground(K key, P param, E extra) {
                        return proxy.doInBackground(key, param, extra);
                    }

                    @Override
                    public void onLoaded(K key, P param, E extra, V view, Object result) {
                        proxy.onLoaded(key, param, view, extra, result);
                    }
                });
    }

    public void loadData(K key, P param, V view, E extra) {
        mLoader.loadData(key, param, extra, view);
    }

    public void pause() {
        mLoader.pause();
    }

    public void resume() {
        mLoader.resume();
    }

    public void stop() {
        mLoader.stop();
    }

    public void invalidate() {
        mLoader.invalidate();
    }
}
