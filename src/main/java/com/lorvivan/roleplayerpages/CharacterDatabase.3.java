package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Handles character data storage and retrieval.
 */
public class CharacterDatabase extends SQLiteOpenHelper {
    //<editor-fold desc="DATABASE SETUP">
    // tabella -> colonna che ne indica l'edizione
    public static final HashMap editionColumns = new HashMap() {
        {
            put("Sources", "ed_pk");
            put("TipiPg", "edizione");
            put("Talenti", "edizione");
            put("Abilita", "edizione");
            put("Magie", "edizione");
            put("Oggetti", "edizione");
            // Dadi is a key with a null value, so containsKey is true while get returns null.
            put("Dadi", null);
        }
    };

    /* copia i bonus/malus del database esterno collegati ai contenuti importati,
    rimappando chiavi e valori sugli id locali tramite GestioneImport */
    private void importBonusMalus(String overwriteSolutionName, boolean onlyInventari, boolean onlyTalenti,
                                  boolean onlyMagie, boolean onlyClassi) {
        // Only the foreign key of the imported content type gets the local id. The other three key
        // columns get -1.
        String idOggetti = "tabTempImport.id_locale";
        String idTalenti = "-1";
        String idMagie;
        String idClassi;
        String tableOriginName;
        String keyOrigin;
        String keyBonus;
        // Flags are tested in the order talents, spells, classes, and the first true one wins.
        // Items are the fallback when none is set, so onlyInventari does not pick a branch.
        if (onlyTalenti) {
            tableOriginName = "Talenti";
            keyOrigin = "ta_pk";
            keyBonus = "#feats;";
            idMagie = "-1";
            idClassi = "-1";
            idTalenti = "tabTempImport.id_locale";
            idOggetti = "-1";
        } else if (onlyMagie) {
            tableOriginName = "Magie";
            keyOrigin = "m_pk";
            idMagie = "tabTempImport.id_locale";
            idOggetti = "-1";
            idClassi = "-1";
            keyBonus = "#spells;";
        } else if (onlyClassi) {
            tableOriginName = "TipiPg";
            keyBonus = "#classes;";
            keyOrigin = "tp_pk";
            idClassi = "tabTempImport.id_locale";
            idOggetti = "-1";
            idMagie = "-1";
        } else {
            tableOriginName = "Oggetti";
            keyBonus = "#items;";
            keyOrigin = "og_pk";
            idMagie = "-1";
            idClassi = "-1";
        }
        String tableBonusName = "BonusMalus";

        // The remapping is done by CASE. For tipo_bonus 2, 3 and 4 the key is an external skill,
        // feat or spell id, swapped for its local id through GestioneImport. With no matching
        // GestioneImport row the subquery yields NULL. Tipo 2 also appears in the dice list below,
        // so both its key and its value are remapped.
        String strInsertBonuses = "INSERT INTO " + tableBonusName + " (og_pk,ta_pk,m_pk,tp_pk,tipo_bonus,chiave_bonus,valore_bonus,tm_pk,giornaliera,circolo,activationMode,livello_classe,note_bonus,default_visibility,differenza_set,resolFormulaMode,activ_mode_min,activ_mode_max,id_importazione) "
                + " SELECT " + idOggetti + " og_pk, "
                + " " + idTalenti + " ta_pk, "
                + " " + idMagie + " m_pk, "
                + " " + idClassi + " tp_pk, "
                + " tabBonus.tipo_bonus tipo_bonus, "
                + " (CASE "
                //skills
                + " WHEN (tabBonus.tipo_bonus = 2) THEN (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#skills;' AND id_esterno = tabBonus.chiave_bonus) "
                //feats
                + " WHEN (tabBonus.tipo_bonus = 3) THEN (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#feats;' AND id_esterno = tabBonus.chiave_bonus) "
                //spells
                + " WHEN (tabBonus.tipo_bonus = 4) THEN (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#spells;' AND id_esterno = tabBonus.chiave_bonus) "
                + " ELSE tabBonus.chiave_bonus "
                + " END) chiave_bonus, "
                + " (CASE "
                + " WHEN (tabBonus.tipo_bonus = 5 AND tabBonus.valore_bonus < 1) THEN (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = (tabBonus.valore_bonus*-1))*-1 "
                //dadi
                + " WHEN (tabBonus.tipo_bonus IN (6,8,1,2,9,10,11)) THEN (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = tabBonus.valore_bonus) "
                + " ELSE tabBonus.valore_bonus "
                + " END) valore_bonus, "
                + " -1 tm_pk, "
                + " tabBonus.giornaliera giornaliera, tabBonus.circolo, tabBonus.activationMode, tabBonus.livello_classe, tabBonus.note_bonus, tabBonus.default_visibility, tabBonus.differenza_set, tabBonus.resolFormulaMode, tabBonus.activ_mode_min, tabBonus.activ_mode_max, tabBonus._id FROM "
                + " esterno." + tableOriginName + " tabContenuti, "
                + " esterno.BonusMalus tabBonus, "
                + " (SELECT * from GestioneImport WHERE tipo_contenuto = '" + keyBonus + "' AND soluzione = '" + overwriteSolutionName + "') tabTempImport "
                + " WHERE tabContenuti._id = tabBonus." + keyOrigin
                + " AND tabTempImport.id_esterno = tabContenuti._id ";

        // The statement reads from the "esterno" schema, so the external database must already be
        // attached under that name.
        getDatabase().execSQL(strInsertBonuses);
        prepareImportConflict("#internal_bonuses;", tableBonusName, "_id", "id_importazione");
    }

