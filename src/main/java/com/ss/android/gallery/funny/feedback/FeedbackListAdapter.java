/*
 * Renders feedback messages as chat bubbles in a ListView. The user's own messages (type 0) sit on
 * the right with one background, and all others sit on the left with another. Items live in a
 * static list shared by every adapter instance, so building a new adapter replaces what any
 * earlier one shows.
 */
package com.ss.android.gallery.funny.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.gallery.funny.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackListAdapter extends BaseAdapter {

    private Context mContext;

    private static ArrayList<FeedbackItem> items = new ArrayList<FeedbackItem>();

    private LayoutInflater mInflater;

    /**
     * list must be non-null; its contents are copied into the shared list.
     */
    public FeedbackListAdapter(Context context, List<FeedbackItem> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        items.clear();
        items.addAll(list);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids do not stay the same when the list is replaced.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled view keeps its old children, so each field is rewritten below to keep an
        // earlier item's text or alignment from showing through.
        View convertView = view;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.feedback_item, null);
        }
        if (convertView != null) {
            FeedbackItem item = items.get(position);
            TextView feedbackText = (TextView)convertView
                    .findViewById(R.id.feedback_item_text);
            feedbackText.setText(item.content);
            TextView feedbackTime = (TextView)convertView
                    .findViewById(R.id.feedback_item_time);
            // pubdate is in seconds, and multiplying by 1000 gives the milliseconds Date expects;
            // for example, "60" becomes 60000 ms.
            Date date = new Date(Long.parseLong(item.pubdate) * 1000);
            feedbackTime.setText(date.toLocaleString());
            LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.feedback_item_area);
            // New layout params are made for each bind, so a recycled bubble does not keep the
            // opposite alignment rule from its previous item.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (item.type == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layout.setBackgroundDrawable(mContext.getResources().
                        getDrawable(R.drawable.feedbackbg));
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layout.setBackgroundDrawable(mContext.getResources().
                        getDrawable(R.drawable.feedbackbg1));
            }
            layout.setLayoutParams(params);
        }
        return convertView;
    }

}
