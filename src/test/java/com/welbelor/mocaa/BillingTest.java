/*
 * Robolectric tests of the SDK's in-app purchase calls against a PlayStoreStandIn bound as the
 * billing service. bindStore registers a fresh one with one product before each test. The static
 * helpers take the activity and store as arguments and turn each callback call into a return value
 * by polling until the listener fires. A purchase completes only when buy feeds the store's buy
 * result back through onActivityResult, as the purchase screen would.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BillingTest extends SdkTestBase {
    PlayStoreStandIn store;

    @Before
    public void bindStore() {
        store = standInStore();
    }

    static PlayStoreStandIn standInStore() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStandIn store = new PlayStoreStandIn(app);
        // The price 1990000 is in micros, so $1.99; the formatted price and currency come back in
        // the purchase data.
        store.addProduct("gem", "$1.99", 1990000, "USD");
        // Any bind to this billing intent for package com.android.vending now connects to this
        // store object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    static MocaaResult setStore(Activity activity, String name) {
        AtomicReference<MocaaResult> result = new AtomicReference<>();
        MocaaSDK.setBillingStore(activity, name, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    static MocaaBillingResult buy(Activity activity, PlayStoreStandIn store, String productId, String transactionId) {
        AtomicReference<MocaaBillingResult> result = new AtomicReference<>();
        MocaaSDK.purchaseProduct(activity, productId, transactionId, "payload-1", result::set);
        // When the listener has already fired, for example for a rejected argument, no store
        // result is fed. Otherwise the store's buy result is delivered under request code 1001.
        if (result.get() == null) {
            Instrumentation.ActivityResult r = store.buyResult();
            MocaaSDK.onActivityResult(activity, 1001, r.getResultCode(), r.getResultData());
        }
        await(() -> result.get() != null);
        return result.get();
    }

    static MocaaBillingResult approvedBuy(Activity activity, PlayStoreStandIn store) {
        store.approvePurchase("gem");
        return buy(activity, store, "gem", "tx-1");
    }

    static ArrayList<MocaaBillingResult> unconsumed(Activity activity, AtomicReference<MocaaResult> code) {
        AtomicReference<ArrayList<MocaaBillingResult>> list = new AtomicReference<>();
        // code is cleared first so the wait cannot pass on a value left by an earlier call. The
        // caller reads the result code from code, and the returned list may be null when the call
        // fails.
        code.set(null);
        MocaaSDK.unconsumedProducts(activity, (r, items) -> {
            list.set(items);
            code.set(r);
        });
        await(() -> code.get() != null);
        return list.get();
    }

    private MocaaResult forceConsume() {
        AtomicReference<MocaaResult> result = new AtomicReference<>();
        MocaaSDK.forceConsumeAllProducts(activity, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    private MocaaBillingResult consume(MocaaBillingResult purchase) {
        AtomicReference<MocaaBillingResult> result = new AtomicReference<>();
        MocaaSDK.consumedProduct(activity, purchase, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void setBillingStoreBindsTheStoreAndRejectsAnEmptyName() {
        initialize(config());
        // An empty store name is refused with 100108, while "playstore" binds the registered
        // service.
        assertEquals(100108, setStore(activity, "").getResultCode());
        assertTrue(setStore(activity, "playstore").isSuccess());
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        initialize(config());
        setStore(activity, "playstore");
        MocaaBillingResult result = buy(activity, store, "gem", "tx-1");
        // Without approvePurchase, the store's buy result gives 100302, yet the request's
        // transaction id and payload are still echoed.
        assertEquals(100302, result.getResultCode());
        assertEquals("tx-1", result.getTransactionId());
        assertEquals("payload-1", result.getDeveloperPayload());
    }

    @Test
    public void approvedPurchaseCarriesTheStoreDetails() throws Exception {
        initialize(config());
        setStore(activity, "playstore");
        MocaaBillingResult result = approvedBuy(activity, store);
        assertTrue(result.isSuccess());
        assertEquals("gem", result.getProductId());
        assertEquals("tx-1", result.getTransactionId());
        assertEquals("payload-1", result.getDeveloperPayload());
        JSONObject data = result.getPurchaseData();
        // The purchase data holds the store's signature, the currency, the price as a decimal
        // string (1990000 micros gives "1.99") and the raw purchase JSON.
        assertFalse(data.getString("INAPP_DATA_SIGNATURE").isEmpty());
        assertEquals("USD", data.getString("CURRENCY_CODE"));
        assertEquals("1.99", data.getString("PRICE"));
        assertEquals(1990000, result.getPriceAmount());
        assertEquals("gem", new JSONObject(data.getString("INAPP_PURCHASE_DATA")).getString("productId"));
    }

    @Test
    public void largePriceMicrosStayPositiveInResultListAndLog() throws Exception {
        // 3300000000 micros is above Integer.MAX_VALUE (2147483647), so it survives only if every
        // step keeps it as a long. The test checks the purchase result, the unconsumed list and
        // the PURCHASE log entry.
        store.addProduct("gold", "₩3,300", 3300000000L, "KRW");
        initialize(config());
        setStore(activity, "playstore");
        store.approvePurchase("gold");
        assertEquals(3300000000L, buy(activity, store, "gold", "tx-1").getPriceAmount());
        assertEquals(3300000000L, unconsumed(activity, new AtomicReference<>()).get(0).getPriceAmount());
        assertEquals(3300000000L, LogTest.platformLog("PURCHASE").getJSONObject("log").getLong("price_amount_micros"));
    }

    @Test
    public void purchaseRejectsAnEmptyProductOrTransactionId() {
        initialize(config());
        setStore(activity, "playstore");
        assertEquals(100108, buy(activity, store, "", "tx-1").getResultCode());
        // A null transaction id is refused in the same way as an empty product id.
        assertEquals(100108, buy(activity, store, "gem", null).getResultCode());
    }

    @Test
    public void consumedProductConsumesTheStoreItem() {
        initialize(config());
        setStore(activity, "playstore");
        MocaaBillingResult purchase = approvedBuy(activity, store);
        MocaaBillingResult result = consume(purchase);
        assertTrue(result.isSuccess());
        assertEquals("tx-1", result.getTransactionId());
        assertEquals(0, unconsumed(activity, new AtomicReference<>()).size());
        // Consuming the same purchase twice passes store code 8 through. A result built with
        // resultFromErrorCode is refused with 100104.
        assertEquals(8, consume(purchase).getResultCode());
        assertEquals(100104, consume(MocaaBillingResult.resultFromErrorCode("gem", "tx-1", "", 1)).getResultCode());
    }

    @Test
    public void unconsumedProductsListsTheOwnedItems() throws Exception {
        initialize(config());
        setStore(activity, "playstore");
        approvedBuy(activity, store);
        AtomicReference<MocaaResult> code = new AtomicReference<>();
        ArrayList<MocaaBillingResult> items = unconsumed(activity, code);
        // The list entry carries the same ids, payload and purchase data as the original purchase.
        assertTrue(code.get().isSuccess());
        assertEquals(1, items.size());
        MocaaBillingResult item = items.get(0);
        assertEquals("gem", item.getProductId());
        assertEquals("tx-1", item.getTransactionId());
        assertEquals("payload-1", item.getDeveloperPayload());
        assertEquals("USD", item.getPurchaseData().getString("CURRENCY_CODE"));
        assertEquals(1990000, item.getPriceAmount());
    }

    @Test
    public void forceConsumeAllProductsEmptiesTheStore() {
        initialize(config());
        setStore(activity, "playstore");
        // Force-consuming with nothing owned still succeeds, and after it the same product can be
        // bought again.
        assertTrue(forceConsume().isSuccess());
        approvedBuy(activity, store);
        assertTrue(forceConsume().isSuccess());
        assertEquals(0, unconsumed(activity, new AtomicReference<>()).size());
        assertTrue(approvedBuy(activity, store).isSuccess());
    }

    @Test
    public void getBillingProductsAnswersTheServersList() throws Exception {
        // Products come from the platform server, so this test sets no billing store.
        server.addProduct("gem", "Gem", "1.99", "USD");
        initialize(config());
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        MocaaSDK.getBillingProducts(activity, result::set);
        await(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        JSONObject product = result.get().getResponse().getJSONArray("items").getJSONObject(0);
        assertEquals("gem", product.getString("product_id"));
        assertEquals("1.99", product.getString("price"));
    }

    @Test
    public void storeErrorCodesReachTheListener() {
        initialize(config());
        setStore(activity, "playstore");
        // An unknown product and buying an already owned product pass store codes 4 and 7 straight
        // through.
        assertEquals(4, buy(activity, store, "sword", "tx-1").getResultCode());
        approvedBuy(activity, store);
        assertEquals(7, buy(activity, store, "gem", "tx-2").getResultCode());
        // setResponseCode stays in effect for the following calls. Code 1 becomes 100302, like an
        // unpaid purchase, and 6 passes through. With 6 still set, unconsumed gives 100301 with a
        // null list, and force-consume also gives 100301.
        store.setResponseCode(1);
        assertEquals(100302, buy(activity, store, "gem", "tx-2").getResultCode());
        store.setResponseCode(6);
        assertEquals(6, buy(activity, store, "gem", "tx-2").getResultCode());
        AtomicReference<MocaaResult> code = new AtomicReference<>();
        assertNull(unconsumed(activity, code));
        assertEquals(100301, code.get().getResultCode());
        assertEquals(100301, forceConsume().getResultCode());
    }
}
