// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: a failed
// call with its status code (for example 12501 sign-in cancelled, 4 sign-in required).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Takes a bare code here; the real class is built from a Status.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
