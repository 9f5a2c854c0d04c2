/*
 * Sends a device report to the server: the service code, app and SDK versions, OS type and
 * version, push token, country, language, model, cached UUID, advertising ID and time zone.
 * sendRequest builds that body, posts it with the current access token and maps the response to an
 * ApiTask status. A 401 expires the token and returns to the token-needed status; any other
 * response is stored for deliverResult to turn into the listener's MocaaApiResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
class LogDeviceRequest extends ApiTask {

    private MocaaListener.ApiListener listener;
    private Activity activity;
    private Exception requestException;
    private int httpStatusCode;
    private String responseBody;

    public LogDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }


    /**
     * Every value goes through orEmpty, so each key is always present, with an empty string where
     * the source returned null. The push token comes from the push manager, which reads the device
     * token from the SDK configuration.
     */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        ClientConfig config = sdk.getConfig();
        // The push manager must be set, or reading the registration ID throws and sendRequest
        // reports 100103.
        LocalPushManager pushMgr = sdk.getPushManager();

        String serviceCode  = config.getServiceCode();
        String pushToken    = pushMgr.getRegistrationId();

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        jsonObject.put("app_version", NullSafeUtil.orEmpty(MocaaDevice.getAppVersion(activity)));
        jsonObject.put("sdk_version", NullSafeUtil.orEmpty(MocaaSDK.SDK_VERSION));
        jsonObject.put("os_type", NullSafeUtil.orEmpty(MocaaDevice.getOSType()));
        jsonObject.put("os_version", NullSafeUtil.orEmpty(MocaaDevice.getOSVersion()));
        jsonObject.put("device_token", NullSafeUtil.orEmpty(pushToken));
        jsonObject.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
        jsonObject.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));
        jsonObject.put("device_model", NullSafeUtil.orEmpty(MocaaDevice.getModelName()));
        jsonObject.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getCachedUUID()));
        jsonObject.put("adid", NullSafeUtil.orEmpty(MocaaDevice.getAdvertisingId()));
        jsonObject.put("time_zone", NullSafeUtil.orEmpty(MocaaDevice.getTimezone()));

        return jsonObject.toString();
    }

    /**
     * Passes a failed HTTP step to the listener with the same conversion deliverResult uses,
     * without storing anything.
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
        // With no listener the result is not even built, so nothing is reported for this task.
        if(listener == null)
            return;

        //-------------------------------
        // callback results
        //-------------------------------
        MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(httpStatusCode, responseBody, requestException);

        // 이 콜백을 끝으로 ApiTask 는 종료
        listener.onResult(apiResult);
    }

    @Override
    protected void sendRequest() {
        try {
            //---------------------------------------------
            // create http connection
            //---------------------------------------------
            String url  = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOG_DEVICE);
            // A JSON error while building the body jumps to the catch below before any connection
            // is opened.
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

                    // On 401 the stored fields stay untouched, since the request is sent again
                    // with a new token.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == nResultCode) {
                        // 사용자 토큰 expiration 발생 . 사용자 토큰을 새로 발급 받아야 한다.
                        getTokenManager().expiredAccessToken();
                        status = RequestStatus.STATUS_NEED_ACCESSTOKEN;
                    } else {
                        // These are set before setStatus(STATUS_CALLBACK) because
                        // deliverResult builds its result from them.
                        httpStatusCode  = nResultCode;
                        responseBody    = sResponse;
                        requestException    = exception;

                        status = RequestStatus.STATUS_CALLBACK;
                    }

                    setStatus(status);
                }
            });

        } catch (Exception exception) {
            // Any exception while preparing or starting the request is reported as 100103, and no
            // status is set.
            if(listener != null)
                listener.onResult( MocaaApiResult.resultFromError(100103, exception) );
            return;
        }
    }
}
