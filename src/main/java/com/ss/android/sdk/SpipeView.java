/*
 * A FrameLayout that inflates its own layout once and handles digg and bury clicks for the item
 * bound to its embedded view. The item is read from the tag of ss_embedded_view, a
 * SpipeAdapter.ViewHolder carrying key, url, title, type and summary. A click starts an
 * ActionThread, whose reply comes back through mHandler to handleMsg. handleMsg checks that the
 * reply still matches the bound key, then shows a toast and updates the summary's flags, counts
 * and labels. mCurrentKey marks the item with a digg or bury request in flight, so repeat clicks
 * on it are ignored until a reply clears it.
 */
package com.ss.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ss.android.sdk.app.ActionThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.ActionData;
import com.ss.android.sdk.data.ItemSummary;

public class SpipeView extends FrameLayout {
    private View mView;
    private boolean mInited = false;
    /**
     * Package-private and not set in this class; the comments, retry and more listeners do nothing
     * while it is null.
     */
    SpipeAdapter mAdapter;
    private Context mContext;
    /**
     * Key of the item whose digg or bury request is pending, or null; compared against holder.key
     * in both click handlers.
     */
    private String mCurrentKey;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, normally the
     * UI thread, so ActionThread replies run handleMsg there and may touch views and show toasts.
     */
    final Handler mHandler = new Handler() {
        @ Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
    };

    public SpipeView(Context context) {
        super(context);
        mContext = context;
    }

