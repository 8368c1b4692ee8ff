/*
 * A background GIF decoder. run opens the file, parse walks the blocks, and each image goes
 * through decodeLzw, is composited onto a full-size canvas after the previous frame's disposal,
 * and is stored as a linked frame. Callers on other threads read the frames through next, getImage
 * and getFrameCount, all under the frames list's lock, and can wait on mLock, which is notified
 * after each frame and on free. free sets a flag that the parse loop and the callbacks check, so
 * decoding stops at the next block and no further callbacks reach the action.
 */
package com.ss.android.gallery.funny.view.gif;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF file on its own thread. Each frame is the whole canvas after the earlier frames'
 * disposal, and is handed on through parseOk once its bitmap is ready: n for the n-th frame, -1
 * at the trailer, false on an error.
 */
public class FileOnlyGifDecoder extends Thread {
    public static boolean mDebug = false;

    static final int MAX_LZW_BITS = 12;

    /**
     * Notified after each stored frame and on free, so a thread waiting for the next frame wakes
     * up.
     */
    final Object mLock = new Object();

    private final FileOnlyGifAction mAction;
    /**
     * Shared between the decoder thread and callers, so every read and write of it, and of
     * mFinished and mNext, happens under its monitor.
     */
    private final ArrayList<FileOnlyGifFrame> mFrames = new ArrayList<FileOnlyGifFrame>();
    private String mFilePath;
    private InputStream mIn;
    /**
     * next's cursor, which wraps to 0 only once mFinished is set.
     */
    private int mNext;
    private boolean mFinished;
    /**
     * Volatile because free sets it from another thread while the parse loop reads it.
     */
    private volatile boolean mFreed;

    private int mWidth;
    private int mHeight;
    private int[] mGlobalTable;
    private int mBgIndex;
    private int mBgColor;
    /**
     * The full-size composite in ARGB ints; each frame's bitmap is made from it after drawing.
     */
    private int[] mCanvas;
    /** The canvas before the last frame, for its disposal 3 (restore to previous). */
    private int[] mSaved;

    // the graphic control extension in force for the next image
    private int mDispose;
    private boolean mTransparency;
    private int mTransIndex;
    private int mDelay;

