/*
 * Fetches or posts feedback messages for an app key on a background thread and reports back
 * through the Handler given to the constructor. The constructor that takes a message switches to
 * posting when that message is non-empty; otherwise run() requests the list. In list mode, a
 * "success" reply is parsed into FeedbackItem objects and delivered as a parcelable list under
 * KEY_FEEDBACK_ITEMS. Any other list outcome, and every post, ends with an empty message whose
 * what is 0. The device ID from TelephonyManager identifies the sender in both requests.
 */
package com.ss.android.gallery.funny.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ss.android.common.thread.AbstractThread;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.funny.FunnyGallery;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackThread extends AbstractThread{
    private static final int TYPE_GET_LIST = 0;
    private static final int TYPE_POST_MESSAGE = 1;
    private static final String URL_PREFIX = "http://api.gallery.example/feedback/1";
    /**
     * Stays TYPE_GET_LIST unless the message constructor receives a non-empty msg.
     */
    private int mCurrentType = TYPE_GET_LIST;
    private String mMessage = "";
    private String mAppKey = "";
    private Context mContext = null;
    public static final String KEY_FEEDBACK_ITEMS = "key_feedback_items";

    public static final String STR_APPKEY = "api_key";
    public static final String STR_DATA = "data";
    public static final String STR_CONTENT = "content";
    public static final String STR_ID = "id";
    public static final String STR_MESSAGE = "message";
    public static final String STR_PUBDATE = "pub_date";
    public static final String STR_SUCCESS = "success";
    public static final String STR_TYPE = "type";
    public static final String STR_UUID = "uuid";
    public static final String KEY_DATA = "key_data";
    private final Handler mHandler;

    /**
     * Builds a list request: mMessage stays "" and mCurrentType stays TYPE_GET_LIST.
     */
    public FeedbackThread(Handler handler, String appkey, Context context) {
        super(FunnyGallery.APPCONTEXT, handler);
        mContext = context;
        mHandler = handler;
        mAppKey = appkey;
    }

    /**
     * A null or empty msg keeps list mode, so this instance then behaves like the list
     * constructor's, except that mMessage holds msg.
     */
    public FeedbackThread(Handler handler,String msg,String appkey,Context context){
        this(handler,appkey,context);
        if(!StringUtils.isEmpty(msg)){
            mCurrentType = TYPE_POST_MESSAGE;
        }
        mMessage = msg;
    }
    
    /**
     * This stub and isSuccessful below return fixed values; run() does not call either and does
     * its own parsing and success check.
     */
    @Override
    protected Message getMessageByContent(String content) {
        return null;
    }
    @Override
    protected boolean isSuccessful(String result) throws JSONException {
        return false;
    }
    @Override
    public void run() {
        // stays true until the item list has been delivered; an empty message is sent otherwise
        boolean success = true;
        // The device ID read here is sent as uuid by both branches.
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = tm.getDeviceId();
        if(mCurrentType == TYPE_GET_LIST){
            // The app key and uuid are appended as they are; for example, appkey k1 and uuid 123
            // give .../feedback/1/list/?appkey=k1&uuid=123.
            String listUrl = URL_PREFIX+"/list/?appkey="+mAppKey+"&uuid="+uuid;
            super.setUrl(listUrl);
            FunnyGallery.logV("FeedbackThread", listUrl);
            try {
                final String result = super.executeGet();
                FunnyGallery.logV("feedback thread", ""+result);
                // Prefixing "" turns a null result into the text "null", which JSONObject rejects
                // with a JSONException, so the catch below runs and the empty message follows.
                final JSONObject json = new JSONObject(""+result);
                ArrayList<FeedbackItem> items = new ArrayList<FeedbackItem>();
                final String msg = json.optString(STR_MESSAGE);
                // The comparison ignores case; a missing "message" key yields "" from optString
                // and fails this test.
                if(STR_SUCCESS.equalsIgnoreCase(msg)){
                    // getJSONArray throws when "data" is absent, which leads to the catch and the
                    // empty-message path.
                    final JSONArray array = json.getJSONArray(STR_DATA);
                    for(int i=0;i<array.length();i++){
                       JSONObject obj = array.getJSONObject(i);
                       FeedbackItem item = new FeedbackItem();
                       item.id=obj.optString(STR_ID);
                       item.appkey=obj.optString(STR_APPKEY);
                       item.uuid=obj.optString(STR_UUID);
                       item.content=obj.optString(STR_CONTENT);
                       item.pubdate=obj.optString(STR_PUBDATE);
                       // The type arrives as a string field and is parsed to an int here.
                       item.type=Integer.parseInt(obj.optString(STR_TYPE));
                       items.add(item);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList(KEY_FEEDBACK_ITEMS, items);
                    // Its what is left at 0, the same as the trailing empty message, so a receiver
                    // tells the two apart by whether the KEY_FEEDBACK_ITEMS entry is present.
                    Message message = new Message();
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                    // Clearing the flag stops the trailing empty message from also being sent.
                    success = false;
                }
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(TYPE_POST_MESSAGE == mCurrentType){
            // Posts appkey, content and uuid as form fields; the reply is only logged and never
            // parsed.
            super.setUrl(URL_PREFIX+"/post_message/");
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("appkey", mAppKey));
            params.add(new BasicNameValuePair("content", mMessage));
            params.add(new BasicNameValuePair("uuid", uuid));
            try {
                final String result = super.executePost(params);
                FunnyGallery.logV("feedback thread", ""+result);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after any list failure and after every post, whatever the post's outcome.
        if(success){
            mHandler.sendEmptyMessage(0);
        }
    }
}
