/*
 * Shows a pull-to-refresh list of GIF thumbnails with descriptions for the "gif" tag, and pages in
 * more items from the network as the user scrolls to the end. init seeds the list from AppData's
 * data for the tag and only starts a query when that list is empty. queryData runs a
 * GalleryQueryThread, and its result returns through onDataReceived, which drops duplicates by
 * mId, appends to mData and calls refresh. When offline it falls back to pictures stored in
 * PictureDBManager. mData is the same list object the adapter reads and the one passed to
 * GifPlayingActivity, so all changes happen in place, followed by notifyDataSetChanged.
 */
package com.ss.android.gallery.funny.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.load.LoadingAdapter;
import com.ss.android.common.pulltorefresh.PullToRefreshBase;
import com.ss.android.common.pulltorefresh.PullToRefreshListView;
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

import java.util.ArrayList;
import java.util.List;

public class GifListActivity extends LoadingActivity implements GalleryQueryListener<Void>{

	/**
	 * Child views of one row, stored as the row's tag so a recycled row skips findViewById; both
	 * onLoaded overloads read it back from the view.
	 */
	static class ViewHolder {
		public ImageView defaultImage;
		public TextView desc;
		public ImageView image;
		public View layout;
	}

	/**
	 * Reads the activity's mData directly, so rows appended there appear after
	 * notifyDataSetChanged; getItem returns null, so callers index mData by position instead.
	 */
	class ImageAdapter extends LoadingAdapter<String, Void> {

		private final Context mContext;

		List<Picture> data;

		public ImageAdapter(Context context, List<Picture> data) {
			super(false, 2);

			mContext = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_gif_list, null);

				holder = new ViewHolder();
				holder.layout = convertView;
				holder.image = (ImageView) convertView.findViewById(R.id.imageview);
				holder.defaultImage = (ImageView) convertView.findViewById(R.id.default_image);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every bind starts from the placeholder state, so a recycled row never keeps the
			// previous row's bitmap while its own image loads.
			holder.defaultImage.setVisibility(View.VISIBLE);

			// 重新加载时，隐藏图片
			holder.image.setVisibility(View.INVISIBLE);

			Picture picture = data.get(position);
			final String url = picture.mThumbnail;
			// The MD5 hex of the thumbnail URL is both the file key in ImageManager's store and
			// the tag the load result is checked against.
			String key = DigestUtils.md5Hex(url);

			holder.desc.setText(picture.mDesc);

			// The tag must be set before bindView so the key-checked onLoaded below can tell
			// whether this row still wants this image.
			holder.image.setTag(key);
			bindView(key, url, convertView, null);

			return convertView;

		}

		@Override
		protected Bitmap loadLocal(String key, String url, Void extra) {
			// Looks in ImageManager's store under the "gif" tag and bounds the decoded size by the
			// dimensions set in init.
			return mImageManager.getImage(mTag, key, mImageMaxWidth, mImageMaxHeight);
		}

		@Override
		protected Bitmap loadRemote(String key, String url, Void extra) {
			// After download, a saved image is read back through the same path as loadLocal; if
			// saving fails, the bytes are decoded directly with the same bounds. Any exception
			// from download, save or decode leaves bm null, so null is returned.
			Bitmap bm = null;
			try {
				byte[] bitmapArray = NetworkUtils.downLoadImage(url);

				boolean saved = mImageManager.saveImage(bitmapArray, mTag, key);
				if (!saved) {
					bm = BitmapUtils.decodeBitmap(bitmapArray, mImageMaxWidth, mImageMaxHeight);
				} else {
					bm = mImageManager.getImage(mTag, key, mImageMaxWidth, mImageMaxHeight);
				}

			} catch (Exception e) {
			}
			return bm;
		}

		@Override
		protected void onLoading(View view) {
		}

		@Override
		protected void onInvalidKeyOrUrl(View view) {
		}

