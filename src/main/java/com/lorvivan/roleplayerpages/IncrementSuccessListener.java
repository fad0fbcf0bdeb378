/*
 * Plays the achievement sound when the query after an increment reports the achievement unlocked,
 * using the context and delay stored on the wrapped IncrementCompleteListener.
 */
package com.lorvivan.roleplayerpages;

import com.google.android.gms.tasks.OnSuccessListener;

class IncrementSuccessListener implements OnSuccessListener {
    final IncrementCompleteListener incrementCompleteListener;

    IncrementSuccessListener(IncrementCompleteListener incrementCompleteListener) {
        this.incrementCompleteListener = incrementCompleteListener;
    }

    @Override
    public void onSuccess(Object o) {
        // isUnlocked only ever passes true or false, so the cast holds.
        onIncrementChecked((Boolean) o);
    }

    public void onIncrementChecked(Boolean isUnlocked) {
        if (isUnlocked)
            AchievementsEngine.playSoundDelayed(incrementCompleteListener.act, incrementCompleteListener.soundDelay);
    }
}
