/*
 * Returns the URL unchanged, or an empty string for null.
 */
package com.welbelor.mocaa;

/**
 * Formats the policy URLs the server sends; a missing one stays "".
 */
class UrlHelper {
    static String format(String url) {
        return url == null ? "" : url;
    }
}
