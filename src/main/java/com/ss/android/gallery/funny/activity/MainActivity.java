/*
 * Home screen of a picture gallery: four category tiles (heavy, comic, meng, gif) each show a
 * cover thumbnail and open a list screen, and further buttons open favorites or a popup menu. At
 * start, init paints covers saved from an earlier run, then starts a number query and four gallery
 * queries, one per tag. Their replies come back through onNumberObtained and onDataReceived. A
 * reply with no extra picks a tile by tag, stores the cover key and loads the thumbnail from local
 * storage or through the async loader, which can fall back to a download. Replies carrying an
 * extra instead feed the background-download list built by handleDownload, through the shared
 * counters and mDIBList.
 */
package com.ss.android.gallery.funny.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.funny.AppData;
import com.ss.android.gallery.funny.DownloadService;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.feedback.FeedbackActivity;
import com.ss.android.gallery.funny.thread.GalleryQueryHandler;
import com.ss.android.gallery.funny.thread.GalleryQueryListener;
import com.ss.android.gallery.funny.thread.GalleryQueryThread;
import com.ss.android.gallery.funny.thread.NumberQueryHandler;
import com.ss.android.gallery.funny.thread.NumberQueryListener;
import com.ss.android.gallery.funny.thread.NumberQueryThread;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends LoadingActivity implements
		GalleryQueryListener<String>, FeedbackActivity.FeedbackListener, NumberQueryListener {

	/**
	 * One handler per home-screen tag, indexed in the order heavy, comic, meng, gif, matching the
	 * threads started in fetchImages.
	 */
	GalleryQueryHandler<String>[] mHandlers;
	NumberQueryHandler mNumberQueryHandler;

	ImageManager mImageManager;
	AsyncLoader<String, String, View, String> mLoader;
	AsyncLoader.LoaderProxy<String, String, View, String> mProxy;
	/**
	 * When false, onDataReceived reads a cached thumbnail synchronously on the calling thread and
	 * the loader only downloads. When true, the local read moves into the loader's background
	 * task.
	 */
	boolean mLocalAsync = false;

	ImageView mImageView0;
	ImageView mImageView1;
	ImageView mImageView2;
	ImageView mImageView3;

	TextView mUpdateTextView;
	View mUpdateContainer;

	/**
	 * Records tags whose tile load has already begun, so later replies for the same tag do not
	 * load that tile again.
	 */
	HashMap<String, String> mLoadingMap = new HashMap<>();

	/**
	 * Counts the background-download queries started by the latest handleDownload call;
	 * mDownloadInBackGroundThreadFinished counts those that have replied.
	 */
	int mDownloadInBackGroundThreadNumber = 0;
	int mDownloadInBackGroundThreadFinished = 0;
	/**
	 * Collects pictures from every background-download reply of the current run; it is cleared at
	 * the start of each handleDownload.
	 */
	ArrayList<Picture> mDIBList = new ArrayList<Picture>();

	/**
	 * Bounds passed to every getImage and decodeBitmap call in this class, so tile bitmaps are
	 * scaled to at most this width and height.
	 */
	int mMaxWidth = 160;
	int mMaxHeight = 200;

	PopupWindow mPopup;
	LayoutInflater mLayoutInflater;

	NotificationManager mNm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base LoadingActivity sees the setting during its own
		// creation.
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);

		init();
	}

	/**
	 * Returns the cached bitmap stored under tag extra and file key, or null, scaled to the tile
	 * bounds.
	 */
	protected Object loadLocal(String key, String url, String extra) {
		return mImageManager.getImage(extra, key, mMaxWidth, mMaxHeight);
	}

	/**
	 * Downloads the bytes, then tries to save them under the tag and key. If saving fails, the
	 * bitmap is decoded straight from memory; otherwise it is read back from storage so later
	 * loadLocal calls hit the same file.
	 */
	protected Object loadRemote(String key, String url, String extra) {
		Bitmap bm = null;
		try {
			byte[] bitmapArray = NetworkUtils.downLoadImage(url);
			boolean saved = mImageManager.saveImage(bitmapArray, extra, key);
			if (!saved) {
				bm = BitmapUtils.decodeBitmap(bitmapArray, mMaxWidth, mMaxHeight);
			} else {
				bm = mImageManager.getImage(extra, key, mMaxWidth, mMaxHeight);
			}
		} catch (Exception e) {
			bm = null;
		}
		return bm;
	}

	protected void handleLoaded(String key, String url, View view, String extra,
			Object object) {
		// The loader is only ever given the tile ImageViews from getImageView, so the casts hold
		// for calls made in this class.
		ImageView image = (ImageView) view;
		Bitmap bm = (Bitmap) object;
		image.setImageBitmap(bm);
	}

	/**
	 * Matches ignoring case, e.g. "Comic" gives mImageView1. Any other tag returns null, and
	 * onDataReceived skips that picture.
	 */
	ImageView getImageView(String tag) {
		return tag.equalsIgnoreCase("heavy") ? mImageView0
				: tag.equalsIgnoreCase("comic") ? mImageView1
						: (tag.equalsIgnoreCase("meng") ? mImageView2 : (tag
								.equalsIgnoreCase("gif") ? mImageView3 : null));
	}

	@Override
	public void onNumberObtained(boolean successful, int hours, int number) {
		// A count of zero or less leaves the update banner unchanged. For example, number 5
		// formats tip_update with 5 and shows the container.
		if (number > 0) {
			String update = String.format(
					getString(R.string.tip_update), number);
			mUpdateTextView.setText(update);
			mUpdateContainer.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDataReceived(boolean successful, ArrayList<Picture> data,
			String extra) {
		// A failed, null or empty reply returns here before any counter changes, so it never
		// counts as a finished background query.
		if (!successful || data == null || data.size() == 0)
			return;

		// Only background-download handlers have an extra set, so a non-null extra marks a reply
		// to a handleDownload query.
		if (extra != null) {
			// download in background

			mDIBList.addAll(data);

			// For example, with three enabled categories the number is 3. After the second reply,
			// finished is 2 and mDIBList holds both replies' pictures.
			mDownloadInBackGroundThreadFinished++;
			if (mDownloadInBackGroundThreadFinished == mDownloadInBackGroundThreadNumber) {
				Log.e("DIB", "" + mDIBList.size());

			}

			// Runs on every background reply, not only the last, so the service receives the
			// growing list each time.
			DownloadService.notifyDownloadList(mDIBList);
			return;
		}
		for (Picture picture : data) {
			String t = mLoadingMap.get(picture.mTag);
			if (t != null)
				continue;

			ImageView imageView = getImageView(picture.mTag);
			if (imageView == null)
				continue;

			// Marked before loading starts, so a second picture with the same tag in this reply or
			// a later one is skipped.
			mLoadingMap.put(picture.mTag, "1");

			String url = picture.getThumbnail();
			// The MD5 hex of the thumbnail URL is the file key both here and in the cover stored
			// for the next start, which init reads back.
			String key = DigestUtils.md5Hex(url);

			AppData.setCover(picture.mTag, key);

			Object bm = null;
			if (!mLocalAsync) {
				bm = loadLocal(key, url, picture.mTag);
			}

			// When the local read found the image, the tile is set at once; otherwise the loader
			// fetches it and calls onLoaded.
			if (bm != null) {
				handleLoaded(key, url, imageView, null, bm);
			} else {
				mLoader.loadData(key, url, imageView, picture.mTag);
			}
		}
	}

	protected void fetchImages() {

		// mImageManager and mLoader are created before any query thread starts, because replies
		// use both.
		mImageManager = new ImageManager(this);

		// The loader runs doInBackground off the UI thread and passes its result to onLoaded,
		// which this activity forwards to handleLoaded.
		mProxy = new AsyncLoader.LoaderProxy<String, String, View, String>() {

			@Override
			public Object doInBackground(String key, String url, String extra) {

				Object o = null;
				if (mLocalAsync) {
					o = loadLocal(key, url, extra);
				}

				// A local hit skips the network. With mLocalAsync false, o stays null, so this
				// always downloads.
				return o != null ? o : loadRemote(key, url, extra);
			}

			@Override
			public void onLoaded(String key, String url, View view,
					String extra, Object object) {
				handleLoaded(key, url, view, extra, object);
			}

		};

		mLoader = new AsyncLoader<String, String, View, String>(20,
				1, mProxy);

		// One handler per tag, in the order the four threads below use them.
		mHandlers = new GalleryQueryHandler[4];
		for (int i = 0; i < mHandlers.length; i++) {
			mHandlers[i] = new GalleryQueryHandler<>(this);
		}

		Thread thread = new GalleryQueryThread(mHandlers[0], "funny", "heavy",
				0, 1);
		thread.start();
		thread = new GalleryQueryThread(mHandlers[1], "funny", "comic", 0, 1);
		thread.start();

		thread = new GalleryQueryThread(mHandlers[2], "funny", "meng", 0, 1);
		thread.start();

		thread = new GalleryQueryThread(mHandlers[3], "funny", "gif", 0, 1);
		thread.start();
	}

	protected void init() {
		mUpdateContainer = findViewById(R.id.update_container);
		mUpdateTextView = (TextView) findViewById(R.id.update);

		// The four tile views in the order heavy, comic, meng, gif, as getImageView maps them.
		mImageView0 = (ImageView) findViewById(R.id.image0);
		mImageView1 = (ImageView) findViewById(R.id.image1);
		mImageView2 = (ImageView) findViewById(R.id.image2);
		mImageView3 = (ImageView) findViewById(R.id.image3);

		// A separate manager reads the saved covers right away, since mImageManager is only
		// created later in fetchImages.
		ImageManager imageManager = new ImageManager(this);
		String path;
		Bitmap bitmap;

		// The stored cover is the file key saved by onDataReceived. An empty value means no cover
		// yet, and the tile keeps its layout image.
		path = AppData.getCover("heavy");
		if (!StringUtils.isEmpty(path)) {
			bitmap = imageManager.getImage("heavy", path, mMaxWidth,
					mMaxHeight);
			if (bitmap != null) {
				mImageView0.setImageBitmap(bitmap);
			}
		}
		path = AppData.getCover("comic");
		if (!StringUtils.isEmpty(path)) {
			bitmap = imageManager
					.getImage("comic", path, mMaxWidth, mMaxHeight);
			if (bitmap != null) {
				mImageView1.setImageBitmap(bitmap);
			}
		}
		path = AppData.getCover("meng");
		if (!StringUtils.isEmpty(path)) {
			bitmap = imageManager.getImage("meng", path, mMaxWidth, mMaxHeight);
			if (bitmap != null) {
				mImageView2.setImageBitmap(bitmap);
			}
		}
		path = AppData.getCover("gif");
		if (!StringUtils.isEmpty(path)) {
			bitmap = imageManager.getImage("gif", path, mMaxWidth, mMaxHeight);
			if (bitmap != null) {
				mImageView3.setImageBitmap(bitmap);
			}
		}

		mImageView0.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MainActivity.this, "view_category",
						"heavy");
				// The list screen receives the category tag and a display title in the bundle.
				Intent intent = new Intent(MainActivity.this,
						FlowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("tag", "heavy");
				bundle.putString("title", getString(R.string.title_comic));
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		mImageView1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MainActivity.this, "view_category",
						"comic");
				Intent intent = new Intent(MainActivity.this,
						FlowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("tag", "comic");
				bundle.putString("title", getString(R.string.title_jiong));
				intent.putExtras(bundle);

				startActivity(intent);
			}

		});
		mImageView2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MainActivity.this, "view_category",
						"meng");
				Intent intent = new Intent(MainActivity.this,
						FlowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("tag", "meng");
				bundle.putString("title", getString(R.string.title_meng));
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
		mImageView3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MainActivity.this, "view_category",
						"gif");
				// The gif tile opens a separate list screen with no extras.
				Intent intent = new Intent(MainActivity.this,
						GifListActivity.class);
				startActivity(intent);
			}

		});

		View favoriteButton = findViewById(R.id.favorite);
		favoriteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MainActivity.this, "more", "fav");
				Intent intent = new Intent(MainActivity.this,
						FavoriteActivity.class);
				startActivity(intent);
			}

		});

		mLayoutInflater = LayoutInflater.from(this);
		View moreButton = findViewById(R.id.more);
		moreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMenu();
			}

		});

		// The update-count query runs on its own thread; its result comes back through
		// onNumberObtained.
		mNumberQueryHandler = new NumberQueryHandler(this);
		Thread thread = new NumberQueryThread(mNumberQueryHandler);
		thread.start();

		// Starts the per-tag cover queries only after all the views above are bound, since replies
		// write into them.
		fetchImages();

		mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any update-count and download notifications left showing from before.
		mNm.cancel(R.id.ssl_notify_update_number);
		mNm.cancel(R.id.notify_downloading);

		UpdateHelper helper = UpdateHelper.getInstance();
		helper.startCheckUpdate();

		// Registers this activity as the listener, so needUpdate is called when there is new
		// feedback.
		FeedbackActivity.needNotify(this, FeedbackActivity.STR_APPKEY, this);
	}

	private void showPopupMenu() {
		// A new popup is built on each press; the menu listeners dismiss it and clear mPopup.
		mPopup = new PopupWindow(this);
		View popView = mLayoutInflater.inflate(R.layout.popup_menu, null);
		mPopup.setContentView(popView);
		// PopupWindow only closes on outside touches or back when it has a background drawable, so
		// an empty one is set.
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		View downloadView = popView.findViewById(R.id.download);
		View recommendView = popView.findViewById(R.id.recommend);
		View settingView = popView.findViewById(R.id.setting);
		View feedbackView = popView.findViewById(R.id.feedback);
		downloadView.setOnClickListener(mDownloadListener);
		recommendView.setOnClickListener(mRecommendListener);
		settingView.setOnClickListener(mSettingListener);
		feedbackView.setOnClickListener(mFeedbackListener);
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(true);
		mPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.showAsDropDown(findViewById(R.id.more));
	}

	OnClickListener mDownloadListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MobClickCombiner.onEvent(MainActivity.this, "more",
					"download_in_background");
			// Clears the popup before starting the download so a later press builds a fresh menu.
			if (mPopup != null) {
				mPopup.dismiss();
				mPopup = null;
			}
			handleDownload();
		}

	};

	OnClickListener mRecommendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MobClickCombiner.onEvent(MainActivity.this, "more", "share_app");
			if (mPopup != null) {
				mPopup.dismiss();
				mPopup = null;
			}
			Intent it = new Intent(Intent.ACTION_SEND);
			// Both the send intent and the chooser carry NEW_TASK.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			String message = MainActivity.this
					.getString(R.string.recommendation);
			it.putExtra(Intent.EXTRA_TEXT, message);

			it.setType("text/plain");
			Intent newIt = Intent.createChooser(
					it,
					getResources().getString(R.string.title_recommend));
			newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIt);
		}

	};

	OnClickListener mSettingListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPopup != null) {
				mPopup.dismiss();
				mPopup = null;
			}
			Intent intent = new Intent(MainActivity.this, SettingActivity.class);
			startActivity(intent);
		}

	};

	OnClickListener mFeedbackListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPopup != null) {
				mPopup.dismiss();
				mPopup = null;
			}
			Intent i = new Intent(MainActivity.this, FeedbackActivity.class);
			i.putExtra(FeedbackActivity.KEY_APPKEY, FeedbackActivity.STR_APPKEY);
			startActivity(i);
		}

	};

	void handleDownload() {
		// Refuses to start while the service reports an active download and shows a toast instead.
		if (DownloadService.isDownloading()) {
			UIUtils.displayToast(this, R.string.downloading);
			return;
		}
		String[] categoriesEn = getResources().getStringArray(R.array.categories_en);
		int i;
		// Counters and list are reset before any thread starts, so replies from an earlier run
		// cannot be counted toward this one.
		mDownloadInBackGroundThreadNumber = 0;
		mDownloadInBackGroundThreadFinished = 0;
		mDIBList.clear();
		for (i = 0; i < categoriesEn.length; i++) {
			// Categories whose download is disabled start no query and do not count in the
			// expected number.
			if (!AppData.isDownloadEnabled(categoriesEn[i])) {
				continue;
			}
			mDownloadInBackGroundThreadNumber++;
			GalleryQueryHandler<String> handler = new GalleryQueryHandler<String>(this);
			// The non-null extra routes this handler's replies to the background branch of
			// onDataReceived.
			handler.setExtra("dib");
			GalleryQueryThread thread = new GalleryQueryThread(handler, "funny",
					categoriesEn[i], 0, 20);
			thread.start();
		}
		// The array is sized by the category list but indexed 0 to 3 below, so the list must hold
		// at least four entries.
		GalleryQueryHandler[] downloadHandlers = new GalleryQueryHandler[categoriesEn.length];
		for (i = 0; i < downloadHandlers.length; i++) {
			downloadHandlers[i] = new GalleryQueryHandler<String>(this);
		}

		new GalleryQueryThread(downloadHandlers[0], "funny", "heavy", 0, 1)
				.start();
		new GalleryQueryThread(downloadHandlers[1], "funny", "comic", 0, 1)
				.start();

		new GalleryQueryThread(downloadHandlers[2], "funny", "meng", 0, 1)
				.start();

		new GalleryQueryThread(downloadHandlers[3], "funny", "gif", 0, 1)
				.start();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back opens the confirm dialog; held-key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.info_confirm_to_exit);
			builder.setTitle(R.string.tip);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// The exit steps stop the update helper and download service, clear
							// the download notification and save app data, all before killProcess,
							// which ends the process at once.
							MainActivity.this.finish();

							UpdateHelper helper = UpdateHelper.getInstance();
							helper.onExit();

							Intent intent = new Intent(MainActivity.this,
									DownloadService.class);
							stopService(intent);

							DownloadService.onQuit();
							if (mNm != null) {
								mNm.cancel(R.id.notify_downloading);
							}
							AppData.saveData(MainActivity.this);

							Process.killProcess(Process.myPid());
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
		// Returns false for every key without calling super, so no key is reported as consumed
		// here.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the loader paused in onStop, so background loads run only while the screen is in
		// use.
		mLoader.resume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLoader.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the loader for good once the activity is destroyed.
		mLoader.stop();
	}

	@Override
	public void needUpdate() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.info_has_new_feedback)
				.setPositiveButton(R.string.label_view, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(MainActivity.this,
								FeedbackActivity.class);
						i.putExtra(FeedbackActivity.KEY_APPKEY, FeedbackActivity.STR_APPKEY);
						startActivity(i);
					}
				}).setNegativeButton(R.string.label_cancel, null).show();
	}
}
