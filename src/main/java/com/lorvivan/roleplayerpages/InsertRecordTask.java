/*
 * Inserts one ability row off the UI thread and reports the new key. The constructor attaches
 * itself to an AsyncTaskFragment and starts execution at once. doInBackground reads the fields
 * from ContentValues and calls CharacterDatabase.insertAbility, returning the new id in a Bundle
 * under "abPk". onPreExecute marks the fragment busy and publishes progress, which shows or
 * updates a loading dialog. Completion and cancellation both reset the fragment, and only
 * completion calls the ExportListener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public class InsertRecordTask extends AsyncTask<String, Void, Bundle> implements ProgressReporter {
    private ConfirmDialog dialogHolder;
    private ExportListener callback;
    private AsyncTaskFragment fragment;
    private ContentValues values;
    private String dialogTitle;
    private String dialogMessage;
    private int typeId;

    private Bundle buildPkBundle(int newRecordId) {
        Bundle bundle = new Bundle();
        bundle.putInt("abPk", newRecordId);
        return bundle;
    }

    @Override
    public void onProgress() {
        // publishProgress leads to onProgressUpdate on the UI thread, which calls updateProgress.
        publishProgress();
    }

    /**
     * A task cancelled before it runs returns null, and onCancelled then receives that null.
     */
    protected Bundle insertRecord(String... params) {
        if (isCancelled()) {
            return null;
        } else {
            try {
                // Pauses for 100 ms; an interruption is ignored and the insert still runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            String skillName = values.getAsString("nome");
            String skillDescription = values.getAsString("descrizione");
            String skillUrl = values.getAsString("url");
            // getAsInteger and getAsBoolean return null for a missing key, so "stat", "so_pk" and
            // "senza_addestram" must be present or unboxing throws.
            int skillStat = values.getAsInteger("stat");
            int skillCategoryId = values.getAsInteger("so_pk");
            boolean noTraining = values.getAsBoolean("senza_addestram");
            return buildPkBundle(CharacterDatabase.getInstance(getContext())
                    .insertAbility(skillName, skillDescription, skillStat, noTraining, skillUrl, typeId, skillCategoryId));
        }
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getContext();
    }

    protected void handleCancel(Bundle result) {
        fragment.reset();
    }

    protected void handleResult(Bundle result) {
        fragment.reset();
        if (callback != null) {
            callback.onTaskComplete(this, result, getActivity());
        }
    }

    protected void updateProgress(Void... values) {
        if (fragment.task != null && !isCancelled()) {
            // A new dialog holder is made when there is none or the fragment's dialog is not
            // showing; otherwise the existing dialog is updated in place.
            if (dialogHolder == null || fragment.progressDialog == null || !fragment.progressDialog.isShowing())
                dialogHolder = new ConfirmDialog(null);
            fragment.progressDialog = dialogHolder.updateLoadingDialog(fragment.getContext(), dialogTitle, dialogMessage, fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
        }
    }

    public InsertRecordTask(AsyncTaskFragment fragment,
                            ExportListener callback,
                            int typeId,
                            ContentValues values) {
        /* se un task è già in corso non fa niente */
        if (fragment.task != null) {
            return;
        }

        this.callback = callback;
        this.fragment = fragment;
        // Must come before getContext below, which reads through the fragment.
        fragment.attachTask(this, this);
        this.values = values;
        this.typeId = typeId;
        dialogTitle = getContext().getString(R.string.writing_data);
        dialogMessage = getContext().getString(R.string.writing_text);
        // Runs with no parameters; insertRecord does not read params.
        execute();
    }

    @Override
    protected Bundle doInBackground(String... params) {
        return insertRecord(params);
    }

    @Override
    protected void onCancelled(Bundle bundle) {
        handleCancel(bundle);
    }

    @Override
    protected void onPostExecute(Bundle result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled()) return;
        // Marks the fragment busy before the first progress update.
        fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        updateProgress(values);
    }
}
