/*
 * Tests the GIF list and the GIF player with native graphics and RealSleepSystemClock, so the
 * player's drawing thread sleeps in real time. setUp builds a 'gif' category of 25 entries from
 * two GIF files. openList and openPlayer launch the screens, shown reads the bitmap the player's
 * view currently displays, and drawThreads counts the live drawing threads of FileOnlyGifView. The
 * tests cover list paging and refresh, playback and the player's toolbar, favouring with no
 * picture, and a failed download.
 */
package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.RealSleepSystemClock;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;
import com.ss.android.gallery.funny.view.gif.FileOnlyGifView;
import com.ss.android.sdk.activity.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealSleepSystemClock.class)
public class GifActivitiesTest {
    StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.category("gif", 25, "gif_1.gif", "gif_2.gif");
    }

    static GifListActivity openList() {
        return AppHost.launch(GifListActivity.class, null);
    }

    @Test
    public void listShowsTheFirstPagePagesOnAtTheEndAndRefreshes() {
        GifListActivity list = openList();
        AppHost.waitUntil(() -> list.mData.size() == 20);
        ListView rows = list.mListView;
        AppHost.waitUntil(() -> rows.getChildCount() > 0
                && AppHost.showsPicture((ImageView) rows.getChildAt(0).findViewById(R.id.imageview)));
        // The top row shows the entry described as 'gif 24'.
        assertEquals("gif 24", ((TextView) rows.getChildAt(0).findViewById(R.id.desc)).getText().toString());

        mServer.mFailingFiles.add("gif");
        // Row 19 is the last of the first 20, and selecting it asks for the next page. While 'gif'
        // is failing, this shows the loading-failed toast.
        rows.setSelection(19);
        AppHost.waitUntil(() -> list.getString(R.string.loading_failed).equals(ShadowToast.getTextOfLatestToast()));
        mServer.mFailingFiles.clear();
        // Scrolling to the top and down again is what fires a second fetch. The wait makes sure
        // the list has really moved before row 19 is selected again.
        rows.setSelection(0);
        AppHost.waitUntil(() -> rows.getFirstVisiblePosition() == 0);
        rows.setSelection(19);
        AppHost.waitUntil(() -> list.mData.size() == 25);

        list.findViewById(R.id.view_header).performClick();
        // The list must be back at the top before the pull below.
        AppHost.waitUntil(() -> rows.getFirstVisiblePosition() == 0);
        StubServer.Pic newest = mServer.addPicture("gif", "gif_1.gif", "newest", 0);
        FlowActivityTest.pull(list.findViewById(R.id.list0));
        // The refresh replaces the 25 entries with a fresh first page of 20, headed by the newly
        // added picture.
        AppHost.waitUntil(() -> list.mData.size() == 20 && list.mData.get(0).mId == newest.id);
    }

    static GifPlayingActivity openPlayer(GifListActivity list, int position) {
        shadowOf(list.mListView).performItemClick(position);
        return AppHost.next(list, GifPlayingActivity.class);
    }

    /**
     * Returns null while the view has no drawable or a drawable that is not a bitmap. Frames are
     * compared by reference, so a new Bitmap object means a new frame.
     */
    static Bitmap shown(GifPlayingActivity player) {
        FileOnlyGifView view = player.findViewById(R.id.gifview);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Threads are matched by class name because DrawThread is nested inside FileOnlyGifView.
     */
    static long drawThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals(FileOnlyGifView.class.getName() + "$DrawThread")).count();
    }

    @Test
    public void playerDownloadsAndAnimatesAndItsToolbarWorks() throws Exception {
        GifListActivity list = openList();
        AppHost.waitUntil(() -> list.mData.size() == 20);
        GifPlayingActivity player = openPlayer(list, 1);
        // The player was opened on position 1, and the download check below expects gif_2.gif for
        // it.
        Picture p = list.mData.get(1);
        AppHost.waitUntil(() -> shown(player) != null);
        Bitmap first = shown(player);
        assertEquals(48, first.getWidth());
        // A different Bitmap object shows the animation has moved on to another frame.
        AppHost.waitUntil(() -> shown(player) != null && shown(player) != first);
        assertNotSame(first, shown(player));

        player.findViewById(R.id.favor).performClick();
        assertEquals(player.getString(R.string.toast_favored), ShadowToast.getTextOfLatestToast());
        assertTrue(PictureDBManager.getInstance().queryByFavor(1).stream().anyMatch(f -> f.mId == p.mId));
        // A second click toggles the favour back, which the unfavoured toast shows.
        player.findViewById(R.id.favor).performClick();
        assertEquals(player.getString(R.string.toast_unfavored), ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.download).performClick();
        assertEquals(player.getString(R.string.toast_download_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "funnygallery/gif_2.gif").isFile());

        player.findViewById(R.id.share).performClick();
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(p.mDesc + " " + p.mShareUrl, send.getStringExtra(Intent.EXTRA_TEXT));
        player.findViewById(R.id.start_comment).performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        player.findViewById(R.id.refresh).performClick();
        AppHost.waitUntil(() -> shown(player) != null);
        Bitmap refreshed = shown(player);
        // Refresh restarts playback. The wait needs a new frame with exactly one drawing thread,
        // so the thread from before the refresh must have ended.
        AppHost.waitUntil(() -> shown(player) != refreshed && drawThreads() == 1);
    }

    @Test
    public void favourWithoutAPictureChangesNothing() {
        // The activity is launched with an index but no 'data' list, so there is no picture;
        // favouring must leave the database with no favourites.
        GifPlayingActivity player = AppHost.launch(GifPlayingActivity.class, new Intent().putExtra("index", 0));
        player.findViewById(R.id.favor).performClick();
        assertTrue(PictureDBManager.getInstance().queryByFavor(1).isEmpty());
    }

    @Test
    public void aFailedDownloadSaysSo() {
        // Only the file of the first picture fails. The list still loads, but the player's
        // download for position 0 shows the failure toast.
        mServer.mFailingFiles.add("gif_1.gif");
        GifListActivity list = openList();
        AppHost.waitUntil(() -> list.mData.size() == 20);
        GifPlayingActivity player = openPlayer(list, 0);
        AppHost.waitUntil(() -> player.getString(R.string.downloading_failed).equals(ShadowToast.getTextOfLatestToast()));
        mServer.mFailingFiles.clear();
    }
}
