// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, the current one kept in
// the app's SharedPreferences.
package com.facebook;

import android.content.SharedPreferences;

public class AccessToken {
    private final String token;
    private final String userId;

    /**
     * The real AccessToken has no two-argument constructor; it also takes the application id,
     * permissions and expiry dates.
     */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.applicationContext.getSharedPreferences("com.facebook.AccessToken", 0);
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        return prefs.contains("token") ? new AccessToken(prefs.getString("token", null), prefs.getString("user_id", null)) : null;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            prefs().edit().clear().commit();
        } else {
            prefs().edit().putString("token", accessToken.token).putString("user_id", accessToken.userId).commit();
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
