/*
 * Activity-group counterpart of AbsActivity, with the same analytics calls and NotifyService
 * activity updates. Here the init hook runs whenever one is registered, with no per-instance
 * switch.
 */
package com.ss.android.common.app;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.ss.android.common.lib.MobClickCombiner;

public abstract class AbsActivityGroup extends ActivityGroup {
    /**
     * Defaults to off and is read in onCreate, so enable it before calling super.onCreate.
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

        // Resume and stop both refresh the shared activity time, which delays notification checks.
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