    private static void setTalentsUsable(SQLiteDatabase db) {
        if (!tableExists(db, "Talenti")) return;
        // Every talent becomes usable and not at will, with no filter. A missing table is skipped.
        db.execSQL("UPDATE Talenti SET utilizzabile = 'TRUE', a_volonta = 'FALSE'");
    }

    private static void updateCharacterStat(SQLiteDatabase db, String formulaKey, int levelSqlite) {
        String strFormulaToSet = CharacterStat.getFormula(formulaKey, levelSqlite);
        if (strFormulaToSet == null) return;
        ContentValues valuesToUpdate = new ContentValues();
        // Updates this stat on every row with that tipo_stat, across all characters. A null
        // formula leaves the rows untouched.
        String whereUpdatePersonaggi = "tipo_stat = '" + formulaKey + "'";
        valuesToUpdate.put("valore_stat", strFormulaToSet);
        db.update("Personaggi", valuesToUpdate, whereUpdatePersonaggi, null);
    }

    //</editor-fold>

    //<editor-fold desc="IMPORT">

    // cancella i bonus dei contenuti da sovrascrivere e li reimporta dal database esterno
    private void overwriteImportedBonuses(boolean onlyInventari, boolean onlyTalenti, boolean onlyMagie, boolean onlyClassi) {
        // This table, key and content-type choice must stay the same as the branch logic in
        // importBonusMalus.
        String tableOriginName = onlyTalenti ? "Talenti" : (onlyMagie ? "Magie" : (onlyClassi ? "TipiPg" : "Oggetti"));
        String tableBonusName = "BonusMalus";
        String keyOrigin = onlyTalenti ? "ta_pk" : (onlyMagie ? "m_pk" : (onlyClassi ? "tp_pk" : "og_pk"));
        String keyBonus = onlyTalenti ? "#feats;"
                : (onlyMagie ? "#spells;"
                : (onlyClassi ? "#classes;" : "#items;"));
        // The solution name here must match the one passed to importBonusMalus below, or the
        // delete and the reimport would cover different content.
        String importTableLocalIds = "(SELECT * FROM GestioneImport WHERE tipo_contenuto = '" + keyBonus + "' AND soluzione = '2_sovrascrivi') tabTempImport ";

        String stringSelect = " SELECT bonus._id "
                + " FROM  "
                + tableBonusName + " bonus, "
                + " " + tableOriginName + " tabContenuti, " + importTableLocalIds
                + " WHERE bonus." + keyOrigin + " = tabContenuti._id "
                + " AND \ttabTempImport.id_locale = tabContenuti._id ";

        // Old bonuses are deleted before the reimport at the end. Without that, overwritten
        // content would carry both the old and the new rows.
        String strDelete = "DELETE FROM " + tableBonusName + " WHERE _id IN ( " + stringSelect + " )";
        getDatabase().execSQL(strDelete);

        clearImportData(!onlyTalenti, !onlyMagie);
        importBonusMalus("2_sovrascrivi", onlyInventari, onlyTalenti, onlyMagie, onlyClassi);
    }

