/*
 * On every scroll, passes the listener the new and old tops together with the top and height it
 * passed on the previous call. It then fires onScrollToBottom while the view is scrolling down
 * near the child's end.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling, and the moment the end of the shorter column (the
 * content's end less the listener's threshold) comes into view.
 */
public class FlowScrollView extends ScrollView {

    public interface FlowListener {
        void onScrollChanged(int t, int oldt, int lastt, int depth, int lastDepth);

        void onScrollToBottom();

        int getBottomThreshold();
    }

    private FlowListener mListener;
    private int mLastT;
    private int mLastDepth;

    public FlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFLowListener(FlowListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener == null)
            return;
        int depth = getHeight();
        mListener.onScrollChanged(t, oldt, mLastT, depth, mLastDepth);
        mLastT = t;
        // Saved after the call so the next call sees these as the previous values.
        mLastDepth = depth;
        View child = getChildAt(0);
        // With a 3000 px child, an 800 px view and a threshold of 200, this fires on every
        // downward scroll once t reaches 2000.
        if (child != null && t > oldt && t + depth >= child.getHeight() - mListener.getBottomThreshold())
            mListener.onScrollToBottom();
    }
}
