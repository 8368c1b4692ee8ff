/*
 * Reports a user action on an item to a remote service on a background thread and posts the
 * outcome to the supplied Handler. The constructor captures the app id, device id and session up
 * front, loading the session from storage if none is held in memory. run() builds the POST
 * parameters, sends them and parses the JSON reply. A reply whose message is success or error is
 * delivered as MSG_ACTION_OK with an ActionData whose mSuccess tells the two apart; every other
 * outcome becomes one of the MSG_ACTION_ERROR codes, carrying only the action and key.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.data.ActionData;
import com.ss.android.sdk.util.NetworkUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ActionThread extends Thread {
    Context mContext;
    Handler mHandler;
    String mKey;
    String mAction;
    String mDataUrl;
    String mDataTitle;
    String mItemType;
    String mAppId;
    String mDeviceId;
    String mSession;

    public ActionThread(Context context, Handler handler, String action,
            String data_url, String data_title, int item_type, String key) {
        // Only the application context is retained; run() uses it later for the connectivity
        // check.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mKey = key;
        mAction = action;
        mDataUrl = data_url;
        mDataTitle = data_title;
        mItemType = String.valueOf(item_type);

        mAppId = SpipeCore.getAppId();
        SpipeData spipe = SpipeData.instance();
        mDeviceId = spipe.getDeviceId(context);
        mSession = spipe.getSession();
        // A null in-memory session triggers one load from storage; if that still yields null or
        // empty, the session_key parameter is simply left out of the request.
        if (mSession == null) {
            spipe.loadSession(context);
            mSession = spipe.getSession();
        }
    }

    @Override
    public void run() {
        int error = SpipeData.MSG_ACTION_ERROR_UNKNOWN;
        try {
            // A missing or empty app id, data URL or action skips the request and falls through to
            // the error path, which reports MSG_ACTION_ERROR_UNKNOWN, or NO_CONNECTION when
            // offline.
            if (mAppId != null && mAppId.length() != 0 &&
                    mDataUrl != null && mDataUrl.length() != 0 &&
                    mAction != null && mAction.length() != 0) {
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("mid", mAppId));
                if (mDeviceId != null && mDeviceId.length() > 0) {
                    params.add(new BasicNameValuePair("uuid", mDeviceId));
                }
                if (mSession != null && mSession.length() > 0) {
                    params.add(new BasicNameValuePair("session_key", mSession));
                }
                params.add(new BasicNameValuePair("action", mAction));
                params.add(new BasicNameValuePair("data_url", mDataUrl));
                if (mDataTitle != null && mDataTitle.length() > 0) {
                    params.add(new BasicNameValuePair("data_title", mDataTitle));
                }
                params.add(new BasicNameValuePair("item_type", mItemType));

                String url = "https://api.feedsvc.example/data/item_action/";
                String result = NetworkUtils.executePost(8192, url, params);
                if (result != null && result.length() != 0) {
                    JSONObject obj = new JSONObject(result);
                    String message = obj.getString("message");
                    ActionData data = new ActionData();
                    data.mAction = mAction;
                    data.mKey = mKey;
                    // An error reply still counts as a completed request: it goes out as
                    // MSG_ACTION_OK with mSuccess false, and total_number defaults to 0 when
                    // absent.
                    data.mSuccess = "success".equals(message);
                    if (data.mSuccess || "error".equals(message)) {
                        data.mNewCount = obj.optInt("total_number", 0);
                        Message msg = mHandler.obtainMessage(SpipeData.MSG_ACTION_OK, data);
                        mHandler.sendMessage(msg);
                        return;
                    }
                    // Any other message value is logged here and then falls through to the error
                    // message below with the unknown code.
                    Log.d(SpipeData.TAG, "item_action error: " + result);
                }
            }
        } catch (SocketTimeoutException e) {
            error = SpipeData.MSG_ACTION_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.MSG_ACTION_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            // This also catches JSON failures, such as a reply that is not an object or has no
            // message field.
            error = SpipeData.MSG_ACTION_ERROR_UNKNOWN;
            Log.d(SpipeData.TAG, "item_action exception: " + e);
        }
        // This check runs after every failure path, so lack of connectivity overrides a timeout,
        // network or unknown error code.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.MSG_ACTION_ERROR_NO_CONNECTION;
        }
        ActionData data = new ActionData();
        data.mAction = mAction;
        data.mKey = mKey;
        Message msg = mHandler.obtainMessage(error, data);
        mHandler.sendMessage(msg);
    }
}
