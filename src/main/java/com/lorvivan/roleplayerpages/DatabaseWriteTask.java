/*
 * AsyncTask that calls CharacterDatabase.touchLastModified off the main thread on the database
 * given at construction.
 */
package com.lorvivan.roleplayerpages;

import android.os.AsyncTask;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseWriteTask extends AsyncTask {

	SQLiteDatabase database;

	public DatabaseWriteTask(SQLiteDatabase database) {
		super();
		this.database = database;
	}

	@Override
	protected Object doInBackground(Object[] parameters) {
		
		// execute needs two String arguments, which are passed on in order.
		CharacterDatabase.touchLastModified(database, (String)parameters[0], (String)parameters[1]);
		
		return null;
	}
	
}
