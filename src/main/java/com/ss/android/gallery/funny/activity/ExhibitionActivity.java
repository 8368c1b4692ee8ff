/*
 * Shows the pictures of one tag full width in a horizontally swiped Gallery, with a bar on each
 * item to favorite, save, share or comment on the selected picture, and a tap on the image to
 * toggle a full-screen mode that hides the bars and shows a banner ad. init takes the list from
 * the intent or from AppData; when it is empty, queryData starts a GalleryQueryThread whose page
 * comes back through mHandler to onDataReceived, which drops pictures it already has, appends the
 * rest and calls refresh. ImageAdapter binds each item, prefetches the next two pictures and their
 * comment counts, and loads images from disk or the network. Download progress comes back through
 * publishProgress and a Handler to processProgress. mData, mIndex and mFullScreenTurned are shared
 * by the adapter, the touch handlers and the callbacks, and item views are matched by the MD5 key
 * of the picture URL.
 */
package com.ss.android.gallery.funny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.load.AsyncLoader1;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.load.LoadingAdapter;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.FunnyGallery;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.CommentParam;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;
import com.ss.android.gallery.funny.thread.GalleryQueryHandler;
import com.ss.android.gallery.funny.thread.GalleryQueryListener;
import com.ss.android.gallery.funny.thread.GalleryQueryThread;
import com.ss.android.sdk.SpipeCore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Serves as the gallery's selection listener, the paging thread's result listener and the download
 * progress publisher, so all those callbacks land on this instance's state.
 */
