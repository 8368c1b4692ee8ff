/*
 * Parcelable record of one picture's metadata: id, tag, size, three image URLs, timestamps,
 * comment count, favourite flag, description and share URL. getThumbnail chooses which URL serves
 * as the small image. writeToParcel and the Parcel constructor must list the fields in the same
 * order.
 */
package com.ss.android.gallery.funny.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Picture implements Parcelable {
    public int mId;
    public String mTag;
    public int mWidth;
    public int mHeight;
    public String mUrl;
    public String mMiddle;
    public String mThumbnail;
    public long mTimeStamp;
    public int mCommentCount = -1;
    public String mDefaultComment;
    public int mIsFavored = 0;
    public String mDesc;
    public long mFavorTimeStamp;
    public String mShareUrl;

    public Picture() {
        super();
    }

    /**
     * A gif tag in any letter case selects mThumbnail; every other tag, null included, selects
     * mMiddle, because equalsIgnoreCase is called on the literal.
     */
    public String getThumbnail() {
        return "gif".equalsIgnoreCase(mTag) ? mThumbnail : mMiddle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly. mDefaultComment is not
        // written, so an unparcelled copy has it null.
        out.writeInt(mId);
        out.writeString(mTag);
        out.writeInt(mIsFavored);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeString(mUrl);
        out.writeString(mMiddle);
        out.writeString(mThumbnail);
        out.writeLong(mTimeStamp);
        out.writeInt(mCommentCount);
        out.writeString(mDesc);
        out.writeLong(mFavorTimeStamp);

        out.writeString(mShareUrl);
    }

    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    private Picture(Parcel in) {
        mId = in.readInt();
        mTag = in.readString();
        mIsFavored = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mUrl = in.readString();
        mMiddle = in.readString();
        mThumbnail = in.readString();
        mTimeStamp = in.readLong();
        mCommentCount = in.readInt();

        mDesc = in.readString();
        mFavorTimeStamp = in.readLong();

        mShareUrl = in.readString();
    }
}
