/*
 * Builds trimmed export copies of the app database and drives the multi-step import of such
 * copies. For export, exportFile clones the main database file into the cache. It expands the
 * chosen selection keys into a set of tables through the dependency bundles, drops every other
 * table and prunes rows that nothing selected still references. It then records the selection keys
 * in the copy. For import, importFile copies the incoming file, opens it and reads those stored
 * keys back. The dbHelper analysis then runs, a conflict dialog collects a choice for each
 * character, and importData merges the data with progress steps. The database, tempFile,
 * selectedKeys and tableNames fields carry state between these steps, so importFile must run
 * before importData.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Instances hold per-operation state and are not reset between operations. The static bundles and
 * maps, however, are shared by every instance and are rebuilt each time the constructor runs.
 */
public class ShareExporter
{
    /**
     * Set only by startExport. It supplies progress reporting, the step count and the host
     * activity, so the import path needs startExport to have run first.
     */
    private AsyncTaskFragment taskFragment;
    /**
     * Holds the opened copy of the incoming file during import, or the cloned export copy during
     * export. Every prune and delete statement in this class runs against it, never against the
     * app's own database.
     */
    private SQLiteDatabase database;
    private Uri fileUri;
    /**
     * Remembers the overwrite argument so that pending can be restored to it when the conflict
     * dialog is dismissed without confirming.
     */
    private boolean overwriteMode = false;
    /**
     * Starts equal to overwriteMode. It is cleared when the user confirms the import in the
     * dialog, so the dismissal that follows does not call listener.onDismissed.
     */
    private boolean pending = false;
    private boolean keepCharacters = false;
    /**
     * Every table reachable from selectedKeys through tableColumnsBundle, plus the system tables
     * on export. Each contains() check in this class reads this list, so it must be rebuilt by
     * resolveTableDependencies before any of them runs.
     */
    private ArrayList tableNames;
    private CharacterDatabase dbHelper;
    private ImportStyles conflictDialog;
    private ImportListener listener;
    private Context context;

    private boolean unusedFlag = false;
    /**
     * The cache file being worked on. Import sets it to the copy of the incoming URI, and export
     * sets it to the clone that exportFile finally returns.
     */
    private File tempFile;
    /**
     * Selection tokens of the form "#feats;". On import they come from the file's TipoExport
     * setting. On export they come from the caller's list.
     */
    private ArrayList selectedKeys;
    /**
     * Lists only six content keys; "#characters;" and "#source;" are absent here although
     * selectionLabels has them.
     */
    public static final ArrayList<String> selectionKeys = new ArrayList<String>()
    {{
        add("#classes;");
        add("#feats;");
        add("#skills;");
        add("#spells;");
        add("#items;");
        add("#dice;");
    }};
    /**
     * Maps each selection token, including "#characters;" and "#source;", to the name of its root
     * table.
     */
    public static final HashMap<String, String> selectionLabels = new HashMap<String, String>()
    {{
        put("#characters;", "Personaggi");
        put("#source;", "Sources");
        put("#classes;", "TipiPg");
        put("#feats;", "Talenti");
        put("#skills;", "Abilita");
        put("#spells;", "Magie");
        put("#items;", "Oggetti");
        put("#dice;", "Dadi");
    }};
    /**
     * Gives each root table name a position from 1 to 8, read through getTableIndex.
     */
    public static final HashMap<String, Integer> labelIndexes = new HashMap<String, Integer>()
    {{
        put("Personaggi", 1);
        put("Sources", 2);
        put("TipiPg", 3);
        put("Talenti", 4);
        put("Abilita", 5);
        put("Magie", 6);
        put("Oggetti", 7);
        put("Dadi", 8);
    }};
    /**
     * Maps selection tokens to root tables for resolveTableDependencies. It has no "#source;"
     * entry, so that token resolves to null and adds no table.
     */
    public static Bundle selectionBundle;
    /**
     * Maps a table to the tables that must travel with it. addTableDependency follows these arrays
     * recursively, so adding one root can pull in a whole chain of child tables.
     */
    public static Bundle tableColumnsBundle;
    /**
     * Nothing in this class changes it. Because it stays false, the import-table preparation in
     * importFile and the analysis calls in runImport always run.
     */
    private static boolean suppressDialogs = false;

    /**
     * Concatenates with no separator. Every token already ends in ";", so ["#feats;", "#spells;"]
     * becomes "#feats;#spells;", which splitKeys can turn back into the same list.
     */
    private String joinStrings(ArrayList strings)
    {
        Iterator iterator = strings.iterator();
        String combined = "";

        while (iterator.hasNext())
        {
            String value = (String) iterator.next();
            combined += value;
        }

        return combined;
    }

    /**
     * Reverses joinStrings. Java's split drops trailing empty pieces, so "#feats;#spells;" gives
     * ["#feats", "#spells"], and the loop restores the ";" to make ["#feats;", "#spells;"]. An
     * empty string splits into one empty piece and yields [";"], which matches no bundle entry and
     * so adds no table.
     */
    private ArrayList splitKeys(String combinedKeys)
    {
        ArrayList keys = new ArrayList();
        String[] keyArray = combinedKeys.split("\\;");

        for (int index = 0; index < keyArray.length; index++)
        {
            keyArray[index] = keyArray[index] + ";";
            keys.add(keyArray[index]);
        }

        return keys;
    }

    /**
     * A blank name or description removes the stored setting instead of saving an empty value.
     * This keeps an export from carrying stale package text left over in the cloned database.
     */
    private void writePackageInfo(String packageName, String packageDescription)
    {
        if (!AppUtils.hasNonBlankText(packageName))
            CharacterDatabase.deleteSetting(database, "TitoloPacchetto");
        else
            CharacterDatabase.saveSetting(database, "TitoloPacchetto", packageName);

        if (!AppUtils.hasNonBlankText(packageDescription))
            CharacterDatabase.deleteSetting(database, "InfoPacchetto");
        else
            CharacterDatabase.saveSetting(database, "InfoPacchetto", packageDescription);
    }

    /**
     * Unknown labels, including null, return 0, which lies outside the 1 to 8 range of known
     * tables.
     */
    public static int getTableIndex(String tableLabel)
    {
        if (!labelIndexes.containsKey(tableLabel))
            return 0;
        else
            return labelIndexes.get(tableLabel);
    }

    /**
     * Forwards to the listener with the activity currently attached to the task fragment. This is
     * a no-op when no listener was given.
     */
    private void notifyListenerReady()
    {
        if (listener != null)
            listener.onReady(taskFragment.getActivity());
    }

    /**
     * DirUtils.clearCache runs even when no database was open, so this is called on every import
     * exit path, including failures.
     */
    private void closeDatabase()
    {
        if (database != null && database.isOpen())
            database.close();

        DirUtils.clearCache(context);
    }

    /**
     * Pre-increments before reporting, so a caller starting at -1 shows step 0 first. The sleep
     * only paces the progress display, and an interruption is ignored. The caller must keep the
     * returned value, because the parameter is a local copy.
     */
    private int advanceProgress(int currentValue, String progressText, int sleepDuration)
    {
        taskFragment.setProgress(++currentValue, progressText);

        try
        {
            Thread.sleep((long) sleepDuration);
        } catch (Exception e)
        {
        }

        return currentValue;
    }

