/*
 * Small static helpers. One builds URL-encoded query or form strings for login URLs and OAuth
 * bodies; the other two turn a lifetime in seconds into an absolute millisecond time and test that
 * time against the clock. The value calcExpireAtTime returns is the one isExpired expects.
 */
package com.welbelor.mocaa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Query strings and token lifetimes for the login providers.
 */
public class AuthUtils {
    /** "k=v&k=v" with keys and values URL-encoded; "" for a null or empty map. */
    public static String getQueryParameter(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(NullSafeUtil.orEmpty(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /** The time in milliseconds at which a token that lives expiresIn seconds from now expires. */
    static long calcExpireAtTime(long expiresIn) {
        // For example, expiresIn 3600 at time T gives T + 3600000.
        return System.currentTimeMillis() + expiresIn * 1000L;
    }

    /** True once expireAt has passed; 0 (never set) counts as expired. */
    static boolean isExpired(long expireAt) {
        return expireAt == 0 || System.currentTimeMillis() >= expireAt;
    }
}
