/*
 * Signs a user in as a guest using a device identifier given at construction, which serves both as
 * the token returned by getToken and as the user id set on login, with email and display name left
 * empty. Every step finishes synchronously without calling out. Login fails with 100201 only when
 * the identifier is null or empty. Logout and disconnect both clear the user info and set the
 * status to Expired before reporting success.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

/**
 * 비회원 토큰 생성기
 */
public class GuestProvider extends AuthProvider {
    /**
     * Assigned only in the constructor, so repeated logins always produce the same user id and
     * token.
     */
    private String deviceId;
    GuestProvider(String id){
        deviceId = id;
    }

    @Override
    public String getPartnerCode() {
        return "PTN007";
    }

    @Override
    public boolean canDisconnect() {
        return true;
    }

    @Override
    public String getToken(Context ctx) {
        return deviceId;
    }

    @Override
    public void setupParams(JSONObject params) {
        // 비회원인 경우에는 별다른 설정값이 필요하지 않다.
    }

    @Override
    public void initialize(final Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.GUEST);
        updateStatus(activity);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void updateStatus(Activity activity) {
        // 비회원인 경우에는 별다른 설정값이 필요하지 않다.
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // TextUtils.isEmpty is true for both null and "", so a guest without an id never reaches
        // Authenticated and the listener gets no user fields.
        if(TextUtils.isEmpty(deviceId)) {
            MocaaLog.logError(TAG, "DeviceID is NULL");
            listener.onResult(MocaaAuthResult.resultFromErrorCode(100201), null, null, null);
            return;
        }

        setUserId(deviceId);
        setEmail("");
        setDisplayName("");
        setStatus(AuthStatus.Authenticated);
        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        clearUserInfo();
        setStatus(AuthStatus.Expired);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        clearUserInfo();
        setStatus(AuthStatus.Expired);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }
}
