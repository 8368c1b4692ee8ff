/*
 * Tests the paged picture viewer reached from the flow screen, against a 'heavy' category of 25
 * pictures that setUp builds from two image files. openFromFlow opens the category, waits for the
 * first 20 cells and clicks one. page finds the pager child whose ViewHolder tag has the wanted
 * position, since ViewPager keeps only the pages near the current one attached. The tests cover
 * paging past the loaded data, the toolbar actions, and retrying after a failed image download.
 */
package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;
import com.ss.android.sdk.activity.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionActivity2Test {
    /**
     * Set for each test by setUp. Tests add names to its mFailingFiles to make the matching
     * requests fail, and clear the set to recover.
     */
    StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.category("heavy", 25, "heavy_1.png", "heavy_2.png");
    }

    static ExhibitionActivity2 openFromFlow(int cell) {
        FlowActivity flow = FlowActivityTest.open("heavy");
        // The first batch holds 20 of the 25 pictures; clicking before the cells exist would fail
        // on get(cell).
        FlowActivityTest.waitForCells(flow, 20);
        FlowActivityTest.cells(flow).get(cell).layout.performClick();
        return AppHost.next(flow, ExhibitionActivity2.class);
    }

    static View page(ExhibitionActivity2 viewer, int position) {
        ViewPager pager = viewer.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ExhibitionActivity2.ViewHolder holder = (ExhibitionActivity2.ViewHolder) child.getTag();
            // The method returns null when no attached page has that position, and the waits below
            // rely on this while a page is still being created.
            if (holder.pos == position)
                return child;
        }
        return null;
    }

    static boolean pageShowsPicture(ExhibitionActivity2 viewer, int position) {
        View page = page(viewer, position);
        return page != null && AppHost.showsPicture((ImageView) page.findViewById(R.id.imageview));
    }

    @Test
    public void swipesThroughTheCategoryAndFetchesTheNextPageNearTheEnd() {
        ExhibitionActivity2 viewer = openFromFlow(0);
        Picture first = viewer.mData.get(viewer.mIndex);
        AppHost.waitUntil(() -> pageShowsPicture(viewer, viewer.mIndex));
        ViewPager pager = viewer.findViewById(R.id.pager);
        mServer.mFailingFiles.add("heavy");
        pager.setCurrentItem(17);
        // While 'heavy' is failing, the wait needs only the page at 17 to exist and mOffset to
        // remain 20.
        AppHost.waitUntil(() -> page(viewer, 17) != null && viewer.mOffset == 20);
        mServer.mFailingFiles.clear();
        // With the failure cleared, moving near the end again fetches the rest, which brings mData
        // to all 25.
        pager.setCurrentItem(18);
        AppHost.waitUntil(() -> viewer.mData.size() == 25 && pageShowsPicture(viewer, 17));

        // Clicking the page image opens the zoom dialog, whose ImageViewTouch must show a picture
        // too.
        page(viewer, 17).findViewById(R.id.imageview).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        ImageViewTouch full = zoom.findViewById(R.id.full_image);
        assertTrue(AppHost.showsPicture(full));
        // This compares references: the picture at position 17 must be a different object from the
        // one first shown.
        assertTrue(first != viewer.mData.get(17));
    }

    @Test
    public void toolbarFavouritesSavesSharesAndComments() throws Exception {
        ExhibitionActivity2 viewer = openFromFlow(1);
        Picture p = viewer.mData.get(viewer.mIndex);
        AppHost.waitUntil(() -> pageShowsPicture(viewer, viewer.mIndex));

        viewer.findViewById(R.id.favor).performClick();
        assertEquals(viewer.getString(R.string.toast_favored), ShadowToast.getTextOfLatestToast());
        // Favouring writes to the database straight away, so queryByFavor(1) finds the picture
        // without a wait.
        assertTrue(PictureDBManager.getInstance().queryByFavor(1).stream().anyMatch(f -> f.mId == p.mId));

        viewer.findViewById(R.id.download).performClick();
        assertEquals(viewer.getString(R.string.toast_download_successful), ShadowToast.getTextOfLatestToast());
        // The saved file keeps the last path segment of the URL. For example, a URL ending in
        // /heavy_1.png is saved as funnygallery/heavy_1.png under external storage.
        String file = p.mUrl.substring(p.mUrl.lastIndexOf('/') + 1);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "funnygallery/" + file).isFile());

        viewer.findViewById(R.id.share).performClick();
        // Share starts a chooser. Its EXTRA_INTENT carries the description and the share URL,
        // joined by one space.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(p.mDesc + " " + p.mShareUrl, send.getStringExtra(Intent.EXTRA_TEXT));

        viewer.findViewById(R.id.start_comment).performClick();
        Intent comments = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(p.mUrl, comments.getStringExtra("data_url"));
    }

    @Test
    public void aFailedDownloadShowsRetryAndRetryLoadsIt() {
        // The first 'heavy' picture is the one opened from cell 0, as the id check below confirms.
        StubServer.Pic broken = mServer.mPictures.get("heavy").get(0);
        mServer.mFailingFiles.add(broken.file);
        ExhibitionActivity2 viewer = openFromFlow(0);
        assertEquals(broken.id, viewer.mData.get(viewer.mIndex).mId);
        // Both calls to page are needed, because the page may not be attached yet and the retry
        // view appears only after the download fails.
        AppHost.waitUntil(() -> page(viewer, viewer.mIndex) != null
                && page(viewer, viewer.mIndex).findViewById(R.id.retry_container).getVisibility() == View.VISIBLE);
        mServer.mFailingFiles.clear();
        // Failures are cleared before the click so the retried download succeeds.
        page(viewer, viewer.mIndex).findViewById(R.id.retry_container).performClick();
        AppHost.waitUntil(() -> pageShowsPicture(viewer, viewer.mIndex));
    }
}
