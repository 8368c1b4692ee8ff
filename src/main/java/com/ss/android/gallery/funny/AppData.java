/*
 * Holds process-wide app state in static fields: per-tag cover keys, cached picture lists,
 * has-more flags and download-enabled flags, plus a cache clear time and a background-download
 * flag. loadData fills the cover and download-enabled maps for four fixed tags and the two scalars
 * from a private preferences file, and saveData writes the same keys back. The setters change
 * memory only, so a change survives a restart only once saveData has run. Picture lists and
 * has-more flags are never persisted. tryInit runs the one-time startup, including starting
 * DownloadService, and then loads the saved settings.
 */
package com.ss.android.gallery.funny;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mobclick.android.MobclickAgent;
import com.ss.android.common.app.NotifyService;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.funny.data.Picture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppData {

    public final static String SP_APP_SETTING = "app_setting";
    public final static String PREFIX_DOWNLOAD = "download_";
    public final static int OFFLINE_COUNT = 200;
    
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, passed by DownloadService as the size cap for each
     * downloaded image.
     */
    public final static int MAX_IMAGE_SIZE = 10 * 1024 * 1024;
    public final static int THRESHOLD_SCALE = 8;
    public final static int QUERY_THRESHOLD = 6;
    public final static int QUERY_COUNT = 20;
    public final static int DOWNLOAD_IN_BACKGROUND_COUNT = 20;
    
    private final static String KEY_CLEAR_CACHE_TIME = "clear_cache_time";
    private final static String KEY_DOWNLOAD_IN_BACKGROUND = "download_in_background";
    
    public final static String BUNDLE_DATA = "data";
    public final static String BUNDLE_INDEX = "index";
    public final static String BUNDLE_TAG = "tag";
    public final static String BUNDLE_OFFSET = "offset";
    public final static String BUNDLE_TITLE = "title";
    public final static String BUNDLE_EXCLUSIVE = "exclusive";

    /**
     * These initial values act as the defaults that loadData passes to the preference getters, so
     * a missing key keeps them.
     */
    private static long mClearCacheTime = 0L;
    private static boolean mDownloadInBackground = false;
    
    public final static Map<String, String> mCoverMap = new HashMap<String, String>();
    public final static Map<String, ArrayList<Picture>> mDataMap = new HashMap<String, ArrayList<Picture>>();
    /**
     * Both flag maps store 1 or 0 rather than booleans, and the getters read a missing tag as 0 or
     * false.
     */
    public final static Map<String, Integer> mDataHasMoreMap = new HashMap<String, Integer>();
    public final static Map<String, Integer> mDownloadEnabledMap = new HashMap<String, Integer>();
    
    /**
     * Set only after every startup step has returned, so if a step throws, the next call reruns
     * the whole sequence.
     */
    private static boolean mInited = false;

    public static void tryInit(Context context) {
        if (!mInited) {
            MobClickCombiner.setAppName(FunnyGallery.APP_NAME, FunnyGallery.getVersionName(context), context);
            MobclickAgent.updateOnlineConfig(context);
            NotifyService.scheduleAlarm(context);
            // This must come before startService, because DownloadService.handleCommand stops the
            // service when the explicit-start flag is not set.
            DownloadService.setExplicitStarted();
            Intent i = new Intent(context, DownloadService.class);
            context.startService(i);
            AppData.loadData(context);
            mInited = true;
        }
    }
    
    public static void loadData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        // Covers missing from preferences load as empty strings, while each download flag defaults
        // to 1, so all four tags start enabled on a first run.
        mCoverMap.put("meng", sp.getString("meng", ""));
        mCoverMap.put("heavy", sp.getString("heavy", ""));
        mCoverMap.put("comic", sp.getString("comic", ""));
        mCoverMap.put("gif", sp.getString("gif", ""));
        mDownloadEnabledMap.put("meng", sp.getInt(PREFIX_DOWNLOAD + "meng", 1));
        mDownloadEnabledMap.put("heavy", sp.getInt(PREFIX_DOWNLOAD + "heavy", 1));
        mDownloadEnabledMap.put("comic", sp.getInt(PREFIX_DOWNLOAD + "comic", 1));
        mDownloadEnabledMap.put("gif", sp.getInt(PREFIX_DOWNLOAD + "gif", 1));
        mClearCacheTime = sp.getLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        mDownloadInBackground = sp.getBoolean(KEY_DOWNLOAD_IN_BACKGROUND, mDownloadInBackground);
    }
    
    public static void saveData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // getCover returns null for a tag that was never loaded or set.
        editor.putString("meng", getCover("meng"));
        editor.putString("heavy", getCover("heavy"));
        editor.putString("comic", getCover("comic"));
        editor.putString("gif", getCover("gif"));
        editor.putInt(PREFIX_DOWNLOAD + "meng", getDownloadEnabled("meng"));
        editor.putInt(PREFIX_DOWNLOAD + "heavy", getDownloadEnabled("heavy"));
        editor.putInt(PREFIX_DOWNLOAD + "comic", getDownloadEnabled("comic"));
        editor.putInt(PREFIX_DOWNLOAD + "gif", getDownloadEnabled("gif"));
        editor.putLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        editor.putBoolean(KEY_DOWNLOAD_IN_BACKGROUND, mDownloadInBackground);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }
    
    /**
     * Returns the in-memory value, which matches storage only after loadData has run; the context
     * argument is not read.
     */
    public static long getClearCacheTime(Context context) {
        return mClearCacheTime;
    }
    
    public static void saveClearCacheTime(Context context, long time){
        mClearCacheTime = time;
    }
    
    public static boolean isDownloadInBackground(){
        return mDownloadInBackground;
    }
    
    public static void setDownloadInBackground(boolean download){
        mDownloadInBackground = download;
    }

    public static String getCover(String tag) {
        return mCoverMap.get(tag);
    }
    
    public static void setCover(String tag, String cover) {
        mCoverMap.put(tag, cover);
    }
    
    /**
     * Creates and registers an empty list on first access, so every caller for a tag shares one
     * list instance and changes to it show up in mDataMap.
     */
    public static ArrayList<Picture> getData(String tag) {
        ArrayList<Picture> data = mDataMap.get(tag);
        if (data == null) {
            data = new ArrayList<Picture>();
            mDataMap.put(tag, data);
        }
        return data;
    }
    
    /**
     * Returns the raw stored 0 or 1, or 0 for an absent tag; saveData relies on this, so an absent
     * tag is saved as disabled.
     */
    public static int getDownloadEnabled(String tag) {
        Integer n = mDownloadEnabledMap.get(tag);
        return (n == null) ? 0 : n.intValue();
    }
    
    /**
     * Only a stored value of exactly 1 counts as enabled.
     */
    public static boolean isDownloadEnabled(String tag) {
        Integer n = mDownloadEnabledMap.get(tag);
        return (n == null) ? false : (n.intValue() == 1);
    }
    
    public static void setDownloadEnabled(String tag, boolean enabled) {
        if (enabled) {
            mDownloadEnabledMap.put(tag, 1);
        } else {
            mDownloadEnabledMap.put(tag, 0);
        }
    }
    
    public static boolean hasMoreData(String tag) {
        Integer n = mDataHasMoreMap.get(tag);
        return (n == null) ? false : (n.intValue() == 1);
    }
    
    public static void setHasMoreData(String tag, boolean more) {
        if (more) {
            mDataHasMoreMap.put(tag, 1);
        } else {
            mDataHasMoreMap.put(tag, 0);
        }
    }
    
    /**
     * Picks the picture with the most comments and stores the MD5 hex of its thumbnail URL as the
     * cover. The comparison is strict and starts from 0, so ties keep the earlier picture, and an
     * empty list or all-zero counts leave the old cover. Example: counts 3, 7, 7, 2 set the cover
     * from the first picture, then replace it with the second, and stop there.
     */
    public static void pickCover(String tag) {
        ArrayList<Picture> pics = getData(tag);
        int maxHot = 0;
        for (Picture p: pics) {
            if (p.mCommentCount > maxHot) {
                maxHot = p.mCommentCount;
                String url = p.getThumbnail();
                String cover = DigestUtils.md5Hex(url);
                setCover(tag, cover);
            }
        }
    }
}
