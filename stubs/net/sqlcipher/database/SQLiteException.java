/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (the SQLCipher native libraries
 * load only on Android devices). The stand-in SQLiteDatabase rethrows Android's SQLite errors as
 * this type, so the app's catch blocks see them as they would with SQLCipher.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
