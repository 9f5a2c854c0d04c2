/*
 * A SimpleApiRequest whose body names one account: the number given at construction, together with
 * the config's service code, store type and the device IP.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// ME (account/me): the server's information on one game account, passed to the listener as sent.
class MeRequest extends SimpleApiRequest {
    /**
     * Fixed at construction, unlike ProductQueryRequest and OpenLogRequest, which read the SDK's
     * account number while building the body.
     */
    private final int gameAccountNo;

    MeRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        super(activity, listener);
        this.gameAccountNo = gameAccountNo;
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ME);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        ClientConfig config = MocaaSDK.getSdk().getConfig();

        JSONObject body = new JSONObject();
        body.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
        body.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
        body.put("game_account_no", gameAccountNo);
        // params is always sent, as an empty string.
        body.put("params", "");
        body.put("client_ip", NullSafeUtil.orEmpty(MocaaDevice.getClientIp(activity)));
        return body;
    }
}
