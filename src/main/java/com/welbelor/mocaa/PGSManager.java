/*
 * Owns one sign-in, one achievement and one leaderboard object and wires them together. initialize
 * hands the same sign-in object to the other two, so all three act for one player. Activity
 * results are fanned out to each of them.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

/**
 * Play Games services for the game: the sign-in with the server's Google client id, and the
 * achievements and leaderboards of the signed-in player.
 */
public class PGSManager {

    private final PlayGamesAuth signIn = new PlayGamesAuth();
    private final AchievementManager achievements = new AchievementManager();
    private final LeaderboardManager leaderboard = new LeaderboardManager();

    public void initialize(Activity activity, String clientId) {
        // Sign-in is initialised first, since the other two are handed it next.
        signIn.initialize(activity, clientId);
        achievements.initialize(activity, signIn);
        leaderboard.initialize(activity, signIn);
    }

    public PlayGamesAuth getSignIn() {
        return signIn;
    }

    public AchievementManager getAchievements() {
        return achievements;
    }

    public LeaderboardManager getLeaderboard() {
        return leaderboard;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result goes to all three in turn, with the request code passed along
        // unchanged to each.
        signIn.onActivityResult(activity, requestCode, resultCode, data);
        achievements.onActivityResult(activity, requestCode, resultCode, data);
        leaderboard.onActivityResult(activity, requestCode, resultCode, data);
    }
}
