/*
 * Runs a token-based login against the account API for the login type passed to the constructor,
 * keeping tokens in a private SharedPreferences file opened by initialize, which must run before
 * any other call. login takes one of two paths. With a stored access token it posts the tokens,
 * encrypted, to the nintendo/me endpoint. Without one it opens InAppBrowserActivity on an
 * authorize page and waits for onActivityResult with request code 9773. Both paths save the
 * returned tokens and user id on return_code 1; otherwise they call clearSession, which empties
 * the file so the next login starts at the authorize page.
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
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public class AuthForNintendo extends AuthProvider {
    /**
     * The body and the reply are both plain strings, so the caller encrypts before sending and
     * decrypts the reply text itself.
     */
    private interface MeEndPoints {
        @POST("nintendo/me")
        Call<String> action(@HeaderMap Map<String, String> headerMap, @Body String data);
    }

    private LoginProviderType loginType;
    /**
     * Set by initialize and read later by buildAuthorizeUrl for the package name used in
     * returnUrl.
     */
    private Activity activity;

    private String serverMode;
    private String mapiLocation;

    private SharedPreferences preferences;

    /**
     * Held from login until the asynchronous answer arrives, from either the HTTP callback or
     * onActivityResult; clearSession resets it to null.
     */
    private MocaaListener.LoginResultListener loginListener;
    /** The state of the last authorize request; the page's answer must carry it back. */
    private String state = "";

    public AuthForNintendo(LoginProviderType loginType) {
        this.loginType = loginType;
    }

    @Override
    public void initialize(Activity activity) {
        this.activity = activity;
        // clearSession wipes every key in this file, not just the four token keys.
        preferences = activity.getSharedPreferences("co.kr.nintendo.tokenstore", Context.MODE_PRIVATE);
        if (preferences == null) {
            throw new RuntimeException("Can't load Preferences Name:" + "co.kr.nintendo.tokenstore");
        }

        setAuthType(loginType);
        // Both values are read once here, so buildUrl uses the configuration as it stood when
        // initialize ran.
        serverMode = MocaaSDK.getSdk().getConfig().getServerMode();
        mapiLocation = MocaaSDK.getSdk().getConfig().getMapiLocation();
    }

    /**
     * Does nothing, so this provider sets no status through this method.
     */
    @Override
    public void updateStatus(Activity activity) {
    }


    @Override
    public String getPartnerCode() {
        return this.loginType.getLoginTypeCodeName();
    }

    @Override
    public String getToken(Context context) {
        return getAccessToken();
    }


    // Fills the host prefix from the server mode and the API location.
    private String buildUrl(String format) {
        String prefix = "";
        // Worked cases: SERVER_ALPHA with GLOBAL gives alpha-global-, and SERVER_DEV with any
        // other location gives dev-kr-. SERVER_LIVE or an unknown mode gives only the location
        // part, such as kr-.
        if (!"SERVER_LIVE".equals(serverMode)) {
            if ("SERVER_ALPHA".equals(serverMode)) {
                prefix = "alpha-";
            } else if ("SERVER_DEV".equals(serverMode)) {
                prefix = "dev-";
            }
        }

        if ("GLOBAL".equals(mapiLocation)) {
            prefix += "global-";
        } else {
            prefix += "kr-";
        }
        // The prefix replaces the %s in the format, in front of the host name.
        return String.format(format, prefix);
    }

    /**
     * Gathers the service code, the partner code and the four stored token values into the request
     * body; expires_in is 0 when none was stored.
     */
    private JSONObject buildTokenJson() {
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String partnerCode = this.loginType.getLoginTypeCodeName();
        String idToken = getIdToken();
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        int expiresIn = getExpiresIn();
        final JSONObject json = new JSONObject();

        try {
            json.put("service_code", NullSafeUtil.orEmpty(serviceCode));
            json.put("partner_code", NullSafeUtil.orEmpty(partnerCode));
            json.put("id_token", NullSafeUtil.orEmpty(idToken));
            json.put("access_token", NullSafeUtil.orEmpty(accessToken));
            json.put("refresh_token", NullSafeUtil.orEmpty(refreshToken));
            json.put("expires_in", expiresIn);
        } catch (JSONException e) {
            // Ignore!
        }
        return json;
    }

    private void requestAccountInfo(Activity activity) {

        // The Authorization header takes the access token from the SDK's auth info, while the body
        // carries the tokens from this provider's preference file.
        String accessToken = MocaaSDK.getSdk().getAuthInfo().getAccessToken();
        final String authorization = "Bearer " + accessToken;

        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", authorization);
        headerMap.put("UUID", MocaaDevice.getCachedUUID());


        String baseUrl = buildUrl("https://%smapi.service.example/v2/account/");

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new StringConverterFactory())
                .build();


        final JSONObject json = buildTokenJson();
        // The JSON is sent as an encrypted string, and the reply body is decrypted the same way
        // before it is parsed.
        String encryptedJsonString = BodyCrypto.encrypt(json.toString());
        retrofit.create(MeEndPoints.class).action(headerMap, encryptedJsonString).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Each failure branch reports its own code: 100105 for a non-2xx reply or bad
                // JSON, 100201 for a return_code other than 1, and 100103 for a transport failure.
                // The listener is called before clearSession nulls it, so a rejected stored token
                // is dropped and the next login goes to the authorize page.
                if (!response.isSuccessful()) {
                    MocaaLog.logError(TAG, "Fail Call Nintendo ME, response =" + response.message());
                    loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(response.code())), null, null, null);
                    clearSession();
                    return;
                }

                String jsonString = "";
                String idToken = "";
                String accessToken = "";
                String refreshToken = "";
                int expiresIn = 0;
                String userId = "";

                try {
                    jsonString = BodyCrypto.decrypt(response.body().toString());
                    JSONObject json = new JSONObject(jsonString);
                    // A missing return_code counts as 0 and takes the failure branch.
                    int returnCode = json.optInt("return_code", 0);
                    if (returnCode != 1) {
                        MocaaLog.logError(TAG, "Fail Nintendo ME returnCode =" + returnCode);
                        loginListener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
                        clearSession();
                        return;
                    }

                    userId = json.optString("id");
                    idToken = json.optString("id_token", "");
                    accessToken = json.optString("access_token", "");
                    refreshToken = json.optString("refresh_token", "");
                    expiresIn = json.optInt("expires_in", 0);
                    // Tokens are saved before the listener hears of success, so a getToken call
                    // from inside the listener already sees the new access token.
                    saveTokens(idToken, accessToken, refreshToken, expiresIn);
                    setUserId(userId);

                    // Email and display name are not set on this path; the listener gets whatever
                    // values the provider already holds.
                    loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                } catch (JSONException e) {
                    MocaaLog.logError(TAG, "Fail Nintendo ME JSONException jsonString=" + jsonString);
                    loginListener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
                    clearSession();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                MocaaLog.logError(TAG, "Fail Nintendo ME onFailure throwable=" + t.getMessage());
                loginListener.onResult(MocaaAuthResult.resultFromError(100103, t.getMessage()), null, null, null);
                clearSession();
            }
        });
    }

    /**
     * commit writes synchronously on the calling thread. Empty strings and 0 are saved as given,
     * and a saved empty access token sends the next login to the authorize page.
     */
    private void saveTokens(String idToken, String accessToken, String refreshToken, int expiresIn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ID_TOKEN", idToken);
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putInt("EXPIRES_IN", expiresIn);
        editor.commit();
    }

    /**
     * Builds a 130-bit random value written in base 32, at most 26 characters. buildAuthorizeUrl
     * stores it in the state field for comparison with the state the page returns.
     */
    private String generateState() {
        SecureRandom random = new SecureRandom();
        String state = new BigInteger(130, random).toString(32);
        try {
            state = URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return state;
    }

    /**
     * The extras configure InAppBrowserActivity. Request code 9773 must match the case in
     * onActivityResult, or the page's answer is never handled.
     */
    private void openAuthorizePage(Activity activity) {
        String url = buildAuthorizeUrl();
        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        intent.putExtra("kKEY_URL", url);
        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        intent.putExtra("kKEY_LOGIN", this.getAuthType().getLoginTypeKeyName());
        activity.startActivityForResult(intent, 9773);
    }

    /**
     * Returns an empty string when no token is stored; login uses that emptiness to choose between
     * its two paths.
     */
    private String getAccessToken() {
        String accessToken = preferences.getString("ACCESS_TOKEN", "");
        if (TextUtils.isEmpty(accessToken)) {
            return "";
        }
        return accessToken;
    }

    private String getIdToken() {
        String idToken = preferences.getString("ID_TOKEN", "");
        if (TextUtils.isEmpty(idToken)) {
            return "";
        }
        return idToken;
    }

    private String getRefreshToken() {
        return preferences.getString("REFRESH_TOKEN", "");
    }

    private int getExpiresIn() {
        return preferences.getInt("EXPIRES_IN", 0);
    }

    /**
     * Each call makes a new state and overwrites the field, so only the answer to the latest
     * authorize page passes the state check.
     */
    private String buildAuthorizeUrl() {
        Map<String/*key*/, String/*value*/> queryMap = new HashMap<String, String>();
        queryMap.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
        queryMap.put("partnerCode", this.loginType.getLoginTypeCodeName());
        queryMap.put("returnUrl", activity.getPackageName() + "://mocaa");
        state = generateState();
        queryMap.put("state", state);

        String baseUrl = buildUrl("https://%smapi.service.example/v2/account/nintendo/Authorize");
        return String.format("%s?%s", baseUrl, AuthUtils.getQueryParameter(queryMap));
    }

    /**
     * The null guard lets this run before initialize. It clears every key in the file, the user
     * info and the pending login listener.
     */
    private void clearSession() {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }
        clearUserInfo();
        loginListener = null;
    }

    @Override
    public void login(Activity activity, final MocaaListener.LoginResultListener listener) {
        loginListener = listener;
        // Only whether an access token is stored decides the path; the stored expires_in is not
        // consulted here.
        if (!TextUtils.isEmpty(getAccessToken())) {
            requestAccountInfo(activity);
        } else {
            openAuthorizePage(activity);
        }
    }

    @Override
    public void logout(Activity activity, final MocaaListener.LogoutResultListener listener) {
        // Clears local state only, with no server call, and reports success at once; disconnect
        // does the same.
        clearSession();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, final MocaaListener.DisconnectResultListener listener) {
        clearSession();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only request code 9773 is handled; any other code falls through without effect.
        switch (requestCode) {
            case 9773:
                if (Activity.RESULT_OK == resultCode) {
                    // The "code" extra holds JSON with the same fields as the account-info reply.
                    // It is handled the same way: return_code 1 saves the tokens, any other value
                    // clears the session. Without a code, or with another request's state, the
                    // result is handled as a cancel.
                    String jsonString = data.getStringExtra("code");
                    if (!TextUtils.isEmpty(jsonString) && state.equals(data.getStringExtra("state"))) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            int returnCode = jsonObject.optInt("return_code", 0);
                            if (returnCode != 1) {
                                MocaaLog.logError(TAG, "Fail Nintendo onActivity returnCode =" + returnCode);
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
                                clearSession();
                                return;
                            }

                            String userId = jsonObject.optString("id");
                            String idToken = jsonObject.optString("id_token", "");
                            String accessToken = jsonObject.optString("access_token", "");
                            String refreshToken = jsonObject.optString("refresh_token", "");
                            int expiresIn = jsonObject.optInt("expires_in", 0);

                            saveTokens(idToken, accessToken, refreshToken, expiresIn);
                            setUserId(userId);
                            loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());

                        } catch (JSONException e) {
                            MocaaLog.logError(TAG, "Fail Nintendo JSONException code=" + jsonString);
                            loginListener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
                            clearSession();
                        }

                    } else {
                        // A missing code, a state mismatch and a result other than RESULT_OK all
                        // report 100202 and clear the session.
                        loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
                        clearSession();
                    }
                } else {
                    MocaaLog.logError(TAG, "Fail Nintendo onActivity resultCode =" + resultCode);
                    loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
                    clearSession();
                }
                return;
        }
    }
}
