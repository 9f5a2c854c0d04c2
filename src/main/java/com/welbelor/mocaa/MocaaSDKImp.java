/*
 * Acts as the stateful core behind the SDK facade. It owns the configuration, the sign-in
 * providers, billing, local push, Play Games and web view helpers, and passes each call to the
 * matching request factory or manager. initialize() builds these members and waits for the
 * maintenance check, then loads the notice payload; its server settings are merged into the config
 * bundle and its URLs feed the popup and web view openers. Sign-in state lives in primaryAuth, an
 * optional secondaryAuth for partner linking and a one-shot partnerAuth, and the lifecycle
 * forwarders pass Android events to whichever of these exist. A SessionTask sends a periodic
 * session ping while the activity is between onResume and onStop.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaListener.ApiListener;
import com.welbelor.mocaa.result.MocaaListener.CancelPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.CouponListener;
import com.welbelor.mocaa.result.MocaaListener.DeepLinkListener;
import com.welbelor.mocaa.result.MocaaListener.ForceConsumeAllProductsListener;
import com.welbelor.mocaa.result.MocaaListener.InitializeListener;
import com.welbelor.mocaa.result.MocaaListener.LoadAchievementsListener;
import com.welbelor.mocaa.result.MocaaListener.LoadPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.LoginApiListener;
import com.welbelor.mocaa.result.MocaaListener.PopupListener;
import com.welbelor.mocaa.result.MocaaListener.PurchaseListener;
import com.welbelor.mocaa.result.MocaaListener.SetBillingStoreListener;
import com.welbelor.mocaa.result.MocaaListener.UnconsumedListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.ui.WebViewManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies to the whole class, which uses AsyncTask and other deprecated Android APIs.
 */
@SuppressWarnings("deprecation")
public class MocaaSDKImp
{
    private static final String TAG = "com.welbelor.mocaa.MocaaSDKImp";

    /**
     * Created in initialize() and nulled by release(); the purchase, consume, unconsumed-query and
     * store-type methods dereference it directly, so they need initialize() to have run first.
     */
    private BillingStoreManager billingManager;
    /**
     * Stays null unless initialize() got a push device token and the config bundle holds a
     * GOOGLE_CLIENT_ID; while it is null, every Play Games method below does nothing and calls no
     * listener.
     */
    private PGSManager pgsManager;
    /**
     * Provider of the current login; each login call releases and replaces it, and
     * promoteSecondaryAuth() can put the secondary provider in its place.
     */
    private AuthProvider primaryAuth;
    /**
     * Provider being linked by addPartner() or changePartner(); while it is set, it alone receives
     * onActivityResult() calls and primaryAuth gets none.
     */
    private AuthProvider secondaryAuth;
    private AuthProvider partnerAuth;
    private UserManager userManager;
	private ClientConfig config;
	private LocalPushManager pushManager;
    /**
     * Static, so it is shared by every instance; initialize() sets it from the notice load result,
     * and release() clears it.
     */
    private static boolean initialized = false;

	private Activity activity = null;
    /**
     * clearSession() resets both values to "" and 0; handleDeepLink() uses gameAccountNo when a
     * link carries no account number of its own.
     */
    private String deviceToken = "";
    private int gameAccountNo = 0;
    /**
     * Holds the most recent failed provider result of a multi-login run; it is reported only when
     * every provider failed and the user had never logged in before.
     */
    private MocaaApiResult lastApiResult;

    /**
     * Holds web endpoints read from the "url" object of the notice response; each string is ""
     * until loadNotice() succeeds, and the openers treat an empty URL as nothing to show.
     */
    private static class UrlConfig{
        String noticeUrl = "";
        String eventUrl = "";
        String csUrl = "";
        String faqUrl = "";
        String couponUrl = "";
        String postUrl = "";
        String communityUrl = "";
        String agreementUrl = "";
        /**
         * Both policy maps are keyed by language code; loadNotice() may replace them with null
         * when the response lacks them, which getPolicyUrls() checks for.
         */
        JSONObject servicePolicyUrl = new JSONObject();
        JSONObject privacyPolicyUrl = new JSONObject();
        String languageCode = "";
    }

    private UrlConfig urlConfig = new UrlConfig();

    private MocaaListener.DeepLinkListener deepLinkListener = null;
    /**
     * Keeps a deep link that arrived before any listener was set, so setDeepLinkListener() can
     * deliver it later.
     */
    private Map<String, Object> pendingDeepLink = null;
    private WebViewManager webViewManager = null;

    /**
     * Holds the whole "url" object of the notice response, so openResourceUrl() can look up any
     * "<name>_url" key, not only the fields copied into urlConfig.
     */
    private JSONObject urls;
    /**
     * Once this is true, the end-of-list branch of tryLoginProvider() stops reporting failures.
     * login() resets it before each run through the providers.
     */
    private boolean loginSucceeded = false;

    /**
     * Package-private, so instances come only from code in this package.
     */
    MocaaSDKImp(){
    }

    /**
     * Polls once a second on a pool thread. When 300000 ms (five minutes) have passed since the
     * config's last recorded send, it records the new time and publishes progress, and the ping
     * then goes out from onProgressUpdate on the UI thread. The time lives in the shared config,
     * not in the task, so a task restarted by onResume keeps the spacing: resuming 200000 ms after
     * the last ping sends the next one about 100000 ms later.
     */
    private static class SessionTask extends AsyncTask<Void, Void, Integer> {
        private static final long SESSION_INTERVAL = 5 * 60 * 1000;
        private final ClientConfig config;

        SessionTask(ClientConfig config) {
            this.config = config;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Sends the session ping at most once an interval, counted from the last one sent.
            while (!isCancelled()) {
                if (System.currentTimeMillis() - config.getLastSentSessionTime() >= SESSION_INTERVAL) {
                    // The time is stored before publishing, so the next pass a second later does
                    // not publish again while this ping is still queued.
                    config.setLastSentSessionTime(System.currentTimeMillis());
                    publishProgress();
                }
                try {
                    // cancel(true) from stopSessionMonitoring() interrupts this sleep, and the
                    // break ends the loop at once instead of waiting for the next isCancelled()
                    // check.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // A progress update queued just before cancellation can still reach the UI thread;
            // this check drops it so a stopped monitor sends nothing.
            if (isCancelled()) {
                return;
            }
            LogRequestFactory.makeSessionMonitorRequest(null).request();
        }
    }

    public boolean isInitialized(){
        return initialized;
    }

    /**
     * Runs every apply* helper in a fixed order against the notice response and returns the first
     * JSONException instead of throwing it. Helpers that ran before the failure have already
     * written into the config bundle and stay applied, while the later ones are skipped.
     * applyLogConfig() reads "log_level" unconditionally, so a response without that key makes
     * this return an exception.
     */
    private JSONException applyServerConfig(JSONObject json) {
        try {
            applyGooglePlayGameConfig(json);
            applyPushConfig(json);
            applyWelbelorGlobalConfig(json);
            applyNaverConfig(json);
            applyWelbelorKrConfig(json);
            applyOneStoreConfig(json);
            applyLogConfig(json);
            applyLineConfig(json);
            applyTwitterConfig(json);
            applyWelbelorJpConfig(json);
            applyNintendoDevConfig(json);
            applyNintendoConfig(json);
        } catch (JSONException e) {
            return e;
        }
        return null;
    }

    /**
     * Starts HostActivity in popup mode for url. The listener is registered statically on
     * HostActivity before the activity starts, so the new screen finds it and reports closing to
     * it. A null or empty url calls onClosed() at once and opens nothing. The orientation comes
     * from the config bundle and falls back to WEBVIEW_ORIENTATION_ALL.
     */
    private void openHostPopup(final Activity activity, final MocaaListener.PopupListener listener,
                                 String url,
                                 final boolean useTopFrame,
                                 final boolean useBottomFrame,
                                 final boolean useDoNotOpenAgain,
                                 final boolean useDoNotOpenToday,
                                 final boolean useScrollTop)
    {
        if(!TextUtils.isEmpty(url))
        {
            HostActivity.setPopupListener(listener);

            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
            intent.putExtra("WEBVIEW_ORIENTATION", this.getConfig().getConfigBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));

            activity.startActivity(intent);
        }
        else
        {
            if(listener != null)
            {
                listener.onClosed();
            }
        }
    }

    /**
     * Behaves like openHostPopup() but also passes the caller's property map as the kKEY_PROPERTY
     * extra; the community popup uses it.
     */
    private void openHostPopupWithProperty(
            final Activity activity,
            final MocaaListener.PopupListener listener,
            String url,
            HashMap<String, String> property,
            final boolean useTopFrame,
            final boolean useBottomFrame,
            final boolean useDoNotOpenAgain,
            final boolean useDoNotOpenToday,
            final boolean useScrollTop)
    {
        if(!TextUtils.isEmpty(url))
        {
            HostActivity.setPopupListener(listener);

            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_PROPERTY", property);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
            intent.putExtra("WEBVIEW_ORIENTATION", this.getConfig().getConfigBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));

            activity.startActivity(intent);
        }
        else
        {
            if(listener != null)
            {
                listener.onClosed();
            }
        }
    }

