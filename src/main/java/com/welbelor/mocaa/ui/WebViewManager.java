/*
 * Shows a web page as an overlay on top of the host activity's window and manages its life.
 * loadUrl inflates or reuses the overlay views, attaches the web clients below and adds the views
 * to the decor root; remove hides them again and tells the popup listener. The overlay is sized
 * from window insets and root layout changes through resizeLayout, which remembers the previous
 * orientation and margins so it only touches layout params when they differ. Pages talk back by
 * navigating to prefixed URLs that close the overlay or pin a home-screen shortcut. File uploads
 * go through a camera/gallery chooser whose result the host must pass to onActivityResult, and
 * init must run first because every other method reads the activity it stores.
 */
package com.welbelor.mocaa.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered on the decor root as a layout-change listener in loadUrl, so every root relayout
 * re-runs resizeLayout.
 */
public class WebViewManager implements View.OnLayoutChangeListener {

    private static final String TAG = MocaaLog.LogTag.MocaaOverlayManager.toString();

    private Activity mActivity = null;
    private MocaaListener.PopupListener mListener = null;

    private boolean mForceOverlay;

    /**
     * Lowest overlay alpha the seek bar may reach, in 0..255 units: 20 * 255 / 100 is 5100 / 100 =
     * 51 in integer math, which is 0.2 once divided by 255f.
     */
    private final int ALPHA_MIN = 20 * 255 / 100;
    /**
     * Starting seek position; at 255 the overlay is fully opaque and, being at the bar's maximum
     * in the usual case, also takes touches.
     */
    private final int ALPHA_INIT = 255;

    private View mFragment = null;
    private View mFragmentBackground = null;
    private OverlayWebView mWebView = null;
    private SeekBar mSeek = null;
    private View mViewLoading = null;

    /**
     * Header heights in dp, converted to pixels in setHeaderHeight; the portrait value is used for
     * both portrait orientations, the landscape value for every other orientation.
     */
    private final int HEIGHT_PORTRAIT = 66;
    private final int HEIGHT_LANDSCAPE = 38;

    /**
     * Last applied margins and orientation; resizeLayout compares against them so it only rewrites
     * layout params when something actually changed.
     */
    private Rect mPrevMargins = new Rect();
    private DisplayUtil.Orientation mPrevOrientation = DisplayUtil.Orientation.Unknown;

    /**
     * Request codes the host activity sees in its own onActivityResult; both must be forwarded
     * here for uploads to finish.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int REQUEST_PERMISSION_STORAGE = 101;
    /**
     * Pending upload callback from the page. It is held until answered exactly once, either with
     * chosen URIs or with null, and then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" URI string of the temp image the camera was asked to write, used when a successful
     * camera result comes back with no data intent.
     */
    private String mCameraPhotoPath;

    /**
     * Last URL loaded or navigated to; loadUrl compares the next URL against it to decide between
     * reload and a fresh load.
     */
    private String mPrevUrl = "";
    private boolean mNeedReload = false;

    /**
     * Set from a "#fullscreen" marker in the URL; when true calcMargins leaves out the navigation
     * bar.
     */
    private boolean mIgnoreNavigationBarArea;
    /**
     * Set from a "#rate" marker in the URL; a floating overlay is centred at a fixed size over its
     * own background view instead of filling the window between the bars.
     */
    private boolean mIsFloatingWebView;

    ProgressBar mProgressBar;

    /**
     * Floating-overlay size factors: the long screen side is scaled by 0.9 and the other side is
     * half of that, see resizeLayout.
     */
    private final double LANDSCAPE_WIDTH_RATE = 0.9;
    private final double PORTRAIT_HEIGHT_RATE = 0.9;

    /**
     * Stores the collaborators and returns this so the call can be chained, for example into
     * loadUrl. forceOverlay makes the header with the alpha slider and close button show even
     * without "#overlay" in the URL.
     */
    public WebViewManager init(Activity activity, MocaaListener.PopupListener listener, boolean forceOverlay) {
        this.mActivity = activity;
        this.mListener = listener;
        this.mForceOverlay = forceOverlay;
        return this;
    }

    private class InAppWebChromeClient extends WebChromeClient {

        //new window
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup window is a fresh WebView added as a child of the current one and handed
            // back through the transport message. sendToTarget completes the window creation;
            // without it the page's window request never resolves.
            final WebView webView = new WebView(mActivity);
            view.addView(webView);
            WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
            webViewTransport.setWebView(webView);
            resultMsg.sendToTarget();

