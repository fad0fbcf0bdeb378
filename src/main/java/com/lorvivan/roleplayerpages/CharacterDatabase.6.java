package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher's helper is used, so every database handed in here is the encrypted one opened by this
 * helper.
 */
public class CharacterDatabase extends SQLiteOpenHelper {
    private static String separator = " | ";
    private static String newLine = TextConstants.DIVIDER;

    // Adds the modification timestamp and source reference columns to the content tables
    // and links the existing rows to the SRD sources of their edition.
    private static void upgradeAddSources(Context context, SQLiteDatabase database) {
        if (tableExists(database, "Abilita")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Abilita",
                    "last_modified"));
        }
        if (tableExists(database, "TipiPg")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "TipiPg",
                    "last_modified"));
        }
        if (tableExists(database, "Magie")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Magie",
                    "last_modified"));
        }
        if (tableExists(database, "Talenti")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Talenti",
                    "last_modified"));
        }
        if (tableExists(database, "Oggetti")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Oggetti",
                    "last_modified"));
        }
        if (tableExists(database, "Personaggi")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Personaggi",
                    "last_modified"));
        }
        if (tableExists(database, "Dadi")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Dadi",
                    "last_modified"));
        }
        // Both sources are tagged with the language code "en".
        Locale locale = new Locale("en");
        // The sources are inserted before the so_pk columns are added, because their returned ids
        // are needed by the UPDATE statements below. The source passed 0 is linked to rows with
        // edizione = 0 and the one passed 1 to rows with edizione = 1.
        int srd35Id = insertSource(database, "System Reference Document 3.5",
                "Materials compatible with the d20 System published as Open Game Content under the Open Game License, see the Settings section for all legal and licensing details",
                "http://www.wizards.com/default.asp?x=d20/article/srd35", 0, locale.getLanguage(), true);
        int srd51Id = insertSource(database, "System Reference Document 5.1",
                "Materials compatible with the d20 System published as Open Game Content under the Open Game License, see the Settings section for all legal and licensing details",
                "https://dnd.wizards.com/articles/features/systems-reference-document-srd", 1, locale.getLanguage(),
                true);
        // SQLite only accepts ADD ... NOT NULL when a non-null default is given, so -1 is required
        // here. Rows that no UPDATE below matches keep so_pk = -1.
        if (tableExists(database, "Abilita")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "Abilita",
                    "so_pk"));
        }
        if (tableExists(database, "TipiPg")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "TipiPg",
                    "so_pk"));
        }
        if (tableExists(database, "Magie")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "Magie",
                    "so_pk"));
        }
        if (tableExists(database, "Talenti")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "Talenti",
                    "so_pk"));
        }
        if (tableExists(database, "Oggetti")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "Oggetti",
                    "so_pk"));
        }
        if (tableExists(database, "Abilita")) {
            // The id is concatenated to a String rather than passed as an Integer, because
            // MessageFormat would format a number with locale grouping (1234 becomes "1,234") and
            // break the SQL. Abilita has no custom filter, so every row of edition 0 or 1 gets a
            // source.
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3};", "Abilita", "so_pk", "" + srd35Id,
                    "edizione = 0"));
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3};", "Abilita", "so_pk", "" + srd51Id,
                    "edizione = 1"));
        }
        if (tableExists(database, "TipiPg")) {
            // In a MessageFormat pattern a doubled quote yields one literal quote, so this
            // produces NOT LIKE 'TRUE'. Rows whose custom value is "true" in any case keep so_pk =
            // -1.
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "TipiPg", "so_pk", "" + srd35Id, "edizione = 0", "custom"));
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "TipiPg", "so_pk", "" + srd51Id, "edizione = 1", "custom"));
        }
        if (tableExists(database, "Magie")) {
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "Magie", "so_pk", "" + srd35Id, "edizione = 0", "custom"));
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "Magie", "so_pk", "" + srd51Id, "edizione = 1", "custom"));
        }
        if (tableExists(database, "Talenti")) {
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "Talenti", "so_pk", "" + srd35Id, "edizione = 0", "custom"));
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "Talenti", "so_pk", "" + srd51Id, "edizione = 1", "custom"));
        }
        if (tableExists(database, "Oggetti")) {
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "Oggetti", "so_pk", "" + srd35Id, "edizione = 0", "custom"));
            database.execSQL(MessageFormat.format("UPDATE {0} SET {1} = {2} WHERE {3} AND UPPER ({4}) NOT LIKE ''TRUE'';",
                    "Oggetti", "so_pk", "" + srd51Id, "edizione = 1", "custom"));
        }
    }

    /**
     * String.valueOf turns a null key into the text "null", so a null key deletes a setting stored
     * under that literal name.
     */
    public static void deleteSetting(SQLiteDatabase database, String key) {
        database.delete("Settings", "Chiave = ?", new String[]{String.valueOf(key)});
    }

    private void createDefaults(boolean z, boolean z1, boolean z2, boolean z3) {
        createCharacter("1_nuovo", z, z1, z2, z3);
        createData(z, z1, z2, z3);
    }

    // Joins the shown columns of the current row: values are separated by " | ", columns in
    // lineBreakColumns start on a new line and columns in dividerColumns are set apart by a divider.
    // extraText is inserted before the column at extraIndex, or appended when extraIndex is -1.
    private static String buildRowText(Cursor cursor, Context context, HashMap<String, Integer> labels,
            ArrayList<String> excludedColumns, ArrayList<String> unlabeledColumns,
            ArrayList<String> lineBreakColumns, ArrayList<String> dividerColumns,
            HashMap<String, String> valueOverrides, String extraText, int extraIndex, boolean extraOnNewLine,
            boolean extraAfterDivider) {
        // A separator is emitted only before a value that follows earlier text, and the strongest
        // one that is pending wins: divider, then line break, then " | ". For example, with values
        // "a", "" and "c" and the second column in lineBreakColumns, the empty column only sets a
        // pending line break, so "c" starts on a new line instead of following " | ".
        String separator = CharacterDatabase.separator;
        String newLine = CharacterDatabase.newLine;
        String text = "";
        boolean pendingDivider = false;
        boolean pendingLineBreak = false;
        for (int column = 0; column < cursor.getColumnCount(); column++) {
            String columnName = cursor.getColumnName(column);
            // extraText is placed before this column's own value. If extraText is empty but should
            // start on a new line, the line break is carried to the next shown value instead.
            if (column == extraIndex) {
                if (TextHelper.isNotEmpty(extraText)) {
                    if (!text.equalsIgnoreCase("")) {
                        if (!extraAfterDivider && !pendingDivider) {
                            if (!extraOnNewLine && !pendingLineBreak) {
                                text = text + separator;
                            } else {
                                text = TextHelper.appendNewLine(text);
                                pendingLineBreak = false;
                            }
                        } else {
                            text = TextHelper.appendNewLine(TextHelper.appendNewLine(text) + newLine);
                            pendingDivider = false;
                            pendingLineBreak = false;
                        }
                    } else {
                        // Nothing precedes the first piece of text, so pending breaks and dividers
                        // are dropped rather than producing a leading blank line.
                        pendingDivider = false;
                        pendingLineBreak = false;
                    }
                    text = text + extraText;
                } else if (extraOnNewLine) {
                    pendingLineBreak = true;
                }
            }
            // Excluded columns never print, but their line-break or divider role still applies to
            // the next value shown.
            if (excludedColumns.contains(columnName)) {
                if (lineBreakColumns.contains(columnName)) {
                    pendingLineBreak = true;
                }
                if (!dividerColumns.contains(columnName)) {
                    continue;
                }
            } else {
                // An override replaces the cursor value even when the override is null. A null,
                // empty or "null" (any case) value is then treated as absent.
                String value = valueOverrides.containsKey(columnName) ? valueOverrides.get(columnName)
                        : cursor.getString(column);
                if (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("null")) {
                    Integer labelId;
                    String label;
                    // A label is added only when the column has an entry in labels and is not
                    // listed as unlabeled. Otherwise the value is printed bare.
                    if (!unlabeledColumns.contains(columnName) && (labelId = labels.get(columnName)) != null) {
                        label = context.getString(labelId.intValue()) + ": ";
                    } else {
                        label = "";
                    }
                    if (!text.equalsIgnoreCase("")) {
                        if (!dividerColumns.contains(columnName) && !pendingDivider) {
                            if (!lineBreakColumns.contains(columnName) && !pendingLineBreak) {
                                text = text + separator;
                            } else {
                                text = TextHelper.appendNewLine(text);
                                pendingLineBreak = false;
                            }
                        } else {
                            text = TextHelper.appendNewLine(TextHelper.appendNewLine(text) + newLine);
                            pendingDivider = false;
                            pendingLineBreak = false;
                        }
                    } else {
                        pendingDivider = false;
                        pendingLineBreak = false;
                    }
                    text = text + label + value;
                    continue;
                }
                if (lineBreakColumns.contains(columnName)) {
                    pendingLineBreak = true;
                }
                if (!dividerColumns.contains(columnName)) {
                    continue;
                }
            }
            // Reached only for a divider column that is excluded or empty. The divider is then
            // drawn before the next value shown.
            pendingDivider = true;
        }
        // Only -1 appends at the end. Any other index outside the cursor's columns leaves
        // extraText out.
        if (TextHelper.isNotEmpty(extraText) && extraIndex == -1) {
            if (!text.equalsIgnoreCase("")) {
                if (!extraAfterDivider && !pendingDivider) {
                    if (!extraOnNewLine && !pendingLineBreak) {
                        text = text + separator;
                    } else {
                        text = TextHelper.appendNewLine(text);
                    }
                } else {
                    text = TextHelper.appendNewLine(TextHelper.appendNewLine(text) + newLine);
                }
            }
            text = text + extraText;
        }
        return text;
    }

    public static Cursor queryCharacterStatGroup(SQLiteDatabase database, int characterId, String statType) {
        // The aggregate always returns exactly one row, with null values when nothing matches.
        // Distinct values are joined by SQLite's default comma, and the other columns come from
        // one of the matching rows.
        return database.rawQuery("SELECT group_concat (distinct valore_stat) as valore_stat, modificatore_temp, note, stat_selezionata FROM Personaggi WHERE id_pg = "
                + characterId + " AND tipo_stat = ?", new String[]{String.valueOf(statType)});
    }

    private static void addNoteColorColumn(SQLiteDatabase database) {
        // SQLite gives a column declared STRING numeric affinity, so a colour made only of digits
        // is stored as a number.
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} STRING;", "Note", "Colore"));
    }

    /**
     * Custom is stored as the text "TRUE" or "FALSE". The result is the new row id narrowed to
     * int, or -1 if the insert fails.
     */
    public static int insertEdition(SQLiteDatabase database, int id, String name, boolean custom) {
        ContentValues values = new ContentValues();
        values.put("Nome", name);
        values.put("Custom", custom ? "TRUE" : "FALSE");
        values.put("_id", Integer.valueOf(id));
        return (int) database.insert("Edizioni", null, values);
    }

    // Returns the highest value of the column plus one, or 0 for an empty table.
    public static int nextId(SQLiteDatabase database, String table, String column) {
        // Sorting ascending and taking the last row gives the maximum. For example, values 0, 3
        // and 7 give 8. SQLite sorts NULLs first, so they never affect the result.
        Cursor cursor = database.rawQuery("SELECT " + column + " FROM " + table + " ORDER BY " + column, null);
        int id = cursor.moveToLast() ? cursor.getInt(0) + 1 : 0;
        cursor.close();
        return id;
    }

    public static String describeEntries(Context context, SQLiteDatabase database, boolean formatted, Cursor cursor,
            String table, boolean showName) {
        // An empty cursor is closed here and reported as not set.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return context.getString(R.string.not_set);
        }
        ArrayList<String> excludedColumns = new ArrayList<>();
        ArrayList<String> unlabeledColumns = new ArrayList<>();
        ArrayList<String> lineBreakColumns = new ArrayList<>();
        ArrayList<String> dividerColumns = new ArrayList<>();
        // The link column name differs per table: "Url" for TipiPg, "url_link" for Magie and "url"
        // elsewhere. It must be set before it is added to dividerColumns.
        String urlColumn = "url";
        HashMap<String, Integer> labels;
        switch (table) {
            case "TipiPg":
                {
                    labels = CharacterTypes.columnLabels;
                    excludedColumns.add("_id");
                    if (!showName) {
                        excludedColumns.add("Nome");
                    } else {
                        unlabeledColumns.add("Nome");
                    }
                    unlabeledColumns.add("edizione");
                    unlabeledColumns.add("so_pk");
                    dividerColumns.add("TppkCheVieneSpecializzato");
                    unlabeledColumns.add("Descrizione");
                    lineBreakColumns.add("edizione");
                    lineBreakColumns.add("last_modified");
                    lineBreakColumns.add("MagiaCariche");
                    lineBreakColumns.add("MagiaCircoli");
                    lineBreakColumns.add("MagiaDivina");
                    lineBreakColumns.add("PoteriPsichici");
                    dividerColumns.add("Descrizione");
                    urlColumn = "Url";
                    dividerColumns.add(urlColumn);
                    break;
                }
            case "Sources":
                {
                    labels = Sources.columnLabels;
                    excludedColumns.add("_id");
                    if (!showName) {
                        excludedColumns.add("nome");
                    } else {
                        unlabeledColumns.add("nome");
                    }
                    unlabeledColumns.add("ed_pk");
                    unlabeledColumns.add("descrizione");
                    lineBreakColumns.add("locale");
                    lineBreakColumns.add("ed_pk");
                    lineBreakColumns.add("last_modified");
                    dividerColumns.add("descrizione");
                    dividerColumns.add(urlColumn);
                    break;
                }
            // Dadi and Abilita do not exclude _id, so it is printed when present in the cursor.
            case "Dadi":
                {
                    labels = Dice.columnLabels;
                    if (!showName) {
                        excludedColumns.add("Nome");
                    } else {
                        unlabeledColumns.add("Nome");
                    }
                    lineBreakColumns.add("Formula");
                    break;
                }
            case "Magie":
                {
                    labels = Spells.columnLabels;
                    excludedColumns.add("_id");
                    if (!showName) {
                        excludedColumns.add("nome");
                    } else {
                        unlabeledColumns.add("nome");
                    }
                    unlabeledColumns.add("edizione");
                    unlabeledColumns.add("so_pk");
                    unlabeledColumns.add("descrizione");
                    lineBreakColumns.add("edizione");
                    lineBreakColumns.add("last_modified");
                    dividerColumns.add("scuola");
                    lineBreakColumns.add("descrittori");
                    dividerColumns.add("descrizione");
                    urlColumn = "url_link";
                    dividerColumns.add(urlColumn);
                    break;
                }
            case "Talenti":
                {
                    labels = Feats.columnLabels;
                    excludedColumns.add("_id");
                    if (!showName) {
                        excludedColumns.add("nome");
                    } else {
                        unlabeledColumns.add("nome");
                    }
                    unlabeledColumns.add("edizione");
                    unlabeledColumns.add("so_pk");
                    unlabeledColumns.add("descrizione");
                    lineBreakColumns.add("edizione");
                    lineBreakColumns.add("last_modified");
                    lineBreakColumns.add("metamagia");
                    dividerColumns.add("descrizione");
                    dividerColumns.add(urlColumn);
                    break;
                }
            case "Oggetti":
                {
                    labels = Items.columnLabels;
                    excludedColumns.add("_id");
                    if (!showName) {
                        excludedColumns.add("nome");
                    } else {
                        unlabeledColumns.add("nome");
                    }
                    unlabeledColumns.add("edizione");
                    unlabeledColumns.add("so_pk");
                    unlabeledColumns.add("tipo");
                    unlabeledColumns.add("descrizione");
                    lineBreakColumns.add("edizione");
                    lineBreakColumns.add("last_modified");
                    dividerColumns.add("descrizione");
                    dividerColumns.add("peso");
                    dividerColumns.add(urlColumn);
                    break;
                }
            case "Abilita":
                {
                    labels = Skills.columnLabels;
                    if (!showName) {
                        excludedColumns.add("nome");
                    } else {
                        unlabeledColumns.add("nome");
                    }
                    unlabeledColumns.add("edizione");
                    unlabeledColumns.add("so_pk");
                    unlabeledColumns.add("descrizione");
                    lineBreakColumns.add("edizione");
                    lineBreakColumns.add("last_modified");
                    lineBreakColumns.add("stat");
                    dividerColumns.add("descrizione");
                    dividerColumns.add(urlColumn);
                    break;
                }
            default:
                return context.getString(R.string.not_set);
        }
        String text = "";
        // This loop relies on moveToFirst above having placed the cursor on the first row.
        // Consecutive entries are separated by two new lines.
        for (int row = 0; row < cursor.getCount(); row++) {
            if (!text.equalsIgnoreCase("")) {
                text = TextHelper.appendNewLine(TextHelper.appendNewLine(text));
            }
            StringBuilder builder = new StringBuilder();
            builder.append(text);
            text = builder.append(describeEntry(context, database, formatted, cursor, table, labels, excludedColumns,
                    unlabeledColumns, lineBreakColumns, dividerColumns, null)).toString();
            cursor.moveToNext();
        }
        // The caller's cursor is closed here, so it cannot be reused after describing.
        cursor.close();
        return text;
    }

    // Moves the attack stat of every character from strength to dexterity, keeping its modifier and notes.
    public static void migrateAttackStat(SQLiteDatabase database) {
        if (tableExists(database, "Personaggi")) {
            Cursor characters = queryCharacters(database, 1, false, null, null, false, null);
            if (!characters.moveToFirst()) {
                characters.close();
                return;
            }
            for (int row = 0; row < characters.getCount(); row++) {
                int characterId = characters.getInt(characters.getColumnIndex("id_pg"));
                String name = characters.getString(characters.getColumnIndex("nome"));
                Cursor attacks = queryCharacterStat(database, characterId, "attacks");
                if (attacks.moveToFirst()) {
                    String notes = attacks.getString(attacks.getColumnIndex("note"));
                    int modifier = attacks.getInt(attacks.getColumnIndex("modificatore_temp"));
                    // The strength entry is removed before the dexterity entry is inserted, so a
                    // character ends up with only one attack formula of this shape.
                    removeCharacterStat(database, characterId, "attacks", FormulaBuilder.build(2, 0, 1, 0, "strength"),
                            null, null, null, null, false);
                    insertCharacterStat(database, characterId, name, "attacks",
                            FormulaBuilder.build(2, 0, 1, 0, "dexterity"), modifier, notes, false, Boolean.TRUE);
                }
                attacks.close();
                characters.moveToNext();
            }
            characters.close();
        }
    }

    private static void addCharacterTypeDescriptionColumn(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT;", "TipiPg", "Descrizione"));
    }
}
