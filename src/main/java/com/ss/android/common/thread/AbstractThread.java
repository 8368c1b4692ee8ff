/*
 * Base for one-shot request threads: a subclass calls setUrl, fetches with executeGet or
 * executePost, judges the body with isSuccessful and turns it into a Message for mHandler through
 * getMessageByContent.
 */
package com.ss.android.common.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.common.AppContext;
import com.ss.android.common.util.NetworkUtils;

import org.apache.http.NameValuePair;
import org.json.JSONException;

import java.io.IOException;
import java.util.List;

/**
 * A request thread: one call to its url, answered through mHandler.
 */
public abstract class AbstractThread extends Thread {
	/**
	 * 1,048,576, passed as the length limit on every NetworkUtils call here.
	 */
	private static final int MAX_LENGTH = 1024 * 1024;

	protected Handler mHandler;

	private String mUrl;

	public AbstractThread(AppContext context, Handler handler) {
		mHandler = handler;
	}

	protected void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * mUrl must be set first through setUrl.
	 */
	protected String executeGet() throws IOException {
		return NetworkUtils.executeGet(MAX_LENGTH, mUrl);
	}

	protected String executePost(List<? extends NameValuePair> params) throws IOException {
		return NetworkUtils.executePost(MAX_LENGTH, mUrl, params);
	}

	protected abstract Message getMessageByContent(String content);

	protected abstract boolean isSuccessful(String content) throws JSONException;
}
