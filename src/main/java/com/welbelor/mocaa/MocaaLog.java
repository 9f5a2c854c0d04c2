/*
 * Wraps android.util.Log behind one debug switch and builds the platform log requests for billing
 * events. The writePlatformLog paths need the activity that MocaaDevice.initialize stored; with
 * none, or once it is collected, they return without sending. Each billing helper fills a JSON
 * body, using "" for null strings, and passes it on with code BILLING and its own category. A
 * failure to build or send is written to logcat only and never thrown to the caller.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Logcat output of the SDK, and the platform logs it sends to the server. Debug lines are written
 * only after initialize(true); warnings and errors always.
 */
public class MocaaLog {
    /** Tags of the SDK's parts. */
    public enum LogTag {
        MocaaAuth, MocaaPGS, MocaaAPI, MocaaPush, MocaaBilling, MocaaInAppBrowser, MocaaOverlayManager
    }

    /** Platform log codes. */
    public enum LogType {
        EXCEPTION, BILLING
    }

    /** Platform log categories. */
    public enum LogCategory {
        CONTENT, PURCHASE, CONSUME, UNCONSUME, FORCE_CONSUME
    }

    /**
     * False until initialize(true), so debug lines written before initialization are dropped.
     */
    private static boolean debug = false;

    public static void initialize(boolean isDebug) {
        debug = isDebug;
    }

    public static void logDebug(String tag, String message) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logDebug(String tag, Map<String, String> map) {
        if (debug) {
            // The map is written as one JSON object line; for example {"a":"1"}.
            Log.d(tag, String.valueOf(new JSONObject(map)));
        }
    }

    public static void logWarn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logError(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }

    /**
     * Writes exactly what logError(String, String) writes.
     */
    public static void logException(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }

    /**
     * Sends a text platform log: the type is the log code, the category the first category and
     * the message the second.
     */
    public static void writePlatformLog(String message, LogType type, LogCategory category) {
        Activity activity = MocaaDevice.getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Any exception from building or sending the request is caught here and logged under
            // the API tag, so it does not reach the caller.
            LogRequestFactory.makePlatformLogRequest(activity, type.toString(), category.toString(), String.valueOf(message), null).request();
        } catch (Exception e) {
            logException(LogTag.MocaaAPI.toString(), e);
        }
    }

    private static void writePlatformLog(JSONObject body, LogType type, LogCategory category) {
        Activity activity = MocaaDevice.getActivity();
        if (activity == null) {
            return;
        }
        try {
            LogRequestFactory.makePlatformLogRequest(activity, body, type.toString(), category.toString(), null).request();
        } catch (Exception e) {
            // Logged under the billing tag, since only the billing helpers below call this private
            // overload.
            logException(LogTag.MocaaBilling.toString(), e);
        }
    }

    public static void writePlatformLogForPurchase(String storeType, String transactionId, String productId,
                                                   String purchaseData, String signature, String orderId,
                                                   String currencyCode, String price, long priceAmountMicros) {
        JSONObject body = new JSONObject();
        try {
            body.put("store_type", NullSafeUtil.orEmpty(storeType));
            body.put("transaction_id", NullSafeUtil.orEmpty(transactionId));
            body.put("product_id", NullSafeUtil.orEmpty(productId));
            body.put("purchase_data", NullSafeUtil.orEmpty(purchaseData));
            body.put("signature", NullSafeUtil.orEmpty(signature));
            body.put("order_id", NullSafeUtil.orEmpty(orderId));
            body.put("currency_code", NullSafeUtil.orEmpty(currencyCode));
            body.put("price", NullSafeUtil.orEmpty(price));
            body.put("price_amount_micros", priceAmountMicros);
        } catch (JSONException e) {
            logException(LogTag.MocaaBilling.toString(), e);
        }
        // Sent even if a put above failed, carrying the fields added so far.
        writePlatformLog(body, LogType.BILLING, LogCategory.PURCHASE);
    }

    public static void writePlatformLogForConsume(String productId, String transactionId, JSONObject purchaseData) {
        JSONObject body = new JSONObject();
        try {
            body.put("product_id", NullSafeUtil.orEmpty(productId));
            body.put("transaction_id", NullSafeUtil.orEmpty(transactionId));
            // A null purchaseData becomes an empty object, so the key is always present.
            body.put("purchase_data", purchaseData != null ? purchaseData : new JSONObject());
        } catch (JSONException e) {
            logException(LogTag.MocaaBilling.toString(), e);
        }
        writePlatformLog(body, LogType.BILLING, LogCategory.CONSUME);
    }

    public static void writePlatformLogForUnconsume(String message) {
        // Unconsume logs are plain text and go through the text overload.
        writePlatformLog(message, LogType.BILLING, LogCategory.UNCONSUME);
    }

    public static void writePlatformLogForForceConsume(int consumedCount) {
        JSONObject body = new JSONObject();
        try {
            // The body holds only the count; for example {"consumed_count":3}.
            body.put("consumed_count", consumedCount);
        } catch (JSONException e) {
            logException(LogTag.MocaaBilling.toString(), e);
        }
        writePlatformLog(body, LogType.BILLING, LogCategory.FORCE_CONSUME);
    }
}
