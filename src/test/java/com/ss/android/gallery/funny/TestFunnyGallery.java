/*
 * Prepares the process before FunnyGallery's own onCreate runs. It starts StubServer, primes
 * native bitmap decoding on the main thread, marks external storage as mounted, grants
 * READ_PHONE_STATE with a fixed device id, and reports a connected Wi-Fi network as active. It
 * then clears AppData's static mInited flag by reflection, so super.onCreate runs its
 * initialisation again even if an earlier start left the flag set.
 */
package com.ss.android.gallery.funny;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import stubs.StubServer;

/**
 * The host's part, done before the app starts as a device would have it: the stand-in servers,
 * mounted storage, a device id with the permission to read it, and a Wi-Fi network. Robolectric
 * takes this class in place of FunnyGallery by its name.
 */
public class TestFunnyGallery extends FunnyGallery {
    /**
     * The constant id that the shadowed TelephonyManager returns for the whole run.
     */
    public static final String DEVICE_ID = "device-1";

    @Override
    public void onCreate() {
        try {
            StubServer.start();
            // Native graphics fill a table of JNI classes on the first decode of a file, and loader
            // threads that do that first decode at once abort the process. A device's process has
            // it filled before the app starts, so one decode is done here, on the main thread.
            File none = File.createTempFile("none", null);
            // Decoding an empty file returns null rather than throwing; only the side effect of
            // this first decode matters.
            BitmapFactory.decodeFile(none.getPath());
            none.delete();
        } catch (Exception e) {
            // Any failure here, including StubServer failing to start, aborts creation of the
            // application and so fails the test.
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // each test is a fresh start of the app's process
        try {
            java.lang.reflect.Field inited = AppData.class.getDeclaredField("mInited");
            inited.setAccessible(true);
            // The field is static, so the target object is null. It is reset before super.onCreate
            // so the app's start-up sees it cleared.
            inited.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
