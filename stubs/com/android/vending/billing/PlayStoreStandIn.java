// Stand-in for the Play Store app's in-app billing service: the binder a test hands to Robolectric
// for the bind Intent (action com.android.vending.billing.InAppBillingService.BIND, package
// com.android.vending). It keeps SKU details (addProduct) and owned items in memory. A buy is
// unpaid: buyResult() answers the buy Intent with RESULT_CANCELED, unless the test's own
// approvePurchase(sku) call pays it. Store response codes: 4 unknown item, 7 already owned,
// 8 not owned; setResponseCode(code) makes every call answer that code until it is set to 0.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> skuDetails = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private final Set<String> approved = new HashSet<String>();
    private final Random random = new Random();
    private JSONObject pendingBuy;
    private int responseCode = 0;

    public PlayStoreStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** A JSON object of the given key, value pairs. */
    private static JSONObject json(JSONObject object, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2)
                object.put((String) pairs[i], pairs[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The signature is a Base64 SHA-256 digest of the purchase JSON, not the store's RSA
     * signature, so a check against the app's public key fails on it.
     */
    private static String sign(String purchaseData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** price is the store's display text, e.g. "$1.99" with 1990000 micros and "USD". */
    public synchronized void addProduct(String sku, String price, long priceAmountMicros, String currencyCode) {
        skuDetails.put(sku, json(new JSONObject(), "productId", sku, "type", "inapp", "price", price,
                "price_amount_micros", priceAmountMicros, "price_currency_code", currencyCode, "title", sku, "description", sku));
    }

    public synchronized void approvePurchase(String sku) {
        approved.add(sku);
    }

    public synchronized void setResponseCode(int code) {
        responseCode = code;
    }

    /**
     * What the store's buy screen returns for the last buy Intent: the purchase (now owned) when
     * the test approved it, otherwise RESULT_CANCELED with response code 1 (user cancelled).
     */
    public synchronized Instrumentation.ActivityResult buyResult() {
        JSONObject buy = pendingBuy;
        pendingBuy = null;
        if (buy == null || !approved.remove(buy.optString("productId")))
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));

        json(buy, "orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000),
                random.nextInt(10000), random.nextInt(100000)), "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0, "purchaseToken", UUID.randomUUID().toString());
        owned.put(buy.optString("productId"), buy);
        String data = buy.toString();
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data)));
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (responseCode != 0)
            return response(responseCode);
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (skuDetails.containsKey(sku))
                details.add(skuDetails.get(sku).toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        if (responseCode != 0)
            return response(responseCode);
        if (!skuDetails.containsKey(sku))
            return response(4);
        if (owned.containsKey(sku))
            return response(7);
        pendingBuy = json(new JSONObject(), "packageName", packageName, "productId", sku, "developerPayload", developerPayload);
        Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (responseCode != 0)
            return response(responseCode);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> item : owned.entrySet()) {
            skus.add(item.getKey());
            data.add(item.getValue().toString());
            signatures.add(sign(item.getValue().toString()));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (responseCode != 0)
            return responseCode;
        for (Map.Entry<String, JSONObject> item : owned.entrySet()) {
            if (item.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(item.getKey());
                return 0;
            }
        }
        return 8;
    }
}
