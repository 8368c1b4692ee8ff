/*
 * Draws the bitmap through two matrices: mBaseMatrix rotates it and fits it centered in the view,
 * and mSuppMatrix holds the user's zoom and pan on top. Touch events feed both detectors, whose
 * callbacks change only mSuppMatrix, while fit changes only mBaseMatrix. Both paths end in
 * applyMatrix, which recombines the two for drawing.
 */
package com.ss.android.common.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap, zooms by pinch or double tap (between 1x and 4x the fit),
 * pans when zoomed, and reports a single tap.
 */
public class ImageViewTouch extends ImageView {
    static final float MAX_ZOOM = 4f;
    static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Starts as identity and only ever gets scales and translations, so its MSCALE_X entry is the
     * zoom.
     */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    private int mRotation;
    private OnClickListener mClickListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mClickListener != null)
                    mClickListener.onClick(ImageViewTouch.this);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the fit returns to 1; otherwise it zooms to 2 around the tapped
                // point.
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are the old position minus the new, so they are negated to make
                // the picture follow the finger.
                mSuppMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous event, so multiplying it into the current
                // zoom gives the new absolute target.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMyOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Shows bitmap turned by rotation degrees; reset also drops the zoom and pan.
     */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        mBitmap = bitmap;
        mRotation = rotation;
        setImageBitmap(bitmap);
        // Without reset, the previous zoom and pan carry over to the new bitmap.
        if (reset)
            mSuppMatrix.reset();
        fit();
    }

    /**
     * The zoom over the fitted picture: 1 when it just fits.
     */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is zero before the first layout, so the fit is redone whenever the bounds
        // change.
        if (changed)
            fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void fit() {
        mBaseMatrix.reset();
        int w = getWidth();
        int h = getHeight();
        if (mBitmap != null && w > 0 && h > 0) {
            RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            // Rotates about the bitmap's center, then measures the rotated bounds and moves them
            // to the origin so the fit sees the turned size. A 200x100 bitmap at 90 degrees
            // becomes 100x200, and in a 400x400 view CENTER scales it by 2 and shifts it 100 to
            // the right.
            mBaseMatrix.postRotate(mRotation, src.centerX(), src.centerY());
            mBaseMatrix.mapRect(src);
            mBaseMatrix.postTranslate(-src.left, -src.top);
            src.offsetTo(0, 0);
            mBaseMatrix.postConcat(rectToRect(src, new RectF(0, 0, w, h)));
        }
        applyMatrix();
    }

    private static Matrix rectToRect(RectF src, RectF dst) {
        Matrix m = new Matrix();
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return m;
    }

    private void zoomTo(float scale, float x, float y) {
        // Clamps to 1..MAX_ZOOM and turns the target into a step over the current zoom. At 2 with
        // a pinch factor of 3, the request of 6 clamps to 4, so delta is 2, applied about the
        // focus point.
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, x, y);
        // Back at the fit, the matrix is reset to drop any pan left from zooming about an
        // off-center point, so the picture recenters.
        if (scale == 1f)
            mSuppMatrix.reset();
        applyMatrix();
    }

    private void applyMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        // Base first, then the supplementary matrix, so zoom and pan act in view coordinates on
        // the already fitted picture.
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
    }
}
