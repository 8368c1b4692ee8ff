/*
 * Tests for the settings screen: the update check and download, the download-category dialog, and
 * cache clearing. Dialogs are read through ShadowAlertDialog.getLatestAlertDialog, so each step
 * compares the latest dialog with the one seen before to tell that a new one appeared. The
 * server's mVersionCode, mVersionName, mWhatsNew and mVersionBroken fields decide what the update
 * check answers. AppHost.waitUntil covers the work that runs on background threads.
 */
package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.update.UpdateHelper;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Taps "check for update" and waits for the dialog after the checking one. */
    static AlertDialog checkUpdate(SettingActivity settings) {
        // The click shows a checking dialog at once, and the real answer replaces it later as the
        // latest dialog. Waiting for a different dialog keeps the checking one from being read by
        // mistake.
        settings.findViewById(R.id.update).performClick();
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != checking);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // The message is read through the shadow because AlertDialog offers no public getter for
        // it.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aNewerVersionShowsWhatsNewAndDownloadsTheReadyFile() throws Exception {
        StubServer server = StubServer.start();
        // Code 2 is above the code 1 that the second test treats as the installed version, so this
        // check finds an update.
        server.mVersionCode = 2;
        server.mVersionName = "2.0";
        // The Java literal holds a backslash followed by n, not a line break. The expected message
        // shows the app turning it into a real newline and putting one space in front.
        server.mWhatsNew = "faster start\\nnew covers";
        SettingActivity settings = AppHost.launch(SettingActivity.class, null);
        AlertDialog whatsNew = checkUpdate(settings);
        assertEquals(" faster start\nnew covers", message(whatsNew));

        // Confirming starts the download. The wait ends only when the helper has a ready file and
        // is no longer updating, so the notification and the file contents can be checked safely.
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UpdateHelper helper = UpdateHelper.getInstance();
        AppHost.waitUntil(() -> helper.getUpdateReadyApk() != null && !helper.isUpdating());
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(R.id.ssl_notify_download_ok));
        // The downloaded file must hold exactly the bytes the server serves for the update
        // package.
        assertEquals("stand-in update package\n", new String(java.nio.file.Files.readAllBytes(helper.getUpdateReadyApk().toPath())));

        // A fresh settings screen reads the earlier result and labels the found version. A second
        // check then finds the ready file, so its positive button installs instead of downloading
        // again.
        SettingActivity again = AppHost.launch(SettingActivity.class, null);
        assertEquals("New version 2.0", ((TextView) again.findViewById(R.id.found_update)).getText().toString());
        checkUpdate(again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install start is posted to the main looper, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent's data path must be the downloaded file itself.
        assertEquals(helper.getUpdateReadyApk().getPath(), install.getData().getPath());
    }

    @Test
    public void sameVersionServerErrorAndNoNetworkEachSayTheirMessage() throws Exception {
        StubServer server = StubServer.start();
        SettingActivity settings = AppHost.launch(SettingActivity.class, null);
        // This is set after launch, because only the check triggered by the click reads it; code 1
        // counts as the same version.
        server.mVersionCode = 1;
        assertEquals(settings.getString(R.string.no_update_version), message(checkUpdate(settings)));
        // A broken version answer must give the network error message, not the no-update one.
        server.mVersionBroken = true;
        assertEquals(settings.getString(R.string.network_error), message(checkUpdate(settings)));
        server.mVersionBroken = false;

        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click shows network_unavailable straight away, which is why
        // the latest dialog is read without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        settings.findViewById(R.id.update).performClick();
        assertEquals(settings.getString(R.string.network_unavailable), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void anUpdateAnswerAfterTheScreenIsGoneShowsNothing() {
        // setup() runs create, start and resume, so the screen is live when the check starts.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        controller.get().findViewById(R.id.update).performClick();
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        // The screen is destroyed while the check is still in flight.
        controller.pause().stop().destroy();
        // The check runs on a thread whose class is nested in SettingActivity (its name starts
        // with "SettingActivity$"). Waiting until none is left means the answer has arrived, and
        // it must have raised no new dialog.
        AppHost.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(SettingActivity.class.getName() + "$")));
        assertSame(checking, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(checking.isShowing());
    }

    @Test
    public void downloadCategoriesAreChosenInTheDialog() {
        SettingActivity settings = AppHost.launch(SettingActivity.class, null);
        settings.findViewById(R.id.download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists four categories.
        assertEquals(4, dialog.getListView().getCount());
        ListView list = dialog.getListView();
        // Toggling row 3 and confirming must leave gif off and heavy on once the main looper has
        // run the save.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppData.isDownloadEnabled("gif"));
        assertTrue(AppData.isDownloadEnabled("heavy"));

        settings.findViewById(R.id.download).performClick();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = cancelled.getListView();
        // Row 0 is toggled and the dialog cancelled. A fresh dialog must still show row 0 checked,
        // and confirming it keeps heavy enabled, so a cancel discards the toggle.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settings.findViewById(R.id.download).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getListView().getAdapter().getView(0, null, again.getListView());
        assertTrue(again.getListView().isItemChecked(0));
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppData.isDownloadEnabled("heavy"));
    }

    @Test
    public void clearCacheKeepsTheFavourites() throws Exception {
        StubServer server = StubServer.start();
        SettingActivity settings = AppHost.launch(SettingActivity.class, null);
        ImageManager images = new ImageManager(settings);
        // Two comic pictures get one-byte cache files named by the MD5 of their URLs. Only the
        // first is a favourite, so clearing must delete the second and keep the first.
        Picture favourite = FavoriteActivityTest.favour(server.mPictures.get("comic").get(0));
        String other = DigestUtils.md5Hex(server.mPictures.get("comic").get(1).url());
        images.saveImage(new byte[] {1}, "comic", DigestUtils.md5Hex(favourite.mUrl));
        images.saveImage(new byte[] {1}, "comic", other);

        settings.findViewById(R.id.clear).performClick();
        AlertDialog clearing = ShadowAlertDialog.getLatestAlertDialog();
        // The clearing dialog closes when the clear has finished, so the files are checked only
        // after that.
        AppHost.waitUntil(() -> !clearing.isShowing());
        assertTrue(new File(images.getFilePath("comic", DigestUtils.md5Hex(favourite.mUrl))).exists());
        assertFalse(new File(images.getFilePath("comic", other)).exists());
    }
}
