/*
 * Loads a sheet on a background thread through SheetActivity.loadSheetInBackground and passes
 * itself as the ProgressListener. The constructor attaches the task to an AsyncTaskFragment and
 * starts it straight away; if the fragment already has a task, it does nothing. Finishing or
 * cancelling resets the fragment, but only finishing notifies the ExportListener. The result is
 * always null because runInBackground returns null on every path.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

public class SheetLoadTask extends AsyncTask implements ProgressListener {
    private boolean reload;
    private int mode;
    private boolean recursive = false;
    private CharacterSheet filter = null;
    private SkillCollection sheet = null;
    private Cursor cursor;
    private AsyncTaskFragment fragment;
    private ExportListener listener;
    private String query;

    @Override
    public void onProgress() {
        // publishProgress triggers onProgressUpdate on the UI thread.
        publishProgress(new Void[0]);
    }

    protected Bundle runInBackground(Boolean... params) {
        // A task cancelled before it starts skips the load.
        if (isCancelled()) return null;

        SheetActivity.loadSheetInBackground(null, this, mode, query,
                recursive, reload, filter, sheet);
        return null;
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public SkillCollection getSheet() {
        return sheet;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public SheetLoadTask(AsyncTaskFragment fragment, ExportListener listener, int mode, boolean recursive, boolean reload,
                         CharacterSheet filter, SkillCollection sheet, String search) {
        // The early return leaves this object unstarted, with every field still at its default.
        if(fragment.task != null) return;
        this.listener = listener;
        this.fragment = fragment;
        this.mode = mode;
        this.query = search;
        // The task is attached before execute, so the fragment knows it by the time onPreExecute
        // runs.
        fragment.attachTask(this, this);
        this.recursive = recursive;
        this.filter = filter;
        this.sheet = sheet;
        this.reload = reload;
        this.execute(new Boolean[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute receives a Boolean[], and that array is the params array here, so this cast
        // succeeds.
        return runInBackground((Boolean[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        onTaskCancelled((Bundle) result);
    }

    protected void onTaskCancelled(Bundle result) {
        fragment.reset();
    }

    @Override
    protected void onPostExecute(Object onFinish) {
        onTaskFinished((Bundle) onFinish);
    }

    protected void onTaskFinished(Bundle result) {
        fragment.reset();
        // The activity comes from the fragment at completion time and is null if the fragment is
        // detached.
        if (listener != null)
            listener.onTaskComplete(this, result, this.getActivity());
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled()) return;
        // The fragment is marked busy before the background work begins, and one progress update
        // is queued.
        fragment.idle = false;
        onProgress();
    }

    @Override
    protected void onProgressUpdate(Object[] onProgress) {
        onTaskProgress((Void[]) onProgress);
    }

    protected void onTaskProgress(Void... onProgress) {
        if (fragment.task != null) {
            this.isCancelled();
        }
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }
}
