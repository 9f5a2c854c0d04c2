// Stand-in for Google Play services' GoogleAuthUtil.getToken: an OAuth token for the account
// that is signed in, derived from that account and the scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        // Only the last signed-in account gets a token, a local hash, while the real call fetches
        // one for any device account.
        if (account == null || signedIn == null || !account.name.equals(signedIn.getEmail()))
            throw new IOException("account is not signed in");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((signedIn.getId() + "|" + account.name + "|" + scope).getBytes(StandardCharsets.UTF_8));
            return "ya29." + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
