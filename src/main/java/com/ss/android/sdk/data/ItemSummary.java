package com.ss.android.sdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain counters and flags for an item; the comment list is final, so callers fill or clear it
 * rather than replace it.
 */
public class ItemSummary {
    public int mCommentCount;
    public int mDiggCount;
    public int mBuryCount;
    public int mFavoriteCount;
    public boolean mFlagDigg;
    public boolean mFlagBury;
    public boolean mFlagFavorite;
    public final List<CommentItem> mComments = new ArrayList<CommentItem>();
}
