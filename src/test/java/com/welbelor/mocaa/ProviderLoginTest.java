/*
 * Tests logging in and out through MocaaSDK with each provider against the test server that
 * SdkTestBase supplies. login starts a login and waits until either the listener fires or an
 * Activity is started. In the second case it hands the started Intent to a per-test user callback,
 * which plays the provider's screen and feeds a result back through MocaaSDK.onActivityResult or
 * through the provider SDK class. loginLogout then checks the server account, the partner link and
 * the last login provider on both sides of a logout. Every test runs after init has initialized
 * the SDK.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.kakaogame.KGSessionForCustomUI;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ProviderLoginTest extends SdkTestBase {

    @Before
    public void init() {
        // Every login below depends on a successful initialize, so a failure here stops the test
        // before any provider is tried.
        assertTrue(initialize(config()).isSuccess());
    }

    /** Logs in with type, the user answering as user does, and returns the listener's result. */
    private MocaaApiResult login(LoginProviderType type, Consumer<Intent> user) {
        // Holds the listener's result so that the lambda can set it and the await calls can poll
        // it.
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        MocaaSDK.login(activity, type, (r, userId, email) -> result.set(r));
        ShadowActivity game = shadowOf(activity);
        // Waits for whichever comes first: a login that needs no screen, such as GUEST or a
        // renewed session, reports straight away, while other logins start an Activity first.
        await(() -> result.get() != null || game.peekNextStartedActivity() != null);
        // user may be null only when the login finishes without starting an Activity. The Intent
        // is peeked and not consumed, so answer and browser can still pop it from the for-result
        // queue.
        if (result.get() == null) {
            user.accept(game.peekNextStartedActivity());
            await(() -> result.get() != null);
        }
        return result.get();
    }

    /** Logs in and out with type and checks the account and the session on both ends. */
    private void loginLogout(LoginProviderType type, String partnerUserId, Consumer<Intent> user) {
        MocaaApiResult login = login(type, user);
        // Prefixing the provider and the error description makes the failing provider visible.
        // Success is expected as result code 1.
        assertEquals(type + " " + login.getErrorDescription(), 1, login.getResultCode());
        // optInt gives 0 when game_account_no is absent, and hasAccount(0) then fails the next
        // assertion.
        int no = login.getResponse().optInt("game_account_no");
        assertTrue(server.hasAccount(no));
        String partner = type.getLoginTypeCodeName();
        // A partner entry matches when it starts with the type's login code name and, if
        // partnerUserId is given, ends with it. For google the entry must start with GOOGLE's code
        // name and end with "g-100". The list is printed on failure.
        assertTrue(server.partnersOf(no).toString(), server.partnersOf(no).stream().anyMatch(p -> p.startsWith(partner)
                && (partnerUserId == null || p.endsWith(partnerUserId))));
        assertEquals(type, MocaaSDK.getLastLoginProvider());

        AtomicReference<MocaaApiResult> logout = new AtomicReference<>();
        MocaaSDK.logout(activity, no, logout::set);
        await(() -> logout.get() != null);
        assertEquals(1, logout.get().getResultCode());
        // Logout must reset the last login provider to NULL, not just end the server session.
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());
    }

    /** Answers the started Activity for result as the screen would. */
    private void answer(String action, int requestCode, int resultCode, Intent data) {
        // getNextStartedActivityForResult and getNextStartedActivity pop separate queues. Draining
        // both keeps a later peek in login from seeing this Intent again.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // The reply goes through MocaaSDK.onActivityResult, the way the game Activity would
        // forward it.
        MocaaSDK.onActivityResult(activity, requestCode, resultCode, data);
    }

    private void browser(String loginId) {
        browser(loginId, null);
    }

    /**
     * Plays the authorize page in InAppBrowserActivity: the user signs in as loginId, on the
     * authorize request with the given state instead of the page's own when state is not null.
     */
    private void browser(String loginId, String state) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Drains the plain started-Activity queue too, for the same reason as in answer.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup drives the page through its lifecycle, so its WebView and WebViewClient exist
        // before the redirect is played.
        Activity page = Robolectric.buildActivity(InAppBrowserActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.browserWeb);
        String url = started.intent.getStringExtra("kKEY_URL");
        // A null loginId plays a refusal: an error=access_denied redirect to the package's own
        // scheme. Otherwise the server signs loginId in. When state is given, the regex replaces
        // only the state value, so "a=1&state=abc&b=2" becomes "a=1&state=other-state&b=2" and the
        // code is issued for a different authorize request.
        String redirect = loginId == null ? page.getPackageName() + "://mocaa?error=access_denied"
                : server.authorizeRedirect(state == null ? url : url.replaceFirst("state=[^&]*", "state=" + state), loginId);
        // The client must claim the redirect (return true) and finish the page. Only then is its
        // result forwarded.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertTrue(page.isFinishing());
        MocaaSDK.onActivityResult(activity, started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void guest() {
        // GUEST starts no Activity, so no user callback is needed.
        loginLogout(LoginProviderType.GUEST, null, null);
    }

    @Test
    public void google() {
        // The result Intent's extras play the sign-in screen's answer. The same id, "g-100", must
        // then appear at the end of the server's partner entry.
        loginLogout(LoginProviderType.GOOGLE, "g-100", i -> answer("com.google.android.gms.auth.GOOGLE_SIGN_IN", 2141,
                Activity.RESULT_OK, new Intent().putExtra("id", "g-100").putExtra("email", "g@gmail.example")
                        .putExtra("display_name", "G").putExtra("server_auth_code", "auth-code")));
    }

    @Test
    public void playGameServices() {
        loginLogout(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, null, i -> answer("com.google.android.gms.auth.GOOGLE_SIGN_IN", 2141,
                Activity.RESULT_OK, new Intent().putExtra("id", "g-200").putExtra("server_auth_code", "auth-code")));
    }

    @Test
    public void facebook() {
        loginLogout(LoginProviderType.FACEBOOK, "fb-1", i -> answer("com.facebook.LOGIN", 64206,
                Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-1")));
    }

    @Test
    public void naver() {
        // Naver and Kakao are answered by calling their SDK classes directly, after the started
        // Intent is checked and consumed.
        loginLogout(LoginProviderType.NAVER, null, i -> {
            assertEquals(OAuthLogin.ACTION_LOGIN, shadowOf(activity).getNextStartedActivity().getAction());
            OAuthLogin.getInstance().finishLogin(activity, "naver-access", "naver-refresh");
        });
    }

    @Test
    public void kakao() {
        loginLogout(LoginProviderType.KAKAO, "player-77", i -> {
            assertEquals(KGSessionForCustomUI.ACTION_LOGIN, shadowOf(activity).getNextStartedActivity().getAction());
            KGSessionForCustomUI.answerLogin(77L, "player-77", "Kakao", "kakao-token");
        });
    }

    @Test
    public void twitter() {
        loginLogout(LoginProviderType.TWITTER, "12345", i -> answer("com.twitter.sdk.android.core.identity.SIGN_IN", 140,
                Activity.RESULT_OK, new Intent().putExtra("token", "tw-token").putExtra("secret", "tw-secret")
                        .putExtra("user_id", 12345L).putExtra("user_name", "tw")));
    }

    @Test
    public void line() {
        loginLogout(LoginProviderType.LINE, "line-1", i -> answer("com.linecorp.linesdk.LOGIN", 9775,
                Activity.RESULT_OK, new Intent().putExtra("user_id", "line-1").putExtra("access_token", "line-token")
                        .putExtra("display_name", "L")));
    }

    @Test
    public void welbelor() {
        loginLogout(LoginProviderType.WELBELOR, null, i -> browser("kr-user"));
    }

    @Test
    public void welbelorGlobal() {
        loginLogout(LoginProviderType.WELBELOR_GLOBAL, null, i -> browser("global-user"));
    }

    @Test
    public void welbelorJp() {
        loginLogout(LoginProviderType.WELBELOR_JP, null, i -> browser("jp-user"));
    }

    @Test
    public void nintendo() {
        loginLogout(LoginProviderType.NINTENDO, null, i -> browser("switch-user"));
    }

    @Test
    public void nintendoDev() {
        loginLogout(LoginProviderType.NINTENDO_DEV, null, i -> browser("switch-dev-user"));
    }

    @Test
    public void apple() {
        loginLogout(LoginProviderType.APPLE, null, i -> browser("apple-user"));
    }

    @Test
    public void aSecondLoginRenewsTheStoredTokensWithoutAPage() {
        for (LoginProviderType type : new LoginProviderType[] {LoginProviderType.NINTENDO, LoginProviderType.WELBELOR}) {
            // The first login goes through the page and fixes the account number to compare
            // against.
            int no = login(type, i -> browser(type + "-again")).getResponse().optInt("game_account_no");
            server.expireProviderAccessTokens();
            // With the provider tokens expired, the second login must renew them without starting
            // any Activity. fail makes any opened screen end the test, and the same account must
            // come back.
            MocaaApiResult again = login(type, i -> fail(type + " opened " + i));
            assertEquals(1, again.getResultCode());
            assertEquals(no, again.getResponse().optInt("game_account_no"));
        }
    }

    @Test
    public void aCodeForAnotherAuthorizeRequestIsRefused() {
        for (LoginProviderType type : new LoginProviderType[] {LoginProviderType.WELBELOR, LoginProviderType.WELBELOR_GLOBAL,
                LoginProviderType.WELBELOR_JP, LoginProviderType.NINTENDO}) {
            // Each of these types must refuse a code issued for a different state with result code
            // 100202.
            assertEquals(type.toString(), 100202, login(type, i -> browser(type + "-other", "other-state")).getResultCode());
        }
    }

    @Test
    public void cancelledSignInsReachTheListenerWithTheProvidersCode() {
        // A null loginId makes the page return access_denied, and the listener must get 100202.
        assertEquals(100202, login(LoginProviderType.WELBELOR_JP, i -> browser(null)).getResultCode());
        assertEquals(100202, login(LoginProviderType.APPLE, i -> browser(null)).getResultCode());
        assertEquals(100202, login(LoginProviderType.NAVER, i -> {
            shadowOf(activity).getNextStartedActivity();
            OAuthLogin.getInstance().failLogin(OAuthErrorCode.CLIENT_USER_CANCEL, "user cancel");
        }).getResultCode());
        assertEquals(100202, login(LoginProviderType.KAKAO, i -> {
            shadowOf(activity).getNextStartedActivity();
            KGSessionForCustomUI.answerLoginError(9001, "user cancel");
        }).getResultCode());
        assertEquals(100202, login(LoginProviderType.NINTENDO, i -> {
            shadowOf(activity).getNextStartedActivity();
            // Nintendo is answered directly with RESULT_OK and an empty Intent under request code
            // 9773, without building the page. This is still expected to give 100202.
            MocaaSDK.onActivityResult(activity, 9773, Activity.RESULT_OK, new Intent());
        }).getResultCode());
        // LINE is cancelled with no data Intent at all.
        assertEquals(100202, login(LoginProviderType.LINE,
                i -> answer("com.linecorp.linesdk.LOGIN", 9775, Activity.RESULT_CANCELED, null)).getResultCode());
    }
}
