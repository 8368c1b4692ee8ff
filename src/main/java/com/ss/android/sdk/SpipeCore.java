/*
 * Keeps a process-wide app id, opens ShareActivity for a result with extras built from the item
 * being shared, and asks the SpipeData singleton for an item's comment count. ItemType converts
 * each item kind to the int code that both the share intent and the count lookup use. A null
 * ItemType is sent as code 0, the same code as ARTICLE.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.ss.android.sdk.activity.ShareActivity;
import com.ss.android.sdk.app.SpipeData;

public class SpipeCore {
    /**
     * Each constant carries the int code written to the "item_type" extra and passed to SpipeData;
     * ARTICLE is 0 and IMAGE is 1.
     */
    public enum ItemType {
        ARTICLE(0), 
        IMAGE(1);

        final int nativeInt; 
        private ItemType(int value) { 
            this.nativeInt = value; 
        }
        public int getValue() { 
            return nativeInt; 
        }
    }

    static final String TAG = "Spipe";

    public final static String KEY_USER_DATA = "user_data";
    public final static String KEY_USER_LABEL = "user_label";
    public final static String KEY_POST_COUNT = "post_count";

    public final static String LABEL_BUTTON = "label_button";
    public final static String LABEL_MORE = "label_more";

    /**
     * Static, so one value is shared by every caller in the process; it stays null until setAppId
     * runs, and nothing here checks it.
     */
    private static String mAppId = null;

    public static void setAppId(String appId) {
        mAppId = appId;
    }

    public static String getAppId() {
        return mAppId;
    }

    /**
     * String and parcelable extras are added only when non-null, so an absent value puts no key in
     * the intent, while item_type and expand_input are always set. If building or starting the
     * intent throws, the exception is only logged under TAG and the caller is not told.
     */
    public static void startSpipe(Activity activity, String dataUrl, String dataTitle, ItemType itemType, 
                               int requestCode, Parcelable data, String label, boolean expandInput, String defaultContent) {

        int itemIntType = 0;
        if (itemType != null) {
            itemIntType = itemType.getValue();
        }

        try {
            Intent intent = new Intent(activity, ShareActivity.class);

            if (dataTitle != null) {
                intent.putExtra("data_title", dataTitle);
            }

            if (dataUrl != null) {
                intent.putExtra("data_url", dataUrl);
            }

            intent.putExtra("item_type", itemIntType);

            if (data != null) {
                intent.putExtra(KEY_USER_DATA, data);
            }

            if (label != null) {
                intent.putExtra(KEY_USER_LABEL, label);
            }

            intent.putExtra("expand_input", expandInput);
            if (defaultContent != null) {
                intent.putExtra("default_text", defaultContent);
            }
             activity.startActivityForResult(intent, requestCode);
        }
        catch (Exception ex) {
            Log.e(TAG, "failed to start activity " + ex);
        }
    }

    /**
     * Returns -1 if any step throws, including getting the SpipeData instance; otherwise it
     * returns whatever SpipeData reports for the url, title and int item code (0 when itemType is
     * null).
     */
    public static int getCommentsCount(String dataUrl, String dataTitle, ItemType itemType) {
        int ret = -1;
        try {
            SpipeData data = SpipeData.instance();
            int itemIntType = 0;
            if (itemType != null) {
                itemIntType = itemType.getValue();
            }
            ret = data.getCommentsCount(dataUrl, dataTitle, itemIntType);
        } catch (Exception e) {
        }
        return ret;

    }


}
