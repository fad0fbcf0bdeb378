/*
 * Runs an import off the UI thread and reports back through an AsyncTaskFragment and a listener.
 * The constructor registers the task with the fragment and starts it. onPreExecute marks the
 * fragment busy and shows progress, and doInBackground calls importData() on the ShareExporter.
 * onPostExecute then resets the fragment and hands a result Bundle to
 * ExportListener.onTaskComplete. Calls to onProgress go through publishProgress, so updateDialog
 * runs on the UI thread.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public class ImportTask extends AsyncTask implements ProgressReporter {

	ShareExporter importer;

	ExportListener callback;

	AsyncTaskFragment fragment;

	Context appContext;

	protected Bundle runImport(String ...a ) {
		// Short delay before starting
		try {
			// The 250 ms wait always comes before importData; an interrupt only ends the wait
			// early.
			Thread.sleep(250);
		} catch (InterruptedException e) {}
		// Start import
		byte result = importer.importData();
		// Get result message
		String resultMessage = null;
		// Code 4 maps to the failed text, 7 and 8 to the completed text, and any other code to a
		// null resultMsg; the raw code is kept under "result" either way.
		switch(result) {
			case 4:
				resultMessage = appContext.getString(R.string.import_progress_failed);
				break;
			case 7:
			case 8:
				resultMessage = appContext.getString(R.string.import_progress_completed);
				break;
			default:
				resultMessage = null;
		}
		// Publish back result
		Bundle resultCode = new Bundle();
		resultCode.putByte("result", result);
		resultCode.putString("resultMsg", resultMessage);
		return resultCode;
	}

	public Activity getActivity() {
		return fragment.getActivity();
	}

	@Override
	protected void onPreExecute() {
		// Init data
		fragment.idle = false;
		// Show progress
		onProgress();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runImport((String[]) params);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateDialog((Void[]) values);
	}
	

	@Override
	public void onProgress() {
		this.publishProgress(new Void[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishImport((Bundle) result);
	}

	protected void finishImport(Bundle resultCode) {
		// Cancella il fragment del task
		fragment.reset();
		// Comunica il termine del task
		callback.onTaskComplete(this, resultCode, this.getActivity());
	}

	protected void updateDialog(Void ...a) {
		// Check task attached
		if (fragment.task == null) {
			return;
		}
		// Update dialog
		if (fragment.progressDialog == null || !fragment.progressDialog.isShowing() ) {
			fragment.progressDialog = new ProgressDialog(fragment.getActivity() , R.style.MioDialog).showAnimated();
		}

		// With key -1 the dialog is only ensured to be showing, not updated.
		if(fragment.getProgressKey() != -1) {
			((ProgressDialog) fragment.progressDialog).updateProgress(fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
		}

	}

	public ImportTask(AsyncTaskFragment fragment, ExportListener callback, ShareExporter importer) {
		// If the fragment already holds a task, nothing is stored or started.
		if (fragment.task != null) {
			return;
		}
		this.callback = callback;
		this.fragment = fragment;
		appContext = fragment.getActivity().getApplicationContext();
		fragment.attachTask(this, this);
		// Init e start importer
		this.importer = importer;
		// Start
		execute(new String[0]);
	}

}
