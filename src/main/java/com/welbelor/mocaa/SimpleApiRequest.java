/*
 * Base for requests that post one JSON body to one endpoint. A subclass supplies getUrl and
 * buildRequestBody, and may start its body from deviceBody. sendRequest builds the body, opens a
 * connection with the current access token and sends it through HttpApiClient. Its callback stores
 * a non-401 answer in private fields and sets STATUS_CALLBACK, after which deliverResult maps
 * those fields with resultFromHttpResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON body posted to one endpoint with the SDK access token. A 401 expires the token and
 * sends again; any other answer reaches the listener (which may be null) as it came.
 */
abstract class SimpleApiRequest extends ApiTask {

    /**
     * May be null; deviceBody then sends client_ip as "" instead of reading it from the activity.
     */
    protected final Activity activity;
    protected final MocaaListener.ApiListener listener;

    /**
     * Private, so subclasses can't read the answer; they only shape the request.
     */
    private int statusCode;
    private String responseBody;
    private Exception exception;

    SimpleApiRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Called on every send, after the body is built.
     */
    protected abstract String getUrl();

    /**
     * Also called on every send, so a resend after a 401 builds a fresh body; a JSONException
     * thrown here is reported as 100103.
     */
    protected abstract JSONObject buildRequestBody() throws JSONException;

    @Override
    protected void onHttpFailure(int statusCode, String responseBody, Exception exception) {
        if (listener != null)
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception));
    }

    @Override
    protected void deliverResult() {
        if (listener != null)
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception));
    }

    @Override
    protected void sendRequest() {
        try {
            String body = buildRequestBody().toString();
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(getUrl(), getTokenManager().getAccessToken());
            new HttpApiClient().request(conn, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseData, Exception ex) {
                    // On a 401 the stored fields keep their earlier values, and only the token
                    // expiry and the status change.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        statusCode = responseCode;
                        responseBody = responseData;
                        exception = ex;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null)
                listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    /**
     * The fields most requests share: service, store, device and locale.
     */
    protected JSONObject deviceBody() throws JSONException {
        // Every string goes through orEmpty, so no key drops out of the JSON.
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        JSONObject json = new JSONObject();
        json.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
        json.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
        json.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getCachedUUID()));
        json.put("os_type", NullSafeUtil.orEmpty(MocaaDevice.getOSType()));
        json.put("app_version", NullSafeUtil.orEmpty(config.getAppVersion()));
        json.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
        json.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));
        json.put("client_ip", NullSafeUtil.orEmpty(activity != null ? MocaaDevice.getClientIp(activity) : null));
        return json;
    }
}
