/*
 * Builds the settings screen and wires its rows to four actions: choosing which image categories
 * download, clearing the image cache, opening feedback, and checking for an app update. Cache
 * clearing and the update check run on plain worker threads behind a non-cancelable dialog. Each
 * worker reports back through a Handler that dismisses that dialog on the main thread. Update
 * results flow from checkUpdate through mHandler into handleUpdateMessage, whose update button
 * calls doUpdate. mDestroyed, set in onDestroy, stops late worker replies from opening new
 * dialogs.
 */
package com.ss.android.gallery.funny.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.common.app.AbsActivity;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.feedback.FeedbackActivity;

import java.io.File;

public class SettingActivity extends AbsActivity {

    /**
     * Message codes posted by the update-check worker and switched on in handleUpdateMessage; only
     * AVAIL carries data, the what's-new text in obj.
     */
    final static int MSG_UPDATE_ERROR = 1;
    final static int MSG_UPDATE_NONE = 2;
    final static int MSG_UPDATE_AVAIL = 3;

    boolean mDownloadWhenWifi = true;

    /**
     * Parallel arrays indexed alike: categoriesCh holds the labels shown in the dialog,
     * categoriesEn the keys passed to AppData, and checkeds the tick state. categoriesEn must be
     * at least as long as categoriesCh, since the loops run to checkeds.length.
     */
    String[] categoriesCh;
    String[] categoriesEn;
    boolean[] checkeds;

    private AlertDialog mAlertDialog;

