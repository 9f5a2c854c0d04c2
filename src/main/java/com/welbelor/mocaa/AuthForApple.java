/*
 * Apple sign-in is driven by the browser activity's result. login() stores the listener and
 * launches InAppBrowserActivity; onActivityResult() parses the returned code, stores the id token
 * and user info, and answers that listener once. Status depends only on whether an id token is
 * held, so clearing it in signOut returns the provider to Initialized. Logout and disconnect both
 * just sign out locally and report success.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apple login provider. Every login opens the server's Apple authorize page in the in-app browser;
 * the page ends on the redirect whose "code" is JSON with return_code, id, id_token and email. The
 * id token is kept only in this object.
 */
public class AuthForApple extends AuthProvider {
    /**
     * Matches an activity result to this provider's login; results with any other request code are
     * ignored.
     */
    private static final int REQUEST_CODE_APPLE_LOGIN = 9774;

    private LoginProviderType loginType;
    /**
     * Empty means signed out. updateStatus reads only its length, and this class never sets it to
     * null.
     */
    private String idToken = "";

    private MocaaListener.LoginResultListener loginListener;

    public AuthForApple(LoginProviderType loginType) {
        this.loginType = loginType;
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        setAuthType(loginType);
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        setStatus(idToken.length() == 0 ? AuthStatus.Initialized : AuthStatus.Authenticated);
    }

    @Override
    public String getPartnerCode() {
        return this.loginType.getLoginTypeCodeName();
    }

    @Override
    public String getToken(Context context) {
        return idToken;
    }

    /**
     * The returnUrl is "<package name>://mocaa". The values are URL-encoded by AuthUtils, and the
     * host prefix follows the same server mode and region as the API addresses.
     */
    private String buildAuthorizeUrl(Activity activity) {
        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
        queryMap.put("partnerCode", this.loginType.getLoginTypeCodeName());
        queryMap.put("returnUrl", activity.getPackageName() + "://mocaa");

        String baseUrl = "https://" + ApiAddresses.hostPrefix() + "mapi.service.example/v2/account/apple/Authorize";
        return String.format("%s?%s", baseUrl, AuthUtils.getQueryParameter(queryMap));
    }

    private void signOut(Activity activity) {
        idToken = "";
        clearUserInfo();
        updateStatus(activity);
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Only the latest listener is kept: a second login before the first result replaces it,
        // and the first listener is then never called.
        loginListener = listener;

        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        intent.putExtra("kKEY_URL", buildAuthorizeUrl(activity));
        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        intent.putExtra("kKEY_LOGIN", this.getAuthType().getLoginTypeKeyName());
        activity.startActivityForResult(intent, REQUEST_CODE_APPLE_LOGIN);
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Local only, as with the other browser-based providers.
        signOut(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        signOut(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    /**
     * Codes: 100201 for a return_code other than 1 or a page error, 100105 for a code that is not
     * JSON, 100202 when the browser closes without a result.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The listener is cleared before any callback, so a repeated or late result cannot answer
        // twice.
        if (requestCode != REQUEST_CODE_APPLE_LOGIN || loginListener == null) {
            return;
        }
        MocaaListener.LoginResultListener listener = loginListener;
        loginListener = null;

        if (Activity.RESULT_OK != resultCode || data == null) {
            MocaaLog.logError(TAG, "Fail Apple onActivity resultCode =" + resultCode);
            // Only a page error that comes with data passes the browser's "exception" extra on as
            // the message.
            if (InAppBrowserActivity.RESULT_PAGE_ERROR == resultCode && data != null) {
                listener.onResult(MocaaAuthResult.resultFromError(100201, data.getStringExtra("exception")), null, null, null);
            } else {
                listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
            }
            return;
        }

        String jsonString = NullSafeUtil.orEmpty(data.getStringExtra("code"));
        try {
            JSONObject json = new JSONObject(jsonString);
            // A missing return_code counts as 0, so it fails like any other code other than 1.
            int returnCode = json.optInt("return_code", 0);
            if (returnCode != 1) {
                MocaaLog.logError(TAG, "Fail Apple onActivity returnCode =" + returnCode);
                listener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
                return;
            }

            // The display name handed to the listener is whatever getDisplayName already holds,
            // since this JSON sets none.
            idToken = json.optString("id_token", "");
            setUserId(json.optString("id"));
            setEmail(json.optString("email", ""));
            setStatus(AuthStatus.Authenticated);
            listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
        } catch (JSONException e) {
            MocaaLog.logError(TAG, "Fail Apple JSONException code=" + jsonString);
            listener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
        }
    }
}
