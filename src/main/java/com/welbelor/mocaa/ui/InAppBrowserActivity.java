/*
 * Hosts a WebView that shows a URL or an image banner and turns the page's navigations into an
 * Activity result for the caller. onCreate reads the launch extras, shows the optional frames and
 * controls, and starts the load. BrowserWebViewClient passes every navigation and every page start
 * through handleUrl, which recognises the answer URLs and either finishes or forwards a coupon.
 * Every exit goes through finishWithResult, so only the first result is set. closeBrowser first
 * records the do-not-open checkboxes against the launch URL.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's web page activity. kKEY_ACTIVITY_TYPE: 0 popup or banner, 1 login, 2 coupon,
 * 3 agreement. A page answers by loading one of these URLs:
 * <packageName>://mocaa?code=... (login: RESULT_OK with "code" and "state"; without a code
 * RESULT_CANCELED),
 * wmp://Close# (same as the close buttons), wmp://Agree# (RESULT_OK with "isAgreement" true),
 * wmp://Coupon#<url-encoded JSON> (coupon: HostActivity.raiseCouponListener, the page stays open).
 * Closing gives RESULT_CANCELED; a page load error gives RESULT_PAGE_ERROR with "exception".
 * Every result of a banner echoes kBANNER_ID and kBANNER_CODE.
 */
public class InAppBrowserActivity extends Activity {
    private static final String TAG = MocaaLog.LogTag.MocaaInAppBrowser.toString();

    /**
     * Distinct from RESULT_OK (-1), RESULT_CANCELED (0) and RESULT_FIRST_USER (1), so the caller
     * can tell a load failure from the normal outcomes.
     */
    public static final int RESULT_PAGE_ERROR = 3000;

    private static final int kTYPE_COUPON = 2;
    private static final int kTYPE_AGREEMENT = 3;

    private static final String kCLOSE_PREFIX = "wmp://close#";
    private static final String kAGREE_PREFIX = "wmp://agree#";
    private static final String kCOUPON_PREFIX = "wmp://coupon#";

    private int mActivityType;
    private String mUrl;
    private String mRedirectPrefix;
    private WebView mWebView;
    private ProgressBar mProgress;
    private CheckBox mDoNotOpenAgain;
    private CheckBox mDoNotOpenToday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        Intent intent = getIntent();
        mActivityType = intent.getIntExtra("kKEY_ACTIVITY_TYPE", 0);
        mUrl = intent.getStringExtra("kKEY_URL");
        // This is the login redirect prefix, built from this app's package name; handleUrl
        // lowercases both sides before comparing.
        mRedirectPrefix = getPackageName() + "://mocaa";

