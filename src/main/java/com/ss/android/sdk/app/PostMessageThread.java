/*
 * Posts a user's status message about an item to the selected platforms on a background thread and
 * reports back through the supplied Handler. The constructor joins the platform names into one
 * comma-separated string. run() sends the session, platforms, item type, status and the item URL
 * and title as a POST and parses the JSON reply. Success yields MSG_POST_OK with the created
 * CommentItem, a session_expired error yields MSG_POST_ERROR_SESSION_EXPIRE, and other outcomes
 * yield the remaining MSG_POST_ERROR codes.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.util.NetworkUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostMessageThread extends Thread {
    Context mContext;
    Handler mHandler;
    String mSession;
    String mStatus;
    String mPlatforms;
    String mDataUrl;
    String mDataTitle;
    String mItemType;

    String platforms;

    public PostMessageThread(Context context, Handler handler, String session,
            List<String> platforms, String status, String data_url, String data_title, int item_type) {
        this.mHandler = handler;
        this.mContext = context.getApplicationContext();
        this.mSession = session;
        this.mStatus = status;
        this.mDataTitle = data_title;
        this.mDataUrl = data_url;
        this.mItemType = String.valueOf(item_type);

        boolean first = true;
        StringBuilder sb = new StringBuilder();
        // Joins with commas and no trailing separator: a and b become a,b, and an empty list
        // becomes an empty string. A null list throws here.
        for (String p : platforms) {
            if (!first) {
                sb.append(",");
            }
            sb.append(p);
            first = false;
        }
        this.mPlatforms = sb.toString();
    }

    @Override
    public void run() {
        ArrayList<BasicNameValuePair> post = new ArrayList<BasicNameValuePair>();
        // Unlike the optional fields below, the session and status are sent without any null or
        // empty check.
        post.add(new BasicNameValuePair("session_key", mSession));
        post.add(new BasicNameValuePair("platform", mPlatforms));
        post.add(new BasicNameValuePair("item_type", mItemType));
        post.add(new BasicNameValuePair("status", mStatus));
        // A default site URL replaces a missing or empty data URL, so data_url is always sent.
        String data_url = "http://www.feedsvc.example/";
        if (mDataUrl != null && mDataUrl.length() > 0) {
            data_url = mDataUrl;
        }
        post.add(new BasicNameValuePair("data_url", data_url));
        if (mDataTitle != null && mDataTitle.length() > 0) {
            post.add(new BasicNameValuePair("data_title", mDataTitle));
        }

        int error = SpipeData.MSG_POST_ERROR_UNKNOWN;
        try {
            String url = "https://api.feedsvc.example/data/post_message/";
            String result = NetworkUtils.executePost(1024, url, post);
            if (result != null && result.length() != 0) {
                JSONObject obj = new JSONObject(result);
                String message = obj.getString("message");
                // Only an error named session_expired gets its own code; any other error keeps
                // MSG_POST_ERROR_UNKNOWN. An error reply without a data object throws and is also
                // reported as unknown.
                if ("error".equals(message)) {
                    JSONObject data = obj.getJSONObject("data");
                    String name = data.optString("name");
                    if ("session_expired".equals(name)) {
                        error = SpipeData.MSG_POST_ERROR_SESSION_EXPIRE;
                    }
                }
                else if ("success".equals(message)) {
                    // The reply's data object describes the newly created comment; id, user_name
                    // and text are required, and a missing one sends the error path instead.
                    JSONObject data = obj.getJSONObject("data");
                    CommentItem item = new CommentItem();
                    item.mId = data.getLong("id");
                    item.mPushlishTime = data.optLong("timestamp");
                    item.mUserName = data.getString("user_name");
                    item.mContent = data.getString("text");
                    item.mAvatar = data.optString("user_profile_image_url");
                    item.mPlatform = data.optString("platform");
                    Message msg = mHandler.obtainMessage(SpipeData.MSG_POST_OK, item);
                    mHandler.sendMessage(msg);
                    return;
                }
                else {
                    Log.d(SpipeData.TAG, "post_message error: " + result);
                }
            }
        } catch (SocketTimeoutException e) {
            error = SpipeData.MSG_POST_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.MSG_POST_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
        }

        // a session-expired result is reported as is, regardless of connectivity
        if (error != SpipeData.MSG_POST_ERROR_SESSION_EXPIRE) {
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                error = SpipeData.MSG_POST_ERROR_NO_CONNECTION;
            }
        }
        // Every path that reaches this line sends exactly one empty message, whose what is the
        // chosen error code.
        mHandler.sendEmptyMessage(error);
    }
}
