/*
 * Runs the unauthenticated maintenance check in two layers. justCheck sends the request and turns
 * every successful answer without an open maintenance into code 100801; check then maps that
 * outcome to the start-up listener. The listener's flag is true only when maintenance is open, and
 * only then does it get the message. The uuid comes from MocaaDevice's cache, so it is sent empty
 * if MocaaDevice.initialize has not run.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The quick maintenance check made before the server is asked for a token: MAINTENANCE without
 * authorization. 100801 means no maintenance is in effect; an open one comes back with its message.
 * Body: service_code, store_type, uuid, os_type, app_version, is_live; answer: "maintenance" {is_open, message}.
 */
class MocaaMaintenance {

    /**
     * Sent as is_live in every check this instance makes.
     */
    private final boolean isLive;

    MocaaMaintenance(boolean isLive) {
        this.isLive = isLive;
    }

    void check(Activity activity, ClientConfig config, final MocaaListener.InitializeListener listener) {
        justCheck(config, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                // Example: an answer with "maintenance":{"is_open":false} arrives here as 100801
                // and is reported with flag false and no message. Reaching the last branch means
                // the maintenance object is present and open, because justCheck has already
                // rewritten every other successful answer.
                if (result.getResultCode() == 100801)
                    listener.onResult(MocaaResult.resultFromErrorCode(100801), false, null);
                else if (!result.isSuccess())
                    listener.onResult(MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription()), false, null);
                else
                    listener.onResult(MocaaResult.Success, true, result.getResponse().optJSONObject("maintenance").optString("message"));
            }
        });
    }

    void justCheck(ClientConfig config, final MocaaListener.ApiListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
            body.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
            // getCachedUUID rather than getUUID, so no preferences are read here; it is null until
            // MocaaDevice.initialize has run.
            body.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getCachedUUID()));
            body.put("os_type", NullSafeUtil.orEmpty(MocaaDevice.getOSType()));
            body.put("app_version", NullSafeUtil.orEmpty(config.getAppVersion()));
            body.put("is_live", isLive);

            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.MAINTENANCE);
            HttpURLConnection conn = ConnectionFactory.createConnectionNonAuthApi(url);
            new HttpApiClient().request(conn, body.toString(), new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception exception) {
                    // Transport errors and non-success codes pass through unchanged; only
                    // successful answers are inspected.
                    MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
                    if (result.isSuccess()) {
                        JSONObject maintenance = result.getResponse().optJSONObject("maintenance");
                        // Any answer that shows no open maintenance lets start-up go on to the server.
                        if (maintenance == null || !maintenance.optBoolean("is_open"))
                            result = MocaaApiResult.resultFromErrorCode(100801);
                    }
                    listener.onResult(result);
                }
            });
        } catch (Exception e) {
            // A failure while building the body or the connection is reported with code 100103
            // instead of being thrown.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }
}
