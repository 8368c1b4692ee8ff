/*
 * Asks the notify service how many updates the app has and passes the raw reply to its handler.
 * run() posts the app name, the platform and an hours field. A reply whose "message" is exactly
 * "success" travels under "handler_data" for NumberQueryHandler. Anything else, including any
 * exception, sends an empty message with what 1.
 */
package com.ss.android.gallery.funny.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.thread.AbstractThread;
import com.ss.android.gallery.funny.FunnyGallery;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberQueryThread extends AbstractThread {

	private String mUrl = "http://api.gallery.example/service/1/app_notify/";

	public NumberQueryThread(Handler handler) {
		super(FunnyGallery.APPCONTEXT, handler);
	}

	@Override
	public void run() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("app_name", FunnyGallery.APP_NAME));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("hours", "2"));

		super.setUrl(mUrl);

		try {
			String content = executePost(params);

			if (isSuccessful(content)) {
				mHandler.sendMessage(getMessageByContent(content));
			} else {
				mHandler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	protected Message getMessageByContent(String content) {
		Bundle bundle = new Bundle();
		bundle.putString("handler_data", content);
		Message msg = new Message();
		msg.setData(bundle);
		return msg;
	}

	@Override
	protected boolean isSuccessful(String content) throws JSONException {

		// A null body counts as failure and leads to the what-1 message.
		if (content != null) {
			JSONObject json = new JSONObject(content);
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
