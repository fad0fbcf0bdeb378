/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: SQLCipher's native libraries are
 * built for Android devices only and can't load on the JVM (Robolectric). This class hands every
 * call on to Android's own android.database.sqlite.SQLiteDatabase. Keys are accepted and not used:
 * files are plain SQLite. The "KEY '...'" clause of ATTACH is dropped, and
 * "SELECT sqlcipher_export('alias')" copies the main database's tables and indexes into the
 * attached one.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    /** Cursor factory type of the open calls; the stand-in always uses Android's default cursors. */
    public interface CursorFactory {
    }

    private static final Pattern KEY_CLAUSE = Pattern.compile("\\s+KEY\\s+'(?:[^']|'')*'", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile("sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_NAME = Pattern.compile("^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    private interface Call<T> {
        T run();
    }

    /** Runs a call on the Android database, rethrowing its SQLite errors as this package's type. */
    private static <T> T wrap(Call<T> call) {
        try {
            return call.run();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** SQLCipher loads its native libraries here; Android's SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String key, CursorFactory factory, int flags) {
        return wrap(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags)));
    }

    public void execSQL(String sql) {
        wrap(() -> { db.execSQL(sql); return null; });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        wrap(() -> { db.execSQL(sql, bindArgs); return null; });
    }

    /**
     * Runs SQLCipher's raw statements: ATTACH loses its KEY clause, sqlcipher_export copies the
     * schema and rows of main into the named attached database, anything else runs as it is.
     */
    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.find()) {
            exportTo(export.group(1));
            return;
        }
        String plain = KEY_CLAUSE.matcher(sql).replaceAll("");
        wrap(() -> {
            // Statements such as VACUUM or SELECT return rows or can't run as execSQL on Android;
            // rawQuery with a moveToFirst runs any of them.
            if (plain.trim().toUpperCase().startsWith("SELECT")) {
                Cursor c = db.rawQuery(plain, null);
                c.moveToFirst();
                c.close();
            } else {
                db.execSQL(plain);
            }
            return null;
        });
    }

    private void exportTo(String alias) {
        List<String[]> objects = new ArrayList<>();
        Cursor c = rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'index'", null);
        while (c.moveToNext()) objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        c.close();
        for (String[] object : objects) {
            Matcher m = CREATE_NAME.matcher(object[2]);
            if (!m.find()) continue;
            execSQL(m.replaceFirst("$1" + alias + "."));
            if (object[0].equals("table"))
                execSQL("INSERT INTO " + alias + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return wrap(() -> db.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return wrap(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return wrap(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return wrap(() -> db.insert(table, nullColumnHack, values));
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return wrap(() -> db.insertOrThrow(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return wrap(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return wrap(() -> db.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        wrap(() -> { db.beginTransaction(); return null; });
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        wrap(() -> { db.endTransaction(); return null; });
    }

    public int getVersion() {
        return wrap(db::getVersion);
    }

    public void setVersion(int version) {
        wrap(() -> { db.setVersion(version); return null; });
    }

    /** True when the stored schema version is below newVersion. */
    public boolean needUpgrade(int newVersion) {
        return getVersion() < newVersion;
    }

    public String getPath() {
        return db.getPath();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
