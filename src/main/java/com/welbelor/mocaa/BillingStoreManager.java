/*
 * Keeps one billing provider at a time, chosen by a store-type string, and forwards purchase,
 * consume and activity lifecycle calls to it. setStoreType builds the provider through
 * createProvider, tears down any previous one first, and hands the listener to the new provider's
 * initialize. The lifecycle forwarders skip the call while no provider is set. purchaseItem,
 * consumedItem, forceConsumeAllItems and unconsumedItems call the provider directly, so
 * setStoreType must have run before them.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.lang.reflect.Constructor;

public class BillingStoreManager {

    /**
     * Null until setStoreType runs, and replaced on every later call to it.
     */
    private MocaaBillingProvider currentStore;
    private final MocaaSDKImp sdk;

    public BillingStoreManager(MocaaSDKImp mobizenSDKImp) {
        this.sdk = mobizenSDKImp;
    }

    private MocaaBillingProvider createPlayStoreProvider() {
        return new PlayStoreBilling();
    }

    /**
     * Loads the provider class by name through reflection and calls its (String, String, boolean)
     * constructor with the app id and public key from the "onestore" store info. Any failure in
     * lookup, configuration or construction is logged under the tag "Mocaa" and null is returned.
     */
    private MocaaBillingProvider createOneStoreProvider(Activity activity) {
        final ClientConfig config = this.sdk.getConfig();
        MocaaBillingProvider provider = null;

        try {
            ApplicationInfo appInfo = activity.getApplicationInfo();
            Bundle metaData = appInfo.metaData;
            String oneAppId = config.getStoreInfo("onestore").getString("ONESTORE_APP_ID");
            String onePublicKey = config.getStoreInfo("onestore").getString("ONESTORE_PUBLIC_KEY");
            // Debug is on for every server mode except "SERVER_LIVE"; for example, "SERVER_DEV"
            // gives true.
            boolean oneDebug = !config.getServerMode().equals("SERVER_LIVE");
            Class<?> clazz = Class.forName("com.welbelor.mocaa.billing.onestore.Provider");
            Constructor<?> constructor = clazz.getConstructor(String.class, String.class, boolean.class);
            provider = (MocaaBillingProvider)constructor.newInstance(oneAppId, onePublicKey, oneDebug);
        } catch (Exception e) {
            Log.e("Mocaa", e.toString());
        }

        return provider;
    }

    /**
     * Only "playstore" and "onestore" are accepted, and matching is exact and case-sensitive, so
     * "PlayStore" throws.
     */
    private MocaaBillingProvider createProvider(Activity activity, String storeType) {
        if (storeType.equals("playstore")) {
            return createPlayStoreProvider();
        }
        else if (storeType.equals("onestore")) {
            return createOneStoreProvider(activity);
        } else {
            throw new RuntimeException("Invalid StoreType:" + storeType);
        }
    }

    public void consumedItem(Activity activity, MocaaBillingResult purchase, MocaaListener.PurchaseListener listener) {
        this.currentStore.consumedItem(activity, purchase, listener);
    }

    public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        this.currentStore.forceConsumeAllItems(activity, listener);
    }

    public MocaaBillingProvider getCurrentStore() {
        return this.currentStore;
    }

    /**
     * Does nothing; the provider is set up in setStoreType instead.
     */
    public void initialize(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (this.currentStore != null) {
            this.currentStore.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onDestroy(Activity activity) {
        if (this.currentStore != null) {
            this.currentStore.onDestroy(activity);
        }
    }

    public void onPause(Activity activity) {
        if (this.currentStore != null) {
            this.currentStore.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        if (this.currentStore != null) {
            this.currentStore.onResume(activity);
        }
    }

    public void onStart(Activity activity) {
        if (this.currentStore != null) {
            this.currentStore.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        if (this.currentStore != null) {
            this.currentStore.onStop(activity);
        }
    }

    public void purchaseItem(Activity activity, String productID, String metaData, String payload, MocaaListener.PurchaseListener listener) {
        this.currentStore.purchaseItem(activity, productID, metaData, payload, listener);
    }

    public void setStoreType(Activity activity, String newStoreType, MocaaListener.SetBillingStoreListener listener) {
        // The old provider gets onDestroy before it is dropped, so switching stores gives it the
        // same teardown as the activity going away.
        if (this.currentStore != null) {
            this.currentStore.onDestroy(activity);
            this.currentStore = null;
        }

        this.currentStore = createProvider(activity, newStoreType);
        this.currentStore.initialize(activity, listener);
    }

    public void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener) {
        this.currentStore.unconsumedItems(activity, listener);
    }
}
