/*
 * A static facade that keeps one MocaaSDKImp in sSdkInstance and forwards game calls to it,
 * covering login, billing, push, popups, logs and Play Games. initialize must run first: it
 * discards any previous instance and stores the new one, and onDestroy releases it and clears it
 * again. Many request methods first run an isInitialized overload matched to their listener type.
 * When the SDK is not ready, that overload hands the listener an error result shaped for it and
 * the call stops. Other methods, such as the lifecycle forwarders and onNewIntent, check the
 * instance for null themselves; some, such as the achievement, leaderboard and deep link calls,
 * read getSdk() directly and need initialize to have run. onNewIntent can record push data in
 * preferences with no instance at all, and getWebViewHeader builds the headers a webview sends,
 * either a stored SSO cookie or a set of partly encrypted custom headers.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaListener.ApiListener;
import com.welbelor.mocaa.result.MocaaListener.CancelPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.CouponListener;
import com.welbelor.mocaa.result.MocaaListener.DeepLinkListener;
import com.welbelor.mocaa.result.MocaaListener.ForceConsumeAllProductsListener;
import com.welbelor.mocaa.result.MocaaListener.LoadAchievementsListener;
import com.welbelor.mocaa.result.MocaaListener.LoadPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.LoginApiListener;
import com.welbelor.mocaa.result.MocaaListener.PopupListener;
import com.welbelor.mocaa.result.MocaaListener.PopupResultListener;
import com.welbelor.mocaa.result.MocaaListener.PurchaseListener;
import com.welbelor.mocaa.result.MocaaListener.SetBillingStoreListener;
import com.welbelor.mocaa.result.MocaaListener.UnconsumedListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MocaaSDK
 * Singleton class to provide the simple interface.
 * You can access all SDK functions from here.
 */
public class MocaaSDK {
    /**
     * Reported as sdk_version in the body that writePlatformLogByBannerInfo sends.
     */
    public static final String SDK_VERSION = "3.4.1-gcm";

    /**
     * The one shared implementation instance. It is null before initialize and after removeSdk or
     * onDestroy, and every facade method reaches it through getSdk().
     */
    private static MocaaSDKImp sSdkInstance = null;

    /*
     * HTTP header Keys
     */
    private static final String kHEADER_KEY_PIN_ID = "X-WELBELOR-PinId"; // 고유인증토큰 Header Key
    /**
     * These keys are used only by getWebViewHeader in non-SSO mode. The game account number,
     * provider code, provider id and group set values are encrypted and encoded before they are
     * stored, and the remaining values are stored as given.
     */
    private static final String kHEADER_KEY_ENC_MODE = "X-WELBELOR-EncMode"; // 암호모드 Header Key
    private static final String kHEADER_KEY_GROUP_SET = "X-WELBELOR-GroupSet"; // 그룹셋 Header Key
    private static final String kHEADER_KEY_SERVICE_CODE = "X-WELBELOR-ServiceCode"; // 서비스코드 Header Key
    private static final String kHEADER_KEY_UUID = "X-WELBELOR-UUID"; // UUID Header Key
    private static final String kHEADER_KEY_AUTHORIZATION = "X-WELBELOR-Authorization"; // JWT Header Key
    private static final String kHEADER_KEY_GAME_ACCOUNT_NO = "X-WELBELOR-GameAccountNo"; // 유저번호 Header Key
    private static final String kHEADER_KEY_STORE_TYPE = "X-WELBELOR-StoreType"; // 결재정책번호 Header Key
    private static final String kHEADER_KEY_PROVIDER_ID = "X-WELBELOR-ProviderId"; // 1차인증아이디 Header Key
    private static final String kHEADER_KEY_PROVIDER_CODE = "X-WELBELOR-ProviderCode"; // 1차인증제공자 Header Key

    /**
     * Package-private selector passed to openPopup or openPopupWithFlags so one implementation
     * method can open each kind of webview popup; the coupon popup goes through openCoupon
     * instead.
     */
    enum PopupType {
        NOTICE, // 공지사항
        EVENT, // 이벤트
        CS, // 고객센터
        FAQ, // FAQ
        COUPON, // 쿠폰등록
        BANNER, // 관리자배너
        POSTBOX, // 우편함
        COMMUNITY, // 커뮤니티
        OVERLAY_COMMUNITY // 오버레이형 커뮤니티
    }

    /**
     * Returns null until initialize has run and again after removeSdk, so callers that skip the
     * isInitialized guards must have initialized the SDK first.
     */
    public static MocaaSDKImp getSdk() {
        return sSdkInstance;
    }

    /**
     * Calls equals on the literal, so a null server mode yields false instead of throwing;
     * getSdk() and its config must still be non-null.
     */
    static boolean isServerAlphaMode() {
        return "SERVER_ALPHA".equals(getSdk().getConfig().getServerMode());
    }

