/*
 * Shows a swipeable pager of pictures for one tag, one picture per page, with a toolbar to favor,
 * save, share or comment on the current page. The list comes either from the intent's "data"
 * extra, when "exclusive" is set and no paging happens, or from AppData for the tag; in that case
 * pages further along are fetched by GalleryQueryThread and merged in onDataReceived. Each page's
 * image goes through AsyncLoader1: doInBackground returns a local file path, downloading the file
 * if needed, and onLoaded decodes it and fills every page whose image tag equals the key. Download
 * progress goes from publishProgress through mProgressHandler to ImageAdapter.processProgress.
 * mIndex, mData, mOffset, mHasMore and mIsLoading are shared between the pager, the toolbar
 * actions and the paging logic.
 */
package com.ss.android.gallery.funny.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.load.AsyncLoader1;
import com.ss.android.common.load.AsyncLoader1.LoaderProxy;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.load.LoadingActivity.LifeCycleMoniter;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.CommentParam;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;
import com.ss.android.gallery.funny.thread.GalleryQueryHandler;
import com.ss.android.gallery.funny.thread.GalleryQueryListener;
import com.ss.android.gallery.funny.thread.GalleryQueryThread;
import com.ss.android.sdk.SpipeAdapter;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeCore.ItemType;
import com.ss.android.sdk.SpipeView;
import com.ss.android.sdk.util.LRUWeakCache;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Receives gallery query results through onDataReceived, and is the progress publisher that
 * loadRemote passes to NetworkUtils.downloadFile.
 */
