package com.welbelor.mocaa;

/**
 * Tidies URLs the server sends: trims them and gives a bare host an https scheme.
 */
class UrlHelper {
    static String format(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty() || trimmed.contains("://")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }
}
