/*
 * Plain record of one comment: ids, time, author, content, avatar and platform.
 */
package com.ss.android.sdk.data;

public class CommentItem {
    public long mId;
    public long mOriginId;
    /** Seconds. */
    public long mPushlishTime;
    public String mUserName;
    public String mContent;
    public String mAvatar;
    public String mPlatform;
}
