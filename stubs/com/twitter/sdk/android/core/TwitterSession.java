// Stand-in for Twitter Kit's TwitterSession: the signed-in user. The email is what the account
// holds, handed out only through TwitterAuthClient.requestEmail.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;
    /**
     * Twitter Kit's TwitterSession has no email field; this stub adds one.
     */
    public final String email;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName, String email) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
        this.email = email;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
