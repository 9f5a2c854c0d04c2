/*
 * Signs the user in to the game portal's OAuth server using the authorization-code flow and keeps
 * the resulting tokens in its own preferences file. login chooses one of three starts: a
 * still-valid access token goes straight to the account request, a missing refresh token opens a
 * browser sign-in (an in-app browser or custom tabs), and otherwise the refresh token is
 * exchanged. A browser result returns through onActivityResult, and its code is exchanged for
 * tokens; saved tokens lead to fetchAccountInfo, which reports the user to the listener stored by
 * login. The state, loginListener and parentIntent fields carry the flow across these asynchronous
 * steps, and initialize must run before login.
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

/**
 * OAuth 인증을 지원하는 클래스
 */
public class WelbelorJpAuth extends AuthProvider {
    private final String clientId;
    private final String clientSecret;
    private SharedPreferences prefs;
    /**
     * Set by login and used by every later callback in the chain; clearSession sets it back to
     * null.
     */
    private MocaaListener.LoginResultListener loginListener;
    private String redirectUri;
    /** The state of the last authorize request; the browser's answer must carry it back. */
    private String state = "";
    private String serverMode;
    /**
     * Created afresh by startCustomTabsLogin and handed to CustomTabsActivity; onActivityResult
     * reads code and state from it.
     */
    private Intent parentIntent = null;

