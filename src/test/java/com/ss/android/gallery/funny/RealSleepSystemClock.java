/*
 * Shadows SystemClock.sleep so that only background threads block in real time. On the main looper
 * thread it keeps Robolectric's paused-clock behaviour of advancing the simulated clock.
 */
package com.ss.android.gallery.funny;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as a device has it for the app's own threads: they really wait. Robolectric's
 * clock only moves on, which makes a drawing loop such as the GIF view's spin.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // On the main thread the simulated clock is advanced instead of blocking, so work
        // scheduled on the looper stays in step with the test's clock.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The sleep returns early, but restoring the flag lets the thread's own loop still see
            // that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