    /**
     * Stores each banner's bundle as an extra keyed by its own name, and puts the names in a
     * separate array in list order, so HostActivity can rebuild the sorted sequence. If two
     * banners share a name, the second bundle overwrites the first extra while the name appears
     * twice in the array.
     */
    private void openBannerPopup(final Activity activity,
                                 List<MocaaBannerInfo> banners,
                                 final MocaaListener.PopupListener listener)
    {
        HostActivity.setPopupListener(listener);

        Intent intent = new Intent(activity, HostActivity.class);
        intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_BANNER);

        ArrayList<String> bannerNames = new ArrayList<String>();
        for(MocaaBannerInfo banner : banners)
        {
            Bundle bannerBundle = banner.toBundle();
            bannerNames.add(banner.getBannerName());
            intent.putExtra(banner.getBannerName(), bannerBundle);
        }

        intent.putExtra("kKEY_BANNERNAMES", bannerNames.toArray(new String[bannerNames.size()]));
        intent.putExtra("WEBVIEW_ORIENTATION", this.getConfig().getConfigBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));

        activity.startActivity(intent);
    }

    /**
     * Tries the providers in order from index through loginPersistent(). A failure stores its
     * result and recurses with the next index; a success reports to listener and then recurses
     * with index equal to size to reach the end branch. Example: two providers fail, first with
     * code X and then with Y, and getWasLogin() is false, so the end branch reports Y.
     */
    private void tryLoginProvider(
            final Activity activity,
            final Vector<AuthProvider> authProviders,
            final int index,
            final LoginApiListener listener)
    {
        // End-of-list branch. After a previous login it reports 100207; otherwise it reports the
        // last failure, or 100204 if no provider ran at all.
        if(index > authProviders.size() - 1)
        {
            if(!loginSucceeded)
            {
                if(getConfig().getWasLogin())
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100207), null, null);
                else if(this.lastApiResult != null)
                    listener.onResult(lastApiResult, null, null);
                else
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
            }

            return;
        }

        loginPersistent(activity, authProviders.get(index).getAuthType(), new LoginApiListener() {
            // The counter lives in the anonymous listener, so each callback advances from the
            // index that this attempt was made with.
            int currentIndex = index;

            @Override
            public void onResult(MocaaApiResult result, String token, String userId) {
                if(result.getResultCode() != MocaaResult.SUCCESS_CODE)
                {
                    lastApiResult = result;
                    currentIndex = currentIndex + 1;
                    tryLoginProvider(activity, authProviders, currentIndex, listener);
                }
                else
                {
                    loginSucceeded = true;
                    listener.onResult(result, token, userId);
                    // Recursing with size goes straight to the end branch, so the providers after
                    // the one that succeeded are never tried.
                    tryLoginProvider(activity, authProviders, authProviders.size(), listener);
                }
            }
        });
    }

    /**
     * Returns a JSON object with servicePolicy and privacyPolicy URLs for languageCode. Each map
     * falls back to the server's language_code entry. Example: languageCode "fr" is missing and
     * language_code is "en", so the "en" URL is used. When neither key exists, optString gives "",
     * and that empty string is what gets formatted.
     */
    JSONObject getPolicyUrls(String languageCode)
    {
        String servicePolicy = "";
        String privacyPolicy = "";

        try
        {
            UrlConfig urlConfig = this.urlConfig;
            if(urlConfig != null)
            {
                if(urlConfig.servicePolicyUrl != null)
                {
                    servicePolicy = urlConfig.servicePolicyUrl.optString(languageCode);
                    if(servicePolicy.length() < 1)
                    {
                        // fall back to the server's default language
                        servicePolicy = urlConfig.servicePolicyUrl.optString(urlConfig.languageCode);
                    }
                }

                if(urlConfig.privacyPolicyUrl != null)
                {
                    privacyPolicy = urlConfig.privacyPolicyUrl.optString(languageCode);
                    if(privacyPolicy.length() < 1)
                    {
                        privacyPolicy = urlConfig.privacyPolicyUrl.optString(urlConfig.languageCode);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // A failure while reading keeps whatever was collected before it, so the method still
            // returns an object with both keys.
            MocaaLog.logError(TAG, e.toString());
        }

        JSONObject policyUrls = new JSONObject();
        try
        {
            policyUrls.put("servicePolicy", UrlHelper.format(servicePolicy));
            policyUrls.put("privacyPolicy", UrlHelper.format(privacyPolicy));
        }
        catch(JSONException e)
        {
            MocaaLog.writePlatformLog(e.getLocalizedMessage(), MocaaLog.LogType.EXCEPTION, MocaaLog.LogCategory.CONTENT);
        }
        return policyUrls;
    }
    
    /**
     * Full reset after a logout. It also forgets the last login provider, so a later
     * single-provider login() answers 100204 instead of signing in again.
     */
    void clearLoginState()
    {
    	clearSession(true);
    }
    
    /**
     * Releases and drops the primary provider and clears the device token and account number;
     * secondaryAuth is left as it is. With false, the last provider type survives, so login() can
     * restore that provider.
     */
    void clearSession(boolean isClearLastLoginType)
    {
    	if(isClearLastLoginType) this.getConfig().setLastLoginAuthType(LoginProviderType.NULL);
    	
    	if(this.getPrimaryAuth() != null)
    	{
    		this.getPrimaryAuth().release();
    		this.setPrimaryAuth(null);
    	}
    	
    	this.setDeviceToken("");
    	this.setGameAccountNo(0);
    }

	/**
	 * Tears down the providers, billing and local push and nulls the config, so initialize() must
	 * run again before any call that reads the config. The cleared initialized flag is static and
	 * affects every instance.
	 */
	void release(Activity activity) {
        if(this.primaryAuth != null) this.primaryAuth.release();
        releaseSecondaryAuth();
        if(this.partnerAuth != null) this.partnerAuth = null;
		if(this.billingManager != null) this.billingManager.onDestroy(activity);
		if(this.pushManager != null) this.pushManager.release(activity);

        this.primaryAuth = null;

		this.userManager = null;

        this.config = null;
        this.pushManager = null;
        this.billingManager = null;

        this.deepLinkListener = null;
        this.pendingDeepLink = null;
        initialized = false;
	}

    /**
     * Starts from a fresh provider of providerType on every call: the current primary and any
     * secondary are released first, and the login request then runs with the new primary.
     */
    void loginWithProvider(Activity activity, LoginProviderType providerType, LoginApiListener listener)
    {
        if(this.primaryAuth != null)
        {
            this.primaryAuth.release();
            primaryAuth = null;
        }

        releaseSecondaryAuth();

        if(this.primaryAuth == null)
        {
            this.setPrimaryAuth(AuthFactory.createAuth(activity, providerType));
        }

        AccountApi.makeLoginRequest(activity, this.primaryAuth, listener).request();
    }

    /**
     * Same as loginWithProvider(), but the new provider is marked with setPersistLogin(true); the
     * multi-login chain in tryLoginProvider() uses this variant.
     */
    void loginPersistent(Activity activity, LoginProviderType providerType, LoginApiListener listener)
    {
        if(this.primaryAuth != null)
        {
            this.primaryAuth.release();
            primaryAuth = null;
        }

        releaseSecondaryAuth();

        if(this.primaryAuth == null)
        {
            this.setPrimaryAuth(AuthFactory.createAuth(activity, providerType));
            this.primaryAuth.setPersistLogin(true);
        }

        AccountApi.makeLoginRequest(activity, this.primaryAuth, listener).request();
    }

    /**
     * Builds its own provider instance of providerType for the logout request instead of reusing
     * primaryAuth; any open overlay web view is removed first.
     */
    void logoutProvider(Activity activity, int gameAccountNo, LoginProviderType providerType, ApiListener listener)
    {
        if(this.webViewManager != null)
        {
            this.webViewManager.remove();
        }

        AuthProvider auth = AuthFactory.createAuth(activity, providerType);
        AccountApi.makeLogoutRequest(activity, gameAccountNo, auth, listener).request();
    }

    /**
     * In single mode it signs in again with the last used provider. In multi-auth mode it tries
     * every configured provider through tryLoginProvider() and narrows the outcome to success,
     * 100204 or 100207 before passing it to listener.
     */
    void login(Activity activity, LoginApiListener listener)
    {
        ClientConfig config = this.getConfig();
        LoginProviderType lastLoginAuthType = config.getLastLoginAuthType();
        boolean isMultiLogin = config.getAllowMultiAuth();

        if(!isMultiLogin)
        {
            // No provider was recorded by an earlier login, or clearLoginState() erased it, so
            // there is nothing to restore.
            if(LoginProviderType.NULL == lastLoginAuthType)
            {
                listener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
                return;
            }

            if(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == lastLoginAuthType)
            {
                GetPlayGameServiceType playGameServiceType = config.getPlayGameServiceType();

                // Play Games counts as unavailable when its service type is NotUsing or
                // UserCanceled; single mode then answers 100205 instead of starting a sign-in.
                if(playGameServiceType == GetPlayGameServiceType.NotUsing
                        || playGameServiceType == GetPlayGameServiceType.UserCanceled)
                {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100205), null, null);

                    return;
                }
            }

            loginWithProvider(activity, lastLoginAuthType, listener);
        }
        else
        {
            // Reads the provider list with the activity stored by initialize(), not with the
            // activity argument.
            Vector<AuthProvider> providers = config.getMultiLogin(this.activity);
            Vector<AuthProvider> filteredProviders = new Vector<AuthProvider>();

            for(AuthProvider provider : providers)
            {
                if(provider.getAuthType() == LoginProviderType.GOOGLE_PLAY_GAME_SERVICES)
                {
                    GetPlayGameServiceType playGameServiceType = config.getPlayGameServiceType();

                    if(playGameServiceType == GetPlayGameServiceType.NotUsing
                            || playGameServiceType == GetPlayGameServiceType.UserCanceled)
                    {
                        continue;
                    }
                    else
                    {
                        // Inserting at index 0 makes the Play Games provider the first one tried,
                        // while the others keep their configured order: [A, PGS, B] becomes [PGS,
                        // A, B].
                        filteredProviders.add(0, provider);
                    }
                }
                else
                {
                    filteredProviders.add(provider);
                }
            }

            // Every provider was filtered out, so the outcome is decided here without any network
            // call.
            if(filteredProviders.size() < 1)
            {
                if(config.getWasLogin())
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100207), null, null);
                else
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
            }
            else
            {
                loginSucceeded = false;
                tryLoginProvider(activity, filteredProviders, 0, new LoginApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result, String token, String userId)
                    {
                        int resultCode = result.getResultCode();

                        if(resultCode == MocaaResult.SUCCESS_CODE)
                        {
                            listener.onResult(result,token, userId);
                        }
                        else if(resultCode == 100204)
                        {
                            listener.onResult(result, token, userId);
                        }
                        else if(resultCode == 100207)
                        {
                            listener.onResult(result, token, userId);
                        }
                        else
                        {
                            MocaaLog.logException(TAG, "Uncategoraze ErrorCode = "+result.getResultCode());
                            if(MocaaSDKImp.this.getConfig().getWasLogin())
                                listener.onResult(MocaaApiResult.resultFromErrorCode(100207),null, null);
                            else
                                listener.onResult(MocaaApiResult.resultFromErrorCode(100204),null, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes any overlay web view before sending the logout request; disconnect() below does the
     * same.
     */
    void logout(Activity activity, int gameAccountNo, ApiListener listener)
    {
        if(this.webViewManager != null)
        {
            this.webViewManager.remove();
        }

        AccountApi.makeLogoutRequest(activity, gameAccountNo, listener).request();
    }

    void disconnect(Activity activity, int gameAccountNo, ApiListener listener)
    {
        if(this.webViewManager != null)
        {
            this.webViewManager.remove();
        }

        AccountApi.makeDisconnectRequest(activity, gameAccountNo, listener).request();
    }

    /**
     * Fetches the account details for gameAccountNo; the response goes straight to listener.
     */
    void requestMe(Activity activity, int gameAccountNo, ApiListener listener)
    {
        AccountApi.makeMeRequest(activity, gameAccountNo, listener).request();
    }

    /**
     * Needs a signed-in primary and multi-auth, otherwise it answers 100201. It refuses with
     * 100208 a type that is already in the configured multi-login set. Otherwise it replaces any
     * earlier secondary with a new provider of that type and sends the link request with both
     * providers.
     */
    void addPartner(Activity activity, LoginProviderType type, ApiListener listener)
    {
        if(this.primaryAuth == null)
        {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100201));
            return;
        }

        if(!this.getConfig().getAllowMultiAuth())
        {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100201));
            return;
        }

        Vector<AuthProvider> providers = this.getConfig().getMultiLogin(this.activity);
        if(!providers.isEmpty())
        {
            boolean found = false;
            for(AuthProvider provider : providers)
            {
                if(provider.getAuthType() == type)
                {
                    found = true;
                    break;
                }
            }
            if(found)
            {
                listener.onResult(MocaaApiResult.resultFromErrorCode(100208));
                return;
            }
        }

        if(this.webViewManager != null)
        {
            this.webViewManager.remove();
        }

        releaseSecondaryAuth();

        this.secondaryAuth = AuthFactory.createAuth(activity, type);

        AccountApi.makeAddPartnerRequest(activity, this.primaryAuth, this.secondaryAuth, listener).request();
    }

    /**
     * Needs multi-auth and both the primary and the secondary set by addPartner() or
     * changePartner(); any missing one answers 100205 without a request.
     */
    void overwritePartner(Activity activity, ApiListener listener){
        if(!this.getConfig().getAllowMultiAuth())
        {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100205));
            return;
        }

        AuthProvider primaryAuth = this.primaryAuth;
        AuthProvider secondaryAuth = this.secondaryAuth;

        if(primaryAuth == null)
        {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100205));
            return;
        }

        if(secondaryAuth == null)
        {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100205));
            return;
        }

        AccountApi.makeOverwritePartnerRequest(activity, primaryAuth, secondaryAuth, listener).request();
    }

    /**
     * Refuses with 100201 and empty token and user id when there is no primary or when type equals
     * the primary's type; otherwise it replaces the secondary and sends the change request.
     */
    void changePartner(Activity activity, LoginProviderType type, LoginApiListener listener)
    {
        if(this.primaryAuth == null)
        {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100201), "","");
            return;
        }

        if(this.primaryAuth.getAuthType() == type)
        {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100201), "","");
            return;
        }

        if(this.webViewManager != null)
        {
            this.webViewManager.remove();
        }

        releaseSecondaryAuth();

        this.secondaryAuth = AuthFactory.createAuth(activity, type);

        AccountApi.makeChangePartnerRequest(activity, this.primaryAuth, this.secondaryAuth, listener).request();
    }

    /**
     * Only the pending secondary provider goes into the request; the primary is not touched here.
     */
    void cancelPartner(Activity activity, CancelPartnerListener listener)
    {
        if(!this.getConfig().getAllowMultiAuth())
        {
            listener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }

        AuthProvider secondaryAuth = this.secondaryAuth;

        if(secondaryAuth == null)
        {
            listener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }

        AccountApi.makeCancelPartnerRequest(activity, secondaryAuth, listener).request();
    }

    /**
     * Has the same guards as overwritePartner(): multi-auth plus both providers, otherwise 100205.
     */
    void loadPartner(Activity activity, int gameAccountNo, LoadPartnerListener listener)
    {
        if(!this.getConfig().getAllowMultiAuth())
        {
            listener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }

        AuthProvider primaryAuth = this.primaryAuth;
        AuthProvider secondaryAuth = this.secondaryAuth;

        if(primaryAuth == null)
        {
            listener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }

        if(secondaryAuth == null)
        {
            listener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }

        AccountApi.makeLoadPartnerRequest(activity, gameAccountNo, primaryAuth, secondaryAuth, listener).request();
    }

    /**
     * Thin pass-through to ApiRequestFactory. Each method in this group builds its request and
     * sends it immediately, with no checks here.
     */
    void updateDevice(Activity activity, int gameAccountNo, String deviceToken, ApiListener listener)
    {
        ApiRequestFactory.makeUpdateDeviceRequest(activity, gameAccountNo, deviceToken, listener).request();
    }

    void deleteDevice(Activity activity, ApiListener listener)
    {
        ApiRequestFactory.makeDeleteDeviceByUuidRequest(activity, listener).request();
    }

    void getPushNotification(Activity activity, String deviceToken, ApiListener listener)
    {
        ApiRequestFactory.makeGetPushNotificationRequest(activity, deviceToken, listener).request();
    }

    void updatePushNotification(Activity activity, String jsonString, ApiListener listener)
    {
        ApiRequestFactory.makeUpdatePushNotificationRequest(activity, jsonString, listener).request();
    }

    void setPushNotification(Activity activity, boolean usePush, boolean useGamePush, boolean useNightPush, boolean useCustomPush, ApiListener listener)
    {

        ApiRequestFactory.makeSetPushNotificationRequest(
                activity,
                usePush,
                useGamePush,
                useNightPush,
                useCustomPush,
                listener).request();
    }

    void queryProducts(Activity activity, ApiListener listener)
    {
        ProductQueryFactory.makeProductQueryRequest(activity, listener).request();
    }

    /**
     * Registers the device with the server through the request factory, separately from the
     * LocalPushManager registration that initialize() performs.
     */
    void registDevice(Activity activity, ApiListener listener)
    {
        ApiRequestFactory.makeRegistDeviceRequest(activity, listener).request();

    }

    void deleteTag(Activity activity, String tag, ApiListener listener)
    {
        ApiRequestFactory.makeDeleteTagRequest(activity, tag, listener).request();
    }

    void registTag(Activity activity, String tagInfo, ApiListener listener)
    {
        ApiRequestFactory.makeRegistTagRequest(activity, tagInfo, listener).request();
    }

    /**
     * The local push methods delegate to the LocalPushManager created in initialize(), so they
     * need initialize() to have run.
     */
    void setLocalPush(
            final Activity activity,
            String title,
            final String message,
            String payload,
            int secondDelay,
            String tag,
            MocaaListener.ApiListener listener)
    {
        this.getPushManager().setLocalPushNotification(activity, title, message, payload, secondDelay, tag, listener);
    }

    void getLocalPushIdList(Activity activity, ApiListener listener)
    {
        this.getPushManager().localPushIDList(activity, listener);
    }

    void getLocalPushList(Activity activity, ApiListener listener)
    {
        this.getPushManager().localPushList(activity, listener);
    }

    void cancelLocalPush(Activity activity, String id, ApiListener listener)
    {
        this.getPushManager().cancelLocalPushNotification(activity, id, listener);
    }

    /**
     * Drops the log without calling listener when the config is missing or MOCAA_LOG_LEVEL is 10
     * or more. The level comes from the notice response through applyLogConfig(); while the key is
     * absent, Bundle.getInt gives 0 and logs are sent. A level of 9 sends, a level of 10 drops.
     */
    void sendGameLog(Activity activity, String category, String subCategory, String log, ApiListener listener)
    {
        ClientConfig config = this.getConfig();
        if(config == null) return;
        
        int logLevel = config.getConfigBundle().getInt("MOCAA_LOG_LEVEL");
        if(10 <= logLevel) return;
        
        LogRequestFactory.makeGameLogRequest(activity, category, subCategory, log, listener).request();
    }

    /**
     * Platform logs skip the log-level check that game logs go through.
     */
    void sendPlatformLogText(Activity activity, String category, String subCategory, String text, ApiListener listener)
    {
        LogRequestFactory.makePlatformLogRequest(activity, category, subCategory, text, listener).request();
    }

    void sendPlatformLog(Activity activity, JSONObject log, String category, String subCategory, ApiListener listener)
    {
        LogRequestFactory.makePlatformLogRequest(activity, log,  category,  subCategory, listener).request();
    }

    void uploadBinary(Activity activity, String filename, String data, ApiListener listener)
    {
        BinaryUploadRequestFactory.makeUploadBinaryRequest(activity, filename, data, listener).request();
    }
    
    /**
     * The billing pass-throughs dereference billingManager without a null check, so they need
     * initialize() first and no release() since.
     */
    void purchaseItem(Activity activity, String productId, String paymentId, String developerPayload, PurchaseListener listener)
    {
        this.billingManager.purchaseItem(activity, productId, paymentId, developerPayload, listener);
    }
    
    void consumeItem(Activity activity, MocaaBillingResult billingResult, PurchaseListener listener)
    {
        this.billingManager.consumedItem(activity, billingResult, listener);
    }
    
    void forceConsumeAll(Activity activity, ForceConsumeAllProductsListener listener)
    {
        this.billingManager.forceConsumeAllItems(activity, listener);
    }
    
    void queryUnconsumedItems(Activity activity, UnconsumedListener listener)
    {
        this.billingManager.unconsumedItems(activity, listener);
    }
    
    /**
     * The account number travels as the kKEY_COUPON_NONCE extra together with the property map.
     * When the notice response gave no coupon URL, the method answers 100106 and opens nothing.
     */
    void openCoupon(Activity activity, int gameAccountNo, HashMap<String, String> property, CouponListener listener)
    {
        if(!TextUtils.isEmpty(this.urlConfig.couponUrl))
        {
            HostActivity.setCouponListener(listener);

            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_COUPON);
            intent.putExtra("kKEY_URL", this.urlConfig.couponUrl);
            intent.putExtra("kKEY_COUPON_NONCE", gameAccountNo);
            intent.putExtra("kKEY_PROPERTY", property);
            intent.putExtra("WEBVIEW_ORIENTATION", this.getConfig().getConfigBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));

            activity.startActivity(intent);
        }
        else
        {
            listener.onResult(MocaaCouponResult.resultFromErrorCode(100106));
        }
    }
    
    /**
     * Fetches the notice payload, applies any server config and URLs it carries, and reports the
     * maintenance state to listener. A failed request passes its code and description through with
     * maintenance closed.
     */
    void loadNotice(Activity activity, InitializeListener listener)
    {
        ApiListener l = new ApiListener() {

            @Override
            public void onResult(MocaaApiResult result) {
                if(result.getResultCode() == MocaaResult.SUCCESS_CODE)
                {
                    boolean isMaintenanceOpen = false;
                    String maintenanceMessage = null;

                    // Only return_code 1 carries config. Any other value still reports Success
                    // with maintenance closed and no message, and leaves the stored URLs as they
                    // were.
                    if(result.getResponse().optInt("return_code") == 1)
                    {
                        JSONObject response = result.getResponse();

                        JSONException exception = applyServerConfig(response);

                        // A malformed config field fails the whole load with 100104. The URL
                        // settings stay unchanged, but earlier apply* writes remain in the bundle.
                        if(exception != null){
                            listener.onResult(MocaaResult.resultFromErrorCode(100104), false, null);
                            return;
                        }


                        JSONObject url = response.optJSONObject("url");
                        if(url != null)
                        {
                            urls = url;

                            urlConfig.noticeUrl = url.optString("notice_url");
                            urlConfig.eventUrl = url.optString("event_url");
                            urlConfig.csUrl = url.optString("cs_url");
                            urlConfig.faqUrl = url.optString("faq_url");
                            urlConfig.couponUrl = url.optString("coupon_url");
                            urlConfig.postUrl = url.optString("post_url");
                            // An empty community_url falls back to the notice URL, so the
                            // community popups still have a page to show.
                            String communityUrl = TextUtils.isEmpty(url.optString("community_url")) ? urlConfig.noticeUrl : url.optString("community_url");
                            urlConfig.communityUrl = communityUrl;
                            urlConfig.agreementUrl = url.optString("agreement_url");
                            // optJSONObject gives null when the key is missing, which replaces the
                            // empty default maps.
                            urlConfig.servicePolicyUrl = url.optJSONObject("service_policy_url");
                            urlConfig.privacyPolicyUrl = url.optJSONObject("privacy_policy_url");
                            urlConfig.languageCode = url.optString("language_code");
                        }

                        JSONObject maintenance = response.optJSONObject("maintenance");
                        if(maintenance != null)
                        {
                            isMaintenanceOpen = maintenance.optBoolean("is_open");
                            maintenanceMessage = maintenance.optString("message");
                        }
                    }

                    listener.onResult(MocaaResult.Success, isMaintenanceOpen, maintenanceMessage);
                }
                else
                {
                    listener.onResult(MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription()), false, null);
                }
            }
        };

        RequestFactory.makeNoticeRequest(activity, l).request();
    }

    String getAgreementUrl()
    {
        if(urlConfig != null)
        {
            return urlConfig.agreementUrl;
        }
        return "";
    }
    
    /**
     * Sets up the members and checks maintenance. Unless the check reports 100801 or open
     * maintenance, its result goes straight back and setup stops there. Otherwise it applies the
     * push wake-up time, handles the launch intent, loads the notice, registers the device,
     * creates PGSManager when possible, and reports the notice result.
     */
    public void initialize(final Activity activity, Bundle configBundle, final InitializeListener listener)
    {
        try
        {
            this.activity = activity;

            FcmService.acquireToken();
            MocaaDevice.initialize(activity);
        	// The config must exist before the next lines, because the server mode, maintenance
        	// check and push settings all read it.
        	this.config = new ClientConfig(activity, configBundle);
        	this.userManager = new UserManager(activity, this);
            this.pushManager = new LocalPushManager(activity);
        	
        	// Every server mode except SERVER_LIVE turns on MocaaLog debug output.
        	boolean isLive = "SERVER_LIVE".equals(this.getConfig().getServerMode());
        	MocaaLog.initialize(!isLive);
        	
            this.billingManager = new BillingStoreManager(this);
            this.billingManager.initialize(activity);

        	MocaaMaintenance maintenance = new MocaaMaintenance(isLive);
    		maintenance.check(activity, this.getConfig(), new InitializeListener()
    		{
    			@Override
    			public void onResult(final MocaaResult result, final boolean isMaintenanceOpen, final String message)
    			{
    				// Unless the check returned 100801 or reported open maintenance, its result
    				// goes to the caller on the UI thread, and push wake-up, launch intent
    				// handling, the notice load and device registration do not run.
    				if(result.getResultCode() != 100801 && !isMaintenanceOpen)
    	    		{
    					MocaaSDKImp.this.activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								listener.onResult(result, isMaintenanceOpen, message);
							}
						});
    	    			return;
    	    		}
    				
    				int wakeUpDuration = MocaaSDKImp.this.getConfig().getPushNotificationWakeUpDurationTime();
    	    		MocaaSDKImp.this.setPushWakeUpDuration(wakeUpDuration);
    				MocaaSDKImp.this.handleLaunchIntent(activity);

                    // The notice load comes before the GOOGLE_CLIENT_ID lookup below, because
                    // applyGooglePlayGameConfig() can write that key from the response.
                    loadNotice(activity, new InitializeListener() {
                        @Override
                        public void onResult(MocaaResult result, boolean isMaintenanceOpen, String message) {
                            pushManager.registDevice(activity, new MocaaListener.PushRegistListener() {
                                @Override
                                public void onResult(MocaaResult pushResult, String deviceToken) {
                                    // PGSManager is created only when registration returned a
                                    // non-empty token and a client id is configured; otherwise the
                                    // Play Games methods stay no-ops.
                                    if(pushResult.isSuccess() && !TextUtils.isEmpty(deviceToken))
                                    {
                                        getConfig().setDeviceToken(deviceToken);

                                        String googleClientId = getConfig().getConfigBundle().getString("GOOGLE_CLIENT_ID", "");
                                        if(googleClientId.length() > 0)
                                        {
                                            pgsManager = new PGSManager();
                                            pgsManager.initialize(activity, googleClientId);
                                        }
                                    }

                                    // The initialized flag and the reported result follow the
                                    // notice load, not the push registration, so a failed
                                    // registration does not fail initialization.
                                    initialized = result.isSuccess();
                                    listener.onResult(result, isMaintenanceOpen, message);

                                    LogRequestFactory.makeDeviceLogRequest(activity, null).request();
                                }
                            });
                        }
                    });
    			}
    		});
        }
        catch(Exception e)
        {
            // Only exceptions thrown while this method runs end up here; callbacks that fire after
            // it returns are outside this try block.
            listener.onResult(MocaaResult.resultFromException(e), false, null);
        }
    }

    /**
     * Opens the popup with both "do not open" options turned off.
     */
    void openPopup(MocaaSDK.PopupType type, final Activity activity,HashMap<String, String> property, final PopupListener listener)
    {
        openPopupWithFlags(type, activity, false, false, property, listener);
    }

    /**
     * Picks the URL and frame flags per popup type: NOTICE, CS, FAQ and POSTBOX use the top frame
     * and scroll-to-top, and EVENT uses the bottom frame. BANNER, COMMUNITY, OVERLAY_COMMUNITY and
     * CS with SSO go through their own openers and return early. COUPON throws, and any other type
     * returns without calling listener.
     */
    void openPopupWithFlags(
            MocaaSDK.PopupType type,
            final Activity activity,
            boolean useDoNotOpenAgain,
            boolean useDoNotOpenToday,
            HashMap<String, String> property,
            final PopupListener listener)
    {
        String url;
        boolean useTopFrame = false;
        boolean useBottomFrame = false;
        boolean useScrollTop = false;

        switch(type)
        {
            case NOTICE:
                url = this.urlConfig.noticeUrl;
                useTopFrame = true;
                useScrollTop = true;
                break;

            case EVENT:
                url = this.urlConfig.eventUrl;
                useBottomFrame = true;
                break;

            case CS:
                // With SSO enabled, the CS page opens only after the SSO cookie exchange, with the
                // top frame and without scroll-to-top.
                if(this.getConfig().getUseWelbelorSSO())
                {
                    openWelbelorSsoPopup(activity, listener, this.urlConfig.csUrl, true, false, useDoNotOpenAgain, useDoNotOpenToday, false);
                    return;
                }
                url = this.urlConfig.csUrl;
                useTopFrame = true;
                useScrollTop = true;
                break;

            case FAQ:
                url = this.urlConfig.faqUrl;
                useTopFrame = true;
                useScrollTop = true;
                break;

            case BANNER:
                this.openBanner(activity, listener);
                return;

            case POSTBOX:
                url = this.urlConfig.postUrl;
                useTopFrame = true;
                useScrollTop = true;
                break;

            case COMMUNITY:
                openHostPopupWithProperty(activity, listener, this.urlConfig.communityUrl, property, true, false, useDoNotOpenAgain, useDoNotOpenToday,false);
                return;

            case OVERLAY_COMMUNITY:
                openWebPopup(activity, listener, this.urlConfig.communityUrl, property);
                return;

            case COUPON:
                // Coupons need an account number and a CouponListener, which this signature lacks;
                // openCoupon() handles them instead.
                throw new IllegalArgumentException();

            default:
                return;
        }

        openHostPopup(activity, listener, url, useTopFrame, useBottomFrame, useDoNotOpenAgain, useDoNotOpenToday, useScrollTop);
    }

    /**
     * Needs a primary provider of type WELBELOR and a config; otherwise it closes at once. It
     * posts the provider's token to the SSO URL, copies the returned cookie into the web view
     * cookie store, and then opens url in a host popup. On each failure path shown here (missing
     * auth, wrong type, non-200 status, exception), listener gets onClosed() when it is not null.
     */
    private void openWelbelorSsoPopup(final Activity activity,
                                    final PopupListener listener,
                                    final String url,
                                    final boolean useTopFrame,
                                    final boolean useBottomFrame,
                                    final boolean useDoNotOpenAgain,
                                    final boolean useDoNotOpenToday,
                                    final boolean useScrollTop)
    {
        if (this.primaryAuth == null || this.getConfig() == null) {
            MocaaLog.logError(TAG, "invalid auth or not allocated config.");
            if(listener != null)
            {
                listener.onClosed();
            }
            return;
        }
        if (this.primaryAuth.getAuthType() != LoginProviderType.WELBELOR) {
            MocaaLog.logError(TAG, "Login provider type is not WELBELOR.");
            if(listener != null)
            {
                listener.onClosed();
            }
            return;
        }

        final String welbelorSSOUrl = getWelbelorSSOUrl();
        String authorization = this.primaryAuth.getToken(activity);
        MocaaLog.logDebug(TAG, "reqeust WELBELOR SSO");

        try {
            final HttpURLConnection connection = ConnectionFactory.createConnectionNonAuthApi(welbelorSSOUrl);
            // The primary provider's token is sent as the Authorization header, and the body skips
            // the client's body encryption because of setIgnoreBodyCrypto(true).
            connection.setRequestProperty("Authorization", authorization);

            HttpApiClient httpApiClient = new HttpApiClient();
            httpApiClient.setIgnoreBodyCrypto(true);
            httpApiClient.request(connection, "providerCode=PRC001", new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int code, String responseBody, Exception exception) {
                    if (HttpURLConnection.HTTP_OK == code) {
                        // Copies the Set-Cookie header into the app-wide WebView CookieManager
                        // under the SSO URL, so web views that later load pages there send that
                        // cookie.
                        String cookie = connection.getHeaderField("Set-Cookie");
                        CookieManager.getInstance().setCookie(welbelorSSOUrl,cookie);

                        openHostPopup(activity, listener, url, useTopFrame, useBottomFrame, useDoNotOpenAgain, useDoNotOpenToday, useScrollTop);
                    } else {
                        MocaaLog.logError(TAG, "failed to request WELBELOR SSO.");
                        if(listener != null)
                        {
                            listener.onClosed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null)
            {
                listener.onClosed();
            }
            return;
        }
    }

    /**
     * Shows url in the reusable in-activity WebViewManager, which is created on first use and
     * re-initialised on each call with the overlay flag true. When property is not null, the query
     * string is appended with "&" if url already has a "?" and with "?" otherwise: "page?x=1"
     * becomes "page?x=1&" plus the query.
     */
    private void openWebPopup(final Activity activity,
                              final PopupListener listener,
                              String url,
                              HashMap<String, String> property)
    {
        if(TextUtils.isEmpty(url))
        {
            if(listener != null)
                listener.onClosed();

            return;
        }

        if(this.webViewManager == null)
        {
            this.webViewManager = new WebViewManager();
        }

        this.webViewManager.init(activity, listener, true);

        final String paramDelim = url.contains("?") ? "&" : "?";
        final String queryParameter = AuthUtils.getQueryParameter(property);
        final String urlWithProperty = String.format("%s%s%s", url, paramDelim, queryParameter);

        if(property != null)
        {
            this.webViewManager.loadUrl(urlWithProperty);
        }
        else
        {
            this.webViewManager.loadUrl(url);
        }
    }

    /**
     * Fetches the banner list, builds a MocaaBannerInfo for each object entry, sorts by priority
     * from highest to lowest, and opens the banner popup. A failed request or a total_count of 0
     * calls onClosed() instead.
     */
    void openBanner(final Activity activity, final PopupListener listener)
    {
        ApiListener l = new ApiListener() {

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public void onResult(MocaaApiResult result) {

                if(result.getResultCode() == MocaaResult.SUCCESS_CODE)
                {
                    JSONObject response = result.getResponse();
                    int totalCount = response.optInt("total_count");

                    if(totalCount > 0)
                    {
                        JSONArray items = response.optJSONArray("items");
                        ArrayList<MocaaBannerInfo> banners = new ArrayList<MocaaBannerInfo>();

                        for(int loop = 0; loop < items.length(); ++loop)
                        {
                            JSONObject o = items.optJSONObject(loop);
                            // Entries that are not JSON objects are skipped, so the list can be
                            // shorter than the array.
                            if(o != null)
                            {
                                int bannerId = o.optInt("banner_id");
                                String bannerCode = o.optString("banner_code");
                                String bannerType = o.optString("banner_type");
                                String bannerName = o.optString("banner_name");
                                String content = o.optString("content");
                                String link = o.optString("link");
                                boolean isCloseCheckbox = o.optBoolean("is_close_checkbox");
                                int priority = o.optInt("priority");

                                Date startDate = new Date();
                                Date endDate = new Date();

                                MocaaBannerInfo banner = new MocaaBannerInfo(bannerId, bannerCode, bannerType, bannerName, content, link, startDate, endDate, isCloseCheckbox, priority);
                                banners.add(banner);
                            }
                        }

                        Collections.sort(banners, new Comparator<MocaaBannerInfo>(){

                            @Override
                            public int compare(MocaaBannerInfo lhs, MocaaBannerInfo rhs) {
                                // Descending order: priorities 1, 3 and 2 come out as 3, 2, 1.
                                // Integer.compare avoids the overflow that subtracting the two
                                // values could cause.
                                return Integer.compare(rhs.getPriority(), lhs.getPriority());
                            }
                        });

                        openBannerPopup(activity, banners, listener);
                        return;
                    }
                }

                listener.onClosed();
            }
        };

        RequestFactory.makeBannerRequest(activity, l).request();
    }

    /**
     * Looks up resourceName plus "_url" in the stored notice URLs, so "event" reads the
     * "event_url" key. Before loadNotice() succeeds, or when the key is missing or empty, it calls
     * onClosed() and loads nothing. The page opens in the shared WebViewManager with the overlay
     * flag false.
     */
    void openResourceUrl(Activity activity, String resourceName, HashMap<String, String> property, final PopupListener listener)
    {
        if(this.urls == null)
        {
            MocaaLog.logDebug(TAG, "mUrls is null");
            listener.onClosed();
            return;
        }

        String urlName = resourceName.concat("_url");

        final String url = this.urls.optString(urlName, "");
        if(url.length() < 1)
        {
            MocaaLog.logDebug(TAG, "resourceUrl is empty");
            listener.onClosed();
            return;
        }

        if(this.webViewManager == null)
        {
            this.webViewManager = new WebViewManager();
        }

        this.webViewManager.init(activity, listener, false);

        // Same query-string building as openWebPopup(); urlWithProperty is used only when property
        // is not null.
        final String paramDelim = url.contains("?") ? "&" : "?";
        final String queryParameter = AuthUtils.getQueryParameter(property);
        final String urlWithProperty = String.format("%s%s%s", url, paramDelim, queryParameter);

        if(property != null)
        {
            this.webViewManager.loadUrl(urlWithProperty);
        }
        else
        {
            this.webViewManager.loadUrl(url);
        }
    }
    
    /**
     * Replays the intent that launched the activity through the push handler, without a listener.
     */
    void handleLaunchIntent(final Activity activity)
	{
    	handlePushIntent(activity, activity.getIntent(), null);
	}
    
    /**
     * Stores non-null extras as the pending link and delivers it once a listener exists. Calling
     * it with null just retries a pending link; setDeepLinkListener() does this.
     */
    void handleDeepLink(final Map<String, Object> extras)
    {
        if(extras != null)
            this.pendingDeepLink = extras;

        try
        {
            if(this.deepLinkListener != null)
            {
                if(this.pendingDeepLink != null && this.pendingDeepLink.containsKey("deep_link"))
                {
                    // The account number must be stored as an Integer. Any other type throws
                    // inside the try, so the error is logged and the link stays pending.
                    final int gameAccountNo = this.pendingDeepLink.containsKey("game_account_no") ? (Integer) this.pendingDeepLink.get("game_account_no") : this.getGameAccountNo();
                    String link = this.pendingDeepLink.get("deep_link").toString();

                    final String prefixForWmp = "WMP://DEEPLINK#";

                    if(link.toLowerCase().startsWith(prefixForWmp.toLowerCase()))
                    {
                        link = link.substring(prefixForWmp.length());
                    }

                    final String deepLink = link;

                    // Cleared before posting, so a later call cannot deliver the same link twice.
                    this.pendingDeepLink = null;

                    // Posts through the activity stored by initialize(), so the listener always
                    // runs on the UI thread.
                    this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            deepLinkListener.onDeepLinkRequest(gameAccountNo, deepLink);
                        }
                    });
                }
            }
        }
        catch(Exception e)
        {
            MocaaLog.logError(TAG, e.toString());
        }
    }

    /**
     * A notification bundle with an empty push_id is treated as a remote push: its number comes
     * from the bundle or, if that is 0, from the activity preferences. The method sends an open
     * log, clears the badge and forwards any deep link. A non-empty push_id marks a local push,
     * whose id is only removed from LocalPushManager, and the listener is not called in that
     * branch.
     */
    void handlePushIntent(final Activity activity, final Intent intent, final ApiListener listener)
	{
    	String pushId = "";
    	String deepLink = "";
    	int gameAccountNo = 0;
    	int pushNo = 0;

        Bundle bundle = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
        
        if(bundle != null)
        {
        	pushNo = bundle.getInt("push_no", 0);
        	pushId = bundle.getString("push_id", "");
        	deepLink = bundle.getString("deep_link", null);
        	gameAccountNo = bundle.getInt("game_account_no", 0);
        }

		if(pushId.isEmpty())
		{
	        if(pushNo == 0)
	        {
	            // Preferences from getPreferences() are private to this activity's class, so only
	            // a value saved through the same activity class is found here.
	            SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
	            pushNo = prefs.getInt("push_no", 0);
	            deepLink = prefs.getString("deep_link", null);
	            gameAccountNo = prefs.getInt("game_account_no", 0);
	            
	            // With no push number from either source, nothing was opened from a notification;
	            // the method answers 100503 and stops.
	            if(pushNo == 0)
	            {
	            	if(listener != null)
		            {
		                listener.onResult(MocaaApiResult.resultFromErrorCode(100503));
		            }
		            return;
	            }

	            // The stored values are cleared once read, so the same notification is not
	            // reported again on the next launch.
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putInt("push_no", 0);
	            editor.putString("deep_link", null);
	            editor.putInt("game_account_no", 0);
	            editor.commit();
	        }

            ApiRequestFactory.makeOpenLogRequest(activity, pushNo, listener).request();

            MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);

            // The link goes through handleDeepLink(), so it waits in pendingDeepLink when no
            // listener has been set yet.
            if(deepLink != null)
            {
                Map<String, Object> linkInfo = new HashMap<String, Object>();
                
                linkInfo.put("deep_link", deepLink);
                linkInfo.put("game_account_no", gameAccountNo);
                handleDeepLink(linkInfo);
            }
		}
		else
		{
			LocalPushManager pushManager = this.getPushManager();
			pushManager.removeLocalPushId(pushId);
		}
	}

    /**
     * Any link that arrived before this call is delivered right away through handleDeepLink(null).
     */
    void setDeepLinkListener(final Activity activity, final DeepLinkListener listener)
    {
        this.deepLinkListener = listener;

        handleDeepLink(null);
    }

    /**
     * A result goes to the secondary provider alone while one exists. Otherwise partnerAuth gets
     * it once before the primary does, under multi-auth only. Billing, Play Games and the web view
     * manager receive every result.
     */
    void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
    {
        if(this.primaryAuth != null)
        {
            if(this.secondaryAuth != null)
            {
                this.secondaryAuth.onActivityResult(activity, requestCode, resultCode, data);
            }
            else
            {
                if(this.getConfig().getAllowMultiAuth() && this.partnerAuth != null)
                {
                    this.partnerAuth.onActivityResult(activity, requestCode, resultCode, data);
                    // partnerAuth is one-shot: it is dropped after its first result.
                    this.partnerAuth = null;
                }

                this.primaryAuth.onActivityResult(activity, requestCode, resultCode, data);
            }
        }

        if(this.billingManager != null)
        {
            this.billingManager.onActivityResult(activity, requestCode, resultCode, data);
        }

        if(this.pgsManager != null)
        {
            this.pgsManager.onActivityResult(activity, requestCode, resultCode, data);
        }
        
        if(this.webViewManager != null)
        {
        	this.webViewManager.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Returns whatever WebViewManager.remove() reports, or false when no web view was ever
     * created.
     */
    boolean removeWebView()
    {
        return closeWebView();
    }

    /**
     * Session pings run from resume until onStop(); onPause() leaves the monitor running.
     */
    void onResume(final Activity activity)
    {
    	if(this.primaryAuth != null)
    	{
    		this.primaryAuth.onResume(activity);
    	}
        startSessionMonitoring();
    }
    
    void onPause(final Activity activity)
    {
    	if(this.primaryAuth != null)
    	{
    		this.primaryAuth.onPause(activity);
    	}
    }
    
    void onStart(final Activity activity)
    {
    	if(this.primaryAuth != null)
        {
        	this.primaryAuth.onStart(activity);
        }

        if(this.secondaryAuth != null)
        {
            this.secondaryAuth.onStart(activity);
        }
        
        // The app icon badge is cleared on every start of the activity.
        MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);
    }

    void onStop(final Activity activity)
    {
    	if(this.primaryAuth != null)
        {
        	this.primaryAuth.onStop(activity);
        }

        if(this.secondaryAuth != null)
        {
            this.secondaryAuth.onStop(activity);
        }
        
        stopSessionMonitoring();
    }
    
    /**
     * Synchronized together with startSessionMonitoring(), so a start racing a stop cannot leave
     * two tasks or an orphaned task behind.
     */
    synchronized public void stopSessionMonitoring()
    {
        if(sessionTask != null)
        {
        	sessionTask.cancel(true);
        	sessionTask = null;
        }
    }

    /**
     * Starts nothing before initialize() has created the config or while a task is already
     * running. The pool executor is needed because AsyncTask's default executor is serial, and
     * this never-ending loop would block every other AsyncTask queued there.
     */
    synchronized void startSessionMonitoring()
    {
        if(sessionTask == null && config != null)
        {
            sessionTask = new SessionTask(config);
            sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private SessionTask sessionTask;

	/**
	 * Uses the activity stored by initialize(), not an argument.
	 */
	void setPushWakeUpDuration(int duration)
	{
		FcmService.setPushWakeUpDurationTime(this.activity, duration);
	}

	/**
	 * Returns false until initialize() has created PGSManager.
	 */
	boolean isGoogleConnected()
	{
		if(pgsManager != null)
		{
			return pgsManager.getSignIn().isConnected();
		}
		
		return false;
	}

    String getLanguageCode()
    {
        if(this.urlConfig != null)
        {
            return this.urlConfig.languageCode;
        }
        return "";
    }

    AuthProvider getPrimaryAuth()
    {
    	return primaryAuth;
    }
    
    void setPrimaryAuth(AuthProvider primaryAuth)
    {
    	this.primaryAuth = primaryAuth;
    }

    UserManager getUserManager()
    {
    	return userManager;
    }

    public ClientConfig getConfig()
    {
    	return config;
    }
    
    private boolean closeWebView()
    {
    	if(webViewManager != null)
		{
			return webViewManager.remove();
		}
    	return false;
    }

    String getDeviceToken()
    {
    	return deviceToken;
    }

    public int getGameAccountNo()
    {
    	return gameAccountNo;
    }

    void setGameAccountNo(int no)
    {
        gameAccountNo = no;
    }

    LocalPushManager getPushManager()
    {
        return pushManager;
    }

    /**
     * Final and created with the instance, so the same TokenManager outlives release() and a later
     * initialize().
     */
    private final TokenManager authInfo = new TokenManager();

    TokenManager getAuthInfo()
    {
        return authInfo;
    }
    
    void setDeviceToken(String token)
    {
    	deviceToken = token;
    }

    BillingStoreManager getBillingManager()
    {
        return this.billingManager;
    }

    /**
     * onActivityResult() hands partnerAuth one result when no secondary provider is active.
     */
    void setPartnerAuth(AuthProvider partnerAuth)
    {
        this.partnerAuth = partnerAuth;
    }

    /**
     * Makes the linked provider the primary one and clears the secondary slot; it does nothing
     * unless both are set.
     */
    void promoteSecondaryAuth()
    {
        if((this.primaryAuth != null) && (this.secondaryAuth != null))
        {
            this.setPrimaryAuth(this.secondaryAuth);
            this.secondaryAuth = null;
        }
    }

    GoogleApiClient getGoogleApiClient()
    {
        return null;
    }

    /**
     * Every path that creates a new secondary calls this first, so only one secondary provider is
     * held at a time.
     */
    void releaseSecondaryAuth()
    {
        if(this.secondaryAuth != null)
        {
            this.secondaryAuth.release();
            this.secondaryAuth = null;
        }
    }

    /**
     * Builds the SSO endpoint from the server mode: SERVER_ALPHA adds "alpha-", SERVER_DEV adds
     * "dev-", and every other mode, including SERVER_LIVE, adds nothing.
     */
    public String getWelbelorSSOUrl()
    {
        final String serverMode = this.getConfig().getServerMode();

        String modePrefix;

        if ("SERVER_ALPHA".equals(serverMode)) {
            modePrefix = "alpha-";
        } else if ("SERVER_DEV".equals(serverMode)) {
            modePrefix = "dev-";
        } else {
            modePrefix = "";
        }

        return String.format("https://%smember.sdk-portal.example/login/MobileOauth", modePrefix);
    }

    /**
     * Missing "push_notification" changes nothing; when it is present, its "gcm" string is
     * required and is stored as PUSH_SENDER_ID.
     */
    private void applyPushConfig(JSONObject config) throws JSONException {
        JSONObject push = config.optJSONObject("push_notification");
        if (push == null) {
            return;
        }

        String gcm = push.getString("gcm");
        this.getConfig().getConfigBundle().putString("PUSH_SENDER_ID", gcm);
    }

    /**
     * The provider helpers from here on share one rule: an absent object changes nothing, but a
     * present object must hold every key read with getString. Otherwise the JSONException aborts
     * the remaining steps of applyServerConfig(). The values go into a nested bundle stored under
     * the provider type's name.
     */
    private void applyLineConfig(JSONObject config) throws JSONException {
        JSONObject line = config.optJSONObject("line_auth");
        if(line == null) return;

        String lineClientId = line.getString("client_id");

        Bundle lineBundle = new Bundle();
        lineBundle.putString("LINE_CHANNEL_ID", lineClientId);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.LINE.toString(), lineBundle);
    }

    private void applyNaverConfig(JSONObject config) throws JSONException {
        JSONObject naver = config.optJSONObject("naver_auth");
        if(naver == null) return;

        String naverClientId = naver.getString("client_id");
        String naverClientSecret = naver.getString("client_secret");
        String naverClientCallbackUrl = naver.getString("client_callback_url");
        String naverClientName = naver.getString("client_name");

        Bundle naverBundle = new Bundle();
        naverBundle.putString("NAVER_CLIENT_ID", naverClientId);
        naverBundle.putString("NAVER_CLIENT_SECRET", naverClientSecret);
        naverBundle.putString("NAVER_CLIENT_NAME", naverClientName);
        naverBundle.putString("NAVER_CLIENT_CALLBACK_URL", naverClientCallbackUrl);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.NAVER.toString(), naverBundle);
    }

    private void applyNintendoConfig(JSONObject config) throws JSONException {
        JSONObject nintendo = config.optJSONObject("nintendo_auth");
        if(nintendo == null) return;

        String nintendoClientId = nintendo.getString("client_id");
        String nintendoClientSecret = nintendo.getString("client_secret");

        Bundle nintendoBundle = new Bundle();
        nintendoBundle.putString("WELBELOR_CLIENT_ID", nintendoClientId);
        nintendoBundle.putString("WELBELOR_CLIENT_SECRET", nintendoClientSecret);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.NINTENDO.toString(), nintendoBundle);
    }

    private void applyNintendoDevConfig(JSONObject config) throws JSONException {
        JSONObject nintendoDev = config.optJSONObject("nintendo_dev_auth");
        if(nintendoDev == null) return;

        String nintendoDevClientId = nintendoDev.getString("client_id");
        String nintendoDevClientSecret = nintendoDev.getString("client_secret");

        Bundle nintendoDevBundle = new Bundle();
        nintendoDevBundle.putString("WELBELOR_CLIENT_ID", nintendoDevClientId);
        nintendoDevBundle.putString("WELBELOR_CLIENT_SECRET", nintendoDevClientSecret);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.NINTENDO_DEV.toString(), nintendoDevBundle);
    }

    /**
     * Unlike the other helpers, this one reads with optString, so missing keys become "" instead
     * of failing the load.
     */
    private void applyOneStoreConfig(JSONObject config) throws JSONException {
        JSONObject oneStore = config.optJSONObject("one_store");
        if(oneStore == null) return;

        String appId = oneStore.optString("app_id", "");
        String oneStorePublicKey = oneStore.optString("public_key", "");

        Bundle oneStoreBundle = new Bundle();
        oneStoreBundle.putString("ONESTORE_APP_ID", appId);
        oneStoreBundle.putString("ONESTORE_PUBLIC_KEY", oneStorePublicKey);

        this.getConfig().getConfigBundle().putBundle("onestore", oneStoreBundle);
    }

    /**
     * "log_level" is required, and without it the whole server config fails. "is_multilogin" is
     * optional: when it is missing or not a boolean, multi-auth is turned off.
     */
    private void applyLogConfig(JSONObject config) throws JSONException {
        Bundle configBundle = this.getConfig().getConfigBundle();
        configBundle.putInt("MOCAA_LOG_LEVEL", config.getInt("log_level"));

        try{
            configBundle.putBoolean("MOCAA_ALLOW_MULTI_AUTH", config.getBoolean("is_multilogin"));
        } catch(JSONException e){
            configBundle.putBoolean("MOCAA_ALLOW_MULTI_AUTH", false);
        }
    }

    /**
     * The client id stored here is read by initialize() to decide whether to create PGSManager.
     */
    private void applyGooglePlayGameConfig(JSONObject config) throws JSONException {
        JSONObject gpgs = config.optJSONObject("google_play_game_service");
        if(gpgs == null) return;

        String clientId = gpgs.getString("client_id");
        this.getConfig().getConfigBundle().putString("GOOGLE_CLIENT_ID", clientId);
    }

    private void applyTwitterConfig(JSONObject config) throws JSONException {
        JSONObject twitter = config.optJSONObject("twitter_auth");
        if(twitter == null) return;

        String consumerKey = twitter.getString("client_id");
        String consumerSecret = twitter.getString("client_secret");

        Bundle twitterBundle = new Bundle();
        twitterBundle.putString("CONSUMER_KEY", consumerKey);
        twitterBundle.putString("CONSUMER_SECRET", consumerSecret);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.TWITTER.toString(), twitterBundle);
    }

    private void applyWelbelorKrConfig(JSONObject config) throws JSONException {
        JSONObject welbelor = config.optJSONObject("welbelor_kr_auth");
        if(welbelor == null) return;

        String welbelorClientId = welbelor.getString("client_id");
        String welbelorClientSecret = welbelor.getString("client_secret");
        String welbelorClientCallbackUrl = welbelor.getString("client_callback_url");

        Bundle welbelorBundle = new Bundle();
        welbelorBundle.putString("WELBELOR_CLIENT_ID", welbelorClientId);
        welbelorBundle.putString("WELBELOR_CLIENT_SECRET", welbelorClientSecret);
        welbelorBundle.putString("WELBELOR_CLIENT_CALLBACK_URL", welbelorClientCallbackUrl);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.WELBELOR.toString(), welbelorBundle);
    }

    private void applyWelbelorGlobalConfig(JSONObject config) throws JSONException {
        JSONObject welbelor = config.optJSONObject("welbelor_global_auth");
        if(welbelor == null) return;

        String welbelorClientId = welbelor.getString("client_id");
        String welbelorClientSecret = welbelor.getString("client_secret");
        String welbelorClientCallbackUrl = welbelor.getString("client_callback_url");

        Bundle welbelorBundle = new Bundle();
        welbelorBundle.putString("WELBELOR_CLIENT_ID", welbelorClientId);
        welbelorBundle.putString("WELBELOR_CLIENT_SECRET", welbelorClientSecret);
        welbelorBundle.putString("WELBELOR_CLIENT_CALLBACK_URL", welbelorClientCallbackUrl);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.WELBELOR_GLOBAL.toString(), welbelorBundle);
    }

    private void applyWelbelorJpConfig(JSONObject config) throws JSONException {
        JSONObject welbelor = config.optJSONObject("welbelor_jp_auth");
        if(welbelor == null) return;

        String welbelorClientId = welbelor.getString("client_id");
        String welbelorClientSecret = welbelor.getString("client_secret");
        String welbelorClientCallbackUrl = welbelor.getString("client_callback_url");

        Bundle welbelorBundle = new Bundle();
        welbelorBundle.putString("WELBELOR_CLIENT_ID", welbelorClientId);
        welbelorBundle.putString("WELBELOR_CLIENT_SECRET", welbelorClientSecret);
        welbelorBundle.putString("WELBELOR_CLIENT_CALLBACK_URL", welbelorClientCallbackUrl);

        this.getConfig().getConfigBundle().putBundle(LoginProviderType.WELBELOR_JP.toString(), welbelorBundle);
    }

    /**
     * The Play Games methods from here on forward to PGSManager only when it exists; without it
     * they return quietly and no listener is called.
     */
    void signIn(Activity activity, ApiListener listener)
    {
    	if(pgsManager != null)
    	{
    		pgsManager.getSignIn().signIn(activity, listener);
    	}
    }
    
    void signOut(Activity activity, ApiListener listener)
    {
    	if(pgsManager != null)
    	{
    		pgsManager.getSignIn().signOut(activity, listener);
    	}
    }

    void submitScoreWithListener(String leaderboard, long score, ApiListener listener)
    {
        if(pgsManager != null)
        {
            pgsManager.getLeaderboard().submitScore(leaderboard, score, listener);
        }
    }
    
    void showLeaderboard(Activity activity, String leaderboard)
    {
        if(pgsManager != null)
        {
            pgsManager.getLeaderboard().show(activity, leaderboard, null);
        }
    }
    
    void showLeaderboardWithListener(Activity activity, String leaderboard, ApiListener listener)
    {
        if(pgsManager != null)
        {
            pgsManager.getLeaderboard().show(activity, leaderboard, listener);
        }
    }

    void submitScore(String leaderboard, long score)
    {
        if(pgsManager != null)
        {
            pgsManager.getLeaderboard().submitScore(leaderboard, score, null);
        }
    }

    void unlockAchievement(String achievementId, ApiListener listener)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().unlock(achievementId, listener);
        }
    }

    void unlockAchievementSilently(String achievementId)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().unlock(achievementId, null);
        }
    }

    void setAchievementSteps(String achievementId, int steps)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().setSteps(achievementId, steps, null);
        }
    }

    void setAchievementStepsWithListener(String achievementId, int steps, ApiListener listener)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().setSteps(achievementId, steps, listener);
        }
    }

    void incrementAchievement(String achievementId, int steps)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().incrementSteps(achievementId, steps, null);
        }
    }

    void incrementAchievementWithListener(String achievementId, int steps, ApiListener listener)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().incrementSteps(achievementId, steps, listener);
        }
    }

    void showAchievements(Activity activity)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().show(activity, null);
        }
    }

    void showAchievementsWithListener(Activity activity, ApiListener listener)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().show(activity, listener);
        }
    }

    void loadAchievements(Activity activity, LoadAchievementsListener listener)
    {
        if(pgsManager != null)
        {
            pgsManager.getAchievements().load(activity, listener);
        }
    }

    /**
     * Asks the maintenance checker alone. A 100801 result leads to a server request whose response
     * goes to listener; any other result is passed through unchanged.
     */
    void checkMaintenanceOnly(final Activity activity, final MocaaListener.ApiListener listener)
    {
        boolean live = "SERVER_LIVE".equals(this.getConfig().getServerMode());
        MocaaMaintenance maintenance = new MocaaMaintenance(live);
        maintenance.justCheck(this.getConfig(), new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                if(result.getResultCode() == 100801)
                {
                    RequestFactory.makeMaintenanceRequest(activity, listener).request();
                }
                else
                {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Goes through getBillingManager(), so it needs initialize() to have created the billing
     * manager.
     */
    void setStoreType(Activity activity, String storeType, SetBillingStoreListener listener)
    {
        this.getBillingManager().setStoreType(activity, storeType, listener);
    }
}
