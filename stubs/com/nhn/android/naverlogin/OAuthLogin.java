// Stand-in for the Naver login SDK's OAuthLogin. Tokens are kept in the app's SharedPreferences.
// startOauthLoginActivity starts the Naver sign-in screen (ACTION_LOGIN) and holds the handler
// until the host gives the user's answer through finishLogin or failLogin.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

public class OAuthLogin {
    public static final String ACTION_LOGIN = "com.nhn.android.naverlogin.LOGIN";
    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private String clientName;
    private OAuthLoginHandler pendingHandler;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";

    public static OAuthLogin getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.nhn.android.naverlogin.tokens", Context.MODE_PRIVATE);
    }

    /**
     * A no-op in this stub; the Naver SDK uses this flag to decide whether to send users without
     * the Naver app to the app market.
     */
    public void setMarketLinkWorking(boolean working) {
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientName = clientName;
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString("access_token", null);
    }

    public String getRefreshToken(Context context) {
        return prefs(context).getString("refresh_token", null);
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        pendingHandler = handler;
        activity.startActivity(new Intent(ACTION_LOGIN).putExtra("client_id", clientId).putExtra("client_name", clientName));
    }

    /** The user signed in on the Naver screen and Naver issued these tokens. */
    public void finishLogin(Context context, String accessToken, String refreshToken) {
        prefs(context).edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).commit();
        answer(OAuthErrorCode.NONE, "", true);
    }

    /** The sign-in ended without tokens: the user cancelled (CLIENT_USER_CANCEL) or Naver refused. */
    public void failLogin(OAuthErrorCode errorCode, String errorDesc) {
        answer(errorCode, errorDesc, false);
    }

    private void answer(OAuthErrorCode errorCode, String errorDesc, boolean success) {
        lastErrorCode = errorCode;
        lastErrorDesc = errorDesc;
        OAuthLoginHandler handler = pendingHandler;
        pendingHandler = null;
        if (handler != null) {
            handler.run(success);
        }
    }

    public void logout(Context context) {
        prefs(context).edit().clear().commit();
    }

    /**
     * This stub only clears local tokens and always returns true; the Naver SDK also asks Naver's
     * server to delete the token and returns whether that worked.
     */
    public boolean logoutAndDeleteToken(Context context) {
        logout(context);
        return true;
    }
}
