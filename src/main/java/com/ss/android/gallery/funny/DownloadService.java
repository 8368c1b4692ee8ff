/*
 * Background service that pre-downloads pictures from a shared to-do list. notifyDownloadList
 * replaces the list under mLock and wakes the single DownloadThread. The thread walks that list by
 * index, skips images already stored and downloads the rest with a size cap. It posts progress and
 * done messages to a main-thread Handler, which keeps an ongoing notification up to date. The
 * thread waits on mLock when work is finished, storage is not writable, or neither Wi-Fi nor, with
 * mWifiOnly off, any connection is up; the connectivity receiver wakes it once that network rule
 * holds. The service runs only if setExplicitStarted was called first and otherwise stops itself
 * on start.
 */
package com.ss.android.gallery.funny;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {
    
    static final String TAG = "DownloadService";
    static final int MSG_DOWNLOADING = 1; // 发送消息
    static final int MSG_DOWNLOAD_DONE = 2; // 发送消息
    
    static final int MAX_NUM = 1000;
    
    /**
     * Lets the static helpers reach the running instance without keeping it alive. It is assigned
     * in onCreate, so isDownloading and onQuit must only be called after that, since the field is
     * null until then.
     */
    static WeakReference<DownloadService> mInstanceRef;
    
    DownloadThread mThread = null;
    BroadcastReceiver mNetworkStateReceiver;
    
    boolean mReceiverOn = false;
    
    /**
     * Static so AppData can set it before the service exists. onDestroy clears it, so a later
     * start without a fresh setExplicitStarted call stops at once.
     */
    static boolean mExplicitStarted = false;
    
    Handler mHandler;
    NotificationManager mNm;
    Notification mNotification;
    
    /**
     * These flags are volatile because the main thread and the receiver write them while the
     * download thread reads them, or the other way round.
     */
    volatile boolean mDownloading = false;
    volatile boolean mStoped;
    
    volatile boolean mWifiUp;
    volatile boolean mNetworkUp;
    
    /**
     * mLock guards mTodoList and the wait/notify handshake. The list is replaced rather than
     * changed in place, so the thread spots new work by comparing references.
     */
    static final Object mLock = new Object();
    static ArrayList<Picture> mTodoList = new ArrayList<Picture>();
    
    static boolean mAddedHeavy = false;
    static boolean mAddedComic = false;
    static boolean mAddedMeng = false;
    static boolean mAddedGif = false;

    /**
     * Defaults to downloading over Wi-Fi only.
     */
    static volatile boolean mWifiOnly = true;
    
    public static void setWifiOnly(boolean b) {
        mWifiOnly = b;
    }
    
    public static boolean isDownloading() {
        boolean flag = false;
        DownloadService service = mInstanceRef.get();
        if (service != null) {
            flag = service.isDownloadingInProgress();
        }
        return flag;
    }
    
    public static void onQuit() {
        DownloadService service = mInstanceRef.get();
        if (service != null) {
            service.cancelTask();
        }
    }

    public static void notifyDownloadList(List<Picture> list) {
        // A null or empty list is ignored, so it never wipes pending work.
        if (list == null || list.size() == 0) return;
        synchronized(mLock) {
            // A new list object makes the reference differ from the thread's mList, which makes
            // doWork start again at index 0.
            mTodoList = new ArrayList<Picture>();
            mTodoList.addAll(list);
            mLock.notifyAll();
        }
    }

    public static void setExplicitStarted() {
        mExplicitStarted = true;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service is meant only to be started, never bound.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void onCreate() {
        mInstanceRef = new WeakReference<DownloadService>(this);
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Initial snapshot of the network state; the receiver registered below keeps both flags
        // current.
        mWifiUp = isWifiAvail(ni);
        mNetworkUp = isNetworkAvail(ni);
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    try {
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        onNetworkChange(ni);
                    } catch (Exception e) {
                        Log.w(TAG, "receive connectivity exception: " + e);
                    }
                }
            }
        };
        registerReceiver(mNetworkStateReceiver, connectivityFilter);
        // Lets onDestroy unregister the receiver exactly once.
        mReceiverOn = true;
        
        mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Created in onCreate, so it uses the main thread's looper: notification updates run
        // there, and the download thread only posts messages.
        mHandler =new Handler(){
            @Override
            public void handleMessage(Message msg) {
                handleMsg(msg);
            }
        };
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }

        if (mReceiverOn) {
            mReceiverOn = false;
            unregisterReceiver(mNetworkStateReceiver);
        }
        
        mExplicitStarted = false;
        // Tells a still-running download thread not to call stopSelf after the service is gone.
        mStoped = true;
    }
    
    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        handleCommand();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand();
        // The system will not recreate the service after killing it; a new explicit start is
        // needed.
        return START_NOT_STICKY;
    }
    
    void handleCommand() {
        if (!mExplicitStarted) {
            stopSelf();
            return;
        }
        
        // At most one download thread per service instance; repeated start commands reuse the
        // running one.
        if (mThread == null) {
            mThread = new DownloadThread();
            mThread.start();
        }
    }
    
    boolean isDownloadingInProgress() {
        return mDownloading;
    }
    
    /**
     * Sets the cancel flag and wakes the thread, which finishes any download in progress before it
     * sees the flag.
     */
    void cancelTask() {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
    }
    
    void handleMsg(Message msg) {
        switch(msg.what) {
            case MSG_DOWNLOADING: {
                if (mNotification == null) {
                    String title = getString(R.string.notify_start_download);
                    mNotification = new Notification(android.R.drawable.stat_sys_download,
                            title, System.currentTimeMillis());
                }
                
                String contentTitle = getString(R.string.app_name);
                String format = getString(R.string.notify_downloading);
                // arg1 is the zero-based position of the picture and arg2 the list size, so the
                // first of 20 pictures reports 0 and 20.
                CharSequence contentText = String.format(format, msg.arg1, msg.arg2);
                Intent notificationIntent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0,
                        notificationIntent, 0);

                mNotification.setLatestEventInfo(this, contentTitle, contentText,
                        contentIntent);
                // Keeps the notification pinned until MSG_DOWNLOAD_DONE cancels it.
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                mNm.notify(R.id.notify_downloading, mNotification);
            }
            break;
            
            case MSG_DOWNLOAD_DONE: {
                if (mNm != null){
                    mNm.cancel(R.id.notify_downloading);
                }
                // Cleared so the next batch builds a new notification with its ticker text.
                mNotification = null;
            }
            break;
        }
    }
    
    class DownloadThread extends Thread {
        
        volatile boolean mCanceled = false;
        
        int mIndex = 0;
        PictureDBManager mDbManager = PictureDBManager.getInstance();
        ImageManager mImageManager = new ImageManager(DownloadService.this);
        /**
         * Starts as its own empty list, distinct from mTodoList, so the first pass of doWork
         * adopts mTodoList.
         */
        ArrayList<Picture> mList = new ArrayList<Picture>();
        
        public DownloadThread() {
            super("DownloadThread");
        }

        @Override
        public void run() {
            // Exceptions escaping doWork are swallowed; the flag is cleared and the service stops
            // itself unless onDestroy already ran.
            mDownloading = true;
            try {
                doWork();
            }
            catch (Exception e) {
            }
            mDownloading = false;
            if (!mStoped) {
                DownloadService.this.stopSelf();
            }
        }
        
        void doWork() {
            
            while (!mCanceled) {
                Picture pic = null;
                // Checked outside the lock on every pass, and no event wakes the thread when
                // storage becomes writable.
                boolean sdcardAvail = mImageManager.isSdcardWritable();
                int total;
                synchronized(mLock) {
                    // Comparing references detects a replaced list and restarts from its first
                    // item.
                    if (mTodoList != null && mList != mTodoList) {
                        mList = mTodoList;
                        mIndex = 0;
                    }
                    total = mList.size();
                    // Same network rule as onNetworkChange.
                    boolean network = (mWifiUp || (!mWifiOnly && mNetworkUp));
                    if (network && sdcardAvail && mIndex < total) {
                        mDownloading = true;
                        pic = mList.get(mIndex);
                        // The index moves forward before the download, so an item that fails or is
                        // interrupted is not retried.
                        mIndex++;
                    } else {
                        // If the thread waits only for network or storage while items remain,
                        // mDownloading stays true.
                        if (mIndex >= total)
                            mDownloading = false;
                        // The done message needs at least one item taken and the list used up;
                        // with 20 items it goes out once mIndex reaches 20, and again each time
                        // the thread wakes to the same finished list.
                        if (mIndex > 0 && mIndex >= total) 
                            mHandler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                        try {
                            // wait releases mLock with no timeout; only notifyDownloadList, cancel
                            // or onNetworkChange wake it.
                            mLock.wait();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
                if (pic != null) {
                    try {
                        String tag = pic.mTag;
                        // The key is the MD5 hex of the full picture URL and is looked up among
                        // stored images for the picture's tag.
                        String key = DigestUtils.md5Hex(pic.mUrl);
                        if (key != null && !mImageManager.isImageDownloaded(tag, key)) {
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOADING,
                                    mIndex - 1, total);
                            mHandler.sendMessage(msg);
                            Logger.v(TAG, "pre download " + pic.mUrl + " " + key);
                            String folder = mImageManager.getImageTagDir(tag);
                            String name = mImageManager.getImageName(key);
                            // Any failure is caught and logged below, and the loop moves on to the
                            // next item.
                            NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, pic.mUrl, folder, name, null);
                        }
                    } catch (Exception e) {
                        Logger.v(TAG, "pre download fail " + pic.mUrl);
                    }
                }
            }
        }
        
        public void cancel() {
            synchronized (mLock) {
                if (!mCanceled) {
                    mCanceled = true;
                    // A plain notify is enough, since the download thread is the only one that
                    // waits on mLock.
                    mLock.notify();
                }
            }
        }
    }
    
    boolean isWifiAvail(NetworkInfo ni) {
        return (ni != null && ni.isConnected() && ConnectivityManager.TYPE_WIFI == ni.getType());
    }
    boolean isNetworkAvail(NetworkInfo ni) {
        return (ni != null && ni.isConnected());
    }
    
    void onNetworkChange(NetworkInfo ni) {
        mWifiUp = isWifiAvail(ni);
        mNetworkUp = isNetworkAvail(ni);
        synchronized(mLock) {
            // Wakes the thread only when the network rule holds; losing the network does not wake
            // it, and it waits at its next check instead.
            if (mWifiUp || (!mWifiOnly && mNetworkUp)) {
                mLock.notify();
            }
        }
    }
}
