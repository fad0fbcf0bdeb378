/*
 * Backs up the character database as an AsyncTask tied to an AsyncTaskFragment. The constructor
 * stores its inputs, registers itself with the fragment and starts the task at once. onPreExecute
 * marks the fragment busy and publishes progress so the loading dialog shows, and runExport copies
 * the database file into the cache off the UI thread. onExportResult then resets the fragment and
 * hands the listener a Bundle holding a result code and the copied file's Uri.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class ExportDataTask extends AsyncTask implements ProgressReporter
{
    @Override
    public void onProgress()
    {
        // Posts an empty progress update, which reaches showProgressDialog on the UI thread.
        publishProgress(new Void[0]);
    }
    
    // Closes the database, copies its file to the cache and reattaches the extra database
    protected Bundle runExport(String... bean)
    {
        try
        {
            // An interrupt only shortens this 400 ms pause; the export carries on.
            Thread.sleep(400L);
        }
        catch(InterruptedException e){}
        
        // Result code for the Bundle: 1 means the copy succeeded, 2 that the copy returned null;
        // onExportResult also reads a missing Bundle as 2.
        byte result = 1;
        
        CharacterDatabase db = CharacterDatabase.getInstance(fragment.getContext());
        db.close();
        
        if(clearBeforeExport)
            DirUtils.clearCache(fragment.getContext());
        
        File file = DirUtils.copyFileToCache(fragment.getContext(), fragment.getContext().getDatabasePath("CharacterManager.db").toString(), DirUtils.timestampName(true));
        
        if(file == null)
            result = 2;
            
        Uri uri = DirUtils.getUriForFile(getContext(), file);
        db.getDatabase();
        
        if(database != null)
            db.attachDatabaseSafely(database, "esterno");
            
        Bundle b = new Bundle();
        b.putByte("result", result);
        b.putParcelable("resultUri", uri);
        return b;
    }
    
    private ExportListener callback;
    private AsyncTaskFragment fragment;
    /**
     * Null skips the reattach step after the copy.
     */
    private SQLiteDatabase database = null;
    /**
     * Replaced by the clearCache constructor argument.
     */
    private boolean clearBeforeExport = true;
    
    public Activity getActivity(){return fragment.getActivity();}
    
    public Context getContext(){return fragment.getContext();}
    
    /**
     * Runs on the UI thread with the Bundle from runExport; unlocks the backup achievement only
     * for code 1, and passes the Bundle, null or not, to the listener after the fragment is reset.
     */
    protected void onExportResult(Bundle b)
    {
        fragment.reset();
        byte abResult = 2;
        
        if(b != null)
            abResult = b.getByte("result");
        
        if(abResult == 1)
            AchievementsEngine.unlockWithDefaultDelay(getActivity(), R.string.achievement_id_backup);
        
        callback.onTaskComplete(this, b, getActivity());
    }
    
    protected void showProgressDialog(Void... values)
    {
        if(fragment.task == null)
           return;
        
        fragment.progressDialog = ConfirmDialog.createLoadingText(fragment.getContext(), fragment.getString(R.string.share_compressing_data),
                                                       fragment.getString(R.string.share_creating_package), null);
    }
    
    public ExportDataTask(AsyncTaskFragment fragment, ExportListener listener, SQLiteDatabase extraDatabase, boolean clearCache)
    {
        // If the fragment already holds a task, nothing is stored and nothing is executed.
        if(fragment.task != null)
            return;
            
        this.callback = listener;
        this.fragment = fragment;
        this.database = extraDatabase;
        this.clearBeforeExport = clearCache;
        
        // Registered before execute(), because onPreExecute runs inside execute() and the dialog
        // needs fragment.task set.
        fragment.attachTask(this, this);
        execute(new String[0]);
    }
    
    @Override
    protected Object doInBackground(Object[] args)
    {
        // The cast holds because execute passes a String[] as the varargs array itself.
        return runExport((String[])args);
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
        onExportResult((Bundle)result);
    }
    
    @Override
    protected void onPreExecute()
    {
        // Set before the first progress update so the fragment counts as busy while the dialog is
        // shown.
        fragment.idle = false;
        onProgress();
    }
    
    @Override
    protected void onProgressUpdate(Object[] values)
    {
        showProgressDialog((Void[])values);
    }
}
