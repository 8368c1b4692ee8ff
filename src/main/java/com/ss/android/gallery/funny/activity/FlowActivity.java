/*
 * Shows the pictures for one tag in two columns. Pictures come from AppData's cache, from a
 * GalleryQueryThread whose results return through mHandler to onDataReceived, or from the database
 * when offline. refresh places each picture in the currently shorter column, builds a ViewHolder
 * and box for it, and picks a first range of boxes per column to load. Scrolling calls
 * onScrollChanged, which recomputes each column's visible range; scrollTo then requests bitmaps
 * for boxes entering the range through that column's AsyncLoader and releases boxes leaving it.
 * Pull-to-refresh restarts paging at offset zero and, on success, clears both columns; the
 * load-more button and onScrollToBottom fetch the next page.
 */
package com.ss.android.gallery.funny.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.pulltorefresh.PullableScrollView;
import com.ss.android.common.ui.view.FlowScrollView;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.FunnyGallery;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;
import com.ss.android.gallery.funny.thread.GalleryQueryHandler;
import com.ss.android.gallery.funny.thread.GalleryQueryListener;
import com.ss.android.gallery.funny.thread.GalleryQueryThread;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FlowActivity extends LoadingActivity implements GalleryQueryListener<Void>, FlowScrollView.FlowListener {
    /**
     * A scaled height above 350 becomes 350 plus its remainder modulo MOD_HEIGHT, so boxes stay
     * below 450 px. For example, 537 becomes 350 + 37 = 387.
     */
    public static final int THRESHOLD_HEIGHT = 350;
    public static final int MOD_HEIGHT = 100;

    ImageView mBackImageView;
    View mHeader;
    LinearLayout mLL0;
    LinearLayout mLL1;
    FlowScrollView mScrollView;
    Drawable mDefaultDrawable;
    TextView mTitleView;
    Button mLoadMoreButton;
    ProgressBar mProgressBar;
    /**
     * When false, onScrollToBottom stops asking for more pages. It is also written back to AppData
     * per tag.
     */
    boolean mHasMore;
    GalleryQueryHandler<Void> mHandler = new GalleryQueryHandler<Void>(this);
    ArrayList<Picture> mData;
    /**
     * Start position of the next page request. queryData advances it when a request starts, and
     * onDataReceived takes it back on failure.
     */
    int mOffset = 0;
    /**
     * Size of mData at the end of the last refresh. onResume lays out only the entries past this
     * count.
     */
    int mLayoutedSize = 0;
    private String mTag = "heavy";
    private String mTitle;
    protected PictureDBManager dbManager = PictureDBManager.getInstance();
    /**
     * Set by init. The offline database path lays out results only while this is still true, so
     * that happens at most once per init.
     */
    boolean mJustInited = false;
    /**
     * True while a network page is in flight, so onScrollToBottom does not start a second request.
     */
    private boolean mIsLoading = false;
    ImageManager mImageManager;
    /**
     * Running pixel heights of the two columns, margins included. The smaller one decides which
     * column receives the next picture.
     */
    int h0;
    int h1;
    /**
     * Absolute difference between the two column heights after the last refresh, handed to the
     * scroll view by getBottomThreshold.
     */
    int hGap;

    int mMaxWidth = 160;
    int mMaxHeight = 200;

    boolean mIsPullingToRefresh = false;
    PullableScrollView mPullToRefresh;

    private int mTopMargin = 5;
    private int mBottomMargin = 5;

    /**
     * Pictures per column, in display order. A holder's index is its position here and in the
     * matching mViewHolders list.
     */
    List<Picture> mData0 = new ArrayList<Picture>();
    List<Picture> mData1 = new ArrayList<Picture>();
    boolean mLocalAsync = true;
    LoadingProxy mProxy0 = new LoadingProxy();
    LoadingProxy mProxy1 = new LoadingProxy();
    /**
     * Each column has its own loader, paused in onStop, resumed in onResume and stopped in
     * onDestroy.
     */
    AsyncLoader<String, String, View, ViewHolder> mLoader0 = new AsyncLoader<String, String, View, FlowActivity.ViewHolder>(20, 2, mProxy0);
    AsyncLoader<String, String, View, ViewHolder> mLoader1 = new AsyncLoader<String, String, View, FlowActivity.ViewHolder>(20, 2, mProxy1);
    /**
     * Bitmaps keyed by the holder index string that loadView looks up before queueing a load.
     * onStop shrinks it to 8 entries and onDestroy empties it.
     */
    LRUWeakCache<String, Bitmap> mCache = new LRUWeakCache<String, Bitmap>(20);

    ArrayList<ViewHolder> mViewHolders0 = new ArrayList<ViewHolder>();
    ArrayList<ViewHolder> mViewHolders1 = new ArrayList<ViewHolder>();

    /**
     * The [first, last] holder indices of the column's current load range. {-1, -1} means no range
     * has been loaded yet, and scrollTo then loads the whole new range.
     */
    int[] mVisibleIndice0 =  new int[] {-1, -1};
    int[] mVisibleIndice1 =  new int[] {-1, -1};

    /**
     * Lets the first onResume after onCreate skip work, since init has already laid out or queried
     * the data.
     */
    boolean mJustCreated = true;
    public boolean mCalculating = false;
    boolean mDebug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flow_activity);
        // init must run after setContentView because it looks up views by id.
        init();
    }

    /**
     * Per-picture box state. The box layout carries the holder as its tag. width is the column
     * width and height the box height chosen in refresh. index is the position within its column.
     */
    static class ViewHolder {
        Picture picture;
        View layout;
        boolean hasLoaded;
        /**
         * Set by releaseView. handleLoaded then ignores late results for this holder, and
         * loadLocal returns before decoding.
         */
        boolean isRecycled;
        boolean resize = false;
        ImageView imageView; 
        ImageView avatar;
        Bitmap bitmap;
        int index;
        int width;
        int height;
    }

    /**
     * Bridges a column's AsyncLoader to this activity. doInBackground produces the bitmap through
     * loadImage and turns any exception into null. onLoaded hands the result to handleLoaded.
     */
    class LoadingProxy implements AsyncLoader.LoaderProxy<String, String, View, ViewHolder> {

        @Override
        public Object doInBackground(String key, String url, ViewHolder holder) {
            Bitmap bm = null;
            try {
                bm = loadImage(key, url, holder);
            } catch(Exception e) {
            }
            return bm;
        }

        @Override
        public void onLoaded(String key, String url, View view,
                ViewHolder holder, Object object) {
            handleLoaded(key, url, view, holder, object);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that init reads the tag and title from the new intent rather than
        // the old one.
        setIntent(intent);
        // init() puts in new, empty columns, so the pictures of the old ones are dropped too.
        mData0.clear();
        mData1.clear();
        h0 = 0;
        h1 = 0;
        mViewHolders0.clear();
        mViewHolders1.clear();
        mVisibleIndice0 = new int[] {-1, -1};
        mVisibleIndice1 = new int[] {-1, -1};
        init();
    }

    /**
     * The intent must carry extras, since their tag and title are read without a null check.
     * mOffset starts at the number of already cached pictures, so zero means a fresh query.
     */
    protected void init() {
        mJustInited = true;
        Intent intent =  getIntent();
        Bundle bundle = intent.getExtras();
        mTag = bundle.getString("tag");
        mTitle = bundle.getString("title");
        mData = AppData.getData(mTag);
        mHasMore = AppData.hasMoreData(mTag);
        mOffset = mData.size();

        mTitleView = (TextView)findViewById(R.id.title);
        mTitleView.setText(mTitle);
        mDefaultDrawable = getResources().getDrawable(R.drawable.default_image);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mBackImageView = (ImageView)findViewById(R.id.back);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mHeader = findViewById(R.id.view_header);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollView.scrollTo(0, 0);
            }
        });

        mPullToRefresh = (PullableScrollView) findViewById(R.id.pullable_scroll);
        mPullToRefresh.setOnRefreshListener(new PullableScrollView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIsPullingToRefresh = true;
                queryData();
            }
        });
        // The scroll view is inflated on its own and handed to the pull-to-refresh container,
        // which hosts it.
        mScrollView = (FlowScrollView) LayoutInflater.from(this).inflate(R.layout.flow_pipe, null);
        mPullToRefresh.setScrollView(mScrollView);
        mScrollView.setFLowListener(this);
        mLL0 = (LinearLayout)findViewById(R.id.line0);
        mLL1 = (LinearLayout)findViewById(R.id.line1);
        // The left column gets a doubled left margin and the right column a doubled right margin.
        // With mTopMargin 5, the outer edges get 10 px and the middle gap 5 + 5 = 10 px, so all
        // three gaps match.
        ViewGroup.LayoutParams lp = mLL0.getLayoutParams();
        if (lp != null && lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.setMargins(mTopMargin * 2, mTopMargin, mTopMargin, mTopMargin);
            mLL0.setLayoutParams(llp);
        }
        lp = mLL1.getLayoutParams();
        if (lp != null && lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.setMargins(mTopMargin, mTopMargin, mTopMargin * 2, mTopMargin ) ;
            mLL1.setLayoutParams(llp);
        }
        
        mLoadMoreButton = (Button)mScrollView.findViewById(R.id.btn_load_more);
        mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadMoreButton.setText(R.string.pull_to_refresh_refreshing_label);
                queryData();
            }
        });
        mImageManager = new ImageManager(this);

        if (mOffset == 0) {
            queryData();
        } else {
            // data is already cached; lay it out once the view is ready
            mProgressBar.setVisibility(View.VISIBLE);
            // Layout is deferred until the scroll view has been laid out, because refresh reads
            // the measured column width and the scroll view height.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    refresh(mData);
                }
            });
        }
    }


    /**
     * Opens the gallery at this picture's position in mData, passing the whole list and the
     * current offset. A picture not found in mData does nothing.
     */
    protected void startGallery(Picture pic) {
        int index = mData.indexOf(pic);
        if (index != -1) {
            Intent intent = new Intent(this, ExhibitionActivity2.class);
            Bundle data = new Bundle();
            data.putString("title", mTitle);
            data.putString("tag", mTag);
            data.putInt("index", index);
            data.putInt("offset", mOffset);
            data.putBoolean("exclusive", false);
            data.putParcelableArrayList("data", mData);
            intent.putExtras(data);
            startActivity(intent);
        }
    }

    /**
     * Offline, paging stops, and if nothing is in memory, up to AppData.OFFLINE_COUNT stored
     * pictures for the tag are read from the database. Online, a page of AppData.QUERY_COUNT
     * starting at mOffset is fetched on a background thread.
     */
    protected void queryData() {
        // Offline, there are no further pages, so the load-more button is hidden and any
        // pull-to-refresh gesture is ended at once.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mHasMore = false;
            AppData.setHasMoreData(mTag, mHasMore);
            mLoadMoreButton.setVisibility(View.GONE);
            if (mIsPullingToRefresh) {
                mPullToRefresh.onRefreshComplete();
                mIsPullingToRefresh = false;
            }
            if (mData.size() == 0) {
                // load from db cache
                PictureDBManager dbManager = PictureDBManager.getInstance();
                List<Picture> results = dbManager.queryByTag(mTag, AppData.OFFLINE_COUNT, 0);
                mData.addAll(results);
                // The 200 ms delay gives the views time to be measured before refresh reads their
                // sizes.
                if (mData.size() > 0 && mJustInited) {
                    mJustInited = false;
                    mProgressBar.setVisibility(View.VISIBLE);
                    mScrollView.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            refresh(mData);
                        }
                    }, 200);
                }
            }
        } else {
            mJustInited = false;
            mIsLoading = true;
            // A pull restarts paging from zero. The old pictures stay on screen until a successful
            // result arrives and onDataReceived clears them.
            if (mIsPullingToRefresh) {
                mOffset = 0; // reset offset
                mHasMore = true;
                mLoadMoreButton.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mHandler.clear();
            if (mDebug && mOffset >= 40) {
                mOffset = 0;
            }
            // The thread's result is delivered back through mHandler as onDataReceived on this
            // listener.
            GalleryQueryThread thread = new GalleryQueryThread(mHandler, "funny", mTag , mOffset, AppData.QUERY_COUNT);
            thread.start();
            // The offset advances when the request starts; a failed page gives it back.
            mOffset += AppData.QUERY_COUNT;
        }
    }

    /**
     * On failure the offset advanced by queryData is taken back. On success a pull replaces all
     * content, an empty page ends paging, and otherwise only pictures not already present are
     * appended and laid out.
     */
    @Override
    public void onDataReceived(boolean successful, ArrayList<Picture> data, Void extra) {
        mIsLoading = false;
        mProgressBar.setVisibility(View.GONE);
        mLoadMoreButton.setText(R.string.list_load_more);
        if (!successful) {
            FunnyGallery.logE("DataReceived", "Failed");
            UIUtils.displayToast(this, R.string.loading_failed);
            mOffset -= AppData.QUERY_COUNT;
            if (mIsPullingToRefresh) {
                mPullToRefresh.onRefreshComplete();
                mIsPullingToRefresh = false;
            }
        } else {
            if (mIsPullingToRefresh) {
                // clean old data
                mData.clear();
                mData0.clear();
                mData1.clear();
                h0 = 0;
                h1 = 0;
                mLL0.removeAllViews();
                mLL1.removeAllViews();
                mViewHolders0.clear();
                mViewHolders1.clear();
                mVisibleIndice0[0] = -1;
                mVisibleIndice0[1] = -1;
                mVisibleIndice1[0] = -1;
                mVisibleIndice1[1] = -1;
            }
            // Reset to true for every successful page, then cleared again below if the page came
            // back empty.
            mHasMore = true; // set more flag
            AppData.setHasMoreData(mTag, mHasMore);
            if (mDebug) {
                mHasMore = true;
            }
            if (data.size() == 0) {
                if (mIsPullingToRefresh) {
                    mPullToRefresh.onRefreshComplete();
                    mIsPullingToRefresh = false;
                }
                mHasMore = false;
                AppData.setHasMoreData(mTag, mHasMore);
                mLoadMoreButton.setVisibility(View.GONE);
            } else {
                ArrayList<Picture> cleanData;
                // Duplicates are matched by mId against every picture already held, a cost of data
                // size times mData size. For example, a page of 20 where 5 are already shown
                // leaves 15 to lay out.
                if (mData.size() > 0) {
                    // skip pictures that are already present
                    cleanData = new ArrayList<Picture>();
                    for (Picture d : data) {
                        boolean contained = false;
                        for (Picture old : mData) {
                            if (old.mId == d.mId) {
                                contained = true;
                                break;
                            }
                        }
                        if (!contained) {
                            cleanData.add(d);
                        }
                    }
                } else {
                    cleanData = data;
                }
                // If every picture was a duplicate, refresh is not called. The pull gesture must
                // therefore be completed here, since refresh is what normally completes it.
                if (cleanData != null && cleanData.size() > 0) {
                    mData.addAll(cleanData);
                    AppData.pickCover(mTag);
                    refresh(cleanData);
                } else {
                    if (mIsPullingToRefresh) {
                        mPullToRefresh.onRefreshComplete();
                        mIsPullingToRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * Decodes the stored file, scales and crops it to the box, then round-trips it through JPEG at
     * quality 80 so the final bitmap is decoded as purgeable RGB_565. Example: a column of width
     * 220 and a box of height 387 with a 440x1000 file: 440 > 320 so it is scaled to 220x500; 500
     * > 407 so the top 220x387 is kept.
     */
    Bitmap loadLocal(String path, ViewHolder holder) throws Exception {
        Bitmap bm = null;
        if (holder.isRecycled) {
            return null;
        }
        bm = BitmapUtils.getBitmapFromSD(path, holder.width);
        if (bm == null) {
            return null;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
        int sh = 0;
        // Scaling happens only when the bitmap is more than 100 px wider than the column. The
        // height is scaled by the same ratio.
        if (w > holder.width + 100) {
            sh = (int) (holder.width  * 1.0f * h / w);
            Bitmap scaledBm = Bitmap.createScaledBitmap(bm, holder.width, sh, false);
            bm.recycle();
            bm = scaledBm;
            if (bm == null) {
                return null;
            }
        }
        w = bm.getWidth();
        h = bm.getHeight();
        sh = (int) (holder.width  * 1.0f * h / w);
        // Cropping starts only when the scaled height exceeds the box by more than 20 px. It keeps
        // the top of the image from y = 0 with the box's aspect ratio.
        if (sh > holder.height + 20) {
            int croppedHeight = (int) (w  * 1.0f * holder.height / holder.width);
            if (croppedHeight < h) {
                Bitmap croppedBm = Bitmap.createBitmap(bm, 0, 0, w, croppedHeight);
                bm.recycle();
                bm = croppedBm;
                if (bm == null) {
                    return null;
                }
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
        bm.recycle();
        byte[] ss = os.toByteArray();
        os.close();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        bm = BitmapFactory.decodeByteArray(ss, 0, ss.length, opts);
        if (bm == null) {
            return null;
        } else {
            w = bm.getWidth();
            h = bm.getHeight();
        }
        return bm;
    }

    /**
     * The file name is derived from the MD5 of the URL; if the file is not on disk, it is
     * downloaded first with the AppData.MAX_IMAGE_SIZE limit. Any failure is logged and yields null, which
     * handleLoaded turns into the placeholder.
     */
    protected Bitmap loadImage(String key, String url, ViewHolder holder) {
        // The directory may or may not end with a slash, so the separator is added only when
        // missing.
        Bitmap bm = null;
        String image_md5 = DigestUtils.md5Hex(url);
        if (image_md5 != null) {
            try {
                String image_dir = mImageManager.getImageTagDir(mTag);
                String image_name = mImageManager.getImageName(image_md5);
                String image_path;
                if (image_dir.endsWith("/")) {
                    image_path = image_dir + image_name;
                } else {
                    image_path = image_dir + "/" + image_name;
                }
                if (mImageManager.isImageDownloaded(mTag, image_md5)) {
                    bm = loadLocal(image_path, holder);
                } else if (NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, url, image_dir, image_name, null)) {
                    if (mImageManager.isImageDownloaded(mTag, image_md5)) {
                        bm = loadLocal(image_path, holder);
                    }
                }
            } catch (Throwable e) {
                FunnyGallery.logV("FlowActivity", "failed to load bitmap " +
                        holder.width + " " + holder.height + " " + image_md5 + " " + url);
            }
        }
        return bm;
    }

    /**
     * Ignores results for released holders. A null or non-bitmap result clears the image and shows
     * the centred default drawable. A bitmap is shown, the placeholder hidden, and the bitmap kept
     * in the holder.
     */
    protected void handleLoaded(String key, String url, View view,
            ViewHolder holder, Object object) {
        if (!holder.isRecycled) {
            Bitmap bm = null;
            if (object instanceof Bitmap) {
                bm = (Bitmap) object;
            }
            if (bm == null) {
                holder.imageView.setImageDrawable(null);
                holder.avatar.setVisibility(View.VISIBLE);
            } else {
                holder.bitmap = bm;
                holder.imageView.setImageBitmap(bm);
                holder.avatar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends boxes for the given pictures to the shorter column, one at a time, then loads each
     * column's starting range and restores the scroll position. The column height check happens
     * per picture, so a run of tall pictures alternates between columns.
     */
    protected void refresh(ArrayList<Picture> data) {
        int scrollY = mScrollView.getScrollY();
        int scrollHeight = mScrollView.getHeight();
        int thresholdCoefficient = 2;
        // Two screen heights below the current position. For example, scrollY 0 and height 800
        // give 1600. Pictures laid out past this point in a column are added but not loaded yet.
        int scrollThreshold = (thresholdCoefficient * scrollHeight) + scrollY;
        int width = mLL0.getMeasuredWidth();
        int h, w;
        // Load ranges to pass to scrollTo, in [first, last] form, filled in when a column first
        // passes the threshold.
        int[] increasedIndice0 = new int[] {-1, -1};
        int[] increasedIndice1 = new int[] {-1, -1};
        for (Picture pic : data) {
            w = pic.mWidth;
            h = pic.mHeight;
            int trueHeight = 0;
            int horizontalHeight = 0;
            boolean resize = false;
            List<Picture> list = getShortestData();
            LinearLayout ll = getShortestLayout();
            ArrayList<ViewHolder> views = getShortestViewList();
            // The picture is scaled to the column width. For example, width 220 and a 440x1074
            // picture give a ratio of 2 and a height of 537.
            double ratio = w * 1.0 / width;
            trueHeight = (int) (h / ratio);
            horizontalHeight = trueHeight;
            // tall pictures are cut down to the threshold plus their remainder
            if (trueHeight > THRESHOLD_HEIGHT) {
                int mod  = trueHeight % MOD_HEIGHT;
                trueHeight = THRESHOLD_HEIGHT + mod;
                resize = true;
                // For scaled heights from 351 to 399, 350 plus the remainder would exceed the real
                // height (360 would give 410), so the real height is kept.
                if (trueHeight > horizontalHeight) {
                    trueHeight = horizontalHeight;
                }
            }
            // The picture is added before the height grows, so size minus one below is this
            // picture's index.
            list.add(pic);
            increaseHeight(list, trueHeight + mTopMargin + mBottomMargin);
            // The first time a column's height reaches the threshold, its range is fixed from the
            // previous range start, or 0, up to the picture just added. Later pictures in that
            // column stay unloaded until scrolling reaches them.
            if (h0 >= scrollThreshold && increasedIndice0[0] == -1) {
                if (mVisibleIndice0[0] == -1) {
                    increasedIndice0[0] = 0;
                } else {
                    increasedIndice0[0] = mVisibleIndice0[0];
                }
                increasedIndice0[1] = mData0.size() - 1;
            }
            if (h1 >= scrollThreshold && increasedIndice1[0] == -1) {
                if (mVisibleIndice1[0] == -1) {
                    increasedIndice1[0] = 0;
                } else {
                    increasedIndice1[0] = mVisibleIndice1[0];
                }
                increasedIndice1[1] = mData1.size() - 1;
            }

            RelativeLayout layout = new RelativeLayout(this);
            layout.setBackgroundResource(R.drawable.border_for_adapter_item);

            final ImageView avatar = new ImageView(this);
            avatar.setBackgroundDrawable(mDefaultDrawable);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layout.addView(avatar, p);

            final ImageView image = new ImageView(this);
            p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Negative margins stretch the image past the box edges by mTopMargin on every side,
            // over the border background.
            p.setMargins(-mTopMargin, -mTopMargin, -mTopMargin, -mTopMargin);
            layout.addView(image, p);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageDrawable(null);

            final ViewHolder holder = new ViewHolder();
            layout.setTag(holder);
            holder.picture = pic;
            holder.layout = layout;
            holder.imageView = image;
            holder.avatar = avatar;
            // This index is the picture's position in its column, and loadView also uses it as the
            // cache key.
            holder.index = list.size() - 1;
            holder.resize = resize;
            holder.width = width;
            holder.height = trueHeight;

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGallery(holder.picture);
                }
            });
            views.add(holder);

            LinearLayout.LayoutParams lpForLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpForLayout.height = trueHeight;
            lpForLayout.setMargins(0, mTopMargin, 0, mBottomMargin);
            ll.addView(layout, lpForLayout);

        }
        // Computed after all pictures are placed.
        hGap = Math.abs(h0 - h1);
        mScrollView.invalidate();
        // After a pull the view goes back to the top, so the scroll position restored below is 0.
        if (mIsPullingToRefresh) {
            mPullToRefresh.onRefreshComplete();
            mIsPullingToRefresh = false;
            scrollY = 0;
        }
        // A column that never reached the threshold loads from its previous range start, or 0,
        // through its last picture.
        if (increasedIndice0[0] == -1) {
            if (mVisibleIndice0[0] == -1) {
                increasedIndice0[0] = 0;
            } else {
                increasedIndice0[0] = mVisibleIndice0[0];
            }
            increasedIndice0[1] = mData0.size() - 1;
        }
        if (increasedIndice1[0] == -1) {
            if (mVisibleIndice1[0] == -1) {
                increasedIndice1[0] = 0;
            } else {
                increasedIndice1[0] = mVisibleIndice1[0];
            }
            increasedIndice1[1] = mData1.size() - 1;
        }
        scrollTo(mLoader0, mViewHolders0, mVisibleIndice0, increasedIndice0);
        scrollTo(mLoader1, mViewHolders1, mVisibleIndice1, increasedIndice1);
        mScrollView.scrollTo(0, scrollY);
        mLayoutedSize = mData.size();
    }

    /**
     * Ties go to the left column, so the first picture always lands in column 0.
     */
    List<Picture> getShortestData() {
        return h0 > h1 ? mData1 : mData0;
    }
    
    LinearLayout getShortestLayout() {
        return h0 > h1 ? mLL1 : mLL0;
    }
    
    ArrayList<ViewHolder> getShortestViewList() {
        return h0 > h1 ? mViewHolders1 : mViewHolders0;
    }
    
    /**
     * The list is matched by identity against the two column lists. Any other list changes no
     * height.
     */
    void increaseHeight(List<Picture> list, int inc) {
        if (list == mData0) {
            h0 += inc;
        } else if (list == mData1) {
            h1 += inc;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return, paging continues from the full size of mData. Pictures that entered mData
        // since the last layout are appended through refresh.
        if (!mJustCreated) {
            mLoader0.resume();
            mLoader1.resume();
            mOffset = mData.size();
             if (mLayoutedSize < mData.size()) {
                 ArrayList<Picture> list = new ArrayList<Picture>();
                 for(int i = mLayoutedSize; i < mData.size(); ++i) {
                     list.add(mData.get(i));
                 }
                 refresh(list);
             }
        } else {
            mJustCreated = false;
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mLoader0.pause();
        mLoader1.pause();
        // Shrinks the bitmap cache to 8 entries while the activity is not visible.
        mCache.shrink(8);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoader0.stop();
        mLoader1.stop();
        mCache.clear();
    }

    /**
     * Marks the holder as wanted again, so a result arriving later is shown. A cache hit is
     * delivered at once through handleLoaded. Otherwise the thumbnail URL is queued on this
     * column's loader under the index key.
     */
    public void loadView(AsyncLoader<String, String, View, ViewHolder> loader, ViewHolder holder) {
        long start = System.currentTimeMillis();
        holder.hasLoaded = true;
        holder.isRecycled = false;
        String url = holder.picture.getThumbnail();
        String key = ""+holder.index;
        holder.imageView.setTag(key);
        Object bm = mCache.get(key);
        if (bm != null) {
            handleLoaded(key, url, holder.layout, holder, bm);
        } else {
            loader.loadData(key, url, holder.layout, holder);
        }
        long end = System.currentTimeMillis();
        if (mDebug) {
            FunnyGallery.MyLog("Load View", ""+(end-start));
        }
    }
    
    /**
     * Drops the image and the bitmap reference and marks the holder released, so pending loads for
     * it are discarded when they finish.
     */
    public void releaseView(ViewHolder holder) {
        holder.imageView.setImageDrawable(null);
        if (holder.bitmap  != null) {
            holder.bitmap = null;
        }
        holder.hasLoaded = false;
        holder.isRecycled = true;
    }

    /**
     * Turns a pixel window into holder indices. index1 is the first box whose bottom is below t,
     * and index2 the last box whose top is at or above depth; either stays 0 when nothing matches.
     * For example, from onScrollChanged with t = 1000 and depth = 800, boxes overlapping 200 to
     * 2600 are selected.
     */
    void scrollTo(AsyncLoader<String, String, View, ViewHolder> loader,
            ArrayList<ViewHolder> viewHolders,
            int[] oldIndice,
            int t,
            int depth) {
        if (viewHolders.size() == 0) {
            return;
        }
        int index1 = 0;
        int index2 = 0;
        final int size = viewHolders.size();
        long start = System.currentTimeMillis();
        for(int i = 0; i < size; ++i) {
            ViewHolder holder = viewHolders.get(i);
            final View v = holder.layout;
            int b = v.getBottom();
            if (b > t) {
                index1 = i;
                break;
            }
        }
        for(int i = size - 1; i >= 0; --i) {
            ViewHolder holder = viewHolders.get(i);
            final View v = holder.layout;
            int tt = v.getTop();
            if (tt <= depth) {
                index2 = i;
                break;
            }
        }
        long end = System.currentTimeMillis();
        if (mDebug) {
            FunnyGallery.MyLog("Scroll FIND", "" + (end-start));
        }
        start = System.currentTimeMillis();
        scrollTo(loader, viewHolders, oldIndice, new int[] {index1, index2});
        end = System.currentTimeMillis();
        if (mDebug) {
            FunnyGallery.MyLog("Scroll LOAD-TOTAL", "" + (end-start));
        }
    }
    
    /**
     * Compares the new index range with the column's previous one. It loads boxes that enter at
     * the top or bottom and releases those that leave. It then stores the new range in oldIndice,
     * which is shared with later calls.
     */
    void scrollTo(AsyncLoader<String, String, View, ViewHolder> loader,
            ArrayList<ViewHolder> viewHolders,
            int[] oldIndice,
            int[] indice) {
        if (viewHolders.size() == 0) {
            return;
        }
        final int index1 = indice[0];
        final int index2 = indice[1];
        if (oldIndice[0] != -1 && oldIndice[1] != -1) {
            long start, end;
            start = System.currentTimeMillis();
            // The range start moved up. Loading stops before the old start, or after index2 when
            // the new range lies wholly above the old one. The new first item is requested first,
            // then the loop runs from limit - 1 back to index1. Example: old [5, 12] and new [3,
            // 10] give limit 5, so 3 is requested, then 4 and 3.
            if (index1 < oldIndice[0]) {
                int limit;
                if (oldIndice[0] < index2 + 1) {
                    limit = oldIndice[0];
                } else {
                    limit = index2 + 1;
                }
                if (mDebug) {
                    FunnyGallery.MyLog("Scroll", "load top: " + index1 + ", " + (limit-1));
                }
                if (index1 < limit - 1) {
                    ViewHolder holder = viewHolders.get(index1);
                    loadView(loader, holder);
                }
                for(int i = limit - 1; i >= index1; --i) {
                    ViewHolder holder = viewHolders.get(i);
                    loadView(loader, holder);
                }
            } else {
                if (mDebug) {
                    FunnyGallery.MyLog("Scroll", "release top: " + oldIndice[0] + ", " + (index1-1));
                }
                // The range start moved down or stayed, so boxes from the old start up to, but not
                // including, index1 are released. With equal starts the loop does nothing.
                for(int i = oldIndice[0]; i < index1; ++i) {
                    ViewHolder holder = viewHolders.get(i);
                    releaseView(holder);
                }
            }
            end = System.currentTimeMillis();
            if (mDebug) {
                FunnyGallery.MyLog("Scroll TOP", "" + (end-start));
            }

            start = System.currentTimeMillis();
            // The range end moved up, so boxes after index2 through the old end are released. In
            // the old [5, 12] to new [3, 10] example, 11 and 12 are released.
            if (index2 < oldIndice[1]) {
                if (mDebug) {
                    FunnyGallery.MyLog("Scroll", "release bottom:  " + (index2 + 1) + ", " + oldIndice[1]);
                }
                for(int i = index2 + 1; i <= oldIndice[1]; ++i) {
                    ViewHolder holder = viewHolders.get(i);
                    releaseView(holder);
                }
            } else {
                if (mDebug) {
                    FunnyGallery.MyLog("Scroll", "load bottom: " + (oldIndice[1] + 1) + ", " + index2);
                }
                // The window end moved down or stayed. The item right after the old end (or index1,
                // if the new window starts below the old end) is requested first, then the loop
                // runs from index2 back up to it.
                int limit;
                if (oldIndice[1] + 1 > index1) {
                    limit = oldIndice[1] + 1;
                } else {
                    limit = index1;
                }
                if (limit < index2) {
                    ViewHolder holder = viewHolders.get(limit);
                    loadView(loader, holder);
                }
                for(int i = index2; i >= limit; --i) {
                    ViewHolder holder = viewHolders.get(i);
                    loadView(loader, holder);
                }
            }
            end = System.currentTimeMillis();
            if (mDebug) {
                FunnyGallery.MyLog("Scroll BOTTOM", "" + (end-start));
            }
        } else {
            // No earlier range exists. index1 is requested first, then every box from index2 back
            // down to index1.
            if (index1 < index2) {
                ViewHolder holder = viewHolders.get(index1);
                loadView(loader, holder);
            }
            for(int i = index2; i >= index1; --i) {
                ViewHolder holder = viewHolders.get(i);
                loadView(loader, holder);
            }
        }
        if (mDebug)
            FunnyGallery.MyLog("Scroll", "Current Visible Index: " + index1 + ", " + index2);
        oldIndice[0] = index1;
        oldIndice[1] = index2;
    }
    
    @Override
    public void onScrollChanged(int t, int oldt, int lastt, int depth,
            int lastDepth) {
        if (mDebug)
            FunnyGallery.MyLog("Scroll", t+", , " + oldt + ", " + lastt + " " + depth +" " + lastDepth);
        // Each column loads a window extending one depth above the scroll top t and two depths
        // below it. oldt, lastt and lastDepth are not used.
        scrollTo(mLoader0, mViewHolders0, mVisibleIndice0, t - depth, t + 2 * depth);
        scrollTo(mLoader1, mViewHolders1, mVisibleIndice1, t - depth, t + 2 * depth);
    }

    @Override
    public void onScrollToBottom() {
        // Only one page request runs at a time, and none once paging has ended.
        if (!mIsLoading && mHasMore) {
            queryData();
        }
    }
    
    @Override
    public int getBottomThreshold() {
        // The scroll view gets the current height difference between the two columns.
        return hGap;
    }
}
