/*
 * Background task that updates one record in CharacterDatabase while the attached
 * AsyncTaskFragment shows a loading dialog. When entries are requested, it also gives the record
 * an inventory row for every level that lacks one. The constructor stores the arguments, attaches
 * to the fragment and starts itself. onPreExecute marks the fragment busy and publishes progress,
 * which reaches updateDialog on the main thread, and doInBackground runs writeInBackground.
 * Completion resets the fragment and calls the export listener, while cancellation only resets.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

public class PageWriteTask extends AsyncTask<String, Void, Bundle> implements ProgressReporter{
    private AsyncTaskFragment fragment;
    private ExportListener callback;

    private ConfirmDialog dialogBuilder;
    private String writingTitle;
    private String writingText;

    private int targetId;
    private String name;
    private String description;
    private String subtitle;
    private int sortOrder;
    private double weight;
    private boolean withEntries;
    private PageListener listener;
    private int parentId;
    private int sourceFolder;

    @Override
    public void onProgress() {
        publishProgress();
    }

    public Context getContext() {
        return this.fragment.getContext();
    }

    public Activity getActivity() {
        return this.fragment.getActivity();
    }

    /**
     * Returns without attaching or executing if the fragment already has a task, which leaves this
     * object unused. Because execute is called here, a caller must not execute it again.
     */
    public PageWriteTask(AsyncTaskFragment fragment, ExportListener callback, int id, String name, String description, int sortOrder, double weight, boolean entries, String subtitle, int sourceFolder, int parentId, PageListener listener) {
        if (fragment.task != null) {
            return;
        }
        this.callback = callback;
        this.fragment = fragment;
        this.fragment.attachTask(this,this);
        this.writingTitle = getContext().getString(R.string.writing_data);
        this.writingText = getContext().getString(R.string.writing_text);
        this.targetId = id;
        this.name = name;
        this.description = description;
        this.subtitle = subtitle;
        this.sortOrder = sortOrder;
        this.weight = weight;
        this.withEntries = entries;
        this.sourceFolder = sourceFolder;
        this.listener = listener;
        this.parentId = parentId;
        this.execute();
    }

    /**
     * Returns null on every path, so onTaskComplete always receives null output. listener.setValue
     * runs on the background thread right after the update.
     */
    protected Bundle writeInBackground(String... input) {
        if (isCancelled()) {
            return null;
        }
        CharacterDatabase.getInstance(getContext()).updateItem(targetId,name,description,sortOrder,weight,withEntries,subtitle,parentId);
        listener.setValue(targetId);
        if (withEntries) {
            // For each level row of sourceFolder, a missing inventory row for targetId at that
            // level is inserted with values 0, 0, 1, false, null. insertInventoryBonuses then runs
            // once, and only when at least one level row exists.
            Cursor levelRows = CharacterDatabase.getInstance(getContext()).getLevelRows(sourceFolder, false,null,null,false,null);
            if (levelRows.moveToFirst()) {
                for (int pos = 0; pos < levelRows.getCount(); pos++) {
                    int levelId = levelRows.getInt(0);
                    Cursor inventoryRows = CharacterDatabase.getInstance(getContext()).queryInventory(targetId,levelId,null,null);
                    if (!inventoryRows.moveToFirst()) {
                        CharacterDatabase.getInstance(getContext()).addInventoryItem(targetId,levelId,0,0,1,false,null);
                    }
                    inventoryRows.close();
                    levelRows.moveToNext();
                }
                CharacterDatabase.getInstance(getContext()).insertInventoryBonuses(true,true,false);
            }
            levelRows.close();
        }
        return null;
    }

    protected void updateDialog(Void... progress) {
        if (this.fragment.task == null) {
            return;
        }
        if (isCancelled()) {
            return;
        }
        // A new ConfirmDialog is built when none exists or when the fragment's dialog is missing
        // or not showing; otherwise the same builder updates the open dialog.
        if ((dialogBuilder == null) || (this.fragment.progressDialog == null) || (!this.fragment.progressDialog.isShowing())) {
            dialogBuilder = new ConfirmDialog(null);
        }
        this.fragment.progressDialog = dialogBuilder.updateLoadingDialog(this.fragment.getContext(), writingTitle, writingText, this.fragment.getProgressKey(), this.fragment.getLastKey(), this.fragment.getProgressMessage());
    }

    protected void onWriteCancelled(Bundle output) {
        this.fragment.reset();
    }

    protected void onWriteFinished(Bundle output) {
        // The fragment is reset before the listener is called.
        this.fragment.reset();
        if (callback != null) {
            callback.onTaskComplete(this,output,getActivity());
        }
    }

    @Override
    protected void onPreExecute() {
        if (isCancelled()) {
            return;
        }
        this.fragment.idle = false;
        // publishProgress here queues a progress update that opens the loading dialog on the main
        // thread.
        onProgress();
    }

    @Override
    protected Bundle doInBackground(String[] objects) {
        return writeInBackground(objects);
    }

    @Override
    protected void onProgressUpdate(Void[] progress) {
        updateDialog(progress);
    }

    @Override
    protected void onPostExecute(Bundle input) {
        onWriteFinished(input);
    }

    @Override
    protected void onCancelled(Bundle bundle) {
        onWriteCancelled(bundle);
    }

}
