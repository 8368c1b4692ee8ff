/*
 * Contract giving shared code the app's version, names, Android context and logging.
 */
package com.ss.android.common;

import android.content.Context;

public interface AppContext {
    String getVersion();

    String getAppName();

    String getStringAppName();

    Context getContext();

    void log(String tag, String msg);
}
