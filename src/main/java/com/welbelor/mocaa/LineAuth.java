/*
 * Runs LINE login through the host activity. login saves the listener and starts LINE's login
 * activity for channelId. When the host forwards onActivityResult, the LINE result is read. On
 * success, the access token, user id and display name are stored before the saved listener hears
 * the outcome. Status depends only on whether the stored token is empty, and signing out empties
 * it.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * LINE login provider. Every login goes through the LINE login screen; the access token it gives
 * is kept only in this object.
 */
public class LineAuth extends AuthProvider {
    /**
     * Lets onActivityResult recognise the return from the LINE login screen.
     */
    private static final int REQUEST_CODE_LINE_LOGIN = 9775;
    private final String channelId;
    /**
     * An empty string means signed out; updateStatus maps it to Initialized.
     */
    private String accessToken = "";
    private MocaaListener.LoginResultListener loginListener;

    LineAuth(String channelId) {
        this.channelId = channelId;
    }

    private void signOut(Activity activity) {
        accessToken = "";
        clearUserInfo();
        updateStatus(activity);
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.LINE);
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        setStatus(TextUtils.isEmpty(accessToken) ? AuthStatus.Initialized : AuthStatus.Authenticated);
    }

    @Override
    public String getPartnerCode() {
        return "PTN011";
    }

    @Override
    public String getToken(Context context) {
        return accessToken;
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Saved before the screen starts so that onActivityResult can report to it later.
        loginListener = listener;
        try {
            activity.startActivityForResult(LineLoginApi.getLoginIntent(activity, channelId), REQUEST_CODE_LINE_LOGIN);
        } catch (Exception e) {
            // Cleared on failure so that no later result reports to this listener a second time.
            loginListener = null;
            listener.onResult(MocaaAuthResult.resultFromError(100201, e), null, null, null);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        signOut(activity);
        // The listener must not be null; logout and disconnect behave identically here.
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        signOut(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    /**
     * A cancel on the LINE screen reports 100202, any other failure 100201 with the LINE result.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or arriving with no login pending, are ignored.
        if (requestCode != REQUEST_CODE_LINE_LOGIN || loginListener == null) {
            return;
        }
        MocaaListener.LoginResultListener listener = loginListener;
        // Cleared before reporting, so a repeated result for the same login reports nothing.
        loginListener = null;

        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        if (result.getResponseCode() == LineApiResponseCode.SUCCESS) {
            accessToken = result.getLineCredential().getAccessToken().getTokenString();
            setUserId(result.getLineProfile().getUserId());
            setDisplayName(result.getLineProfile().getDisplayName());
            // The token, id and name are set before the status and before the listener runs, so
            // the getters passed to the listener return the new values.
            setStatus(AuthStatus.Authenticated);
            listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
        } else if (result.getResponseCode() == LineApiResponseCode.CANCEL) {
            listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
        } else {
            listener.onResult(MocaaAuthResult.resultFromError(100201, result), null, null, null);
        }
    }
}
