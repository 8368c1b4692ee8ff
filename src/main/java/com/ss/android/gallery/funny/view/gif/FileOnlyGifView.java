/*
 * Plays a GIF from a file path inside an ImageView. setGifDecoderImage creates a
 * FileOnlyGifDecoder with this view as its listener and starts it, and the decoder reports
 * progress through parseOk. Depending on animationType, parseOk either draws the first frame or
 * starts a DrawThread. That thread steps through the decoder's frames. When a frame's bitmap is
 * not ready yet it waits on the decoder's mLock, then posts a redraw and sleeps for the frame's
 * delay. Every on-screen change goes through redrawHandler, so views are touched only on the
 * thread that created the view. currentImage, isRun, pause and gifDecoder are shared between that
 * thread and the background threads.
 */
package com.ss.android.gallery.funny.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class FileOnlyGifView extends ImageView implements FileOnlyGifAction {
    /**
     * 解码过程中，Gif动画显示的方式
     */
    public enum GifImageType {
        /**
         * 先解码，然后显示动画（解码时间较长的话，会有停滞，但是比较流畅,不会卡）
         */
        WAIT_FINISH(0),
        /**
         * 解码一帧显示一帧（解码时间较长的话，会比较卡）
         */
        SYNC_DECODER(1),
        /**
         * 和WAIT_FINISH差不多，仅仅在动画显示之前多了一张封面图
         */
        COVER(2);

        final int nativeInt;

        private GifImageType(int ni) {
            nativeInt = ni;
        }
    }


    /**
     * The current decoder. DrawThread compares it with the decoder it started with, so replacing
     * or clearing this field ends an old thread.
     */
    private FileOnlyGifDecoder gifDecoder = null;
    /**
     * Written by parseOk and DrawThread, read by redrawHandler when it draws.
     */
    private Bitmap currentImage = null;

    private boolean isRun = true;

    /**
     * Set by showCover and cleared by showAnimation. While true, DrawThread polls every 50 ms
     * without advancing.
     */
    private boolean pause = false;

    private DrawThread drawThread = null;
    private Context context = null;
    /**
     * When set, frames become this view's background instead of this ImageView's own bitmap.
     */
    private View backView = null;
    private GifImageType animationType = GifImageType.SYNC_DECODER;

    /**
     * Created with the constructing thread's Looper, so handleMessage runs there and not on the
     * decoder or draw threads. Exceptions from drawing are only logged.
     */
    private Handler redrawHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (backView != null)
                    backView.setBackgroundDrawable(new BitmapDrawable(currentImage));
                else
                    drawImage();
            } catch (Exception e) {
                Log.e("GifView", e.toString());
            }
        }
    };
    public FileOnlyGifView(Context context) {
        super(context);
        this.context = context;
        //使用FIT_XY，撑满ImageView，使GIF内容能够最大化显示
        setScaleType(ScaleType.FIT_XY);
    }

    public FileOnlyGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        //使用FIT_XY，具体见上面
        setScaleType(ScaleType.FIT_XY);
    }

    public FileOnlyGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setGifDecoderImage(final String filePath) {
        if (gifDecoder != null) {
            gifDecoder.free();
            gifDecoder = null;
        }
        // After the block above, gifDecoder is always null here, so each call builds a fresh
        // decoder and sets isRun back to true.
        if (gifDecoder == null || isRun == false) {
            gifDecoder = new FileOnlyGifDecoder(this);
            isRun = true;
        }
        gifDecoder.setFilePath(filePath);
        gifDecoder.start();
    }

    public void setAsBackground(View view) {
        backView = view;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Returning null saves no state for this view, so nothing is restored and playback must be
        // started again.
        super.onSaveInstanceState();
        // stop playback by force when the view state is saved
        stop();
        return null;
    }

    /**
     * isRun is cleared only while drawThread is set. The loop checks it, and that the view still
     * holds the decoder the thread started with, at the top of each pass and after waiting on
     * mLock, so a stopped thread ends even once setGifDecoderImage has set isRun again.
     */
    public void stop() {
        if (drawThread != null) {
            isRun = false;
            drawThread = null;
        }
        setImageBitmap(null);

        if (gifDecoder != null) {
            gifDecoder.free();
            gifDecoder = null;
        }
    }

    /**
     * Frees the decoder but keeps the reference, unlike stop, so a running DrawThread still sees
     * the same decoder.
     */
    public void destroy() {
        if (gifDecoder != null) {
            gifDecoder.free();
        }
    }

    public void showCover() {
        if (gifDecoder != null) {
            // Stops DrawThread from advancing and records the decoder's image as currentImage.
            pause = true;
            currentImage = gifDecoder.getImage();
            invalidate();
        }
    }

    public void showAnimation() {
        if (pause) {
            pause = false;
        }
    }

    /**
     * 仅在解码之前调用才有效果
     *
     * @param type
     */
    public void setGifImageType(final FileOnlyGifView.GifImageType type) {
        // Ignored once a decoder exists, because parseOk picks its branch from this value while
        // decoding.
        if (gifDecoder == null) {
            animationType = type;
        }
    }

    private class DrawThread extends Thread {
        /**
         * Initialised when the thread object is built, so it captures whatever gifDecoder held at
         * the moment parseOk created it.
         */
        private final FileOnlyGifDecoder decoder = gifDecoder;

        @Override
        public void run() {

            // Only the thread's own decoder is used below: stop() may clear gifDecoder at any time.
            if(decoder == null)
                return;
            while (isRun && decoder == gifDecoder) {
                // For a single-frame file, the one frame is shown, the decoder is freed and the
                // thread ends.
                if (decoder.getFrameCount() == 1) {
                    FileOnlyGifFrame f = decoder.next();
                    currentImage = f.image;
                    decoder.free();
                    reDraw();
                    return;
                }

                if (pause == false) {
                    FileOnlyGifFrame frame = decoder.next();
                    if (FileOnlyGifDecoder.mDebug && frame !=null) {
                        Log.i("CurrentPlayingFrame", "" + frame.index);
                    }
                    // A null frame means none is available yet, so the thread retries after 50 ms.
                    if(null==frame){
                        SystemClock.sleep(50);
                        continue;
                    }
                    if (frame.image == null) {
                        //now we have to wait for decoding the bitmap data of next fame
                        synchronized (decoder.mLock) {
                            try {
                                decoder.mLock.notify();
                                if (FileOnlyGifDecoder.mDebug) {
                                    Log.i("WaitInDraw", "" + System.currentTimeMillis());
                                }
                                decoder.mLock.wait();
                                if (FileOnlyGifDecoder.mDebug) {
                                    Log.i("NotifyInDraw", "" + System.currentTimeMillis());
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // stop() may have cleared isRun or replaced the decoder during the wait. This
                    // check keeps a stopped view from being drawn.
                    if (isRun && decoder == gifDecoder) {
                        // The bitmap may still be missing after the wait. In that case the
                        // previous image stays on screen but the frame's delay is still slept.
                        if (frame.image != null) {
                            currentImage = frame.image;
                        }
                        // The delay is in milliseconds. FileOnlyGifFrame replaces any non-positive
                        // value given to its constructor or setter with 100.
                        long sp = frame.getDelay();
                        if (redrawHandler != null) {
                            reDraw();
                            SystemClock.sleep(sp);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                } else {
                    SystemClock.sleep(50);
                }
            }
        }
    }

    @Override
    public void parseOk(boolean parseStatus, int frameIndex) {
        if (parseStatus) {
            if (gifDecoder != null) {
                switch (animationType) {
                    case WAIT_FINISH:
                        // WAIT_FINISH does nothing until parsing ends (-1). The thread is stored in
                        // drawThread, so stop() can end it.
                        if (frameIndex == -1) {
                            // With more than one frame the draw thread starts. Otherwise only a
                            // redraw of whatever currentImage holds is posted.
                            if (gifDecoder.getFrameCount() > 1) {
                                drawThread = new DrawThread();
                                drawThread.start();
                            } else {
                                reDraw();
                            }
                        }
                        break;
                    case COVER:
                        // Shows the first frame as a cover at once, then starts the thread at the
                        // end, only if none is running.
                        if (frameIndex == 1) {
                            currentImage = gifDecoder.getImage();
                            reDraw();
                        } else if (frameIndex == -1) {
                            if (gifDecoder.getFrameCount() > 1) {
                                if (drawThread == null) {
                                    drawThread = new DrawThread();
                                    drawThread.start();
                                }
                            } else {
                                reDraw();
                            }
                        }
                        break;
                    case SYNC_DECODER:
                        // Frames are reported as 1, 2, 3, -1. At 1 the cover is drawn, at 2 the
                        // thread starts, at 3 the drawThread check skips it, and at -1 one more
                        // redraw is posted.
                        if (frameIndex == 1) {
                            currentImage = gifDecoder.getImage();
                            reDraw();
                        } else if (frameIndex == -1) {
                            reDraw();
                        } else {
                            if (drawThread == null) {
                                drawThread = new DrawThread();
                                drawThread.start();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (FileOnlyGifDecoder.mDebug) Log.e("gif", "parse error");
            }
        }
    }

    /**
     * Posts an empty message, so background threads can request drawing while the view itself
     * changes only on the handler's thread.
     */
    private void reDraw() {
        if (redrawHandler != null) {
            Message msg = redrawHandler.obtainMessage();
            redrawHandler.sendMessage(msg);
        }
    }
    private void drawImage() {
        setImageBitmap(currentImage);
        invalidate();
    }
}
