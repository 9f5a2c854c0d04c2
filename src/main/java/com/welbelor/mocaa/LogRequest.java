/*
 * Supplies SimpleApiRequest with the endpoint and body of a game or platform log. logType picks
 * the SAPI endpoint, and the constructor used decides whether text or a JSON object fills the
 * detail field.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

// LOG_GAME / LOG_PLATFORM (SAPI): deviceBody() fields + game_account_no, log_code, log_cat1, and log_cat2 (text) or "log" (a JSON object); answer: return_code only.
class LogRequest extends SimpleApiRequest {

    enum LogType {
        Game,
        Platform
    }

    /**
     * Each constructor sets exactly one of logCat2 and log, and leaves the other null.
     */
    private final LogType logType;
    private final String logCode;
    private final String logCat1;
    private final String logCat2;
    private final JSONObject log;

    public LogRequest(LogType logType, Activity activity, String logCode, String logCat1, String logCat2, MocaaListener.ApiListener listener) {
        super(activity, listener);
        this.logType = logType;
        this.logCode = logCode;
        this.logCat1 = logCat1;
        this.logCat2 = logCat2;
        this.log = null;
    }

    public LogRequest(LogType logType, Activity activity, JSONObject log, String logCode, String logCat1, MocaaListener.ApiListener listener) {
        super(activity, listener);
        this.logType = logType;
        this.logCode = logCode;
        this.logCat1 = logCat1;
        this.logCat2 = null;
        this.log = log;
    }

    @Override
    protected String getUrl() {
        return ApiAddresses.getFullRestApiAddressSAPI(logType == LogType.Game
                ? ApiAddresses.ApiEndpoint.LOG_GAME : ApiAddresses.ApiEndpoint.LOG_PLATFORM);
    }

    @Override
    protected JSONObject buildRequestBody() throws JSONException {
        JSONObject json = deviceBody();
        // The game account number is read when the body is built, not when the request is created.
        json.put("game_account_no", MocaaSDK.getSdk().getGameAccountNo());
        json.put("log_code", NullSafeUtil.orEmpty(logCode));
        json.put("log_cat1", NullSafeUtil.orEmpty(logCat1));
        // If the second constructor received a null JSON object, the body falls back to log_cat2,
        // which is then sent as an empty string.
        if (log != null)
            json.put("log", log);
        else
            json.put("log_cat2", NullSafeUtil.orEmpty(logCat2));
        return json;
    }
}
