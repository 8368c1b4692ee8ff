/*
 * Robolectric tests that launch ExhibitionActivity and ImageZoomActivity directly with hand-built
 * intents, against a freshly started StubServer. Each test builds the extras the screen reads
 * (title, tag, index, offset, exclusive and, for the viewer, an optional parcelled list of
 * Picture), starts the screen through AppHost.launch, and then polls with AppHost.waitUntil.
 * Polling is needed because page fetches and image decoding finish off the main thread.
 */
package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import stubs.StubServer;

/**
 * The older viewer and the zoom screen: nothing in the app starts them, but they open when
 * started.
 */
@RunWith(RobolectricTestRunner.class)
public class OldViewersTest {

    @Test
    public void olderViewerShowsThePictureAndSharesIt() throws Exception {
        // The first picture of the heavy category in the server's catalogue; its desc and url()
        // give the expected share text.
        StubServer.Pic p = StubServer.start().mPictures.get("heavy").get(0);
        ArrayList<Picture> data = new ArrayList<Picture>();
        data.add(AppHost.picture(p));
        // The single Picture travels as a parcelable list extra, so the viewer works from this
        // list starting at index 0.
        Intent intent = new Intent().putExtra("title", "t").putExtra("tag", "heavy").putExtra("index", 0)
                .putExtra("offset", 0).putExtra("exclusive", true).putParcelableArrayListExtra("data", data);
        ExhibitionActivity viewer = AppHost.launch(ExhibitionActivity.class, intent);
        Gallery gallery = viewer.findViewById(R.id.gallery);
        // Both conditions are needed: the Gallery creates its child view asynchronously, and the
        // image inside it is shown only after loading.
        AppHost.waitUntil(() -> gallery.getChildCount() > 0
                && AppHost.showsPicture((ImageView) gallery.getChildAt(0).findViewById(R.id.imageview)));

        View share = gallery.getChildAt(0).findViewById(R.id.share);
        // A DOWN and an UP 50 ms apart at the same point (1,1) form a complete tap, so whatever
        // handles touches on the share view sees a click.
        long t = SystemClock.uptimeMillis();
        share.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The started activity carries the real send intent inside EXTRA_INTENT, as a chooser
        // intent does, so the test unwraps it before checking the text.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is the description, one space, then the picture URL.
        assertEquals(p.desc + " " + p.url(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void olderViewerAsksForAFailedPageAgain() throws Exception {
        // The server's heavy category holds 25 pictures, which is the total the last wait expects
        // mData to reach.
        StubServer server = AppHost.category("heavy", 25, "heavy_1.png");
        // Opening the flow screen and waiting for 20 cells means the first page of 20 has been
        // fetched before the viewer starts at offset 20.
        FlowActivityTest.waitForCells(FlowActivityTest.open("heavy"), 20);
        // From here on the server fails requests for the heavy category, so the viewer's next page
        // request cannot succeed.
        server.mFailingFiles.add("heavy");
        Intent intent = new Intent().putExtra("title", "t").putExtra("tag", "heavy").putExtra("index", 0)
                .putExtra("offset", 20).putExtra("exclusive", false);
        ExhibitionActivity viewer = AppHost.launch(ExhibitionActivity.class, intent);
        Gallery gallery = viewer.findViewById(R.id.gallery);
        // Position 19 is the last of the 20 pictures already loaded; selecting it should make the
        // viewer ask for the next page, which fails, so mOffset stays at 20.
        gallery.setSelection(19);
        AppHost.waitUntil(() -> gallery.getLastVisiblePosition() == 19 && viewer.mOffset == 20);
        server.mFailingFiles.clear();
        // Moving the selection again after failures stop must trigger a fresh request; success
        // shows as 20 loaded plus the 5 remaining, giving 25.
        gallery.setSelection(18);
        AppHost.waitUntil(() -> viewer.mData.size() == 25);
    }

    @Test
    public void zoomScreenShowsACachedPicture() throws Exception {
        StubServer server = StubServer.start();
        // The zoom screen is given only the tag and this key, so it must find the file saveImage
        // wrote under them.
        String key = DigestUtils.md5Hex("cached");
        new ImageManager(RuntimeEnvironment.getApplication()).saveImage(
                Files.readAllBytes(Paths.get(server.mDataDir.getPath(), "images", "heavy_1.png")), "heavy", key);
        Intent intent = new Intent().putExtra(ImageZoomActivity.BUNDLE_IMAGE_TAG, "heavy")
                .putExtra(ImageZoomActivity.BUNDLE_IMAGE_NAME, key);
        ImageZoomActivity zoom = AppHost.launch(ImageZoomActivity.class, intent);
        ImageViewTouch image = zoom.findViewById(R.id.imageView1);
        assertTrue(AppHost.showsPicture(image));
    }
}
