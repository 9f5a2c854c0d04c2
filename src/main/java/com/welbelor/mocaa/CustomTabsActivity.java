/*
 * Runs a browser round trip for an authorization code, across more than one instance of this
 * activity. onResume opens the URL once; a redirect that arrives in onCreate or onNewIntent is
 * captured by takeRedirect; and finishWithCode sets the result. The code travels through the
 * static parent Intent, which is the state the instances share, so it has to be set before the
 * activity starts if a result is wanted.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Opens kKEY_URL in the browser and waits for the redirect to com.welbelor.mocaa.customtabs://mocaa.
 * The redirect's "code" and "state" go into the parent Intent set by setParentIntent, and also into
 * this activity's result. Coming back from the browser without a redirect finishes with
 * RESULT_CANCELED.
 */
public class CustomTabsActivity extends Activity {
    private static final String TAG = MocaaLog.LogTag.MocaaAuth.toString();
    private static final String REDIRECT_SCHEME = "com.welbelor.mocaa.customtabs";

    private static Intent sParentIntent = null;

    /**
     * Tells the first resume, which opens the browser, apart from the resume after returning,
     * which finishes.
     */
    private boolean mBrowserOpened = false;

    public static void setParentIntent(Intent intent) {
        sParentIntent = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The browser may start a new instance for the redirect; it hands the code over and
        // finishes, and the waiting instance returns it on its next resume.
        takeRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        takeRedirect(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips any resume after finish() has been called, so the browser is not opened again.
        if (isFinishing()) {
            return;
        }

        if (mBrowserOpened) {
            finishWithCode();
            return;
        }

        mBrowserOpened = true;
        String url = getIntent().getStringExtra("kKEY_URL");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            MocaaLog.logError(TAG, e);
            // With no app able to open the URL, the result depends only on a code already held in
            // the parent Intent.
            finishWithCode();
        }
    }

    private void takeRedirect(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !REDIRECT_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return;
        }

        String code = uri.getQueryParameter("code");
        // An empty code leaves any code already in the parent Intent in place.
        if (sParentIntent != null && !TextUtils.isEmpty(code)) {
            sParentIntent.putExtra("code", code).putExtra("state", uri.getQueryParameter("state"));
        }
        finishWithCode();
    }

    private void finishWithCode() {
        // The result is read from the parent Intent, not from the redirect, so with no parent
        // Intent set the activity always finishes with RESULT_CANCELED.
        String code = sParentIntent != null ? sParentIntent.getStringExtra("code") : null;
        if (TextUtils.isEmpty(code)) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("code", code).putExtra("state", sParentIntent.getStringExtra("state")));
        }
        finish();
    }
}
