/*
 * Hosts the launch of an in-app browser screen for one of four kinds of content (a simple popup, a
 * set of banners, a coupon page or an agreement page) and turns each browser's return into calls
 * on listeners held in static fields. onCreate applies the requested orientation, reads the view
 * type and calls one show method, which starts InAppBrowserActivity for a result under a request
 * code for that kind. onActivityResult routes by request code, checks that it matches the stored
 * view type, reports to the matching listener and finishes this activity. The static setters must
 * run before launch, and mBannerCount tracks how many banner browsers are still open across
 * recreation.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.welbelor.mocaa.AuthUtils;
import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HostActivity extends Activity {
    /**
     * The request codes work out to 9931 for banners, 9933 for simple popups, 9934 for coupons and
     * 9935 for agreements; being distinct is what lets onActivityResult tell which browser
     * returned.
     */
    final private static int REQ_BANNER_ACTIVITY = 9931;
    final private static int REQ_VIEWTYPE_ACTIVITY = REQ_BANNER_ACTIVITY + 2;
    final private static int REQ_COUPONTYPE_ACTIVITY = REQ_VIEWTYPE_ACTIVITY + 1;
    final private static int REQ_AGREEMENT_ACTIVITY = REQ_COUPONTYPE_ACTIVITY + 1;

    public static final String kKEY_BANNERNAMES = "kKEY_BANNERNAMES";
    public static final String kKEY_BANNERINFOS = "kKEY_BANNERINFOS";
    public static final String kKEY_VIEWTYPE = "kKEY_VIEWTYPE";
    /**
     * Values expected under kKEY_VIEWTYPE; a missing key reads as 0, and 0 or any value outside 1
     * to 4 starts nothing.
     */
    public static final int kTYPE_POPUP = 1;
    public static final int kTYPE_BANNER = 2;
    public static final int kTYPE_COUPON = 3;
    public static final int kTYPE_AGREEMENT = 4;

    /**
     * Listeners are static, so they must be set before this activity starts and are shared by
     * every instance; onDestroy clears the popup and coupon listeners once the activity finishes.
     */
    private static MocaaListener.PopupListener sPopupListener;
    private static MocaaListener.CouponListener sCouponListener;
    private static MocaaListener.AgreementListener sAgreementListener;


    /**
     * Read once in onCreate and compared in onActivityResult, so a result is acted on only when it
     * matches the kind this instance launched.
     */
    private int mViewType = 0;
    /**
     * Banner browsers started but not yet returned; raised in showBannerPopup and lowered per
     * banner result.
     */
    private int mBannerCount = 0;

    /**
     * True when the URL is on either the never-open list or the today list; simple popups and
     * banners are skipped on true, while coupon and agreement pages are never checked.
     */
    private boolean checkDoNotOpenOption(String url) {
        if (MocaaDoNotOpenNeverList.getInstance(this).containsURL(url)) {
            return true;
        }

        if (MocaaDoNotOpenTodayList.getInstance(this).containsURL(url)) {
            return true;
        }

        return false;
    }

    public HostActivity() {
        super();
    }

    /**
     * Null data and a missing or false isAgreement extra all give onCancel; only an explicit true
     * gives onSuccess, and the agreement listener must already be set.
     */
    private void finishWithAgreementInfo(Intent data) {
        if(null == data) {
            sAgreementListener.onCancel();
        } else {
            if( data.getBooleanExtra("isAgreement", false) ){
                sAgreementListener.onSuccess();
            } else {
                sAgreementListener.onCancel();
            }
        }

        finish();

    }

    /**
     * Exceptions thrown by the listener are swallowed so that finish still runs.
     */
    private void finishWithCloseEvent() {
        try {
            if (sPopupListener != null) {
                sPopupListener.onClosed();
            }
        } catch (Exception e) {
        }

        finish();
    }

    /**
     * Coupon results reach the listener through raiseCouponListener; this step only reports the
     * close and requires a coupon listener to be set.
     */
    private void finishWithCouponInfo(int resultCode, Intent data) {
        sCouponListener.onClosed();
        finish();
    }

    /**
     * Picks "&" when the URL already has a query, else "?"; if AuthUtils returned a=1, then x?y=2
     * becomes x?y=2&a=1 and x becomes x?a=1.
     */
    private static String makeEncodeUrl( String url, HashMap<String, String> properties ) {
        String urlFormat = "%s%s%s";
        String separator = url.contains("?") ? "&" : "?";
        String param = AuthUtils.getQueryParameter(properties);
        return String.format(urlFormat, url, separator, param);
    }

    /**
     * Malformed JSON still yields a result through resultFromException, so each call makes exactly
     * one onResult call, and a coupon listener must be set first.
     */
    static void raiseCouponListener(String jsonString) {
        MocaaCouponResult couponResult;
        try {
            JSONObject resultJson = new JSONObject( jsonString);
            couponResult = MocaaCouponResult.resultFromJSONObject(resultJson);
            sCouponListener.onResult( couponResult );
        } catch (JSONException e) {
            couponResult = MocaaCouponResult.resultFromException(e);
            sCouponListener.onResult( couponResult );
        }
    }

    static public void setAgreementListener(MocaaListener.AgreementListener listener) {
        sAgreementListener = listener;

    }

    static public void setCouponListener(MocaaListener.CouponListener listener) {
        sCouponListener = listener;
    }

    static public void setPopupListener(MocaaListener.PopupListener listener) {
        sPopupListener = listener;
    }

    /**
     * Activity type 3 with no auth header; frame flags come from the launch bundle, absent
     * booleans read as false, and no do-not-open check is made.
     */
    private void showAgreementPopup( Bundle bundle) {
        String url = bundle.getString("kKEY_URL");
        boolean useTopFrame = bundle.getBoolean("kKEY_USE_TOP_FRAME");
        boolean useBottomFrame = bundle.getBoolean("kKEY_USE_BOTTOM_FRAME");
        boolean useDoNotOpenAgain = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
        boolean useDoNotOpenToday = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
        boolean useScrollTop = bundle.getBoolean("kKEY_USE_USE_SCROLL_TOP");

        Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 3);
        intent.putExtra( "kKEY_URL", url );
        intent.putExtra( "kKEY_AUTH_HEADER", false );
        intent.putExtra( "kKEY_USE_TOP_FRAME",useTopFrame);
        intent.putExtra( "kKEY_USE_BOTTOM_FRAME", useBottomFrame );
        intent.putExtra( "kKEY_USE_DO_NOT_OPEN_AGAIN",useDoNotOpenAgain );
        intent.putExtra( "kKEY_USE_DO_NOT_OPEN_TODAY",useDoNotOpenToday );
        intent.putExtra( "kKEY_USE_USE_SCROLL_TOP",useScrollTop );
        intent.putExtra( "kKEY_USE_IMAGE_HTML_FRAME",false);
        startActivityForResult(intent, REQ_AGREEMENT_ACTIVITY);


    }

    /**
     * Starts one browser per named banner under the same request code, so all of them can be open
     * at once. With three names and one on a do-not-open list, two start and mBannerCount becomes
     * 2. The kKEY_BANNERNAMES array must be present.
     */
    private void showBannerPopup(Bundle bundle) {
        String[] bannerNames = bundle.getStringArray(kKEY_BANNERNAMES);
        for(String bannerName: bannerNames) {
            Bundle bannerBundle = bundle.getBundle(bannerName);
            MocaaBannerInfo bannerInfo = new MocaaBannerInfo(bannerBundle);
            String url = bannerInfo.getContent();

            if (checkDoNotOpenOption(url)) {
                continue;
            }

            boolean useClose = bannerInfo.getIsCloseCheckbox();

            // A banner type equal to BNT001, ignoring case, turns on the image-HTML frame flag.
            boolean isImgHtml = bannerInfo.getBannerType().equalsIgnoreCase("BNT001");
            Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);
            intent.putExtra("kKEY_ACTIVITY_TYPE", 0);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_AUTH_HEADER", true);
            intent.putExtra("kKEY_USE_TOP_FRAME", false);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", true);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useClose);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", true);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
            intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", isImgHtml);
            intent.putExtra("kIS_BANNER", true);
            // onActivityResult reads these same keys back from the returned data to write the
            // close log.
            intent.putExtra("kBANNER_ID", bannerInfo.getBannerId());
            intent.putExtra("kBANNER_CODE", bannerInfo.getBannerCode());
            // Counted before the start so the count covers every launched banner.
            mBannerCount++;
            startActivityForResult(intent, REQ_BANNER_ACTIVITY);
        }

        // Every banner was suppressed, so nothing will return a result; report the close here and
        // finish at once.
        if(0 >= mBannerCount) {
            if( null != sPopupListener) {
                sPopupListener.onClosed();
            }
            finish();
        }
    }

    /**
     * The nonce goes in first and the caller's properties are added over it, so a "nonce" entry in
     * kKEY_PROPERTY replaces it; a missing nonce reads as 0.
     */
    private void showCouponPopup(Bundle bundle) {

        String url = bundle.getString( "kKEY_URL" );
        int nonce = bundle.getInt( "kKEY_COUPON_NONCE");
        HashMap<String, String> property = new HashMap<String, String>();
        property.put( "nonce", Integer.toString(nonce) );
        // The property extra must have been stored as a HashMap, or this cast throws.
        HashMap<String, String> couponProperty = (HashMap<String, String>) bundle.get( "kKEY_PROPERTY" );
        if( null != couponProperty ) {
            property.putAll(couponProperty);
        }

        String couponUrl = makeEncodeUrl( url, property );

        Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 2);
        intent.putExtra( "kKEY_URL", couponUrl );
        intent.putExtra( "kKEY_AUTH_HEADER", true );
        intent.putExtra( "kKEY_USE_TOP_FRAME", true );
        intent.putExtra( "kKEY_USE_BOTTOM_FRAME", false );
        intent.putExtra( "kKEY_USE_DO_NOT_OPEN_AGAIN", false );
        intent.putExtra( "kKEY_USE_DO_NOT_OPEN_TODAY", false );
        intent.putExtra( "kKEY_USE_USE_SCROLL_TOP", true );
        intent.putExtra( "kKEY_COUPON_NONCE", nonce );
        intent.putExtra( "kKEY_USE_IMAGE_HTML_FRAME", false);
        startActivityForResult(intent, REQ_COUPONTYPE_ACTIVITY);

    }

    private void showSimplePopup(Bundle bundle) {
        String url = bundle.getString("kKEY_URL");
        // A suppressed URL reports the close and finishes without opening anything.
        if (checkDoNotOpenOption(url)) {
            if( null != sPopupListener) {
                sPopupListener.onClosed();
            }
            finish();
            return;
        }

        boolean useTopFrame = bundle.getBoolean("kKEY_USE_TOP_FRAME");
        boolean useBottomFrame = bundle.getBoolean("kKEY_USE_BOTTOM_FRAME");
        boolean useDoNotOpenAgain = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
        boolean useDoNotOpenToday = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
        boolean useScrollTop = bundle.getBoolean("kKEY_USE_USE_SCROLL_TOP");

        HashMap<String, String> property  = (HashMap<String, String>) bundle.get( "kKEY_PROPERTY" );
        // Query parameters are appended only when kKEY_PROPERTY is present; otherwise the URL is
        // passed unchanged.
        String encodeUrl = property != null ? makeEncodeUrl( url , property ) : url;

        Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 0);
        intent.putExtra( "kKEY_URL", encodeUrl );
        intent.putExtra( "kKEY_AUTH_HEADER", true );
        intent.putExtra( "kKEY_USE_TOP_FRAME",useTopFrame);
        intent.putExtra( "kKEY_USE_BOTTOM_FRAME", useBottomFrame );
        intent.putExtra( "kKEY_USE_DO_NOT_OPEN_AGAIN",useDoNotOpenAgain );
        intent.putExtra( "kKEY_USE_DO_NOT_OPEN_TODAY",useDoNotOpenToday );
        intent.putExtra( "kKEY_USE_USE_SCROLL_TOP",useScrollTop );
        intent.putExtra( "kKEY_USE_IMAGE_HTML_FRAME",false);
        startActivityForResult(intent, REQ_VIEWTYPE_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data );
        // Before routing, a page-error result from any non-coupon request goes to the popup
        // listener when it is a PopupResultListener, with code 100402 and the browser's exception
        // JSON or "{}".
        boolean isError = InAppBrowserActivity.RESULT_PAGE_ERROR == resultCode;
        boolean isCoupon
                = REQ_COUPONTYPE_ACTIVITY == requestCode;

        // Any exception here, including one from null data, is swallowed so the routing below
        // still runs.
        try {
            boolean isPopupResult =
                    !isCoupon && null != sPopupListener && sPopupListener instanceof MocaaListener.PopupResultListener;

            if( isError && isPopupResult ) {
                int code = 100402;
                String json = data.hasExtra("exception") ?
                        data.getStringExtra("exception") : "{}";
                MocaaResult result = MocaaResult.resultFromError( code, json );
                ((MocaaListener.PopupResultListener)sPopupListener).onResult( result );

            }
        } catch( Exception e ) {

        }

        // A matching simple popup falls out of this chain to the close event at the end; a
        // mismatch returns without finishing.
        if (REQ_VIEWTYPE_ACTIVITY == requestCode) {
            if( kTYPE_POPUP != mViewType ) {
                return;
            }
        } else if (REQ_BANNER_ACTIVITY == requestCode) {
            // Every banner shares one request code, so each result counts down one open banner.
            mBannerCount--;

            if(data != null) {
                // A missing id is logged as 0, and appending "" turns a missing code into the text
                // "null".
                MocaaSDK.writePlatformLogByBannerInfo(this, data.getIntExtra("kBANNER_ID", 0), data.getStringExtra("kBANNER_CODE") + "", "close", null);
            }

            if(0 >= mBannerCount) {
                //여러개 배너 일때 마지막 배너를 닫아야 메세지를 날린다.
                finishWithCloseEvent();
            }

            return;

        } else if( REQ_COUPONTYPE_ACTIVITY == requestCode ) {

            if( kTYPE_COUPON != mViewType ) {
                return;
            }

            finishWithCouponInfo(resultCode, data);
            return;

        } else if( REQ_AGREEMENT_ACTIVITY == requestCode ) {
            if(kTYPE_AGREEMENT != mViewType) {
                return;
            }

            finishWithAgreementInfo(data);
            return;
        } else {
            return;
        }

        // Reached only for a simple popup result while the view type is popup.
        finishWithCloseEvent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Without this extra, or with any other value, no orientation is requested; the launch
        // intent must carry extras, or this call fails.
        String webviewOrientation = bundle.getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL");
        switch (webviewOrientation) {
            case "WEBVIEW_ORIENTATION_LANDSCAPE":
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } catch (IllegalStateException e) {
                    MocaaLog.logError(MocaaLog.LogTag.MocaaInAppBrowser.toString(), e.getMessage());
                }
                break;
            case "WEBVIEW_ORIENTATION_PORTRAIT":
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } catch (IllegalStateException e) {
                    MocaaLog.logError(MocaaLog.LogTag.MocaaInAppBrowser.toString(), e.getMessage());
                }
                break;
        }

        // A missing view type reads as 0 and matches none of the branches below.
        mViewType = bundle.getInt(kKEY_VIEWTYPE);
        // Recreated (rotation, process restore) while its popup is still open: nothing is shown
        // again, and only the count of open banners comes back.
        if (savedInstanceState != null) {
            mBannerCount = savedInstanceState.getInt("mBannerCount");
        } else if (kTYPE_POPUP == mViewType) {
            showSimplePopup(bundle);

        } else if (kTYPE_BANNER == mViewType) {
            showBannerPopup(bundle);

        } else if( kTYPE_COUPON == mViewType ) {
            showCouponPopup(bundle);

        } else if( kTYPE_AGREEMENT == mViewType ) {
            showAgreementPopup(bundle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the open-banner count so a recreated instance still finishes only after the last
        // banner returns.
        outState.putInt("mBannerCount", mBannerCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated instance still reports to them.
        if (isFinishing()) {
            setPopupListener( null );
            setCouponListener( null );
        }
    }


}