    public FileOnlyGifDecoder(FileOnlyGifAction action) {
        mAction = action;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    @Override
    public void run() {
        boolean ok;
        try {
            // A missing file throws here and ends as a false result.
            mIn = new BufferedInputStream(new FileInputStream(mFilePath));
            ok = parse();
        } catch (IOException e) {
            ok = false;
        } finally {
            // The stream is closed before completion is reported, on success and on failure alike.
            close();
        }
        synchronized (mFrames) {
            // Set under the frames lock so next sees either the unfinished or the finished state
            // together with the final list.
            mFinished = true;
        }
        if (!mFreed)
            mAction.parseOk(ok, -1);
    }

    private boolean parse() throws IOException {
        byte[] header = readBytes(6);
        // Only the signature is checked; the version characters after it are not looked at.
        if (!new String(header, "US-ASCII").startsWith("GIF"))
            return false;
        mWidth = readShort();
        mHeight = readShort();
        int packed = read();
        mBgIndex = read();
        read(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2 << n: 0 gives 2 entries and 7 gives 256.
            mGlobalTable = readColorTable(2 << (packed & 7));
            mBgColor = mGlobalTable[mBgIndex];
        }
        mCanvas = new int[mWidth * mHeight];
        // Each pass reads one block introducer: 0x2C an image, 0x21 an extension, 0x3B the
        // trailer; any other byte ends parsing as a failure.
        while (!mFreed) {
            int code = read();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                // 0xF9 is the graphic control extension; any other extension is skipped sub-block
                // by sub-block.
                if (read() == 0xF9) {
                    read(); // block size
                    packed = read();
                    mDispose = (packed >> 2) & 7;
                    mTransparency = (packed & 1) != 0;
                    // The delay is stored in hundredths of a second, so 5 becomes 50 ms.
                    mDelay = readShort() * 10;
                    mTransIndex = read();
                    read(); // terminator
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                return true;
            } else {
                return false;
            }
        }
        // Reached only when free stopped the loop, which still counts as success.
        return true;
    }

    private void readImage() throws IOException {
        FileOnlyGifFrame frame = new FileOnlyGifFrame();
        frame.lrx = readShort();
        frame.lry = readShort();
        frame.lrw = readShort();
        frame.lrh = readShort();
        int packed = read();
        boolean interlace = (packed & 0x40) != 0;
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalTable;
        if (table == null)
            throw new IOException("no colour table");
        // The frame's rectangle is decoded into exactly lrw x lrh indices; missing data leaves the
        // rest at index 0.
        byte[] pixels = decodeLzw(frame.lrw * frame.lrh);

        FileOnlyGifFrame last = lastFrame();
        if (last != null) {
            frame.lastDispose = last.dispose;
            frame.lastBgColor = last.bgColor;
            // the last frame's disposal readies the canvas for this one
            if (last.dispose == 2) {
                for (int y = last.lry; y < Math.min(mHeight, last.lry + last.lrh); y++)
                    for (int x = last.lrx; x < Math.min(mWidth, last.lrx + last.lrw); x++)
                        mCanvas[y * mWidth + x] = mTransparency ? Color.TRANSPARENT : mBgColor;
            } else if (last.dispose == 3 && mSaved != null) {
                // Disposal 3 puts back the snapshot taken before the last frame was drawn.
                mCanvas = mSaved;
            }
        }
        // The snapshot is taken before this image is drawn, so the frame after it can undo this
        // image.
        mSaved = mDispose == 3 ? mCanvas.clone() : null;
        frame.dispose = mDispose;
        frame.transparency = mTransparency;
        frame.transIndex = mTransIndex;
        frame.bgIndex = mBgIndex;
        frame.bgColor = mBgColor;
        frame.setDelay(mDelay);

        for (int row = 0; row < frame.lrh; row++) {
            // With interlacing, decoded rows arrive out of order and are mapped to their canvas
            // rows.
            int y = frame.lry + interlacedRow(row, frame.lrh, interlace);
            if (y >= mHeight)
                continue;
            for (int col = 0; col < frame.lrw; col++) {
                int x = frame.lrx + col;
                int index = pixels[row * frame.lrw + col] & 0xff;
                // Pixels outside the canvas and transparent indices leave the canvas as it was; an
                // index past the table gives 0, which is transparent black.
                if (x < mWidth && !(mTransparency && index == mTransIndex))
                    mCanvas[y * mWidth + x] = index < table.length ? table[index] : 0;
            }
        }
        // The bitmap is made from the whole canvas, not just the frame's rectangle, so every frame
        // is a complete picture.
        frame.image = Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mDispose = 0;
        mTransparency = false;
        mDelay = 0;

        int count;
        // Linking and adding happen together under the lock, so readers never see a frame whose
        // neighbours are not yet set.
        synchronized (mFrames) {
            if (last != null) {
                last.nextFrame = frame;
                frame.preFrame = last;
            }
            mFrames.add(frame);
            count = mFrames.size();
        }
        synchronized (mLock) {
            mLock.notifyAll();
        }
        if (!mFreed)
            mAction.parseOk(true, count);
    }

    /**
     * The canvas row of the row-th decoded row: interlaced images come in four passes.
     */
    static int interlacedRow(int row, int height, boolean interlace) {
        // Passes start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2. For height 10 they hold 2,
        // 1, 2 and 5 rows, so decoded row 5 passes the first three and lands on canvas row 1.
        if (!interlace)
            return row;
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int rows = (height - starts[pass] + steps[pass] - 1) / steps[pass];
            if (row < rows)
                return starts[pass] + row * steps[pass];
            row -= rows;
        }
        return row;
    }

