package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

/**
 * Downloads "update.rpp" into the cache folder folderName and returns a Bundle with its URI; the
 * dialog and the task state live in the AsyncTaskFragment.
 */
public class DownloadPackageTask extends AsyncTask<String, Void, Bundle> implements ProgressListener {
    private String title;
    private String message;
    private String folderName;

    private ExportListener callback;
    private AsyncTaskFragment fragment;
    private ConfirmDialog progressDialog;

    /**
     * Restituisce l'URI del pacchetto scaricato memorizzato nel bundle.
     * @param bundle Bundle di cui estrarre l'uri.
     * @return L'uri memorizzato nel bundle.
     */
    public static Uri getUriFromBundle(Bundle bundle) {
        // The key must match the one written in createBundleWithUri.
        return bundle.getParcelable("uriFileCache");
    }

    private Bundle createBundleWithUri(Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("uriFileCache", uri);
        return bundle;
    }

    @Override public void onProgress() {
        // Publishing without values only triggers onProgressUpdate, which shows or refreshes the
        // dialog.
        publishProgress();
    }

    @Override
    protected Bundle doInBackground(String... values) {
        return downloadPackage(values);
    }

    protected Bundle downloadPackage(String... values) {
        // Se l'attività è stata annullata, esce.
        if (isCancelled()) {
            return null;
        }

        // The task is attached again from the background thread, after the constructor has already
        // attached it once.
        fragment.attachTask(this, this);

        try {
            // Short fixed pause before the download; an interruption ends the wait early.
            Thread.sleep(400);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        // Se l'attività è stata annullata durante la pausa, esce.
        if (isCancelled()) {
            return null;
        }

        // Scarica il file
        File fileCache = DirUtils.downloadToCache(getContext(), folderName, "update.rpp");
        // Genera l'uri del file e lo restituisce
        return createBundleWithUri(DirUtils.getUriForFile(getContext(), fileCache));
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCancelled(Bundle bundle) {
        handleCancel(bundle);
    }

    protected void handleCancel(Bundle bundle) {
        // Nasconde il popup di caricamento
        fragment.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Bundle bundle) {
        handleResult(bundle);
    }

    protected void handleResult(Bundle bundle) {
        // Nasconde il popup di caricamento
        fragment.reset();
        // Richiama il callback
        if (callback != null) {
            callback.onTaskComplete(this, bundle, getActivity());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute() {
        if (isCancelled()) {
            return;
        }

        // idle is cleared before the first progress publish shows the dialog.
        fragment.idle = false;
        onProgress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        updateProgress(values);
    }

    protected void updateProgress(Void... values) {
        // No dialog is shown once the task is detached from the fragment or cancelled.
        if (fragment.task == null || isCancelled()) {
            return;
        }

        // Crea il dialog di caricamento.
        if (progressDialog == null || fragment.progressDialog == null || !fragment.progressDialog.isShowing()) {
            progressDialog = new ConfirmDialog(null);
        }

        // Lo mostra
        fragment.progressDialog = progressDialog.updateLoadingDialog(fragment.getContext(), title, message, fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
    }

    /**
     * Crea e avvia l'attività.
     *
     * @param fragment Frammento in cui passare tutti i dati di progresso.
     * @param callback Listener per la gestione del risultato.
     * @param folderName Stringa che rappresenta il nome della cartella presso cui salvare il nuovo file.
     */
    public DownloadPackageTask(AsyncTaskFragment fragment, ExportListener callback, String folderName) {
        // When the fragment already holds a task, this object is neither configured nor executed.
        if (fragment.task != null) {
            // C'è già un'attività in corso, non ne eseguirà una nuova.
            return;
        }

        this.callback = callback;
        // The fragment must be set before getContext, which reads it.
        this.fragment = fragment;
        fragment.attachTask(this, this);

        title = getContext().getString(R.string.downloading_package);
        // Messaggio di caricamento indeterminato
        message = getContext().getString(R.string.downloading_package_text);
        this.folderName = folderName;

        // The task starts from the constructor, so callers do not call execute.
        execute();
    }

}
