/*
 * Extends the common bitmap helpers with a file-size limit. Its static four-int getBitmapFromSD
 * hides the parent's one of the same signature, so only calls made through this class get the byte
 * cap; the parent's shorter overloads still reach the parent's version.
 */
package com.ss.android.sdk.util;

import android.graphics.Bitmap;

import java.io.File;

public class BitmapUtils extends com.ss.android.common.util.BitmapUtils {

    /**
     * Here the 4th argument is a byte cap: a larger file is not decoded.
     */
    public static Bitmap getBitmapFromSD(String path, int maxWidth, int maxHeight, int maxSize) {
        // File.length is 0 for a missing file, so such a path passes this check and the parent
        // then returns null.
        if (path == null || new File(path).length() > maxSize)
            return null;
        return com.ss.android.common.util.BitmapUtils.getBitmapFromSD(path, maxWidth, maxHeight, Integer.MAX_VALUE);
    }
}
