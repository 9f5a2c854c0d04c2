/*
 * Tests the SDK's push features against the test server: device registration, push settings, tags,
 * local push alarms and notifications, remote pushes handled by FcmService, and delivery of push
 * Intents and deep links. call wraps any listener-based SDK call and waits for its result, and the
 * other helpers build push Intents or read back notifications and logs. There is no @Before: each
 * test calls start itself, which lets some tests act before initialization or initialize again.
 * server.expireAccessTokens before a call checks that the request still succeeds after the
 * server's access tokens have expired.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welbelor.mocaa.ApiAddresses.ApiEndpoint;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends SdkTestBase {

    /** Runs an SDK call and waits for its ApiListener result. */
    static MocaaApiResult call(Consumer<MocaaListener.ApiListener> sdkCall) {
        // The lambda sets the result and await polls for it. This works whether the SDK answers at
        // once or later.
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        sdkCall.accept(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    String uuid() {
        // The device UUID is the key under which the server stores device, settings and tag
        // records.
        return MocaaDevice.getUUID(activity);
    }

    /**
     * Called repeatedly in some tests, after onDestroy or twice in a row, to check what survives
     * re-initialization.
     */
    void start() {
        assertTrue(initialize(config()).isSuccess());
    }

    MocaaApiResult setLocal(String id, int delay) {
        // Title is "T-" + id and message is "M-" + id. delay is in seconds: 60 gives an alarm more
        // than 50,000 ms ahead.
        return call(l -> MocaaSDK.setLocalPushNotification(activity, id, "T-" + id, "M-" + id, delay, "", l));
    }

    List<String> localIds() throws Exception {
        MocaaApiResult r = call(l -> MocaaSDK.localPushIDList(activity, l));
        List<String> ids = new ArrayList<>();
        // getJSONArray throws if push_ids is missing, which the throws clause passes on to fail
        // the test.
        for (int i = 0; i < r.getResponse().getJSONArray("push_ids").length(); i++) {
            ids.add(r.getResponse().getJSONArray("push_ids").getString(i));
        }
        return ids;
    }

    static Intent pushIntent(Bundle push) {
        // Uses the same extra key that tapBundle reads from a posted notification, so these
        // Intents look like notification taps.
        return new Intent().putExtra(FcmService.PUSH_BUNDLE, push);
    }

    static Bundle generalPush(int pushNo, String deepLink, int gameAccountNo) {
        Bundle push = new Bundle();
        push.putInt("push_no", pushNo);
        push.putString("deep_link", deepLink);
        push.putInt("game_account_no", gameAccountNo);
        return push;
    }

    static int lastOpened() {
        List<JSONObject> opened = server.received(ApiEndpoint.LOG_OPEN_PUSH);
        // Returns the push_no of the last open-push log, or 0 when none is logged yet, so awaiting
        // lastOpened() == 9 waits for that log.
        return opened.isEmpty() ? 0 : opened.get(opened.size() - 1).optInt("push_no");
    }

    NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Bundle tapBundle(Notification n) {
        // The Intent saved in the notification's PendingIntent is what a tap would deliver.
        return shadowOf(n.contentIntent).getSavedIntent().getBundleExtra(FcmService.PUSH_BUNDLE);
    }

    @Test
    public void registAndDeleteDevice() {
        start();
        assertTrue(call(l -> MocaaSDK.registDevice(activity, l)).isSuccess());
        assertFalse(FcmService.token().isEmpty());
        // The token FcmService holds must be the one the server stored for this device.
        assertEquals(FcmService.token(), server.device(uuid()).optString("device_token"));
        server.expireAccessTokens();
        assertTrue(call(l -> MocaaSDK.deleteDevice(activity, l)).isSuccess());
        assertNull(server.device(uuid()));
    }

    @Test
    public void pushSettingsRoundTrip() throws Exception {
        start();
        server.expireAccessTokens();
        // Arguments are push, game, night, custom: (true, false, true, false) must store
        // push_allow and night_push_allow as true and the other two as false.
        assertTrue(call(l -> MocaaSDK.setPushNotification(activity, true, false, true, false, l)).isSuccess());
        JSONObject set = server.pushSettings(uuid());
        assertTrue(set.getBoolean("push_allow") && set.getBoolean("night_push_allow"));
        assertFalse(set.getBoolean("game_push_allow") || set.getBoolean("custom_push_allow"));
        JSONObject got = call(l -> MocaaSDK.getPushNotification(activity, FcmService.token(), l)).getResponse();
        for (String key : new String[] {"push_allow", "game_push_allow", "night_push_allow", "custom_push_allow"}) {
            // Every flag read back must equal the stored one, so a swapped order in either
            // direction fails.
            assertEquals(key, set.getBoolean(key), got.getBoolean(key));
        }
    }

    @Test
    public void updatePushNotificationReachesTheServer() {
        start();
        // nanoTime gives a key no earlier run could have stored.
        String key = "identity-" + System.nanoTime();
        assertTrue(call(l -> MocaaSDK.updatePushNotification(activity, key, l)).isSuccess());
        assertEquals(key, server.device(uuid()).optString("identity_key"));
        assertEquals(FcmService.token(), server.device(uuid()).optString("device_token"));
    }

    @Test
    public void registAndDeleteTags() {
        start();
        assertTrue(call(l -> MocaaSDK.registTag(activity, "vip", l)).isSuccess());
        server.expireAccessTokens();
        assertTrue(call(l -> MocaaSDK.registTag(activity, "new", l)).isSuccess());
        server.expireAccessTokens();
        assertTrue(call(l -> MocaaSDK.deleteTag(activity, "vip", l)).isSuccess());
        // After registering "vip" and "new" and deleting "vip", only "new" may remain.
        assertEquals(Arrays.asList("new"), new ArrayList<>(server.tags(uuid())));
    }

    @Test
    public void pushRequestsWithoutAListenerEndQuietly() {
        start();
        int sent = server.received(ApiEndpoint.SET_PUSH_NOTIFICATION).size();
        MocaaSDK.setPushNotification(activity, true, true, true, true, null);
        // The growing request count proves the listener-less request was still sent.
        await(() -> server.received(ApiEndpoint.SET_PUSH_NOTIFICATION).size() > sent);
        MocaaSDK.updatePushNotification(activity, "k", null);
        MocaaSDK.deleteTag(activity, "vip", null);
        MocaaSDK.deleteDevice(activity, null);
        ApiRequestFactory.makeDeleteDeviceRequest(activity, "vip", null).request();
        // The following listener-based call must still succeed after all the null-listener
        // requests.
        assertTrue(call(l -> MocaaSDK.registTag(activity, "new", l)).isSuccess());
    }

    @Test
    public void localPushAlarmPostsTheNotification() {
        start();
        assertTrue(setLocal("p1", 60).isSuccess());
        // Setting the same id twice must return 100506 instead of scheduling a second alarm.
        assertEquals(100506, setLocal("p1", 60).getResultCode());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The 60 s delay must land more than 50 s ahead, which leaves 10 s slack for time passed
        // during the test.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
        alarms.fireAlarm(alarm);
        await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("M-p1", shadowOf(n).getContentText());
        assertEquals("p1", tapBundle(n).getString("push_id"));
        // A local push posts its notification without leaving a wake lock.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        assertTrue(setLocal("p2", 30 * 24 * 3600).isSuccess());
        // 30 days is 2,592,000 s. 29 days in ms is 2,505,600,000, above Integer.MAX_VALUE, hence
        // the 29L.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
    }

    @Test
    public void localPushCancelListsAndSurvival() throws Exception {
        start();
        setLocal("a", 600);
        // The listed entry must keep the title and content given to setLocal.
        JSONObject a = call(l -> MocaaSDK.localPushList(activity, l)).getResponse().getJSONArray("push_list").getJSONObject(0);
        assertEquals("T-a", a.getString("title"));
        assertEquals("M-a", a.getString("content"));
        // Cancelling an id that was never set returns 100505.
        assertEquals(100505, call(l -> MocaaSDK.cancelLocalPushNotification(activity, "zz", l)).getResultCode());
        assertTrue(call(l -> MocaaSDK.cancelLocalPushNotification(activity, "a", l)).isSuccess());
        // Cancelling must also remove the AlarmManager alarm, not just the listed entry.
        assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        setLocal("b", 600);
        assertEquals(Arrays.asList("b"), localIds());
        MocaaSDK.onDestroy(activity);
        start();
        // The stored local push must survive onDestroy and a fresh initialize.
        assertEquals(Arrays.asList("b"), localIds());
        setLocal("c", 600);
        start();
        start();
        // Initializing twice must neither duplicate nor drop entries: the list stays ["b", "c"].
        assertEquals(Arrays.asList("b", "c"), localIds());
    }

    @Test
    public void wakeUpDurationWakesTheScreenForARemotePush() {
        start();
        // The remote push is sent only once FcmService has a token.
        await(() -> !FcmService.token().isEmpty());
        MocaaSDK.setPushNotificationWakeUpDurationTime(5000);
        // The data extras arrive as strings: push_no "7" must appear as int 7 in the
        // notification's tap bundle.
        Robolectric.buildService(FcmService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("push_no", "7").putExtra("message", "hello").putExtra("deep_link", "shop/1"))
                .create().startCommand(0, 1);
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("hello", shadowOf(n).getContentText());
        assertEquals(7, tapBundle(n).getInt("push_no"));
        assertEquals("shop/1", tapBundle(n).getString("deep_link"));
        // With a wake-up duration set, a remote push must hold a wake lock, unlike a local push.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void newIntentWithLiveSdk() throws Exception {
        start();
        AtomicReference<String> link = new AtomicReference<>();
        AtomicReference<Integer> account = new AtomicReference<>();
        MocaaSDK.registerDeepLinkHandler(activity, (no, deepLink) -> { account.set(no); link.set(deepLink); });
        assertTrue(call(l -> MocaaSDK.onNewIntent(activity, pushIntent(generalPush(7, "WMP://DEEPLINK#shop/1", 33)), l)).isSuccess());
        assertEquals(7, lastOpened());
        assertEquals("shop/1", link.get());
        assertEquals(33, (int) account.get());

        setLocal("p1", 600);
        Bundle local = new Bundle();
        local.putString("push_id", "p1");
        // A tap on a local push removes its id from the stored list.
        MocaaSDK.onNewIntent(activity, pushIntent(local), null);
        assertTrue(localIds().isEmpty());
        // An Intent without a push bundle gives 100503.
        assertEquals(100503, call(l -> MocaaSDK.onNewIntent(activity, new Intent(), l)).getResultCode());
    }

    @Test
    public void newIntentBeforeInitializeIsHandledByTheNext() throws Exception {
        assertEquals(100503, call(l -> MocaaSDK.onNewIntent(activity, new Intent(), l)).getResultCode());
        // Before initialization, both an Intent without a bundle and one with an empty bundle give
        // 100503.
        assertEquals(100503, call(l -> MocaaSDK.onNewIntent(activity, pushIntent(new Bundle()), l)).getResultCode());
        // A general push arriving before initialization is kept. After start it is logged as
        // opened, and the link goes to whichever handler registers later, unchanged since "home"
        // has no "#" prefix.
        MocaaSDK.onNewIntent(activity, pushIntent(generalPush(9, "home", 0)), null);
        start();
        await(() -> lastOpened() == 9);
        AtomicReference<String> link = new AtomicReference<>();
        MocaaSDK.registerDeepLinkHandler(activity, (no, deepLink) -> link.set(deepLink));
        await(() -> link.get() != null);
        assertEquals("home", link.get());

        setLocal("p2", 600);
        MocaaSDK.onDestroy(activity);
        Bundle local = new Bundle();
        local.putString("push_id", "p2");
        // A local push tap after onDestroy must still remove "p2" once the SDK is initialized
        // again.
        MocaaSDK.onNewIntent(activity, pushIntent(local), null);
        start();
        assertTrue(localIds().isEmpty());
    }

    @Test
    public void pendingDeepLinkWaitsForAHandler() {
        start();
        Map<String, Object> data = new HashMap<>();
        data.put("deep_link", "wmp://deeplink#event/5");
        data.put("game_account_no", 12);
        MocaaSDK.notifyDeepLink(data);
        List<String> links = new ArrayList<>();
        MocaaSDK.registerDeepLinkHandler(activity, (no, deepLink) -> links.add(no + ":" + deepLink));
        await(() -> !links.isEmpty());
        MocaaSDK.notifyDeepLink(null);
        await(() -> true);
        // The null notify must add nothing, so the list still holds the one entry.
        assertEquals(Arrays.asList("12:event/5"), links);
    }
}
