/*
 * Runs when unlockImmediate finishes and queries again whether the achievement is now unlocked,
 * passing the answer to an UnlockSuccessListener that reads the context and sound delay kept in
 * these fields.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class UnlockCompleteListener implements OnCompleteListener {

    final AchievementsClient achievementsClient;
    final String ach;
    final Context act;
    final int soundDelay;

    UnlockCompleteListener(AchievementsClient achievementsClient, String ach, Context act, int soundDelay) {
        this.achievementsClient = achievementsClient;
        this.ach = ach;
        this.act = act;
        this.soundDelay = soundDelay;
    }

    /**
     * onComplete fires on success and on failure, so the state is checked either way; because the
     * unlock was sent only for a locked achievement, true here means this call unlocked it.
     */
    @Override
    public void onComplete(Task task) {
        try {
            AchievementsEngine.queryUnlocked(achievementsClient, ach, new UnlockSuccessListener(this));
        } catch (Exception e) {
            AppUtils.logDebug("AchievementsEngine.sblocca() errore onComplete: " + e.getMessage());
        }
    }
}
