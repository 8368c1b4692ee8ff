/*
 * Shows one animated GIF picked from a list of pictures passed in the launching intent, with a
 * toolbar for favoring, saving, sharing and commenting on it. onCreate and onNewIntent both run
 * init, which reads the extras "title", "index" and "data", wires the views and listeners, binds
 * the comment view for the selected picture and then calls play. play looks for the GIF under the
 * "gif" tag directory, keyed by the MD5 hex of the picture URL. If the file is there, its path
 * goes straight to the GIF view; otherwise a DownloadFile task fetches it while the downloading
 * flag is set, and hands the path to the same view on success. retry deletes the cached file and
 * plays again, and onResume replays unless it is the first resume after creation or a download is
 * running.
 */
package com.ss.android.gallery.funny.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.app.AbsActivity;
import com.ss.android.common.lib.MobClickCombiner;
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
import com.ss.android.gallery.funny.view.gif.FileOnlyGifView;
import com.ss.android.sdk.SpipeAdapter;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeView;

import java.io.File;
import java.util.ArrayList;

public class GifPlayingActivity extends AbsActivity {
    protected static final String TAG = "GifInSingleViewActivity";

    /**
     * Tag directory for the cached GIF, shared by loadLocal, DownloadFile and retry so that all
     * three resolve the same file; handleDownload also passes it to downloadImage.
     */
    private String mTag = "gif";
    boolean mLocalAsync = false;
    private PictureDBManager mDBManager = PictureDBManager.getInstance();
    
    static final int MSG_COMMENT_COUNT = 1;
    
    private ImageView mBackImageView;
    private ImageView mRefreshImageView;
    FileOnlyGifView mGifView;
    TextView mTitleView;
    public TextView mDescView;
    View mProgressLayout;
    /**
     * URL of the picture being played and its MD5 hex, both set in play; mKey names the cached
     * file that DownloadFile writes, loadLocal finds and retry deletes.
     */
    String mUrl;
    String mKey;
    
    String mTitle;
    /**
     * Position of the shown picture in mData; every handler checks it against mData's bounds
     * before use, except updateFavor, which relies on the check in play.
     */
    int mIndex;
    ArrayList<Picture> mData;
    
    public View mToolbar;
    public ImageView mFavorView;
    public View mShareView;
    public View mCommentView;
    public View mDownloadView;
    
    SpipeAdapter mSpipeAdapter;
    
    SpipeView mSpipeView;
    
    ImageManager mImageManager;
    
    /**
     * Lets onProgressUpdate make the progress views visible only once per download; onPostExecute
     * clears it again.
     */
    boolean mPbVisible = false;
    
    ProgressBar mProgressBar;
    
    /**
     * True from onCreate until the first onResume, so that the first resume does not play again
     * right after init has already played.
     */
    boolean mJustCreated = true;
    
    /**
     * Set by play when it starts a DownloadFile and cleared in onPostExecute; while it is set,
     * retry refuses with a toast and onResume skips play, so two downloads never run for this
     * activity at once.
     */
    boolean downloading = false;
    boolean mAlive = true;
    
