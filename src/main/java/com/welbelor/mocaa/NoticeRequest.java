/*
 * Builds the NOTICE body from deviceBody() plus the OS version and the SDK version. Sending and
 * handling the answer come from SimpleApiRequest.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// NOTICE (MAPI): deviceBody() fields; answer: return_code, the config sections MocaaSDKImp.apply*Config read, "url", "maintenance" {is_open, message}.
class NoticeRequest extends SimpleApiRequest {

    public NoticeRequest(Activity activity, MocaaListener.ApiListener listener) {
        super(activity, listener);
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.NOTICE);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        JSONObject json = deviceBody();
        // These two fields are added only here; MaintenanceRequest sends deviceBody() without
        // them.
        json.put("os_version", NullSafeUtil.orEmpty(MocaaDevice.getOSVersion()));
        json.put("sdk_version", NullSafeUtil.orEmpty(MocaaSDK.SDK_VERSION));
        return json;
    }
}
