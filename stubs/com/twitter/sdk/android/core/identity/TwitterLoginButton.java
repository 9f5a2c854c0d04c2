// Stand-in for Twitter Kit's TwitterLoginButton. A click starts the Twitter sign-in screen
// (ACTION_SIGN_IN, request REQUEST_CODE); the host answers it through onActivityResult with
// RESULT_OK and the EXTRA_* values of the signed-in user, or any other result for a refusal.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    public static final int REQUEST_CODE = 140;
    public static final String ACTION_SIGN_IN = "com.twitter.sdk.android.core.identity.SIGN_IN";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_EMAIL = "email";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(final Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            callback.failure(new TwitterException("Authorization failed, result code " + resultCode));
            return;
        }
        // The session carries the result's email; a Twitter Kit session has none, and the email
        // comes from TwitterAuthClient.requestEmail.
        TwitterSession session = new TwitterSession(
                new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET)),
                data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_USER_NAME), data.getStringExtra(EXTRA_EMAIL));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session));
    }
}
