/*
 * Runs when incrementImmediate finishes and queries again whether the achievement is now unlocked,
 * passing the answer to an IncrementSuccessListener that reads the context and sound delay kept in
 * these fields.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class IncrementCompleteListener implements OnCompleteListener {

    final AchievementsClient achievementsClient;
    final String ach;
    final Context act;
    final int soundDelay;

    IncrementCompleteListener(AchievementsClient achievementsClient, String ach, Context act, int soundDelay) {
        this.achievementsClient = achievementsClient;
        this.ach = ach;
        this.act = act;
        this.soundDelay = soundDelay;
    }

    /**
     * onComplete fires on success and on failure, so the state is checked either way; because the
     * increment was sent only for a locked achievement, true here means this step unlocked it.
     */
    @Override
    public void onComplete(Task task) {
        try {
            AchievementsEngine.queryUnlocked(this.achievementsClient, ach, new IncrementSuccessListener(this));
        } catch (Exception e) {
            AppUtils.logDebug("AchievementsEngine.incrementa() errore onComplete: " + e.getMessage());
        }
    }
}
