/*
 * Saves one record through CharacterDatabase.updateSpell in an AsyncTask tied to an
 * AsyncTaskFragment, showing a loading dialog while it runs. The constructor starts work only when
 * the fragment has no task; it then stores every value, attaches itself and executes at once. In
 * the background it updates the row, writes the editor's bonus value and, when hasSpellKeys is
 * set, syncs per-key entries by comparing the "chiavi" lists of the selected and original Bundles.
 * Both completion paths reset the fragment, and a normal finish then notifies the ExportListener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class SaveCharacterTask extends AsyncTask implements ProgressReporter {
    private ConfirmDialog dialogHelper;
    private ExportListener callback;
    private AsyncTaskFragment fragment;
    private int characterId;
    private String name;
    private String description;
    private int level;
    private boolean primary;

    private String title;
    private String message;
    private String subtitle;
    private String category;
    private String source;
    private String range;
    private String duration;
    private String components;
    private String material;
    private String castingTime;
    private String school;
    private String notes;
    private int sortOrder;

    private boolean hasSpellKeys;
    private Bundle selectedBundle;
    private Bundle originalBundle;
    private SpellBonusEditor editor;

    /**
     * publishProgress with no values causes onProgressUpdate, and so showProgressDialog, to run on
     * the UI thread.
     */
    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    protected Bundle saveInBackground(String... chg) {
        // A task cancelled before work begins returns null, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (isCancelled()) {
            return null;
        }

        CharacterDatabase db;
        try {
            // Waits 100 ms before touching the database; an interruption is ignored and the save
            // continues.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        db = CharacterDatabase.getInstance(getContext());

        // sortOrder is passed as text, with an empty string in the slot just before it.
        db.updateSpell(characterId,
                name,
                description,
                primary,
                subtitle,
                category,
                source,
                range,
                duration,
                "", "" + sortOrder,
                components,
                material,
                castingTime,
                school,
                notes,
                level
        );
        editor.setBonusValue(characterId);

        if (hasSpellKeys) {
            // Each key's circle and points are read from "<key>_circolo" and "<key>_punti"; for
            // key 3 those are "3_circolo" and "3_punti", and a missing entry reads as 0.
            ArrayList<Integer> keys = selectedBundle.getIntegerArrayList("chiavi");
            ArrayList<Integer> originalKeys = originalBundle.getIntegerArrayList("chiavi");
            if (keys != null) {
                // Keys that are new in this save are collected as comma-joined text for
                // insertSpellBook.
                String mieChiaviAggiunte = "";
                for (int key : keys) {
                    int circ = selectedBundle.getInt(key + "_circolo");
                    int puntIni = selectedBundle.getInt(key + "_punti");
                    // A key already present originally is updated in place; any other key is
                    // inserted.
                    if (originalKeys != null && originalKeys.contains(key)) {
                        db.updateTipoMagiaCircolo(characterId, key, circ, puntIni);
                    } else {
                        mieChiaviAggiunte = AppUtils.joinWithComma(mieChiaviAggiunte, key + "");
                        db.insertClassSpell(characterId, key, circ, puntIni, false);
                    }
                }
                // These refreshes run once after the loop, even when no key was added and the
                // joined text is empty.
                db.refreshSpellPowerCost(false);
                db.insertSpellBook(false, null, mieChiaviAggiunte, characterId + "");
                db.refreshBonusFlags(false, true, true);

            }

            // With original [2, 5] and selected [5, 7], key 5 is updated, 7 is inserted and 2 is
            // deleted here; a null selected list deletes every original key.
            if (originalKeys != null) {
                for (int originalKey : originalKeys) {
                    // elimino le chiavi che ho tolto
                    if (keys == null || !keys.contains(originalKey)) {
                        db.deleteMagicType(characterId, originalKey);
                    }
                }
            }
        }
        // The result is always null, so onPostExecute passes a null Bundle to the callback.
        return null;
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getContext();
    }

    protected void onCancelledResult(Bundle bundle) {
        fragment.reset();
    }

    /**
     * The fragment is reset before the callback runs, so the callback sees it with no running
     * task.
     */
    protected void onResultReady(Bundle bundle) {
        fragment.reset();
        if (callback != null) {
            callback.onTaskComplete(this, bundle, getActivity());
        }
    }

    protected void showProgressDialog(Void... result) {
        // Updates happen only while the fragment still holds a task and this task is not
        // cancelled.
        if (fragment.task != null && !isCancelled()) {
            // A new ConfirmDialog is made when none exists or the fragment's dialog is missing or
            // hidden; otherwise the existing helper updates the dialog in place.
            if (dialogHelper == null || fragment.progressDialog == null || !fragment.progressDialog.isShowing()) {
                dialogHelper = new ConfirmDialog(null);
            }
            // The returned dialog is stored back on the fragment, which the next call checks.
            fragment.progressDialog = dialogHelper.updateLoadingDialog(fragment.getContext(), title, message, fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
        }
    }

    public SaveCharacterTask(AsyncTaskFragment fragment,
                             ExportListener callback,
                             int characterId,
                             String name,
                             String description,
                             boolean primary,
                             String subtitle,
                             String category,
                             String source,
                             String range,
                             String duration,
                             int sortOrder,
                             String components,
                             String material,
                             String castingTime,
                             String school,
                             String notes,
                             int level,
                             boolean hasSpellKeys,
                             Bundle selectedBundle,
                             Bundle originalBundle,
                             SpellBonusEditor editor
    ) {
        // If the fragment already has a task, this object stays unstarted and all of its fields
        // stay unset.
        if (fragment.task == null) {
            this.callback = callback;
            this.fragment = fragment;
            fragment.attachTask(this, this);
            // getContext reads the fragment field, so the assignment just above must happen before
            // these lookups.
            title = getContext().getString(R.string.writing_data);
            message = getContext().getString(R.string.writing_text);
            this.characterId = characterId;

            this.name = name;
            this.description = description;
            this.subtitle = subtitle;
            this.category = category;
            this.source = source;
            this.range = range;
            this.duration = duration;
            this.sortOrder = sortOrder;
            this.components = components;
            this.material = material;
            this.castingTime = castingTime;
            this.school = school;
            this.notes = notes;
            this.primary = primary;

            this.selectedBundle = selectedBundle;
            this.originalBundle = originalBundle;
            this.hasSpellKeys = hasSpellKeys;
            this.level=level;
            this.editor = editor;
            // The String array reaches doInBackground unchanged, so the cast there holds.
            execute(new String[0]);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return saveInBackground((String[]) params);
    }

    @Override
    protected void onCancelled(Object obj) {
        onCancelledResult((Bundle) obj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onResultReady((Bundle) obj);
    }

    @Override
    protected void onPreExecute() {
        // After a cancellation nothing is shown and the fragment is not marked busy.
        if (isCancelled()) {
            return;
        }
        fragment.idle = false;
        // Shows the loading dialog before the background work begins.
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        showProgressDialog((Void[]) progress);
    }
}
