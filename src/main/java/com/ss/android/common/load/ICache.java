/*
 * Minimal get, put and clear contract that CacheStrategy implements.
 */
package com.ss.android.common.load;

public interface ICache<K, V> {
    V get(K key);

    void put(K key, V value);

    void clear();
}
