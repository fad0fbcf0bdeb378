/*
 * Stand-in for Google Play Games' AchievementsClient: keeps each player's achievements in memory
 * for the process. An achievement exists once it is first unlocked or incremented; increments
 * unlock it when they reach its total steps (1 unless a test sets another with setTotalSteps). Its
 * achievements screen is an intent that lists the player's unlocked achievements.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";

    /** Steps reached, by player and then by achievement id. */
    private static final Map<String, Map<String, Integer>> steps = new HashMap<>();
    private static final Map<String, Integer> totalSteps = new HashMap<>();

    private final String playerId;

    AchievementsClient(String playerId) {
        this.playerId = playerId;
    }

    /** Test hook: the steps an incremental achievement needs to unlock. */
    public static synchronized void setTotalSteps(String achievementId, int total) {
        totalSteps.put(achievementId, total);
    }

    private static synchronized int total(String achievementId) {
        Integer total = totalSteps.get(achievementId);
        return total == null ? 1 : total;
    }

    private Map<String, Integer> mine() {
        Map<String, Integer> map = steps.get(playerId);
        if (map == null) steps.put(playerId, map = new HashMap<>());
        return map;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> list = new ArrayList<>();
        synchronized (AchievementsClient.class) {
            for (Map.Entry<String, Integer> entry : mine().entrySet()) {
                boolean unlocked = entry.getValue() >= total(entry.getKey());
                list.add(new Achievement(entry.getKey(), unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    /** Answers whether the achievement is unlocked after the increment. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        synchronized (AchievementsClient.class) {
            Integer reached = mine().get(id);
            int now = Math.min(total(id), (reached == null ? 0 : reached) + numSteps);
            mine().put(id, now);
            return Tasks.forResult(now >= total(id));
        }
    }

    public void unlock(String id) {
        unlockImmediate(id);
    }

    public Task<Void> unlockImmediate(String id) {
        synchronized (AchievementsClient.class) {
            mine().put(id, total(id));
        }
        return Tasks.forResult(null);
    }

    /** The achievements screen of the player, which lists the ids it unlocked under EXTRA_UNLOCKED. */
    public Task<Intent> getAchievementsIntent() {
        ArrayList<String> unlocked = new ArrayList<>();
        synchronized (AchievementsClient.class) {
            for (Map.Entry<String, Integer> entry : mine().entrySet()) {
                if (entry.getValue() >= total(entry.getKey())) unlocked.add(entry.getKey());
            }
        }
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED, unlocked));
    }
}
