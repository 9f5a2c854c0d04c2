/*
 * Drives the SDK's web popups under Robolectric. A show call starts HostActivity, and the host
 * starts an InAppBrowserActivity for each page. The test builds those Activities from their
 * started intents, acts on the browser's views or WebViewClient, and passes the browser's result
 * back to the host with receiveResult. Popup and Coupon count onClosed calls and keep the last
 * result, which is how tests see what reached the game. Overlay tests instead find the page inside
 * the game Activity's own window by view id. Page URLs come from the notice's url section; urls()
 * rebuilds that section, and tests that change it restore it in finally.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.welbelor.mocaa.ApiAddresses.ApiEndpoint;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.ui.InAppBrowserActivity;
import com.welbelor.mocaa.ui.PermissionsActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

public class PopupTest extends SdkTestBase {
    /**
     * Every page URL in the notice hangs off this base, for example WEB + "faq".
     */
    static final String WEB = "https://web.service.example/web/";

    /**
     * closed counts rather than flags, so tests can prove onClosed fired exactly once per popup;
     * result keeps only the last value.
     */
    static class Popup implements MocaaListener.PopupResultListener {
        int closed;
        MocaaResult result;

        @Override
        public void onClosed() {
            closed++;
        }

        @Override
        public void onResult(MocaaResult r) {
            result = r;
        }
    }

    static class Coupon implements MocaaListener.CouponListener {
        int closed;
        MocaaCouponResult result;

        @Override
        public void onResult(MocaaCouponResult r) {
            result = r;
        }

        @Override
        public void onClosed() {
            closed++;
        }
    }

    /** Builds the HostActivity the game started. */
    HostActivity host() {
        Intent started = started(activity).intent;
        // Fails here if the show call started nothing or something other than the host.
        assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(HostActivity.class, started).setup().get();
    }

    /** The latest Activity started (Robolectric lists every start last first, in both lists), taken off both. */
    static IntentForResult started(Activity a) {
        // The plain entry is thrown away. The returned entry carries the request code that tests
        // pass back to onActivityResult.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Builds the latest browser the host started. */
    static InAppBrowserActivity browser(Activity host) {
        IntentForResult started = started(host);
        assertEquals(InAppBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(InAppBrowserActivity.class, started.intent).setup().get();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.browserWeb);
    }

    static String url(Activity b) {
        return shadowOf(web(b)).getLastLoadedUrl();
    }

    /** Plays the user closing the browser, then hands its result to the host. */
    static void close(Activity host, InAppBrowserActivity b) {
        // The top close button is the user's close; answer then checks the browser is finishing
        // and delivers its result code and data to the host.
        b.findViewById(R.id.browserTopClose).performClick();
        answer(host, b);
    }

    static void answer(Activity host, InAppBrowserActivity b) {
        assertTrue(b.isFinishing());
        shadowOf(host).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
    }

    /** The notice's url section without the named URLs. */
    static JSONObject urls(String... without) throws Exception {
        // Holds language_code "en" plus eight name_url entries. For example, urls("coupon") drops
        // only coupon_url.
        JSONObject url = new JSONObject().put("language_code", "en");
        for (String name : new String[] {"notice", "event", "cs", "faq", "coupon", "post", "community", "agreement"}) {
            url.put(name + "_url", WEB + name);
        }
        for (String name : without) {
            url.remove(name + "_url");
        }
        return url;
    }

    @Test
    public void popupsOpenTheirNoticeUrlAndReportClose() {
        initialize(config());
        // Each key is both the name of the page and the expected URL suffix, and the LinkedHashMap
        // keeps the order fixed. onClosed must stay at 0 until the browser closes, and the host
        // finishes afterwards.
        Map<String, Consumer<Popup>> jobs = new LinkedHashMap<>();
        jobs.put("notice", l -> MocaaSDK.showNotice(activity, l));
        jobs.put("event", l -> MocaaSDK.showEvent(activity, l));
        jobs.put("faq", l -> MocaaSDK.showFAQ(activity, l));
        jobs.put("post", l -> MocaaSDK.showPostBox(activity, l));
        jobs.put("cs", l -> MocaaSDK.showCS(activity, l));
        for (Map.Entry<String, Consumer<Popup>> job : jobs.entrySet()) {
            Popup l = new Popup();
            job.getValue().accept(l);
            HostActivity host = host();
            InAppBrowserActivity b = browser(host);
            assertEquals(WEB + job.getKey(), url(b));
            // Each page is loaded with an X-WELBELOR-Authorization header that starts with "Bearer
            // ".
            assertTrue(shadowOf(web(b)).getLastAdditionalHttpHeaders().get("X-WELBELOR-Authorization").startsWith("Bearer "));
            assertEquals(0, l.closed);
            close(host, b);
            assertEquals(job.getKey(), 1, l.closed);
            assertTrue(host.isFinishing());
        }
    }

    @Test
    public void communityCarriesParamsAndPageErrorReachesResultListener() {
        initialize(config());
        Popup l = new Popup();
        HashMap<String, String> params = new HashMap<>();
        params.put("board", "7");
        MocaaSDK.showCommunity(activity, params, l);
        HostActivity host = host();
        InAppBrowserActivity b = browser(host);
        assertEquals(WEB + "community?board=7", url(b));
        // A load error on the page makes the browser finish with RESULT_PAGE_ERROR. The host turns
        // that into result code 100402 for the listener and still calls onClosed once.
        shadowOf(web(b)).getWebViewClient().onReceivedError(web(b), -2, "offline", url(b));
        assertEquals(InAppBrowserActivity.RESULT_PAGE_ERROR, shadowOf(b).getResultCode());
        answer(host, b);
        assertEquals(100402, l.result.getResultCode());
        assertEquals(1, l.closed);
    }

    @Test
    @Config(instrumentedPackages = "com.welbelor.mocaa.ui")
    public void tickedEventStaysShutTodayOrForGood() {
        initialize(config());
        // Ticking "do not open today" keeps the event shut on the same day. A day later, ticking
        // "do not open again" keeps it shut even two more days on.
        closeEventTicking(R.id.browserDoNotOpenToday);
        assertEventShut();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        closeEventTicking(R.id.browserDoNotOpenAgain);
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertEventShut();
    }

    void closeEventTicking(int box) {
        Popup l = new Popup();
        MocaaSDK.showEventWithOpenOptions(activity, true, true, l);
        HostActivity host = host();
        InAppBrowserActivity b = browser(host);
        ((CheckBox) b.findViewById(box)).setChecked(true);
        // Closes through the bottom close button with the chosen box ticked.
        b.findViewById(R.id.browserBottomClose).performClick();
        answer(host, b);
        assertEquals(1, l.closed);
    }

    void assertEventShut() {
        Popup l = new Popup();
        // A shut event still starts the host, but the host starts no browser, finishes, and calls
        // onClosed once.
        MocaaSDK.showEventWithOpenOptions(activity, true, true, l);
        HostActivity host = host();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(host.isFinishing());
        assertEquals(1, l.closed);
    }

    @Test
    public void bannersOpenHighestPriorityFirstAndLogEachClose() throws Exception {
        // Banner 11 has priority 1 and banner 12 has priority 5. Since started() pops the latest
        // start first, the first browser taken here is low, so high was started first.
        server.addBanner(11, "BN-low", "low", WEB + "low", 1);
        server.addBanner(12, "BN-high", "high", WEB + "high", 5);
        initialize(config());
        int logs = server.received(ApiEndpoint.LOG_PLATFORM).size();
        Popup l = new Popup();
        MocaaSDK.showBanner(activity, l);
        // The banners come from a server request, so the host starts later and the test must wait
        // for it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        HostActivity host = host();
        InAppBrowserActivity low = browser(host);
        InAppBrowserActivity high = browser(host);
        // Each banner page is WEB + "banner/<id>.png", not the URL given when the banner was
        // added.
        assertEquals(WEB + "banner/12.png", url(high));
        assertEquals(WEB + "banner/11.png", url(low));
        close(host, low);
        // onClosed fires only after the last banner closes. Each close also sends a platform log
        // with event_type close, and a set is used because the order of the two logs is not
        // checked.
        assertEquals(0, l.closed);
        close(host, high);
        assertEquals(1, l.closed);
        await(() -> server.received(ApiEndpoint.LOG_PLATFORM).size() == logs + 2);
        Set<String> closes = new HashSet<>();
        for (JSONObject body : server.received(ApiEndpoint.LOG_PLATFORM).subList(logs, logs + 2)) {
            JSONObject log = body.getJSONObject("log");
            closes.add(log.getInt("banner_id") + " " + log.getString("banner_code") + " " + log.getString("event_type"));
        }
        assertEquals(Set.of("11 BN-low close", "12 BN-high close"), closes);

        MocaaSDK.showBanner(activity, l);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The host is built through a controller and then recreated after its browsers have
        // started. The recreated host starts nothing again but still takes both results, which
        // raises onClosed to 2.
        ActivityController<HostActivity> rotated = Robolectric.buildActivity(HostActivity.class, started(activity).intent).setup();
        low = browser(rotated.get());
        high = browser(rotated.get());
        host = rotated.recreate().get();
        assertNull(shadowOf(host).getNextStartedActivity());
        close(host, low);
        assertEquals(1, l.closed);
        close(host, high);
        assertEquals(2, l.closed);
    }

    @Test
    public void bannerRequestWithoutAListenerEndsQuietly() {
        initialize(config());
        // A null listener must end without an error. The second request with a listener shows the
        // factory still answers afterwards.
        RequestFactory.makeBannerRequest(activity, null).request();
        AtomicReference<MocaaApiResult> after = new AtomicReference<>();
        RequestFactory.makeBannerRequest(activity, after::set).request();
        await(() -> after.get() != null);
    }

    @Test
    public void couponResultReachesListenerAndMissingUrlsCloseAtOnce() throws Exception {
        initialize(config());
        Coupon c = new Coupon();
        HashMap<String, String> params = new HashMap<>();
        params.put("item", "sword");
        MocaaSDK.showCoupon(activity, 7, params, c);
        HostActivity host = host();
        InAppBrowserActivity b = browser(host);
        Uri page = Uri.parse(url(b));
        // The nonce argument 7 and the extra params arrive as query parameters of the coupon page.
        assertEquals("7", page.getQueryParameter("nonce"));
        assertEquals("sword", page.getQueryParameter("item"));
        assertTrue(shadowOf(web(b)).getWebViewClient().shouldOverrideUrlLoading(web(b),
                "wmp://Coupon#" + Uri.encode("{\"coupon_code\":\"ABC\"}")));
        assertTrue(c.result.isSuccess());
        assertEquals("ABC", c.result.getResponse().getString("coupon_code"));
        close(host, b);
        assertEquals(1, c.closed);

        // With coupon_url gone and notice_url empty, showCoupon answers 100106 at once. showNotice
        // and showWebView for the unknown "nothing" each call onClosed at once, and no Activity
        // starts.
        server.setNoticeValue("url", urls("coupon").put("notice_url", ""));
        try {
            initialize(config());
            MocaaSDK.showCoupon(activity, 7, c);
            assertEquals(100106, c.result.getResultCode());
            Popup l = new Popup();
            MocaaSDK.showNotice(activity, l);
            MocaaSDK.showWebView(activity, "nothing", null, l);
            assertEquals(2, l.closed);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.setNoticeValue("url", urls());
        }
    }

    @Test
    public void hostWithUnknownViewTypeShowsNothing() {
        // For unknown view type 9, the host starts nothing and does not finish.
        Intent intent = new Intent(activity, HostActivity.class).putExtra(HostActivity.kKEY_VIEWTYPE, 9);
        HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(host.isFinishing());
    }

    View overlay() {
        // The overlay lives in the game Activity's decor view, so isShown tells whether it is
        // visible over the game.
        return activity.getWindow().getDecorView().findViewById(R.id.fragmentLayout);
    }

    WebView overlayWeb() {
        return overlay().findViewById(R.id.web);
    }

    @Test
    public void overlayShowsOnGameWindowAndHidesOnCloseOrBack() {
        initialize(config());
        Popup l = new Popup();
        HashMap<String, String> params = new HashMap<>();
        params.put("board", "7");
        MocaaSDK.showOverlayCommunity(activity, params, l);
        assertTrue(overlay().isShown());
        assertEquals(WEB + "community?board=7", shadowOf(overlayWeb()).getLastLoadedUrl());
        // onBackPressed returns true while the overlay is open and hides it, calling onClosed.
        // With nothing open it returns false.
        assertTrue(MocaaSDK.onBackPressed());
        assertFalse(overlay().isShown());
        assertEquals(1, l.closed);
        assertFalse(MocaaSDK.onBackPressed());

        MocaaSDK.showWebView(activity, "faq", null, l);
        assertTrue(overlay().isShown());
        WebView w = overlayWeb();
        assertEquals(WEB + "faq", shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "wmp://Close#"));
        assertFalse(overlay().isShown());
        assertEquals(2, l.closed);
    }

    @Test
    public void overlayPageMakesShortcutWithItsOwnCase() {
        initialize(config());
        MocaaSDK.showWebView(activity, "event", null, new Popup());
        WebView w = overlayWeb();
        // The shortcut id is app_name + "_shortcut", its label is app_name, and its intent data is
        // link_url with its case kept, as in "Event?Id=AB".
        String json = "{\"app_name\":\"MyGame\",\"icon_full_path\":\"" + WEB + "Icon.png\",\"link_url\":\"" + WEB + "Event?Id=AB\"}";
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "wmp://CreateShortCut#" + Uri.encode(json)));
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        await(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        ShortcutInfo shortcut = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("MyGame_shortcut", shortcut.getId());
        assertEquals("MyGame", shortcut.getShortLabel());
        assertEquals(WEB + "Event?Id=AB", shortcut.getIntent().getDataString());
    }

    @Test
    public void overlayShortcutWithoutItsIconIsStillMade() {
        initialize(config());
        MocaaSDK.showWebView(activity, "event", null, new Popup());
        WebView w = overlayWeb();
        // With an icon_full_path outside WEB, the shortcut is still pinned with its label.
        String json = "{\"app_name\":\"MyGame\",\"icon_full_path\":\"https://web.service.example/none.png\",\"link_url\":\"" + WEB + "event\"}";
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "wmp://CreateShortCut#" + Uri.encode(json)));
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        await(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("MyGame", shortcuts.getPinnedShortcuts().get(0).getShortLabel());
    }

    @Test
    public void laterOverlayPagesOpenAndTheirWindowSkipsUnhandledLinks() throws Exception {
        // event_url carries a "#rate" fragment. Opening event after faq loads the full URL into
        // the same overlay, and fragmentBackground is shown. After the restore and a new
        // initialize, faq loads into that same WebView w.
        server.setNoticeValue("url", urls().put("event_url", WEB + "event#rate"));
        try {
            initialize(config());
            MocaaSDK.showWebView(activity, "faq", null, new Popup());
            MocaaSDK.showWebView(activity, "event", null, new Popup());
        } finally {
            server.setNoticeValue("url", urls());
        }
        WebView w = overlayWeb();
        assertEquals(WEB + "event#rate", shadowOf(w).getLastLoadedUrl());
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.fragmentBackground).isShown());
        initialize(config());
        MocaaSDK.showWebView(activity, "faq", null, new Popup());
        assertEquals(WEB + "faq", shadowOf(w).getLastLoadedUrl());

        WebView.WebViewTransport transport = w.new WebViewTransport();
        // onCreateWindow fills the transport with a new WebView. checkActivities(true) makes
        // Robolectric throw when no Activity resolves an intent, so a true answer for an unknown
        // scheme shows the link is consumed without starting anything.
        assertTrue(shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView window = transport.getWebView();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "nohandler://page"));
    }

    @Test
    public void overlayFileInputAsksPermissionsThenPicks() {
        initialize(config());
        MocaaSDK.showWebView(activity, "cs", null, new Popup());
        WebView w = overlayWeb();
        // The holder starts as a non-null empty array, so assertNull proves the cancelled request
        // called back with null.
        AtomicReference<Uri[]> denied = new AtomicReference<>(new Uri[0]);
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, denied::set, null));
        MocaaSDK.onActivityResult(activity, started(activity).requestCode, Activity.RESULT_CANCELED, null);
        assertNull(denied.get());
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, picked::set, null));
        IntentForResult ask = started(activity);
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The permission screen asks for CAMERA among others. All three requests are granted, and
        // its result code is passed to the SDK, which then starts a chooser.
        PermissionsActivity perms = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        String[] asked = shadowOf(perms).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.CAMERA));
        int g = PackageManager.PERMISSION_GRANTED;
        perms.onRequestPermissionsResult(ask.requestCode, asked, new int[] {g, g, g});
        MocaaSDK.onActivityResult(activity, ask.requestCode, shadowOf(perms).getResultCode(), null);
        IntentForResult chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        // The picked Uri reaches the page as a one-element array. The cancelled results for both
        // codes afterwards must pass without error.
        MocaaSDK.onActivityResult(activity, chooser.requestCode, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, picked.get());
        MocaaSDK.onActivityResult(activity, chooser.requestCode, Activity.RESULT_CANCELED, null);
        MocaaSDK.onActivityResult(activity, ask.requestCode, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void ssoCsNeedsWelbelorLoginAndOpensWithItsCookie() {
        Bundle config = config();
        // With WELBELOR_SSO_USE on, CS closes at once and starts nothing until a Welbelor login
        // has finished.
        config.putBoolean("WELBELOR_SSO_USE", true);
        initialize(config);
        Popup l = new Popup();
        MocaaSDK.showCS(activity, l);
        assertEquals(1, l.closed);
        assertNull(shadowOf(activity).getNextStartedActivity());

        AtomicReference<MocaaApiResult> login = new AtomicReference<>();
        MocaaSDK.login(activity, LoginProviderType.WELBELOR, (r, userId, email) -> login.set(r));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult page = started(activity);
        // The login page URL arrives as the "kKEY_URL" extra. The server turns it into a redirect
        // for user1, and its code and state go back in the result intent.
        Uri redirect = Uri.parse(server.authorizeRedirect(page.intent.getStringExtra("kKEY_URL"), "user1"));
        MocaaSDK.onActivityResult(activity, page.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("code", redirect.getQueryParameter("code")).putExtra("state", redirect.getQueryParameter("state")));
        await(() -> login.get() != null);
        assertTrue(login.get().isSuccess());

        MocaaSDK.showCS(activity, l);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        InAppBrowserActivity b = browser(host());
        assertEquals(WEB + "cs", url(b));
        // After login, the CS page opens in the browser with a Cookie header that starts with
        // "WMSSO=".
        assertTrue(shadowOf(web(b)).getLastAdditionalHttpHeaders().get("Cookie").startsWith("WMSSO="));
    }
}
