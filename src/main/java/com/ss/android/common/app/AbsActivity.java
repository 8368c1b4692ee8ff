/*
 * Base activity that, on each lifecycle step, calls the analytics combiner when enabled and
 * refreshes the shared activity timestamp in NotifyService. onCreate also runs the registered init
 * hook unless a subclass has turned it off.
 */
package com.ss.android.common.app;

import android.app.Activity;
import android.os.Bundle;

import com.ss.android.common.lib.MobClickCombiner;

public abstract class AbsActivity extends Activity {
    /**
     * Defaults to off and is read in onCreate, so a subclass must call enableMobClick before
     * super.onCreate for the create-time call to happen.
     */
    protected boolean mMobClickEnabled = false;
    protected boolean mInitHookEnabled = true;

    protected void enableMobClick(boolean enabled) {
        mMobClickEnabled = enabled;
    }
    protected void enableInitHook(boolean enabled) {
        mInitHookEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mMobClickEnabled)
            MobClickCombiner.onError(this);

        final AppHooks.InitHook hook = AppHooks.getInitHook();
        if (hook != null && mInitHookEnabled)
            hook.tryInit(this);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Both resume and stop mark the app as in use, which holds back notification checks for
        // twenty minutes.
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
