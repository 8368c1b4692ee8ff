/*
 * Draws a horizontal row of mSize filled circles centred in the view, painting the dot at
 * mCurrentPos in the highlight colour and the rest in the normal colour; each setter stores its
 * value and calls invalidate so onDraw repaints from these two fields.
 */
package com.ss.android.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ss.android.sdk.R;

/**
 * A row of dots, one a page, with the current page's dot highlighted.
 */
public class DotIndicatorView extends View {
    /**
     * One paint is reused for every dot; only its colour changes between circles.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    private final int mCurrentColor;
    private final float mRadius;
    private final float mSpacing;
    private int mSize;
    private int mCurrentPos;

    public DotIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = context.getResources().getColor(R.color.ss_dot_color);
        mCurrentColor = context.getResources().getColor(R.color.ss_dot_current_color);
        mRadius = context.getResources().getDimension(R.dimen.ss_dot_radius);
        mSpacing = context.getResources().getDimension(R.dimen.ss_dot_spacing);
    }

    public void setSize(int size) {
        mSize = size;
        invalidate();
    }

    public void setCurrentPos(int pos) {
        mCurrentPos = pos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // step is the distance between neighbouring dot centres, one diameter plus one gap.
        float step = mRadius * 2 + mSpacing;
        // The row is step * mSize - mSpacing wide, so this centres it and moves to the first dot's
        // centre; with radius 4, spacing 6 (step 14), three dots and width 100 it gives (100 - 42
        // + 6) / 2 + 4 = 36.
        float x = (getWidth() - step * mSize + mSpacing) / 2 + mRadius;
        for (int i = 0; i < mSize; i++, x += step) {
            // A position outside 0..mSize-1 matches no index, so every dot takes the normal
            // colour; a size of zero draws nothing.
            mPaint.setColor(i == mCurrentPos ? mCurrentColor : mColor);
            canvas.drawCircle(x, getHeight() / 2f, mRadius, mPaint);
        }
    }
}
