/*
 * Asks the server, with the access token, whether maintenance is open. The body is made of the
 * deviceBody() fields only.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// MAINTENANCE (MAPI, with token): deviceBody() fields; answer: return_code, "maintenance" {is_open, message}, handed to the game.
class MaintenanceRequest extends SimpleApiRequest {

    public MaintenanceRequest(Activity activity, MocaaListener.ApiListener listener) {
        super(activity, listener);
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.MAINTENANCE);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        // deviceBody() is sent as it comes. NoticeRequest adds os_version and sdk_version, and
        // this request does not.
        return deviceBody();
    }
}
