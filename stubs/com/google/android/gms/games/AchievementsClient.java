// Stand-in for Google Play services' AchievementsClient: the player's achievements in the
// in-memory games service of Games. An id the game did not define fails with status 3001.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Games.Service service;
    private final String playerId;

    AchievementsClient(Games.Service service, String playerId) {
        this.service = service;
        this.playerId = playerId;
    }

    private Achievement current(String achievementId) {
        Achievement progress = service.progress.get(playerId + "/" + achievementId);
        return progress != null ? progress : service.achievements.get(achievementId);
    }

    /** Steps only grow; reaching the total unlocks. The result is true when it is unlocked now. */
    private Task<Boolean> update(String achievementId, int steps, boolean increment) {
        Achievement a = current(achievementId);
        if (a == null)
            return Tasks.forException(new ApiException(3001, "unknown achievement " + achievementId));
        if (a.getType() != Achievement.TYPE_INCREMENTAL)
            return Tasks.forException(new ApiException(3002, "achievement is not incremental"));
        int reached = Math.min(a.getTotalSteps(), increment ? a.getCurrentSteps() + steps : Math.max(a.getCurrentSteps(), steps));
        int state = reached >= a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState();
        service.progress.put(playerId + "/" + achievementId, new Achievement(achievementId, a.getName(), a.getType(), state, reached, a.getTotalSteps()));
        return Tasks.forResult(state == Achievement.STATE_UNLOCKED);
    }

    public Task<Boolean> incrementImmediate(String achievementId, int numSteps) {
        return update(achievementId, numSteps, true);
    }

    public Task<Boolean> setStepsImmediate(String achievementId, int numSteps) {
        return update(achievementId, numSteps, false);
    }

    public Task<Void> unlockImmediate(String achievementId) {
        Achievement a = current(achievementId);
        if (a == null)
            return Tasks.forException(new ApiException(3001, "unknown achievement " + achievementId));
        service.progress.put(playerId + "/" + achievementId, new Achievement(achievementId, a.getName(), a.getType(),
                Achievement.STATE_UNLOCKED, a.getTotalSteps(), a.getTotalSteps()));
        return Tasks.forResult(null);
    }

    /**
     * forceReload is ignored and data comes from memory; in the real client true clears the local
     * cache and fetches from the server.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        ArrayList<Achievement> list = new ArrayList<Achievement>();
        for (String id : service.achievements.keySet())
            list.add(current(id));
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(list)));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
