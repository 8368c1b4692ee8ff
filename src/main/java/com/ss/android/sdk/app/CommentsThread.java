/*
 * Fetches one page of comments for an item with an HTTP GET on a background thread and posts the
 * result to the supplied Handler. run() builds the query from count, offset, item type and the
 * optional URI-encoded data URL and title. It parses the JSON reply into CommentItem objects and
 * sends MSG_COMMENTS with the list in obj and the server's total in arg1. Any other outcome sends
 * an empty message whose what is one of the MSG_COMMENTS_ERROR codes.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.util.NetworkUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsThread extends Thread {
    String mDataUrl;
    String mDataTitle;
    int mItemType;
    Handler mHandler;
    Context mContext;
    int mCount;
    int mOffset;

    public CommentsThread(Context context, Handler handler, String data_url,
            String data_title, int item_type, int count, int offset) {
        this.mDataUrl = data_url;
        this.mDataTitle = data_title;
        this.mItemType = item_type;
        this.mHandler = handler;
        this.mContext = context.getApplicationContext();
        this.mCount = count;
        this.mOffset = offset;
    }

    @Override
    public void run() {
        int error = SpipeData.MSG_COMMENTS_ERROR_UNKNOWN;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("https://api.feedsvc.example/data/get_comments/");
            // Count and offset are appended as plain numbers; with count 20 and offset 40 the
            // query starts ?count=20&offset=40.
            sb.append("?count=").append(mCount).append("&offset=").append(mOffset);
            sb.append("&item_type=").append(mItemType);
            if (mDataUrl != null && mDataUrl.length() > 0) {
                // The URL and title are encoded because characters such as & or ? inside them
                // would otherwise split the query.
                sb.append("&data_url=").append(Uri.encode(mDataUrl));
            }
            if (mDataTitle != null && mDataTitle.length() > 0) {
                sb.append("&data_title=").append(Uri.encode(mDataTitle));
            }
            String url = sb.toString();
            String result = NetworkUtils.executeGet(102400, url);
            if (result != null && result.length() != 0) {
                JSONObject obj = new JSONObject(result);
                String message = obj.getString("message");
                if ("success".equals(message)) {
                    // total_number, data, id, user_name and text are required: a missing one
                    // throws, and the whole page is reported as MSG_COMMENTS_ERROR_UNKNOWN rather
                    // than as a partial list.
                    int total = obj.getInt("total_number");
                    JSONArray array = obj.getJSONArray("data");
                    ArrayList<CommentItem> list = new ArrayList<CommentItem>();
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject o = array.getJSONObject(i);
                        CommentItem item = new CommentItem();
                        item.mId = o.getLong("id");
                        // Optional fields fall back to 0 or an empty string when absent.
                        item.mOriginId = o.optLong("origin_id");
                        item.mPushlishTime = o.optLong("timestamp");
                        item.mUserName = o.getString("user_name");
                        item.mContent = o.getString("text");
                        item.mAvatar = o.optString("user_profile_image_url");
                        item.mPlatform = o.optString("platform");
                        list.add(item);
                    }
                    Message msg = mHandler.obtainMessage(SpipeData.MSG_COMMENTS);
                    msg.obj = list;
                    msg.arg1 = total;
                    mHandler.sendMessage(msg);
                    return;
                }
                // A non-success message is logged and falls through to the error path below.
                Log.w(SpipeData.TAG, "get_comments status: " + message);
            }
        } catch (SocketTimeoutException e) {
            error = SpipeData.MSG_COMMENTS_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.MSG_COMMENTS_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
        }
        // Connectivity is checked last, so being offline overrides a timeout or network error
        // code.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.MSG_COMMENTS_ERROR_NO_CONNECTION;
        }
        mHandler.sendEmptyMessage(error);
    }
}
