/*
 * Defines what each store's billing code fills in: set-up, purchase, consume, listing unconsumed
 * items, force-consuming them all, and the store's type name. The activity lifecycle hooks are
 * empty bodies, so a store overrides only the ones it needs.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Base of the store billing providers that BillingStoreManager holds. The lifecycle hooks do
 * nothing unless a store overrides them.
 */
public abstract class MocaaBillingProvider {

    public abstract void initialize(Activity activity);

    /**
     * The overload with a listener lets the caller learn when the store is ready; the one without
     * has no listener to report to.
     */
    public abstract void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener);

    public abstract String getStoreType();

    /**
     * transactionId and developerPayload are the two values MocaaUtils.makeStoreDeveloperPayload
     * packs into one store payload.
     */
    public abstract void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.PurchaseListener listener);

    /**
     * Takes the result of a finished purchase and reports through the same listener type as
     * purchaseItem.
     */
    public abstract void consumedItem(Activity activity, MocaaBillingResult purchaseResult, MocaaListener.PurchaseListener listener);

    public abstract void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener);

    public abstract void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener);

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
