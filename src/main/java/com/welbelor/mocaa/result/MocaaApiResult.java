/*
 * Turns an HTTP status, body and exception into one result code, and keeps the parsed JSON body
 * only when the call succeeded; every other result carries an empty JSON object.
 */
package com.welbelor.mocaa.result;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a platform server call. On success the response holds the server's JSON body,
 * whose return_code is the server's own verdict.
 */
public class MocaaApiResult extends MocaaResult {
    /**
     * Never null, because setResponse replaces null with an empty object; getServerReturnCode
     * therefore gives 0 on every error result.
     */
    private JSONObject response = new JSONObject();

    private MocaaApiResult(int resultCode, String errorDescription) {
        super(resultCode, errorDescription);
    }

    public static MocaaApiResult resultFromErrorCode(int errorCode) {
        return new MocaaApiResult(errorCode, "");
    }

    public static MocaaApiResult resultFromError(int errorCode, String description) {
        return new MocaaApiResult(errorCode, description);
    }

    public static MocaaApiResult resultFromError(int errorCode, Object error) {
        // A null error gives an empty description, not the text "null".
        return new MocaaApiResult(errorCode, error != null ? error.toString() : "");
    }

    /**
     * Status 200 with a JSON body gives code 1 carrying the body. No status at all gives 100103,
     * any other status 100105, and a 200 whose body cannot be read as JSON 100104.
     */
    public static MocaaApiResult resultFromHttpResult(int statusCode, String responseBody, Exception exception) {
        if (statusCode == 0) {
            return resultFromError(100103, exception);
        }
        if (statusCode != HttpURLConnection.HTTP_OK) {
            return resultFromError(100105, "Http Response Code = " + statusCode);
        }
        // The status is checked first, so an exception only matters on a 200; for example, status
        // 500 with an exception still gives 100105.
        if (exception != null) {
            return resultFromError(100104, exception);
        }
        try {
            MocaaApiResult result = new MocaaApiResult(SUCCESS_CODE, "");
            result.setResponse(new JSONObject(responseBody));
            return result;
        } catch (JSONException | NullPointerException e) {
            return resultFromError(100104, e);
        }
    }

    public JSONObject getResponse() {
        return response;
    }

    public void setResponse(JSONObject response) {
        this.response = response != null ? response : new JSONObject();
    }

    public int getServerReturnCode() {
        return response.optInt("return_code");
    }
}
