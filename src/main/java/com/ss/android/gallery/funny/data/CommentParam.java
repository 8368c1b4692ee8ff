/*
 * Parcelable holder pairing a string key with an int position, defaulting to an empty key and
 * position -1.
 */
package com.ss.android.gallery.funny.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentParam implements Parcelable {

    public String mKey;
    public int mPos;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Position is written first, then the key; the Parcel constructor must read them in this
        // same order.
        dest.writeInt(mPos);
        dest.writeString(mKey);
    }

    public static final Parcelable.Creator<CommentParam> CREATOR = new Parcelable.Creator<CommentParam>() {
        public CommentParam createFromParcel(Parcel in) {
            return new CommentParam(in);
        }

        public CommentParam[] newArray(int size) {
            return new CommentParam[size];
        }
    };

    public CommentParam() {
        super();
        mKey = "";
        mPos = -1;
    }

    private CommentParam(Parcel in) {
        mPos = in.readInt();
        mKey = in.readString();
    }
}