    TextView mFoundUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_activity);
        init();
    }

    protected void init() {
        // 是否后台下载
        mDownloadWhenWifi = AppData.isDownloadInBackground();

        // 设置Title
        ((TextView)findViewById(R.id.title)).setText(R.string.title_setting);

        // 返回按钮事件
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        categoriesCh = getResources().getStringArray(R.array.categories_ch);
        categoriesEn = getResources().getStringArray(R.array.categories_en);
        checkeds = new boolean[categoriesCh.length];

        View downloadSettingView = findViewById(R.id.download);
        downloadSettingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleDownload();

            }
        });

        View clearSettingView = findViewById(R.id.clear);
        clearSettingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearCache();
            }
        });

        View feedbackView = findViewById(R.id.feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, FeedbackActivity.class);
                i.putExtra(FeedbackActivity.KEY_APPKEY, FeedbackActivity.STR_APPKEY);
                startActivity(i);
            }
        });

        View updateView = findViewById(R.id.update);
        updateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        mFoundUpdate = (TextView) findViewById(R.id.found_update);
    }

    /**
     * Shows a multi-choice dialog of categories preloaded from AppData; only the confirm button
     * writes the ticks back, one setDownloadEnabled call per category.
     */
    void handleDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.download_selection);
        for (int i = 0; i < checkeds.length; i++) {
            checkeds[i] = AppData.isDownloadEnabled(categoriesEn[i]);
        }

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (int i = 0; i < checkeds.length; i++) {
                    AppData.setDownloadEnabled(categoriesEn[i], checkeds[i]);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog toggles write straight into checkeds, which is filled from AppData each time
        // the dialog opens, so a cancelled change is not shown again.
        builder.setMultiChoiceItems(categoriesCh, checkeds,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        checkeds[whichButton] = isChecked;

                    }
                });

        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a result found while the screen was hidden still shows. The
        // found_update format receives the latest version name, and an up-to-date app clears the
        // label.
        UpdateHelper helper = UpdateHelper.getInstance();
        if (helper != null) {
            if (helper.isCurrentVersionOut()) {
                String versionName = helper.getLastVersion();
                String fmt = getString(R.string.found_update);
                mFoundUpdate.setText(String.format(fmt, versionName));
            } else {
                mFoundUpdate.setText("");
            }
        }
    }

    /**
     * Non-cancelable "checking" dialog for the update worker; handleUpdateMessage dismisses it
     * whatever the result.
     */
    AlertDialog mUpdateCheckDialog = null;
    boolean mDestroyed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A worker that reports later finds the dialogs gone and shows nothing new.
        mDestroyed = true;
        if (mUpdateCheckDialog != null)
            mUpdateCheckDialog.dismiss();
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    /**
     * Refuses to start while a download is running or the network is down, showing a tip instead.
     * Otherwise it shows the checking dialog and starts a worker that posts exactly one of the
     * three message codes.
     */
    void checkUpdate() {
        final UpdateHelper helper = UpdateHelper.getInstance();
        if (helper.isUpdating()) {
            new AlertDialog.Builder(this).setTitle(R.string.tip)
                    .setMessage(R.string.info_downloading).setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.network_unavailable)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        mUpdateCheckDialog = new AlertDialog.Builder(this).setTitle(R.string.tip)
                .setMessage(R.string.checking_update).setCancelable(false).show();

        Thread t = new Thread() {
            @Override
            public void run() {
                UpdateHelper helper = UpdateHelper.getInstance();
                // A false return means the check itself failed; a successful check then splits on
                // whether the installed version is out of date.
                if (!helper.checkUpdate()) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_ERROR);
                } else if (!helper.isCurrentVersionOut()) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_NONE);
                } else {
                    String whatsnew = helper.getWhatsNew();
                    Message msg = mHandler.obtainMessage(MSG_UPDATE_AVAIL, whatsnew);
                    mHandler.sendMessage(msg);
                }
            }
        };
        t.start();
    }

    /**
     * Created with no Looper argument while the activity is built, so it delivers on the main
     * thread, where dialogs may be shown.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg);
        }
    };

    /**
     * The checking dialog is dismissed before the mDestroyed check, so it closes in every case;
     * after destruction no result dialog opens.
     */
    void handleUpdateMessage(Message msg) {
        mUpdateCheckDialog.dismiss();
        if (mDestroyed)
            return;

        switch (msg.what) {
            case MSG_UPDATE_ERROR:
                new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.network_error)
                        .setPositiveButton(R.string.confirm, null).show();
                break;
            case MSG_UPDATE_NONE:
                new AlertDialog.Builder(this).setTitle(R.string.tip)
                        .setMessage(R.string.no_update_version)
                        .setPositiveButton(R.string.confirm, null).show();
                break;
            case MSG_UPDATE_AVAIL:
                String whatsnew = "";
                if (msg.obj != null && msg.obj instanceof String) {
                    whatsnew = (String) msg.obj;
                }
                // lines are separated by a literal backslash followed by 'n'
                String[] tmp = whatsnew.split("(?<=\\\\)n");
                int length = tmp.length;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length - 1; i++) {
                    tmp[i] = tmp[i].substring(0, tmp[i].lastIndexOf("\\"));
                    sb.append(tmp[i].trim()).append("\n");
                }
                if (length > 0) {
                    sb.append(tmp[length - 1].trim());
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doUpdate();
                    }
                };

                // A leading space is prepended to the text; Cancel only closes the dialog, while
                // Update calls doUpdate.
                new AlertDialog.Builder(this).setTitle(R.string.update_info)
                        .setMessage(" " + sb.toString()).setPositiveButton(R.string.label_update, listener)
                        .setNegativeButton(R.string.ssl_cancel, null).show();
                break;

            default:
                break;

        }
    }

    /**
     * Does nothing unless the installed version is out of date. A downloaded APK goes to the
     * system package installer through ACTION_VIEW with the APK MIME type; without one, a download
     * starts instead. Each branch first cancels the matching pending notification.
     */
    void doUpdate() {
        UpdateHelper helper = UpdateHelper.getInstance();
        if (helper.isCurrentVersionOut()) {
            helper.cancelNotifyAvai();

            File f = helper.getUpdateReadyApk();
            if (f != null) { // 可以安装
                helper.cancelNotifyReady();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                startActivity(intent);
            } else {
                helper.startDownload();
            }
        }
    }

    /**
     * Clears all cached images on a worker thread behind a non-cancelable dialog held in
     * mAlertDialog, which ClearPicHandler dismisses when the worker posts.
     */
    private void clearCache() {
        mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.tip)
                .setMessage(R.string.clearing_cache).setCancelable(false).show();
        final Handler handler = new ClearPicHandler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                ImageManager manager = new ImageManager(SettingActivity.this);
                manager.clearAllCache();
                Bundle bundle = new Bundle();
                bundle.putString("1", "1");
                long end = System.currentTimeMillis();
                // Keeps the dialog up for a short minimum: a clear under 500 ms is followed by a
                // full 500 ms sleep, so a 120 ms clear shows it about 620 ms, while a 900 ms clear
                // adds no delay.
                if (end - start < 500) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Message msg = new Message();
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * The message content is never read; any message closes the clearing dialog. It is created in
     * clearCache on the main thread, so the dismiss runs there.
     */
    class ClearPicHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            mAlertDialog.dismiss();
        }
    }
}