    public SpipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SpipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * mInited keeps the layout from being inflated into this frame twice. mView is looked up after
     * inflating, so it is null if the layout lacks ss_embedded_view, and every handler below
     * returns early in that case.
     */
    @Override
    protected void onFinishInflate() {
        if (!mInited) {
            mInited = true;
            initView();
        }
        super.onFinishInflate();
        mView = findViewById(R.id.ss_embedded_view);
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.ss_spipe_view, this, true);
    }

    void showToast(int id) {
        Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
    }

    void showToast(CharSequence info) {
        Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handle messages from thread in main UI thread.
     */
    void handleMsg(Message msg) {
        // Each error code picks its own string; MSG_ACTION_OK leaves this initial value unused,
        // and any other message code returns at once.
        int resId = R.string.ss_error_network_error;

        switch (msg.what) {
        case SpipeData.MSG_ACTION_OK:
            break;
        case SpipeData.MSG_ACTION_ERROR_NO_CONNECTION:
            resId = R.string.ss_error_no_connections;
            break;
        case SpipeData.MSG_ACTION_ERROR_NETWORK_TIMEOUT:
            resId = R.string.ss_error_network_timeout;
            break;
        case SpipeData.MSG_ACTION_ERROR_NETWORK_ERROR:
        case SpipeData.MSG_ACTION_ERROR_UNKNOWN:
            resId = R.string.ss_error_network_error;
            break;
        default:
            return;
        }

        // A reply is applied only while the view still holds a ViewHolder whose key equals
        // action.mKey, so a reply for an item that has since been rebound to another one is
        // dropped.
        if (mView == null || msg.obj == null) {
            return;
        }
        Object tag = mView.getTag();
        if (tag == null || !(tag instanceof SpipeAdapter.ViewHolder) ||
            (!(msg.obj instanceof ActionData))) {
            return;
        }
        SpipeAdapter.ViewHolder holder = (SpipeAdapter.ViewHolder) tag;
        String key = holder.key;
        ActionData action = (ActionData) msg.obj;
        if (key == null || !key.equals(action.mKey) ||
            (action.mAction == null)) {
            return;
        }

        // Clearing the pending key lets the user try again. Favorite failures are silent, while
        // digg and bury failures toast the string chosen above.
        if(msg.what != SpipeData.MSG_ACTION_OK) {
            mCurrentKey = null;
            if (!action.mAction.equals(SpipeData.ACTION_FAVORITE)) {
                showToast(resId);
            }
             return;
        }
        ItemSummary summary = holder.summaryData;
        // On success without a positive count from the reply, the count is derived locally:
        // mDiggCount 7 with mNewCount 0 gives 8. The digg flag is set even on a duplicate reply,
        // so later clicks show a hint instead of sending again; the label changes only for a
        // positive count.
        if (action.mAction.equals(SpipeData.ACTION_DIGG)) {
             mCurrentKey = null;
             if (action.mSuccess) {
                 if (action.mNewCount <= 0 && summary != null) {
                     action.mNewCount = summary.mDiggCount + 1;
                 }
                 showToast(R.string.ss_digg_ok);
             }
             else {
                 showToast(R.string.ss_dup_digg_or_bury);
             }
             if (summary != null) {
                 summary.mFlagDigg = true;
                 if (action.mNewCount > 0) {
                     summary.mDiggCount = action.mNewCount;
                     holder.diggCount.setText(String.valueOf(summary.mDiggCount));
                 }
             }
        }
         else if (action.mAction.equals(SpipeData.ACTION_BURY)) {
             mCurrentKey = null;
             if (action.mSuccess) {
                 // Same rule as for digg: mBuryCount 2 with mNewCount 0 becomes 3 and is shown in
                 // holder.buryCount.
                 if (action.mNewCount <= 0 && summary != null) {
                     action.mNewCount = summary.mBuryCount + 1;
                 }
                 showToast(R.string.ss_bury_ok);

             } else {
                 showToast(R.string.ss_dup_digg_or_bury);
             }

             if (summary != null) {
                 summary.mFlagBury = true;
                 if (action.mNewCount > 0) {
                     summary.mBuryCount = action.mNewCount;
                     holder.buryCount.setText(String.valueOf(summary.mBuryCount));
                 }
             }
         }
         else if (action.mAction.equals(SpipeData.ACTION_FAVORITE)) {
             // Favorite replies update only the summary: no toast, no label, and mCurrentKey is
             // left as it is.
             if (summary != null) {
                 summary.mFlagFavorite = true;
                 if (action.mNewCount > 0) {
                     summary.mFavoriteCount = action.mNewCount;
                 }
             }
         }
    }

    /**
     * Does nothing when there is no holder, key or summary, or when this key already has a request
     * pending. An item already dug or buried only gets a hint, so digg and bury exclude each other
     * per item. Otherwise it records the key as pending and starts an ActionThread with url,
     * title, type code (0 for null) and key. The reply arrives via mHandler.
     */
    void onDiggClick() {
        if (mView == null) {
            return;
        }
        Object tag = mView.getTag();
        if (tag == null || !(tag instanceof SpipeAdapter.ViewHolder)) {
            return;
        }
        SpipeAdapter.ViewHolder holder = (SpipeAdapter.ViewHolder) tag;
        String key = holder.key;
        if (key == null) {
            return;
        }
        ItemSummary summary = holder.summaryData;
        if (summary == null || key.equals(mCurrentKey)) {
             return;
        }
        if (summary.mFlagDigg) {
             showToast(R.string.ss_hint_digg);
             return;
        }
        if (summary.mFlagBury) {
             showToast(R.string.ss_hint_bury);
             return;
        }

        mCurrentKey = key;
        int type = 0; 
        if (holder.itemType != null) {
            type = holder.itemType.getValue();
        }
        ActionThread thread = new ActionThread(mContext, mHandler, SpipeData.ACTION_DIGG, holder.url, holder.title, type, 
                key);
        thread.start();
    }

    /**
     * Mirrors onDiggClick but checks the bury flag first, so an item flagged both ways shows the
     * bury hint here.
     */
    void onBuryClick() {
        if (mView == null) {
            return;
        }
        Object tag = mView.getTag();
        if (tag == null || !(tag instanceof SpipeAdapter.ViewHolder)) {
            return;
        }
        SpipeAdapter.ViewHolder holder = (SpipeAdapter.ViewHolder) tag;
        String key = holder.key;
        if (key == null) {
            return;
        }
        ItemSummary summary = holder.summaryData;
        if (summary == null || key.equals(mCurrentKey)) {
             return;
        }
        if (summary.mFlagBury) {
             showToast(R.string.ss_hint_bury);
             return;
        }
        if (summary.mFlagDigg) {
             showToast(R.string.ss_hint_digg);
             return;
        }

        mCurrentKey = key;
        int type = 0; 
        if (holder.itemType != null) {
            type = holder.itemType.getValue();
        }
        ActionThread thread = new ActionThread(mContext, mHandler, SpipeData.ACTION_BURY,  holder.url, holder.title, type, 
            key);
        thread.start();
    }

    final OnClickListener mDiggListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onDiggClick();
        }
    };

    final OnClickListener mBuryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBuryClick();
        }
    };

    /**
     * Passes this view itself so the adapter can tell which SpipeView was clicked.
     */
    final OnClickListener mCommentsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapter != null) {
                mAdapter.onCommentsClick(SpipeView.this);
            }
        }

    };

    final OnClickListener mRetryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapter != null) {
                mAdapter.onRetryClick(SpipeView.this);
            }
        }

    };

    final OnClickListener mMoreListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapter != null) {
                mAdapter.onMoreClick(SpipeView.this);
            }
        }

    };
}
