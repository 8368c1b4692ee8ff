/*
 * Lets tests act as the device around the app: waitUntil runs the main looper while background
 * threads work, launch and next build activities and create every service they started, and
 * fireNextAlarm sends the app's pending alarm; category and picture set up the stub server's data
 * and the matching app objects.
 */
package com.ss.android.gallery.funny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.ss.android.gallery.funny.data.Picture;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * What the device does for the app under Robolectric: runs the main looper while the app's
 * threads work, creates the services and activities it starts, and fires its alarms.
 */
public class AppHost {
    /**
     * Loaded pictures are wider than this many pixels, which is how showsPicture tells them from
     * the placeholder.
     */
    static final int PLACEHOLDER_SIZE = 24;

    /**
     * Polls for up to 15 s; each round moves the main looper 20 ms ahead and sleeps 20 ms of real
     * time so worker threads can progress, and a final idle runs whatever was posted when the
     * condition turned true.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True once the image view shows a loaded picture rather than its placeholder from res/.
     */
    public static boolean showsPicture(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > PLACEHOLDER_SIZE;
    }

    /**
     * Starts the stand-in with count pictures of tag, taking the files in turn, and forgets the
     * pages the app holds, as a fresh process would.
     */
    public static StubServer category(String tag, int count, String... files) throws Exception {
        StubServer server = StubServer.start();
        // Clearing the app's page map makes the next fetch go to the server, as in a fresh
        // process.
        AppData.mDataMap.clear();
        server.mPictures.get(tag).clear();
        // Files are taken in turn with i % files.length, so 5 pictures over files a and b use a,
        // b, a, b, a; count above zero with no files divides by zero.
        for (int i = 0; i < count; i++)
            server.addPicture(tag, files[i % files.length], tag + " " + i, 0);
        return server;
    }

    /**
     * The stand-in's picture as the app keeps it after a page fetch.
     */
    public static Picture picture(StubServer.Pic p) {
        Picture picture = new Picture();
        picture.mId = (int) p.id;
        picture.mTag = p.tag;
        picture.mUrl = p.url();
        picture.mMiddle = p.url("bmiddle/");
        picture.mThumbnail = p.url("thumbnail/");
        // The size is fixed at 120 by 90 for every picture.
        picture.mWidth = 120;
        picture.mHeight = 90;
        picture.mDesc = p.desc;
        return picture;
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Services started before the activity is built are created first, and those started
        // during its setup afterwards.
        runServices();
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        runServices();
        return activity;
    }

    /**
     * Starts the activity that from asked for last.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or the started component is not the expected class.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
        return launch(expected, intent);
    }

    /**
     * Creates each service that the app started, and hands it its start command.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        // Drains the started-service queue; a service started from another's start command is
        // picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each service is built, created and given one start command with flags 0 and
                // start id 1.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Fires the next alarm the app set, as the alarm manager would.
     */
    public static void fireNextAlarm() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Cancelling first means the next scheduled alarm read afterwards is one the app set
        // again, not this one.
        am.cancel(alarm.operation);
        alarm.operation.send();
        // Whatever service the alarm's pending intent started is created and run here.
        runServices();
    }
}
