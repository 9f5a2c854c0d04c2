// Stand-in for the Kakao game SDK's KGSessionForCustomUI. login starts the Kakao sign-in screen
// (ACTION_LOGIN) and holds the callback until the host gives the user's answer through
// answerLogin or answerLoginError; logout signs the player out locally.
package com.kakaogame;

import android.app.Activity;
import android.content.Intent;

public class KGSessionForCustomUI {
    public static final String ACTION_LOGIN = "com.kakaogame.LOGIN";
    private static KGResultCallback<Void> pendingLogin;

    public static void login(Activity activity, KGIdpProfile.KGIdpCode idpCode, KGResultCallback<Void> callback) {
        pendingLogin = callback;
        activity.startActivity(new Intent(ACTION_LOGIN).putExtra("idp_code", idpCode.name()));
    }

    /** The user signed in with this Kakao account and Kakao issued this token. */
    public static void answerLogin(Long serviceUserId, String playerId, String nickname, String accessToken) {
        KGLocalPlayer.currentPlayer = new KGLocalPlayer(playerId, new KGKakaoProfile(serviceUserId, nickname));
        KGSession.accessToken = accessToken;
        answer(new KGResult<Void>(200, "OK"));
    }

    /** The sign-in ended with this Kakao error code, e.g. a cancel by the user. */
    public static void answerLoginError(int code, String description) {
        answer(new KGResult<Void>(code, description));
    }

    private static void answer(KGResult<Void> result) {
        KGResultCallback<Void> callback = pendingLogin;
        pendingLogin = null;
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public static void logout(Activity activity, KGResultCallback<Void> callback) {
        KGLocalPlayer.currentPlayer = null;
        KGSession.accessToken = null;
        callback.onResult(new KGResult<Void>(200, "OK"));
    }
}
