/*
 * Thin wrapper over android.util.Log that prints only at or above a static level.
 */
package com.ss.android.common.util;

import android.util.Log;

/**
 * android.util.Log behind a level gate; only WARN and above print until setLogLevel lowers it.
 */
public class Logger {
    /**
     * The platform constants rise from VERBOSE to WARN, so setLogLevel(Log.DEBUG) lets d and w
     * print while v stays silent.
     */
    private static int mLevel = Log.WARN;

    public static void setLogLevel(int level) {
        mLevel = level;
    }

    public static void v(String tag, String msg) {
        if (mLevel <= Log.VERBOSE)
            Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (mLevel <= Log.DEBUG)
            Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (mLevel <= Log.WARN)
            Log.w(tag, msg);
    }
}
