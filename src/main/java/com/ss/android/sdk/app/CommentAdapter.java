/*
 * Backs a list of comments, turning each CommentItem into a row showing user, time, text, source
 * platform and a rounded avatar. The constructor precomputes a platform-to-label map and an avatar
 * size from resources. getView recycles rows through ViewHolder and hands the avatar to the
 * inherited bindImage, keyed by the MD5 of its URL. The two image loaders pass that same key to
 * ImageManager, so an avatar downloaded and saved by loadImageRemote is the file loadImageLocal
 * reads back, and both return a rounded copy.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.sdk.R;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.util.BitmapUtils;
import com.ss.android.sdk.util.DigestUtils;
import com.ss.android.sdk.util.MultiIconAdapter;
import com.ss.android.sdk.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CommentAdapter extends MultiIconAdapter<String, Void> {

    Context mContext;
    LayoutInflater mInflater;
    List<CommentItem> mList;
    HashMap<String, String> mMap;
    SimpleDateFormat mDateFormat;
    ImageManager mImageMgr;
    int mMaxWidth;
    int mMaxHeight;

    public CommentAdapter(Context context) {
        super(true, R.drawable.ss_avatar_rounded, 0);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = new ArrayList<CommentItem>();
        mMap = new HashMap<String, String>();

        // Each label is the localized from prefix followed by the verbose platform name at the
        // same index, so PLATFORM_NAMES and PLATFORM_VERBOSE must stay aligned in length and
        // order.
        String from = context.getString(R.string.ss_from);
        for (int i = 0; i < SpipeData.PLATFORM_NAMES.length; i++) {
            String s =  from + context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            mMap.put(SpipeData.PLATFORM_NAMES[i], s);
        }

        mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        mImageMgr = new ImageManager();
        mMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        // Avatars are bounded to a square whose side is the configured avatar dimension in pixels.
        mMaxHeight = mMaxWidth;
    }

    /**
     * The given list is kept by reference, not copied; null is replaced by an empty list so
     * getCount and getView never see null.
     */
    public void setList(List<CommentItem> list) {
        if (list == null) {
            mList = new ArrayList<CommentItem>();
        }
        else {
            mList = list;
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null rather than throwing; getView has no such guard.
        return (position >= 0 && position < mList.size()) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ss_comment_row, null, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.ss_avatar);
            holder.user = (TextView) convertView.findViewById(R.id.ss_user);
            holder.time = (TextView) convertView.findViewById(R.id.ss_time);
            holder.content = (TextView) convertView.findViewById(R.id.ss_content);
            holder.from = (TextView) convertView.findViewById(R.id.ss_from);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        CommentItem item = mList.get(position);
        holder.user.setText(item.mUserName);

        // The publish time is stored in seconds and multiplied by 1000 for Date, so a timestamp of
        // 1000 becomes 1000000 ms.
        String time = mDateFormat.format(new Date(item.mPushlishTime * 1000));
        holder.time.setText(time);

        holder.content.setText(item.mContent);

        // Unknown or missing platform names show an empty label instead of null.
        String platform = "";
        if (item.mPlatform != null) {
            platform = mMap.get(item.mPlatform);
            if (platform == null) {
                platform = "";
            }
        }
        holder.from.setText(platform);

        String uri = item.mAvatar;
        // The MD5 hex of the avatar URL serves as the cache key, so the same URL always maps to
        // the same stored file name.
        String key = DigestUtils.md5Hex(uri);
        bindImage(key, uri, null, holder.avatar);

        return convertView;
    }
    
    static class ViewHolder {
        public ImageView avatar;
        public TextView user;
        public TextView time;
        public TextView content;
        public TextView from;
    }

    @Override
    protected Bitmap loadImageLocal(String key, String uri, Void extra) {
        try {
            Bitmap bm = mImageMgr.getAvatarImage(key, mMaxWidth, mMaxHeight);
            return (bm != null) ? mImageMgr.makeRoundedBitmap(bm) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Bitmap loadImageRemote(String key, String uri, Void extra) {
        try {
            // The same MAX_AVATAR_SIZE is passed here as when ImageManager reads the cached file
            // back.
            byte[] data = NetworkUtils.downloadFile(ImageManager.MAX_AVATAR_SIZE, uri);
            if (data != null && data.length != 0) {
                Bitmap bm = BitmapUtils.decodeBitmap(data, mMaxWidth, mMaxHeight);
                if (bm != null) {
                    // Raw bytes are saved only after they decode to a bitmap, so this method never
                    // writes undecodable data to the cache.
                    mImageMgr.saveAvatarImage(data, key);
                    return mImageMgr.makeRoundedBitmap(bm);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