    private void refreshSelectedStats() {
        SQLiteDatabase db = getDatabase();
        selectVisibleStats(db);
    }

    //</editor-fold>

    //<editor-fold desc="BONUSES">
    public static String[] getBonusInfo(SQLiteDatabase dbSource, int bonusPgId, boolean getDescription) {
        String query = "SELECT nome, note_bonus, bo_pk, in_pk, taPg_pk, mat_pk, liv_pk FROM BonusPersonaggi tabBonusPg, BonusMalus tabBonus WHERE tabBonus._id = tabBonusPg.bo_pk AND tabBonusPg._id = "
                + bonusPgId;
        Cursor cursor = dbSource.rawQuery(query, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            // A missing row yields a two-element array. A found row yields four entries (name,
            // note, info, description), so callers cannot rely on the length.
            return new String[]{null, null};
        }
        String name, descrizione, noteBonus;
        int in_pk, taPg_pk, mat_pk, liv_pk;
        noteBonus = cursor.getString(cursor.getColumnIndex("note_bonus"));
        in_pk = cursor.getInt(cursor.getColumnIndex("in_pk"));
        taPg_pk = cursor.getInt(cursor.getColumnIndex("taPg_pk"));
        mat_pk = cursor.getInt(cursor.getColumnIndex("mat_pk"));
        liv_pk = cursor.getInt(cursor.getColumnIndex("liv_pk"));
        String infoBonus = "";

        // The source is picked in order: inventory, talent, spell, class level. The first
        // non-negative key wins. Only when all are negative is the BonusMalus name used.
        if (in_pk >= 0) {
            name = getItemNameAndQuantity(dbSource, in_pk)[0];
            descrizione = "";
        } else if (taPg_pk >= 0) {
            String[] strNomeDescrizione = getTalentNameAndDescription(dbSource, taPg_pk);
            name = strNomeDescrizione[0];
            // A description is returned only for talent-sourced bonuses, and only when asked for.
            descrizione = getDescription
                    ? strNomeDescrizione[1]
                    : "";
        } else if (mat_pk >= 0) {
            name = getActiveMagicName(dbSource, false, mat_pk);
            descrizione = "";
        } else if (liv_pk >= 0) {
            name = getLevelClassName(dbSource, liv_pk);
            descrizione = "";
        } else {
            name = cursor.getString(cursor.getColumnIndex("nome"));
            descrizione = "";
        }

        // Blank text is turned into null so callers test a single case.
        name = !AppUtils.hasNonBlankText(name) ? null : name;
        noteBonus = !AppUtils.hasNonBlankText(noteBonus) ? null : noteBonus;
        final String strInfoBonus = !AppUtils.hasNonBlankText("") ? null : infoBonus;
        descrizione = AppUtils.hasNonBlankText(descrizione) ? descrizione : null;

        cursor.close();
        return new String[]{name, noteBonus, strInfoBonus, descrizione};
    }

