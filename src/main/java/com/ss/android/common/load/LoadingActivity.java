/*
 * An activity that forwards its resume, pause, stop and destroy callbacks to registered monitors.
 * Each monitor is called in the order it was added, and all of them run before the base activity
 * handles the same event.
 */
package com.ss.android.common.load;

import com.ss.android.common.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends AbsActivity {

    public static interface LifeCycleMoniter {
        void onResume();
        void onPause();
        void onStop();
        void onDestroy();
    }

    protected List<LifeCycleMoniter> mMonitors;

    /**
     * The list is created on first registration, so it stays null until a monitor is added. Adding
     * the same monitor twice makes it receive every callback twice, and monitors cannot be
     * removed.
     */
    public void addLifeCycleMonitor(LifeCycleMoniter monitor) {
        if(mMonitors==null)
            mMonitors = new ArrayList<LifeCycleMoniter>();

        mMonitors.add(monitor);
    }

    @Override
    protected void onResume() {
        if(mMonitors!=null)
            for(LifeCycleMoniter m : mMonitors)
                m.onResume();

        super.onResume();
    }

    @Override
    protected void onPause() {
        if(mMonitors!=null)
            for(LifeCycleMoniter m : mMonitors)
                m.onPause();

        super.onPause();
    }

    @Override
    protected void onStop() {
        if(mMonitors!=null)
            for(LifeCycleMoniter m : mMonitors)
                m.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(mMonitors!=null)
            for(LifeCycleMoniter m : mMonitors)
                m.onDestroy();
        super.onDestroy();
    }


}