		@Override
		protected void onLoaded(View view, Object object, Void extra) {
			// Unlike the overload below, this one sets the bitmap without comparing the key with
			// the image's tag.
			ViewHolder holder = (ViewHolder) view.getTag();
			ImageView image = holder.image;
			Bitmap bm = (Bitmap) object;
			image.setImageBitmap(bm);
			holder.defaultImage.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onLoaded(String key, String url, View view, Void extra, Object object) {
			ViewHolder holder = (ViewHolder) view.getTag();
			ImageView image = holder.image;
			Bitmap bm = (Bitmap) object;

			// Example: a row bound to picture A is recycled for B before A finishes, so A's key no
			// longer matches the tag and A's bitmap is dropped.
			Object objTag = image.getTag();
			boolean sameImage = (objTag != null) && (key.equals(objTag));

			// 只有当tag值相同时，才设置Bitmap
			if (object != null && sameImage) {
				image.setImageBitmap(bm);
				holder.defaultImage.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Wraps the footer's inner view. It is shown while a scroll-triggered page loads and hidden
	 * when the result arrives or the device is offline.
	 */
	class ResultFooter {

		private View mView;

		public ResultFooter(View view) {
			mView = view;
		}

		public void show() {
			mView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			mView.setVisibility(View.GONE);
		}

	}

	ArrayList<Picture> mData;
	private ImageAdapter mImageAdapter;
	ListView mListView;

	ImageView mBackImageView;

	View mHeader;
	GalleryQueryHandler<Void> mHandler = new GalleryQueryHandler<Void>(this);
	ProgressBar mProgressBar;
	ImageManager mImageManager;
	PullToRefreshListView mPullToRefresh;

	TextView mTitleView;
	/**
	 * One tag keys the AppData cache, the image store, the database query and the network query.
	 */
	private String mTag = "gif";
	/**
	 * Offset of the next page to request; init sets it to the number of items already held.
	 */
	int mOffset = 0;

	private ResultFooter mFooter;

	private int mImageMaxWidth = 0;
	private int mImageMaxHeight = 0;

	/**
	 * Set only by the pull listener. Every path that ends a query calls onRefreshComplete and
	 * clears it.
	 */
	boolean mIsPullingToRefresh = false;

	private boolean mHasMore = true;

	/**
	 * Blocks the scroll listener from starting a second query while one is running.
	 */
	private boolean mIsLoading = false;

	protected PictureDBManager dbManager = PictureDBManager.getInstance();

	public boolean mCalculating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gif_list_activity);
		init();
	}

	protected void init() {
		// Continuing from the cached size means paging resumes after the items already shown.
		mData = AppData.getData(mTag);
		mHasMore = AppData.hasMoreData(mTag);
		mOffset = mData.size();

		// 初始化图片控件
		mImageMaxWidth = (int) UIUtils.dip2Px(this, 150);
		mImageMaxHeight = (int) UIUtils.dip2Px(this, 120);

		mImageManager = new ImageManager(this);

		mImageAdapter = new ImageAdapter(this, mData);
		addLifeCycleMonitor(mImageAdapter);

		mPullToRefresh = (PullToRefreshListView) findViewById(R.id.list0);
		mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mIsPullingToRefresh = true;
				queryData();
			}
		});

		mListView = mPullToRefresh.getAdapterView();
		View footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null, false);
		mFooter = new ResultFooter(footer.findViewById(R.id.result_footer));

		// The footer is added before setAdapter, which older ListView versions require, and it is
		// not selectable.
		mListView.addFooterView(footer, null, false);
		mFooter.hide();

		mListView.setAdapter(mImageAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is used directly as an index into mData.
				Picture picture = mData.get(position);
				startGallery(picture);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Fires only when the last visible position reaches the total. Example: first 10,
				// 5 visible, total 15 starts a load. mHasMore stops it after an empty page or when
				// offline.
				if (mHasMore && totalItemCount > 1 && !mIsLoading && totalItemCount == firstVisibleItem + visibleItemCount) {
					mFooter.show();
					queryData();
				}
			}
		});

		// 大标题
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(R.string.title_gif);

		mBackImageView = (ImageView) findViewById(R.id.back);
		mBackImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 点击顶部回到列表开始
		mHeader = findViewById(R.id.view_header);
		mHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The jump to the top happens only when there is at least one row.
				if (mData.size() > 0) {
					mListView.setSelection(0);
				}

			}
		});

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.VISIBLE);

		// A cold start queries the network; otherwise cached data is shown without any request.
		if (mOffset == 0) {
			queryData();
		} else {
			mProgressBar.setVisibility(View.GONE);
			refresh();
		}

	}

	protected void startGallery(Picture picture) {
		// The whole list and the tapped index go to the player; a picture not in mData opens
		// nothing.
		final int index = mData.indexOf(picture);
		if (index != -1) {
			Intent intent = new Intent(GifListActivity.this, GifPlayingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", getString(R.string.title_gif));
			bundle.putInt("index", index);
			bundle.putParcelableArrayList("data", mData);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	protected void queryData() {
		// 检查是否连网
		boolean available = NetworkUtils.isNetworkAvailable(this);
		if (!available) {
			// Clearing mHasMore, also in AppData, stops scroll paging until a pull-to-refresh sets
			// it again.
			mHasMore = false;
			AppData.setHasMoreData(mTag, mHasMore);
			mFooter.hide();
			mProgressBar.setVisibility(View.GONE);

			if (mIsPullingToRefresh) {
				mPullToRefresh.onRefreshComplete();
				mIsPullingToRefresh = false;
			}

			// Stored pictures, at most AppData.OFFLINE_COUNT, are read only when the list is empty, so rows already
			// shown are not duplicated.
			if (mData.size() == 0) {
				// 从数据库直接读取数据
				PictureDBManager dbManager = PictureDBManager.getInstance();
				List<Picture> results = dbManager.queryByTag(mTag, AppData.OFFLINE_COUNT, 0);
				mData.addAll(results);
				if (mData.size() > 0) {
					refresh();
				}

			}

		} else {
			// A pull restarts at offset 0. mData is cleared only when a non-empty page succeeds,
			// so old rows stay visible meanwhile.
			if (mIsPullingToRefresh) {
				mOffset = 0;
				mHasMore = true;
				AppData.setHasMoreData(mTag, mHasMore);
			}

			mIsLoading = true;
			mHandler.clear();
			// Pages are AppData.QUERY_COUNT items. The offset advances as soon as the thread starts, and back if the
			// page fails: the first load asks for items 0 to 19 and leaves the offset at 20.
			Thread thread = new GalleryQueryThread(mHandler, "funny", mTag, mOffset, AppData.QUERY_COUNT);
			thread.start();
			mOffset += AppData.QUERY_COUNT;
		}

	}

	@Override
	public void onDataReceived(boolean successed, ArrayList<Picture> data, Void extra) {
		// Every outcome clears the loading flag and hides both indicators before the result is
		// handled.
		mIsLoading = false;

		mFooter.hide();
		mProgressBar.setVisibility(View.GONE);

		if (!successed) {
			FunnyGallery.logE("DataReceived", "Failed");
			UIUtils.displayToast(this, R.string.loading_failed);
			// Takes back the advance made in queryData, so the next query asks for the same page.
			mOffset -= AppData.QUERY_COUNT;

			if (mIsPullingToRefresh) {
				mPullToRefresh.onRefreshComplete();
				mIsPullingToRefresh = false;
			}
		} else {
			// 加载成功，设置hasMore标记
			mHasMore = true;
			AppData.setHasMoreData(mTag, mHasMore);

			if (data.size() == 0) {
				if (mIsPullingToRefresh) {
					mPullToRefresh.onRefreshComplete();
					mIsPullingToRefresh = false;
				}
				// 如果加载到0条，则重置hasMore标记
				mHasMore = false;
				AppData.setHasMoreData(mTag, mHasMore);
			} else {

				// A successful pull replaces the list with the fresh first page.
				if (mIsPullingToRefresh) {
					mData.clear();
				}

				ArrayList<Picture> cleanData;
				// Drops items whose mId is already listed. Example: with ids 1 to 20 held and a
				// page of 19, 20, 21, only 21 is appended. An empty list takes the page as it is.
				if (mData.size() > 0) {
					cleanData = new ArrayList<Picture>();
					for (Picture picture : data) {
						boolean found = false;
						for (Picture exist : mData) {
							if (exist.mId == picture.mId) {
								found = true;
								break;
							}
						}
						if (!found) {
							cleanData.add(picture);
						}
					}
				} else {
					cleanData = data;
				}

				// When every item was a duplicate, nothing is appended and the adapter is not
				// notified.
				if (cleanData != null && cleanData.size() > 0) {
					mData.addAll(cleanData);
					AppData.pickCover(mTag);
					refresh();
				}
			}

		}
	}

	/**
	 * Notifies the adapter first, then ends any pull-to-refresh indicator still showing.
	 */
	protected void refresh() {
		mImageAdapter.notifyDataSetChanged();

		if (mIsPullingToRefresh) {
			mPullToRefresh.onRefreshComplete();
			mIsPullingToRefresh = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