    public static void activateInventoryBonuses(SQLiteDatabase dbSource) {
        // attiva i bonus degli oggetti con slot maggiore di 1
        try {
            // Touches only activationMode 1 bonuses tied to an inventory entry. Each equality
            // subquery acts as an existence check on the same row. Slot above 1 counts as active,
            // the same threshold loadBonuses uses.
            dbSource.execSQL("UPDATE BonusPersonaggi "
                    + " SET numero_attivazioni = 1 "
                    + ",visibile = "
                    + " (SELECT default_visibility FROM BonusMalus tabBonus WHERE tabBonus._id = bo_pk) "
                    + "WHERE numero_attivazioni < 1 "
                    + "AND in_pk = "
                    + " (SELECT _id "
                    + " FROM Inventari tabInv "
                    + " WHERE tabInv._id = in_pk "
                    + " AND tabInv.slot > 1"
                    + ") "
                    + " AND bo_pk = "
                    + " (SELECT _id "
                    + " FROM BonusMalus tabBonus "
                    + " WHERE tabBonus._id = bo_pk "
                    + "AND tabBonus.activationMode = 1"
                    + ")");
        } catch (SQLiteException e) {
            AppUtils.logDebug(e.getMessage());
        }
        // disattiva quelli degli oggetti con slot minore di 2
        try {
            // Slot below 2 forces the count to 0 whatever it was. The two slot ranges do not
            // overlap, so the two updates never hit the same row.
            dbSource.execSQL("UPDATE BonusPersonaggi "
                    + " SET numero_attivazioni = 0 "
                    + " WHERE in_pk = "
                    + " (SELECT _id "
                    + " FROM Inventari tabInv "
                    + " WHERE tabInv._id = in_pk "
                    + " AND tabInv.slot < 2"
                    + ") "
                    + " AND bo_pk = "
                    + " (SELECT _id "
                    + " FROM BonusMalus tabBonus "
                    + " WHERE tabBonus._id = bo_pk "
                    + "AND tabBonus.activationMode = 1"
                    + ")");
        } catch (SQLiteException e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    public static void activateDefaultBonuses(SQLiteDatabase dbSource) {
        // attiva i bonus con activationMode 5 ancora inattivi
        try {
            // activationMode 5 bonuses are switched on once and never switched off here.
            dbSource.execSQL("UPDATE BonusPersonaggi "
                    + " SET numero_attivazioni = 1 "
                    + ",visibile = "
                    + " (SELECT default_visibility FROM BonusMalus tabBonus WHERE tabBonus._id = bo_pk) "
                    + "WHERE numero_attivazioni < 1 "
                    + "AND bo_pk = "
                    + " (SELECT _id "
                    + " FROM BonusMalus tabBonus "
                    + " WHERE tabBonus._id = bo_pk "
                    + "AND tabBonus.activationMode = 5"
                    + ")");
        } catch (SQLiteException e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    //</editor-fold>

    //<editor-fold desc="DBA HELPERS">
    private static void addImportIdColumns(SQLiteDatabase db) {
        String format = "ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;";

        // Each ALTER has its own try, so a table that lacks or already has the column does not
        // stop the others. That makes the method safe to rerun. Existing rows get -1.
        try {
            db.execSQL(MessageFormat.format(format, "Talenti", "id_importazione"));
        } catch (SQLiteException e) {
        }
        try {
            db.execSQL(MessageFormat.format(format, "TipiPg", "id_importazione"));
        } catch (SQLiteException e) {
        }
        try {
            db.execSQL(MessageFormat.format(format, "Dadi", "id_importazione"));
        } catch (SQLiteException e) {
        }
        try {
            db.execSQL(MessageFormat.format(format, "Abilita", "id_importazione"));
        } catch (SQLiteException e) {
        }
        try {
            db.execSQL(MessageFormat.format(format, "Magie", "id_importazione"));
        } catch (SQLiteException e) {
        }
        try {
            db.execSQL(MessageFormat.format(format, "Oggetti", "id_importazione"));
        } catch (SQLiteException e) {
        }
    }

    /**
     * Only table existence is checked, not the column. A second run makes ALTER throw on the
     * duplicate column, so this must run at most once per database.
     */
    private static void addImportIdColumnsIfMissing(SQLiteDatabase db) {
        String format = "ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;";
        if (tableExists(db, "Talenti_Pg")) {
            db.execSQL(MessageFormat.format(format, "Talenti_Pg", "id_importazione"));
        }
        if (tableExists(db, "Inventari")) {
            db.execSQL(MessageFormat.format(format, "Inventari", "id_importazione"));
        }
        if (tableExists(db, "BonusMalus")) {
            db.execSQL(MessageFormat.format(format, "BonusMalus", "id_importazione"));
        }
        if (tableExists(db, "BonusPersonaggi")) {
            db.execSQL(MessageFormat.format(format, "BonusPersonaggi", "id_importazione"));
        }
    }

    private Cursor queryLinkedKeys(String keysIdsToAddtabRelazioni, String primaryTabnameToInclude, String secondaryTabnameRootToInclude) {
        net.sqlcipher.Cursor cursor = null;
        StringBuilder stbQuery = new StringBuilder("");
        // The switch key is "primary--->secondary". An unlisted pair returns null instead of a
        // cursor. Otherwise the caller must close the returned cursor.
        switch (primaryTabnameToInclude + "--->" + secondaryTabnameRootToInclude) {
            case "Inventari--->Oggetti":
                // The id list is inserted as text into IN (...), so it must be a comma-separated
                // list of ids. DISTINCT collapses repeats.
                stbQuery.append("SELECT DISTINCT og_pk FROM Inventari WHERE _id IN (" + keysIdsToAddtabRelazioni + ")");
                break;
            case "BonusPersonaggi--->BonusMalus":
                stbQuery.append("SELECT DISTINCT bo_pk FROM BonusPersonaggi WHERE _id IN (" + keysIdsToAddtabRelazioni + ")");
                break;
            case "Talenti_Pg--->Talenti":
                stbQuery.append("SELECT DISTINCT ta_pk FROM Talenti_Pg WHERE _id IN (" + keysIdsToAddtabRelazioni + ")");
                break;
            case "LibroMagie--->Magie":
                stbQuery.append("SELECT DISTINCT id_magia FROM LibroMagie WHERE _id IN (" + keysIdsToAddtabRelazioni + ")");
                break;
            case "TipiMagie--->Magie":
                stbQuery.append("SELECT DISTINCT id_magia FROM TipiMagie WHERE _id IN (" + keysIdsToAddtabRelazioni + ")");
                break;
            case "AbilitaPg--->Abilita":
                stbQuery.append("SELECT DISTINCT ab_pk FROM AbilitaPg WHERE _id IN (" + keysIdsToAddtabRelazioni + ")");
                break;
            default:
                return cursor;
        }
        String strQuery = stbQuery.toString();
        cursor = getReadableDb().rawQuery(strQuery, null);
        return cursor;
    }
    //</editor-fold>

    //<editor-fold desc="SQLCIPHER">
    public static void encryptDatabaseFile(Context context) throws IOException {
        File originalFile = context.getDatabasePath("CharacterManager.db");

        // A missing database file makes this a no-op.
        if (!originalFile.exists()) return;

        File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
        SQLiteDatabase db = openEncryptedDatabase(originalFile.getAbsolutePath(), "");

        db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                newFile.getAbsolutePath(), interleaveCharSources()));
        db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        db.rawExecSQL("DETACH DATABASE encrypted;");

        // The version is read before closing and written onto the new file. That way the open
        // helper sees the same schema version after encryption.
        int version = db.getVersion();
        db.close();

        db = openDatabaseAt(newFile.getAbsolutePath());
        db.setVersion(version);
        db.close();

        // The original is deleted only after the encrypted copy is closed with its version set.
        originalFile.delete();
        newFile.renameTo(originalFile);
    }

    private static void selectVisibleStats(SQLiteDatabase db) {
        // Collects, as one comma-separated id string, the stats that are selected or share
        // character and tipo_stat with a selected one. It also collects stats that have an active,
        // visible tipo 6 bonus keyed on that stat.
        Cursor cursor = db.rawQuery("WITH stat_che_hanno_bonus_visibili as (  SELECT tabPg._id as _id  FROM Personaggi tabPg ,BonusPersonaggi tabBonusPg ,BonusMalus tabBonus  WHERE tabBonusPg.bo_pk = tabBonus._id  AND tabBonusPg.p_pk = tabPg.id_pg AND tabBonus.tipo_bonus = 6 AND tabBonus.chiave_bonus = tabPg.tipo_stat AND tabBonusPg.numero_attivazioni > 0  AND UPPER(tabBonusPg.visibile) = 'TRUE' ),  stat_visibili as (  SELECT _id, id_pg, tipo_stat FROM Personaggi tabPg  WHERE UPPER(tabPg.stat_selezionata) = 'TRUE' ),  stat_con_equivalenti_visibili as (  SELECT tabPg._id, tabPg.tipo_stat, tabPg.id_pg FROM Personaggi tabPg, stat_visibili  WHERE tabPg.id_pg = stat_visibili.id_pg AND tabPg.tipo_stat = stat_visibili.tipo_stat )  SELECT GROUP_CONCAT (_id) FROM(  SELECT _id FROM stat_visibili  UNION SELECT _id FROM stat_che_hanno_bonus_visibili  UNION SELECT _id FROM stat_con_equivalenti_visibili )",
                null);
        String query;
        String queryIdsStatSelezionate = "";
        if (cursor.moveToFirst()) {
            queryIdsStatSelezionate = cursor.getString(0);
        }
        cursor.close();
        // GROUP_CONCAT over no rows yields NULL. In that case, or for a literal "NULL" text, every
        // row is updated.
        if (!AppUtils.hasNonBlankText(queryIdsStatSelezionate) || queryIdsStatSelezionate.equals("NULL")) {
            query = "UPDATE Personaggi SET stat_selezionata = 'TRUE' ";
        } else {
            // Only rows outside the collected id list are updated.
            query = "UPDATE Personaggi SET stat_selezionata = 'TRUE' " + " WHERE _id NOT IN (" + queryIdsStatSelezionate + ")";
        }
        db.execSQL(query);
    }

    public static void rebuildCharacterAbilities(SQLiteDatabase dbSource) {
        // Adds one AbilitaPg row per character per skill of the edition of any class the character
        // has levels in. DISTINCT collapses several classes of one edition into a single pass. NOT
        // EXISTS skips pairs already present, so reruns add only what is missing.
        String query =
                "INSERT INTO AbilitaPg (p_pk,ab_pk)"
                        + " SELECT tabSubqueryPg.chiavePg, tabSkills._id"
                        + " FROM Abilita tabSkills, "
                        + " (SELECT DISTINCT tabIntPg.id_pg chiavePg, tabIntPg.nome nomePg, tabIntClassi.edizione edizione "
                        + " FROM Personaggi tabIntPg, TipiPg tabIntClassi, Livelli tabIntLivelli "
                        + " WHERE tabIntLivelli.ChiavePg = tabIntPg.id_pg"
                        + " AND \ttabIntLivelli.ChiaveTipoPg = tabIntClassi._id"
                        + " ) tabSubqueryPg "
                        + " WHERE tabSubqueryPg.edizione = tabSkills.edizione"
                        + " AND NOT EXISTS"
                        + " (SELECT 'topomao'"
                        + " FROM AbilitaPg"
                        + " WHERE AbilitaPg.p_pk = chiavePg"
                        + " AND AbilitaPg.ab_pk = tabSkills._id"
                        + ")";
        dbSource.execSQL(query);
        // Removes rows whose character or skill no longer exists. Skills of an edition the
        // character no longer has classes in are kept.
        query = "DELETE FROM AbilitaPg"
                + " WHERE NOT EXISTS "
                + " (SELECT 'topomao'"
                + " FROM Personaggi"
                + " WHERE Personaggi.id_pg = AbilitaPg.p_pk)"
                + " OR NOT EXISTS "
                + " (SELECT 'topomao'"
                + " FROM Abilita"
                + " WHERE Abilita._id = AbilitaPg.ab_pk"
                + ")";
        dbSource.execSQL(query);
    }

    public static ArrayList loadBonuses(Context context, SQLiteDatabase dbSource, int chiavePg, int bonusInventario[], String whereClause, boolean filtraSoloAttivi, boolean filtraSoloVisibili, ArrayList parentMods, String sqlSrt, CharacterSheet sheetPg, CharacterSheet sheetParentSpell) {
        parentMods = AppUtils.copyList(parentMods);
        Cursor cursor = dbSource.rawQuery(buildBonusQuery(chiavePg, -1, filtraSoloAttivi, filtraSoloVisibili, bonusInventario, whereClause, sqlSrt), null);
        ArrayList modList = new ArrayList<>();
        // An empty result returns an empty list, never null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return modList;
        }
        for (int c = 0; c < cursor.getCount(); c++) {
            int bonusPgId = cursor.getInt(cursor.getColumnIndex("_id"));
            int tipologia = cursor.getInt(cursor.getColumnIndex("tipologia"));
            String[] bonusLabels = readBonusLabels(cursor);
            // The slot threshold matches activateInventoryBonuses, where slot above 1 is active.
            boolean attivo = cursor.getInt(cursor.getColumnIndex("slot")) > 1;
            String formuladay = cursor.getString(cursor.getColumnIndex("giornaliera"));
            String formulaDefaultVisibility = cursor.getString(cursor.getColumnIndex("default_visibility"));
            int resolFormulaMode = cursor.getInt(cursor.getColumnIndex("resolFormulaMode"));
            String visibile = cursor.getString(cursor.getColumnIndex("visibile"));
            String strValRecuperato = cursor.getString(cursor.getColumnIndex("formula_prerisolta"));
            int attivazioni = cursor.getInt(cursor.getColumnIndex("attivazioni"));
            int taPg_pk = cursor.getInt(cursor.getColumnIndex("taPg_pk"));
            int col_fk_origin_comeTal = cursor.getInt(cursor.getColumnIndex("col_como_origin_talento"));
            boolean common_itemBonus1Based = taPg_pk > -1 && col_fk_origin_comeTal == 7;
            ActionItem modTemp = new BonusFactory().createBonus(tipologia)
                    .loadFromDbRow(context, cursor.getInt(cursor.getColumnIndex("bo_pk")),
                            cursor.getInt(cursor.getColumnIndex("og_pk")), cursor.getInt(cursor.getColumnIndex("ta_pk")),
                            cursor.getInt(cursor.getColumnIndex("m_pk")), cursor.getInt(cursor.getColumnIndex("tp_pk")), -1, tipologia,
                            cursor.getString(cursor.getColumnIndex("chiave_bonus")),
                            cursor.getInt(cursor.getColumnIndex("valBonus")), cursor.getInt(cursor.getColumnIndex("circolo")),
                            cursor.getInt(cursor.getColumnIndex("livello_classe")),
                            formuladay != null && formuladay.equalsIgnoreCase("TRUE"),
                            cursor.getInt(cursor.getColumnIndex("activationMode")),
                            cursor.getInt(cursor.getColumnIndex("differenza_set")),
                            cursor.getString(cursor.getColumnIndex("note_bonus")),
                            formulaDefaultVisibility == null || formulaDefaultVisibility.equalsIgnoreCase("TRUE"), resolFormulaMode,
                            cursor.getInt(cursor.getColumnIndex("activ_mode_min")),
                            cursor.getInt(cursor.getColumnIndex("activ_mode_max")))
                    .setAll(bonusPgId, chiavePg, cursor.getInt(cursor.getColumnIndex("in_pk")), taPg_pk,
                            cursor.getInt(cursor.getColumnIndex("mat_pk")), cursor.getInt(cursor.getColumnIndex("liv_pk")),
                            cursor.getInt(cursor.getColumnIndex("cariche_res")),
                            visibile != null && visibile.equalsIgnoreCase("TRUE"), attivazioni, bonusLabels[0], null, bonusLabels[1], strValRecuperato, attivo, common_itemBonus1Based);

            BonusMalus pointDynamic = modTemp.getLinkedFormula();
            // getSpellLevel runs only when there is no pre-resolved formula, a linked formula
            // exists and pickBySize(false, false) holds. Otherwise the level is 0.
            int livelloSuSpellEffect = !modTemp.hasPreResolvedFormula() && pointDynamic != null && pointDynamic.pickBySize(false, false)
                    ? getSpellLevel(context, cursor, chiavePg, sheetParentSpell)
                    : 0;

            modTemp.setBonusDescription(context, new BonusSource(livelloSuSpellEffect, context), sheetPg, sqlSrt, parentMods);

            modList.add(modTemp);
            // The loop is driven by getCount, so the cursor must advance exactly once per row.
            cursor.moveToNext();
        }

        cursor.close();
        return modList;
    }

    public static String[] getTalentNameAndDescription(SQLiteDatabase dbSource, int talentPgId) {
        Cursor cursor;
        String query = "SELECT tabTalenti.nome, tabTalentiPg.descrizione_istanza_feat FROM Talenti tabTalenti, Talenti_Pg"
                + " tabTalentiPg "
                + "WHERE tabTalenti._id = tabTalentiPg.ta_pk "
                + "AND tabTalentiPg._id = " + talentPgId;
        cursor = dbSource.rawQuery(query, null);
        // With no matching row both entries stay null. The description may also be null when a row
        // is found.
        String[] risultato = new String[]{null, null};

        if (cursor.moveToFirst()) {
            risultato[0] = cursor.getString(0);
            risultato[1] = cursor.getString(1);
        }
        cursor.close();
        return risultato;
    }
    //</editor-fold>

}
