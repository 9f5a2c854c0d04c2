/*
 * Base result type: an int code and a description that is never null, with factories for common
 * cases.
 */
package com.welbelor.mocaa.result;

/**
 * The outcome of an SDK call: code 1 is success, any other code an error.
 */
public class MocaaResult {
    public static final int SUCCESS_CODE = 1;
    /**
     * One shared instance for plain success; its description is "".
     */
    public static final MocaaResult Success = new MocaaResult(SUCCESS_CODE, "");

    private final int resultCode;
    private final String errorDescription;

    protected MocaaResult(int resultCode, String errorDescription) {
        this.resultCode = resultCode;
        // Null descriptions become "", so getErrorDescription never returns null.
        this.errorDescription = errorDescription != null ? errorDescription : "";
    }

    public static MocaaResult resultFromErrorCode(int errorCode) {
        return new MocaaResult(errorCode, "");
    }

    public static MocaaResult resultFromError(int errorCode, String description) {
        return new MocaaResult(errorCode, description);
    }

    public static MocaaResult resultFromException(Exception e) {
        // Exceptions map to 100103, the code MocaaApiResult uses when no HTTP status came back.
        return new MocaaResult(100103, String.valueOf(e));
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public boolean isSuccess() {
        // Only code 1 counts as success; every other value, including 0, is an error.
        return resultCode == SUCCESS_CODE;
    }
}
