package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

/*
	Inserts a spell into talenti in the background, using the given level, and passes
	the new key to the attached LevelPickerItem.
 */
public class SpellInsertTask extends AsyncTask implements ProgressListener
{
	private ConfirmDialog popupHelper;
	private AsyncTaskFragment fragment;
	private ExportListener listener;
	private int level; //Actual level of the spell on talenti
	private ContentValues values;
	private LevelPickerItem levelPicker;
	private String progressTitle;
	private String progressMessage;

	private Bundle createResultBundle(final int pk)
	{
		Bundle output = new Bundle();
		output.putInt("taPk", pk);
		return output;
	}

	/**
	 * @see ProgressListener#onProgress()
	 */
	@Override
	public void onProgress()
	{
		publishProgress(new Void[0]);
	}

	/**
	 * Runs on the background thread. It returns null if cancelled before starting, and onCancelled
	 * then receives null.
	 */
	protected Bundle insertSpell(String... params)
	{
		if (isCancelled())
		{
			return null;
		}
		try
		{
			// A short pause before writing. An interrupt is ignored and the insert still runs.
			Thread.sleep(100);
		}
		catch (InterruptedException ex)
		{

		}
		CharacterDatabase helper = CharacterDatabase.getInstance(getContext());
		// The level comes from the constructor argument, not from values.
		int newPK = helper.insertTalento(values.getAsString("nome"), values.getAsString("descrizione"), values.getAsBoolean("metamagia"), values.getAsBoolean("utilizzabile"), values.getAsBoolean("a_volonta"), values.getAsInteger("dc_pk"), values.getAsString("url"), values.getAsInteger("handicap"), true, level, values.getAsInteger("so_pk"));
		// The new key is handed to the picker through setLevel, from the background thread.
		levelPicker.setLevel(newPK);
		Bundle loaded = createResultBundle(newPK);
		return loaded;
	}

	public Activity getActivity()
	{
		return fragment.getActivity();
	}

	public Context getContext()
	{
		return fragment.getContext();
	}

	protected void handleCancel(Bundle params)
	{
		// Both the cancel and the result paths release the fragment through reset.
		fragment.reset();
	}

	protected void handleResult(Bundle result)
	{
		fragment.reset();
		if (listener != null)
			listener.onTaskComplete(this, result, getActivity());
	}

	protected void updateProgressDialog(Void... values)
	{
		// No dialog update once the fragment has no task or this task is cancelled.
		if (fragment.task == null || isCancelled())
			return;
		Dialog dialog;
		// A new ConfirmDialog is made when there is none, or when the fragment's dialog is missing
		// or hidden.
		if (popupHelper == null || (dialog = fragment.progressDialog) == null || !dialog.isShowing())
		{
			popupHelper = new ConfirmDialog(null);
		}
		fragment.progressDialog = popupHelper.updateLoadingDialog(fragment.getContext(), progressTitle, progressMessage, fragment.getProgressKey(), fragment.getLastKey(), fragment.getProgressMessage());
	}

	/**
	 * Starts inserting the spell, unless the fragment is already running a task.
	 *
	 * @param cursorFragment
	 * @param listener       The listener to notify once task has been finished.
	 */
	public SpellInsertTask(AsyncTaskFragment cursorFragment, ExportListener listener, final int level, final ContentValues values, final LevelPickerItem picker)
	{
		// If the fragment already runs a task, the constructor returns with all fields unset and
		// nothing executed.
		if (cursorFragment.task != null)
		{
			return;
		}
		this.listener = listener;
		this.fragment = cursorFragment;
		// The task is attached before execute so the first progress update finds it on the
		// fragment.
		fragment.attachTask(this, this);
		this.levelPicker = picker;
		this.values = values;
		this.level = level;
		progressTitle = getContext().getString(R.string.writing_data);
		progressMessage = getContext().getString(R.string.writing_text);
		// AsyncTask requires execute to be called on the UI thread. onPreExecute runs before this
		// returns.
		execute(new String[0]);
	}

	@Override
	protected Object doInBackground(Object[] objects)
	{
		return insertSpell((String[]) objects);
	}

	@Override
	protected void onCancelled(Object o)
	{
		handleCancel((Bundle) o);
	}

	@Override
	protected void onPostExecute(Object o)
	{
		handleResult((Bundle) o);
	}

	@Override
	protected void onPreExecute()
	{
		if (isCancelled())
		{
			return;
		}
		// Clears the fragment's completed flag before the first progress dialog is shown.
		fragment.idle = false;
		onProgress();
	}

	@Override
	protected void onProgressUpdate(Object[] values)
	{
		updateProgressDialog((Void[]) values);
	}
}
