/*
 * Reads one meta-data entry from the running application's own manifest.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestData {

    /**
     * The application meta-data value as a string (aapt keeps "1" and "true" as Integer and
     * Boolean), or null when it is absent.
     */
    public static String getString(Context context, String name) throws Exception {
        // A failed package manager lookup propagates to the caller as an exception; a missing
        // meta-data bundle or a missing key gives null.
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        if (info.metaData == null)
            return null;
        Object value = info.metaData.get(name);
        return value == null ? null : value.toString();
    }
}
