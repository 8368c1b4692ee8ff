/*
 * Every method body is empty, so nothing is recorded, unlike the real SDK, which logs sessions and
 * events.
 */
package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the outside analytics SDK, which no registry serves: it keeps the app's calls and
 * sends nothing anywhere.
 */
public class MobclickAgent {

    public static void setAppName(String appName, String versionName) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String event, String label) {
    }
}
