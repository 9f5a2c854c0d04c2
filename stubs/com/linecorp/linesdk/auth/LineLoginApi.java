// Stand-in for the LINE SDK's LineLoginApi. getLoginIntent gives the LINE sign-in screen's Intent
// (ACTION_LOGIN); the host answers it with RESULT_OK and EXTRA_USER_ID, EXTRA_DISPLAY_NAME and
// EXTRA_ACCESS_TOKEN, or EXTRA_ERROR for a failure; no result data is a cancel.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    /**
     * The context is unused here; the LINE SDK uses it to build an Intent for its own sign-in
     * activity.
     */
    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, "canceled");
        }
        String userId = data.getStringExtra(EXTRA_USER_ID);
        String accessToken = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (userId == null || accessToken == null) {
            return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null, null, data.getStringExtra(EXTRA_ERROR));
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(userId, data.getStringExtra(EXTRA_DISPLAY_NAME)),
                new LineCredential(new LineAccessToken(accessToken)), null);
    }
}
