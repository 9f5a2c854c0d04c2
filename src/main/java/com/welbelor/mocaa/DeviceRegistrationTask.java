/*
 * Registers this device with the REGIST_DEVICE REST endpoint and reports the outcome through an
 * optional ApiListener. sendRequest builds a JSON body of device details, config values and the
 * push token, opens a connection carrying the current access token and hands the response to a
 * callback. On a 401 that callback marks the token expired and sets STATUS_NEED_ACCESSTOKEN. On
 * any other response it stores the code, body and error and sets STATUS_CALLBACK, and
 * deliverResult later turns those stored values into a MocaaApiResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRegistrationTask extends ApiTask {
    /**
     * Filled by the response callback and read by deliverResult; a 401 response leaves these three
     * fields untouched.
     */
    private int resultCode;
    private Exception error;
    private String responseBody;
    /**
     * May be null; every use checks it, so the task can run without reporting anything.
     */
    private MocaaListener.ApiListener listener;
    private Activity activity;

    public DeviceRegistrationTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A JSONException thrown here propagates to the catch in sendRequest. params is always an
     * empty string and pns_type is fixed. Every other value comes from the SDK config, the push
     * manager's registration id or MocaaDevice.
     */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdkInstance = MocaaSDK.getSdk();
        ClientConfig clientConfig = sdkInstance.getConfig();
        LocalPushManager pushMgr = sdkInstance.getPushManager();
        String deviceToken = pushMgr.getRegistrationId();
        JSONObject object = new JSONObject();
        object.put("device_token", NullSafeUtil.orEmpty(deviceToken));
        object.put("store_type", NullSafeUtil.orEmpty(clientConfig.getStoreTypeName()));
        object.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getUUID(activity)));
        object.put("service_code", NullSafeUtil.orEmpty(clientConfig.getServiceCode()));
        object.put("os_type", NullSafeUtil.orEmpty(MocaaDevice.getOSType()));
        object.put("time_zone", NullSafeUtil.orEmpty(MocaaDevice.getTimezone()));
        object.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));
        object.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
        object.put("device_model", NullSafeUtil.orEmpty(MocaaDevice.getModelName()));
        object.put("os_version", NullSafeUtil.orEmpty(MocaaDevice.getOSVersion()));
        object.put("sdk_version", NullSafeUtil.orEmpty(MocaaSDK.SDK_VERSION));
        object.put("app_version", NullSafeUtil.orEmpty(clientConfig.getAppVersion()));
        object.put("params", "");
        object.put("client_ip", NullSafeUtil.orEmpty(MocaaDevice.getClientIp(activity)));
        object.put("pns_type", "gcm");
        return object.toString();
    }

    @Override
    protected void onHttpFailure(int resultCode, String responseBody, Exception error) {
        if (listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, error);
            listener.onResult(result);
        }
    }

    @Override
    protected void deliverResult() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, error);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected void sendRequest() {
        try {
            final String deviceUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.REGIST_DEVICE);
            String requestBody = buildRequestBody();
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(deviceUrl, getTokenManager().getAccessToken());
            HttpApiClient httpClient = new HttpApiClient();
            httpClient.request(conn, requestBody, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception error) {
                    RequestStatus nextStatus;
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        // A 401 only invalidates the cached token and sets the status; no result
                        // reaches the listener from this path.
                        getTokenManager().expiredAccessToken();
                        nextStatus = RequestStatus.STATUS_NEED_ACCESSTOKEN;
                    } else {
                        // Stored before setStatus so they are in place once the status
                        // changes to STATUS_CALLBACK. This includes non-401 error codes and
                        // transport errors.
                        DeviceRegistrationTask.this.resultCode = resultCode;
                        DeviceRegistrationTask.this.responseBody = responseBody;
                        DeviceRegistrationTask.this.error = error;
                        nextStatus = RequestStatus.STATUS_CALLBACK;
                    }

                    setStatus(nextStatus);
                }
            });
        } catch (Exception ex) {
            if (listener != null) {
                // Any exception while building the URL, body or connection, or starting the
                // request, is reported here with code 100103; no status is set on this path.
                listener.onResult(MocaaApiResult.resultFromError(100103, ex));
            }
        }
    }
}
