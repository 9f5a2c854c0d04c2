// Stand-in for Google Play services' com.google.android.gms.games.Games. The games service is
// kept in memory per application: a test defines the game's achievements and leaderboards
// (addAchievement, addLeaderboard), as the Play Console would, and can read back the scores.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Games {
    static final class Service {
        final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
        final Map<String, Achievement> progress = new HashMap<String, Achievement>();
        final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();
    }

    private static final Map<Context, Service> services = new WeakHashMap<Context, Service>();

    private Games() {
    }

    static synchronized Service service(Context context) {
        Context app = context.getApplicationContext();
        Service service = services.get(app);
        if (service == null) {
            service = new Service();
            services.put(app, service);
        }
        return service;
    }

    /** Defines an achievement; totalSteps 0 makes a standard one, more makes an incremental one. */
    public static void addAchievement(Context context, String achievementId, String name, int totalSteps) {
        service(context).achievements.put(achievementId, new Achievement(achievementId, name,
                totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                Achievement.STATE_REVEALED, 0, totalSteps));
    }

    public static void addLeaderboard(Context context, String leaderboardId) {
        service(context).scores.put(leaderboardId, new HashMap<String, Long>());
    }

    /** The best score the player (the Google account id) submitted, or null. */
    public static Long getScore(Context context, String accountId, String leaderboardId) {
        Map<String, Long> board = service(context).scores.get(leaderboardId);
        return board == null ? null : board.get(accountId);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        // Any account is accepted and keyed by its Google id; the real client's calls fail with
        // sign-in required unless the account holds the games scope.
        return new AchievementsClient(service(activity), account.getId());
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(service(activity), account.getId());
    }
}
