/*
 * Subclasses override start(), sendRequest(), onHttpFailure() and deliverResult(). The base
 * versions do nothing, except start(), which goes straight to the token step. Every transition
 * goes through setStatus, so a subclass that never sets STATUS_CALLBACK never has deliverResult
 * run.
 */
package com.welbelor.mocaa;

/**
 * Base of the request classes. request() runs start(); STATUS_NEED_ACCESSTOKEN makes sure the
 * token manager holds a valid SDK access token and then calls sendRequest() (or onHttpFailure()
 * when none can be had); STATUS_CALLBACK calls deliverResult().
 */
abstract class ApiTask {

    enum RequestStatus {
        STATUS_NEED_ACCESSTOKEN,
        STATUS_CALLBACK
    }

    public void request() {
        start();
    }

    protected void start() {
        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
    }

    protected void sendRequest() {
    }

    protected void onHttpFailure(int statusCode, String responseBody, Exception exception) {
    }

    protected void deliverResult() {
    }

    protected TokenManager getTokenManager() {
        return MocaaSDK.getSdk().getAuthInfo();
    }

    protected void setStatus(RequestStatus status) {
        switch (status) {
            case STATUS_NEED_ACCESSTOKEN:
                // Each STATUS_NEED_ACCESSTOKEN asks the token manager again, so a subclass that
                // sets it after a 401 gets sendRequest called once more, or onHttpFailure if no
                // token can be had.
                getTokenManager().requireAccessToken(new TokenManager.TokenCallback() {
                    @Override
                    public void onToken() {
                        sendRequest();
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Exception exception) {
                        onHttpFailure(statusCode, responseBody, exception);
                    }
                });
                break;
            case STATUS_CALLBACK:
                deliverResult();
                break;
        }
    }
}
