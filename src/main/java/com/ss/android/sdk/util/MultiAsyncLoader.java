/*
 * Adapts AsyncLoader1 to a proxy interface: the parent gets no proxy of its own, and the two
 * overridden hooks forward the background work and the completion, with the full set of targets,
 * to mMultiProxy.
 */
package com.ss.android.sdk.util;

import com.ss.android.common.load.AsyncLoader1;

import java.util.Set;

/**
 * AsyncLoader1 whose proxy is told once per key with every target that asked for it.
 */
public class MultiAsyncLoader<K, P, E, T, R> extends AsyncLoader1<K, P, E, T, R> {

    public interface LoaderProxy<K, P, E, T, R> {
        R doInBackground(K key, P param, E extra);

        void onLoaded(K key, P param, E extra, Set<T> targets, R result);
    }

    private final LoaderProxy<K, P, E, T, R> mMultiProxy;

    public MultiAsyncLoader(LoaderProxy<K, P, E, T, R> proxy) {
        // The parent receives null because both hooks it would call are overridden here and routed
        // to mMultiProxy.
        super(null);
        mMultiProxy = proxy;
    }

    @Override
    protected R doInBackground(K key, P param, E extra) {
        return mMultiProxy.doInBackground(key, param, extra);
    }

    @Override
    protected void onLoaded(K key, P param, E extra, Set<T> targets, R result) {
        mMultiProxy.onLoaded(key, param, extra, targets, result);
    }
}