    /**
     * Resolves the tables named by the file's stored keys and hands the opened file to dbHelper
     * under the name "esterno". It then sets the step count and runs the per-category analysis in
     * a fixed order: sources, dice, classes, skills, spells, feats, items and finally characters.
     * The closing GestioneImport script runs only after all analyses have filled that table.
     */
    private void runImport()
    {
        resolveTableDependencies();

        boolean containsCharacters = tableNames.contains("Personaggi");
        boolean containsSources = tableNames.contains("Sources");
        boolean containsDice = tableNames.contains("Dadi");
        boolean containsClasses = tableNames.contains("TipiPg");
        boolean containsSkills = tableNames.contains("Abilita");
        boolean containsSpells = tableNames.contains("Magie");
        boolean containsFeats = tableNames.contains("Talenti");
        boolean containsItems = tableNames.contains("Oggetti");

        dbHelper.attachDatabaseSafely(database, "esterno");
        // Passes false for the last flag, so the extra nested-effect, spellbook and inventory
        // steps that importData counts are left out of the analysis phase.
        int totalSteps = countProgressSteps(containsDice, containsClasses, containsSkills, containsSpells, containsFeats, containsItems, containsCharacters, containsSources, false);
        taskFragment.setLastKey(totalSteps);

        if (!suppressDialogs)
        {
            if (containsSources)
                dbHelper.analyzeSourcesImport(taskFragment, keepCharacters);

            if (containsDice)
                dbHelper.analyzeDiceImport(taskFragment, keepCharacters);

            if (containsClasses)
                dbHelper.analyzeClassImport(taskFragment, keepCharacters);

            if (containsSkills)
                dbHelper.analyzeSkills(taskFragment, keepCharacters);

            if (containsSpells)
                dbHelper.importSpells(taskFragment, keepCharacters);

            if (containsFeats)
                dbHelper.importTalents(taskFragment, keepCharacters);

            if (containsItems)
                dbHelper.importObjects(taskFragment, keepCharacters);

            if (containsCharacters)
                dbHelper.analyzeCharacters(taskFragment, keepCharacters);

            dbHelper.runScript("GestioneImport", "testo_est_1", null);
        }
    }

    /**
     * Returns 0 when the URI cannot be copied to the cache and 2 when the copy cannot be opened.
     * It returns 1 when the type check fails, closing the database first in that case only. It
     * returns 5 after it has loaded selectedKeys from the file's TipoExport setting.
     */
    private byte analyzeFile(Uri uriFile)
    {
        tempFile = null;

        try
        {
            // Works on a cache copy so that later steps can rewrite the file without touching the
            // source URI.
            tempFile = RPPFileActivity.copyUriToCache(context, uriFile);
        } catch (Exception e)
        {
            AppUtils.logDebug("ImportExportEngine.analizzaFile() 1: " + e.getMessage());
            return 0;
        }

        database = null;

        try
        {
            database = RPPFileActivity.openDatabaseForUpdate(context, tempFile, true);
        } catch (Exception e)
        {
            AppUtils.logDebug("ImportExportEngine.analizzaFile() 2: " + e.getMessage());
            return 2;
        }

        try
        {
            // The 2 and the copied file are passed through unchanged. Any exception from the check
            // is treated as a wrong file type.
            RPPFileActivity.checkFileType(context, database, 2, tempFile);
        } catch (Exception e)
        {
            AppUtils.logDebug("ImportExportEngine.analizzaFile() 3: " + e.getMessage());
            closeDatabase();
            return 1;
        }

        String typeKey = CharacterDatabase.getLocalSetting(database, "TipoExport");
        // This is the list that runImport and resolveTableDependencies later expand into
        // tableNames.
        selectedKeys = splitKeys(typeKey);

        return 5;
    }

    /**
     * Called from the constructor, so the static bundles are always rebuilt before any dependency
     * resolution.
     */
    private void initBundles()
    {
        // Selection tokens map to their root tables here. "#source;" has no entry, so sources
        // enter only as a dependency of other tables.
        selectionBundle = new Bundle();
        selectionBundle.putString("#classes;", "TipiPg");
        selectionBundle.putString("#dice;", "Dadi");
        selectionBundle.putString("#feats;", "Talenti");
        selectionBundle.putString("#items;", "Oggetti");
        selectionBundle.putString("#skills;", "Abilita");
        selectionBundle.putString("#spells;", "Magie");
        selectionBundle.putString("#characters;", "Personaggi");

        // Each entry lists the tables that must be kept whenever its key table is kept. For
        // example, keeping "Personaggi" also pulls in every table in TableNames.tableNames, and
        // recursively their own entries.
        tableColumnsBundle = new Bundle();

        tableColumnsBundle.putStringArray("Abilita", SkillContract.SOURCE_TABLE_NAMES);
        tableColumnsBundle.putStringArray("AbilitaPg", PgColumns.typeNames);
        tableColumnsBundle.putStringArray("Oggetti", ItemColumns.TABLE_NAMES);
        tableColumnsBundle.putStringArray("Inventari", InventoryContract.TABLE_NAMES);
        tableColumnsBundle.putStringArray("Talenti", DataColumns.tableNames);
        tableColumnsBundle.putStringArray("Talenti_Pg", TableConstants.tableNames);
        tableColumnsBundle.putStringArray("Magie", MagicLabels.tableNames);
        tableColumnsBundle.putStringArray("LibroMagie", CharacterContract.tableNames);
        tableColumnsBundle.putStringArray("TipiMagie", SpellTableColumns.TABLES);
        tableColumnsBundle.putStringArray("Magie_Preferite", RelationContract.tableNames);
        tableColumnsBundle.putStringArray("Magie_Attive", DataContract.TABLE_NAMES);
        tableColumnsBundle.putStringArray("TipiPg", ClassesContract.tableNames);
        tableColumnsBundle.putStringArray("Livelli", CharacterContract2.TABLE_NAMES);
        tableColumnsBundle.putStringArray("Specializzazioni_classi", TipiPgContract.tableNames);
        tableColumnsBundle.putStringArray("BonusMalus", BonusTableContract.CATEGORIES);
        tableColumnsBundle.putStringArray("BonusPersonaggi", DatabaseSchema.tableNames);
        tableColumnsBundle.putStringArray("Personaggi", TableNames.tableNames);
        tableColumnsBundle.putStringArray("Note", TableColumns.CHARACTER_TABLE);
        tableColumnsBundle.putStringArray("Dadi", ListColumns.no_args);
    }

    /**
     * The loop body is empty. All the work happens in the update clause, which maps each key
     * through selectionBundle and lets addTableDependency add the result plus its dependents. Keys
     * with no bundle entry yield null and are skipped.
     */
    private void resolveTableDependencies()
    {
        tableNames = new ArrayList();

        for (Iterator iterator = selectedKeys.iterator(); iterator.hasNext(); addTableDependency(selectionBundle.getString((String) iterator.next())))
        {
            ;
        }
    }

    /**
     * Keeps only the tables in tableNames, which is why exportFile calls addSystemTables before
     * this. Without that call the Settings table would be dropped and the later saveSetting calls
     * would have nowhere to write. A cursor with no rows is reported through reportBug with code
     * 8.
     */
    private void dropUnlistedTables()
    {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);

