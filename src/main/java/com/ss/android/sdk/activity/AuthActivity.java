/*
 * Opens a login page in a WebView for the URL given as intent data and watches navigation for a
 * callback URL. When a navigation starts with SpipeData.SS_NAME, that URL and any platform extra
 * are returned as RESULT_OK data and the activity finishes. Progress from the chrome client shows
 * a progress bar, which a delayed callback hides 500 ms after loading completes or fails.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.sdk.R;
import com.ss.android.sdk.app.SpipeData;

public class AuthActivity extends Activity {

    // key to identify the url passed in.
    final static String KEY_CALLBACK_URL = "callback";
    // key to identify the platform.
    final static String KEY_PLATFORM = "platform";

    WebView mWebview;
	String mPlatform;

    ProgressBar mProgressBar;

	Handler mHandler;

    @ Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        final Intent intent = getIntent();
        final String url = intent.getDataString();

        // Only URLs starting with "http" (which includes https) are loaded. finish() does not end
        // onCreate, so the setup has to sit in the else branch.
        if ( url == null || (!url.startsWith("http")) ) {
            finish();
        } else {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey(KEY_PLATFORM)) {
                    mPlatform = bundle.getString(KEY_PLATFORM);
                }
            }

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.ss_auth_activity);

            View back = findViewById(R.id.ss_back);
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AuthActivity.this.finish();
                }

            });
            final TextView tv = (TextView) findViewById(R.id.ss_title);
            tv.setText(R.string.ss_auth_title);

            mProgressBar = (ProgressBar) findViewById(R.id.ss_htmlprogessbar);

            // Cookies are accepted so that cookies set by the pages during login are kept.
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            mWebview = (WebView) findViewById(R.id.ss_webview);
            final WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setBuiltInZoomControls(true);
            // With this client set, navigations go through shouldOverrideUrlLoading and stay in
            // this WebView instead of leaving the app.
            mWebview.setWebViewClient(new MyWebViewClient());
            mWebview.setWebChromeClient(new MyWebChromeClient());
 
            mWebview.loadUrl(url);
            Log.d("Spipe_Auth", "url: " + intent.getData().getPath());
        }
    }

    /**
     * Returning true stops the WebView from loading the callback URL, and the activity finishes
     * with it as the result; false lets the WebView load any other URL itself.
     */
    boolean onLoadUrl(String url) {
        boolean ret = false;
        if (url.startsWith(SpipeData.SS_NAME)) {
            final Intent intent = new Intent();
            intent.putExtra(KEY_CALLBACK_URL, url);
            if (mPlatform != null) {
                intent.putExtra(KEY_PLATFORM, mPlatform);
            }
            setResult(RESULT_OK, intent);
            finish();
            ret = true;
        }
        return ret;
    }

    /**
     * Cancels any pending hide, so a page that starts loading within 500 ms of the last one keeps
     * the bar visible; it fades the bar in only if it is not already showing.
     */
    void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
        mHandler.removeCallbacks(mHideCallback);
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            final Animation animIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mProgressBar.startAnimation(animIn);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar(){
        if(mProgressBar.getVisibility() == View.VISIBLE){
            final Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            mProgressBar.startAnimation(anim);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Removing before posting keeps at most one hide queued, and each call restarts the 500 ms
     * wait.
     */
    public void hideDelayed() {
        mHandler.removeCallbacks(mHideCallback);
        mHandler.postDelayed(mHideCallback, 500);
    }

    Runnable mHideCallback = new Runnable() {

        @Override
        public void run() {
            hideProgressBar();
        }
        
    };

    class MyWebViewClient extends WebViewClient {
        @ Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onLoadUrl(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // An error may stop progress short of 100, so the bar is hidden here as well.
            hideDelayed();
        }
        

    };

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            // Progress 100 means the page has finished loading.
            if (newProgress >= 100) {
                hideDelayed();
            }
        }


    }

}