public class ExhibitionActivity2 extends LoadingActivity implements GalleryQueryListener<Void>,
IDownloadPublisher<String> {
	protected static final String TAG = "ExhibitionActivity";

	/**
	 * switchFullScreen multiplies this by 10, so a cached bitmap must be at least 50 pixels wider
	 * than the picture's stated width to be shown full screen instead of decoding the file again.
	 */
	public static final int THRESHOLD_SCALE = 5;
	/**
	 * Bundle keys that publishProgress writes and mProgressHandler reads.
	 */
	public static String BUNDLE_NAME = "name";
	public static String BUNDLE_PROGRESS = "progress";

	private ViewPager mPager;
	private ImageAdapter mImageAdapter;
	/**
	 * Subtracted on both sides of the screen width in getView to get the widest an image may be
	 * drawn.
	 */
	int mImageMargin;
	ImageManager mImageManager;
	View mOutermost;
	ArrayList<Picture> mData;
	SpipeAdapter mSpipeAdapter;
	private ImageView mBackImageView;
	private TextView mTitleView;

	private View mCommentView;
	private View mDownloadView;
	private View mShareView;
	private ImageView mFavorView;
	private View mToolbar;

	private String mTitle;
	private String mTag;
	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * Passed to every GalleryQueryThread and cleared before each new query is started.
	 */
	GalleryQueryHandler<Void> mHandler = new GalleryQueryHandler<Void>(this);
	/**
	 * Position of the next page to request; queryData advances it by QUERY_COUNT and
	 * onDataReceived rolls it back on failure.
	 */
	int mOffset = 0;
	/**
	 * Current page; the pager listener updates it and every toolbar action reads it.
	 */
	int mIndex;
	/**
	 * Together with mIsLoading this gates queryData, so at most one page query runs and none runs
	 * after an empty page.
	 */
	private boolean mHasMore = true;
	private boolean mIsLoading = false;
	/**
	 * When true, the list came with the intent, mHasMore is false and buffer never asks for more.
	 */
	private boolean mExclusive = false;
	private PictureDBManager mDBManager = PictureDBManager.getInstance();
	/**
	 * When false, bindView shows the retry view instead of starting a load.
	 */
	boolean mNetworkUp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exhibition_activity2);
		init();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Forwards the activity's stop, resume and destroy to the SDK adapter bound to each page's
		// SpipeView.
		mSpipeAdapter.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSpipeAdapter.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSpipeAdapter.onDestroy();
	}

	protected void init() {
		// Created first because the lifecycle methods and getView both use it.
		mSpipeAdapter = new SpipeAdapter(this);
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		// The stored height is two thirds of the display, e.g. 1920 becomes 1280.
		mScreenHeight = (mScreenHeight * 2) / 3;
		mOutermost = findViewById(R.id.outermost);
		mImageMargin = getResources().getDimensionPixelOffset(R.dimen.image_margin);
		mImageManager = new ImageManager(this);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Reads title, tag, offset, index and exclusive from the extras; absent int extras read as
		// 0 and an absent boolean as false.
		mTitle = bundle.getString("title");
		mTag = bundle.getString("tag");
		mOffset = bundle.getInt("offset");
		mIndex = bundle.getInt("index");
		mExclusive = bundle.getBoolean("exclusive");
		// An exclusive list is shown as given with paging turned off; otherwise the tag's list and
		// its has-more flag come from AppData.
		if (mExclusive) {
			mData = bundle.getParcelableArrayList("data");
			mHasMore = false;
		}
		else {
			mData = AppData.getData(mTag);
			mHasMore = AppData.hasMoreData(mTag);
		}
		mTitleView = (TextView) this.findViewById(R.id.title);
		mTitleView.setText(mTitle);
		mBackImageView = (ImageView) this.findViewById(R.id.back);
		mBackImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar = findViewById(R.id.tool_bar);
		mCommentView = findViewById(R.id.start_comment);
		mDownloadView = findViewById(R.id.download);
		mFavorView = (ImageView) findViewById(R.id.favor);
		mShareView = findViewById(R.id.share);
		// Returning true consumes every touch that lands on the toolbar's own area.
		mToolbar.setOnTouchListener(mToolbarTouchListener);
		mCommentView.setOnClickListener(mCommentListener);
		mDownloadView.setOnClickListener(mDownloadListener);
		mFavorView.setOnClickListener(mFavorListener);
		mShareView.setOnClickListener(mShareListener);

		mPager = (ViewPager) findViewById(R.id.pager);
		// Keeps mIndex and the favor icon in step with the page the user swipes to.
		mPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mIndex = position;
				setFavorStatus(position);
			}
		});
		// Replaced by an empty list before the index check, which calls size().
		if (mData == null) {
			mData = new ArrayList<Picture>();
		}
		// An index outside the list falls back to the first page, e.g. index 7 with 5 pictures
		// becomes 0.
		if ((mIndex < 0) || (mIndex >= mData.size())) {
			mIndex = 0;
		}

		mImageAdapter = new ImageAdapter(this);
		// Registers the adapter so its onStop, onResume and onDestroy pause, resume and stop the
		// image loader together with the activity.
		this.addLifeCycleMonitor(mImageAdapter);
		mPager.setAdapter(mImageAdapter);
		// An empty list starts the first page query; refresh runs later when onDataReceived adds
		// pictures.
		if (mData == null || mData.size() == 0) {
			queryData();
		}
		else {
			refresh();
		}
	}

	/**
	 * Shows the outline icon when the picture's mIsFavored is 0 and the filled icon otherwise;
	 * with no valid current item it shows the filled icon.
	 */
	protected void setFavorStatus(int position) {
		if ((mData == null) || (mIndex < 0) || (mIndex >= mData.size())) {
			mFavorView.setImageResource(R.drawable.icon_collect_pressed);
			return;
		}
		Picture p = mData.get(position);
		if (p.mIsFavored == 0) {
			mFavorView.setImageResource(R.drawable.icon_collect);
		}
		else {
			mFavorView.setImageResource(R.drawable.icon_collect_pressed);
		}
	}

	/**
	 * Handles the result of the comment screen that handleComment starts with request code
	 * ss_req_comments, logging one analytics event chosen by the returned user label; a missing
	 * label is treated as empty and logged as write_comment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.id.ss_req_comments) {
			if (resultCode == RESULT_OK && null != data) {
				Bundle bundle = data.getExtras();
				if (null != bundle) {
					String user_label = null;
					if (bundle.containsKey(SpipeCore.KEY_USER_LABEL))
						user_label = bundle.getString(SpipeCore.KEY_USER_LABEL);
					if (user_label == null)
						user_label = "";
					if (user_label.equals(SpipeCore.LABEL_BUTTON)) {
						MobClickCombiner.onEvent(this, "xiangping", "xiangping_button");
					}
					else if (user_label.equals(SpipeCore.LABEL_MORE)) {
						MobClickCombiner.onEvent(this, "xiangping", "more_comment");
					}
					else {
						MobClickCombiner.onEvent(this, "xiangping", "write_comment");
					}

					int post_count = bundle.getInt(SpipeCore.KEY_POST_COUNT, 0);
					if (post_count > 0) {
						CommentParam param = bundle.getParcelable(SpipeCore.KEY_USER_DATA);
						if (null != param) {
							int pos = param.mPos;
							if (pos >= 0 && mData != null && pos < mData.size()) {
								String key = param.mKey;
								if (key != null && key.length() != 0 && mData != null && mIndex >= 0
										&& mIndex < mData.size()) {
									Picture p = mData.get(pos);
									if (!key.equals(DigestUtils.md5Hex(p.mUrl))) {
									}
								}
							}
						}
					}
				}
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Does nothing when no more data is expected or a query is running. Example with QUERY_COUNT
	 * 20: at offset 40 the thread asks for items from 40 and mOffset becomes 60; a failed result
	 * sets it back to 40.
	 */
	protected void queryData() {
		if (!mHasMore || mIsLoading) {
			return;
		}
		mIsLoading = true;
		mHandler.clear();
		Thread thread = new GalleryQueryThread(mHandler, "funny", mTag, mOffset, AppData.QUERY_COUNT);
		thread.start();
		// The offset moves by the page size as soon as the query starts, and back if it fails.
		mOffset += AppData.QUERY_COUNT;
	}

	public OnClickListener mFavorListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			handleFavor(v);
		}
	};

	public OnClickListener mDownloadListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			handleDownload();
		}
	};

	public OnClickListener mShareListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			handleShare();
		}
	};

	public OnClickListener mCommentListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			handleComment();
		}
	};

	public OnTouchListener mToolbarTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Flips mIsFavored between 0 and 1, stores the picture through addFavored in either state, and
	 * updates the icon and toast to match.
	 */
	void handleFavor(View view) {
		if ((mData == null) || (mIndex < 0) || (mIndex >= mData.size())) {
			return;
		}
		MobClickCombiner.onEvent(this, "user_action", "favorite");
		Picture p = mData.get(mIndex);
		p.mIsFavored = 1 - p.mIsFavored;
		mDBManager.addFavored(p);
		ImageView image = (ImageView) view;
		if (p.mIsFavored == 0) {
			image.setImageResource(R.drawable.icon_collect);
			UIUtils.displayToast(this, R.string.toast_unfavored);
		}
		else {
			image.setImageResource(R.drawable.icon_collect_pressed);
			UIUtils.displayToast(this, R.string.toast_favored);
		}
		image.setBackgroundDrawable(null);
	}

	/**
	 * Saves the current picture under the MD5 hex of its URL, with the URL's last path segment as
	 * the second name, e.g. ".../img/cat.jpg" gives "cat.jpg"; a URL with no slash past position 0
	 * is used whole.
	 */
	void handleDownload() {
		if ((mData == null) || (mIndex < 0) || (mIndex >= mData.size())) {
			return;
		}
		MobClickCombiner.onEvent(this, "user_action", "save");
		Picture p = mData.get(mIndex);
		String key = p.mUrl;
		String fileName = DigestUtils.md5Hex(key);
		String filePath = key;
		int index = filePath.lastIndexOf("/");
		if (index > 0) {
			filePath = filePath.substring(index + 1);
		}
		if (mImageManager.downloadImage(mTag, fileName, filePath)) {
			UIUtils.displayToast(this, R.string.toast_download_successful);
		}
		else {
			UIUtils.displayToast(this, R.string.toast_download_failed);
		}
	}

	/**
	 * Sends the description and share URL as plain text through the system chooser; a null field
	 * becomes an empty string in the formatted text.
	 */
	void handleShare() {
		if ((mData == null) || (mIndex < 0) || (mIndex >= mData.size())) {
			return;
		}
		Picture p = mData.get(mIndex);
		MobClickCombiner.onEvent(this, "user_action", "system_share");
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String quote = p.mDesc;
		if (quote == null) {
			quote = "";
		}
		String url = p.mShareUrl;
		if (url == null) {
			url = "";
		}
		String content = String.format(getString(R.string.share), quote, url);
		it.putExtra(Intent.EXTRA_TEXT, content);
		it.setType("text/plain");
		Intent newIntent = Intent.createChooser(it, this.getResources().getString(R.string.title_share));
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
	}

	/**
	 * Builds the default comment from the description and share URL the first time and stores it
	 * on the picture, so later calls return the stored text.
	 */
	String getDefaultComment(Picture p) {
		if (p == null) {
			return "";
		}
		String defaultComment = p.mDefaultComment;
		if (defaultComment == null || defaultComment.length() == 0) {
			String quote = p.mDesc;
			if (quote == null) {
				quote = "";
			}
			String url = p.mShareUrl;
			if (url == null) {
				url = "";
			}
			defaultComment = String.format(getString(R.string.default_comment), quote, url);
			p.mDefaultComment = defaultComment;
		}
		return defaultComment;
	}

	/**
	 * The CommentParam carries the picture's URL hash and position so onActivityResult can find
	 * the picture again.
	 */
	void handleComment() {
		if ((mData == null) || (mIndex < 0) || (mIndex >= mData.size())) {
			return;
		}
		Picture p = mData.get(mIndex);
		if (p == null) {
			return;
		}
		CommentParam param = new CommentParam();
		param.mKey = DigestUtils.md5Hex(p.mUrl);
		param.mPos = mIndex;
		SpipeCore.startSpipe(this, p.mUrl, p.mDesc, ItemType.IMAGE, R.id.ss_req_comments, param, null, true,
				getDefaultComment(p));
	}

	/**
	 * Called during downloads in loadRemote, off the main thread; the values travel in a message
	 * so the progress bars are updated by mProgressHandler on the thread that created it.
	 */
	@Override
	public void publishProgress(int progress, String extra) {
		Message message = mProgressHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_NAME, extra);
		bundle.putInt(BUNDLE_PROGRESS, progress);
		message.setData(bundle);
		mProgressHandler.sendMessage(message);
	}

	/**
	 * Created with the activity, so it handles messages on the main thread's looper.
	 */
	private Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String name = bundle.getString(BUNDLE_NAME);
			int progress = bundle.getInt(BUNDLE_PROGRESS);
			mImageAdapter.processProgress(progress, name);
		}
	};

	/**
	 * Clears the loading flag first so the next buffer call may query again. An empty result ends
	 * paging for the tag. Otherwise pictures whose mId is already in the list are dropped, e.g.
	 * existing ids 1, 2, 3 and received 3, 4 add only 4; if nothing new is left, refresh is
	 * skipped.
	 */
	@Override
	public void onDataReceived(boolean successful, ArrayList<Picture> data, Void extra) {
		mIsLoading = false;
		if (!successful) {
			mOffset -= AppData.QUERY_COUNT;
			return;
		}
		mHasMore = true;
		AppData.setHasMoreData(mTag, mHasMore);
		if (data.size() == 0) {
			mHasMore = false;
			AppData.setHasMoreData(mTag, mHasMore);
			return;
		}
		ArrayList<Picture> cleanData = null;
		if (mData.size() > 0) {
			cleanData = new ArrayList<Picture>();
			for (Picture p : data) {
				boolean same = false;
				for (Picture oldp : mData) {
					if (oldp.mId == p.mId) {
						same = true;
						break;
					}
				}
				if (!same) {
					cleanData.add(p);
				}
			}
		}
		else {
			cleanData = data;
		}
		if (cleanData != null && cleanData.size() > 0) {
			mData.addAll(cleanData);
			AppData.pickCover(mTag);
			refresh();
		}
	}

	/**
	 * Cached views of one page, plus the URL hash (key), the file name that progress updates are
	 * matched against, and the position the view was last bound to.
	 */
	static class ViewHolder {
		public ImageView image;
		public TextView mDescView;
		View imageContainer;
		View retryContainer;
		String key;
		ProgressBar mProgressBar;
		String fileName;
		int pos;
		View mProgressLayout;
		public SpipeView mSpipeView;
	}

	/**
	 * Notifies the adapter before moving the pager, then clamps mIndex in case the list changed,
	 * and resyncs the favor icon.
	 */
	void refresh() {
		mImageAdapter.notifyDataSetChanged();
		if ((mIndex < 0) || (mIndex >= mData.size())) {
			mIndex = 0;
		}
		mPager.setCurrentItem(mIndex);
		setFavorStatus(mIndex);
	}

	/**
	 * Pager adapter that recycles page views and also serves as the loader proxy: it fetches image
	 * files in the background and binds the decoded bitmaps to pages.
	 */
	class ImageAdapter extends PagerAdapter implements LoaderProxy<String, String, Void, View, Object>,
	LifeCycleMoniter {
		/**
		 * Decoded bitmaps keyed by URL hash, constructed with 3; onLoaded fills it and onStop and
		 * onDestroy clear it.
		 */
		LRUWeakCache<String, Bitmap> mCache;
		boolean mActive = true;
		AsyncLoader1<String, String, Void, View, Object> mLoader;
		public OnClickListener mRetryListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleRetry();
			}
		};
		public OnClickListener mFullScreenListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFullScreen();
			}
		};
		private final Context mContext;
		/**
		 * Views removed by destroyItem wait here for reuse; mAllViews keeps every view ever
		 * created, including scrapped ones, and is what onLoaded, processProgress and handleRetry
		 * scan.
		 */
		private LinkedList<View> mScrapViews;
		private HashSet<View> mAllViews;

		public ImageAdapter(Context context) {
			mContext = context;
			mScrapViews = new LinkedList<View>();
			mAllViews = new HashSet<View>();
			mCache = new LRUWeakCache<String, Bitmap>(3);
			mLoader = new AsyncLoader1<String, String, Void, View, Object>(4 * 4, 3, this);
		}
		
		/**
		 * Runs in the loader's background work: uses the downloaded file if present, else
		 * downloads it; null means both failed. The path reaches onLoaded as data.
		 */
		@Override
		public Object doInBackground(String key, String url, Void extra) {
			String filePath = loadLocal(key, url);
			if (filePath == null)
				filePath = loadRemote(key, url);
			return filePath;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Reuses the most recently scrapped view when one exists; the view itself is the key
		 * object, matching the identity test in isViewFromObject.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View convertView = null;
			if (mScrapViews.size() > 0)
				convertView = mScrapViews.removeFirst();
			View view = getView(position, convertView, container);
			container.addView(view);
			mAllViews.add(view);
			return view;
		}

		/**
		 * Scrapped views go to the front, so instantiateItem reuses the most recently removed one
		 * first.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object != null) {
				View view = (View) object;
				container.removeView(view);
				mScrapViews.addFirst(view);
			}
		}

		protected View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new view gets a holder and listeners once; recycled views keep theirs and are
				// only rebound below.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_exhibition_gallery2, null);
				ViewHolder holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.imageview);
				holder.mDescView = (TextView) convertView.findViewById(R.id.desc);
				holder.retryContainer = convertView.findViewById(R.id.retry_container);
				holder.imageContainer = convertView.findViewById(R.id.imageview_container);

				holder.image.setOnClickListener(mFullScreenListener);
				holder.retryContainer.setOnClickListener(mRetryListener);

				holder.mProgressLayout = convertView.findViewById(R.id.progress_bar_container);
				holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				Drawable pgDrawable = ExhibitionActivity2.this.getResources().getDrawable(
						R.drawable.bg_loading_in_progress);
				// Clipping vertically from the bottom makes the loading drawable fill upward as
				// progress rises.
				ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
				holder.mProgressBar.setProgressDrawable(progress);
				holder.mProgressBar.setBackgroundDrawable(ExhibitionActivity2.this.getResources().getDrawable(
						R.drawable.bg_loading));

				holder.mSpipeView = (SpipeView) convertView.findViewById(R.id.sdk_view);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			Picture p = mData.get(position);
			String url = p.mUrl;
			String key = DigestUtils.md5Hex(url);

			if (!StringUtils.isEmpty(p.mDesc)) {
				holder.mDescView.setVisibility(View.VISIBLE);
				holder.mDescView.setText(p.mDesc);
			}
			else {
				holder.mDescView.setVisibility(View.GONE);
			}

			// fit the image into the screen width, keeping its aspect ratio
			int w = p.mWidth;
			// Example with a screen 1080 wide and margin 20, so at most 1040: a 800x600 picture
			// keeps 800x600 (scale 1.0); a 2080x1000 picture gets scale 2.0 and is drawn 1040x500.
			int h = p.mHeight;
			int width = mScreenWidth - mImageMargin * 2;
			if (width > w)
				width = w;
			double scale = w * 1.0 / width;
			int height = (int) (h / scale);

			holder.image.setMaxWidth(width);
			holder.image.setMaxHeight(height);
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			if (params != null) {
				params.width = width;
				params.height = height;
			}
			else {
				params = new ViewGroup.LayoutParams(width, height);
			}
			holder.image.setLayoutParams(params);

			// Resets a possibly recycled view to the loading state; bindView or onLoaded then
			// shows the image or the retry view.
			holder.imageContainer.setVisibility(View.GONE);
			holder.retryContainer.setVisibility(View.GONE);
			holder.mProgressLayout.setVisibility(View.VISIBLE);
			holder.mProgressBar.setProgress(0);
			holder.key = key;
			// Matches the name loadRemote downloads under, so progress updates reach this page's
			// bar.
			holder.fileName = mImageManager.getImageName(key);
			holder.pos = position;

			// Starts the next page query and prefetches neighbouring pictures before this page's
			// own load is queued.
			buffer(position);

			mSpipeAdapter.bindView(holder.mSpipeView, p.mUrl, p.mDesc, ItemType.IMAGE, getDefaultComment(p));
			bindView(key, url, convertView);
			return convertView;
		}

		/**
		 * Tags the image with the key so onLoaded only fills views still showing that picture. A
		 * cache hit is shown at once; with no network or no URL the retry view appears; otherwise
		 * the loader is asked for the file.
		 */
		void bindView(String key, String url, View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.image.setTag(key);
			if (key == null) {
				holder.mProgressLayout.setVisibility(View.GONE);
				holder.retryContainer.setVisibility(View.VISIBLE);
				return;
			}
			Bitmap bm = mCache.get(key);
			if (bm != null) {
				holder.mProgressLayout.setVisibility(View.GONE);
				holder.imageContainer.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(bm);
			}
			else {
				holder.mProgressBar.setProgress(0);
				if (!mNetworkUp || url == null || url.length() <= 0) {
					holder.mProgressLayout.setVisibility(View.GONE);
					holder.retryContainer.setVisibility(View.VISIBLE);
					return;
				}
				mLoader.loadData(key, url, null, view);
			}
		}

		/**
		 * Drops the key tag so a later onLoaded for that key no longer matches this view, and
		 * clears the image.
		 */
		void unbindView(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.image.setTag(null);
			holder.image.setImageDrawable(null);
		}

		/**
		 * Rebinds every known page view whose key equals the current picture's, which restarts its
		 * load or shows a cached bitmap.
		 */
		void handleRetry() {
			int index = mPager.getCurrentItem();
			if ((mData == null) || (index < 0) || (index >= mData.size())) {
				return;
			}
			Picture p = mData.get(index);
			String key = DigestUtils.md5Hex(p.mUrl);
			if (key == null) {
				return;
			}
			for (View view : mAllViews) {
				if (view == null)
					continue;
				Object tag = view.getTag();
				if (tag == null || !(tag instanceof ViewHolder))
					continue;
				ViewHolder holder = (ViewHolder) tag;
				String k = holder.key;
				if (key.equals(k)) {
					bindView(key, p.mUrl, view);
				}
			}
		}

		/**
		 * Uses the cached bitmap only if it is wide enough, e.g. stated width 800 rejects a cached
		 * 840 and accepts 850; otherwise decodes the downloaded file. With neither, a toast
		 * reports failure; otherwise a cancelable zoomable dialog opens and closes on tap.
		 */
		void switchFullScreen() {
			int index = mPager.getCurrentItem();
			if ((mData == null) || (index < 0) || (index >= mData.size())) {
				return;
			}
			Picture p = mData.get(index);
			String key = DigestUtils.md5Hex(p.mUrl);
			if (key == null) {
				return;
			}

			Bitmap bitmap = mCache.get(key);
			if (bitmap != null) {
				int w = bitmap.getWidth();
				if (w < p.mWidth + THRESHOLD_SCALE * 10) {
					bitmap = null;
				}
			}
			if (bitmap == null) {
				if (mImageManager.isImageDownloaded(mTag, key)) {
					String filePath = mImageManager.getFilePath(mTag, key);
					bitmap = loadFullImage(filePath, key, p.mUrl);
				}
			}
			if (bitmap == null) {
				UIUtils.displayToast(ExhibitionActivity2.this, R.string.failed_to_show_full_image);
			}
			else {
				final Dialog d = new Dialog(ExhibitionActivity2.this, android.R.style.Theme_NoTitleBar);
				d.setCancelable(true);
				d.setCanceledOnTouchOutside(true);
				d.setContentView(R.layout.full_image);
				ImageViewTouch image = (ImageViewTouch) d.findViewById(R.id.full_image);
				image.setImageBitmapReset(bitmap, 0, true);
				image.setMyOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();
			}
		}

		/**
		 * Decodes as RGB_565, re-encodes as JPEG quality 80 and decodes those bytes as purgeable;
		 * any Throwable, including running out of memory, returns null.
		 */
		Bitmap loadFullImage(String path, String key, String url) {
			Logger.v("ExhibitionActivity", "try to load full bitmap " + key + " " + url);
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeFile(path, o);
				if (bitmap == null)
					return null;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bitmap.compress(CompressFormat.JPEG, 80, os);
				bitmap.recycle();
				byte[] data = os.toByteArray();
				os.close();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch (Throwable e) {
				Logger.w("ExhibitionActivity", "failed to load full bitmap " + key + " " + url);
				return null;
			}
			return bitmap;
		}

		/**
		 * Values above 100 are clamped to 100 before being applied to each view whose file name
		 * matches.
		 */
		public void processProgress(int progress, String name) {
			if (progress > 100)
				progress = 100;
			for (View view : mAllViews) {
				if (view == null)
					continue;
				Object tag = view.getTag();
				if (tag == null || !(tag instanceof ViewHolder))
					continue;
				ViewHolder holder = (ViewHolder) tag;
				if (name.equals(holder.fileName)) {
					holder.mProgressBar.setProgress(progress);
				}
			}
		}

		/**
		 * Queries the next page once the position is within the last five pictures, e.g. with 30
		 * pictures at positions 25 to 29. Then prefetches the pictures two and one ahead when
		 * their files are not yet downloaded.
		 */
		protected void buffer(int position) {
			if (!mExclusive && position > mData.size() - 6 && !mIsLoading) {
				queryData();
			}
			if (mData.size() > position + 2) {
				Picture p = mData.get(position + 2);
				String url = p.mUrl;
				String key = DigestUtils.md5Hex(url);
				if (!mImageManager.isImageDownloaded(mTag, key)) {
					startBuffering(key, url);
				}
			}
			if (mData.size() > position + 1) {
				Picture p = mData.get(position + 1);
				String url = p.mUrl;
				String key = DigestUtils.md5Hex(url);
				if (!mImageManager.isImageDownloaded(mTag, key)) {
					startBuffering(key, url);
				}
			}
		}

		/**
		 * Loads with no view, so the file is fetched and onLoaded only fills pages whose image tag
		 * already holds this key.
		 */
		protected void startBuffering(String key, String url) {
			if (key != null) {
				mLoader.loadData(key, url, null, null);
			}
		}

		protected String loadLocal(String key, String url) {
			if (mImageManager.isImageDownloaded(mTag, key)) {
				return mImageManager.getFilePath(mTag, key);
			}
			else {
				return null;
			}
		}

		/**
		 * Downloads into the tag's image folder under getImageName(key), capped at MAX_IMAGE_SIZE
		 * and reporting progress to the activity; a false result or an exception returns null.
		 */
		protected String loadRemote(String key, String url) {
			String filePath = null;
			try {
				String dirPath = mImageManager.getImageTagDir(mTag);
				String fileName = mImageManager.getImageName(key);
				boolean succ = NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, url, dirPath, fileName,
						ExhibitionActivity2.this);
				if (!succ)
					return filePath;
			} catch (Exception e) {
				return filePath;
			}
			filePath = mImageManager.getFilePath(mTag, key);
			return filePath;
		}

		/**
		 * Decodes using the screen width as a hint, then shrinks to screen width when the bitmap
		 * is over 150 pixels wider, or wider and over 4000 tall. With a 1080 screen: 1300x900
		 * becomes 1080x747, and 1100x5000 becomes 1080x4909. The result is re-encoded as JPEG 80
		 * and decoded purgeable in RGB_565; any Throwable gives null.
		 */
		Bitmap loadBitmap(String filePath) {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapUtils.getBitmapFromSD(filePath, mScreenWidth);
				if (bitmap == null) {
					return null;
				}
				int nscreen = mScreenWidth;
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// scale down images that are much wider than the screen, or wider and very tall
				if (w > (nscreen + 150)
						|| (w > nscreen && (h > 4000))) {
					int nheight = (int) (nscreen * 1.0f * h / w);
					Bitmap nbitmap = Bitmap.createScaledBitmap(bitmap, nscreen, nheight, true);
					bitmap.recycle();
					bitmap = nbitmap;
					if (bitmap == null) {
						return null;
					}
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bitmap.compress(CompressFormat.JPEG, 80, os);
				bitmap.recycle();
				byte[] data = os.toByteArray();
				os.close();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch (Throwable e) {
				Logger.w("ExhibitionActivity", "failed to load bitmap " + filePath);
				return null;
			}
			return bitmap;
		}

		/**
		 * Decodes once, then updates every page whose image tag is this key, showing the bitmap or
		 * the retry view. The bitmap is cached only when some page showed it, so a prefetch with
		 * no matching page caches nothing.
		 */
		@Override
		public void onLoaded(String key, String url, Void extra, View v, Object data) {
			String filePath = null;
			if (data != null) {
				filePath = (String) data;
			}
			Bitmap bitmap = null;
			if (filePath != null) {
				bitmap = loadBitmap(filePath);
			}
			boolean found = false;
			for (View view : mAllViews) {
				ViewHolder holder = (ViewHolder) view.getTag();
				Object tag = holder.image.getTag();
				boolean same = (tag != null && key.equals(tag));
				if (same) {
					found = true;
					holder.mProgressLayout.setVisibility(View.GONE);
					if (bitmap == null) {
						holder.retryContainer.setVisibility(View.VISIBLE);
						holder.imageContainer.setVisibility(View.GONE);
					}
					else {
						holder.retryContainer.setVisibility(View.GONE);
						holder.imageContainer.setVisibility(View.VISIBLE);
						holder.image.setImageBitmap(bitmap);
					}
				}
			}
			if (bitmap != null && found) {
				mCache.put(key, bitmap);
			}
		}

		@Override
		public void onDestroy() {
			mCache.clear();
			mLoader.stop();
		}

		@Override
		public void onStop() {
			mActive = false;
			mCache.clear();
			mLoader.pause();
		}

		@Override
		public void onResume() {
			mActive = true;
			mLoader.resume();
		}

		@Override
		public void notifyDataSetChanged() {
			mLoader.invalidate();
			super.notifyDataSetChanged();
		}

		@Override
		public void onPause() {
		}
	}
}
