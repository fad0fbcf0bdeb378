/*
 * Adds a list of spells to a target's book on an AsyncTask attached to an AsyncTaskFragment. The
 * constructor starts the task only when the fragment holds no task. onPreExecute marks the
 * fragment busy and publishes progress, so updateProgress can show a loading dialog. The
 * background step pauses briefly, then writes the joined spell ids through CharacterDatabase. On
 * completion or cancellation the fragment is reset, and on completion the listener is also
 * notified.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

/** Updates spell knowledge in the background while showing a progress dialog. */
public class SpellKnowledgeTask extends AsyncTask implements ProgressListener {
    AsyncTaskFragment fragment;
    Context context;
    ExportListener listener;
    ArrayList spellList;
    int targetId;

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    protected Bundle runInBackground(String... params) {
        // Cancellation is checked only before the pause and the write.
        if (isCancelled()) {
            return null;
        }
        try {
            // A 200 ms pause before the database write; an interrupt only ends the pause early.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
        }
        // spellList is joined into one id string first, and addSpellsToBook is called even when
        // the list is empty.
        CharacterDatabase.getInstance(this.context).addSpellsToBook(this.targetId, Utils.joinIntList(this.spellList));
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
        // The listener is called without a null check, so the task must be built with a non-null
        // callback.
        this.listener.onTaskComplete(this, bundle, getActivity());
    }

    protected void updateProgress(Void... progress) {
        if (this.fragment.task == null || isCancelled()) {
            return;
        }
        // The dialog is created only when none is showing, so repeated progress updates reuse it.
        if (this.fragment.progressDialog == null || !this.fragment.progressDialog.isShowing()) {
            AsyncTaskFragment asyncTaskFragment = this.fragment;
            asyncTaskFragment.progressDialog = ConfirmDialog.createLoadingText(asyncTaskFragment.getContext(), this.context.getString(R.string.spell_knowledge), this.context.getString(R.string.spell_knowledge_updating), null);
        }
        this.fragment.getProgressKey();
    }

    public SpellKnowledgeTask(AsyncTaskFragment asyncTaskFragment, ExportListener taskCallback, int targetId, ArrayList spellList) {
        // Returning early leaves the task unexecuted and its fields null.
        if (asyncTaskFragment.task != null) {
            return;
        }
        this.listener = taskCallback;
        this.fragment = asyncTaskFragment;
        // The application context is kept for string and database access during the task.
        this.context = asyncTaskFragment.getActivity().getApplicationContext();
        asyncTaskFragment.attachTask(this, this);
        this.spellList = spellList;
        this.targetId = targetId;
        execute(new String[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground((String[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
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
        this.fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((Void[]) progress);
    }
}
