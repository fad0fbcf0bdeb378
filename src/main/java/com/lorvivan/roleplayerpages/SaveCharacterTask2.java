/*
 * Writes an edited character to the database on an AsyncTask attached to an AsyncTaskFragment,
 * which holds the running task and its progress dialog. The constructor stores the inputs and
 * starts execution. The background step renames the character, rewrites the marked stats, syncs
 * class levels and their domain links, and deletes level rows that were not written. It then
 * updates bonuses and flags and saves the images. The UI-thread callbacks show the loading dialog
 * before the work starts, reset the fragment afterwards, and notify the listener when the task
 * completes.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/** Saves a character's stats, class levels and images in the background while showing a progress dialog. */
public class SaveCharacterTask2 extends AsyncTask implements ProgressListener {
    /**
     * Prefix of extraIds keys whose integer lists hold domain ids for one class type; type 7 uses
     * "domini_7".
     */
    private String domainPrefix;
    private Bundle extraIds;
    private AsyncTaskFragment fragment;
    private ExportListener listener;
    /**
     * When true, the hit_dice stat is stored with an empty label.
     */
    private boolean onlyMissing;
    private ConfirmDialog progressDialog;
    /**
     * Maps a class type id, used as a string key, to a linked type id; the link is used only if
     * values also holds that linked type.
     */
    private Bundle spellIds;
    private CharacterSheet sourceData;
    private String characterKey;
    private int characterId;
    /**
     * Class levels keyed by type id as a string, so "7" mapped to 3 means level 3 in type 7.
     */
    private ContentValues values;
    private String writingTitle;
    private String writingText;

    public SaveCharacterTask2(AsyncTaskFragment asyncTaskFragment, ExportListener taskCallback, int characterId, String characterKey, CharacterSheet character, ContentValues classLevels, Bundle extraIds, Bundle spellIds, boolean onlyMissing) {
        this.domainPrefix = "domini_";
        // If the fragment already holds a task, the constructor returns here. The object then
        // stays unconfigured and is never executed, so no second task starts.
        if (asyncTaskFragment.task != null) {
            return;
        }
        this.listener = taskCallback;
        this.fragment = asyncTaskFragment;
        asyncTaskFragment.attachTask(this, this);
        this.sourceData = character;
        this.characterKey = characterKey;
        this.values = classLevels;
        this.characterId = characterId;
        this.extraIds = extraIds;
        this.spellIds = spellIds;
        this.onlyMissing = onlyMissing;
        // The dialog texts are loaded once here and reused by every progress update.
        this.writingTitle = getAppContext().getString(R.string.writing_data);
        this.writingText = getAppContext().getString(R.string.writing_character_text);
        // An AsyncTask can be executed only once; calling execute again on this object throws.
        execute(new String[0]);
    }

    private Context appContext;

    private Context getAppContext() {
        // Cached on first use, so the fragment must still have a context at that point.
        if (this.appContext == null) this.appContext = this.fragment.getContext().getApplicationContext();
        return this.appContext;
    }

    private CharacterDatabase getDatabase() {
        return CharacterDatabase.getInstance(getAppContext());
    }

    private boolean isMissingRecord(CharacterDatabase db, int typeId) {
        // A result of -1 means no level row exists yet for this type.
        return db.findLevelId(this.characterId, typeId) == -1;
    }

    private boolean isMissingLink(CharacterDatabase db, int spellId, int levelId) {
        // A result of -1 means no level row links this domain id to the class type yet.
        return db.findSpecializedLevelId(this.characterId, spellId, levelId) == -1;
    }

    private void saveBackgroundAndIcon() {
        // A missing blob comes back as null, and saveStatImage is called for both images
        // regardless.
        byte[] background = this.sourceData.getBlobValue("pg_background", null);
        byte[] icon = this.sourceData.getBlobValue("pg_icon", null);
        getDatabase().saveStatImage(this.characterId, this.characterKey, "pg_background", background);
        getDatabase().saveStatImage(this.characterId, this.characterKey, "pg_icon", icon);
    }

    @Override
    public void onProgress() {
        // publishProgress queues onProgressUpdate on the UI thread, which draws or refreshes the
        // dialog.
        publishProgress(new Void[0]);
    }

