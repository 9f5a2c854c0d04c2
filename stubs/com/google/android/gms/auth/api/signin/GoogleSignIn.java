// Stand-in for Google Play services' GoogleSignIn. The sign-in screen is played by the host (a
// test): it answers the Intent of GoogleSignInClient.getSignInIntent() with a result Intent whose
// extras hold the account (EXTRA_ID and the optional fields). A result without EXTRA_ID is a
// failed sign-in with EXTRA_STATUS_CODE, by default 12501 (cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    public static final String EXTRA_STATUS_CODE = "status_code";

    private GoogleSignIn() {
    }

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return GoogleSignInAccount.load(store(context));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = (data == null) ? null : GoogleSignInAccount.fromExtras(data.getExtras());
        if (account == null) {
            int status = (data == null) ? 12501 : data.getIntExtra(EXTRA_STATUS_CODE, 12501);
            return Tasks.forException(new ApiException(status, status == 12501 ? "sign in cancelled" : "sign in failed"));
        }
        account.save(store(ActivityThread.currentApplication()));
        return Tasks.forResult(account);
    }
}
