/*
 * Switches a list footer view between hidden, loading and error-with-retry states. Each error
 * method sets its message and then shows the retry button with the spinner hidden, while
 * showLoading does the reverse; subclasses decide what a retry click does.
 */
package com.ss.android.sdk.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ss.android.sdk.R;

public abstract class ListFooter {

    private View mView;
    private View mLoadingView;
    private TextView mText;
    private Button mRetry;

    /**
     * The view must contain ss_loading, ss_text and ss_retry children; if ss_retry is missing,
     * setting its listener throws.
     */
    public ListFooter(View view) {
        mView = view;
        mLoadingView = mView.findViewById(R.id.ss_loading);
        mText = (TextView) mView.findViewById(R.id.ss_text);
        mRetry = (Button) mView.findViewById(R.id.ss_retry);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRetryClick();
            }
        });
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }

    public void showLoading() {
        mView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mRetry.setVisibility(View.GONE);
        mText.setText(R.string.ss_loading);
    }

    public void showNoConnection() {
        mText.setText(R.string.ss_error_no_connections);
        showRetry();
    }

    public void showNetworkError() {
        mText.setText(R.string.ss_error_network_error);
        showRetry();
    }

    public void showNetworkTimeout() {
        mText.setText(R.string.ss_error_network_timeout);
        showRetry();
    }

    public void showError() {
        mText.setText(R.string.ss_error_unknown);
        showRetry();
    }

    /**
     * Makes the footer visible in case it was hidden, since the error methods can be called
     * without a prior showLoading.
     */
    private void showRetry() {
        mView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mRetry.setVisibility(View.VISIBLE);
    }

    protected abstract void onRetryClick();
}
