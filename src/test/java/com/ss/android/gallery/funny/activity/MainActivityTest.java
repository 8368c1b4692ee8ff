/*
 * Tests the main screen reached from SplashActivity. It covers the four cover tiles and the update
 * banner, covers saved for the next start, the tiles and buttons that open other screens, the more
 * menu, and the exit dialog. start launches the splash, advances the paused main looper by 1.5
 * seconds so its delayed work runs, and takes the MainActivity it started. tiles lists the four
 * cover views in order, and waitForCovers waits until each one shows a picture.
 */
package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.feedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        SplashActivity splash = AppHost.launch(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return AppHost.next(splash, MainActivity.class);
    }

    static ImageView[] tiles(MainActivity main) {
        return new ImageView[] {main.findViewById(R.id.image0), main.findViewById(R.id.image1),
                main.findViewById(R.id.image2), main.findViewById(R.id.image3)};
    }

    static void waitForCovers(MainActivity main) {
        ImageView[] tiles = tiles(main);
        AppHost.waitUntil(() -> AppHost.showsPicture(tiles[0]) && AppHost.showsPicture(tiles[1])
                && AppHost.showsPicture(tiles[2]) && AppHost.showsPicture(tiles[3]));
    }

    @Test
    public void startShowsCoversAndBanner() {
        MainActivity main = start();
        View banner = main.findViewById(R.id.update_container);
        waitForCovers(main);
        AppHost.waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        // The banner text is compared exactly, so both its wording and its count must match what
        // the server data gives.
        assertEquals("8 new pictures", ((TextView) main.findViewById(R.id.update)).getText().toString());
    }

    @Test
    public void nextStartShowsSavedCoversAndAnEmptyCategoryKeepsItsCover() throws Exception {
        waitForCovers(start());
        // The cover saved for 'meng' by the first start is kept so it can be compared after the
        // category is emptied.
        String mengCover = AppData.getCover("meng");
        // Map.put returns the previous list. The finally block puts it back so later tests see
        // 'meng' with its pictures again.
        List<StubServer.Pic> meng = StubServer.start().mPictures.put("meng", new ArrayList<StubServer.Pic>());
        try {
            MainActivity again = AppHost.launch(MainActivity.class, null);
            // This is checked straight away, without waiting: tile 2 must show the saved cover
            // before any new fetch completes.
            assertTrue(AppHost.showsPicture(tiles(again)[2]));
            waitForCovers(again);
            // With 'meng' empty on the server, the saved cover stays unchanged.
            assertEquals(mengCover, AppData.getCover("meng"));
        } finally {
            StubServer.start().mPictures.put("meng", meng);
        }
    }

    @Test
    public void tilesAndButtonsOpenTheirScreens() {
        MainActivity main = start();
        // Tile 1 opens the 'comic' category titled with title_jiong, tile 3 opens the GIF list,
        // and the favourite button opens the favourites grid. Each getNextStartedActivity takes
        // the one intent queued by the click before it.
        tiles(main)[1].performClick();
        Intent flow = shadowOf(main).getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
        assertEquals("comic", flow.getStringExtra("tag"));
        assertEquals(main.getString(R.string.title_jiong), flow.getStringExtra("title"));
        tiles(main)[3].performClick();
        assertEquals(GifListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.favorite).performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    static View menuEntry(MainActivity main, int id) {
        // Each call opens the popup again, so the latest popup window holds the entry being asked
        // for.
        main.findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void moreMenuOpensSettingsFeedbackAndTheShareChooser() {
        MainActivity main = start();
        menuEntry(main, R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menuEntry(main, R.id.feedback).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("gallery-funny-android", feedback.getStringExtra("key_appkey"));
        menuEntry(main, R.id.recommend).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Recommend starts a chooser that wraps a send intent carrying the recommendation text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.recommendation), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitDialogSavesTheSettings() {
        MainActivity main = start();
        // This setting is changed in memory before exit; the dialog's positive button must write
        // it to the preferences.
        AppData.setDownloadEnabled("gif", false);
        // The back key only shows a confirmation dialog; the activity does not finish yet.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // getInt returns the default of 1 when the key is missing, so reading 0 proves that false
        // was written as 0.
        assertEquals(0, main.getSharedPreferences(AppData.SP_APP_SETTING, Context.MODE_PRIVATE).getInt("download_gif", 1));
    }
}
