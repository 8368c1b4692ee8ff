/*
 * Tests FileOnlyGifDecoder, which decodes a GIF file on its own thread after start() and reports
 * each frame to a listener as (ok, index), with index -1 at the end. The decode helper blocks on a
 * latch until that end call, then the tests walk the frames with next(). Native graphics mode
 * makes Bitmap pixels real, so pixel colours can be compared. The tests cover frame order, delays
 * and looping, interlacing against BitmapFactory, transparency and disposal, and a truncated file.
 */
package com.ss.android.gallery.funny.view.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileOnlyGifDecoderTest {

    /** Decodes path to its end and returns the decoder with every parseOk call in calls. */
    static FileOnlyGifDecoder decode(String path, List<String> calls) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Every call is logged as "ok:index". The end call (index -1) releases the latch whether
        // decoding succeeded or failed.
        FileOnlyGifDecoder decoder = new FileOnlyGifDecoder((ok, index) -> {
            calls.add(ok + ":" + index);
            if (index == -1)
                done.countDown();
        });
        decoder.setFilePath(path);
        decoder.start();
        // The 10-second bound makes a decoder that never reports an end fail the test instead of
        // hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return decoder;
    }

    static String sample(String name) {
        // The stub.data system property names the server's data folder, whose images subfolder
        // holds the sample files.
        return new File(System.getProperty("stub.data"), "images/" + name).getPath();
    }

    static String resource(String name) {
        return FileOnlyGifDecoderTest.class.getResource("/gif/" + name).getPath();
    }

    @Test
    public void framesComeInOrderWithTheirDelaysAndLoop() throws Exception {
        List<String> calls = new ArrayList<String>();
        FileOnlyGifDecoder decoder = decode(sample("gif_1.gif"), calls);
        // The three frames are reported in order as 1, 2 and 3, followed by a successful end.
        assertEquals(List.of("true:1", "true:2", "true:3", "true:-1"), calls);
        assertEquals(3, decoder.getFrameCount());
        int[] colours = {Color.RED, 0xff008000, Color.BLUE};
        FileOnlyGifFrame first = decoder.next();
        // The first frame's image is the very Bitmap that getImage() returns.
        assertSame(decoder.getImage(), first.image);
        for (int i = 0; i < 3; i++) {
            FileOnlyGifFrame frame = i == 0 ? first : decoder.next();
            assertEquals(200, frame.getDelay());
            assertEquals(colours[i], frame.image.getPixel(5, 5));
        }
        // After the third frame, next() wraps round to the first frame object itself.
        assertSame(first, decoder.next());
        decoder.free();
        // After free(), next() gives null.
        assertNull(decoder.next());
    }

    @Test
    public void anInterlacedFrameMatchesThePlatformDecoder() throws Exception {
        FileOnlyGifDecoder decoder = decode(sample("gif_2.gif"), new ArrayList<String>());
        // BitmapFactory decodes the first frame, so every pixel of the decoder's first image must
        // match it, which checks that interlaced rows land in their proper places.
        Bitmap expected = BitmapFactory.decodeFile(sample("gif_2.gif"));
        Bitmap frame = decoder.getImage();
        assertEquals(expected.getWidth(), frame.getWidth());
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                assertEquals(expected.getPixel(x, y), frame.getPixel(x, y));
    }

    @Test
    public void transparentPixelsKeepTheFrameBelowAndDisposalClearsToBackground() throws Exception {
        FileOnlyGifDecoder transparent = decode(resource("transparent.gif"), new ArrayList<String>());
        // The first frame is skipped. Where the second frame is transparent, (0,0) keeps the red
        // from below, while (9,9) is drawn blue.
        transparent.next();
        Bitmap second = transparent.next().image;
        assertEquals(Color.RED, second.getPixel(0, 0));
        assertEquals(Color.BLUE, second.getPixel(9, 9));

        FileOnlyGifDecoder disposed = decode(resource("dispose.gif"), new ArrayList<String>());
        disposed.next();
        FileOnlyGifFrame frame = disposed.next();
        // Disposal method 2 in the GIF format restores the previous frame's area to background.
        // After that, (0,0) and (5,5) are transparent and only the new frame's pixel at (2,2) is
        // blue.
        assertEquals(2, frame.lastDispose);
        assertEquals(Color.TRANSPARENT, frame.image.getPixel(0, 0));
        assertEquals(Color.BLUE, frame.image.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, frame.image.getPixel(5, 5));
    }

    @Test
    public void aTruncatedFileKeepsItsWholeFramesAndReportsTheError() throws Exception {
        byte[] whole = Files.readAllBytes(new File(sample("gif_1.gif")).toPath());
        File cut = File.createTempFile("cut", ".gif");
        // Dropping the last 20 bytes cuts off the end of the file. The decoder must keep the
        // frames that were complete (1 or 2 of the 3), finish with false:-1, and never report a
        // successful end.
        Files.write(cut.toPath(), java.util.Arrays.copyOf(whole, whole.length - 20));
        List<String> calls = new ArrayList<String>();
        FileOnlyGifDecoder decoder = decode(cut.getPath(), calls);
        assertEquals("false:-1", calls.get(calls.size() - 1));
        assertTrue(decoder.getFrameCount() >= 1 && decoder.getFrameCount() < 3);
        assertFalse(calls.contains("true:-1"));
    }
}
