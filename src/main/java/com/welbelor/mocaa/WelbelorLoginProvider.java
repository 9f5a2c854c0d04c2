/*
 * Implements a login provider on an OAuth authorization-code flow, keeping the access token,
 * refresh token and expiry time in a private SharedPreferences store. initialize must run first,
 * because it opens that store and fixes the server mode and redirect URL that every other method
 * reads. login takes the cheapest path it can. A still-valid access token goes straight to the
 * account lookup, and a stored refresh token is traded for new tokens. Otherwise a browser sign-in
 * starts, and its result arrives in onActivityResult. Every network outcome ends in one call to
 * the listener saved by login, with account id, email and nickname on success.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WelbelorLoginProvider extends AuthProvider {
    /**
     * Client id and secret are kept for every token request; mParentIntent starts empty, so
     * onActivityResult skips its branch until a custom-tabs login has run.
     */
    WelbelorLoginProvider(String clientId, String clientSecret, String redirectPath) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.mParentIntent = null;
    }

    @Override
    public void initialize(Activity activity) {

        // Tokens and expiry live in this private file; the getters below read it without a null
        // check, so no login or token call may come before initialize.
        mpreferenceTokenStore = activity.getSharedPreferences("co.kr.welbelor.tokenstore", Context.MODE_PRIVATE);
        if (mpreferenceTokenStore == null) {
            throw (new RuntimeException("Can't load Preferences Name:co.kr.welbelor.tokenstore"));
        }

        this.setAuthType(LoginProviderType.WELBELOR);

        // Read once here; buildServerUrl uses it to pick the live, alpha or dev host for every
        // request.
        serverMode = MocaaSDK.getSdk().getConfig().getServerMode();

        // The same redirect goes into the authorize URL and the code exchange, since OAuth 2.0
        // rejects a token request whose redirect_uri differs; custom tabs use a fixed scheme, the
        // in-app browser one built from the app's package name.
        redirectUrl = MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()
                ? "com.welbelor.mocaa.customtabs://mocaa" : activity.getPackageName() + "://mocaa";
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    @Override
    public void disconnect(Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Only local state is dropped: tokens, user info, the pending listener and the site's
        // cookies, so the next browser sign-in starts without a session; no server call is made,
        // so success is always reported.
        clearLoginData();
        clearCookies(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public String getToken(Context context) {
        // A missing or expired token comes back as an empty string, never as the stale value.
        return ""+ getStoredAccessToken();
    }


    @Override
    public String getPartnerCode() {
        return "PTN001";
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        clearLoginData();
        clearCookies(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void login(Activity activity, final MocaaListener.LoginResultListener listener) {
        // Kept for the asynchronous callbacks below, which all report through it; a later login
        // replaces it, and logout or disconnect set it to null.
        this.loginListener = listener;

        // Empty both when nothing is stored and when the stored expiry has passed, so an expired
        // token falls through to the refresh path.
        String accessToken = getStoredAccessToken();

        if(!TextUtils.isEmpty(accessToken)){
            requestAccountInfo(activity);
        }else {
            String refreshToken = getRefreshToken();

            // With no refresh token either, the user must sign in in a browser; the config flag
            // picks custom tabs over the in-app WebView.
            if(TextUtils.isEmpty(refreshToken)){
                if(MocaaSDK.getSdk().getConfig().getWelbelorThirdparty())
                    startCustomTabsForLogin(activity);
                else
                    startWebViewForLogin(activity);
            }else{
                refreshAccessToken(activity);
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Both browser launches use this request code; results for any other code are ignored
        // here.
        if( requestCode == REQUEST_CODE_WEBVIEW_ACTIVITY) {
            // A code counts only with the state of the last authorize request.
            if (Activity.RESULT_OK == resultCode && state.equals(data.getStringExtra(KEY_STATE))) {
                String code = data.getStringExtra(KEY_AUTHCODE);
                if (!TextUtils.isEmpty(code)) {
                    exchangeCodeForToken(activity, code);
                    return;
                }
            }

            // Custom tabs deliver the auth code through the parent intent
            if(mParentIntent != null && mParentIntent.hasExtra(KEY_AUTHCODE) && state.equals(mParentIntent.getStringExtra(KEY_STATE))){
                String code = mParentIntent.getStringExtra(KEY_AUTHCODE);
                if (!TextUtils.isEmpty(code)) {
                    exchangeCodeForToken(activity, code);
                    return;
                }
            }

            // Reached when the browser was cancelled, the state did not match, or neither path
            // carried a code.
            loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
        }
    }


    private void clearLoginData() {
        // Guarded because logout may run before initialize; clear() wipes every key in the file,
        // not only the three token keys.
        if (mpreferenceTokenStore != null) {
            SharedPreferences.Editor edit = mpreferenceTokenStore.edit();
            edit.clear();
            edit.commit();
        }
        clearUserInfo();
        loginListener = null;
    }

    private void clearCookies(Context context) {
        // Four spellings of the host are cleared one by one: bare and dot-prefixed, each with and
        // without the https scheme.
        MocaaUtils.clearCookieWithDomain(context, "welbelor.co.kr");
        MocaaUtils.clearCookieWithDomain(context, ".welbelor.co.kr");
        MocaaUtils.clearCookieWithDomain(context, "https://welbelor.co.kr");
        MocaaUtils.clearCookieWithDomain(context, "https://.welbelor.co.kr");
    }
    private String getStoredAccessToken() {
        // A token saved with, say, expires_in 3600 is returned until AuthUtils.isExpired reports
        // the stored EXPIRE_AT as passed, and from then on as an empty string.
        String accessToken = mpreferenceTokenStore.getString(PREFKEY_ACCESS_TOKEN, "");

        if(TextUtils.isEmpty(accessToken)) {
            return "";
        }else {
            long expireAt = getExpireAt();
            if(AuthUtils.isExpired(expireAt)) {
                return "";
            }
        }

        return accessToken;
    }
    private long getExpireAt() {
        // 0 when nothing was saved; it is only consulted when an access token exists.
        return mpreferenceTokenStore.getLong(PREFKEY_EXPIRE_AT, 0);
    }
    private String getRefreshToken() {
        return mpreferenceTokenStore.getString(PREFKEY_REFRESH_TOKEN, "");
    }
    private String getClientId() {
        return clientId;
    }
    private String getClientSecret() {
        return clientSecret;
    }
    /**
     * Only the refresh token goes; the access token and expiry stay, and getStoredAccessToken
     * already treats an expired one as absent.
     */
    private void removeRefreshToken() {
        SharedPreferences.Editor editor = mpreferenceTokenStore.edit();
        editor.remove(PREFKEY_REFRESH_TOKEN);
        editor.commit();

        MocaaLog.logDebug(TAG, "remove refreshToken");
    }
    /**
     * Trades the stored refresh token for new tokens; success saves them and continues with
     * requestAccountInfo, so the listener hears back only after the account lookup.
     */
    private void refreshAccessToken(final Activity activity) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        String refreshToken = getRefreshToken();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");

        final String body = ConnectionFactory.createUrlEncodeFormData(params);

        try {
            // The %s placeholder in the host is filled by buildServerUrl with the server-mode
            // prefix.
            String reqTokenURL = "https://%sapis.welbelor.co.kr/OAuth/Token";
            reqTokenURL = buildServerUrl(reqTokenURL);

            HttpsURLConnection conn = ConnectionFactory.createConnectionForOAuth(reqTokenURL);
            HttpApiClient httpClient = new HttpApiClient();
            httpClient.setIgnoreBodyCrypto(true);
            httpClient.request(conn, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String body, Exception ex) {
                    if (HttpURLConnection.HTTP_OK == httpCode) {
                        try {
                            JSONObject responseObj = new JSONObject(body);

                            // optString returns an empty string for a missing key, so a 200
                            // response counts as failed only when it names an error, and then no
                            // tokens are saved.
                            String errorDescription = responseObj.optString("error");

                            String accessToken = responseObj.optString("access_token");
                            String refreshToken = responseObj.optString("refresh_token");
                            // A missing expires_in becomes 0 and is passed to calcExpireAtTime as
                            // is.
                            long expiresIn = responseObj.optLong("expires_in", 0);

                            if (!TextUtils.isEmpty(errorDescription)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorDescription), null, null, null);
                                return;
                            }
                            saveTokens(accessToken, refreshToken, expiresIn);

                            requestAccountInfo(activity);
                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
                        // A 401 here means the refresh token itself is no longer accepted, so the
                        // user is sent back to sign in.
                        if(MocaaSDK.getSdk().getConfig().getWelbelorThirdparty())
                            startCustomTabsForLogin(activity);
                        else
                            startWebViewForLogin(activity);
                    } else {
                        // Without a refresh token the next login skips this request and goes
                        // straight to the browser.
                        removeRefreshToken();
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(httpCode)), null, null, null);
                    }
                }
            });
        }catch (Exception e){
            // Exceptions thrown while building or sending the request end here with code 100103,
            // not in the callback.
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }
    private void requestAccountInfo(final Activity activity) {
        // Read from the store rather than passed in, so after a refresh or code exchange it picks
        // up the token saveTokens has just written.
        final String accessToken = getStoredAccessToken();

        try {
            String reqAccountUrl = "https://%saccount.welbelor.co.kr/Account/GetInfo";
            reqAccountUrl = buildServerUrl(reqAccountUrl);

            HttpURLConnection conn = ConnectionFactory.createConnectionForOAuthApi(reqAccountUrl, accessToken);
            HttpApiClient httpClient = new HttpApiClient();
            httpClient.setIgnoreBodyCrypto(true);

            // The body is empty; the access token reaches the server through
            // createConnectionForOAuthApi.
            httpClient.request(conn, "", new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String body, Exception ex) {
                    if (HttpURLConnection.HTTP_OK == httpCode) {
                        try {
                            JSONObject responseObj = new JSONObject(body);

                            String account_no = responseObj.optString("account_no");
                            String email = responseObj.optString("email");
                            // Missing fields become empty strings, so success can still be
                            // reported with an empty id, email or nickname.
                            String nickname = responseObj.optString("nickname", "");
                            String errorDescription = responseObj.optString("error");

                            if (!TextUtils.isEmpty(errorDescription)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorDescription), null, null, null);
                                return;
                            }

                            // Kept on the provider, so getUserId, getEmail and getDisplayName keep
                            // answering after the callback until clearUserInfo runs.
                            setUserId(account_no);
                            setEmail(email);
                            setDisplayName(nickname);

                            loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());

                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
                        // A rejected access token sends the flow to the refresh path, which in
                        // turn falls back to the browser if the refresh token is also rejected.
                        refreshAccessToken(activity);
                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(httpCode)), null, null, null);
                    }
                }
            });
        }catch (Exception e){
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }
    /**
     * Trades the browser's code for tokens with the same client credentials and redirect URL as
     * the authorize request, then fetches the account like the other paths.
     */
    private void exchangeCodeForToken(final Activity activity, String authcode) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("redirect_uri", this.redirectUrl);
        params.put("code", authcode);
        params.put("grant_type", "authorization_code");

        final String body = ConnectionFactory.createUrlEncodeFormData(params);

        try {
            String reqTokenURL = "https://%sapis.welbelor.co.kr/OAuth/Token";
            reqTokenURL = buildServerUrl(reqTokenURL);
            HttpsURLConnection conn = ConnectionFactory.createConnectionForOAuth(reqTokenURL);
            HttpApiClient httpClient = new HttpApiClient();
            httpClient.setIgnoreBodyCrypto(true);
            httpClient.request(conn, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String body, Exception ex) {
                    if (HttpURLConnection.HTTP_OK == httpCode) {
                        try {
                            JSONObject responseObj = new JSONObject(body);

                            String errorDescription = responseObj.optString("error");
                            String accessToken = responseObj.optString("access_token");
                            String refreshToken = responseObj.optString("refresh_token");
                            long expiresIn = responseObj.optLong("expires_in", 0);

                            if (!TextUtils.isEmpty(errorDescription)){
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorDescription), null, null, null);
                                return;
                            }
                            saveTokens(accessToken, refreshToken, expiresIn);

                            requestAccountInfo(activity);
                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else {
                        // Unlike the refresh path, a failed exchange keeps any stored refresh
                        // token and does not restart the sign-in.
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(httpCode)), null, null, null);
                    }
                }
            });
        }catch (Exception e){
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }
    private String buildAuthorizeUrl() {
        String clientId = getClientId();

        // A fresh state for every authorize URL; onActivityResult compares against this field, so
        // only a code from the latest sign-in is accepted.
        state = generateState();

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("state", state);
        params.put("scope", "email nickname");
        params.put("redirect_uri", this.redirectUrl);
        params.put("response_type", "code");

        String authorizeUrl = "https://%sapis.welbelor.co.kr/OAuth/Authorize";
        authorizeUrl = buildServerUrl(authorizeUrl);

        return String.format("%s?%s", authorizeUrl, AuthUtils.getQueryParameter(params));
    }
    private String generateState() {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 need at most 130 / 5 = 26 digits from 0-9 and a-v; leading
        // zero digits are dropped, so the string can be shorter.
        String state = new BigInteger(130, random).toString(32);
        try {
            // Those characters are all letters and digits, which URLEncoder leaves unchanged, so
            // the encoded state equals the raw one.
            state = URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return state;
    }
    /**
     * With SERVER_ALPHA the placeholder becomes "alpha-" and with SERVER_DEV "dev-"; SERVER_LIVE,
     * null or any other mode leave it empty, which gives the live host.
     */
    private String buildServerUrl(String url){
        String serverString = "";

        if( !SERVER_LIVE.equals(serverMode)) {
            if (SERVER_ALPHA.equals(serverMode)) {
                serverString = "alpha-";
            } else if (SERVER_DEV.equals(serverMode)) {
                serverString = "dev-";
            }
        }

        return String.format(url, serverString);
    }
    private void startWebViewForLogin(Activity activity) {
        String url = buildAuthorizeUrl();

        // onActivityResult reads the code and state extras from this activity's result under
        // REQUEST_CODE_WEBVIEW_ACTIVITY.
        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        intent.putExtra("kKEY_URL", url);
        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        activity.startActivityForResult(intent, REQUEST_CODE_WEBVIEW_ACTIVITY);
    }

    private void startCustomTabsForLogin(Activity activity) {
        String url = buildAuthorizeUrl();

        Intent intent = new Intent(activity, CustomTabsActivity.class);
        intent.putExtra("kKEY_URL", url);

        // A new parent intent for each attempt, registered before launch, so no code left from an
        // earlier attempt can be read; onActivityResult checks it once the activity returns.
        mParentIntent = new Intent();
        CustomTabsActivity.setParentIntent(mParentIntent);

        activity.startActivityForResult(intent, REQUEST_CODE_WEBVIEW_ACTIVITY);
    }

    private void saveTokens(String accessToken, String refreshToken, long expiresIn) {
        // The relative lifetime becomes an absolute expiry once, so later checks need not know
        // when the token was issued.
        long expireAt = AuthUtils.calcExpireAtTime(expiresIn);

        SharedPreferences.Editor editor = mpreferenceTokenStore.edit();
        editor.putString(PREFKEY_ACCESS_TOKEN, accessToken);
        editor.putString(PREFKEY_REFRESH_TOKEN, refreshToken);
        editor.putLong(PREFKEY_EXPIRE_AT, expireAt);
        // commit writes synchronously, so the requestAccountInfo call that follows already reads
        // the new access token.
        editor.commit();
    }

    /**
     * getStoredAccessToken needs both ACCESS_TOKEN and EXPIRE_AT to return a token.
     */
    private static final String PREFKEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String PREFKEY_REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String PREFKEY_EXPIRE_AT = "EXPIRE_AT";
    /**
     * Shared by the in-app browser and the custom-tabs launches.
     */
    private static final int REQUEST_CODE_WEBVIEW_ACTIVITY = 8797;
    /**
     * Extra names read both from the browser's result intent and from mParentIntent.
     */
    private static final String KEY_AUTHCODE = "code";
    private static final String KEY_STATE = "state";

    /**
     * Compared with the configured server mode in buildServerUrl.
     */
    private static final String SERVER_LIVE = "SERVER_LIVE";
    private static final String SERVER_ALPHA = "SERVER_ALPHA";
    private static final String SERVER_DEV = "SERVER_DEV";

    private String redirectUrl = "";
    /**
     * Null until login runs, and again after logout or disconnect.
     */
    private MocaaListener.LoginResultListener loginListener;
    private final String clientId;
    private final String clientSecret;
    private SharedPreferences mpreferenceTokenStore;
    private String serverMode;
    /**
     * Set only by a custom-tabs login; while it is null, onActivityResult looks only at the
     * returned intent.
     */
    private Intent mParentIntent = null;
    /**
     * Empty until the first authorize URL is built; onActivityResult requires the returned state
     * to equal it.
     */
    private String state = "";
}
