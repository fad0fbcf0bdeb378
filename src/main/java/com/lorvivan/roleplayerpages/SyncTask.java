package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

//Task asincrono che esegue un'operazione sul database secondo la modalità
//indicata e alla fine notifica il risultato al callback tramite il fragment
//che lo ospita. Il task viene avviato dal costruttore.
public class SyncTask extends AsyncTask implements ProgressReporter {

    private ExportListener callback;
    private AsyncTaskFragment fragment;
    private int mode;

	@Override
	public void onProgress(){
		publishProgress(new Void[0]);
	}
	
	/**
	 * Runs off the main thread and always returns null, so handleResult and handleCancel receive a
	 * null bundle.
	 */
	protected Bundle runInBackground(String... params){
		if(isCancelled()){
			return null;
		}
		//Si registra a task in fragment
		fragment.attachTask(this, this);
		// Modes 1 and 2 select the database operation; any other mode does nothing.
		if(mode==1){
			CharacterDatabase.getInstance(getContext()).updateCharacterFlags(true, false, false, true, true, true, true, true, true);
		}
		if(mode==2){
			CharacterDatabase.getInstance(getContext()).refreshBonusFlags(true, true, false);
		}
		return null;
	}
	
	//Metodi presi direttamente da fragment
	public Activity getActivity(){
		return fragment.getActivity();
	}
	
	public Context getContext(){
		return fragment.getContext();
	}
	
	/**
	 * On cancel only the fragment state is reset; the callback is not notified.
	 */
	protected void handleCancel(Bundle cancelResult){
		//Il cancel riporta stato al fragment
		fragment.reset();
	}
	
	protected void handleResult(Bundle result){
		//Il task ha finito, aggiorna stato fragment
		//Controlla se il callback è impostato
		fragment.reset();
		if(callback!=null){
			callback.onTaskComplete(this, result, getActivity());
		}
	}
	
	protected void handleProgress(Void... progress){
		
	}
	
	//Task diretto impostato da fragment
	public SyncTask(AsyncTaskFragment fragment, ExportListener callback, int mode){
		this.callback=callback;
		this.fragment=fragment;
		//Imposta riferimento a task corrente
		fragment.attachTask(this, this);
		this.mode=mode;
		execute(new String[0]);
	}
	
	@Override
	protected void onPreExecute(){
		if(isCancelled()){
			return;
		}
		//Mostra i preliminari a inizio task.
		//Se task è stato cancellato non riporta nulla e termina.
		onProgress();
	}
	
	@Override
	protected Object doInBackground(Object[] p1)
	{
		// The casts rely on execute being given a String[] and on results being a Bundle or null.
		return runInBackground((String[]) p1);
	}

	@Override
	protected void onProgressUpdate(Object[] p1)
	{
		handleProgress((Void[]) p1);
	}

	@Override
	protected void onCancelled(Object result)
	{
		handleCancel((Bundle)result);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((Bundle)result);
	}

	
	
}
