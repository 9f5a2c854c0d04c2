/*
 * Posts a session log for this device to the LOG_SESSION endpoint, whose address comes from the
 * SAPI variant of the address builder, and sends the current access token with it. sendRequest
 * builds a JSON body of the service code and device locale fields and passes it to HttpApiClient.
 * On a 401 the callback expires the token and sets STATUS_NEED_ACCESSTOKEN. Any other answer is
 * stored as status, body and exception, and STATUS_CALLBACK is set so deliverResult can turn them
 * into a MocaaApiResult. Errors raised before the request goes out go straight to the listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SessionMonitorRequest extends ApiTask {
    private MocaaListener.ApiListener listener;
    /**
     * Written by the response callback and read by deliverResult; until a non-401 answer arrives
     * they hold 0, null and null.
     */
    private int statusCode;
    private String responseBody;
    private Exception lastException;

    public SessionMonitorRequest(MocaaListener.ApiListener listener) {
        this.listener = listener;
    }

    @Override
    protected void deliverResult() {
        if (listener == null)
            return;

        MocaaApiResult sessionResult
                = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, lastException);
        listener.onResult(sessionResult);
    }

    @Override
    protected void sendRequest() {
        try {
            String restURL = ApiAddresses.getFullRestApiAddressSAPI(ApiAddresses.ApiEndpoint.LOG_SESSION);
            String requestBody = buildRequestBody();
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(restURL, getTokenManager().getAccessToken());
            HttpApiClient client = new HttpApiClient();

            client.request(conn, requestBody, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int responseCode, String body, Exception ex) {

                    // A 401 stores nothing; only the token expiry and the status change.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        statusCode = responseCode;
                        responseBody = body;
                        lastException = ex;

                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures in the address, body or connection are reported as 100103, and the status
            // is left unchanged.
            if (listener != null)
                listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void onHttpFailure(int responseCode, String body, Exception ex) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, body, ex));
        }
    }

    private String buildRequestBody() throws JSONException {
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();

        JSONObject body = new JSONObject();
        // 필수항목
        body.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        // Each value passes through orEmpty, so the key is kept even when the device getter
        // returns null.
        body.put("os_type", NullSafeUtil.orEmpty(MocaaDevice.getOSType()));
        body.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getCachedUUID()));
        body.put("time_zone", NullSafeUtil.orEmpty(MocaaDevice.getTimezone()));
        body.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
        body.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));

        return body.toString();
    }
}
