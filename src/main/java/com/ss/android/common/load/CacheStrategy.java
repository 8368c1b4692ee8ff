/*
 * Holds entries in an access-ordered LinkedHashMap, so every get or put moves the entry to the end
 * and the eldest is the least recently used. After each put the map asks removeEldestEntry, which
 * evicts once size exceeds mCapacity and first hands the entry to onEvicted.
 */
package com.ss.android.common.load;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A strong LRU cache: past its capacity the least recently used entry goes.
 */
public class CacheStrategy<K, V> implements ICache<K, V> {
    static final int DEFAULT_CAPACITY = 16;

    protected int mCapacity;
    protected final LinkedHashMap<K, V> mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // With capacity 2, putting a and b, getting a, then putting c evicts b.
            if (size() <= mCapacity)
                return false;
            onEvicted(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public CacheStrategy() {
        this(DEFAULT_CAPACITY);
    }

    public CacheStrategy(int capacity) {
        mCapacity = capacity;
    }

    protected void onEvicted(K key, V value) {
    }

    @Override
    public synchronized V get(K key) {
        return mMap.get(key);
    }

    @Override
    public synchronized void put(K key, V value) {
        mMap.put(key, value);
    }

    @Override
    public synchronized void clear() {
        mMap.clear();
    }
}
