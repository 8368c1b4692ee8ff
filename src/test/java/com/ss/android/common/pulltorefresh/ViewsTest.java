/*
 * Drives custom views with real layout passes and synthetic touch events: the pull-to-refresh
 * wrapper fires its listener only once per release past its threshold until the refresh is
 * completed, the flow scroll view reports reaching the bottom through its threshold, and the zoom
 * view fits its bitmap and zooms on double tap.
 */
package com.ss.android.common.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.ui.view.FlowScrollView;
import com.ss.android.gallery.funny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Sends a down at y=10, a move every 10 px up to 10 + distance, and an up there; for distance
     * 60 the moves land at 10, 20, ..., 70 and the up at 70.
     */
    static void drag(View view, int distance) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 10; y <= 10 + distance; y += 10)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + distance + 20, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
    }

    @Test
    public void refreshFiresOnceOnReleasePastTheThresholdOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.flow_activity);
        PullableScrollView pull = activity.findViewById(R.id.pullable_scroll);
        // The scroll content is inflated separately and handed to the wrapper; the next assertion
        // shows it then sits in the activity's hierarchy.
        pull.setScrollView((FlowScrollView) LayoutInflater.from(activity).inflate(R.layout.flow_pipe, null));
        assertTrue(activity.findViewById(R.id.line0) != null);
        // Runs layout and anything posted by it before touches are dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger refreshes = new AtomicInteger();
        pull.setOnRefreshListener(refreshes::incrementAndGet);
        drag(pull, 60);
        // A 60 px pull stays under the threshold, so releasing it does nothing.
        assertEquals(0, refreshes.get());
        drag(pull, 300);
        assertEquals(1, refreshes.get());
        // While the first refresh is still running a second long pull must not fire again.
        drag(pull, 300);
        assertEquals(1, refreshes.get());
        pull.onRefreshComplete();
        // After onRefreshComplete the same pull fires once more, giving a count of 2.
        drag(pull, 300);
        assertEquals(2, refreshes.get());
    }

    @Test
    public void theBottomIsReachedWhenTheShorterColumnEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowScrollView scroll = (FlowScrollView) LayoutInflater.from(activity).inflate(R.layout.flow_pipe, null);
        activity.setContentView(scroll, new FrameLayout.LayoutParams(300, 400));
        LinearLayout line0 = scroll.findViewById(R.id.line0);
        LinearLayout line1 = scroll.findViewById(R.id.line1);
        // The columns are 1000 and 700 px tall inside a 300 by 400 viewport.
        line0.addView(new View(activity), new LinearLayout.LayoutParams(100, 1000));
        line1.addView(new View(activity), new LinearLayout.LayoutParams(100, 700));
        AtomicInteger bottoms = new AtomicInteger();
        scroll.setFLowListener(new FlowScrollView.FlowListener() {
            public void onScrollChanged(int t, int oldt, int lastt, int depth, int lastDepth) {
            }

            public void onScrollToBottom() {
                bottoms.incrementAndGet();
            }

            public int getBottomThreshold() {
                return 300;
            }
        });
        // Measuring and laying out by hand gives the content its real height before scrolling.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 400);
        int content = scroll.getChildAt(0).getHeight();
        // content - 400 - 300 is the scroll position where the bottom threshold of 300 is reached;
        // 50 px short of it fires nothing.
        scroll.scrollTo(0, content - 400 - 300 - 50);
        assertEquals(0, bottoms.get());
        // Ten pixels past that point the listener is called exactly once.
        scroll.scrollTo(0, content - 400 - 300 + 10);
        assertEquals(1, bottoms.get());
    }

    @Test
    public void theZoomViewFitsItsPictureAndDoubleTapZooms() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewTouch image = (ImageViewTouch) LayoutInflater.from(activity).inflate(R.layout.full_image, null);
        activity.setContentView(image, new FrameLayout.LayoutParams(200, 400));
        image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 200, 400);
        // A 100 by 50 bitmap in a 200 by 400 view is scaled by 2 to 200 by 100 and centred
        // vertically, top (400 - 100) / 2 = 150, giving the rectangle 0, 150, 200, 250.
        image.setImageBitmapReset(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 0, true);
        RectF shown = new RectF(0, 0, 100, 50);
        Matrix matrix = image.getImageMatrix();
        matrix.mapRect(shown);
        assertEquals(new RectF(0, 150, 200, 250), shown);

        long t = SystemClock.uptimeMillis();
        // Two quick taps 100 ms apart at the view's centre form a double tap.
        for (int i = 0; i < 2; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 100, 200, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 10, MotionEvent.ACTION_UP, 100, 200, 0));
        }
        // getScale reads 2 here and 1 after the reset, although the fitted matrix already scales
        // by 2, so the scale is relative to the fitted size.
        assertEquals(2f, image.getScale(), 0.01f);
        image.setImageBitmapReset(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 0, true);
        assertEquals(1f, image.getScale(), 0.01f);
    }
}
