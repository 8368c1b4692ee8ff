/*
 * Shows the user's favorited pictures in a grid, loaded from the picture database with
 * queryByFavor(1) into mData, which is both the adapter's backing list and the source for clicks.
 * Each cell shows a thumbnail keyed by the MD5 of its URL. loadLocal reads it from the image cache
 * through ImageManager, and loadRemote downloads it into that cache and reads it back. Tapping a
 * cell opens a one-item viewer: the GIF player for pictures tagged gif, the exhibition screen for
 * the rest. The list is loaded in init and reloaded on every resume.
 */
package com.ss.android.gallery.funny.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.load.LoadingAdapter;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FavoriteActivity extends LoadingActivity {

	GridView mContainer0;

	TextView mTitleView;
	ImageView mBackImageView;

	/**
	 * mViewingData holds only the picture being opened and is the list put into the viewer's
	 * intent.
	 */
	ArrayList<Picture> mData = new ArrayList<Picture>();
	ArrayList<Picture> mViewingData = new ArrayList<Picture>();
	int mOffset = 0;

	private ImageAdapter mImageAdapter0;

	ImageManager mImageManager;

	/**
	 * Decode bounds for grid thumbnails, set in init to 150 by 120 dp converted to pixels.
	 */
	private int mImageMaxWidth = 0;
	private int mImageMaxHeight = 0;

	private int mScreenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.enableMobClick(true);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.favorite_activity);
		init();
	}

	protected void init() {
		mImageMaxWidth = (int) UIUtils.dip2Px(this, 150);
		mImageMaxHeight = (int) UIUtils.dip2Px(this, 120);
		mScreenWidth = this.getResources().getDisplayMetrics().widthPixels;

		mImageManager = new ImageManager(this);
		mImageAdapter0 = new ImageAdapter(this);
		addLifeCycleMonitor(mImageAdapter0);

		mContainer0 = (GridView) findViewById(R.id.grid);
		View emptyView = findViewById(R.id.empty_view);
		// The GridView shows this view whenever the adapter's count is zero, that is, when there
		// are no favorites.
		mContainer0.setEmptyView(emptyView);
		mContainer0.setAdapter(mImageAdapter0);
		mContainer0.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mData directly, the same list getCount and getView read.
				Picture picture = mData.get(position);
				startGallery(picture);
			}
		});
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(R.string.title_favor);

		mBackImageView = (ImageView) findViewById(R.id.back);
		mBackImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FavoriteActivity.this.finish();
			}
		});

		refreshData();
	}

	protected void startGallery(Picture picture) {
		// The viewer always gets a one-item list with index 0. The gif test ignores case, so "GIF"
		// also opens the GIF player. Only the exhibition screen receives the tag, offset 0 and the
		// exclusive flag.
		if (mData.indexOf(picture) != -1) {
			mViewingData.clear();
			mViewingData.add(picture);
			if (picture.mTag.equalsIgnoreCase("gif")) {
				Intent intent = new Intent(this, GifPlayingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.title_favor));
				bundle.putInt("index", 0);
				bundle.putParcelableArrayList("data", mViewingData);
				intent.putExtras(bundle);
				this.startActivity(intent);
			} else {
				Intent intent = new Intent(this, ExhibitionActivity2.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.title_favor));
				bundle.putString("tag", picture.mTag);
				bundle.putInt("index", 0);
				bundle.putInt("offset", 0);
				bundle.putBoolean("exclusive", true);
				bundle.putParcelableArrayList("data", mViewingData);
				intent.putExtras(bundle);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * Refills mData in place rather than assigning a new list, because the adapter reads this same
	 * field; the notify makes the grid redraw with the new favorites.
	 */
	protected void refreshData() {
		mData.clear();
		PictureDBManager dbManager = PictureDBManager.getInstance();
		mData.addAll(dbManager.queryByFavor(1));
		mImageAdapter0.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.refreshData();
	}

	static class ViewHolder {
		public LinearLayout layout;
		public ImageView image;
	}

	class ImageAdapter extends LoadingAdapter<String, String> {

		private final Context mContext;

		public ImageAdapter(Context context) {
			super(true, 2);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mData.size();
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_for_grid, null);
				holder = new ViewHolder();
				holder.layout = (LinearLayout) convertView;
				holder.image = (ImageView) convertView
						.findViewById(R.id.imageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The image view's tag is set to the MD5 key before binding, so onLoaded can later
			// tell whether this recycled view still belongs to the same picture.
			Picture picture = mData.get(position);
			String url = picture.getThumbnail();
			String key = DigestUtils.md5Hex(url);
			holder.image.setTag(key);
			bindView(key, url, holder.image, picture.mTag);
			return convertView;
		}

		Bitmap loadBitmap(String fileName) {
			try {
				Bitmap bm = BitmapUtils.getBitmapFromSD(fileName, mScreenWidth);
				if (bm == null) {
					return null;
				}

				int heightHint = (int) (mScreenWidth * 1.0f / 3);
				int widthHint = mScreenWidth;
				int width = bm.getWidth();
				int height = bm.getHeight();
				if (width > widthHint + 150 || width > widthHint &&
						height > 4000) {
					Bitmap tmp = bm;
					int nHeight = (int) (widthHint * 1.0f * height / width);
					bm = Bitmap.createScaledBitmap(bm, widthHint, nHeight, true);
					tmp.recycle();
					tmp = null;
					if (bm == null) {
						return null;
					}
				}

				ByteArrayOutputStream boas = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 80, boas);
				bm.recycle();
				final byte[] b = boas.toByteArray();
				boas.close();
				boas = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				return (BitmapFactory
						.decodeByteArray(b, 0, b.length, options));
			} catch (Throwable e) {
				FunnyGallery.logV("FlowActivity", "failed to load bitmap "
						+ fileName);
			}
			return null;
		}

		@Override
		protected Bitmap loadLocal(String key, String url, String tag) {
			return mImageManager.getImage(tag, key, mImageMaxWidth,
					mImageMaxHeight);
		}

		@Override
		protected Bitmap loadRemote(String key, String url, String tag) {
			// The download is limited to AppData.MAX_IMAGE_SIZE. On any exception null is returned.
			// On success the image is read back from the cache, so it is decoded with the same
			// bounds as a cache hit.
			Bitmap bitmap = null;
			try {
				// dir and name come from the same ImageManager helpers that loadLocal's path is
				// built from, so the downloaded file lands exactly where loadLocal reads.
				String dir = mImageManager.getImageTagDir(tag);
				String name = mImageManager.getImageName(key);
				NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, url,
						dir, name, null);
			} catch (Exception ex) {
				return bitmap;
			}
			bitmap = loadLocal(key, url, tag);
			return bitmap;
		}

		@Override
		protected void onLoading(View container) {
		}

		@Override
		protected void onInvalidKeyOrUrl(View container) {
		}

		@Override
		protected void onLoaded(View container, Object data, String url) {
			// Sets whatever arrives, null included, with no key check.
			ImageView image = (ImageView) container;
			Bitmap bm = (Bitmap) data;
			image.setImageBitmap(bm);
		}

		@Override
		protected void onLoaded(String key, String url, View container,
				String tag, Object data) {
			ImageView image = (ImageView) container;
			Bitmap bm = (Bitmap) data;
			Object objTag = container.getTag();
			boolean same = false;
			// Matching the stored tag against the key stops a load that finishes late from
			// overwriting a view since recycled for another picture; a null result leaves the
			// current image in place.
			if (objTag != null && key.equals(objTag)) {
				same = true;
			}
			if (data != null && same) {
				image.setImageBitmap(bm);
			}
		}
	}
}
