/*
 * Static helpers for decoding bitmaps from bytes or files and for moving bytes between streams,
 * files and directories. Both decoders take two passes: a bounds-only decode gives the picture
 * size, sampleSize turns that and the limits into a power-of-two step, and a second decode applies
 * it. The file helpers return null or false instead of throwing, and each stream they open or are
 * handed is closed through close before they return.
 */
package com.ss.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * The power of two that brings width x height within maxWidth x maxHeight (0 means no bound),
     * at most maxSample.
     */
    static int sampleSize(int width, int height, int maxWidth, int maxHeight, int maxSample) {
        // Doubling starts at 1 and stops at the first power of two that fits, or at maxSample. For
        // example, a 1000 x 600 picture with maxWidth 300 and no height bound goes 1, 2, 4 and
        // stops at 4 (1000 / 4 = 250), while maxSample 1 always gives 1.
        int sample = 1;
        while (sample < maxSample
                && ((maxWidth > 0 && width / sample > maxWidth) || (maxHeight > 0 && height / sample > maxHeight)))
            sample *= 2;
        return sample;
    }

    /**
     * Returns null for null data and for bytes whose bounds cannot be read; otherwise it decodes
     * with no cap on the step.
     */
    public static Bitmap decodeBitmap(byte[] data, int maxWidth, int maxHeight) {
        if (data == null)
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // A zero or negative width after the bounds pass means the bytes are not a picture the
        // platform can decode, so the second pass is skipped.
        if (opts.outWidth <= 0)
            return null;
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxWidth, maxHeight, Integer.MAX_VALUE);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    public static Bitmap getBitmapFromSD(String path) {
        // A maxSample of 1 stops sampleSize at once, so the file decodes at full size.
        return getBitmapFromSD(path, 0, 0, 1);
    }

    /**
     * Halves the picture while it stays at least width wide; the callers scale the rest.
     */
    public static Bitmap getBitmapFromSD(String path, int width) {
        // Width 300 gives maxWidth 599: a 1000-pixel-wide picture halves once to 500 and stops,
        // which is at least 300 and under 600. Width 0 gives -1, which counts as no bound.
        return getBitmapFromSD(path, width * 2 - 1, 0, Integer.MAX_VALUE);
    }

    /**
     * Decodes the file subsampled to fit maxWidth x maxHeight, by a factor of at most sample.
     */
    public static Bitmap getBitmapFromSD(String path, int maxWidth, int maxHeight, int sample) {
        // A missing path or a directory returns null before any decode is tried.
        if (path == null || !new File(path).isFile())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0)
            return null;
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxWidth, maxHeight, sample);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    public static boolean saveImageData(byte[] data, String dir, String fileName) {
        // Null data returns false without touching the directory.
        return data != null && saveInputStream(new ByteArrayInputStream(data), dir, fileName);
    }

    public static byte[] getByteArray(String path) {
        InputStream in = getInputStream(path);
        if (in == null)
            return null;
        try {
            // Reads the whole file into memory, and any read error becomes null; the stream is
            // closed either way.
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * A missing or unreadable file gives null rather than an exception.
     */
    public static InputStream getInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveInputStream(InputStream in, String dir, String fileName) {
        if (in == null)
            return false;
        FileOutputStream out = null;
        try {
            // The result of mkdirs is ignored; if the directory still does not exist, the
            // FileOutputStream constructor throws and the method returns false.
            new File(dir).mkdirs();
            out = new FileOutputStream(new File(dir, fileName));
            // An existing file of the same name is overwritten from its start.
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed on success and on failure, so the caller must not reuse the
            // stream it passed in.
            close(out);
            close(in);
        }
    }

    /**
     * Errors while closing are swallowed, so a caller's true result is not turned into a failure.
     */
    private static void close(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
        }
    }
}
