/*
 * Shows one stored image full screen in a touch-zoomable view. onCreate removes the title, sets
 * the layout and fullscreen flag, then init reads the "tag" and "name" extras, loads the bitmap
 * through ImageManager with 1024 as both size arguments and hands it to the view.
 */
package com.ss.android.gallery.funny.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ss.android.common.app.AbsActivity;
import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.gallery.funny.ImageManager;
import com.ss.android.gallery.funny.R;

public class ImageZoomActivity extends AbsActivity {
    /**
     * Extra keys that callers must set in the launching intent; init reads both.
     */
    public static final String BUNDLE_IMAGE_NAME = "name";
    public static final String BUNDLE_IMAGE_TAG = "tag";

    protected String mImageName;
    protected String mImageTag;
    private ImageViewTouch mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_zoom_activity);
        Window w = this.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        init();
    }

    protected void init() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mImageTag = bundle.getString(BUNDLE_IMAGE_TAG);
        mImageName = bundle.getString(BUNDLE_IMAGE_NAME);
        mImageView = (ImageViewTouch) findViewById(R.id.imageView1);

        ImageManager imageManager = new ImageManager(this);
        Bitmap bitmap = imageManager.getImage(mImageTag, mImageName, 1024, 1024);
        
        mImageView.setImageBitmapReset(bitmap, 0, true);
    }
}
