package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the outside ad SDK's view: it reaches no ad service, stays empty and answers
 * every request with NO_FILL.
 */
public class AdView extends FrameLayout implements Ad {
    private AdListener mListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * Answers NO_FILL within this call and requests nothing, whereas the SDK's view fetches an ad
     * first.
     */
    public void loadAd(AdRequest request) {
        if (mListener != null)
            mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
    }
}
