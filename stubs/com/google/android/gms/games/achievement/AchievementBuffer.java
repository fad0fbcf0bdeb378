/*
 * Stand-in for Google Play Games' AchievementBuffer: the achievements one load returned.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    /** After release the buffer is empty, as the real buffer may no longer be read. */
    public void release() {
        achievements = new ArrayList<>();
    }
}
