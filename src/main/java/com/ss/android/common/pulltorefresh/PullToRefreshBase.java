/*
 * Lays out vertically a header, inflated at height 0, above the content a subclass adds through
 * setContent. onInterceptTouchEvent takes the gesture once a downward drag passes the touch slop
 * while isReadyForPull holds. onTouchEvent then sizes the header to half the drag, flips between
 * pull and release at mThreshold, and on lifting past it enters the refreshing state and calls the
 * listener. onRefreshComplete collapses the header again.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.gallery.base.R;

/**
 * A header above a content view: pulling the content down from its top opens the header, and
 * letting go past the header's threshold starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * mState moves from PULL to RELEASE and back during a drag, from RELEASE to REFRESHING on
     * lift, and back to PULL through onRefreshComplete.
     */
    static final int STATE_PULL = 0;
    static final int STATE_RELEASE = 1;
    static final int STATE_REFRESHING = 2;
    static final float THRESHOLD_DIP = 60;

    private final View mHeader;
    private final TextView mHeaderText;
    private final ImageView mHeaderImage;
    private final View mHeaderProgress;
    private final int mThreshold;
    private final int mTouchSlop;
    protected T mContent;
    private OnRefreshListener mListener;
    private int mState = STATE_PULL;
    private float mDownY;
    private boolean mPulling;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
        mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // 60 dip in pixels: at density 2 this is 120 px, and since the header grows by half the
        // drag, the finger must move 240 px.
        mThreshold = (int) (THRESHOLD_DIP * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * True when the content shows its top, so a pull down belongs to the header.
     */
    protected abstract boolean isReadyForPull();

    protected void setContent(T content) {
        if (mContent != null)
            removeView(mContent);
        mContent = content;
        // Added after the header, so the header always sits above the content.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public T getAdapterView() {
        return mContent;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Call when the refresh ends; the state is set before the height so setHeaderHeight shows the
     * arrow again rather than the progress view.
     */
    public void onRefreshComplete() {
        mState = STATE_PULL;
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing nothing is intercepted, so the content scrolls normally.
        if (mState == STATE_REFRESHING)
            return false;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mPulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Only a downward move beyond the slop starts a pull; once this returns true, the rest
            // of the gesture goes to onTouchEvent.
            if (ev.getY() - mDownY > mTouchSlop && isReadyForPull())
                mPulling = true;
            break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling || mState == STATE_REFRESHING)
            return mPulling;
        // Upward drags count as 0, and the distance is halved to give the pull some resistance.
        float distance = Math.max(0, ev.getY() - mDownY) / 2;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            setHeaderHeight((int) distance);
            mState = distance >= mThreshold ? STATE_RELEASE : STATE_PULL;
            mHeaderText.setText(mState == STATE_RELEASE ? R.string.pull_to_refresh_release_label
                    : R.string.pull_to_refresh_pull_label);
            // The arrow turns over once letting go would refresh.
            mHeaderImage.setRotation(mState == STATE_RELEASE ? 180 : 0);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mPulling = false;
            // A cancel, or a lift short of the threshold, collapses the header instead of
            // refreshing.
            if (mState == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
                // The state is set before setHeaderHeight, which reads it to show the progress
                // view in place of the arrow.
                mState = STATE_REFRESHING;
                setHeaderHeight(mThreshold);
                mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
                if (mListener != null)
                    mListener.onRefresh();
            } else {
                onRefreshComplete();
            }
            return true;
        }
        return true;
    }

    private void setHeaderHeight(int height) {
        boolean refreshing = mState == STATE_REFRESHING;
        mHeaderImage.setVisibility(refreshing ? View.GONE : View.VISIBLE);
        mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        mHeader.getLayoutParams().height = height;
        mHeader.requestLayout();
    }
}
