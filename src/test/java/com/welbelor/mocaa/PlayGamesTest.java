/*
 * Tests MocaaSDK's Play Games calls under Robolectric. These cover signing in through the sign-in
 * screen, telling the server about sign-in and sign-out, and working with achievements and
 * leaderboards defined through Games.addAchievement and Games.addLeaderboard. Each screen is
 * played by taking the started Activity off the shadow and feeding a result to
 * MocaaSDK.onActivityResult with the request code the SDK used. Listeners write to the shared
 * result field, and awaitResult empties it so the next call starts from null. Most tests call
 * signIn first, because calls made without a sign-in answer 100602, as callsWhileNotConnected
 * shows.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.welbelor.mocaa.ApiAddresses.ApiEndpoint;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PlayGamesTest extends SdkTestBase {

    /**
     * Shared by every call in a test. Several calls in this file answer synchronously, so tests
     * can read it right after the call without awaiting.
     */
    private final AtomicReference<MocaaApiResult> result = new AtomicReference<>();

    private MocaaApiResult awaitResult() {
        await(() -> result.get() != null);
        // Clearing the field here makes the next awaitResult wait for a fresh answer instead of
        // returning the previous one.
        return result.getAndSet(null);
    }

    private IntentForResult awaitStarted() {
        // Peeks so that the polling does not consume the entry, then takes it so that later checks
        // for "nothing started" see an empty queue.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Starts the sign-in and answers its screen with the given result; returns the listener's result. */
    private MocaaApiResult connect(Intent answer) {
        MocaaSDK.connectPlayGameService(activity, result::set);
        IntentForResult started = awaitStarted();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
        assertEquals(2141, started.requestCode);
        // The result code is derived from the answer. An Intent with EXTRA_ID counts as a finished
        // sign-in and gets RESULT_OK; anything else gets RESULT_CANCELED. For example, new
        // Intent() comes back as 100601 in cancelledOrFailedSignIn.
        MocaaSDK.onActivityResult(activity, 2141, answer.hasExtra(GoogleSignIn.EXTRA_ID) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        return awaitResult();
    }

    private static Intent account() {
        // "123" returns as partner_user_id in both the response and the server body, and it is the
        // player key for Games.getScore. The auth code is sent to the server as auth_code.
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, "123").putExtra(GoogleSignIn.EXTRA_EMAIL, "p@gmail.example")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "P").putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "4/code");
    }

    private JSONObject signIn() {
        initialize(config());
        MocaaApiResult r = connect(account());
        // A result code of 1 is what every test here treats as success; the returned response
        // holds player_id and access_token.
        assertEquals(1, r.getResultCode());
        return r.getResponse();
    }

    private List<Achievement> load() {
        AtomicReference<ArrayList<Achievement>> list = new AtomicReference<>();
        // The callback asserts success itself and only then fills the list that await watches.
        MocaaSDK.loadAchievements(activity, (r, a) -> {
            assertTrue(r.isSuccess());
            list.set(a);
        });
        await(() -> list.get() != null);
        return list.get();
    }

    private void defineGame() {
        // Definition order fixes list order: "std" sits at index 0 as a standard achievement, and
        // "inc" sits at index 1 as incremental with 10 steps. Tests index load() by this order.
        Games.addAchievement(activity, "std", "First win", 0);
        Games.addAchievement(activity, "inc", "Ten wins", 10);
        Games.addLeaderboard(activity, "lb");
    }

    @Test
    public void connectSignsInAndTellsTheServer() throws Exception {
        // The server keeps bodies from earlier tests, so the count taken here makes get(before)
        // the first sign-in body sent by this test.
        int before = server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN).size();
        initialize(config());
        assertFalse(MocaaSDK.isConnectedPlayGameService());
        MocaaApiResult r = connect(account());
        assertEquals(1, r.getResultCode());
        JSONObject res = r.getResponse();
        assertEquals("123", res.getString("partner_user_id"));
        assertEquals("P", res.getString("display_name"));
        // Only the "g" prefix of player_id is checked, since the rest is not fixed by the test.
        assertTrue(res.getString("player_id").startsWith("g"));
        assertTrue(MocaaSDK.isConnectedPlayGameService());
        assertEquals(GetPlayGameServiceType.Using, MocaaSDK.getPlayGameService(activity));

        // The server call is still pending after the listener has answered, so the test waits for
        // the body count to grow.
        await(() -> server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN).size() > before);
        JSONObject body = server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN).get(before);
        assertEquals("pgs", body.getString("app_id"));
        assertEquals("123", body.getString("partner_user_id"));
        assertEquals(res.getString("player_id"), body.getString("player_id"));
        assertEquals("4/code", body.getString("auth_code"));
        // The access_token given to the game is the same value sent to the server as
        // partner_user_token.
        assertEquals(res.getString("access_token"), body.getString("partner_user_token"));

        // Connecting again while connected answers 1 at once and starts no sign-in screen.
        MocaaSDK.connectPlayGameService(activity, result::set);
        assertEquals(1, awaitResult().getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void disconnectSignsOutAndTellsTheServer() throws Exception {
        String playerId = signIn().getString("player_id");
        int before = server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT).size();
        // Signing out answers with return_code 1, switches the service state to NotUsing, and
        // sends the same partner_user_id, player_id and app_id that sign-in sent.
        MocaaSDK.disconnectPlayGameService(activity, result::set);
        MocaaApiResult r = awaitResult();
        assertEquals(1, r.getResultCode());
        assertEquals(1, r.getResponse().getInt("return_code"));
        assertFalse(MocaaSDK.isConnectedPlayGameService());
        assertEquals(GetPlayGameServiceType.NotUsing, MocaaSDK.getPlayGameService(activity));
        await(() -> server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT).size() > before);
        JSONObject body = server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT).get(before);
        assertEquals("123", body.getString("partner_user_id"));
        assertEquals(playerId, body.getString("player_id"));
        assertEquals("pgs", body.getString("app_id"));
    }

    @Test
    public void unlockAchievement() {
        signIn();
        defineGame();
        MocaaSDK.unlockAchievement("std", result::set);
        assertEquals(1, awaitResult().getResultCode());
        // Without a listener there is nothing to await, so the test polls the loaded list.
        // Unlocking the incremental achievement brings its current steps up to its total of 10.
        MocaaSDK.unlockAchievement("inc");
        await(() -> load().get(1).getState() == Achievement.STATE_UNLOCKED);
        assertEquals(Achievement.STATE_UNLOCKED, load().get(0).getState());
        assertEquals(10, load().get(1).getCurrentSteps());
        // An id that was never defined fails with 100602, the same code as calls made without a
        // sign-in.
        MocaaSDK.unlockAchievement("none", result::set);
        assertEquals(100602, awaitResult().getResultCode());
    }

    @Test
    public void setAchievement() {
        signIn();
        defineGame();
        // 4 of 10 steps leaves the achievement revealed. Setting it to 10, its total, unlocks it.
        // Setting steps on the standard "std" fails with 100602.
        MocaaSDK.setAchievement("inc", 4);
        await(() -> load().get(1).getCurrentSteps() == 4);
        assertEquals(Achievement.STATE_REVEALED, load().get(1).getState());
        MocaaSDK.setAchievement("inc", 10, result::set);
        assertEquals(1, awaitResult().getResultCode());
        assertEquals(Achievement.STATE_UNLOCKED, load().get(1).getState());
        MocaaSDK.setAchievement("std", 1, result::set);
        assertEquals(100602, awaitResult().getResultCode());
    }

    @Test
    public void incrementAchievement() {
        signIn();
        defineGame();
        // Increments add up, so 3 and then 4 give 7. That is below the total of 10, so the
        // achievement stays revealed.
        MocaaSDK.incrementAchievement("inc", 3);
        await(() -> load().get(1).getCurrentSteps() == 3);
        MocaaSDK.incrementAchievement("inc", 4, result::set);
        assertEquals(1, awaitResult().getResultCode());
        assertEquals(7, load().get(1).getCurrentSteps());
        assertEquals(Achievement.STATE_REVEALED, load().get(1).getState());
    }

    @Test
    public void loadAchievements() {
        signIn();
        defineGame();
        // Only the two achievements are listed, because the leaderboard from defineGame is not
        // among them. A fresh incremental achievement starts revealed.
        List<Achievement> list = load();
        assertEquals(2, list.size());
        assertEquals("std", list.get(0).getAchievementId());
        assertEquals(Achievement.TYPE_STANDARD, list.get(0).getType());
        assertEquals("Ten wins", list.get(1).getName());
        assertEquals(Achievement.TYPE_INCREMENTAL, list.get(1).getType());
        assertEquals(Achievement.STATE_REVEALED, list.get(1).getState());
        assertEquals(10, list.get(1).getTotalSteps());
    }

    @Test
    public void displayAchievements() {
        signIn();
        MocaaSDK.displayAchievements(activity, result::set);
        IntentForResult started = awaitStarted();
        // The screen opens with request code 2142, and the listener stays silent until
        // onActivityResult. A cancelled screen still answers 1 and leaves the connection in place.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started.intent.getAction());
        assertEquals(2142, started.requestCode);
        assertNull(result.get());
        MocaaSDK.onActivityResult(activity, 2142, Activity.RESULT_CANCELED, null);
        assertEquals(1, awaitResult().getResultCode());
        assertTrue(MocaaSDK.isConnectedPlayGameService());

        // The call without a listener also opens the screen, and its result is delivered with no
        // listener to answer.
        MocaaSDK.displayAchievements(activity);
        assertEquals(2142, awaitStarted().requestCode);
        MocaaSDK.onActivityResult(activity, 2142, Activity.RESULT_OK, null);
    }

    @Test
    public void submitLeaderboardScore() {
        signIn();
        defineGame();
        MocaaSDK.submitLeaderboardScore("lb", 500, result::set);
        assertEquals(1, awaitResult().getResultCode());
        // Scores are read back per player id "123" and leaderboard. After the second submit, which
        // has no listener, 700 is polled for.
        assertEquals(Long.valueOf(500), Games.getScore(activity, "123", "lb"));
        MocaaSDK.submitLeaderboardScore("lb", 700);
        await(() -> Long.valueOf(700).equals(Games.getScore(activity, "123", "lb")));
        MocaaSDK.submitLeaderboardScore("none", 1, result::set);
        assertEquals(100602, awaitResult().getResultCode());
    }

    @Test
    public void displayLeaderboard() {
        signIn();
        defineGame();
        MocaaSDK.displayLeaderboard(activity, "lb", result::set);
        IntentForResult started = awaitStarted();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", started.intent.getAction());
        // The leaderboard id travels as the "leaderboard_id" extra, and the request code is 2143.
        // Asking for an unknown board answers 100602.
        assertEquals("lb", started.intent.getStringExtra("leaderboard_id"));
        assertEquals(2143, started.requestCode);
        MocaaSDK.onActivityResult(activity, 2143, Activity.RESULT_CANCELED, null);
        assertEquals(1, awaitResult().getResultCode());

        MocaaSDK.displayLeaderboard(activity, "lb");
        assertEquals(2143, awaitStarted().requestCode);
        MocaaSDK.displayLeaderboard(activity, "none", result::set);
        assertEquals(100602, awaitResult().getResultCode());
    }

    @Test
    public void deprecatedCallsAnswerAsWritten() {
        initialize(config());
        // Even after initialize, usePlayGameService answers false and getGoogleApiClient answers
        // null.
        assertFalse(MocaaSDK.usePlayGameService(activity));
        assertNull(MocaaSDK.getGoogleApiClient());
    }

    @Test
    public void cancelledOrFailedSignIn() {
        int before = server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN).size();
        initialize(config());
        // An empty answer is cancelled, which gives 100601 and UserCanceled. An answer with
        // EXTRA_STATUS_CODE 7 but no EXTRA_ID gives 100602. Neither reaches the server, so the
        // body count stays the same.
        assertEquals(100601, connect(new Intent()).getResultCode());
        assertFalse(MocaaSDK.isConnectedPlayGameService());
        assertEquals(GetPlayGameServiceType.UserCanceled, MocaaSDK.getPlayGameService(activity));
        assertEquals(100602, connect(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7)).getResultCode());
        assertEquals(before, server.received(ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN).size());
    }

    @Test
    public void callsWhileNotConnected() {
        AtomicReference<MocaaResult> loaded = new AtomicReference<>();
        MocaaSDK.connectPlayGameService(activity, result::set);
        // Before initialize, the listener answers 100109 synchronously, since the result is read
        // without awaiting.
        assertEquals(100109, result.getAndSet(null).getResultCode());
        MocaaSDK.loadAchievements(activity, (r, a) -> loaded.set(r));
        assertEquals(100109, loaded.getAndSet(null).getResultCode());

        initialize(config());
        defineGame();
        MocaaSDK.unlockAchievement("std", result::set);
        assertEquals(100602, result.getAndSet(null).getResultCode());
        // After initialize but without a sign-in, each call answers 100602 synchronously.
        // loadAchievements passes an empty list along with that result, and no screen is started.
        MocaaSDK.loadAchievements(activity, (r, a) -> loaded.set(a.isEmpty() ? r : null));
        assertEquals(100602, loaded.get().getResultCode());
        MocaaSDK.displayAchievements(activity, result::set);
        assertEquals(100602, result.getAndSet(null).getResultCode());
        MocaaSDK.submitLeaderboardScore("lb", 1, result::set);
        assertEquals(100602, result.getAndSet(null).getResultCode());
        MocaaSDK.displayLeaderboard(activity, "lb", result::set);
        assertEquals(100602, result.getAndSet(null).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void noClientIdInTheNoticeLeavesPlayGamesOff() throws Exception {
        // With the google_play_game_service entry removed before initialize, the calls neither
        // answer listeners nor start a screen. The finally block puts back an object holding
        // client_id.
        server.setNoticeValue("google_play_game_service", null);
        try {
            initialize(config());
            MocaaSDK.connectPlayGameService(activity, result::set);
            MocaaSDK.unlockAchievement("std", result::set);
            await(() -> true);
            assertNull(result.get());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertFalse(MocaaSDK.isConnectedPlayGameService());
        } finally {
            server.setNoticeValue("google_play_game_service", new JSONObject().put("client_id", "pgs-client.apps.example"));
        }
    }
}
