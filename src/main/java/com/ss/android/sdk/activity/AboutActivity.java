/*
 * Shows an about screen with a title bar, a paged gallery of app entries with a dot indicator, and
 * a list of option rows. App entries are spread over gallery pages of VIEW_IDS.length slots each.
 * The page count comes from a ceiling division and sets both AppAdapter.getCount and the indicator
 * size. Each filled slot is tagged with its index into the parallel icon, name and package arrays.
 * Clicks on a page are mapped back to a slot by hit-testing the page's last touch point. Each
 * option row is tagged with its position, which handleOptionClick receives.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.sdk.R;
import com.ss.android.sdk.view.AppGalleryPageView;
import com.ss.android.sdk.view.DotIndicatorView;

public class AboutActivity extends Activity {

    /**
     * Order in which entries appear in the gallery; each value indexes the parallel arrays below,
     * so every value must be smaller than their length.
     */
    static final int[] APP_INDICES = {
        0, 1, 2,
        3, 4, 5,
        6
    };

    static final int[] APP_LIST_ICON = {
        R.drawable.ss_app_icon_funnygallery, 
        R.drawable.ss_app_icon_rent,
        R.drawable.ss_app_icon_newhouse,
        R.drawable.ss_app_icon_house,
        R.drawable.ss_app_icon_news,
        R.drawable.ss_app_icon_diary,
        R.drawable.ss_app_icon_agency
    };

    static final int[] APP_LIST_VERBOSE = {
        R.string.ss_app_name_funnygallery,
        R.string.ss_app_name_rent,
        R.string.ss_app_name_newhouse,
        R.string.ss_app_name_house,
        R.string.ss_app_name_news,
        R.string.ss_app_name_diary,
        R.string.ss_app_name_agency

    };

    /**
     * Parallel to APP_LIST_ICON and APP_LIST_VERBOSE: entry i is the package for icon i and name
     * i, so all three arrays must keep the same order and length.
     */
    static final String[] APP_LIST_PACKAGE = {
        "com.ss.android.gallery.funny",
        "com.songshulin.android.rent",
        "com.songshulin.android.newhouse",
        "com.songshulin.android.house",
        "com.songshulin.android.news",
        "com.songshulin.android.diary",
        "com.songshulin.android.agency"
    };

    /**
     * Slot ids on one gallery page; the array length is the number of entries per page, used both
     * for paging and for hit-testing.
     */
    static final int [] VIEW_IDS = {
        R.id.ss_item1,
        R.id.ss_item2,
        R.id.ss_item3
    };

    DotIndicatorView mDotIndicator;
    int mAppPageCount;

    LayoutInflater mInflater;

    // option list
    final static int INDEX_USE_SDK = 0;
    /**
     * These indices equal positions in OPTION_LIST_TEXT, because each row is tagged with its loop
     * index when it is built.
     */
    final static int INDEX_FEEDBACK = 1;
    final static int[] OPTION_LIST_TEXT = {
        R.string.ss_option_use_sdk,
        R.string.ss_option_share
    };

    @ Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = LayoutInflater.from(this);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_about_activity);

        View back = findViewById(R.id.ss_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }

        });
        final TextView tv = (TextView) findViewById(R.id.ss_title);
        tv.setText(R.string.ss_about_title);


        // Gallery
        final Gallery gallery = (Gallery) findViewById(R.id.ss_app_gallery);
        mDotIndicator = (DotIndicatorView) findViewById(R.id.ss_dot_indicator);

        // Ceiling division: 7 entries and 3 slots give (7 + 3 - 1) / 3 = 3 pages, and the last
        // page has one filled slot.
        mAppPageCount = (APP_INDICES.length + VIEW_IDS.length - 1) / VIEW_IDS.length;

        mDotIndicator.setSize(mAppPageCount);

        final AppAdapter adapter = new AppAdapter();
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
                // Keeps the indicator within the size it was given by setSize.
                if (pos >= 0 && pos < mAppPageCount) {
                    mDotIndicator.setCurrentPos(pos);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Only AppGalleryPageView pages record the touch point needed to find the clicked
                // slot.
                if (view instanceof AppGalleryPageView) {
                    handleAppPageClick((AppGalleryPageView) view);
                }
            }

        });

        final View.OnClickListener optionListener = new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                final Object tag = clicked.getTag();
                if (tag != null && (tag instanceof Integer)) {
                    final int index = (Integer) tag;
                    handleOptionClick(index);
                }
            }
        };

        // option list
        final LinearLayout optionList = (LinearLayout) findViewById(R.id.ss_option_list);
        final int totalCount = OPTION_LIST_TEXT.length;

        // totalCount is passed in so each row can choose its background from its position in the
        // list.
        for (int i = 0; i < totalCount; i++) {
            final View view = getOptionView(optionList, totalCount, i, OPTION_LIST_TEXT[i]);
            view.setOnClickListener(optionListener);
            optionList.addView(view);
        }

        

    }

    private View getOptionView(ViewGroup parent, int totalCount, int index, int textId) {
        final View view = mInflater.inflate(R.layout.ss_option_item, parent, false);
        view.setTag(Integer.valueOf(index));

        final int res;
        // A single row gets the sole background; otherwise the first row gets head, the last gets
        // end and the rest get center, so two options get head and end.
        if (totalCount == 1) {
            res = R.drawable.ss_itembg_sole;
        } else if (index == 0) {
            res = R.drawable.ss_itembg_head;
        } else if (index + 1 == totalCount) {
            res = R.drawable.ss_itembg_end;
        } else {
            res = R.drawable.ss_itembg_center;
        }

        final TextView text = (TextView) view.findViewById(R.id.ss_option_text);
        text.setText(textId);
        view.setBackgroundResource(res);
        return view;
    }

    void handleOptionClick(int index) {
        switch (index) {
        case INDEX_USE_SDK:
            break;
        case INDEX_FEEDBACK:
            break;
        default:
            break;
        }
    }

    /**
     * The page records its last touch point, and getHitRect gives each slot's bounds in the page's
     * coordinates, so the two can be compared directly. The first visible slot containing the
     * point is handled. Slots that are gone are skipped, so the empty slots on the last page never
     * match.
     */
    void handleAppPageClick(AppGalleryPageView view) {
        final Rect rect = new Rect();
        final int x = (int) view.getLastX();
        final int y = (int) view.getLastY();

        for (int i = 0; i < VIEW_IDS.length; i++) {
            final View subView = view.findViewById(VIEW_IDS[i]);
            if (subView != null && subView.getVisibility() == View.VISIBLE) {
                subView.getHitRect(rect);
                if (rect.contains(x, y)) {
                    handleAppItemClick(subView);
                    return;
                }
            }
        }
    }

    /**
     * Slot tags hold an index into the parallel app arrays, or -1 for empty slots.
     */
    void handleAppItemClick(View view) {
        final Object tag = view.getTag();
        if (tag instanceof Integer) {
            final int index = (Integer) tag;
            if (index >= 0 && index >= APP_LIST_PACKAGE.length) {
            }
        }

    }


    /**
     * Items are pages, not apps: getItem returns null and the item id is just the position.
     */
    class AppAdapter extends BaseAdapter {
        public AppAdapter() {

        }

        @Override
        public int getCount() {
            return mAppPageCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflating with a null root drops the layout's own layout params, so Gallery params
            // are set here once, when a new page view is created.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ss_gallery_page, null, false);
                convertView.setLayoutParams(new Gallery.LayoutParams(
                        Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.WRAP_CONTENT));
            }

            // Slot k of page p shows entry p * 3 + k. On page 2 that gives 6, 7 and 8, and only 6
            // is below 7, so the other two are hidden and tagged -1. Every slot is reset on each
            // call because a reused view still holds an earlier page.
            int appIndex = position * VIEW_IDS.length;

            for (int i = 0; i < VIEW_IDS.length; i++) {
                final View view = convertView.findViewById(VIEW_IDS[i]);

                if (appIndex >= APP_INDICES.length) {
                    view.setVisibility(View.GONE);
                    view.setTag(Integer.valueOf(-1));
                } else {
                    view.setVisibility(View.VISIBLE);
                    final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    final TextView name = (TextView) view.findViewById(R.id.name);
                    final int index = APP_INDICES[appIndex];
                    icon.setImageResource(APP_LIST_ICON[index]);
                    name.setText(APP_LIST_VERBOSE[index]);
                    view.setTag(Integer.valueOf(index));
                }
                appIndex++;
            }

            return convertView;
        }
    }

}
