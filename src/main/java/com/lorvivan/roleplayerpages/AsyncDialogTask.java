/*
 * Writes one item to the database on a background thread while a loading dialog is shown through
 * the fragment the task attaches to. The constructor attaches the task to the fragment and starts
 * it. onPreExecute marks the fragment busy and publishes progress, which opens or refreshes the
 * dialog. doInBackground calls calculateStats and packs the returned ids into a Bundle.
 * onPostExecute resets the fragment and passes that Bundle to the callback, while onCancelled only
 * resets it. The static readers take values out of the Bundle using the keys buildResult writes.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public class AsyncDialogTask extends AsyncTask implements ProgressListener {
    private AsyncTaskFragment fragment;
    private ExportListener callback;
    private String dialogTitle;
    private String dialogMessage;
    private double weight;
    private String name;
    private boolean createdAndAssigned;
    private String description;
    private int quantity;
    private int manualId;
    private ConfirmDialog loadingDialog;
    private ItemBonusEditor bonusEditor;
    private int itemType;
    private String notes;
    private int ownerId;

    protected Bundle writeData(String... strArr) {
        if (isCancelled()) {
            // A cancelled task returns null here, and handleCancel ignores its argument.
            return null;
        }
        // Element 0 of the returned array becomes the item id and element 1 the inventory id in
        // the result.
        int[] calculateStats = CharacterDatabase.getInstance(getContext()).calculateStats(name, description, itemType, weight, createdAndAssigned, notes, quantity, true, ownerId, manualId, -1);
        bonusEditor.setValue(calculateStats[0]);
        return buildResult(calculateStats[0], itemType, calculateStats[1], manualId, createdAndAssigned);
    }

    /**
     * If the fragment already holds a task, the new object is never attached or started and its
     * fields stay unset.
     */
    public AsyncDialogTask(AsyncTaskFragment asyncTaskFragment, ExportListener taskCallback, String name, String description, int itemType, double weight, boolean createdAndAssigned, String notes, int quantity, int ownerId, int manualId, ItemBonusEditor itemBonusEditor) {
        // only one task may be attached to the fragment at a time
        if (asyncTaskFragment.task != null) {
            return;
        }
        this.callback = taskCallback;
        // The fragment must be set before the next lines, because getContext reads the string
        // resources through it.
        this.fragment = asyncTaskFragment;
        asyncTaskFragment.attachTask(this, this);
        this.dialogTitle = getContext().getString(R.string.writing_data);
        this.dialogMessage = getContext().getString(R.string.writing_text);
        this.name = name;
        this.description = description;
        this.notes = notes;
        this.itemType = itemType;
        this.weight = weight;
        this.createdAndAssigned = createdAndAssigned;
        this.quantity = quantity;
        this.ownerId = ownerId;
        this.bonusEditor = itemBonusEditor;
        this.manualId = manualId;
        // The empty String array is passed as the varargs array itself, so doInBackground receives
        // a String[] and its cast succeeds.
        execute(new String[0]);
    }

    /**
     * Each reader uses the same key as buildResult. A missing key yields false or 0, as Bundle
     * defaults.
     */
    public static boolean isCreatedAndAssigned(Bundle bundle) {
        return bundle.getBoolean("createdAndAssigned");
    }

    public static int getInventoryId(Bundle bundle) {
        return bundle.getInt("idInventario");
    }

    public static int getManualId(Bundle bundle) {
        return bundle.getInt("idManuale");
    }

    public static int getItemId(Bundle bundle) {
        return bundle.getInt("idOggetto");
    }

    public static int getItemType(Bundle bundle) {
        return bundle.getInt("tipoOggetto");
    }

    private Bundle buildResult(int itemId, int itemType, int inventoryId, int manualId, boolean createdAndAssigned) {
        Bundle bundle = new Bundle();
        bundle.putInt("idOggetto", itemId);
        bundle.putInt("idInventario", inventoryId);
        bundle.putInt("tipoOggetto", itemType);
        bundle.putInt("idManuale", manualId);
        bundle.putBoolean("createdAndAssigned", createdAndAssigned);
        return bundle;
    }

    @Override
    public void onProgress() {
        // publishProgress makes AsyncTask run onProgressUpdate on the UI thread, which then calls
        // showProgressDialog.
        publishProgress(new Void[0]);
    }

    public Activity getActivity() {
        return this.fragment.getActivity();
    }

    public Context getContext() {
        return this.fragment.getContext();
    }

    protected void handleCancel(Bundle bundle) {
        this.fragment.reset();
    }

    protected void handleResult(Bundle bundle) {
        this.fragment.reset();
        // The callback may be null, in which case the fragment is reset but nobody is notified.
        ExportListener taskCallback = this.callback;
        if (taskCallback != null) {
            taskCallback.onTaskComplete(this, bundle, getActivity());
        }
    }

    protected void showProgressDialog(Void... voidArr) {
        // Without an attached task, or after cancellation, no dialog is shown or refreshed.
        if (this.fragment.task == null || isCancelled()) {
            return;
        }
        ConfirmDialog confirmDialog = this.loadingDialog;
        Dialog dialog = this.fragment.progressDialog;
        // reuse the helper only while its dialog is still on screen
        if (confirmDialog == null || dialog == null || !dialog.isShowing()) {
            this.loadingDialog = new ConfirmDialog(null);
        }
        AsyncTaskFragment asyncTaskFragment = this.fragment;
        // The returned dialog is stored back in the fragment, so the next call can check whether
        // it is still showing.
        asyncTaskFragment.progressDialog = this.loadingDialog.updateLoadingDialog(asyncTaskFragment.getContext(), this.dialogTitle, this.dialogMessage, this.fragment.getProgressKey(), this.fragment.getLastKey(), this.fragment.getProgressMessage());
    }

    @Override // android.os.AsyncTask
    protected Object doInBackground(Object[] objArr) {
        return writeData((String[]) objArr);
    }

    @Override // android.os.AsyncTask
    protected void onCancelled(Object obj) {
        handleCancel((Bundle) obj);
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Object obj) {
        handleResult((Bundle) obj);
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        if (isCancelled()) {
            return;
        }
        // The fragment is marked busy before the first progress update opens the dialog.
        this.fragment.idle = false;
        onProgress();
    }

    @Override // android.os.AsyncTask
    protected void onProgressUpdate(Object[] objArr) {
        showProgressDialog((Void[]) objArr);
    }
}
