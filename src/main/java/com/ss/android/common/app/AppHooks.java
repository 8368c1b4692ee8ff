/*
 * Process-wide holder for one optional init callback that the base activities call from onCreate;
 * setting it again replaces the previous one.
 */
package com.ss.android.common.app;

import android.content.Context;

public class AppHooks {
	private static InitHook mInitHook = null;
	
    public static void setInitHook(InitHook hook) {
    	mInitHook = hook;
    }
    
    public static InitHook getInitHook() {
    	return mInitHook;
    }
    
    public interface InitHook {
    	void tryInit(Context context);
    }
}
