package com.ss.android.gallery.funny.view.gif;

import android.graphics.Bitmap;

public class FileOnlyGifFrame {
    /*if the value of delay from gif file parsed by GifDecoder is not valid,
    will set the value of delay by this constant --- 100ms*/
    final public static int THRESHOLD_DELAY=100;

    public Bitmap image;

    //delay by millisecond between this frame and next,
    private int delay;

    public FileOnlyGifFrame preFrame = null;
    public FileOnlyGifFrame nextFrame = null;
    long start = -1;
    long end = -1;
    public int dispose = 0;
    public int lastDispose = 0;
    public boolean transparency = false; // use transparent color
    public int transIndex; // transparent color index
    int index = 0;
    
    // Raw Frame Data
    public int bgIndex;  // background color index
    public int bgColor; // background color

    public int lastBgColor; // previous bg color

    /**
     * Shared by every instance and never reset here, so index counts all frames ever created, not
     * the position within one GIF.
     */
    public static int frameIndex = 0;

    public FileOnlyGifFrame() {
        index = frameIndex++;
    }

    /**
     * A delay of zero or less becomes THRESHOLD_DELAY (100 ms), the same rule setDelay applies.
     */
    public FileOnlyGifFrame(Bitmap im, int del) {
        this();
        image = im;
        delay = del;
        if(delay <= 0){
            delay = THRESHOLD_DELAY;
        }
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        if(delay>0) {
            this.delay=delay;
        }else{
            this.delay=THRESHOLD_DELAY;
        }
    }

    public int lrx = 0;
    public int lry = 0;
    public int lrw = 0;
    public int lrh = 0;
}
