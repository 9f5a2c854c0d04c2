// Stand-in for Twitter Kit's SessionManager: keeps the signed-in session.
package com.twitter.sdk.android.core;

public interface SessionManager<T> {
    T getActiveSession();

    void setActiveSession(T session);

    void clearActiveSession();

    void clearSession(long id);
}
