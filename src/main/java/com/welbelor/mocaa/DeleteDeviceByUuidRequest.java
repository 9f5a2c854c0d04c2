/*
 * Deletes this device's registration on the server through the ApiTask flow. sendRequest builds
 * the JSON body, opens a connection to the DELETE_DEVICE endpoint that carries the current access
 * token, and posts it. The response callback either marks the token expired on a 401, or stores
 * the status code, body and exception and moves the task to STATUS_CALLBACK. deliverResult then
 * turns those stored fields into one MocaaApiResult. onHttpFailure passes whatever HTTP outcome it
 * is handed straight to the listener. The listener may be null at every point where a result is
 * reported.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// 기기 삭제  request. ( ApiTask 상속 )
class DeleteDeviceByUuidRequest extends ApiTask {
    /**
     * Requests deletion of this device's registration. It sends only the service code, UUID and
     * client IP, with no partner user ID.
     */
    private MocaaListener.ApiListener listener;

    /**
     * Used only to look up the UUID and client IP while the body is built.
     */
    private Activity activity;
    /**
     * These three are written only by a non-401 response and stay null or 0 until then;
     * deliverResult reads all three.
     */
    private Exception requestException;
    private int httpStatusCode;
    private String responseBody;

    public DeleteDeviceByUuidRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A null UUID is sent as an empty string. A JSONException thrown here reaches the catch in
     * sendRequest and is reported there.
     */
    private String buildRequestBody() throws JSONException {
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String clientIP = MocaaDevice.getClientIp(activity);
        String uuid = MocaaDevice.getUUID(activity);
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", serviceCode);
        jsonObject.put("uuid", NullSafeUtil.orEmpty(uuid));
        jsonObject.put("params", "");
        // Unlike uuid, the client IP does not go through orEmpty. org.json drops a key whose value
        // is null, so a null IP leaves client_ip out of the body.
        jsonObject.put("client_ip", clientIP);

        return jsonObject.toString();
    }

    /**
     * Builds its result from the arguments alone, not from the fields that sendRequest stores.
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
            String url  = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DELETE_DEVICE);
            // The body is built before the connection is opened, so a JSONException here means no
            // connection is created at all.
            String requestBody = buildRequestBody();

            // If the server answers 401, this is the token that gets marked expired.
            HttpURLConnection urlConnection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken() );

            //---------------------------------------------
            // create http client
            //---------------------------------------------
            HttpApiClient httpClient = new HttpApiClient();
            httpClient.request(urlConnection, requestBody, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int nResultCode, String sResponse, Exception exception) {
                    RequestStatus status;

                    // A 401 stores nothing. The access token is marked expired and the status
                    // becomes STATUS_NEED_ACCESSTOKEN instead of STATUS_CALLBACK, so this response
                    // never fills the result fields.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == nResultCode) {
                        // 사용자 토큰 expiration 발생 . 사용자 토큰을 새로 발급 받아야 한다.
                        getTokenManager().expiredAccessToken();
                        status = RequestStatus.STATUS_NEED_ACCESSTOKEN;
                    } else {
                        // These fields are filled before setStatus(STATUS_CALLBACK) because
                        // deliverResult builds its result from them.
                        httpStatusCode  = nResultCode;
                        responseBody    = sResponse;
                        requestException    = exception;

                        status = RequestStatus.STATUS_CALLBACK;
                    }

                    // Each response leads to exactly one status change, chosen above.
                    setStatus(status);
                }
            });

        } catch (Exception exception) {
            // If the body, URL or connection setup throws, the listener gets error 100103 and no
            // status is set. A null listener is skipped.
            if(listener != null)
                listener.onResult(MocaaApiResult.resultFromError(100103, exception));
        }
    }
}
