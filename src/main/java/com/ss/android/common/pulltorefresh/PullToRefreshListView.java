/*
 * Pull-to-refresh around a ListView that it creates itself.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContent(new ListView(context));
    }

    @Override
    protected boolean isReadyForPull() {
        // Ready when the first item is shown with its top not above the list's top padding, or
        // when the list has no children.
        return mContent.getFirstVisiblePosition() == 0
                && (mContent.getChildCount() == 0 || mContent.getChildAt(0).getTop() >= mContent.getPaddingTop());
    }
}