    protected Bundle runInBackground(String... params) {
        // Cancellation is checked only here; once writing begins, the method runs to its end.
        if (isCancelled()) {
            return null;
        }
        // A null key skips the rename; the same key is also written into every inserted stat row.
        if (this.characterKey != null) {
            getDatabase().renameCharacter(this.characterId, this.characterKey);
        }
        CharacterSheet characterSheet = this.sourceData;
        if (characterSheet == null) {
            return null;
        }
        // These two stats are deleted when the sheet lacks them, since the loop below only visits
        // stats the sheet still holds.
        String[] optionalKeys = {"pg_companion_of", "sources_handbooks"};
        for (int i = 0; i < 2; i++) {
            String optionalKey = optionalKeys[i];
            if (!characterSheet.hasValue(optionalKey)) {
                getDatabase().deletePersonaggioStat(this.characterId, optionalKey);
            }
        }
        Iterator it = this.sourceData.getAllValues().iterator();
        // Stays -1 unless a pg_companion_of stat is seen; -1 means the companion value is left
        // untouched.
        int companionOf = -1;
        while (it.hasNext()) {
            CharacterStat characterStat = (CharacterStat) it.next();
            String key = characterStat.getStatKey();
            boolean isUsed = characterStat.isUsed(this.sourceData);
            String labelOr = characterStat.getLabelOr("");
            int bonus = characterStat.getBonus();
            ArrayList entries = characterStat.getAllEntries();
            boolean storeEntries = true;
            // This is a switch on a String, so a null stat key would throw a NullPointerException
            // here.
            switch (key) {
                case "hit_dice":
                    if (this.onlyMissing) {
                        labelOr = "";
                    }
                    break;
                case "pg_icon":
                case "pg_background":
                    // Images are saved separately
                    storeEntries = false;
                    break;
                case "pg_companion_of":
                    // A formula of "12" gives companionOf 12; if several such stats occur, the
                    // last one wins.
                    companionOf = Utils.parseIntOr(-1, characterStat.getFormulaOr("-1"));
                    break;
            }
            // Only marked stats are rewritten. The old rows for the key are deleted first, then
            // one row is inserted per character-category entry, so repeated saves do not duplicate
            // rows.
            if (storeEntries && characterStat.isMarked()) {
                getDatabase().deletePersonaggioStat(this.characterId, key);
                Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    CategoryItem categoryItem = (CategoryItem) entryIterator.next();
                    if (categoryItem.isCharacterCategory()) {
                        boolean selected = categoryItem.isEnabled();
                        // The entry's enabled state is stored as the selected value, next to the
                        // shared bonus, label and used flag.
                        CharacterDatabase.insertCharacterStat(getDatabase().getDatabase(), this.characterId, this.characterKey, key, categoryItem.getFormulaOr(""), bonus, labelOr, isUsed, selected);
                    }
                }
            }
        }
        if (companionOf != -1) {
            getDatabase().setCompanionValue(this.characterId, companionOf);
        }
        getDatabase().reloadLinkedData();
        // Each key is parsed with Integer.parseInt, so a non-numeric key throws
        // NumberFormatException and ends the save.
        String[] levelKeys = this.values.keySet().toArray(new String[this.values.size()]);
        ArrayList<Integer> keptIds = new ArrayList<>();
        String addedTypes = "";
        long rowId = 0;
        for (int i = 0; i < levelKeys.length; i++) {
            int typeId = Integer.parseInt(levelKeys[i]);
            // If spellIds maps "7" to 9, type 7 is linked to type 9 only when values also holds
            // "9"; otherwise the link is -1.
            int linkedType = this.spellIds.containsKey("" + typeId) ? this.spellIds.getInt("" + typeId) : -1;
            if (!this.values.containsKey("" + linkedType)) {
                linkedType = -1;
            }
            // Ids of newly added types are appended to addedTypes through joinWithComma, and
            // checked for class bonuses after the loop.
            if (isMissingRecord(getDatabase(), typeId)) {
                addedTypes = Utils.joinWithComma(addedTypes, "" + typeId);
                rowId = getDatabase().addCharacterLevel(this.characterId, typeId, this.values.getAsInteger("" + typeId), linkedType);
            } else {
                rowId = getDatabase().updateClassLevel(this.characterId, typeId, linkedType, this.values.getAsInteger("" + typeId));
            }
            // Every row id written here, whether new or updated, is kept; any level row not in
            // keptIds is deleted below.
            keptIds.add(Integer.valueOf((int) rowId));
            // Domain ids stored under the prefixed key are saved as level-1 rows linked to this
            // class type.
            if (this.extraIds.containsKey(this.domainPrefix + typeId)) {
                ArrayList<Integer> domainIds = this.extraIds.getIntegerArrayList(this.domainPrefix + typeId);
                for (int j = 0; j < domainIds.size(); j++) {
                    if (isMissingLink(getDatabase(), domainIds.get(j).intValue(), typeId)) {
                        addedTypes = Utils.joinWithComma(addedTypes, "" + domainIds.get(j).intValue());
                        rowId = getDatabase().addCharacterLevel(this.characterId, domainIds.get(j).intValue(), 1, typeId);
                    } else {
                        rowId = getDatabase().setLevel(this.characterId, domainIds.get(j).intValue(), typeId, 1);
                    }
                    keptIds.add(Integer.valueOf((int) rowId));
                }
            }
        }
        // Walks all level rows of the character and removes those not written above, adding their
        // types to changedTypes.
        Cursor characterLevels = getDatabase().getCharacterLevels(this.characterId);
        characterLevels.moveToFirst();
        // changedTypes starts with every saved type, so the bonus check covers both saved and
        // removed types.
        String changedTypes = Utils.joinStrings(levelKeys);
        boolean removedLevel = false;
        for (int i = 0; i < characterLevels.getCount(); i++) {
            int levelRowId = characterLevels.getInt(0);
            int levelType = characterLevels.getInt(characterLevels.getColumnIndex("ChiaveTipoPg"));
            if (!keptIds.contains(levelRowId)) {
                getDatabase().deleteLevel(levelRowId, false, false);
                changedTypes = Utils.joinWithComma(changedTypes, "" + levelType);
                removedLevel = true;
            }
            characterLevels.moveToNext();
        }
        characterLevels.close();
        // Class bonuses are inserted only when one of the newly added types has bonuses.
        if (getDatabase().hasBonusForTipoPg(addedTypes)) {
            getDatabase().insertClassBonuses(false, false, false, false);
        }
        if (getDatabase().hasBonusForTipoPg(changedTypes)) {
            CharacterDatabase database = getDatabase();
            // When a level was removed, the fourth and fifth flags become false and import data is
            // cleared.
            boolean noneRemoved = !removedLevel;
            database.updateCharacterFlags(false, true, true, noneRemoved, noneRemoved, true, true, true, true);
            if (removedLevel) {
                getDatabase().clearImportData(true, true);
            }
        } else {
            // If no changed type has bonuses, the first two flags are false and the remaining
            // seven are true.
            getDatabase().updateCharacterFlags(false, false, true, true, true, true, true, true, true);
        }
        saveBackgroundAndIcon();
        // Marks this character's row in Personaggi as modified once all writes are done.
        getDatabase().markTableModified("Personaggi", "" + this.characterId);
        // The result is always null, so handleResult and handleCancelled receive a null bundle.
        return null;
    }

    public Activity getActivity() {
        return this.fragment.getActivity();
    }

    protected void handleCancelled(Bundle bundle) {
        this.fragment.reset();
    }

    protected void handleResult(Bundle bundle) {
        this.fragment.reset();
        ExportListener taskCallback = this.listener;
        // The listener is optional here; a null callback skips notification.
        if (taskCallback != null) {
            taskCallback.onTaskComplete(this, bundle, getActivity());
        }
    }

    protected void updateProgress(Void... progress) {
        // Skips the update once the fragment has dropped its task or this task is cancelled.
        if (this.fragment.task == null || isCancelled()) {
            return;
        }
        Dialog dialog;
        // A new ConfirmDialog is created when none exists yet or the fragment's dialog is missing
        // or hidden; otherwise the existing one is updated.
        if (this.progressDialog == null || (dialog = this.fragment.progressDialog) == null || !dialog.isShowing()) {
            this.progressDialog = new ConfirmDialog(null);
        }
        AsyncTaskFragment asyncTaskFragment = this.fragment;
        // The fragment stores the returned dialog, so the next update can test whether it is still
        // showing.
        asyncTaskFragment.progressDialog = this.progressDialog.updateLoadingDialog(asyncTaskFragment.getContext(), this.writingTitle, this.writingText, this.fragment.getProgressKey(), this.fragment.getLastKey(), this.fragment.getProgressMessage());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params come from execute(new String[0]), so the cast to String[] holds.
        return runInBackground((String[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        // AsyncTask calls this on the UI thread instead of onPostExecute when the task was
        // cancelled.
        handleCancelled((Bundle) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Bundle) result);
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled()) {
            return;
        }
        // Marks the fragment busy and publishes a first progress update, so the dialog appears
        // before the background work.
        this.fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((Void[]) progress);
    }
}
