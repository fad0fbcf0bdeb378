/*
 * Writes one talent row to the character database on a background thread while a loading dialog is
 * shown, then reports the row's pk to a listener. The constructor attaches the task to an
 * AsyncTaskFragment and starts it at once. onPreExecute marks the fragment busy and publishes
 * progress, so updateProgressDialog runs on the UI thread. doInBackground inserts the row and
 * calls setLevel, and onPostExecute resets the fragment and notifies the listener. The fragment
 * holds the running task and its dialog, which lets progress updates reuse a dialog that is still
 * showing.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public class DataWriteTask extends AsyncTask implements ProgressReporter {
    private ExportListener listener;
    private AsyncTaskFragment fragment;
    private ConfirmDialog progressDialog;
    private String titleText, messageText;

    private int taskId;
    private int itemPk;

    private ContentValues values = null;

    private LevelPickerItem callbacks;

    /**
     * The result carries the row pk under the key "taPk".
     */
    private Bundle buildResultBundle(int itemPk) {
        Bundle bundle = new Bundle();
        bundle.putInt("taPk", itemPk);
        return bundle;
    }

    @Override public void onProgress() {
        publishProgress(new Void[0]);
    }

    protected Bundle runInBackground(final String... params) {
        if (isCancelled()) {return null;}

        // Pauses 100 ms before writing; an interrupt only ends the pause early.
        try {Thread.sleep(100);} catch (InterruptedException exc) {}

        CharacterDatabase.getInstance(getContext()).insertTalentRow(
                itemPk,
                values.getAsString("nome"),
                values.getAsString("descrizione"),
                values.getAsBoolean("metamagia"),
                values.getAsBoolean("utilizzabile"),
                values.getAsBoolean("a_volonta"),
                values.getAsInteger("dc_pk"),
                values.getAsString("url"),
                values.getAsInteger("handicap"),
                values.getAsBoolean("custom"),
                taskId,
                values.getAsInteger("so_pk")
        );

        // setLevel is called on the worker thread, after the insert has returned.
        callbacks.setLevel(itemPk);

        return buildResultBundle(itemPk);
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getContext();
    }

    /**
     * A cancelled task only frees the fragment; the listener is not told.
     */
    protected void onTaskCancelled(Bundle resultData) {
        fragment.reset();
    }

    protected void onTaskFinished(Bundle resultData) {
        fragment.reset();
        if (listener != null)
            listener.onTaskComplete(this, resultData, getActivity());
    }

    protected void updateProgressDialog(Void... progress) {
        if ((fragment.task != null) && (!isCancelled())) {
            // A new dialog is created when there is none or when the fragment's dialog is missing
            // or no longer showing. Otherwise the existing one is updated with the fragment's
            // current progress key and message.
            if ((progressDialog == null) || (fragment.progressDialog == null) || (!fragment.progressDialog.isShowing()))
                progressDialog = new ConfirmDialog(null);
            fragment.progressDialog = progressDialog.updateLoadingDialog(fragment.getContext(), titleText, messageText, fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
        }
    }

    public DataWriteTask(AsyncTaskFragment mTaskFragment, ExportListener listener, int itemPk, int taskId, ContentValues values, LevelPickerItem callbacks) {
        // If the fragment already runs a task, construction stops here: no fields are set and
        // nothing is executed.
        if (mTaskFragment.task != null) return;

        this.listener = listener;
        this.fragment = mTaskFragment;
        mTaskFragment.attachTask(this, this);

        this.callbacks = callbacks;
        this.values = values;

        this.taskId = taskId;

        this.itemPk = itemPk;

        // These lookups go through getContext, which needs the fragment field assigned above.
        titleText = getContext().getString(R.string.writing_data);
        messageText = getContext().getString(R.string.writing_text);

        this.execute(new String[0]);
    }

    @Override protected Object doInBackground(Object[] requestPermissionDropIfMissing) {
        return runInBackground((String[]) requestPermissionDropIfMissing);
    }

    @Override protected void onCancelled(Object result) {
        onTaskCancelled((Bundle) result);
    }

    @Override protected void onPostExecute(Object result) {
        onTaskFinished((Bundle) result);
    }

    @Override protected void onPreExecute() {
        if (isCancelled()) {return;}

        fragment.idle = false;

        onProgress();
    }

    @Override protected void onProgressUpdate(Object[] requestPermissionDropIfMissing) {
        updateProgressDialog((Void[]) requestPermissionDropIfMissing);
    }
}
