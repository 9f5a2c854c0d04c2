/*
 * Reports that the user opened push number pushNo. The body is tagged with the device UUID, the
 * device IP and the SDK's current game account.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// LOG_OPEN_PUSH: service_code, store_type, uuid, push_no, game_account_no, client_ip; answer: return_code only.
class OpenLogRequest extends SimpleApiRequest {

    private final int pushNo;

    public OpenLogRequest(Activity activity, int pushNo, MocaaListener.ApiListener listener) {
        super(activity, listener);
        this.pushNo = pushNo;
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOG_OPEN_PUSH);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        JSONObject json = new JSONObject();
        json.put("service_code", NullSafeUtil.orEmpty(sdk.getConfig().getServiceCode()));
        json.put("store_type", NullSafeUtil.orEmpty(sdk.getConfig().getStoreTypeName()));
        // getUUID creates and stores a UUID when none exists yet, so a uuid is sent even if
        // MocaaDevice.initialize has not run.
        json.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getUUID(activity)));
        json.put("push_no", pushNo);
        // Read from the SDK when the body is built, so it is whatever account is current at that
        // moment.
        json.put("game_account_no", sdk.getGameAccountNo());
        json.put("client_ip", NullSafeUtil.orEmpty(MocaaDevice.getClientIp(activity)));
        return json;
    }
}
