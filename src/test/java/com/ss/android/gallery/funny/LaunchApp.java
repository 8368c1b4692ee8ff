/*
 * Drives a full cold start under Robolectric with native graphics. It launches SplashActivity,
 * advances the paused main looper by 1.5 seconds so work the splash posted with a delay can run,
 * and takes the MainActivity that was started. It then waits until the update banner is visible
 * and all four cover tiles show pictures. Finally it renders the decor view into an ARGB_8888
 * bitmap and writes it as a PNG under target/.
 */
package com.ss.android.gallery.funny;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ss.android.gallery.funny.activity.MainActivity;
import com.ss.android.gallery.funny.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app as a device would, from the launcher's SplashActivity to the main screen, and
 * saves what the screen shows as target/main_screen.png. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        SplashActivity splash = AppHost.launch(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainActivity main = AppHost.next(splash, MainActivity.class);
        View update = main.findViewById(R.id.update_container);
        ImageView[] tiles = {main.findViewById(R.id.image0), main.findViewById(R.id.image1),
                main.findViewById(R.id.image2), main.findViewById(R.id.image3)};
        AppHost.waitUntil(() -> update.getVisibility() == View.VISIBLE
                && Arrays.stream(tiles).allMatch(tile -> AppHost.showsPicture(tile)));
        View root = main.getWindow().getDecorView();
        // The decor view must already be laid out with a nonzero size, because createBitmap throws
        // on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/main_screen.png");
        // The path is relative to the working directory, so target/ must already exist; if it does
        // not, the stream constructor throws FileNotFoundException.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main screen reached; screenshot: " + out.getAbsolutePath());
    }
}
