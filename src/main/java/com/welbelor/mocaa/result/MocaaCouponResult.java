/*
 * Coupon page outcome whose response is never null: error results and a null JSON both get an
 * empty object.
 */
package com.welbelor.mocaa.result;

import org.json.JSONObject;

/**
 * The outcome of the coupon page. On success the response holds the JSON the page returned.
 */
public class MocaaCouponResult extends MocaaResult {
    private final JSONObject response;

    private MocaaCouponResult(int resultCode, String errorDescription, JSONObject response) {
        super(resultCode, errorDescription);
        this.response = response != null ? response : new JSONObject();
    }

    public static MocaaCouponResult resultFromErrorCode(int errorCode) {
        return new MocaaCouponResult(errorCode, "", null);
    }

    public static MocaaCouponResult resultFromJSONObject(JSONObject json) {
        // Passing null still yields a success, with an empty response.
        return new MocaaCouponResult(SUCCESS_CODE, "", json);
    }

    public static MocaaCouponResult resultFromException(Exception e) {
        // Any exception maps to 100104, with its text as the description; MocaaApiResult uses the
        // same code for an unreadable body.
        return new MocaaCouponResult(100104, String.valueOf(e), null);
    }

    public JSONObject getResponse() {
        return response;
    }
}
