/*
 * Evicted entries move to mWeak through onEvicted, and get falls back to that weak reference when
 * the strong map misses, returning null once the value is collected. put drops any weak entry for
 * its key so the new strong value wins.
 */
package com.ss.android.common.load;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A strong LRU cache whose entries stay reachable weakly once evicted, until they are collected.
 */
public class LRUWeakCache<K, V> extends CacheStrategy<K, V> {
    protected final HashMap<K, WeakReference<V>> mWeak = new HashMap<K, WeakReference<V>>();

    public LRUWeakCache() {
        super();
    }

    public LRUWeakCache(int capacity) {
        super(capacity);
    }

    @Override
    protected void onEvicted(K key, V value) {
        mWeak.put(key, new WeakReference<V>(value));
    }

    @Override
    public synchronized V get(K key) {
        V value = mMap.get(key);
        if (value != null)
            return value;
        WeakReference<V> ref = mWeak.get(key);
        return ref == null ? null : ref.get();
    }

    @Override
    public synchronized void put(K key, V value) {
        mWeak.remove(key);
        mMap.put(key, value);
    }

    /**
     * Keeps only the size most recent entries strongly.
     */
    public synchronized void shrink(int size) {
        // Later puts also evict against this new size.
        mCapacity = size;
        Iterator<Map.Entry<K, V>> it = mMap.entrySet().iterator();
        // Walks from the eldest, the least recently used, demoting the excess: ten entries shrunk
        // to 4 move the six oldest into mWeak.
        for (int excess = mMap.size() - size; excess > 0 && it.hasNext(); excess--) {
            Map.Entry<K, V> e = it.next();
            onEvicted(e.getKey(), e.getValue());
            it.remove();
        }
    }

    @Override
    public synchronized void clear() {
        mMap.clear();
        mWeak.clear();
    }
}
