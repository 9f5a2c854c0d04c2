// Stand-in for Google Play services' GoogleSignInAccount: the signed-in Google account, kept in
// the app's preferences as the real sign-in store keeps it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Keeps only id, email, display name and server auth code; the real account also has the id token,
 * photo URL and granted scopes.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String serverAuthCode;

    private GoogleSignInAccount(String id, String email, String displayName, String serverAuthCode) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    static GoogleSignInAccount fromExtras(Bundle extras) {
        if (extras == null || TextUtils.isEmpty(extras.getString(GoogleSignIn.EXTRA_ID)))
            return null;
        return new GoogleSignInAccount(extras.getString(GoogleSignIn.EXTRA_ID), extras.getString(GoogleSignIn.EXTRA_EMAIL),
                extras.getString(GoogleSignIn.EXTRA_DISPLAY_NAME), extras.getString(GoogleSignIn.EXTRA_SERVER_AUTH_CODE));
    }

    static GoogleSignInAccount load(SharedPreferences prefs) {
        if (!prefs.contains(GoogleSignIn.EXTRA_ID))
            return null;
        return new GoogleSignInAccount(prefs.getString(GoogleSignIn.EXTRA_ID, null), prefs.getString(GoogleSignIn.EXTRA_EMAIL, null),
                prefs.getString(GoogleSignIn.EXTRA_DISPLAY_NAME, null), prefs.getString(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, null));
    }

    void save(SharedPreferences prefs) {
        prefs.edit().putString(GoogleSignIn.EXTRA_ID, id).putString(GoogleSignIn.EXTRA_EMAIL, email)
                .putString(GoogleSignIn.EXTRA_DISPLAY_NAME, displayName)
                .putString(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, serverAuthCode).commit();
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    /** The device account behind the sign-in, or null when no email was granted. */
    public Account getAccount() {
        return TextUtils.isEmpty(email) ? null : new Account(email, "com.google");
    }
}
