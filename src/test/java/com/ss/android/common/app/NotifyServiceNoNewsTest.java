/*
 * Checks that when the only category holds a single picture posted three hours ago, the
 * alarm-driven check calls app_notify once and posts no update-count notification.
 */
package com.ss.android.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceNoNewsTest {

    @Test
    public void noNewPicturesPostsNothing() throws Exception {
        StubServer server = StubServer.start();
        // Replaces the heavy list with an empty one before adding the old picture, so nothing
        // newer is left in it.
        server.mPictures.put("heavy", new ArrayList<StubServer.Pic>());
        server.addPicture("heavy", "heavy_1.png", "old", System.currentTimeMillis() - 3 * 3600000L);
        // Removing every other tag leaves heavy as the only category the check can find.
        server.mPictures.keySet().removeIf(tag -> !tag.equals("heavy"));
        AppHost.launch(SplashActivity.class, null);
        // The app must look backgrounded, or the notify path this test targets may not run at all.
        NotifyServiceTest.inBackground();
        AppHost.fireNextAlarm();
        AppHost.waitUntil(() -> server.hits("/service/1/app_notify/") == 1);
        // The sleep and the no-op wait that follows give any notification posted after the request
        // time to reach the main looper before it is asserted absent.
        Thread.sleep(500);
        AppHost.waitUntil(() -> true);
        assertNull(shadowOf(NotifyServiceTest.notifications()).getNotification(R.id.ssl_notify_update_number));
        assertEquals(1, server.hits("/service/1/app_notify/"));
    }
}
