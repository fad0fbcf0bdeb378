/*
 * Runs a spell delete as an AsyncTask tied to an AsyncTaskFragment, following the same attach,
 * progress and finish steps as DeleteDataTask. The constructor attaches the task and starts it.
 * The background step builds a filter from the selected items and deletes the matching spells.
 * onPostExecute then resets the fragment and notifies the listener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class ExportDataTask2 extends AsyncTask implements ProgressReporter {
    Context context;
    AsyncTaskFragment fragment;

    ArrayList selectedItems;

    String exportName;

    ExportListener callback;

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    protected Bundle exportInBackground(String... paths) {
        if (isCancelled()) {
            return null;
        }

        // The id filter is built from the selected items, the name passed in as toPath and
        // "Magie", then handed to deleteSpells.
        String originalFilter = CharacterDatabase.getInstance(context).buildIdListFilter(selectedItems, exportName, "Magie");

        CharacterDatabase.getInstance(context).deleteSpells(originalFilter, true);

        // Always returns null, so the listener always receives a null Bundle.
        return null;
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    protected void onExportCancelled(Bundle args) {
        fragment.reset();
    }

    protected void onExportFinished(Bundle args) {
        fragment.reset();

        // callback is used without a null check, so the constructor must be given a listener.
        callback.onTaskComplete(this, args, getActivity());
    }

    protected void updateProgress(Void... values) {
        if (fragment.task != null && !isCancelled()) {
            fragment.getProgressKey();
        }
    }

    public ExportDataTask2(AsyncTaskFragment fragment, ExportListener callback, ArrayList incantesimi, String toPath) {
        if (fragment.task != null) {
            return;
        }

        this.callback = callback;
        this.fragment = fragment;
        // Stores the application context, which the database calls use on the worker thread.
        context = fragment.getActivity().getApplicationContext();

        fragment.attachTask(this, this);

        selectedItems = incantesimi;

        exportName = toPath;

        execute(new String[0]);
    }

    @Override
    protected Object doInBackground(Object[] paths) {
        return exportInBackground((String[]) paths);
    }
    @Override
    protected void onCancelled(Object result) {
        onExportCancelled((Bundle) result);
    }
    @Override
    protected void onPostExecute(Object result) {
        onExportFinished((Bundle) result);
    }
    @Override
    protected void onPreExecute() {
        if (isCancelled()) {
            return;
        }
        fragment.idle = false;

        onProgress();
    }
    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Void[]) values);
    }
}
