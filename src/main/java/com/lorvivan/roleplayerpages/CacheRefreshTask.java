/*
 * Runs CharacterDatabase.vacuumDatabase for the given context on the AsyncTask background thread
 * and reports nothing back, returning null.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.AsyncTask;

public class CacheRefreshTask extends AsyncTask
{

  Context context;
  
  public CacheRefreshTask (Context context) 
  {
    this.context = context;
  }

  @Override
    protected Object doInBackground(Object[] p1)
    {
      CharacterDatabase.getInstance (context).vacuumDatabase ();
      return null;
    }

  
  
}
