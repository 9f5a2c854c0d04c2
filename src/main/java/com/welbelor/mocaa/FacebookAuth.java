/*
 * Bridges Facebook login into the SDK's AuthProvider. initialize registers a single Facebook
 * callback and computes the status. login either reuses a current Facebook access token at once or
 * opens the Facebook login screen. That screen's result only comes back when the host forwards
 * onActivityResult to the CallbackManager. The registered callback then stores the user id and
 * status and reports through notifyResult to the listener that login saved. Logout and disconnect
 * perform the same local sign-out.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

/**
 * Facebook login provider. The user id and token come from the Facebook access token, and a
 * current token skips the Facebook login screen.
 */
public class FacebookAuth extends AuthProvider {
    /**
     * Created in initialize, so initialize must run before onActivityResult.
     */
    private CallbackManager callbackManager;
    /**
     * Set by login and cleared by notifyResult. A Facebook callback that arrives while it is null
     * reports to no one.
     */
    private MocaaListener.LoginResultListener loginListener;

    FacebookAuth() {
    }

    /**
     * Each login() delivers at most one result: the listener is cleared after the call.
     */
    private void notifyResult(boolean isSuccess, int errorCode, Object errorObj) {
        if (loginListener != null) {
            if (isSuccess) {
                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
            } else {
                loginListener.onResult(MocaaAuthResult.resultFromError(errorCode, errorObj), null, null, null);
            }
        }
        loginListener = null;
    }

    private void signOut(Activity activity) {
        LoginManager.getInstance().logOut();
        clearUserInfo();
        updateStatus(activity);
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.FACEBOOK);

        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // These callbacks fire only for results that are routed through callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                setUserId(result.getAccessToken().getUserId());
                setStatus(AuthStatus.Authenticated);
                notifyResult(true, MocaaResult.SUCCESS_CODE, null);
            }

            @Override
            public void onCancel() {
                notifyResult(false, 100202, "FACEBOOK Login Canceled");
            }

            @Override
            public void onError(FacebookException e) {
                notifyResult(false, 100201, e);
            }
        });
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // Status follows Facebook's current access token alone, not the stored user id.
        setStatus(AccessToken.getCurrentAccessToken() != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public String getPartnerCode() {
        return "PTN002";
    }

    @Override
    public String getToken(Context context) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Returns an empty string when no token is current.
        return accessToken == null ? "" : accessToken.getToken();
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Saved before the try so that the token shortcut, the Facebook callback and the catch all
        // report through notifyResult.
        loginListener = listener;
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                setUserId(accessToken.getUserId());
                setStatus(AuthStatus.Authenticated);
                notifyResult(true, MocaaResult.SUCCESS_CODE, null);
                return;
            }

            // The result arrives through onActivityResult, which the host must forward.
            LoginManager.getInstance().logInWithReadPermissions(activity, MocaaSDK.getSdk().getConfig().getFBDefaultPermission());
        } catch (Exception e) {
            // Any exception from the token lookup or from starting the login screen reports 100201
            // and clears the listener.
            notifyResult(false, 100201, e);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Logs out of Facebook, clears the stored user info and recomputes the status. The
        // listener must not be null, and it receives success.
        signOut(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // Identical to logout in this provider: the same sign-out and a success result.
        signOut(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
