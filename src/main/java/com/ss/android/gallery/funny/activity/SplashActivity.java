/*
 * Shows the splash layout, runs AppData.tryInit, then after 1500 ms opens MainActivity and
 * finishes itself. A delayed Runnable posted on the splash view drives the switch, and onDestroy
 * cancels it.
 */
package com.ss.android.gallery.funny.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.R;

public class SplashActivity extends Activity {

    private volatile boolean mActive = true;
    private View mView;
    private int mSplashTime = 1500;
    private Runnable mTask;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        mView = findViewById(R.id.splash_view);
        mActive = true;
        init();
    }

    /**
     * Clears mTask first so onDestroy does not remove a task that already ran; mActive is false
     * once destroyed, so a late run starts nothing.
     */
    private void goMainActivity() {
        mTask = null;
        if (mActive) {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    private void init() {
        AppData.tryInit(this);

        mTask = new Runnable() {
            @Override
            public void run() {
                goMainActivity();
            }
        };
        mView.postDelayed(mTask, mSplashTime);

    }

    @Override
    public void onDestroy() {
        if (mTask != null) {
            mView.removeCallbacks(mTask);
        }
        mActive = false;
        super.onDestroy();
    }
}
