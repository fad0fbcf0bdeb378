/*
 * Background task that joins the stored item ids into one list, passes it to the database's
 * removeSpellsFromBook, and then reports to an export listener. Like WriteCharacterTask, it
 * attaches itself to an AsyncTaskFragment in its constructor and starts at once. It marks the
 * fragment busy before running and resets it when it finishes or is cancelled.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class SaveItemsTask extends AsyncTask implements ProgressListener {
    Context context;
    AsyncTaskFragment fragment;
    ArrayList items;
    ExportListener listener;

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    /**
     * Stops without touching the database when already cancelled; the result is always null, so
     * the listener receives a null Bundle.
     */
    protected Bundle saveItems(String... strings) {
        if (isCancelled()) return null;

        CharacterDatabase database = CharacterDatabase.getInstance(context);

        database.removeSpellsFromBook(Utils.joinIntList(items), true);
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
        // The listener is called unconditionally here, so it must be non-null.
        listener.onTaskComplete(this, result, getActivity());
    }

    protected void updateProgress(Void... progresses) {
        if (fragment.task == null || isCancelled()) return;
        fragment.getProgressKey();
    }

    public SaveItemsTask(AsyncTaskFragment fragment, ExportListener listener, ArrayList ids) {
        // Returns early when the fragment already holds a task, leaving this task unstarted.
        if (fragment.task != null) return;
        this.listener = listener;
        this.fragment = fragment;
        // The application context is taken now, so fragment.getActivity() must be non-null when
        // the task is created.
        context = fragment.getActivity().getApplicationContext();
        fragment.attachTask(this, this);

        items = ids;
        execute(new String[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return saveItems((String[]) params);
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
        fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Object[] progresses) {
        updateProgress((Void[]) progresses);
    }
}