    /**
     * 초기화
     */
    public static void initialize(Activity activity, Bundle bundle, MocaaListener.InitializeListener initializeListener) {
        // Any earlier instance is removed first so its session monitoring stops before a second
        // one exists. The new instance is stored before its own initialize runs, so getSdk()
        // already returns it while isInitialized() still reports false until the implementation
        // marks itself ready.
        if (getSdk() != null) {
            removeSdk();
        }
        sSdkInstance = new MocaaSDKImp();
        sSdkInstance.initialize(activity, bundle, initializeListener);
    }

    /**
     * Stops session monitoring before dropping the reference; a second call finds null and does
     * nothing.
     */
    static void removeSdk() {
        if (sSdkInstance != null) {
            sSdkInstance.stopSessionMonitoring();
            sSdkInstance = null;
        }
    }

    /**
     * isInitialized : SDK 초기화 여부를 확인한다.
     *
     * @return
     */
    private static boolean isInitialized() {
        // Both conditions are needed, because an instance exists from the start of initialize but
        // only reports ready once its own setup has finished.
        return getSdk() != null && getSdk().isInitialized();
    }

    /**
     * Guard pattern shared by the overloads below: when not ready, the listener gets error code
     * 100109 in the result type it expects, here with an empty achievement list, and false tells
     * the caller to return. A null listener just gets false, and isInitialized() is read again for
     * the return value.
     */
    private static boolean isInitialized(LoadAchievementsListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(100109),
                new ArrayList<>());
        }
        return isInitialized();
    }

    /**
     * ApiListener callers get the error wrapped as a MocaaApiResult.
     */
    private static boolean isInitialized(ApiListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100109));
        }
        return isInitialized();
    }

    private static boolean isInitialized(CancelPartnerListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(100109));
        }
        return isInitialized();
    }

    /**
     * Billing results carry product id, transaction id and payload, which are unknown at this
     * point, so all three are null.
     */
    private static boolean isInitialized(PurchaseListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaBillingResult.resultFromErrorCode(null, null, null, 100109));
        }
        return isInitialized();
    }

    private static boolean isInitialized(SetBillingStoreListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(100109));
        }
        return isInitialized();
    }

    /**
     * The two extra login callback arguments are null because no login took place.
     */
    private static boolean isInitialized(LoginApiListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100109), null, null);
        }
        return isInitialized();
    }

    private static boolean isInitialized(CouponListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaCouponResult.resultFromErrorCode(100109));
        }
        return isInitialized();
    }

    /**
     * No unconsumed item list exists yet, so null is passed with the error.
     */
    private static boolean isInitialized(UnconsumedListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(100109), null);
        }
        return isInitialized();
    }

    /**
     * Unlike the other guards, a PopupResultListener is called every time: with SUCCESS_CODE when
     * ready, so it hears success before the popup opens, and with 100109 otherwise. A plain
     * PopupListener is called only when not ready, and then only through onClosed. Example: an
     * uninitialized SDK with a plain listener gives onClosed() and false.
     */
    private static boolean isInitialized(PopupListener listener) {
        if (listener != null && listener instanceof PopupResultListener) {
            ((PopupResultListener)listener)
                .onResult(MocaaResult.resultFromErrorCode(isInitialized() ? MocaaResult.SUCCESS_CODE : 100109));
        } else if (listener != null && !isInitialized()) {
            listener.onClosed();
        }
        return isInitialized();
    }

    private static boolean isInitialized(ForceConsumeAllProductsListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(100109));
        }
        return isInitialized();
    }

    private static boolean isInitialized(LoadPartnerListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(100109));
        }
        return isInitialized();
    }

    /**
     * isConnectedPlayGameService : Google Play 게임 서비스 연결 여부를 확인한다.
     *
     * @return
     */
    public static boolean isConnectedPlayGameService() {
        // No guard here; getSdk() must be non-null.
        return getSdk().isGoogleConnected();
    }

    /**
     * connectPlayGameService : google play game service connect 요청을 진행한다.
     *
     * @param activity
     * @param listener
     */
    public static void connectPlayGameService(Activity activity, ApiListener listener) {
        // The typical shape: the guard reports the error through the listener, and otherwise the
        // call is handed to the implementation with the same arguments.
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().signIn(activity, listener);
    }

    /**
     * disconnectPlayGameService : google play game service 연결을 해제한다.
     *
     * @param activity
     * @param listener
     */
    public static void disconnectPlayGameService(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().signOut(activity, listener);
    }

    /**
     * deleteTag : 푸시알림에 사용될 태그를 삭제한다.
     *
     * @param activity
     * @param tag
     * @param listener
     */
    public static void deleteTag(Activity activity, String tag, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().deleteTag(activity, tag, listener);
    }

    /**
     * registTag : 푸시알림에 사용될 태그를 등록한다.
     *
     * @param activity
     * @param tag
     * @param listener
     */
    public static void registTag(Activity activity, String tag, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().registTag(activity, tag, listener);
    }

    /**
     * consumedProduct : 소비성 결제를 시켜 준다.
     *
     * @param activity
     * @param result
     * @param listener
     */
    public static void consumedProduct(Activity activity, MocaaBillingResult result, PurchaseListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().consumeItem(activity, result, listener);
    }

    /**
     * purchaseProduct : 상품을 구매한다.
     *
     * @param activity
     * @param productId
     * @param listener
     */
    public static void purchaseProduct(Activity activity, String productId, String transactionId, String developerPayload,
        PurchaseListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        // Both identifiers must be non-empty, and either failure is reported with code 100108
        // before any purchase starts; developerPayload is not checked. These two checks call the
        // listener directly, unlike the guard, which tolerates a null listener.
        if (TextUtils.isEmpty(productId)) {
            listener.onResult(MocaaBillingResult.resultFromError(productId, transactionId, developerPayload,
                100108, "ProductId can not be null or empty."));
            return;
        }
        if (TextUtils.isEmpty(transactionId)) {
            listener.onResult(MocaaBillingResult.resultFromError(productId, transactionId, developerPayload,
                100108, "ProductId can not be null or empty."));
            return;
        }
        getSdk().purchaseItem(activity, productId, transactionId, developerPayload, listener);
    }

    /**
     * onBackPressed : 뒤로 가기 입력을 SDK에 전달한다.
     *
     * @return SDK가 입력을 처리했으면 true
     */
    public static boolean onBackPressed() {
        // Returns whatever removeWebView reports, so the activity should do its own back handling
        // when this is false, including when no instance exists.
        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            return sdk.removeWebView();
        }
        return false;
    }

    /**
     * setPushNotification : 푸시 알림 여부을 설정한다.
     *
     * @param activity
     * @param mocaaPush
     * @param gamePush
     * @param nightPush
     * @param customerPush
     * @param listener
     */
    public static void setPushNotification(Activity activity, boolean mocaaPush, boolean gamePush, boolean nightPush,
        boolean customerPush, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().setPushNotification(activity, mocaaPush, gamePush, nightPush, customerPush, listener);
    }

    /**
     * getPushNotification : 푸시 알림 등록 여부를 확인한다.
     *
     * @param activity
     * @param pushNo
     * @param listener
     */
    public static void getPushNotification(Activity activity, String pushNo, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().getPushNotification(activity, pushNo, listener);
    }

    /**
     * updatePushNotification : 푸시 토큰 정보를 갱신한다.
     *
     * @param activity
     * @param deviceToken
     * @param listener
     */
    public static void updatePushNotification(Activity activity, String deviceToken, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().updatePushNotification(activity, deviceToken, listener);
    }

    /**
     * registDevice : 푸시 알림용 장치를 등록한다.
     *
     * @param activity
     * @param listener
     */
    public static void registDevice(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().registDevice(activity, listener);
    }

    /**
     * Package-private variant that passes an explicit store type along with the device token.
     */
    static void updatePushDevice(Activity activity, int storeType, String deviceToken, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().updateDevice(activity, storeType, deviceToken, listener);
    }

    /**
     * deleteDevice : 기존 등록된 장치를 삭제한다.
     *
     * @param activity
     * @param listener
     */
    public static void deleteDevice(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().deleteDevice(activity, listener);
    }

    /**
     * setLocalPushNotification : 로컬 푸시를 설정한다.
     *
     * @param activity
     * @param pushId
     * @param pushWordId
     * @param pushAlert
     * @param startDateTime
     * @param format
     * @param listener
     */
    public static void setLocalPushNotification(Activity activity, String pushId, String pushWordId, String pushAlert,
        int startDateTime, String format, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().setLocalPush(activity, pushId, pushWordId, pushAlert, startDateTime, format, listener);
    }

    /**
     * setPushNotificationWakeUpDurationTime : 푸시 알림의 활성화 제한 시간을 밀리초로 설정한다.
     *
     * @param millisecond
     */
    public static void setPushNotificationWakeUpDurationTime(int millisecond) {
        // Not guarded, so it needs an existing instance.
        getSdk().setPushWakeUpDuration(millisecond);
    }

    /**
     * cancelLocalPushNotification : 특정 로컬 푸시를 취소한다.
     *
     * @param activity
     * @param pushId
     * @param listener
     */
    public static void cancelLocalPushNotification(Activity activity, String pushId, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().cancelLocalPush(activity, pushId, listener);
    }

    /**
     * localPushIDList : 예약된 로컬 푸시의 목록을 확인한다.
     *
     * @param activity
     * @param listener
     */
    public static void localPushIDList(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().getLocalPushIdList(activity, listener);
    }

    /**
     * localPushList : 예정된 로컬 푸시의 상세 정보 리스트를 확인한다.
     *
     * @param activity
     * @param listener
     */
    public static void localPushList(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().getLocalPushList(activity, listener);
    }

    /**
     * disconnect : account 삭제를 요청한다.
     *
     * @param activity
     * @param gameAccountNo
     * @param listener
     */
    public static void disconnect(Activity activity, int gameAccountNo, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().disconnect(activity, gameAccountNo, listener);
    }

    /**
     * showCommunity : 커뮤니티 팝업을 오픈한다.
     *
     * @param activity
     * @param paramMap
     * @param listener
     *
     */
    public static void showCommunity(Activity activity, HashMap<String, String> paramMap, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.COMMUNITY, activity, paramMap, listener);
    }

    /**
     * showOverlayCommunity : 오버레이형 커뮤니티 팝업을 오픈한다.
     *
     * @param activity
     * @param paramMap
     * @param listener
     *
     */
    public static void showOverlayCommunity(Activity activity, HashMap<String, String> paramMap, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.OVERLAY_COMMUNITY, activity, paramMap, listener);
    }

    /**
     * showNotice : 공지사항 팝업을 오픈한다.
     */
    public static void showNotice(Activity activity, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.NOTICE, activity, null, listener);
    }

    /**
     * showEvent : 이벤트 팝업을 오픈한다.
     */
    public static void showEvent(Activity activity, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.EVENT, activity, null, listener);
    }

    /**
     * showEventWithOpenOptions : 열기 옵션을 지정하여 이벤트 팝업을 오픈한다.
     */
    public static void showEventWithOpenOptions(Activity activity, boolean primaryOption, boolean secondaryOption,
        PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopupWithFlags(PopupType.EVENT, activity, primaryOption, secondaryOption, null, listener);
    }

    /**
     * showCS : 고객센터 팝업을 오픈한다.
     */
    public static void showCS(Activity activity, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.CS, activity, null, listener);
    }

    /**
     * showFAQ : FAQ 팝업을 오픈한다.
     */
    public static void showFAQ(Activity activity, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.FAQ, activity, null, listener);
    }

    /**
     * showBanner : 관리자배너 팝업을 오픈한다.
     */
    public static void showBanner(Activity activity, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.BANNER, activity, null, listener);
    }

    /**
     * showPostBox : 우편함 팝업을 오픈한다.
     */
    public static void showPostBox(Activity activity, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openPopup(PopupType.POSTBOX, activity, null, listener);
    }

    /**
     * showCoupon : 쿠폰등록 팝업을 오픈한다.
     */
    public static void showCoupon(Activity activity, int couponId, CouponListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openCoupon(activity, couponId, null, listener);
    }

    public static void showCoupon(Activity activity, int couponId, HashMap<String, String> paramMap,
        CouponListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().openCoupon(activity, couponId, paramMap, listener);
    }

    /**
     * getPolicyUrl : 정책의 url를 반환해 준다.
     *
     * @param locale
     * @return
     */
    public static JSONObject getPolicyUrl(String locale) {
        // Without initialization this returns an object with both policy keys set to empty strings
        // rather than null, so callers can read either key unconditionally. A JSONException is
        // ignored and leaves whatever keys were already added.
        if (!isInitialized()) {
            JSONObject res = new JSONObject();
            try {
                res.put("servicePolicy", ""); // 서비스 정책
                res.put("privacyPolicy", ""); // 개인정보 정책
            } catch (JSONException e) {}
            return res;
        }
        return getSdk().getPolicyUrls(locale);
    }

    /**
     * getLanguageCode : 접근 국가의 언어코드를 반환 한다.
     *
     * @return
     */
    public static String getLanguageCode() {
        // Answered by MocaaDevice directly, so it works before initialize.
        return MocaaDevice.getLanguageCode();
    }

    /**
     * getCountryCode : 접근 국가의 국가코드를 반환 한다.
     *
     * @return
     */
    public static String getCountryCode() {
        return MocaaDevice.getCountryCode();
    }

    /**
     * @param activity
     * @param gameAccountNo
     * @param listener
     */
    public static void loadPartner(Activity activity, int gameAccountNo, LoadPartnerListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().loadPartner(activity, gameAccountNo, listener);
    }

    /**
     * With an instance, the intent goes to the implementation. Without one, this branch reads the
     * push extras itself so the tap is still recorded for later.
     */
    public static void onNewIntent(Activity activity, Intent intent, ApiListener listener) {
        if (getSdk() != null) {
            getSdk().handlePushIntent(activity, intent, listener);
        } else {
            Bundle pushBundle = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
            // An intent without the push bundle is reported with code 100503 and nothing is
            // stored.
            if (pushBundle == null) {
                // ...this is not MOCAA PUSH NOTIFICATION
                if (listener != null) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100503));
                }
                return;
            }

            // The defaults shape the branches below: a missing push_id reads as empty and selects
            // the general push path, a missing push_no or game_account_no reads as 0, and a
            // missing deep_link reads as null.
            String pushId = pushBundle.getString("push_id", "");
            int pushNo = pushBundle.getInt("push_no");
            String deepLink = pushBundle.getString("deep_link", null);
            int gameAccountNo = pushBundle.getInt("game_account_no", 0);

            SharedPreferences pref;
            SharedPreferences.Editor editor;
            Set<String> localPushIds;

            // An empty push_id means a server push identified by push_no, and a non-empty push_id
            // means a local push.
            if (pushId.isEmpty()) {

                // ...if push_no is zero, this is invalid push
                if (pushNo == 0) {
                    if (listener != null) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(100503));
                    }
                    return;
                }

                // ...this is general push
                pref = activity.getPreferences(Context.MODE_PRIVATE);
                editor = pref.edit();
                editor.putInt("push_no", pushNo);

                if (deepLink != null) {
                    // ...deep_link is optional
                    editor.putString("deep_link", deepLink);
                }
                if (gameAccountNo != 0) {
                    editor.putInt("game_account_no", gameAccountNo);
                }
                // commit writes synchronously, so the values are on disk before this method
                // returns.
                editor.commit();
            } else {
                // ...this is local push, remove local push id
                pref = activity.getSharedPreferences("WZLocalPush", Context.MODE_PRIVATE);
                localPushIds = pref.getStringSet("local_push_ids", null);
                if (localPushIds != null && localPushIds.contains(pushId)) {
                    // The set returned by getStringSet must not be modified, so a copy is edited
                    // and written back. An id that is not in the set leaves the preferences
                    // untouched.
                    localPushIds = new HashSet<>(localPushIds);
                    localPushIds.remove(pushId);
                    editor = pref.edit();
                    editor.putStringSet("local_push_ids", localPushIds);
                    editor.commit();
                }
            }
        }
    }

    /**
     * showWebView 팝업스토어를 열어 준다.
     *
     * @param activity
     * @param customUrl
     * @param listener
     */
    public static void showWebView(Activity activity, String customUrl, HashMap<String, String> paramMap, PopupListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        // customUrl and paramMap go to the implementation unchanged; this facade does not validate
        // them.
        getSdk().openResourceUrl(activity, customUrl, paramMap, listener);
    }

    public static void uploadBinary(Activity activity, String updateFilePath, String deviceType,
        ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().uploadBinary(activity, updateFilePath, deviceType, listener);
    }

    public static void unconsumedProducts(Activity activity, UnconsumedListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().queryUnconsumedItems(activity, listener);
    }

    /**
     * checkMaintenance : 클라이언트의 프리쳌 진입 전에 점검 실행 유무를 체크하기 위한 함수 로그인을 처리 하지 않는다..
     *
     * @param activity
     * @param listener
     */
    public static void checkMaintenance(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        // Only the maintenance check runs; no login is performed.
        getSdk().checkMaintenanceOnly(activity, listener);
    }

    /**
     * setAchievement : 업적을 갱신한다.
     *
     * @param achievementId
     * @param currentSteps
     */
    public static void setAchievement(String achievementId, int currentSteps) {
        // Not guarded, like the other achievement and leaderboard calls, so initialize must have
        // run.
        getSdk().setAchievementSteps(achievementId, currentSteps);
    }

    /**
     * setAchievement : 업적을 갱신한다.
     *
     * @param achievementId
     * @param currentSteps
     * @param listener
     */
    public static void setAchievement(String achievementId, int currentSteps, MocaaListener.ApiListener listener) {
        getSdk().setAchievementStepsWithListener(achievementId, currentSteps, listener);
    }

    /**
     * @param activity
     * @param listener initialized with this listeners, when login operation has executed
     */
    public static void persistLogin(Activity activity, LoginApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        // Delegates to login, the variant without a provider type, as opposed to loginWithProvider
        // used by login.
        getSdk().login(activity, listener);
    }

    /**
     * 구글플레이 업적 UI 를 시작(MocaaAPI)
     *
     * @param activity
     */
    public static void displayAchievements(Activity activity) {
        getSdk().showAchievements(activity);
    }


    /**
     * 구글플레이 업적 UI 를 시작(MocaaAPI)
     *
     * @param activity
     */
    public static void displayAchievements(Activity activity, ApiListener listener) {
        getSdk().showAchievementsWithListener(activity, listener);
    }

    /**
     * 업적 완료처리
     *
     * @param achievementId
     */
    public static void unlockAchievement(String achievementId) {
        getSdk().unlockAchievementSilently(achievementId);
    }

    /**
     * writeGameLog : 게임 로그를 전송한다.
     *
     * @param activity
     * @param log
     * @param name
     * @param url
     */
    public static void writeGameLog(Activity activity, String log, String name, String url, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }

        // Re-reads the instance after the guard and skips the call if it is null.
        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            sdk.sendGameLog(activity, log, name, url, listener);
        }
    }

    static void writePlatformLog(Activity activity, String type, String types, String addType, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }

        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            sdk.sendPlatformLogText(activity, type, types, addType, listener);
        }
    }

    /**
     * Builds one flat JSON body for a banner event and sends it. The whole method sits in a try
     * block whose catch is empty, so any exception ends it without calling the listener.
     */
    public static void writePlatformLogByBannerInfo(Activity activity, int bannerId, String bannerCode, String eventType,
        ApiListener listener) {
        try {
            if (!isInitialized(listener)) {
                return;
            }

            MocaaSDKImp mocaaSdk = getSdk();
            // These returns come after the guard has passed and are silent: the listener is never
            // called when the instance or its config is missing.
            if (mocaaSdk == null) {
                return;
            }

            ClientConfig clientConfig = mocaaSdk.getConfig();
            if (clientConfig == null) {
                return;
            }

            // The device token is sent as pin_id and the account number as game_account_no. When
            // no account is set, getGameAccountNo() is stored as returned, for example 0, with no
            // empty-string substitution.
            String loginToken = mocaaSdk.getDeviceToken();
            int gameAccountNo = mocaaSdk.getGameAccountNo();
            String storeType = clientConfig.getStoreTypeName();
            String osType = MocaaDevice.getOSType();
            String deviceModel = MocaaDevice.getModelName();
            String timeZone = MocaaDevice.getTimezone(); // Device Timezone
            String localTime = MocaaDevice.getLocalTime();

            String versionOs = MocaaDevice.getOSVersion(); // OS Version
            String versionApp = MocaaDevice.getAppVersion(activity); // App Version
            JSONObject body = new JSONObject();
            // Each string field goes through NullSafeUtil.orEmpty before it is put, while bannerId
            // and gameAccountNo are put as numbers.
            body.put("store_type", NullSafeUtil.orEmpty(storeType));
            body.put("banner_id", bannerId);
            body.put("banner_code", NullSafeUtil.orEmpty(bannerCode));
            body.put("event_type", NullSafeUtil.orEmpty(eventType));
            body.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
            body.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));

            body.put("os_type", NullSafeUtil.orEmpty(osType));
            body.put("device_model", NullSafeUtil.orEmpty(deviceModel));
            body.put("local_time", NullSafeUtil.orEmpty(localTime));
            body.put("time_zone", NullSafeUtil.orEmpty(timeZone));

            body.put("os_version", NullSafeUtil.orEmpty(versionOs));
            body.put("app_version", NullSafeUtil.orEmpty(versionApp));
            body.put("sdk_version", NullSafeUtil.orEmpty(MocaaSDK.SDK_VERSION));

            body.put("uuid", NullSafeUtil.orEmpty(getUUID()));
            body.put("pin_id", NullSafeUtil.orEmpty(loginToken));
            body.put("game_account_no", gameAccountNo);

            // Both type arguments are fixed to the same literal for this log kind.
            mocaaSdk.sendPlatformLog(activity, body, "1001", "1001", listener);
        } catch (Exception e) {

        }
    }

    public static void forceConsumeAllProducts(Activity activity, ForceConsumeAllProductsListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().forceConsumeAll(activity, listener);
    }

    /**
     * getUUID 접속 디바이스의 UUID 값을 반환한다.
     *
     * @return
     */
    public static String getUUID() {
        // Returns the UUID cached by MocaaDevice; no instance is needed.
        return MocaaDevice.getCachedUUID();
    }

    /**
     * getADID 접속 디바이스의 안드로이드 광고 아이디 값을 반환한다.
     */
    public static String getADID() {
        return MocaaDevice.getAdvertisingId();
    }

    /**
     * getAccountInfo : 통합로그인 정보를 요청한다.
     *
     * @param activity
     * @param gameStoreType
     * @param listener
     */
    public static void getAccountInfo(Activity activity, int gameStoreType, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        // gameStoreType is passed as given to the account request.
        getSdk().requestMe(activity, gameStoreType, listener);
    }

    /**
     * getBillingProducts : 상품 정보 요청을 진행한다.
     *
     * @param activity
     * @param listener
     */
    public static void getBillingProducts(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().queryProducts(activity, listener);
    }

    /**
     * Google Play Games Service 사용 여부를 반환한다.
     *
     * @param activity
     * @return
     */
    public static GetPlayGameServiceType getPlayGameService(Activity activity) {
        // Reads the setting from the client config; the activity argument is not consulted, and an
        // instance must exist.
        return getSdk().getConfig().getPlayGameServiceType();
    }

    /**
     * unlockAchievement : 업적을 완료한다.
     *
     * @param achievementId
     * @param listener
     */
    public static void unlockAchievement(String achievementId, MocaaListener.ApiListener listener) {
        getSdk().unlockAchievement(achievementId, listener);
    }

    public static void incrementAchievement(String achievementId, int stepsToIncrement) {
        getSdk().incrementAchievement(achievementId, stepsToIncrement);
    }

    public static void incrementAchievement(String achievementId, int stepsToIncrement, ApiListener listener) {
        getSdk().incrementAchievementWithListener(achievementId, stepsToIncrement, listener);
    }

    public static void logout(Activity activity, int gameAccountNo, LoginProviderType loginProviderType,
        ApiListener operationListener) {
        if (!isInitialized(operationListener)) {
            return;
        }
        // Logs out for a specific login provider, whereas the two-argument logout below passes no
        // provider.
        getSdk().logoutProvider(activity, gameAccountNo, loginProviderType, operationListener);
    }

    /**
     * changePartner : 파트너 계정을 전환한다.
     *
     * @param activity
     * @param partnerCode
     * @param listener
     */
    public static void changePartner(Activity activity, LoginProviderType partnerCode,
        LoginApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().changePartner(activity, partnerCode, listener);
    }

    /**
     * login : 지정한 인증 수단으로 로그인을 진행한다.
     *
     * @param activity
     * @param authType
     */
    public static void login(Activity activity, LoginProviderType authType, LoginApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        // The provider chosen here is the one later reported by getLastLoginProvider, which reads
        // it back from the config.
        getSdk().loginWithProvider(activity, authType, listener);
    }

    /**
     * 로그아웃
     *
     * @param activity
     * @param gameAccountNo
     */
    public static void logout(Activity activity, int gameAccountNo, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().logout(activity, gameAccountNo, listener);

    }

    /**
     * @param activity
     * @param partnerCode
     */
    public static void addPartner(Activity activity, LoginProviderType partnerCode,
        ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().addPartner(activity, partnerCode, listener);
    }

    /**
     * @param activity
     * @param listener
     */
    public static void overwritePartner(Activity activity, ApiListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().overwritePartner(activity, listener);
    }

    /**
     * @param activity
     * @param listener
     */
    public static void cancelPartner(Activity activity, CancelPartnerListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        getSdk().cancelPartner(activity, listener);
    }

    /**
     * getLastLoginProvider 함수는 접속중인 단말의 가장 최근에 로그인한 1차 인증수단을 반환합니다.
     *
     * @return a code of 'LoginProvider'
     */
    public static LoginProviderType getLastLoginProvider() {
        // Not guarded; reads the last primary login type stored in the client config.
        return getSdk().getConfig().getLastLoginAuthType();
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static boolean usePlayGameService(Activity activity) {
        // Kept only for existing callers; reads the same config as getPlayGameService.
        return getSdk().getConfig().isUsePlayGameService();
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static GoogleApiClient getGoogleApiClient() {
        // Returns the implementation's GoogleApiClient and needs an existing instance.
        return getSdk().getGoogleApiClient();
    }

    public static void submitLeaderboardScore(String leaderBoardId, long score) {
        getSdk().submitScore(leaderBoardId, score);
    }

    public static void submitLeaderboardScore(String leaderboardId, long score, ApiListener listener) {
        getSdk().submitScoreWithListener(leaderboardId, score, listener);
    }

    public static void displayLeaderboard(Activity activity, String leaderBoardId) {
        getSdk().showLeaderboard(activity, leaderBoardId);
    }

    public static void displayLeaderboard(Activity activity, String leaderBoardId, ApiListener listener) {
        getSdk().showLeaderboardWithListener(activity, leaderBoardId, listener);
    }

    /**
     * Forwarded only when an instance exists, so results arriving after onDestroy are dropped.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            sdk.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * setBillingStore : 설정된 ENV 결제 뷰 정보를 name 으로 변경함
     *
     * @param activity
     * @param name      billing store name
     * @param listener
     */
    public static void setBillingStore(Activity activity, String name, SetBillingStoreListener listener) {
        if (!isInitialized(listener)) {
            return;
        }
        // An empty store name is rejected with 100108 and the current store type is left
        // unchanged.
        if (TextUtils.isEmpty(name)) {
            listener.onResult(MocaaResult.resultFromErrorCode(100108));
            return;
        }
        getSdk().setStoreType(activity, name, listener);
    }

    /**
     * Each lifecycle forwarder does nothing when there is no instance, so the host activity can
     * call them unconditionally.
     */
    public static void onStart(Activity activity) {
        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            sdk.onStart(activity);
        }
    }

    public static void onResume(Activity activity) {
        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            sdk.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            sdk.onPause(activity);
        }
    }

    public static void onStop(Activity activity) {
        MocaaSDKImp sdk = getSdk();
        if (sdk != null) {
            sdk.onStop(activity);
        }
    }

    /**
     * release runs while the instance is still reachable, then removeSdk stops session monitoring
     * and clears the reference. After that, every guarded call reports 100109 until initialize is
     * called again.
     */
    public static void onDestroy(Activity activity) {
        MocaaSDKImp sdk = getSdk();
        if (sdk == null) {
            // ...already removed MocaaSdk internal instance
            return;
        }
        sdk.release(activity);
        removeSdk();
    }

    public static void registerDeepLinkHandler(Activity activity, DeepLinkListener listener) {
        // Not guarded; the listener is handed to the existing instance.
        getSdk().setDeepLinkListener(activity, listener);
    }

    /**
     * Builds the headers a webview request should send. It needs an existing instance with a
     * config, and the map comes back empty only in SSO mode when no cookie is stored.
     */
    public static Map<String, String> getWebViewHeader() {
        Map<String, String> map = new HashMap<String, String>();
        MocaaSDKImp mocaa = getSdk();
        ClientConfig config = mocaa.getConfig();

        // In SSO mode only a Cookie header is returned and none of the X-WELBELOR headers are sent.
        // If no cookie is stored for the SSO URL, an error is logged and the map comes back empty.
        if (config.getUseWelbelorSSO()) {
            // The cookie is read from the process-wide CookieManager, which the app's webviews
            // also use, keyed by the SSO URL from the instance.
            String cookieTarget = mocaa.getWelbelorSSOUrl();
            // Get Cookie of WELBELOR member (from webviews)
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieString = cookieManager.getCookie(cookieTarget);
            if (cookieString == null) {
                // ...cookie not found
                MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), "can't find WELBELOR member oauth cookie.");
            } else {
                // ...add cookie of WELBELOR member
                map.put("Cookie", cookieString);
            }
        } else {
            // These start empty so that, with no game account or primary auth, the encrypted
            // headers and the group set carry an empty value instead of null.
            String gameAccountNo = "";
            String partnerCode = "";
            String userId = "";

            // Header
            map.put(kHEADER_KEY_SERVICE_CODE, config.getServiceCode());
            // String concatenation turns a null token into the text null here, and the same
            // applies to the store type header below.
            map.put(kHEADER_KEY_PIN_ID, "" + mocaa.getDeviceToken());
            map.put(kHEADER_KEY_UUID, MocaaDevice.getCachedUUID());
            map.put(kHEADER_KEY_AUTHORIZATION, "Bearer " + config.getAccessToken());

            // An account number of 0 is treated as no account and leaves the value empty;
            // otherwise 12345 becomes the text 12345 before encryption.
            if (mocaa.getGameAccountNo() != 0) {
                gameAccountNo = Integer.toString(mocaa.getGameAccountNo());
            }
            // The value is encrypted and then encoded; the plain text stays in gameAccountNo for
            // the group set below.
            map.put(kHEADER_KEY_GAME_ACCOUNT_NO, MocaaEncoder.encode(MocaaEncoder.encrypt(gameAccountNo)));
            map.put(kHEADER_KEY_STORE_TYPE, "" + config.getStoreTypeName());

            // Both provider values come from the same primary auth object; when it is null, both
            // stay empty.
            if (mocaa.getPrimaryAuth() != null) {
                partnerCode = mocaa.getPrimaryAuth().getPartnerCode();
            }
            map.put(kHEADER_KEY_PROVIDER_CODE, MocaaEncoder.encode(MocaaEncoder.encrypt(partnerCode)));


            if (mocaa.getPrimaryAuth() != null) {
                userId = mocaa.getPrimaryAuth().getUserId();
            }
            map.put(kHEADER_KEY_PROVIDER_ID, MocaaEncoder.encode(MocaaEncoder.encrypt(userId)));


            // GroupSet: all headers, with the encrypted ones in plain form
            JSONObject groupSet = new JSONObject();
            try {
                // Only the eight headers added so far are copied into the group set, because the
                // group set and encryption mode headers are added after this loop. HashMap
                // iteration order is not fixed, but each key is written once, so the result does
                // not depend on it.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String headerKey = entry.getKey();
                    switch (headerKey) {
                        // For the three encrypted headers, the plain local value is written
                        // instead of the map's encrypted form. For example, the group set stores
                        // the game account number 12345 rather than its encrypted text.
                        case kHEADER_KEY_GAME_ACCOUNT_NO:
                            groupSet.put(entry.getKey(), gameAccountNo);
                            break;
                        case kHEADER_KEY_PROVIDER_CODE:
                            groupSet.put(entry.getKey(), partnerCode);
                            break;
                        case kHEADER_KEY_PROVIDER_ID:
                            groupSet.put(entry.getKey(), userId);
                            break;
                        default:
                            groupSet.put(entry.getKey(), entry.getValue());
                            break;
                    }
                }
            } catch (JSONException e) {
            }

            // The group set JSON is encrypted and encoded as one value. The encryption mode header
            // is only encoded, not encrypted, and neither of these two headers is inside the group
            // set.
            map.put(kHEADER_KEY_GROUP_SET, MocaaEncoder.encode(MocaaEncoder.encrypt(groupSet.toString())));
            map.put(kHEADER_KEY_ENC_MODE, MocaaEncoder.encode("AESGCM"));
        }
        return map;
    }

    public static void notifyDeepLink(Map<String, Object> linkData) {
        // Not guarded; the link data is passed unchanged to the instance's deep link handling.
        getSdk().handleDeepLink(linkData);
    }

    public static void loadAchievements(Activity activity, LoadAchievementsListener callback) {
        // When not ready, the callback gets 100109 with an empty achievement list rather than
        // null, through the first guard overload.
        if (!isInitialized(callback)) {
            return;
        }
        getSdk().loadAchievements(activity, callback);
    }
}
