/*
 * Shows the feedback conversation for one app key and lets the user post new messages. Each
 * network exchange runs on a FeedbackThread, which reports back through a Handler created on the
 * calling thread. The list is refetched on every resume and each time a post reports back.
 * Whenever a list arrives, its newest pubdate is saved in preferences, and needNotify compares a
 * fresh fetch against that saved value to tell a listener about replies the user has not opened
 * yet.
 */
package com.ss.android.gallery.funny.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.funny.R;

import java.util.List;

public class FeedbackActivity extends Activity {

    public static interface FeedbackListener {
        void needUpdate();
    }

    /**
     * 订阅源,用来请求
     */
    private String mAppKey = null;

    /**
     * 请求反馈建议的Thread
     */
    private FeedbackThread mThread;

    /**
     * 用于请求的时候传入个appkey
     */
    public static final String KEY_APPKEY = "key_appkey";

    private static final String KEY_FEEDBACK_LAST_TIME = "feedback_last_time";

    private static final String KEY_LAST_TIME = "key_last_time";

    /**
     * 默认订阅源
     */
    public static final String STR_APPKEY = "gallery-funny-android";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_activity);
        // This is null when the launching intent carries no KEY_APPKEY; it is passed to
        // FeedbackThread unchanged.
        mAppKey = getIntent().getStringExtra(KEY_APPKEY);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here means that coming back to the screen, as well as opening it the first
        // time, shows the latest replies.
        requestComments();
    }

    private void initUI() {

        final ListView listView = (ListView)findViewById(R.id.normal_item_list);
        TextView listViewEmpty = (TextView)findViewById(R.id.normal_item_list_empty);
        listView.setEmptyView(listViewEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // No adapter is set until the first fetch returns, hence the type check before the
                // cast. Only items whose content is an http or https link open, through whatever
                // app handles ACTION_VIEW.
                if (FeedbackListAdapter.class.isInstance(listView.getAdapter())) {
                    FeedbackListAdapter feedListAdapter = (FeedbackListAdapter)listView.getAdapter();
                    FeedbackItem item = (FeedbackItem)feedListAdapter.getItem(position);
                    if (isLink(item.content)) {
                        Intent intentStartUrl = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(item.content));
                        startActivity(intentStartUrl);
                    }
                }
            }
        });

        // 返回按钮
        View v = findViewById(R.id.back);
        v.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.label_feedback);

        // 发送反馈
        Button button = (Button)findViewById(R.id.feedback_send_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                postMessage();
            }

        });

    }

    private void requestComments() {
        // 请求反馈建议
        mThread = new FeedbackThread(new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                List<FeedbackItem> items = msg.getData().getParcelableArrayList(
                        FeedbackThread.KEY_FEEDBACK_ITEMS);
                if (items != null) {
                    ListView listView = (ListView)findViewById(R.id.normal_item_list);
                    FeedbackListAdapter adapter = new FeedbackListAdapter(
                            FeedbackActivity.this,
                            items);
                    listView.setAdapter(adapter);
                    // Scrolls to the last item of the list as it was returned.
                    listView.setSelection(items.size() - 1);
                    // 存储最新的时间
                    SharedPreferences p = getSharedPreferences(KEY_FEEDBACK_LAST_TIME, Context.MODE_PRIVATE);
                    // Every pubdate must be a decimal string for parseLong. The largest one, for
                    // example 1700 out of 1500 and 1700, becomes the baseline that needNotify
                    // compares against.
                    long maxTime = 0;
                    for (FeedbackItem item : items) {
                        if (maxTime < Long.parseLong(item.pubdate)) {
                            maxTime = Long.parseLong(item.pubdate);
                        }
                    }
                    p.edit().putLong(KEY_LAST_TIME, maxTime).commit();
                }
            }
        },
                mAppKey, this);
        mThread.start();

    }

    /**
     * 向服务器发送反馈意见
     */
    private void postMessage() {
        // The input is trimmed and cleared before the emptiness check, so a whitespace-only entry
        // is discarded and nothing is sent.
        final EditText editView = (EditText)findViewById(R.id.feedback_input_text);
        String msg = editView.getText().toString().trim();
        editView.setText("");
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        mThread = new FeedbackThread(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Once the post reports back, the input is reset and the list is refetched so the
                // new message appears.
                editView.setText("");
                editView.clearFocus();
                // 重新更新列表
                requestComments();
            }
        }, msg, mAppKey, this);
        mThread.start();
    }

    public static boolean isLink(String content) {
        return !StringUtils.isEmpty(content)
                && (content.toLowerCase().startsWith("http://") || content.toLowerCase()
                        .startsWith("https://"));
    }

    /**
     * Fetches the list in the background and calls listener.needUpdate when the server holds a
     * message newer than the saved baseline. For example, a baseline of 1500 with a newest time of
     * 1700 calls it, and 1500 with 1500 does not. With no baseline yet (0), the newest time is
     * stored without notifying, so the first check stays silent.
     */
    public static void needNotify(final Context context, String appKey,
            final FeedbackListener listener) {
        FeedbackThread thread = new FeedbackThread(new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                List<FeedbackItem> items = msg.getData().getParcelableArrayList(
                        FeedbackThread.KEY_FEEDBACK_ITEMS);
                SharedPreferences p = context.getSharedPreferences(KEY_FEEDBACK_LAST_TIME, Context.MODE_PRIVATE);
                long lastTime = p.getLong(KEY_LAST_TIME, 0L);
                long maxTime = 0;
                if (items != null) {
                    for (FeedbackItem item : items) {
                        if (maxTime < Long.parseLong(item.pubdate)) {
                            maxTime = Long.parseLong(item.pubdate);
                        }
                    }
                }
                // 如果服务器上的时间最新,则提示有新反馈
                if (lastTime > 0 && maxTime > lastTime) {
                    listener.needUpdate();
                }
                if (lastTime == 0) {
                    p.edit().putLong(KEY_LAST_TIME, maxTime).commit();
                }
            }
        },
                appKey, context);
        thread.start();
    }
}
