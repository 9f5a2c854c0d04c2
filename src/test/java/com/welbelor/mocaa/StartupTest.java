/*
 * Checks MocaaSDK's startup, and the calls that depend on it, against the shared PlatformServer:
 * good and broken configs, maintenance, policy URLs, device identity, web view headers, session
 * pings and token refresh. Most assertions read what the server received through count and last,
 * so a test takes a count before it acts and compares afterwards, because requests from earlier
 * tests stay recorded. ready is the usual first step: initialize's listener fires before the SDK
 * sends LOG_DEVICE, and waiting for that request too keeps it from landing in a later step.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.welbelor.mocaa.ApiAddresses.ApiEndpoint;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaResult;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartupTest extends SdkTestBase {
    /**
     * Read when the class loads, so resetServer can restore the default that
     * deviceInfoStaysTheSameAcrossRestarts switches to Korea.
     */
    private static final Locale LOCALE = Locale.getDefault();

    @After
    public void resetServer() throws Exception {
        server.setMaintenance(false, null);
        // Puts back the notice value that initializeReachesTheServer sets to null; its client_id
        // is what the Play Games sign-in Intent carries.
        server.setNoticeValue("google_play_game_service", new JSONObject().put("client_id", "pgs-client.apps.example"));
        Locale.setDefault(LOCALE);
    }

    /** initialize, answering {result, isMaintenanceOpen, message}. */
    Object[] start(Bundle config) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        MocaaSDK.initialize(activity, config, (r, open, message) -> answer.set(new Object[] {r, open, message}));
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** initialize with the valid config, waiting for the device log that follows the listener too. */
    void ready(Bundle config) {
        // Counted before initialize, so a log left over from an earlier test cannot satisfy the
        // wait.
        int logs = count(ApiEndpoint.LOG_DEVICE);
        assertTrue(initialize(config).isSuccess());
        await(() -> count(ApiEndpoint.LOG_DEVICE) > logs);
    }

    int registDevice() {
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        MocaaSDK.registDevice(activity, result::set);
        await(() -> result.get() != null);
        return result.get().getResultCode();
    }

    MocaaApiResult checkMaintenance() {
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        MocaaSDK.checkMaintenance(activity, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    static int count(ApiEndpoint endpoint) {
        return server.received(endpoint).size();
    }

    /**
     * The final body in the server's list; if the endpoint received nothing, get(-1) throws
     * IndexOutOfBoundsException.
     */
    static JSONObject last(ApiEndpoint endpoint) {
        List<JSONObject> bodies = server.received(endpoint);
        return bodies.get(bodies.size() - 1);
    }

    @Test
    public void guardedCallsAnswer100109BeforeInitialize() {
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        MocaaSDK.registDevice(activity, result::set);
        // No await here: before initialize, the guard answers inside registDevice itself, so the
        // result is already set when the call returns.
        assertEquals(100109, result.get().getResultCode());
    }

    @Test
    public void initializeWithoutClientIdAnswersAnError() {
        // A successful start comes first, so the test shows that a failed initialize after
        // onDestroy does not bring that state back.
        ready(config());
        MocaaSDK.onDestroy(activity);
        Bundle config = config();
        config.remove("CLIENT_ID");
        MocaaResult result = initialize(config);
        assertFalse(result.isSuccess());
        assertEquals(100109, registDevice());
    }

    @Test
    public void alphaModeIsSeenInAConfigMadeAtRuntime() {
        Bundle config = config();
        // new String gives an instance distinct from the interned literal, so alpha mode is seen
        // only if the SDK compares by equals.
        config.putString("SERVER_MODE", new String("SERVER_ALPHA"));
        initialize(config);
        assertTrue(MocaaSDK.isServerAlphaMode());
    }

    @Test
    public void startUpFailsWhenTheServerRefusesTheClient() {
        Bundle config = config();
        config.putString("CLIENT_ID", "unknown-client");
        MocaaResult result = initialize(config);
        // Once the server refuses the client, guarded calls stay closed, policy URLs stay empty
        // and the access token is an empty string rather than null.
        assertEquals(100105, result.getResultCode());
        assertEquals(100109, registDevice());
        // The null fallback lets the assertion tell a key present with an empty value from a key
        // that is missing.
        assertEquals("", MocaaSDK.getPolicyUrl("en").optString("servicePolicy", null));
        assertTrue(MocaaSDK.getSdk().getConfig().getAccessToken().isEmpty());
    }

    @Test
    public void initializeReachesTheServer() throws Exception {
        int deviceLogs = count(ApiEndpoint.LOG_DEVICE);
        AtomicReference<Integer> deviceLogsAtListener = new AtomicReference<>();
        MocaaSDK.initialize(activity, config(), (r, open, message) -> {
            assertTrue(r.isSuccess());
            assertFalse(open);
            // Records how many device logs the server had while the listener ran; line-for-line
            // equality with the earlier count shows the log is sent only after the listener
            // returns.
            deviceLogsAtListener.set(count(ApiEndpoint.LOG_DEVICE));
        });
        await(() -> deviceLogsAtListener.get() != null && count(ApiEndpoint.LOG_DEVICE) > deviceLogs);
        assertEquals(deviceLogs, (int) deviceLogsAtListener.get());
        assertEquals(FcmService.token(), last(ApiEndpoint.LOG_DEVICE).getString("device_token"));

        Bundle applied = MocaaSDK.getSdk().getConfig().getConfigBundle();
        // Neither key is set by config(), so initialize added both to the applied bundle.
        assertEquals("100000000001", applied.getString("PUSH_SENDER_ID"));
        assertEquals("twitter_auth-client", applied.getBundle(LoginProviderType.TWITTER.toString()).getString("CONSUMER_KEY"));
        assertFalse(FcmService.token().isEmpty());
        assertEquals(FcmService.token(), MocaaSDK.getSdk().getConfig().getDeviceToken());

        MocaaSDK.connectPlayGameService(activity, r -> { });
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The client id from the notice's google_play_game_service value becomes the sign-in
        // Intent's server_client_id.
        assertEquals("pgs-client.apps.example", signIn.getStringExtra("server_client_id"));

        // With that notice value removed and the SDK initialized again, connectPlayGameService
        // starts no sign-in activity.
        server.setNoticeValue("google_play_game_service", null);
        ready(config());
        MocaaSDK.connectPlayGameService(activity, r -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void initializeReportsAnOpenMaintenance() {
        server.setMaintenance(true, "Back at noon");
        int logs = count(ApiEndpoint.LOG_DEVICE);
        Object[] answer = start(config());
        // An open maintenance does not fail startup: the listener gets success, true and the
        // server's message.
        assertTrue(((MocaaResult) answer[0]).isSuccess());
        assertEquals(true, answer[1]);
        assertEquals("Back at noon", answer[2]);
        await(() -> count(ApiEndpoint.LOG_DEVICE) > logs);
    }

    @Test
    public void initializeWithoutTheServerAnswersAnError() throws Exception {
        // With the server stopped, initialize answers 100103 and a false maintenance flag; the
        // finally block restarts the server for the rest of the class.
        server.stop();
        try {
            Object[] answer = start(config());
            assertEquals(100103, ((MocaaResult) answer[0]).getResultCode());
            assertEquals(false, answer[1]);
        } finally {
            server.start();
        }
    }

    @Test
    public void checkMaintenanceAsksTheServerAfterTheQuickCheck() {
        ready(config());
        int before = count(ApiEndpoint.MAINTENANCE);
        // While maintenance is closed, one checkMaintenance makes two MAINTENANCE requests (before
        // + 2); once it is open, the next call makes only one (before + 3).
        MocaaApiResult closed = checkMaintenance();
        assertTrue(closed.isSuccess());
        assertFalse(closed.getResponse().optJSONObject("maintenance").optBoolean("is_open", true));
        assertEquals(before + 2, count(ApiEndpoint.MAINTENANCE));

        server.setMaintenance(true, "Back at noon");
        MocaaApiResult open = checkMaintenance();
        assertTrue(open.getResponse().optJSONObject("maintenance").optBoolean("is_open"));
        assertEquals("Back at noon", open.getResponse().optJSONObject("maintenance").optString("message"));
        assertEquals(before + 3, count(ApiEndpoint.MAINTENANCE));
    }

    @Test
    public void policyUrlsComeFromTheNotice() {
        // Called before ready, while the SDK is not initialized, yet both keys are present with
        // empty values.
        JSONObject none = MocaaSDK.getPolicyUrl("ko");
        assertEquals("", none.optString("servicePolicy", null));
        assertEquals("", none.optString("privacyPolicy", null));

        ready(config());
        JSONObject ko = MocaaSDK.getPolicyUrl("ko");
        assertEquals("https://web.service.example/web/terms?lang=ko", ko.optString("servicePolicy"));
        assertEquals("https://web.service.example/web/privacy?lang=ko", ko.optString("privacyPolicy"));
        assertEquals("https://web.service.example/web/terms?lang=en", MocaaSDK.getPolicyUrl("fr").optString("servicePolicy"));
    }

    @Test
    public void deviceInfoStaysTheSameAcrossRestarts() throws Exception {
        // The Korea locale yields ko and KR; forgetCachedUuid clears the in-memory UUID, so the
        // SDK has to obtain it again.
        Locale.setDefault(Locale.KOREA);
        forgetCachedUuid();
        ready(config());
        assertEquals("ko", MocaaSDK.getLanguageCode());
        assertEquals("KR", MocaaSDK.getCountryCode());
        String uuid = MocaaSDK.getUUID();
        assertNotNull(uuid);
        assertEquals(uuid, MocaaSDK.getUUID());
        JSONObject notice = last(ApiEndpoint.NOTICE);
        assertEquals(uuid, notice.getString("uuid"));
        assertEquals("ko", notice.getString("language"));
        assertEquals("KR", notice.getString("country"));
        // The ADID is empty in this setup, and the device log carries that same value.
        assertEquals("", MocaaSDK.getADID());
        // The latest device log may still be an older one, so this waits until it carries this
        // run's UUID.
        await(() -> uuid.equals(last(ApiEndpoint.LOG_DEVICE).optString("uuid")));
        assertEquals(MocaaSDK.getADID(), last(ApiEndpoint.LOG_DEVICE).getString("adid"));

        // A second start after onDestroy, with the cache cleared again, gets the same UUID, so the
        // value is kept beyond the in-memory field.
        MocaaSDK.onDestroy(activity);
        forgetCachedUuid();
        ready(config());
        assertEquals(uuid, MocaaSDK.getUUID());
    }

    /** What a process restart does to the device facts held in memory. */
    private static void forgetCachedUuid() throws Exception {
        // set(null, null) passes a null receiver because cachedUUID is a static field of
        // MocaaDevice.
        Field cached = MocaaDevice.class.getDeclaredField("cachedUUID");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Test
    public void webViewHeaderCarriesEncryptedAccountValues() throws Exception {
        ready(config());
        AtomicReference<MocaaApiResult> login = new AtomicReference<>();
        MocaaSDK.login(activity, LoginProviderType.GUEST, (r, userId, email) -> login.set(r));
        await(() -> login.get() != null);
        assertTrue(login.get().isSuccess());
        String accountNo = Integer.toString(MocaaSDK.getSdk().getGameAccountNo());
        String userId = MocaaSDK.getSdk().getPrimaryAuth().getUserId();

        Map<String, String> header = MocaaSDK.getWebViewHeader();
        assertEquals("SVC001", header.get("X-WELBELOR-ServiceCode"));
        assertEquals(MocaaSDK.getUUID(), header.get("X-WELBELOR-UUID"));
        assertEquals("Bearer " + MocaaSDK.getSdk().getConfig().getAccessToken(), header.get("X-WELBELOR-Authorization"));
        assertEquals("playstore", header.get("X-WELBELOR-StoreType"));
        // With AESGCM as the mode, the account number, provider code and provider id go out
        // encrypted and are compared only after server.decryptHeader.
        assertEquals("AESGCM", header.get("X-WELBELOR-EncMode"));
        assertEquals(accountNo, server.decryptHeader(header.get("X-WELBELOR-GameAccountNo")));
        assertEquals("PTN007", server.decryptHeader(header.get("X-WELBELOR-ProviderCode")));
        assertEquals(userId, server.decryptHeader(header.get("X-WELBELOR-ProviderId")));
        // GroupSet decrypts to JSON that repeats the account values and the service code but
        // leaves out EncMode.
        JSONObject groupSet = new JSONObject(server.decryptHeader(header.get("X-WELBELOR-GroupSet")));
        assertEquals(accountNo, groupSet.getString("X-WELBELOR-GameAccountNo"));
        assertEquals(userId, groupSet.getString("X-WELBELOR-ProviderId"));
        assertEquals("SVC001", groupSet.getString("X-WELBELOR-ServiceCode"));
        assertFalse(groupSet.has("X-WELBELOR-EncMode"));
        // accountOf gives something other than 0 for PTN007 and this guest's user id.
        assertNotEquals(0, server.accountOf("PTN007", userId));
    }

    @Test
    public void webViewHeaderInSsoModeIsTheMemberCookie() {
        Bundle config = config();
        // In SSO mode the header is empty until the member cookie is set for the SDK's SSO URL;
        // after that it holds only that Cookie.
        config.putBoolean("WELBELOR_SSO_USE", true);
        ready(config);
        assertTrue(MocaaSDK.getWebViewHeader().isEmpty());
        CookieManager.getInstance().setCookie(MocaaSDK.getSdk().getWelbelorSSOUrl(), "WMSSO=member-1");
        Map<String, String> header = MocaaSDK.getWebViewHeader();
        assertEquals(1, header.size());
        assertEquals("WMSSO=member-1", header.get("Cookie"));
    }

    @Test
    public void lifecycleSendsSessionPingsWhileInFront() throws Exception {
        ready(config());
        // onStart broadcasts a badge count of 0 naming the activity's class; the last broadcast
        // sent is the one checked.
        MocaaSDK.onStart(activity);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(Activity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        int pings = count(ApiEndpoint.LOG_SESSION);
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        MocaaSDK.onResume(activity);
        await(() -> count(ApiEndpoint.LOG_SESSION) == pings + 1);
        assertEquals(MocaaSDK.getUUID(), last(ApiEndpoint.LOG_SESSION).getString("uuid"));
        MocaaSDK.onPause(activity);
        // Backdating the last sent time by five minutes makes a ping due, so the second one
        // arrives without a real wait, even though onPause has run.
        config.setLastSentSessionTime(System.currentTimeMillis() - 5 * 60 * 1000);
        await(() -> count(ApiEndpoint.LOG_SESSION) == pings + 2);

        MocaaSDK.onStop(activity);
        // After onStop, not even a last sent time of 0 brings a ping within 1.5 seconds; here
        // await serves as a timed wait that keeps the looper running.
        config.setLastSentSessionTime(0);
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(pings + 2, count(ApiEndpoint.LOG_SESSION));

        // onResume after onDestroy does not restart the SDK, so guarded calls answer 100109.
        MocaaSDK.onDestroy(activity);
        MocaaSDK.onResume(activity);
        assertEquals(100109, registDevice());
        assertEquals(100109, checkMaintenance().getResultCode());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        ready(config());
        String token = MocaaSDK.getSdk().getConfig().getAccessToken();
        int tokens = count(ApiEndpoint.TOKEN);
        // With the server's access tokens expired, checkMaintenance still succeeds after exactly
        // one refresh_token request, and the SDK stores the new token.
        server.expireAccessTokens();
        assertTrue(checkMaintenance().isSuccess());
        assertEquals(tokens + 1, count(ApiEndpoint.TOKEN));
        assertEquals("refresh_token", last(ApiEndpoint.TOKEN).getString("grant_type"));
        assertNotEquals(token, MocaaSDK.getSdk().getConfig().getAccessToken());
    }
}
