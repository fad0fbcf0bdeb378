/*
 * Saves a new spell on a background thread. Afterwards it links the spell to each class key listed
 * in the extras Bundle and may add it to that class's spell book. One combined spell-book record
 * is then written, and the new id is handed to the SpellBonusEditor. The constructor attaches the
 * task to the fragment and starts it; the fragment blocks a second task while one is attached.
 * When the work finishes the fragment is reset. Only a normal finish notifies the listener, with a
 * Bundle holding the id.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class SpellWriteTask extends AsyncTask<String, Void, Bundle> implements ProgressReporter {
    /**
     * Owner id passed to getOrInsertLibroMagia when a class key asks for the spell to be learned.
     */
    private int classId;
    // Spell data fields
    private String name, edition, dcKey, metamagic, handicap, url, lastModified, sources, description, dice, bonusMalus, extra;
    private int sourceId, mode, flags;
    private boolean ritual;
    /**
     * Per-class data: "chiavi" lists the class keys, and each key k has "k_circolo", "k_punti" and
     * "k_impara" entries.
     */
    private Bundle extras;
    private SpellBonusEditor writer;
    private String writingTitle;
    private String writingText;
    private AsyncTaskFragment fragment;
    private ExportListener listener;

    public SpellWriteTask(AsyncTaskFragment fragment, ExportListener listener, int classId, int mode, String name, String edition, boolean ritual, String dcKey, String metamagic, String handicap,
                          String url, String lastModified, int sourceId, String description, String sources, String dice, String bonusMalus, String extra, int flags, Bundle extras, SpellBonusEditor writer) {
        if (fragment.task != null)
            return;
        this.listener = listener;
        this.fragment = fragment;
        fragment.attachTask(this, this);
        // The fragment must be assigned first, because getContext() reads it through fragment.getContext().
        // Both strings are resolved here, on the constructing thread.
        writingTitle = getContext().getString(R.string.writing_data);
        writingText = getContext().getString(R.string.writing_text);
        this.name = name;
        this.edition = edition;
        this.dcKey = dcKey;
        this.metamagic = metamagic;
        this.handicap = handicap;
        this.url = url;
        this.lastModified = lastModified;
        this.sourceId = sourceId;
        this.description = description;
        this.sources = sources;
        this.dice = dice;
        this.bonusMalus = bonusMalus;
        this.extra = extra;
        this.classId = classId;
        this.mode = mode;
        this.ritual = ritual;
        this.extras = extras;
        this.flags = flags;
        this.writer = writer;
        // Start background task
        execute();
    }

    /**
     * The listener reads the new spell id under the key "result".
     */
    private Bundle createResultBundle(int resultSpellId) {
        Bundle result = new Bundle();
        result.putInt("result", resultSpellId);
        return result;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        return saveSpells(params);
    }

    @Override
    public void onProgress() {
        publishProgress();
    }

    protected Bundle saveSpells(String... params) {
        // A task cancelled before it starts writes nothing; AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (isCancelled())
            return null;

        // The source id is stored as a string, and an empty string is passed just before it.
        int spellId = CharacterDatabase.getInstance(getContext()).insertSpell(name, edition, ritual, dcKey, metamagic, handicap, url, lastModified, "", "" + sourceId, description, sources, dice, bonusMalus, extra, true, mode, flags);
        ArrayList<Integer> classKeys = extras.getIntegerArrayList("chiavi");
        if (classKeys != null) {
            String classKeysString = "";
            // For class key 5 this reads "5_circolo" and "5_punti", which Bundle.getInt gives as 0
            // when absent, and "5_impara", which defaults to false.
            for (int key : classKeys) {
                // Collects each key into one joined string, used for the single spell-book insert
                // after the loop.
                classKeysString = AppUtils.joinWithComma(classKeysString, "" + key);
                CharacterDatabase.getInstance(getContext()).insertClassSpell(spellId, key, extras.getInt(key + "_circolo"), extras.getInt(key + "_punti"), false);
                if (extras.getBoolean(key + "_impara", false))
                    CharacterDatabase.getInstance(getContext()).getOrInsertLibroMagia(classId, spellId, key, extras.getInt(key + "_circolo"), extras.getInt(key + "_punti"), null, false, false);
            }
            // Written once for all keys, and only when a "chiavi" list exists.
            CharacterDatabase.getInstance(getContext()).insertSpellBook(true, null, classKeysString, "" + spellId);
        }

        // The editor receives the id on the worker thread, before the listener runs.
        writer.setBonusValue(spellId);
        return createResultBundle(spellId);
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getContext();
    }

    @Override
    protected void onCancelled(Bundle result) {
        onCancelledResult(result);
    }

    @Override
    protected void onPreExecute() {
        // A task cancelled before starting skips clearing idle and publishing progress.
        if (isCancelled())
            return;
        fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        onProgress(values);
    }

    @Override
    protected void onPostExecute(Bundle result) {
        onResult(result);
    }

    /**
     * A cancelled task only resets the fragment; the listener is never told.
     */
    protected void onCancelledResult(Bundle result) {
        fragment.reset();
    }

    protected void onResult(Bundle result) {
        // The fragment is reset before the listener runs, so it can accept a new task at once.
        fragment.reset();
        if (listener != null)
            listener.onTaskComplete(SpellWriteTask.this, result, getActivity());
    }

    protected void onProgress(Void... values) {
        if (fragment.task == null || isCancelled())
            return;
    }
}
