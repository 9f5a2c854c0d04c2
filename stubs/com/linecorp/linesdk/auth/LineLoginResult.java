// Stand-in for the LINE SDK's LineLoginResult: outcome of the LINE sign-in screen.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;
    private final LineCredential lineCredential;
    /**
     * The error message is only reachable through toString here; the LINE SDK exposes the error as
     * a LineApiError through getErrorData.
     */
    private final String errorMessage;

    LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, LineCredential lineCredential, String errorMessage) {
        this.responseCode = responseCode;
        this.lineProfile = lineProfile;
        this.lineCredential = lineCredential;
        this.errorMessage = errorMessage;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }

    public LineCredential getLineCredential() {
        return lineCredential;
    }

    @Override
    public String toString() {
        return "LineLoginResult{responseCode=" + responseCode + ", error=" + errorMessage + "}";
    }
}
