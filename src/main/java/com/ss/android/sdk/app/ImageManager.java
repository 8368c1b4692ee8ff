/*
 * Stores avatar images as files on external storage, reads them back as scaled bitmaps, rounds
 * their corners and prunes old files. Each avatar file sits in a fixed directory under the
 * external storage root and is named from the prefix, the caller's key and a .dat suffix, so
 * saveAvatarImage and getAvatarImage must be given the same key. tryClearCache limits pruning to
 * once a day using a time kept in SpipeData and runs clearCache on a background thread. clearCache
 * deletes files older than the expiry only when the directory holds at least 100 entries.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.ss.android.sdk.util.BitmapUtils;

import java.io.File;

public class ImageManager {
    public static final String CACHE_DIR = "/Android/data/com.ss.spipe/cache";
    public static final String AVATAR_PREFIX = "avatar_";
    /**
     * 20 * 1024 = 20480; the same value is passed when reading cached avatars here and, from
     * CommentAdapter, when downloading them.
     */
    public static final int MAX_AVATAR_SIZE = 20 * 1024;
    public static final int EXPIRE_DAYS = 3;

    /**
     * Set when a clear thread starts and never reset in this class, so within one process at most
     * one clear thread is started.
     */
    private static volatile boolean mStarted = false;

    private String mCacheDir;
    private String mAvatarDir;

    /**
     * Paths are resolved once, at construction, from the external storage root, whether or not the
     * card is mounted at that moment.
     */
    public ImageManager() {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        mCacheDir = sdcard + CACHE_DIR;
        mAvatarDir = mCacheDir + "/avatar/";
    }

    /**
     * Read-only media counts as available for reading; isSdcardWritable requires MEDIA_MOUNTED.
     */
    public static boolean isSdcardAvailable() {
        String status = Environment.getExternalStorageState();
        return  Environment.MEDIA_MOUNTED.equals(status) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
    }

    public static boolean isSdcardWritable() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    public boolean saveAvatarImage(byte[] data, String key) {
        String fileName = AVATAR_PREFIX + key + ".dat";
        return BitmapUtils.saveImageData(data, mAvatarDir, fileName);
    }

    public Bitmap getAvatarImage(String key, int width, int height) {
        StringBuilder sb = new StringBuilder(mAvatarDir);
        sb.append(AVATAR_PREFIX).append(key).append(".dat");
        return BitmapUtils.getBitmapFromSD(sb.toString(), width, height, MAX_AVATAR_SIZE);
    }

    public Bitmap makeRoundedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectf = new RectF(rect);

        paint.setAntiAlias(true);
        // The canvas starts fully transparent so the area outside the rounded rectangle stays
        // clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // Draws an opaque rounded rectangle with 6-pixel corner radii; its colour only serves as a
        // mask.
        canvas.drawRoundRect(rectf, 6.0f, 6.0f, paint);

        // SRC_IN keeps the source pixels only where the mask was drawn, so the corners outside the
        // rounded rectangle end up transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public void clearCache(int expire) {
        if (isSdcardWritable()) {
            checkDir(expire, new File(mAvatarDir));
        }
    }

    private void checkDir(int expire, File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // Directories with fewer than 100 entries, subdirectories included in the count, are left
        // untouched.
        if (files == null || files.length == 0 || files.length < 100) {
            return;
        }
        long curr = System.currentTimeMillis();
        // With an expiry of 3 days the limit is 3 * 86400000 = 259200000 ms.
        long lim = expire * 24 * 3600 * 1000;
        for (File file : files) {
            if (file.isFile()) {
                try {
                    long mdf = file.lastModified();
                    // A file is deleted when it was last modified more than the limit ago; a
                    // failure on one file is ignored and the loop moves on.
                    if (curr - mdf > lim) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static void tryClearCache(Context context) {
        if (mStarted) {
            return;
        }

        final long MIN_INTERVAL = 24 * 3600 * 1000;
        SpipeData spipe = SpipeData.instance();
        long last = spipe.getLastClearTime();
        long curr = System.currentTimeMillis();
        // Runs at most once per 24 hours, measured from the saved last-clear time.
        if (curr - last >= MIN_INTERVAL) {
            // The time is saved before the storage check, so an unwritable card still postpones
            // the next attempt by a day.
            spipe.saveLastClearTime(context, curr);
            if (isSdcardWritable()) {
                mStarted = true;
                Log.d(SpipeData.TAG, "start clear cache");

                Thread t = new Thread("ClearCache") {
                    @Override
                    public void run() {
                        // Background priority keeps the file scan from competing with UI work.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        long from = System.currentTimeMillis();
                        try {
                            new ImageManager().clearCache(EXPIRE_DAYS);
                        } catch (Exception e) {
                        }
                        long to = System.currentTimeMillis();
                        Log.d(SpipeData.TAG, "clear cache finished, time: " + (to - from) + " ms");
                    }
                };
                t.start();
            }
        }
    }
}
