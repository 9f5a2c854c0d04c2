// Stand-in for Google Play services' games.achievement.Achievement: one achievement and the
// player's state in it. An entry read from an AchievementBuffer stays backed by it and fails once
// the buffer is released; freeze() gives a copy that lasts.
package com.google.android.gms.games.achievement;

/**
 * A class with a public constructor here, while the real Achievement is an interface; STATE_HIDDEN
 * is also absent.
 */
public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final String name;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;
    private AchievementBuffer buffer;

    public Achievement(String achievementId, String name, int type, int state, int currentSteps, int totalSteps) {
        this.achievementId = achievementId;
        this.name = name;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return open().achievementId;
    }

    public String getName() {
        return open().name;
    }

    public int getType() {
        return open().type;
    }

    public int getState() {
        return open().state;
    }

    public int getCurrentSteps() {
        return open().currentSteps;
    }

    public int getTotalSteps() {
        return open().totalSteps;
    }

    Achievement backedBy(AchievementBuffer buffer) {
        Achievement entry = freeze();
        entry.buffer = buffer;
        return entry;
    }

    private Achievement open() {
        if (buffer != null && buffer.isReleased())
            throw new IllegalStateException("Buffer is closed.");
        return this;
    }

    public Achievement freeze() {
        open();
        return new Achievement(achievementId, name, type, state, currentSteps, totalSteps);
    }
}
