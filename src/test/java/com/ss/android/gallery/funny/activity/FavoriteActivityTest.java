/*
 * Tests the favourites grid. It is empty at first, then shows two favoured pictures newest first;
 * the still picture opens the paged viewer in exclusive mode and the GIF opens the GIF player.
 * favour turns a server picture into a Picture through AppHost, marks it as favoured and stores it
 * with PictureDBManager, which the activity reads when it is launched.
 */
package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    static Picture favour(StubServer.Pic p) {
        Picture picture = AppHost.picture(p);
        // This is set before the insert so the stored row is already marked as favoured.
        picture.mIsFavored = 1;
        PictureDBManager.getInstance().addFavored(picture);
        return picture;
    }

    @Test
    public void emptyThenTheFavouritesNewestFirstOpeningTheirPlayers() throws Exception {
        StubServer server = StubServer.start();
        FavoriteActivity empty = AppHost.launch(FavoriteActivity.class, null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());

        Picture gif = favour(server.mPictures.get("gif").get(0));
        // The pause keeps the two favours from sharing a timestamp. Newest first then puts the
        // still picture, which was added last, at position 0.
        Thread.sleep(1100);
        Picture still = favour(server.mPictures.get("meng").get(0));
        // A new instance is launched so that it reads the two rows just stored; the first instance
        // saw an empty database.
        FavoriteActivity favourites = AppHost.launch(FavoriteActivity.class, null);
        GridView grid = favourites.findViewById(R.id.grid);
        assertEquals(View.GONE, favourites.findViewById(R.id.empty_view).getVisibility());
        AppHost.waitUntil(() -> grid.getChildCount() == 2
                && AppHost.showsPicture((ImageView) grid.getChildAt(0).findViewById(R.id.imageview))
                && AppHost.showsPicture((ImageView) grid.getChildAt(1).findViewById(R.id.imageview)));

        shadowOf(grid).performItemClick(0);
        Intent viewer = shadowOf(favourites).getNextStartedActivity();
        assertEquals(ExhibitionActivity2.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("exclusive", false));
        ArrayList<Picture> data = viewer.getParcelableArrayListExtra("data");
        assertEquals(still.mId, data.get(0).mId);
        // The viewer receives only the clicked picture, not the whole grid.
        assertEquals(1, data.size());

        shadowOf(grid).performItemClick(1);
        Intent player = shadowOf(favourites).getNextStartedActivity();
        assertEquals(GifPlayingActivity.class.getName(), player.getComponent().getClassName());
        // The GIF, favoured first, sits at position 1 and opens GifPlayingActivity rather than the
        // viewer.
        assertEquals(gif.mId, ((Picture) player.getParcelableArrayListExtra("data").get(0)).mId);
    }
}
