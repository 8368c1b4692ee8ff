/*
 * Callback through which a download reports its progress together with a caller-chosen extra
 * value.
 */
package com.ss.android.common.util;

public interface IDownloadPublisher<T> {
    void publishProgress(int progress, T extra);
}