    WelbelorJpAuth(String clientId, String clientSecret, String callbackUrl) {
        // Stays empty until initialize chooses the redirect URI, which both the authorize URL and
        // the code exchange send.
        this.redirectUri = "";
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    private String generateState() {
        // 130 random bits printed in base 32 give at most 26 characters, all digits or the letters
        // a to v, so the UTF-8 URL encoding leaves them unchanged.
        SecureRandom random = new SecureRandom();
        String result = new BigInteger(130, random).toString(32);

        try {
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    private String buildServerUrl(String serverUrl) {
        // SERVER_ALPHA puts alpha- into the URL's %s and SERVER_DEV puts dev-; SERVER_LIVE, any
        // other value or a null mode leaves it empty. For example, under SERVER_DEV the token
        // URL's host starts with dev-apis.
        String serverDomain = "";
        if (!"SERVER_LIVE".equals(serverMode)) {
            if ("SERVER_ALPHA".equals(serverMode)) {
                serverDomain = "alpha-";
            } else if ("SERVER_DEV".equals(serverMode)) {
                serverDomain = "dev-";
            }
        }

        return String.format(serverUrl, serverDomain);
    }

    @Override
    public void initialize(Activity activity) {
        // The token store for this provider holds ACCESS_TOKEN, REFRESH_TOKEN and EXPIRE_AT;
        // clearSession wipes the whole file.
        prefs = activity.getSharedPreferences("jp.welbelor.tokenstore", Context.MODE_PRIVATE);
        if (prefs == null) {
            throw new RuntimeException("Can't load Preferences Name:jp.welbelor.tokenstore");
        }

        setAuthType(LoginProviderType.WELBELOR_JP);

        // initialize must run before login, because prefs, serverMode and redirectUri are all
        // first set here.
        serverMode = MocaaSDK.getSdk().getConfig().getServerMode();

        redirectUri = !MocaaSDK.getSdk().getConfig().getWelbelorThirdparty() ?
                activity.getPackageName() + "://mocaa" : "com.welbelor.mocaa.customtabs://mocaa";
    }

    @Override
    public String getPartnerCode() {
        return "PTN012";
    }

    @Override
    public String getToken(Context context) {
        // Empty when no token is stored or when it has expired, since loadAccessToken applies both
        // checks.
        return "" + loadAccessToken();
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        loginListener = listener;
        
        // A live access token goes straight to the account request. With no refresh token the user
        // must sign in through a browser. Otherwise the refresh token is exchanged for new tokens
        // first.
        String accessToken = loadAccessToken();
        if(!TextUtils.isEmpty(accessToken)){
            // 이미 accessToken이 있는 경우
            fetchAccountInfo(activity);
        } else if (TextUtils.isEmpty(getRefreshToken())) {
            // refreshToken 이 없는경우, 웹 로그인
            if(MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
                startCustomTabsLogin(activity);
            } else {
                startWebLogin(activity);
            }
        } else {
            // refreshToken 이 있는경우
            refreshToken(activity);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Wipes the token file, clears user info and drops the listener before the portal's
        // cookies are removed; success is reported unconditionally.
        clearSession();
        clearCookies(activity);

        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // The same steps as logout.
        clearSession();
        clearCookies(activity);

        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    /**
     * Both browser launches use request code 8797, and other codes are ignored. A code in the
     * result Intent wins. The Intent shared with CustomTabsActivity is checked only when that one
     * is empty. A code counts only with the state of the last authorize request. With no code at
     * all, 100202 goes to the login listener.
     */
    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data){

        // Example: a custom tabs run that returns RESULT_CANCELED with null data fails the
        // result-code test, so data is never read; code and state are then taken from
        // parentIntent.
        String code = "";
        switch (requestCode){
            case 8797:
                // A missing state, or one that differs from the one buildAuthorizeUrl last stored,
                // rejects this source.
                if (Activity.RESULT_OK == resultCode && state.equals(data.getStringExtra("state"))){
                    String res = data.getStringExtra("code");
                    if(!TextUtils.isEmpty(res)) {
                        code = res;
                    }
                }

                if (TextUtils.isEmpty(code) && parentIntent != null && parentIntent.hasExtra("code")
                        && state.equals(parentIntent.getStringExtra("state"))) {
                    String res = parentIntent.getStringExtra("code");
                    if (!TextUtils.isEmpty(res)) {
                        code = res;
                    }
                }

                if(!TextUtils.isEmpty(code)){
                    // The code is exchanged for tokens, and the listener hears nothing until that
                    // chain ends.
                    requestTokenWithCode(activity, code);
                } else {
                    // failed to get tokens
                    loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
                }

                break;
        }
    }

    private void refreshToken(final Activity activity) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        String refreshToken = getRefreshToken();

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");

        String body = ConnectionFactory.createUrlEncodeFormData(params);

        try {
            String url = buildServerUrl("https://%sapis.game-portal.example/OAuth/Token");
            HttpsURLConnection conn = ConnectionFactory.createConnectionForOAuth(url);

            HttpApiClient requester = new HttpApiClient();
            requester.setIgnoreBodyCrypto(true);
            requester.request(conn, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseData, Exception exception) {
                    // A 200 reply can still carry an error field; that is reported as 100201 and
                    // no tokens are saved.
                    if (HttpsURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(responseData);
                            String error = json.optString("error");
                            String accessToken = json.optString("access_token");
                            String refreshToken = json.optString("refresh_token");
                            long expires_in = json.optLong("expires_in");

                            if (!TextUtils.isEmpty(error)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, error), null, null, null);
                            } else {
                                // Saving first lets fetchAccountInfo read the new access token
                                // through loadAccessToken.
                                saveTokens(accessToken, refreshToken, expires_in);
                                fetchAccountInfo(activity);
                            }

                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        if(MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()){
                            startCustomTabsLogin(activity);
                        } else {
                            startWebLogin(activity);
                        }
                    } else {
                        // Any other status removes the refresh token, so the next login opens the
                        // browser unless a live access token remains.
                        removeRefreshToken();
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });

        } catch (Exception e) {
            // Reached when the URL or connection can't be built or request throws; failures inside
            // the response callback are handled there.
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }

    private void removeRefreshToken() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Only the refresh token goes; the access token and expiry are kept.
        prefsEditor.remove("REFRESH_TOKEN");
        prefsEditor.commit();

        MocaaLog.logDebug("AuthForWelbelorJP", "remove refreshToken");
    }

    private void requestTokenWithCode(final Activity activity, String code) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        // Must equal the redirect_uri sent in the authorize URL, which is why both read the same
        // field.
        params.put("redirect_uri", redirectUri);
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        String body = ConnectionFactory.createUrlEncodeFormData(params);

        try {
            String url = buildServerUrl("https://%sapis.game-portal.example/OAuth/Token");

            HttpsURLConnection conn = ConnectionFactory.createConnectionForOAuth(url);

            HttpApiClient requester = new HttpApiClient();
            requester.setIgnoreBodyCrypto(true);
            requester.request(conn, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseData, Exception exception) {
                    String error = "";
                    if(HttpsURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(responseData);
                            error = json.optString("error");

                            String accessToken = json.optString("access_token");
                            String refreshToken = json.optString("refresh_token");
                            long expires_in = json.optLong("expires_in");

                            if (!TextUtils.isEmpty(error)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, error), null, null, null);
                            } else {
                                saveTokens(accessToken, refreshToken, expires_in);
                                fetchAccountInfo(activity);
                            }

                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else {
                        // Unlike refreshToken, every non-200 status here, 401 included, is
                        // reported as 100105 and leaves the stored tokens alone.
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });

        } catch (Exception e) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }

    private void clearSession() {
        // prefs is null only before initialize, so a logout before initialize still clears user
        // info and the listener.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }

        clearUserInfo();

        loginListener = null;
    }

    private void clearCookies(Context context) {
        // The bare host, the dot-prefixed domain, and both of these with an https scheme are each
        // passed to clearCookieWithDomain.
        MocaaUtils.clearCookieWithDomain(context, "game-portal.example");
        MocaaUtils.clearCookieWithDomain(context, ".game-portal.example");
        MocaaUtils.clearCookieWithDomain(context, "https://game-portal.example");
        MocaaUtils.clearCookieWithDomain(context, "https://.game-portal.example");
    }

    private void startWebLogin(Activity activity) {
        String authUrl = buildAuthorizeUrl();

        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        // Launch options for InAppBrowserActivity: a top frame is shown, and every other frame and
        // option is off.
        intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        intent.putExtra("kKEY_URL", authUrl);

        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

        // Uses the same request code as startCustomTabsLogin, so onActivityResult handles both;
        // parentIntent is not replaced here, but a code in it still needs the new state to count.
        activity.startActivityForResult(intent, 8797);
    }

    private void startCustomTabsLogin(Activity activity) {
        String authUrl = buildAuthorizeUrl();

        Intent intent = new Intent(activity, CustomTabsActivity.class);
        intent.putExtra("kKEY_URL", authUrl);

        // A new empty Intent on each launch, so a code from an earlier run is not picked up.
        parentIntent = new Intent();
        CustomTabsActivity.setParentIntent(parentIntent);
        activity.startActivityForResult(intent, 8797);
    }

    /**
     *
     * @return clientId
     */
    private String getClientId() {
        return clientId;
    }

    /**
     * 
     * @return clientSecret
     */
    private String getClientSecret() {
        return clientSecret;
    }

    /**
     * 
     * @return 인증서버로 부터 발급받은 accessToken
     */
    private  String loadAccessToken() {
        // An empty string sends callers to other paths: login then refreshes or opens the browser.
        String accessToken = prefs.getString("ACCESS_TOKEN", "");
        if (TextUtils.isEmpty(accessToken)) {
            return "";
        }
        long expireAt = getExpireAt();
        if (AuthUtils.isExpired(expireAt)) {
            return "";
        }
        return accessToken;
    }

    /**
     *
     * @return 해당 accessToken의 만료 시간
     */
    private long getExpireAt() {
        // Written by saveTokens; 0 when no token was saved.
        return prefs.getLong("EXPIRE_AT", 0L);
    }

    /**
     *
     * @return 인증서버로 부터 accessToken을 다시 발급받기 위한 refreshToken
     */
    private String getRefreshToken() {
        return prefs.getString("REFRESH_TOKEN", "");
    }

    private void saveTokens(String accessToken, String refreshToken, long expires_in) {
        // expires_in is the lifetime from the token reply, or 0 if it was missing;
        // AuthUtils.calcExpireAtTime turns it into the stored EXPIRE_AT value.
        long expireAt = AuthUtils.calcExpireAtTime(expires_in);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putLong("EXPIRE_AT", expireAt);

        // Both tokens and the expiry are committed in one edit, so they are written together.
        editor.commit();
    }

    /**
     * 인증서버를 통해서 사용자의 정보를 요청한다.
     * @param activity
     */
    private void fetchAccountInfo(final Activity activity) {
        // The token is read through loadAccessToken, and the server's 401 answer leads to
        // refreshToken.
        String token = loadAccessToken();
        try {
            String url = buildServerUrl("https://%saccount.game-portal.example/Account/GetInfo");

            HttpURLConnection conn = ConnectionFactory.createConnectionForOAuthApi(url, token);

            HttpApiClient client = new HttpApiClient();
            client.setIgnoreBodyCrypto(true);
            client.request(conn, "", new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseData, Exception exception) {

                    if(HttpsURLConnection.HTTP_OK == responseCode) {
                        try {

                            JSONObject json = new JSONObject(responseData);
                            // account_no and email become empty strings when missing; nickname
                            // falls back to empty as well.
                            String accountNo = json.optString("account_no");
                            String email = json.optString("email");
                            String nickname = json.optString("nickname", "");

                            String error = json.optString("error");

                            if(!TextUtils.isEmpty(error)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, error), null, null, null);
                            } else {
                                // The values are stored on the provider before the listener is
                                // called, and the listener receives them through the getters.
                                setUserId(accountNo);
                                setEmail(email);
                                setDisplayName(nickname);

                                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                            }
                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        // A refused access token leads to the refresh path, which opens a browser
                        // sign-in if the refresh token is refused too.
                        refreshToken(activity);
                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });

        } catch (Exception e) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }

    /**
     * OAuth2 인증 페이지 URL을 생성한다.
     * @return OAuth2 인증 페이지 URL
     */
    private String buildAuthorizeUrl() {
        String clientId = getClientId();
        // Each call replaces state, so only the answer to the latest authorize request passes
        // onActivityResult's check.
        state = generateState();

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("state", state);
        // Requests the fields that fetchAccountInfo later reads: email and nickname.
        params.put("scope", "email nickname");
        params.put("redirect_uri", redirectUri);
        params.put("response_type", "code");

        // AuthUtils.getQueryParameter builds the query string from the map; HashMap gives no fixed
        // parameter order.
        return String.format("%s?%s", buildServerUrl("https://%sapis.game-portal.example/OAuth/Authorize"), AuthUtils.getQueryParameter(params));
    }
}
