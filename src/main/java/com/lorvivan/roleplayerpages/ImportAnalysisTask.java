/*
 * Imports a file from a Uri on a background thread through ShareExporter. Meanwhile the owning
 * AsyncTaskFragment shows a progress or library-loading dialog. The constructor attaches the task
 * to the fragment and starts it at once. The importer's byte code is turned into a message, and
 * both are packed into a Bundle. The fragment is reset before the Bundle reaches the
 * ExportListener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

public class ImportAnalysisTask extends AsyncTask<String, Void, Bundle> implements ProgressReporter {

    private boolean loadingLibrary;
    AsyncTaskFragment fragment;
    ExportListener listener;
    Uri uri;
    ShareExporter importer;
    /**
     * Pause taken before importing; library loading sets it to 0 so there is no wait.
     */
    private int delayMillis = 250;
    Context context;

    public ImportAnalysisTask(AsyncTaskFragment fragment, ExportListener listener, Uri inputUri, ShareExporter shareImporter, boolean isLoadingLibrary, Context instanceContext) {
        // If fragment.task is already set, the constructor returns before storing any field or
        // calling execute(), so no import runs.
        if (fragment.task != null)
            return;
        this.listener = listener;
        this.fragment = fragment;
        fragment.attachTask(this, this);
        loadingLibrary = isLoadingLibrary;

        uri = inputUri;
        importer = shareImporter;
        context = instanceContext;

        if (loadingLibrary)
            delayMillis = 0;
        // Runs with no arguments, so importData is always empty; the import reads its input only
        // from uri.
        execute();
    }

    @Override
    protected Bundle doInBackground(String... importData) {

        return analyzeImport(importData);
    }

    @Override
    public void onProgress() {
        publishProgress();
    }

    protected Bundle analyzeImport(String... importData) {
        try {
            // The pause runs on the worker thread; an interruption only ends the pause early.
            Thread.sleep(delayMillis);
        } catch (Exception ignored) {
            //don't care
        }
        byte result;
        // Starts from the generic failure text. Codes 0, 1 and 2 replace it with a specific error,
        // and any other code keeps this text.
        String resultText = getContext().getString(R.string.import_progress_failed);

        // The import itself runs here, on the background thread.
        result = importer.importFile(uri);
        switch (result) {
            case 0:
                AppUtils.logDebug("AsyncAnalisiImportDati doInBackground risultato: " + result);
                resultText = getContext().getString(R.string.error_opening_file);
                break;
            case 1:
                AppUtils.logDebug("AsyncAnalisiImportDati doInBackground risultato: " + result);
                resultText = getContext().getString(R.string.error_file_dbtype);
                break;
            case 2:
                AppUtils.logDebug("AsyncAnalisiImportDati doInBackground risultato: " + result);
                resultText = getContext().getString(R.string.error_file_rpp_invalid);
                break;
        }

        Bundle bu = new Bundle();
        // The raw code travels with the message, so the listener can branch on the number rather
        // than the text.
        bu.putByte("result", result);
        bu.putString("resultMsg", resultText);
        return bu;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        fragment.idle = false;
        // Queues a progress update, so the dialog is shown before the background work begins.
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        showProgressDialog(values);
    }

    protected void showProgressDialog(Void... values) {
        // A fragment that has already been reset ignores late updates.
        if (fragment.task == null)
            return;
        // Builds a dialog only when none is currently showing, so repeated updates reuse the same
        // one.
        if (fragment.progressDialog == null || !fragment.progressDialog.isShowing()) {
            if (loadingLibrary)
                fragment.progressDialog = ConfirmDialog.createLoadingText(fragment.getContext(), fragment.getContext().getString(R.string.loading_library_title), fragment.getContext().getString(R.string.loading_library_text), null);
            else
                fragment.progressDialog = new ProgressDialog(fragment.getActivity(), R.style.MioDialog).showAnimated();
        }
        // Figures are pushed only in non-library mode, and only when fragment.getProgressKey() is not -1. The
        // cast relies on progressDialog holding the ProgressDialog that the non-library branch creates.
        if (!loadingLibrary && fragment.getProgressKey() != -1)
            ((ProgressDialog) fragment.progressDialog).updateProgress(fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
    }

    @Override
    protected void onPostExecute(Bundle result) {
        handleResult(result);
    }

    protected void handleResult(Bundle result) {
        // fragment.reset() runs before the listener hears the result. The listener always receives
        // null for the activity.
        fragment.reset();
        listener.onTaskComplete(ImportAnalysisTask.this, result, null);
    }

}