            // The child view never loads anything itself: every URL it would load is sent to an
            // external ACTION_VIEW activity and true is returned. If no app handles the URL, the
            // failure is only logged.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        MocaaLog.logError(TAG, e);
                    }
                    return true;
                }
            });

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // progress bar를 변경하기 위한 callback
            // ignore
        }

        // file chooser
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A new chooser request replaces any earlier one, so the earlier callback is answered
            // with null (no files) first and is never left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            // Below Android M permissions are granted at install, so the chooser opens at once.
            // Otherwise all three of write storage, read storage and camera must already be
            // granted, or PermissionsActivity is started; its result returns through
            // onActivityResult under REQUEST_PERMISSION_STORAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                ImageChooser();
            } else {
                Intent intent = new Intent(mActivity, PermissionsActivity.class);
                mActivity.startActivityForResult(intent, REQUEST_PERMISSION_STORAGE);
            }
            // Returning true claims the request, so mFilePathCallback must later be answered,
            // either by onActivityResult or by the next chooser request.
            return true;
        }
    }

    private class InAppWebViewClient extends WebViewClient {
        /**
         * Navigations to these prefixes are commands from the page rather than pages to load. They
         * are matched case-insensitively after URL-decoding in shouldOverrideUrlLoading.
         */
        private static final String kCLOSE_PREFIX = "wmp://Close#";
        private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";
        private static final String kCREATE_SHORT_CUT_PREFIX = "wmp://CreateShortCut#";
        private String preUrl = "";

        private void showProgress() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Besides hiding the bar this is the point where the web view, set INVISIBLE in loadUrl,
         * becomes visible again, and it only happens once mProgressBar has been found.
         */
        private void hideProgress() {
            if (mProgressBar != null) {
                //display
                mWebView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading placeholder shown by loadUrl is removed once any page finishes.
            mViewLoading.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(TAG, "[star] pre url : "+preUrl);
            MocaaLog.logDebug(TAG, "[star]     url : "+url);

            super.onPageStarted(view, url, favicon);
        }

        /**
         * web page load error
         * hide the progress bar and show the webview
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // hide progress
            hideProgress();

            // Load errors still reveal the web view through hideProgress, so an error page is
            // shown rather than a blank overlay.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // if we have to control loading urls
            // intervene loading urls by return value
            MocaaLog.logDebug(TAG, "[over] pre url : "+preUrl);
            MocaaLog.logDebug(TAG, "[over]     url : "+urlNewString);

            String decodedText = "";
            String decodedURL = "";
            try {
                // Decoding first lets command URLs carry percent-encoded JSON; the lower-cased
                // copy is only for prefix matching, while the original-case decodedText keeps the
                // JSON values intact. If decoding throws, false lets the WebView load the raw URL
                // as usual.
                decodedText = URLDecoder.decode(urlNewString, "utf-8");
                decodedURL = decodedText.toLowerCase();
            } catch (Exception e) {
                MocaaLog.logError(TAG, "exception : "+e.getMessage());
                return false;
            }

            // Both the close and the session-timeout commands hide the overlay; true stops the
            // WebView from trying to load the command URL.
            if (decodedURL.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase()) || decodedURL.startsWith(kCLOSE_PREFIX.toLowerCase())) {
                // session timeout or close event
                remove();
                return true;
            } else if (decodedURL.startsWith(kCREATE_SHORT_CUT_PREFIX.toLowerCase())) {
                String json = decodedText.substring(kCREATE_SHORT_CUT_PREFIX.length());
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // All three keys are required: getString throws JSONException when one is
                    // missing, and the command is then only logged but still consumed by the
                    // return true below.
                    final String appName = jsonObject.getString("app_name");
                    final String iconFullPath = jsonObject.getString("icon_full_path");
                    final String linkUrl = jsonObject.getString("link_url");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // Work goes on a background thread because makeBitmap opens a network
                        // connection, which Android does not allow on the main thread.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                Intent siteLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));

                                Intent intentToCreateShortCut = new Intent();
                                intentToCreateShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, siteLinkIntent);
                                intentToCreateShortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
                                Bitmap bitmapImage = makeBitmap(iconFullPath);
                                if (bitmapImage != null) {
                                    intentToCreateShortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmapImage);
                                }

                                // Legacy launcher broadcast used before Android O. The shortcut
                                // opens linkUrl through ACTION_VIEW, and the icon is left out when
                                // the download fails.
                                intentToCreateShortCut.putExtra("duplicate", false);
                                intentToCreateShortCut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                                mActivity.sendBroadcast(intentToCreateShortCut);
                            } // run();
                        };
                        thread.start();
                    } // if : SDK_INT
                    else {
                        // From Android O on, the shortcut is pinned through ShortcutManager
                        // instead, with the same ACTION_VIEW intent to linkUrl.
                        final ShortcutManager shortcutManager = mActivity.getSystemService(ShortcutManager.class);
                        final Intent pinnedShortcutIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(linkUrl));     //shortcut와 연결될 intent 클래스 설정.
                        pinnedShortcutIntent.setAction(Intent.ACTION_VIEW);

                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
                                int pinnedNum = pinnedShortcuts.size();
                                // A pin request is only made while the app has no pinned shortcuts
                                // at all, so at most one shortcut gets requested this way.
                                if (pinnedNum < 1) {    //only when nothing is pinned yet
                                    ArrayList<String> pinnedShortcutIds = new ArrayList<>();
                                    for (ShortcutInfo currentShortcutInfo : pinnedShortcuts) {
                                        Intent currentIntent = currentShortcutInfo.getIntent();
                                        pinnedShortcutIds.add(currentShortcutInfo.getId());
                                    }
                                    if (shortcutManager.isRequestPinShortcutSupported()) {  //request a pinned shortcut.
                                        Bitmap bitmapImage = makeBitmap(iconFullPath);
                                        // The shortcut id is built from the app name, for example
                                        // "Game" gives "Game_shortcut", and the app name is also
                                        // used as both labels.
                                        final ShortcutInfo.Builder pinShortcutBuilder =
                                                new ShortcutInfo.Builder(mActivity, appName + "_shortcut").setShortLabel(appName).setLongLabel(appName)
                                                        .setIntent(pinnedShortcutIntent); //intent 객체 설정.
                                        if (bitmapImage != null) {
                                            pinShortcutBuilder.setIcon(Icon.createWithBitmap(bitmapImage));  //아이콘 이미지
                                        }
                                        final ShortcutInfo pinShortcutInfo = pinShortcutBuilder.build();

                                        // The result intent wrapped in a PendingIntent is
                                        // broadcast by the system once the user confirms the pin.
                                        Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                                        PendingIntent successCallback = PendingIntent.getBroadcast(mActivity, 0, pinnedShortcutCallbackIntent, 0);

                                        shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
                                    }
                                }
                            } // run();
                        };
                        thread.start();
                    } // else : SDK_INT
                } catch (JSONException e) {
                    MocaaLog.logError(TAG, e);
                }
                // The shortcut command is always consumed, whether or not the JSON parsed or the
                // pin was requested.
                return true;
            } else {
                // not a close or session timeout event
                mPrevUrl = urlNewString;
                showProgress();
            }

            // The base WebViewClient returns false here, so the WebView itself loads the URL.
            return super.shouldOverrideUrlLoading(view, urlNewString);
        }

    }

    /**
     * Downloads and decodes the icon at the given address. It returns null on any failure, such as
     * a malformed URL, a connection error or data BitmapFactory cannot decode, and callers then
     * simply build the shortcut without an icon. The connection is always disconnected in finally.
     */
    private Bitmap makeBitmap(String iconFullPath) {
        HttpURLConnection connection = null;
        Bitmap bitmapImage = null;
        try {
            URL url = new URL(iconFullPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmapImage = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmapImage;
    }

    /**
     * Clears the webview cookies
     */
    private void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // On Lollipop and later the removal is asynchronous; flushing in its callback writes
            // the empty cookie store to disk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().flush();
                        }
                    }
                });
            } else {
                // Older platforms use the synchronous removeAllCookie plus a CookieSyncManager
                // sync, creating the sync manager when none is returned.
                CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();

                if (cookieSyncManager == null) {
                    cookieSyncManager = CookieSyncManager.createInstance(mActivity);
                }

                cookieManager.removeAllCookie();
                cookieSyncManager.sync();
            }
        } catch (Exception e) {
            // Any failure here is only logged, so loadUrl goes on with the page load either way.
            MocaaLog.logError(TAG, "Exception : "+e);
        }

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The decor view's window token hides the soft keyboard whatever view has focus, so it
        // does not stay up after the overlay is hidden.
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
    }

    private FrameLayout.LayoutParams getLayoutParam(int width, int height, int gravity) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = gravity;
        return layoutParams;
    }

    public void loadUrl(String url) {
        try {
            clearCookies();
            // Compared before mPrevUrl is overwritten below: loading the same URL again, or the
            // URL the page last navigated to, becomes a reload.
            mNeedReload = mPrevUrl.equals(url);

            // The markers are read from the whole URL in lower case, so "#FullScreen", "#Rate" and
            // "#Overlay" match as well.
            mIgnoreNavigationBarArea = url.toLowerCase().contains("#fullscreen");
            mIsFloatingWebView = url.toLowerCase().contains("#rate");
            ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
            root.addOnLayoutChangeListener(this);

            // Looking the overlay up by id in the window lets a new manager reuse views a previous
            // one left hidden. remove only makes them INVISIBLE and never detaches them.
            mFragment = root.findViewById(R.id.fragmentLayout);
            mFragmentBackground = root.findViewById(R.id.fragmentBackground);

            // First show: inflate fresh views and start fully opaque and touchable; the seek bar
            // is set to ALPHA_INIT to match.
            if (mFragment == null) {
                mFragment = mActivity.getLayoutInflater().inflate(R.layout.fragment_overlay, root, false);
                mWebView = mFragment.findViewById(R.id.web);
                mSeek = mFragment.findViewById(R.id.seek);
                mViewLoading = mFragment.findViewById(R.id.view_loading);

                mFragment.setAlpha(1f);
                mSeek.setProgress(ALPHA_INIT);
                mFragment.setClickable(true);
                mWebView.setTouchEnable(true);
                if (mIsFloatingWebView) {
                    mFragmentBackground = mActivity.getLayoutInflater().inflate(R.layout.fragment_background, root, false);
                    mFragmentBackground.setClickable(true);
                    mFragmentBackground.setAlpha(1f);
                }
            } else {
                // A manager made by a later initialize() finds the overlay already in the window.
                mWebView = mFragment.findViewById(R.id.web);
                mSeek = mFragment.findViewById(R.id.seek);
                mViewLoading = mFragment.findViewById(R.id.view_loading);
                if (mIsFloatingWebView) {
                    if (mFragmentBackground == null) {
                        mFragmentBackground = mActivity.getLayoutInflater().inflate(R.layout.fragment_background, root, false);
                        mFragmentBackground.setClickable(true);
                        root.addView(mFragmentBackground);
                    }
                    mFragmentBackground.setVisibility(View.VISIBLE);
                    mFragmentBackground.bringToFront();
                }
                mFragment.setVisibility(View.VISIBLE);
                mFragment.bringToFront();
            }

            // The loading placeholder takes the current slider alpha, so a reused overlay dimmed
            // to 51 shows it at 0.2 instead of fully opaque.
            mViewLoading.setAlpha(mSeek.getProgress() / 255f);
            mViewLoading.setVisibility(View.VISIBLE);
            // The web view stays invisible until hideProgress reveals it after the page finishes
            // or fails.
            mWebView.setVisibility(View.INVISIBLE);

            // The header with slider and close button is shown when forced in init or requested by
            // "#overlay" in the URL, and hidden otherwise.
            if (mForceOverlay || url.toLowerCase().contains("#overlay")) {
                controlSetting(true);
            } else {
                controlSetting(false);
            }
            // Fresh clients are attached on every load so they act on this manager's fields even
            // when the views came from another manager.
            mWebView.setWebViewClient(new InAppWebViewClient());
            mWebView.setWebChromeClient(new InAppWebChromeClient());
            // An empty URL sets up the overlay without loading anything. A fresh load sends the
            // SDK's extra headers; a reload repeats the current page.
            if (!TextUtils.isEmpty(url)) {
                if (mNeedReload) {
                    mWebView.reload();
                } else {
                    mPrevUrl = url;
                    mWebView.loadUrl(url, MocaaSDK.getWebViewHeader());
                }
            }
            mProgressBar = mFragment.findViewById(R.id.proWebLoading);
            // Hidden here and shown only when the page navigates, through showProgress in
            // shouldOverrideUrlLoading.
            mProgressBar.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        // The root's own inset handling is kept and its result returned; the
                        // resize is then queued on the UI thread so it sees the new insets.
                        insets = root.onApplyWindowInsets(insets);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resizeLayout();
                            }
                        });
                        return insets;
                    }
                });
            }
            // On first inflation these views have no parent yet; the background is added before
            // the overlay so the overlay is drawn on top of it.
            if (mIsFloatingWebView) {
                root.addView(mFragmentBackground);
            }
            root.addView(mFragment);

        } catch (Exception e) {
            // Any failure while building the overlay is only logged, so the caller gets no error
            // and the overlay may be left partly set up.
            MocaaLog.logError(TAG, e.toString());
        }
    }

    /**
     * Margins keep the full-window overlay clear of the system bars. The top always gets status
     * bar plus notch height, and the navigation bar goes on the side it sits on for the
     * orientation. For example, status 60 plus notch 40 gives top 100, and a nav bar of 120 in
     * Landscape gives Rect(0, 100, 120, 0), or Rect(0, 100, 0, 120) in Portrait.
     */
    public Rect calcMargins(DisplayUtil.Orientation orientation) {

        int statusBarHeight = DisplayUtil.getStatusBarHeight(mActivity);
        int navBarHeight = 0;

        // With "#fullscreen" the nav bar height stays 0, so only the top margin is applied.
        if (!mIgnoreNavigationBarArea) {
            navBarHeight = DisplayUtil.getNavBarHeight(mActivity);
        }

        statusBarHeight += DisplayUtil.getNotchHeight(mActivity);

        int left = 0;
        int top = statusBarHeight;
        int right = 0;
        int bottom = 0;

        switch (orientation) {
            case Portrait:
            case PortraitReverse:
                bottom = navBarHeight;
                break;
            case Landscape:
                right = navBarHeight;
                break;
            case LandscapeReverse:
                left = navBarHeight;
                break;
            default:
                break;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Called from both the insets listener and the layout-change listener. Layout params are only
     * rewritten when the orientation or the margins changed; without that check every
     * setLayoutParams could cause another root layout and another call.
     */
    private void resizeLayout() {
        DisplayUtil.Orientation orientation = DisplayUtil.getOrientation(mActivity);

        // A floating overlay depends only on orientation, so margins are neither calculated nor
        // stored in this branch.
        if (mIsFloatingWebView) {
            boolean orientationChanged = !orientation.equals(mPrevOrientation);
            mPrevOrientation = orientation;
            if (orientationChanged) {
                FrameLayout.LayoutParams params = getLayoutParam(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                int screenWidth = DisplayUtil.getScreenWidth(mActivity);
                int screenHeight = DisplayUtil.getScreenHeight(mActivity);
                if (orientation == DisplayUtil.Orientation.Portrait || orientation == DisplayUtil.Orientation.PortraitReverse) {
                    // Portrait keeps a 1:2 width-to-height box: a 2000 px tall screen gives height
                    // 1800 and width 900. Landscape uses width instead: 2000 px wide gives width
                    // 1800 and height 900. Gravity CENTER places it in the middle of the root.
                    params.height = (int) (screenHeight * PORTRAIT_HEIGHT_RATE);
                    params.width = params.height / 2;
                } else {
                    params.width = (int) (screenWidth * LANDSCAPE_WIDTH_RATE);
                    params.height = params.width / 2;
                }

                if (orientation == DisplayUtil.Orientation.Portrait || orientation == DisplayUtil.Orientation.PortraitReverse) {
                    setHeaderHeight(HEIGHT_PORTRAIT);
                } else {
                    setHeaderHeight(HEIGHT_LANDSCAPE);
                }
                mFragment.setLayoutParams(params);
            }
        } else {
            // Full-window overlay: the existing params are kept and only their margins change, so
            // the overlay fills the window minus the bars.
            Rect margins = calcMargins(orientation);

            // The new values are stored before the check so the next call compares against what
            // was just applied.
            boolean modified = (!orientation.equals(mPrevOrientation))
                    || (!margins.equals(mPrevMargins));
            mPrevMargins = margins;
            mPrevOrientation = orientation;

            if (modified) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFragment.getLayoutParams();
                params.setMargins(margins.left, margins.top, margins.right, margins.bottom);

                if (orientation == DisplayUtil.Orientation.Portrait || orientation == DisplayUtil.Orientation.PortraitReverse) {
                    setHeaderHeight(HEIGHT_PORTRAIT);
                } else {
                    setHeaderHeight(HEIGHT_LANDSCAPE);
                }
                mFragment.setLayoutParams(params);
            }
        }
    }

    /**
     * Converts the dp value to pixels for this view's context before setting the header height.
     */
    private void setHeaderHeight(int dp) {
        RelativeLayout rlHeader = mFragment.findViewById(R.id.rlHeader);
        ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
        params.height = (int) MocaaUtils.dpToPixel(mFragment.getContext(), dp);
        rlHeader.setLayoutParams(params);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout callbacks already come on the UI thread, so this post only delays resizeLayout
        // until after the current layout pass.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resizeLayout();
            }
        });
    }

    /**
     * With false the header is hidden and the method returns early, so the slider and close button
     * get no listeners and the overlay stays at whatever alpha and touch state it already has.
     */
    public void controlSetting(boolean isShow) {
        RelativeLayout rlHeader = mFragment.findViewById(R.id.rlHeader);

        if (!isShow) {
            rlHeader.setVisibility(View.GONE);
            return;
        }
        rlHeader.setVisibility(View.VISIBLE);

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values under ALPHA_MIN are pushed back up, so the overlay can never fade below
                // 0.2. Dragging to 30 sets the bar to 51.
                progress = Math.max(ALPHA_MIN, progress);
                seekBar.setProgress(progress);

                // Only at the bar's maximum does the overlay take touches. Below it, both the
                // overlay and its background stop being clickable and the web view ignores
                // touches, so input reaches the app beneath the faded overlay.
                boolean isLock = progress >= seekBar.getMax();
                mFragment.setClickable(isLock);
                mWebView.setTouchEnable(isLock);
                // The same progress drives every alpha: 51 gives 0.2f and 255 gives 1.0f.
                mWebView.setAlpha(progress / 255f);
                if (mIsFloatingWebView) {
                    mFragmentBackground.setClickable(isLock);
                    mFragmentBackground.setAlpha(progress / 255f);
                }

                // update loading view alpha
                if (mViewLoading != null && mViewLoading.getVisibility() == View.VISIBLE) {
                    mViewLoading.setAlpha(progress / 255f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Button btnClose = mFragment.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove();
            }
        });
    }

    /**
     * Hides the overlay, and its background for a floating overlay, without detaching them, and
     * calls onClosed only if they were actually showing. When called on the UI thread,
     * runOnUiThread runs the work at once, so the return value is true only if something was
     * hidden. From another thread the work is posted, and the method can return false before it
     * runs.
     */
    public boolean remove() {

        final ArrayList<Boolean> response = new ArrayList<>();

        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    hideKeyboard();

                    ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
                    if (mFragment != null && mFragment.isShown()) {
                        mFragment.setVisibility(View.INVISIBLE);
                        if (mIsFloatingWebView) {
                            mFragmentBackground.setVisibility(View.INVISIBLE);
                        }
                        response.add(true);

                        if (mListener != null) {
                            mListener.onClosed();
                        }
                    }
                }
            });
        }

        return !response.isEmpty();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The game's own results come here too, and may carry the same request codes.
        if (requestCode == REQUEST_SELECT_FILE && mFilePathCallback != null) {
            // Results stay null unless RESULT_OK; handing null to the callback tells the page that
            // no file was chosen.
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture written to EXTRA_OUTPUT can come back with no data intent, so
                // the stored temp-file path is used instead.
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            mFilePathCallback.onReceiveValue(results);
            // Cleared after answering so a later chooser request does not answer this callback a
            // second time.
            mFilePathCallback = null;
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            // RESULT_OK from the permission screen is taken as granted and reopens the chooser.
            // Any other result cancels the pending upload so the page is not left waiting.
            if (resultCode == Activity.RESULT_OK) {
                ImageChooser();
            } else if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }
    }

    public void ImageChooser() {
        // create Intent to take a picture and return control to the calling application
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Only when there is a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                MocaaLog.logError(TAG, ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored as a "file:" URI string so onActivityResult can parse it back into a Uri
                // for the page when the camera returns no data.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                // Without a file to write to, the camera option is dropped and only the gallery is
                // offered.
                takePictureIntent = null;
            }
        }

        // Create File Chooser Intent
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            // An empty array still gives the chooser a valid initial-intents extra when there is
            // no camera option.
            intentArray = new Intent[0];
        }

        // Create the chooser Intent
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // Add the camera Intent, if any
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // Call file chooser
        mActivity.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
    }


    /**
     * Creates a new, empty file in the shared Pictures directory named from the current local
     * time, for example "JPEG_20240101_120000_" plus a unique suffix and ".jpg". createTempFile
     * throws IOException when the directory cannot be written.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
