/*
 * Small view helpers for showing a short toast and converting density-independent pixels to
 * pixels.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {

    public static void displayToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static float dip2Px(Context context, float dip) {
        // The result is not rounded: at density 2.0, 16 dip gives 32.0.
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