    /**
     * Lets play build the clipped progress drawable and the bar background only on the first
     * download of this activity instance.
     */
    boolean mPbInited = false;
    
    
    public View.OnClickListener mFavorListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleFavor();
        }
    };
    
    public View.OnClickListener mDownloadListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleDownload();
        }
    };
    
    public View.OnClickListener mShareListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleShare();
        }
    };
    
    public View.OnClickListener mCommentListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleComment();
        }
    };
    
    /**
     * Returns true for every event, so touches on the toolbar are consumed there and do not reach
     * the views beneath it.
     */
    public OnTouchListener mToolbarTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        
        super.onCreate(savedInstanceState);

        mJustCreated = true;
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gif_playing_activity);
        
        init();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Replaces the stored intent so that init's getIntent reads the new extras rather than
        // those of the original launch.
        this.setIntent(intent);
        // Runs the full setup again, creating a new SpipeAdapter and ImageManager and
        // re-registering listeners for the new picture list.
        init();
    }
    
    void init() {
        mSpipeAdapter = new SpipeAdapter(this);
        mImageManager = new ImageManager(this);
        Intent intent = getIntent();
        // The launching intent must carry extras; "data" may be absent, leaving mData null, which
        // the range checks below handle.
        Bundle bundle = intent.getExtras();
        
        mTitle = bundle.getString("title");
        mIndex = bundle.getInt("index");
        mData = bundle.getParcelableArrayList("data");
        
        // A missing or empty title falls back to the default GIF title string.
        if (StringUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.title_gif);
        }
        
        mTitleView = (TextView)findViewById(R.id.title);
        mTitleView.setText(mTitle);

        mBackImageView = (ImageView)findViewById(R.id.back);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mRefreshImageView = (ImageView)findViewById(R.id.refresh);
        mRefreshImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retry();
            }
        });
        
        mGifView = (FileOnlyGifView)findViewById(R.id.gifview);
        mProgressLayout = findViewById(R.id.progress_bar_container);
        
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mDescView = (TextView)findViewById(R.id.desc);
        
        mToolbar = findViewById(R.id.tool_bar);
        mCommentView = findViewById(R.id.start_comment);
        mDownloadView = findViewById(R.id.download);
        mFavorView = (ImageView)findViewById(R.id.favor);
        mShareView = findViewById(R.id.share);
        
        mToolbar.setOnTouchListener(mToolbarTouchListener);
        mDownloadView.setOnClickListener(mDownloadListener);
        mFavorView.setOnClickListener(mFavorListener);
        mShareView.setOnClickListener(mShareListener);
        mCommentView.setOnClickListener(mCommentListener);
        
        mSpipeView = (SpipeView)findViewById(R.id.sdk_view);
        
        // Same range check as play(), handleFavor(), handleShare(), handleComment() and
        // handleDownload().
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            mSpipeView.setVisibility(View.GONE);
        } else {
            Picture pic = mData.get(mIndex);
            mSpipeAdapter.bindView(mSpipeView, pic.mUrl, pic.mDesc, SpipeCore.ItemType.IMAGE,
                    getDefaultComment(pic));
        }
        
        play();        
    }
    
    /**
     * Downloads mUrl into the "gif" tag directory under the name derived from mKey. The result is
     * "" on success and null on a failed download or any exception, which onPostExecute turns
     * into the failure toast.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> implements IDownloadPublisher<String> {

        /**
         * Bridges the IDownloadPublisher callback to AsyncTask progress; fileName is ignored, and
         * the value reaches onProgressUpdate on the UI thread.
         */
        public void publishProgress(int progress, String fileName) {
            publishProgress(new Integer[] {progress});
            
        }

        @Override
        protected String doInBackground(String... args) {                
            // Path and name are built from mTag and mKey on the worker thread, so they reflect the
            // mKey that play set before calling execute.
            String path = mImageManager.getImageTagDir(mTag);
            String name = mImageManager.getImageName(mKey);
            String url = args[0];
            
            String ret = null;
            try {
                // The download is capped at AppData.MAX_IMAGE_SIZE and reports progress through
                // this task, which acts as the publisher.
                if (NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, url, path, name, this))
                    ret = "";
            } catch (Exception e) {
            }
            
            return ret;
        }
        
        @Override
        public void onProgressUpdate( Integer... args ) {                
            if (!mPbVisible) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.VISIBLE);
                mPbVisible = true;
            }
            // args[0] is the single progress value passed from publishProgress.
            mProgressBar.setProgress(args[0]);
        }
        
        @Override
        protected void onPostExecute( String result ) {
            super.onPostExecute(result);

            // Progress views and both flags are reset whatever the outcome, so retry and onResume
            // can start a new download afterwards.
            mProgressBar.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.GONE);
            mPbVisible = false;
            downloading = false;
            if (result == null) {
                UIUtils.displayToast(GifPlayingActivity.this, R.string.downloading_failed);
            } else {
                // On success the path is checked again through loadLocal, which yields null when
                // the SD card is unavailable or the file is missing; handleLoaded then does
                // nothing.
                Object local = loadLocal(mKey, mUrl, null);
                handleLoaded(local);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the comment screen that handleComment starts with this request
        // code; any other request code goes to the superclass.
        if (requestCode == R.id.ss_req_comments) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String tag = null;
                    if (bundle.containsKey(SpipeCore.KEY_USER_LABEL)) {
                        tag = bundle.getString(SpipeCore.KEY_USER_LABEL);
                    }
                    
                    // A missing label becomes empty, so it is logged as write_comment.
                    if (tag == null)
                        tag = "";
                                            
                    // The label selects one of three analytics events: the button label, the more
                    // label, or anything else, including an empty label, logged as write_comment.
                    if (tag.equals(SpipeCore.LABEL_BUTTON)) {
                        MobClickCombiner.onEvent(this, "xiangping", "xiangping_button");
                    } else if (tag.equals(SpipeCore.LABEL_MORE)) {
                        MobClickCombiner.onEvent(this, "xiangping", "more_comment");
                    } else {
                        MobClickCombiner.onEvent(this, "xiangping", "write_comment");
                    }
                    
                    int postCount = bundle.getInt(SpipeCore.KEY_POST_COUNT, 0);                 
                    
                    if (postCount > 0) {       
                        CommentParam param = bundle.getParcelable(SpipeCore.KEY_USER_DATA);
                        if (param != null) {   
                            int commentPos = param.mPos;
                            if (commentPos < 0 || mData == null || commentPos >= mData.size()) {
                            } else {
                                String key = param.mKey;
                                if (key != null && key.length() != 0) {
                                    if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
                                        Picture pic = mData.get(commentPos);
                                        if (!key.equals(DigestUtils.md5Hex(pic.mUrl))) {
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
    
    /**
     * Flips mIsFavored with 1 - value, so 0 becomes 1 and 1 becomes 0, then persists the picture
     * and switches the icon and toast to match the new state.
     */
    public void handleFavor() {
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            return;
        }
        MobClickCombiner.onEvent(this, "user_action", "favorite");
        Picture pic = mData.get(mIndex);
        pic.mIsFavored = 1 - pic.mIsFavored;
        // addFavored is called in both directions, with the already toggled picture.
        mDBManager.addFavored(pic);
        if (pic.mIsFavored == 0) {
            mFavorView.setImageResource(R.drawable.icon_collect);
            UIUtils.displayToast(this, R.string.toast_unfavored);
        } else {
            mFavorView.setImageResource(R.drawable.icon_collect_pressed);
            UIUtils.displayToast(this, R.string.toast_favored);
        }    
    }
    
    /**
     * Saves the current picture through downloadImage, using the "gif" tag, the MD5 hex of the URL
     * as key and the last path segment as the target name.
     */
    public void handleDownload() {
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            return;
        }
        MobClickCombiner.onEvent(this, "user_action", "save");
        Picture pic = mData.get(mIndex);
        String url = pic.mUrl;
        String tag = mTag;
        String key = DigestUtils.md5Hex(url);
        String name = url;
        int slash = url.lastIndexOf("/");
        // For "a/b/c.gif" the slash is at index 3, so the name is "c.gif"; a URL with no slash
        // (index -1) or only a leading slash (index 0) keeps the whole string as the name.
        if (slash > 0) {
            name = url.substring(slash + 1);
        }
        
        if (mImageManager.downloadImage(tag, key, name)) {
            UIUtils.displayToast(this, R.string.toast_download_successful);
        } else {
            UIUtils.displayToast(this, R.string.toast_download_failed);
        }
    }
    
    /**
     * Builds a text/plain ACTION_SEND from the share string formatted with the description and
     * share URL, with null values becoming empty, and shows it through a chooser.
     */
    public void handleShare() {
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            return;
        }
        
        Picture pic = mData.get(mIndex);
        
        MobClickCombiner.onEvent(this, "user_action", "system_share");
        
        FunnyGallery.logE("Click", "share");
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);             

        String desc = pic.mDesc;
        if (desc == null) {
            desc = "";
        }
        
        String shareUrl = pic.mShareUrl;
        if (shareUrl == null) {
            shareUrl = "";
        }
        
        String share = String.format(getString(R.string.share), desc, shareUrl);

        it.putExtra(Intent.EXTRA_TEXT, share);
        it.setType("text/plain");
        Intent newIt = Intent.createChooser(it, getResources().getString(R.string.title_share));
        newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIt);
    }
    
    /**
     * Returns the picture's cached default comment if it is non-empty; otherwise it formats one
     * from the description and share URL and stores it on the picture so later calls reuse it. A
     * null picture yields "".
     */
    String getDefaultComment(Picture pic) {
        String defaultMessage = "";
        
        if (pic == null) {
            return defaultMessage;
        }
        
        defaultMessage = pic.mDefaultComment;
        if (defaultMessage == null || defaultMessage.length() == 0) {
            String desc = pic.mDesc;
            if (desc == null) {
                desc = "";
            }
            
            String shareUrl = pic.mShareUrl;
            if (shareUrl == null) {
                shareUrl = "";
            }
            
            defaultMessage = String.format(getString(R.string.default_comment), desc, shareUrl);
            pic.mDefaultComment = defaultMessage;
        }
        
        return defaultMessage;
    }
    
    /**
     * Opens the comment screen for the current picture, passing a CommentParam with its URL's MD5
     * hex and position; the result comes back to onActivityResult under R.id.ss_req_comments.
     */
    public void handleComment() {
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            return;
        }
        
        Picture pic = mData.get(mIndex);
        
        if (pic != null) {
            CommentParam param = new CommentParam();
            param.mKey = DigestUtils.md5Hex(pic.mUrl);
            param.mPos = mIndex;
            SpipeCore.startSpipe(this, pic.mUrl, pic.mDesc,
                    SpipeCore.ItemType.IMAGE, R.id.ss_req_comments,
                    param, null, true, getDefaultComment(pic));
        }
    }
    
    /**
     * Has no bounds check of its own and is called only from play after play's range check.
     */
    void updateFavor() {
        Picture pic = mData.get(mIndex);
        if (pic.mIsFavored == 0) {
            mFavorView.setImageResource(R.drawable.icon_collect);
        } else {
            mFavorView.setImageResource(R.drawable.icon_collect_pressed);
        }
    }
    
    /**
     * Returns silently when the index is out of range, leaving the views as they were.
     */
    void play() {
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            return;
        }
        
        updateFavor();
        Picture info = mData.get(mIndex);
        
        if (StringUtils.isEmpty(info.mDesc)) {
            mDescView.setVisibility(View.GONE);
        } else {
            mDescView.setText(info.mDesc);
            mDescView.setVisibility(View.VISIBLE);
        }
        mUrl = info.mUrl;
        // The MD5 hex of the URL gives a stable file name per URL for loadLocal, DownloadFile and
        // retry.
        mKey = DigestUtils.md5Hex(mUrl);    
       
        Object local = loadLocal(mKey, mUrl, null);
        if (local != null) {
            handleLoaded(local);
        } else {
            // Only the container is shown here; the bar itself appears on the first progress
            // update.
            mProgressLayout.setVisibility(View.VISIBLE);
            downloading = true;
            mProgressBar.setProgress(0);
            if (!mPbInited) {
                Drawable pgDrawable = getResources().getDrawable(R.drawable.bg_loading_in_progress);
                // Gravity.BOTTOM with ClipDrawable.VERTICAL reveals the loading image from the
                // bottom up as progress rises.
                ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
                mProgressBar.setProgressDrawable(progress);
                mProgressBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_loading));
                mPbInited = true;
            }
            // A new task is created on each call, because an AsyncTask instance can be executed
            // only once.
            DownloadFile task = new DownloadFile(); 
            task.execute(mUrl);        
        }           
    }
    
    /**
     * Returns the cached file path as the result when the SD card is available and the file
     * exists, and null otherwise, in which case play downloads the file.
     */
    protected Object loadLocal(String key, String url, Void p) {
        String path = mImageManager.getFilePath(mTag, key);
        
        if (mImageManager.isSdcardAvailable()) {
            File file = new File(path);
            if (file.exists()) {
                return path;
            }
        }
        return null;
    }
    
    /**
     * Acts only on a String path; null and any other type are ignored.
     */
    protected void handleLoaded(Object loaded) {
        if (loaded instanceof String) {
            String path = (String)loaded;
            if (mGifView.getVisibility() != View.VISIBLE) {
                mGifView.setVisibility(View.VISIBLE);
            }
            mGifView.setGifDecoderImage(path);
        }
    }     
    
    /**
     * Refuses while a download runs; otherwise deletes the cached file, hides and stops the GIF
     * view and calls play, which then misses the cache and downloads again.
     */
    protected void retry() {
        if (downloading) {
            UIUtils.displayToast(this, R.string.downloading_in_progress);
        } else {
            try {
                // The 500 ms pause runs on the UI thread before the cached file is removed.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                
            }
            String path = mImageManager.getFilePath(mTag, mKey);
            if (mImageManager.isSdcardAvailable()) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            
            mGifView.setVisibility(View.GONE);
            mGifView.stop();
            play();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the GIF view after the superclass teardown.
        mGifView.destroy();
        mAlive = false;
        mSpipeAdapter.onDestroy();        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes replay the picture, but the first resume after onCreate is skipped because
        // init has already played, and any resume is skipped while a download runs.
        if (!mJustCreated) {
            if (!downloading) {
                play();
            }
        } else {
            mJustCreated = false;
        }
        mSpipeAdapter.onResume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mSpipeAdapter.onStop();
    }
}
