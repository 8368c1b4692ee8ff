/*
 * A singleton set up by init. checkUpdate fetches the version record and stores code, name, notes
 * and download url together under the lock. isCurrentVersionOut compares the stored code with the
 * installed one, and getApkFile names the package file from it, so both depend on a prior
 * successful check. startCheckUpdate runs the check on a thread and posts the available notice;
 * startDownload fetches the package on another thread with a progress notice, and onExit asks that
 * download to stop.
 */
package com.ss.android.common.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.ss.android.common.AppContext;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.R;

import org.json.JSONObject;

import java.io.File;

/**
 * Asks the app's server for its latest version, tells of a newer one, and downloads its package
 * with a progress notification.
 */
public class UpdateHelper {
    /**
     * Filled with the app name and the installed version code.
     */
    static final String CHECK_URL = "http://i.service.example/service/1/check_version/?app_name=%s&version_code=%d";
    static final int MAX_LENGTH = 8192;
    /**
     * 52,428,800, the size limit passed for the package download.
     */
    static final int MAX_APK_SIZE = 50 * 1024 * 1024;

    /**
     * Null until init is called.
     */
    private static UpdateHelper mInstance;

    private final AppContext mAppContext;
    private final Context mContext;
    private final NotificationManager mNm;
    private int mLastVersionCode;
    private String mLastVersion;
    private String mWhatsNew;
    private String mDownloadUrl;
    /**
     * Volatile because the download thread and callers read and write these without the lock.
     */
    private volatile boolean mUpdating;
    private volatile boolean mStopped;

