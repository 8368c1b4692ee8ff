/*
 * Fetches on a background thread which platforms are connected for a session and updates the
 * shared platform list from SpipeData. It then reports to a Handler. run marks every platform
 * logged out, then sets mLogin and mExpire from the server's entries whose expiry is still in the
 * future, and sends MSG_STATES. Any failure sends one of the MSG_STATES_ERROR codes instead, so
 * exactly one message is always sent.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.ss.android.sdk.data.PlatformItem;
import com.ss.android.sdk.util.NetworkUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatesThread extends Thread {
	public StatesThread(Context context, Handler handler, String session) {
		// Stores the application context, which run uses only for the connectivity check after a
		// failure.
		mContext = context.getApplicationContext();
		mHandler = handler;
		mSession = session;
	}
	
	@Override
	public void run() {
		int what = SpipeData.MSG_STATES_ERROR_UNKNOWN;
		
		try {
			do {
				String url = SpipeData.STATS_URL + "?session_key=" + Uri.encode(mSession);
				
				Log.d(SpipeData.TAG, "get_states " + SpipeData.STATS_URL);
				
				String data = NetworkUtils.executeGet(1024 * 4, url);
				
				if (data == null || data.length() == 0) {
					break;
				}
				
				JSONObject result = new JSONObject(data);
				String status = result.getString("message");
				// An "error" reply whose data.name is "session_expired" yields
				// MSG_STATES_ERROR_SESSION_EXPIRE. Any other error keeps the unknown code.
				if ("error".equals(status)) {
					JSONObject err = result.getJSONObject("data");
					String name = err.optString("name");
					if ("session_expired".equals(name)) {
						what = SpipeData.MSG_STATES_ERROR_SESSION_EXPIRE;
					}
					
					break;
				}
				
				if (!"success".equals(status)) {
					Log.w(SpipeData.TAG, "get_states status: " + status);
					what = SpipeData.MSG_STATES_ERROR_UNKNOWN;
					break;
				}
				
				JSONArray result_array = result.getJSONArray("data");
				
				HashMap<String, PlatformItem> map = new HashMap<String, PlatformItem>();
				ArrayList<PlatformItem> list = SpipeData.instance().getPlatforms();

				// Every item is reset before the reply is applied, so a platform missing from the
				// reply ends up logged out.
				synchronized (list) {
					for (PlatformItem item : list) {
						map.put(item.mName, item);
						item.mLogin = false;
					}
				}
				
				int n = result_array.length();
				// Expiry is compared in seconds. For example, expired_time 1000 against now 999
				// stays logged in, while 1000 logs out. Entries with unknown platform names are
				// ignored.
				long now = System.currentTimeMillis() / 1000;
				
				for (int i = 0; i < n; i++) {
					JSONObject obj = result_array.getJSONObject(i);
					String name = obj.getString("platform");
					long expire_time = obj.getLong("expired_time");
					PlatformItem item = map.get(name);
					if (item != null) {
						if (expire_time <= now) {
							item.mLogin = false;
						} else {
							item.mLogin = true;
							item.mExpire = expire_time;
						}
					}
				}
				
				// Success returns here, so the error path below never sends a second message.
				mHandler.sendEmptyMessage(SpipeData.MSG_STATES);
				return;
			} while (false);
		} catch (SocketTimeoutException e) {
			what = SpipeData.MSG_STATES_ERROR_NETWORK_TIMEOUT;
		} catch (IOException e) {
			what = SpipeData.MSG_STATES_ERROR_NETWORK_ERROR;
		} catch (Exception e) {
		}
		
		// Any failure other than an expired session is reported as no connection when the device
		// has no network. This overrides the timeout, network and unknown codes.
		if (what != SpipeData.MSG_STATES_ERROR_SESSION_EXPIRE && 
				!NetworkUtils.isNetworkAvailable(mContext)) {
			what = SpipeData.MSG_STATES_ERROR_NO_CONNECTION;
		}
		
		mHandler.sendEmptyMessage(what);
	}
	
	Context mContext;
	Handler mHandler;
	String mSession;
}
