/*
 * Deletes a device tag on the server. sendRequest builds a JSON body from the service code, device
 * UUID, a fixed "gcm" PNS type, the tag and the client IP, then posts it with the current access
 * token. The HTTP callback turns the response into an ApiTask status. A 401 expires the token and
 * asks for a new one; any other response stores the code, body and exception and moves to the
 * callback state, after which deliverResult converts them into a MocaaApiResult for the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteTagRequest extends ApiTask {

    private MocaaListener.ApiListener listener;

    private Activity activity;
    private Exception requestException;
    private int httpStatusCode;
    private String responseBody;
    /**
     * Final because it is set once in the constructor and read only when the body is built, so a
     * retry after a token refresh sends the same tag.
     */
    private final String tag;

    public DeleteTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.tag = tag;
    }

    /**
     * The UUID and tag go through orEmpty, but the service code and client IP do not, and
     * org.json's put removes the key when the value is null, so a null service code or IP leaves
     * that key out of the body.
     */
    private String buildRequestBody() throws JSONException {
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String uuid = MocaaDevice.getUUID(activity);
        String clientIP = MocaaDevice.getClientIp(activity);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("service_code", serviceCode);
        jsonObject.put("uuid", NullSafeUtil.orEmpty(uuid));
        jsonObject.put("pns_type", "gcm");
        jsonObject.put("tag", NullSafeUtil.orEmpty(this.tag));
        jsonObject.put("client_ip", clientIP);
        return jsonObject.toString();
    }

    /**
     * Uses the same conversion as deliverResult but stores nothing in the fields, so a later
     * deliverResult is unaffected by it.
     */
    @Override
    protected void onHttpFailure(int statusCode, String response, Exception exception) {
        //---------------------------------------------------------
        // final 결과가 아닌 중간 단계의 HTTP 결과를 일단 전달한다
        //---------------------------------------------------------
        if(listener != null)
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, response, exception));
    }

    @Override
    protected void deliverResult() {
        //-------------------------------
        // callback results
        //-------------------------------
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatusCode, responseBody, requestException);

        // 이 콜백을 끝으로 ApiTask 는 종료
        if(listener != null)
            listener.onResult(result);
    }

    @Override
    protected void sendRequest() {
        try {
            //---------------------------------------------
            // create http connection
            //---------------------------------------------
            String url  = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DELETE_TAG);
            // The body is built before the connection is opened, so a JSONException here skips the
            // network entirely and lands in the catch below.
            String requestBody = buildRequestBody();

            HttpURLConnection urlConnection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken() );

            //---------------------------------------------
            // create http client
            //---------------------------------------------
            HttpApiClient httpClient = new HttpApiClient();
            httpClient.request(urlConnection, requestBody, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int nResultCode, String sResponse, Exception exception) {
                    RequestStatus status;

                    // On 401 the stored status, body and exception are left untouched, since the
                    // request will be sent again once a new token exists.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == nResultCode) {
                        // 사용자 토큰 expiration 발생 . 사용자 토큰을 새로 발급 받아야 한다.
                        getTokenManager().expiredAccessToken();
                        status = RequestStatus.STATUS_NEED_ACCESSTOKEN;
                    } else {
                        // These fields are set before setStatus(STATUS_CALLBACK) because
                        // deliverResult reads them to build the final result.
                        httpStatusCode  = nResultCode;
                        responseBody    = sResponse;
                        requestException    = exception;

                        status = RequestStatus.STATUS_CALLBACK;
                    }

                    setStatus(status);
                }
            });

        } catch (Exception exception) {
            // Any exception while building the URL, body or connection is reported with code
            // 100103; no status is set, so the task is not moved on from here.
            if(listener != null)
                listener.onResult(MocaaApiResult.resultFromError(100103, exception));
        }
    }
}
