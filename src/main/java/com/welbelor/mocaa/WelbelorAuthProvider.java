/*
 * Signs a user in through an OAuth authorization-code flow and keeps the access token, refresh
 * token and expiry time in a private SharedPreferences store. login picks the shortest path: a
 * valid stored access token goes straight to fetchUserInfo, a stored refresh token goes to
 * refreshToken, and otherwise openAuthorizePage launches the in-app browser. The browser's answer
 * comes back through onActivityResult to exchangeAuthCode. A 401 from the user-info call falls
 * back to refreshToken, and a 401 from the refresh call falls back to the authorize page. Outcomes
 * are reported to the listener stored by login, and initialize must run first to set the store,
 * server mode and redirect URI.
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

public class WelbelorAuthProvider extends AuthProvider {

    private String redirectUri = "";
    /** The state of the last authorize request; the page's answer must carry it back. */
    private String state = "";
    private final String clientId;
    private final String clientSecret;
    /**
     * Null until initialize runs; every token read and write goes through it.
     */
    private SharedPreferences preferences;
    /**
     * Set by login and cleared by clearSession; each success and error of the sign-in chain is
     * reported to it.
     */
    private MocaaListener.LoginResultListener resultListener;
    /**
     * Read once in initialize from the SDK config; buildServerUrl derives the host prefix from it.
     */
    private String serverMode;

    WelbelorAuthProvider(final String clientId, final String clientSecret, final String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Draws 130 random bits and writes them in base 32, giving at most 26 characters from 0-9 and
     * a-v. These are all URL-safe, so the UTF-8 encoding leaves the value unchanged, and the
     * fallback branch only matters if the charset is missing.
     */
    private String generateState() {
        SecureRandom random = new SecureRandom();
        String result = new BigInteger(130, random).toString(32);
        try {
            return URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Fills the single %s of a URL format with a host prefix. "SERVER_ALPHA" gives "one-alpha-"
     * and "SERVER_DEV" gives "dev-". "SERVER_LIVE", any other mode or a null mode gives an empty
     * prefix, so the unprefixed host is used.
     */
    private String buildServerUrl(String urlFormat) {
        String serverType = "";

        if (!"SERVER_LIVE".equals(this.serverMode)) {
            if ("SERVER_ALPHA".equals(this.serverMode)) {
                serverType = "one-alpha-";
            } else if ("SERVER_DEV".equals(this.serverMode)) {
                serverType = "dev-";
            }
        }

        return String.format(urlFormat, serverType);
    }

    /**
     * Trades the stored refresh token for a new token pair at the token endpoint, sent as a
     * form-encoded refresh_token grant. On success the new tokens are saved and fetchUserInfo is
     * retried with them.
     */
    private void refreshToken(final Activity activity) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        String refreshToken = getRefreshToken();

        HashMap<String, String> formItems = new HashMap<>();
        formItems.put("client_id", clientId);
        formItems.put("client_secret", clientSecret);
        formItems.put("refresh_token", refreshToken);
        formItems.put("grant_type", "refresh_token");

        String body = ConnectionFactory.createUrlEncodeFormData(formItems);
        try {
            String url = buildServerUrl("https://%sapis.sample-games.example/OAuth/Token");
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(url);
            HttpApiClient client = new HttpApiClient();
            // The response is parsed as plain JSON below, so the client's body crypto is switched
            // off; the other two requests here do the same.
            client.setIgnoreBodyCrypto(true);
            client.request(connection, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int code, String body, Exception exception) {
                    if (HttpURLConnection.HTTP_OK == code) {
                        try {
                            JSONObject parser = new JSONObject(body);
                            String errorCode = parser.optString("error");
                            String accessToken = parser.optString("access_token");
                            String refreshToken = parser.optString("refresh_token");
                            long expiresIn = parser.optLong("expires_in");
                            // A 200 response can still carry an "error" field. It is checked
                            // before any token is saved and is reported as 100201 with the
                            // server's error string.
                            if (!TextUtils.isEmpty(errorCode)) {
                                MocaaAuthResult result = MocaaAuthResult.resultFromError(100201, errorCode);
                                resultListener.onResult(result, null, null, null);
                                return;
                            }
                            saveTokens(accessToken, refreshToken, expiresIn);
                            fetchUserInfo(activity);
                        } catch (JSONException e) {
                            resultListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
                        // refresh token rejected: the user has to sign in again
                        openAuthorizePage(activity);
                    } else {
                        // Any other status drops only the refresh token. The next login, once the
                        // access token is invalid, then goes straight to the authorize page
                        // instead of retrying this token.
                        removeRefreshToken();
                        resultListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(code)), null, null, null);
                    }
                }
            });
        } catch (Exception exception) {
            // Failures while building the connection or starting the request, before any response
            // arrives, are reported as 100103.
            resultListener.onResult(MocaaAuthResult.resultFromError(100103, exception), null, null, null);
        }
    }

    /**
     * Second half of the authorization-code flow: sends the code from onActivityResult with the
     * same redirect URI used in the authorize URL, then saves the returned tokens and fetches the
     * user info.
     */
    private void exchangeAuthCode(final Activity activity, String authCode) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();

        HashMap<String, String> formItems = new HashMap<>();
        formItems.put("client_id", clientId);
        formItems.put("client_secret", clientSecret);
        formItems.put("redirect_uri", this.redirectUri);
        formItems.put("code", authCode);
        formItems.put("grant_type", "authorization_code");

        String body = ConnectionFactory.createUrlEncodeFormData(formItems);
        try {
            String url = buildServerUrl("https://%sapis.sample-games.example/OAuth/Token");
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(url);
            HttpApiClient client = new HttpApiClient();
            client.setIgnoreBodyCrypto(true);
            client.request(connection, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int code, String body, Exception exception) {
                    if (HttpURLConnection.HTTP_OK == code) {
                        try {
                            JSONObject parser = new JSONObject(body);
                            String errorCode = parser.optString("error");
                            String accessToken = parser.optString("access_token");
                            String refreshToken = parser.optString("refresh_token");
                            long expiresIn = parser.optLong("expires_in");
                            if (!TextUtils.isEmpty(errorCode)) {
                                MocaaAuthResult result = MocaaAuthResult.resultFromError(100201, errorCode);
                                resultListener.onResult(result, null, null, null);
                                return;
                            }
                            saveTokens(accessToken, refreshToken, expiresIn);
                            fetchUserInfo(activity);
                        } catch (JSONException e) {
                            resultListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else {
                        // Unlike refreshToken, every non-200 status here ends the flow with
                        // 100105, 401 included, and the stored tokens are left alone.
                        resultListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(code)), null, null, null);
                    }
                }
            });
        } catch (Exception exception) {
            resultListener.onResult(MocaaAuthResult.resultFromError(100103, exception), null, null, null);
        }
    }

    /**
     * Clears cookies for the bare and the dot-prefixed domain, each with and without the https
     * scheme, so the next authorize page does not reuse a web session.
     */
    private void clearCookies(Context context) {
        MocaaUtils.clearCookieWithDomain(context, "sample-games.example");
        MocaaUtils.clearCookieWithDomain(context, ".sample-games.example");
        MocaaUtils.clearCookieWithDomain(context, "https://sample-games.example");
        MocaaUtils.clearCookieWithDomain(context, "https://.sample-games.example");
    }

    /**
     * Stores the pair with an absolute expiry from AuthUtils.calcExpireAtTime. commit writes
     * synchronously, so getValidAccessToken in the following fetchUserInfo call already sees the
     * new values.
     */
    private void saveTokens(String accessToken, String refreshToken, long expiresIn) {
        long expireAt = AuthUtils.calcExpireAtTime(expiresIn);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putLong("EXPIRE_AT", expireAt);
        editor.commit();
    }

    /**
     * Returns an empty string both when no token is stored and when AuthUtils.isExpired reports
     * the stored expiry as passed; a missing expiry reads as 0.
     */
    private String getValidAccessToken() {
        String token = this.preferences.getString("ACCESS_TOKEN", "");
        if (TextUtils.isEmpty(token)) {
            return "";
        } else if (AuthUtils.isExpired(getExpireAt())) {
            return "";
        } else {
            return token;
        }
    }

    /**
     * Requests the account info with the current access token. On success the account number,
     * email and nickname are stored on the provider and passed to the listener; a 401 falls back
     * to refreshToken.
     */
    private void fetchUserInfo(final Activity activity) {
        String accessToken = getValidAccessToken();
        try {
            String url = buildServerUrl("https://%sapis.sample-games.example/Account/GetInfo");
            HttpURLConnection connection = ConnectionFactory.createConnectionForOAuthApi(url, accessToken);
            HttpApiClient client = new HttpApiClient();
            client.setIgnoreBodyCrypto(true);
            client.request(connection, "", new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int code, String body, Exception exception) {
                    if (HttpURLConnection.HTTP_OK == code) {
                        try {
                            JSONObject parser = new JSONObject(body);
                            String userId = parser.optString("account_no");
                            String email = parser.optString("email");
                            String display = parser.optString("nickname", "");
                            String error = parser.optString("error");

                            if (!TextUtils.isEmpty(error)) {
                                MocaaAuthResult result = MocaaAuthResult.resultFromError(100201, error);
                                resultListener.onResult(result, null, null, null);
                                return;
                            }

                            setUserId(userId);
                            setEmail(email);
                            setDisplayName(display);
                            resultListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                        } catch (JSONException e) {
                            resultListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
                        // access token rejected: try the refresh token
                        refreshToken(activity);
                    } else {
                        resultListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(code)), null, null, null);
                    }
                }
            });
        } catch (Exception exception) {
            resultListener.onResult(MocaaAuthResult.resultFromError(100103, exception), null, null, null);
        }
    }

    private String getClientId() {
        return this.clientId;
    }

    /**
     * Opens the in-app browser on a fresh authorize URL with request code 8797, which
     * onActivityResult matches. The extras turn on the top frame and turn off the bottom frame,
     * both "do not open" options, scroll-to-top and the image frame.
     */
    private void openAuthorizePage(Activity activity) {
        String authorizeUrl = buildAuthorizeUrl();
        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        intent.putExtra("kKEY_URL", authorizeUrl);
        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        activity.startActivityForResult(intent, 8797);
    }

    private String getClientSecret() {
        return this.clientSecret;
    }

    private long getExpireAt() {
        return this.preferences.getLong("EXPIRE_AT", 0L);
    }

    private String getRefreshToken() {
        return this.preferences.getString("REFRESH_TOKEN", "");
    }

    /**
     * A fresh state value is generated and kept on every call.
     */
    private String buildAuthorizeUrl() {
        String clientId = getClientId();
        // Overwriting the field means only the most recent page's answer can pass the state check
        // in onActivityResult.
        state = generateState();

        Map<String, String> queryItems = new HashMap<>();
        queryItems.put("client_id", clientId);
        queryItems.put("state", state);
        // Asks for both the email and nickname scopes, and response_type "code" selects the
        // authorization-code flow.
        queryItems.put("scope", "email nickname");
        queryItems.put("redirect_uri", this.redirectUri);
        queryItems.put("response_type", "code");

        return String.format("%s?%s",
            buildServerUrl("https://%sapis.sample-games.example/OAuth/Authorize"),
            AuthUtils.getQueryParameter(queryItems)
        );
    }

    /**
     * Clears every key in the token store, not only the tokens, then the user info, and drops the
     * listener; login sets a new one.
     */
    private void clearSession() {
        if (this.preferences != null) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.clear();
            editor.commit();
        }

        clearUserInfo();
        this.resultListener = null;
    }

    /**
     * Removes only the refresh token, keeping the access token and its expiry.
     */
    private void removeRefreshToken() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove("REFRESH_TOKEN");
        editor.commit();

        MocaaLog.logDebug(AuthProvider.TAG, "remove refreshToken");
    }

    /**
     * Disconnect and logout do the same local work: session and cookies are cleared and success is
     * reported right away, with no server call.
     */
    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        clearSession();
        clearCookies(activity);

        MocaaAuthResult result = MocaaAuthResult.resultFromSuccess();
        listener.onResult(result);
    }

    @Override
    public String getPartnerCode() {
        return "PTN008";
    }

    /**
     * Empty when getValidAccessToken finds no usable token.
     */
    @Override
    public String getToken(Context context) {
        return "" + getValidAccessToken();
    }

    @Override
    public void initialize(Activity activity) {
        // Private mode keeps the token store to this app.
        this.preferences = activity.getSharedPreferences("com.welbelor.tokenstore.global", Context.MODE_PRIVATE);
        if (this.preferences == null) {
            throw new RuntimeException("Can't load Preferences Name:com.welbelor.tokenstore.global");
        }

        setAuthType(LoginProviderType.WELBELOR_GLOBAL);
        this.serverMode = MocaaSDK.getSdk().getConfig().getServerMode();
        this.redirectUri = activity.getPackageName() + "://mocaa";
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        this.resultListener = listener;

        // A still-valid access token avoids any token request, and a stored refresh token avoids
        // the browser. Only with neither does the user see the authorize page.
        if (!TextUtils.isEmpty(getValidAccessToken())) {
            fetchUserInfo(activity);
        } else if (TextUtils.isEmpty(getRefreshToken())) {
            openAuthorizePage(activity);
        } else {
            refreshToken(activity);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        clearSession();
        clearCookies(activity);

        MocaaAuthResult result = MocaaAuthResult.resultFromSuccess();
        listener.onResult(result);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left untouched here.
        if (requestCode == 8797) {
            String code = null;

            // A cancelled page, or a result without a code or with another request's state, ends up
            // reported as 100202.
            if (Activity.RESULT_OK == resultCode && state.equals(data.getStringExtra("state"))) {
                code = data.getStringExtra("code");
            }

            if (!TextUtils.isEmpty(code)) {
                exchangeAuthCode(activity, code);
            } else {
                this.resultListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
            }
        }
    }

    /**
     * Has no body, so status updates change nothing for this provider.
     */
    @Override
    public void updateStatus(Activity activity) { }
}
