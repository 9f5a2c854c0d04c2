package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Static factory for Play Games sign-in and sign-out tasks. Each call builds a new task and passes
 * the arguments through unchanged.
 */
public class PlayGameRequestFactory {

    public static PlayGamesSignInTask makePlayGameSignInRequest(Activity activity, String clientCode, String playGameId, String partnerUserId
            , String authToken, String playerName, MocaaListener.ApiListener listener) {
        return new PlayGamesSignInTask(activity, clientCode, playGameId, partnerUserId, authToken, playerName, listener);
    }
    public static PlayGameSignOutRequest makePlayGameSignOutRequest(Activity activity, String clientCode, String playGameId, String partnerUserId, MocaaListener.ApiListener listener) {
        return new PlayGameSignOutRequest(activity, clientCode, playGameId, partnerUserId , listener);
    }
}
