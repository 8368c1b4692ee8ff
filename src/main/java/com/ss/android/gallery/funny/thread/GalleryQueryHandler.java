/*
 * Receives the raw gallery JSON that a query thread delivers, parses it on a short-lived worker
 * thread and reports pictures to a GalleryQueryListener. A message whose what is 1 reports failure
 * at once. Any other message must carry the body under "handler_data" and the tag under "tag". The
 * worker fills its own list, stores it through PictureDBManager and posts the outcome to an
 * InnerHandler. That handler appends successful pages to the shared data list and passes the whole
 * accumulated list to the listener, with the extra set by setExtra.
 */
package com.ss.android.gallery.funny.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.gallery.funny.db.PictureDBManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryQueryHandler<E> extends Handler {

	/**
	 * Handed back unchanged in every listener callback.
	 */
	protected E extra = null;

	public static final String JSON_ID = "id";

	public static final String JSON_MIDDLE_URL = "middle_url";

	public static final String JSON_LARGE_URL = "large_url";

	public static final String JSON_THUMBNAIL = "thumbnail_url";

	public static final String JSON_WIDTH = "width";

	public static final String JSON_HEIGHT = "height";

	public static final String JSON_TIMESTAMPE = "timestamp";

	public static final String JSON_DESC = "desc";

	public static final String JSON_COMMENTS_COUNT = "comments_count";

	public static final String JSON_TOTAL_NUMBER = "total_number";

	public static final String JSON_DATA = "data";

	public static final String JSON_SHARE_URL = "share_url";

	protected GalleryQueryListener<E> mListener;

	/**
	 * Pictures accumulate across responses and only clear() empties this list, so successive pages
	 * append. Only this handler's thread touches it; each worker parses into a list of its own.
	 */
	ArrayList<Picture> data = new ArrayList<Picture>();

	String mTag;

	/**
	 * Taken from total_number in the latest response and reset by clear(); the worker thread
	 * writes it.
	 */
	protected int mTotalNumber = 0;
	
	protected PictureDBManager dbManager = PictureDBManager.getInstance();

	public GalleryQueryHandler(GalleryQueryListener listener) {
		mListener = listener;
	}

	public void setExtra(E extra) {
		this.extra = extra;
	}

	/**
	 * Returns the live list rather than a copy, so callers see pages appended later.
	 */
	public List<Picture> getData() {
		return data;
	}
    
	/**
	 * Call this before requesting a fresh first page; otherwise the next response is appended to
	 * the old pictures.
	 */
	public void clear(){
	    data.clear();
	    mTotalNumber = 0;
	}
	
	public int getTotalNumber() {
		return mTotalNumber;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1) {
			mListener.onDataReceived(false, null, extra);
		} else {
			Bundle bundle = msg.getData();
			String content = bundle.getString("handler_data");
			mTag = bundle.getString("tag");
			// The InnerHandler is created here, on this handler's thread, so the worker's reply
			// comes back to this same thread.
			InnerThread thread = new InnerThread(new InnerHandler(), content);
			thread.start();
		}
	}

	private class InnerThread extends Thread {
		private String mContent;

		private InnerHandler mHandler;

		public InnerThread(InnerHandler handler, String content) {
			mHandler = handler;
			mContent = content;
		}

		@Override
		public void run() {
			boolean success = true;
			ArrayList<Picture> list = new ArrayList<Picture>();
			try {
				JSONObject json = new JSONObject(mContent);

				if (!json.isNull(JSON_TOTAL_NUMBER)) {
					// The total is stored before the items are parsed, so it stays updated even if
					// a later item fails.
					mTotalNumber = json.getInt(JSON_TOTAL_NUMBER);
				}

				// A missing "data" array throws a JSONException and marks the whole response as
				// failed.
				JSONArray array = json.getJSONArray(JSON_DATA);
				int size = array.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = array.getJSONObject(i);

					Picture pic = new Picture();
					// Each picture takes the outer mTag, which holds the tag of the most recent
					// message received.
					pic.mTag = mTag;

					if (!obj.isNull(JSON_WIDTH)) {
						pic.mWidth = obj.getInt(JSON_WIDTH);
					}
					if (!obj.isNull(JSON_HEIGHT)) {
						pic.mHeight = obj.getInt(JSON_HEIGHT);
					}
					if (!obj.isNull(JSON_LARGE_URL)) {
						pic.mUrl = obj.getString(JSON_LARGE_URL);
					}
					if (!obj.isNull(JSON_TIMESTAMPE)) {
						pic.mTimeStamp = obj.getLong(JSON_TIMESTAMPE);
					}

					if (!obj.isNull(JSON_MIDDLE_URL)) {
						pic.mMiddle = obj.getString(JSON_MIDDLE_URL);
						// The thumbnail is derived from the middle URL; for example,
						// .../bmiddle/a.jpg becomes .../thumbnail/a.jpg.
						pic.mThumbnail = pic.mMiddle.replaceAll("bmiddle",
								"thumbnail");
					}
					// Applied after the derived value, so an explicit thumbnail_url takes
					// precedence.
					if (!obj.isNull(JSON_THUMBNAIL)) {
						pic.mThumbnail = obj.getString(JSON_THUMBNAIL);
					}
					if (!obj.isNull(JSON_ID)) {
						pic.mId = obj.getInt(JSON_ID);
					}

					if (!obj.isNull(JSON_DESC)) {
						pic.mDesc = obj.getString(JSON_DESC);
					}
					// Leaves mShareUrl null when the key is absent.
					pic.mShareUrl = obj.optString(JSON_SHARE_URL, null);
					list.add(pic);
				}
				// Reached only when every item parsed; a JSONException skips storing anything.
				dbManager.insertList(list);
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} finally {
				// The finally block always posts a reply, so the listener hears back even after a
				// parse failure; the partial list travels along but is ignored when success is
				// false.
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("message", success);
				msg.setData(bundle);
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}

	}

	private class InnerHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages from InnerThread keep what at 0, so they take the else branch.
			if (msg.what == 1) {
				mListener.onDataReceived(false, null, extra);
			} else {
				Bundle bundle = msg.getData();
				boolean success = bundle
						.getBoolean("message");
				if (!success) {
					mListener.onDataReceived(false, null, extra);
				} else {
					// Appends this page, then reports the full accumulated list; for example, two
					// pages of 20 pictures hand the listener 40.
					data.addAll((ArrayList<Picture>) msg.obj);
					mListener.onDataReceived(true, data, extra);
				}
			}
		}
	}
}
