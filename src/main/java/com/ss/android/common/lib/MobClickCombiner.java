/*
 * Static pass-throughs to the analytics agent: each method forwards its arguments unchanged, so
 * error logging, session resume and pause, and labelled events all go through one class.
 */
package com.ss.android.common.lib;

import android.content.Context;

import com.mobclick.android.MobclickAgent;

/**
 * The app's one door to the analytics SDK.
 */
public class MobClickCombiner {

    public static void setAppName(String appName, String versionName, Context context) {
        MobclickAgent.setAppName(appName, versionName);
    }

    public static void onError(Context context) {
        MobclickAgent.onError(context);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    /**
     * Records one named event with its label against the given context.
     */
    public static void onEvent(Context context, String event, String label) {
        MobclickAgent.onEvent(context, event, label);
    }
}
