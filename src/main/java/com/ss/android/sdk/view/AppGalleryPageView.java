/*
 * A page view that records the position of each touch event it receives, relative to this view,
 * for callers to read after the touch.
 */
package com.ss.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A page of app slots that remembers where it was last touched, in its own coordinates.
 */
public class AppGalleryPageView extends LinearLayout {
    private float mLastX;
    private float mLastY;

    public AppGalleryPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before the event reaches any child, so the values hold the latest event's
        // position even when a child consumes it.
        mLastX = ev.getX();
        mLastY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    public float getLastX() {
        return mLastX;
    }

    public float getLastY() {
        return mLastY;
    }
}
