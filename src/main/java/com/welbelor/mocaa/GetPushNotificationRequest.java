/*
 * Supplies SimpleApiRequest with the endpoint and JSON body of a push-setting lookup for this
 * device and token; the base class does the sending and the reporting.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// GET_PUSH_NOTIFICATION: service_code, store_type, uuid, pns_type, device_token; answer: return_code, push_allow, game_push_allow, night_push_allow, custom_push_allow.
class GetPushNotificationRequest extends SimpleApiRequest {

    private final String deviceToken;

    public GetPushNotificationRequest(Activity activity, String deviceToken, MocaaListener.ApiListener listener) {
        super(activity, listener);
        this.deviceToken = deviceToken;
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.GET_PUSH_NOTIFICATION);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        // Every value is read when the body is built, and each null is sent as an empty string.
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        JSONObject json = new JSONObject();
        json.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
        json.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
        json.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getUUID(activity)));
        // pns_type is sent as the same constant in every request.
        json.put("pns_type", "gcm");
        json.put("device_token", NullSafeUtil.orEmpty(deviceToken));
        return json;
    }
}
