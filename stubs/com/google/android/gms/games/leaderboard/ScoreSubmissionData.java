// Stand-in for Google Play services' ScoreSubmissionData, the result of a score submission.
package com.google.android.gms.games.leaderboard;

/**
 * Lacks the real getScoreResult per time span.
 */
public final class ScoreSubmissionData {
    private final String leaderboardId;
    private final String playerId;

    public ScoreSubmissionData(String leaderboardId, String playerId) {
        this.leaderboardId = leaderboardId;
        this.playerId = playerId;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
