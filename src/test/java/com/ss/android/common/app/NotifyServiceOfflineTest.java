/*
 * Checks that with no active network, firing the check alarm leaves the next alarm scheduled no
 * more than 75 minutes after the moment before it fired.
 */
package com.ss.android.common.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceOfflineTest {

    @Test
    public void withoutANetworkTheCheckIsTriedAgainWithinTheHour() throws Exception {
        AppHost.launch(SplashActivity.class, null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device report no connection when the alarm's work
        // runs.
        shadowOf(cm).setActiveNetworkInfo(null);
        long before = System.currentTimeMillis();
        AppHost.fireNextAlarm();
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // 75 * 60000 ms is 75 minutes, measured from before the alarm fired, so the retry must
        // have been rescheduled rather than left at a later daily slot.
        assertTrue(shadowOf(am).getNextScheduledAlarm().triggerAtTime <= before + 75 * 60000);
    }
}
