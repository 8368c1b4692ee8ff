/*
 * Checks the menu download: it fills the image cache for every enabled category, skips a disabled
 * one, keeps files already cached, refuses a second start while one is running, and removes its
 * notification once done.
 */
package com.ss.android.gallery.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.PopupWindow;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.funny.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Cache paths come from ImageManager, keyed by tag and the MD5 hex of each picture URL,
     * matching what the download writes.
     */
    static List<File> cacheFiles(MainActivity main, StubServer server, String... tags) {
        ImageManager images = new ImageManager(main);
        List<File> files = new ArrayList<File>();
        for (String tag : tags)
            for (StubServer.Pic p : server.mPictures.get(tag))
                files.add(new File(images.getFilePath(tag, DigestUtils.md5Hex(p.url()))));
        return files;
    }

    static void download(MainActivity main) {
        // The download item sits in a popup opened by the more button, so both clicks are needed.
        main.findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.download).performClick();
    }

    @Test
    public void menuDownloadFillsTheCacheOfEnabledCategoriesOnceAtATime() throws Exception {
        StubServer server = StubServer.start();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // gif is disabled before the paths are gathered, so it is the one category expected to be
        // skipped.
        AppData.setDownloadEnabled("gif", false);
        List<File> enabled = cacheFiles(main, server, "heavy", "comic", "meng");
        List<File> gif = cacheFiles(main, server, "gif");
        // Deleting every cache file ensures each one that exists later was written by this
        // download.
        enabled.forEach(File::delete);
        gif.forEach(File::delete);
        String key = DigestUtils.md5Hex(server.mPictures.get("heavy").get(0).url());
        // The first heavy picture is pre-saved with the bytes "old", so the download should treat
        // it as cached.
        new ImageManager(main).saveImage("old".getBytes(), "heavy", key);
        File cached = enabled.get(0);
        int imageHits = server.hits("/images/" + server.mPictures.get("heavy").get(0).file);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // Holding image responses keeps the first download running while the second click is made.
        server.holdImages(true);
        download(main);
        AppHost.waitUntil(() -> shadowOf(nm).getNotification(R.id.notify_downloading) != null);
        // A second start while busy shows the downloading toast instead of starting again.
        download(main);
        assertEquals(main.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        // the mobile network goes down while Wi-Fi stays the active one
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
                        NetworkInfo.State.DISCONNECTED)));
        // Idling delivers the connectivity broadcast while the download is still held.
        shadowOf(Looper.getMainLooper()).idle();
        server.holdImages(false);
        // Every enabled category's files must appear, and then the downloading notification must
        // go away.
        AppHost.waitUntil(() -> enabled.stream().allMatch(File::isFile));
        AppHost.waitUntil(() -> shadowOf(nm).getNotification(R.id.notify_downloading) == null);

        assertFalse(gif.get(0).exists());
        // No list request for gif was made, so the disabled category was never fetched.
        assertTrue(server.mRequests.stream().noneMatch(r -> r.contains("tag=gif&offset=0&count=20")));
        // The pre-saved file still holds "old" and its image was not requested again.
        assertEquals("old", new String(java.nio.file.Files.readAllBytes(cached.toPath())));
        assertEquals(imageHits, server.hits("/images/" + server.mPictures.get("heavy").get(0).file));
    }
}
