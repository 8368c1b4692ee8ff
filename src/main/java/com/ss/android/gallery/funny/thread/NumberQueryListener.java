/*
 * Receives the outcome of an update-count query from NumberQueryHandler.
 */
package com.ss.android.gallery.funny.thread;

public interface NumberQueryListener {

	public void onNumberObtained(boolean success, int error, int number);
}
