/*
 * Static factories for the sign-in and sign-out request objects, passing the activity, IDs, token,
 * auth code and listener through unchanged and keeping no state.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class PlayGameRequestFactory {

    public static PlayGamesSignInTask makePlayGameSignInRequest(Activity activity, String appId, String partnerUserId
            , String partnerUserToken, String playerId, String authCode, MocaaListener.ApiListener listener) {
        return new PlayGamesSignInTask(activity, appId, partnerUserId, partnerUserToken, playerId, authCode, listener);
    }
    /**
     * Sign-out takes no token or auth code, only the app, partner user and player IDs.
     */
    public static PlayGameSignOutRequest makePlayGameSignOutRequest(Activity activity, String appId, String partnerUserId, String playerId, MocaaListener.ApiListener listener) {
        return new PlayGameSignOutRequest(activity, appId, partnerUserId, playerId , listener);
    }
}
