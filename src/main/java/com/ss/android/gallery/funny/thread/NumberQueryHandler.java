/*
 * Turns a reply from NumberQueryThread into a NumberQueryListener call carrying the update count.
 * A message whose what is 1 means the request failed; otherwise data.update_number is read from
 * the "handler_data" string.
 */
package com.ss.android.gallery.funny.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberQueryHandler extends Handler {

	public static final String JSON_DATA = "data";

	public static final String JSON_UPDATE_NUMBER = "update_number";

	protected NumberQueryListener mListener;

	protected int mNumber;

	public NumberQueryHandler(NumberQueryListener listener) {
		mListener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		if (msg.what == 1) {
			// An error occurred while getting data from server.
			mListener.onNumberObtained(false, 1, 0);
		} else {
			// The reset makes a missing or unparsable field report 0 rather than an earlier count.
			mNumber = 0;

			Bundle bundle = msg.getData();
			String content = bundle.getString("handler_data");

			try {
				JSONObject json = new JSONObject(content);

				json = json.getJSONObject(JSON_DATA);

				if (!json.isNull(JSON_UPDATE_NUMBER)) {
					mNumber = json.getInt(JSON_UPDATE_NUMBER);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Also reached after a JSONException, so that case reports success with number 0;
			// error is 1 in both branches.
			mListener.onNumberObtained(true, 1, mNumber);
		}
	}
}