        showIf(R.id.browserTopFrame, intent.getBooleanExtra("kKEY_USE_TOP_FRAME", false));
        showIf(R.id.browserBottomFrame, intent.getBooleanExtra("kKEY_USE_BOTTOM_FRAME", false));
        showIf(R.id.browserDoNotOpenAgain, intent.getBooleanExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false));
        showIf(R.id.browserDoNotOpenToday, intent.getBooleanExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false));
        showIf(R.id.browserScrollTop, intent.getBooleanExtra("kKEY_USE_USE_SCROLL_TOP", false));

        // closeBrowser reads both checkboxes whatever their visibility, so the layout must always
        // contain them.
        mDoNotOpenAgain = findViewById(R.id.browserDoNotOpenAgain);
        mDoNotOpenToday = findViewById(R.id.browserDoNotOpenToday);
        mProgress = findViewById(R.id.browserProgress);
        mWebView = findViewById(R.id.browserWeb);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new BrowserWebViewClient());

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBrowser();
            }
        };
        findViewById(R.id.browserTopClose).setOnClickListener(closeListener);
        findViewById(R.id.browserBottomClose).setOnClickListener(closeListener);
        findViewById(R.id.browserScrollTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.scrollTo(0, 0);
            }
        });

        MocaaLog.logDebug(TAG, "open type " + mActivityType + " : " + mUrl);
        if (intent.getBooleanExtra("kKEY_USE_IMAGE_HTML_FRAME", false)) {
            // An image banner: the URL is the image itself, shown full width.
            String html = "<html><body style=\"margin:0\"><img src=\"" + TextUtils.htmlEncode(mUrl)
                    + "\" style=\"width:100%\"/></body></html>";
            // The URL is HTML-escaped before it goes into the src attribute, so quotes and
            // ampersands stay part of the address.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else if (intent.getBooleanExtra("kKEY_AUTH_HEADER", false)) {
            // Loads the same URL, sent with the request headers that MocaaSDK.getWebViewHeader
            // returns.
            mWebView.loadUrl(mUrl, MocaaSDK.getWebViewHeader());
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    private void showIf(int id, boolean show) {
        findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        closeBrowser();
    }

    /**
     * Every result Intent starts here. For a banner launch (kIS_BANNER) it copies the banner id
     * and code from the launch Intent; otherwise it starts empty, and callers add their own extras
     * on top.
     */
    private Intent makeResultData() {
        Intent data = new Intent();
        if (getIntent().getBooleanExtra("kIS_BANNER", false)) {
            data.putExtra("kBANNER_ID", getIntent().getIntExtra("kBANNER_ID", 0));
            data.putExtra("kBANNER_CODE", getIntent().getStringExtra("kBANNER_CODE"));
        }
        return data;
    }

    private void finishWithResult(int resultCode, Intent data) {
        if (isFinishing()) {
            return;
        }
        setResult(resultCode, data);
        finish();
    }

    private void closeBrowser() {
        // Both lists are written before finishing and are keyed by the launch URL mUrl, not by the
        // page's current URL.
        if (mDoNotOpenAgain.isChecked()) {
            MocaaDoNotOpenNeverList.getInstance(this).addURL(mUrl);
        }
        if (mDoNotOpenToday.isChecked()) {
            MocaaDoNotOpenTodayList.getInstance(this).addURL(mUrl);
        }

        Intent data = makeResultData();
        // Only an agreement page reports isAgreement false on close; other types get just the
        // banner extras.
        if (kTYPE_AGREEMENT == mActivityType) {
            data.putExtra("isAgreement", false);
        }
        finishWithResult(RESULT_CANCELED, data);
    }

    /**
     * Returns true when the URL is one of the page's answers and has been handled here.
     */
    private boolean handleUrl(String url) {
        // Lowercasing makes the prefix checks case-insensitive. The original url is still used for
        // query parsing and the coupon payload, so their case is kept.
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith(mRedirectPrefix.toLowerCase())) {
            String code = Uri.parse(url).getQueryParameter("code");
            // Example: <package>://mocaa?state=x with no code, or with an empty code, counts as a
            // cancelled login. ?code=abc&state=x gives RESULT_OK with code abc and state x, and
            // state is null when absent.
            if (TextUtils.isEmpty(code)) {
                finishWithResult(RESULT_CANCELED, makeResultData());
            } else {
                finishWithResult(RESULT_OK, makeResultData().putExtra("code", code)
                        .putExtra("state", Uri.parse(url).getQueryParameter("state")));
            }
        } else if (lowerUrl.startsWith(kCLOSE_PREFIX)) {
            closeBrowser();
        } else if (lowerUrl.startsWith(kAGREE_PREFIX)) {
            finishWithResult(RESULT_OK, makeResultData().putExtra("isAgreement", true));
        } else if (kTYPE_COUPON == mActivityType && lowerUrl.startsWith(kCOUPON_PREFIX)) {
            // Coupon answers count only on a coupon page; on any other type this URL falls through
            // to false and loads normally. The text after the prefix is URL-decoded, and the page
            // stays open.
            HostActivity.raiseCouponListener(Uri.decode(url.substring(kCOUPON_PREFIX.length())));
        } else {
            // Returning false lets the WebView navigate to a URL that is not an answer.
            return false;
        }
        return true;
    }

    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A server redirect may reach the answer URLs without shouldOverrideUrlLoading.
            if (!isFinishing() && handleUrl(url)) {
                // The handled answer URL is not loaded any further, and the progress bar is never
                // shown for it.
                view.stopLoading();
                return;
            }
            mProgress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgress.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MocaaLog.logError(TAG, "page error " + errorCode + " " + description + " : " + failingUrl);
            // The error reaches the caller as a JSON string in the exception extra, holding
            // error_code, description and url. A JSONException from put is only logged, leaving
            // whichever fields were already added.
            JSONObject exception = new JSONObject();
            try {
                exception.put("error_code", errorCode);
                exception.put("description", description);
                exception.put("url", failingUrl);
            } catch (JSONException e) {
                MocaaLog.logError(TAG, e);
            }
            finishWithResult(RESULT_PAGE_ERROR, makeResultData().putExtra("exception", exception.toString()));
        }
    }
}
