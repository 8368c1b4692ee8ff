/*
 * Application subclass that sets up process-wide services at launch. It registers an init hook
 * that hands app setup to AppData.tryInit and turns on verbose logging when a manifest meta-data
 * flag is set. It then initializes the update helper with APPCONTEXT, the notification service
 * with the app name, a channel and NOTIFY_TIME, and the SDK app id. It keeps the application
 * context in a static field for APPCONTEXT and offers logging helpers that print only in debug
 * mode.
 */
package com.ss.android.gallery.funny;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ss.android.common.AppContext;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.app.NotifyService;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ManifestData;
import com.ss.android.sdk.SpipeCore;

public class FunnyGallery extends Application {
    public final static String APP_NAME = "funny_gallery";
    public final static String SDK_APP_ID = "11";

    /**
     * Passed unchanged to NotifyService.init.
     */
    static final int[] NOTIFY_TIME = {14, 22, 34, 42};
    
    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static Context context;
    public static final String META_DEBUG = "DEBUG_99FANG";
    private static boolean debug = false;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // AppData setup is not run here but deferred to whoever calls the registered hook.
        AppHooks.InitHook hook = new AppHooks.InitHook() {

            @Override
            public void tryInit(Context context) {
                AppData.tryInit(context);
            }
        };
        AppHooks.setInitHook(hook);
        
        try {
            String v = ManifestData.getString(this, META_DEBUG);
            if (v != null) {
                // The flag is matched case-insensitively against enable, on, 1 and true; any other
                // value, a missing key or a read error leaves debug off.
                if (v.equalsIgnoreCase("enable") 
                        || v.equalsIgnoreCase("on")
                        || v.equalsIgnoreCase("1")
                        || v.equalsIgnoreCase("true")) {
                    debug = true;
                    Logger.setLogLevel(Log.VERBOSE);
                }
            }
        } catch (Exception e) {
        }

        // APPCONTEXT is a static field created when the class loads, and its methods read the
        // context stored above.
        UpdateHelper.init(APPCONTEXT);
        String channel = null;
        try {
            channel = ManifestData.getString(this, "UMENG_CHANNEL");
        } catch (Exception e) {
        }
        // A missing, empty or unreadable channel falls back to a fixed default.
        if (channel == null || channel.length() == 0) {
            channel = "google";
        }
        NotifyService.init(this, FunnyGallery.APP_NAME, channel, NOTIFY_TIME);
        SpipeCore.setAppId(SDK_APP_ID);
    }
    
    public static Context getAppContext() {
        return context;
    }

    public static String getVersionName(Context context) {
        // Returned as is when the package lookup throws.
        String versionName = "-1";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
        }

        return versionName;
    }

    /**
     * Supplies shared library code with the app's name, version and context; log routes through
     * logE, so library logs show only in debug mode.
     */
    public static AppContext APPCONTEXT = new AppContext() {

        @Override
        public void log(String tag, String msg) {
            logE(tag, msg);
        }
        
        @Override
        public String getVersion() {
            return FunnyGallery.getVersionName(FunnyGallery.getAppContext());
        }
        
        @Override
        public Context getContext() {
            return FunnyGallery.getAppContext();
        }
        
        @Override
        public String getStringAppName() {
            return FunnyGallery.getAppContext().getString(R.string.app_name);
        }
        
        @Override
        public String getAppName() {
            return FunnyGallery.APP_NAME;
        }
    };
    
    /**
     * Behaves exactly like logE.
     */
    public static void MyLog(String tag, String msg) {
        if (debug) Log.e(tag, msg);
    }

    public static void println(String msg) {
        if (debug) System.out.println(msg);
    }
    
    public static void logE(String tag, String msg) {
        if (debug) Log.e(tag, msg);
    }
    
    public static void logI(String tag, String msg) {
        if (debug) Log.i(tag, msg);
    }
    
    public static void logV(String tag, String msg) {
        if (debug) Log.v(tag, msg);
    }
}
