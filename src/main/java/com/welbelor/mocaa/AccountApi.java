/*
 * Static factories that turn account operations into task objects without sending anything. Each
 * method passes its arguments straight to one constructor and returns the new instance, so no
 * login or network work happens until the caller invokes request() on it. The methods hold no
 * state and can be called in any order. Partner operations take a primary and a secondary
 * AuthProvider, while the account-only ones take a game account number instead.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Builds the account requests; the caller starts each with request().
 */
class AccountApi {

    static LoginApiTask makeLoginRequest(Activity activity, AuthProvider authProvider, MocaaListener.LoginApiListener listener) {
        return new LoginApiTask(activity, authProvider, listener);
    }

    /**
     * One of two logout overloads: this one hands the provider to LogoutApiTask, while the
     * overload below builds the task without one.
     */
    static LogoutApiTask makeLogoutRequest(Activity activity, int gameAccountNo, AuthProvider authProvider, MocaaListener.ApiListener listener) {
        return new LogoutApiTask(activity, gameAccountNo, authProvider, listener);
    }

    static LogoutApiTask makeLogoutRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        return new LogoutApiTask(activity, gameAccountNo, listener);
    }

    static GameAccountDisconnectRequest makeDisconnectRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        return new GameAccountDisconnectRequest(activity, gameAccountNo, listener);
    }

    static MeRequest makeMeRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        return new MeRequest(activity, gameAccountNo, listener);
    }

    static AddPartnerRequest makeAddPartnerRequest(Activity activity, AuthProvider primaryAuth, AuthProvider secondaryAuth, MocaaListener.ApiListener listener) {
        return new AddPartnerRequest(activity, primaryAuth, secondaryAuth, listener);
    }

    static OverwritePartnerTask makeOverwritePartnerRequest(Activity activity, AuthProvider primaryAuth, AuthProvider secondaryAuth, MocaaListener.ApiListener listener) {
        return new OverwritePartnerTask(activity, primaryAuth, secondaryAuth, listener);
    }

    static ChangePartnerRequest makeChangePartnerRequest(Activity activity, AuthProvider primaryAuth, AuthProvider secondaryAuth, MocaaListener.LoginApiListener listener) {
        return new ChangePartnerRequest(activity, primaryAuth, secondaryAuth, listener);
    }

    /**
     * Cancelling a partner builds a LogoutRequest for the secondary provider only, and it reports
     * through a CancelPartnerListener rather than an ApiListener.
     */
    static LogoutRequest makeCancelPartnerRequest(Activity activity, AuthProvider secondaryAuth, MocaaListener.CancelPartnerListener listener) {
        return new LogoutRequest(activity, secondaryAuth, listener);
    }

    /**
     * The only factory that takes both a game account number and two providers.
     */
    static LoadPartnerRequest makeLoadPartnerRequest(Activity activity, int gameAccountNo, AuthProvider primaryAuth, AuthProvider secondaryAuth, MocaaListener.LoadPartnerListener listener) {
        return new LoadPartnerRequest(activity, gameAccountNo, primaryAuth, secondaryAuth, listener);
    }
}
