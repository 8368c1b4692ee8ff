/*
 * Plain holder of an action name, key, success flag and count, with no logic.
 */
package com.ss.android.sdk.data;

public class ActionData {
    public String mAction;
    public String mKey;
    public boolean mSuccess;
    public int mNewCount;
}
