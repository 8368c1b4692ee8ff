/*
 * Adds a download helper that reports every failure, including a non-200 answer and an oversized
 * body, as null instead of an exception.
 */
package com.ss.android.sdk.util;

import java.io.IOException;

public class NetworkUtils extends com.ss.android.common.util.NetworkUtils {

    /**
     * The body of url, or null when it fails or passes maxSize bytes.
     */
    public static byte[] downloadFile(int maxSize, String url) {
        try {
            // The size cap throws inside readBody, which lands in the catch below.
            return readBody(open(url), maxSize);
        } catch (IOException e) {
            return null;
        }
    }
}
