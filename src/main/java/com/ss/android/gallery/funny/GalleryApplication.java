/*
 * Sets up the funny-gallery application. The constructor passes fixed identifiers to the base
 * class and sets the ad keys before onCreate runs. createAppConfig, which getAppConfig calls,
 * builds the per-app config. onCreate finishes base setup, then initialises the Tieba SDK and the
 * third-party key, channel and id settings.
 */
package com.ss.android.gallery.funny;

import com.baidu.tiebasdk.TiebaSDK;
import com.ss.android.gallery.base.BaseGalleryApplication;
import com.ss.android.newmedia.BaseAppConfig;
import com.ss.android.newmedia.ad.AdConfig;
import com.ss.android.thirdparty.AppIdConfig;
import com.ss.android.thirdparty.AppKeyConfig;
import com.ss.android.thirdparty.ChannelConfig;
import com.ss.android.thirdparty.KeyPairConfig;

public class GalleryApplication extends BaseGalleryApplication
{
    public GalleryApplication()
    {
        super("funny_gallery", "13", "gallery-funny-android", 1);
        AdConfig.init("YOUR_AD_APP_KEY", "YOUR_AD_APP_ID", "YOUR_AD_APP_SECRET");
    }

    /**
     * Builds a new AppConfig on every call, using the path "/funnygallery". For a package name
     * like "a.b.google" the id passed is null; any other package gets the configured id.
     */
    protected AppConfig createAppConfig()
    {
        String s;
        String s1;
        String s2;
        // Builds from the Google Play package get no WeChat app id
        if (getPackageName().endsWith(".google"))
            s2 = null;
        else
            s2 = "YOUR_WECHAT_APP_ID";

        s = s2;
        s1 = "/funnygallery";
        return new AppConfig(this, s1, s);
    }

    @Override
    protected BaseAppConfig getAppConfig()
    {
        return createAppConfig();
    }

    @Override
    public void onCreate()
    {
        // Base startup runs before any SDK or third-party config is initialised.
        super.onCreate();
        TiebaSDK.init(this);
        KeyPairConfig.init("YOUR_KEY_ID", "YOUR_KEY_SECRET");
        ChannelConfig.init("YOUR_CHANNEL_ID");
        AppKeyConfig.init("YOUR_APP_NAME", "YOUR_APP_SECRET");
        AppIdConfig.init(420118);
    }
}
