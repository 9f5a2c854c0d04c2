/*
 * A WebView that enables JavaScript, DOM storage, wide viewport, overview mode and multiple
 * windows and uses a plain WebViewClient. It starts with touch handling switched off, so touches
 * are handed to the parent until setTouchEnable(true) is called.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OverlayWebView extends WebView {

    private boolean mTouchEnable = false;

    public OverlayWebView(Context context) {
        super(context);
        init(context);
    }

    public OverlayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchEnable = false;
        setWebViewClient(new WebViewClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSupportMultipleWindows(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if( mTouchEnable ) {
            ret = super.onTouchEvent(event);
        } else {
            // Touches pass through to the parent while disabled
            ((ViewGroup)getParent()).onTouchEvent(event);
        }

        // Returns false while disabled, so this view does not consume the event; its parent must
        // be a ViewGroup or the cast throws.
        return ret;
    }

    public void setTouchEnable( boolean enable ) {
        mTouchEnable = enable;
    }

}
