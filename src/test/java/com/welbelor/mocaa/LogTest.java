/*
 * Exercises the SDK's logging and upload calls against the server shared through SdkTestBase. Each
 * test initializes the SDK and makes one call. It then waits, either for that call's listener or
 * for a matching request body, and checks the JSON the server recorded. last reads the newest body
 * for an endpoint without waiting. platformLog polls until a platform log of a given log_cat1
 * arrives, because billing logs are sent with no listener to wait on. The server keeps its notice
 * values between tests, so a test that changes log_level puts it back in a finally block.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStoreStandIn;
import com.welbelor.mocaa.ApiAddresses.ApiEndpoint;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class LogTest extends SdkTestBase {

    /**
     * Returns null rather than throwing when nothing has been recorded yet, and it does not wait.
     * Call it only after the request's listener has answered, or a later getString on the result
     * fails.
     */
    private static JSONObject last(ApiEndpoint endpoint) {
        List<JSONObject> bodies = server.received(endpoint);
        return bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
    }

    /** The last platform log of the category, waiting until it arrives. */
    static JSONObject platformLog(String category) {
        AtomicReference<JSONObject> log = new AtomicReference<>();
        // Each poll rescans the whole received list and keeps overwriting the holder. With several
        // logs of one category, the newest matching body wins, and the wait ends once at least one
        // has been seen.
        await(() -> {
            for (JSONObject body : server.received(ApiEndpoint.LOG_PLATFORM))
                if (category.equals(body.optString("log_cat1")))
                    log.set(body);
            return log.get() != null;
        });
        return log.get();
    }

    /**
     * The holder stays null until the listener runs. That is what lets the dropped-log test prove
     * that no answer ever came.
     */
    private AtomicReference<MocaaApiResult> gameLog() {
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        MocaaSDK.writeGameLog(activity, "stage_clear", "stage", "3", result::set);
        return result;
    }

    @Test
    public void gameLogIsSentWhileTheLogLevelAllows() throws Exception {
        initialize(config());
        AtomicReference<MocaaApiResult> result = gameLog();
        await(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        // The three arguments come back in order as log_code, log_cat1 and log_cat2. The SDK adds
        // service_code from the config and uuid from its own state.
        JSONObject body = last(ApiEndpoint.LOG_GAME);
        assertEquals("stage_clear", body.getString("log_code"));
        assertEquals("stage", body.getString("log_cat1"));
        assertEquals("3", body.getString("log_cat2"));
        assertEquals("SVC001", body.getString("service_code"));
        assertEquals(MocaaSDK.getUUID(), body.getString("uuid"));
    }

    @Test
    public void gameLogIsDroppedAtLogLevel10() {
        // Set before initialize. It goes back to 1 in the finally block because the server
        // outlives this test.
        server.setNoticeValue("log_level", 10);
        try {
            initialize(config());
            // Counts bodies left by earlier tests, so the later comparison sees only this test's
            // requests.
            int sent = server.received(ApiEndpoint.LOG_GAME).size();
            AtomicReference<MocaaApiResult> result = gameLog();
            // Nothing signals a dropped log, so await is used as a one-second sleep. After it,
            // neither the listener nor a new LOG_GAME body may have appeared.
            long end = System.currentTimeMillis() + 1000;
            await(() -> System.currentTimeMillis() > end);
            assertNull(result.get());
            assertEquals(sent, server.received(ApiEndpoint.LOG_GAME).size());
        } finally {
            server.setNoticeValue("log_level", 1);
        }
    }

    @Test
    public void bannerPlatformLogCarriesTheDeviceFields() throws Exception {
        initialize(config());
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        // 7, "B007" and "click" reappear as banner_id, banner_code and event_type inside the
        // nested log object, while the top-level log_code for a banner log is "1001".
        MocaaSDK.writePlatformLogByBannerInfo(activity, 7, "B007", "click", result::set);
        await(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        JSONObject body = last(ApiEndpoint.LOG_PLATFORM);
        assertEquals("1001", body.getString("log_code"));
        JSONObject log = body.getJSONObject("log");
        assertEquals(7, log.getInt("banner_id"));
        assertEquals("B007", log.getString("banner_code"));
        assertEquals("click", log.getString("event_type"));
        assertEquals("playstore", log.getString("store_type"));
        assertEquals(MocaaSDK.getUUID(), log.getString("uuid"));
        assertEquals(MocaaSDK.SDK_VERSION, log.getString("sdk_version"));
        // Device fields are only checked for being non-empty, since their values come from the
        // Robolectric environment; app_version is only checked for presence.
        for (String field : new String[] {"os_type", "os_version", "device_model", "time_zone", "local_time"})
            assertFalse(field, log.getString(field).isEmpty());
        assertTrue(log.has("app_version"));
    }

    @Test
    public void uploadBinaryReachesTheServer() throws Exception {
        initialize(config());
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        // The returned url joins the service code and the file name, so SVC001 and save.dat give
        // .../web/upload/SVC001/save.dat. The body carries the service code as container and the
        // data string unchanged.
        MocaaSDK.uploadBinary(activity, "save.dat", "AAEC", result::set);
        await(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        assertEquals("https://web.service.example/web/upload/SVC001/save.dat", result.get().getResponse().getString("url"));
        JSONObject body = last(ApiEndpoint.UPLOAD_BINARY);
        assertEquals("SVC001", body.getString("container"));
        assertEquals("AAEC", body.getString("data"));
    }

    @Test
    public void billingPlatformLogsReachTheServer() throws Exception {
        // The store is prepared before initialize, and the store type is set to playstore after
        // it. The approved buy yields tx-1 for gem at 1.99 USD, which is 1.99 × 1,000,000 =
        // 1990000 micros.
        PlayStoreStandIn store = BillingTest.standInStore();
        initialize(config());
        BillingTest.setStore(activity, "playstore");
        MocaaBillingResult purchase = BillingTest.approvedBuy(activity, store);
        JSONObject body = platformLog("PURCHASE");
        assertEquals("BILLING", body.getString("log_code"));
        JSONObject log = body.getJSONObject("log");
        assertEquals("tx-1", log.getString("transaction_id"));
        assertEquals("gem", log.getString("product_id"));
        assertEquals("USD", log.getString("currency_code"));
        assertEquals("1.99", log.getString("price"));
        assertEquals(1990000, log.getInt("price_amount_micros"));
        assertFalse(log.getString("order_id").isEmpty());

        // Listing unconsumed items sends an UNCONSUME log whose log_cat2 ends with the owned
        // count. The count is 1 here because the gem has not been consumed yet.
        BillingTest.unconsumed(activity, new AtomicReference<MocaaResult>());
        assertTrue(platformLog("UNCONSUME").getString("log_cat2").endsWith("ownedSkus : 1"));

        // The empty listener is enough because platformLog waits for the CONSUME body itself; that
        // body names the same transaction.
        MocaaSDK.consumedProduct(activity, purchase, r -> { });
        assertEquals("tx-1", platformLog("CONSUME").getJSONObject("log").getString("transaction_id"));
    }
}
