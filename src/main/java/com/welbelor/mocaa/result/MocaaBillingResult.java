/*
 * Result of a store purchase step for one product. It carries the product id, transaction id and
 * developer payload along with the result code, plus the purchase JSON on success. All factories
 * go through one private constructor. The store-error variants simply forward to resultFromError,
 * so the store's code becomes the result code unchanged.
 */
package com.welbelor.mocaa.result;

import org.json.JSONObject;

/**
 * The outcome of a store call for one product. A store error carries the store's own response
 * code as its result code. The purchase data is the live receipt JSON the billing code fills in.
 */
public class MocaaBillingResult extends MocaaResult {
    /**
     * productId, transactionId and developerPayload are kept as given, including null.
     */
    private final String productId;
    private final String transactionId;
    private final String developerPayload;
    private final JSONObject purchaseData;
    /**
     * Not set by any factory; stays 0 until setPriceAmount is called.
     */
    private long priceAmount;

    private MocaaBillingResult(String productId, String transactionId, String developerPayload,
                               int resultCode, String errorDescription, JSONObject purchaseData) {
        super(resultCode, errorDescription);
        this.productId = productId;
        this.transactionId = transactionId;
        this.developerPayload = developerPayload;
        // Null purchase data becomes an empty object, so getPurchaseData never returns null and
        // every error result carries {}.
        this.purchaseData = purchaseData != null ? purchaseData : new JSONObject();
    }

    public static MocaaBillingResult resultFromErrorCode(String productId, String transactionId, String developerPayload, int errorCode) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, errorCode, "", null);
    }

    public static MocaaBillingResult resultFromError(String productId, String transactionId, String developerPayload, int errorCode, String description) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, errorCode, description, null);
    }

    public static MocaaBillingResult resultFromError(String productId, String transactionId, String developerPayload, int errorCode, Exception e) {
        // String.valueOf gives the text "null" for a null exception instead of failing.
        return resultFromError(productId, transactionId, developerPayload, errorCode, String.valueOf(e));
    }

    public static MocaaBillingResult resultFromStoreError(String productId, String transactionId, String developerPayload, int storeCode, String description) {
        // Same result as resultFromError; only the name marks the code as the store's.
        return resultFromError(productId, transactionId, developerPayload, storeCode, description);
    }

    public static MocaaBillingResult resultFromStoreError(String productId, String transactionId, String developerPayload, int storeCode, Exception e) {
        return resultFromError(productId, transactionId, developerPayload, storeCode, e);
    }

    /**
     * The only factory that sets SUCCESS_CODE and keeps the purchase data.
     */
    public static MocaaBillingResult resultSuccessFromPruchaseData(String productId, String transactionId, String developerPayload, JSONObject purchaseData) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, SUCCESS_CODE, "", purchaseData);
    }

    public String getProductId() {
        return productId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public JSONObject getPurchaseData() {
        return purchaseData;
    }

    public long getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(long priceAmount) {
        this.priceAmount = priceAmount;
    }
}
