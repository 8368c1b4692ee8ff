/*
 * Preference-screen counterpart of AbsActivity, with the same analytics calls and NotifyService
 * activity updates. The init hook runs whenever one is registered.
 */
package com.ss.android.common.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ss.android.common.lib.MobClickCombiner;

public abstract class AbsPreferenceActivity extends PreferenceActivity {

    /**
     * Defaults to off and is read in onCreate, so a subclass must enable it before calling
     * super.onCreate.
     */
    protected boolean mMobClickEnabled = false;

    protected void enableMobClick(boolean enabled) {
        mMobClickEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mMobClickEnabled)
            MobClickCombiner.onError(this);

        final AppHooks.InitHook hook = AppHooks.getInitHook();
        if (hook != null)
            hook.tryInit(this);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Marks the app as recently used so NotifyService skips its next check.
        NotifyService.updateActive(this);

        if (mMobClickEnabled)
            MobClickCombiner.onResume(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        NotifyService.updateActive(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mMobClickEnabled)
            MobClickCombiner.onPause(this);
    }
}
