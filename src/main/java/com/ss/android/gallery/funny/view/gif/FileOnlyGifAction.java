/*
 * Callback through which GIF parse progress is reported with a frame index.
 */
package com.ss.android.gallery.funny.view.gif;

public interface FileOnlyGifAction {
    public void parseOk(boolean parseStatus, int frameIndex);
}
