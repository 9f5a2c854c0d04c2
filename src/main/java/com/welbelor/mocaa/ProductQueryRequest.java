/*
 * Asks for the product list, sending deviceBody() plus the game account number the SDK holds when
 * the body is built.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// PRODUCT_LIST: deviceBody() fields + game_account_no; answer: return_code, the server's product list (handed to the game as it came).
class ProductQueryRequest extends SimpleApiRequest {

    public ProductQueryRequest(Activity activity, MocaaListener.ApiListener listener) {
        super(activity, listener);
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.PRODUCT_LIST);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        JSONObject json = deviceBody();
        // Read at build time, unlike MeRequest, which takes its account number in the constructor.
        json.put("game_account_no", MocaaSDK.getSdk().getGameAccountNo());
        return json;
    }
}
