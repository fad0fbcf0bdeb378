/*
 * Exports the selected records to a file on a background thread and reports the outcome as a
 * Bundle with result, path, msg and log entries, which callers read back through the static
 * getters. The constructor stores the export parameters, attaches itself to the AsyncTaskFragment
 * and starts the task. runExport then does the work off the UI thread, and on completion the
 * fragment is reset before the Bundle goes to the ExportListener along with the fragment's
 * activity. The cancel paths reset the fragment without ever calling the callback.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs one export off the UI thread, attached to the fragment while it runs, and hands the result
 * Bundle to the callback.
 */
public class ShareTaskRunner extends AsyncTask implements ProgressReporter {
    ExportListener callback = null;
    AsyncTaskFragment fragment;
    private String sourceColumn = null;
    private String targetColumn = null;
    private String dbName = null;
    private ArrayList selectedKeys;
    private ArrayList tableNames;
    private String tempName;
    private String categories;
    private String filter;
    private boolean keepCharacters = false;
    private boolean fullExport = false;

    /**
     * A Bundle without the "result" key counts as a failed export.
     */
    public static boolean getResult(Bundle outcomes) {
        return outcomes.getBoolean("result", false);
    }

    /**
     * Failures store a null path, so this yields null for them.
     */
    public static String getPath(Bundle outcomes) {
        return outcomes.getString("path", null);
    }

    /**
     * Bundle.getString with a default also returns the default when the stored value is null, so a
     * successful export, stored with a null message, yields "" here.
     */
    public static String getMsg(Bundle outcomes) {
        return outcomes.getString("msg", "");
    }

    public static String getLog(Bundle outcomes) {
        return outcomes.getString("log", "");
    }

    private Bundle createResult(boolean result, String path, String msg, String log) {
        Bundle outcome = new Bundle();
        outcome.putBoolean("result", result);
        outcome.putString("path", path);
        outcome.putString("msg", msg);
        outcome.putString("log", log);
        return outcome;
    }

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    /**
     * Returns null only when the task is already cancelled on entry; otherwise failures come back
     * as a Bundle rather than being thrown. An exception from exportFile puts its message in both
     * msg and log, and a null file gives the localized export error. The exporter receives the
     * negation of keepCharacters.
     */
    protected Bundle runExport(String... args) {
        Bundle outcome;
        if (isCancelled())
            return null;
        File file = null;

        DirUtils.clearCache(getContext());

        ShareExporter importExportEngine = new ShareExporter(fragment.getContext().getApplicationContext(), null);
        // Table names are remapped through the character database only when both column names are
        // given; if either is null, the list is passed on unchanged.
        if (sourceColumn != null && targetColumn != null) {
            CharacterDatabase charDB = CharacterDatabase.getInstance(fragment.getContext());
            tableNames = charDB.mapIdsToLocal(tableNames, sourceColumn, targetColumn);
        }
        try {
            file = importExportEngine.exportFile(this.selectedKeys, this.tableNames, dbName, this.tempName, this.categories, this.filter, !this.keepCharacters, this.fullExport);
        } catch (Exception e) {
            return createResult(false, null, e.getMessage(), e.getMessage());
        }
        if (file == null) {
            String msg = fragment.getContext().getString(R.string.settings_export_error);
            return createResult(false, null, msg, "file null su AsyncShareDati");
        }

        outcome = createResult(true, file.getAbsolutePath(), null, null);
        return outcome;
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getContext();
    }

    /**
     * cancel(true) may interrupt the background thread, and the fragment is reset at once rather
     * than waiting for onCancelled, which resets it again.
     */
    public void cancelExport() {
        cancel(true);
        fragment.reset();
    }

    protected void onExportCancelled(Bundle result) {
        fragment.reset();
    }

    protected void onExportDone(Bundle result) {
        fragment.reset();
        // getActivity reads the fragment's activity at completion time, after the reset.
        callback.onTaskComplete(this, result, getActivity());
    }

    protected void onExportProgress(Void... progress) {
        if (fragment.task != null) {
            if (isCancelled()) {
                return;
            }
        }
    }

    /**
     * If the fragment already runs a task, this returns with every field at its default and never
     * executes, so callback and fragment stay null.
     */
    public ShareTaskRunner(AsyncTaskFragment fragment, ExportListener callback, boolean keepCharacters, boolean fullExport, ArrayList selectedKeys, ArrayList tableNames, String tempName, String categories,
                           String filter, String dbName, String sourceColumn, String targetColumn) {
        // a task is already running on this fragment
        if (fragment.task != null) {
            return;
        }
        this.callback = callback;
        this.fragment = fragment;
        this.sourceColumn = sourceColumn;
        this.targetColumn = targetColumn;
        this.dbName = dbName;
        this.selectedKeys = selectedKeys;
        this.tableNames = tableNames;
        this.tempName = tempName;
        this.categories = categories;
        this.filter = filter;
        this.keepCharacters = keepCharacters;
        this.fullExport = fullExport;

        // The task is attached before execute, so it is in place before onPreExecute and any
        // progress update.
        fragment.attachTask(this, this);
        // doInBackground receives this String array and casts it back to String[], so the cast
        // only holds while execute is given a String array.
        this.execute(new String[0]);
    }

    @Override
    protected Object doInBackground(Object[] o) {
        return runExport((String[]) o);
    }

    @Override
    protected void onCancelled(Object result) {
        // result is null when runExport returned early because of cancellation, and
        // onExportCancelled does not read it.
        onExportCancelled((Bundle) result);
    }

    @Override
    protected void onPostExecute(Object o) {
        onExportDone((Bundle) o);
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled()) {
            return;
        }
        // The fragment is marked busy only if the task was not cancelled before starting.
        fragment.idle = false;
    }

    @Override
    protected void onProgressUpdate(Object[] o) {
        onExportProgress((Void[]) o);
    }
}