    private UpdateHelper(AppContext appContext) {
        mAppContext = appContext;
        mContext = appContext.getContext();
        mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void init(AppContext appContext) {
        mInstance = new UpdateHelper(appContext);
    }

    public static UpdateHelper getInstance() {
        return mInstance;
    }

    int getVersionCode() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            // On failure the installed code counts as 0, so any positive server code looks newer.
            return 0;
        }
    }

    /**
     * Asks the server for the latest version; false when it could not be asked.
     */
    public boolean checkUpdate() {
        try {
            String url = String.format(CHECK_URL, mAppContext.getAppName(), getVersionCode());
            String content = NetworkUtils.executeGet(MAX_LENGTH, url);
            // A null body, a message other than success, or a missing version_code (getInt throws)
            // all return false and leave the stored values as they were.
            if (content == null)
                return false;
            JSONObject json = new JSONObject(content);
            if (!"success".equals(json.optString("message")))
                return false;
            JSONObject data = json.getJSONObject("data");
            // The four values are written together under the lock so readers never mix two
            // records; the other keys fall back to empty text.
            synchronized (this) {
                mLastVersionCode = data.getInt("version_code");
                mLastVersion = data.optString("version_name");
                mWhatsNew = data.optString("whatsnew");
                mDownloadUrl = data.optString("download_url");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean isCurrentVersionOut() {
        // Before any successful check the stored code is 0, so this stays false for any installed
        // code of 0 or more.
        return mLastVersionCode > getVersionCode();
    }

    public synchronized String getLastVersion() {
        return mLastVersion;
    }

    public synchronized String getWhatsNew() {
        return mWhatsNew;
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    /**
     * Checks in the background and tells of a newer version.
     */
    public void startCheckUpdate() {
        new Thread() {
            @Override
            public void run() {
                // No notice is posted when the newer package is already downloaded. notify is
                // qualified because, inside the Thread subclass, a bare notify would name
                // Object.notify, which takes no arguments.
                if (checkUpdate() && isCurrentVersionOut() && getUpdateReadyApk() == null)
                    UpdateHelper.this.notify(R.id.ssl_notify_update_avail, R.string.ssl_notify_avail_ticker,
                            R.string.ssl_notify_avail_fmt, launchIntent());
            }
        }.start();
    }

    void notify(int id, int ticker, int fmt, Intent intent) {
        Notification n = new Notification(R.drawable.update_icon, mContext.getString(ticker),
                System.currentTimeMillis());
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
        n.setLatestEventInfo(mContext, mAppContext.getStringAppName(),
                String.format(mContext.getString(fmt), getLastVersion()), pi);
        // Dismissed when tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        mNm.notify(id, n);
    }

    Intent launchIntent() {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // Flagged for a new task since it is started from a notification, outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void cancelNotifyAvai() {
        mNm.cancel(R.id.ssl_notify_update_avail);
    }

    public void cancelNotifyReady() {
        mNm.cancel(R.id.ssl_notify_download_ok);
    }

    File getApkFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + mContext.getPackageName() + "/cache/update");
        // Named by app name and latest version code, for example ending in _12.apk for code 12, so
        // each version gets its own file.
        return new File(dir, mAppContext.getAppName() + "_" + mLastVersionCode + ".apk");
    }

    /**
     * The downloaded package of the latest version, or null.
     */
    public synchronized File getUpdateReadyApk() {
        File f = getApkFile();
        // Only a file for a version newer than the installed one counts.
        return isCurrentVersionOut() && f.isFile() ? f : null;
    }

    /**
     * Downloads the latest version's package in the background, with a progress notification,
     * and then tells that it is ready to install.
     */
    public synchronized void startDownload() {
        // Synchronized, so two callers cannot both pass the mUpdating check; without a url from a
        // check, nothing starts.
        if (mUpdating || mDownloadUrl == null || mDownloadUrl.length() == 0)
            return;
        mUpdating = true;
        // Cleared so an earlier onExit does not abort this download.
        mStopped = false;
        // Url and file are fixed now, so a later check cannot change what this download fetches or
        // where it writes.
        final String url = mDownloadUrl;
        final File apk = getApkFile();
        final RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.ssl_notification_progress);
        final Notification n = new Notification(R.drawable.update_icon,
                mContext.getString(R.string.ssl_notify_avail_ticker), System.currentTimeMillis());
        n.contentView = views;
        n.contentIntent = PendingIntent.getActivity(mContext, 0, launchIntent(), 0);
        // Ongoing, so the progress notice cannot be swiped away while the download runs.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ok = NetworkUtils.downloadFile(MAX_APK_SIZE, url, apk.getParent(), apk.getName(),
                            new IDownloadPublisher<String>() {
                                @Override
                                public void publishProgress(int progress, String extra) {
                                    // A stop request is noticed here, at the next progress report,
                                    // by throwing; anything leaving downloadFile is caught below
                                    // with ok still false.
                                    if (mStopped)
                                        throw new IllegalStateException("download stopped");
                                    // Progress is drawn against a maximum of 100.
                                    views.setProgressBar(R.id.progress, 100, progress, false);
                                    views.setTextViewText(R.id.progress_text, String.format(
                                            mContext.getString(R.string.ssl_notify_download_fmt), progress));
                                    mNm.notify(R.id.ssl_notify_downloading, n);
                                }
                            });
                } catch (Exception e) {
                }
                // The progress notice is removed whatever the outcome.
                mNm.cancel(R.id.ssl_notify_downloading);
                // A stopped download ends quietly, with neither a ready nor a failure notice.
                if (mStopped) {
                    mUpdating = false;
                    return;
                }
                if (ok) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Tapping the ready notice opens the file as an Android package archive for
                    // installing.
                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpdateHelper.this.notify(R.id.ssl_notify_download_ok, R.string.ssl_notify_ready_ticker,
                            R.string.ssl_notify_ready_fmt, intent);
                } else {
                    UpdateHelper.this.notify(R.id.ssl_notify_download_fail, R.string.ssl_download_fail,
                            R.string.ssl_download_fail, launchIntent());
                }
                // Cleared last, so startDownload refuses a second download until this one has
                // fully ended.
                mUpdating = false;
            }
        }.start();
    }

    /**
     * Stops a running download.
     */
    public void onExit() {
        // Only sets the flag; a running download stops at its next progress report.
        mStopped = true;
    }
}
