/*
 * Makes the common CacheStrategy available in this package, with the same capacity constructor.
 */
package com.ss.android.sdk.util;

public class CacheStrategy<K, V> extends com.ss.android.common.load.CacheStrategy<K, V> {

    public CacheStrategy(int capacity) {
        super(capacity);
    }
}
