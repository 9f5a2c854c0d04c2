/*
 * Keeps the SDK access token current. requireAccessToken calls back at once when a stored token
 * has not expired. Otherwise it posts to the token endpoint without auth and saves the returned
 * access token, refresh token and expiry in ClientConfig. Requests read the token with
 * getAccessToken and, after a 401, call expiredAccessToken to clear the expiry that
 * requireAccessToken checks.
 */
package com.welbelor.mocaa;

import android.text.TextUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * The SDK access token, kept in ClientConfig's ACCESS_TOKEN / REFRESH_TOKEN / EXPIRE_TIME. A new
 * one is asked from TOKEN with the refresh token when one is held, else with CLIENT_ID / CLIENT_SECRET.
 */
class TokenManager {

    interface TokenCallback {
        void onToken();

        void onFailure(int statusCode, String responseBody, Exception exception);
    }

    public String getAccessToken() {
        return MocaaSDK.getSdk().getConfig().getAccessToken();
    }

    /**
     * Only the expiry changes; getAccessToken keeps returning the old token until a new one is
     * saved.
     */
    public void expiredAccessToken() {
        MocaaSDK.getSdk().getConfig().setExpireAt(0);
    }

    void requireAccessToken(final TokenCallback callback) {
        final ClientConfig config = MocaaSDK.getSdk().getConfig();
        if (!TextUtils.isEmpty(config.getAccessToken()) && !AuthUtils.isExpired(config.getExpireAt())) {
            callback.onToken();
            return;
        }
        // Fixed once per call. After a failed refresh the retry below clears the refresh token, so
        // the second call uses client credentials and does not retry again.
        final boolean useRefresh = !TextUtils.isEmpty(config.getRefreshToken());
        try {
            JSONObject body = new JSONObject();
            body.put("client_id", NullSafeUtil.orEmpty(config.getClientId()));
            if (useRefresh) {
                body.put("grant_type", "refresh_token");
                body.put("refresh_token", config.getRefreshToken());
            } else {
                body.put("client_secret", NullSafeUtil.orEmpty(config.getClientSecret()));
                body.put("grant_type", "client_credentials");
            }
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.TOKEN);
            HttpURLConnection conn = ConnectionFactory.createConnectionNonAuthApi(url);
            new HttpApiClient().request(conn, body.toString(), new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception exception) {
                    try {
                        if (exception != null)
                            throw exception;
                        JSONObject json = new JSONObject(responseBody);
                        // A return_code other than 1, or an empty access_token, counts as a
                        // failure even on HTTP 200.
                        if (json.optInt("return_code") != 1 || TextUtils.isEmpty(json.optString("access_token")))
                            throw new IllegalStateException("token request failed: " + responseBody);
                        config.setAccessToken(json.optString("access_token"));
                        // Keeps the old refresh token when the response has none; a missing
                        // expires_in reads as 0.
                        config.setRefreshToken(json.optString("refresh_token", config.getRefreshToken()));
                        config.setExpireAt(AuthUtils.calcExpireAtTime(json.optLong("expires_in")));
                    } catch (Exception e) {
                        // A status of 0 is reported to the callback instead of retried, and the
                        // refresh token is kept.
                        if (useRefresh && statusCode != 0) {
                            // The refresh token is no longer good: ask again with the client credentials.
                            config.setRefreshToken("");
                            requireAccessToken(callback);
                        } else {
                            callback.onFailure(statusCode, responseBody, e);
                        }
                        return;
                    }
                    // Called outside the try, so an exception thrown by the caller's onToken is
                    // not mistaken for a bad token response.
                    callback.onToken();
                }
            });
        } catch (Exception e) {
            // Reached when building the body, address or connection fails, so there is no status
            // or body to pass yet.
            callback.onFailure(0, null, e);
        }
    }
}