    /**
     * Codes are read least-significant bit first from length-prefixed sub-blocks into datum.
     * prefix and suffix form the dictionary, and stack reverses each string before output. With
     * minCodeSize 8, clear is 256, end is 257, new codes start at 258 and codes start 9 bits wide.
     */
    private byte[] decodeLzw(int size) throws IOException {
        int minCodeSize = read();
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[1 << MAX_LZW_BITS];
        byte[] suffix = new byte[1 << MAX_LZW_BITS];
        byte[] stack = new byte[(1 << MAX_LZW_BITS) + 1];
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;
        byte[] pixels = new byte[size];
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int out = 0;
        int blockLeft = 0;
        boolean done = false;
        while (!done) {
            // A zero-length sub-block is the data terminator; leaving here skips the skipBlocks
            // call below, since the terminator is already consumed.
            if (blockLeft == 0) {
                blockLeft = read();
                if (blockLeft == 0)
                    break;
            }
            datum |= read() << bits;
            bits += 8;
            blockLeft--;
            while (bits >= codeSize) {
                int code = datum & ((1 << codeSize) - 1);
                datum >>= codeSize;
                bits -= codeSize;
                // Clear resets the code width and the dictionary size; the next code is output
                // directly, with no new entry made.
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end) {
                    done = true;
                    break;
                }
                if (old == -1) {
                    if (out < size)
                        pixels[out++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int in = code;
                int top = 0;
                // A code not yet in the dictionary is the previous string plus its own first
                // character, so that character goes on the stack first and the previous code is
                // expanded instead.
                if (code >= available) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                // The dictionary stops growing at 4096 entries, and the width grows only up to 12
                // bits, when the next free code no longer fits the current width.
                if (available < (1 << MAX_LZW_BITS)) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    if (available == (1 << codeSize) && codeSize < MAX_LZW_BITS)
                        codeSize++;
                }
                old = in;
                // Output past size is dropped, so too many codes cannot overrun the pixel array.
                while (top > 0 && out < size)
                    pixels[out++] = stack[--top];
            }
        }
        // After the end code, any leftover sub-blocks up to the terminator are skipped so the next
        // block starts in the right place.
        if (done)
            skipBlocks();
        return pixels;
    }

    private int[] readColorTable(int count) throws IOException {
        byte[] rgb = readBytes(count * 3);
        int[] table = new int[count];
        for (int i = 0; i < count; i++)
            table[i] = Color.rgb(rgb[i * 3] & 0xff, rgb[i * 3 + 1] & 0xff, rgb[i * 3 + 2] & 0xff);
        return table;
    }

    private void skipBlocks() throws IOException {
        int size;
        while ((size = read()) > 0)
            readBytes(size);
    }

    private int read() throws IOException {
        int b = mIn.read();
        // End of file throws instead of returning -1, so a truncated GIF ends parse with an
        // IOException and a false result.
        if (b < 0)
            throw new EOFException();
        return b;
    }

    private int readShort() throws IOException {
        // Little-endian: the bytes 0x2C and 0x01 give 300.
        return read() | (read() << 8);
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        // Loops because read may return fewer bytes than asked for.
        while (off < n) {
            int r = mIn.read(b, off, n - off);
            if (r < 0)
                throw new EOFException();
            off += r;
        }
        return b;
    }

    private FileOnlyGifFrame lastFrame() {
        synchronized (mFrames) {
            return mFrames.isEmpty() ? null : mFrames.get(mFrames.size() - 1);
        }
    }

    private void close() {
        try {
            if (mIn != null)
                mIn.close();
        } catch (IOException e) {
        }
    }

    /**
     * Stops decoding and drops the frames; the bitmaps are left to whoever still shows them.
     */
    public void free() {
        mFreed = true;
        synchronized (mFrames) {
            // With the list empty, next and getImage return null, and readers waiting on mLock are
            // woken to see it.
            mFrames.clear();
        }
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    public Bitmap getImage() {
        synchronized (mFrames) {
            // The first frame is the canvas after the first image.
            return mFrames.isEmpty() ? null : mFrames.get(0).image;
        }
    }

    public int getFrameCount() {
        synchronized (mFrames) {
            return mFrames.size();
        }
    }

    /**
     * The frame after the last one returned, back to the first once parsing has finished; null
     * while the next frame is still being decoded, or after free().
     */
    public FileOnlyGifFrame next() {
        synchronized (mFrames) {
            if (mFrames.isEmpty())
                return null;
            // With three frames stored while decoding continues, calls return frames 0, 1 and 2
            // and then null; once decoding has finished, the same call wraps back to frame 0.
            if (mNext >= mFrames.size()) {
                if (!mFinished)
                    return null;
                mNext = 0;
            }
            return mFrames.get(mNext++);
        }
    }
}
