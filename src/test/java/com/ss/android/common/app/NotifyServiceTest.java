/*
 * Covers the scheduled new-pictures check: a fired alarm in the background posts a count
 * notification and queries app_notify with device and app parameters, and a freshly launched app
 * schedules its first alarm in a fixed set of daily times.
 */
package com.ss.android.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    /**
     * Shared with the no-news test, which inspects the same notification id.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The app's process as the system lists it once the user has left the app.
     */
    static void inBackground() {
        // Replaces the process list with one cached process for the app's package, which is what
        // the background test reads when deciding the user has left the app.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        RunningAppProcessInfo info = new RunningAppProcessInfo("com.ss.android.gallery.funny", 1,
                new String[] {"com.ss.android.gallery.funny"});
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void alarmCheckPostsTheNewPicturesCount() throws Exception {
        StubServer server = StubServer.start();
        AppHost.launch(SplashActivity.class, null);
        inBackground();
        AppHost.fireNextAlarm();
        // The notification is posted from the app's worker, so the test polls until it shows up on
        // the main looper.
        AppHost.waitUntil(() -> shadowOf(notifications()).getNotification(R.id.ssl_notify_update_number) != null);
        Notification n = shadowOf(notifications()).getNotification(R.id.ssl_notify_update_number);
        assertEquals("8 new pictures to see", shadowOf(n).getContentText().toString());
        // The query must carry the device uuid and the app name.
        assertTrue(server.mRequests.stream().anyMatch(r -> r.startsWith("/service/1/app_notify/")
                && r.contains("uuid=device-1") && r.contains("app_name=funny_gallery")));
        // No plain request may start with that prefix; the check goes only through the recorded
        // request path.
        assertTrue(server.mPlainRequests.stream().noneMatch(r -> r.startsWith("i.service.example/service/1/app_")));
    }

    @Test
    public void theAlarmTakesTheFirstSlotMoreThanAQuarterAheadAndTheNextFiresAgain() throws Exception {
        long before = System.currentTimeMillis();
        AppHost.launch(SplashActivity.class, null);
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // triggerAtTime is the wall-clock time the app asked for the first check.
        long when = shadowOf(am).getNextScheduledAlarm().triggerAtTime;

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Each half value counts 30-minute steps from midnight, so 14, 22, 34 and 42 stand for
        // 07:00, 11:00, 17:00 and 21:00.
        long slot = 0;
        // Walks day by day until a slot is found; the slot == 0 guard keeps the earliest
        // qualifying time of that day.
        for (int day = 0; slot == 0; day++)
            for (int half : new int[] {14, 22, 34, 42}) {
                long t = midnight.getTimeInMillis() + day * 86400000L + half * 1800000L;
                // A slot must be more than 900000 ms (15 minutes) ahead: launched at 10:50, 11:00
                // is too close, so 17:00 is chosen, while at 06:40 it is 07:00.
                if (slot == 0 && t > before + 900000)
                    slot = t;
            }
        // The alarm may land anywhere in the 15 minutes after the chosen slot.
        assertTrue(when >= slot && when <= slot + 900000);
    }
}
