/*
 * Keeps downloaded pictures in a cache on external storage, laid out as <image dir><tag>/ with
 * each file named large_ or thumb_ plus the caller's key plus .dat, and reads them back as
 * bitmaps, bytes, streams or paths. Every path builder repeats the same concatenation, so a save
 * and a load only meet when both get the same tag and key. There are two cleanups: clearAllCache
 * empties the image directory except files of favorited pictures, and clearCache deletes files
 * older than a number of days. tryClearCache runs clearCache at most once a day on a background
 * thread.
 */
package com.ss.android.gallery.funny;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Process;

import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageManager {

	private static final String TAG = "ImageManager";

	public final static String LARGE_PREFIX = "large_";
	public final static String THUMB_PREFIX = "thumb_";

	/**
	 * Age in days that the daily background cleanup passes to clearCache.
	 */
	public final static int EXPIRE_DAYS = 2;

	private final String mPackageName;
	private String mCacheDir;
	private String mImageDir;
	private String mDownloadDir;

	/**
	 * The cache and image directories are created only when storage is mounted writable, so on
	 * other states later saves may fail; the download directory is never created here.
	 */
	public ImageManager(Context context) {
		mPackageName = context.getPackageName();
		mCacheDir = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/" + mPackageName + "/cache/";
		mImageDir = mCacheDir + "images/";
		mDownloadDir = Environment.getExternalStorageDirectory().toString()
				+ "/funnygallery";
		if (isSdcardWritable()) {
			File path = new File(mCacheDir);
			if (!path.exists()) {
				path.mkdirs();
			}
			path = new File(mImageDir);
			if (!path.exists()) {
				path.mkdirs();
			}
		}
	}

	public String getDownloadDir() {
		return mDownloadDir;
	}

	/**
	 * Also true for read-only mounts, so it tells only whether files can be read.
	 */
	public boolean isSdcardAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public boolean isSdcardWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// ////////////////////////////large cache check////////////////////////////

	public boolean saveImage(byte[] data, String tag, String url) {
		String fname = LARGE_PREFIX + url + ".dat";
		return BitmapUtils.saveImageData(data, mImageDir + tag, fname);
	}

	public Bitmap getImage(String tag, String url, int maxWidth, int maxHeight) {
		return getImage(tag, url, maxWidth, maxHeight, 8);
	}

	/**
	 * Reads the path saveImage writes, e.g. tag "gif" and key "ab12" give <image
	 * dir>gif/large_ab12.dat, decoded within maxWidth, maxHeight and sample; the four-argument
	 * overload uses a sample of 8.
	 */
	public Bitmap getImage(String tag, String url, int maxWidth, int maxHeight,
			int sample) {
		StringBuilder sb = new StringBuilder(mImageDir);
		sb.append(tag).append("/").append(LARGE_PREFIX).append(url)
				.append(".dat");
		return BitmapUtils.getBitmapFromSD(sb.toString(), maxWidth, maxHeight,
				sample);
	}

	public boolean isImageDownloaded(String tag, String url) {
		StringBuilder sb = new StringBuilder(mImageDir);
		sb.append(tag).append("/").append(LARGE_PREFIX).append(url)
				.append(".dat");
		File f = new File(sb.toString());
		return f.exists();
	}

	public String getImageTagDir(String tag) {
		return mImageDir + tag;
	}

	public String getImageName(String url) {
		return LARGE_PREFIX + url + ".dat";
	}

	public byte[] getByteArray(String tag, String url) {
		StringBuilder sb = new StringBuilder(mImageDir);
		sb.append(tag).append("/").append(LARGE_PREFIX).append(url)
				.append(".dat");
		return BitmapUtils.getByteArray(sb.toString());
	}

	public InputStream getInputStream(String tag, String url) {
		StringBuilder sb = new StringBuilder(mImageDir);
		sb.append(tag).append("/").append(LARGE_PREFIX).append(url)
				.append(".dat");
		return BitmapUtils.getInputStream(sb.toString());
	}

	public String getFilePath(String tag, String url) {
		StringBuilder sb = new StringBuilder(mImageDir);
		sb.append(tag).append("/").append(LARGE_PREFIX).append(url)
				.append(".dat");
		return sb.toString();
	}

	public boolean downloadImage(String tag, String url, String fileName) {
		StringBuilder sb = new StringBuilder(mImageDir);
		sb.append(tag).append("/").append(LARGE_PREFIX).append(url)
				.append(".dat");
		return BitmapUtils.saveInputStream(BitmapUtils.getInputStream(sb
				.toString()), mDownloadDir, fileName);
	}

	// ////////////////////////////thumb cache check////////////////////////////
	public boolean saveThumbnail(byte[] data, String tag, String url) {
		String fname = THUMB_PREFIX + url + ".dat";
		return BitmapUtils.saveImageData(data, mImageDir + tag, fname);
	}

	public Bitmap getThumbnail(String tag, String url) {
		StringBuilder sb = new StringBuilder(mImageDir);
		sb.append(tag).append("/").append(THUMB_PREFIX).append(url)
				.append(".dat");
		return BitmapUtils.getBitmapFromSD(sb.toString());
	}

	// ////////////////////////////others////////////////////////////

	public void clearAllCache() {
		// Names to keep are the MD5 of each favorite's picture URL and of its thumbnail URL, each
		// with the large_ prefix and .dat suffix, matching files that callers key by the MD5 of
		// the URL. Any exception, including one from the database query, is swallowed, so the
		// cache may be left as it was.
		try {
			if (isSdcardWritable()) {
				List<String> reserves = new ArrayList<String>();

				List<Picture> favors = PictureDBManager.getInstance()
						.queryByFavor(1);
				for (Picture picture : favors) {
					String url = picture.mUrl;
					url = DigestUtils.md5Hex(url);
					url = LARGE_PREFIX + url + ".dat";
					reserves.add(url);

					url = picture.getThumbnail();
					url = DigestUtils.md5Hex(url);
					url = LARGE_PREFIX + url + ".dat";
					reserves.add(url);
				}

				ToolUtils.clearDir(mImageDir, reserves);
			}
		} catch (Exception ex) {
			// Do nothing
		}
	}

	/**
	 * 清除过期的缓存
	 * 
	 * @param expireDays
	 *            有效天数，超过expireDays天的认为过期，才可以删除
	 */
	public void clearCache(int expireDays) {
		if (this.isSdcardWritable()) {
			processSubDirs(expireDays, new File(mImageDir));
		}
	}

	/**
	 * Only looks one level down: plain files directly in the image directory are skipped, and each
	 * subdirectory (one per tag) goes to checkDir.
	 */
	private void processSubDirs(int expireDays, File dir) {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}
			for (File file : files) {
				if (file.isDirectory()) {
					checkDir(expireDays, file);
				}
			}
		}
	}

	private void checkDir(int expireDays, File dir) {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}
			long curTime = System.currentTimeMillis();
			// With the default of 2 days this is 2 * 24 * 3600 * 1000 = 172,800,000 ms.
			long expireTime = expireDays * 24 * 3600 * 1000;
			for (File file : files) {
				// Directories nested inside a tag directory are not descended into; a file goes
				// only when its age is strictly greater than expireTime, and a failure on one file
				// does not stop the loop.
				if (file.isFile()) {
					try {
						long lastModified = file.lastModified();
						if (curTime - lastModified > expireTime) {
							file.delete();
						}
					} catch (Exception ex) {
						// do nothing
					}
				}
			}
		}
	}

	/**
	 * Only ever set to true, so once a cleanup thread has started, every later call in this
	 * process returns at once.
	 */
	private volatile static boolean mStarted = false;

	public static void tryClearCache(Context ctx) {
		if (mStarted) {
			return;
		} else {
			// Runs only when at least 86,400,000 ms (24 hours) have passed since the stored time;
			// that time is saved before the storage check, so a run skipped for unwritable storage
			// still counts as the day's attempt.
			long lastClearTime = AppData.getClearCacheTime(ctx);
			long cur = System.currentTimeMillis();
			if (cur - lastClearTime >= 24 * 3600 * 1000) {
				AppData.saveClearCacheTime(ctx, cur);
				final ImageManager manager = new ImageManager(ctx);
				if (manager.isSdcardWritable()) {
					mStarted = true;
					FunnyGallery.logV(TAG, "start clearing cache");
					Thread t = new Thread("ClearCache") {
						@Override
						public void run() {
							// Background priority keeps the deletions from competing with the UI;
							// exceptions from clearCache are dropped and only the elapsed time is
							// logged.
							Process
									.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
							long start = System.currentTimeMillis();
							try {
								manager.clearCache(EXPIRE_DAYS);
							} catch (Exception e) {
							}
							long end = System.currentTimeMillis();
							FunnyGallery.logV(TAG,
									"finish clearing cache, time: "
											+ (end - start) + " ms");
						}
					};
					t.start();
				}
			}
		}
	}
}
