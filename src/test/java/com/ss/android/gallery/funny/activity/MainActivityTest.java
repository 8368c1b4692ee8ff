package com.ss.android.gallery.funny.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsCoversAndBanner() {
        SplashActivity splash = AppHost.launch(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainActivity main = AppHost.next(splash, MainActivity.class);
        View banner = main.findViewById(R.id.update_container);
        ImageView[] tiles = {main.findViewById(R.id.image0), main.findViewById(R.id.image1),
                main.findViewById(R.id.image2), main.findViewById(R.id.image3)};
        AppHost.waitUntil(() -> banner.getVisibility() == View.VISIBLE
                && AppHost.showsPicture(tiles[0]) && AppHost.showsPicture(tiles[1]) && AppHost.showsPicture(tiles[2]) && AppHost.showsPicture(tiles[3]));
        assertEquals("8 new pictures", ((TextView) main.findViewById(R.id.update)).getText().toString());
    }
}
