/*
 * Fetches banner configuration for the current game account. The default start() asks for a token,
 * and sendRequest() then posts a JSON body of config, locale and device values to the BANNER
 * endpoint. The HTTP result is stored in fields and reported from deliverResult() through
 * STATUS_CALLBACK. Unlike the partner requests, it performs no login, changes no SDK state and
 * accepts a null listener on every path.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 배너 API 요청을 수행하는 작업
 */

class BannerRequest extends ApiTask {

    /**
     * Used only to read the client IP when the body is built.
     */
    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * statusCode starts at 0 and the other two at null until the first response that is not a 401
     * arrives.
     */
    private int statusCode;
    private String responseBody;
    private Exception lastException;

    public BannerRequest(Activity activity, MocaaListener.ApiListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Null config and device values become "" through orEmpty, so every key is present in the
     * body. params is always an empty string.
     */
    private String buildRequestBody() throws JSONException {

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        ClientConfig config = sdk.getConfig();

        final String serviceCode = config.getServiceCode();
        final String clientIp = MocaaDevice.getClientIp(activity);
        final String storeName = config.getStoreTypeName();

        final JSONObject jsonData = new JSONObject();
        jsonData.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        jsonData.put("store_type", NullSafeUtil.orEmpty(storeName));
        // Country and language are read from MocaaDevice each time the body is built, so a body
        // rebuilt after a 401 uses the device locale at that moment.
        jsonData.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
        jsonData.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));
        jsonData.put("params", "");
        jsonData.put("client_ip", NullSafeUtil.orEmpty(clientIp));

        // Sent as a number rather than a string, and not passed through orEmpty.
        jsonData.put("game_account_no", sdk.getGameAccountNo());

        return jsonData.toString();
    }

    @Override
    protected void onHttpFailure(int statusCode, String responseData, Exception lastException) {
        // The listener may be null here, in which case it is skipped.
        if(listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseData, lastException));
        }
    }


    @Override
    protected void deliverResult() {
        // Uses the fields the response callback in sendRequest stores before it sets STATUS_CALLBACK.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, lastException);
        if(listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected void sendRequest() {
        try {
            // Built on each attempt, so a resend after a 401 picks up any change in server mode or
            // location.
            String urlStr = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.BANNER);
            String body = buildRequestBody();
            // The access token is read here, after the token step has run, so it is the one the
            // token manager has just supplied.
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(urlStr, getTokenManager().getAccessToken());

            HttpApiClient requester = new HttpApiClient();
            requester.request(conn, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseData, Exception exception) {
                    // A 401 marks the token expired and sets STATUS_NEED_ACCESSTOKEN without
                    // storing the response or calling the listener. Every other code, error or
                    // not, is stored and handed over through STATUS_CALLBACK.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        statusCode = responseCode;
                        responseBody = responseData;
                        lastException = exception;

                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            // Failures before the request is sent, such as building the URL, body or connection,
            // go straight to the listener as 100103.
            if(listener != null) {
                listener.onResult(MocaaApiResult.resultFromError(100103, e));
            }
        }
    }
}
