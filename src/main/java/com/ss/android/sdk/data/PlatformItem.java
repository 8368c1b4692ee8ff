/*
 * Name and resource are fixed at construction, while login, selection and expiry can change.
 */
package com.ss.android.sdk.data;

public class PlatformItem {
    public final String mName;
    public final int mResource;
    public boolean mLogin;
    public boolean mSelected;
    /** Seconds. */
    public long mExpire;

    public PlatformItem(String name, int resource) {
        mName = name;
        mResource = resource;
    }
}
