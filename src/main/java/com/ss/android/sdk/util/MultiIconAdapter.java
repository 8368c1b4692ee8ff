/*
 * A base for list adapters whose rows show icons per key. bindImage tags the view with its key,
 * shows the default resource, then uses the cache, a synchronous local load or the background
 * loader. The loader's result is cached and set only on target views whose tag still matches.
 * onResume, onStop and onDestroy keep the cache and loader in step with the screen: stopping
 * demotes cached bitmaps to weak references and pauses loading, and destroying clears both.
 */
package com.ss.android.sdk.util;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Set;

/**
 * A list adapter whose rows show icons loaded by key: from the cache, else in the background
 * from loadImageLocal and then loadImageRemote.
 */
public abstract class MultiIconAdapter<K, E> extends BaseAdapter {
    static final int DEFAULT_CACHE_CAPACITY = 32;

    private final boolean mLocalAsync;
    private final int mDefaultRes;
    private final LRUWeakCache<K, Bitmap> mCache;
    private final MultiAsyncLoader<K, String, E, ImageView, Bitmap> mLoader;
    /**
     * While false, new results are cached only weakly, so a stopped screen does not pin new
     * bitmaps.
     */
    private boolean mActive = true;

    /**
     * With localAsync false the local load runs at bind time; cacheCapacity 0 takes the default.
     */
    public MultiIconAdapter(boolean localAsync, int defaultRes, int cacheCapacity) {
        mLocalAsync = localAsync;
        mDefaultRes = defaultRes;
        mCache = new LRUWeakCache<K, Bitmap>(cacheCapacity > 0 ? cacheCapacity : DEFAULT_CACHE_CAPACITY);
        mLoader = new MultiAsyncLoader<K, String, E, ImageView, Bitmap>(
                new MultiAsyncLoader.LoaderProxy<K, String, E, ImageView, Bitmap>() {
                    @Override
                    public Bitmap doInBackground(K key, String uri, E extra) {
                        // In async mode the local load is tried first on the loader thread, and
                        // the remote load runs only when it gives null.
                        Bitmap bm = mLocalAsync ? loadImageLocal(key, uri, extra) : null;
                        return bm != null ? bm : loadImageRemote(key, uri, extra);
                    }

                    @Override
                    public void onLoaded(K key, String uri, E extra, Set<ImageView> targets, Bitmap bm) {
                        // A null result leaves the default image and caches nothing.
                        if (bm == null)
                            return;
                        if (mActive)
                            mCache.put(key, bm);
                        else
                            mCache.putWeak(key, bm);
                        for (ImageView image : targets) {
                            // A recycled row view may have been rebound to another key since the
                            // request, and its tag then no longer matches, so the stale bitmap is
                            // not shown.
                            if (key.equals(image.getTag()))
                                image.setImageBitmap(bm);
                        }
                    }
                });
    }

    protected abstract Bitmap loadImageLocal(K key, String uri, E extra);

    protected abstract Bitmap loadImageRemote(K key, String uri, E extra);

    protected void bindImage(K key, String uri, E extra, ImageView image) {
        // The tag is set before anything else so that earlier loads for this view are rejected
        // when they finish.
        image.setTag(key);
        image.setImageResource(mDefaultRes);
        if (key == null)
            return;
        Bitmap bm = mCache.get(key);
        // Without async mode the local load runs here on the calling thread, and a hit is cached
        // strongly.
        if (bm == null && !mLocalAsync) {
            bm = loadImageLocal(key, uri, extra);
            if (bm != null)
                mCache.put(key, bm);
        }
        if (bm != null)
            image.setImageBitmap(bm);
        else if (uri != null && uri.length() > 0)
            mLoader.loadData(key, uri, extra, image);
    }

    public void onResume() {
        mActive = true;
        mLoader.resume();
    }

    public void onStop() {
        mActive = false;
        // Cached bitmaps become weakly held, so they can be collected while the screen is stopped
        // yet reused if still alive on resume.
        mCache.release();
        mLoader.pause();
    }

    public void onDestroy() {
        mCache.clear();
        mLoader.stop();
    }
}
