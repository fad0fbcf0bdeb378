/*
 * Plays the achievement sound when the query after an unlock reports the achievement unlocked,
 * using the context and delay stored on the wrapped UnlockCompleteListener.
 */
package com.lorvivan.roleplayerpages;

import com.google.android.gms.tasks.OnSuccessListener;

class UnlockSuccessListener implements OnSuccessListener {
    final UnlockCompleteListener unlockCompleteListener;

    UnlockSuccessListener(UnlockCompleteListener unlockCompleteListener) {
        this.unlockCompleteListener = unlockCompleteListener;
    }

    @Override
    public void onSuccess(Object o) {
        // isUnlocked only ever passes true or false, so the cast holds.
        onUnlockChecked((Boolean) o);
    }

    public void onUnlockChecked(Boolean isUnlocked) {
        if (isUnlocked)
            AchievementsEngine.playSoundDelayed(unlockCompleteListener.act, unlockCompleteListener.soundDelay);
    }
}
