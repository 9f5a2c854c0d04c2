// Stand-in for Google Play services' AchievementBuffer: the loaded achievements, iterable until
// released; its entries are backed by it.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> achievements = new ArrayList<Achievement>();
    private boolean released;

    /**
     * Built from a list here; the real buffer wraps a DataHolder and offers get and getCount.
     */
    public AchievementBuffer(List<Achievement> achievements) {
        for (Achievement achievement : achievements)
            this.achievements.add(achievement.backedBy(this));
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }

    boolean isReleased() {
        return released;
    }

    public void release() {
        achievements.clear();
        released = true;
    }
}