        if (cursor.moveToFirst())
        {
            for (int i = 0; i < cursor.getCount(); i++)
            {
                String tableName = cursor.getString(0);

                if (!tableNames.contains(tableName))
                {
                    database.rawExecSQL("DROP TABLE IF EXISTS " + tableName);
                }

                cursor.moveToNext();
            }

            cursor.close();
        } else
        {
            AppUtils.reportBug(context, 8, null);
        }
    }

    /**
     * Row-level filtering needs exactly one category. More than one key is reported through
     * reportBug with code 9, and an empty key list does nothing because the loop never runs. The
     * ids become one IN list that each delete helper uses to keep only those rows.
     */
    private void deleteSelectedRows(ArrayList selectedIds)
    {
        if (selectedKeys.size() > 1)
        {
            AppUtils.reportBug(context, 9, null);
        } else
        {
            String inClause = AppUtils.joinIntList(selectedIds);
            Iterator iterator = selectedKeys.iterator();

            while (iterator.hasNext())
            {
                String key = (String) iterator.next();
                // Strings are compared by value here, so the tokens must match exactly, including
                // the trailing ";".
                switch (key)
                {
                    case "#characters;":
                        deleteCharacters(inClause);
                        break;
                    case "#classes;":
                        deleteClasses(inClause);
                        break;
                    case "#dice;":
                        deleteDice(inClause);
                        break;
                    case "#feats;":
                        deleteFeats(inClause);
                        break;
                    case "#items;":
                        deleteItems(inClause);
                        break;
                    case "#skills;":
                        deleteSkills(inClause);
                        break;
                    case "#spells;":
                        deleteSpells(inClause);
                        break;
                }
            }

        }
    }

    /**
     * Prunes rows in dependency order. BonusMalus links to excluded categories go first. Items and
     * feats follow, then repeated class and spell passes. Skills come after these, and sources and
     * dice come last, because their keep-lists are computed from what remains in the other tables.
     * Moving a step earlier could keep rows whose only referrer is deleted later.
     */
    private void removeUnusedRows(String sourceCondition, boolean includeLinked)
    {
        // The flags record which tables survived dropUnlistedTables. Running a delete on a table
        // that was dropped would fail.
        boolean levelsTableExists = tableNames.contains("BonusMalus");
        boolean inventoryTableExists = tableNames.contains("Oggetti");
        boolean hasTalentiRaw = tableNames.contains("Talenti");
        boolean levelTableExists = tableNames.contains("TipiPg");
        boolean spellTableExists = tableNames.contains("Magie");
        boolean abilityTableExists = tableNames.contains("Abilita");
        boolean tableExists = tableNames.contains("Sources");
        boolean tableFound = tableNames.contains("Personaggi");
        boolean loopThres = tableNames.contains("Dadi");
        // When BonusMalus is exported but a category table is not, every bonus row pointing at
        // that category is cleared, so no bonus references a missing row.
        if (levelsTableExists)
        {
            if (!hasTalentiRaw)
            {
                database.delete("BonusMalus", "ta_pk > -1 ", null);
            }

            if (!inventoryTableExists)
            {
                database.delete("BonusMalus", "og_pk > -1 ", null);
            }

            if (!spellTableExists)
            {
                database.delete("BonusMalus", "m_pk > -1 ", null);
            }

            if (!levelTableExists)
            {
                database.delete("BonusMalus", "tp_pk > -1 ", null);
            }
        }

        if (inventoryTableExists)
        {
            removeUnusedItems(levelsTableExists, sourceCondition);
        }

        if (hasTalentiRaw)
        {
            removeUnusedFeats(levelsTableExists, includeLinked, sourceCondition);
        }

        // repeat until no more rows are removed, at most 20 passes
        if (levelTableExists)
        {
            boolean repeat = true;
            int iteration = 0;

            while (repeat)
            {
                if (iteration >= 20)
                {
                    break;
                }

                boolean classesRemoved = removeUnusedClasses(levelsTableExists, includeLinked, sourceCondition);
                boolean featsRemoved = removeUnusedFeats(levelsTableExists, includeLinked, sourceCondition);
                repeat = classesRemoved || featsRemoved;
                AppUtils.logDebug("ImportExportEngine rimuoviRigheClassi [" + iteration + "]: eliminate " + classesRemoved + " classi e " + featsRemoved + " talenti");
                iteration++;
            }
        }

        // The for condition applies the same stop rule as the class loop. Spells are recomputed
        // together with classes and feats, because the class queries join TipiMagie and Magie.
        if (spellTableExists)
        {
            boolean repeat = true;

            for (int iteration = 0; repeat && iteration < 20; iteration++)
            {
                boolean spellsRemoved = removeUnusedSpells(levelsTableExists, includeLinked, sourceCondition);
                boolean classesRemoved = removeUnusedClasses(levelsTableExists, includeLinked, sourceCondition);
                boolean featsRemoved = removeUnusedFeats(levelsTableExists, includeLinked, sourceCondition);
                repeat = spellsRemoved || classesRemoved || featsRemoved;
                AppUtils.logDebug("ImportExportEngine rimuoviRigheSpells [" + iteration + "]: eliminate " + spellsRemoved + " magie e " + classesRemoved + " classi e " + featsRemoved + " talenti");
            }
        }

        if (abilityTableExists)
        {
            // The arguments are passed positionally. The Personaggi flag arrives as the method's
            // container parameter and controls the AbilitaPg cleanup. The BonusMalus flag arrives
            // as loopThres and controls the BonusMalus cleanup.
            removeUnusedSkills(tableFound, levelsTableExists, includeLinked, sourceCondition);
        }

        if (tableExists)
        {
            CharacterDatabase.deleteUnusedSources(database, sourceCondition, abilityTableExists, levelTableExists, spellTableExists, hasTalentiRaw, inventoryTableExists, tableFound);
        }

        // Dice are pruned last because every dice keep-list joins Talenti, Magie and BonusMalus,
        // which must already be pruned.
        String diceIds;
        if (loopThres)
        {
            // With dice selected and no source filter, the null list becomes "NOT IN (null)". In
            // SQL that comparison is never true, so no dice are deleted.
            if (selectedKeys.contains("#dice;") && !AppUtils.hasNonBlankText(sourceCondition))
            {
                diceIds = null;
            } else
            {
                diceIds = collectIds("Dadi", true, false, sourceCondition);
            }

            database.delete("Dadi", "_id NOT IN (" + diceIds + ")", null);
        }

    }

    /**
     * Depth-first expansion. Checking contains() before recursing stops both duplicates and
     * endless recursion when two tables list each other. A null argument is ignored.
     */
    private void addTableDependency(String tableDeclaration)
    {
        if (tableDeclaration != null && !tableNames.contains(tableDeclaration))
        {
            tableNames.add(tableDeclaration);
            String[] relatedTables = tableColumnsBundle.getStringArray(tableDeclaration);
            if (relatedTables != null)
            {
                for (String relatedTable : relatedTables)
                {
                    addTableDependency(relatedTable);
                }
            }
        }
    }

    /**
     * These names have no dependency entries, so each adds only itself. Keeping them stops
     * dropUnlistedTables from deleting the settings and SQLite bookkeeping tables.
     */
    private void addSystemTables()
    {
        addTableDependency("Settings");
        addTableDependency("android_metadata");
        addTableDependency("sqlite_sequence");
    }

    /**
     * Each SELECT from buildSelectQuery returns one row with an "id" column holding a
     * comma-separated group_concat. Non-blank rows are merged into one list. When nothing matches,
     * the result is "", which makes the callers' "NOT IN ()". SQLite accepts an empty list there,
     * and every row then matches and is deleted.
     */
    private String collectIds(String tableName, boolean includeLinked, boolean includeManual, String sourceCondition)
    {
        String query = buildSelectQuery(tableName, includeLinked, includeManual, sourceCondition);
        Cursor cursor = database.rawQuery(query, null);
        String ids = "";
        if (cursor.moveToFirst())
        {
            for (int index = 0; index < cursor.getCount(); ++index)
            {
                String rowIds = cursor.getString(cursor.getColumnIndex("id"));
                if (AppUtils.hasNonBlankText(rowIds))
                {
                    ids = AppUtils.joinWithComma(ids, rowIds);
                }

                cursor.moveToNext();
            }
        }

        cursor.close();
        return ids;
    }

    /**
     * Builds a UNION of SELECTs that collect the ids to keep for one table. sourceCondition is
     * appended straight after "so_pk", so it must begin with an operator, for example " IN (3,5)"
     * giving "so_pk IN (3,5)". includeManual adds rows from those sources. When includeLinked is
     * false the method returns after that branch. The other branches add ids reached from selected
     * characters or from BonusMalus links.
     */
    private String buildSelectQuery(String tableName, boolean includeLinked, boolean includeManual, String sourceCondition)
    {
        // These flags read selectedKeys, so a table's keep-list depends on every category chosen,
        // not only on its own.
        boolean loopThres = selectedKeys.contains("#characters;");
        boolean prevFlag = selectedKeys.contains("#feats;");
        boolean firstFlag = selectedKeys.contains("#spells;");
        boolean flag = selectedKeys.contains("#items;");
        boolean hasClass = selectedKeys.contains("#classes;");
        String query = "";

        switch (tableName)
        {
            case "Abilita":
                if (includeManual && AppUtils.hasNonBlankText(sourceCondition))
                {
                    // Rows whose own source matches the condition are kept regardless of links.
                    query = AppUtils.joinUnion("", "SELECT 'abilit\u00e0 manuali', group_concat (distinct Abilita._id) id  FROM Abilita WHERE so_pk" + sourceCondition);
                    if (!includeLinked)
                    {
                        return query;
                    }
                }

                if (loopThres)
                {
                    // A character keeps a skill unless its sources_handbooks rows restrict it.
                    // With note 'only' the skill's so_pk must be listed. With note 'except' it
                    // must not be listed. A character with no sources_handbooks rows keeps all its
                    // skills.
                    query = AppUtils.joinUnion(query, "SELECT 'abilit\u00e0 pg', group_concat (distinct abiPg.ab_pk) id  FROM AbilitaPg abiPg,Abilita abi WHERE abiPg.ab_pk = abi._id AND ( NOT EXISTS (SELECT 'topomao' FROM Personaggi tabPg                       WHERE tabPg.id_pg = abiPg.p_pk                       AND tipo_stat = 'sources_handbooks')       OR EXISTS (SELECT 'topomao' FROM Personaggi tabPg                       WHERE tabPg.id_pg = abiPg.p_pk                       AND tipo_stat = 'sources_handbooks'                       AND valore_stat = so_pk                       AND note = 'only')       OR (EXISTS (SELECT 'topomao' FROM Personaggi tabPg                       WHERE tabPg.id_pg = abiPg.p_pk                       AND tipo_stat = 'sources_handbooks'                       AND note = 'except')                   AND abi.so_pk NOT IN (SELECT valore_stat FROM Personaggi tabPg                               WHERE tabPg.id_pg = abiPg.p_pk                               AND tipo_stat = 'sources_handbooks'                               AND note = 'except')           )      ) ");
                }

                // With no character or content category selected, no BonusMalus links are added
                // and only the rows gathered so far are kept.
                if (!loopThres && !flag && !prevFlag && !firstFlag && !hasClass)
                {
                    return query;
                }

                // Adds skills referenced by bonus rows with tipo_bonus 2 through chiave_bonus.
                return AppUtils.joinUnion(query, "SELECT 'abilit\u00e0 oggetti', group_concat (distinct Abilita._id) id  FROM Abilita, BonusMalus WHERE BonusMalus.tipo_bonus = 2 AND BonusMalus.chiave_bonus = Abilita._id");
            // Unknown table names fall out of the switch and get the empty query.
            default:
                break;
            // Dice have no source column, so includeManual and sourceCondition are ignored here.
            // Dice are kept only through feats, spells and bonus rows.
            case "Dadi":
                if (loopThres || prevFlag)
                {
                    query = AppUtils.joinUnion("", " SELECT 'dadi talenti', group_concat (distinct Dadi._id) id FROM Dadi,Talenti WHERE Dadi._id = Talenti.dc_pk");
                }

                if (loopThres || firstFlag)
                {
                    query = AppUtils.joinUnion(query, " SELECT 'dadi magie', group_concat (distinct Dadi._id) id  FROM Dadi, Magie WHERE Dadi._id = Magie.id_dadi");
                }

                if (!loopThres && !flag && !prevFlag && !firstFlag && !hasClass)
                {
                    return query;
                }

                // For tipo_bonus 5 the die id is stored negated in valore_bonus, so a value of -7
                // keeps Dadi row 7. Several other tipo_bonus values store the id unchanged. Dice
                // reached through bonus-linked feats or spells are also kept.
                return AppUtils.joinUnion(query, "SELECT 'dadi oggetti', group_concat (distinct Dadi._id) id  FROM Dadi, BonusMalus WHERE  (BonusMalus.tipo_bonus = 5 AND BonusMalus.valore_bonus < 1  AND Dadi._id = (BonusMalus.valore_bonus) *(-1) ) OR (BonusMalus.tipo_bonus IN (6,1,2,8,9,10,11) AND Dadi._id = BonusMalus.valore_bonus ) UNION  SELECT 'dadi talenti oggetti', group_concat(distinct Dadi._id) id  FROM Dadi, Talenti, BonusMalus WHERE Dadi._id = Talenti.dc_pk AND BonusMalus.tipo_bonus = 3 AND BonusMalus.chiave_bonus = Talenti._id UNION  SELECT 'dadi magie oggetti', group_concat(distinct Dadi._id) id  FROM Dadi, Magie, BonusMalus WHERE Dadi._id = Magie.id_dadi AND BonusMalus.tipo_bonus = 4 AND BonusMalus.chiave_bonus = Magie._id");
            case "Oggetti":
                if (includeManual && AppUtils.hasNonBlankText(sourceCondition))
                {
                    query = AppUtils.joinUnion("", "SELECT 'oggetti manuali', group_concat (distinct Oggetti._id) id  FROM Oggetti WHERE so_pk" + sourceCondition);
                    if (!includeLinked)
                    {
                        return query;
                    }
                }

                if (loopThres)
                {
                    // Any selected character keeps every item that appears in any inventory, not
                    // only items from matching sources.
                    return AppUtils.joinUnion(query, "SELECT 'oggetti pg', group_concat (distinct Inventari.og_pk) id  FROM Inventari");
                }

                return query;
            case "Magie":
                if (includeManual && AppUtils.hasNonBlankText(sourceCondition))
                {
                    query = AppUtils.joinUnion("", "SELECT 'magie manuali', group_concat (distinct Magie._id) id  FROM Magie WHERE so_pk" + sourceCondition);
                    if (!includeLinked)
                    {
                        return query;
                    }
                }

                if (loopThres)
                {
                    // Characters keep spells from spellbooks, favourites and active lists.
                    query = AppUtils.joinUnion(AppUtils.joinUnion(AppUtils.joinUnion(query, "SELECT 'magie pg', group_concat (distinct id_magia) id  FROM LibroMagie"), "SELECT 'magie preferite pg', group_concat (distinct m_pk) id  FROM Magie_Preferite"), "SELECT 'magie attive pg', group_concat (distinct m_pk) id  FROM Magie_Attive");
                }

                if (loopThres || hasClass)
                {
                    // Spells attached to classes are kept when characters or classes are exported.
                    query = AppUtils.joinUnion(query, "SELECT 'magie classi', group_concat (distinct id_magia) id  FROM TipiMagie");
                }

                if (!loopThres && !flag && !prevFlag && !firstFlag && !hasClass)
                {
                    return query;
                }
                else
                {
                    return AppUtils.joinUnion(query, "SELECT 'magie oggetti', group_concat (distinct Magie._id) id  FROM Magie, BonusMalus WHERE BonusMalus.tipo_bonus =  4 AND BonusMalus.chiave_bonus = Magie._id");
                }
            case "Talenti":
                if (includeManual && AppUtils.hasNonBlankText(sourceCondition))
                {
                    query = AppUtils.joinUnion("", "SELECT 'talenti manuali', group_concat (distinct Talenti._id) id  FROM Talenti WHERE so_pk" + sourceCondition);
                    if (!includeLinked)
                    {
                        return query;
                    }
                }

                if (loopThres)
                {
                    query = AppUtils.joinUnion(query, "SELECT 'talenti pg', group_concat (distinct Talenti_Pg.ta_pk) id  FROM Talenti_Pg");
                }

                if (!loopThres && !flag && !prevFlag && !firstFlag && !hasClass)
                {
                    return query;
                }
                else
                {
                    return AppUtils.joinUnion(query, "SELECT 'talenti oggetti', group_concat (distinct Talenti._id) id  FROM Talenti, BonusMalus WHERE BonusMalus.tipo_bonus = 3 AND BonusMalus.chiave_bonus = Talenti._id");
                }

            // Classes have no separate character-only early return. The check at the end tests
            // items, feats and classes but not characters or spells.
            case "TipiPg":
                if (includeManual && AppUtils.hasNonBlankText(sourceCondition))
                {
                    query = AppUtils.joinUnion("", "SELECT 'classi manuali', group_concat (distinct TipiPg._id) id  FROM TipiPg WHERE so_pk" + sourceCondition);
                    if (!includeLinked)
                    {
                        return query;
                    }
                }

                if (loopThres)
                {
                    query = AppUtils.joinUnion(query, "SELECT 'classi pg', group_concat (distinct Livelli.ChiaveTipoPg) id  FROM Livelli");
                }

                if (firstFlag)
                {
                    // With a source filter only classes whose linked spells come from those
                    // sources are kept, otherwise every class with any linked spell is kept.
                    if (AppUtils.hasNonBlankText(sourceCondition))
                    {
                        query = AppUtils.joinUnion(query, "SELECT 'classi magie', group_concat (distinct TipiPg._id) id  FROM TipiPg, TipiMagie, Magie WHERE TipiPg._id = TipiMagie.id_tipoPg AND Magie._id = TipiMagie.id_magia AND Magie.so_pk" + sourceCondition);
                    } else
                    {
                        query = AppUtils.joinUnion(query, "SELECT 'classi magie', group_concat (distinct TipiPg._id) id  FROM TipiPg, TipiMagie, Magie WHERE TipiPg._id = TipiMagie.id_tipoPg AND Magie._id = TipiMagie.id_magia");
                    }
                }

                if (!flag && !prevFlag && !hasClass)
                {
                    return query;
                }
                else
                {
                    // Keeps classes whose spells are referenced by a bonus row with tipo_bonus 4.
                    return AppUtils.joinUnion(query, "SELECT 'classi magie bonus', group_concat (distinct TipiPg._id) id  FROM TipiPg, TipiMagie, BonusMalus WHERE TipiPg._id = TipiMagie.id_tipoPg AND BonusMalus.tipo_bonus = 4 AND TipiMagie.id_magia = BonusMalus.chiave_bonus");
                }
        }

        return query;
    }

    /**
     * Parameters in order are whether BonusMalus exists, includeLinked and the source condition.
     * An unselected category keeps only what other data references. A selected category with a
     * condition keeps its matching rows and, when includeLinked is true, linked rows. A selected
     * category without a condition passes null and keeps everything. The method returns whether
     * any delete removed a row, which drives the repeat loops.
     */
    private boolean removeUnusedSpells(boolean container, boolean loopThres, String isDESTINAZIONE)
    {
        boolean noDelete = selectedKeys.contains("#spells;");
        String first;
        if (!noDelete)
        {
            first = collectIds("Magie", true, false, isDESTINAZIONE);
        } else if (AppUtils.hasNonBlankText(isDESTINAZIONE))
        {
            first = collectIds("Magie", loopThres, true, isDESTINAZIONE);
        } else
        {
            first = null;
        }

        int result1 = database.delete("Magie", "_id NOT IN (" + first + ")", null);
        // TipiMagie rows for removed spells go in the same pass, so the next class query no longer
        // sees them.
        int result2 = database.delete("TipiMagie", "id_magia NOT IN (" + first + ")", null);
        int result3 = 0;
        int result4 = 0;
        if (container)
        {
            result3 = database.delete("BonusMalus", "m_pk > -1 AND m_pk NOT IN (" + first + ")", null);
            result4 = database.delete("BonusMalus", "tipo_bonus = 4 AND chiave_bonus NOT IN (" + first + ")", null);
        }

        return result1 > 0 || result2 > 0 || result3 > 0 || result4 > 0;
    }

    /**
     * Same keep-list rules as removeUnusedSpells but for TipiPg. The Specializzazioni_classi
     * delete is not counted in the return value, so removing only specialization rows does not
     * trigger another loop pass.
     */
    private boolean removeUnusedClasses(boolean container, boolean loopThres, String isDESTINAZIONE)
    {
        boolean noDelete = selectedKeys.contains("#classes;");
        String first;
        if (!noDelete)
        {
            first = collectIds("TipiPg", true, false, isDESTINAZIONE);
        } else if (AppUtils.hasNonBlankText(isDESTINAZIONE))
        {
            first = collectIds("TipiPg", loopThres, true, isDESTINAZIONE);
        } else
        {
            first = null;
        }

        int result1 = database.delete("TipiPg", "_id NOT IN (" + first + ")", null);
        // A specialization row is removed when either its class or its specialization class is
        // gone.
        database.delete("Specializzazioni_classi", "Tppk_Classe NOT IN (" + first + ") OR Tppk_Specializzazione NOT IN (" + first + ")", null);
        int result3 = database.delete("TipiMagie", "id_tipoPg NOT IN (" + first + ")", null);
        int result4 = 0;
        if (container)
        {
            result4 = database.delete("BonusMalus", "tp_pk > -1 AND tp_pk NOT IN (" + first + ")", null);
        }

        return result1 > 0 || result3 > 0 || result4 > 0;
    }

    /**
     * Same keep-list rules as the other prune helpers, but when items are selected with a
     * condition includeLinked is forced to false. Only manually matched items are kept in that
     * case. Nothing is returned, because items are pruned once, outside the loops.
     */
    private void removeUnusedItems(boolean container, String isDESTINAZIONE)
    {
        String second;
        if (!selectedKeys.contains("#items;"))
        {
            second = collectIds("Oggetti", true, false, isDESTINAZIONE);
        } else if (AppUtils.hasNonBlankText(isDESTINAZIONE))
        {
            second = collectIds("Oggetti", false, true, isDESTINAZIONE);
        } else
        {
            second = null;
        }

        database.delete("Oggetti", "_id NOT IN (" + second + ")", null);
        if (container)
        {
            database.delete("BonusMalus", "og_pk > -1 AND og_pk NOT IN (" + second + ")", null);
        }
    }

    /**
     * Called with the Personaggi flag as container, the BonusMalus flag as loopThres and
     * includeLinked as isDESTINAZIONE. So AbilitaPg is cleaned only when characters are exported,
     * and tipo_bonus 2 rows only when bonuses are exported.
     */
    private void removeUnusedSkills(boolean container, boolean loopThres, boolean isDESTINAZIONE, String sourceCondition)
    {
        String second;
        if (!selectedKeys.contains("#skills;"))
        {
            second = collectIds("Abilita", true, false, sourceCondition);
        } else if (AppUtils.hasNonBlankText(sourceCondition))
        {
            second = collectIds("Abilita", isDESTINAZIONE, true, sourceCondition);
        } else
        {
            second = null;
        }

        database.delete("Abilita", "_id NOT IN (" + second + ")", null);
        if (container)
        {
            database.delete("AbilitaPg", "ab_pk NOT IN (" + second + ")", null);
        }

        if (loopThres)
        {
            database.delete("BonusMalus", "tipo_bonus = 2 AND chiave_bonus NOT IN (" + second + ")", null);
        }

    }

    /**
     * Same rules as removeUnusedSpells. Bonus rows are removed both by their owning feat (ta_pk)
     * and by the feat they point to (tipo_bonus 3), and the return value feeds the class and spell
     * loops.
     */
    private boolean removeUnusedFeats(boolean container, boolean loopThres, String isDESTINAZIONE)
    {
        boolean noDelete = selectedKeys.contains("#feats;");
        String first;
        if (!noDelete)
        {
            first = collectIds("Talenti", true, false, isDESTINAZIONE);
        } else if (AppUtils.hasNonBlankText(isDESTINAZIONE))
        {
            first = collectIds("Talenti", loopThres, true, isDESTINAZIONE);
        } else
        {
            first = null;
        }

        int result1 = database.delete("Talenti", "_id NOT IN (" + first + ")", null);
        int result2 = 0;
        int result3 = 0;
        if (container)
        {
            result2 = database.delete("BonusMalus", "ta_pk > -1 AND ta_pk NOT IN (" + first + ")", null);
            result3 = database.delete("BonusMalus", "tipo_bonus = 3 AND chiave_bonus NOT IN (" + first + ")", null);
        }

        return result1 > 0 || result2 > 0 || result3 > 0;
    }

    /**
     * Keeps only the listed skill ids, and leaves character skill links to other steps.
     */
    private void deleteSkills(String results)
    {
        String condition = "_id NOT IN (" + results + ")";
        database.delete("Abilita", condition, null);
    }

    /**
     * When the lookup returns rows, its joined idQuerySel column replaces the list. Otherwise the
     * original ids are used. Bonus rows are cleared before spells and class links in both cases.
     */
    private void deleteSpells(String results)
    {
        Cursor cursor = CharacterDatabase.queryMagieByIds(database, results);
        if (cursor != null && cursor.moveToFirst())
        {
            results = AppUtils.cursorColumnJoin(cursor, "idQuerySel", true);
        }

        String bonusCondition = "m_pk > -1 AND m_pk NOT IN (" + results + ")";
        database.delete("BonusMalus", bonusCondition, null);
        String spellCondition = "_id NOT IN (" + results + ")";
        database.delete("Magie", spellCondition, null);
        String typeCondition = "id_magia NOT IN (" + results + ")";
        database.delete("TipiMagie", typeCondition, null);
    }

    /**
     * Removes class bonuses, specializations, classes and class spell links, all keyed to the same
     * kept-id list.
     */
    private void deleteClasses(String results)
    {
        String bonusCondition = "tp_pk > -1 AND tp_pk NOT IN (" + results + ")";
        database.delete("BonusMalus", bonusCondition, null);
        String specializationCondition = "Tppk_Classe NOT IN (" + results + ") OR Tppk_Specializzazione NOT IN (" + results + ")";
        database.delete("Specializzazioni_classi", specializationCondition, null);
        String classCondition = "_id NOT IN (" + results + ")";
        database.delete("TipiPg", classCondition, null);
        String classSpellCondition = "id_tipoPg NOT IN (" + results + ")";
        database.delete("TipiMagie", classSpellCondition, null);
    }

    /**
     * Follows the same lookup-then-delete pattern as deleteSpells, using the talent query.
     */
    private void deleteFeats(String results)
    {
        Cursor cursor = CharacterDatabase.queryTalents(database, results);
        if (cursor != null && cursor.moveToFirst())
        {
            results = AppUtils.cursorColumnJoin(cursor, "idQuerySel", true);
        }

        String bonusCondition = "ta_pk > -1 AND ta_pk NOT IN (" + results + ")";
        database.delete("BonusMalus", bonusCondition, null);
        String featCondition = "_id NOT IN (" + results + ")";
        database.delete("Talenti", featCondition, null);
    }

    private void deleteItems(String results)
    {
        String bonusCondition = "og_pk > -1 AND og_pk NOT IN (" + results + ")";
        database.delete("BonusMalus", bonusCondition, null);
        String itemCondition = "_id NOT IN (" + results + ")";
        database.delete("Oggetti", itemCondition, null);
    }

    /**
     * Character deletion is delegated entirely to CharacterDatabase.
     */
    private void deleteCharacters(String results)
    {
        CharacterDatabase.deleteCharactersExcept(database, results);
    }

    private void deleteDice(String condition)
    {
        String diceCondition = "_id NOT IN (" + condition + ")";
        database.delete("Dadi", diceCondition, null);
    }

    /**
     * Returns the index of the last progress step, not the number of steps. Starting at -1 means
     * that with sources, characters and feats plus nested effects the count is -1+3+1 = 3.
     * importData adds one for cleaning to reach 4. advanceProgress then shows steps 0 through 4 in
     * that order. With no categories, -1 is returned as 0.
     */
    private int countProgressSteps(boolean containsDice, boolean containsClasses, boolean containsSkills, boolean containsSpells, boolean containsFeats, boolean containsItems, boolean containsCharacters, boolean containsSources, boolean hasAbilityTable)
    {
        int counter = -1;

        if (containsSources)
        {
            counter++;
        }

        if (containsDice)
        {
            counter++;
        }

        if (containsSkills)
        {
            counter++;
        }

        if (containsFeats)
        {
            counter++;
        }

        if (containsItems)
        {
            counter++;
        }

        if (containsCharacters)
        {
            counter++;
        }

        if (containsClasses)
        {
            counter++;
        }

        if (containsSpells)
        {
            counter++;
        }

        if (hasAbilityTable)
        {
            // Each check matches a progress step that importData reports only when its category is
            // imported: nested effects, spellbooks and inventories.
            if (containsItems || containsFeats || containsSpells || containsClasses)
            {
                counter++;
            }

            if (containsSpells)
            {
                counter++;
            }

            if (containsItems)
            {
                counter++;
            }
        }

        if (counter == -1)
        {
            return 0;
        }

        return counter;
    }

    /**
     * Stores the inputs and starts the analysis task, despite the method's name. pending starts
     * equal to overwrite, so a dismissal before confirmation notifies the listener only in
     * overwrite mode.
     */
    public void startExport(RPPFileActivity activity, AsyncTaskFragment task, Uri uri, boolean overwrite, boolean keepChars)
    {
        taskFragment = task;
        fileUri = uri;
        overwriteMode = overwrite;
        pending = overwrite;
        keepCharacters = keepChars;
        startCopyTask();
    }

    /**
     * The callback receives the task's result byte. A value of 3, which importFile returns after a
     * successful analysis, opens the conflict dialog. Any other value, including the failure codes
     * from analyzeFile, is reported straight to the listener.
     */
    private void startCopyTask()
    {
        new ImportAnalysisTask(taskFragment, new ExportListener()
        {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle result, Activity hostActivity)
            {
                byte analysisResult = result.getByte("result");
                String resultMessage = result.getString("resultMsg");
                if (analysisResult != 3)
                {
                    if (listener != null)
                        listener.onImportFinished(analysisResult, resultMessage);
                } else
                    showImportDialog();
            }
        }, fileUri, this, keepCharacters, context);
    }

    /**
     * Analyzes the file to import and prepares the import tables.
     * @param uri uri of the file to import
     * @return the status of the analysis
     */
    public byte importFile(Uri uri) {
        // Only the failure codes 0, 1 and 2 stop here. The success value 5 continues into the
        // import preparation.
        byte analysisResult = analyzeFile(uri);

        if (analysisResult == 0 || analysisResult == 1 || analysisResult == 2) {
            return analysisResult;
        }

        dbHelper = CharacterDatabase.getInstance(context);
        // The result is discarded. The call is kept only to make the helper open its database
        // before the table checks below.
        dbHelper.getDatabase();

        if (!suppressDialogs) {
            // Reuses the import table by clearing it when it already exists, so earlier analysis
            // rows never mix with this file's.
            if (dbHelper.tableExists("GestioneImport")) {
                dbHelper.clearImportTable();
            } else {
                dbHelper.createImportTable();
            }
        }

        // The analysis needs selectedKeys from analyzeFile, and it leaves tableNames set for the
        // dialog and importData.
        runImport();
        analysisResult = 3;

        return analysisResult;
    }

    /**
     * Creates a copy of the database holding only the selected data and returns its file.
     */
    public File exportFile(ArrayList title, ArrayList description, String jsonMap, String exportMode, String namePackage, String packageDescription, boolean updateMap, boolean fileMode) throws Exception {
        // The title list doubles as the selection keys. jsonMap is the source condition, updateMap
        // requests a VACUUM and fileMode is passed on as includeLinked.
        selectedKeys = title;
        // A blank mode gives null, which openCopyDatabase replaces with "data_export.rpp".
        String keepAllValue = AppUtils.hasNonBlankText(exportMode) ? exportMode + ".rpp" : null;
        resolveTableDependencies();
        // Must follow resolveTableDependencies, which starts a new tableNames list and would
        // discard these entries.
        addSystemTables();
        database = openCopyDatabase(keepAllValue);

        if (database == null) {
            throw new Exception(context.getString(R.string.error_copy_file));
        } else {
            // Runs before the table drop, which is safe because addSystemTables kept the Settings
            // table.
            writePackageInfo(namePackage, packageDescription);
            dropUnlistedTables();
            // A null id list skips row filtering, so only whole-table and reference pruning
            // applies.
            if (description != null) {
                deleteSelectedRows(description);
            }

            removeUnusedRows(jsonMap, fileMode);

            if (updateMap) {
                // VACUUM rebuilds the file so space freed by dropped tables and deleted rows is
                // not carried in the export.
                database.rawExecSQL("VACUUM;");
            }

            // analyzeFile later reads this setting and splits it back into keys, so the importing
            // side knows which categories the file holds.
            CharacterDatabase.saveSetting(database, "TipoExport", joinStrings(title));

            try {
                // Runs the same type check the import side uses, with no file, and reports any
                // failure as an export error.
                RPPFileActivity.checkFileType(context, database, 2, (File) null);
            } catch (Exception e) {
                throw new Exception(context.getString(R.string.settings_export_error));
            }

            database.close();
            // tempFile was set by createDatabaseClone and now holds the closed, pruned copy.
            File file = tempFile;

            return file;
        }
    }

    /**
     * Depends on importFile having set dbHelper and tableNames, and on the dialog having recorded
     * each character's choice. Classes, skills and spells count only when dbHelper.checkTable also
     * passes for them. Each return path closes the database: 8 when replaced characters were
     * deleted, 7 on success otherwise, and 4 on any exception.
     */
    public byte importData(){
        boolean containsCharacters = tableNames.contains("Personaggi");
        boolean containsSources = tableNames.contains("Sources");
        boolean containsDice = tableNames.contains("Dadi");
        boolean containsFeats = tableNames.contains("Talenti");
        boolean containsItems = tableNames.contains("Oggetti");
        boolean containsClasses = false;
        boolean containsSkills = false;
        boolean containsSpells = false;

        if (tableNames.contains("TipiPg") && dbHelper.checkTable(true, "TipiPg")) {
            containsClasses = true;
        }

        if (tableNames.contains("Abilita") && dbHelper.checkTable(true, "Abilita")) {
            containsSkills = true;
        }

        if (tableNames.contains("Magie") && dbHelper.checkTable(true, "Magie")) {
            containsSpells = true;
        }

        // Nested effects need a step whenever any bonus-bearing category is imported.
        boolean hasAbilityTable = containsItems || containsFeats || containsSpells || containsClasses;
        int progressMax = countProgressSteps(containsDice, containsClasses, containsSkills, containsSpells, containsFeats, containsItems, containsCharacters, containsSources, true);
        // Adds the final cleaning step, which countProgressSteps never counts.
        progressMax++;
        taskFragment.setLastKey(progressMax);
        int progressValue = -1;
        byte returnCode;

        try {
            if (containsSources) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_handbooks), 100);
                dbHelper.importSources();
            }

            HashMap replacedCharacters = null;
            String charactersToDelete = null;
            // The characters step must run before the others, because their results are used at
            // the end to delete replaced characters. Each later import also receives
            // containsCharacters.
            if (containsCharacters) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_characters), 100);
                Bundle characterImportResult = dbHelper.importCharacters();
                charactersToDelete = characterImportResult.getString("pgDaEliminare");
                replacedCharacters = (HashMap) characterImportResult.getSerializable("pgSovrascritti");
            }

            // Set by every step that can add or reference dice, so orphan dice are removed only
            // when a step may have left them behind.
            boolean cleanDice = false;

            if (containsDice) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_formulas), 100);
                dbHelper.importDice();
                cleanDice = true;
            }

            if (containsClasses) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_classes), 100);
                dbHelper.importContent(containsCharacters);
            }

            if (containsSkills) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_skills), 100);
                dbHelper.importAbilities(containsCharacters);
            }

            if (containsSpells) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_spells), 100);
                dbHelper.importSpells(containsCharacters);
                cleanDice = true;
            }

            if (containsFeats) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_feats), 100);
                dbHelper.importTalents(containsCharacters);
                cleanDice = true;
            }

            if (containsItems) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_items), 100);
                dbHelper.importExternalItems(containsCharacters);
                cleanDice = true;
            }

            if (hasAbilityTable) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_nested_effects), 100);
                // Bonus rows are applied after all their target categories exist. Character links
                // follow one category at a time.
                dbHelper.applyBonusMalus(containsItems, containsFeats, containsSpells, containsClasses);
                if (containsCharacters) {
                    if (containsItems) {
                        dbHelper.linkInternalBonuses(true, false, false, false);
                    }

                    if (containsClasses) {
                        dbHelper.linkInternalBonuses(false, false, false, true);
                    }

                    if (containsSpells) {
                        dbHelper.linkInternalBonuses(false, false, true, false);
                    }

                    if (containsFeats) {
                        dbHelper.linkInternalBonuses(false, true, false, false);
                    }
                }

                dbHelper.hasActiveBonus(containsCharacters, containsItems, containsFeats, containsSpells, containsClasses);
                if (containsCharacters) {
                    dbHelper.importCharacterBonuses();
                    dbHelper.refreshCaches(containsItems, containsFeats, containsSpells, containsClasses);
                }

                // Spells, items and classes can change feats, so the spellbook is reset and
                // character feats and their bonuses are imported again.
                boolean empty = containsSpells || containsItems || containsClasses;
                if (empty) {
                    dbHelper.resetSpellbook(false, false);
                    if (containsCharacters) {
                        dbHelper.importCharacterTalents();
                        dbHelper.linkInternalBonuses(false, true, false, false);
                        dbHelper.importCharacterBonuses();
                        dbHelper.refreshCaches(false, true, false, false);
                    }
                }

                dbHelper.updateMagieFlags(containsItems, true, containsClasses);
            }

            // Spellbooks are imported after the nested effects so they see the final spell set.
            if (containsSpells) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_spellbooks), 100);
                dbHelper.importCharacterSpells(containsCharacters);
            }

            if (containsItems) {
                progressValue = advanceProgress(progressValue, context.getString(R.string.import_progress_inventories), 100);
                dbHelper.cleanupOrphanRecords();
            }

            // The returned value is discarded because this is the last step. It pauses for 200 ms
            // instead of 100 ms.
            advanceProgress(progressValue, context.getString(R.string.import_progress_cleaning), 200);
            if (cleanDice) {
                dbHelper.deleteOrphanDadi();
            }

            // Old copies of overwritten characters are deleted only after every table has been
            // merged. The replacement map is then saved through PartyEngine.
            if (AppUtils.hasNonBlankText(charactersToDelete)) {
                dbHelper.deleteCharactersByIds(charactersToDelete);
                PartyEngine.saveReplacedCharacters(context, replacedCharacters);
                returnCode = 8;
            } else {
                returnCode = 7;
            }

            closeDatabase();
        } catch (Exception e) {
            AppUtils.logDebug("ImportExportEngine Data import fallito: " + e.getMessage());
            closeDatabase();
            returnCode = 4;
        }

        return returnCode;
    }

    /**
     * The host translates dialog request codes into actions. 1 confirms the import, 2 shares the
     * database and 3 signals ready. 4, 5 and 6 record a per-character choice.
     */
    private void showImportDialog() {
        ImportStyles.ImportConflictsHost conflictsHost = new ImportStyles.ImportConflictsHost()
        {
            @Override
            public boolean canSave()
            {
                // Saving is allowed only when a listener exists and accepts the current activity.
                if (listener != null)
                    return listener.canHandle(taskFragment.getActivity());
                else
                    return false;
            }

            @Override
            public void onResult(int requestCode, Bundle result, BaseDialog2 dialog, Activity hostActivity)
            {
                ContentValues characterValues = null;

                // Character rows arrive cached under "cacheDati". Cases 4 to 6 read from this
                // cache.
                if (result != null && result.containsKey("cacheDati"))
                    characterValues = result.getParcelable("cacheDati");

                Long characterId;
                String compatibleSources;
                String importedText;
                String incompatibleSources;
                boolean usedFlag;
                boolean ignoreSourcesCheckbox;

                switch (requestCode)
                {
                    // Clearing pending before the dialog closes stops onOverlayDismissed from
                    // reporting a cancel for a confirmed import.
                    case 1:
                        AppUtils.collapseView(context, conflictDialog.getView());
                        pending = false;
                        conflictDialog.resetConflicts();
                        startDeleteTask();
                        break;
                    case 2:
                        // Returns immediately. The dialog stays open while the copy is exported.
                        shareDatabase(conflictDialog);
                        return;
                    case 3:
                        notifyListenerReady();
                        return;
                    case 4:
                        AppUtils.collapseView(context, conflictDialog.getView());
                        characterId = Long.parseLong(characterValues.getAsString("_id"));
                        compatibleSources = characterValues.getAsString("id_locale");
                        importedText = characterValues.getAsString("testo_int_1");
                        incompatibleSources = characterValues.getAsString("testo_int_2");
                        usedFlag = characterValues.getAsBoolean("utilizzato_int");
                        ignoreSourcesCheckbox = characterValues.getAsBoolean("incompatibili");
                        // The same fields are recorded in cases 4 and 5, but with the strategies
                        // "3_mantieni" and "2_sovrascrivi".
                        saveCharacter(characterId, "3_mantieni", compatibleSources, importedText, incompatibleSources, usedFlag, ignoreSourcesCheckbox);
                        return;
                    case 5:
                        AppUtils.collapseView(context, conflictDialog.getView());
                        characterId = Long.parseLong(characterValues.getAsString("_id"));
                        compatibleSources = characterValues.getAsString("id_locale");
                        importedText = characterValues.getAsString("testo_int_1");
                        incompatibleSources = characterValues.getAsString("testo_int_2");
                        usedFlag = characterValues.getAsBoolean("utilizzato_int");
                        ignoreSourcesCheckbox = characterValues.getAsBoolean("incompatibili");
                        saveCharacter(characterId, "2_sovrascrivi", compatibleSources, importedText, incompatibleSources, usedFlag, ignoreSourcesCheckbox);
                        return;
                    case 6:
                        AppUtils.collapseView(context, conflictDialog.getView());
                        characterId = Long.parseLong(characterValues.getAsString("_id"));
                        // The "1_nuovo" strategy stores no source lists or text, and both flags
                        // are false.
                        saveCharacter(characterId, "1_nuovo", null, null, null, false, false);
                }

            }

            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle currentState) {}

            @Override
            public void onOverlayDismissed()
            {
                // Notifies the listener of a cancel only while pending. Otherwise pending is reset
                // from overwriteMode, so a later dialog starts from the same state.
                if (listener != null && pending)
                    listener.onDismissed();
                else
                    pending = overwriteMode;
            }

            @Override
            public BaseDialog2 getOverlay()
            {
                return null;
            }

            @Override
            public void onOverlayAttached(Activity hostActivity, BaseDialog2 dialog) {}

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle state) {}

            @Override
            public Bundle getOverlayState()
            {
                return null;
            }

            @Override
            public boolean onBackPressed()
            {
                return false;
            }
        };

        // Stored so the request-code handlers can collapse it, reset it and pass it to the share
        // task.
        conflictDialog = new ImportStyles().showConflicts(conflictsHost, taskFragment.getActivity().getSupportFragmentManager(), tableNames, keepCharacters);
    }

    /**
     * Despite the name, this launches ImportTask. Its result byte and message go to the listener
     * unchanged.
     */
    private void startDeleteTask()
    {
        new ImportTask(taskFragment, new ExportListener()
        {

            @Override
            public void onTaskComplete(AsyncTask task, Bundle result, Activity hostActivity)
            {
                byte deleteResult = result.getByte("result");
                String resultMessage = result.getString("resultMsg");
                if (listener != null)
                    listener.onImportFinished(deleteResult, resultMessage);
            }
        }, this);
    }

    /**
     * Hands the currently open database to ExportDataTask with false as the last argument. The
     * resulting URI and the dialog go to listener.onFileChosen.
     */
    private void shareDatabase(ImportStyles dialog)
    {
        new ExportDataTask(taskFragment, new ExportListener()
        {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle result, Activity hostActivity)
            {
                Uri uriPath = result.getParcelable("resultUri");

                if (listener != null)
                    listener.onFileChosen(uriPath, dialog);
            }
        }, database, false);
    }

    /**
     * Records the chosen strategy in the import table for one character. importData later reads it
     * through dbHelper.
     */
    private void saveCharacter(Long characterId, String strategy, String dependencies, String targetName, String alias, boolean allReferencesHandled, boolean hasRelatedData)
    {
        dbHelper.updateImportRecord(characterId, strategy, dependencies, targetName, alias, allReferencesHandled, hasRelatedData);
    }

    /**
     * Tries the requested name once and then the default name once. Null means both clones failed,
     * and exportFile turns that into an error.
     */
    private SQLiteDatabase openCopyDatabase(String fileName)
    {
        SQLiteDatabase database = null;

        if (!AppUtils.hasNonBlankText(fileName))
            fileName = "data_export.rpp";

        try
        {
            database = createDatabaseClone(fileName);
        } catch (Exception e1)
        {
            try
            {
                database = createDatabaseClone("data_export.rpp");
            } catch (Exception e2)
            {
                database = null;
            }
        }

        return database;
    }

    /**
     * Copies the app's "CharacterManager.db" into the cache under the given name, updating
     * tempFile, and opens the copy. Every failure, including a null cache file, is rethrown as
     * FileNotFoundException.
     */
    private SQLiteDatabase createDatabaseClone(String fileName) throws FileNotFoundException
    {
        try
        {
            FileInputStream fileInputStream = new FileInputStream(context.getDatabasePath("CharacterManager.db"));
            tempFile = DirUtils.saveToCache(context, fileInputStream, fileName);

            if (tempFile == null)
            {
                AppUtils.logDebug("ImportExportEngine catch su creaFileDatabaseCloneConNome, file null");
                throw new FileNotFoundException("Invalid file path");
            } else
            {
                return CharacterDatabase.openDatabaseAt(tempFile.getAbsolutePath());
            }
        } catch (Exception e)
        {
            AppUtils.logDebug("ImportExportEngine catch su creaFileDatabaseCloneConNome, " + e);
            throw new FileNotFoundException("Invalid file path");
        }
    }

    /**
     * initBundles runs on every construction, so the static bundles are ready before any export or
     * import step uses them.
     */
    public ShareExporter(Context appContext, ImportListener exportListener) {
        context = appContext;
        listener = exportListener;
        initBundles();
    }

    /**
     * Callbacks through which the exporter reports readiness, cancellation, a shared file and
     * final result codes to its host.
     */
    interface ImportListener {
        void onReady(Activity hostActivity);

        boolean canHandle(Activity hostActivity);

        void onDismissed();

        void onFileChosen(Uri destinationUri, ImportStyles dialog);

        void onImportFinished(byte resultCode, String message);
    }
}
