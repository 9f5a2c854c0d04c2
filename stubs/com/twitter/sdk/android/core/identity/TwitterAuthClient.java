// Stand-in for Twitter Kit's TwitterAuthClient: answers an email request with the email the
// signed-in account holds, or fails when it holds none.
package com.twitter.sdk.android.core.identity;

import android.text.TextUtils;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /**
     * This stub reads the email stored on the session; Twitter Kit asks Twitter's API for it.
     */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        if (session == null || TextUtils.isEmpty(session.email)) {
            callback.failure(new TwitterException("No email address for this account"));
        } else {
            callback.success(new Result<String>(session.email));
        }
    }
}
