/*
 * Pull-to-refresh around a ScrollView handed in later through setScrollView.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullableScrollView extends PullToRefreshBase<ScrollView> {

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Attaches the scroll view at once, so its children can be found from the window.
     */
    public void setScrollView(ScrollView scrollView) {
        setContent(scrollView);
    }

    @Override
    protected boolean isReadyForPull() {
        // Without a scroll view set it is never ready; otherwise a pull starts only when the view
        // is scrolled to the very top.
        return mContent != null && mContent.getScrollY() == 0;
    }
}
