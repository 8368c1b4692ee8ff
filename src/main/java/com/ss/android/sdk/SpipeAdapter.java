/*
 * Fills the embedded summary widget inside a SpipeView with digg, bury and comment counts plus a
 * list of comment rows with avatars. bindView hashes the item url into a key and keeps a
 * ViewHolder in the widget's tag. initSummary then binds a cached summary or asks mLoader to fetch
 * one. The loader runs loadSummary in the background and delivers to onSummaryLoaded, which caches
 * the result and binds it only to views whose holder still carries the same key. Avatars follow
 * the same pattern through mImageLoader, loadAvatar and onIconLoaded. onStop, onResume and
 * onDestroy pause, resume or stop both loaders and change how strongly images are cached.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.sdk.app.ImageManager;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;
import com.ss.android.sdk.util.BitmapUtils;
import com.ss.android.sdk.util.CacheStrategy;
import com.ss.android.sdk.util.DigestUtils;
import com.ss.android.sdk.util.LRUWeakCache;
import com.ss.android.sdk.util.MultiAsyncLoader;
import com.ss.android.sdk.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class SpipeAdapter {

    /**
     * Request parameters passed through mLoader to loadSummary.
     */
    static class SpipeItem {
        public String mUrl;
        public String mTitle;
        public SpipeCore.ItemType mType;
    }

    /**
     * Stored as the tag of ss_embedded_view and reused across rebinds. key records which item the
     * widget shows now, so late results for another item are not bound to it.
     */
    static class ViewHolder {
        public String key;
        public String url;
        public String title;
        public SpipeCore.ItemType itemType;
        public String defaultText;
        public ItemSummary summaryData;
        public TextView diggCount;
        public TextView buryCount;
        public TextView commentCount;
        public View altView;
        public View progress;
        public TextView error;
        public Button retry;
        public View summary;
        public LinearLayout commentContainer;
        public View moreView;
    }

    /**
     * Tag of each inflated comment row, so a reused row's child views need no new lookups.
     */
    static class CommentHolder {
        public ImageView avatar;
        public TextView user;
        public TextView time;
        public TextView content;
        public TextView from;
    }

    private int mDefaultRes = R.drawable.ss_avatar_rounded;

    private Activity mContext;
    private LayoutInflater mInflater;

    /**
     * Holds up to 32 avatars. They are added strongly while the adapter is active and weakly after
     * onStop.
     */
    LRUWeakCache<String, Bitmap> mImageCache;
    CacheStrategy<String, ItemSummary> mItemCache;

    /**
     * While true, results from both loaders are dropped.
     */
    private boolean mDestroyed;
    private boolean mActive;
    /**
     * When false, nothing is fetched. An uncached summary then shows the error state and avatars
     * keep the default image.
     */
    private boolean mNetworkUp = true;

    MultiAsyncLoader<String, SpipeItem, Void, SpipeView, ItemSummary> mLoader;
    MultiAsyncLoader<String, String, Void, ImageView, Bitmap> mImageLoader;
    private final String mAppId = SpipeCore.getAppId();
    private SpipeData mSpipe;

    /**
     * Bridges mLoader to this adapter: loading runs in doInBackground and the result comes back
     * with every view that requested that key.
     */
    MultiAsyncLoader.LoaderProxy<String, SpipeItem, Void, SpipeView, ItemSummary> mProxy =
        new MultiAsyncLoader.LoaderProxy<String, SpipeItem, Void, SpipeView, ItemSummary>() {
            @Override
            public ItemSummary doInBackground(String key, SpipeItem item, Void ext) {
                return loadSummary(key, item);
            }

            @Override
            public void onLoaded(String key, SpipeItem item, Void ext,
                    Set<SpipeView> views, ItemSummary summary) {
                onSummaryLoaded(key, views, summary);
            }
        };

    MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap> mImageProxy =
        new MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap>() {

            @Override
            public Bitmap doInBackground(String key, String url, Void ext) {
                // Any Throwable becomes a null result, which onIconLoaded ignores, so the default
                // avatar stays.
                Bitmap bitmap = null;
                try {
                    bitmap = loadAvatar(key, url);
                } catch (Throwable t) {
                }
                return bitmap;
            }

            @Override
            public void onLoaded(String key, String url, Void ext,
                    Set<ImageView> views, Bitmap bitmap) {
                onIconLoaded(key, views, bitmap);
            }

        };

    private ImageManager mImageMgr;
    private int mMaxWidth;
    private int mMaxHeight;

    private HashMap<String, String> mMap;
    private SimpleDateFormat mDateFormat;

    private String mCommentFmt;

    public SpipeAdapter(Activity context) {
        mSpipe = SpipeData.instance();
        // The return value is not kept; the call is made only for its effect on SpipeData.
        mSpipe.getDeviceId(context);
        String session = mSpipe.getSession();
        if (session == null) {
            mSpipe.loadSession(context);
        }

        mActive = true;
        mDestroyed = false;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageCache = new LRUWeakCache<String, Bitmap>(32);
        mItemCache = new CacheStrategy<String, ItemSummary>(128);

        mLoader = new MultiAsyncLoader<String, SpipeItem, Void, SpipeView, ItemSummary>(mProxy);
        mImageLoader = new MultiAsyncLoader<String, String, Void, ImageView, Bitmap>(mImageProxy);

        mMap = new HashMap<String, String>();
        String from = context.getString(R.string.ss_from);
        // Maps each platform name to the "from" text plus its verbose name. PLATFORM_VERBOSE must
        // be at least as long as PLATFORM_NAMES.
        for (int i = 0; i < SpipeData.PLATFORM_NAMES.length; i++) {
            String s = from + context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            mMap.put(SpipeData.PLATFORM_NAMES[i], s);
        }

        // Uses the default locale and time zone. For example, a comment posted at 14:05 on 3 March
        // shows as 03-03 14:05.
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

        mImageMgr = new ImageManager();

        // Avatars are decoded to fit a square of the avatar dimension on each side.
        mMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        mMaxHeight = mMaxWidth;

        mCommentFmt = mContext.getString(R.string.ss_comment_count_fmt);
    }

    /**
     * Does nothing if the view or its embedded widget is missing, and hides the widget when no app
     * id is configured.
     */
    public void bindView(SpipeView view, String url, String title, SpipeCore.ItemType type,
            String defaultText) {
        if (view == null) {
            return;
        }
        View v = view.findViewById(R.id.ss_embedded_view);
        if (null == v) {
            return;
        }

        if (mAppId == null || mAppId.length() == 0) {
            v.setVisibility(View.GONE);
            return;
        }

        Object tag = v.getTag();
        ViewHolder holder;
        // The holder is built once per widget, so a recycled view skips the findViewById lookups
        // on later binds.
        if (null == tag) {
            holder = new ViewHolder();
            holder.diggCount = (TextView) v.findViewById(R.id.ss_digg);
            holder.buryCount = (TextView) v.findViewById(R.id.ss_bury);
            holder.commentCount = (TextView) v.findViewById(R.id.ss_comment_count);
            holder.altView = v.findViewById(R.id.ss_alt_view);
            holder.progress = v.findViewById(R.id.ss_progress);
            holder.error = (TextView) v.findViewById(R.id.ss_error);
            holder.retry = (Button) v.findViewById(R.id.ss_retry);

            holder.summary = v.findViewById(R.id.ss_summary);
            holder.commentContainer = (LinearLayout) v.findViewById(R.id.ss_comment_container);

            holder.moreView = v.findViewById(R.id.ss_more_view);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) tag;
        }

        // Holder fields are updated before the null check, so a widget that is hidden this way no
        // longer matches earlier keys.
        String key = DigestUtils.md5Hex(url);
        holder.key = key;
        holder.url = url;
        holder.title = title;
        holder.itemType = type;
        holder.defaultText = defaultText;

        if (key == null) {
            v.setVisibility(View.GONE);
            return;
        }
        view.mAdapter = this;

        holder.diggCount.setOnClickListener(view.mDiggListener);
        holder.buryCount.setOnClickListener(view.mBuryListener);
        holder.commentCount.setOnClickListener(view.mCommentsListener);
        holder.retry.setOnClickListener(view.mRetryListener);
        holder.moreView.setOnClickListener(view.mMoreListener);

        initSummary(holder, view, v);
    }

    /**
     * Chooses between three states: a cached summary is bound at once, an online uncached item
     * shows the progress view and starts a load, and an offline one shows error and retry.
     * onRetryClick also comes through here.
     */
    void initSummary(ViewHolder holder, SpipeView view, View v) {
        v.setVisibility(View.VISIBLE);
        String key = holder.key;
        ItemSummary summary = mItemCache.get(key);
        if (summary != null) {
            bindSummary(holder, summary);
            return;
        }

        if (mNetworkUp) {
            holder.summary.setVisibility(View.GONE);
            holder.commentContainer.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.GONE);

            holder.altView.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            holder.error.setVisibility(View.GONE);
            holder.retry.setVisibility(View.GONE);

            SpipeItem item = new SpipeItem();
            item.mUrl = holder.url;
            item.mTitle = holder.title;
            item.mType = holder.itemType;

            // Passing the view means onSummaryLoaded receives it in the set of views waiting on
            // this key.
            mLoader.loadData(key, item, null, view);
        } else {
            bindSummary(holder, null);
        }
    }

    /**
     * A null bitmap is ignored. Only images whose tag still equals the key are set, because a
     * reused row may have been rebound to another avatar meanwhile.
     */
    void onIconLoaded(String key, Set<ImageView> images, Bitmap bm) {
        if (mDestroyed) {
            return;
        }

        if (bm == null) {
            return;
        }

        if (mActive) {
            mImageCache.put(key, bm);
        } else {
            mImageCache.putWeak(key, bm);
        }

        for (ImageView image : images) {
            if (key.equals(image.getTag())) {
                image.setImageBitmap(bm);
            }
        }
    }

    /**
     * Tries the stored avatar first, then downloads it. Each stage swallows its own exceptions, so
     * a failure reading the stored copy falls through to the download. A downloaded image is
     * decoded within the size limit, its raw bytes are saved under the key, and it is rounded.
     */
    Bitmap loadAvatar(String key, String url) {
        try {
            Bitmap bm = mImageMgr.getAvatarImage(key, mMaxWidth, mMaxHeight);
            if (bm != null) {
                return mImageMgr.makeRoundedBitmap(bm);
            }
        } catch (Exception e) {
        }

        try {
            byte[] data = NetworkUtils.downloadFile(ImageManager.MAX_AVATAR_SIZE, url);
            if (data == null || data.length == 0) {
                return null;
            }

            Bitmap bm = BitmapUtils.decodeBitmap(data, mMaxWidth, mMaxHeight);
            if (bm != null) {
                mImageMgr.saveAvatarImage(data, key);
                return mImageMgr.makeRoundedBitmap(bm);
            }
        } catch (Exception e) {
        }

        return null;
    }

    void onSummaryLoaded(String key, Set<SpipeView> views, ItemSummary summary) {
        if (mDestroyed) {
            return;
        }

        if (views == null || views.size() == 0) {
            return;
        }

        // Only non-null summaries are cached, so a failed load is tried again on the next bind. It
        // is still bound below, which shows the error and retry views.
        if (key != null && summary != null) {
            mItemCache.put(key, summary);
        }

        for (SpipeView view : views) {
            if (view == null) {
                continue;
            }

            View v = view.findViewById(R.id.ss_embedded_view);
            if (v == null) {
                continue;
            }
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof ViewHolder)) {
                continue;
            }

            ViewHolder holder = (ViewHolder) tag;
            if (key.equals(holder.key)) {
                bindSummary(holder, summary);
            }
        }
    }

    /**
     * The item type value defaults to 0 when no type was given.
     */
    ItemSummary loadSummary(String key, SpipeItem item) {
        int typeValue = 0;
        if (item.mType != null) {
            typeValue = item.mType.getValue();
        }
        return mSpipe.getItemSummary(mContext, item.mUrl,
                item.mTitle, typeValue, 5);
    }

    /**
     * A null summary switches the widget to the error view with retry. Otherwise the counts are
     * filled in and the comment rows are rebuilt.
     */
    private void bindSummary(ViewHolder holder, ItemSummary summary) {
        holder.summaryData = summary;

        holder.progress.setVisibility(View.GONE);
        if (summary == null) {
            holder.summary.setVisibility(View.GONE);
            holder.commentContainer.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.GONE);

            holder.altView.setVisibility(View.VISIBLE);
            holder.error.setVisibility(View.VISIBLE);
            holder.retry.setVisibility(View.VISIBLE);
            return;
        }

        holder.summary.setVisibility(View.VISIBLE);
        holder.commentContainer.setVisibility(View.VISIBLE);
        holder.altView.setVisibility(View.GONE);

        holder.diggCount.setText(String.valueOf(summary.mDiggCount));
        holder.buryCount.setText(String.valueOf(summary.mBuryCount));
        holder.commentCount.setText(String.format(mCommentFmt, summary.mCommentCount));

        holder.moreView.setVisibility(View.VISIBLE);

        LinearLayout container = holder.commentContainer;
        int count = container.getChildCount();

        // Every existing row is hidden first. If 3 rows exist and 2 comments arrive, rows 0 and 1
        // are shown and filled while row 2 stays hidden. With 5 comments, the 3 rows are reused
        // and 2 more are inflated. Rows are never removed.
        for (int i = 0; i < count; i++) {
            container.getChildAt(i).setVisibility(View.GONE);
        }

        int i = 0;
        CommentHolder h;
        View view;
        for (CommentItem item : summary.mComments) {
            if (i < count) {
                view = container.getChildAt(i);
                h = (CommentHolder) view.getTag();
                view.setVisibility(View.VISIBLE);
            } else {
                view = mInflater.inflate(R.layout.ss_comment_row2, container, false);
                h = new CommentHolder();
                h.avatar = (ImageView) view.findViewById(R.id.ss_avatar);
                h.user = (TextView) view.findViewById(R.id.ss_user);
                h.time = (TextView) view.findViewById(R.id.ss_time);
                h.content = (TextView) view.findViewById(R.id.ss_content);
                h.from = (TextView) view.findViewById(R.id.ss_from);
                view.setTag(h);
                container.addView(view);
            }

            h.user.setText(item.mUserName);
            // The publish time is in seconds; multiplying by a long gives milliseconds without int
            // overflow.
            h.time.setText(mDateFormat.format(new Date(item.mPushlishTime * 1000L)));
            h.content.setText(item.mContent);

            // An unknown platform or a missing one both show an empty source line.
            String from = "";
            if (item.mPlatform != null) {
                from = mMap.get(item.mPlatform);
                if (from == null) {
                    from = "";
                }
            }
            h.from.setText(from);

            String url = item.mAvatar;
            String key = DigestUtils.md5Hex(url);
            bindImage(key, url, h.avatar);
            i++;
        }
    }

    private void bindImage(String key, String url, ImageView image) {
        // The tag is set before anything else, so onIconLoaded can tell whether this image still
        // wants this key.
        image.setTag(key);

        if (key == null) {
            image.setImageResource(mDefaultRes);
            return;
        }

        Bitmap bm = mImageCache.get(key);
        if (bm != null) {
            image.setImageBitmap(bm);
            return;
        }

        // The default avatar shows until the load completes. No request is made offline or for an
        // empty url.
        image.setImageResource(mDefaultRes);
        if (mNetworkUp && url != null && url.length() > 0) {
            mImageLoader.loadData(key, url, null, image);
        }
    }

    void showToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    void showToast(CharSequence text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Recovers the item from the widget's holder. A view that was never bound, or was bound
     * without a holder, is ignored.
     */
    void onMoreClick(SpipeView view) {
        if (view == null) {
            return;
        }
        View v = view.findViewById(R.id.ss_embedded_view);
        if (v == null) {
            return;
        }
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }

        ViewHolder holder = (ViewHolder) tag;
        // Same as onCommentsClick except for the LABEL_MORE label.
        SpipeCore.startSpipe(mContext, holder.url, holder.title, holder.itemType,
                R.id.ss_req_comments, null, SpipeCore.LABEL_MORE, false, holder.defaultText);
    }

    void onCommentsClick(SpipeView view) {
        if (view == null) {
            return;
        }
        View v = view.findViewById(R.id.ss_embedded_view);
        if (v == null) {
            return;
        }
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }

        ViewHolder holder = (ViewHolder) tag;
        SpipeCore.startSpipe(mContext, holder.url, holder.title, holder.itemType,
                R.id.ss_req_comments, null, SpipeCore.LABEL_BUTTON, false, holder.defaultText);

    }

    void onRetryClick(SpipeView view) {
        if (view == null) {
            return;
        }
        View v = view.findViewById(R.id.ss_embedded_view);
        if (v == null) {
            return;
        }
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }

        ViewHolder holder = (ViewHolder) tag;
        // Retries through the same path as the first bind, so a cached summary is used if one
        // arrived in the meantime.
        initSummary(holder, view, v);
    }

    /**
     * Empties both caches and stops both loaders. mDestroyed is not changed here.
     */
    public void onDestroy() {
        mImageCache.clear();
        mImageLoader.stop();
        mItemCache.clear();
        mLoader.stop();
    }

    /**
     * From now on, new avatars are cached weakly, the cache's existing entries are released, and
     * both loaders pause.
     */
    public void onStop() {
        mActive = false;
        mImageCache.release();
        mImageLoader.pause();
        mLoader.pause();
    }

    /**
     * Marks the adapter active again, so avatars are cached strongly, and resumes both loaders.
     */
    public void onResume() {
        mActive = true;
        mImageLoader.resume();
        mLoader.resume();
    }

}
