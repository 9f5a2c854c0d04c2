// Stand-in for Google Play services' LeaderboardsClient: scores in the in-memory games service of
// Games, the best one kept per player. A leaderboard the game did not define fails with status 26502.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    private final Games.Service service;
    private final String playerId;

    LeaderboardsClient(Games.Service service, String playerId) {
        this.service = service;
        this.playerId = playerId;
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        Map<String, Long> board = service.scores.get(leaderboardId);
        if (board == null)
            return Tasks.forException(new ApiException(26502, "unknown leaderboard " + leaderboardId));
        Long best = board.get(playerId);
        // Higher always wins here; a real leaderboard may rank lower scores first and keeps bests
        // per time span.
        if (best == null || best < score)
            board.put(playerId, score);
        return Tasks.forResult(new ScoreSubmissionData(leaderboardId, playerId));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (!service.scores.containsKey(leaderboardId))
            return Tasks.forException(new ApiException(26502, "unknown leaderboard " + leaderboardId));
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId));
    }
}
