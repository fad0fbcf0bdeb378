/*
 * Deletes a list of records off the UI thread. The constructor attaches the task to a host
 * fragment and starts it. The background step passes the paths list, joined by
 * AppUtils.joinIntList, to the character database. Finishing or cancelling resets the fragment,
 * and finishing then notifies the listener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class DeleteDataTask3 extends AsyncTask implements ProgressReporter {

	private AsyncTaskFragment   fragment;
	private ExportListener      callback;
	private String              title;
	private String              message;
	private ArrayList paths;


	@Override
	public void onProgress() {
		publishProgress(new Void[] {});
	}

	/**
	 * Ignores params and uses the paths field set in the constructor. Both returns are null, so
	 * the callback always receives a null Bundle.
	 */
	protected Bundle deleteInBackground(String... params) {
		if (isCancelled())
			return null;
		try {
			// An interrupt during this short pause is swallowed and the deletion still runs.
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}

		CharacterDatabase db = CharacterDatabase.getInstance(getContext());
		db.deleteObjects(AppUtils.joinIntList(paths));

		return null;

	}

	public Activity getActivity() {
		return fragment.getActivity();
	}

	public Context getContext() {
		return fragment.getContext();
	}

	protected void onDeleteCancelled(Bundle result) {
		fragment.reset();
	}

	protected void onDeleteFinished(Bundle result) {
		fragment.reset();
		if (callback != null)
			callback.onTaskComplete(this,result,getActivity());
	}

	protected void onDeleteProgress(Void... progress) {
		if (fragment.task == null) {
			return;
		}
		if (isCancelled()) {
			return;
		}

	}

	public DeleteDataTask3(AsyncTaskFragment host, ExportListener callback,ArrayList paths) {

		// If the host already holds a task, the constructor returns with null fields and never
		// executes.
		if (host.task != null) {
			return;
		}

		this.callback = callback;

		fragment = host;

		host.attachTask(this, this);

		// getContext reads through fragment, so fragment must be assigned above this line.
		title = getContext().getString(R.string.deleting_data);
		message = getContext().getString(R.string.deleting_text);
		this.paths=paths;
		this.execute();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// execute() is called without arguments, so this copy yields an empty String[].
		return deleteInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onCancelled(Object result) {
		onDeleteCancelled((Bundle)result);
	}

	@Override
	protected void onPostExecute(Object result) {
		onDeleteFinished((Bundle)result);
	}

	@Override
	protected void onPreExecute() {

		if (isCancelled()) {
			return;
		}
		// Marks the host busy. fragment.reset on the finish and cancel paths is the counterpart.
		fragment.idle = false;
		onProgress();
	}

	@Override
	protected void onProgressUpdate(Object[] progress) {
		onDeleteProgress((Void[]) progress);

	}
}
