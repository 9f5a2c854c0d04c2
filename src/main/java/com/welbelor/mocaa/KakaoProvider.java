/*
 * Signs a user in through the Kakao game SDK in two stages: KGSession.start must succeed with code
 * 200 before KGSessionForCustomUI.login is attempted with the Kakao identity provider. On success
 * it reads the current player's Kakao profile, keeps the SDK access token for getToken, and builds
 * the user id from the Kakao service user id and the player id. Logout and disconnect make the
 * same SDK logout call and, on success, clear user info and return the status to Initialized.
 * onResume and onPause pass lifecycle events to the SDK session and only log the results.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kakaogame.KGIdpProfile;
import com.kakaogame.KGKakaoProfile;
import com.kakaogame.KGLocalPlayer;
import com.kakaogame.KGResult;
import com.kakaogame.KGResultCallback;
import com.kakaogame.KGSession;
import com.kakaogame.KGSessionForCustomUI;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * 카카오 토큰 생성기
 */
public class KakaoProvider extends AuthProvider {
    private static String logTag = "WZAuthForKakao";
    /**
     * Holds the SDK access token captured at the last successful login; it is null before any
     * login.
     */
    private String accessToken;
    KakaoProvider(){
    }

    @Override
    public String getPartnerCode() {
        return "PTN006";
    }

    @Override
    public void initialize(final Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.KAKAO);

        // The status starts at Initialized, the same status that a failed login and a successful
        // logout return to.
        setStatus(AuthStatus.Initialized);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void updateStatus(Activity activity) {
        // 카카오 SDK 사용으로 별다른 설정값은 필요하지 않다.
    }
    @Override
    public String getToken(Context ctx) {
        return accessToken;
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        KGSession.start(activity, new KGResultCallback<Void>() {
            @Override
            public void onResult(KGResult<Void> result) {
                MocaaLog.logDebug(logTag, "KGSession.start : " + result.isSuccess() + ", " + result.getCode() + ", " + result.getDescription());

                // Both checks must pass: a successful start with any code other than 200 takes the
                // else branch, which reports that raw SDK code as the error code.
                if (result.isSuccess() && result.getCode() == 200) {
                    KGSessionForCustomUI.login(activity, KGIdpProfile.KGIdpCode.Kakao, new KGResultCallback<Void>() {
                        @Override
                        public void onResult(KGResult<Void> result) {
                            KGKakaoProfile kakaoProfile;
                            MocaaLog.logDebug(logTag, "KGSessionForCustomUI.login : " + result.isSuccess() + ", " + result.getCode() + ", " + result.getDescription());
                            if (result.isSuccess()) {
                                // The cast to KGKakaoProfile relies on login having been requested
                                // with the Kakao IdP code.
                                kakaoProfile = (KGKakaoProfile) KGLocalPlayer.getCurrentPlayer().getIdpProfile();
                                MocaaLog.logError(logTag, "KGSessionForCustomUI.login kakao serviceUserid : "+ String.valueOf(kakaoProfile.getServiceUserId()));
                                // A null or non-positive service user id is rejected with 100203
                                // even though the SDK reported success, and the status is left
                                // unchanged.
                                if (null == kakaoProfile.getServiceUserId() || kakaoProfile.getServiceUserId() < 1) {
                                    listener.onResult(MocaaAuthResult.resultFromErrorCode(100203), null, null, null);
                                    return;
                                }

                                setStatus(AuthStatus.Authenticated);
                                String playerId = KGLocalPlayer.getCurrentPlayer().getPlayerId();
                                accessToken = KGSession.getAccessToken() ;
                                // The two ids are joined by a comma, e.g. service user id 12345
                                // and player id "p1" give "12345,p1".
                                setUserId(String.format("%s,%s", kakaoProfile.getServiceUserId(), playerId));
                                setDisplayName(kakaoProfile.getNickname());
                                listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId
                                        (), getEmail(), getDisplayName());
                            } else {
                                // SDK failure codes are mapped to this provider's codes: 1001,
                                // 2001 or 2004 become 100205, 9001 becomes 100202, and any other
                                // code stays 100201; the SDK result is attached in every case.
                                int returnCode = 100201;

                                setStatus(AuthStatus.Initialized);
                                if (result.getCode() == 1001 || result.getCode() == 2001  || result.getCode() == 2004)
                                {
                                    returnCode = 100205;
                                } else if (result.getCode() == 9001) {
                                    returnCode = 100202;
                                }

                                listener.onResult(MocaaAuthResult.resultFromError(returnCode, result), null, null, null);
                            }
                        }
                    });
                } else {
                    listener.onResult(MocaaAuthResult.resultFromError(result.getCode(), result), null, null, null);
                }
            }
        });
    }

    @Override
    public void logout(Activity activity, final MocaaListener.LogoutResultListener listener) {
        // On failure the user info and status stay as they were, and 100201 is reported along with
        // the SDK result.
        KGSessionForCustomUI.logout(activity, new KGResultCallback<Void>() {
            @Override
            public void onResult(KGResult<Void> result) {
                MocaaLog.logDebug(logTag, "KGSessionForCustomUI.logout : " + result.isSuccess() + ", " + result.getCode() + ", " + result.getDescription());
                if (result.isSuccess()) {
                    clearUserInfo();
                    setStatus(AuthStatus.Initialized);
                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                } else {
                    listener.onResult(MocaaAuthResult.resultFromError(100201, result));
                }
            }
        });
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Disconnect makes the same Kakao logout call as logout, with identical success and
        // failure handling.
        KGSessionForCustomUI.logout(activity, new KGResultCallback<Void>() {
            @Override
            public void onResult(KGResult<Void> result) {
                MocaaLog.logDebug(logTag, "KGSessionForCustomUI.logout : " + result.isSuccess() + ", " + result.getCode() + ", " + result.getDescription());
                if (result.isSuccess()) {
                    clearUserInfo();
                    setStatus(AuthStatus.Initialized);
                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                } else {
                    listener.onResult(MocaaAuthResult.resultFromError(100201, result));
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume(Activity activity) {
        // Resume and pause results are only logged; no listener is notified and no status changes.
        KGSession.resume(activity, new KGResultCallback<Void>() {
            @Override
            public void onResult(KGResult<Void> result) {
                MocaaLog.logDebug(logTag, "KGSession.resume : " + result.isSuccess() + ", " + result.getCode() + ", " + result.getDescription());
            }
        });
    }

    @Override
    public void onPause(Activity activity) {
        KGSession.pause(activity, new KGResultCallback<Void>() {
            @Override
            public void onResult(KGResult<Void> result) {
                MocaaLog.logDebug(logTag, "KGSession.pause : " + result.isSuccess() + ", " + result.getCode() + ", " + result.getDescription());
            }
        });
    }
}
