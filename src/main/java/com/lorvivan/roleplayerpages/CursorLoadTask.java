/*
 * Builds a MatrixCursor of chat-log rows for the selected character on an AsyncTask thread. The
 * constructor attaches the task to the host fragment and starts it at once; buildCursor fills the
 * cursor field, which getCursor exposes. On completion or cancellation the host is reset, and on
 * completion the callback is notified. doWork always returns null, so the Bundle handed to the
 * callback is always null.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class CursorLoadTask extends AsyncTask implements ProgressListener 
{

  private Cursor cursor;

  private void setCursor(Cursor c)
  {
    cursor = c;
  }

  @Override
    public void onProgress()
    {
      publishProgress ();
    }


  private ExportListener callback = null;
  private ChatLog dataSource;
  private PlayerCharacter selection;
  private Party formatter;
  private AsyncTaskFragment host;

  protected Bundle doWork(String... query)
  {
    if (isCancelled ())
      return null;
    host.attachTask (this, this);
    buildCursor ();
    return null;
  }

  public void buildCursor()
  {
    // With no selection or formatter, the cursor is null rather than empty.
    if (selection == null || formatter == null)
      {
	setCursor (null);
	return;
      }
    int charId = selection.getServerId ();
    MatrixCursor mc = new MatrixCursor (CharacterCursorAdapter.getProjection ()); 
    int len = dataSource.size ();
    if (len == 0)
      {
	setCursor (mc);
	return;
      }
    ArrayList entries = dataSource.getAllEntries ();
    long prev = -1;
    int prevId = -1;
    
    // Entries are added from last to first, so the cursor lists them in reverse of getAllEntries
    // order.
    for (int i = len - 1; i >= 0; i--)
      {
	PageRecord r  = (PageRecord) entries.get (i);
	boolean isYou = charId == r.level;
	// A row counts as the same group when the row added just before it has the same level; the
	// first row never does.
	boolean isSameGroup = prevId != -1 && prevId == r.level;
	String subtitle = r.subtitle;
	try
	  {
	    // Numeric subtitles lose their fraction: "3.7" becomes "3" and "-2.5" becomes "-2".
	    // Non-numeric text stays unchanged.
	    subtitle = "" + (int) Double.parseDouble (subtitle);
	  }
	catch (Exception ex)
	  {}
	// formatDateTime also gets the previous row's sortKey, which is -1 for the first row.
	mc.addRow
	  (
	   CharacterCursorAdapter.buildRowValues (
					   r.id,
					   r.note,
					   formatter.getItemIcon (r.level),
					   AppUtils.formatDateTime (r.sortKey, prev),
					   r.slot,
					   r.title,
					   subtitle,
					   r.detail,
					   isYou,
					   isSameGroup
					   )
	   );
	prevId = r.level;
	prev = r.sortKey;
      }
    //Completato
    setCursor (mc);
  }

  public Activity getHostActivity()
  {
    return host.getActivity ();
  }

  public Cursor getCursor()
  {
    return cursor;
  }

  protected void onCancelledResult(Bundle result) {
    host.reset ();
  }

  protected void onPostResult(Bundle result)
  {
    host.reset ();
    if (callback != null)
      callback.onTaskComplete (this, result, getHostActivity ());
  }


  public CursorLoadTask(AsyncTaskFragment host, PlayerCharacter selection, Party formatter,
			ChatLog dataSource, ExportListener callback)
  {
    // With a null host the task is never executed and all fields stay at their defaults.
    if (host == null)
      {
	return;
      }
    this.callback = callback;
    this.host = host;
    this.dataSource = dataSource;
    this.selection = selection;
    this.formatter = formatter;
    host.attachTask (this, this); 
    execute (new String[0]);
  }

  @Override
    protected Object doInBackground(Object[] query)
    {
      return doWork ((String[])query);
    }

  @Override
    protected void onPostExecute(Object result)
    {
      onPostResult ((Bundle) result);
    }

  @Override
    protected void onCancelled(Object result)
    {
      onCancelledResult ((Bundle) result);
    }

  
  
}
