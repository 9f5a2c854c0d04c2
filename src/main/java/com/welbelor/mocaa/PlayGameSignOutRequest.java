/*
 * Tells the server that a Play Games player signed out. It sends the app id, partner user id and
 * player id given at construction, along with the config's service code and store type.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT: service_code, store_type, app_id, partner_user_id, player_id, params, client_ip; answer: return_code only.
class PlayGameSignOutRequest extends SimpleApiRequest {

    private final String appId;
    private final String partnerUserId;
    private final String playerId;

    /**
     * The values are stored as given; a null becomes "" when the body is built.
     */
    public PlayGameSignOutRequest(Activity activity, String appId, String partnerUserId, String playerId, MocaaListener.ApiListener listener) {
        super(activity, listener);
        this.appId = appId;
        this.partnerUserId = partnerUserId;
        this.playerId = playerId;
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        JSONObject json = new JSONObject();
        json.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
        json.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
        json.put("app_id", NullSafeUtil.orEmpty(appId));
        json.put("partner_user_id", NullSafeUtil.orEmpty(partnerUserId));
        json.put("player_id", NullSafeUtil.orEmpty(playerId));
        // params is sent as an empty string, as in MeRequest.
        json.put("params", "");
        json.put("client_ip", NullSafeUtil.orEmpty(activity != null ? MocaaDevice.getClientIp(activity) : "0.0.0.0"));
        return json;
    }
}
