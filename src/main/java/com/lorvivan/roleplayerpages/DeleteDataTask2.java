/*
 * Background task that deletes the given talent items through CharacterDatabase while it holds an
 * AsyncTaskFragment busy. The constructor starts the task at once, but only when the fragment has
 * no task attached; otherwise the object is never started. On completion the fragment is reset and
 * the ExportListener is called with the host activity; on cancellation the fragment is only reset.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class DeleteDataTask2 extends AsyncTask implements ProgressReporter {
    private ExportListener callback;
    private AsyncTaskFragment fragment;
    private String messageText;
    private ArrayList items;
    private String titleText;

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            this.fragment.idle = false;
            onProgress();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        onDeleteProgress((Void[]) progress);
    }

    protected void onDeleteFinished(Bundle data) {
        this.fragment.reset();
        if (this.callback != null) {
            this.callback.onTaskComplete(this, data, getActivity());
        }
    }

    protected void onDeleteCancelled(Bundle data) {
        this.fragment.reset();
    }

    protected void onDeleteProgress(Void... progress) {
        if (this.fragment.task != null) {
            isCancelled();
        }
    }

    public DeleteDataTask2(AsyncTaskFragment fragment, ExportListener callback, ArrayList items) {
        // Keeps a second task from attaching to a fragment that already runs one; in that case
        // every field stays null.
        if (fragment.task == null) {
            this.callback = callback;
            this.fragment = fragment;
            fragment.attachTask(this, this);
            this.items = items;
            // getContext reads through fragment, so fragment must be assigned before these string
            // lookups.
            this.titleText = getContext().getString(R.string.deleting_data);
            this.messageText = getContext().getString(R.string.deleting_text);
            execute(new String[0]);
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return deleteData((String[]) objArr);
    }

    @Override
    protected void onCancelled(Object obj) {
        onDeleteCancelled((Bundle) obj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onDeleteFinished((Bundle) obj);
    }

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    public Context getContext() {
        return this.fragment.getContext();
    }

    public Activity getActivity() {
        return this.fragment.getActivity();
    }

    protected Bundle deleteData(String... filePaths) {
        if (isCancelled()) {
            return null;
        }
        try {
            // Fixed 300 ms pause before the delete; an interrupt only cuts the pause short.
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        // Runs on the worker thread, and both paths return null, so onDeleteFinished passes a null
        // Bundle to the callback.
        CharacterDatabase.getInstance(getContext()).deleteTalents(this.items, true);
        return null;
    }
}
