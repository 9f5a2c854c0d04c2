/*
 * Immutable result of a provider step, built only through its three factories. It does not extend
 * MocaaResult, so success is checked by comparing getAuthResultCode with MocaaResult.SUCCESS_CODE.
 */
package com.welbelor.mocaa.result;

/**
 * The outcome of a login provider's own step (login, logout, disconnect): code 1 is success.
 * The error object is what the provider reported (a message, an exception, a JSON object).
 */
public class MocaaAuthResult {
    private final int authResultCode;
    /**
     * Null on success and from resultFromErrorCode, so readers must allow for null.
     */
    private final Object errorObject;

    private MocaaAuthResult(int authResultCode, Object errorObject) {
        this.authResultCode = authResultCode;
        this.errorObject = errorObject;
    }

    public static MocaaAuthResult resultFromSuccess() {
        return new MocaaAuthResult(MocaaResult.SUCCESS_CODE, null);
    }

    public static MocaaAuthResult resultFromErrorCode(int errorCode) {
        return new MocaaAuthResult(errorCode, null);
    }

    /**
     * The object is kept as given, with no conversion to text.
     */
    public static MocaaAuthResult resultFromError(int errorCode, Object errorObject) {
        return new MocaaAuthResult(errorCode, errorObject);
    }

    public int getAuthResultCode() {
        return authResultCode;
    }

    public Object getErrorObject() {
        return errorObject;
    }
}
