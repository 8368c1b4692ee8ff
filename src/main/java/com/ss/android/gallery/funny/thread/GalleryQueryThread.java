/*
 * Downloads one page of recent gallery pictures for a category and tag and hands the raw response
 * to its handler. run() fetches the formatted URL. A body whose "message" is exactly "success" is
 * sent as a bundle holding "handler_data" and "tag", the form GalleryQueryHandler reads. A failed
 * check or any exception sends an empty message with what 1.
 */
package com.ss.android.gallery.funny.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.thread.AbstractThread;
import com.ss.android.common.util.Logger;
import com.ss.android.gallery.funny.FunnyGallery;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryQueryThread extends AbstractThread {

	private String mUrl;

	private String mTag;

	public static final String TAG_COMIC = "comic";

	public static final String TAG_GIF = "gif";

	public static final String TAG_HEAVY = "heavy";

	public static final String TAG_MENG = "meng";

	public static final String CATEGORY_FUNNY = "funny";

	public GalleryQueryThread(Handler handler, String category, String tag,
			int offset, int count) {
		super(FunnyGallery.APPCONTEXT, handler);
		mTag = tag;

		// For example, category funny, tag gif, offset 20 and count 10 give
		// ...recent/?category=funny&tag=gif&offset=20&count=10.
		String url = "http://api.gallery.example/gallery/1/recent/?category=%s&tag=%s&offset=%d&count=%d";
		mUrl = String.format(url, category, tag, offset, count);
	}

	public void run() {
		super.setUrl(mUrl);

		try {
			String content = executeGet();

			if (isSuccessful(content)) {
				mHandler.sendMessage(getMessageByContent(content));
			} else {
				mHandler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			Logger.d("GalleryQueryThread", "exception: " + e);
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	protected Message getMessageByContent(String content) {
		Bundle bundle = new Bundle();
		bundle.putString("handler_data", content);
		bundle.putString("tag", mTag);
		Message msg = new Message();
		msg.setData(bundle);
		return msg;
	}

	@Override
	protected boolean isSuccessful(String content) throws JSONException {
		if (content != null) {
			JSONObject json = new JSONObject(content);

			// getString throws when "message" is missing, and the match below is case-sensitive.
			String message = json.getString("message");
			if ("success".equals(message)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
