/*
 * Unlocks and increments Google Play Games achievements for the last signed-in account, and plays
 * a sound when an action newly unlocks one. The delayed entry points post to the main Looper and
 * then reach doUnlock or doIncrement. With toast set, those methods first load the achievement
 * state through isUnlocked and call themselves again with that Boolean. They act only when it is
 * false. After the immediate call completes, an UnlockCompleteListener or
 * IncrementCompleteListener queries the state again and plays the sound through playSound. Without
 * toast, the plain unlock or increment is sent with no check and no sound, and with no signed-in
 * account every action returns at once.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

abstract class AchievementsEngine {
    /**
     * Package entry point for the listener classes; the listener receives a Boolean that is true
     * when ach is unlocked in the loaded data.
     */
    static void queryUnlocked(AchievementsClient achievementsClient, String name, OnSuccessListener listener) {
        isUnlocked(achievementsClient, name, listener);
    }

    static void incrementAchievement(final Context act, int stringId, int steps, boolean toast, int soundDelay, Boolean isUnlocked) {
        doIncrement(act, stringId, steps, toast, soundDelay, isUnlocked);
    }

    static void unlockAchievement(final Context act, int stringId, boolean toast, int soundDelay, Boolean isUnlocked) {
        doUnlock(act, stringId, toast, soundDelay, isUnlocked);
    }

    /**
     * Used by the success listeners to play the achievement sound soundDelay milliseconds later.
     */
    static void playSoundDelayed(Context act, int soundDelay) {
        playSound(act, soundDelay);
    }

    private static void isUnlocked(AchievementsClient client, final String ach, final OnSuccessListener listener) {
        // load(false) does not force a reload, so the answer may come from the client's cached
        // achievement data rather than the server.
        client.load(false).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                boolean found = false;
                try {
                    // If the load task failed, getResult or the casts throw and control lands in
                    // the catch with found still false.
                    AchievementBuffer d = (AchievementBuffer) ((AnnotatedData) task.getResult()).get();
                    int c = d.getCount();

                    for (int i = 0; i < c; ++i) {
                        Achievement ac = d.get(i);
                        String name = ac.getAchievementId();
                        boolean isUnl = ac.getState() == Achievement.STATE_UNLOCKED;

                        if (name.equals(ach) && isUnl) {
                            listener.onSuccess(true);
                            found = true;
                        }
                    }

                    d.release();
                } catch (Exception e) {
                    AppUtils.logDebug("AchievementsEngine.getIfAchievementUnlocked() errore onComplete: " + e.getMessage());
                }

                // Covers both no match and an error, so a failed load is reported as not unlocked
                // rather than leaving the caller waiting.
                if (!found) listener.onSuccess(false);
            }
        });
    }

    public static void incrementWithDefaultDelay(final Context act, int stringId) {
        // Waits 200 ms, then increments by one step with the state check and sound.
        incrementAfterDelay(act, stringId, 200);
    }

    public static void incrementAfterDelay(final Context act, final int stringId, int delay) {
        // Throws when the current thread already has a Looper
        try {
            // The Handler below posts to the main Looper. prepare() is tried first,
            // and it throws if one already exists.
            Looper.prepare();
        } catch (Exception e) {}

        // Posting to the main Looper runs the increment on the UI thread after delay milliseconds,
        // whichever thread called this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // One step, toast on, and a null state so it is looked up first; the sound follows
                // 150 ms after the check that finds the achievement unlocked.
                AchievementsEngine.incrementAchievement(act, stringId, 1, true, 150, null);
            }
        }, delay);
    }
    private static void doIncrement(final Context act, int strId, int step, final boolean toast, final int soundDelay, Boolean isUnlocked) {
        // Returns without doing anything when nobody is signed in to Google Play Games.
        GoogleSignInAccount signIn = GoogleSignIn.getLastSignedInAccount(act.getApplicationContext());
        if (signIn == null) return;

        if (!toast) {
            // Fire-and-forget path: the increment is handed to the client with no state check, no
            // result listener and no sound.
            Games.getAchievementsClient(act.getApplicationContext(), GoogleSignIn.getLastSignedInAccount(act.getApplicationContext())).increment(act.getString(strId), step);
        } else {
            final AchievementsClient client = Games.getAchievementsClient(act.getApplicationContext(), GoogleSignIn.getLastSignedInAccount(act.getApplicationContext()));
            final String ach = act.getString(strId);

            if (isUnlocked == null) {//devi cercarlo
                final int stringId = strId;
                final int aSteps = step;
                final boolean aToast = toast;
                // The lookup is asynchronous, and the callback re-enters with a non-null result,
                // so the next pass takes one of the branches below instead of querying again. When
                // the result is true nothing further happens, so an already unlocked achievement
                // gets no increment and no sound.
                isUnlocked(client, ach, new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        incrementAchievement(act, stringId, aSteps, aToast, soundDelay, result);
                    }
                });
            } else if (!isUnlocked) {
                //se ancora non sbloccato, incrementa realmente
                client.incrementImmediate(ach, step).addOnCompleteListener(
                        new IncrementCompleteListener(
                                client, ach, act, soundDelay));
            }
        }
    }

    public static void unlockWithDefaultDelay(final Context act, int stringId) {
        // Waits 400 ms by default before unlocking.
        unlockAfterDelay(act, stringId, 400);
    }

    public static void unlockAfterDelay(final Context act, final int stringId, int delay) {
        // A zero delay unlocks synchronously on the calling thread with no Handler; any other
        // delay posts to the main Looper, as in incrementAfterDelay.
        if (delay == 0) doUnlock(act, stringId, true, 150, null);
        else {
            // Throws when the current thread already has a Looper
            try {
                Looper.prepare();
            } catch (Exception e) {
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AchievementsEngine.unlockAchievement(act, stringId, true, 150, null);
                }
            }, delay);
        }
    }

    /**
     * Follows the same flow as doIncrement; with toast on, an already unlocked achievement is left
     * untouched, so the sound plays only on the call that first unlocks it.
     */
    private static void doUnlock(final Context act, int strId, boolean toast, final int soundDelay, Boolean isUnlocked) {
        GoogleSignInAccount signIn = GoogleSignIn.getLastSignedInAccount(act.getApplicationContext());
        if (signIn == null) return;

        if (!toast) {
            Games.getAchievementsClient(act.getApplicationContext(), GoogleSignIn.getLastSignedInAccount(act.getApplicationContext())).unlock(act.getString(strId));
        } else {
            final AchievementsClient client = Games.getAchievementsClient(act.getApplicationContext(), GoogleSignIn.getLastSignedInAccount(act.getApplicationContext()));
            final String ach = act.getString(strId);

            if (isUnlocked == null) {//devi cercarlo
                final int stringId = strId;
                boolean aToast = toast;
                isUnlocked(client, ach, new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        unlockAchievement(act, stringId, aToast, soundDelay, result);
                    }
                });
            } else if (!isUnlocked) {
                //se ancora non sbloccato, sblocca realmente
                client.unlockImmediate(act.getString(strId)).addOnCompleteListener(
                        new UnlockCompleteListener(client, ach, act, soundDelay));
            }
        }
    }

    public static void configurePopupsForActivity(Activity act) {
        if (act == null) return;
        // android.R.id.content is the activity's content root, so popups appear over the whole
        // screen content.
        AchievementsEngine.configurePopups(act, act.findViewById(android.R.id.content));
    }

    /**
     * Makes Games show its popups over the given view, anchored at the top centre; a null argument
     * or no signed-in account leaves the popup settings unchanged.
     */
    public static void configurePopups(Context act, View view) {
        if (act == null || view == null) return;
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(act.getApplicationContext());
        if (signedInAccount == null) return;

        GamesClient p = Games.getGamesClient(act.getApplicationContext(), signedInAccount);
        p.setViewForPopups(view);
        p.setGravityForPopups(Gravity.TOP | Gravity.CENTER);

        p.setViewForPopups(view);
        p.setGravityForPopups(Gravity.TOP | Gravity.CENTER);
    }

    private static void playSound(final Context context, int delay) {
        // new Handler() binds to the calling thread's Looper, so the caller must run on a Looper
        // thread; the Task listeners that reach this point run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // MediaPlayer.create returns null when it fails; that error, like any other
                    // here, is swallowed so a missing sound never breaks the achievement flow.
                    MediaPlayer mp = MediaPlayer.create(context, R.raw.sound_achievement_2);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer p) {
                            // Frees the player once the clip has finished.
                            p.release();
                        }
                    });
                    mp.start();
                } catch (Exception e) {
                }
            }
        }, delay);
    }
}
