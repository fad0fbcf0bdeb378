/*
 * Wraps a sheet load in an AsyncTask. The constructor stores the load options, registers the task
 * with the fragment and starts it straight away. The background step calls SheetActivity.loadSheet
 * with this task as its progress listener, and the cursor setters let values be stored on the
 * task. On finish or cancel the fragment is reset, and on finish the listener also receives the
 * task itself.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Runs SheetActivity.loadSheet off the main thread and hands the result to the ExportListener. Its
 * fragment holds at most one task at a time.
 */
public class SheetLoadTask2 extends AsyncTask implements ProgressListener {
    private AsyncTaskFragment fragment;
    private boolean fullLoad, keepCache, showProgress, refreshAll, silent;
    private int offset, limit;
    private ExportListener resultListener;
    private Cursor mainCursor;
    private Cursor auxCursor;
    private CharacterSheet dataSource=null;
    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    /**
     * Always returns null, so onTaskFinished always passes a null Bundle. The listener gets this
     * task and can read its cursors and data source.
     */
    protected Bundle loadInBackground(Boolean... p2) {
        if(isCancelled()) return null;
        SheetActivity.loadSheet(null, this, offset, limit,fullLoad,keepCache,showProgress,refreshAll,silent,dataSource,false,false,false, null);
        return null;
    }
    public Activity getActivity() {
        return fragment.getActivity();
    }

    public CharacterSheet getDataSource() {
        return dataSource;
    }

    public Cursor getAuxCursor() {
        return auxCursor;
    }

    public Cursor getMainCursor() {
        return mainCursor;
    }

    protected void onTaskCancelled(Bundle data) {
        fragment.reset();

    }
    /**
     * Runs on the main thread via onPostExecute. The activity it passes on is the fragment's
     * activity at that moment.
     */
    protected void onTaskFinished(Bundle data) {
        fragment.reset();
        if(resultListener != null) resultListener.onTaskComplete(this, data, getActivity());
    }
    protected void onTaskProgress(Void... progressData) {
        if(fragment.task == null)return;
        if(isCancelled()) return;
    }
    public void setAuxCursor(Cursor auxCursor) {
        this.auxCursor = auxCursor;
    }
    public void setMainCursor(Cursor mainCursor) {
        this.mainCursor = mainCursor;
    }
    /**
     * If the fragment already holds a task, the constructor returns before storing anything or
     * executing, so this object stays inert with every field unset. Otherwise it attaches itself
     * and then starts, so execution begins inside the constructor.
     */
    public SheetLoadTask2(AsyncTaskFragment fragment, ExportListener resultListener, int offset, int limit, boolean fullLoad, boolean keepCache, boolean showProgress, boolean refreshAll, boolean silent, CharacterSheet dataSource) {
        if(fragment.task != null) return;
        this.resultListener = resultListener;
        this.fragment = fragment;
        this.offset = offset;
        this.limit = limit;
        this.fullLoad = fullLoad;
        this.keepCache = keepCache;
        fragment.attachTask(this, this);
        this.dataSource = dataSource;
        this.refreshAll = refreshAll;
        this.silent = silent;
        this.showProgress = showProgress;
        this.execute(new Boolean[0]);
    }

    @Override
    protected Object doInBackground(Object[] p1) {
        return loadInBackground((Boolean[])p1);
    }

    @Override
    protected void onCancelled(Object data) {
        onTaskCancelled((Bundle)data);
    }

    @Override
    protected void onPostExecute(Object data) {
        onTaskFinished((Bundle)data);
    }
    /**
     * Marks the fragment busy before the background step runs, and publishes one progress update
     * at the start.
     */
    @Override
    protected void onPreExecute() {
        if(isCancelled())
            return;
        fragment.idle = false;
        onProgress();             
    }
    @Override
    protected void onProgressUpdate(Object[] p1) {
        onTaskProgress((Void[])p1);
    }
}
