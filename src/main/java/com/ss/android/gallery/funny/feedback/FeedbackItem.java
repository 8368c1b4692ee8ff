/*
 * Holds one feedback message in public fields: ids, app key, text, publish time as a string of
 * seconds, and who sent it. It is Parcelable so that lists of messages can be carried in a Message
 * bundle.
 */
package com.ss.android.gallery.funny.feedback;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedbackItem implements Parcelable {

    public String id = null;

    public String appkey = null;

    public String uuid = null;

    public String content = null;

    public String pubdate = null;

    public int type = 0;// 表示是用户发送的(0),还是其他人发的

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {

    }

}
