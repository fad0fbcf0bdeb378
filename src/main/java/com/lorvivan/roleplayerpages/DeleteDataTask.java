/*
 * Runs a character delete by key as an AsyncTask tied to an AsyncTaskFragment. The constructor
 * attaches the task, loads the dialog texts and starts it. onPreExecute marks the fragment busy
 * and publishes progress, so updateProgress shows the loading dialog. deleteData then works in the
 * background, and onPostExecute resets the fragment and hands the result Bundle to the
 * ExportListener. When the fragment already holds a task, the constructor returns before any of
 * this, so nothing runs.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public class DeleteDataTask extends AsyncTask implements ProgressReporter {
    private ExportListener callback;
    private AsyncTaskFragment fragment;

    private String dataKey;

    private ConfirmDialog progressDialog;
    private String progressTitle;
    private String progressMessage;

    /**
     * Packs the outcome under the keys result, nuovaChiavePg and resultMsg.
     */
    private Bundle buildResult(boolean result, int newCharacterKey, String resultMsg) {
        Bundle args = new Bundle();
        args.putBoolean("result", result);
        args.putInt("nuovaChiavePg", newCharacterKey);
        args.putString("resultMsg", resultMsg);

        return args;
    }

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    protected Bundle deleteData(String... paths) {
        if (isCancelled()) {
            return null;
        }

        // Re-attaches from the worker thread, then pauses 100 ms; an interrupt just ends the pause
        // early.
        fragment.attachTask(this, this);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}

        boolean success = false;
        int nuovaChiavePg = -1;

        // A blank or null key skips the delete, giving success false with key -1; otherwise
        // nuovaChiavePg is the count returned by countMatchingRows.
        if (Utils.hasNonBlankText(dataKey)) {
            nuovaChiavePg = CharacterDatabase.getInstance(getContext()).countMatchingRows(dataKey);
            // The deleted characters' dice sets may have lost their owner: cleared on quit.
            CharacterDatabase.getInstance(getContext()).scheduleOrphanDiceCleanup();
            PartyEngine.addDeletedCharacter(getContext(), dataKey);
            success = true;
        }

        return buildResult(success, nuovaChiavePg, "");
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getContext();
    }

    /**
     * The listener is not told about a cancel; result is null if deleteData saw the cancel at its
     * start.
     */
    protected void onDeleteCancelled(Bundle result) {
        fragment.reset();
    }

    protected void onDeleteFinished(Bundle result) {
        fragment.reset();

        if (callback != null) {
            callback.onTaskComplete(this, result, getActivity());
        }
    }

    protected void updateProgress(Void... values) {
        if (fragment.task != null && !isCancelled()) {
            // A new dialog is made when there is none or the fragment's dialog is no longer
            // showing; otherwise the open one is updated, and the returned dialog is stored back
            // on the fragment.
            if ((progressDialog == null) || (fragment.progressDialog == null) || !fragment.progressDialog.isShowing()) {
                progressDialog = new ConfirmDialog(null);
            }

            fragment.progressDialog = progressDialog.updateLoadingDialog(fragment.getContext(), progressTitle, progressMessage, fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
        }
    }

    public DeleteDataTask(AsyncTaskFragment fragment, ExportListener callback, String dataKey) {
        if (fragment.task!=null) {
            return;
        }

        this.callback = callback;
        this.fragment = fragment;

        fragment.attachTask(this, this);

        this.dataKey = dataKey;

        progressTitle = getContext().getString(R.string.deleting_data);
        progressMessage = getContext().getString(R.string.wait_long_task);

        execute(new String[0]);
    }

    @Override
    protected Object doInBackground(Object[] paths) {
        return deleteData((String[]) paths);
    }
    @Override
    protected void onCancelled(Object result) {
        onDeleteCancelled((Bundle) result);
    }
    @Override
    protected void onPostExecute(Object result) {
        onDeleteFinished((Bundle) result);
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
