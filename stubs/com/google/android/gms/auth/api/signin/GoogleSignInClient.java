// Stand-in for Google Play services' GoogleSignInClient: the sign-in Intent, silent sign-in from
// the stored account, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Carries the requested scopes and server client id, as the real sign-in screen receives them. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName())
                .putStringArrayListExtra("scopes", options.scopes)
                .putExtra("server_client_id", options.serverClientId);
    }

    /**
     * Succeeds whenever an account is stored, whatever the options ask; the real call fails with 4
     * when the requested scopes were not granted before.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null)
            return Tasks.forException(new ApiException(4, "sign in required"));
        return Tasks.forResult(account);
    }

    /** The stored account is gone before the sign-out completes, as with the real client. */
    public Task<Void> signOut() {
        GoogleSignIn.store(context).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
