/*
 * Adds two operations to the common LRU weak cache, working on its inherited strong map mMap and
 * weak map mWeak: storing a value weakly only, and demoting every strong entry to a weak one.
 */
package com.ss.android.sdk.util;

import java.lang.ref.WeakReference;
import java.util.Map;

public class LRUWeakCache<K, V> extends com.ss.android.common.load.LRUWeakCache<K, V> {

    public LRUWeakCache(int capacity) {
        super(capacity);
    }

    /**
     * Holds the value weakly only.
     */
    public synchronized void putWeak(K key, V value) {
        // Any strong entry is dropped first, so the key ends up held only weakly.
        mMap.remove(key);
        mWeak.put(key, new WeakReference<V>(value));
    }

    /**
     * Drops every strong reference and keeps the weak ones.
     */
    public synchronized void release() {
        for (Map.Entry<K, V> e : mMap.entrySet())
            mWeak.put(e.getKey(), new WeakReference<V>(e.getValue()));
        // Values stay reachable only while something else holds them, after which the garbage
        // collector may drop them.
        mMap.clear();
    }
}
