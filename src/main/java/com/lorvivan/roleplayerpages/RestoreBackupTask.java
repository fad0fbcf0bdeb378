/*
 * Restores the character database from a backup Uri in the background while a progress dialog
 * tracks four steps, 0 to 3. The constructor attaches the task to an AsyncTaskFragment and starts
 * it at once. onPreExecute marks the fragment busy, and the background work copies the backup to
 * the cache, opens and checks it, then overwrites the app's database file. Step changes go through
 * the fragment's setProgress, and onProgress posts updates that redraw the dialog on the main
 * thread from the fragment's stored key and message. The result Bundle carries "result" and
 * "resultMsg" to the ExportListener; cancellation only resets the fragment.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class RestoreBackupTask extends AsyncTask implements ProgressReporter {

    ConfirmDialog progressDialog;
    Uri backupUri;
    private AsyncTaskFragment fragment;
    private ExportListener callback;
    private String[] stepMessages;
    private Context appContext;

    public RestoreBackupTask(AsyncTaskFragment fragment, ExportListener callback, Uri backupUri) {
        // Only one task per fragment: if one is already attached, the constructor returns without
        // storing fields or executing.
        if (fragment.task != null) return;
        this.callback = callback;
        this.fragment = fragment;
        Context context = fragment.getContext();
        this.appContext = context.getApplicationContext();
        fragment.attachTask(this, this);
        this.backupUri = backupUri;
        // Indexed by progress step; index 3 matches the last key that onPreExecute sets.
        stepMessages = new String[] {
                appContext.getString(R.string.loading_restore_desc_1),
                appContext.getString(R.string.loading_restore_desc_1),
                appContext.getString(R.string.loading_restore_desc_2),
                appContext.getString(R.string.loading_restore_desc_3)
        };
        execute(new String[0]);
    }

    private Bundle buildResult(boolean success, String message) {
        Bundle result = new Bundle();
        result.putBoolean("result", success);
        result.putString("resultMsg", message);
        return result;
    }

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    protected Bundle restoreBackup(String... params) {
        // A cancelled task returns null, and onCancelled then receives that null.
        if (isCancelled()) return null;

        try { Thread.sleep(100); } catch (InterruptedException e) {}

        fragment.setProgress(1, stepMessages[1]);

        File cachedFile = null;
        try {
            // Each of the three preparation steps returns a failed result carrying the exception
            // message instead of throwing, so the callback still receives a Bundle.
            cachedFile = RPPFileActivity.copyUriToCache(appContext, backupUri);
        } catch (Exception e) {
            return buildResult(false, e.getMessage());
        }

        SQLiteDatabase backupDb = null;
        try {
            backupDb = RPPFileActivity.openDatabaseForUpdate(appContext, cachedFile, false);
        } catch (Exception e) {
            return buildResult(false, e.getMessage());
        }

        try {
            RPPFileActivity.checkFileType(appContext, backupDb, 1, cachedFile);
        } catch (Exception e) {
            return buildResult(false, e.getMessage());
        }

        fragment.setProgress(2, stepMessages[2]);

        // The open database is closed before its file is overwritten, and it is reopened through
        // getDatabase afterwards on both the failure path and the success path.
        CharacterDatabase.getInstance(appContext).close();
        String targetPath = appContext.getDatabasePath("CharacterManager.db").toString();
        int copyResult = DirUtils.copyFileToFile(cachedFile.getAbsolutePath(), targetPath, null, (byte) 2);

        // Any copy result other than 1 counts as a failure: the temporary database and cache file
        // are removed and the restore error string is returned.
        if (copyResult != 1) {
            AppUtils.logDebug("AsyncRipristinoDaFileCache FALLITO");
            RPPFileActivity.closeAndDelete(backupDb, cachedFile);
            CharacterDatabase.getInstance(appContext).getDatabase();
            return buildResult(false, appContext.getString(R.string.settings_restore_error));
        }

        SharedPreferences prefs = appContext.getSharedPreferences("MieImpostazioni", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // After the file is replaced, the stored UltimoPgUtilizzato entry is removed and the party
        // is flagged obsolete.
        editor.remove("UltimoPgUtilizzato");
        editor.apply();

        PartyEngine.setPartyObsolete(prefs, true);
        RPPFileActivity.closeAndDelete(backupDb, cachedFile);

        CharacterDatabase.getInstance(appContext).getDatabase();

        // An InterruptedException during these pauses is ignored and the restore carries on.
        try { Thread.sleep(300); } catch (InterruptedException e) {}

        fragment.setProgress(3, stepMessages[3]);

        try { Thread.sleep(300); } catch (InterruptedException e) {}

        return buildResult(true, appContext.getString(R.string.settings_restore_success));
    }

    public Activity getActivity() { return fragment.getActivity(); }

    protected void handleCancel(Bundle result) {
        fragment.reset();
    }

    protected void handleResult(Bundle result) {
        fragment.reset();
        callback.onTaskComplete(this, result, getActivity());
    }

    protected void showProgressDialog(Void... progress) {
        if (fragment.task == null || isCancelled()) return;
        // A fresh dialog is built when none exists or when the fragment's dialog is no longer
        // showing; otherwise the existing one is updated in place.
        if (progressDialog == null || fragment.progressDialog == null || !fragment.progressDialog.isShowing()) {
            progressDialog = new ConfirmDialog(null);
        }
        fragment.progressDialog = progressDialog.updateLoadingDialog(fragment.getContext(),
                appContext.getString(R.string.loading_restore_title),
                appContext.getString(R.string.loading_restore_text),
                fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return restoreBackup((String[]) params);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showProgressDialog((Void[]) values);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((Bundle) o);
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled()) return;
        fragment.idle = false;
        fragment.setLastKey(3);
        fragment.setProgress(0, stepMessages[0]);
    }

    @Override
    protected void onCancelled(Object o) {
        handleCancel((Bundle) o);
    }
}
