/*
 * Checks that the app_logout endpoint gets exactly one more hit after one activity is paused,
 * stopped and resumed and a second one is set up.
 */
package com.ss.android.common.app;

import static org.junit.Assert.assertEquals;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActiveEventTest {

    @Test
    public void theActiveEventIsSentOncePerQuarterHour() throws Exception {
        StubServer server = StubServer.start();
        int sent = server.hits("/service/1/app_logout/");
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        first.pause().stop().resume();
        Robolectric.buildActivity(SettingActivity.class).setup();
        // sent is read before any activity exists, so the wait ends on the first new hit.
        AppHost.waitUntil(() -> server.hits("/service/1/app_logout/") > sent);
        // The pause gives a late duplicate hit time to arrive, so the count of exactly one is
        // really tested.
        Thread.sleep(500);
        assertEquals(sent + 1, server.hits("/service/1/app_logout/"));
    }
}