public class ExhibitionActivity extends LoadingActivity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory, 
        GalleryQueryListener<Void>, IDownloadPublisher<String> {
    
    protected static final String TAG = "ExhibitionActivity";

    public static final int THRESHOLD_SCALE = 5;
    
    /**
     * Keys of the Bundle that carries a download's file name and percentage from publishProgress
     * to mProgressHandler.
     */
    public static String BUNDLE_NAME = "name";
    public static String BUNDLE_PROGRESS = "progress";
    
    private ImageView mBackImageView;
    private TextView mTitleView;

    private String mTitle;
    private String mTag;
    
    /**
     * Pictures shown by the gallery, in display order; the adapter, the action handlers and
     * onDataReceived all index into it, and the positions stored in view holders and CommentParam
     * refer to it.
     */
    ArrayList<Picture> mData;

    private Gallery mGallery;
    private ImageAdapter mImageAdapter;
    GalleryQueryHandler<Void> mHandler = new GalleryQueryHandler<Void>(this);
    /**
     * Server offset of the next page to request; queryData moves it forward by AppData.QUERY_COUNT
     * and a failed load moves it back.
     */
    int mOffset = 0;

    /**
     * Position of the selected picture, kept current by onItemSelected; the favor, save, share and
     * comment handlers act on mData at this index.
     */
    int mIndex; 

    private View mHeader;
    
    ImageManager mImageManager; 
    
    View mOutermost;
    
    private int mScreenWidth;
    private int mScreenHeight;

    private View adContainer;
    private View adCloser;
    private AdView adView;

    private boolean mHasMore = true; // 是否还有数据
    private boolean mIsLoading = false; // 是否正加载数据
    
    private boolean mExclusive = false; // 本Activity内是否独占所打开的Tag的data
    
    /**
     * Whether the header and the item bars are hidden; getView reads it so that newly bound items
     * match the current mode.
     */
    private boolean mFullScreenTurned = false;
    
    /**
     * Set on the first full-screen switch that shows the ad, so at most one ad request is sent per
     * activity instance.
     */
    private boolean mHasLoadedAd = false;
    
    /**
     * Set once the ad closer is tapped; nothing in this class clears it, so the ad stays hidden on
     * later full-screen switches.
     */
    public boolean mHideAd = false;

    private PictureDBManager mDBManager = PictureDBManager.getInstance();
    
    public AdListener mAdListener = new AdListener() {

        @Override
        public void onDismissScreen(Ad ad) {
        }

        @Override
        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
        }

        @Override
        public void onLeaveApplication(Ad ad) {
        }

        @Override
        public void onPresentScreen(Ad ad) {
        }

        @Override
        public void onReceiveAd(Ad ad) {
            // The close button appears only after an ad has arrived, so there is nothing to close
            // while the slot is empty.
            adCloser.setVisibility(View.VISIBLE);
            if (mFullScreenTurned) {
            }
        }

    };
    
    /**
     * Each action has a click listener that only logs and a touch listener that does the work on
     * ACTION_UP, and only when the finger is lifted inside the view; returning false from onTouch
     * lets the view's normal click handling still run.
     */
    public OnClickListener mRetryListener = new OnClickListener() {
        public void onClick(View v) {
            FunnyGallery.logE("Click", "retry");
        }
    };
    
    public OnTouchListener mRetryTouchListener = new OnTouchListener()  {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                FunnyGallery.logE("Touch", "retry" + event.getAction());
                
                if (inBounds(v, event)) {
                    handleRetry();
                }
            }
            return false;
        }
    };
    
    public OnClickListener mFavorListener = new OnClickListener() {
        public void onClick(View v) {
            FunnyGallery.logE("Click", "favor");
        }
    };
    
    public OnTouchListener mFavorTouchListener = new OnTouchListener()  {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                FunnyGallery.logE("Touch", "favor" + event.getAction());
                
                if (inBounds(v, event)) {
                    handleFavor(v);
                }
            }
            return false;
        }
    };
    
    public OnClickListener mDownloadListener = new OnClickListener() {
                public void onClick(View v) {
                    FunnyGallery.logE("Click", "download");
                }
            };
    
    public OnTouchListener mDownLoadTouchListener = new OnTouchListener()  {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                FunnyGallery.logE("Touch", "download" + event.getAction());
                
                if (inBounds(v, event)) {
                    handleDownload();
                }
            }
            return false;
        }
    };
    
    public OnClickListener mShareListener = new OnClickListener() {
        public void onClick(View v) {
            FunnyGallery.logE("Click", "share");
        }
    };
    
    public OnTouchListener mShareTouchListener = new OnTouchListener()  {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                FunnyGallery.logE("Touch", "share" + event.getAction());
                
                if (inBounds(v, event)) {
                    handleShare();
                }
            }
            return false;
        }
    };
    
    public OnClickListener mCommentListener = new OnClickListener() {
        public void onClick(View v) {
            FunnyGallery.logE("Click", "comment");
        }
    };
    
    public OnTouchListener mCommentTouchListener = new OnTouchListener()  {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                FunnyGallery.logE("Touch", "comment" + event.getAction());
                
                if (inBounds(v, event)) {
                    handleComment();
                }
            }
            return false;
        }
    };
    
    public OnClickListener mFullScreenListener = new OnClickListener() {
        public void onClick(View v) {
            FunnyGallery.logE("Click", "fullscreen");
        }
    };
    
    public OnTouchListener mFullScreenTouchListener = new OnTouchListener()  {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                FunnyGallery.logE("Touch", "fullscreen" + event.getAction());
                
                // Unlike the other actions, full-screen toggles on any ACTION_UP on the image,
                // without the inBounds check.
                switchFullScreen();
            }
            return false;
        }
    };
    
    public OnClickListener mPreviousListener = new OnClickListener() {
        public void onClick(View v) {
            // Selection changes reach mIndex only through onItemSelected, so these step from the
            // index as it was when pressed.
            handlePrevious();
        }
    };
    
    public OnClickListener mNextListener = new OnClickListener() {
        public void onClick(View v) {
            handleNext();
        }
    };
    
    public OnTouchListener mAlphaTouchListener = new OnTouchListener()  {
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch that lands on the overlay bar itself.
            return true;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exhibition_activity);

        
        SpipeCore.setAppId("YOUR_SPIPE_APP_ID");
        // init also runs from onNewIntent, so all view wiring and data loading live there rather
        // than here.
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent() in init reads the new extras instead of
        // those the activity was created with.
        setIntent(intent);
        init();
    }
    
    protected void init() {
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // The height is kept at two thirds with integer division, e.g. 800 pixels become 533.
        mScreenHeight = mScreenHeight * 2 / 3;
        
        mOutermost = findViewById(R.id.outermost);
        
        mImageManager = new ImageManager(this);
        
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setFadingEdgeLength(0);
        
        Intent it = getIntent();
        // Absent int and boolean extras read as 0 and false, so the gallery then starts at the
        // first picture, pages from offset 0 and uses the shared list.
        Bundle bundle = it.getExtras();
        mTitle = bundle.getString("title");
        mTag = bundle.getString("tag");
        mOffset = bundle.getInt("offset");
        mIndex = bundle.getInt("index"); 
        mExclusive = bundle.getBoolean("exclusive");
        // An exclusive list comes in the intent and is never paged, while a shared one is taken
        // from AppData together with its more-data flag for this tag.
        if (mExclusive) {
            mData = bundle.getParcelableArrayList("data");
            mHasMore = false;
        } else {
            mData = AppData.getData(mTag);
            mHasMore = AppData.hasMoreData(mTag);
        }
        
        mImageAdapter = new ImageAdapter(this);
        // Registered so that the adapter's onStop and onResume follow the activity lifecycle,
        // pausing and resuming its comment loader.
        addLifeCycleMonitor(mImageAdapter);
        mGallery.setAdapter(mImageAdapter);
        mGallery.setOnItemSelectedListener(this);
        
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(mTitle);

        adContainer = findViewById(R.id.ad_container);
        adCloser = findViewById(R.id.ad_closer);
        adView = (AdView) findViewById(R.id.adview);
        adCloser.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mHideAd = true;
                adContainer.setVisibility(View.GONE);
            }
        });
        adView.setAdListener(mAdListener);

        mHeader = findViewById(R.id.view_header);
        
        mBackImageView = (ImageView) findViewById(R.id.back);
        mBackImageView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }});

        // With no pictures yet, the first page is fetched and onDataReceived calls refresh once it
        // arrives; otherwise the existing list is shown at once at mIndex.
        if (mData == null || mData.size() == 0) {
            queryData();
        } else {
            refresh();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the comment screen started by handleComment with this request code; any other
        // code goes to the base class.
        if (requestCode == R.id.ss_req_comments) {
            // 评论回来后，若有新评论，更新评论数。
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle param = data.getExtras();
                if (param != null) {
                    int postCount = param.getInt(SpipeCore.KEY_POST_COUNT, 0);
                    if (postCount > 0) {
                        CommentParam p = param.getParcelable(SpipeCore.KEY_USER_DATA);
                        if (p != null) {
                            int pos = p.mPos;
                            // The returned CommentParam carries the position and URL digest sent
                            // out by handleComment; both must still match mData, since the list
                            // could have grown or changed while the comment screen was open.
                            if (pos >= 0 && mData != null && pos < mData.size()) {
                                String key = p.mKey;
                                if (key == null || key.length() == 0) {
                                    return;
                                }
                                
                                Picture pic = mData.get(pos);
                                String md5 = DigestUtils.md5Hex(pic.mUrl);
                                if (!key.equals(md5)) {
                                    return;
                                }
                                
                                // A negative count means it is not known yet and 999 is the
                                // display cap, so neither is adjusted; e.g. 995 plus 7 new posts
                                // gives 1002, clamped to 999.
                                if (pic.mCommentCount < 0 || pic.mCommentCount >= 999) {
                                    return;
                                }
                                
                                pic.mCommentCount += postCount;
                                if (pic.mCommentCount > 999) {
                                    pic.mCommentCount = 999;
                                }
                                if (mGallery != null) {
                                    // Only a visible item showing the same key at the same
                                    // position gets its label updated; other items pick up the new
                                    // count from the Picture on their next getView.
                                    final int num = mGallery.getChildCount();
                                    for (int i = 0; i < num; i++) {
                                        View view = mGallery.getChildAt(i);
                                        Object tag = view.getTag();
                                        if (tag != null && tag instanceof ViewHolder) {
                                            ViewHolder holder = (ViewHolder) tag;
                                            if (key.equals(holder.key)) {
                                                if (pos == holder.pos) {
                                                    holder.mCommentCount.setText(String.valueOf(pic.mCommentCount));
                                                }
                                                // The first holder with this key ends the search,
                                                // whether or not its position matched.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }   
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void queryData() {
        if (mHasMore && !mIsLoading) {
            mIsLoading = true;
            mHandler.clear();
            Thread t = new GalleryQueryThread(mHandler, "funny", mTag, mOffset, AppData.QUERY_COUNT);
            t.start();
            // The offset advances when the request is sent, and back if it fails.
            // mIsLoading keeps a second request from starting until onDataReceived clears it.
            mOffset += AppData.QUERY_COUNT;
        }
    }
    
    public void switchFullScreen() {
        if (mGallery != null) {
            View bottomBar = null;
            
            // The bottom bar belongs to the item showing mIndex, found among the gallery's current
            // children; the other children get their bar state from getView when rebound.
            final int num = mGallery.getChildCount();
            for (int i = 0; i < num; i++) {
                View view = mGallery.getChildAt(i);
                Object tag = view.getTag();
                if (tag instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) tag;
                    if (holder.pos == mIndex) {
                        bottomBar = holder.mAlphaLayer;
                        break;
                    }
                }
            }
            
            mFullScreenTurned = !mFullScreenTurned;
            if (mFullScreenTurned) {
                mHeader.setVisibility(View.GONE);
                // The ad is shown only in full-screen mode and only if the user hasn't closed it;
                // hiding the header leaves room for it.
                if (!mHideAd) {
                    adContainer.setVisibility(View.VISIBLE);
                    if (!mHasLoadedAd) {
                        adView.loadAd(new AdRequest());
                        mHasLoadedAd = true;
                    }
                }
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
            } else {
                mHeader.setVisibility(View.VISIBLE);
                adContainer.setVisibility(View.GONE);
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
                
            }
        }
    }
    
    
    /**
     * Cached child views of one gallery item plus the key, file name and position it was last
     * bound to; the progress, comment-count and load callbacks match on these fields to find the
     * right item among recycled views.
     */
    static class ViewHolder  {
        String key;
        String fileName;
        public ImageView image;
        public View mAlphaLayer;
        public TextView mDescView;
        public View mDownloadView;
        public ImageView mFavorView;
        public View mShareView;
        public View mCommentView;
        public TextView mCommentCount;
        View retryContainer;
        View mProgressLayout;
        ProgressBar mProgressBar; 
        int pos;
    }

    protected boolean inBounds(View v, MotionEvent event) {
        FunnyGallery.logE("Touch", event.getX() + ": " + event.getRawX() + ", " + event.getY() + ": " + event.getRawY());        
        FunnyGallery.logE("View", v.getLeft() + ", " + v.getRight() + ", " + v.getTop() + "," + v.getBottom());
        float w = v.getWidth();
        float h = v.getHeight();
        float x = event.getX();
        float y = event.getY();
        
        // MotionEvent.getX and getY are relative to the view, so a lift at x = -3 or beyond the
        // width counts as released outside and the action is skipped.
        if (x < 0 || x > w || y < 0 || y > h)   {
            return false;
        }
        return true;
    }
    
    public void handleRetry() {
        mImageAdapter.notifyDataSetChanged();
        mGallery.setSelection(mIndex);
    }
    
    public void handleFavor(View view) {
        MobClickCombiner.onEvent(this, "user_action", "favorite");
        // Reads mData at mIndex without a range check, so mData must be non-empty and mIndex valid
        // when this runs.
        Picture p = mData.get(mIndex);

        // Assumes the flag holds 0 or 1: 1 - 1 gives 0 and 1 - 0 gives 1; the new value is then
        // written through addFavored.
        p.mIsFavored = 1 - p.mIsFavored;
        
        mDBManager.addFavored(p);
        
        ImageView image = (ImageView)view;
        if (p.mIsFavored == 0) {
            image.setImageResource(R.drawable.icon_collect);
            UIUtils.displayToast(this, R.string.toast_unfavored);
        } else {
            image.setImageResource(R.drawable.icon_collect_pressed);
            UIUtils.displayToast(this, R.string.toast_favored);
        }
        image.setBackgroundDrawable(null);
    }

    public void handleDownload() {
        MobClickCombiner.onEvent(this, "user_action", "save");
        Picture p = mData.get(mIndex);
        String url = p.mUrl;
        String key = DigestUtils.md5Hex(url);
        // The file name is the text after the last slash, e.g. a/b.jpg gives b.jpg; a URL with no
        // slash past its first character is used whole.
        String fileName = url;
        int pos = url.lastIndexOf("/");
        if (pos > 0) {
            fileName = url.substring(pos + 1);
        }

        // downloadImage gets this tag, the URL digest and the file name; only its boolean result
        // decides which toast is shown.
        boolean ret = mImageManager.downloadImage(mTag, key, fileName);
        if (ret) {
            UIUtils.displayToast(this, R.string.toast_download_successful);
        } else {
            UIUtils.displayToast(this, R.string.toast_download_failed);
        }
    }
    
    public void handleShare() {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex);
            
            MobClickCombiner.onEvent(this, "user_action", "system_share");
            Intent t = new Intent(Intent.ACTION_SEND);
            t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The description and the picture URL are shared as plain text through a chooser.
            String str = String.format(getString(R.string.share), p.mDesc, p.mUrl);
            t.putExtra(Intent.EXTRA_TEXT, str);
            t.setType("text/plain");
            Intent it = Intent.createChooser(t, getResources().getString(R.string.title_share));
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }
    }

    public void handleComment() {
        MobClickCombiner.onEvent(this, "user_action", "xiangping");
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex);
            if (p != null) {
                // CommentParam ties the result back to this picture: onActivityResult checks both
                // the position and the URL's MD5 before changing a count.
                CommentParam c = new CommentParam();
                c.mKey = DigestUtils.md5Hex(p.mUrl);
                c.mPos = mIndex;
                
                // The default comment text is built once from the description and share URL, with
                // nulls turned into empty strings, and cached on the Picture for later opens.
                String defaultStr = p.mDefaultComment;
                if (defaultStr == null || defaultStr.length() == 0) {
                    String desc = p.mDesc;
                    if (desc == null) {
                        desc = "";
                    }
                    String shareUrl = p.mShareUrl;
                    if (shareUrl == null) {                        
                        shareUrl = "";
                    }
                    defaultStr = String.format(getString(R.string.default_comment), desc, shareUrl);
                    p.mDefaultComment = defaultStr;
                }
                SpipeCore.startSpipe(this, p.mUrl, p.mDesc, SpipeCore.ItemType.IMAGE, R.id.ss_req_comments, c, null, 
                        false, defaultStr); 
            }
        }
    }

    public void handlePrevious() {
        mGallery.setSelection(mIndex - 1);
    }

    public void handleNext() {
        mGallery.setSelection(mIndex + 1);
    }

    /**
     * Created as a field along with the activity, so it runs on the main thread; publishProgress
     * calls from download threads reach the gallery views only through this message queue.
     */
    private Handler mProgressHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String name = bundle.getString(BUNDLE_NAME);
            int progress = bundle.getInt(BUNDLE_PROGRESS);
            processProgress(progress, name);
        };
    };
    
    /**
     * Updates the progress bar of every visible item whose holder file name matches; 0 from
     * loadLocal shows the bar, values up to 100 only move it, and only a value above 100, such as
     * the 101 sent when a load ends, hides it again.
     */
    void processProgress(int progress, String name) {
        final int num = mGallery.getChildCount();
        for (int i = 0; i < num; i++) {
            View view = mGallery.getChildAt(i);
            Object tag = view.getTag();
            if (tag != null && tag instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) tag;
                if (name.equals(holder.fileName)) {
                    if (holder.mProgressLayout.getVisibility() != View.VISIBLE && progress < 100) {
                        holder.mProgressLayout.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setProgress(progress);
                    } else {
                        holder.mProgressBar.setProgress(progress);
                    }
                    if (progress > 100) {
                        holder.mProgressLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }
    
    /**
     * Called during NetworkUtils.downloadFile, to which loadRemote passes this activity as the
     * progress publisher.
     */
    @Override
    public void publishProgress(int progress, String name) {
        Message msg = mProgressHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_NAME, name);
        bundle.putInt(BUNDLE_PROGRESS, progress);
        msg.setData(bundle);
        mProgressHandler.sendMessage(msg);
    }

    @Override
    public void onDataReceived(boolean success, ArrayList<Picture> list, Void extra) {
        // This is cleared before any return, so a later scroll can request again. A failure leaves
        // mHasMore as it was and gives the page's offset back.
        mIsLoading = false;
        if (!success) {
            mOffset -= AppData.QUERY_COUNT;
            return;
        }
        // A successful reply first marks more data; only an empty page turns that off, for this
        // activity and for the tag in AppData.
        mHasMore = true;
        AppData.setHasMoreData(mTag, mHasMore);
        if (list.size() == 0) {
            mHasMore = false;
            AppData.setHasMoreData(mTag, mHasMore);
            return;
        }
        ArrayList<Picture> data = list;
        // Pictures already in the list are dropped by mId, comparing each new item with every
        // existing one, so a page overlapping the last one adds only its new pictures; if all were
        // duplicates nothing changes and refresh is skipped.
        if (mData.size() > 0) {
            data = new ArrayList<Picture>();
            for (Picture item : list) {
                boolean find = false;
                final int num = mData.size();
                for (int i = 0; i < num; i++) {
                    Picture picture = mData.get(i);
                    if (picture.mId == item.mId) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    data.add(item);
                }
            }
        }
        if (data == null || data.size() <= 0) {
            return;
        }
        mData.addAll(data);
        AppData.pickCover(mTag);

        refresh();
    }
    
    void refresh() {
        mImageAdapter.notifyDataSetChanged();
        // An index left over from a shorter or different list falls back to 0, e.g. index 25 with
        // 20 pictures selects the first.
        if (mIndex < 0 || mIndex >= mData.size()) {
            mIndex = 0;
        }
        mGallery.setSelection(mIndex);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        FunnyGallery.logE("onItemSelected", position + "");
        // Every action handler and switchFullScreen read this index, so it must follow the
        // gallery's selection.
        mIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * ViewSwitcher factory: each child is a black, full-size ImageView that scales pictures to fit
     * inside it.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        return i;
    }

    /**
     * Binds pictures to gallery items, prefetches the next two, fetches comment counts in the
     * background and turns downloaded files into bitmaps; image loading itself goes through the
     * LoadingAdapter base, which calls the overridden load and onLoaded methods.
     */
    class ImageAdapter extends LoadingAdapter<String, Void> {
        private final Context mContext;

        public ImageAdapter(Context c) {
            super(false, 3, 20, 3);

            mContext = c;
        }

        @Override
        public void onStop() {
            super.onStop();
            // The comment loader is separate from the base image loader, so it is paused and
            // resumed here.
            mCommentLoader.pause();
        }

        @Override
        public void onResume() {
            super.onResume();
            mCommentLoader.resume();
        }

        AsyncLoader1.LoaderProxy<String, String, String, Integer, Integer> mCommentProxy = 
            new AsyncLoader1.LoaderProxy<String, String, String, Integer, Integer>() {
            @Override
            public Integer doInBackground(String key, String url, String title) {
                // Any failure leaves -1, which onCommentCountLoaded ignores, so the Picture's
                // count stays unknown and a later bind or prefetch asks again.
                Integer count = -1;
                try {
                    count = SpipeCore.getCommentsCount(url, title, SpipeCore.ItemType.IMAGE);
                } catch (Exception ex) {
                }
                return count;
            }

            @Override
            public void onLoaded(String key, String param, String extra, Integer pos, Integer data) {
                onCommentCountLoaded(key, pos, data);
            }
        };

        AsyncLoader1<String, String, String, Integer, Integer> mCommentLoader =
            new AsyncLoader1<String, String, String, Integer, Integer>(mCommentProxy);
        
        void onCommentCountLoaded(String key, Integer pos, Integer count) {
            // Results with no key, position or count, or with a negative count, are dropped;
            // larger counts are capped at 999 for display.
            if (key == null || count == null || pos == null 
                    || count < 0) {
                return;
            }
            int p = pos;
            int c = count.intValue();
            
            if (c > 999) {
                c = 999;
            }
            
            if (mData == null || mData.size() == 0 || p < 0 || p >= mData.size() || mGallery == null) {
                return;
            }
            
            // A visible item with the same key takes the count into the Picture at its own
            // position and into its label; if that position is out of range, the search stops and
            // the fallback below runs.
            final int num = mGallery.getChildCount();
            for (int i = 0; i < num; i++) {
                View view = mGallery.getChildAt(i);
                Object tag = view.getTag();
                if (tag != null && tag instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) tag;
                    if (key.equals(holder.key)) {
                        if (holder.pos >= 0 && holder.pos < mData.size()) {
                            Picture pic = mData.get(holder.pos);
                            pic.mCommentCount = c;
                            holder.mCommentCount.setText(String.valueOf(c));
                            return;
                        }
                        break;
                    }
                }
            }
            // With no matching visible item, the Picture at the requested position is updated only
            // if its URL digest still equals the key, since the list may have changed after the
            // request was queued.
            Picture pic = mData.get(p);
            String md5 = DigestUtils.md5Hex(pic.mUrl);
            if (key.equals(md5)) {
                pic.mCommentCount = c;
            }
        }

        public int getCount() {
            return mData.size();
        }

        /**
         * No item object is exposed; getView reads mData directly.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;

        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New item views are inflated and wired once, then reused: a recycled view brings its
            // holder back through its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_exhibition_gallery, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.imageview);
                holder.mAlphaLayer = convertView.findViewById(R.id.layer_alpha);
                holder.mDescView = (TextView) convertView.findViewById(R.id.desc);
                holder.mDownloadView = convertView.findViewById(R.id.download);
                holder.mFavorView = (ImageView) convertView.findViewById(R.id.favor);
                holder.mShareView = convertView.findViewById(R.id.share);
                holder.mCommentView = convertView.findViewById(R.id.comment);
                holder.mCommentCount = (TextView) convertView.findViewById(R.id.comment_count);
                holder.retryContainer = convertView.findViewById(R.id.retry_container);

                holder.mAlphaLayer.setOnTouchListener(mAlphaTouchListener);
                holder.mDownloadView.setOnClickListener(mDownloadListener);
                holder.mDownloadView.setOnTouchListener(mDownLoadTouchListener);
                holder.mFavorView.setOnClickListener(mFavorListener);
                holder.mFavorView.setOnTouchListener(mFavorTouchListener);
                holder.mShareView.setOnClickListener(mShareListener);
                holder.mShareView.setOnTouchListener(mShareTouchListener);
                holder.mCommentView.setOnClickListener(mCommentListener);
                holder.mCommentView.setOnTouchListener(mCommentTouchListener);
                holder.image.setOnClickListener(mFullScreenListener);
                holder.image.setOnTouchListener(mFullScreenTouchListener);
                holder.retryContainer.setOnClickListener(mRetryListener);
                holder.retryContainer.setOnTouchListener(mRetryTouchListener);
                
                holder.mProgressLayout = convertView.findViewById(R.id.progress_bar_container);
                holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                Drawable pgDrawable = getResources().getDrawable(R.drawable.bg_loading_in_progress);
                // Clipped vertically from the bottom, the loading image fills upward as the
                // progress rises.
                ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
                holder.mProgressBar.setProgressDrawable(progress);
                holder.mProgressBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_loading));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Picture info = mData.get(position);
            String url = info.mUrl;

            String key = DigestUtils.md5Hex(url);

            if (StringUtils.isEmpty(info.mDesc)) {
                holder.mDescView.setVisibility(View.GONE);
            } else {                
                holder.mDescView.setText(info.mDesc);
                holder.mDescView.setVisibility(View.VISIBLE);
            }
            if (mData.get(position).mIsFavored == 0) {
                holder.mFavorView.setImageResource(R.drawable.icon_collect);
            } else {
                holder.mFavorView.setImageResource(R.drawable.icon_collect_pressed);
            }

            if (mFullScreenTurned) {
                holder.mAlphaLayer.setVisibility(View.GONE);
            } else {
                holder.mAlphaLayer.setVisibility(View.VISIBLE);
            }

            // 显示评论数
            int commentCount = info.mCommentCount;
            // Unknown counts are left blank and fetched in the background, with the position
            // passed along so the result can be matched later.
            if (commentCount >= 0) {
                holder.mCommentCount.setText(String.valueOf(commentCount));
            } else {
                holder.mCommentCount.setText("");
                if (key != null && url != null && url.length() > 0) {
                    mCommentLoader.loadData(key, url, info.mDesc, position);
                }
            }
            
            // 计算图片展示时的大小
            int w = info.mWidth;
            int h = info.mHeight;
           
            int w1 = mScreenWidth;
            // The height scales with the width change to screen width, e.g. a 600 by 900 picture
            // on a 480 wide screen gives 900 / 1.25 = 720.
            int h1 = (int) (h / (w * 1.0 / w1));
            
            
            // The space from below the header, or below the ad in full-screen mode, down to the
            // bottom of the outer view is the minimum height, less 100 pixels when the bottom bar
            // shows, so short pictures still fill the area.
            int top = mOutermost.getTop();
            if (!mFullScreenTurned)  {
                top += mHeader.getBottom();
            } else {
                top += adView.getBottom();
            }
            
            int bottom = mOutermost.getBottom();
            int min = bottom - top;
            if (!mFullScreenTurned) {
                min -= 100;
            }
            
            if (h1 < min) {
                h1 = min;
            }
            
            
            holder.image.setMaxWidth(w1);
            holder.image.setMaxHeight(h1);
            
            LayoutParams params = holder.image.getLayoutParams();
            if (params != null)  {
                params.width = w1;
                params.height = h1;
            } else {
                params = new LayoutParams(w1, h1);
            }
            
            holder.image.setLayoutParams(params);
            // The image stays hidden until onLoaded has a bitmap for this key, and a retry offered
            // for an earlier load is hidden again.
            holder.image.setVisibility(View.GONE);
            holder.retryContainer.setVisibility(View.GONE);
            
            // These holder fields are what processProgress, the comment callbacks and onLoaded
            // match on; holder.pos also lets switchFullScreen find the selected item.
            holder.key = key;
            holder.fileName = mImageManager.getImageName(key);
            holder.pos = position;
            // Prefetching runs on every bind, so scrolling forward keeps the next pages and images
            // coming.
            buffer(position);
            
            // The image view's tag records which key it is meant to show; the keyed onLoaded
            // compares against it before displaying anything.
            holder.image.setTag(key);
            bindView(key, url, convertView, null);
            return convertView;
        }
        
        protected void buffer(int position) {
            // Only shared lists page: binding any of the last five positions, e.g. 15 to 19 of 20,
            // asks for the next page if none is loading.
            if (!mExclusive) {
                if (position > mData.size() - 6 && !mIsLoading) {
                    queryData();
                }
            }
            // The picture two ahead is queued first, then the next one, each for its image if not
            // on disk and for its comment count if unknown.
            int pos = position + 2;
            if (mData.size() > pos) {
                Picture picture = mData.get(pos);
                String url = picture.mUrl;
                String key = DigestUtils.md5Hex(url);

                if (!mImageManager.isImageDownloaded(mTag, key)) {
                    startBuffering(key, url, null);
                }
                if (picture.mCommentCount < 0 && key != null) {
                    mCommentLoader.loadData(key, url, picture.mDesc, pos);
                }
            }
            
            pos = position + 1;
            if (mData.size() > pos) {
                Picture picture = mData.get(pos);
                String url = picture.mUrl;
                String key = DigestUtils.md5Hex(url);

                if (!mImageManager.isImageDownloaded(mTag, key)) {
                    startBuffering(key, url, null);
                }
                if (picture.mCommentCount < 0 && key != null) {
                    mCommentLoader.loadData(key, url, picture.mDesc, pos);
                }
            }
        }

        @Override
        protected void startBuffering(String key, String url, Void extra) {
            // A null key is skipped; otherwise the key and URL are queued on the base adapter's
            // mLoader.
            if (key != null) {
                mLoader.loadData(key, url, null, extra);
            }
        }

        @Override
        protected String loadLocal(String key, String url, Void extra) {
            // A file already saved under this tag is returned by path; otherwise the item's
            // progress bar is reset to 0 and null is returned.
            if (mImageManager.isImageDownloaded(mTag, key)) {
                return mImageManager.getFilePath(mTag, key);
            } else {
                String fileName = mImageManager.getImageName(key);
                processProgress(0, fileName);
                return null;
            }
        }

        @Override
        protected String loadRemote(String key, String url, Void extra) {
            String ret = null;
            
            try {
                // The file is written to the tag's directory under the name derived from the key,
                // limited by AppData.MAX_IMAGE_SIZE, with progress reaching the gallery through
                // publishProgress; any failure or exception returns null instead of a path.
                String path = mImageManager.getImageTagDir(mTag);
                String fname = mImageManager.getImageName(key);
                // 最大下载10MB
                boolean success = NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, 
                        url, path, fname, ExhibitionActivity.this);
                
                if (!success) {
                    return ret;
                }
            } catch (Exception ex) {
                return ret;
            }
            ret = mImageManager.getFilePath(mTag, key);
            return ret;
        }
        
        Bitmap loadBitmap(String filePath) {
            Bitmap bm = null;
            
            try {
                // The decode is given the screen width; whatever comes back is checked again below
                // for size.
                bm = BitmapUtils.getBitmapFromSD(filePath, mScreenWidth);

                if (bm == null) {
                    return null;
                }
                
                int maxWidth = mScreenWidth;
                int height = 0;
                
                // 比展图区域宽150像素以上，或偏宽且过高时，缩放到屏幕宽度
                int w1 = bm.getWidth();
                int h1 = bm.getHeight();
                
                // E.g. a 700 by 1000 bitmap on a 480 wide screen is more than 150 pixels wider, so
                // it becomes 480 by 685.
                if (w1 > maxWidth + 150 
                        || w1 > maxWidth && h1 > 4000) {
                    height = (int) (maxWidth * 1.0f * h1 / w1);
                    Bitmap bm1 = Bitmap.createScaledBitmap(bm, maxWidth, height, true);
                    bm.recycle();
                    bm = bm1;
                    
                    if (bm == null) {
                        return null;
                    }
                } 
                
                // Re-encoding as JPEG at quality 80 and decoding as purgeable RGB_565 uses two
                // bytes per pixel instead of four, trading colour depth for memory; the
                // intermediate bitmaps are recycled along the way.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, bout);
                bm.recycle();
                byte[] ba = bout.toByteArray();
                bout.close();
                
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bm = BitmapFactory.decodeByteArray(ba, 0, ba.length, opts);
            } catch (Throwable t) {
                FunnyGallery.logV(TAG, "failed to load bitmap " + filePath);
                bm = null;
            }
            
            return bm;
        }

        
        @Override
        protected void onLoading(View view) {
        }

        @Override
        protected void onInvalidKeyOrUrl(View view) {
            // The view tag holds the ViewHolder set in getView; its progress bar is hidden and the
            // retry area shown, and tapping it calls handleRetry, which notifies the adapter so
            // that items are bound again.
            ViewHolder holder = (ViewHolder) view.getTag();
            processProgress(101, holder.fileName);
            holder.retryContainer.setVisibility(View.VISIBLE);
        }

        /**
         * This form gets no key, so it shows the result in the holder's image without checking
         * that the view still shows the same picture, and caches it under the holder's key.
         */
        @Override
        protected void onLoaded(View view, Object data, Void extra) {
            Bitmap bm = null;
            if (data instanceof Bitmap) {               
                bm = (Bitmap) data;
            } else if (data instanceof String) {
                bm = loadBitmap((String) data);
            } 
            
            ViewHolder holder = (ViewHolder) view.getTag();
            processProgress(101, holder.fileName);
            putCache(holder.key, bm);
            holder.image.setImageBitmap(bm);
            holder.image.setVisibility(View.VISIBLE);
        }
        
        /**
         * The cache gets the decoded bitmap under its own key even when the view has moved on to
         * another picture.
         */
        @Override
        protected void onLoaded(String key, String url, View view, Void extra, 
                Object result) {
            Bitmap bm = null;
            if (result instanceof Bitmap) {               
                bm = (Bitmap) result;
            } else if (result instanceof String) {
                bm = loadBitmap((String) result);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            putCache(key, bm);
            
            // A recycled view may have been rebound to another picture while this load ran, so the
            // bitmap is shown only when a bitmap was made and the view's tag still equals this
            // key.
            Object key1 = holder.image.getTag();
            boolean right = false;
            if (key1 != null) {
                if (key.equals(key1)) {
                    right = true;
                }
            }
            
            if (bm != null && right) {
                processProgress(101, holder.fileName);
                holder.image.setImageBitmap(bm);
                holder.image.setVisibility(View.VISIBLE);
            }
        }

    }

}
