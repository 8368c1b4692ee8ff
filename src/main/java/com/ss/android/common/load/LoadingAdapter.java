/*
 * A list adapter that fills row views with objects looked up by key, trying a cache first, then
 * local loading, then an asynchronous loader. The proxy built in init sends background work to
 * loadImage and completed loads to handleLoaded. As a lifecycle monitor, the adapter follows the
 * activity's callbacks: resume enables caching and resumes the loader, stop disables caching,
 * clears the cache and pauses the loader, and destroy clears the cache and stops the loader.
 */
package com.ss.android.common.load;

import android.view.View;
import android.widget.BaseAdapter;

public abstract class LoadingAdapter<K,E> extends BaseAdapter implements LoadingActivity.LifeCycleMoniter {

    /**
     * Set only by onResume and onStop; while false, completed loads are still shown but not
     * cached.
     */
    protected boolean mActive;
    protected final boolean mLocalAsync;
    protected ICache<K, Object> mCache;
    protected AsyncLoader<K, String, View, E> mLoader;
    protected AsyncLoader.LoaderProxy<K,String,View,E> mProxy;


    public LoadingAdapter(boolean localAsync) {
        mLocalAsync=localAsync;
        // init must run before the loader is built, because the loader receives mProxy.
        init();
        mCache = new CacheStrategy<K, Object>();
        mCache = new LRUWeakCache<K, Object>();

        mLoader = new AsyncLoader<K, String, View, E>(mProxy);
    }

    public LoadingAdapter(boolean localAsync, int cacheCapacity) {
        mLocalAsync=localAsync;
        init();
        mCache = new CacheStrategy<K, Object>(cacheCapacity);
        mLoader = new AsyncLoader<K, String, View, E>(mProxy);
    }

    public LoadingAdapter(boolean localAsync, int cacheCapacity, int loaderCapacity, int loaderConcurrency) {
        mLocalAsync=localAsync;
        init();
        mCache = new CacheStrategy<K, Object>(cacheCapacity);
        mLoader = new AsyncLoader<K, String, View, E>(loaderCapacity, loaderConcurrency, mProxy);
    }

    public LoadingAdapter(int cacheCapacity, int loaderCapacity, int loaderConcurrency) {
        mLocalAsync=true;
        init();
        mCache = new LRUWeakCache<K, Object>(cacheCapacity);
        mLoader = new AsyncLoader<K, String, View, E>(loaderCapacity, loaderConcurrency, mProxy);
    }

    private void init()
    {
        mProxy = new AsyncLoader.LoaderProxy<K, String, View, E>() {
			@Override
			public Object doInBackground(K key,
					String param, E extra) {
				return loadImage(key, param, extra);
				
			}
			@Override
			public void onLoaded(K key, String param,
					View view, E extra, Object drawable) {
				handleLoaded(key, param, view, extra, drawable);
				
			}

        };
    	
    }
    
    /**
     * Runs on the loader's background path. With mLocalAsync set, local loading is tried here
     * before remote; otherwise bindView has already tried local loading, so only remote is
     * attempted. It returns null if both fail.
     */
    protected Object loadImage(K key, String uri, E extra)
    {
        Object result = null;
        if(mLocalAsync){
            result = loadLocal(key, uri, extra);
        }
        
        if(result==null){
            result = loadRemote(key, uri, extra);
        }
        
        return result;
    }

    protected abstract Object loadRemote(K key, String uri, E extra);
    protected abstract Object loadLocal(K key, String uri, E extra);
    protected abstract void onLoading(View view);
    protected abstract void onInvalidKeyOrUrl(View view);
    protected abstract void onLoaded(K key, String uri, View view, E extra, Object drawable);
    protected abstract void onLoaded(View view, Object drawable, E extra);

    protected void afterLoaded(K key, String uri, View view, E extra, Object drawable) {}
    
    protected void handleLoaded(K key, String uri, View view, E extra, Object result)
    {
        // String results are never cached. Other results are cached only while the adapter is
        // active.
        if(result != null && mActive) {
            if (!(result instanceof String))
                mCache.put(key, result);
        }
        
        // A null view comes from startBuffering prefetches, which only fill the cache.
        if(view!=null){
            if(result==null){
                onInvalidKeyOrUrl(view);
            }
            else{
                onLoaded(key, uri, view, extra, result);

                afterLoaded(key, uri, view, extra, result);

            }
        }
    }

    /**
     * Resolution order is cache, then synchronous local loading when mLocalAsync is false, then
     * the async loader. A null key, or an empty or null uri after a miss, marks the view invalid.
     */
    protected void bindView(K key, String uri, View view, E extra)
    {
        if(key==null)
        {
            onInvalidKeyOrUrl(view);

            afterLoaded(key, uri, view, extra, null);

        }
        else
        {
            Object result = mCache.get(key);
            if(result==null && !mLocalAsync)
                result = loadLocal(key, uri, extra);

            if(result!=null){
                onLoaded(view, result, extra);

                afterLoaded(key, uri, view, extra, result);

            }
            else{
                if(uri==null || uri.length()<=0){
                    onInvalidKeyOrUrl(view);

                    afterLoaded(key, uri, view, extra, null);

                }
                else{
                    // The request is queued before onLoading shows the placeholder state for the
                    // view.
                    mLoader.loadData(key, uri, view, extra);
                    onLoading(view);

                }
            }
        }
    }
    
    /**
     * Unlike handleLoaded, this caches whether or not the adapter is active.
     */
    protected void putCache(K key, Object result){
        if(result != null){
            if (!(result instanceof String))
                mCache.put(key, result);
        }
    }

    /**
     * Prefetches without a view. A hit or a local result is not cached here, and only async
     * results reach the cache through handleLoaded.
     */
    protected void startBuffering(K key, String uri, E extra)
    {
        if(key!=null){
            Object result = mCache.get(key);
            if(result==null && !mLocalAsync)
                result = loadLocal(key, uri, extra);
            
            if(result==null && uri!=null && uri.length()>0)
                mLoader.loadData(key, uri, null, extra);
        }
    }

    public void onDestroy() {
        mCache.clear();
        mLoader.stop();
    }

    public void onStop() {
        // Cleared before the cache is emptied, so loads that finish after stop are not cached
        // again.
        mActive = false;
        mCache.clear();
        mLoader.pause();
    }

    public void onPause() {
    }

    public void onResume() {
        mActive = true;
        mLoader.resume();
    }

    public void resetLoader()
    {
        mLoader.invalidate();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The loader is invalidated before the base notification triggers rebinding.
        mLoader.invalidate();
        super.notifyDataSetChanged();
    }

}
