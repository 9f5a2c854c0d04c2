// Stand-in for Twitter Kit's TwitterCore: holds the session manager, which keeps the active
// session in the app's SharedPreferences as the real kit does.
package com.twitter.sdk.android.core;

import android.content.SharedPreferences;

public class TwitterCore {
    static TwitterCore instance;
    private final SessionManager<TwitterSession> sessionManager;

    TwitterCore(TwitterConfig config) {
        final SharedPreferences prefs = config.context.getSharedPreferences("com.twitter.sdk.android.core.session", 0);
        // Keeps one session only; Twitter Kit's manager stores several sessions by id, so setting
        // a new active session here drops the previous one.
        sessionManager = new SessionManager<TwitterSession>() {
            public TwitterSession getActiveSession() {
                if (!prefs.contains("user_id")) {
                    return null;
                }
                return new TwitterSession(new TwitterAuthToken(prefs.getString("token", null), prefs.getString("secret", null)),
                        prefs.getLong("user_id", 0), prefs.getString("user_name", null), prefs.getString("email", null));
            }

            public void setActiveSession(TwitterSession session) {
                prefs.edit().putLong("user_id", session.getUserId()).putString("user_name", session.getUserName())
                        .putString("token", session.getAuthToken().token).putString("secret", session.getAuthToken().secret)
                        .putString("email", session.email).commit();
            }

            public void clearActiveSession() {
                prefs.edit().clear().commit();
            }

            public void clearSession(long id) {
                if (prefs.getLong("user_id", 0) == id) {
                    clearActiveSession();
                }
            }
        };
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
