/*
 * Copies a file chosen by URI into the cache on a background thread, opens it as an SQLCipher
 * database and detects its file type. The outcome is reported as a Bundle. The owning
 * AsyncTaskFragment holds the task and its progress dialog, and the constructor starts execution
 * itself. onPreExecute publishes progress so the dialog appears; a cancel only resets the
 * fragment, while a normal finish also passes the Bundle to the ExportListener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseImportTask extends AsyncTask implements ProgressReporter {
    /**
     * Result codes used here: 1 is success with the detected type, and 2 is failure with type 0
     * and the exception message.
     */
    private Bundle buildResult(int result, int type, String message) {
        Bundle b = new Bundle();
        b.putInt("result", result);
        b.putInt("tipoFile", type);
        b.putString("resultMsg", message);
        return b;
    }

    /**
     * Pause before the work starts; loading a library sets it to 0.
     */
    private int delayMs = 350;
    private String dialogTitle;
    private String dialogMessage;
    private boolean loadingLibrary = false;

    ExportListener resultHandler;
    AsyncTaskFragment fragment;
    Context context;
    Uri uri;

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }
    protected Bundle importDatabase(String... file) {
        if (isCancelled())
            return null;

        // Aspetta un po' in modo da avere il tempo di mostrare un messaggio in sovraimpressione e che l'utente possa leggerlo.
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ex) { }

        File recordFile;

        // Each stage returns its own failure Bundle, so a failed copy stops before any database is
        // opened.
        try {
            recordFile = RPPFileActivity.copyUriToCache(context, uri);
        } catch (Exception ex) {
            return buildResult(2, 0, ex.getMessage());
        }

        SQLiteDatabase importedDatabase;

        try {
            importedDatabase = RPPFileActivity.openDatabaseForUpdate(context, recordFile, true);
        } catch (Exception ex) {
            return buildResult(2, 0, ex.getMessage());
        }

        int fileType;

        try {
            fileType = RPPFileActivity.checkFileType(context, importedDatabase, 0, recordFile);
        } catch (Exception ex) {
            return buildResult(2, 0, ex.getMessage());
        } finally {
            importedDatabase.close();
        }

        return buildResult(1, fileType, "");
    }

    public Activity getActivity() { return fragment.getActivity(); }
    protected void onImportCancelled(Bundle result) {
        fragment.reset();
    }
    protected void onImportFinished(Bundle result) {
        fragment.reset();
        resultHandler.onTaskComplete(this, result, getActivity());
    }
    protected void showImportProgress(Void... values) {
        // A new dialog is created only when none is showing, so repeated progress updates reuse
        // the one on screen.
        if (fragment.task != null && !isCancelled()) {
            if (fragment.progressDialog == null || !fragment.progressDialog.isShowing())
                fragment.progressDialog = ConfirmDialog.createLoadingText(fragment.getContext(), dialogTitle, dialogMessage, null);

            fragment.getProgressKey();
        }
    }

    public DatabaseImportTask(AsyncTaskFragment fragment, ExportListener resultHandler, boolean loadingLibrary, Uri uri) {
        // If the fragment already has a task, the constructor returns without attaching or
        // starting anything, and every field stays unset.
        if (fragment.task != null)
            return;

        this.resultHandler = resultHandler;
        this.fragment = fragment;
        this.context = fragment.getActivity().getApplicationContext();
        fragment.attachTask(this,this);
        this.uri = uri;
        this.loadingLibrary = loadingLibrary;

        if (loadingLibrary) {
            delayMs = 0;
            this.dialogTitle = this.context.getString(R.string.loading_library_title);
            this.dialogMessage = this.context.getString(R.string.loading_library_text);

        } else {
            this.dialogTitle = this.context.getString(R.string.unpacking_data);
            this.dialogMessage = this.context.getString(R.string.analyzing_data);
        }

        // Execution starts inside the constructor, so every field above must be assigned before
        // this call.
        this.execute(new String[0]);
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return importDatabase((String[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        onImportCancelled((Bundle) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        onImportFinished((Bundle) result);
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled())
            return;

        // Marks the fragment busy, then publishes progress so showImportProgress runs on the UI
        // thread.
        fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showImportProgress((Void[]) values);
    }
}
