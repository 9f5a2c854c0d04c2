/*
 * Robolectric tests of the SDK's account flows against a local platform server. They cover login
 * per provider, persisted login after a restart, logout, disconnect, account info, and the partner
 * calls that link, move or drop a second provider. Each SDK call is wrapped so that its listener's
 * result lands in an AtomicReference while play polls, answering any Kakao sign-in as the user in
 * kakaoUser. start sets the server's is_multilogin notice before initialize, restart tears the SDK
 * down and initializes it again, and resetServer undoes the server settings after each test.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.kakaogame.KGSessionForCustomUI;
import com.twitter.sdk.android.core.TwitterCore;
import com.welbelor.mocaa.ApiAddresses.ApiEndpoint;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.stubserver.PlatformServer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

public class AccountTest extends SdkTestBase {
    static final LoginProviderType GUEST = LoginProviderType.GUEST;
    static final LoginProviderType KAKAO = LoginProviderType.KAKAO;

    /** The Kakao user who signs in when the Kakao screen opens; 0 cancels it. */
    long kakaoUser;
    /**
     * Holds the user id from the last login, persistLogin or changePartner listener, for example
     * "11,p11" for Kakao user 11.
     */
    String userId;

    @After
    public void resetServer() {
        // Turns multi-login off and clears any forced return code on every endpoint, so a refusal
        // set by one test does not carry into the next.
        server.setNoticeValue("is_multilogin", false);
        for (ApiEndpoint endpoint : ApiEndpoint.values()) {
            server.setReturnCode(endpoint, null);
        }
    }

    /** Waits like await() while playing the Kakao user on any open sign-in screen. */
    void play(BooleanSupplier done) {
        await(() -> {
            // The answer is given on every poll, not once, so a sign-in that starts later in the
            // flow still receives it. The other three arguments are derived from kakaoUser; for
            // example, 11 gives p11, nick11 and token11.
            if (kakaoUser > 0) {
                KGSessionForCustomUI.answerLogin(kakaoUser, "p" + kakaoUser, "nick" + kakaoUser, "token" + kakaoUser);
            } else {
                // With kakaoUser 0, the sign-in fails with the error values 9001 and "cancelled".
                KGSessionForCustomUI.answerLoginError(9001, "cancelled");
            }
            return done.getAsBoolean();
        });
    }

    <T> T call(Consumer<Consumer<T>> sdkCall) {
        // Bridges a callback API to a return value: sdkCall receives a setter, and play waits
        // until something has been stored, so the SDK must deliver a non-null result.
        AtomicReference<T> result = new AtomicReference<>();
        sdkCall.accept(result::set);
        play(() -> result.get() != null);
        return result.get();
    }

    void start(boolean multiLogin) {
        // The flag is set before initialize; partnerCallsAreRefusedWithoutMultiLoginOrSecondary
        // shows that a change takes effect only on the next initialize.
        server.setNoticeValue("is_multilogin", multiLogin);
        assertTrue(initialize(config()).isSuccess());
    }

    void restart() {
        // Calls onDestroy before initializing again, so a persistLogin afterwards can rely only on
        // what the SDK stored.
        MocaaSDK.onDestroy(activity);
        assertTrue(initialize(config()).isSuccess());
    }

    MocaaApiResult login(LoginProviderType type) {
        // The listener keeps the reported user id in userId before the result completes the call.
        return call(done -> MocaaSDK.login(activity, type, (r, id, email) -> {
            userId = id;
            done.accept(r);
        }));
    }

    MocaaApiResult persistLogin() {
        return call(done -> MocaaSDK.persistLogin(activity, (r, id, email) -> {
            userId = id;
            done.accept(r);
        }));
    }

    MocaaApiResult api(Consumer<MocaaListener.ApiListener> sdkCall) {
        // done::accept adapts the result setter to the ApiListener shape.
        return call(done -> sdkCall.accept(done::accept));
    }

    MocaaResult plain(Consumer<Consumer<MocaaResult>> sdkCall) {
        return call(sdkCall);
    }

    MocaaApiResult changePartner(LoginProviderType type) {
        return call(done -> MocaaSDK.changePartner(activity, type, (r, id, email) -> {
            userId = id;
            done.accept(r);
        }));
    }

    static int account(MocaaApiResult result) {
        // A result counts as success only when both the SDK code and the server code are 1. The
        // account number comes from game_account_no, and optInt gives 0 when it is absent.
        assertEquals(1, result.getResultCode());
        assertEquals(1, result.getServerReturnCode());
        return result.getResponse().optInt("game_account_no");
    }

    @Test
    public void loginGivesTheUserAndTheSameAccountAgain() {
        start(false);
        int guest = account(login(GUEST));
        // A guest login reports the SDK's UUID as its user id, and the server files the account
        // under PTN007 for that id.
        assertEquals(MocaaSDK.getUUID(), userId);
        assertEquals(guest, server.accountOf("PTN007", userId));
        assertEquals(GUEST, MocaaSDK.getLastLoginProvider());
        // A second login with the same provider returns the same account number instead of
        // creating a new one.
        assertEquals(guest, account(login(GUEST)));

        kakaoUser = 11;
        int kakao = account(login(KAKAO));
        assertEquals("11,p11", userId);
        assertEquals(KAKAO, MocaaSDK.getLastLoginProvider());
        // Kakao accounts are filed under PTN006 with the id "11,p11".
        assertEquals(kakao, server.accountOf("PTN006", "11,p11"));
        assertEquals(kakao, account(login(KAKAO)));
        assertTrue(kakao != guest);
    }

    @Test
    public void aFailedProviderOrServerRefusalLeavesNoLogin() {
        start(false);
        int logins = server.received(ApiEndpoint.LOGIN).size();
        kakaoUser = 0;
        // kakaoUser 0 makes the Kakao sign-in fail: the SDK answers 100202, and the unchanged
        // LOGIN count shows the server was never contacted.
        assertEquals(100202, login(KAKAO).getResultCode());
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());
        assertEquals(logins, server.received(ApiEndpoint.LOGIN).size());

        // Here the provider succeeds but the server refuses: the refusal comes back as the server
        // return code, and no provider is recorded.
        server.setReturnCode(ApiEndpoint.LOGIN, PlatformServer.RC_BAD_REQUEST);
        MocaaApiResult refused = login(GUEST);
        assertEquals(PlatformServer.RC_BAD_REQUEST, refused.getServerReturnCode());
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());

        AtomicReference<MocaaApiResult> twitter = new AtomicReference<>();
        MocaaSDK.login(activity, LoginProviderType.TWITTER, (r, id, email) -> twitter.set(r));
        // Twitter sign-in goes through an activity. The test waits until the SDK has started it,
        // then hands back its result under request code 140, as that activity would.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        MocaaSDK.onActivityResult(activity, 140, Activity.RESULT_OK,
                new Intent().putExtra("token", "tw-token").putExtra("secret", "tw-secret").putExtra("user_id", 5L));
        await(() -> twitter.get() != null);
        assertEquals(PlatformServer.RC_BAD_REQUEST, twitter.get().getServerReturnCode());
        // After the refusal, no Twitter session is kept. persistLogin gives 100204, the same code
        // persistLoginUsesTheLastProvider gets before any login.
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        assertEquals(100204, persistLogin().getResultCode());
    }

    @Test
    public void persistLoginUsesTheLastProvider() {
        start(false);
        assertEquals(100204, persistLogin().getResultCode());
        kakaoUser = 12;
        int kakao = account(login(KAKAO));
        restart();
        // After the restart, persistLogin reuses Kakao, the last provider, and gets the same
        // account and user id.
        assertEquals(kakao, account(persistLogin()));
        assertEquals("12,p12", userId);
        assertEquals(KAKAO, MocaaSDK.getLastLoginProvider());
    }

    @Test
    public void logoutInBothForms() {
        start(false);
        int no = account(login(GUEST));
        server.setReturnCode(ApiEndpoint.LOGOUT, PlatformServer.RC_BAD_REQUEST);
        // A refused logout leaves the login in place.
        assertEquals(PlatformServer.RC_BAD_REQUEST, api(l -> MocaaSDK.logout(activity, no, l)).getServerReturnCode());
        assertEquals(GUEST, MocaaSDK.getLastLoginProvider());
        server.setReturnCode(ApiEndpoint.LOGOUT, null);
        // The two-argument logout ends the login. The provider form used on Kakao below does the
        // same when Kakao is the only provider, and in both cases persistLogin then has nothing to
        // restore.
        assertEquals(no, account(api(l -> MocaaSDK.logout(activity, no, l))));
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());

        kakaoUser = 13;
        int kakao = account(login(KAKAO));
        assertEquals(kakao, account(api(l -> MocaaSDK.logout(activity, kakao, KAKAO, l))));
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());
        assertEquals(100204, persistLogin().getResultCode());
    }

    @Test
    public void disconnectDeletesTheAccountAndTheStoredLogin() {
        start(false);
        int no = account(login(GUEST));
        assertEquals(1, api(l -> MocaaSDK.disconnect(activity, no, l)).getServerReturnCode());
        // Disconnect deletes the account on the server as well as the local login.
        assertFalse(server.hasAccount(no));
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());
        assertEquals(100204, persistLogin().getResultCode());

        int fresh = account(login(GUEST));
        assertTrue(fresh != no);
        // Disconnecting the deleted number again fails with RC_NO_ACCOUNT and leaves the new guest
        // login and its account untouched.
        assertEquals(PlatformServer.RC_NO_ACCOUNT, api(l -> MocaaSDK.disconnect(activity, no, l)).getServerReturnCode());
        assertEquals(GUEST, MocaaSDK.getLastLoginProvider());
        assertTrue(server.hasAccount(fresh));
    }

    @Test
    public void logoutAndDisconnectWithoutAListenerEndQuietly() {
        start(false);
        MocaaSDK.logout(activity, account(login(GUEST)), null);
        // With a null listener nothing signals completion, so the wait polls the SDK and server
        // state instead.
        play(() -> MocaaSDK.getLastLoginProvider() == LoginProviderType.NULL);
        int no = account(login(GUEST));
        MocaaSDK.disconnect(activity, no, null);
        play(() -> !server.hasAccount(no) && MocaaSDK.getLastLoginProvider() == LoginProviderType.NULL);
    }

    @Test
    public void getAccountInfoAnswersTheServersAccount() {
        start(false);
        int no = account(login(GUEST));
        // Counting ME requests shows that getAccountInfo asks the server on each call.
        int asked = server.received(ApiEndpoint.ME).size();
        MocaaApiResult me = api(l -> MocaaSDK.getAccountInfo(activity, no, l));
        assertEquals(asked + 1, server.received(ApiEndpoint.ME).size());
        assertEquals(no, account(me));
        assertEquals(server.pinIdOf(no), me.getResponse().optString("pin_id"));
        // The server holds no account -1, so it answers RC_NO_ACCOUNT.
        assertEquals(PlatformServer.RC_NO_ACCOUNT, api(l -> MocaaSDK.getAccountInfo(activity, -1, l)).getServerReturnCode());
    }

    @Test
    public void persistLoginWithMultiLoginSignsInTheStoredProviders() throws Exception {
        start(true);
        int no = account(login(GUEST));
        kakaoUser = 21;
        // With multi-login on, addPartner links Kakao to the guest account and keeps its number.
        assertEquals(no, account(api(l -> MocaaSDK.addPartner(activity, KAKAO, l))));
        restart();
        // After the restart, persistLogin signs in both stored providers, and each one is listed
        // in add_partner_user_info.
        JSONArray both = persistLoginInto(no);
        assertEquals(2, both.length());

        // Logging out only the guest provider reports is_remain_auth true and leaves Kakao as the
        // last provider.
        assertTrue(api(l -> MocaaSDK.logout(activity, no, GUEST, l)).getResponse().optBoolean("is_remain_auth"));
        assertEquals(KAKAO, MocaaSDK.getLastLoginProvider());
        restart();
        kakaoUser = 0;
        // Only Kakao is stored now, so a failing Kakao sign-in gives 100207 instead of a login.
        assertEquals(100207, persistLogin().getResultCode());
        kakaoUser = 21;
        JSONArray left = persistLoginInto(no);
        assertEquals(1, left.length());
        // The one remaining entry is the Kakao link, and userId is the Kakao id.
        assertEquals("PTN006", left.getJSONObject(0).getString("type"));
        assertEquals("21,p21", userId);
        kakaoUser = 0;
        assertEquals(100207, persistLogin().getResultCode());
    }

    @Test
    public void persistLoginGoesOnPastAStoredProviderThatFails() {
        start(true);
        int no = account(login(GUEST));
        kakaoUser = 22;
        assertEquals(no, account(api(l -> MocaaSDK.addPartner(activity, KAKAO, l))));
        restart();
        kakaoUser = 0;
        // Kakao fails but the guest provider still signs in, so the same account comes back with
        // GUEST as the last provider.
        assertEquals(no, account(persistLogin()));
        assertEquals(GUEST, MocaaSDK.getLastLoginProvider());
    }

    @Test
    public void multiLoginKeepsAProviderWithoutADisplayName() {
        start(true);
        AtomicReference<MocaaApiResult> facebook = new AtomicReference<>();
        MocaaSDK.login(activity, LoginProviderType.FACEBOOK, (r, id, email) -> facebook.set(r));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The provider activity's answer carries only an access token and a user id, with no
        // display name.
        MocaaSDK.onActivityResult(activity, 64206, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-1"));
        await(() -> facebook.get() != null);
        int no = account(facebook.get());
        restart();
        assertEquals(no, account(persistLogin()));
        assertEquals("fb-1", userId);
        assertEquals(no, account(api(l -> MocaaSDK.logout(activity, no, l))));
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());
    }

    JSONArray persistLoginInto(int no) throws Exception {
        MocaaApiResult result = persistLogin();
        assertEquals(no, account(result));
        return result.getResponse().getJSONArray("add_partner_user_info");
    }

    @Test
    public void partnerCallsAreRefusedWithoutMultiLoginOrSecondary() {
        start(false);
        int no = account(login(GUEST));
        // Without multi-login, addPartner gives 100201 and the other three partner calls give
        // 100205.
        assertEquals(100201, api(l -> MocaaSDK.addPartner(activity, KAKAO, l)).getResultCode());
        assertEquals(100205, api(l -> MocaaSDK.overwritePartner(activity, l)).getResultCode());
        assertEquals(100205, plain(d -> MocaaSDK.cancelPartner(activity, d::accept)).getResultCode());
        assertEquals(100205, plain(d -> MocaaSDK.loadPartner(activity, no, d::accept)).getResultCode());

        // With multi-login on, the three calls still give 100205 while no addPartner has been
        // refused first; cancelOrLoadPartnerAfterARefusedAdd has that refusal before it calls
        // them.
        server.setNoticeValue("is_multilogin", true);
        restart();
        account(login(GUEST));
        assertEquals(100205, api(l -> MocaaSDK.overwritePartner(activity, l)).getResultCode());
        assertEquals(100205, plain(d -> MocaaSDK.cancelPartner(activity, d::accept)).getResultCode());
        assertEquals(100205, plain(d -> MocaaSDK.loadPartner(activity, no, d::accept)).getResultCode());
    }

    @Test
    public void addPartnerLinksASecondProviderOnce() {
        start(true);
        int no = account(login(GUEST));
        kakaoUser = 31;
        assertEquals(no, account(api(l -> MocaaSDK.addPartner(activity, KAKAO, l))));
        // The server records a link as "PTN006|31,p31": the type and user id joined by a bar.
        assertTrue(server.partnersOf(no).contains("PTN006|31,p31"));
        // A provider already on the account, either Kakao again or the guest that owns it, gives
        // 100208.
        assertEquals(100208, api(l -> MocaaSDK.addPartner(activity, KAKAO, l)).getResultCode());
        assertEquals(100208, api(l -> MocaaSDK.addPartner(activity, GUEST, l)).getResultCode());

        // Dropping only Kakao keeps the login through GUEST. The full logout that follows leaves
        // nothing to restore, and persistLogin gives 100207 with multi-login on.
        MocaaApiResult out = api(l -> MocaaSDK.logout(activity, no, KAKAO, l));
        assertTrue(out.getResponse().optBoolean("is_remain_auth"));
        assertEquals(GUEST, MocaaSDK.getLastLoginProvider());
        assertEquals(no, account(api(l -> MocaaSDK.logout(activity, no, l))));
        assertEquals(LoginProviderType.NULL, MocaaSDK.getLastLoginProvider());
        assertEquals(100207, persistLogin().getResultCode());
    }

    @Test
    public void overwritePartnerTakesThePartnerFromItsAccount() {
        start(true);
        kakaoUser = 32;
        int kakao = account(login(KAKAO));
        int no = account(login(GUEST));
        // Kakao already owns an account, so linking it is refused with RC_PARTNER_IN_USE.
        // overwritePartner then moves the link to this account, and the Kakao account is deleted.
        assertEquals(PlatformServer.RC_PARTNER_IN_USE, api(l -> MocaaSDK.addPartner(activity, KAKAO, l)).getServerReturnCode());
        assertEquals(no, account(api(l -> MocaaSDK.overwritePartner(activity, l))));
        assertTrue(server.partnersOf(no).contains("PTN006|32,p32"));
        assertFalse(server.hasAccount(kakao));
        assertEquals(KAKAO, MocaaSDK.getLastLoginProvider());
    }

    @Test
    public void cancelOrLoadPartnerAfterARefusedAdd() {
        start(true);
        kakaoUser = 33;
        int kakao = account(login(KAKAO));
        int no = account(login(GUEST));
        assertEquals(PlatformServer.RC_PARTNER_IN_USE, api(l -> MocaaSDK.addPartner(activity, KAKAO, l)).getServerReturnCode());
        // cancelPartner after the refusal keeps the guest login and adds no link.
        assertTrue(plain(d -> MocaaSDK.cancelPartner(activity, d::accept)).isSuccess());
        assertEquals(GUEST, MocaaSDK.getLastLoginProvider());
        assertFalse(server.partnersOf(no).contains("PTN006|33,p33"));

        assertEquals(PlatformServer.RC_PARTNER_IN_USE, api(l -> MocaaSDK.addPartner(activity, KAKAO, l)).getServerReturnCode());
        // loadPartner instead switches to the Kakao user's own account, and the guest account
        // stays on the server.
        assertTrue(plain(d -> MocaaSDK.loadPartner(activity, no, d::accept)).isSuccess());
        assertEquals(KAKAO, MocaaSDK.getLastLoginProvider());
        assertEquals(kakao, MocaaSDK.getSdk().getGameAccountNo());
        assertTrue(server.hasAccount(no));
    }

    @Test
    public void changePartnerMovesTheAccountToTheNewProvider() {
        start(false);
        int no = account(login(GUEST));
        String guest = userId;
        // Changing to the provider already in use gives 100201.
        assertEquals(100201, changePartner(GUEST).getResultCode());
        kakaoUser = 34;
        assertEquals(no, account(changePartner(KAKAO)));
        assertEquals("34,p34", userId);
        assertEquals(KAKAO, MocaaSDK.getLastLoginProvider());
        assertEquals(no, server.accountOf("PTN006", "34,p34"));
        // The account now answers to the Kakao id, and the old guest id no longer maps to any
        // account (0).
        assertEquals(0, server.accountOf("PTN007", guest));
    }
}
