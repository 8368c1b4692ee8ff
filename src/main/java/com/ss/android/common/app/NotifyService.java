/*
 * Polls a server for a count of updates and shows it as a notification, on alarms tied to
 * half-hour slots of the day. It also posts a usage ping when activities resume or stop. init
 * fills the static identity and schedule, which every other entry point checks first.
 * scheduleAlarm sets an alarm that starts this service; doStart then runs checkNotification on a
 * worker thread, and the worker posts its result through mHandler so that handleMsg builds the
 * notification on the main thread. Static timestamps shared with updateActive throttle both the
 * pings and the checks.
 */
package com.ss.android.common.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NotifyService extends Service {
    static final String TAG = "NotifyService";

    public static final String NOTIFY_URL = "https://i.service.example/service/1/app_notify/";
    static final String ACTIVE_URL = "https://i.service.example/service/1/app_logout/";

    static final int MSG_UPDATE_NUMBER = 1;
    static final int MSG_SCHEDULE_RETRY = 2;

    /**
     * Used from worker threads and the main thread, so each format call locks on it, since
     * SimpleDateFormat is not thread-safe.
     */
    static SimpleDateFormat mFmt;

    static final Object mLock = new Object();
    static String mAppName = null;
    static String mChannel = null;
    static String mDeviceId = null;
    static int[] mSchedule = null;     // sorted half-hour slots of the day, -1 or [0, 47]

    /**
     * Set by updateActive on every resume or stop; doStart skips polling while this is within the
     * last 20 minutes.
     */
    static long mLastActiveTime = 0;
    static long mLastSendTime = 0;
    /**
     * Time of the last started check; doStart ignores starts within 10 minutes of it.
     */
    static long mLastNotifyTime = 0;

    NotificationManager mNm;
    Handler mHandler;
    /**
     * Set on destroy so the worker thread does not call stopSelf on a destroyed service.
     */
    boolean mStoped = false;
    /**
     * Blocks a second concurrent check while a worker thread is still running.
     */
    boolean mChecking = false;

    /**
     * Must run before the other static methods, which return early while the app name, channel or
     * device id is empty.
     */
    public static void init(Context context, String app_name,
                            String channel, int[] schedule) {
        mAppName = app_name;
        mChannel = channel;
        
        try {
            mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } catch (Exception ex) {
        }
        
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            mDeviceId = tm.getDeviceId();
            if (mDeviceId == null)
                mDeviceId = "";
        } catch (Exception ex) {
            mDeviceId = "";
        }
        // An empty device id leaves the schedule null, which disables all alarms and checks.
        if (mDeviceId.length() == 0)
            mSchedule = null;
        else if (schedule == null || schedule.length == 0)
            mSchedule = null;
        else {
            // Keeps at most 48 entries, turns out-of-range values into -1 and sorts them, so
            // invalid entries gather at the front; for example {50, 3, -2} becomes {-1, -1, 3}.
            int n = (schedule.length > 48 ? 48 : schedule.length);
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                int v = schedule[i];
                if (v < 0 || v >= 48)
                    v = -1;
                a[i] = v;
            }

            Arrays.sort(a);
            // After sorting, a negative last element means every entry was invalid.
            if (a[n - 1] < 0)
                mSchedule = null;
            else
                mSchedule = a;
        }
    }

    public static void updateActive(Context context) {
        if (mAppName == null || mAppName.length() == 0)
            return;
        if (mChannel == null || mChannel.length() == 0)
            return;
        if (mDeviceId == null || mDeviceId.length() == 0)
            return;
        
        long tm = System.currentTimeMillis();
        // The active time is recorded even when the ping is throttled; a ping goes out at most
        // once per 900000 ms (15 minutes), and only when a network is available.
        mLastActiveTime = tm;
        if (tm - mLastSendTime <= 900000)
            return;
        if (!NetworkUtils.isNetworkAvailable(context))
            return;

        // Stamped before the thread starts so that rapid calls do not start several senders.
        mLastSendTime = tm;

        Thread t = new Thread() {
            public void run() {
                sendActiveEvent();
            }
        };
        t.start();
    }

    static void sendActiveEvent() {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uuid", mDeviceId));
        params.add(new BasicNameValuePair("app_name", mAppName));
        params.add(new BasicNameValuePair("platform", "android"));
        params.add(new BasicNameValuePair("channel", mChannel));

        Log.d(TAG, "send active event");

        // Two attempts. Any reply or an unexpected error ends it; timeouts and I/O errors go to
        // the next attempt.
        for (int n = 0; n < 2; n++) {
            try {
                NetworkUtils.executePost(1024, ACTIVE_URL, params);
                return;
            } catch (SocketTimeoutException ste) {
            } catch (IOException ioe) {
            } catch (Exception ex) {
                return;
            }
        }
    }

    void checkNotification() {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uuid", mDeviceId));
        params.add(new BasicNameValuePair("app_name", mAppName));
        params.add(new BasicNameValuePair("platform", "android"));

        // number stays -1 when no usable reply arrives; retry records whether the last attempt
        // failed with a timeout or an I/O error.
        int number = -1;
        long delay = 0;
        boolean retry = false;
        // Up to four attempts, waiting 0, 15, 30 and then 60 seconds before each; the delay
        // doubles from 15 seconds and is capped at 90 seconds.
        for (int n = 0; n < 4; n++) {
            retry = false;
            if (delay > 90000)
                delay = 90000;

            try {
                if (delay > 0)
                    Thread.sleep(delay);
                if (delay <= 0)
                    delay = 15000;
                else
                    delay *= 2;

                String data = NetworkUtils.executePost(1024, NOTIFY_URL, params);
                // A null or empty reply ends the loop with number -1 and retry false, so no early
                // reschedule happens and handleMsg ignores the result.
                if (data == null)
                    break;
                else if (data.length() == 0)
                    break;

                JSONObject obj = new JSONObject(data);
                String msg = obj.getString("message");
                // A reply other than success counts as zero updates, which clears any existing
                // notification.
                if (!"success".equals(msg)) {
                    number = 0;
                    break;
                }

                JSONObject resp = obj.getJSONObject("data");
                number = resp.getInt("update_number");
                if (number < 0)
                    number = 0;
                if (number == 0)
                    break;

                // If this package belongs to a foreground process the count drops to 0, so no
                // notification shows while the app is in use; if this check fails, the count is
                // kept.
                try {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
                    if (list != null) {
                        String pkg = getPackageName();
                        for (RunningAppProcessInfo app : list) {
                            if (app.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                                continue;
                            if (app.pkgList == null || app.pkgList.length == 0)
                                break;
                            for (String pkg2 : app.pkgList) {
                                if (pkg.equals(pkg2)) {
                                    number = 0;
                                    Log.d(TAG, "cancel update number as app in foreground");
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex1) {
                    Log.d(TAG, "check task foreground exception " + ex1);
                }
                // A parsed reply ends the loop whether or not the count was cleared.
                break;
            } catch (SocketTimeoutException ste) {
                retry = true;
            } catch (IOException ioe) {
                retry = true;
            } catch (Exception ex) {
                // Other errors, such as malformed JSON, end the loop without a retry.
                Log.d(TAG, "check notify error " + ex);
                break;
            }
        }

        String now = "";
        if (mFmt != null)
            synchronized (mFmt) {
                now = mFmt.format(new Date());
            }

        Log.d(TAG, "update number " + number + " " + now);
        // Only a run whose last attempt hit a timeout or I/O error reschedules early; otherwise
        // the count, even -1, goes to handleMsg.
        if (number < 0 && retry)
            mHandler.sendEmptyMessage(MSG_SCHEDULE_RETRY);
        else {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_NUMBER);
            msg.arg1 = number;
            mHandler.sendMessage(msg);
        }
    }

    public static void scheduleAlarm(Context context) {
        doSchedule(context, false);
    }

    /**
     * Picks the first slot that is more than 15 minutes ahead today, or else the first slot
     * tomorrow. For example, slots {15, 40} at 07:20 give 20:00, because 07:30 is within 15
     * minutes; at 19:50 they give 07:30 tomorrow.
     */
    private static void doSchedule(Context context, boolean retry) {
        if (mAppName == null || mAppName.length() == 0)
            return;
        if (mChannel == null || mChannel.length() == 0)
            return;
        if (mDeviceId == null || mDeviceId.length() == 0)
            return;

        int[] a = mSchedule;
        if (a == null || a.length == 0)
            return;
        if (a[a.length - 1] < 0)
            return;

        long tm = System.currentTimeMillis();
        GregorianCalendar now = new GregorianCalendar();
        int y = now.get(Calendar.YEAR);
        int m = now.get(Calendar.MONTH);
        int d = now.get(Calendar.DAY_OF_MONTH);
        // Local midnight today; slot s lies s times 30 minutes after it, and the int products stay
        // in range because s is at most 47.
        long midnight = new GregorianCalendar(y, m, d).getTimeInMillis();
        long when = 0;
        int first = -1;
        for (int i = 0 ; i < a.length; i++) {
            if (a[i] < 0 || a[i] >= 48)
                continue;
            if (first < 0 && a[i] >= 0)
                first = a[i];
            long val = midnight + a[i] * 30 * 60 * 1000;
            if (val > tm + 900000) {
                when = val;
                break;
            }
        }

        if (when == 0) {
            if (first < 0)
                return;
            when = midnight + 24 * 60 * 60 * 1000 + first * 30 * 60 * 1000;            
        }

        // A retry fires at most one hour from now, which is earlier than the regular slot whenever
        // that slot is further away.
        if (retry) {
            long when2 = tm + 60 * 60 * 1000;
            if (when2 < when)
                when = when2;
        }

        Intent intent = new Intent(context, NotifyService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Shifts the alarm to a random point within the 15 minutes after the chosen time.
        int delay = (int)(15 * 60 * 1000 * Math.random());
        if (delay < 0 || delay > 15 * 60 * 1000)
            delay = 15 * 60 * 1000;
        when += delay;

        if (mFmt != null) {
            String msg = "";
            if (retry)
                msg = "R";
            synchronized (mFmt) {
                Log.i(TAG, "re-schedule (" + msg + " " + mFmt.format(new Date(tm)) + ") " +
                        mFmt.format(new Date(when)));
            }
        }

        // Cancelling first replaces any pending alarm for the same PendingIntent, so at most one
        // such alarm is pending.
        am.cancel(pi);
        // An RTC alarm does not wake the device; when it fires it starts this service, which then
        // calls doStart.
        am.set(AlarmManager.RTC, when, pi);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {
        mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Created on the thread that runs onCreate, the main thread, so handleMsg runs there even
        // though checkNotification posts from a worker thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleMsg(msg);
            }
        };
    }

    @Override
    public void onDestroy() {
        mStoped = true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        doStart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStart();
        // Not sticky: the system does not restart a killed service, and the alarm set in doStart
        // brings it back instead.
        return START_NOT_STICKY;
    }

    void doStart() {
        // The next alarm is set before any early return, so the cycle continues even when this
        // start does nothing.
        scheduleAlarm(this);

        if (mChecking)
            return;
        if (mAppName == null || mAppName.length() == 0)
            return;
        if (mChannel == null || mChannel.length() == 0)
            return;
        if (mDeviceId == null || mDeviceId.length() == 0)
            return;

        int[] a = mSchedule;
        if (a == null || a.length == 0)
            return;
        if (a[a.length - 1] < 0)
            return;

        long now = System.currentTimeMillis();
        // Starts within 10 minutes of the last check stop the service without polling.
        if (now < mLastNotifyTime + 600000) {
            stopSelf();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            // With no network available, reschedules using the one-hour retry cap.
            doSchedule(this, true);
            stopSelf();
            return;
        }
        mLastNotifyTime = now;

        // Polls only when no activity has resumed or stopped in the last 20 minutes.
        if (now > mLastActiveTime + 20 * 60 * 1000) {
            mChecking = true;
            Thread t = new Thread() {
                public void run() {
                    try {
                        checkNotification();
                    } catch (Exception ex) {
                    }

                    mChecking = false;
                    if (!mStoped)
                        stopSelf();
                }
            };
            t.start();
        } else if (!mStoped)
            stopSelf();
    }

    void handleMsg(Message msg) {
        if (msg.what == MSG_SCHEDULE_RETRY)
            doSchedule(this, true);
        else if (msg.what == MSG_UPDATE_NUMBER && mNm != null) {
            int number = msg.arg1;
            if (number < 0)
                return;

            // Any old notification is removed first, so a count of 0 just clears it.
            mNm.cancel(R.id.ssl_notify_update_number);

            String ticker, title, content;
            if (number == 0)
                return;

            String fmt = getString(R.string.gallery_notify_ticker);
            ticker = String.format(fmt, number);

            int icon = R.drawable.update_icon;
            Notification n = new Notification(icon, ticker, System.currentTimeMillis());
            title = getString(R.string.gallery_notify_title);
            fmt = getString(R.string.gallery_notify_content);
            content = String.format(fmt, number);

            // If there is no launch intent, the call on it throws here and no notification is
            // shown.
            try {
                PackageManager pm = getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(getPackageName());
                intent.setPackage(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
                n.setLatestEventInfo(this, title, content, pi);
            } catch (Exception ex) {
                Log.w(TAG, "can not get launch intent: " + ex);
                return;
            }

            // Removed when the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            mNm.notify(R.id.ssl_notify_update_number, n);
        }
    }
}
