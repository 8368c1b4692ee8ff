/*
 * Tests the two-column category screen against a 'heavy' category of 25 pictures. cells gathers
 * the ViewHolder tags of the children of line0 and then line1, so its size counts every cell
 * shown. open launches the screen for a tag, and waitForCells waits for an exact cell count. The
 * tests cover paging with the load-more button, pull to refresh, offline loading from the
 * database, a failed load, a new intent, and loading only the cells of a scrolled window.
 * ExhibitionActivity2Test reuses open, cells and waitForCells, and GifActivitiesTest reuses pull.
 */
package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlowActivityTest {
    StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.category("heavy", 25, "heavy_1.png", "heavy_2.png");
    }

    static FlowActivity open(String tag) {
        Intent intent = new Intent().putExtra("tag", tag).putExtra("title", "Heavy");
        return AppHost.launch(FlowActivity.class, intent);
    }

    static List<FlowActivity.ViewHolder> cells(FlowActivity flow) {
        List<FlowActivity.ViewHolder> cells = new ArrayList<FlowActivity.ViewHolder>();
        // All the cells of line0 come before those of line1, so an index into the result is not an
        // index into mData; the click test maps a cell back with mData.indexOf for this reason.
        for (int id : new int[] {R.id.line0, R.id.line1}) {
            LinearLayout line = flow.findViewById(id);
            for (int i = 0; i < line.getChildCount(); i++)
                cells.add((FlowActivity.ViewHolder) line.getChildAt(i).getTag());
        }
        return cells;
    }

    static void waitForCells(FlowActivity flow, int count) {
        // The count must match exactly, so the wait continues until a page has been added in full.
        AppHost.waitUntil(() -> cells(flow).size() == count);
    }

    @Test
    public void firstPageInTwoColumnsThenMorePagesUntilAnEmptyOne() {
        FlowActivity flow = open("heavy");
        waitForCells(flow, 20);
        LinearLayout line0 = flow.findViewById(R.id.line0);
        LinearLayout line1 = flow.findViewById(R.id.line1);
        assertTrue(line0.getChildCount() > 0 && line1.getChildCount() > 0);
        // At least one cover must have loaded before paging on.
        AppHost.waitUntil(() -> cells(flow).stream().anyMatch(c -> AppHost.showsPicture(c.imageView)));

        View more = flow.findViewById(R.id.btn_load_more);
        // Each click loads one more page, taking the count from 20 to 25. The next click gets an
        // empty page, after which the button hides and the count stays at 25.
        more.performClick();
        waitForCells(flow, 25);
        more.performClick();
        AppHost.waitUntil(() -> more.getVisibility() == View.GONE);
        assertEquals(25, cells(flow).size());

        cells(flow).get(3).layout.performClick();
        Intent viewer = shadowOf(flow).getNextStartedActivity();
        assertEquals(ExhibitionActivity2.class.getName(), viewer.getComponent().getClassName());
        // The 'index' extra must be the picture's position in mData, which differs from 3 because
        // the two columns interleave.
        assertEquals(flow.mData.indexOf(cells(flow).get(3).picture), viewer.getIntExtra("index", -1));
        assertEquals("heavy", viewer.getStringExtra("tag"));

        // A refresh starts over from the first page, so the load-more button must appear again.
        pull(flow.findViewById(R.id.pullable_scroll));
        AppHost.waitUntil(() -> more.getVisibility() == View.VISIBLE);
    }

    /**
     * Synthesises one drag. It sends a down at y 10, then moves every 20 px from 20 to 400, each
     * timed at its y value in milliseconds, and finally an up at 400 after 500 ms. The view
     * therefore sees a 390 px downward pull.
     */
    static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 20; y <= 400; y += 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    @Test
    public void pullToRefreshStartsAgainFromTheFirstPage() {
        FlowActivity flow = open("heavy");
        waitForCells(flow, 20);
        // The picture is added after the first load, so only a refresh that fetches the first page
        // again can show it.
        StubServer.Pic newest = mServer.addPicture("heavy", "heavy_1.png", "newest", 0);
        pull(flow.findViewById(R.id.pullable_scroll));
        AppHost.waitUntil(() -> cells(flow).size() == 20 && cells(flow).stream().anyMatch(c -> c.picture.mId == newest.id));
        // The refresh replaces the data rather than appending to it, so the count is back to 20,
        // not 21 or 40.
        assertEquals(20, flow.mData.size());
    }

    @Test
    public void offlineTheCategoryComesFromTheDatabase() {
        waitForCells(open("heavy"), 20);
        // Clearing the in-memory map forces the next screen to load again. With no active network,
        // it must read the database filled by the first visit.
        AppData.mDataMap.clear();
        // This is the application's ConnectivityManager, the same one TestFunnyGallery set to
        // Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) flowContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        FlowActivity offline = open("heavy");
        waitForCells(offline, 20);
        // Offline, the load-more button stays hidden even though the category has 25 pictures.
        assertEquals(View.GONE, offline.findViewById(R.id.btn_load_more).getVisibility());
    }

    @Test
    public void aFailedLoadSaysSo() {
        mServer.mFailingFiles.add("heavy");
        FlowActivity flow = open("heavy");
        // While the category is failing, the toast is the only sign of failure, and no cells are
        // added.
        AppHost.waitUntil(() -> flow.getString(R.string.loading_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, cells(flow).size());
        mServer.mFailingFiles.clear();
        // Load more retries after the failure and starts from the first page, as the id check
        // shows.
        flow.findViewById(R.id.btn_load_more).performClick();
        waitForCells(flow, 20);
        assertEquals(mServer.mPictures.get("heavy").get(0).id, flow.mData.get(0).mId);
    }

    @Test
    public void aNewIntentShowsTheNewCategoryAlone() {
        ActivityController<FlowActivity> controller = Robolectric.buildActivity(FlowActivity.class,
                new Intent().putExtra("tag", "heavy").putExtra("title", "Heavy")).setup();
        FlowActivity flow = controller.get();
        waitForCells(flow, 20);
        controller.newIntent(new Intent().putExtra("tag", "comic").putExtra("title", "Comic"));
        waitForCells(flow, 2);
        // Both data lists and both holder lists hold only the 2 'comic' pictures, not 22, so the
        // old category is fully dropped.
        assertEquals(2, flow.mData0.size() + flow.mData1.size());
        assertEquals(2, flow.mViewHolders0.size() + flow.mViewHolders1.size());
    }

    @Test
    public void aWindowBelowTheOldOneLoadsOnlyItsOwnCells() {
        FlowActivity flow = open("heavy");
        waitForCells(flow, 20);
        List<FlowActivity.ViewHolder> column = flow.mViewHolders0;
        // Every holder in column 0 is released first so that hasLoaded starts out false. scrollTo
        // moves from the window given by {0, 1} to the one given by {6, 7}, and the loop checks
        // that only holders 6 and 7 of the first 8 load.
        column.forEach(flow::releaseView);
        flow.scrollTo(flow.mLoader0, flow.mViewHolders0, new int[] {0, 1}, new int[] {6, 7});
        for (int i = 0; i < 8; i++)
            assertEquals(i >= 6, column.get(i).hasLoaded);
    }

    static Context flowContext() {
        // This is the application context, whose ConnectivityManager is the one the app sees.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
