/*
 * Checks the utility rules the app depends on: MD5 hex output and null handling, capped file
 * downloads with named progress that leave no partial files, form-encoded posts, directory
 * clearing that spares reserved names, and bitmap decoding that respects size bounds.
 */
package com.ss.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkAndFileRulesTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void md5IsLowerHexAndNullStaysNull() {
        // The digest is lowercase hex, 32 characters for 16 bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.md5Hex("abc"));
        assertNull(DigestUtils.md5Hex(null));
        assertNull(com.ss.android.sdk.util.DigestUtils.md5Hex(null));
    }

    @Test
    public void downloadFilePublishesProgressByNameAndLeavesNothingPastTheCap() throws Exception {
        StubServer server = StubServer.start();
        String url = server.mPictures.get("heavy").get(0).url();
        long size = new File(server.mDataDir, "images/" + server.mPictures.get("heavy").get(0).file).length();
        String dir = new File(mFolder.getRoot(), "tag").getPath();
        List<String> progress = new ArrayList<String>();
        // The cap is 1 << 20 bytes (1 MiB), well above the file size, and the callback receives a
        // percentage and the file name.
        assertTrue(NetworkUtils.downloadFile(1 << 20, url, dir, "large_a.dat", (p, name) -> progress.add(p + " " + name)));
        assertEquals(size, new File(dir, "large_a.dat").length());
        // The last progress report must be 100 with the name passed in.
        assertEquals("100 large_a.dat", progress.get(progress.size() - 1));

        // A cap one byte below the file size makes the download fail.
        assertFalse(NetworkUtils.downloadFile((int) size - 1, url, dir, "large_b.dat", null));
        assertFalse(NetworkUtils.downloadFile(1 << 20, url + ".missing", dir, "large_c.dat", null));
        // Only the successful file remains, so neither the over-cap download nor the unknown URL
        // leaves a file in the folder.
        assertEquals(Arrays.asList("large_a.dat"), Arrays.asList(new File(dir).list()));
        // The sdk variant reports the same over-cap case as null instead of false.
        assertNull(com.ss.android.sdk.util.NetworkUtils.downloadFile((int) size - 1, url));
    }

    @Test
    public void executePostSendsAFormBody() throws Exception {
        StubServer server = StubServer.start();
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("content", "a b&c"));
        // A null value is sent as an empty one, as the session_key= at the end of the expected
        // request shows.
        params.add(new BasicNameValuePair("session_key", null));
        String answer = NetworkUtils.executePost(1024, "http://api.gallery.example/service/1/app_logout/", params);
        assertEquals("{\"message\":\"success\"}", answer);
        // Space becomes %20 and & becomes %26 in the recorded body.
        assertTrue(server.mRequests.contains("/service/1/app_logout/?&content=a%20b%26c&session_key="));
    }

    @Test
    public void clearDirKeepsTheReservedNamesInEveryTagFolder() throws Exception {
        File images = mFolder.newFolder("images");
        for (String tag : new String[] {"heavy", "gif"}) {
            new File(images, tag).mkdirs();
            Files.write(new File(images, tag + "/large_keep.dat").toPath(), new byte[1]);
            Files.write(new File(images, tag + "/large_drop.dat").toPath(), new byte[1]);
        }
        // Only the reserved name survives, and that holds in every tag folder below the given
        // directory.
        ToolUtils.clearDir(images.getPath(), Arrays.asList("large_keep.dat"));
        for (String tag : new String[] {"heavy", "gif"})
            assertEquals(Arrays.asList("large_keep.dat"), Arrays.asList(new File(images, tag).list()));
    }

    @Test
    public void decodingStaysWithinItsBounds() throws Exception {
        StubServer server = StubServer.start();
        File file = new File(server.mDataDir, "images/heavy_1.png");
        byte[] data = Files.readAllBytes(file.toPath());
        // The decoded bitmap fits inside 40 by 40 on both sides.
        Bitmap fit = BitmapUtils.decodeBitmap(data, 40, 40);
        assertTrue(fit.getWidth() <= 40 && fit.getHeight() <= 40);
        // Without bounds the image decodes at its full 120 px width.
        assertEquals(120, BitmapUtils.getBitmapFromSD(file.getPath()).getWidth());
        // A bound of 50 halves the width to 60, and the next call with a final argument of 4
        // quarters it to 30.
        assertEquals(60, BitmapUtils.getBitmapFromSD(file.getPath(), 50).getWidth());
        assertEquals(30, BitmapUtils.getBitmapFromSD(file.getPath(), 10, 10, 4).getWidth());
        // With these arguments the sdk decoder returns null instead of a bitmap.
        assertNull(com.ss.android.sdk.util.BitmapUtils.getBitmapFromSD(file.getPath(), 100, 100, 1000));
        // A file that does not exist gives null instead of an exception.
        assertNull(BitmapUtils.getBitmapFromSD(new File(mFolder.getRoot(), "none").getPath()));
    }
}
