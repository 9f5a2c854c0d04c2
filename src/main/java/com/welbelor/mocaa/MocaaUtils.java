/*
 * Helpers for store payloads, display prices, dp conversion, launcher badges and web view cookies.
 * The payload functions work as a pair. makeStoreDeveloperPayload wraps the SDK transaction id and
 * the game's payload in one JSON string, and the parse functions recognise that string by its tid
 * key and split it back, treating anything else as a foreign payload. The other helpers are
 * independent and keep no state.
 */
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by billing, the web views and the login providers.
 */
public class MocaaUtils {
    private static final String KEY_TRANSACTION_ID = "tid";
    private static final String KEY_PAYLOAD = "payload";

    /** Packs the SDK's transaction id and the game's payload into the one store payload. */
    static String makeStoreDeveloperPayload(String transactionId, String developerPayload) throws JSONException {
        // Example: ("T1", "abc") gives {"tid":"T1","payload":"abc"}, and a null value is stored as
        // "".
        JSONObject json = new JSONObject();
        json.put(KEY_TRANSACTION_ID, NullSafeUtil.orEmpty(transactionId));
        json.put(KEY_PAYLOAD, NullSafeUtil.orEmpty(developerPayload));
        return json.toString();
    }

    /** The transaction id of a store payload, "" when the payload is not one the SDK made. */
    static String parseTransactionId(String storeDeveloperPayload) {
        JSONObject json = parseStorePayload(storeDeveloperPayload);
        return json != null ? json.optString(KEY_TRANSACTION_ID) : "";
    }

    /** The game's own payload; a payload the SDK did not make is returned as it is. */
    static String parseClientDeveloperPayload(String storeDeveloperPayload) {
        JSONObject json = parseStorePayload(storeDeveloperPayload);
        return json != null ? json.optString(KEY_PAYLOAD) : NullSafeUtil.orEmpty(storeDeveloperPayload);
    }

    private static JSONObject parseStorePayload(String storeDeveloperPayload) {
        try {
            JSONObject json = new JSONObject(storeDeveloperPayload);
            // The tid key is what marks a payload as the SDK's; valid JSON without it counts as
            // foreign.
            return json.has(KEY_TRANSACTION_ID) ? json : null;
        } catch (JSONException | NullPointerException e) {
            // A null or non-JSON payload lands here and is treated as foreign too.
            return null;
        }
    }

    /** Adds the exception's class and message to json, or to a new object when json is null. */
    static JSONObject exceptionToJson(Exception e, JSONObject json) {
        // A given object is filled in place and returned, so any fields the caller already put in
        // stay alongside.
        JSONObject result = json != null ? json : new JSONObject();
        try {
            result.put("exception", e.getClass().getName());
            result.put("message", NullSafeUtil.orEmpty(e.getLocalizedMessage()));
        } catch (JSONException ignore) {
        }
        // If a put fails, the object comes back with whatever was added; the exception is
        // swallowed.
        return result;
    }

    /**
     * Reads the number out of a store's display price such as "₩1,200", "$1.99" or "1.234,56 €".
     * When both separators occur the last one is the decimal point; a lone separator is a
     * grouping one when it repeats or has exactly three digits after it.
     */
    static Number forceConvertNumber(String displayPrice) {
        // Keeps only digits and both separators, dropping currency signs and spaces, so "1.234,56
        // €" becomes "1.234,56".
        String s = displayPrice.replaceAll("[^0-9.,]", "");
        // The candidate decimal point is the last separator of either kind: in "1.234,56" that is
        // the ',' at index 5.
        int decimal = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
        boolean bothKinds = s.indexOf('.') >= 0 && s.indexOf(',') >= 0;
        // A lone kind is dropped as grouping when it repeats or has three digits after it. "1,200"
        // gives index 1 and 5-1-1=3, so it becomes 1200. "1.99" keeps index 1, with two digits
        // after it.
        if (decimal >= 0 && !bothKinds
                && (s.indexOf(s.charAt(decimal)) != decimal || s.length() - decimal - 1 == 3)) {
            decimal = -1;
        }
        if (decimal < 0) {
            // With no decimal part, all separators go and the digits parse as a Long. A string
            // with no digits at all throws NumberFormatException here.
            return Long.valueOf(s.replaceAll("[.,]", ""));
        }
        // Separators before the decimal point are removed and the point becomes '.', so "1.234,56"
        // gives the Double 1234.56.
        return Double.valueOf(s.substring(0, decimal).replaceAll("[.,]", "") + "." + s.substring(decimal + 1));
    }

    public static float dpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Sets the count on the launcher icon through the launchers' badge broadcast. */
    static void updateBadge(Context context, String className, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", className);
        context.sendBroadcast(intent);
    }

    /** Expires every cookie the web views hold for the domain (a host or a URL). */
    static void clearCookieWithDomain(Context context, String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie returns the "name=value; name2=value2" header string, or null when none is
        // set.
        String cookies = cookieManager.getCookie(domain);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            // Only the name is needed; the part after the first '=' is ignored.
            String name = cookie.split("=")[0].trim();
            // An empty value with an expiry in the past makes the cookie manager drop the cookie.
            cookieManager.setCookie(domain, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
        // flush() writes the change to persistent storage so it survives a restart.
        cookieManager.flush();
    }
}
