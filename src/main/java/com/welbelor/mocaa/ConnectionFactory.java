/*
 * Opens and configures HttpURLConnection objects in layers. openPost sets the method, the I/O
 * flags, no caching and 30-second timeouts; each public method then adds a Content-Type and, for
 * the authenticated variants, a Bearer Authorization header. No connection is made here; that
 * happens when the caller writes the body.
 */
package com.welbelor.mocaa;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Connections for HttpApiClient. It always writes a body, so each one is a POST with output
 * enabled. MAPI bodies are encrypted text; OAuth bodies are URL-encoded forms.
 */
public class ConnectionFactory {
    private static final int TIMEOUT_MILLIS = 30000;

    public static HttpURLConnection createConnectionForMAPIApi(String url, String accessToken) throws IOException {
        HttpURLConnection conn = createConnectionNonAuthApi(url);
        // The token is concatenated as given, so a null token produces the header "Bearer null".
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        return conn;
    }

    public static HttpURLConnection createConnectionNonAuthApi(String url) throws IOException {
        HttpURLConnection conn = openPost(url);
        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        return conn;
    }

    public static HttpsURLConnection createConnectionForOAuth(String url) throws IOException {
        // The cast throws ClassCastException for a URL that is not https, so OAuth addresses must
        // use https.
        HttpsURLConnection conn = (HttpsURLConnection) openPost(url);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return conn;
    }

    public static HttpURLConnection createConnectionForOAuthApi(String url, String accessToken) throws IOException {
        HttpURLConnection conn = createConnectionForOAuth(url);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        return conn;
    }

    /**
     * k=v pairs joined with '&', keys and values URL-encoded; a null value is sent empty.
     */
    public static String createUrlEncodeFormData(Map<String, String> items) {
        return AuthUtils.getQueryParameter(items);
    }

    private static HttpURLConnection openPost(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        // The connect and read limits are set separately, 30 seconds each.
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }
}
