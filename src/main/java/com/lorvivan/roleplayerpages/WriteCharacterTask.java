/*
 * Creates a new character in the database on a background thread and reports back through an
 * export listener. The constructor attaches the task to an AsyncTaskFragment and starts it at
 * once. writeCharacterData creates the character and adds a level row for each class id in values,
 * plus domain rows from stats. It then stores the character as the last used one and rebuilds the
 * ability links. A loading dialog held by the fragment shows progress, and both completion paths
 * reset the fragment.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class WriteCharacterTask extends AsyncTask implements ProgressListener {
    private ExportListener listener;
    private AsyncTaskFragment fragment;
    private ConfirmDialog progressDialog;

    /**
     * Inputs from the constructor: values maps class id strings to levels, stats holds per-class
     * domain id lists under domainKeyPrefix plus the class id, and previousIds maps a class id to
     * its previous id.
     */
    CharacterSheet characterRecord;
    String name;
    String alias;
    ContentValues values;
    Bundle stats;
    Bundle previousIds;
    String titleText;
    String messageText;
    String domainKeyPrefix = "domini_";

    private Context appContext;

    /**
     * Cached on first use; it needs fragment to be set, which is why the constructor assigns
     * fragment before reading the strings.
     */
    private Context getAppContext() {
        if (appContext == null) appContext = fragment.getContext().getApplicationContext();
        return appContext;
    }

    private CharacterDatabase getDatabase() {
        return CharacterDatabase.getInstance(getAppContext());
    }

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    protected Bundle writeCharacterData(String... strings) {
        int characterId;
        int previousId;
        ArrayList domainIds;

        if (isCancelled()) return null;

        // The first key in the key set's order is parsed as the id used to look up the edition; a
        // key that is not a number throws NumberFormatException.
        Object[] columns = values.keySet().toArray(new String[values.size()]);
        int editionId = Integer.parseInt((String) columns[0]);

        int type = getDatabase().getEdizione(editionId);
        // An unknown edition stops the write before any character row exists.
        if (type == -1) return null;

        characterId = getDatabase().createCharacter(type, name, characterRecord, alias, "M");
        int idStat;
        // Starts as all class ids joined; domain ids are appended below, and the combined list
        // decides whether class bonuses are inserted.
        String bonusTypes = Utils.joinStrings((String[]) columns);

        for (int i = 0; i < columns.length; i++) {
            idStat = Integer.parseInt((String) columns[i]);
            previousId = -1;

            // A previous id is kept only if it is itself one of the classes being written; for
            // example with values keys 3 and 7, an entry 7→3 links class 7 to 3, while 7→9 falls
            // back to -1.
            if (previousIds.containsKey("" + idStat)) {
                previousId = previousIds.getInt("" + idStat);
                if (!values.containsKey("" + previousId)) previousId = -1;
            }

            getDatabase().addCharacterLevel(characterId, idStat, values.getAsInteger((String) columns[i]), previousId);

            if (stats.containsKey(domainKeyPrefix + idStat)) {
                domainIds = stats.getIntegerArrayList(domainKeyPrefix + idStat);
                // Adds each domain at level 1 with its class as the previous id.
                for (int j = 0; j < domainIds.size(); j++) {
                    getDatabase().addCharacterLevel(characterId, (int) domainIds.get(j), 1, idStat);
                    bonusTypes = Utils.joinWithComma(bonusTypes, "" + domainIds.get(j));
                }
            }
        }

        if (getDatabase().hasBonusForTipoPg(bonusTypes)) {
            getDatabase().insertClassBonuses(true, true, true, false);
        }

        // Without an activity (rotated during the write) the same preferences are written through
        // the application context, so the new character still opens and keeps its colour.
        RolePlayerActivity activity = (RolePlayerActivity) getActivity();
        if (activity != null) activity.saveLastCharacter(characterId);
        else getAppContext().getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit().putInt("UltimoPgUtilizzato", characterId)
                .putInt("Pg_Color_" + characterId, Utils.getDefaultColor(getAppContext())).apply();
        PartyEngine.savePartyObsolete(getAppContext(), true);
        if (activity != null) activity.saveCharacterColor(characterId);
        // Runs after all inserts, so the rebuilt skill links include the new character.
        CharacterDatabase.rebuildCharacterAbilities(getDatabase().getDatabase());
        return null;
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    protected void finishCancelled(Bundle result) {
        fragment.reset();
    }

    protected void finishWithResult(Bundle result) {
        fragment.reset();
        if (listener != null)
            listener.onTaskComplete(this, result, getActivity());
    }

    protected void updateProgressDialog(Void... progresses) {
        if (fragment.task == null || isCancelled()) return;

        // Reuses the task's dialog only while the fragment's dialog is still showing; otherwise it
        // makes a new one. The result is stored back on the fragment for the next update.
        if (progressDialog == null || fragment.progressDialog == null || !fragment.progressDialog.isShowing())
            progressDialog = new ConfirmDialog(null);

        fragment.progressDialog = progressDialog.updateLoadingDialog(
                fragment.getContext(),
                titleText,
                messageText,
                fragment.getProgressKey(),
                fragment.getLastKey(),
                fragment.getProgressMessage()
        );
    }

    public WriteCharacterTask(AsyncTaskFragment fragment, ExportListener listener, String name, String alias, CharacterSheet character, ContentValues baseList, Bundle classesList, Bundle idsList) {
        // A fragment that already runs a task makes this constructor return early, so nothing is
        // set and execute is never called.
        if (fragment.task != null) return;
        this.listener = listener;
        this.fragment = fragment;
        // Attached before execute, so the fragment already holds the task when onPreExecute runs.
        fragment.attachTask(this, this);

        this.characterRecord = character;
        this.name = name;
        this.alias = alias;
        this.values = baseList;
        this.stats = classesList;
        this.previousIds = idsList;

        titleText = getAppContext().getString(R.string.writing_data);
        messageText = getAppContext().getString(R.string.writing_character_text);

        execute(new String[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return writeCharacterData((String[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        finishCancelled((Bundle) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishWithResult((Bundle) result);
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled()) return;
        // Marks the fragment busy and publishes an initial progress update, which shows the
        // loading dialog.
        fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Object[] progresses) {
        updateProgressDialog((Void[]) progresses);
    }
}
