package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import net.sqlcipher.database.SQLiteException;
import java.util.List;
import java.util.Locale;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import java.io.InputStream;
import android.content.SharedPreferences;

public class CharacterDatabase extends SQLiteOpenHelper {

	///////////////////////////////////////////////////////////////////////////////////
	//// Variables and initialization

	private static CharacterDatabase instance = null;


    private static String databaseName = FormatEngine.RULE_LINE;


    /**
     * Maps each table to the column holding its edition. Sources uses ed_pk, and Dadi maps to null
     * because it has no edition column, so callers must handle null.
     */
    public static final HashMap<String, String> editionColumns = new HashMap<String, String>() {{
        put("Sources"  , "ed_pk");
        put("TipiPg"   , "edizione");
        put("Talenti"  , "edizione");
        put("Abilita"  , "edizione");
        put("Magie"    , "edizione");
        put("Oggetti"  , "edizione");
        put("Dadi"     , null);
    }};



    private static String separator = " | ";

    Context context;



    public SQLiteDatabase database;


    /**
     * The table check lets this run on databases without LibroMagie. The ALTER fails if the column
     * already exists, so it must run only once.
     */
    public static void addPowerCostColumn(SQLiteDatabase db) {
        if (tableExists(db, "LibroMagie"))
            db.execSQL("ALTER TABLE LibroMagie ADD power_cost INTEGER DEFAULT NULL;");
    }


    public static String buildDiceCategoryQuery(Boolean standalone) {
        String filter = "";
        // A null argument applies no Standalone filter. Standalone is stored as the text 'TRUE' or
        // 'FALSE'.
        if (standalone != null)
            filter = " AND tabDadi.Standalone" + (standalone ? " = 'TRUE'" : " = 'FALSE'");
        // Magic, feat and bonus dice are collected only so they can be excluded. The query returns
        // just the dice that none of those reference, all with ORDINE 2. Negative dice bonus types
        // store the die id negated in valore_bonus.
        String query = "WITH righeCategorizzate as ( WITH   ChildMagie as (SELECT tabDadi._id, tabDadi.Nome, tabDadi.Formula,                 null as quanti, 0 as recycler_tipo_gruppo_o_figlio, 4 as ORDINE                 FROM Dadi tabDadi, Magie tabContenuti                 WHERE tabContenuti.id_dadi = tabDadi._id"
                + filter
                + "), ChildTalenti as (SELECT tabDadi._id, tabDadi.Nome, tabDadi.Formula,                   null as quanti, 0 as recycler_tipo_gruppo_o_figlio, 6 as ORDINE                   FROM Dadi tabDadi, Talenti tabContenuti                   WHERE tabContenuti.dc_pk = tabDadi._id"
                + filter
                + "), ChildBonus as (SELECT tabDadi._id, tabDadi.Nome, tabDadi.Formula,                      null as quanti, 0 as recycler_tipo_gruppo_o_figlio, 10 as ORDINE                      FROM Dadi tabDadi, BonusMalus tabContenuti                      WHERE ( (tabContenuti.tipo_bonus IN ("
                + Utils.joinIntsWithComma(BonusTableContract.DICE_BONUS_TYPES)
                + ") AND tabContenuti.valore_bonus = tabDadi._id)                            OR (tabContenuti.tipo_bonus IN ("
                + Utils.joinIntsWithComma(BonusTableContract.NEGATIVE_DICE_BONUS_TYPES)
                + ") AND tabContenuti.valore_bonus = tabDadi._id * -1)                            )" + filter
                + ") SELECT * FROM ChildMagie  UNION SELECT * FROM ChildTalenti  UNION SELECT * FROM ChildBonus ),  ChildUncategorized as (SELECT tabDadi._id, tabDadi.Nome, tabDadi.Formula,                         null as quanti,0 as recycler_tipo_gruppo_o_figlio, 2 as ORDINE                         FROM Dadi tabDadi                          WHERE tabDadi._id NOT IN (SELECT _id FROM righeCategorizzate)                          "
                + filter + ") SELECT * FROM ChildUncategorized ";
        Utils.logDebug(query);
        return query;
    }


    public static int countMagicTypes(SQLiteDatabase db, boolean external, int classId) {
        // With external set, the count reads the schema attached as esterno instead of the main
        // one.
        Cursor cursor = db.rawQuery("SELECT COUNT (_id) FROM " + (external ? "esterno." : "")
                + "TipiMagie WHERE id_tipoPg = " + classId, null);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }


    public static void setSource(SQLiteDatabase db, String table, String ids, int sourceId) {
        // ids must be a comma-separated list of row ids. It is inlined into the where clause as
        // is.
        String whereClause = "_id IN (" + ids + ")";
        ContentValues values = new ContentValues();
        values.put("so_pk", Integer.valueOf(sourceId));
        // The timestamp is epoch milliseconds.
        values.put("last_modified", Long.valueOf(new Date().getTime()));
        db.update(table, values, whereClause, null);
    }


    private static void addSpellbookVisibleColumn(SQLiteDatabase db) {
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT FALSE;", "Livelli",
                "spellbook_visibile"));
    }


    public static int deleteCharactersExcept(SQLiteDatabase db, String idsClassiDaMantenere) {
        // GROUP_CONCAT yields NULL when no character falls outside the list. The string then
        // becomes "null", so the IN clauses downstream match nothing and nothing is deleted.
        Cursor element = db.rawQuery("SELECT GROUP_CONCAT (DISTINCT id_pg) FROM Personaggi WHERE id_pg NOT IN (" + idsClassiDaMantenere + ")", null);
        String idsClassiDaEliminare = "";
        if (element.moveToFirst())
            idsClassiDaEliminare = element.getString(0);
        element.close();
        return deleteCharacters(db, idsClassiDaEliminare);
    }


    public static String buildStandaloneDiceQuery(String condition) {
        // The condition is appended raw after AND, and blank conditions are ignored.
        return " SELECT _id, Nome, Formula, name_ascii FROM Dadi WHERE UPPER(Standalone) = 'TRUE'"
                + (Utils.hasNonBlankText(condition) ? " AND " + condition : "") + " ORDER BY name_ascii";
    }


    public static int countSpellsByEdition(SQLiteDatabase db, int editionId) {
        Cursor cursor = db.rawQuery("SELECT COUNT (_id) FROM Magie WHERE edizione = " + editionId, null);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        cursor.close();
        return 0;
    }


    public static void replaceSource(SQLiteDatabase db, String table, String oldSourceIds, int newSourceId) {
        String whereClause = "so_pk IN (" + oldSourceIds + ")";
        ContentValues values = new ContentValues();
        values.put("so_pk", Integer.valueOf(newSourceId));
        db.update(table, values, whereClause, null);
    }


    private static void addStandaloneColumn(SQLiteDatabase db) {
        if (tableExists(db, "Dadi")) {
            // The text default 'FALSE' matches the string comparisons used on Standalone
            // elsewhere. If pre-filling fails, that is only logged, and the new column keeps its
            // default.
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT 'FALSE';", "Dadi",
                    "Standalone"));
            try {
                // Runs right after the column exists, since it writes into that column.
                markDiceStandalone(db);
            } catch (Exception e) {
                Utils.logDebug("MioDatabaseHelper onUpgrade, fallito pre-popolamento TabellaDadi.Standalone: " + e.getMessage());
            }
        }
    }


    /**
     * The argument is a comma-separated id list inlined into every IN clause. Dependent rows go
     * first, then the character rows, then orphaned bonuses are cleaned across all three origins.
     */
    private static int deleteCharacters(SQLiteDatabase db, String idsClassiDaEliminare) {
        db.delete("Note", "ChiavePg IN (" + idsClassiDaEliminare + ")", null);
        db.delete("LibroMagie", "id_pg IN (" + idsClassiDaEliminare + ")", null);
        db.delete("Magie_Preferite", "p_pk IN (" + idsClassiDaEliminare + ")", null);
        db.delete("Magie_Attive", "p_pk IN (" + idsClassiDaEliminare + ")", null);
        db.delete("AbilitaPg", "p_pk IN (" + idsClassiDaEliminare + ")", null);
        db.delete("Talenti_Pg", "p_pk IN (" + idsClassiDaEliminare + ")", null);
        db.delete("Inventari", "p_pk IN (" + idsClassiDaEliminare + ")", null);
        db.delete("BonusPersonaggi", "p_pk IN (" + idsClassiDaEliminare + ")", null);
        // Removes Personaggi rows whose valore_stat names one of the deleted characters as their
        // companion owner.
        deleteCompanions(db, idsClassiDaEliminare);
        db.delete("Personaggi", "id_pg IN (" + idsClassiDaEliminare + ")", null);
        db.delete("Livelli", "ChiavePg IN (" + idsClassiDaEliminare + ")", null);
        cleanOrphanBonuses(db, true, true, true);
        return getLastValue(db, "Personaggi", "id_pg");
    }


    public static String buildAbilityQuery(int keyChar, boolean onlyVisible, String idSubject, String nKeys) {
        // Visibility is stored as the text 'TRUE'.
        String where = !onlyVisible ? "" : " AND tabAbiPg.visibile = 'TRUE' ";
        return "SELECT  tabAbiPg._id,  tabAbi.nome,  tabAbiPg.di_classe,  tabAbi.senza_addestram,  tabAbiPg.gradi,  tabAbiPg.visibile,  tabAbiPg.proficienza,  tabAbiPg.mod_temp,  tabAbiPg.descrizione noteAbilitaPg,  tabAbi.descrizione descAbilita,  tabAbi.stat,  tabAbi.url,  tabAbi._id idSkill , tabAbi.name_ascii,  '0' as recycler_tipo_gruppo_o_figlio,  '' totGradi, '' moltiplicatoreGradiSeNDC FROM AbilitaPg tabAbiPg,  Abilita tabAbi  WHERE tabAbiPg.p_pk = "
                + keyChar + "  AND tabAbiPg.ab_pk = tabAbi._id"
                + (Utils.hasNonBlankText(nKeys) ? " AND tabAbi._id IN (" + nKeys + ")" : "")
                + where
                + qualifyClause("tabAbi", idSubject);
    }


    public static Cursor queryTalents(SQLiteDatabase db, String condition) {
        return queryLinkedClosure(db, "Talenti", condition);
    }


    public static void addSelectedStatColumn(SQLiteDatabase db) {
        if (tableExists(db, "Personaggi"))
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'TRUE';", "Personaggi",
                    "stat_selezionata"));
    }


    public static int deleteCompanions(SQLiteDatabase db, String idsClassiDaEliminare) {
        return db
                .delete("Personaggi",
                        "tipo_stat = 'pg_companion_of' AND valore_stat IN (" + idsClassiDaEliminare + ")", null);
    }


    // Copies the spells granted by active bonuses into the characters' spellbooks
    private static void insertBonusSpellsIntoBook(SQLiteDatabase db, boolean fromItems, boolean fromFeats, boolean fromClasses) {
        String filter = "";
        // The filter is built only when at least one origin is excluded. With all three true no
        // filter is added. With all three false nothing is appended either, so the filter stays
        // empty and bonuses of every origin are copied.
        if (!fromItems || !fromFeats || !fromClasses) {
            if (fromItems)
                filter = Utils.joinAnd("", "tabBonus.og_pk > -1");
            if (fromFeats)
                filter = Utils.joinAnd(filter, "tabBonus.ta_pk > -1");
            if (fromClasses)
                filter = Utils.joinAnd(filter, "tabBonus.tp_pk > -1");
            if (Utils.hasNonBlankText(filter))
                filter = " AND ( " + filter + " ) ";
        }
        // The NOT EXISTS check on bopg_pk skips character bonuses that already have a spellbook
        // row, so running this again never duplicates entries. Only bonuses with at least one
        // activation are copied, and every copied row gets class id -1 and order 0.
        db.execSQL("INSERT INTO LibroMagie (id_pg,id_magia,id_tipoPg,memoria_totale,memoria_residua,circolo,ordine,meta,bopg_pk)SELECT  tabBonusPg.p_pk id_pg,  tabBonus.chiave_bonus id_magia,  -1 id_tipoPg,  tabBonus.valore_bonus memoria_totale,  tabBonusPg.cariche_res memoria_residua,  tabBonus.circolo circolo,  0 ordine,  NULL meta,  tabBonusPg._id chiaveBonusPg FROM  BonusMalus tabBonus,  BonusPersonaggi tabBonusPg WHERE \ttabBonus.tipo_bonus = 4 AND \ttabBonus._id = tabBonusPg.bo_pk AND \ttabBonusPg.numero_attivazioni > 0 "
                + filter + " AND NOT EXISTS (SELECT 'topomao' FROM LibroMagie WHERE bopg_pk = chiaveBonusPg)");
    }


    public static String buildBonusDescription(SQLiteDatabase db, boolean usePreliminaryDatabase, Context context, int itemId, int talentId, int magicId, int classId) {
        return describeBonuses(db, usePreliminaryDatabase, context, itemId, talentId, magicId, classId, true, true, true, true, true, true, true, false, false);
    }


    public static String getLevelClassName(SQLiteDatabase db, int levelId) {
        Cursor cursor = db.rawQuery("SELECT Nome FROM TipiPg, Livelli WHERE Livelli.ChiaveTipoPg = TipiPg._id AND Livelli._id = "
                + levelId, null);
        String name = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return name;
    }


    public static void updateCharacterStat(SQLiteDatabase db, int id, String value, String tempModifier, String note, Boolean proficient, Boolean selected) {
        ContentValues values = new ContentValues();
        String whereClause = "_id = " + id;
        if (value != null)
            values.put("valore_stat", value);
        if (tempModifier != null)
            values.put("modificatore_temp", Integer.valueOf(Integer.parseInt(tempModifier)));
        if (note != null)
            values.put("note", note);
        if (proficient != null)
            values.put("proficienza", proficient ? "TRUE" : "FALSE");
        if (selected != null)
            values.put("stat_selezionata", selected ? "TRUE" : "FALSE");
        db.update("Personaggi", values, whereClause, null);
    }


    private static void addSpecializedTalentColumn(SQLiteDatabase db) {
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "Livelli",
                "tppk_specializzato"));
    }


    public static void createSettingsTable(SQLiteDatabase db) {
        db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} STRING NOT NULL, {3} STRING NOT NULL);",
                "Settings", "_id", "Chiave", "Valore"));
        // The new table is seeded with a content version of "0".
        saveSetting(db, "VersioneContenuti", "0");
    }


    private String buildTalentQuery(int keyChar, int filter, Integer ownerId, Integer nOther, Integer gpChar, Integer newMessage, int max, int iCiclo) {
        String idProp = null, where = "", idSubject, orderBy;
        // The group header sorts just before its rows. For example, max 3 gives data rows
        // ordineProgressivo 6 and the header 5.
        int ciclo = max * 2;
        int ciclo2 = ciclo - 1;
        if (ownerId != null)
            where = " AND origine = " + ownerId;
        if (nOther != null)
            where += " AND origine <> " + nOther;
        switch (filter) {
            case 0:
                orderBy = " ORDER BY ordineProgressivo, name_ascii";
                idSubject = null;
                break;
            case 1:
                orderBy = " ORDER BY ordineProgressivo, livello_istanza_feat , name_ascii";
                idSubject = null;
                break;
            case 2:
                idSubject = "SELECT 'topomao' FROM Talenti_Pg WHERE p_pk = " + keyChar + where;
                idProp = SheetActivity.getOriginName(context, ownerId);
                orderBy = " ORDER BY ordineProgressivo, nomeClasse, livello_istanza_feat , name_ascii";
                break;
            case 3:
                // A gpChar below -1 adds no charge filter and leaves idProp null, so the header
                // text is 'null'. A null gpChar throws on unboxing here.
                if (gpChar > 0) {
                    where += " AND cariche_tot > 0";
                    idProp = context.getString(R.string.feat_with_charges_plur);
                } else if (gpChar == -1) {
                    where += " AND cariche_tot = -1";
                    idProp = context.getString(R.string.feat_passive_plur);
                } else if (gpChar == 0) {
                    where += " AND cariche_tot = 0 ";
                    idProp = context.getString(R.string.feat_atwill_plur);
                }
                idSubject = "SELECT 'topomao' FROM Talenti_Pg WHERE p_pk = " + keyChar + where;
                orderBy = " ORDER BY ordineProgressivo, name_ascii";
                break;
            default:
                orderBy = "";
                idSubject = null;
                break;
        }
        // ordineUtilizzo sorts charges as follows: -1 (passive) gives 2, 0 gives 0, and any other
        // value gives 1.
        String query = " SELECT * FROM (   SELECT Talenti_Pg._id   , Talenti_Pg.ta_pk   , Talenti_Pg.cariche_tot   , Talenti_Pg.cariche_res   , Talenti.nome   , Talenti.descrizione   , Talenti_Pg.tp_pk   , Talenti_Pg.bopg_pk   , Talenti_Pg.origine   , Talenti_Pg.livello_istanza_feat   , Talenti_Pg.descrizione_istanza_feat   , (SELECT CASE (cariche_tot) WHEN -1 THEN 2 WHEN 0 THEN 0 ELSE 1 END ) as ordineUtilizzo   , Talenti.name_ascii   , Talenti_Pg.visibilm_utilizz   FROM Talenti_Pg, Talenti   WHERE Talenti._id = Talenti_Pg.ta_pk"
                + where
                + "   AND Talenti_Pg.p_pk = "
                + keyChar
                + "   ) queryInterna  LEFT JOIN (SELECT _id as idClasse, Nome as nomeClasse               FROM TipiPg) joinClasse        ON idClasse = queryInterna.tp_pk LEFT JOIN (SELECT _id as idBonusPg, nome as nomeBonusPg               FROM BonusPersonaggi) joinBonusPg        ON idBonusPg = queryInterna.bopg_pk LEFT JOIN (SELECT BonusPersonaggi._id as idBonusDaMagia               , Magie.nome as nomeBonusDaMagia               FROM BonusPersonaggi,Magie_Attive,Magie               WHERE Magie_Attive._id = BonusPersonaggi.mat_pk               AND Magie_Attive.m_pk = Magie._id) joinBonusDaMagie       ON idBonusDaMagia = queryInterna.bopg_pk LEFT JOIN (SELECT BonusPersonaggi._id as idBonusDaOggetto               , Oggetti.nome as nomeBonusDaOggetto               FROM BonusPersonaggi,Inventari,Oggetti               WHERE Inventari._id = BonusPersonaggi.in_pk               AND Inventari.og_pk = Oggetti._id) joinBonusDaOggetti       ON idBonusDaOggetto = queryInterna.bopg_pk LEFT JOIN (SELECT BonusPersonaggi._id as idBonusDaClasse               , TipiPg.Nome as nomeBonusDaClasse               FROM BonusPersonaggi,Livelli,TipiPg               WHERE Livelli._id = BonusPersonaggi.liv_pk               AND Livelli.ChiaveTipoPg = TipiPg._id) joinBonusDaClassi       ON idBonusDaClasse = queryInterna.bopg_pk LEFT JOIN (SELECT "
                + ciclo
                + " as ordineProgressivo               , 0 as recycler_tipo_gruppo_o_figlio)";
        // Only the fragment built with iCiclo equal to max carries the ORDER BY, so only the last
        // part of the combined query gets it.
        if (iCiclo == max)
            query += orderBy;
        if (newMessage != null) {
            // Group header row placed just before the group's rows
            String MESSAGE = "SELECT  " + newMessage + " as _id, '' as ta_pk, '' as cariche_tot, '' as cariche_res, '" + idProp
                    + "' as nome, '' as descrizione, '' as tp_pk, '' as bopg_pk, '' as origine, '' as livello_istanza_feat, '' as descrizione_istanza_feat, '' as ordineUtilizzo, '' as name_ascii, '' as visibilm_utilizz, '' as idClasse, '' as nomeClasse, '' as idBonusPg, '' as nomeBonusPg, '' as idBonusDaMagia, '' as nomeBonusDaMagia, '' as idBonusDaOggetto, '' as nomeBonusDaOggetto, '' as idBonusDaClasse, '' as nomeBonusDaClasse, "
                    + ciclo2 + " as ordineProgressivo, 1 as recycler_tipo_gruppo_o_figlio";
            // Without a FROM clause the header row is always emitted once. With one it yields a
            // row for each Talenti_Pg row while the subject query finds matches, and UNION folds
            // those duplicates into a single header.
            if (idSubject != null)
                MESSAGE += " FROM Talenti_Pg WHERE EXISTS (" + idSubject + ")";
            query = MESSAGE + " UNION " + query;
        }
        return query;
    }


    public static String describeBonuses(SQLiteDatabase db, boolean usePreliminaryDatabase, Context context, int itemId, int talentId, int magicId, int classId,
            boolean includeNumbers, boolean includeCurrencies, boolean includeLanguages, boolean includeActivations, boolean includeExtra, boolean includeDamages, boolean includeMovements, boolean includeDailyActivations, boolean isActiveEffect) {
        String description = "";
        Cursor cursor = queryBonusMalus(db, usePreliminaryDatabase, "" + itemId, "" + talentId, "" + magicId, "" + classId,
                includeNumbers, includeCurrencies, includeLanguages, includeActivations, includeExtra, includeDamages, includeMovements, includeDailyActivations, isActiveEffect);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                description = "";
                for (int row = 0; row < cursor.getCount(); row++) {
                    // Rows are joined with a line break and each starts with the dot symbol. The
                    // first row gets no leading break.
                    boolean daily = cursor.getString(cursor.getColumnIndex("giornaliera"))
                            .equalsIgnoreCase("TRUE");
                    String[] bonusTexts = buildBonusSummary(context, db, true, true, usePreliminaryDatabase,
                            cursor.getInt(cursor.getColumnIndex("tipo_bonus")),
                            cursor.getString(cursor.getColumnIndex("chiave_bonus")),
                            cursor.getInt(cursor.getColumnIndex("valore_bonus")), daily,
                            cursor.getInt(cursor.getColumnIndex("livello_classe")),
                            cursor.getInt(cursor.getColumnIndex("activationMode")),
                            cursor.getInt(cursor.getColumnIndex("activ_mode_min")),
                            cursor.getInt(cursor.getColumnIndex("activ_mode_max")),
                            cursor.getString(cursor.getColumnIndex("default_visibility")).equalsIgnoreCase("FALSE"), -1,
                            null, cursor.getString(cursor.getColumnIndex("note_bonus")),
                            cursor.getInt(cursor.getColumnIndex("differenza_set")), null);
                    description = (Utils.hasNonBlankText(description) ? Utils.appendNewline(description) : "")
                            + context.getString(R.string.symbol_dot) + " " + bonusTexts[1];
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return description;
    }


    private static void addCantripsPreparableColumn(SQLiteDatabase db) {
        // Without the Livelli table there is nothing to migrate.
        if (!tablesExist(db, "Livelli"))
            return;
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Livelli",
                "trucchetti_preparabili_fifth"));
        // Counts each character's prepared cantrips (circle 0 with memoria_totale above 0) into
        // every level row of that character. Characters with none get '0'. Only rows with
        // magie_preparabili_fifth above 0 are updated, and the rest keep the column default 0.
        db.execSQL("WITH query1 as  ( SELECT tabLibro.id_pg quePg1, COUNT (tabLibro._id) queCount1  FROM LibroMagie tabLibro  WHERE circolo = 0  AND memoria_totale > 0  GROUP BY quePg1),  query2 as \t(  SELECT tabLiv.ChiavePg quePg2,  (CASE WHEN NOT EXISTS (SELECT queCount1 FROM query1 WHERE quePg1=tabLiv.ChiavePg) THEN ('0')     ELSE (SELECT queCount1 FROM query1 WHERE quePg1=tabLiv.ChiavePg) END) queCount2  FROM Livelli tabLiv  GROUP BY quePg2)  UPDATE Livelli SET trucchetti_preparabili_fifth = (SELECT queCount2 FROM query2 WHERE Livelli.ChiavePg = quePg2)  WHERE magie_preparabili_fifth>0");
        // This must run after the fill above, because it moves the cantrip count out of the spell
        // count. The guard keeps the result from going negative. Running it again would subtract a
        // second time.
        db.execSQL("UPDATE Livelli SET magie_preparabili_fifth = magie_preparabili_fifth - trucchetti_preparabili_fifth WHERE magie_preparabili_fifth >= trucchetti_preparabili_fifth");
    }


    private static String caseWhenClause(int key) {
        return " WHEN " + key + " THEN " + BonusEngineList.idRemapTable.get(key);
    }


    public static void createSourcesTable(SQLiteDatabase db) {
        db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} STRING NOT NULL, {3} STRING, {4} INTEGER NOT NULL, {5} STRING NOT NULL, {6} STRING, {7} INTEGER DEFAULT -1, {8} INTEGER DEFAULT -1, {9} STRING);",
                "Sources", "_id", "nome", "descrizione", "ed_pk", "locale", "url", "id_importazione", "last_modified",
                "name_ascii"));
    }


    private void updateEditionNames() {
        // Only editions 0 and 1 are renamed.
        int[] editionIds = {0, 1};
        for (int index = 0; index < 2; index++) {
            int editionId = editionIds[index];
            ContentValues values = new ContentValues();
            values.put("Nome", getEditionName(context, editionId));
            String whereClause = "_id = " + editionId;
            getDatabase().update("Edizioni", values, whereClause, null);
        }
    }


    /**
     * The query yields one row, sommaTotGradiMoltiplicati: the class-skill ranks plus the
     * non-class ranks times the character's skill cost multiplier. Only ranks above 0 are counted,
     * and a NULL sum counts as 0. Example: class ranks 4 and 2, non-class rank 3, multiplier 2
     * gives 6 + 3*2 = 12.
     */
    public static String buildAbilityTotalQuery(int idPg, String includeClassSpecific) {
        String soPkAnd = buildSoPkAnd("tabAbi", includeClassSpecific);
        // The three subqueries each return a single row, so their cross join also returns exactly
        // one. di_classe is compared as the text 'TRUE' or 'FALSE', so rows holding any other
        // value fall in neither sum. The multiplier is 1 when the character has no
        // 'pgprefs_skillCostMultiplier' row.
        String compositeTotal = "SELECT CASE "
                + " WHEN (SELECT sommaDiClasse+sommaNonDiClasse) IS NULL THEN 0 "
                + " ELSE (SELECT sommaDiClasse+sommaNonDiClasse) "
                + " END sommaTotGradiMoltiplicati "
                + " FROM "
                    + " (SELECT "
                    + " (CASE WHEN sommaDiClasseInternal IS NULL THEN 0 ELSE sommaDiClasseInternal END) sommaDiClasse, "
                    + " (CASE WHEN (sommaNonDiClasseInternal*moltiplicatoreGradi) IS NULL THEN 0 ELSE (sommaNonDiClasseInternal*moltiplicatoreGradi) END) sommaNonDiClasse "
                    + " FROM "
                        + " (SELECT SUM (gradi) sommaDiClasseInternal "
                        + " FROM AbilitaPg tabAbilPg , Abilita tabAbi "
                        +" WHERE tabAbilPg.ab_pk = tabAbi._id AND tabAbilPg.p_pk = " + idPg + " AND tabAbilPg.gradi > 0 "
                        + " AND tabAbilPg.di_classe= 'TRUE'" + soPkAnd + " ) tabDiClasse, "
                        + " (SELECT SUM (gradi) sommaNonDiClasseInternal "
                        + " FROM AbilitaPg tabAbilPg , Abilita tabAbi "
                        + " WHERE tabAbilPg.ab_pk = tabAbi._id AND tabAbilPg.p_pk = " + idPg + " AND tabAbilPg.gradi > 0 "
                        + " AND tabAbilPg.di_classe= 'FALSE'" + soPkAnd + " ) tabNonDiClasse, "
                        + "(SELECT CASE "
                        + " WHEN NOT EXISTS (SELECT valore_stat FROM Personaggi WHERE id_pg = " + idPg + " AND tipo_stat = 'pgprefs_skillCostMultiplier') THEN 1 "
                        + " ELSE (SELECT valore_stat FROM Personaggi WHERE id_pg = " + idPg + " AND tipo_stat = 'pgprefs_skillCostMultiplier') "
                        + "END moltiplicatoreGradi)"
                    + " tabMoltiplicatore )";
        return compositeTotal;
    }


    /**
     * Only non-null arguments are written; a null leaves its column unchanged. Booleans are stored
     * as the text "TRUE" or "FALSE". A non-numeric modificatoreTemp throws NumberFormatException
     * before any update. When no row matches the id and stat name, nothing is inserted.
     */
    public static void updatePgStat(SQLiteDatabase db, int idPg, String nomeStatistica, String valore, String modificatoreTemp, String note, Boolean proficiente, Boolean statSelezionata, boolean toastNeeded) {
        ContentValues contentValues = new ContentValues();
        String whereClause = "id_pg = " + idPg + " AND tipo_stat = '" + nomeStatistica + "'";
        if (valore != null) {
            contentValues.put("valore_stat", valore);
        }
        if (modificatoreTemp != null) {
            contentValues.put("modificatore_temp", Integer.parseInt(modificatoreTemp));
        }
        if (note != null) {
            contentValues.put("note", note);
        }
        if (proficiente != null) {
            if (proficiente) {
                contentValues.put("proficienza", "TRUE");
            } else {
                contentValues.put("proficienza", "FALSE");
            }
        }
        if (statSelezionata != null) {
            if (statSelezionata) {
                contentValues.put("stat_selezionata", "TRUE");
            } else {
                contentValues.put("stat_selezionata", "FALSE");
            }
        }
        db.update("Personaggi", contentValues, whereClause, null);
        if (toastNeeded) {
            executeTask(db, "Personaggi", "" + idPg);
        }
    }


    /**
     * The steps must run in this order: the new key is filled by matching bo_pk and in_pk, and
     * only then are those columns cleared. Clearing them first would leave nothing to match. The
     * Talenti_Pg ALTER fails if the column already exists, so this migration runs only once.
     */
    public static void migrateBonusPgKeys(SQLiteDatabase db) {
        String SQL;
        if (tableExists(db, "Talenti_Pg")) {
            SQL = "ALTER TABLE Talenti_Pg ADD bopg_pk INTEGER NOT NULL DEFAULT -1;";
            db.execSQL(SQL);
            // Rows with a null in_pk or bo_pk keep the column default: -1 in Talenti_Pg, and NULL
            // in LibroMagie, which has no default.
            SQL = "UPDATE Talenti_Pg SET bopg_pk = " +
                    " (SELECT _id FROM BonusPersonaggi" +
                    " WHERE BonusPersonaggi.bo_pk = Talenti_Pg.bo_pk" +
                    " AND BonusPersonaggi.in_pk = Talenti_Pg.in_pk" +
                    " ) " +
                    " WHERE in_pk not null " +
                    " AND bo_pk not null " ;
            db.execSQL(SQL);
            SQL = "UPDATE Talenti_Pg SET bo_pk = NULL" ;
            db.execSQL(SQL);
            SQL = "UPDATE Talenti_Pg SET in_pk = NULL" ;
            db.execSQL(SQL);
        }
        if (tableExists(db, "LibroMagie")){
            // migrateSpellRows has added the column already at steps 67 to 69
            addColumnIfMissing(db, "LibroMagie", "bopg_pk", "INTEGER");
            SQL = "UPDATE LibroMagie SET bopg_pk = " +
                    " (SELECT _id FROM BonusPersonaggi" +
                    " WHERE BonusPersonaggi.bo_pk = LibroMagie.bo_pk" +
                    " AND BonusPersonaggi.in_pk = LibroMagie.in_pk" +
                    " ) " +
                    " WHERE in_pk not null " +
                    " AND bo_pk not null " ;
            db.execSQL(SQL);
            SQL = "UPDATE LibroMagie SET bo_pk = NULL" ;
            db.execSQL(SQL);
            SQL = "UPDATE LibroMagie SET in_pk = NULL" ;
            db.execSQL(SQL);
        }
    }


    /**
     * Appends one caseWhenClause per key of idRemapTable, in the map's iteration order. Each key
     * must be an Integer, or the cast throws. The map needs at least one entry for "CASE
     * tipo_bonus ... END" to be valid SQL.
     */
    private static String buildBonusOrderClause() {
        StringBuilder orderBy = new StringBuilder();
        Set bonusClasses = BonusEngineList.idRemapTable.entrySet();
        for (Iterator iterator = bonusClasses.iterator(); iterator.hasNext(); ) {
            Map.Entry me = (Map.Entry) iterator.next();
            final int numeroID = (Integer) me.getKey();
            orderBy.append(caseWhenClause(numeroID));
        }
        return  orderBy.toString();
    }


    public static void createSpecializzazioniTable(SQLiteDatabase db) {
        // The pattern holds no single quote, which MessageFormat would treat as quoting. Without
        // IF NOT EXISTS, a second call throws.
        final String SQL = MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL);",
                "Specializzazioni_classi", "_id", "Tppk_Classe", "Tppk_Specializzazione");
        db.execSQL(SQL);
    }


    public static void moveTableRows(SQLiteDatabase db, String origine, String destinazione) {
        final String SQL =  "ALTER TABLE " + origine + " RENAME TO " + destinazione + ";" ;
        db.execSQL(SQL);
    }


    /**
     * With usePreliminaryDatabase, the tables are read from the schema "esterno", which must be
     * attached to db. The caller closes the returned cursor.
     */
    public static Cursor queryMagicTypes(int idMagia, SQLiteDatabase db, boolean usePreliminaryDatabase, boolean orderByName) {
        final String connettore;
        if (usePreliminaryDatabase){
            connettore = "esterno.";
        } else {
            connettore = "";
        }
        final String BASE_QUERY = "SELECT "
                + "TipiMagie.id_tipoPg, "               // [0]
                + "TipiMagie.circolo, "                 // [1]
                + "TipiPg.Nome, "                       // [2]
                + "TipiPg._id, "                        // [3]
                + "TipiMagie._id, "                     // [4]
                + "TipiMagie.costo_potere, "            // [5]
                + "TipiPg.PoteriPsichici, "             // [6]
                + "TipiPg.name_ascii"                   // [7]
                + " FROM " + connettore + "TipiMagie, " + connettore + "TipiPg "
                + "WHERE TipiMagie.id_magia = " + idMagia +
                " AND TipiMagie.id_tipoPg = TipiPg._id";
        final String ORDERED_QUERY = BASE_QUERY + " ORDER BY name_ascii";
        final Cursor resultCursor;
        if (orderByName) {
            resultCursor = db.rawQuery(ORDERED_QUERY,null);
        } else {
            resultCursor = db.rawQuery(BASE_QUERY,null);
        }
        return resultCursor;
    }


    /**
     * Returns "" when there is no row, the same as a blank name.
     */
    static public String getMagicName(SQLiteDatabase mydatabase, boolean usePreliminaryDatabase, int idMagia) {
        final String connettore = usePreliminaryDatabase ? "esterno." : "";

        final String SQL = "SELECT nome FROM " + connettore + "Magie WHERE _id = " + idMagia;
        final Cursor cursor = mydatabase.rawQuery(SQL,null);
        final boolean isUsable = cursor.moveToFirst();
        final String out;
        if (isUsable) {
            out = cursor.getString(0);
        } else {
            out = "";
        }
        cursor.close();
        return out;
    }


    /**
     * Clears the prerisolved formula of bonuses with fewer than 1 activation that come from an
     * inventory item (in_pk > -1) or from a talent whose origine is not 7. A talent with NULL
     * origine fails <> and is left out.
     */
    public static void correzioneIdDuplicatoBonusTalento(SQLiteDatabase db) {
        final String SQL = "WITH idTalentiPgNonTemporanei AS "
                + "(SELECT _id FROM Talenti_Pg"
                + " WHERE origine <> 7)"
                + "  UPDATE BonusPersonaggi"
                + "  SET formula_prerisolta = ''"
                + "  WHERE numero_attivazioni < 1"
                + " AND ( in_pk > -1 OR taPg_pk IN (SELECT _id FROM idTalentiPgNonTemporanei) )";
        db.execSQL(SQL);
    }


    private static void addActivationLimitColumns(SQLiteDatabase db) {
        final boolean exists = tablesExist(db, "BonusMalus");
        if (!exists) return;
        db.execSQL("ALTER TABLE BonusMalus ADD activ_mode_min INTEGER DEFAULT -1;");
        db.execSQL("ALTER TABLE BonusMalus ADD activ_mode_max INTEGER DEFAULT -1;");
    }


    /**
     * The NOT EXISTS on bopg_pk makes repeated calls add nothing new: each active BonusPersonaggi
     * row with tipo_bonus 3 yields at most one Talenti_Pg row. chiaveBonusPg is the outer select's
     * alias for tabBonusPg._id.
     */
    private static void insertTalentsFromBonuses(SQLiteDatabase db, boolean fullUpdate, boolean refreshBonuses) {
        // adds the talents granted by active talent bonuses that are not yet in the character's talents
        db.execSQL("INSERT INTO Talenti_Pg (p_pk,ta_pk,cariche_tot,cariche_res,tp_pk,bopg_pk,short_rest,origine) SELECT  tabBonusPg.p_pk p_pk,  tabBonus.chiave_bonus ta_pk,  tabBonus.valore_bonus cariche_tot,  tabBonusPg.cariche_res cariche_res,  -1 tp_pk,  tabBonusPg._id chiaveBonusPg,  0 short_rest,  5 origine  FROM  BonusMalus tabBonus,  BonusPersonaggi tabBonusPg  WHERE \ttabBonus.tipo_bonus = 3 AND \ttabBonus._id = tabBonusPg.bo_pk AND \ttabBonusPg.numero_attivazioni > 0  AND NOT EXISTS (SELECT 'topomao' FROM Talenti_Pg WHERE bopg_pk = chiaveBonusPg)");
        // the granted talents' own bonuses get their character rows, as a talent added by hand does
        insertMissingTalentBonuses(db, false, false);
        if (refreshBonuses) {
            refreshPgBonuses(db, true, false, true);
        }
        // Runs on every call, after the insert, whatever refreshBonuses is.
        updateTalentCharges(db, fullUpdate, false);
    }


    private static void addActivationModeColumns(SQLiteDatabase db) {
        final boolean exists = tablesExist(db, "BonusMalus");
        if (!exists) return;
        db.execSQL("ALTER TABLE BonusMalus ADD activationMode INTEGER NOT NULL DEFAULT 1;");
        // A LIKE pattern with no wildcard is a case-insensitive equality, so 'Quantity' is
        // excluded too.
        final String SQL = "UPDATE BonusMalus SET activationMode = 4"
                + " WHERE tipo_bonus = 5 "
                + " AND chiave_bonus NOT LIKE 'quantity'";
        db.execSQL(SQL);

        // If these tables are missing, BonusMalus keeps the column it has just gained, but the
        // rest of the migration is skipped.
        final boolean altroExists = tablesExist(db, "BonusPersonaggi", "Inventari");
        if (!altroExists) {
            AppUtils.logDebug("missing tables on aggiungiColonneBonusEInventari");
            return;
        }
        final String SQL3 = "ALTER TABLE BonusPersonaggi ADD p_pk INTEGER NOT NULL DEFAULT -1;";
        db.execSQL(SQL3);
        final String SQL4 = "ALTER TABLE BonusPersonaggi ADD numero_attivazioni INTEGER NOT NULL DEFAULT 0;";
        db.execSQL(SQL4);
        // The declared type STRING gives the column NUMERIC affinity in SQLite.
        final String SQL5 = "ALTER TABLE BonusPersonaggi ADD nome STRING;";
        db.execSQL(SQL5);
        final String SQL6 = "ALTER TABLE BonusPersonaggi ADD descrizione STRING;";
        db.execSQL(SQL6);
        final String SQL7 ="ALTER TABLE Inventari ADD stackable BOOLEAN NOT NULL DEFAULT TRUE;";
        db.execSQL(SQL7);
        // Adds one BonusPersonaggi row per pair of inventory item and bonus of the item's object.
        // The NOT EXISTS on the pair avoids duplicates.
        final String SQL8 ="INSERT INTO BonusPersonaggi (bo_pk, in_pk, cariche_res, p_pk, numero_attivazioni)"
                + "  SELECT tabBonus._id idBon, tabInv._id idInv, 0 caricheRes, tabInv.p_pk idPers, 0 numAttivaz "
                + " FROM Inventari tabInv, BonusMalus tabBonus "
                + " WHERE tabBonus.og_pk = tabInv.og_pk"
                + " AND NOT EXISTS "
                +" (SELECT 'topomao' "
                + " FROM BonusPersonaggi WHERE bo_pk = idBon "
                + " AND in_pk = idInv)";
        db.execSQL(SQL8);
        // Must follow SQL3 and SQL8. It sets p_pk on every row, including rows that existed
        // before, from the owner of the row's inventory item.
        final String SQL9 ="UPDATE BonusPersonaggi SET p_pk = "
                + " (SELECT invent.p_pk"
                + " FROM Inventari invent"
                + " WHERE invent._id = in_pk)";
        db.execSQL(SQL9);
        updateStackableItems(db);
        // only the inventory activations: the rest of a full refresh reads columns that later steps add
        activateInventoryBonuses(db);
    }


    private static void migrateDamageBonusKeys(SQLiteDatabase db) {
        final boolean exists = tableExists(db, "BonusMalus");
        if (!exists) return;
        // Within one UPDATE, every SET reads the old row, so note_bonus receives the previous key.
        // A second run would overwrite that note with 'damage'.
        final String SQL = "UPDATE BonusMalus"
                + " SET note_bonus = chiave_bonus , chiave_bonus = 'damage'"
                + " WHERE tipo_bonus = 6";
        db.execSQL(SQL);
    }


    /**
     * Returns "" when no active magic has this id.
     */
    static public String getActiveMagicName(SQLiteDatabase mydatabase, boolean usePreliminaryDatabase, int ineId) {
        final String connettore;
        if (usePreliminaryDatabase){
            connettore = "esterno.";
        } else {
            connettore = "";
        }
        String out = "";

        final String SQL = "SELECT nome FROM " + connettore + "Magie, " + connettore + "Magie_Attive"
                + " WHERE Magie_Attive.m_pk = Magie._id"
                + " AND Magie_Attive._id = " + ineId;
        final Cursor cursor = mydatabase.rawQuery(SQL,null);
        final boolean isUsable = cursor.moveToFirst();
        if (isUsable) {
            out = cursor.getString(0);
        }
        cursor.close();
        return out;
    }


    /**
     * Returns null when no type flag is set, so callers must check for it. When any of the four id
     * lists is non-blank, each blank list becomes -1 and all four IN tests must hold together.
     * Example: only selectedTalents "4" matches rows with ta_pk 4 and -1 in og_pk, m_pk and tp_pk.
     */
    public static Cursor queryBonusMalus(SQLiteDatabase db, boolean usePreliminaryDatabase, String selectedItems, String selectedTalents, String selectedMagics, String selectedClasses,boolean includeNumbers, boolean includeCurrencies, boolean includeLanguages,boolean includeActivations, boolean includeExtra, boolean includeDamages, boolean includeMovements, boolean includeDailyActivations, boolean isActiveEffect) {

        final String connettore = usePreliminaryDatabase ? "esterno." : "";

        String selectionClause = "";

        if (AppUtils.hasNonBlankText(selectedItems) || AppUtils.hasNonBlankText(selectedTalents) || AppUtils.hasNonBlankText(selectedMagics) || AppUtils.hasNonBlankText(selectedClasses)) {
            if (!AppUtils.hasNonBlankText(selectedItems)){
                selectedItems = "-1";
            }
            if (!AppUtils.hasNonBlankText(selectedTalents)) {
                selectedTalents = "-1";
            }
            if (!AppUtils.hasNonBlankText(selectedMagics)) {
                selectedMagics = "-1";
            }
            if (!AppUtils.hasNonBlankText(selectedClasses)) {
                selectedClasses = "-1";
            }
            selectionClause = " AND og_pk IN (" + selectedItems + ") AND ta_pk IN (" + selectedTalents + ") AND m_pk"
                    + " IN (" + selectedMagics + ") AND tp_pk IN (" + selectedClasses + ")";
        }

        String typeConsidered = null;
        String SQL2 = null;

        // The type codes per flag are: numbers 1, 9 and 10; currencies 2 and 11; languages 3;
        // activations 4; extra 5; damages 6; movements 8. No flag selects type 7.
        if (includeNumbers){
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "1");
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "9");
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "10");
        }
        if (includeCurrencies) {
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "2");
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "11");
        }
        if (includeLanguages) {
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "3");
        }
        if (includeActivations) {
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "4");
        }
        if (includeExtra) {
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "5");
        }
        if (includeDamages) {
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "6");
        }
        if (includeMovements) {
            typeConsidered = AppUtils.joinWithComma(typeConsidered, "8");
        }
        if (typeConsidered == null){
            Log.d("selectBonusMalus","impossibile selezionare senza neanche un boolean positivo");
            return null;
        }

        final String orderByBonushType = buildBonusOrderClause();

        final String SQL = "SELECT _id, tipo_bonus, "
                + "chiave_bonus, valore_bonus, circolo, "
                + "giornaliera, activationMode, livello_classe, "
                + "differenza_set, note_bonus, default_visibility, "
                + "resolFormulaMode, og_pk, ta_pk, "
                + "m_pk, tp_pk, activ_mode_min, "
                + "activ_mode_max, CASE tipo_bonus" + orderByBonushType + " END ordineInterno"
                + " FROM " + connettore + "BonusMalus WHERE tipo_bonus IN (" + typeConsidered + ")" + selectionClause;
        // includeDailyActivations wins over isActiveEffect. When both are false, daily and
        // non-daily rows are both returned. LIKE with no wildcard works here as a case-insensitive
        // match.
        if (includeDailyActivations){
            SQL2 = SQL + " AND giornaliera  like 'TRUE'";
        } else {
            if (isActiveEffect){
                SQL2 = SQL + " AND giornaliera  like 'FALSE'";
            } else {
                SQL2 = SQL;
            }
        }
        // ordineInterno comes from the CASE built by buildBonusOrderClause. A tipo_bonus with no
        // WHEN gets NULL, which sorts first in ascending order in SQLite.
        final String ORDER = " ORDER BY ordineInterno ASC, valore_bonus DESC";
        final String SQL_TOT = SQL2 + ORDER;
        return db.rawQuery(SQL_TOT,null);
    }


    /**
     * Returns {description, firstCircle}, with class names grouped by circle and each group
     * written as "circle (names)". Names within a circle follow name_ascii order. firstCircle is
     * the first key in the Bundle's key order, which need not match the cursor's row order. With
     * no rows, the result is magicName and "-1".
     */
    public static String[] buildMagicDescriptions(Context context, int magicId, String magicName, SQLiteDatabase db, boolean usePreliminaryDatabase) {
        final Cursor magicInfoCursor = queryMagicTypes(magicId, db, usePreliminaryDatabase, true);
        String result;
        String firstCircle = "-1";
        if (magicInfoCursor.moveToFirst()){
            final Bundle classesInCircle = new Bundle();
            for (int i=0;i<magicInfoCursor.getCount();i++) {
                final String tempCircle = "" + magicInfoCursor.getInt(1);
                final String classeTemp = magicInfoCursor.getString(2);
                String elencoClasses = classesInCircle.getString(tempCircle);
                elencoClasses = AppUtils.joinNonEmpty(elencoClasses, classeTemp, ", ");
                classesInCircle.putString(tempCircle, elencoClasses);
                magicInfoCursor.moveToNext();
            }
            magicInfoCursor.close();
            result = "";
            for (String circle : classesInCircle.keySet()) {
                if (firstCircle.equals("-1")) {
                    firstCircle = circle;
                }
                final String elencoClasses = classesInCircle.getString(circle);
                if (AppUtils.hasNonBlankText(result)) {
                    result += " " + context.getString(R.string.symbol_dot) + " ";
                }
                result += circle + " (" + elencoClasses + ")";
            }
        } else {
            magicInfoCursor.close();
            result = magicName;
        }
        String[] resultArray = new String[]{result, firstCircle};
        return resultArray;
    }


    public static String queryNameById(SQLiteDatabase db, boolean usePreliminaryDatabase, int id) {
        return getSourceNames(db, usePreliminaryDatabase, "" + id, null);
    }


    /**
     * Adds CaricheResCircolo0 to CaricheResCircolo9 to Livelli, each defaulting to 0. A second run
     * fails on the first ALTER.
     */
    private static void addCaricheResCircoloColumns(SQLiteDatabase db) {

        String SQL;

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo0");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo1");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo2");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo3");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo4");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo5");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo6");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo7");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo8");
        db.execSQL(SQL);

        SQL = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "Livelli", "CaricheResCircolo9");
        db.execSQL(SQL);
    }


    /**
     * Database key builder. Written from its name over character sources the project itself
     * defines (this package's name and the database file name), taking one character of each in
     * turn until both are used up. It is not the original key, which the code hides and which is
     * not rebuilt here; the SQLCipher stand-in accepts any key.
     */
    public static String interleaveCharSources() {
        String[] sources = {CharacterDatabase.class.getPackage().getName(), "CharacterManager.db"};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < Math.max(sources[0].length(), sources[1].length()); i++) {
            for (String source : sources) {
                if (i < source.length()) result.append(source.charAt(i));
            }
        }
        return result.toString();
    }


    /**
     * Reads the cursor's current row, which the caller must position. An empty cursor gives {null,
     * null}. The note is taken independently of which name wins.
     */
    private static String[] extractSourceNameAndNote(Cursor cursor) {
        final String[] nameAndNote = new String[]{null, null};
        if (cursor.getCount() <= 0) {
            return nameAndNote;
        }
        final String itemName = cursor.getString(cursor.getColumnIndex("col_como_nome_da_oggetto"));
        final String magicName = cursor.getString(cursor.getColumnIndex("col_como_nome_da_magia"));
        final String className = cursor.getString(cursor.getColumnIndex("col_como_nome_da_classe"));
        final String talentName = cursor.getString(cursor.getColumnIndex("col_como_nome_da_talento"));
        final String talentNote = cursor.getString(cursor.getColumnIndex("col_como_note_da_talento"));
        // the first non-blank source name wins
        if (AppUtils.hasNonBlankText(itemName)) {
            nameAndNote[0] = itemName;
        } else if (AppUtils.hasNonBlankText(magicName)) {
            nameAndNote[0] = magicName;
        } else if (AppUtils.hasNonBlankText(className)) {
            nameAndNote[0] = className;
        } else if (AppUtils.hasNonBlankText(talentName)) {
            nameAndNote[0] = talentName;
        }
        if (AppUtils.hasNonBlankText(talentNote)) {
            nameAndNote[1] = talentNote;
        }
        return nameAndNote;
    }


    /**
     * Renumbers each sheet's notes to Ordine 0, 1, 2 and so on, in the order queryNotes returns
     * them. Example: 0, 3, 7 becomes 0, 1, 2.
     */
    private static void reorderNotes(SQLiteDatabase db) {
        final Cursor sheetsCursor = queryLevels(db, -1, false, null,null, false,null);
        final boolean isUsable = sheetsCursor.moveToFirst();
        if (isUsable) {
            for (int i=0;i<sheetsCursor.getCount();i++) {
                final int idLivello = sheetsCursor.getInt(0);

                final Cursor noteCursor = queryNotes(idLivello, db, null);

                final boolean isUsable2 = noteCursor.moveToFirst();
                if (isUsable2) {
                    for (int j=0;j<noteCursor.getCount();j++) {
                        final int idNota = noteCursor.getInt(0);

                        final String SQLCondition = "_id = " + idNota;
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put("Ordine",j);
                        db.update("Note",contentValues,SQLCondition,null);

                        noteCursor.moveToNext();
                    }
                }
                noteCursor.close();

                sheetsCursor.moveToNext();
            }
        }
        sheetsCursor.close();
    }


    public static void addSavingThrowColumns(SQLiteDatabase db) {
        final boolean exists = tableExists(db, "Personaggi");
        if (exists) {
            updateCharacterStat(db, "strength_save", 1);
            updateCharacterStat(db, "dexterity_save", 1);
            updateCharacterStat(db, "constitution_save", 1);
            updateCharacterStat(db, "intelligence_save", 1);
            updateCharacterStat(db, "wisdom_save", 1);
            updateCharacterStat(db, "charisma_save", 1);
        }
    }


    /**
     * Each column is added only when its own table exists. Existing rows get -1.
     */
    private static void addTalentKeyColumns(SQLiteDatabase db) {
        if (tableExists(db, "BonusMalus")) {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusMalus", "ta_pk"));
        }
        if (tableExists(db, "BonusPersonaggi")) {
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusPersonaggi", "taPg_pk"));
        }
    }


    /**
     * Wraps the expression in one REPLACE per character, innermost first. toChars must be at least
     * as long as fromChars, or charAt throws StringIndexOutOfBoundsException; extra toChars are
     * ignored. Neither list may hold a single quote, since each character sits inside a '...'
     * literal. Example: ("nome", "àè", "ae") gives REPLACE (REPLACE (nome,'à','a'),'è','e').
     */
    private static String buildReplaceExpression(String expression, String fromChars, String toChars) {
        // wraps the expression in one REPLACE per character pair of the two lists
        for (int i = 0; i < fromChars.length(); i++) {
            expression = "REPLACE (" + expression + ",'" + fromChars.charAt(i) + "','" + toChars.charAt(i) + "')";
        }
        return expression;
    }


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

    // The bonuses of one kind of imported content: those of the content created new, then those of
    // the content it overwrites.
    private void applyStatusFlags(boolean onlyInventari, boolean onlyTalenti, boolean onlyMagie, boolean onlyClassi) {
        importBonusMalus("1_nuovo", onlyInventari, onlyTalenti, onlyMagie, onlyClassi);
        overwriteImportedBonuses(onlyInventari, onlyTalenti, onlyMagie, onlyClassi);
    }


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
        Cursor cursor = null;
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
            Bonus2 modTemp = new BonusFactory().createBonus(tipologia)
                    .initFromRecord(context, cursor.getInt(cursor.getColumnIndex("bo_pk")),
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
                    .setCharacterData(bonusPgId, chiavePg, cursor.getInt(cursor.getColumnIndex("in_pk")), taPg_pk,
                            cursor.getInt(cursor.getColumnIndex("mat_pk")), cursor.getInt(cursor.getColumnIndex("liv_pk")),
                            cursor.getInt(cursor.getColumnIndex("cariche_res")),
                            visibile != null && visibile.equalsIgnoreCase("TRUE"), attivazioni, bonusLabels[0], null, bonusLabels[1], strValRecuperato, attivo, common_itemBonus1Based);

            DiceFormula pointDynamic = modTemp.getLinkedFormula();
            // getSpellLevel runs only when there is no pre-resolved formula, a linked formula
            // exists and pickBySize(false, false) holds. Otherwise the level is 0.
            int livelloSuSpellEffect = !modTemp.hasPreResolvedFormula() && pointDynamic != null && pointDynamic.pickBySize(false, false)
                    ? resolveLevelValue(context, cursor, chiavePg, sheetParentSpell)
                    : 0;

            modTemp.computeLevelBonus(context, new ParamStore(livelloSuSpellEffect, context), sheetPg, sqlSrt, parentMods);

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






	/**
	 * Recomputes numero_attivazioni for bonuses with activationMode 6 or 7. Exactly one flag must
	 * be true. Equal flags make this a no-op, which also keeps the deactivation query from ever
	 * using its whereClause fallback.
	 */
	private static void updateBonusActivations(boolean isClassActivation, boolean isLevelActivation, SQLiteDatabase db) {
		if(isClassActivation == isLevelActivation) {
			return;
		}


	
	// The activation pass sets 1 where the sum lies in [activ_mode_min, activ_mode_max], and
	// activ_mode_max = -1 means no upper bound. The deactivation pass then sets 0 only outside
	// that range, and rows of the other mode are left as they were. With min 5 and max -1, a bonus
	// turns on at sum 5 and never turns off at a higher sum.
	String whereClause = "";
	
	if(isLevelActivation) {
		// Mode 6 compares the character's total from queryLivelliCorretti, where levels with tipo
		// 0 count as 0. A character with no Livelli rows drops out of the inner join with
		// querySommeLivelliPg, so neither pass touches that character's bonuses.
		whereClause = " WHERE activationMode = 6 AND  sommaLivelliPgRagionata >= activ_mode_min AND (sommaLivelliPgRagionata <= activ_mode_max OR activ_mode_max = -1) ";
	}
	
	if(isClassActivation) {
		// Mode 7 sums the levels credited to the class of the level the bonus row points at
		// (liv_pk to ChiaveTipoPg). A level is credited to tppk_specializzato when tipo is 0, or
		// when tipo is 1 and tppk_specializzato is not -1. Otherwise it is credited to its own
		// class. For example, 3 levels in class A plus 2 levels of a tipo-1 class with
		// tppk_specializzato = A give A a sum of 5. A NULL sum never activates, and the second
		// pass deactivates it.
		whereClause = " WHERE activationMode = 7 AND  sommaLivelliClasseRagionata IS NOT NULL  AND  sommaLivelliClasseRagionata >= activ_mode_min AND (sommaLivelliClasseRagionata <= activ_mode_max OR activ_mode_max = -1) ";
	}

	//attiva
	db.execSQL("UPDATE BonusPersonaggi SET numero_attivazioni = 1 " +
        " WHERE _id IN ( SELECT _id FROM ( " +
                "WITH queryBonusOnLevel AS (" +
                "      SELECT * FROM (" +
                "      SELECT 	tabBonusPg._id,tabBonusPg.bo_pk, tabBonusPg.p_pk, tabBonusPg.liv_pk" +
                "     , tabBonusPg.numero_attivazioni, tabBonus.activationMode" +
                "     , tabBonus.activ_mode_min,tabBonus.activ_mode_max" +
                "     FROM BonusPersonaggi tabBonusPg, BonusMalus tabBonus" +
                "     WHERE tabBonusPg.bo_pk = tabBonus._id" +
                "     AND tabBonus.activationMode in (6,7)" +
                "     ) selBonusAttivabili" +
                "     LEFT JOIN (SELECT _id as idLiv, ChiaveTipoPg FROM Livelli) selLivelli" +
                "     ON selLivelli.idLiv = selBonusAttivabili.liv_pk" +
                "    ), queryLivelliPersonaggi AS (" +
                "     SELECT tabLivelli._id as idLiv, tabLivelli.ChiavePg as idPg, tabClassi._id as idClasse" +
                "     , tabLivelli.Livello livelloCl, tabClassi.Nome,tabClassi.TppkCheVieneSpecializzato as tipo" +
                "     , tabLivelli.tppk_specializzato as idClasseMadre" +
                "     FROM TipiPg tabClassi, Livelli tabLivelli" +
                "     WHERE tabClassi._id = tabLivelli.ChiaveTipoPg" +
                "     ), queryLivelliCorretti AS (" +
                "     SELECT queryLivelliPersonaggi.idPg, queryLivelliPersonaggi.idClasse,queryLivelliPersonaggi.idClasseMadre" +
                "     , queryLivelliPersonaggi.Nome," +
                "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (idClasseMadre)" +
                "           WHEN (queryLivelliPersonaggi.tipo = 1 AND idClasseMadre != -1) THEN (idClasseMadre)" +
                "           ELSE idClasse END) tppkMadreRagionato," +
                "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (0)" +
                "           ELSE livelloCl END) livelloRagionato" +
                "     FROM queryLivelliPersonaggi" +
                "     ), querySommeLivelliClasseRagionati AS (" +
                "     SELECT idPg, tppkMadreRagionato, SUM (livelloRagionato) sommaLivelliClasseRagionata" +
                "     FROM queryLivelliCorretti" +
                "     GROUP BY idPg, tppkMadreRagionato" +
                "     ), querySommeLivelliPg AS (" +
                "     SELECT idPg, SUM (livelloRagionato) sommaLivelliPgRagionata" +
                "     FROM queryLivelliCorretti" +
                "     GROUP BY idPg" +
                "     ) SELECT * FROM(" +
                "      SELECT 	queryBonusOnLevel._id,bo_pk,p_pk,liv_pk" +
                "     ,ChiaveTipoPg,numero_attivazioni,activationMode" +
                "     ,activ_mode_min,activ_mode_max" +
                "     , querySommeLivelliPg.sommaLivelliPgRagionata" +
                "     FROM queryBonusOnLevel,querySommeLivelliPg" +
                "     WHERE queryBonusOnLevel.p_pk = querySommeLivelliPg.idPg" +
                "     ) selBonusConLivelliPg LEFT JOIN" +
                "     (SELECT * FROM querySommeLivelliClasseRagionati) selLivelliClassi" +
                "     ON selLivelliClassi.idPg = selBonusConLivelliPg.p_pk" +
                "     AND selLivelliClassi.tppkMadreRagionato = selBonusConLivelliPg.ChiaveTipoPg) " + whereClause + " ) ");

    //disattiva
    db.execSQL("UPDATE BonusPersonaggi SET numero_attivazioni = 0 " +
            " WHERE _id IN ( SELECT _id FROM ( " +
            " WITH queryBonusOnLevel AS (" +
            "      SELECT * FROM (" +
            "      SELECT 	tabBonusPg._id,tabBonusPg.bo_pk, tabBonusPg.p_pk, tabBonusPg.liv_pk" +
            "     , tabBonusPg.numero_attivazioni, tabBonus.activationMode" +
            "     , tabBonus.activ_mode_min,tabBonus.activ_mode_max" +
            "     FROM BonusPersonaggi tabBonusPg, BonusMalus tabBonus" +
            "     WHERE tabBonusPg.bo_pk = tabBonus._id" +
            "     AND tabBonus.activationMode in (6,7)" +
            "     ) selBonusAttivabili" +
            "     LEFT JOIN (SELECT _id as idLiv, ChiaveTipoPg FROM Livelli) selLivelli" +
            "     ON selLivelli.idLiv = selBonusAttivabili.liv_pk" +
            "    ), queryLivelliPersonaggi AS (" +
            "     SELECT tabLivelli._id as idLiv, tabLivelli.ChiavePg as idPg, tabClassi._id as idClasse" +
            "     , tabLivelli.Livello livelloCl, tabClassi.Nome,tabClassi.TppkCheVieneSpecializzato as tipo" +
            "     , tabLivelli.tppk_specializzato as idClasseMadre" +
            "     FROM TipiPg tabClassi, Livelli tabLivelli" +
            "     WHERE tabClassi._id = tabLivelli.ChiaveTipoPg" +
            "     ), queryLivelliCorretti AS (" +
            "     SELECT queryLivelliPersonaggi.idPg, queryLivelliPersonaggi.idClasse,queryLivelliPersonaggi.idClasseMadre" +
            "     , queryLivelliPersonaggi.Nome," +
            "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (idClasseMadre)" +
            "           WHEN (queryLivelliPersonaggi.tipo = 1 AND idClasseMadre != -1) THEN (idClasseMadre)" +
            "           ELSE idClasse END) tppkMadreRagionato," +
            "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (0)" +
            "           ELSE livelloCl END) livelloRagionato" +
            "     FROM queryLivelliPersonaggi" +
            "     ), querySommeLivelliClasseRagionati AS (" +
            "     SELECT idPg, tppkMadreRagionato, SUM (livelloRagionato) sommaLivelliClasseRagionata" +
            "     FROM queryLivelliCorretti" +
            "     GROUP BY idPg, tppkMadreRagionato" +
            "     ), querySommeLivelliPg AS (" +
            "     SELECT idPg, SUM (livelloRagionato) sommaLivelliPgRagionata" +
            "     FROM queryLivelliCorretti" +
            "     GROUP BY idPg" +
            "     ) SELECT * FROM(" +
            "      SELECT 	queryBonusOnLevel._id,bo_pk,p_pk,liv_pk" +
            "     ,ChiaveTipoPg,numero_attivazioni,activationMode" +
            "     ,activ_mode_min,activ_mode_max" +
            "     , querySommeLivelliPg.sommaLivelliPgRagionata" +
            "     FROM queryBonusOnLevel,querySommeLivelliPg" +
            "     WHERE queryBonusOnLevel.p_pk = querySommeLivelliPg.idPg" +
            "     ) selBonusConLivelliPg LEFT JOIN" +
            "     (SELECT * FROM querySommeLivelliClasseRagionati) selLivelliClassi" +
            "     ON selLivelliClassi.idPg = selBonusConLivelliPg.p_pk" +
            "     AND selLivelliClassi.tppkMadreRagionato = selBonusConLivelliPg.ChiaveTipoPg ) " +
            ((isClassActivation)?
                            " WHERE activationMode = 7 "+
                            "AND (sommaLivelliClasseRagionata IS NULL " +
                            "      OR sommaLivelliClasseRagionata < activ_mode_min" +
                            "      OR (sommaLivelliClasseRagionata > activ_mode_max AND activ_mode_max > -1)" +
                            "     ) ":


                            (isLevelActivation)?
                                            " WHERE activationMode = 6 "+
                                            "AND(sommaLivelliPgRagionata < activ_mode_min" +
                                            "     OR (sommaLivelliPgRagionata > activ_mode_max AND activ_mode_max > -1)" +
                                            "    ) ":whereClause

            ) +

            " )");
	}


	/**
	 * No-op when the table is missing. SQLite rejects adding a column that already exists, so this
	 * runs once per table.
	 */
	private static void addVisibilityColumn(
			String nomeTabella, SQLiteDatabase db)
			{
		if( !tablesExist(db, nomeTabella)) {
			return;
		}


		db.execSQL("ALTER TABLE "+nomeTabella+" ADD visibilm_utilizz INTEGER DEFAULT 0;");

	}


	private void resetStatSelection() {
		SQLiteDatabase db = this.getDatabase();
		


		clearStatSelection(db);

	}


	/**
	 * Returns {name, quantity as text}. Both stay null when no inventory row joins to an item.
	 */
	public static String[] getItemNameAndQuantity(SQLiteDatabase db, int idInventario) {
		Cursor c = db.rawQuery(
			"SELECT tabOggetti.nome, tabInventari.quantita FROM Oggetti " +
			"tabOggetti, Inventari tabInventari WHERE tabOggetti._id = " +
			"tabInventari.og_pk AND tabInventari._id = " + idInventario, null);
		String [] oggettoESquantita = new String [] {null, null};
		if(c.moveToFirst()) {
			oggettoESquantita[0] = c.getString(0);
			oggettoESquantita[1] = "" + c.getInt(1);
		}
		c.close();
		return oggettoESquantita;
	}


	/**
	 * Runs only the mode 7 pass.
	 */
	public static void updateClassBonusActivations(SQLiteDatabase db) {
		updateBonusActivations(true, false, db);
				
	}


	/**
	 * The new columns default to TRUE, so rows inserted later without a value count as custom.
	 * Only existing TipiPg rows are then set to the text 'FALSE'; existing Magie, Oggetti and
	 * Talenti rows stay TRUE.
	 */
	private static void addCustomColumns(SQLiteDatabase db) {
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "Magie", "custom"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "Oggetti", "custom"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "Talenti", "custom"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "TipiPg", "custom"));
		//questi che avevo già sono tutti predefiniti
		ContentValues contentValues = new ContentValues();

		contentValues.put("custom", "FALSE");
		db.update("TipiPg", contentValues, null, null);

		contentValues.clear();
		
	}


	/**
	 * Sets stat_selezionata to 'FALSE' on Personaggi rows whose tipo_stat is the chiave_bonus of
	 * an active, visible tipo_bonus 6 bonus, except the attack keys. visibile is compared as text,
	 * ignoring case.
	 */
	private static void clearStatSelection(SQLiteDatabase db) {


		db.execSQL("UPDATE Personaggi SET stat_selezionata = 'FALSE' WHERE _id IN  " +
				"( SELECT tabPg._id  " +
				"FROM Personaggi tabPg, BonusPersonaggi tabBonusPg, BonusMalus tabBonus " +
				"WHERE tabBonusPg.bo_pk = tabBonus._id AND tabBonusPg.p_pk = tabPg.id_pg " +
				"AND tabBonus.tipo_bonus = 6 AND tabBonus.chiave_bonus = tabPg.tipo_stat " +
				"AND tabBonus.chiave_bonus NOT IN ("+CharacterStat.buildAttacksText()+") " +
				"AND tabBonusPg.numero_attivazioni > 0 AND UPPER(tabBonusPg.visibile) = 'TRUE')");

	}


	/**
	 * Keeps the copies of each tipo_bonus 8 bonus in line with how many Personaggi rows have
	 * tipo_stat = chiave_bonus, per (bo_pk, p_pk, in_pk, taPg_pk, mat_pk, liv_pk). Excess copies
	 * are deleted before missing ones are inserted, so the insert counts the copies left after
	 * deletion.
	 */
	public static void rebalanceSetBonuses(SQLiteDatabase db) {
		String stringaLe_id_dei_bonus_in_eccesso = null;
		// Keeps the larger of (stat rows minus differenza_set) and 1, and reports the surplus as
		// quantiEliminare. For example, 5 stat rows, differenza_set 2 and 4 copies keep 3 and
		// delete 1. With 1 stat row and differenza_set 2, one copy is still kept.
		Cursor c = db.rawQuery(
			" WITH " +
				"queBonusSet as (" +
					"SELECT tabBonPg._id colIdBonPg, tabBonPg.p_pk colPg, tabBonPg.bo_pk colIdBonus, tabBonPg.in_pk colInv, tabBonPg.taPg_pk colIdTaPg, tabBonPg.mat_pk colIdMagAt, tabBonPg.liv_pk colIdLiv, tabBonPg.visibile, tabBonPg.formula_prerisolta, tabBon.chiave_bonus colChiaveBonus, tabBon.differenza_set colDifferenzaSet " +
					"FROM BonusPersonaggi tabBonPg, BonusMalus tabBon " +
					"WHERE tabBonPg.bo_pk = tabBon._id " +
					"AND tabBon.tipo_bonus = 8 " +
				"), " +
				" queBonusSetGrouped as (" +
					"SELECT *, COUNT (colIdBonus) quantiBonus " +
					"FROM queBonusSet " +
					" GROUP BY colIdBonus, colPg, colInv, colIdTaPg, colIdMagAt, colIdLiv " +
				") " +
				" SELECT *, " +
				" (CASE WHEN (quantiBonus - quantiMantenere >0) THEN (quantiBonus - quantiMantenere) ELSE 0 END) quantiEliminare " +
				" FROM " +
				" ( SELECT *, " +
				" (CASE WHEN ((quanteStat - colDifferenzaSet) >0) THEN (quanteStat-colDifferenzaSet) ELSE 1 END) quantiMantenere " +
				" FROM " +
				" (SELECT *, " +
				" (SELECT COUNT (tabPg._id) FROM Personaggi tabPg WHERE tabPg.id_pg = queBonusSet.colPg AND tabPg.tipo_stat = queBonusSet.colChiaveBonus) quanteStat, " +
				" (SELECT quantiBonus FROM queBonusSetGrouped WHERE queBonusSetGrouped.colPg = queBonusSet.colPg AND queBonusSetGrouped.colIdBonus = queBonusSet.colIdBonus " +
				" AND queBonusSetGrouped.colInv = queBonusSet.colInv  " +
				"AND  queBonusSetGrouped.colIdTaPg = queBonusSet.colIdTaPg AND queBonusSetGrouped.colIdMagAt = queBonusSet.colIdMagAt  " +
				"AND  queBonusSetGrouped.colIdLiv = queBonusSet.colIdLiv) quantiBonus  " +
				"FROM queBonusSet )  ) WHERE quantiEliminare > 0  ORDER BY colPg, colIdBonus, colInv, colIdTaPg, colIdMagAt, colIdLiv "
				, null);

		if(c.moveToFirst()) {
			int maxIndex = c.getCount();
			int pgAttuale = -1;
			int bonusAttuale = -1;
			int inventarioAttuale = -1;
			int taPgAttuale = -1;
			int magAtAttuale = -1;
			int livAttuale = -1;

			int quantiMantenuti = 0;

			// Rows arrive sorted by the group columns, so each group is contiguous.
			// quantiMantenuti counts the ids queued in the current group and restarts whenever any
			// key changes, so the first quantiEliminare ids of each group are queued.
			for(int i = 0; i<maxIndex; i++) {
				//recuperiamo le corrispondenze
				int newPg = c.getInt(c.getColumnIndex("colPg"));
				int newBonus = c.getInt(c.getColumnIndex("colIdBonus"));
				int newInv = c.getInt(c.getColumnIndex("colInv"));
				int newTaPg = c.getInt(c.getColumnIndex("colIdTaPg"));
				int newMagAt = c.getInt(c.getColumnIndex("colIdMagAt"));
				int newLiv = c.getInt(c.getColumnIndex("colIdLiv"));
				int daCancellare = c.getInt(c.getColumnIndex("quantiEliminare"));
				

				//azzeriamo quelli mantenuti se cambiamo gruppo
				if(pgAttuale != newPg || bonusAttuale != newBonus || inventarioAttuale != newInv
						|| taPgAttuale != newTaPg || magAtAttuale != newMagAt || livAttuale != newLiv) {
					quantiMantenuti = 0;
				}
				
				//finché non abbiamo raggiunto quanti eliminarne, aggiungiamo l'id alla lista da cancellare
				if(quantiMantenuti < (daCancellare)) {
					stringaLe_id_dei_bonus_in_eccesso=AppUtils.joinWithComma(
						stringaLe_id_dei_bonus_in_eccesso,
							"" + c.getInt(c.getColumnIndex("colIdBonPg")));
					
					quantiMantenuti++;
				}
				
				//facciamo diventare i nuovi quelli attuali
				pgAttuale = newPg;
				bonusAttuale = newBonus;
				inventarioAttuale = newInv;
				taPgAttuale = newTaPg;
				magAtAttuale = newMagAt;
				livAttuale = newLiv;

				c.moveToNext();
				
			}
		}
		c.close();

		if(AppUtils.hasNonBlankText(stringaLe_id_dei_bonus_in_eccesso))
			db.execSQL("DELETE FROM BonusPersonaggi WHERE _id IN ( " + stringaLe_id_dei_bonus_in_eccesso + " )");

		//ora aggiungiamo i bonus mancanti
		String creaBonusSet = "INSERT INTO BonusPersonaggi (bo_pk, in_pk, taPg_pk, mat_pk, liv_pk, p_pk, nome, descrizione, visibile, formula_prerisolta, cariche_res, numero_attivazioni) " +
			" SELECT colIdBonus, colInv, colIdTaPg, colIdMagAt, colIdLiv , colPg, colNome, colDescr, colVisibile, colForPreRis, colCariche, colAttiv " +
			" FROM ( " +
				" WITH queBonusSet as (" +
					"SELECT tabBonPg.p_pk colPg, tabBonPg.bo_pk colIdBonus, tabBonPg.in_pk colInv, tabBonPg.taPg_pk colIdTaPg, tabBonPg.mat_pk colIdMagAt, tabBonPg.liv_pk colIdLiv, tabBonPg.cariche_res colCariche, tabBonPg.numero_attivazioni colAttiv, tabBonPg.nome colNome, tabBonPg.descrizione colDescr,tabBonPg.visibile colVisibile, tabBonPg.formula_prerisolta colForPreRis " +
					", tabBon.chiave_bonus colChiaveBonus, tabBon.valore_bonus colValBonus, tabBon.differenza_set colDifferenzaSet, tabDadi.Formula colFormula, COUNT (tabBonPg.bo_pk) quantiBonus " +
					" FROM BonusPersonaggi tabBonPg, BonusMalus tabBon, Dadi tabDadi " +
					" WHERE colIdBonus = tabBon._id " +
					" AND tabBon.tipo_bonus = 8 AND colValBonus = tabDadi._id " +
					" GROUP BY colIdBonus, colPg, colInv, colIdTaPg, colIdMagAt, colIdLiv " +
				"), "+
				" contatori(n) as (" +
						"VALUES(1) " +
						"UNION ALL " +
						"SELECT n+1 " +
						"FROM contatori " +
						"WHERE n<100 " +  //100 è un valore cautelativo
				") " +
				" SELECT *, (CASE WHEN (quanteStat - colDifferenzaSet - quantiBonus)>0 THEN (quanteStat - colDifferenzaSet - quantiBonus) ELSE 0 END) daCreare " +
				" FROM " +
				" (SELECT * , (SELECT COUNT (tabPg._id) FROM Personaggi tabPg WHERE tabPg.id_pg = colPg AND tabPg.tipo_stat = colChiaveBonus) quanteStat " +
				" FROM queBonusSet " +
				") queBonusDaCreare, " +
				" contatori " +
				" WHERE daCreare > 0 " +
				" AND 	n <= daCreare "+
				" )";
		// Inserts (stat rows - differenza_set - existing copies) new rows per group by joining
		// with the counter 1..100, so at most 100 are added per group in one call. For example, 6
		// stat rows, differenza_set 1 and 2 copies give 3 new rows. Column values come from one
		// existing row of the group, as SQLite does for bare columns. Groups whose valore_bonus
		// has no Dadi row are not topped up.
		db.execSQL(creaBonusSet);

	}

	public static String getDiceFormula(
			SQLiteDatabase db, boolean usePreliminaryDatabase,
			int ID_Dado, Context context) {
		return evaluateDiceFormula(db, usePreliminaryDatabase, ID_Dado, true, context);
	}


	/**
	 * Returns "" when no row has that id. The "esterno." prefix works as in evaluateDiceFormula.
	 */
	public static String getItemName(
			SQLiteDatabase db, boolean usePreliminaryDatabase, int ID_Oggetto) {
		String nomeOggetto = "";
		Cursor c = db.rawQuery("SELECT nome FROM " + ((usePreliminaryDatabase)? "esterno.": "") +
			"Oggetti WHERE _id = " + ID_Oggetto, null);
		if (c.moveToFirst()) {
			nomeOggetto = c.getString(0);
		}
		c.close();
		return nomeOggetto;
	}


	/**
	 * Runs only the mode 6 pass.
	 */
	public static void updateLevelBonusActivations(SQLiteDatabase db) {


		updateBonusActivations(false, true, db);
		
	}


	/**
	 * Every existing row gets edizione 0, which getEditionLabel shows as "III".
	 */
	private static void addEditionColumns(SQLiteDatabase db) {
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Oggetti", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Talenti", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Abilita", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Magie", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "TipiPg", "edizione"));
	}

	
	/**
	 * For each row from queryStatsByType, adds two "attacks" stat rows with the same character and
	 * name: one with a strength formula and one with a dexterity formula.
	 */
	private static void addAttackStatBonuses(SQLiteDatabase db) {
		if(!tablesExist(db, "Personaggi")) {
			return;
		}
		Cursor c = queryStatsByType(db, 1, "attacks");
		if (!c.moveToFirst()) {
			return;
		}
		for (int i = 0; i < c.getCount(); i++) {
			insertCharacterStat(
				db, c.getInt(c.getColumnIndex("id_pg")),
				c.getString(c.getColumnIndex("nome")), "attacks",
				DiceSlice.formatFormula(2, 0, 1, 0, "strength"), 0, "", false, null);
			insertCharacterStat(
				db, c.getInt(c.getColumnIndex("id_pg")),
				c.getString(c.getColumnIndex("nome")), "attacks",
				DiceSlice.formatFormula(2, 0, 1, 0, "dexterity"), 0, "", false, null);
			c.moveToNext();
		}
		c.close();
	}


	/**
	 * 0 gives "III" and 1 gives "V". Any other value returns defaultEdition as passed.
	 */
	public static String getEditionLabel(int edition, String defaultEdition) {
		switch (edition) {
		case 0:
			return "III";
		case 1:
			return "V";
		default:
			return defaultEdition;
		}
	}


	/**
	 * A memoria_magia_pg of 0 or less is passed as is to all the character's levels and bonuses.
	 * Otherwise each spellbook row tied to the character's bonuses gets the smaller of
	 * memoria_residua and memoria_magia_pg. Only when it is capped is its bonus row updated too.
	 */
	private void applySpellMemory(int pgID, int memoria_magia_pg) {

		if(memoria_magia_pg<=0) {
			//disattiviamo tutte le magie
			updateLevelEntries(pgID, memoria_magia_pg, memoria_magia_pg);
			updateBonusPersonaggi("" + pgID, memoria_magia_pg, null,null);
		} else {

			Cursor cBonusPerMag = queryBonusRows("" + pgID, null);
			
			Cursor c = querySpellMemoryByBonus(AppUtils.cursorStringColumnJoin(cBonusPerMag, 0, true));



			if (!c.moveToFirst()) {
				c.close();
				return;
			}
			
			for (int i = 0; i < c.getCount(); i++) {


				int livelloMagiaComprataPg = c.getInt(c.getColumnIndex("memoria_residua"));
				int idMagiaLivPg = c.getInt(c.getColumnIndex("_id"));
				int idBonusLivPg = c.getInt(c.getColumnIndex("bopg_pk"));

				if(livelloMagiaComprataPg<=memoria_magia_pg) {
					//attiviamo questa magia a livello tutto
					updateSpellbookEntry(idMagiaLivPg, memoria_magia_pg, livelloMagiaComprataPg, null, null, true);

				} else {
					//attiviamo al livello di memoria magia la magia
					updateSpellbookEntry(idMagiaLivPg, memoria_magia_pg, memoria_magia_pg, null, null, true);
					updateBonusCharacter(""+idBonusLivPg, memoria_magia_pg, null, null, null, null, null, null);
				}



				c.moveToNext();
			}

			c.close();


		}


	}


	/**
	 * With usePreliminaryDatabase the query reads the "esterno" schema, so that database must be
	 * attached. Returns null when no die has the id. A null or empty formula is returned as read
	 * and never converted.
	 */
	private static String evaluateDiceFormula(
			SQLiteDatabase db, boolean usePreliminaryDatabase,
			int ID_Dado, boolean convertiFormulaInTesto, Context context) {
		String formula_ottimizzata = null;
		Cursor c = db.rawQuery("SELECT Formula FROM " + ((usePreliminaryDatabase)? "esterno.": "") +
			"Dadi WHERE _id = " + ID_Dado, null);
		if(c.moveToFirst()) {
			formula_ottimizzata=c.getString(0);
		}
		c.close();
		

		if(convertiFormulaInTesto && AppUtils.hasNonBlankText(formula_ottimizzata)) {
			return new DiceFormula(formula_ottimizzata).toDisplayString(context);
		}
		return formula_ottimizzata;
	}


	/**
	 * Returns "" when no row has that id.
	 */
	public static String getAbilityName(
			SQLiteDatabase db, boolean usePreliminaryDatabase,
			int idAbilita) {
		String nomeAbilita="";
		Cursor c = db.rawQuery("SELECT nome FROM "+ ((usePreliminaryDatabase)? "esterno.": "") +
			"Abilita WHERE _id = " + idAbilita, null);
		if (c.moveToFirst()) {
			nomeAbilita = c.getString(0);
		}
		c.close();
		return nomeAbilita;
	}


	/**
	 * Like the other column steps, this runs once; the flags default to the text 'FALSE'.
	 */
	public static void addImportFlagColumns(SQLiteDatabase db) {
		if (!tableExists(db, "GestioneImport")) {
			return;
		}
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'FALSE';",
			"GestioneImport", "utilizzato_est"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'FALSE';",
			"GestioneImport", "utilizzato_int"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'FALSE';",
			"GestioneImport", "incompatibili"));
	}


	/**
	 * Deletes Inventari and BonusPersonaggi rows whose p_pk matches no Personaggi.id_pg, then runs
	 * cleanOrphanBonuses. The constant selected inside EXISTS is irrelevant; only whether a row
	 * exists counts.
	 */
	public static void removeOrphanedRecords(SQLiteDatabase db) {

		AppUtils.logDebug("correzione bug inventari non cancellati su delete pg");
		if (!tablesExist(db, "Personaggi",
				"Inventari")) {
			return;
		}
		db.execSQL("DELETE FROM Inventari WHERE NOT EXISTS (" +
				"   SELECT 'topomao' FROM Personaggi" +
				"   WHERE id_pg = Inventari.p_pk )");
		db.execSQL("DELETE FROM BonusPersonaggi" +
				" WHERE NOT EXISTS (" +
				"   SELECT 'topomao' FROM Personaggi" +
				"   WHERE id_pg = BonusPersonaggi.p_pk )");
		cleanOrphanBonuses(db, true, true, true);
	}

    private static String defaultText = Constants.DEFAULT_TEXT;


    // Colonna dell'edizione per ciascuna tabella dei contenuti
    public static final HashMap EDITION_COLUMN_BY_TABLE = new HashMap() {
        {
            put("Sources", "ed_pk");
            put("TipiPg", "edizione");
            put("Talenti", "edizione");
            put("Abilita", "edizione");
            put("Magie", "edizione");
            put("Oggetti", "edizione");
            put("Dadi", null);
        }
    };


    private void refreshBonusPg(boolean bookFeat, boolean bookSpell, boolean mat, boolean classFeature){
        // Column precedence is bookSpell, then mat, then classFeature, and otherwise in_pk. The `>
        // -1` filter relies on -1 being the default of these key columns, meaning "not linked".
        String varPgFkCol = bookSpell ? "taPg_pk" : (
                mat ? "mat_pk" : (
                        classFeature ? "liv_pk" : "in_pk"
                )
        );

        // Aggiorna i bonusPg locali con i valori dei bonusPg esterni dei personaggi importati come nuovi
        final String sqlQuery = "WITH bonusPgEsterni AS ("+
                "  SELECT visibile estVisibile"+
                "  ,cariche_res estCaricheRes"+
                "  ,numero_attivazioni estNumeroAttivaz"+
                "  ,p_pk idEstPg"+
                "  ,_id idEstBoPg"+
                "  ,formula_prerisolta estForPreRis"+
                // Con i LEFT join si ottengono gli id locali del personaggio e del bonusPg
                "  , idIntPg, soluzPg, idIntBoPg"+
                "  FROM esterno.BonusPersonaggi"+
                "  LEFT JOIN (SELECT id_locale idIntPg, id_esterno idEstPgJoin, soluzione soluzPg"+
                "  FROM GestioneImport WHERE tipo_contenuto = '#characters;'"+
                "  ) ON idEstPg = idEstPgJoin"+
                "  LEFT JOIN (SELECT id_locale idIntBoPg, id_esterno idEstBoPgJoin"+
                "  FROM GestioneImport WHERE tipo_contenuto = '#internal_bonusPG;'"+
                "  ) ON idEstBoPg = idEstBoPgJoin"+
                "  WHERE " + varPgFkCol + " > -1 AND soluzPg = '1_nuovo'"+
                "  ) UPDATE BonusPersonaggi SET visibile = (SELECT estVisibile FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " , cariche_res = (SELECT estCaricheRes FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " , numero_attivazioni = (SELECT estNumeroAttivaz FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " , formula_prerisolta = (SELECT estForPreRis FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " WHERE " + varPgFkCol + " > -1"+
                " AND EXISTS (SELECT 'topomao' FROM bonusPgEsterni WHERE _id = idIntBoPg)";

        getDatabase().execSQL(sqlQuery);
    }


    /**
     * Edition 0 is third and 1 is fifth. Any other value yields "--" without a resource lookup.
     */
    public static String getEditionName(Context context, int edition)
    {
        int strId;
        switch (edition)
        {
            case 0: strId = R.string.edition_third_name; break;
            case 1: strId = R.string.edition_fifth_name; break;
            default: return "--";
        }
        return context.getString(strId);
    }


    /**
     * With zero or negative charges the bonus and its character rows are set directly to the given
     * value.
     */
    private void refreshMagicBookCharges(int id, int caricheRes){
        // Con cariche positive le cariche residue delle righe collegate vengono limitate al nuovo valore

        if( caricheRes > 0 ){
            final Cursor featBookRows = getFeatCharges(Utils.cursorStringColumnJoin(queryBonusRows(""+id,null),0, true));

            if (featBookRows.moveToFirst()){
                for(int i = 0; i < featBookRows.getCount(); i++ ){
                    final int oldFeat = featBookRows.getInt(featBookRows.getColumnIndex("cariche_res"));
                    final int featPk = featBookRows.getInt(featBookRows.getColumnIndex("_id"));
                    final int bopgPk = featBookRows.getInt(featBookRows.getColumnIndex("bopg_pk"));

                    // If the stored residual is within the new limit, it is kept. Otherwise it is
                    // lowered to the limit, and the linked character bonus is updated too.
                    if( oldFeat <= caricheRes ){
                        updateCharacterBonus(featPk, caricheRes, oldFeat, 0,null,null,null,null);
                    } else {
                        updateCharacterBonus(featPk, caricheRes, caricheRes, 0,null,null,null,null);
                        updateBonusCharacter(""+bopgPk,caricheRes,null,null,null,null,null,null);
                    }

                    featBookRows.moveToNext();
                }
            }

            featBookRows.close();
        } else {
            setBonusCharges(id, caricheRes, caricheRes);
            updateBonusPersonaggi(""+id,caricheRes,null,null);
        }
    }


    public static int computeTotalValue(Context context, SQLiteDatabase dbLink, int id, boolean isNpg, String statKey, ArrayList<String> globalLists, String sceneSql, CharacterSheet selectedFeatSheet, CharacterSheet calculatedSheet){
        // The die type set depends on the caller. NPCs use {2, 11}. A call with no stat uses {1,
        // 9, 10}. A stat uses 1 plus its die size, or only 1 when the stat has none.
        final int []dieTypeArray;
        if (isNpg) {
            dieTypeArray = new int[] {2, 11};
        } else if (statKey == null) {
            dieTypeArray = new int[] {1, 9, 10};
        } else {
            Integer dieSize = CharacterStat.getDieSizeFor(statKey);
            dieTypeArray = dieSize == null ? new int[] {1} : new int[] {1, dieSize};
        }

        int result = 0;
        List<Bonus2> resultArray = loadBonuses(context,dbLink,id,dieTypeArray,statKey,true,true, globalLists, sceneSql,selectedFeatSheet,calculatedSheet);

        // Sommiamo tutti i bonus
        for (Bonus2 bo : resultArray)
        {
            result += bo.getPrecomputedValue();
        }

        return result;
    }


    // Carico i valori delle statistiche
    public static String[] getStatValues(SQLiteDatabase sql, int pgId, String statKey){
        final Cursor totCursor = queryStatRow(sql,pgId,statKey);
        final String [] result = new String[3];

        if( totCursor.moveToFirst()){
            result[0]=totCursor.getString(totCursor.getColumnIndex("valore_stat"));
            result[1]= totCursor.getInt(totCursor.getColumnIndex("modificatore_temp")) + "";
            result[2]=totCursor.getString(totCursor.getColumnIndex("note"));
        }

        totCursor.close();

        return result;
    }


    // Feat istanza
    public static void addFeatInstanceColumns(SQLiteDatabase db){
        // Inserimento in maniera sicura
        if( tableExists(db,"Talenti_Pg")){
            db.execSQL("ALTER TABLE Talenti_Pg ADD livello_istanza_feat INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Talenti_Pg ADD descrizione_istanza_feat STRING;");
        }
    }


    // Reset evidenziazione inventario
    private static void resetInventoryHighlight(SQLiteDatabase database) {
        // Only rows whose flag holds the text 'FALSE' are turned into 0. Other values stay as they
        // are.
        if( !tablesExist(database,"Inventari")) {
            return;
        }

        final String sqlStatement2 = "UPDATE Inventari SET evidenzia = 0 " +
                " WHERE evidenzia = 'FALSE'";

        database.execSQL(sqlStatement2);
    }


    public static void upgradeDatabase(Context context, SQLiteDatabase db, int oldVersion, int newVersion, boolean migrateMode)
    {
        Utils.logDebug("Richiesto upgrade db da "+oldVersion+" a "+newVersion);

        // Ogni caso prosegue nei successivi per applicare tutti gli aggiornamenti mancanti
        switch(oldVersion){
            case 39:
                addLegacyColumns(db);
            case 40:
                addNoteColorColumn(db);
            case 41:
                reorderNotes(db);
            case 42:
                convertBooleanFlagsToText(db);
                addCustomColumns(db);
                addSpellbookVersionColumns(db);
                migrateMagiePower(db);
            case 43:
                addAbilityColumns(db);
            case 44:
                renamePlayerTypeNames(context, db);
            case 45:
                addIdTabContenutiColumn(db);
                populateTipiPgContentIds(context, db);
            case 46:
                createSpecializzazioniTable(db);
                addSpecializedTalentColumn(db);
            case 47:
                addDescrittoriColumn(db);
            case 48:
                createDadiTable(db);
            case 49:
                // Reset colonna id_dadi
                resetSpellDice(db);
            case 50:
                createEdizioniTable(context, db);
                addEditionColumns(db);  
            case 51:
                addShortRestColumn(db);
                addMagiePreparabiliFifth(db);
            case 52:
                addCharacterProficiencyColumn(db);
            case 53:
            	createSettingsTable(db);
            	saveSetting(db, "VersioneContenuti", "8");
            case 54:
            	addCaricheResCircoloColumns(db);
            case 55:
            	addDefaultColumns(db);
            case 56:
            	addTipoDescriptionColumn(db);
            case 57:
            	addPlayerColumns(db);
            case 58:
            	addSpellbookVisibleColumn(db);
            case 59:
                addSpellbookColumns(db);
            case 60:
                addIdTabContenutiToOggetti(db);
            case 61:
                resetAbilityStat(db);
                addImageColumn(db);
            case 62:
                importBundledSpells(context, db);
            // 63 and 64 share the same step.
            case 63:
            case 64:
                resetAbilityStat(db);
            case 65:
                normalizeDescriptors(db);
            case 66:
                addBonusItemCircoloColumn(db);
                syncItemBonusCircles(db);
            case 67:
            	addImportIdColumns(db);
            	fixInventorySlots(db);
                migrateSpellRows(db);
            case 68:
            	migrateSpellRows(db);
                addMagicBookColumns(db);
            case 69:
            	migrateSpellRows(db);
            	migrateCaricheOggetti(db);
            	migrateBonusOggetti(db);
            	addActivationModeColumns(db);
                migrateQuantityBonusType(db);
                migrateInventoryQuantity(db);
                migrateBonusPgKeys(db);
            case 70:
                migrateAbilityLinks(db);
            case 71:
                addNoteColumns(db);
            case 72:
                addBonusDisabledColumns(db);
                addSkillProficiencyColumn(db);
                addBonusDisabledColumns2(db);
            case 73:
                addFeatInstanceColumns(db);
                addTalentOriginColumn(db);
            case 74:
                resetCircleCharges(db);
            case 75:
                addPowerCostColumn(db);
            case 76:
                addLivelloClasseToBonusMalus(db);
                addStandaloneColumn(db);
            case 77:
                updateSpellbookPowerCost(db);
            case 78:
                addSelectedStatColumn(db);
            	migrateAttackStats(context,db);
                migrateAttackRows(db);
                addSavingThrowColumns(db);
            case 79:
            	addBonusVisibilityColumn(db);
            case 80:
            	addNoteTagColumns(db);
            case 81:
            	addBonusMalusColumns(db);
            case 82:
            	migrateDamageBonusKeys(db);
            case 83:
            	addTalentKeyColumns(db);
            case 84:
            	addDefaultVisibilityColumn(db);
                recalculateBonusValues(db);
            case 85:
            	addCharacterSlots(db);

                // In migrateMode the orphan cleanup here and the import flag columns at 86 are
                // skipped, while the other steps of these versions still run.
                if( !migrateMode ){
                    removeOrphanedRecords(db);
                }
            case 86:
                if( !migrateMode ){
                    addImportFlagColumns(db);
                }
            	addImportIdColumnsIfMissing(db);
            case 87:
            	createSourcesTable(db);
            	migrateSourceColumns(context,db);
            case 88:
            	setTalentsUsable(db);
            case 89:
            	addInventoryNoteColumn(db);
            	addDefaultVisibilityColumn(db);
            case 90:
            	addAttackStatBonuses(db);
            // 91 and 92 share the same step.
            case 91:
            case 92:
                categorizeItemTypes(db);
            case 93:
            	addNameAsciiColumn("Magie","nome",db);
            case 94:
            	addNameAsciiColumn("TipiPg","Nome",db);
            	addNameAsciiColumn("Note","Titolo",db);
            	addNameAsciiColumn("Abilita","nome",db);
            	addNameAsciiColumn("Sources","nome",db);
            	addNameAsciiColumn("Personaggi","nome",db);
                addNameAsciiColumn("Talenti","nome",db);
                addNameAsciiColumn("Oggetti","nome",db);
                addNameAsciiColumn("Dadi","Nome",db);
            case 95:
            	addNameAsciiColumn("GestioneImport","testo_est_1",db);
            case 96:
            {
                migrateSelectedIds(db);
            }
            case 97:
                addVisibilityColumn("Inventari",db);
                addVisibilityColumn("LibroMagie",db);
                addVisibilityColumn("Talenti_Pg",db);
            case 98:
                repairMissingLevels(db);
            case 99:
                addMoreInfoImage(db,context);
            case 100:
                addSpellbookMulticlass(db);
            case 101:
                addCantripsPreparableColumn(db);
            case 102:
                resetInventoryHighlight(db);
            case 103:
                createActiveSpellsTable(db);
                addFormulaModeColumn(db);
                addMatKeyColumns(db);
                addTypeKeyColumns(db);
                addIdImportazioneColumn(db);
                addActivationModeMinMax(db);
            case 104:
                addRemainingColumns(db);

        }
    }


    /**
     * Reads from the attached esterno schema when fromExternal is true. Returns an empty string
     * when no talent has this id.
     */
    public static String getTalentName(SQLiteDatabase dbConnection, boolean fromExternal, int taPgId){
        String nameResult = "";

        Cursor cursorTaName = dbConnection.rawQuery("SELECT nome FROM "+(fromExternal ? "esterno." : "")+"Talenti WHERE _id = " + taPgId,null);

        if( cursorTaName.moveToFirst() ){
            nameResult = cursorTaName.getString(0);
        }

        cursorTaName.close();

        return nameResult;

    }


    /**
     * The remaining memory never drops below zero. For example, 5 minus 8 stores 0, while 5 minus
     * 2 stores 3. The return value is the number of LibroMagie rows with this bopg_pk that were
     * updated.
     */
    private int consumeBookMemory(int libroId, int consumesValues){
        // SCALARE IL CONSUMO
        int sottrai = getBookMemory(libroId) - consumesValues;

        if(sottrai < 0){
            sottrai = 0;
        }

        setBookMemory(libroId,sottrai);

        // Restituisce il numero di righe aggiornate
        final String consumoWhereQuery = "bopg_pk" + " = " + libroId;
        ContentValues cv = new ContentValues();
        cv.put("memoria_residua",sottrai);
        return getDatabase().update("LibroMagie", cv, consumoWhereQuery, null);
    }


    private static void addBonusMalusColumns(SQLiteDatabase db){
        if( tableExists(db,"BonusMalus") ){
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} STRING;", "BonusMalus",  "note_bonus"));
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "BonusMalus",  "differenza_set"));
        }
    }


    /**
     * Only abilities whose stat is 0 are moved to stat 4.
     */
    private static void resetAbilityStat(SQLiteDatabase db) {
        ContentValues valoriAggiornati = new ContentValues();
        valoriAggiornati.put("stat", 4);

        db.update("Abilita", valoriAggiornati, "stat = 0", null);
    }


    /**
     * Opens the encrypted CharacterManager.db database.
     * @param context Android context.
     * @return open database connection.
     */
    public static SQLiteDatabase openCharacterDatabase(Context context) {
        // The path is resolved inside the app's private database directory.
        String path = context.getDatabasePath("CharacterManager.db").getAbsolutePath();
        return openEncryptedDatabase(path, interleaveCharSources());
    }


    /**
     * Returns -1 when no bonus row has this id.
     */
    public static int getBonusCharges(SQLiteDatabase db, int id) {
        int result = -1;
        Cursor c = db.rawQuery("SELECT cariche_res FROM BonusPersonaggi WHERE _id = " + id, null);
        if (c.moveToFirst())
        {
            result = c.getInt(0);
        }
        c.close();

        return result;
    }


    /**
     * Operazione selects how values are combined: 0 sum, 1 comma concatenation, 2 maximum, 3
     * minimum, 4 first value. Any other code ignores every value. The returned array holds the
     * combined value, the temporary modifier, the note and the total from computeTotalValue. The
     * result is null when the character has no row for this stat.
     */
    public static String[] computeStatSummary(SQLiteDatabase db, Context context, int idPg, String tipoStat,
                                              int Operazione, boolean previewEnabled, boolean mostraBonusCheck, boolean risolviDadi, boolean both,
                                              ArrayList<String> globalLists, String sceneSql, CharacterSheet formulaRef) {
        // The stat key is added before the bonuses are loaded, so loadBonuses and the dice rolls
        // receive it in the list.
        globalLists = Utils.appendUnique(globalLists, tipoStat);

        Cursor cStat = queryStatRow(db, idPg, tipoStat);
        List<Bonus2> bonusList = new ArrayList<>();

        if (mostraBonusCheck) {
            bonusList = loadBonuses(context, db, idPg, new int[]{6}, tipoStat, true, previewEnabled, globalLists, sceneSql, formulaRef, formulaRef);
        }

        if (!cStat.moveToFirst()) {
            cStat.close();
            return null;
        }

        String statModEquipG = cStat.getString(cStat.getColumnIndex("modificatore_temp"));
        String cellValue = cStat.getString(cStat.getColumnIndex("note"));

        int totalRows = cStat.getCount();
        int globalListsSize = totalRows + bonusList.size();
        String stringBonus = "";

        int i2 = 0; // Indice nella lista dei bonus
        // Positions below totalRows walk the stat cursor. Later positions walk bonusList through
        // i2. Each index advances only its own source.
        for (int i = 0; i < globalListsSize; i++) {
            boolean fromCursor = i < totalRows;
            Bonus2 statoBo = null;
            if (!fromCursor) {
                statoBo = bonusList.get(i2);
            }

            String val = getStatValue(context, fromCursor, cStat, statoBo, previewEnabled);

            if (val != null) {
                // When risolviDadi is set it wins and the roll total replaces the formula. Only
                // with both alone does the formula's display text replace it.
                if ((risolviDadi || both) && Utils.hasNonBlankText(val)) {
                    DiceFormula bw = new DiceFormula(val);
                    if (bw.pickBySize(false, false)) {
                        if (risolviDadi) {
                            val = "" + bw.rollTotal(context, false, globalLists, sceneSql, idPg, null);
                        } else if (both) {
                            val = "" + bw.toDisplayString(context);
                        }
                    }
                }

                boolean operationSuccessful = true;

                switch (Operazione) {
                    case 0: // Somma
                        try {
                            if (stringBonus.equals("")) {
                                stringBonus = "" + Integer.parseInt(val);
                            } else {
                                stringBonus = "" + (Integer.parseInt(stringBonus) + Integer.parseInt(val));
                            }
                        } catch (Exception e) {
                            operationSuccessful = false;
                        }
                        break;
                    case 2: // Massimo
                        try {
                            if (stringBonus.equals("")) {
                                stringBonus = "" + Integer.parseInt(val);
                            } else {
                                stringBonus = "" + Math.max(Integer.parseInt(stringBonus), Integer.parseInt(val));
                            }
                        } catch (Exception e) {
                            operationSuccessful = false;
                        }
                        break;
                    case 3: // Minimo
                        try {
                            if (stringBonus.equals("")) {
                                stringBonus = "" + Integer.parseInt(val);
                            } else {
                                stringBonus = "" + Math.min(Integer.parseInt(stringBonus), Integer.parseInt(val));
                            }
                        } catch (Exception e) {
                            operationSuccessful = false;
                        }
                        break;
                }

                // A value that fails to parse in modes 0, 2 or 3 is comma-joined instead. After
                // that, stringBonus itself no longer parses, so every later value is concatenated
                // as well.
                if (Operazione == 1 || !operationSuccessful) {
                    // Concatenazione
                    stringBonus = Utils.joinWithComma(stringBonus, val);
                } else if (Operazione == 4 && stringBonus.equals("")) {
                    // Primo valore disponibile
                    stringBonus = val;
                    // In mode 4 the first non-null value ends the loop, even an empty one. The
                    // cursor is still closed below.
                    break;
                }

                if (fromCursor) {
                    cStat.moveToNext();
                } else {
                    i2++;
                }

            } else {
                if (fromCursor) {
                    cStat.moveToNext();
                } else {
                    i2++;
                }
            }
        }

        String[] ret = new String[4];
        ret[0] = stringBonus;
        ret[1] = statModEquipG;
        ret[2] = cellValue;
        ret[3] = computeTotalValue(context, db, idPg, false, tipoStat, null, sceneSql, formulaRef, formulaRef) + "";
        cStat.close();
        return ret;
    }


    // Colonne tp_pk e liv_pk per i bonus
    private static void addTypeKeyColumns(SQLiteDatabase database){
        if( tableExists(database,"BonusMalus") ){
            // A default of -1 marks rows with no link, matching the `> -1` filters in
            // refreshBonusPg.
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusMalus", "tp_pk"));
        }
        if( tableExists(database,"BonusPersonaggi") ){
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusPersonaggi", "liv_pk"));
        }
    }


    /**
     * Opens an encrypted database at the given path.
     * @param path absolute file path.
     * @return open database connection.
     */
    public static SQLiteDatabase openDatabaseAt(String path) {
        return openEncryptedDatabase(path, interleaveCharSources());
    }


    // PULIZIA LIBRO MAGIE
    public static void cleanMagicBook(SQLiteDatabase dbConnection, boolean isSelezionaDelete, boolean isAutoSet, boolean isSelezionaMulti){

        // Auto-setting always implies the delete pass. The delete runs after the circle update, so
        // spells pushed above the ninth circle by metamagic are removed.
        if( isAutoSet ){ isSelezionaDelete = true;}

        // AUTO-SETTAGGIO DEL CIRCOLO delle magie con metamagia
        if( isAutoSet){
            // A metamagic row (meta >= 0) gets the circle of its base row plus the handicap of the
            // talent instance that meta points to. A base row is one with the same spell, class
            // and character and with meta NULL or negative. Both EXISTS clauses leave rows
            // unchanged when either part is missing, instead of writing NULL.
            String optionalCircoloTalentoQuery = "UPDATE LibroMagie SET \tcircolo = (SELECT tabLibro.circolo                   FROM \tLibroMagie tabLibro                    WHERE \tLibroMagie.id_magia = tabLibro.id_magia                   AND \tLibroMagie.id_tipoPg = tabLibro.id_tipoPg                   AND \tLibroMagie.id_pg = tabLibro.id_pg                   AND \t(tabLibro.meta IS NULL OR tabLibro.meta <0 )                   ) +                 (SELECT tabTalenti.handicap                   FROM \tTalenti tabTalenti, Talenti_Pg tabTalentiPg                   WHERE \ttabTalentiPg.ta_pk = tabTalenti._id\t                AND \ttabTalentiPg._id = LibroMagie.meta                 ) WHERE \t(meta IS NOT NULL AND meta >= 0) AND \tEXISTS   (SELECT 'topomao'                   FROM \tLibroMagie tabLibro                    WHERE \tLibroMagie.id_magia = tabLibro.id_magia                   AND \tLibroMagie.id_tipoPg = tabLibro.id_tipoPg                   AND \tLibroMagie.id_pg = tabLibro.id_pg                   AND \t(tabLibro.meta IS NULL OR tabLibro.meta <0 )                 ) AND \tEXISTS   (SELECT 'topomao'                   FROM \tTalenti tabTalenti, Talenti_Pg tabTalentiPg                   WHERE \ttabTalentiPg.ta_pk = tabTalenti._id\t                AND \ttabTalentiPg._id = LibroMagie.meta                 )";

            dbConnection.execSQL(optionalCircoloTalentoQuery);
        }

        // CANCELLAZIONE
        if( isSelezionaDelete){
            // Elimina le magie oltre il nono circolo, le metamagie senza memoria e quelle di talenti non metamagici
            String talentoVuotoDeleteQuery = "DELETE FROM LibroMagie  WHERE circolo > 9  OR (meta IS NOT NULL AND meta >= 0 AND memoria_totale <1) OR meta IN (     SELECT DISTINCT tabTalentiPg._id     FROM LibroMagie tabLibro, Talenti tabTalenti, Talenti_Pg tabTalentiPg    WHERE tabTalenti._id = tabTalentiPg.ta_pk     AND tabLibro.meta = tabTalentiPg._id     AND tabTalenti.metamagia LIKE 'false' ) ";

            dbConnection.execSQL(talentoVuotoDeleteQuery);
        }
    }


    // Colonne m_pk e mat_pk per i bonus
    private static void addMatKeyColumns(SQLiteDatabase database){
        if( tableExists(database,"BonusMalus") ){
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusMalus", "m_pk"));
        }
        if( tableExists(database,"BonusPersonaggi") ){
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusPersonaggi", "mat_pk"));
        }
    }


    /**
     * Every spell is unlinked from its dice, because no WHERE clause is given.
     */
    private static void resetSpellDice(SQLiteDatabase db) {
        ContentValues valoriAggiornati = new ContentValues();
        valoriAggiornati.put("id_dadi", -1);

        db.update("Magie", valoriAggiornati, null, null);
    }


    /**
     * Opens an encrypted database.
     * @param path absolute file path.
     * @param key encryption key.
     * @return open database connection.
     */
    public static SQLiteDatabase openEncryptedDatabase(String path, String key) {
        // The database is opened read-write without a create flag, so the file must already exist.
        return SQLiteDatabase.openDatabase(path,key,null,SQLiteDatabase.OPEN_READWRITE);
    }


    public static String getSourceNames(SQLiteDatabase db, boolean isExternal, String id, String defaultSource){

        // id is a comma-separated list of ids inserted directly into the IN clause.
        final Cursor fontiCursor = db.rawQuery("SELECT group_concat (distinct nome) FROM "+(isExternal ? "esterno." : "" )+ "Sources WHERE _id IN (" + id + ")", null );

        if( fontiCursor.moveToFirst()){
            defaultSource = fontiCursor.getString(0);
        }

        fontiCursor.close();

        return defaultSource;
    }


    /**
     * The stat type is bound as a parameter. The caller owns the returned cursor and must close
     * it.
     */
    public static Cursor queryStatRow(SQLiteDatabase db, int idPg, String tipoStat) {
        final String sqlQuery = "SELECT valore_stat, modificatore_temp, note, stat_selezionata"
                + " FROM Personaggi WHERE id_pg = " + idPg
                + " AND tipo_stat = ?";

        return db.rawQuery(sqlQuery, new String[]{String.valueOf(tipoStat)});
    }


    /**
     * Runs a DatabaseWriteTask with the two given arguments.
     * @param firstArgument first argument of the task.
     * @param secondArgument second argument of the task.
     */
    public static void executeTask(SQLiteDatabase database, String firstArgument, String secondArgument) {
        new DatabaseWriteTask(database).execute(firstArgument, secondArgument);
    }


    private static void addAbilityColumns(SQLiteDatabase db){
        // Abilità di classe
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT FALSE;", "AbilitaPg",  "di_classe"));
        // Visibilità
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "AbilitaPg",  "visibile"));
    }


    private static void normalizeDescriptors(SQLiteDatabase db) {
        // The order of the replacements matters. The longer ", and " and ", or " must go before ",
        // ", or they would leave "|and " behind. For example, "fire, and cold" becomes
        // "fire|cold", and "a, b or c" becomes "a|b|c".
        final String sqlQuery = "UPDATE Magie SET descrittori = replace(descrittori, '%1$s', '|');";

        db.rawExecSQL(String.format(sqlQuery, ", and "));
        db.rawExecSQL(String.format(sqlQuery, ", or "));
        db.rawExecSQL(String.format(sqlQuery, ", "));
        db.rawExecSQL(String.format(sqlQuery, " and "));
        db.rawExecSQL(String.format(sqlQuery, " or "));
    }


    /**
     * Personaggi rows are keyed by id_pg, while other tables use _id. id may be a comma-separated
     * list. The time is stored in milliseconds since the epoch.
     */
    public static void touchLastModified(SQLiteDatabase db, String table, String id) {
        String idQuery = "_id IN (" + id + ")";
        if ("Personaggi".equals(table)) {
            idQuery = "id_pg IN (" + id + ")";
        }
        ContentValues values = new ContentValues();
        values.put("last_modified", new Date().getTime());
        db.update(table, values, idQuery, null);
    }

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




    // Joins the shown columns of the current row: values are separated by " | ", columns in
    // lineBreakColumns start on a new line and columns in dividerColumns are set apart by a divider.
    // extraText is inserted before the column at extraIndex, or appended when extraIndex is -1.
    private static String buildDescriptionText(Cursor cursor, Context context, HashMap<String, Integer> labels,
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
                if (AppUtils.hasNonBlankText(extraText)) {
                    if (!text.equalsIgnoreCase("")) {
                        if (!extraAfterDivider && !pendingDivider) {
                            if (!extraOnNewLine && !pendingLineBreak) {
                                text = text + separator;
                            } else {
                                text = AppUtils.appendNewline(text);
                                pendingLineBreak = false;
                            }
                        } else {
                            text = AppUtils.appendNewline(AppUtils.appendNewline(text) + newLine);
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
                                text = AppUtils.appendNewline(text);
                                pendingLineBreak = false;
                            }
                        } else {
                            text = AppUtils.appendNewline(AppUtils.appendNewline(text) + newLine);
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
        if (AppUtils.hasNonBlankText(extraText) && extraIndex == -1) {
            if (!text.equalsIgnoreCase("")) {
                if (!extraAfterDivider && !pendingDivider) {
                    if (!extraOnNewLine && !pendingLineBreak) {
                        text = text + separator;
                    } else {
                        text = AppUtils.appendNewline(text);
                    }
                } else {
                    text = AppUtils.appendNewline(AppUtils.appendNewline(text) + newLine);
                }
            }
            text = text + extraText;
        }
        return text;
    }


    public static Cursor queryCharacterStat(SQLiteDatabase database, int characterId, String statType) {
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
    public static int nextSequenceValue(SQLiteDatabase database, String table, String column) {
        // Sorting ascending and taking the last row gives the maximum. For example, values 0, 3
        // and 7 give 8. SQLite sorts NULLs first, so they never affect the result.
        Cursor cursor = database.rawQuery("SELECT " + column + " FROM " + table + " ORDER BY " + column, null);
        int id = cursor.moveToLast() ? cursor.getInt(0) + 1 : 0;
        cursor.close();
        return id;
    }


    public static String formatRecordName(Context context, SQLiteDatabase database, boolean formatted, Cursor cursor,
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
                    labels = ClassesContract.columnTitles;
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
                    labels = SourcesContract.COLUMN_LABELS;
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
                    labels = ListColumns.labelResources;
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
                    labels = MagicLabels.labels;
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
                    labels = DataColumns.keyToResource;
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
                    labels = ItemColumns.COLUMN_LABELS;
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
                    labels = SkillContract.PROJECTION_MAP;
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
                text = AppUtils.appendNewline(AppUtils.appendNewline(text));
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
    public static void migrateAttackRows(SQLiteDatabase database) {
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
                    removeCharacterStat(database, characterId, "attacks", DiceSlice.formatFormula(2, 0, 1, 0, "strength"),
                            null, null, null, null, false);
                    insertCharacterStat(database, characterId, name, "attacks",
                            DiceSlice.formatFormula(2, 0, 1, 0, "dexterity"), modifier, notes, false, Boolean.TRUE);
                }
                attacks.close();
                characters.moveToNext();
            }
            characters.close();
        }
    }


    private static void addTipoDescriptionColumn(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT;", "TipiPg", "Descrizione"));
    }

    private static String describeEntry(Context ctx, SQLiteDatabase _db, boolean hasTranslatedColumns, Cursor ent, String fileName, HashMap<String, Integer> fieldNames, ArrayList<String> skippedFields, ArrayList<String> boldFields, ArrayList<String> leftIndentedFields, ArrayList<String> rightIndentedFields, HashMap<String, String> fieldValues) {
        //Clone the parameters so the caller's lists and maps are not modified.
        ArrayList<String> skipFields = (ArrayList<String>) skippedFields.clone();
        ArrayList<String> boldenFields = (ArrayList<String>) boldFields.clone();
        ArrayList<String> leftIndentFields = (ArrayList<String>) leftIndentedFields.clone();
        ArrayList<String> rightIndentFields = (ArrayList<String>) rightIndentedFields.clone();

        //Directly add the values unique to the record.
        HashMap<String, String> fValues;
        if (fieldValues != null) {
            fValues = (HashMap<String, String>) fieldValues.clone();
        } else {
            fValues = new HashMap<>();
        }

        //Data di ultima modifica, se presente.
        long lastModified = -1;
        int lastModifiedColumnIndex = ent.getColumnIndex("last_modified");

        if (lastModifiedColumnIndex != -1) {
            lastModified = ent.getLong(lastModifiedColumnIndex);
        }

        if (lastModified > -1) {
            fValues.put("last_modified", AppUtils.formatDate(lastModified, true));
        } else {
            skipFields.add("last_modified");
        }

        int soColumnIndex = ent.getColumnIndex("so_pk");
        int soPrimaryKeyValue = -1;

        if (soColumnIndex != -1) {
            soPrimaryKeyValue = ent.getInt(soColumnIndex);
        }

        //Add the name referenced by so_pk.
        if (soPrimaryKeyValue > -1) {
            fValues.put("so_pk", queryNameById(_db, hasTranslatedColumns, soPrimaryKeyValue));
        } else {
            skipFields.add("so_pk");
        }

        //Add extra bonus informaton.
        String sBonLine;

        //Nessun campo da mostrare che sia prestabilito; metti quelli di default e quelli dei bonus.
        switch (fileName) {
            case "Abilita":
                //Nome dell'edizione di abilità.
                fValues.put("edizione", getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione"))));

                //Viene dall'abilità senza addestramento?
                if (ent.getString(ent.getColumnIndex("senza_addestram")).equalsIgnoreCase("TRUE")) {
                    boldenFields.add("senza_addestram");
                    fValues.put("senza_addestram", ctx.getString(R.string.skills_available_untrained));
                } else {
                    skipFields.add("senza_addestram");
                }

                //Aggiungi il nome della statistica principale.
                switch (ent.getInt(ent.getColumnIndex("stat"))) {
                    case 0:
                        skipFields.add("stat");
                        break;

                    case 1:
                        fValues.put("stat", ctx.getString(R.string.strength));
                        break;

                    case 2:
                        fValues.put("stat", ctx.getString(R.string.dexterity));
                        break;

                    case 3:
                        fValues.put("stat", ctx.getString(R.string.constitution));
                        break;

                    case 4:
                        fValues.put("stat", ctx.getString(R.string.intelligence));
                        break;

                    case 5:
                        fValues.put("stat", ctx.getString(R.string.wisdom));
                        break;

                    case 6:
                        fValues.put("stat", ctx.getString(R.string.charisma));
                        break;
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, null, 0, true, false);

            case "Magie":
                //Ottieni i testi relativi ai requisiti dell'incantesimo.
                String[] spellRequirements = buildMagicDescriptions(ctx, ent.getInt(ent.getColumnIndex("_id")), ctx.getString(R.string.available_to_no_class), _db, hasTranslatedColumns);

                //Ottieni i requisiti dei bonus
                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, -1, -1, ent.getInt(ent.getColumnIndex("_id")), -1);

                //Anteponi il testo dei requisiti.
                sBonLine = AppUtils.appendNewline(spellRequirements[0]) + sBonLine;

                //Nome dell'edizione.
                fValues.put(
                        "edizione",
                        getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione")))
                );

                //Stringa con i componenti.
                fValues.put(
                        "componenti",
                        SpellListLoader.getComponentsText(ctx, ent.getString(ent.getColumnIndex("componenti")))
                );

                //SI/NO della resistenza agli incantesimi.
                fValues.put(
                        "res_spell",
                        ctx.getString(
                                ent.getString(
                                        ent.getColumnIndex("res_spell")
                                ).equalsIgnoreCase("TRUE") ? R.string.yes : R.string.no
                        )
                );

                //Aggiungi i dadi.
                int diceIdIndex = ent.getInt(ent.getColumnIndex("id_dadi"));

                if (diceIdIndex >= 0) {
                    String diceFormulaString = getDiceFormula(_db, hasTranslatedColumns, diceIdIndex, ctx);

                    if (AppUtils.hasNonBlankText(diceFormulaString)) {
                        fValues.put("id_dadi", diceFormulaString);
                    } else {
                        skipFields.add("id_dadi");
                    }
                } else {
                    skipFields.add("id_dadi");
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 4, true, false);

            case "Oggetti":
                //Ottieni i requisiti dei bonus
                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, ent.getInt(ent.getColumnIndex("_id")), -1, -1, -1);

                //Nome dell'edizione.
                fValues.put(
                        "edizione",
                        getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione")))
                );

                //Tipo di oggetto
                String objectTypeString = InventoryActivity.getItemTypeName(ctx, ent.getInt(ent.getColumnIndex("tipo")), false);

                if (objectTypeString != null) {
                    fValues.put("tipo", objectTypeString);
                }

                //SI/NO auto-possessione.
                fValues.put(
                        "auto_possesso",
                        ctx.getString(
                                ent.getString(
                                        ent.getColumnIndex("auto_possesso")
                                ).equalsIgnoreCase("TRUE") ? R.string.yes : R.string.no
                        )
                );

                //Peso.
                fValues.put(
                        "peso",
                        InventoryActivity.formatWeight(
                                ctx,
                                ent.getDouble(ent.getColumnIndex("peso")),
                                true
                        )
                );

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 5, true, true);

            case "TipiPg":
                //Ottieni i requisiti dei bonus
                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, -1, -1, -1, ent.getInt(ent.getColumnIndex("_id")));

                //Campo TppkCheVieneSpecializzato (core / domain / prestige).
                switch (ent.getInt(ent.getColumnIndex("TppkCheVieneSpecializzato"))) {
                    case -1:
                        fValues.put("TppkCheVieneSpecializzato", ctx.getString(R.string.class_base_singular));
                        break;

                    case 0:
                        fValues.put("TppkCheVieneSpecializzato", ctx.getString(R.string.class_domain_singular));

                        //Aggiungi il testo delle classi, se presente.
                        String classNames = getClassNames(_db, hasTranslatedColumns, ctx, ent.getInt(ent.getColumnIndex("_id")), true);
                        if (AppUtils.hasNonBlankText(classNames)) {
                            sBonLine = (sBonLine == null ? "" : AppUtils.appendNewline(sBonLine)) + classNames;
                        }
                        break;

                    case 1:
                        fValues.put("TppkCheVieneSpecializzato", ctx.getString(R.string.class_prestige_singular));
                        break;
                }

                //Nome dell'edizione.
                fValues.put(
                        "edizione",
                        getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione")))
                );

                //Incantesimi disponibili.
                sBonLine = sBonLine != null ? AppUtils.appendNewline(sBonLine) : "";

                sBonLine += ctx.getString(R.string.class_no_spell_availability) + " " + countMagicTypes(_db, hasTranslatedColumns, ent.getInt(ent.getColumnIndex("_id")));

                //Tipo di magia e relativo campo.
                String mccString = ent.getString(ent.getColumnIndex("MagiaCariche"));
                String mccircString = ent.getString(ent.getColumnIndex("MagiaCircoli"));
                String mddString = ent.getString(ent.getColumnIndex("MagiaDivina"));
                String pppString = ent.getString(ent.getColumnIndex("PoteriPsichici"));

                if (mccString.equalsIgnoreCase("TRUE")) {
                    fValues.put("MagiaCariche", ctx.getString(R.string.class_editor_magictype_arcaneslots_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaDivina");
                    skipFields.add("PoteriPsichici");
                } else if (mccircString.equalsIgnoreCase("TRUE")) {
                    fValues.put("MagiaCircoli", ctx.getString(R.string.class_editor_magictype_arcanecircles_title));

                    skipFields.add("MagiaCariche");
                    skipFields.add("MagiaDivina");
                    skipFields.add("PoteriPsichici");
                } else if (mddString.equalsIgnoreCase("TRUE")) {
                    fValues.put("MagiaDivina", ctx.getString(R.string.class_editor_magictype_divine_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaCariche");
                    skipFields.add("PoteriPsichici");
                } else if (pppString.equalsIgnoreCase("TRUE")) {
                    fValues.put("PoteriPsichici", ctx.getString(R.string.class_editor_magictype_points_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaDivina");
                    skipFields.add("MagiaCariche");
                } else {
                    fValues.put("MagiaCariche", ctx.getString(R.string.class_editor_magictype_none_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaDivina");
                    skipFields.add("PoteriPsichici");
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 3, true, false);

            case "Dadi":
                if (AppUtils.hasNonBlankText(ent.getString(ent.getColumnIndex("Formula")))) {
                    fValues.put("Formula", new DiceFormula(ent.getString(ent.getColumnIndex("Formula"))).toDisplayString(ctx));
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, null, 0, true, false);

            case "Talenti":
                //Nome dell'edizione del talento.
                fValues.put("edizione", getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione"))));

                //Dado associato al talento.
                int dcPkIndex = ent.getInt(ent.getColumnIndex("dc_pk"));

                if (dcPkIndex >= 0) {
                    String dcPk = getDiceFormula(_db, hasTranslatedColumns, dcPkIndex, ctx);

                    if (AppUtils.hasNonBlankText(dcPk)) {
                        fValues.put("dc_pk", dcPk);
                    } else {
                        skipFields.add("dc_pk");
                    }
                } else {
                    skipFields.add("dc_pk");
                }

                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, -1, ent.getInt(ent.getColumnIndex("_id")), -1, -1);

                //Campo metatalento.
                if (ent.getString(ent.getColumnIndex("metamagia")).equalsIgnoreCase("TRUE")) {
                    fValues.put("metamagia", ctx.getString(R.string.spell_metamagic));
                    boldenFields.add("metamagia");
                } else {
                    skipFields.add("metamagia");
                    skipFields.add("handicap");
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 4, true, true);

            case "Sources":
                //Lingua del manuale.
                fValues.put("locale", new Locale(ent.getString(ent.getColumnIndex("locale"))).getDisplayLanguage());

                //Nome dell'edizione della fonte.
                fValues.put("ed_pk", getEditionName(ctx, ent.getInt(ent.getColumnIndex("ed_pk"))));

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, null, 0, true, false);

            default:
                return "";
        }
    }


    public static Cursor queryNotes(int characterId, SQLiteDatabase db, String searchString) {
        return db.rawQuery(
                "SELECT Note._id, Note.Titolo, Note.Nota, Note.Colore, Note.Ordine FROM Note WHERE Note."
                        + "ChiavePg = "
                        + characterId
                        + (AppUtils.hasNonBlankText(searchString)
                        ? " AND " + searchString : "")
                        + (" ORDER BY Note.Ordine DESC, Note._id DESC"),
                null);
    }


    public static void migrateAttackStats(Context ctx, SQLiteDatabase db) {
        if (tableExists(db, "Personaggi")) {
            Cursor characterCursor = queryLevels(db, 0, false, null, null, false, null);

            if (characterCursor.moveToFirst()) {
                for (int i = 0; i < characterCursor.getCount(); i++) {
                    //Ottieni le informazioni del personaggio attuale.
                    int characterIdInt = characterCursor.getInt(characterCursor.getColumnIndex("id_pg"));
                    String characterNameString = characterCursor.getString(characterCursor.getColumnIndex("nome"));

                    //Ottieni il cursore con le statistiche del personaggio.
                    Cursor statCursor = queryStatRow(db, characterIdInt, "attacks");

                    if (statCursor.moveToFirst()) {
                        String statValue = statCursor.getString(statCursor.getColumnIndex("valore_stat"));
                        String statNote = statCursor.getString(statCursor.getColumnIndex("note"));
                        int statTempModifier = statCursor.getInt(statCursor.getColumnIndex("modificatore_temp"));

                        int countCarResIteration = 0;

                        //Il primo valore aggiorna la riga esistente, gli altri diventano nuove righe.
                        for (String modifier : statValue.split("/")) {
                            if (countCarResIteration == 0) {
                                updatePgStat(db, characterIdInt, "attacks", modifier, null, null, null, null, false);
                            } else {
                                insertCharacterStat(db, characterIdInt, characterNameString, "attacks", modifier, statTempModifier, statNote, false, true);
                            }

                            countCarResIteration++;
                        }
                    }

                    statCursor.close();

                    characterCursor.moveToNext();
                }
            }

            characterCursor.close();
        }
    }



    private static void addImageColumn(SQLiteDatabase db) {
        //Immagine di profilo
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BLOB;", "Personaggi", "immagine"));
    }


    public static void deleteSourcesById(SQLiteDatabase db, String idString) {
        //Cancella la sorgente.
        String deleteConditionString = "_id IN (" + idString + ")";

        //Source
        db.delete("Sources", deleteConditionString, null);

        //Abilità
        replaceSource(db, "Abilita", idString, -1);

        //Classi
        replaceSource(db, "TipiPg", idString, -1);

        //Incantesimi.
        replaceSource(db, "Magie", idString, -1);

        //Talenti.
        replaceSource(db, "Talenti", idString, -1);

        //Equipaggiamento.
        replaceSource(db, "Oggetti", idString, -1);

        //Statistiche dei personaggi che hanno queste fonti.
        deleteConditionString = "tipo_stat = 'sources_handbooks' AND valore_stat IN (" + idString + ")";

        db.delete("Personaggi", deleteConditionString, null);
    }

    //colonna dell'edizione per ogni tabella (null se la tabella non ne ha una)
    public static final HashMap<String, String> editionColumnByTable = new HashMap<String, String>() {
        {
            put("Sources", "ed_pk");
            put("TipiPg", "edizione");
            put("Talenti", "edizione");
            put("Abilita", "edizione");
            put("Magie", "edizione");
            put("Oggetti", "edizione");
            put("Dadi", null);
        }
    };

    //ritorna un riassunto del bonus selezionato
    public static String[] buildBonusSummary(Context context, SQLiteDatabase database, boolean showChargeNote, boolean isBonus, boolean usePreliminaryDatabase, int category, String targetEntryId,
                                             int charges, boolean isEachDayCharges, int levelKey, int equipping, int activationType, int startRound, boolean conditional, int tipo, DiceFormula bomo, String note, int valore_a_base, String preconditionalFormulaOverride) {

        String out[] = new String[3];
        boolean infiniteCharges = false;
        String after_bonus = ""; //note sull'equipaggiamento, durata e cariche del bonus
        //se si deve mettere la stringa dell'equipaggiamento
        if (showChargeNote) {
            switch (equipping) {
                case 1:
                    after_bonus += " " + context.getString(R.string.bonus_when_equip);
                    break;
                case 2:
                    after_bonus += " " + context.getString(R.string.bonus_when_active);
                    break;
                case 3:
                    after_bonus += " " + context.getString(R.string.bonus_when_used);
                    break;
                case 6:
                case 7:
                    after_bonus += " " + Bonus2.describeActivationBonus(context, equipping, activationType, startRound);
                    break;
            }
        }

        String dice_formula = "";
        //Aggiungo il valore del bonus al riassunto
        if (tipo > -1) {
            if (bomo != null) {
                dice_formula = " " + bomo.toDisplayString(context);
            }
        }

        if (conditional && showChargeNote)
            after_bonus += ", " + context.getString(R.string.bonus_riassunto_conditional);


        String livSource = "";
        // Shown only when levelKey is set (not -1) and notes are requested; only the feat and
        // spell cases (3 and 4) use it.
        if (levelKey != -1 && showChargeNote)
            livSource += " " + context.getString(R.string.bonus_riassunto_lvl) + " " + levelKey + ")";

        // Only categories 1 to 6 and 8 to 11 fill out[1]; any other value leaves it null when the
        // replace after the switch runs.
        case_tipo:
        switch (category) {
            //Aggiunge il riassunto di un bonus sulle caratteristiche del personaggio (strenght, intelligence, etc)
            case 1:
                out[0] = context.getString(R.string.bonus_sheet_modifier);
                // A non-blank override replaces the computed formula; a null or blank one falls
                // back to getDiceFormula. The same rule applies in every case below.
                String dice_formula_abi = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_abi = getDiceFormula(database, usePreliminaryDatabase, charges, context);
                // A formula of exactly "0" prints the note text instead of a modifier and sets the
                // returned flag to "true".
                if (AppUtils.hasNonBlankText(dice_formula_abi) && dice_formula_abi.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + CharacterStat.getSaveLabel(context, targetEntryId);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_abi);

                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_abi + "] " + CharacterStat.getSaveLabel(context, targetEntryId);
                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge informazione su un bonus su abilità
            case 2:
                out[0] = context.getString(R.string.bonus_skill_modifier);

                String dice_formula_sk = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_sk = getDiceFormula(database, usePreliminaryDatabase, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_sk) && dice_formula_sk.equals("0")) {
                    // targetEntryId must hold an integer in cases 2, 3 and 4, or parseInt throws
                    // NumberFormatException.
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + getAbilityName(database, usePreliminaryDatabase, Integer.parseInt(targetEntryId));
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_sk);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " [" + dice_formula_sk + "] " +
                            getAbilityName(database, usePreliminaryDatabase, Integer.parseInt(targetEntryId));

                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge informazione su un bonus al talento
            case 3:
                out[0] = context.getString(R.string.bonus_feat);
                out[1] = "";
                if (showChargeNote)
                    out[1] += context.getString(R.string.bonus_riassunto_grants);

                out[1] += " " + getTalentName(database, usePreliminaryDatabase, Integer.parseInt(targetEntryId)) + " ";


                if (isBonus)
                    out[1] += context.getString(R.string.bonus_riassunto_as_bonus_feat);

                out[1] += livSource + after_bonus;
                //Se e' un bonus, bisogna descrivere anche le ricariche
                if (isBonus) {
                    // Charges of 0 mean usable at will, positive values print the count, and
                    // negative values add nothing about charges.
                    if (charges == 0) {
                        out[1] += ", " + context.getString(R.string.bonus_riassunto_usable_at_will);
                        infiniteCharges = false;
                    } else if (charges > 0) {

                        out[1] += ", " + context.getString(R.string.bonus_riassunto_with) + " " + charges;

                        // Picks the singular text only for exactly one charge, e.g. "1 charge" but
                        // "3 charges".
                        if (charges == 1)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charge);
                        else
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charges);

                        if (isEachDayCharges)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_each_day);
                    }
                }

                break case_tipo;

            //aggiunge informazione su un bonus all'incantesimo
            case 4:
                out[0] = context.getString(R.string.bonus_spell_charges);
                out[1] = "";
                if (showChargeNote)
                    out[1] += context.getString(R.string.bonus_riassunto_grants);
                out[1] += " " + getMagicName(database, usePreliminaryDatabase, Integer.parseInt(targetEntryId)) + " ";
                if (isBonus) {
                    out[1] += context.getString(R.string.bonus_riassunto_as_bonus_spell);
                }
                out[1] += livSource + after_bonus;
                //Se e' un bonus, bisogna descrivere anche le ricariche
                if (isBonus) {
                    if (charges == 0) {
                        out[1] += ", " + context.getString(R.string.bonus_riassunto_usable_at_will);
                        infiniteCharges = false;
                    } else if (charges > 0) {

                        out[1] += ", " + context.getString(R.string.bonus_riassunto_with) + " " + charges;

                        if (charges == 1)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charge);
                        else
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charges);

                        if (isEachDayCharges)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_each_day);
                    }
                }

                break case_tipo;

            //aggiunge informazione sugli HP
            case 5:
                out[0] = context.getString(R.string.bonus_sheet_regen);


                String dice_formula_hp = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_hp = getDiceFormula(database, usePreliminaryDatabase, 0 - charges, context);
                dice_formula = nullIfSame(dice_formula, dice_formula_hp);

                out[1] = context.getString(R.string.bonus_riassunto_consumable_1) + dice_formula + " [" + dice_formula_hp + "] " + context.getString(R.string.bonus_riassunto_consumable_2) + " " +
                        CharacterStat.getSaveLabel(context, targetEntryId) + " " + context.getString(R.string.bonus_riassunto_consumable_3) + after_bonus;

                break case_tipo;

            //aggiunge informazione su una voce aggiunta alla scheda
            case 6:
                out[0] = context.getString(R.string.bonus_sheet_entry);

                String dice_formula_add = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_add = getDiceFormula(database, usePreliminaryDatabase, charges, context);
                out[1] = context.getString(R.string.bonus_riassunto_adds_entry_1) + " [" + dice_formula_add + "]  " + context.getString(R.string.bonus_riassunto_adds_entry_2) + " " +
                        CharacterStat.getSaveLabel(context, targetEntryId) + " " + context.getString(R.string.bonus_riassunto_adds_entry_3);
                out[1] += after_bonus;
                break case_tipo;

            //aggiunge informazione per un set
            case 8:
                out[0] = context.getString(R.string.bonus_sheet_set);

                String dice_formula_sett = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_sett = getDiceFormula(database, usePreliminaryDatabase, charges, context);
                dice_formula = nullIfSame(dice_formula, dice_formula_sett);
                // The base value is mentioned only when positive; 0 or less adds nothing.
                String base = (valore_a_base > 0) ? " " + context.getString(R.string.bonus_riassunto_adds_values_set_3) + " " + valore_a_base : "";
                out[1] = context.getString(R.string.bonus_riassunto_adds_values_set_1) + " " + CharacterStat.getSaveLabel(context, targetEntryId) + " " + context.getString(R.string.bonus_riassunto_adds_values_set_2) + base +
                        context.getString(R.string.bonus_riassunto_adds_values_set_4) + " " + context.getString(R.string.bonus_riassunto_adds_values_set_5) + dice_formula + " [" + dice_formula_sett + "]" + after_bonus;
                break case_tipo;


            //aggiunge il riassunto di un bonus sulle caratteristiche di tutti del personaggio (strenght, intelligence, etc)
            case 9:
                out[0] = context.getString(R.string.bonus_sheet_allstats);
                String dice_formula_allABI = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_allABI = getDiceFormula(database, usePreliminaryDatabase, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_allABI) && dice_formula_allABI.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + context.getString(R.string.bonus_riassunto_all_ability_scores);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_allABI);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_allABI + "] " + context.getString(R.string.bonus_riassunto_all_ability_scores);
                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge il riassunto di un bonus su tutti i tiri salvezza
            case 10:
                out[0] = context.getString(R.string.bonus_sheet_allsaves);
                String dice_formula_allSA = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_allSA = getDiceFormula(database, usePreliminaryDatabase, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_allSA) && dice_formula_allSA.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + context.getString(R.string.bonus_riassunto_all_saves);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_allSA);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_allSA + "] " + context.getString(R.string.bonus_riassunto_all_saves);
                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge il riassunto di un bonus su tutte le abilità
            case 11:
                out[0] = context.getString(R.string.bonus_skill_all);
                String dice_formula_allSK = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_allSK = getDiceFormula(database, usePreliminaryDatabase, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_allSK) && dice_formula_allSK.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + context.getString(R.string.bonus_riassunto_all_skills);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_allSK);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_allSK + "] " + context.getString(R.string.bonus_riassunto_all_skills);
                }

                out[1] += after_bonus;
                break case_tipo;
        }
        // A single pass turns each pair of spaces into one, so four spaces end up as two, not one.
        // It tidies joins such as the "]  " in case 6.
        out[1] = out[1].replace("  ", " ");
        out[1] = out[1].trim();
        // The note is added after trimming, so it always follows the summary after exactly one
        // space.
        if (AppUtils.hasNonBlankText(note))
            out[1] += " (" + note + ")";

        // Returned as text, so callers receive "true" or "false".
        out[2] = infiniteCharges + "";
        return out;
    }

    //importa le magie della prima edizione dal database incluso negli asset se nel db ne mancano
    private static void importBundledSpells(Context context, SQLiteDatabase database) {
        if (countSpellsByEdition(database, 1) < 300) {
            File handle;
            try {
                // The bundled file is copied to the cache so that it can be attached by path.
                handle = DirUtils.saveToCache(context, context.getAssets().open("CharacterManager.rpp"), null);
            } catch (Exception e) {
                AppUtils.showToast(context, "Error upgrading to latest version, please feedback the developer");
                Log.d("-------------------->", "Errore apertura file assets");
                return;
            }
            if (handle == null) {
                AppUtils.showToast(context, "Error upgrading to latest version, please feedback the developer");
                AppUtils.showToast(context, context.getString(R.string.error_cache_file));
                return;
            }
            // attacco il file sql al db corrente

            try {
                // SQLite refuses ATTACH inside a transaction, so the current one is committed
                // first. The finally block opens a new one so the caller's later endTransaction
                // stays balanced.
                database.setTransactionSuccessful();
                database.endTransaction();
                // The attached file is opened with the key from interleaveCharSources, the same
                // way the main database is encrypted.
                database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS temporaneo KEY '%s';", handle.getAbsolutePath(), CharacterDatabase.interleaveCharSources()));
            } catch (Exception e) {
                Log.d("---ATTACH 1----------->", e.getMessage());
                // The logged statement leaves out the key.
                Log.d("---------------------->", String.format("ATTACH DATABASE '%s' AS temporaneo;", handle.getAbsolutePath()));
            } finally {
                database.beginTransaction();
            }
            //cerco l'identificativo più basso delle magie da importare nel db attaccato
            String table = "Magie";
            String column = "edizione";
            String selectedValue = "1"; //valore di edizione
            String[] col2 = {"_id", "temporaneo." + table, column, selectedValue};
            // An aggregate query with no GROUP BY always returns one row, even when no spell of
            // edition 1 exists.
            Cursor cursor = database.rawQuery("SELECT MIN (" + col2[0] + ") FROM " + col2[1] + " WHERE " + col2[2] + " = " + col2[3], null);
            int minID = 0;
            if (cursor.moveToFirst()) {
                minID = cursor.getInt(0);
                cursor.close();
            } else {
                AppUtils.showToast(context, "Error upgrading to latest version, please feedback the developer");
                Log.d("-------------------->", "Errore estrazione ID da db temporaneo attaccato al db effettivo");
                try {
                    // Same commit, detach and reopen sequence as above, because DETACH also cannot
                    // run inside a transaction.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.rawExecSQL("DETACH DATABASE temporaneo;");
                } catch (Exception e) {
                    Log.d("---DETACH 1----------->", e.getMessage());
                } finally {
                    database.beginTransaction();
                }
                return;
            }
            //calcolo quindi il nuovo valore da aggiungere a tutti gli id di magie
            int lastID = nextSequenceValue(database, "Magie", "_id");
            // Offset that maps a source spell id onto the id range of the rows just inserted, e.g.
            // minID 5 and lastID 1200 give +1195. This matches only if the inserted rows keep the
            // order and spacing of the source ids.
            int toAdd = lastID - minID;
            // A negative offset already prints its own minus sign, so no "+" is added, e.g.
            // "id_magia -3".
            String char_toAdd = (toAdd < 0) ? "" : "+";

            //effettuo quindi l'inserimento dei dati nella tabella delle Magie, di quelle pronte da importare
            database.rawExecSQL("INSERT INTO " + table + " (nome, descrizione, res_spell, tempo_casting, raggio_azione, bersaglio, durata, tiro_salv, stat_base, id_dadi," + "url_link, colore, scuola, componenti, power, custom, descrittori, edizione" + ")" +
                    " SELECT nome, descrizione, res_spell, tempo_casting, raggio_azione, bersaglio, durata, tiro_salv, stat_base, id_dadi," +
                    "url_link, colore, scuola, componenti, power, custom, descrittori, edizione" +
                    " FROM temporaneo." + table + " WHERE temporaneo." + table + "." + column + " = " + selectedValue);

            //effettuo quindi l'inserimento dei dati nella tabella di corrispondenza tra le nuove magie inserite e le classi
            database.rawExecSQL("INSERT INTO TipiMagie (id_magia, id_tipoPg, circolo, costo_potere)" +
                    " SELECT id_magia " + char_toAdd + toAdd + ", id_tipoPg, circolo, costo_potere" +
                    " FROM temporaneo.TipiMagie, temporaneo." + table + " WHERE temporaneo.TipiMagie.id_magia = temporaneo." + table + "._id AND temporaneo." + table + "." + column + " = " + selectedValue);


            try {
                database.setTransactionSuccessful();
                database.endTransaction();
                database.rawExecSQL("DETACH DATABASE temporaneo;");
            } catch (Exception e) {
                Log.d("---DETACH 2----------->", e.getMessage());
            } finally {
                database.beginTransaction();
            }

            // The cached copy is deleted only after the detach.
            DirUtils.deleteRecursive(handle);
        }
    }

    //ottiene il valore della colonna nell'ultima riga di una tabella, -1 se la tabella è vuota
    public static int getLastValue(SQLiteDatabase database, String table, String column) {
        Cursor cursor = database.rawQuery("SELECT " + column + " FROM " + table, null);
        int id = -1;
        if (cursor.moveToLast()) { //mi sposto all'ultimo altrimenti non funziona se ci sono più di un record
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    //ricostruisce i collegamenti delle abilità dei personaggi
    public static void migrateAbilityLinks(SQLiteDatabase database) {

        //modifica effettuata solo se le tabelle delle abilità personaggi esistono
        if (!CharacterDatabase.tablesExist(database, "AbilitaPg", "Personaggi", "Abilita", "Livelli")) {
            return;
        }

        CharacterDatabase.rebuildCharacterAbilities(database);

    }

    // per mantenere la retrocompatibilità è necessario inserire in more_info
    // l'url del placeholder delle immagini
    private static void addMoreInfoImage(SQLiteDatabase database, Context context) {
        if (!CharacterDatabase.tablesExist(database, "Personaggi")) {
            return;
        }
        // aggiungo l'immagine segnaposto in testa al campo "more_info"
        String url = "https://images.example/the20/img/chars/hooded_stealth.png";
        // The text is placed inside a quoted SQL literal, so its quotes are escaped first.
        database.execSQL("UPDATE Personaggi SET valore_stat = '" +
                AppUtils.escapeQuotes(context.getString(R.string.sheet_more_info_added_image_prefix) +
                        url +
                        context.getString(R.string.sheet_more_info_added_image_suffix) +
                        context.getString(R.string.sheet_more_info_added_image_hint)
                ) + "' || valore_stat " +
                "WHERE tipo_stat = 'more_info'");

    }

    //sincronizza il circolo dei bonus degli oggetti che concedono incantesimi, prendendolo da TipiMagie
    private static void syncItemBonusCircles(SQLiteDatabase database) {

        // The EXISTS guard leaves circolo unchanged on bonuses with no matching spell, instead of
        // setting it to NULL. If a spell has several TipiMagie rows, the subquery takes whichever
        // row SQLite returns first. tipo_bonus 4 is the spell category, as in buildBonusSummary.
        database.rawExecSQL("UPDATE BonusOggetti" +
                " SET circolo" +
                " = (SELECT TipiMagie.circolo FROM TipiMagie WHERE TipiMagie.id_magia = BonusOggetti.chiave_bonus) " +
                " WHERE EXISTS" +
                " ( " +
                " SELECT * " +
                " FROM TipiMagie " +
                " WHERE TipiMagie.id_magia = BonusOggetti.chiave_bonus" +
                " ) " +
                " AND BonusOggetti.tipo_bonus = 4 "
        );
    }

    //ritorna una stringa riempita con informazione sul personaggio per generare un'anteprima
    public static String getCharacterName(Context context, int id_char, boolean finishstats) {
        String result = context.getString(R.string.not_set), creationDate = "";
        CharacterDatabase db = CharacterDatabase.getInstance(context);
        //ottengo tutte le informazioni sul personaggio da database
        Cursor cursor = db.queryCharacters(id_char + "", null, null, null, null, null, true, true, finishstats);
        String library = databaseName;
        int id_edizione = -1;
        //estraggo i dati dal cursore
        if (cursor.moveToFirst()) {
            String char_name = cursor.getString(cursor.getColumnIndex("nome"));
            String info_aggiuntive = cursor.getString(cursor.getColumnIndex("infoAggiuntivePg"));
            String classi = cursor.getString(cursor.getColumnIndex("classi"));
            long dataCreazione = cursor.getLong(cursor.getColumnIndex("dataCreazione"));
            // A non-blank noteData hides the creation date.
            boolean ignoraDate = AppUtils.hasNonBlankText(cursor.getString(cursor.getColumnIndex("noteData")));
            long lastModified = cursor.getLong(cursor.getColumnIndex("lastModified"));
            if (!ignoraDate)
                creationDate = context.getString(R.string.character_create_date) + ": " + AppUtils.formatDate(dataCreazione, true);
            String lastModDate = context.getString(R.string.last_modified) + ": " + AppUtils.formatDate(lastModified, true);
            id_edizione = cursor.getInt(cursor.getColumnIndex("edizione"));
            //nome del gioco
            String nome_gioco = getEditionName(context, id_edizione);
            //mette tutto insieme
            result = AppUtils.appendNewline(char_name);
            result = AppUtils.appendNewline(result + classi);
            result = AppUtils.appendNewline(result + nome_gioco);
            result = AppUtils.appendNewline(result);
            if (AppUtils.hasNonBlankText(creationDate))
                result = AppUtils.appendNewline(result + creationDate);
            // The last modified line is left out only when lastModified is negative.
            if (lastModified > -1)
                result = AppUtils.appendNewline(result + lastModDate);
            result = AppUtils.appendNewline(result + library);
            result = AppUtils.appendNewline(result + info_aggiuntive);
        }
        cursor.close();

        return result;
    }

    //riduce il numero di volte che un talento stile libro incantesimi può essere lanciato e ritorna quante volte è stato possibile settare
    private int reduceTalentCharges(int id_ta, int charges) {
        int to_return = charges;
        //controllo le cariche attuali per vedere se il numero di cariche da ridurre si può soddisfare
        int cariche_attuali = getBookMemory(id_ta);
        if (cariche_attuali < charges)
            to_return = cariche_attuali;
        if (cariche_attuali > 0) {
            //tolgo le cariche che è stato possibile ridurre
            int new_charges = cariche_attuali - to_return;
            //update database
            setBookMemory(id_ta, new_charges);
            ContentValues cv = new ContentValues();
            String where = "bopg_pk = " + id_ta;
            //update della quantità se ci riesco
            cv.put("cariche_res", new_charges);

            getDatabase().update("Talenti_Pg", cv, where, null);
        }

        return to_return;
    }

    //porta a 0 le cariche residue dei circoli rimaste a -1 quando il circolo ha cariche
    public static void resetCircleCharges(SQLiteDatabase database) {
        if (!CharacterDatabase.tableExists(database, "Livelli")) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            ContentValues values = new ContentValues();
            values.put("CaricheResCircolo" + i, 0);
            database.update("Livelli", values,
                    "CaricheResCircolo" + i + " = -1 AND CaricheCircolo" + i + " <> -1", null);
        }
    }

    //aggiunge le colonne destinate al libro degli incantesimi come quelle per le cd e il tiro per colpire
    private static void addSpellbookColumns(SQLiteDatabase database) {
        // MessageFormat treats single quotes as quoting, so the quotes around 'intelligence' in
        // the last pattern do not reach the SQL. Any literal quote added to these patterns needs
        // doubling.
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_dc"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0", "Livelli", "spellbook_dc_mod"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_dc_notes"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_attack"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0", "Livelli", "spellbook_attack_mod"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_attack_notes"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT NOT NULL DEFAULT 'intelligence'", "Livelli", "spellbook_stat_di_riferimento"));
    }

    //cancella i bonus dei personaggi che puntano a righe non più esistenti
    public static void cleanOrphanBonuses(SQLiteDatabase database, boolean connect_equip, boolean include_edition, boolean add_to_bonuses) {
        // The selected literal does not matter inside EXISTS. A link column set to -1 means no
        // link and is never checked.
        database.execSQL("DELETE FROM BonusPersonaggi WHERE NOT EXISTS (SELECT 'topomao' FROM BonusMalus WHERE _id = BonusPersonaggi.bo_pk)"
                + " OR (in_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Inventari WHERE _id = BonusPersonaggi.in_pk) )"
                + " OR (taPg_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Talenti_Pg WHERE _id = BonusPersonaggi.taPg_pk) )"
                + " OR (mat_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Magie_Attive WHERE _id = BonusPersonaggi.mat_pk) )"
                + " OR (liv_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Livelli WHERE _id = BonusPersonaggi.liv_pk) )");

        // connect_equip takes priority; include_edition and add_to_bonuses are read only when it
        // is false.
        if (connect_equip)
            CharacterDatabase.deleteOrphanTalentLinks(database, false, true, true);
        else {
            if (include_edition)
                deleteOrphanBookEntries(database, false);
            if (add_to_bonuses)
                selectVisibleStats(database);
        }
    }

    //consuma le cariche richieste e recupera cd e nome della caratteristica del livello indicato
    private TrackedItem createSpellEntry(String stat_base_pk, int preparing, int value_prep, int value, int usable_charges) {

        int liv_pk = AppUtils.parseIntOr(-1, stat_base_pk);
        String roleName = null;
        int valore_cd = -1;
        boolean changes_made = false;

        switch (preparing) {
            case -1:
                break;
            case 0: {
                //ottengo il valore delle cd
                valore_cd = getDcPkTalento(liv_pk);
                //ottengo il nome dell'abilità base dell'incantesimo essenziale per abilitare il test.
                roleName = getRoleName(liv_pk);
                break;
            }
            default: {
                //va usurato un oggetto con cariche
                changes_made = consumeStackableItem(usable_charges);
                // Uses value_prep as the Talenti_Pg key and value as the number of charges to
                // remove.
                reduceTalentCharges(value_prep, value);

                //ottengo il valore della CD di quel livello
                valore_cd = getDcPkTalento(liv_pk);
                //ottengo il nome dell'abilità base dell'incantesimo che serve per costruire il riassunto
                roleName = getRoleName(liv_pk);
                break;
            }
        }


        return new TrackedItem(null, valore_cd, changes_made, roleName, null, null, null);
    }

    //aggiorna il costo in punti potere del libro incantesimi prendendolo da TipiMagie
    public static void updateSpellbookPowerCost(SQLiteDatabase database) {
        if (!CharacterDatabase.tablesExist(database, "LibroMagie", "TipiMagie")) {
            return;
        }
        // Matches on both spell and class. The EXISTS guard leaves power_cost unchanged on rows
        // with no matching pair.
        database.execSQL(new StringBuilder().append("UPDATE ").append("LibroMagie").append(" SET ").append("power_cost").append(" = ")
                .append(" (SELECT dispo.").append("costo_potere").append(" FROM ").append("TipiMagie").append(" dispo WHERE dispo.").append("id_magia").append(" = ")
                .append("LibroMagie").append(".").append("id_magia").append(" AND dispo.").append("id_tipoPg").append(" = ")
                .append("LibroMagie").append(".").append("id_tipoPg").append(")").append(" WHERE EXISTS ").append(" (SELECT dispo.").append("costo_potere")
                .append(" FROM ").append("TipiMagie").append(" dispo WHERE dispo.").append("id_magia").append(" = ").append("LibroMagie").append(".")
                .append("id_magia").append(" AND dispo.").append("id_tipoPg").append(" = ").append("LibroMagie").append(".").append("id_tipoPg")
                .append(")").toString());
    }


    /**
     * Edition 0 characters get only the damage stat. Edition 1 characters get damage, the six
     * saving throws, death_saves at "0" and passive_wisdom, with formulas for edition 1.
     */
    private static void seedDefaultStats(SQLiteDatabase database) {
        // Create the default stats for the characters
        Cursor c = queryLevels(database, 0, false, null, null, false, null);
        if(c.moveToFirst()) {
            for(int i=0; i<c.getCount(); i++) {
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "damage", "1d6",    0, "", false, true);
                c.moveToNext();
            }
        }
        c.close();
        // Edition 1 characters also get the saving throws
        c = queryLevels(database, 1, false, null, null, false, null);
        if(c.moveToFirst()) {
            for(int i=0; i<c.getCount(); i++) {
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "damage",             "1d6",    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "strength_save",     CharacterStat.getFormula("strength_save",     1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "dexterity_save",    CharacterStat.getFormula("dexterity_save",    1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "constitution_save", CharacterStat.getFormula("constitution_save", 1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "intelligence_save", CharacterStat.getFormula("intelligence_save", 1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "wisdom_save",       CharacterStat.getFormula("wisdom_save",       1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "charisma_save",     CharacterStat.getFormula("charisma_save",     1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "death_saves",        "0",    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "passive_wisdom",     CharacterStat.getFormula("passive_wisdom",    1),    0, "", false, true);
                c.moveToNext();
            }
        }
        c.close();
    }


    /**
     * The activation counter changes even when item is null; only the returned summary depends on
     * item, and it is null in that case.
     */
    private TrackedItem createActionBonus(Bonus2 item, int bonusId, int effectQty) {
        String effect = "UPDATE BonusPersonaggi"
                + " SET numero_attivazioni"
                + " = numero_attivazioni + " + effectQty
                + " WHERE _id = " + bonusId;
        getDatabase().execSQL(effect);

        if (item == null) return null;

        String bonus = context.getString(R.string.symbol_emoji_play_forward) + " "
                + item.buildDisplayParts(context)[1];

        return new TrackedItem(bonus);
    }


    /**
     * Only the exact uppercase names are matched, and any other value is left as it is. Once
     * converted, the names no longer match, so running this again changes nothing.
     */
    private static void updateSpellColors(SQLiteDatabase database) {
        // Update to the abstract color
        ContentValues cv = new ContentValues();
        // Nero -> -12232349
        cv.put("colore", "-12232349");
        database.update("Magie", cv, "colore = 'BLACK'", null);
        // Bianco -> -1
        cv = new ContentValues();
        cv.put("colore", "-1");
        database.update("Magie", cv, "colore = 'WHITE'", null);
        // Rosso -> -1739917
        cv = new ContentValues();
        cv.put("colore", "-1739917");
        database.update("Magie", cv, "colore = 'RED'", null);
        // Verde -> -8271996
        cv = new ContentValues();
        cv.put("colore", "-8271996");
        database.update("Magie", cv, "colore = 'GREEN'", null);
        // Giallo -> -3723
        cv = new ContentValues();
        cv.put("colore", "-3723");
        database.update("Magie", cv, "colore = 'YELLOW'", null);
        // Blu -> -15174190
        cv = new ContentValues();
        cv.put("colore", "-15174190");
        database.update("Magie", cv, "colore = 'BLUE'", null);
        // Marrone -> -8825529
        cv = new ContentValues();
        cv.put("colore", "-8825529");
        database.update("Magie", cv, "colore = 'BROWN'", null);
    }


    /**
     * SQLite needs a non-NULL default to add a NOT NULL column, so existing rows get -1. Adding a
     * column that already exists throws, so this must run once per database.
     */
    private static void addSpecializableColumn(SQLiteDatabase database) {
        // Add the specializable column
        String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;",
                "TipiPg" ,
                "TppkCheVieneSpecializzato");
        database.execSQL(createFrase);
    }


    public static void deleteOrphanBookEntries(SQLiteDatabase database, boolean soloAttivi) {
        String extra = soloAttivi ? " AND numero_attivazioni > 0" : "";
        // Deletes spellbook rows whose bonus is gone (or, with soloAttivi, has no activations
        // left) and rows whose meta key no longer exists in Talenti_Pg. The activation filter
        // applies only to the bonus check, and rows with both keys NULL are kept.
        String deleteMagie = "DELETE FROM LibroMagie WHERE ("
                + " bopg_pk IS NOT NULL "
                + " AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi"
                + " WHERE _id = bopg_pk" + extra + ") "
                + ") "
                + " OR (meta IS NOT NULL "
                + " AND NOT EXISTS (SELECT 'topomao' FROM Talenti_Pg"
                + " WHERE _id = meta) "
                + ")";

        database.execSQL(deleteMagie);
    }


    private static void resetPsychicCosts(SQLiteDatabase database) {
        // Only runs when all three tables exist. UPPER lets any casing of 'true' count; classes
        // whose PoteriPsichici is NULL are not in the subquery, so their costs are reset too. Rows
        // with a NULL id_tipoPg are not updated, because NOT IN yields NULL for them.
        if (!tablesExist(database, "Magie"
                , "TipiPg"
                , "TipiMagie")) return;
        // Reset the power costs for the classes without psychic powers
        String createFrase =
                "UPDATE TipiMagie"
                        + " SET costo_potere = 0 "
                        + " WHERE id_tipoPg"
                        + " NOT IN ( "
                        + "       SELECT _id "
                        + "       FROM TipiPg "
                        + "        WHERE UPPER (PoteriPsichici) = 'TRUE' "
                        + ") ";
        database.execSQL(createFrase);
    }


    /**
     * Walks the fallbacks in order: the class level, the parent class level, then the levels from
     * the spell and talent queries, then a counted level for the first class key found. Each
     * lookup passes -1 as its fallback, and -1 means "not found". The cursor is read where it
     * stands, so it must already be on a row.
     */
    private static int resolveLevelValue(Context caller, Cursor c, int pgId, CharacterSheet sheet) {
        SQLiteDatabase db = CharacterDatabase.getInstance(caller).getReadableDb();

        int  livelloCl = -1;
        if(c.getCount() > 0) {
            livelloCl = c.getInt(c.getColumnIndex("livello_classe"));

            // Level of the parent class
            livelloCl = livelloCl == -1 ? AppUtils.getIntByName(c,"livello_classe_padre_1", -1) : livelloCl;

            // prese da altre prepared queries
            livelloCl = livelloCl == -1 ? AppUtils.getIntByName(c,"col_como_magia_liv_cl", -1) : livelloCl;
            livelloCl = livelloCl == -1 ? AppUtils.getIntByName(c,"col_como_talento_magia_liv_cl", -1) : livelloCl;

            if(livelloCl == -1) {
                // Class keys from the other prepared queries: the first one found is used
                int tppkClasse        = AppUtils.getIntByName(c, "col_como_classe_tppk", -1);
                int tppkMagia         = AppUtils.getIntByName(c, "col_como_magia_tppk", -1);
                int tppkTalento       = AppUtils.getIntByName(c, "col_como_talento_tppk", -1);
                int tppkTalentoClasse = AppUtils.getIntByName(c, "col_como_talento_classe_tppk", -1);
                int tppkTalentoMagia  = AppUtils.getIntByName(c, "col_como_talento_magia_tppk", -1);
                // Priority runs classe, magia, talento, talento_classe, talento_magia; when all
                // are -1 the result stays -1 and the character-wide sum is used.
                int tppkTrovato = tppkClasse != -1 ? tppkClasse
                        : tppkMagia != -1 ? tppkMagia
                        : tppkTalento != -1 ? tppkTalento
                        : tppkTalentoClasse != -1 ? tppkTalentoClasse
                        : tppkTalentoMagia;

                if(tppkTrovato != -1) {
                    // An in-memory sheet takes precedence over counting levels in the database.
                    if(sheet != null) livelloCl = sheet.getClassValue(tppkTrovato, -1);
                    else              livelloCl = CharacterDatabase.countLevels(db, pgId, tppkTrovato);
                }
            }
        }

        // No class level found: fall back to the character-wide value
        livelloCl = livelloCl != -1
                ? livelloCl :  CharacterDatabase.sumSpecializedLevels(db, pgId);

        return livelloCl;
    }


    /**
     * Only non-null arguments are written; an empty string is written as given. Setting the name
     * also refreshes name_ascii, and last_modified is always set to the current time in
     * milliseconds.
     */
    public static void updateSource(SQLiteDatabase database, int sourceId, String name, String description, String url, String locale) {
        String whereKey = "_id = "+sourceId;
        final ContentValues cv = new ContentValues();
        if(name != null)        {
            cv.put("nome", name);
            cv.put("name_ascii", AppUtils.removeAccentsChars(name, false));
        }
        if(description != null) cv.put("descrizione", description);
        if(url != null)         cv.put("url", url);
        if(locale != null)      cv.put("locale", locale);
        cv.put("last_modified", (new Date()).getTime());
        database.update("Sources", cv, whereKey, null);
    }


    /**
     * Applies a resource bonus (life, power or experience points) to a character, adding
     * the fixed amount, or the rolled formula when no positive amount is given, {@code times} times.
     *
     * @param context      receives the roll notification when it is a {@link RolePlayerActivity}
     * @param characterId  target character id
     * @param stat         "life", "power" or "exp_cur"
     * @param effectId     fixed amount added per time; when not positive the formula is rolled
     * @param times        number of times the amount is added
     * @param bonusSource  source forwarded to BonusMalus.rollTotal()
     * @param uniqueKey    key of the applied effect
     * @param bm           formula rolled when effectId is not positive
     * @return             the result with its human-readable summary
     */
    private TrackedItem applyResourceBonus(Context context, final int characterId,
                                           final String stat, final int effectId,
                                           final int times,
                                           final ParamStore bonusSource, final String uniqueKey,
                                           final DiceFormula bm) {
        // The per-time amounts are summed into ref: a fixed amount of 5 with times 3 gives 15.
        // With times 0 or less ref stays 0 and the cross-mark symbol is shown.
        int ref = 0, delta = 0;
        DiceFormula resourceBm = effectId > 0 ? null : bm; // the formula is rolled only without a positive fixed amount

        // Sum the amounts of all the times
        for (int dd = 0; dd < times; dd++) {
            // Every iteration rolls again, so a formula applied three times is three independent
            // rolls, not one roll tripled.
            delta = (resourceBm == null) ? effectId : resourceBm.rollTotal(context, false, null, null, characterId, bonusSource);
            ref += delta;
        }
        String statKey = null, extraText, resourceName = null, statTitle = null;
        boolean isLifeType = false;

        // The stat that receives the change
        switch (stat) {
            case "life":   // Health points
                resourceName    = this.context.getString(R.string.bonus_riassunto_life_points_short);
                statKey         = "current_life";
                statTitle       = CharacterStat.getStatLabel(this.context, statKey, false);
                isLifeType      = true;
                break;
            case "power":  // Power points
                resourceName    = this.context.getString(R.string.bonus_riassunto_power_points_short);
                statKey         = "current_power";
                statTitle       = CharacterStat.getStatLabel(this.context, statKey, false);
                isLifeType      = true;
                break;
            case "exp_cur":    // Experience points
                resourceName    = this.context.getString(R.string.bonus_riassunto_experience_short);
                statKey         = "exp_cur";
                statTitle       = CharacterStat.getStatLabel(this.context, statKey, false);
                isLifeType      = false;
                break;
            default:
        }

        // Go to see the points currently available (before the saving modification)
        String[] valuesPt = queryStringArray(characterId, statKey);
        int startInputRef = AppUtils.parseIntOr(0, valuesPt[0]);
        int newValue = startInputRef + ref;
        // Update / insert the new points value
        newValue = isLifeType && newValue > 0 ? 0 : newValue;  // When we exceed the maximum capacity we stop.
        updateTipoMagiaBooleans(characterId, statKey, ""+newValue, null, null, null, null, false);

        // The symbol follows the sign of the total. The singular label is used only when ref is
        // exactly 1, so -1 takes the plural.
        String simbolo = ref > 0
                ? this.context.getString(R.string.symbol_emoji_regenerate_plus)
                : ref < 0
                ? this.context.getString(R.string.symbol_emoji_regenerate_minus)
                : this.context.getString(R.string.symbol_emoji_cross_mark);

        // Prepare the string to be returned to the showed
        extraText = ref == 1
                ? simbolo + " " + this.context.getString(R.string.bonus_applied_singular) + " " + ref + " "
                : simbolo + " " + this.context.getString(R.string.bonus_applied_plural) + " " + ref + " ";
        extraText += resourceName;

        // When the amount was rolled, the formula is also reported
        String rollForMsg = null;
        if(resourceBm != null) {
            // A repeated roll is reported with a count suffix, for example "1d8 x3"; for a fixed
            // amount rollForMsg stays null.
            String subRollFormatted = times == 1
                    ? resourceBm.toDisplayString(context)
                    : resourceBm.toDisplayString(context) + " x"+times;
            extraText += " (" + subRollFormatted + ")";
            rollForMsg = subRollFormatted;
        }

        // Notify (besides the returned result) the host activity that the effect has been rolled.
        if(context != null && context instanceof RolePlayerActivity) {
            ((RolePlayerActivity) context).sharePartyEffectRoll(uniqueKey, ""+ref, rollForMsg);
        }

        // Return the values
        return new TrackedItem(extraText, -1
                , false
                , uniqueKey, ref
                , statTitle, extraText);
    }


    /**
     * Existing rows get 0. Adding a column that already exists throws, so this must run once per
     * database.
     */
    private void addHandicapColumn(SQLiteDatabase database) {
        // Add the handicap column
        String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;",
                "Talenti" ,
                "handicap");
        database.execSQL(createFrase);
    }


    /**
     * Every existing character, of any edition, gets the time of this run as its creation date,
     * not the time it was really created.
     */
    public static void seedCreationDate(SQLiteDatabase database) {
        if(!tableExists(database, "Personaggi")) return;
        // Store the creation date for the existing characters
        long nowDate = (new Date()).getTime();
        Cursor c = queryLevels(database, -1, false, null, null, false, null);
        if(!c.moveToFirst()) {
            c.close();
            return;
        }
        for(int i=0; i<c.getCount(); i++) {
            insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "pgprefs_datacreazione", ""+nowDate, 0, "before", false, null);
            c.moveToNext();
        }
        c.close();
    }


    /**
     * Builds the {@link TrackedItem} holding the dice id and summary of the given key.
     *
     * @param uniqueKey      numeric key of the dice
     * @param mode           -1 for no result, 0 for the dice only, any other value also consumes the use
     * @param targetId       first value passed to {@link #registerUse}
     * @param amount         second value passed to {@link #registerUse}
     * @param qty            value passed to {@link #consumeStackableItem}
     * @return populated {@link TrackedItem}; never {@code null}
     */
    private TrackedItem createKeyedBonus(String uniqueKey, int mode, int targetId, int amount, int qty) {
        boolean consumed = false;
        String spellPowerName = null;
        int spellPowerDiceId = -1;
        // Mode -1 returns dice id -1, a null name and consumed false. Any mode other than 0
        // consumes the item before registering the use. A non-numeric uniqueKey is looked up as
        // -1.
        if(mode != -1) {
            if(mode != 0) {
                consumed = consumeStackableItem(qty);
                registerUse(targetId, amount);
            }
            spellPowerDiceId = getIdDadiMagia(AppUtils.parseIntOr(-1, uniqueKey));
            spellPowerName = getSpellbookSummary(AppUtils.parseIntOr(-1, uniqueKey));
        }

        return new TrackedItem(null, spellPowerDiceId, consumed, spellPowerName, null, null, null);
    }


    /**
     * ROUND with 0 digits rounds half away from zero and leaves a real value, so 2.5 becomes 3.0.
     */
    public static void roundWeights(SQLiteDatabase database) {
        if(!tableExists(database, "Oggetti")) return;
        final String updateFrase = "UPDATE Oggetti SET peso = ROUND (peso,0)";
        database.execSQL(updateFrase);
    }


    private static void addExpStats(SQLiteDatabase database) {
        // Add the experience point stats to existing PGs
        // Assume that table data is the exact as in creation or upgrade. Do not run after two different updates otherwise will result in duplicates!
        if(!tableExists(database, "Personaggi")) return;
        // The second INSERT also reads the exp_max rows just added, but DISTINCT keeps one row per
        // (id_pg, nome) pair, so each pair gets exactly one exp_max of '1000' and one exp_cur of
        // '0'. A character stored under two names gets a pair for each name.
        String updateFrase = "INSERT INTO Personaggi (id_pg, nome, tipo_stat, valore_stat, modificatore_temp, note) "
                + " SELECT DISTINCT id_pg, nome, 'exp_max' tipo_stat, '1000' valore_stat, 0 modificatore_temp, '' note "
                + " FROM Personaggi";
        database.execSQL(updateFrase);
        updateFrase = "INSERT INTO Personaggi (id_pg, nome, tipo_stat, valore_stat, modificatore_temp, note) "
                + " SELECT DISTINCT id_pg, nome, 'exp_cur' tipo_stat, '0' valore_stat, 0 modificatore_temp, '' note "
                + " FROM Personaggi";
        database.execSQL(updateFrase);
    }


    /**
     * With edition -1 every character in Personaggi is listed; otherwise only characters with a
     * level in a class of that edition. showIdColumn aliases id_pg as _id, the column Android
     * cursor adapters require. Null or blank filters are ignored. The result is ordered by the
     * accent-stripped name.
     */
    public static Cursor queryLevels(SQLiteDatabase db, int edition, boolean showIdColumn, String filtroNomePg, String pgNameInside, boolean ignoreCase, Integer notPgId) {
        boolean hasWhere = false;
        // hasWhere decides whether each following condition opens with WHERE or joins with AND;
        // each block that adds a condition sets it.
        String createFrase = "SELECT DISTINCT Personaggi.id_pg"+(showIdColumn? " AS _id" : "")+", Personaggi.nome, Personaggi.name_ascii FROM Personaggi";

        if(edition != -1) {
            createFrase += ", Livelli, TipiPg WHERE Personaggi.id_pg = Livelli.ChiavePg AND Livelli.ChiaveTipoPg = TipiPg._id";
            createFrase += " AND TipiPg.edizione = "+edition;
            hasWhere = true;
        } // edition

        if(AppUtils.hasNonBlankText(filtroNomePg)) {
            // Matches a substring of the accent-stripped name, so the filter is accent-stripped
            // too.
            final String nomePgFormatted = AppUtils.escapeQuotes(AppUtils.removeAccents(filtroNomePg));
            // If there was a previous condition
            if(hasWhere)  createFrase += " AND ";
            else          createFrase += " WHERE ";
            // ---
            createFrase += "Personaggi.name_ascii LIKE '%"+nomePgFormatted+"%'";
            hasWhere = true;
        }

        // Name match, exact or case-insensitive
        if(AppUtils.hasNonBlankText(pgNameInside)) {
            final String pgNameInsideFormatted = AppUtils.escapeQuotes(pgNameInside);
            // If there was a previous condition
            if(hasWhere)  createFrase += " AND ";
            else          createFrase += " WHERE ";
            // ---
            if(!ignoreCase)      createFrase += "Personaggi.nome = '"+pgNameInsideFormatted+"'";
            else                 createFrase += " UPPER (Personaggi.nome) = UPPER ('"+pgNameInsideFormatted+"')";
            hasWhere = true;
        } // hasNonBlankText(pgNameInside)

        if(notPgId != null) {
            // If there was a previous condition
            if(hasWhere)  createFrase += " AND ";
            else          createFrase += " WHERE ";
            // ---
            createFrase += "Personaggi.id_pg <> "+notPgId;
        } // notPgId

        // ---
        createFrase += " ORDER BY Personaggi.name_ascii";
        return db.rawQuery(createFrase, null);
    }


    public static int countLevels(SQLiteDatabase database, int chiavePG, int ttpk_specializzato) {
        if(ttpk_specializzato == -1) return -1;

        // Finds the specialization key stored on this character's level row for the class; when it
        // is -1 the class itself is used. It then sums the levels whose class or specialization
        // equals that key, counting only classes with TppkCheVieneSpecializzato other than 0.
        // Example: class 7 at level 3 plus class 9 specialized into 7 at level 2 gives 5. SUM over
        // no matching rows yields NULL, not 0.
        final String selectFrase = "SELECT SUM (Livello)  FROM (  WITH tabClasseDaAnalizzare AS (     WITH tabClasseSpecializ AS ( SELECT tppk_specializzato               FROM Livelli tabLivCase                WHERE tabLivCase.ChiavePg = "
                + chiavePG + " AND tabLivCase.ChiaveTipoPg = " + ttpk_specializzato
                + ")     SELECT CASE (tabClasseSpecializ.tppk_specializzato)      WHEN -1 THEN '" + ttpk_specializzato
                + "'     ELSE tabClasseSpecializ.tppk_specializzato     END tppkDaAnalizzare      FROM tabClasseSpecializ)  SELECT Livello FROM Livelli tabLiv, TipiPg tabClassi, tabClasseDaAnalizzare  WHERE tabLiv.ChiaveTipoPg = tabClassi._id AND tabLiv.ChiavePg = "
                + chiavePG
                + " AND tabClassi.TppkCheVieneSpecializzato <> 0 AND (tabLiv.ChiaveTipoPg = tabClasseDaAnalizzare.tppkDaAnalizzare OR tabLiv.tppk_specializzato = tabClasseDaAnalizzare.tppkDaAnalizzare) )";

        int lastLiv = -1;
        Cursor c = database.rawQuery(selectFrase, null);
        if(c.moveToFirst())  lastLiv = c.getInt(0);
        c.close();
        return lastLiv;
    }


    public static void updateAbilitySkills(SQLiteDatabase database) {
        if( !tableExists(database, "Abilita") ) return;
        // All edition 1 skills can be used untrained
        String updateFrase = "UPDATE Abilita SET senza_addestram = 'TRUE' WHERE edizione = 1";
        database.execSQL(updateFrase);
        // Any value other than 'FALSE' becomes 'TRUE'
        updateFrase = "UPDATE Abilita SET senza_addestram = 'TRUE' WHERE senza_addestram <> 'FALSE'";
        database.execSQL(updateFrase);
    }


    /**
     * Initialize the skill preferences of the edition 0 characters.
     */
    public static void seedSkillPrefs(SQLiteDatabase database) {
        if(!tableExists(database, "Personaggi")) return;

        // Create the default stats for the characters
        Cursor c = queryLevels(database, 0, false, null, null, false, null);
        if(!c.moveToFirst()) {
            c.close();
            return;
        }
        for(int i=0; i<c.getCount(); i++) {
            // Values are stored as strings: a skill cost multiplier of "2" and a class-skill bonus
            // of "0", only for edition 0 characters.
            insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "pgprefs_skillCostMultiplier"      , "2", 0, "", false, null);
            insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "pgprefs_skillBonusSeDiClasse"     , "0"  , 0, "", false, null);
            c.moveToNext();
        }
        c.close();
    }


    private static void updateActivationMode(SQLiteDatabase database) {
        if(!tableExists(database, "BonusMalus")) return;
        //Update the tables to the new activation type (silently)
        String createFrase = "UPDATE BonusMalus SET activationMode = 3 WHERE activationMode = 4";
        database.execSQL(createFrase);
    }


    private static void deleteOrphanCharges(SQLiteDatabase database) {
        if(!tablesExist(database, "CaricheOggetti", "Inventari", "BonusOggetti")) return;
        // A charge is deleted when either its inventory row or its bonus row is missing; a NULL
        // in_pk or bo_pk also counts as missing.
        final String deleteFrase = "DELETE FROM CaricheOggetti" +
                " WHERE NOT EXISTS (SELECT 'topomao' FROM Inventari" +
                        " WHERE _id = CaricheOggetti.in_pk)"
                +" OR NOT EXISTS (SELECT 'topomao' FROM BonusOggetti" +
                        " WHERE _id = CaricheOggetti.bo_pk)";
        database.execSQL(deleteFrase);
    }


    public static Cursor queryCharactersExcluding(SQLiteDatabase database, int edition, String... forbiddenString) {
        boolean hasWhere = false;
        String selectFrase = "SELECT DISTINCT Personaggi.id_pg, Personaggi.nome FROM Personaggi";
        if(edition != -1) {
            selectFrase = "SELECT DISTINCT Personaggi.id_pg, Personaggi.nome"
            + " FROM Personaggi, Livelli, TipiPg WHERE Personaggi.id_pg = Livelli.ChiavePg"
            + " AND Livelli.ChiaveTipoPg = TipiPg._id";
            selectFrase += " AND TipiPg.edizione = "+edition;
            hasWhere = true;
        } // edition
        // ---
        String pgNonValidi = "";
        // Each stat type is quoted and escaped before being joined into the IN list; with no types
        // given the list stays blank and nothing is excluded.
        for(String statType : forbiddenString) {
            pgNonValidi = AppUtils.joinWithComma(pgNonValidi, "'" + AppUtils.escapeQuotes(statType) + "'");
        }

        if(AppUtils.hasNonBlankText(pgNonValidi)) {
            if(hasWhere)  selectFrase += " AND ";
            else          selectFrase += " WHERE ";
            // ---
            selectFrase += " NOT EXISTS "
            + " (SELECT 'topomao' FROM Personaggi tabPgSubSel "
            + " WHERE tabPgSubSel.id_pg = Personaggi.id_pg AND tabPgSubSel.tipo_stat IN ("+pgNonValidi+") )";
        } // pgNonValidi

        return database.rawQuery(selectFrase, null);
    }


    /**
     * Sets the remaining memory of a spell circle.
     * @param chiavePg id of the pg
     * @param uniqueIntKey id of the class
     * @param circle circle of the spells
     * @param qty new remaining memory
     * @param checkSuperiorCircles if true, updates the circle of every class that shares the multiclass spell book
     * @return outcome of the SQLiteDatabase#update query method
     */
    private int syncCircleCharges(int chiavePg, int uniqueIntKey, int circle, int qty, boolean checkSuperiorCircles) {
        final SQLiteDatabase database = getDatabase();
        final String solitarioFrase = "id_pg = "+chiavePg+" AND id_tipoPg = "+uniqueIntKey+" AND circolo = "+circle+" "
        + "AND memoria_totale > 0";
        final String multiplo = "id_pg = "+chiavePg+" AND circolo = "+circle+" "
        +  "AND id_tipoPg IN   "
        +  "(SELECT ChiaveTipoPg FROM Livelli WHERE ChiavePg = "+chiavePg
        +  " AND UPPER(spellbook_multiclass) = 'TRUE') AND memoria_totale > 0";

        // ---
        String whereFrase;
        // Update the table
        ContentValues contentValues = new ContentValues();
        contentValues.put("memoria_residua", qty);
        // Either the single class or all the classes sharing the multiclass spell book
        whereFrase = checkSuperiorCircles ? multiplo : solitarioFrase;
        // ---
        return database.update("LibroMagie", contentValues, whereFrase, null);
    }


    /**
     * Under SQLite's affinity rules the declared type STRING gives the column NUMERIC affinity, so
     * numeric-looking text such as "5" is stored as a number.
     */
    public static void addPreResolvedFormulaColumn(SQLiteDatabase database) {
        if(!tableExists(database, "BonusPersonaggi")) return;
        // Add the new entry to the table
        final String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} STRING;"
                , "BonusPersonaggi"
                , "formula_prerisolta");
        database.execSQL(createFrase);
    }


    /**
     * Existing rows get NULL. Adding a column that already exists throws, so this must run once
     * per database.
     */
    private static void addUrlColumn(SQLiteDatabase database) {
        // Add the URL column
        final String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT;"
                , "TipiPg" , "Url");
        database.execSQL(createFrase);
    }


	public static int insertSource(SQLiteDatabase database, String name, String description, String url, int editionId,
			String locale, boolean unmodified) {
		ContentValues values = new ContentValues();
		values.put("nome", name);
		values.put("name_ascii", AppUtils.removeAccentsChars(name, false));
		values.put("ed_pk", Integer.valueOf(editionId));
		values.put("locale", locale);
		if (unmodified) {
			// -1 marks a source as unmodified instead of storing a timestamp in milliseconds.
			values.put("last_modified", Integer.valueOf(-1));
		} else {
			values.put("last_modified", Long.valueOf(new Date().getTime()));
		}
		// Empty description or url leaves the column out of the insert, so it keeps its default.
		if (AppUtils.hasNonBlankText(description)) {
			values.put("descrizione", description);
		}
		if (AppUtils.hasNonBlankText(url)) {
			values.put("url", url);
		}
		// insert returns -1 on failure, which the cast keeps.
		return (int) database.insert("Sources", null, values);
	}


	/**
	 * Sums the character's levels in classes that specialize another class.
	 */
	public static int sumSpecializedLevels(SQLiteDatabase database, int characterId) {
		Cursor cursor = database.rawQuery("SELECT SUM (Livello)  FROM Livelli tabLivelli, TipiPg tabClassi  WHERE tabLivelli.ChiaveTipoPg = tabClassi._id AND tabLivelli.ChiavePg = "
				+ characterId + " AND tabClassi.TppkCheVieneSpecializzato <> 0 ", null);
		// An aggregate always returns one row; with no specialized levels SUM is NULL.
		int levelSum = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return levelSum;
	}


	/**
	 * Resets total and remaining spellbook memory for a circle; with a multiclass spellbook
	 * every class sharing it is updated.
	 */
	private void updateCircleMemory(int characterId, int classId, int circle, boolean multiclassSpellbook,
			int memory) {
		String classWhere = "id_pg = " + characterId + " AND id_tipoPg = " + classId + " AND circolo = " + circle
				+ " AND memoria_totale > 0";
		// In multiclass mode the update covers every class of the character whose level row has
		// spellbook_multiclass 'TRUE' in any case. Only rows with memoria_totale > 0 change, so
		// circles with no memory stay at 0.
		String where = multiclassSpellbook
				? "id_pg = " + characterId + " AND circolo = " + circle
				+ " AND id_tipoPg IN   (SELECT ChiaveTipoPg FROM Livelli WHERE ChiavePg = " + characterId
				+ " AND UPPER(spellbook_multiclass) = 'TRUE') AND memoria_totale > 0" : classWhere;
		ContentValues values = new ContentValues();
		values.put("memoria_totale", Integer.valueOf(memory));
		values.put("memoria_residua", Integer.valueOf(memory));
		getDatabase().update("LibroMagie", values, where, null);
	}


	public static void addBonusVisibilityColumn(SQLiteDatabase database) {
		if (tableExists(database, "BonusPersonaggi")) {
			database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'TRUE';", "BonusPersonaggi",
					"visibile"));
		}
	}


	/**
	 * Appends to the import query the rows of one content type, optionally preceded by a
	 * header row with the match/update/new counts and followed by a separator row.
	 */
	private String buildImportGroupQuery(String query, int order, String contentType, String title, String filter,
			int rowType, boolean withHeader, boolean withSeparator) {
		String filterClause;
		if (AppUtils.hasNonBlankText(filter)) {
			filterClause = " AND " + filter;
		} else {
			filterClause = "";
		}
		// GROUP BY id_esterno keeps one row per external id. Every UNION branch must list the same
		// 15 columns in this order.
		String rowsQuery = "SELECT _id, " + rowType
				+ " as recycler_tipo_gruppo_o_figlio, tipo_contenuto, soluzione, id_esterno, testo_est_1, testo_est_2, id_locale, testo_int_1, testo_int_2, 0 as countMatches, 0 as countUpdates, 0 as countNew, "
				+ order + " ordine, name_ascii FROM GestioneImport WHERE tipo_contenuto = '" + contentType + "'"
				+ filterClause + " GROUP BY id_esterno";
		// The separator sits one step after the group. The decrement below brings the value back
		// to order before the header offset is taken.
		int separatorOrder = order + 1;
		String separatorQuery = withSeparator
				? " UNION SELECT " + separatorOrder * -1
				+ " _id, 7 as recycler_tipo_gruppo_o_figlio, '' tipo_contenuto, '' soluzione, '' id_esterno, '' testo_est_1, '' testo_est_2, '' id_locale, '' testo_int_1, '' testo_int_2, '' as countMatches, '' as countUpdates, '' as countNew, "
				+ separatorOrder + " ordine, '' as name_ascii" : "";
		separatorOrder--;
		// With order 10 the header gets ordine 8 and _id -8, the rows ordine 10, and the separator
		// ordine 11 and _id -11. Synthetic rows take the negated ordine as _id, so changing one
		// offset moves both.
		int headerOrder = separatorOrder - 1 - 1;
		String headerQuery;
		if (withHeader) {
			String countQuery = "SELECT COUNT (_id) countTot FROM GestioneImport WHERE tipo_contenuto = '" + contentType
					+ "'" + filterClause;
			// The header is emitted only when countTot > 0, because the outer WHERE filters the
			// one-row count subquery. countTot applies the filter clause, but the three solution
			// counts match on tipo_contenuto alone.
			headerQuery = "SELECT " + headerOrder * -1 + " _id, 1 as recycler_tipo_gruppo_o_figlio, '" + contentType
					+ "' tipo_contenuto, '' soluzione, '' id_esterno, '" + title
					+ "' testo_est_1, '' testo_est_2, '' id_locale, countTot testo_int_1, '' testo_int_2, (SELECT COUNT(_id) FROM GestioneImport WHERE soluzione = '3_mantieni'    AND tipo_contenuto = '"
					+ contentType
					+ "') as countMatches, (SELECT COUNT(_id) FROM GestioneImport WHERE soluzione = '2_sovrascrivi'    AND tipo_contenuto = '"
					+ contentType
					+ "') as countUpdates, (SELECT COUNT(_id) FROM GestioneImport WHERE soluzione = '1_nuovo'    AND tipo_contenuto = '"
					+ contentType + "') as countNew, " + headerOrder + " ordine, '' as name_ascii FROM (" + countQuery
					+ ") WHERE countTot > 0 UNION ";
		} else {
			headerQuery = "";
		}
		StringBuilder builder;
		// An empty query starts the union, so no leading UNION is written. Plain UNION also drops
		// identical rows across branches.
		if (!query.equalsIgnoreCase("")) {
			builder = new StringBuilder();
			builder.append(" UNION ");
			builder.append(headerQuery);
			builder.append(rowsQuery);
		} else {
			builder = new StringBuilder();
			builder.append(headerQuery);
			builder.append(rowsQuery);
		}
		return query + builder.append(separatorQuery).toString();
	}


	/**
	 * Deletes the sources that are not referenced by the selected tables.
	 */
	public static void deleteUnusedSources(SQLiteDatabase database, String keepCondition, boolean keepSkills,
			boolean keepClasses, boolean keepSpells, boolean keepFeats, boolean keepItems, boolean keepHandbooks) {
		String where = "";
		if (keepSkills) {
			where = AppUtils.joinNonEmpty("", "_id NOT IN (SELECT so_pk FROM Abilita)", " AND ");
		}
		if (keepClasses) {
			where = AppUtils.joinNonEmpty(where, "_id NOT IN (SELECT so_pk FROM TipiPg)", " AND ");
		}
		if (keepSpells) {
			where = AppUtils.joinNonEmpty(where, "_id NOT IN (SELECT so_pk FROM Magie)", " AND ");
		}
		if (keepFeats) {
			where = AppUtils.joinNonEmpty(where, "_id NOT IN (SELECT so_pk FROM Talenti)", " AND ");
		}
		if (keepItems) {
			where = AppUtils.joinNonEmpty(where, "_id NOT IN (SELECT so_pk FROM Oggetti)", " AND ");
		}
		if (keepHandbooks) {
			where = AppUtils.joinNonEmpty(where,
					"_id NOT IN (SELECT valore_stat FROM Personaggi WHERE tipo_stat = 'sources_handbooks')", " AND ");
		}
		// keepCondition is pasted after "_id", so it must be a predicate fragment. For example "IN
		// (3,4)" keeps sources 3 and 4.
		if (AppUtils.hasNonBlankText(keepCondition)) {
			where = AppUtils.joinNonEmpty(where, "_id NOT IN (SELECT _id FROM Sources WHERE _id " + keepCondition + ")", " AND ");
		}
		// With no keep flags and no keepCondition, every source is deleted.
		database.execSQL(AppUtils.hasNonBlankText(where) ? "DELETE FROM Sources WHERE " + where : "DELETE FROM Sources");
	}


	private static void repairMissingLevels(SQLiteDatabase database) {
		if (!tablesExist(database, "Personaggi", "Livelli")) {
			return;
		}
		String characterIds = AppUtils.cursorStringColumnJoin(database.rawQuery("SELECT DISTINCT id_pg FROM Personaggi WHERE id_pg NOT IN ( SELECT DISTINCT ChiavePg FROM Livelli)",
				null), 0, true);
		// No character without levels means nothing to delete.
		if (!AppUtils.hasNonBlankText(characterIds)) {
			return;
		}
		deleteCharacters(database, characterIds);
	}


	/**
	 * Moves the quantity bonuses (type 7) into the new quantity column of the inventory.
	 */
	public static void migrateInventoryQuantity(SQLiteDatabase database) {
		if (tableExists(database, "Inventari")) {
			// Not guarded against an existing column, so this migration can run only once per
			// database.
			database.execSQL("ALTER TABLE Inventari ADD quantita INTEGER NOT NULL DEFAULT 1;");
			if (tablesExist(database, "BonusMalus", "BonusPersonaggi")) {
				// The EXISTS guard limits the update to inventory rows that hold a type-7 bonus.
				// Other rows keep the default 1 instead of taking the subquery's NULL on a NOT
				// NULL column.
				database.execSQL("UPDATE Inventari SET quantita =  (SELECT tabBonusPg.cariche_res FROM BonusMalus tabBonus, BonusPersonaggi tabBonusPg WHERE tabBonusPg.bo_pk = tabBonus._id  AND tabBonusPg.in_pk = Inventari._id AND tabBonus.tipo_bonus = 7 )  WHERE EXISTS (SELECT 'topomao'  FROM BonusMalus, BonusPersonaggi, Oggetti WHERE BonusPersonaggi.bo_pk = BonusMalus._id AND BonusMalus.og_pk = Oggetti._id AND BonusPersonaggi.in_pk = Inventari._id AND BonusMalus.tipo_bonus = 7)");
				// The copy above must run before these deletes, or the charge values are lost.
				database.execSQL("DELETE FROM BonusPersonaggi WHERE bo_pk IN  (SELECT _id FROM BonusMalus WHERE tipo_bonus = 7 )");
			}
		}
		if (tableExists(database, "BonusMalus")) {
			database.execSQL("DELETE FROM BonusMalus WHERE tipo_bonus = 7");
		}
	}


	private static void addFormulaModeColumn(SQLiteDatabase database) {
		if (!tablesExist(database, "BonusMalus")) {
			return;
		}
		database.execSQL("ALTER TABLE BonusMalus ADD resolFormulaMode INTEGER DEFAULT 0;");
	}


	/**
	 * Appends to the import query a row with the package title and info, if any.
	 */
	private String buildPacketHeaderQuery(String query, int order, boolean withSeparator) {
		String title = getSetting(getReadableDb(), true, "TitoloPacchetto");
		String info = getSetting(getReadableDb(), true, "InfoPacchetto");
		// No row is added when both title and info are empty. The info row and its separator
		// always use _id -1 and -2.
		if (!AppUtils.hasNonBlankText(title) && !AppUtils.hasNonBlankText(info)) {
			return query;
		}
		String infoText = info == null ? "" : info;
		String infoQuery = "SELECT -1 _id, 2 as recycler_tipo_gruppo_o_figlio, '' as tipo_contenuto, '' as soluzione, '' as id_esterno, '"
				+ AppUtils.escapeQuotes(title == null ? "" : title) + "' as testo_est_1, '" + AppUtils.escapeQuotes(infoText)
				+ "' as testo_est_2, '' as id_locale, '' as testo_int_1, '' as testo_int_2, '' as countMatches, '' as countUpdates, '' as countNew, "
				+ order + " ordine, '' as name_ascii";
		String separatorQuery = withSeparator
				? " UNION SELECT -2 as _id, 7 as recycler_tipo_gruppo_o_figlio, '' tipo_contenuto, '' soluzione, '' id_esterno, '' testo_est_1, '' testo_est_2, '' id_locale, '' testo_int_1, '' testo_int_2, '' as countMatches, '' as countUpdates, '' as countNew, "
				+ (order + 1) + " ordine, '' as name_ascii" : "";
		StringBuilder builder;
		if (!query.equalsIgnoreCase("")) {
			builder = new StringBuilder();
			builder.append(" UNION ");
		} else {
			builder = new StringBuilder();
		}
		return query + builder.append(infoQuery).append(separatorQuery).toString();
	}


	/**
	 * Returns an empty string when both texts are equal ignoring spaces, otherwise the first one.
	 */
	private static String blankIfSameIgnoringSpaces(String text, String other) {
		// Only plain spaces are stripped: "Long Sword" against "LongSword" gives "". A null on
		// either side returns text unchanged.
		if (text != null && other != null && text.replaceAll(" ", "").equals(other.replaceAll(" ", ""))) {
			return "";
		}
		return text;
	}


	/**
	 * Deletes the character feats whose granting bonus no longer exists (or is not activated).
	 */
	public static void deleteOrphanTalentLinks(SQLiteDatabase database, boolean onlyActivated, boolean cleanupBonuses,
			boolean cleanupFlag) {
		// A bopg_pk that is NULL or -1 marks a feat not granted by a bonus, and such feats are
		// kept. With onlyActivated, a bonus with zero activations counts as missing.
		database.execSQL("DELETE FROM Talenti_Pg WHERE bopg_pk IS NOT NULL  AND bopg_pk <> -1  AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi WHERE _id = bopg_pk"
				+ (onlyActivated ? " AND numero_attivazioni > 0" : "") + ")");
		if (cleanupBonuses) {
			cleanOrphanBonuses(database, false, true, cleanupFlag);
		}
	}


	public static void migrateQuantityBonusType(SQLiteDatabase database) {
		if (!tableExists(database, "BonusMalus")) {
			return;
		}
		// LIKE without wildcards works as a case-insensitive equality for ASCII text. Type 7 is
		// the quantity type that migrateInventoryQuantity later moves.
		database.execSQL("UPDATE BonusMalus SET tipo_bonus = 7 WHERE tipo_bonus = 5  AND chiave_bonus LIKE 'quantity'");
	}


	private static void addBonusItemCircoloColumn(SQLiteDatabase database) {
		database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "BonusOggetti", "circolo"));
	}


	private String buildDefaultImportQuery(String query, int order, String contentType, String title,
			String filter) {
		return buildImportGroupQuery(query, order, contentType, title, filter, 0, true, false);
	}


	private static void fixInventorySlots(SQLiteDatabase database) {
		database.execSQL("UPDATE Inventari  SET slot = 11  WHERE EXISTS (SELECT 'topomao' FROM Oggetti ogg WHERE ogg._id = Inventari.og_pk AND ogg.tipo IN (0,3))  AND slot > 1 ");
		database.execSQL("UPDATE Inventari  SET slot = 9  WHERE EXISTS (SELECT 'topomao' FROM Oggetti ogg WHERE ogg._id = Inventari.og_pk AND ogg.tipo = 1)  AND slot = 4 ");
		// This must follow the slot 4 to 9 move. Otherwise type-1 items just moved into slot 4
		// would be moved again to 9.
		database.execSQL("UPDATE Inventari  SET slot = 4  WHERE EXISTS (SELECT 'topomao' FROM Oggetti ogg WHERE ogg._id = Inventari.og_pk AND ogg.tipo = 1)  AND slot IN (2,3) ");
	}


	/**
	 * Fills name_ascii of the table from the given expression, then replaces accented
	 * characters in batches of 28.
	 */
	public static void normalizeAsciiNames(String table, String expression, String whereClause, SQLiteDatabase database) {
		if (!tablesExist(database, table)) {
			return;
		}
		// whereClause is appended raw after a space, so it must carry its own WHERE keyword.
		if (whereClause == null) {
			whereClause = "";
		}
		database.execSQL("UPDATE " + table + " SET name_ascii = " + expression + " " + whereClause);
		int next;
		// The 64 characters are replaced in slices [0,28), [28,56) and [56,64). The bounds 64 and
		// 63 must match the length of both strings.
		for (int start = 0; start < 64; start = next) {
			next = start + 28;
			int end = next - 1;
			if (end > 63) {
				end = 63;
			}
			end++;
			// The two strings are aligned position by position: each accented character maps to
			// the letter at the same index. Adding or removing a character in one without the
			// other shifts every later mapping.
			database.execSQL("UPDATE " + table + " SET name_ascii = " + buildReplaceExpression("name_ascii",
					"\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u0152\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u0153\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff"
							.substring(start, end),
					"AAAAAAECEEEEIIIIDNOOOOO0OUUUUYPsaaaaaaeceeeeiiiiOnooooo0ouuuuypy".substring(start, end)) + " "
					+ whereClause);
		}
	}


	private static void addIdTabContenutiColumn(SQLiteDatabase database) {
		database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "TipiPg",
				"id_tab_contenuti"));
	}


	private String buildCharactersImportQuery(String query, int order, String filter) {
		return buildImportGroupQuery(query, order, "#characters;", null, filter, 1, false, true);
	}


	/**
	 * Builds a " WHERE " or " AND " clause on the so_pk column, optionally qualified by a table alias.
	 */
	private static String buildSourceFilter(String alias, String condition, boolean useWhere) {
		boolean hasCondition = AppUtils.hasNonBlankText(condition);
		String empty = "";
		// An empty condition yields "" whatever useWhere is, so callers can always concatenate the
		// result. Alias "t" with "IN (1,2)" and useWhere false gives " AND t.so_pk IN (1,2)".
		if (!hasCondition) {
			return "";
		}
		String clause = (AppUtils.hasNonBlankText(alias) ? alias + "." : empty) + "so_pk " + condition;
		StringBuilder builder;
		String keyword;
		if (useWhere) {
			builder = new StringBuilder();
			keyword = " WHERE ";
		} else {
			builder = new StringBuilder();
			keyword = " AND ";
		}
		return builder.append(keyword).append(clause).toString();
	}


	private static void migrateBonusOggetti(SQLiteDatabase database) {
		if (!tableExists(database, "BonusOggetti")) {
			return;
		}
		moveTableRows(database, "BonusOggetti", "BonusMalus");
	}


	private static void addIdImportazioneColumn(SQLiteDatabase database) {
		if (tableExists(database, "Livelli")) {
			database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Livelli",
					"id_importazione"));
		}
	}


	/**
	 * Sets the content table id of the standard classes, matched by their localized name.
	 */
	private static void populateTipiPgContentIds(Context context, SQLiteDatabase database) {
		// Matching uses the localized names, so rows still stored under old names are only found
		// after renamePlayerTypeNames has run.
		String[] classNames = {context.getResources().getString(R.string.barbaro),
				context.getResources().getString(R.string.bardo), context.getResources().getString(R.string.chierico),
				context.getResources().getString(R.string.druido), context.getResources().getString(R.string.guerriero),
				context.getResources().getString(R.string.monaco), context.getResources().getString(R.string.paladino),
				context.getResources().getString(R.string.ranger), context.getResources().getString(R.string.ladro),
				context.getResources().getString(R.string.stregone), context.getResources().getString(R.string.mago),
				context.getResources().getString(R.string.psion),
				context.getResources().getString(R.string.guerrieropsichico),
				context.getResources().getString(R.string.spadaccinospirituale),
				context.getResources().getString(R.string.innato)};
		// This array is parallel to classNames: index i pairs a class name with its id. The loop
		// bound 15 must match both lengths. A name with no matching row updates nothing.
		int[] contentTableIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 41, 42, 43, 44};
		for (int i = 0; i < 15; i++) {
			String where = "Nome = ?";
			ContentValues values = new ContentValues();
			values.put("id_tab_contenuti", Integer.valueOf(contentTableIds[i]));
			database.update("TipiPg", values, where, new String[] {classNames[i]});
		}
	}


	public static int insertDice(SQLiteDatabase database, String name, String formula, boolean standalone) {
		ContentValues values = new ContentValues();
		values.put("Nome", name);
		values.put("name_ascii", AppUtils.removeAccentsChars(name, false));
		values.put("Formula", formula);
		values.put("last_modified", Long.valueOf(new Date().getTime()));
		values.put("Standalone", standalone ? "TRUE" : "FALSE");
		return (int) database.insert("Dadi", null, values);
	}


	public static boolean tableExists(SQLiteDatabase database, String table) {
		return tableExistsIn(false, database, table);
	}


	private static String buildSearchCondition(String condition) {
		return buildSourceFilter(null, condition, false);
	}


	private static void migrateCaricheOggetti(SQLiteDatabase database) {
		if (!tableExists(database, "CaricheOggetti")) {
			return;
		}
		moveTableRows(database, "CaricheOggetti", "BonusPersonaggi");
	}


	/**
	 * Returns the display name of the record with the given id in the given table, or the
	 * "not set" text when it is not found.
	 */
	public static String getRecordName(Context context, String table, long id, boolean external, boolean detailed) {
		SQLiteDatabase database = getInstance(context).getReadableDb();
		String notSet = context.getString(R.string.not_set);
		StringBuilder builder;
		String[] columns;
		switch (table) {
			case "TipiPg":
				columns = ClassesContract.COLUMN_NAMES;
				builder = new StringBuilder();
				break;
			case "Personaggi":
				return getCharacterName(context, (int) id, external);
			case "Sources":
				columns = SourcesContract.PROJECTION;
				builder = new StringBuilder();
				break;
			case "Dadi":
				columns = ListColumns.projection;
				builder = new StringBuilder();
				break;
			case "Magie":
				columns = MagicLabels.spellColumns;
				builder = new StringBuilder();
				break;
			case "Talenti":
				columns = DataColumns.columnNames;
				builder = new StringBuilder();
				break;
			case "Oggetti":
				columns = ItemColumns.COLUMNS;
				builder = new StringBuilder();
				break;
			case "Abilita":
				columns = SkillContract.PROJECTION;
				builder = new StringBuilder();
				break;
			default:
				// Unsupported tables fall back to the "not set" text.
				return notSet;
		}
		String where = builder.append("_id = ").append(id).toString();
		Cursor cursor = !external ? database.query(table, columns, where, null, null, null, null)
				: database.query("esterno." + table, columns, where, null, null, null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return notSet;
		}
		return formatRecordName(context, database, external, cursor, table, detailed);
	}


	private static void addDefaultVisibilityColumn(SQLiteDatabase database) {
		if (!tablesExist(database, "BonusMalus")) {
			return;
		}
		try {
			// The catch lets this step run on a database that already has the column. The value is
			// stored as the text 'TRUE'.
			database.execSQL("ALTER TABLE BonusMalus ADD default_visibility BOOLEAN DEFAULT 'TRUE';");
		} catch (SQLiteException e) {
			AppUtils.logDebug("MioDatabaseHelper.aggiungiColonnaDefaultVisibilityBonus(): catch su aggiunta colonna visibility, probabilmente gi\u00e0 creata (se stai aggiornando db molto vecchio \u00e8 possibile)");
		}
	}


	private static String buildTableSearchCondition(String alias, String condition) {
		return buildSourceFilter(alias, condition, false);
	}


	/**
	 * Renames the standard classes stored with their old names to the localized ones.
	 */
	private static void renamePlayerTypeNames(Context context, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("Nome", context.getResources().getString(R.string.psion));
		// Both old spellings map to the same localized name.
		database.update("TipiPg", values, "Nome = 'Psionic' OR Nome = 'Psionico'", null);
		ContentValues values1 = new ContentValues();
		values1.put("Nome", context.getResources().getString(R.string.guerriero));
		database.update("TipiPg", values1, "Nome = 'Warrior'", null);
		ContentValues values2 = new ContentValues();
		values2.put("Nome", context.getResources().getString(R.string.stregone));
		database.update("TipiPg", values2, "Nome = 'Wizard'", null);
		ContentValues values3 = new ContentValues();
		values3.put("Nome", context.getResources().getString(R.string.mago));
		database.update("TipiPg", values3, "Nome = 'Mage'", null);
		ContentValues values4 = new ContentValues();
		values4.put("Nome", context.getResources().getString(R.string.monaco));
		database.update("TipiPg", values4, "Nome = 'Monk'", null);
		ContentValues values5 = new ContentValues();
		values5.put("Nome", context.getResources().getString(R.string.barbaro));
		database.update("TipiPg", values5, "Nome = 'Barbarian'", null);
		ContentValues values6 = new ContentValues();
		values6.put("Nome", context.getResources().getString(R.string.bardo));
		database.update("TipiPg", values6, "Nome = 'Bard'", null);
		ContentValues values7 = new ContentValues();
		values7.put("Nome", context.getResources().getString(R.string.chierico));
		database.update("TipiPg", values7, "Nome = 'Cleric'", null);
		ContentValues values8 = new ContentValues();
		values8.put("Nome", context.getResources().getString(R.string.druido));
		database.update("TipiPg", values8, "Nome = 'Druid'", null);
	}


	public static Cursor queryClass(SQLiteDatabase database, boolean external, int classId) {
		return database.rawQuery("SELECT Nome, Descrizione, Url, TppkCheVieneSpecializzato, custom, id_tab_contenuti, edizione, MagiaCariche, MagiaCircoli, MagiaDivina, PoteriPsichici, so_pk FROM "
				+ (external ? "esterno." : "") + "TipiPg WHERE _id = " + classId, null);
	}


	/**
	 * Queries the active spells, filtered by spell if given, else by character, else by active spell id.
	 */
	private Cursor queryActiveSpells(Integer activeSpellId, Integer characterId, Integer spellId) {
		String activeSpellFilter = activeSpellId != null ? " AND tabMagieAttive._id = " + activeSpellId : "";
		// spellId takes precedence over characterId, which takes precedence over activeSpellId.
		// With all three null, every active spell is returned, newest first, then by name.
		String characterFilter = characterId != null ? " AND tabMagieAttive.p_pk = " + characterId : activeSpellFilter;
		String query = "SELECT tabMagieAttive._id, tabMagieAttive.p_pk, tabMagieAttive.m_pk, tabMagieAttive.activ_date, tabMagieAttive.tp_pk, tabMagieAttive.liv_classe, tabMagie.nome, tabMagie.colore, tabMagie.name_ascii FROM Magie_Attive tabMagieAttive, Magie tabMagie WHERE tabMagieAttive.m_pk = tabMagie._id"
				+ (spellId != null ? " AND tabMagieAttive.m_pk = " + spellId : characterFilter)
				+ " ORDER BY activ_date DESC, name_ascii";
		return getReadableDb().rawQuery(query, null);
	}


	private static void addDescrittoriColumn(SQLiteDatabase database) {
		database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} STRING;", "Magie", "descrittori"));
	}


	/**
	 * Checks whether the table exists in the main or in the attached external database.
	 */
	public static boolean tableExistsIn(boolean external, SQLiteDatabase database, String table) {
		// With external set, the lookup needs a database attached under the schema name esterno.
		// The name match is exact and case-sensitive.
		Cursor cursor = database.rawQuery("SELECT name FROM " + (external ? "esterno." : "")
				+ "sqlite_master WHERE type = 'table' AND name = '" + table + "';", null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		if (found) {
			return true;
		}
		return false;
	}

    // Column holding the edition key for each table; null means the table has none.
    public static final HashMap EDITION_COLUMNS = new HashMap() {
        {
            put("Sources", "ed_pk");
            put("TipiPg", "edizione");
            put("Talenti", "edizione");
            put("Abilita", "edizione");
            put("Magie", "edizione");
            put("Oggetti", "edizione");
            put("Dadi", null);
        }
    };


    public static Cursor queryMagieByIds(SQLiteDatabase database, String ids) {
        return queryLinkedClosure(database, "Magie", ids);
    }


    private static void migrateMagiePower(SQLiteDatabase database) {
        // The column has to exist before the copy below, and adding it a second time fails with a
        // duplicate column error, so this step runs once. Spells with power 0 or less leave
        // costo_potere NULL.
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER;", "TipiMagie", "costo_potere"));
        // Copy each spell's power into the new cost column
        Cursor cursor = database.rawQuery("SELECT _id, power FROM Magie WHERE power > 0", null);
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                ContentValues values = new ContentValues();
                values.put("costo_potere", cursor.getInt(1));
                // Every TipiMagie row with that id_magia gets the value.
                database.update("TipiMagie", values, "id_magia = " + cursor.getInt(0), null);
                values.clear();
                cursor.moveToNext();
            }
        }
        cursor.close();
    }


    private static void addIdTabContenutiToOggetti(SQLiteDatabase database) {
        // SQLite accepts NOT NULL in ALTER TABLE ADD only with a non-null default, which fills the
        // rows already present.
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "Oggetti",
                "id_tab_contenuti"));
    }


    public static boolean tablesExist(SQLiteDatabase database, String... tables) {
        for (String table : tables) {
            if (!tableExists(database, table)) {
                return false;
            }
        }
        return true;
    }


    // Returns how many rows were added when countInserted is set, otherwise 0.
    public static int insertMissingTalentBonuses(SQLiteDatabase database, boolean updateBonuses, boolean countInserted) {
        int countBefore;
        if (countInserted) {
            countBefore = countBonusPersonaggi(database);
        } else {
            countBefore = 0;
        }
        // One row is added for each bonus of each character feat that has none yet, and the NOT
        // EXISTS check makes a rerun add nothing. -1 marks no inventory, active-spell or level
        // origin. Charges start at the bonus value and activations at 0.
        database.execSQL("INSERT INTO BonusPersonaggi (bo_pk,in_pk,taPg_pk,mat_pk,liv_pk,cariche_res,p_pk,numero_attivazioni)  SELECT tabBonus._id idBonus, -1 , tabTalentiPg._id idTalPg, -1 , -1 , tabBonus.valore_bonus cariche, tabTalentiPg.p_pk , 0  FROM BonusMalus tabBonus, Talenti_Pg tabTalentiPg  WHERE tabTalentiPg.ta_pk = tabBonus.ta_pk AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi WHERE bo_pk = idBonus AND taPg_pk = idTalPg)");
        applyUpgradeSteps(database, false, true, true, false, false, false, false, updateBonuses, true);
        // Example: 40 rows before and 46 after returns 6. Without countInserted the result is
        // always 0.
        return countInserted ? countBonusPersonaggi(database) - countBefore : countBefore;
    }


    public static String buildBonusQuery(int characterId, int bonusPgId, boolean onlyActive, boolean onlyVisible,
            int[] types, String key, String excludedIds) {
        String keyFilter = "";
        // Ids below 0 turn off the character and bonus filters, and null types turns off the type
        // filter.
        String characterFilter = characterId > -1 ? " AND tabBonusPg.p_pk = " + characterId : "";
        String bonusPgFilter = bonusPgId > -1 ? " AND tabBonusPg._id = " + bonusPgId : "";
        String activeFilter = onlyActive ? " AND tabBonusPg.numero_attivazioni > 0" : "";
        String visibleFilter = onlyVisible ? " AND UPPER(tabBonusPg.visibile) = 'TRUE'" : "";
        // excludedIds goes into NOT IN as given, so it must be a comma-separated id list.
        String excludedFilter = AppUtils.hasNonBlankText(excludedIds) ? " AND tabBonusPg._id NOT IN (" + excludedIds + ") " : "";
        String typeFilter = types != null ? " AND tabBonus.tipo_bonus IN (" + AppUtils.joinIntsWithComma(types) + ")" : "";
        if (key != null) {
            // The key is quoted with sqlEscapeString, so quotes inside it cannot end the literal.
            String quotedKey = DatabaseUtils.sqlEscapeString(key);
            StringBuilder builder;
            // Type 2 is checked before type 1. When both are present, rows of type 11 match
            // whatever their key.
            if (AppUtils.containsInt(types, 2)) {
                builder = new StringBuilder();
                builder.append(" AND (tabBonus.chiave_bonus = ");
                builder.append(quotedKey);
                builder.append(" OR tabBonus.");
                builder.append("tipo_bonus");
                builder.append(" = ");
                builder.append(11);
                builder.append(")");
                keyFilter = builder.toString();
            } else if (AppUtils.containsInt(types, 1)) {
                // If the key maps to a bonus type, rows of that type also match, whatever their
                // chiave_bonus.
                Integer bonusType = bonusTypeForKey(key);
                keyFilter = bonusType != null
                        ? " AND (tabBonus.chiave_bonus = " + quotedKey + " OR tabBonus.tipo_bonus = " + bonusType + ")"
                        : " AND tabBonus.chiave_bonus = " + quotedKey;
            } else {
                builder = new StringBuilder();
                builder.append(" AND tabBonus.chiave_bonus = ");
                builder.append(quotedKey);
                keyFilter = builder.toString();
            }
        }
        // The join valBonus = tabDadi._id works because valore_bonus stores a Dadi row id, not the
        // number itself.
        // Rows are named as getBonusInfo names them: by the item, feat, active spell or class level
        // they come from, else by their own name; a feat's note is the row's description.
        return "SELECT *, COALESCE(col_como_nome_da_oggetto, col_como_nome_da_talento, col_como_nome_da_magia, col_como_nome_da_classe, nome_bonus_pg) nome, col_como_note_da_talento descrizione"
                + " FROM ( SELECT tabBonusPg._id, tabBonusPg.nome nome_bonus_pg, tabBonus.valore_bonus valBonus, tabBonus.tipo_bonus tipologia, tabBonusPg.numero_attivazioni attivazioni, tabDadi.Formula formulaDb, tabBonusPg.bo_pk, tabBonus.chiave_bonus, tabBonusPg.p_pk, tabBonusPg.in_pk, tabBonusPg.taPg_pk, tabBonusPg.mat_pk, tabBonusPg.liv_pk, tabBonus.livello_classe, tabBonus.og_pk, tabBonus.ta_pk, tabBonus.m_pk, tabBonus.tp_pk, tabBonus.circolo, tabBonus.default_visibility, tabBonus.resolFormulaMode, tabBonus.activ_mode_min, tabBonus.activ_mode_max, tabBonus.giornaliera, tabBonus.activationMode, tabBonus.differenza_set, tabBonus.note_bonus, tabBonusPg.cariche_res, tabBonusPg.visibile, tabBonusPg.formula_prerisolta FROM BonusMalus tabBonus, BonusPersonaggi tabBonusPg, Dadi tabDadi WHERE tabBonus._id = tabBonusPg.bo_pk AND valBonus = tabDadi._id"
                + characterFilter + bonusPgFilter + activeFilter + visibleFilter + excludedFilter + typeFilter + keyFilter
                + " ORDER BY chiave_bonus, bo_pk, in_pk, taPg_pk, mat_pk, liv_pk ) selBonus LEFT JOIN (SELECT tabTalentiPg._id id_taPgPk, tabBonus.livello_classe as livello_classe_padre_1            , tabBonusPg.mat_pk as col_bonus_padre_matpk            , tabBonusPg.liv_pk as col_bonus_padre_livpk FROM BonusMalus tabBonus, BonusPersonaggi tabBonusPg, Talenti_Pg tabTalentiPg WHERE tabBonusPg._id = tabTalentiPg.bopg_pk AND tabBonus._id = tabBonusPg.bo_pk ) selBonusPadre_Talento ON selBonus.taPg_pk = selBonusPadre_Talento.id_taPgPk LEFT JOIN (SELECT _id as idMagiaAttiva,tp_pk as col_como_talento_magia_tppk,liv_classe as col_como_talento_magia_liv_cl FROM Magie_Attive ) selBonusPadre_TalentoDaMagia ON selBonusPadre_Talento.col_bonus_padre_matpk = selBonusPadre_TalentoDaMagia.idMagiaAttiva LEFT JOIN (SELECT _id as idLivello,ChiaveTipoPg as col_como_talento_classe_tppk FROM Livelli ) selBonusPadre_TalentoDaLivClasse ON selBonusPadre_Talento.col_bonus_padre_livpk = selBonusPadre_TalentoDaLivClasse.idLivello LEFT JOIN (SELECT tabTalentiPg._id idTalentoPg, tabClassi._id as col_como_talento_tppk FROM TipiPg tabClassi, Talenti_Pg tabTalentiPg WHERE tabClassi._id = tabTalentiPg.tp_pk ) selTalentiClassi ON selBonus.taPg_pk = selTalentiClassi.idTalentoPg LEFT JOIN (SELECT tabMagAtt._id as idMagiaAttiva, tabMagAtt.tp_pk as col_como_magia_tppk            ,tabMagAtt.liv_classe as col_como_magia_liv_cl            ,tabMagie.nome as col_como_nome_da_magia FROM Magie_Attive tabMagAtt, Magie tabMagie WHERE tabMagie._id = tabMagAtt.m_pk ) selMagieAttive ON selBonus.mat_pk = selMagieAttive.idMagiaAttiva LEFT JOIN (SELECT tabLivelli._id idLivello, tabClassi._id as col_como_classe_tppk, tabClassi.Nome as col_como_nome_da_classe FROM TipiPg tabClassi, Livelli tabLivelli WHERE tabClassi._id = tabLivelli.ChiaveTipoPg ) selLivelliClassi ON selBonus.liv_pk = selLivelliClassi.idLivello LEFT JOIN (SELECT tabTalentiPg._id idTalPg, tabTalenti.nome as col_como_nome_da_talento, tabTalentiPg.descrizione_istanza_feat as col_como_note_da_talento, tabTalentiPg.origine as col_como_origin_talento FROM Talenti tabTalenti, Talenti_Pg tabTalentiPg WHERE tabTalenti._id = tabTalentiPg.ta_pk ) selTalentiPg ON selBonus.taPg_pk = selTalentiPg.idTalPg LEFT JOIN (SELECT tabInvent._id idInventario, tabInvent.slot, tabOggetti.nome as col_como_nome_da_oggetto FROM Inventari tabInvent, Oggetti tabOggetti WHERE tabOggetti._id = tabInvent.og_pk ) selSlotInventari ON selBonus.in_pk = selSlotInventari.idInventario";
    }


    public static Cursor runBonusQuery(SQLiteDatabase database, Boolean flag) {
        return database.rawQuery(buildDiceCategoryQuery(flag), null);
    }


    private static void addLivelloClasseToBonusMalus(SQLiteDatabase database) {
        // The table check lets this step run on databases that never had BonusMalus.
        if (tableExists(database, "BonusMalus")) {
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusMalus",
                    "livello_classe"));
        }
    }


    // Reads the stat value either from the cursor row or from the given stat; null when only selected stats are wanted and it is not selected.
    private static String getStatValue(Context context, boolean fromCursor, Cursor cursor, Bonus2 stat, boolean onlySelected) {
        if (!fromCursor && stat == null) {
            return null;
        }
        String value;
        boolean selected;
        if (fromCursor) {
            value = cursor.getString(cursor.getColumnIndex("valore_stat"));
            // The flag is read as text and counts as selected only for "TRUE", in any letter case.
            selected = cursor.getString(cursor.getColumnIndex("stat_selezionata")).equalsIgnoreCase("TRUE");
        } else {
            value = stat.resolveFormula(true, false, context, null).toFormulaString();
            selected = stat.isVisible();
        }
        if (onlySelected && !selected) {
            return null;
        }
        return value;
    }


    public static Cursor queryParentClasses(SQLiteDatabase database, boolean external, int specializationId) {
        String prefix;
        if (external) {
            // esterno is a schema name, so the external variant needs a second database attached
            // under that name.
            prefix = "esterno.";
        } else {
            prefix = "";
        }
        return database.rawQuery("SELECT TipiPg.Nome, TipiPg._id, TipiPg.name_ascii FROM " + prefix + "TipiPg, " + prefix
                + "Specializzazioni_classi WHERE TipiPg._id = Specializzazioni_classi.Tppk_Classe AND Specializzazioni_classi.Tppk_Specializzazione = "
                + specializationId + " ORDER BY TipiPg.name_ascii", null);
    }


    /**
     * Must run only once. Afterwards valore_bonus holds Dadi row ids, and a second pass would wrap
     * those ids as formulas.
     */
    private static void recalculateBonusValues(SQLiteDatabase database) {
        if (tablesExist(database, "BonusMalus", "Dadi")) {
            // the number and currency types (1, 9, 10, 2, 11), read with only the columns that schema 84 has
            Cursor bonusCursor = database.rawQuery("SELECT _id, valore_bonus, og_pk, ta_pk FROM BonusMalus WHERE tipo_bonus IN (1, 9, 10, 2, 11)", null);
            if (bonusCursor != null && bonusCursor.moveToFirst()) {
                for (int i = 0; i < bonusCursor.getCount(); i++) {
                    int bonusId = bonusCursor.getInt(bonusCursor.getColumnIndex("_id"));
                    int bonusValue = bonusCursor.getInt(bonusCursor.getColumnIndex("valore_bonus"));
                    // The dice row is named after the item when og_pk >= 0, else after the feat
                    // when ta_pk >= 0, else left empty.
                    int objectId = bonusCursor.getInt(bonusCursor.getColumnIndex("og_pk"));
                    int talentId = bonusCursor.getInt(bonusCursor.getColumnIndex("ta_pk"));
                    // Store the old value as a dice formula and point the bonus at the new dice row
                    int diceId = insertDice(database, objectId >= 0 ? getItemName(database, false, objectId) : talentId >= 0 ? getTalentName(database, false, talentId) : "",
                            "" + bonusValue, false);
                    String whereClause = "_id = " + bonusId;
                    ContentValues updateData = new ContentValues();
                    // Example: a value of 2 becomes a Dadi row with Formula "2", say id 57, and
                    // valore_bonus becomes 57.
                    updateData.put("valore_bonus", diceId);
                    database.update("BonusMalus", updateData, whereClause, null);
                    bonusCursor.moveToNext();
                }
            }
        }
    }


    private static void addSpellbookMulticlass(SQLiteDatabase database) {
        if (!tablesExist(database, "Livelli")) {
            return;
        }
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT 'FALSE';", "Livelli",
                "spellbook_multiclass"));
    }


    private void resetTemporaryModifiers() {
        clearTemporaryModifiers(getDatabase());
    }


    public static void createDadiTable(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} STRING NOT NULL, {3} STRING NOT NULL, {4} BOOLEAN NOT NULL DEFAULT 'FALSE', {5} INTEGER DEFAULT -1, {6} INTEGER DEFAULT -1, {7} STRING);",
                "Dadi", "_id", "Nome", "Formula", "Standalone", "id_importazione", "last_modified", "name_ascii"));
    }


    // Returns the formula without its PROF/CIRCLE/STAT markers if what is left is a plain integer, else null.
    public static String extractConstant(String formula) {
        // Markers are removed wherever they appear, and the rest must then parse as an int.
        // Example: "PROF|3" gives "3" and "-2" stays "-2". "1d6" and "" give null, as does a
        // number beyond int range.
        String stripped = formula.replace("PROF", "").replace("CIRCLE", "").replace("STAT", "").replace("|", "");
        try {
            Integer.parseInt(stripped);
            return stripped;
        } catch (NumberFormatException ex) {
            return null;
        }
    }


    public static String buildImageQuery(int characterId, String statType, boolean external) {
        return "SELECT immagine FROM " + (external ? "esterno." : "") + "Personaggi WHERE id_pg = " + characterId + " AND tipo_stat = "
                + DatabaseUtils.sqlEscapeString(statType);
    }


    public static String getLocalSetting(SQLiteDatabase database, String key) {
        return getSetting(database, false, key);
    }


    private static void addMagiePreparabiliFifth(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Livelli",
                "magie_preparabili_fifth"));
    }


    // Bonus type that applies to every stat of the key's kind: 9 (all ability scores) for an
    // ability, 10 (all saves) for a saving throw, null otherwise.
    private static Integer bonusTypeForKey(String key) {
        if (AbilityStatPicker.isAbility(key)) return 9;
        if (PowerCostMatcher.isSavingThrow(key)) return 10;
        return null;
    }


    // The stat keys of CharacterStat, each quoted for an SQL IN list.
    private static String quotedStatKeys() {
        String keys = "";
        for (Object key : CharacterStat.ALL_STAT_KEYS) keys = AppUtils.joinNonEmpty(keys, DatabaseUtils.sqlEscapeString("" + key), ", ");
        return keys;
    }


    private static void clearTemporaryModifiers(SQLiteDatabase database) {
        // Only stats among quotedStatKeys that have a type-6 bonus keyed to that stat with at
        // least one activation are reset to 0.
        database.execSQL("UPDATE Personaggi SET modificatore_temp = 0 WHERE _id IN  ( SELECT tabPg._id  FROM Personaggi tabPg, BonusPersonaggi tabBonusPg, BonusMalus tabBonus WHERE tabBonusPg.bo_pk = tabBonus._id AND tabBonusPg.p_pk = tabPg.id_pg AND tabBonus.tipo_bonus = 6 AND tabBonus.chiave_bonus = tabPg.tipo_stat AND tabBonus.chiave_bonus IN ("
                + quotedStatKeys() + ") AND tabBonusPg.numero_attivazioni > 0)");
    }


    public static void createEdizioniTable(Context context, SQLiteDatabase database) {
        // Custom defaults to TRUE for user-added editions. The two built-in rows use fixed ids 0
        // and 1 with Custom false.
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY, {2} STRING NOT NULL, {3} BOOLEAN NOT NULL DEFAULT TRUE);",
                "Edizioni", "_id", "Nome", "Custom"));
        insertEdition(database, 0, context.getString(R.string.edition_third_name), false);
        insertEdition(database, 1, context.getString(R.string.edition_fifth_name), false);
    }


    public static synchronized CharacterDatabase getInstance(Context context) {
        // The application context means the shared instance never holds on to an Activity. Being
        // synchronized keeps two threads from creating two helpers.
        if (instance == null) {
            instance = new CharacterDatabase(context.getApplicationContext());
        }
        return instance;
    }


    public static String buildSpecializedLevelsQuery(int characterId, boolean includeSpecializations) {
        String query = "SELECT TipiPg.Nome, Livelli.Livello, TipiPg._id, TipiPg.TppkCheVieneSpecializzato, Livelli.tppk_specializzato, TipiPg.name_ascii FROM Livelli , TipiPg WHERE Livelli.ChiaveTipoPg = TipiPg._id AND Livelli.ChiavePg = "
                + characterId + " AND (TipiPg.TppkCheVieneSpecializzato = -1 OR TipiPg.TppkCheVieneSpecializzato = 1";
        StringBuilder builder;
        String closing;
        // Without specializations the filter keeps types -1 and 1. With them it ends "= 1 OR
        // TipiPg.TppkCheVieneSpecializzato = 0)". Sorting on that column first groups the rows by
        // type.
        if (!includeSpecializations) {
            builder = new StringBuilder();
            builder.append(query);
            closing = ")";
        } else {
            builder = new StringBuilder();
            builder.append(query);
            builder.append(" OR ");
            builder.append("TipiPg");
            builder.append(".");
            builder.append("TppkCheVieneSpecializzato");
            closing = " = 0)";
        }
        return builder.append(closing).toString() + " ORDER BY TipiPg.TppkCheVieneSpecializzato, TipiPg.name_ascii";
    }


    // Builds a comma-separated list of the classes linked to the given class, or null if there are none.
    public static String getClassNames(SQLiteDatabase database, boolean external, Context context, int classId, boolean withLabel) {
        String text;
        if (withLabel) {
            text = context.getString(R.string.class_links) + " ";
        } else {
            text = "";
        }
        Cursor cursor = queryPlayerType(database, external, classId);
        boolean found = cursor.moveToFirst();
        String result = null;
        if (found) {
            int specializationMode = cursor.getInt(cursor.getColumnIndex("TppkCheVieneSpecializzato"));
            int row = 0;
            Cursor linkedCursor;
            // Class type -1 lists linked classes, type 0 lists the classes it specializes, and
            // type 1 lists those followed by the linked ones in one list. Any other type returns
            // null.
            if (specializationMode != -1) {
                if (specializationMode != 0) {
                    if (specializationMode == 1) {
                        Cursor parentCursor = queryParentClasses(database, external, classId);
                        // added carries over into the linked-class loop so a comma separates the
                        // two lists. Example: parent "A" and linked "B" give the label followed by
                        // "A, B".
                        int added;
                        if (parentCursor.moveToFirst()) {
                            result = text;
                            added = 0;
                            for (int parentRow = 0; parentRow < parentCursor.getCount(); parentRow++) {
                                if (added > 0) {
                                    result = result + ", ";
                                }
                                result = result + parentCursor.getString(parentCursor.getColumnIndex("Nome"));
                                added++;
                                parentCursor.moveToNext();
                            }
                        } else {
                            added = 0;
                        }
                        parentCursor.close();
                        linkedCursor = queryLinkedClassi(database, external, classId, true, true);
                        if (linkedCursor.moveToFirst()) {
                            // When no parent was found, the list starts from the bare label.
                            // result stays null when neither list has rows, so the label alone is
                            // never returned.
                            if (result != null) {
                                text = result;
                            }
                            for (; row < linkedCursor.getCount(); row++) {
                                if (added > 0) {
                                    text = text + ", ";
                                }
                                text = text + linkedCursor.getString(linkedCursor.getColumnIndex("Nome"));
                                added++;
                                linkedCursor.moveToNext();
                            }
                            result = text;
                        }
                        linkedCursor.close();
                    }
                } else {
                    linkedCursor = queryParentClasses(database, external, classId);
                    if (linkedCursor.moveToFirst()) {
                        int added = 0;
                        for (; row < linkedCursor.getCount(); row++) {
                            if (added > 0) {
                                text = text + ", ";
                            }
                            text = text + linkedCursor.getString(linkedCursor.getColumnIndex("Nome"));
                            added++;
                            linkedCursor.moveToNext();
                        }
                        result = text;
                    }
                    linkedCursor.close();
                }
            } else {
                linkedCursor = queryLinkedClassi(database, external, classId, true, true);
                if (linkedCursor.moveToFirst()) {
                    int added = 0;
                    for (; row < linkedCursor.getCount(); row++) {
                        if (added > 0) {
                            text = text + ", ";
                        }
                        text = text + linkedCursor.getString(linkedCursor.getColumnIndex("Nome"));
                        added++;
                        linkedCursor.moveToNext();
                    }
                    result = text;
                }
                linkedCursor.close();
            }
        }
        cursor.close();
        return result;
    }


    public static String getSetting(SQLiteDatabase database, boolean external, String key) {
        Cursor cursor = database.rawQuery("SELECT Valore FROM " + (external ? "esterno." : "") + "Settings WHERE Chiave = ?",
                new String[] { key });
        // Only the first matching row is read, and a missing key gives null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }


    private static void addNameAsciiColumn(String table, String sourceColumn, SQLiteDatabase database) {
        if (!tablesExist(database, table)) {
            return;
        }
        addColumnIfMissing(database, table, "name_ascii", "STRING");
        // The column must exist before normalizeAsciiNames fills it from sourceColumn.
        normalizeAsciiNames(table, sourceColumn, null, database);
    }


    public static String getEditionColumn(String table) {
        HashMap editionColumns = CharacterDatabase.EDITION_COLUMNS;
        // This uses containsKey rather than a null check: Dadi maps to null and returns null,
        // while tables that are not listed fall back to "edition_pk".
        if (editionColumns.containsKey(table)) {
            return (String) editionColumns.get(table);
        }
        return "edition_pk";
    }


    public static String buildMagieQuery(String joinClause, String whereClause, int edition, String sourceIds) {
        String query = (joinClause != null
                ? "SELECT DISTINCT Magie._id, Magie.nome, Magie.descrizione, Magie.colore, Magie.componenti, Magie.scuola, Magie.name_ascii FROM Magie"
                + joinClause
                : "SELECT DISTINCT Magie._id, Magie.nome, Magie.descrizione, Magie.colore, Magie.componenti, Magie.scuola, Magie.name_ascii FROM Magie")
                + " WHERE edizione = " + edition;
        // whereClause is appended as raw SQL after AND, so it must be a complete condition.
        String filtered = (AppUtils.hasNonBlankText(whereClause) ? query + " AND " + whereClause : query) + buildSoPkAnd("Magie", sourceIds);
        return filtered + " ORDER BY name_ascii";
    }


    // Follows the bonus links between spells and feats, level by level, until no new ids are found (at most 19 levels).
    private static Cursor queryLinkedClosure(SQLiteDatabase database, String table, String ids) {
        // Blank or null ids give null rather than an empty cursor, as does a query that returns no
        // rows.
        if (!AppUtils.hasNonBlankText(ids)) {
            return null;
        }
        // For Magie, type-3 rows keyed by m_pk lead to feat ids in chiave_bonus, and type-4 rows
        // keyed by ta_pk lead back to spell ids. Talenti walks the same pair in reverse.
        boolean isMagie = table.equals("Magie");
        String sourceColumn = "m_pk";
        int linkType = 3;
        String targetColumn = "ta_pk";
        int backLinkType = 4;
        if (!isMagie) {
            if (!table.equals("Talenti")) {
                linkType = -1;
                sourceColumn = null;
                targetColumn = null;
                backLinkType = -1;
            } else {
                linkType = 4;
                backLinkType = 3;
                targetColumn = "m_pk";
                sourceColumn = "ta_pk";
            }
        }
        // ids is pasted into the IN list as is, so it must already be a comma-separated id list
        // such as "3,7".
        String withClause = " WITH querySelezione_0 AS (SELECT _id as idQuerySel FROM " + table + " WHERE idQuerySel IN (" + ids
                + "))";
        String selectClause = new StringBuilder().append(" SELECT ").append("idQuerySel").append(" FROM querySelezione_0")
                .toString();
        String subqueries = "";
        Cursor cursor = null;
        String unions = "";
        int done = 0;
        int previousCount = 0;
        // Each pass adds one link step and one back-link step to the WITH chain and reruns the
        // whole query. It stops once a pass adds no new ids or after depth 19, so chains longer
        // than that are cut off.
        for (int depth = 1; done == 0 && depth < 20; depth++) {
            subqueries = subqueries + "       , queryCollegamenti_" + depth
                    + " AS                    (SELECT chiave_bonus AS idQueryColl FROM BonusMalus,querySelezione_"
                    + (depth - 1) + "                    WHERE tipo_bonus = " + linkType + " AND " + sourceColumn
                    + " = idQuerySel)\t\t, querySelezione_" + depth
                    + " AS                    (SELECT chiave_bonus AS idQuerySel FROM BonusMalus,queryCollegamenti_"
                    + depth + "                    WHERE tipo_bonus = " + backLinkType + " AND " + targetColumn + " = idQueryColl)";
            unions = unions + " UNION SELECT idQuerySel FROM querySelezione_" + depth;
            String query = withClause + subqueries + selectClause + unions;
            // Each pass opens a new cursor, so the one from the previous pass is closed first. The
            // returned cursor belongs to the caller.
            if (cursor != null) {
                cursor.close();
            }
            cursor = database.rawQuery(query, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int count = cursor.getCount();
            // UNION drops duplicate ids, so an unchanged row count means the last step found
            // nothing new. Example: ids "3" reaching one more spell gives 2 rows at depth 1; if
            // depth 2 still gives 2 rows, the loop ends.
            if (count == previousCount) {
                done = 1;
            } else {
                previousCount = count;
            }
        }
        return cursor;
    }


    private static final String SIGN_AND = " AND ";

    private static final String SIGN_WHERE = " WHERE ";

    private static final String SIGN_LIKE = " LIKE ";

    private static final String SIGN_EQUAL = " = ";

    private static final String SIGN_QUOTE = "'";

    private static final String COL_MI_TIPO_BONUS = "tipo_bonus";

    private static final String COLUMN__ID = "_id";

    private static final String TABLE_BONUS_PG = "BonusPersonaggi";

    private static final String TABLE_BONUS_MI = "BonusMalus";

    // updateStackableItems uses this same value as a literal in its IN (3,4) list.
    private static final int TIPO_BONUS_TIRO_DANNO = 4;

    // OPT_IDSPELL_1, COL_SPELL_ID_MI and COL_MAGIE_PREFERITE_PKSPELL all name the column m_pk,
    // each in a different table.
    private static final String OPT_IDSPELL_1 = "m_pk";

    private static final String OPT_KEYBON = "chiave_bonus";


    private static final String COL_SPELL_ID_MI = "m_pk";


    private static final String COL_CHARACTER_ID_PERSONAGGI = "id_pg";

    private static final String COL_CHARACTER_ID_PG = "p_pk";

    private static final String COL_PCLASS_ID_ATTIVAZIONI = "tp_pk";

    private static final String COL_STATA_SOURCE_ID = "id_importazione";


    private static final String ACTIVATED_SPELLS_DATE = "activ_date";


    private static final String TABLE_AP = "AbilitaPg";

    private static final String COL_MAGIE_PREFERITE_PKSPELL = "m_pk";


    public static void updateStackableItems(SQLiteDatabase db) {

        db.execSQL("UPDATE Inventari SET stackable = 'TRUE'");
        // The order matters: every item is reset to stackable first, then items carrying a type 3
        // or 4 bonus whose remaining charges differ from the bonus value are marked not stackable.
        db.execSQL("UPDATE Inventari SET stackable= 'FALSE'  WHERE _id IN (SELECT tabBonPg.in_pk FROM BonusMalus tabBon, BonusPersonaggi tabBonPg "
                + " WHERE tabBonPg.bo_pk = tabBon._id AND tabBon.tipo_bonus IN (3,4) "
                + " AND tabBonPg.cariche_res <> tabBon.valore_bonus)");

    }



    /**
     * Adds the note_inventario column to the Inventari table.
     *
     * @param db The SQLite database
     */
    private static void addInventoryNoteColumn(SQLiteDatabase db) {
        if (!tablesExist(db, "Inventari")) {
            return;
        }

        db.execSQL("ALTER TABLE Inventari ADD note_inventario STRING;");
    }



    // Only integer 0 and 1 are converted to 'FALSE'/'TRUE'; other values are left as they are.
    // row.clear() after each update stops the previous column from being written in the next one.
    private static void convertBooleanFlagsToText(SQLiteDatabase db) {
        ContentValues row = new ContentValues();

        // Update Talenti
        row.put("metamagia", "FALSE");
        db.update("Talenti", row, "metamagia = 0", null);
        row.clear();
        row.put("utilizzabile", "FALSE");
        db.update("Talenti", row, "utilizzabile = 0", null);
        row.clear();
        row.put("a_volonta", "FALSE");
        db.update("Talenti", row, "a_volonta = 0", null);
        row.clear();

        row.put("metamagia", "TRUE");
        db.update("Talenti", row, "metamagia = 1", null);
        row.clear();
        row.put("utilizzabile", "TRUE");
        db.update("Talenti", row, "utilizzabile = 1", null);
        row.clear();
        row.put("a_volonta", "TRUE");
        db.update("Talenti", row, "a_volonta = 1", null);
        row.clear();

        // Update Magie
        row.put("res_spell", "FALSE");
        db.update("Magie", row, "res_spell = 0", null);
        row.clear();
        row.put("res_spell", "TRUE");
        db.update("Magie", row, "res_spell = 1", null);
        row.clear();

        // Update Abilita
        row.put("senza_addestram", "FALSE");
        db.update("Abilita", row, "senza_addestram = 0", null);
        row.clear();
        row.put("senza_addestram", "TRUE");
        db.update("Abilita", row, "senza_addestram = 1", null);
        row.clear();
    }



    /** Runs buildSpellBookQuery: the character's spell-book entries with the same filters. */
    public Cursor queryCharacterSpells(int pgId, String level, String metaFilter, String additionalJoin, String additionalAnd, String soPkAnd) {
        return getReadableDb().rawQuery(buildSpellBookQuery(pgId, level, metaFilter, additionalJoin, additionalAnd, soPkAnd), null);
    }


    /**
     * Builds the spell-book query used when displaying a character's saved spells.
     *
     * <p>The optional {@code metaFilter} can be {@code null} for base spells only,
     * the literal {@code "all"} for every entry, or a concrete metamagic id.</p>
     *
     * @param pgId           The character id whose spell book is being queried.
     * @param level          Optional spell level filter.
     * @param metaFilter     Optional metamagic filter.
     * @param additionalJoin Optional text appended after the FROM tables.
     * @param additionalAnd  Optional extra condition.
     * @param soPkAnd        Optional condition on the spell source id.
     * @return A complete SQL query for the spell book.
     */
    public static String buildSpellBookQuery(final int pgId, final String level, final String metaFilter, final String additionalJoin, final String additionalAnd, final String soPkAnd) {
        // The two branches differ only in appending additionalJoin right after "TipiPg", so it
        // must start with a comma or a JOIN keyword. magiaEstemporanea is 1 when TipiMagie links
        // the spell to the book entry's class, and 2 otherwise.
        String rawQuery = (additionalJoin != null ? "SELECT DISTINCT LibroMagie._id, Magie.nome, Magie.descrizione, Magie.colore, "
                + "Magie.scuola, LibroMagie.circolo, Magie.componenti, TipiPg.TppkCheVieneSpecializzato, TipiPg.Nome AS Nome_della_Classe, "
                + "TipiPg._id AS Tppk_della_Classe, "
                + "(SELECT CASE (SELECT 'topomao' FROM TipiMagie "
                + "WHERE " + "TipiMagie.id_tipoPg = TipiPg._id AND TipiMagie.id_magia = Magie._id) WHEN 'topomao' THEN 1 ELSE 2 END "
                + ") as magiaEstemporanea , "
                + "Magie.name_ascii, LibroMagie.visibilm_utilizz FROM LibroMagie, Magie, TipiPg" + additionalJoin
                : "SELECT DISTINCT LibroMagie._id, Magie.nome, Magie.descrizione, Magie.colore, Magie.scuola, LibroMagie.circolo,"
                + " Magie.componenti, TipiPg.TppkCheVieneSpecializzato, TipiPg.Nome AS Nome_della_Classe, TipiPg._id AS Tppk_della_Classe,"
                + " (SELECT CASE (SELECT 'topomao' FROM TipiMagie WHERE TipiMagie.id_tipoPg = TipiPg._id "
                + "AND TipiMagie.id_magia = Magie._id) WHEN 'topomao' THEN 1 ELSE 2 END ) as magiaEstemporanea ,"
                + " Magie.name_ascii, LibroMagie.visibilm_utilizz "
                + "FROM LibroMagie, Magie, TipiPg")
                + " WHERE LibroMagie.id_magia = Magie._id AND LibroMagie.id_pg = " + pgId + " AND TipiPg._id = LibroMagie.id_tipoPg";

        if ((level != null) && !level.equalsIgnoreCase("")) {
            rawQuery += " AND LibroMagie.circolo = " + level;
        }

        if ((additionalAnd != null) && !additionalAnd.equalsIgnoreCase("")) {
            rawQuery += " AND " + additionalAnd;
        }

        // A null filter keeps only base entries and "all" (any case) adds no condition. Any other
        // value is inserted unquoted, so it must be a numeric id.
        if (metaFilter == null) {
            rawQuery += " AND LibroMagie.meta IS NULL";
        } else if (!metaFilter.equalsIgnoreCase("all")) {
            rawQuery += " AND LibroMagie.meta = " + metaFilter;
        }

        // soPkAnd follows "Magie.so_pk " directly and must be an operator fragment like "IN
        // (1,2)". Classes flagged for circle magic or psychic powers pass regardless of source.
        if (AppUtils.hasNonBlankText(soPkAnd)) {
            rawQuery += " AND ( UPPER (TipiPg.MagiaCircoli) = 'TRUE' OR UPPER (TipiPg.PoteriPsichici) = 'TRUE'";
            rawQuery += " OR Magie.so_pk ";
            rawQuery += soPkAnd;
            rawQuery += ")";
        }

        // SQLite sorts NULL first in ascending order, so base spells (meta NULL) come before
        // metamagic entries.
        rawQuery += " ORDER BY LibroMagie.meta, Nome_della_Classe, LibroMagie.circolo, Magie.name_ascii";

        return rawQuery;
    }



    /**
     * Splits one unit off a stackable inventory item.
     * <p>
     * When the stack holds more than one unit, the existing row is updated with
     * a quantity of one and a new inventory row is created with the remaining quantity.
     *
     * @param itemId          The inventory item identifier.
     * @return true when a stack has been split, false otherwise.
     */
    private boolean consumeStackableItem(final int itemId) {
        // This returns true only when a stack with quantity above 1 was split. For example,
        // quantity 5 leaves this row at 1 and adds a row holding 4, with the same character, slot
        // and note.
        if (itemId < 0) {
            return false;
        }

        Cursor cursorItem = getInventoryItem(itemId);
        if (!cursorItem.moveToFirst()) {
            cursorItem.close();
            return false;
        }

        int qta = cursorItem.getInt(cursorItem.getColumnIndex("quantita"));
        int p_pk = cursorItem.getInt(cursorItem.getColumnIndex("p_pk"));
        int old_id = cursorItem.getInt(cursorItem.getColumnIndex("_id"));
        int slot = cursorItem.getInt(cursorItem.getColumnIndex("slot"));
        String stackabileStr = cursorItem.getString(cursorItem.getColumnIndex("stackable"));
        String note = cursorItem.getString(cursorItem.getColumnIndex("note_inventario"));

        boolean stackabile = stackabileStr.equalsIgnoreCase("TRUE");
        cursorItem.close();
        if (!stackabile) {
            return false;
        }

        // newQta stays null for a quantity of 0 or 1, so no copy is created.
        Integer newQta = null;
        if (qta > 1) {
            newQta = 1;
        }

        // Aggiorna la quantità
        updateItemQuantity(itemId, newQta, false);

        // Crea una copia del bene con la quantità restante
        if (newQta != null) {
            addInventoryItem(old_id, p_pk, 0, slot, qta - 1, true, note);
            return true;
        }

        return false;

    }



    // Rows whose tp_pk is NULL match neither update and keep a NULL origine.
    public static void addTalentOriginColumn(SQLiteDatabase db) {
        if (tableExists(db, "Talenti_Pg")) {
            db.execSQL("ALTER TABLE Talenti_Pg ADD origine INTEGER;");
            db.execSQL("UPDATE Talenti_Pg SET origine = 0 WHERE tp_pk >= 0");
            db.execSQL("UPDATE Talenti_Pg SET origine = 5 WHERE tp_pk < 0");
        }
    }


    // The steps run in order and reuse one ContentValues, whose "tipo" each put overwrites. The
    // potion step has no tipo condition, so it also retypes items the shield step just changed.
    private static void categorizeItemTypes(SQLiteDatabase db) {
        if (!tablesExist(db, "Oggetti")) {
            return;
        }

        // Shields of type 2 get type 1
        ContentValues row = new ContentValues();
        row.put("tipo", 1);
        db.update("Oggetti", row, "tipo = 2  AND UPPER(nome) LIKE '%SHIELD%'", null);

        // Potions (associating type 6)
        row.put("tipo", 6);
        db.update("Oggetti", row, "UPPER(nome) LIKE '%POTION%' OR UPPER(nome) LIKE '%VIAL%' OR UPPER(nome) LIKE '%ANTITOXIN%' OR UPPER(nome) LIKE '%FLASK%'", null);

        // Oils, waters and substances of type 4 (associating type 6)
        row.put("tipo", 6);
        db.update("Oggetti", row, "tipo = 4 "
                + " AND ( "
                + "UPPER(nome) LIKE '%OIL%' "
                + "OR UPPER(nome) LIKE '%WINE%' "
                + "OR UPPER(nome) LIKE '%DUST%' "
                + "OR UPPER(nome) LIKE '%OINTMENT%' "
                + "OR UPPER(nome) LIKE '%ELIXIR%' "
                + "OR UPPER(nome) LIKE '%SALVE%' "
                + "OR UPPER(nome) LIKE '%WATER%' "
                + "OR UPPER(nome) LIKE '%ALCHEMIST%' "
                + "OR UPPER(nome) LIKE '%POISON%' "
                + "OR UPPER(nome) LIKE '%MUG%' "
                + "OR UPPER(nome) LIKE '%GALLON%' "
                + "OR UPPER(nome) LIKE '%INCENSE%' "
                + "OR UPPER(nome) LIKE '%PIGMENT%' "
                + "OR UPPER(nome) LIKE '%UNGUENT%' "
                + "OR UPPER(nome) LIKE '%SILVERSHEEN%' "
                + "OR UPPER(nome) LIKE '%SOLVENT%' "
                + "OR UPPER(nome) LIKE '%GLUE%' "
                + "OR UPPER(nome) LIKE '%SUBSTANCE%'"
                + ")", null);
    }


    /**
     * Inserts a character stat row.
     *
     * @param db          The SQLite database.
     * @param pgId        The character id.
     * @param statName    The stat name.
     * @param statType    The stat type.
     * @param statValue   The total stat value.
     * @param tempMod     The stored temporary modifier.
     * @param note        An optional note.
     * @param isSkillLike Stored as the proficiency flag.
     * @param selected    Whether the row is selected; not stored when null.
     */
    public static void insertCharacterStat(final SQLiteDatabase db, final int pgId, final String statName, final String statType, final String statValue,
                                            final int tempMod, final String note, final boolean isSkillLike, final Boolean selected) {
        ContentValues row = new ContentValues();
        row.put("id_pg", pgId);
        row.put("nome", statName);
        // name_ascii keeps an accent-free copy of the name for searching and sorting.
        row.put("name_ascii", AppUtils.removeAccentsChars(statName, false));
        row.put("tipo_stat", statType);
        row.put("valore_stat", statValue);
        row.put("modificatore_temp", tempMod);
        // A null note is stored as an empty string.
        row.put("note", note == null ? "" : note);

        // Selection flag, only when given
        if (selected != null) {
            row.put("stat_selezionata", selected ? "TRUE" : "FALSE");
        }

        if (isSkillLike) {
            row.put("proficienza", "TRUE");
        } else {
            row.put("proficienza", "FALSE");
        }

        db.insert("Personaggi", null, row);
    }



    // The Livelli join limits results to classes the character has a level in. DISTINCT removes
    // repeats when several Livelli rows match one class.
    public static String buildClassSpellQuery(final int pgId, final String additionalJoin, final String additionalAnd, final String soPkAnd) {

        String rawquery = (additionalJoin != null ? "SELECT DISTINCT TipiMagie._id, Magie.nome, Magie.descrizione, Magie.colore, "
                + "Magie.scuola, TipiMagie.circolo, Magie.componenti, TipiPg.TppkCheVieneSpecializzato, TipiPg.Nome AS Nome_della_Classe, "
                + "TipiPg._id AS Tppk_della_Classe, Magie.name_ascii FROM TipiMagie, Magie, TipiPg, Livelli" + additionalJoin
                : "SELECT DISTINCT TipiMagie._id, Magie.nome, Magie.descrizione, Magie.colore, Magie.scuola, TipiMagie.circolo, " +
                "Magie.componenti, TipiPg.TppkCheVieneSpecializzato, TipiPg.Nome AS Nome_della_Classe, TipiPg._id AS Tppk_della_Classe, Magie.name_ascii " +
                "FROM TipiMagie, Magie, TipiPg, Livelli")
                + " WHERE TipiMagie.id_magia = Magie._id AND TipiPg._id = Livelli.ChiaveTipoPg AND Livelli.ChiavePg = " + pgId + " AND TipiPg._id = TipiMagie.id_tipoPg";

        if (additionalAnd != null && !additionalAnd.equalsIgnoreCase("")) {
            rawquery += " AND " + additionalAnd;
        }

        rawquery += buildSoPkAnd("Magie", soPkAnd);

        rawquery += " ORDER BY Nome_della_Classe, TipiMagie.circolo, Magie.name_ascii";
        return rawquery;
    }



    // bonusesChanged is true when any activation refresh ran. It then stops the orphan cleanup's
    // last step and triggers the stat reset below.
    public static void applyUpgradeSteps(final SQLiteDatabase db, final boolean refreshInventoryBonuses, final boolean refreshDefaultBonuses, final boolean refreshClassBonuses, final boolean cleanTalentLinks,
                                         final boolean addBonusTalents, final boolean addTalentsFromBonuses, final boolean talentsFromBonusesOption, final boolean addBonusSpells, final boolean rebalanceBonuses) {
        final boolean bonusesChanged = refreshInventoryBonuses || refreshDefaultBonuses || refreshClassBonuses;

        if (refreshInventoryBonuses) {
            activateInventoryBonuses(db);
        }
        if (refreshDefaultBonuses) {
            activateDefaultBonuses(db);
        }
        if (refreshClassBonuses) {
            updateLevelBonusActivations(db);
            updateClassBonusActivations(db);
        }
        if (cleanTalentLinks) {
            deleteOrphanTalentLinks(db, true, true, !bonusesChanged);
        }
        if (addBonusTalents) {
            insertMissingTalentBonuses(db, true, false);
        }
        if (addBonusSpells) {
            insertBonusSpellsIntoBook(db, true, true, true);
        }
        // When talents are added from bonuses, the rebalance, the stat selection reset and
        // clearPreresolvedFormulas are all skipped.
        if (addTalentsFromBonuses) {
            insertTalentsFromBonuses(db, true, talentsFromBonusesOption);
        } else {
            if (rebalanceBonuses) {
                rebalanceSetBonuses(db);
            }

            if (bonusesChanged) {
                clearStatSelection(db);
                clearTemporaryModifiers(db);
                selectVisibleStats(db);
            }

            clearPreresolvedFormulas(db);
        }
    }



    public static void addSkillProficiencyColumn(SQLiteDatabase db) {
        if (tableExists(db, TABLE_AP)) {
            db.execSQL("ALTER TABLE AbilitaPg ADD proficienza INTEGER DEFAULT 0;");
            // Le abilità di classe ricevono proficienza 1, tutto il resto resta 0
            if (tableExists(db, "Abilita")) {
                // Only class skills of edizione 1 get 1; the rest keep the column default 0.
                // Without an Abilita table, every row stays 0.
                db.execSQL("UPDATE AbilitaPg SET proficienza = 1 "
                        + " WHERE _id IN "
                        + " (SELECT tabAbilPg._id FROM AbilitaPg tabAbilPg, Abilita tabAbil "
                        + " WHERE tabAbilPg.ab_pk = tabAbil._id AND tabAbil.edizione = 1"
                        + " AND tabAbilPg.di_classe = 'TRUE' "
                        + ")");


            }
        }
    }


    public static String buildFavoriteSpellsQuery(final int pgId) {
        return "SELECT DISTINCT Magie._id, Magie.nome, Magie.descrizione, Magie.res_spell, Magie.tempo_casting, Magie.raggio_azione, Magie.bersaglio, Magie.durata, "
                + "Magie.tiro_salv, Magie.stat_base, Magie.id_dadi, Magie.url_link, Magie.colore, Magie.scuola, Magie.componenti, Magie.name_ascii "
                + "FROM Magie, Magie_Preferite "
                + "WHERE Magie._id = Magie_Preferite.m_pk AND Magie_Preferite.p_pk = " + pgId
                + " ORDER BY name_ascii";
    }



    // The _id values returned by runBonusQuery are used as Dadi ids. When the list is empty,
    // nothing is updated.
    public static void markDiceStandalone(SQLiteDatabase db) {
        Cursor runningBonuses = runBonusQuery(db, null);

        // Comma-separated list of the ids returned by the query
        final String bonusIdList = AppUtils.cursorStringColumnJoin(runningBonuses, runningBonuses.getColumnIndex("_id"), true);

        if (AppUtils.hasNonBlankText(bonusIdList)) {
            // Sets as standalone the dice in the list
            String sqlwhere = "_id IN (" + bonusIdList + ")";

            ContentValues values = new ContentValues();
            values.put("Standalone", "TRUE");

            db.update("Dadi", values, sqlwhere, null);
        }
    }



    /**
     * Adds the proficienza column to the Personaggi table.
     *
     * @param db The SQLite database.
     */
    private static void addCharacterProficiencyColumn(SQLiteDatabase db) {
        // Existing rows receive the default FALSE.
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT FALSE;",
                "Personaggi", "proficienza"));
    }


    // With includeAttributes, the counts come from a UNION holding one row per source and count
    // kind, and MAX collapses them per idManu. For example, source 3 with 10 skills and 2 spells
    // yields (3,0,0,...), (3,10,0,...) and (3,0,2,...), which become countSkills 10 and
    // countSpells 2. Without attributes, every count column is left out.
    private String buildSourcesQuery(final Integer id, final Integer ed_pk, String name, final String where, final boolean includeAttributes, final boolean includeOrphans, final boolean addSelectOne, final Context context) {
        String table = "Sources" + " as tabManu";
        String idcolumn = COLUMN__ID;
        String namecolumn = "nome";
        String nameasciicolumn = "name_ascii";
        String joinwhere = null;
        String groupby = "";
        String extraColumns = "";
        String extraEmptyColumns = "";

        if (includeAttributes) {
            idcolumn = "idManu";
            namecolumn = "nomeManu";
            nameasciicolumn = "nomeManuAscii";

            groupby = " GROUP BY (" + idcolumn + ")";

            extraColumns = ", MAX(totAbil) countSkills, MAX(totMagie) countSpells, MAX(totTalenti) countFeats, MAX(totOggetti) countItems, MAX(totClassi) countClasses";
            extraEmptyColumns = ", '' as countSkills, '' as countSpells, '' as countFeats, '' as countItems, '' as countClasses";

            String orphansname = "";
            if (includeOrphans) {
                if (context != null) {
                    orphansname = context.getString(R.string.sources_editor_orphans);
                }
                // The orphans row uses id -1 and prefixes its ascii name with Z's, so it sorts
                // after the real sources. When context is null its name is the empty string.
                orphansname = " UNION SELECT -1 idManu, '" + orphansname + "' nomeManu,'ZZZZZZZZZZZZ" + orphansname + "' nomeManuAscii, 0 totAbil, 0 totMagie, 0 totTalenti, 0 totOggetti, 0 totClassi ";
            }

            table = "Sources" + " as tabManu, " +

                    "( WITH  queryAbilita AS (SELECT so_pk as _id, count(so_pk) tot FROM Abilita GROUP BY so_pk), " +
                    "queryMagie AS (SELECT so_pk as _id, count(so_pk) tot FROM Magie GROUP BY so_pk), " +
                    "queryOggetti AS (SELECT so_pk as _id, count(so_pk) tot FROM Oggetti GROUP BY so_pk), " +
                    "queryTalenti AS (SELECT so_pk as _id, count(so_pk) tot FROM Talenti GROUP BY so_pk), " +
                    "queryClassi AS (SELECT so_pk as _id, count(so_pk) tot FROM TipiPg GROUP BY so_pk), " +

                    "queryManuali AS (SELECT _id idManu, nome nomeManu,name_ascii nomeManuAscii, 0 totAbil, 0 totMagie, 0 totTalenti, 0 totOggetti, 0 totClassi FROM Sources " +
                    orphansname +
                    " ) " +

                    "SELECT idManu, nomeManu, nomeManuAscii, 0 totAbil, 0 totMagie, 0 totTalenti, 0 totOggetti, 0 totClassi   FROM queryManuali " +

                    "UNION SELECT idManu, nomeManu, nomeManuAscii, queryAbilita.tot totAbil, 0 totMagie, 0 totTalenti, 0 totOggetti, 0 totClassi   FROM queryManuali, queryAbilita WHERE idManu = queryAbilita._id " +

                    "UNION SELECT idManu, nomeManu, nomeManuAscii, 0 totAbil, queryMagie.tot totMagie, 0 totTalenti, 0 totOggetti, 0 totClassi   FROM queryManuali, queryMagie WHERE idManu = queryMagie._id " +

                    "UNION SELECT idManu, nomeManu, nomeManuAscii, 0 totAbil, 0 totMagie,  queryTalenti.tot totTalenti, 0 totOggetti, 0 totClassi   FROM queryManuali, queryTalenti WHERE idManu = queryTalenti._id " +

                    "UNION SELECT idManu, nomeManu, nomeManuAscii, 0 totAbil, 0 totMagie, 0 totTalenti,  queryOggetti.tot totOggetti, 0 totClassi   FROM queryManuali, queryOggetti WHERE idManu = queryOggetti._id " +

                    "UNION SELECT idManu, nomeManu, nomeManuAscii, 0 totAbil, 0 totMagie, 0 totTalenti, 0 totOggetti, queryClassi.tot totClassi   FROM queryManuali, queryClassi WHERE idManu = queryClassi._id" +

                    ") as queryCount";

            // The -1 alternative keeps the orphans row, which has no Sources match, in the result.
            // It pairs with every tabManu row, and the GROUP BY collapses these back to one.
            joinwhere = AppUtils.joinAnd(joinwhere, "(tabManu._id = queryCount.idManu OR queryCount.idManu = -1)");
        }


        // ordine is '2' for real rows and '1' for the "select one" row, so the placeholder always
        // sorts first.
        String rawquery = "SELECT " + idcolumn + " as _id, " + namecolumn + " as nome, " +
                "descrizione, url, locale, ed_pk, last_modified, '2' as ordine, " + nameasciicolumn + " as name_ascii, " +
                "ed_pk" +
                extraColumns +
                " FROM " + table;

        if (id != null) {
            joinwhere = AppUtils.joinAnd(joinwhere, COLUMN__ID + SIGN_EQUAL + id);
        }

        if (ed_pk != null) {
            joinwhere = AppUtils.joinAnd(joinwhere, "ed_pk" + SIGN_EQUAL + ed_pk);
        }

        if (AppUtils.hasNonBlankText(name)) {
            // The name is accent-stripped to match name_ascii, wrapped in % for a substring match,
            // and escaped as a quoted literal.
            name = AppUtils.removeAccents(name);
            joinwhere = AppUtils.joinAnd(joinwhere, "name_ascii" + SIGN_LIKE + DatabaseUtils.sqlEscapeString("%" + name + "%"));
        }

        // The where text follows "_id " directly, so it must be an operator fragment such as "IN
        // (1,2)".
        if (AppUtils.hasNonBlankText(where)) {
            joinwhere = AppUtils.joinAnd(joinwhere, COLUMN__ID + " " + where);
        }

        if (AppUtils.hasNonBlankText(joinwhere)) {
            rawquery += SIGN_WHERE + joinwhere;
        }

        rawquery += groupby;

        // addSelectOne needs a non-null context. extraEmptyColumns keeps this row's column count
        // equal to the main select's when attributes are included.
        if (addSelectOne) {
            rawquery += " UNION " +
                    "SELECT '-1' as _id," +
                    "'" + context.getString(R.string.sources_select_one) + "' as nome," +
                    "'' as descrizione," +
                    "'' as url," +
                    "'' as locale," +
                    "'' as ed_pk," +
                    "'' as last_modified, " +
                    "'1' as ordine," +
                    "'' as name_ascii," +
                    "'' as ed_pk" +
                    extraEmptyColumns;
        }

        rawquery += " ORDER BY ordine, " + nameasciicolumn;

        return rawquery;
    }



    /**
     * Adds the short_rest column to the {@code Talenti_Pg} table.
     *
     * @param db The SQLite database.
     */
    private static void addShortRestColumn(SQLiteDatabase db) {
        // SQLite requires a non-null default when adding a NOT NULL column, and existing rows get
        // 0.
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;",
                "Talenti_Pg", "short_rest"));
    }


    public static void createActiveSpellsTable(SQLiteDatabase db) {

        // The table is created only when Personaggi exists.
        if (!tablesExist(db, "Personaggi")) {
            return;
        }
        db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER DEFAULT -1, {5} INTEGER DEFAULT -1, {6} INTEGER DEFAULT -1, {7} INTEGER DEFAULT -1);",
                "Magie_Attive", COLUMN__ID, COL_CHARACTER_ID_PG, COL_SPELL_ID_MI, COL_PCLASS_ID_ATTIVAZIONI, "liv_classe", ACTIVATED_SPELLS_DATE, COL_STATA_SOURCE_ID));
    }



    // This updates when getLocalSetting returns non-null for the key, and otherwise inserts a new
    // Chiave row.
    public static void saveSetting(SQLiteDatabase db, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("Valore", value);
        String oldvalue = getLocalSetting(db, key);
        if (oldvalue != null) {
            db.update("Settings", row, "Chiave" + SIGN_EQUAL + "?", new String[]{key});
        } else {
            row.put("Chiave", key);
            db.insert("Settings", null, row);
        }
    }



    // type goes unquoted into the IN list, so text values must already be quoted and
    // comma-separated.
    public static String buildCharacterStatsQuery(final int pgId, final String type) {
        return "SELECT nome, tipo_stat, valore_stat, modificatore_temp, note, proficienza, immagine, stat_selezionata, _id FROM " + "Personaggi" +
                " WHERE " + COL_CHARACTER_ID_PERSONAGGI + SIGN_EQUAL + pgId
                + (AppUtils.hasNonBlankText(type) ? " AND " + "tipo_stat" + " IN (" + type + ")" : "")
                + " ORDER BY valore_stat DESC";
    }



    // This returns 0 when the cursor is null or the table is empty.
    public static int countBonusPersonaggi(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT " + COLUMN__ID + " FROM " + TABLE_BONUS_PG, null);
        int bonuspgcount = 0;

        if (cursor == null) {
            return bonuspgcount;
        }
        if (cursor.moveToFirst()) {
            bonuspgcount = cursor.getCount();
        }
        cursor.close();
        return bonuspgcount;
    }



    // This returns null when both flags are false, so callers must check for it. Otherwise
    // TppkCheVieneSpecializzato is matched against 0, 1 or both.
    public static Cursor queryLinkedClassi(SQLiteDatabase db, boolean fromExternalDb, int classId, boolean includeNotSpecialized, boolean includeSpecialized) {
        if (!includeNotSpecialized && !includeSpecialized) {
            return null;
        }

        String prefix = "";
        String values;
        if (includeNotSpecialized) {
            values = AppUtils.joinWithComma("", "0");
        } else {
            values = "";
        }
        if (includeSpecialized) {
            values = AppUtils.joinWithComma(values, "1");
        }

        // Reads the tables of the attached "esterno" database
        if (fromExternalDb) {
            // Only the FROM tables are qualified; the unqualified column references resolve to
            // those same tables.
            prefix = "esterno.";
        }

        return db.rawQuery("SELECT TipiPg.Nome, TipiPg._id, TipiPg.name_ascii FROM " + prefix + "TipiPg, " + prefix
                + "Specializzazioni_classi WHERE TipiPg.TppkCheVieneSpecializzato IN (" + values
                + ") AND TipiPg._id = Specializzazioni_classi.Tppk_Specializzazione AND Specializzazioni_classi.Tppk_Classe = "
                + classId + " ORDER BY TipiPg.name_ascii", null);
    }



    public int countMatchingRows(String query) {
        return deleteCharacters(getDatabase(), query);
    }



    public void createFavoriteSpellsTable(SQLiteDatabase db) {
        db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL);",
                "Magie_Preferite", COLUMN__ID, COL_CHARACTER_ID_PG, COL_MAGIE_PREFERITE_PKSPELL));
    }



    public boolean hasCharacterLevel(int pgId, int classId, boolean excludeDivineCasters) {
        // This returns false before any query when the divine caster exclusion applies.
        if (excludeDivineCasters && isDivineCaster(classId)) {
            return false;
        }

        SQLiteDatabase db = getReadableDb();
        String where = "ChiavePg" + SIGN_EQUAL + pgId + SIGN_AND + "ChiaveTipoPg" + SIGN_EQUAL + classId;
        Cursor cursor = db.rawQuery("SELECT " + COLUMN__ID + " FROM " + "Livelli" + SIGN_WHERE + where, null);
        boolean rowfound = cursor.moveToFirst();
        cursor.close();

        if (rowfound) {
            return true;
        }
        return false;
    }



    public boolean hasCharacterRows(int idpg) {
        Cursor lvpg = getLevelCharacters(idpg);
        boolean exists = lvpg.moveToFirst();
        lvpg.close();
        return exists;
    }



    // idlist is inserted raw and must be a comma-separated id list. This matches damage-roll
    // bonuses by chiave_bonus, or any bonus by m_pk. The returned cursor is open and the caller
    // closes it.
    public Cursor queryBonusIdsFor(String idlist) {
        SQLiteDatabase db = getReadableDb();
        String cond1 = "(" + COL_MI_TIPO_BONUS + SIGN_EQUAL + TIPO_BONUS_TIRO_DANNO + SIGN_AND + OPT_KEYBON + " IN (" + idlist + ") )";
        String cond2 = "(" + OPT_IDSPELL_1 + " IN (" + idlist + ") )";
        Cursor bonusquery = db.rawQuery("SELECT " + COLUMN__ID + " FROM " + TABLE_BONUS_MI + " WHERE " + cond1 + " OR " + cond2, null);

        return bonusquery;
    }


    /**
     * This sums the remaining charges for circles circoloMin through 9 from the first Livelli row.
     * It returns 0 when there is no row or when circoloMin is 10 or more. For example, circles 7
     * to 9 holding 2, -1 and 0 give 3.
     */
    public int sumCaricheRes(int chiavePg, int circoloMin, int chiaveTipoPg) {
        int allCaricheRes = 0, caricheCircoloI;
        Cursor livelloCursor = queryLevelCharges(chiavePg, chiaveTipoPg);

        if (livelloCursor.moveToFirst()) {
            for (int i = circoloMin; i < 10; i++) {
                caricheCircoloI = livelloCursor.getInt(livelloCursor.getColumnIndex("CaricheResCircolo" + i));
                // -1 marks an unlimited circle, counted as a single charge
                if (caricheCircoloI == -1) {
                    caricheCircoloI = 1;
                }
                allCaricheRes += caricheCircoloI;
            }
        }

        livelloCursor.close();
        return allCaricheRes;
    }


    /**
     * The caller owns and must close the returned cursor. Rows are ordered by name_ascii.
     */
    public Cursor getSpecializations(int pk, int tppkLivello_sp) {
        String select = "SELECT TipiPg.Nome, TipiPg._id, TipiPg.name_ascii FROM TipiPg, Livelli" +
                " WHERE TipiPg._id = Livelli.ChiaveTipoPg" +
                " AND Livelli.tppk_specializzato = " + tppkLivello_sp +
                " AND Livelli.ChiavePg = " + pk + " ORDER BY TipiPg.name_ascii";

        SQLiteDatabase db = this.getReadableDb();
        Cursor c = db.rawQuery(select, null);

        return c;
    }


    /**
     * chiaviMagie is a comma-separated key list placed into the IN clause. cariche_res is always
     * overwritten, and a null name or description leaves that column unchanged. Returns the number
     * of rows updated.
     */
    public int updateBonusPersonaggi(String chiaviMagie, int nuoveCariche, String nuovoNome, String nuovaDescrizione) {

        String condizione = "bo_pk IN (" + chiaviMagie + ")";
        ContentValues values = new ContentValues();

        values.put("cariche_res", nuoveCariche);
        if (nuovoNome != null)
            values.put("nome", nuovoNome);
        if (nuovaDescrizione != null)
            values.put("descrizione", nuovaDescrizione);

        SQLiteDatabase db = getDatabase();

        return db.update("BonusPersonaggi", values, condizione, null);
    }


    public void createNotesTable(SQLiteDatabase db) {

        String create = MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} STRING NOT NULL, {4} STRING, {5} INTEGER NOT NULL, {6} STRING, {7} STRING);",
                "Note",
                "_id",
                "ChiavePg",
                "Titolo",
                "Nota",
                "Ordine",
                "Colore",
                "name_ascii"
        );
        db.execSQL(create);

    }


    /**
     * The selected literal only signals existence: the result is true when any BonusMalus row
     * references the talent.
     */
    public boolean hasBonusForTalento(int id_tipo) {
        String query = "SELECT 'topomao'  FROM BonusMalus WHERE ta_pk = " + id_tipo;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }



    /**
     * The result is true only when origine is 7, and false when there is no such row.
     */
    public boolean isTalentoPgOrigine(int id_talentoPg) {
        String query = "SELECT origine FROM Talenti_Pg WHERE _id = " + id_talentoPg;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean result = false;

        if (cursor.moveToFirst())
            result = cursor.getInt(cursor.getColumnIndex("origine")) == 7;
        cursor.close();

        return result;
    }


    /**
     * The list in idTipoPg is spliced into both IN clauses. For tipo_bonus 5 the match is on the
     * negated valore_bonus, so a stored -12 matches id 12, while the other bonus types compare
     * valore_bonus as stored.
     */
    public Cursor getBonusMalusIds(String idTipoPg) {
        String query = "SELECT tabBonus._id FROM BonusMalus tabBonus " +
                " WHERE " +
                "(tipo_bonus = 5 AND " +
                "(valore_bonus)*(-1) IN (" + idTipoPg + "))" +
                " OR " +
                "(tipo_bonus IN (6,8,1,2,9,10,11)" +
                " AND valore_bonus IN (" + idTipoPg + ") )";

        return getReadableDb().rawQuery(query, null);

    }


    /**
     * The column is CaricheCircolo followed by the circle number, so circolo must be 0 to 9. A
     * matching Livelli row is expected, because the result of moveToFirst is not checked.
     */
    public int getCaricheCircolo(int id, int circolo, int chiaveTipoPg) {
        SQLiteDatabase database = getReadableDb();
        String colonna = "CaricheCircolo" + Integer.toString(circolo);
        Cursor c = database.rawQuery("SELECT " + colonna + " FROM Livelli WHERE ChiavePg = " + id +
                " AND ChiaveTipoPg = " + chiaveTipoPg, null);
        c.moveToFirst();

        return c.getInt(0);
    }


    /**
     * criteria is a raw SQL condition appended after AND, and a null or blank value adds nothing.
     */
    public Cursor getTalentiByEdizione(String criteria, int edizione, String soPkList) {

        String query = "SELECT _id, nome, descrizione, name_ascii FROM Talenti WHERE edizione = " + edizione
                + buildSoPkWhere(soPkList);

        if (Utils.hasNonBlankText(criteria)) {
            query += " AND " + criteria;
        }

        query += " ORDER BY name_ascii";
        return getReadableDb().rawQuery(query, null);

    }


    public int setBookMemory(int _id, int memoria_residua) {
        String condizione = "_id = " + _id;
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("cariche_res", memoria_residua);

        return db.update("BonusPersonaggi", values, condizione, null);

    }


    /**
     * Creates the table, then seeds six coin items. The context field must be set before this is
     * called.
     */
    public void createObjectsTable(SQLiteDatabase db) {
        String createQuery =
                MessageFormat.format("CREATE TABLE {0} (" +
                                "{1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "{2} STRING NOT NULL, " +
                                "{3} STRING, " +
                                "{4} INTEGER NOT NULL, " +
                                "{5} INTEGER NOT NULL DEFAULT 0, " +
                                "{6} BOOLEAN NOT NULL DEFAULT FALSE, " +
                                "{7} STRING, {8} BOOLEAN NOT NULL DEFAULT TRUE, " +
                                "{9} INTEGER NOT NULL DEFAULT 0, " +
                                "{10} INTEGER NOT NULL DEFAULT -1, " +
                                "{11} INTEGER DEFAULT -1, " +
                                "{12} INTEGER NOT NULL DEFAULT -1, " +
                                "{13} INTEGER DEFAULT -1, " +
                                "{14} STRING" +
                                ");",
                        "Oggetti",
                        "_id",
                        "nome",
                        "descrizione",
                        "tipo",
                        "peso",
                        "auto_possesso",
                        "url",
                        "custom",
                        "edizione",
                        "id_tab_contenuti",
                        "id_importazione",
                        "so_pk",
                        "last_modified",
                        "name_ascii"
                );

        // The coin inserts depend on the table existing, so they must follow this statement.
        db.execSQL(createQuery);

        // default coins, first for the older edition set, then for the newer one
        int goldIdOld = insertItem(db, context.getString(R.string.inventory_gold_name),
                context.getString(R.string.inventory_coins_description), 4, 9.0, true, null, -1, false, 0, 1, -1)[0];
        int silverIdOld = insertItem(db, context.getString(R.string.inventory_silver_name),
                context.getString(R.string.inventory_coins_description), 4, 9.0, true, null, -1, false, 0, 1, -1)[0];
        int copperIdOld = insertItem(db, context.getString(R.string.inventory_copper_name),
                context.getString(R.string.inventory_coins_description), 4, 9.0, true, null, -1, false, 0, 1, -1)[0];

        int goldIdNew = insertItem(db, context.getString(R.string.inventory_gold_name),
                context.getString(R.string.inventory_coins_description), 4, 9.0, true, null, -1, false, 1, 2, -1)[0];
        int silverIdNew = insertItem(db, context.getString(R.string.inventory_silver_name),
                context.getString(R.string.inventory_coins_description), 4, 9.0, true, null, -1, false, 1, 2, -1)[0];
        int copperIdNew = insertItem(db, context.getString(R.string.inventory_copper_name),
                context.getString(R.string.inventory_coins_description), 4, 9.0, true, null, -1, false, 1, 2, -1)[0];
    }


    /**
     * This returns the LibroMagie row for this spell, character, type and meta, and creates that
     * row first when it is missing. A null or blank meta matches only rows whose meta is NULL.
     */
    public int getOrInsertLibroMagia(int chiavePg, int chiaveMagia, int chiaveTipoPg, int circolo,
                                     Integer powerCost, String meta, boolean aggiornaFlags, boolean aggiornapg) {

        String query = "SELECT _id, circolo FROM LibroMagie WHERE id_magia = " + chiaveMagia +
                " AND id_pg = " + chiavePg + " AND id_tipoPg = " + chiaveTipoPg;
        if (!Utils.hasNonBlankText(meta))
            query += " AND meta IS NULL";
        else
            query += " AND meta IS NOT NULL AND meta = " + meta;

        Cursor cursor = getReadableDb().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            int pos = cursor.getColumnIndex("_id");
            int int_id = cursor.getInt(pos);
            cursor.close();
            return int_id;
        }

        cursor.close();
        ContentValues rigaDaInserire = new ContentValues();
        rigaDaInserire.put("id_pg", chiavePg);
        rigaDaInserire.put("id_magia", chiaveMagia);
        rigaDaInserire.put("id_tipoPg", chiaveTipoPg);
        rigaDaInserire.put("circolo", circolo);
        rigaDaInserire.put("ordine", 0);
        if (powerCost != null)
            rigaDaInserire.put("power_cost", powerCost);
        if (meta != null)
            rigaDaInserire.put("meta", meta);
        int memoriaTotale, memoriaResidua;
        // A circle-based type copies its total and remaining charges for the circle. The unlimited
        // value -1 is stored as 1 of 1. Types without circles store 0 of 0.
        if (hasSpellCircles(chiaveTipoPg)) {
            memoriaTotale = getCaricheCircolo(chiavePg, circolo, chiaveTipoPg);
            memoriaResidua = getResCircoloCharges(chiavePg, circolo, chiaveTipoPg);
            if (memoriaTotale == -1) {
                memoriaTotale = 1;
                memoriaResidua = 1;
            }
        } else {
            memoriaTotale = 0;
            memoriaResidua = 0;
        }
        rigaDaInserire.put("memoria_totale", memoriaTotale);
        rigaDaInserire.put("memoria_residua", memoriaResidua);

        SQLiteDatabase db = getDatabase();
        long int_id = db.insert("LibroMagie", null, rigaDaInserire);
        // Flags are refreshed only for entries without meta.
        if (aggiornaFlags && meta == null) {
            refreshBonusFlags(false, false, true);
        }

        if (aggiornapg) {
            markTableModified("Personaggi", "" + chiavePg);
        }

        // A failed insert gives -1. Integer.parseInt throws if the row id is outside the int
        // range.
        return Integer.parseInt(int_id + "");

    }


    public boolean hasSpellBonuses(int chiaveMagia) {
        String query = "SELECT 'topomao'  FROM BonusMalus WHERE m_pk = " + chiaveMagia;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }


    /**
     * The key list matches either as chiave_bonus for tipo_bonus 3 or as ta_pk.
     */
    public Cursor getBonusMalusIdsByKey(String chiaviTalenti) {
        String query = "SELECT _id FROM BonusMalus WHERE " +
                "(tipo_bonus = 3 AND " +
                "chiave_bonus IN (" + chiaviTalenti + ") )" +
                " OR " +
                "(ta_pk IN (" + chiaviTalenti + ") )";
        return getReadableDb().rawQuery(query, null);
    }


    /**
     * Returns -1 both when the spell is missing and when id_dadi is NULL.
     */
    public int getIdDadiMagia(int _idMagia) {
        String query = "SELECT id_dadi FROM Magie WHERE _id = " + _idMagia;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            if (cursor.isNull(0)) {
                cursor.close();
                return -1;
            }
            int id_dadi = cursor.getInt(0);
            cursor.close();
            return id_dadi;
        }

        cursor.close();

        return -1;
    }



    /**
     * Returns null when no type has this id.
     */
    public String getNomeTipoPg(int tppk) {
        String query = "SELECT Nome FROM TipiPg WHERE _id = " + tppk;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean somethingReturned = cursor.moveToFirst();
        String result = somethingReturned ? cursor.getString(0) : null;
        cursor.close();

        return result;
    }


    public void updateTipoPgInfo(int chiaveTipoPg, String nome, String descrizione,
                                 String url, int so_pk) {

        ContentValues values = new ContentValues();
        values.put("Nome", nome);
        // name_ascii is recomputed from the name so that ordering by name_ascii follows renames.
        values.put("name_ascii", Utils.removeAccentsChars(nome, false));
        values.put("Descrizione", descrizione);
        values.put("Url", url);
        values.put("so_pk", so_pk);
        // Milliseconds since the epoch.
        values.put("last_modified", new Date().getTime());

        String whereClause = "_id = " + chiaveTipoPg;

        getDatabase().update("TipiPg", values, whereClause, null);

    }


    public void updateTipoPgBooleans(int chiavePg, String nome,
                                     String descrizione, String url,
                                     Boolean proficienza, Boolean potenziamento) {
        updateCharacterStat(getDatabase(), chiavePg, nome, descrizione, url, proficienza, potenziamento);
    }


    /**
     * MessageFormat consumes single quotes in its pattern, so the text 'TRUE' in the default for
     * stat_selezionata reaches SQLite as TRUE without the quotes.
     */
    public void createCharactersTable(SQLiteDatabase db) {
        String create =
                MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                                " {2} INTEGER NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL," +
                                " {5} TEXT NOT NULL, {6} INTEGER NOT NULL, {7} TEXT NOT NULL, " +
                                "{8} BOOLEAN NOT NULL DEFAULT FALSE, {9} BLOB, " +
                                "{10} BOOLEAN DEFAULT 'TRUE', {11} INTEGER DEFAULT -1, {12} STRING);",
                        "Personaggi",
                        "_id",
                        "id_pg",
                        "nome",
                        "tipo_stat",
                        "valore_stat",
                        "modificatore_temp",
                        "note",
                        "proficienza",
                        "immagine",
                        "stat_selezionata",
                        "last_modified",
                        "name_ascii"
                );
        db.execSQL(create);
    }


    /**
     * tppk_pk_tipoPg is a comma-separated list placed into the IN clause.
     */
    public boolean hasBonusForTipoPg(String tppk_pk_tipoPg) {

        String query = "SELECT 'topomao'  FROM BonusMalus WHERE tp_pk IN (" + tppk_pk_tipoPg + ")";
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }


    /**
     * For an oath spell the sub-queries include type 7 and use circle -1. Otherwise type 7 is
     * excluded and the circle is left null. Depths 0 and 1 build one query. Depth 2 builds one per
     * entry of allIndices, and depth 3 builds three fixed sub-queries. Any other depth returns
     * null.
     */
    public String buildSpellUnionQuery(int currentCharacterId, int taskCallDepth, boolean isOathSpell) {
        Integer typePgToInclude = 7;
        Integer defaultCircle = -1;
        String query = null;
        Integer circleValue;
        Integer typePgToEliminate;
        if (isOathSpell) {
            typePgToEliminate = null;
            circleValue = defaultCircle;
        } else {
            typePgToEliminate = typePgToInclude;
            circleValue = null;
            typePgToInclude = null;
        }

        int pos_value = 1;

        switch (taskCallDepth) {
            case 0:
            case 1:
                query = buildTalentQuery(currentCharacterId, taskCallDepth, typePgToInclude, typePgToEliminate,
                        null, circleValue, 1, 1);
                break;
            case 2:
                // one sub-query per circle, joined with UNION
                for (int circle : TableConstants.allIndices) {
                    // Only the first sub-query has no UNION before it.
                    String temp = query != null ? query + " UNION " : "";
                    query = temp +
                            buildTalentQuery(currentCharacterId, taskCallDepth, circle, typePgToEliminate,
                                    null, (circle + 1) * -1, pos_value, TableConstants.allIndices.length);
                    pos_value++;
                }
                break;
            case 3:
                // The three parts pass 0, 1 and -1 in the fifth argument and circles -1, -2 and
                // -3, numbered 1 to 3 of 3.
                query = buildTalentQuery(currentCharacterId, taskCallDepth, typePgToInclude, typePgToEliminate,
                        0, defaultCircle, 1, 3)
                        + " UNION " + buildTalentQuery(currentCharacterId, taskCallDepth, typePgToInclude, typePgToEliminate,
                        1, -2, 2, 3)
                        + " UNION " + buildTalentQuery(currentCharacterId, taskCallDepth, typePgToInclude, typePgToEliminate,
                        defaultCircle, -3, 3, 3);
                break;
            default:
                break;
        }
        return query;
    }


    /**
     * Returns -1 when dc_pk is NULL. The talent row is expected to exist.
     */
    public int getDcPkTalento(int idTalento) {
        String query = "SELECT dc_pk FROM Talenti WHERE _id = " + idTalento;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.isNull(0)) {
            cursor.close();
            return -1;
        }

        int dcId = cursor.getInt(0);
        cursor.close();
        return dcId;
    }


    /**
     * The accent-stripped text is matched as a substring of name_ascii, with quotes escaped before
     * it is embedded. Blank criteria list every talent of the edition.
     */
    public Cursor searchTalenti(int edizione, String criteria, String soPkList) {
        String searchBy = null;
        if (Utils.hasNonBlankText(criteria)) {
            searchBy = "name_ascii LIKE '%" + Utils.escapeQuotes(Utils.removeAccents
                    (criteria)) + "%'";
        }
        return getTalentiByEdizione(searchBy, edizione, soPkList);
    }


    /**
     * chiavePg is used as the TipiPg _id. Boolean flags are stored as the text TRUE or FALSE,
     * which the spellbook filters match with like 'TRUE'.
     */
    public void updateTipoPgMagie(int chiavePg, String nome, String descrizione, String url,
                                  boolean tppkConMagia, boolean tppkConCircoli, boolean conMagiaDivina,
                                  boolean tppkConPsionica, boolean tppkSpTracking_no, boolean tppkSpTracking_si, int soPk) {

        ContentValues values = new ContentValues();

        values.put("Nome", nome);
        values.put("name_ascii", Utils.removeAccentsChars(nome, false));
        values.put("Descrizione", descrizione);
        values.put("Url", url);
        values.put("so_pk", soPk);

        if (tppkConMagia)
            values.put("MagiaCariche", "TRUE");
        else
            values.put("MagiaCariche", "FALSE");

        if (tppkConCircoli)
            values.put("MagiaCircoli", "TRUE");
        else
            values.put("MagiaCircoli", "FALSE");

        if (conMagiaDivina)
            values.put("MagiaDivina", "TRUE");
        else
            values.put("MagiaDivina", "FALSE");

        if (tppkConPsionica)
            values.put("PoteriPsichici", "TRUE");
        else
            values.put("PoteriPsichici", "FALSE");

        // The "no" flag wins when both are set. "No" gives 0, "yes" gives 1, and neither gives -1.
        int tppkSpec;
        if (tppkSpTracking_no)
            tppkSpec = 0;
        else
            tppkSpec = tppkSpTracking_si ? 1 : -1;

        values.put("TppkCheVieneSpecializzato", tppkSpec);

        String whereClause = "_id = " + chiavePg;

        SQLiteDatabase database = getDatabase();
        database.update("TipiPg", values, whereClause, null);

        // This runs only when the type is saved with no magic flag set.
        if (!(tppkConMagia || tppkConCircoli || conMagiaDivina || tppkConPsionica))
            deleteNonCasterTypes(false);
    }


    /**
     * Uses bound arguments. Removes every row of this stat type for the character and returns the
     * count.
     */
    public int deletePersonaggioStat(int id, String tipoStat) {
        String[] args = {String.valueOf(id), String.valueOf(tipoStat)};

        SQLiteDatabase db = getDatabase();

        return db.delete("Personaggi", "id_pg = ? AND tipo_stat = ?", args);
    }


    public void updateMagieFlags(boolean fromItems, boolean fromFeats, boolean fromClasses) {
        insertBonusSpellsIntoBook(getDatabase(), fromItems, fromFeats, fromClasses);
    }



    public void refreshMagieState() {
        updateEditionNames();
    }


    /**
     * The WHERE clause ORs together the selected TppkCheVieneSpecializzato values: -1 for
     * isSpecializableAnyWay, 1 for isSpGeneric and 0 for isClassIndifferent. With all three set
     * and belongsToThisClass false, it reads "AND (... = -1 OR ... = 1 OR ... = 0)".
     */
    public Cursor getSpellbookLivelli(int chiavePg, boolean isSpecializableAnyWay,
                                      boolean isSpGeneric, boolean isClassIndifferent,
                                      boolean isCaster, boolean belongsToThisClass,
                                      boolean isVisible) {

        String query = "SELECT " +
                "Livelli.CaricheCircolo0, " +
                "Livelli.CaricheCircolo1, " +
                "Livelli.CaricheCircolo2, " +
                "Livelli.CaricheCircolo3, " +
                "Livelli.CaricheCircolo4, " +
                "Livelli.CaricheCircolo5, " +
                "Livelli.CaricheCircolo6, " +
                "Livelli.CaricheCircolo7, " +
                "Livelli.CaricheCircolo8, " +
                "Livelli.CaricheCircolo9, " +
                "TipiPg._id, TipiPg.MagiaCariche, TipiPg.MagiaCircoli, " +
                "TipiPg.MagiaDivina, TipiPg.PoteriPsichici, " +
                "TipiPg.Nome, " +
                "Livelli.magie_preparabili_fifth, " +
                "Livelli.CaricheResCircolo0, " +
                "Livelli.CaricheResCircolo1, " +
                "Livelli.CaricheResCircolo2, " +
                "Livelli.CaricheResCircolo3, " +
                "Livelli.CaricheResCircolo4, " +
                "Livelli.CaricheResCircolo5, " +
                "Livelli.CaricheResCircolo6, " +
                "Livelli.CaricheResCircolo7, " +
                "Livelli.CaricheResCircolo8, " +
                "Livelli.CaricheResCircolo9, " +
                "Livelli.spellbook_visibile, " +
                "Livelli.spellbook_stat_di_riferimento, " +
                "Livelli.spellbook_dc, " +
                "Livelli.spellbook_dc_mod, " +
                "Livelli.spellbook_dc_notes, " +
                "Livelli.spellbook_attack, " +
                "Livelli.spellbook_attack_mod, " +
                "Livelli.spellbook_attack_notes, " +
                "Livelli.spellbook_multiclass, " +
                "Livelli.trucchetti_preparabili_fifth, " +
                "Livelli.tppk_specializzato" +

                " FROM TipiPg, Livelli" +
                " WHERE TipiPg._id = Livelli.ChiaveTipoPg" +
                " AND Livelli.ChiavePg = " + chiavePg;

        String which;
        if (isSpecializableAnyWay)
            which = " AND (TipiPg.TppkCheVieneSpecializzato = -1";
        else
            which = " AND (";

        if (isSpGeneric) {
            // " OR " goes in only when a condition already follows the opening parenthesis.
            if (!which.equalsIgnoreCase(" AND ("))
                which += " OR ";
            if (belongsToThisClass)
                which += " (TipiPg.TppkCheVieneSpecializzato = 1" +
                        " AND Livelli.tppk_specializzato = -1)";
            else
                which += "TipiPg.TppkCheVieneSpecializzato = 1";
        }

        if (isClassIndifferent) {
            if (!which.equalsIgnoreCase(" AND ("))
                which += " OR ";
            which += "TipiPg.TppkCheVieneSpecializzato = 0";
        }

        // the filter is added only when at least one condition was set
        if (!which.equalsIgnoreCase(" AND (")) {
            which += ")";
            query += which;
        }

        if (isCaster) {
            String casterTypesFilter =
                    " AND (TipiPg.MagiaDivina  like 'TRUE' OR TipiPg.MagiaCircoli  like 'TRUE' OR " +
                            "TipiPg.PoteriPsichici  like 'TRUE' OR TipiPg.MagiaCariche  like 'TRUE')";
            query += casterTypesFilter;
        }

        if (isVisible) {
            query += " AND Livelli.spellbook_visibile  like 'TRUE'";
        }


        // The text 'TRUE' sorts after 'FALSE', so DESC puts visible spellbooks first, then sorts
        // by type name.
        query += " ORDER BY spellbook_visibile DESC, Nome";

        return getReadableDb().rawQuery(query, null);
    }


    /**
     * Returns an empty string when the character has no rows. With several names, the first row
     * returned wins.
     */
    public String getNomePersonaggio(int idPgCorrente) {
        Cursor cursor = getReadableDb().rawQuery("SELECT DISTINCT nome FROM Personaggi WHERE id_pg = " + idPgCorrente, null);

        if (cursor.moveToFirst()) {
            String result = cursor.getString(0);
            cursor.close();
            return result;
        }
        cursor.close();
        return "";
    }


    /**
     * list 1 selects spellcaster classes, 0 selects classes with specialization 0, and 2 selects
     * divine casters. Any other value leaves only -1.
     */
    public Cursor getTalentiMetamagia(int currentId, int list) {
        String query;
        Cursor tipoCursor = null;
        int edizione = getEdizioneByLivello(false, currentId);
        switch (list) {
            case 1:
                tipoCursor = getSpellcasterClasses(edizione);
                break;
            case 0:
                tipoCursor = getClassesBySpecialization(0, edizione, null);
                break;
            case 2:
                tipoCursor = getDivineCasterTypes(edizione);
                break;
            default:
                break;
        }

        // The list starts with -1, so the IN clause is never empty. For example, types 3 and 5
        // give "-1,3,5".
        String tppkElenco = "-1";
        if (tipoCursor != null && tipoCursor.moveToFirst()) {
            for (int i = 0; i < tipoCursor.getCount(); i++) {
                tppkElenco += "," + tipoCursor.getInt(0);
                tipoCursor.moveToNext();
            }
            tipoCursor.close();
        }
        query = "SELECT Talenti_Pg._id, Talenti_Pg.ta_pk, Talenti_Pg.cariche_tot, " +
                "Talenti_Pg.cariche_res, Talenti.nome, Talenti.descrizione, " +
                "Talenti_Pg.tp_pk, Talenti_Pg.bopg_pk, Talenti.handicap, " +
                "Talenti.name_ascii FROM Talenti_Pg, " +
                "Talenti WHERE Talenti._id = Talenti_Pg.ta_pk AND Talenti_Pg.p_pk = " + currentId +
                " AND Talenti.metamagia  like 'TRUE' AND Talenti_Pg.tp_pk IN (" + tppkElenco + ") " +
                "ORDER BY Talenti.name_ascii";

        return getReadableDb().rawQuery(query, null);

    }



    /**
     * Updates every TipiMagie row for this spell and type pair.
     */
    public void updateTipoMagiaCircolo(int chiaveMagia, int chiaveTipoPg,
                                       int circolo, int powerCost) {

        ContentValues values = new ContentValues();

        values.put("circolo", circolo);
        values.put("costo_potere", powerCost);

        String where = "id_magia = " + chiaveMagia + " AND id_tipoPg = " + chiaveTipoPg;

        getDatabase().update("TipiMagie", values, where, null);
    }


    public void updateTipoMagiaBooleans(int _id, String nome, String url,
                                        String descrizione, String thumbnail_url,
                                        Boolean is_ritual, Boolean is_concentration, boolean is_neutral) {
        updatePgStat(getDatabase(), _id, nome, url, descrizione, thumbnail_url,
                is_ritual, is_concentration, is_neutral);
    }

	
	/**
	 * Takes TipiMagie row ids, not spell ids, as a comma list. Each matching spell is added once
	 * per class the character has, and a spell already in the book for that class is skipped.
	 * Memory comes from the class's charges for the spell's circle only when the class uses
	 * circles, otherwise 0, and a stored -1 becomes 1. A circle outside 0 to 9 leaves both memory
	 * columns NULL.
	 */
	public void addSpellsToBook(int pgPk, String spellList) {
		String[] spellIds = splitIdList(spellList);
		String spellsSubquery = 	" SELECT "+pgPk+", magia, tppk, "+
									" (CASE memtot WHEN -1 THEN 1 ELSE memtot END) memtot, " +
									" (CASE memres WHEN -1 THEN 1 ELSE memres END) memres, " +
									" circolo, punti, 0 " +
									" FROM( "+
									" SELECT magia,tppk, "+
									" CASE WHEN MagiaCircoli = 'TRUE'\t" +
									"THEN "+
									" (CASE circolo "+ 
									" WHEN 0 THEN carM0 "+
									" WHEN 1 THEN carM1 "+ 
									" WHEN 2 THEN carM2 "+ 
									" WHEN 3 THEN carM3 "+ 
									" WHEN 4 THEN carM4 "+ 
									" WHEN 5 THEN carM5 "+ 
									" WHEN 6 THEN carM6 "+ 
									" WHEN 7 THEN carM7 "+ 
									" WHEN 8 THEN carM8 "+ 
									" WHEN 9 THEN carM9 "+ 
									" END) "+ 
									" ELSE 0 "+ 
									" END memtot, "+
									" CASE WHEN MagiaCircoli = 'TRUE'\t" +
									"THEN "+
									" (CASE circolo "+ 
									" WHEN 0 THEN carR0 "+ 
									" WHEN 1 THEN carR1 "+ 
									" WHEN 2 THEN carR2 "+ 
									" WHEN 3 THEN carR3 "+ 
									" WHEN 4 THEN carR4 "+ 
									" WHEN 5 THEN carR5 "+ 
									" WHEN 6 THEN carR6 "+ 
									" WHEN 7 THEN carR7 "+ 
									" WHEN 8 THEN carR8 "+ 
									" WHEN 9 THEN carR9 "+ 
									" END) "+ 
									" ELSE 0 "+ 
									" END memres, "+
									" circolo, punti FROM( "+
									" SELECT tabClassi._id tppk, tabDisponibilita.id_magia magia, tabDisponibilita.circolo circolo, tabDisponibilita.costo_potere punti, "+
									" tabLivelli.CaricheCircolo0 carM0, tabLivelli.CaricheCircolo1 carM1, tabLivelli.CaricheCircolo2 carM2, "+ 
									" tabLivelli.CaricheCircolo3 carM3, tabLivelli.CaricheCircolo4 carM4, tabLivelli.CaricheCircolo5 carM5, tabLivelli.CaricheCircolo6 carM6, "+ 
									" tabLivelli.CaricheCircolo7 carM7, tabLivelli.CaricheCircolo8 carM8, tabLivelli.CaricheCircolo9 carM9, "+ 
									" tabLivelli.CaricheResCircolo0 carR0, tabLivelli.CaricheResCircolo1 carR1, tabLivelli.CaricheResCircolo2 carR2, "+ 
									" tabLivelli.CaricheResCircolo3 carR3, tabLivelli.CaricheResCircolo4 carR4, tabLivelli.CaricheResCircolo5 carR5, tabLivelli.CaricheResCircolo6 carR6, "+ 
									" tabLivelli.CaricheResCircolo7 carR7, tabLivelli.CaricheResCircolo8 carR8, tabLivelli.CaricheResCircolo9 carR9, "+ 
									" tabClassi.Nome classe, tabClassi.MagiaCariche, tabClassi.MagiaCircoli, tabClassi.MagiaDivina, tabClassi.PoteriPsichici "+ 
									" FROM TipiPg tabClassi, Livelli tabLivelli, TipiMagie tabDisponibilita " +
									" WHERE tabLivelli.ChiavePg = "+pgPk +" AND tabDisponibilita._id IN ("+buildPlaceholders(spellIds.length)+") " +
									" AND tabClassi._id = tabLivelli.ChiaveTipoPg "+ 
									" AND tabClassi._id = tabDisponibilita.id_tipoPg "+ 
									" AND NOT EXISTS (SELECT 'topomao' FROM LibroMagie WHERE id_pg = "+pgPk+" AND id_tipoPg = tabClassi._id AND id_magia = tabDisponibilita.id_magia) )" +
									" )";
		
		// Only the IN list uses placeholders, so spellIds binds to them in order, while pgPk is
		// written into the text. A null list gives an empty IN list, which SQLite accepts and
		// which inserts nothing.
		getDatabase().execSQL("INSERT INTO LibroMagie (id_pg,id_magia,id_tipoPg,memoria_totale,memoria_residua,circolo,power_cost,ordine) "+spellsSubquery, (Object[]) spellIds);
		
		markTableModified("Personaggi", ""+pgPk);
		
		refreshBonusFlags(false, false, true);
	}

	
	public Cursor getBonusMalus(int idBonusMalus) {
		String queryString = "SELECT _id, tipo_bonus, chiave_bonus, valore_bonus, circolo, giornaliera, activationMode, livello_classe" +
							" FROM BonusMalus WHERE _id = "+idBonusMalus;
		return getReadableDb().rawQuery(queryString, null);
	}

	
	public Cursor getEntryCursor(int id) {
		return getReadableDb().rawQuery("SELECT * FROM BonusMalus WHERE _id = " + id, null);
	}

	
	public String getEntryString(int id) {
		return queryNameById(getReadableDb(), false, id);
	}

	
	/**
	 * Only rows with tp_pk -1 are returned.
	 */
	public Cursor getFeatCharges(String bopgPks) {
		String[] bonusIds = splitIdList(bopgPks);
		return getReadableDb().rawQuery("SELECT Talenti_Pg._id, Talenti_Pg.cariche_res, Talenti_Pg.bopg_pk FROM Talenti_Pg" +
				" WHERE Talenti_Pg.bopg_pk IN (" + buildPlaceholders(bonusIds.length) + ") AND Talenti_Pg.tp_pk = -1", bonusIds);
	}

	
	/**
	 * null gives an empty array. Each id is trimmed, and split drops trailing empty strings: "3,
	 * 7," gives ["3", "7"], while "3,,7" keeps an empty middle entry.
	 */
	private static String[] splitIdList(String list) {
		if (list == null) {
			return new String[0];
		}
		String[] ids = list.split(",");
		for (int index = 0; index < ids.length; index++) {
			ids[index] = ids[index].trim();
		}
		return ids;
	}

	
	/**
	 * E.g. 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String buildPlaceholders(int count) {
		StringBuilder placeholders = new StringBuilder();
		for (int index = 0; index < count; index++) {
			if (index != 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		return placeholders.toString();
	}

	
	public void applyDatabaseUpdate() {
		applyBonusRefresh(getDatabase());
	}

	
	// Adds the class's spells, plus the metamagic variants from the character's feats
	public void insertClassSpells(int pgPk, int tipoPgPk, boolean divineOnly) {
		SQLiteDatabase db = getDatabase();
		String divineFilter;
		// The filter is appended to both halves of the UNION. LIKE compares ASCII
		// case-insensitively, so 'true' also matches.
		if (divineOnly) {
			divineFilter = " AND MagiaDivina  like 'TRUE'";
		} else {
			divineFilter = "";
		}
		// The second half adds one copy per metamagic feat of the character, with the circle
		// shifted by the feat's handicap and kept within 0 to 9. meta holds the Talenti_Pg id and
		// is null for plain spells. E.g. handicap 3 turns circle 2 into 5 and drops circle 7.
		// UNION also removes identical rows.
		db.execSQL("INSERT INTO LibroMagie (id_pg, id_magia, id_tipoPg, memoria_totale, memoria_residua, circolo, ordine, meta)" +
				" SELECT ChiavePg , id_magia , tp._id , 0, 0, tm.circolo , 0, null" +
				" FROM Livelli, TipiPg tp, TipiMagie tm" +
				" WHERE tp._id = Livelli.ChiaveTipoPg AND tm.id_tipoPg = tp._id AND Livelli.ChiavePg = " +
				pgPk + " AND tp._id = " + tipoPgPk + divineFilter +
				" UNION  SELECT Talenti_Pg.p_pk , id_magia , tp._id , 0, 0, tm.circolo + Talenti.handicap , 0, Talenti_Pg._id" +
				" FROM Talenti, Talenti_Pg, Livelli, TipiPg tp, TipiMagie tm" +
				" WHERE Talenti._id = Talenti_Pg.ta_pk AND Talenti.metamagia  like 'TRUE' AND Talenti_Pg.p_pk = Livelli.ChiavePg" +
				" AND tm.circolo + Talenti.handicap <= 9 AND tm.circolo + Talenti.handicap >= 0" +
				" AND tp._id = Livelli.ChiaveTipoPg AND tm.id_tipoPg = tp._id AND Livelli.ChiavePg = " +
				pgPk + " AND tp._id = " + tipoPgPk + divineFilter);
	}

	
	/**
	 * The entry must exist, since its circle is read from the first row. Returns the residual
	 * memory that was stored.
	 */
	public int resetSpellMemory(int pgPk, int libroMagiePk, int tipoPgPk) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery("SELECT id_pg, circolo FROM LibroMagie WHERE _id = " + libroMagiePk, null);
		cursor.moveToFirst();
		int totalMemory = 1;
		int circolo = cursor.getInt(1);
		int classTotal = getTotalMemory(pgPk, circolo, tipoPgPk);
		int residualMemory = getResidualMemory(pgPk, circolo, tipoPgPk);
		// -1 means no value for the circle: one slot is used instead
		if (classTotal == -1) {
			residualMemory = 1;
		} else {
			totalMemory = classTotal;
		}
		cursor.close();
		String queryWhere = "_id = " + libroMagiePk;
		ContentValues cv = new ContentValues();
		cv.put("memoria_totale", Integer.valueOf(totalMemory));
		cv.put("memoria_residua", Integer.valueOf(residualMemory));
		db.update("LibroMagie", cv, queryWhere, null);
		markTableModified("Personaggi", "" + pgPk);
		return residualMemory;
	}

	
	public Cursor queryFiltered(int itemId, int talentId, int magicId, int classId, boolean includeNumbers, boolean includeCurrencies, boolean includeLanguages,
			boolean includeActivations, boolean includeExtra, boolean includeDamages, boolean includeMovements, boolean includeDailyActivations, boolean isActiveEffect) {
		return queryBonusMalus(getReadableDb(), false, "" + itemId, "" + talentId, "" + magicId, "" + classId,
				includeNumbers, includeCurrencies, includeLanguages, includeActivations, includeExtra, includeDamages, includeMovements, includeDailyActivations, isActiveEffect);
	}

	
	public Cursor getFeat(int featPk) {
		String queryString = "SELECT _id, nome, descrizione, dc_pk, url, metamagia, utilizzabile, a_volonta, handicap, custom, so_pk FROM Talenti WHERE _id = "
				+ featPk;
		return getReadableDb().rawQuery(queryString, null);
	}

	
	// Null arguments leave the corresponding column unchanged
	public void updateSpellbookModifiers(int pgPk, int tipoPgPk, String dcMod, String dcNotes, String attackMod, String attackNotes) {
		String queryWhere = "ChiavePg = " + pgPk + " AND ChiaveTipoPg = " + tipoPgPk;
		ContentValues cv = new ContentValues();
		// Integer.parseInt runs before any write, so a non-numeric mod throws
		// NumberFormatException and leaves the row unchanged.
		if (dcMod != null) {
			cv.put("spellbook_dc_mod", Integer.valueOf(Integer.parseInt(dcMod)));
		}
		if (dcNotes != null) {
			cv.put("spellbook_dc_notes", dcNotes);
		}
		if (attackMod != null) {
			cv.put("spellbook_attack_mod", Integer.valueOf(Integer.parseInt(attackMod)));
		}
		if (attackNotes != null) {
			cv.put("spellbook_attack_notes", attackNotes);
		}
		getDatabase().update("Livelli", cv, queryWhere, null);
		markTableModified("Personaggi", "" + pgPk);
	}

		
	/**
	 * Does nothing unless livello is above 0. For each feat id in ta_pk without a spellbook entry,
	 * it copies every book row of the characters in bopg_pk, skipping psionic classes and
	 * id_tipoPg -1. Each copy has its circle raised by livello and kept under 10, memory 0, meta
	 * set to the feat id and bopg_pk -1. E.g. livello 3 copies a circle 6 spell to circle 9 and
	 * drops a circle 7 one.
	 */
	public void addMetamagicToBook(int[] bopg_pk, int[] ta_pk, int livello) {
		
		if (livello > 0) {
		// Joins the ids with commas, e.g. {4, 9} gives "4,9". An empty array leaves an empty IN
		// list, so nothing is copied.
		String listaPersonaggi = "";
		for (int i : bopg_pk) {
			if (listaPersonaggi.equalsIgnoreCase(""))
				listaPersonaggi += i;
			else listaPersonaggi += "," + i;
		}
		
		for (int i : ta_pk) {
			if (!hasSpellbookEntry(i)) {
				getDatabase().execSQL("INSERT INTO LibroMagie" +
						" (id_pg, id_magia, id_tipoPg, memoria_totale, memoria_residua, circolo, ordine, meta, bopg_pk)" +
						" SELECT LibroMagie.id_pg" +
									", LibroMagie.id_magia" +
									", LibroMagie.id_tipoPg" +
									", 0"+ // memoria_totale
									", 0"+ // memoria_residua
									", LibroMagie.circolo + "+livello +
									", LibroMagie.ordine" +
									", '"+i+"'"+
									", -1" +
									" FROM LibroMagie, TipiPg" +
											" WHERE LibroMagie.id_pg IN ("+listaPersonaggi+")" +
											" AND LibroMagie.id_tipoPg = TipiPg._id"+ 
											" AND TipiPg.PoteriPsichici = 'FALSE'"+
											" AND LibroMagie.id_tipoPg > -1"+
											" AND (LibroMagie.circolo + "+livello + ") <10");
			}
		}
		}
	}

	
	public void createTalentsTable(SQLiteDatabase db) {
		
		// MessageFormat treats single quotes as quoting, so any SQL string literal added here must
		// double them. A STRING column type gets NUMERIC affinity in SQLite, so numeric-looking
		// text is stored as a number.
		db.execSQL(MessageFormat.format("CREATE TABLE " +
                "{0} (" +
                "{1} INTEGER PRIMARY KEY AUTOINCREMENT, " + // _id
                "{2} STRING NOT NULL, " + // nome
                "{3} STRING, " + // descrizione
                "{4} BOOLEAN NOT NULL DEFAULT FALSE, " + // metamagia
                "{5} BOOLEAN NOT NULL DEFAULT FALSE, " + // utilizzabile
                "{6} BOOLEAN NOT NULL DEFAULT FALSE, " + // a_volonta
                "{7} INTEGER, " + // dc_pk
				"{8} STRING, " + // url
		        "{9} INTEGER DEFAULT 0, " + // handicap
				"{10} BOOLEAN NOT NULL DEFAULT TRUE, " + // custom
		        "{11} INTEGER NOT NULL DEFAULT 0, " + // edition
		        "{12} INTEGER DEFAULT -1, " + // id_importazione
				"{13} INTEGER NOT NULL DEFAULT -1, " + // so_pk 
				"{14} INTEGER DEFAULT -1, " + // last_modified
				"{15} STRING" + // name_ascii 
				");",
				"Talenti",
				"_id",
				"nome",
				"descrizione",
				"metamagia",
				"utilizzabile",
				"a_volonta",
				"dc_pk",
				"url",
				"handicap",
				"custom",
				"edizione",
				"id_importazione",
				"so_pk",
				"last_modified",
				"name_ascii"
				));
	}

	
	/**
	 * Raises both counts by one, e.g. 2 total and 1 residual become 3 and 2, and returns the new
	 * residual. The entry must exist.
	 */
	public int incrementSpellMemory(int pgPk, int libroMagiePk) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery("SELECT memoria_totale, memoria_residua FROM LibroMagie WHERE _id = " + libroMagiePk,
				null);
		cursor.moveToFirst();
		int totalMemory = cursor.getInt(0);
		int residualMemory = cursor.getInt(1);
		cursor.close();
		String queryWhere = "_id = " + libroMagiePk;
		ContentValues cv = new ContentValues();
		cv.put("memoria_totale", Integer.valueOf(totalMemory + 1));
		int newResidualMemory = residualMemory + 1;
		cv.put("memoria_residua", Integer.valueOf(newResidualMemory));
		db.update("LibroMagie", cv, queryWhere, null);
		markTableModified("Personaggi", "" + pgPk);
		return newResidualMemory;
	}

	
	public void insertClassSpell(int magiaPk, int tipoPgPk, int circolo, int costoPotere, boolean updateSpellbook) {
		ContentValues cv = new ContentValues();
		cv.put("id_magia", Integer.valueOf(magiaPk));
		cv.put("id_tipoPg", Integer.valueOf(tipoPgPk));
		cv.put("circolo", Integer.valueOf(circolo));
		cv.put("costo_potere", Integer.valueOf(costoPotere));
		getDatabase().insert("TipiMagie", null, cv);
		if (updateSpellbook && hasClassSpells(tipoPgPk)) {
			insertSpellBook(true, null, "" + tipoPgPk, "" + magiaPk);
		}
	}

	
	public String[] getValues(Context context, int id, String filter) {
		return buildMagicDescriptions(context, id, filter, getReadableDb(), false);
	}

	
	public Cursor getCharacterFeat(int featPgPk) {
		// The first column is Talenti._id, not the Talenti_Pg id passed in.
		String queryString = "SELECT Talenti._id, Talenti_Pg.cariche_tot, Talenti_Pg.cariche_res, Talenti.nome, Talenti.descrizione, Talenti.dc_pk, Talenti.url, Talenti.metamagia, Talenti.utilizzabile, Talenti.a_volonta, Talenti.handicap, Talenti_Pg.tp_pk, Talenti_Pg.bopg_pk, Talenti_Pg.ta_pk, Talenti_Pg.short_rest, Talenti_Pg.livello_istanza_feat, Talenti_Pg.descrizione_istanza_feat, Talenti_Pg.origine" +
				" FROM Talenti_Pg, Talenti WHERE Talenti_Pg._id = "
				+ featPgPk + " AND Talenti_Pg.ta_pk = Talenti._id";
		return getReadableDb().rawQuery(queryString, null);
	}

	
	// A null image removes the stat; otherwise it is updated, or inserted when missing
	public void saveStatImage(int pgPk, String name, String tipoStat, byte[] image) {
		SQLiteDatabase db = getDatabase();
		if (image == null) {
			deleteStat(pgPk, tipoStat);
		} else {
			String queryWhere = "id_pg = " + pgPk + " AND tipo_stat = ?";
			ContentValues cv = new ContentValues();
			cv.put("immagine", image);
			if (db.update("Personaggi", cv, queryWhere, new String[] { tipoStat }) == 0) {
				insertCharacterBlob(pgPk, name, tipoStat, image);
			}
		}
	}

	
	/**
	 * charges needs at least ten entries, one per circle 0 to 9. Null text arguments leave their
	 * columns unchanged. spellbook_multiclass is stored as 'TRUE' or 'FALSE', the form the queries
	 * compare against.
	 */
	public void updateSpellbookSettings(int pgPk, int tipoPgPk, int[] charges, int preparableSpells, int preparableCantrips,
			boolean multiclass, String statDiRiferimento, String dc, String dcNotes, String attack, String attackNotes) {
		SQLiteDatabase db = getDatabase();
		String queryWhere = "ChiavePg = " + pgPk + " AND ChiaveTipoPg = " + tipoPgPk;
		ContentValues cv = new ContentValues();
		cv.put("CaricheCircolo0", Integer.valueOf(charges[0]));
		cv.put("CaricheCircolo1", Integer.valueOf(charges[1]));
		cv.put("CaricheCircolo2", Integer.valueOf(charges[2]));
		cv.put("CaricheCircolo3", Integer.valueOf(charges[3]));
		cv.put("CaricheCircolo4", Integer.valueOf(charges[4]));
		cv.put("CaricheCircolo5", Integer.valueOf(charges[5]));
		cv.put("CaricheCircolo6", Integer.valueOf(charges[6]));
		cv.put("CaricheCircolo7", Integer.valueOf(charges[7]));
		cv.put("CaricheCircolo8", Integer.valueOf(charges[8]));
		cv.put("CaricheCircolo9", Integer.valueOf(charges[9]));
		cv.put("magie_preparabili_fifth", Integer.valueOf(preparableSpells));
		cv.put("trucchetti_preparabili_fifth", Integer.valueOf(preparableCantrips));
		cv.put("spellbook_multiclass", multiclass ? "TRUE" : "FALSE");
		if (statDiRiferimento != null) {
			cv.put("spellbook_stat_di_riferimento", statDiRiferimento);
		}
		if (dc != null) {
			cv.put("spellbook_dc", dc);
		}
		if (dcNotes != null) {
			cv.put("spellbook_dc_notes", dcNotes);
		}
		if (attack != null) {
			cv.put("spellbook_attack", attack);
		}
		if (attackNotes != null) {
			cv.put("spellbook_attack_notes", attackNotes);
		}
		// Livelli gets the charges before the -1 values are replaced, so it keeps -1 while the
		// spellbook gets 1. The replacement writes into the caller's array.
		db.update("Livelli", cv, queryWhere, null);
		if (hasCircleCharges(tipoPgPk)) {
			// -1 charges are stored in the spellbook as one
			for (int circolo = 0; circolo < 10; circolo++) {
				if (charges[circolo] == -1) {
					charges[circolo] = 1;
				}
				updateCircleMemory(pgPk, tipoPgPk, circolo, multiclass, charges[circolo]);
			}
			if (!multiclass) {
				updateCircleCharges(pgPk, tipoPgPk, false, false, charges);
			} else {
				updateMulticlassCharges(pgPk, tipoPgPk, false, false, charges);
			}
		}
		markTableModified("Personaggi", "" + pgPk);
	}

	
	// Gives the class every spell of the source classes, at their lowest circle and lowest power cost
	public void copySpellsFromClasses(int tipoPgPk, String[] sourceClasses) {
		if (sourceClasses == null) {
			return;
		}
		String classList = "";
		Object[] classArgs = new Object[sourceClasses.length * 2];
		for (int index = 0; index < sourceClasses.length; index++) {
			if (index != 0) {
				classList = classList + ",";
			}
			classList = classList + "?";
			String sourceClass = sourceClasses[index] == null ? null : sourceClasses[index].trim();
			classArgs[index] = sourceClass;
			classArgs[index + sourceClasses.length] = sourceClass;
		}
		// The cost subquery returns no row, and so a NULL cost, when its HAVING test on the circle
		// fails.
		String query = "INSERT INTO TipiMagie (id_magia, id_tipoPg, circolo, costo_potere) SELECT id_magia, " + tipoPgPk
				+ ", circolo_minimo,(SELECT costo_potere_minimo FROM (SELECT tab2.id_magia, MIN (tab2.costo_potere) costo_potere_minimo FROM TipiMagie tab2 WHERE tab2.id_magia = selezione1.id_magia AND id_tipoPg IN ("
				+ classList
				+ ") GROUP BY tab2.id_magia HAVING tab2.circolo = selezione1.circolo_minimo ) selezione2) costo_potere_minimo FROM (SELECT id_magia, MIN(tab1.circolo) circolo_minimo FROM TipiMagie tab1 WHERE id_tipoPg IN ("
				+ classList + ") GROUP BY id_magia ) selezione1";
		getDatabase().execSQL(query, classArgs);
	}

	
	public void createCharacterTalentsTable(SQLiteDatabase db) {
		// p_pk, ta_pk and tp_pk have no default and must be given on every insert.
		db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL DEFAULT -1, {5} INTEGER NOT NULL DEFAULT 0, {6} INTEGER NOT NULL, {7} INTEGER NOT NULL DEFAULT -1, {8} INTEGER NOT NULL DEFAULT 0, {9} INTEGER DEFAULT 0, {10} STRING, {11} INTEGER, {12} INTEGER DEFAULT -1, {13} INTEGER DEFAULT 0);",
				"Talenti_Pg", "_id", "p_pk", "ta_pk", "cariche_tot", "cariche_res", "tp_pk", "bopg_pk", "short_rest",
				"livello_istanza_feat", "descrizione_istanza_feat", "origine", "id_importazione", "visibilm_utilizz"));
	}

	
	public void resetSpellbook(boolean addSpontaneusSpellsAndUpdateConfigurationIfSelectionIsSpontaneusCaster, boolean addSpecializationFeatAndConfigurationForWizard) {
		insertTalentsFromBonuses(getDatabase(), addSpontaneusSpellsAndUpdateConfigurationIfSelectionIsSpontaneusCaster, addSpecializationFeatAndConfigurationForWizard);
	}

	
	/**
	 * Deletes each 'pg_companion_of' row whose valore_stat names a character that has its own
	 * 'pg_companion_of' row. With rows 7 to 5, 5 to 3 and 3 to 1 (id_pg to valore_stat), the first
	 * two go and 3 to 1 stays.
	 */
	public void removeCompanions() {
		getDatabase().execSQL(
				"DELETE FROM Personaggi" +
				" WHERE tipo_stat = 'pg_companion_of'" +
				" AND valore_stat IN " +
				"       ( SELECT DISTINCT id_pg FROM Personaggi" +
				"            WHERE tipo_stat = 'pg_companion_of')");
	}

	
	public Cursor queryBonusRows(String bonusPgType, String bonusChiavePgType) {
		return queryBonusPersonaggi(bonusPgType, bonusChiavePgType, null, null, null, null, null);
	}

	
	// mode 1, 2 and 3 select TppkCheVieneSpecializzato = -1, 0 and 1
	public Cursor getClassesBySpecialization(int mode, int edizione, String importIdSo_pk) {
		// Only classes with at least one of the four magic flags are listed.
		String spellsSubquery = 	"SELECT _id, Nome, TppkCheVieneSpecializzato"+			
									" FROM TipiPg" +
									" WHERE (MagiaDivina  like 'TRUE'"+
									" OR MagiaCircoli  like 'TRUE'"+
									" OR PoteriPsichici  like 'TRUE'" +
									" OR MagiaCariche  like 'TRUE')";
		// Any other mode adds no specialization filter.
		switch (mode) {
			case 1:
				spellsSubquery += " AND TppkCheVieneSpecializzato = -1";
				break;
			case 2:
				spellsSubquery += " AND TppkCheVieneSpecializzato = 0";
				break;
			case 3:
				spellsSubquery += " AND TppkCheVieneSpecializzato = 1";
				break;
		}
		
		spellsSubquery += " AND edizione = " + edizione +
				buildSoPkWhere(importIdSo_pk)+
				" ORDER BY Nome";
		return getReadableDb().rawQuery(spellsSubquery, null);
	}

	
	/**
	 * The booleans are stored as "true" or "false" in lower case, not the 'TRUE' or 'FALSE' used
	 * elsewhere. Null texts are stored as empty strings, never NULL. A null recordId writes "_id =
	 * null", which matches no row.
	 */
	public void updateImportRecord(Long recordId, String soluzione, String id_locale, String testo_int_1, String testo_int_2, boolean utilizzato_int, boolean bonus_incompatibili) {
		ContentValues cv = new ContentValues();
		cv.put("soluzione", soluzione);
		cv.put("utilizzato_int", ""+utilizzato_int);
		cv.put("incompatibili", ""+bonus_incompatibili);
		if (id_locale != null) cv.put("id_locale", id_locale);
		else cv.put("id_locale", "");
		if (testo_int_1 != null) cv.put("testo_int_1", testo_int_1);
		else cv.put("testo_int_1", "");
		if (testo_int_2 != null) cv.put("testo_int_2", testo_int_2);
		else cv.put("testo_int_2", "");
		
		getDatabase().update("GestioneImport", cv, "_id = "+recordId, null);
	}

	
	/**
	 * Same as updateSpellbookSettings for the charges alone, always on the single-class path.
	 * charges needs at least ten entries.
	 */
	public void updateCircleCharges(int pgPk, int tipoPgPk, int[] charges) {
		SQLiteDatabase db = getDatabase();
		String queryWhere = "ChiavePg = " + pgPk + " AND ChiaveTipoPg = " + tipoPgPk;
		ContentValues cv = new ContentValues();
		cv.put("CaricheCircolo0", Integer.valueOf(charges[0]));
		cv.put("CaricheCircolo1", Integer.valueOf(charges[1]));
		cv.put("CaricheCircolo2", Integer.valueOf(charges[2]));
		cv.put("CaricheCircolo3", Integer.valueOf(charges[3]));
		cv.put("CaricheCircolo4", Integer.valueOf(charges[4]));
		cv.put("CaricheCircolo5", Integer.valueOf(charges[5]));
		cv.put("CaricheCircolo6", Integer.valueOf(charges[6]));
		cv.put("CaricheCircolo7", Integer.valueOf(charges[7]));
		cv.put("CaricheCircolo8", Integer.valueOf(charges[8]));
		cv.put("CaricheCircolo9", Integer.valueOf(charges[9]));
		// Livelli gets the charges before the -1 values are replaced, so it keeps -1 while the
		// spellbook gets 1. The replacement writes into the caller's array.
		db.update("Livelli", cv, queryWhere, null);
		if (hasCircleCharges(tipoPgPk)) {
			// -1 charges are stored in the spellbook as one
			for (int circolo = 0; circolo < 10; circolo++) {
				if (charges[circolo] == -1) {
					charges[circolo] = 1;
				}
				updateCircleMemory(pgPk, tipoPgPk, circolo, false, charges[circolo]);
			}
			updateCircleCharges(pgPk, tipoPgPk, false, false, charges);
		}
		markTableModified("Personaggi", "" + pgPk);
	}

	
	public void createSpellTypesTable(SQLiteDatabase db) {
		// costo_potere is the only nullable column besides the key, so a NULL cost from
		// copySpellsFromClasses is accepted.
		db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL, {5} INTEGER);",
				"TipiMagie", "_id", "id_magia", "id_tipoPg", "circolo", "costo_potere"));
	}


	///////////////////////////////////////////////////////////////////////////////////
	//// Custom methods
	public void createClassTypesTable(SQLiteDatabase db) {
		// MessageFormat substitutes by position: adding a column means renumbering every later
		// placeholder and argument. All arguments are Strings, so no locale number grouping (e.g.
		// 1000 as "1,000") can leak into the SQL.
		String query = MessageFormat
				.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ "{2} TEXT NOT NULL, {3} TEXT, {4} TEXT, {5} BOOLEAN NOT NULL, "
								+ "{6} BOOLEAN NOT NULL, {7} BOOLEAN NOT NULL, {8} BOOLEAN NOT NULL, "
								+ "{9} INTEGER NOT NULL DEFAULT -1, {10} BOOLEAN NOT NULL DEFAULT TRUE, "
								+ "{11} INTEGER NOT NULL DEFAULT -1, {12} INTEGER NOT NULL DEFAULT 0, "
								+ "{13} INTEGER DEFAULT -1, {14} INTEGER NOT NULL DEFAULT -1, "
								+ "{15} INTEGER DEFAULT -1, {16} STRING);",
						"TipiPg", "_id", "Nome",
						"Descrizione", "Url",
						"MagiaCariche", "MagiaCircoli", "MagiaDivina",
						"PoteriPsichici", "TppkCheVieneSpecializzato",
						"custom", "id_tab_contenuti",
						"edizione", "id_importazione", "so_pk",
						"last_modified", "name_ascii"
				);
		db.execSQL(query);
	}


	public int insertTalentoPg(int idPg, int idTalento, int idTipoPg, int cariche_tot, int cariche_res, int short_rest, int livelloIstanza, String descrizioneIstanza, int origine, boolean budgetAlCaricamento) {
		ContentValues values = new ContentValues();
		values.put("p_pk", idPg);
		values.put("ta_pk", idTalento);
		values.put("tp_pk", idTipoPg);
		values.put("cariche_tot", cariche_tot);
		values.put("cariche_res", cariche_res);
		values.put("short_rest", short_rest);
		values.put("livello_istanza_feat", livelloIstanza);
		values.put("descrizione_istanza_feat", descrizioneIstanza);
		values.put("origine", origine);
		SQLiteDatabase database = getDatabase();
		// SQLiteDatabase.insert returns -1 on failure. The new row id is then passed to the
		// metamagic book, so the insert must come first.
		int id = (int)database.insert("Talenti_Pg", null, values);
		if (isMetamagicTalent(idTalento)) {
			addMetamagicToBook(new int[]{idPg}, new int[]{id}, getHandicap(idTalento));
		}
		// The talent's bonuses get their character rows only when the caller asks for it and the
		// talent carries bonuses. budgetAlCaricamento itself is not stored.
		if (budgetAlCaricamento && hasBonusForTalento(idTalento)) {
			countAvailableSpells(true, false);
		}
		return id;
	}


	public Cursor queryBonusPersonaggi(String bonusDaFiltrare, String bonusCompatibiliDaFiltrare,
									   String characterFilterKey, String itemFilterKey, String talentiPgFilterKey,
									   String materiali, String livelliFilterKey) {
		// Passes null for the daily filter and false for every type flag, so only the id filters
		// apply.
		return queryBonusPersonaggiFiltered(bonusDaFiltrare, bonusCompatibiliDaFiltrare, characterFilterKey,
				itemFilterKey, talentiPgFilterKey, materiali, livelliFilterKey,
				null, false, false, false, false, false, false, false);
	}


	//Recupera l'edizione di un tipo Pg dato il suo id
	public int getEdizione(int tipoPg){
		SQLiteDatabase database = getReadableDb();

		String query = "SELECT edizione FROM TipiPg WHERE _id = " + tipoPg;
		Cursor vista = database.rawQuery(query, null);

		int idPersonaggio = -1;
		// Returns -1 when the TipiPg row does not exist. The value read is the edition, not a
		// character id.
		if (vista.moveToFirst()){
			idPersonaggio = vista.getInt(0);
		}
		vista.close();

		return idPersonaggio;
	}


	public Cursor queryLivelli(int idTipoPg){
		SQLiteDatabase database = getReadableDb();
		String query = "SELECT ChiaveTipoPg, ChiavePg" +
				" FROM Livelli WHERE _id = " + idTipoPg;
		return database.rawQuery(query, null);
	}


	public void setImportSolution(String scelta){
		ContentValues args = new ContentValues();
		args.put("soluzione", scelta);
		String where = "id_locale IS NOT NULL AND "
				+ "id_locale <> ''";
		// Any other value updates every row that has a local id. The flags are compared with
		// UPPER, so stored 'false' and 'FALSE' both match.
		switch (scelta){
			// Only rows where at least one of the three flags is FALSE.
			case "2_sovrascrivi":
				where += " AND ( UPPER (utilizzato_est"
						+ ")='FALSE' OR UPPER (utilizzato_int"
						+ ")='FALSE' OR UPPER (incompatibili"
						+ ")='FALSE' )";
				break;

			// Same as above, but utilizzato_int is not considered.
			case "3_mantieni":
				where += " AND ( UPPER (utilizzato_est"
						+ ")='FALSE' OR UPPER (incompatibili"
						+ ")='FALSE' )";
				break;
		}
		SQLiteDatabase database = getDatabase();
		database.update("GestioneImport", args, where, null);
	}


	//Setta il campo SpellbookMulticlass di tutti i livelli di un personaggio a FALSE
	public void clearSpellbookMulticlass(int idPersonaggio){
		// Flags are stored as the text "FALSE", matching the rest of the table. The character is
		// then marked modified so the main list sees the change.
		String where = "ChiavePg = " + idPersonaggio;
		ContentValues args = new ContentValues();
		args.put("spellbook_multiclass", "FALSE");
		getDatabase().update("Livelli", args, where, null);
		// update last modified day for main list
		markTableModified("Personaggi", "" + idPersonaggio);
	}


	public Cursor queryBonusPersonaggiFiltered(String bonusDaFiltrare, String bonusPersonaggiDaFiltrare,
											   String personaggiDaFiltrare, String oggettiDaFiltrare, String talentiPg,
											   String materiali, String livelliDaFiltrare, Boolean mostraSoloGiornalieri,
											   boolean includiDaAttacco, boolean includiDaDifesa, boolean includiRistorazione,
											   boolean includiAbilita, boolean includiTrucchi, boolean includiMagie, boolean includiSpell) {

		// se richiesti filtra anche per tipo bonus
		String filtroTipiBonus = null;
		// Each include flag adds its group of tipo_bonus codes. With every flag false no type
		// filter is applied at all.
		if (includiDaAttacco) {
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "1");
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "9");
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "10");
		}
		if (includiDaDifesa) {
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "2");
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "11");
		}
		if (includiRistorazione)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "3");
		if (includiAbilita)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "4");
		if (includiTrucchi)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "5");
		if (includiMagie)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "6");
		if (includiSpell)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "8");

		// Each filter left null is omitted entirely. A non-null value is placed verbatim inside IN
		// (...).
		String filtroTipi = (filtroTipiBonus == null ? "" : " AND BonusMalus.tipo_bonus IN (" + filtroTipiBonus + ")");

		String filtroIdBonusMalus = (bonusDaFiltrare == null ? "" : " AND BonusPersonaggi.bo_pk IN (" + bonusDaFiltrare + ")");
		String filtroIdBonusPersonaggi = (bonusPersonaggiDaFiltrare == null ? "" : " AND BonusPersonaggi._id IN (" + bonusPersonaggiDaFiltrare + ")");
		String filtroIdPersonaggio = (personaggiDaFiltrare == null ? "" : " AND BonusPersonaggi.p_pk IN (" + personaggiDaFiltrare + ")");
		String filtroIdOggetto = (oggettiDaFiltrare == null ? "" : " AND BonusPersonaggi.in_pk IN (" + oggettiDaFiltrare + ")");
		String filtroIdTalento = (talentiPg == null ? "" : " AND BonusPersonaggi.taPg_pk IN (" + talentiPg + ")");
		String filtroIdMateriale = (materiali == null ? "" : " AND BonusPersonaggi.mat_pk IN (" + materiali + ")");
		String filtroIdLivello = (livelliDaFiltrare == null ? "" : " AND BonusPersonaggi.liv_pk IN (" + livelliDaFiltrare + ")");
		// Three states: null means no filter, true keeps daily bonuses only, false keeps non-daily
		// ones only. Values are stored as the text 'TRUE' or 'FALSE'.
		String filtroGiornaliera = (mostraSoloGiornalieri == null ? "" : (mostraSoloGiornalieri ? " AND BonusMalus.giornaliera like 'TRUE'" : " AND BonusMalus.giornaliera like 'FALSE'"));

		// Callers read columns by index, so this order must not change.
		String queryBonusPersonaggi = "SELECT "
				+ "BonusPersonaggi._id, "
				+ "BonusPersonaggi.bo_pk, "
				+ "BonusPersonaggi.in_pk, "
				+ "BonusPersonaggi.p_pk, "
				+ "BonusPersonaggi.numero_attivazioni, "
				+ "BonusPersonaggi.cariche_res, "
				+ "BonusMalus.tipo_bonus, "
				+ "BonusMalus.chiave_bonus, "
				+ "BonusMalus.valore_bonus, "
				+ "BonusMalus.circolo, "
				+ "BonusMalus.giornaliera, "
				+ "BonusMalus.activationMode, "
				+ "BonusMalus.livello_classe, "
				+ "BonusMalus.default_visibility, "
				+ "BonusPersonaggi.visibile, "
				+ "BonusPersonaggi.nome, "
				+ "BonusPersonaggi.descrizione, "
				+ "BonusPersonaggi.taPg_pk, "
				+ "BonusPersonaggi.mat_pk, "
				+ "BonusPersonaggi.liv_pk, "
				+ "BonusPersonaggi.formula_prerisolta"
				+ " FROM BonusPersonaggi, BonusMalus"
				+ " WHERE BonusPersonaggi.bo_pk"
				+ " = BonusMalus._id"
				+ filtroTipi
				+ filtroIdBonusMalus
				+ filtroIdBonusPersonaggi
				+ filtroIdPersonaggio
				+ filtroGiornaliera
				+ filtroIdOggetto
				+ filtroIdTalento
				+ filtroIdMateriale
				+ filtroIdLivello;
		SQLiteDatabase database = getReadableDb();
		Cursor bonusPersonaggi = database.rawQuery(queryBonusPersonaggi, null);
		return bonusPersonaggi;
	}


	// Legge un valore intero dalla riga che ha keyColumn = keyValue, -1 se non trovata
	public int getIntField(boolean esterno, String table, String column, String keyColumn, String keyValue) {
		// "esterno." addresses the attached external database. keyValue is inserted as-is, so text
		// keys must arrive already quoted.
		String dbPrefix = esterno ? "esterno." : "";
		Cursor cursor = getReadableDb().query(dbPrefix + table, new String[]{column},
				keyColumn + " = " + keyValue, null, null, null, null);
		// Returns -1 when no row matches. queryInt returns 0 in that case instead.
		int value = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		return value;
	}


	public String[] getStringArray(int key, boolean option) {
		return loadStringArray(getReadableDb(), key, option);
	}


	// Esegue la query costruita da buildIntQuery e ne ritorna il primo valore, 0 se vuota
	public int queryInt(int key, String filter) {
		String query = buildIntQuery(key, filter);
		Cursor cursor = getDatabase().rawQuery(query, null);
		// 0 when the query returns no rows.
		int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return value;
	}


	public void setSpellbookVisibile(int idPersonaggio, int idTipoPg, boolean visibile, boolean aggiornaModifica) {
		String where = "ChiavePg = " + idPersonaggio + " AND ChiaveTipoPg = " + idTipoPg;
		ContentValues args = new ContentValues();
		args.put("spellbook_visibile", visibile ? "TRUE" : "FALSE");
		getDatabase().update("Livelli", args, where, null);
		// The level rows are updated either way. Only the modification timestamp depends on this
		// flag.
		if (aggiornaModifica) {
			markTableModified("Personaggi", "" + idPersonaggio);
		}
	}


	public int mapIdToLocal(int id, String sourceEntityID, String destinationEntityID) {
		ArrayList list = new ArrayList<>();
		list.add(Integer.valueOf(id));
		// get(0) throws when the mapping returns an empty list. Unboxing a null element throws as
		// well.
		return (Integer) mapIdsToLocal(list, sourceEntityID, destinationEntityID).get(0);
	}


	public int insertTalento(String nome, String descrizione, boolean metamagia, boolean utilizzabile, boolean aVolonta,
			int idDC, String url, int handicap, boolean custom, int edizione, int idSource) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("nome", nome);
		values.put("name_ascii", AppUtils.removeAccentsChars(nome, false));
		values.put("descrizione", descrizione);
		if (metamagia) {
			values.put("metamagia", "TRUE");
		} else {
			values.put("metamagia", "FALSE");
		}
		if (utilizzabile) {
			values.put("utilizzabile", "TRUE");
		} else {
			values.put("utilizzabile", "FALSE");
		}
		if (aVolonta) {
			values.put("a_volonta", "TRUE");
		} else {
			values.put("a_volonta", "FALSE");
		}
		values.put("dc_pk", idDC);
		values.put("url", url);
		values.put("handicap", handicap);
		values.put("edizione", edizione);
		values.put("so_pk", idSource);
		// Milliseconds since the epoch.
		values.put("last_modified", new Date().getTime());
		// When custom is true the column is not set, so the table default applies.
		if (!custom) {
			values.put("custom", "FALSE");
		}
		try {
			// insertOrThrow returns a long. parseInt throws rather than wrapping once the row id
			// exceeds the int range.
			return Integer.parseInt(String.valueOf(database.insertOrThrow("Talenti", null, values)));
		} catch (android.database.sqlite.SQLiteException ex) {
			// se manca la colonna handicap la aggiunge e riprova
			if (ex.getMessage().toString().contains("has no column named handicap")) {
				addHandicapColumn(database);
			}
			return Integer.parseInt(String.valueOf(database.insertOrThrow("Talenti", null, values)));
		}
	}


	public void runMaintenance() {
		maintainDatabase(getDatabase());
	}


	public ArrayList getContentList(int contentType, int[] ids, String filter, boolean firstOption, boolean secondOption,
			CharacterSheet firstListOption, CharacterSheet secondListOption) {
		return loadBonuses(context, getReadableDb(), contentType, ids, filter, firstOption, secondOption,
				null, null, firstListOption, secondListOption);
	}


	/**
	 * return edition number of the class of a level of a pg
	 * @param idPg
	 * @return edition number or -1 if the pg has no level
	 */
	public int getEdizioneByLivello(boolean Esterno, int idPg) {
		SQLiteDatabase database = getReadableDb();
		String dbPrefix = "";
		if (Esterno) {
			dbPrefix = "esterno.";
		}
		String query = "SELECT TipiPg.edizione FROM "
				+ dbPrefix + "TipiPg, " + dbPrefix + "Livelli WHERE TipiPg._id = Livelli."
				+ "ChiaveTipoPg AND Livelli.ChiavePg"
				+ " = " + idPg;
		Cursor pgClassCursor = database.rawQuery(query, null);

		int edizione = -1;
		// Without ORDER BY, a character with levels in several classes gets the edition of
		// whichever joined row SQLite returns first.
		if (pgClassCursor.moveToFirst())
			edizione = pgClassCursor.getInt(0);
		pgClassCursor.close();

		return edizione;

	}


	/**
	 * Return the id in TipiPg db of a class or specialization with the given id_tab_contenuti
	 * @param id_tab_contenuti
	 * @param isBaseClass true if searching for a class, false for a specialization
	 * @param ed_pk
	 * @return the id, or -1 if none is found
	 */
	public int findTipoPgId(int id_tab_contenuti, boolean isBaseClass, int ed_pk) {
		SQLiteDatabase db = getReadableDb();
		String query = "SELECT _id FROM TipiPg WHERE id_tab_contenuti = " + id_tab_contenuti
				+ " AND edizione = " + ed_pk;
		// TppkCheVieneSpecializzato = 0 marks a base class. Any non-zero value marks a
		// specialization.
		if (isBaseClass)
			query += " AND TppkCheVieneSpecializzato = 0";
		else
			query += " AND TppkCheVieneSpecializzato != 0";

		Cursor c = db.rawQuery(query, null);
		int key;
		if (c.moveToFirst()) {
			key = c.getInt(0);
			c.close();
			return key;
		}
		else {
			c.close();
			return -1;
		}
	}


	public void replaceTalento(String talentDaAggiornare) {
		replaceTalentoRows(talentDaAggiornare, true, true, true);
	}


	public void importContent(boolean standardMode) {

		//////////////////////// CLASSI /////////////////////////////

		//INSERISCO LE NUOVE CLASSI
		getDatabase().execSQL(
				"INSERT INTO TipiPg (Nome, MagiaCariche, MagiaCircoli, MagiaDivina, PoteriPsichici, custom,"
						+ " TppkCheVieneSpecializzato, id_tab_contenuti, edizione, Descrizione, Url, last_modified, so_pk, id_importazione) "
						+ " SELECT est.Nome Nome, est.MagiaCariche MagiaCariche, est.MagiaCircoli MagiaCircoli, est.MagiaDivina MagiaDivina, "
						+ " est.PoteriPsichici PoteriPsichici,'FALSE' custom, est.TppkCheVieneSpecializzato TppkCheVieneSpecializzato, "
						+ " est.id_tab_contenuti id_tab_contenuti, est.edizione edizione, est.Descrizione Descrizione, est.Url Url,est.last_modified, "
						// sostituisco a so_pk la chiave locale della source
						+ " CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk, "
						+ " import.id_esterno id_importazione "
						+ " FROM GestioneImport import, esterno.TipiPg est "
						+ " WHERE est._id = import.id_esterno "
						+ " AND import.tipo_contenuto = '#classes;' "
						// solo le classi selezionate dall'utente
						+ " AND import.soluzione = '1_nuovo'"
			);
		// Runs before the link insert below, which finds the new classes only through
		// GestioneImport.id_locale for '#classes;'.
		prepareImportConflict("#classes;", "TipiPg",
				"_id", "id_importazione");

		// collegamenti classi-specializzazioni delle nuove classi
		getDatabase().execSQL("INSERT INTO Specializzazioni_classi (Tppk_Classe, Tppk_Specializzazione) "
				+ " SELECT "
				+ " (SELECT id_locale FROM GestioneImport WHERE id_esterno = nuoveSpecializzazioni.classe AND tipo_contenuto = '#classes;') classe,"
				+ "  (SELECT id_locale FROM GestioneImport WHERE id_esterno = nuoveSpecializzazioni.specializzazione AND tipo_contenuto = '#classes;') specializzazione "
				+ " FROM ("
				+ "  SELECT DISTINCT tabEst.Tppk_Classe classe,tabEst.Tppk_Specializzazione specializzazione "
				+ " FROM esterno.Specializzazioni_classi tabEst, GestioneImport tabImport "
				+ " WHERE tabImport.tipo_contenuto = '#classes;' "
				+ " AND tabImport.soluzione = '1_nuovo' "
				+ " AND (tabEst.Tppk_Classe = tabImport.id_esterno OR tabEst.Tppk_Specializzazione = tabImport.id_esterno)"
				+ " ) nuoveSpecializzazioni"
		);

		//INSERIMENTO DELLE CLASSI DA SOVRASCRIVERE
		getDatabase().execSQL("REPLACE INTO TipiPg (_id,Nome,MagiaCariche,MagiaCircoli,MagiaDivina,PoteriPsichici, custom,TppkCheVieneSpecializzato,"
				+ "id_tab_contenuti,edizione,Descrizione,Url,last_modified,so_pk) "
				+ " SELECT import.id_locale idLoc, est.Nome, int.MagiaCariche, int.MagiaCircoli, int.MagiaDivina, int.PoteriPsichici,"
				+ " int.custom, int.TppkCheVieneSpecializzato, est.id_tab_contenuti, int.edizione, est.Descrizione, est.Url, est.last_modified, "
				// sostituisco a so_pk la chiave locale della source
				+ " CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk"
				+ " FROM GestioneImport import, esterno.TipiPg est, TipiPg int"
				+ " WHERE est._id = import.id_esterno "
				+ " AND int._id = import.id_locale "
				+ " AND import.tipo_contenuto = '#classes;' "
				// solo le classi selezionate dall'utente
				+ " AND import.soluzione = '2_sovrascrivi'"
				);

		// sovrascrivo con i dati esterni le classi non usate da nessun livello
		getDatabase().execSQL("REPLACE INTO TipiPg (_id,Nome,MagiaCariche,MagiaCircoli,MagiaDivina,PoteriPsichici, custom,TppkCheVieneSpecializzato,"
				+ "id_tab_contenuti,edizione,Descrizione,Url,last_modified,so_pk) "
				+ " SELECT import.id_locale idLoc, est.Nome, est.MagiaCariche, est.MagiaCircoli, est.MagiaDivina, est.PoteriPsichici,"
				+ " int.custom, est.TppkCheVieneSpecializzato, est.id_tab_contenuti, est.edizione, est.Descrizione, est.Url, est.last_modified, "
				// sostituisco a so_pk la chiave locale della source
				+ " CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk"
				+ " FROM GestioneImport import, esterno.TipiPg est, TipiPg int "
				+ " WHERE est._id = import.id_esterno "
				+ " AND int._id = import.id_locale "
				+ " AND import.tipo_contenuto = '#classes;' "
				// solo le classi selezionate dall'utente
				+ " AND import.soluzione = '2_sovrascrivi'"
				// solo se nessun livello usa quella classe o specializzazione
				+ " AND NOT EXISTS (SELECT _id FROM Livelli WHERE ChiaveTipoPg = import.id_locale OR tppk_specializzato = import.id_locale)");
		//rimuovo le entry della tabella di collegamento classi-specializzazioni
		// la cui specializzazione ha TppkCheVieneSpecializzato <> 0
		String query = "DELETE FROM Specializzazioni_classi WHERE _id IN ("
				+ "  SELECT special._id "
				+ " FROM Specializzazioni_classi special, TipiPg classi "
				+ " WHERE classi._id = special.Tppk_Specializzazione "
				+ " AND TppkCheVieneSpecializzato <> 0"
				+ " )";
		getDatabase().execSQL(query);

		// INSERISCO SOLO I NUOVI COLLEGAMENTI DELLE SPECIALIZZAZIONI SOVRASCRITTE
		query = "INSERT INTO Specializzazioni_classi (Tppk_Classe, Tppk_Specializzazione) "
				+ " SELECT "
				+ " (SELECT id_locale FROM GestioneImport "
				+ " WHERE id_esterno = nuoveSpecializzazioni.classe AND tipo_contenuto = '#classes;') classe,"
				+ "  (SELECT id_locale FROM GestioneImport "
				+ " WHERE id_esterno = nuoveSpecializzazioni.specializzazione AND tipo_contenuto = '#classes;') specializzazione "
				+ " FROM ("
				+ "  SELECT DISTINCT tabEst.Tppk_Classe classe,tabEst.Tppk_Specializzazione specializzazione "
				+ " FROM esterno.Specializzazioni_classi tabEst, GestioneImport tabImport "
				+ " WHERE tabImport.tipo_contenuto = '#classes;' "
				+ " AND tabImport.soluzione = '2_sovrascrivi' "
				+ " AND (tabEst.Tppk_Specializzazione = tabImport.id_esterno)"
				+ " ) nuoveSpecializzazioni"
				+ " WHERE NOT EXISTS (SELECT _id FROM Specializzazioni_classi WHERE Tppk_Classe = classe AND Tppk_Specializzazione = specializzazione)";
		getDatabase().execSQL(query);

		///////////////////////////////// LIVELLI /////////////////////////////
		// solo i nuovi livelli
		if (standardMode) {
			// Only characters marked '1_nuovo' get levels. ChiavePg becomes the character's local
			// id, and the class and specialization keys are mapped to local ids the same way so_pk
			// is.
			getDatabase().execSQL("INSERT INTO Livelli (ChiavePg,ChiaveTipoPg,tppk_specializzato,Livello,spellbook_stat_di_riferimento,"
					+ "magie_preparabili_fifth,trucchetti_preparabili_fifth,spellbook_multiclass,spellbook_visibile,"
					+ "spellbook_dc,spellbook_dc_mod,spellbook_dc_notes,spellbook_attack,spellbook_attack_mod,spellbook_attack_notes,"
					+ "CaricheCircolo0,CaricheCircolo1,CaricheCircolo2,CaricheCircolo3,CaricheCircolo4,"
					+ "CaricheCircolo5,CaricheCircolo6,CaricheCircolo7,CaricheCircolo8,CaricheCircolo9,"
					+ "CaricheResCircolo0,CaricheResCircolo1,CaricheResCircolo2,CaricheResCircolo3,CaricheResCircolo4,"
					+ "CaricheResCircolo5,CaricheResCircolo6,CaricheResCircolo7,CaricheResCircolo8,CaricheResCircolo9,"
					+ "id_importazione)"

					+ " SELECT "

					+ " import.id_locale"
					// usa la chiave locale della classe per ottenere la chiave locale del suo livello
					+ ", (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.ChiaveTipoPg)"

					// se la specializzazione ha una chiave esterna valida cerco la chiave locale nella tabella di gestione importazione
					+ ", CASE WHEN (est.tppk_specializzato <0) THEN est.tppk_specializzato "
					+ " ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.tppk_specializzato) "
					+ " END"

					+ ",est.Livello,est.spellbook_stat_di_riferimento,est.magie_preparabili_fifth,est.trucchetti_preparabili_fifth"
					+ ",est.spellbook_multiclass,est.spellbook_visibile,est.spellbook_dc,est.spellbook_dc_mod,est.spellbook_dc_notes"
					+ ",est.spellbook_attack,est.spellbook_attack_mod,est.spellbook_attack_notes"

					+ ",est.CaricheCircolo0,est.CaricheCircolo1,est.CaricheCircolo2,est.CaricheCircolo3,est.CaricheCircolo4"
					+ ",est.CaricheCircolo5,est.CaricheCircolo6,est.CaricheCircolo7,est.CaricheCircolo8,est.CaricheCircolo9"
					+ ",est.CaricheResCircolo0,est.CaricheResCircolo1,est.CaricheResCircolo2,est.CaricheResCircolo3,est.CaricheResCircolo4"
					+ ",est.CaricheResCircolo5,est.CaricheResCircolo6,est.CaricheResCircolo7,est.CaricheResCircolo8,est.CaricheResCircolo9"

					// id_importazione
					+ ",est._id"
					+ " FROM esterno.Livelli est, GestioneImport import "
					+ " WHERE est.ChiavePg = import.id_esterno "
					// accedo solo alla parte GestioneImport legata al contenuto in questione
					+ " AND import.tipo_contenuto = '#characters;' "
					+ " AND import.soluzione = '1_nuovo'"
			);
			prepareImportConflict("#internal_livellipg;", "Livelli",
					"_id", "id_importazione");
		}

		runScript("TipiPg", "Nome", null);
	}


	public Cursor getEditions(String filter) {
		String query = "SELECT _id, Nome, Custom FROM Edizioni";
		return getReadableDb().rawQuery(query, null);
	}


	//Recupera l'id del tipo pg associato ad un dato libro magie
	public int getLibroMagieTipoPg(int libroMagie) {
		String query = "SELECT id_tipoPg FROM LibroMagie WHERE _id = " + libroMagie;
		SQLiteDatabase database = getReadableDb();
		Cursor magieCursor = database.rawQuery(query, null);
		int tipoPg = -1;
		if (magieCursor.moveToFirst()) {
			tipoPg = magieCursor.getInt(0);
		}
		magieCursor.close();

		return tipoPg;
	}


	// talentDaAggiornare e' la parte SELECT che fornisce le righe da sostituire
	public void replaceTalentoRows(String talentDaAggiornare, boolean reloadSource
			, boolean updateBonusMalus, boolean reloadTalenti) {
		// The source reload receives the bare SELECT, so it has to run before the string is
		// wrapped into the REPLACE statement.
		if (reloadSource) {
			insertTalentPgFromSource(talentDaAggiornare);
		}

		// REPLACE resets every Talenti column not listed here, such as name_ascii, to its default.
		// The caller's SELECT must yield exactly these 13 columns in this order.
		talentDaAggiornare = "REPLACE INTO Talenti"
				+ " (_id, nome, descrizione"
				+ ", metamagia, utilizzabile, "
				+ "a_volonta, dc_pk, "
				+ "url, handicap, "
				+ "custom, "
				+ " edizione, so_pk, "
				+ "last_modified) "
				+ talentDaAggiornare;

		SQLiteDatabase database = getDatabase();
		database.execSQL(talentDaAggiornare);

		// reloads the full list of talents
		if (reloadTalenti)
			runScript("Talenti", "nome", null);

		// Refresh every possible associated bonusMalus
		if (updateBonusMalus)
			refreshBonusFlags(true, true, true);
	}


	public ArrayList mapIdsToLocal(ArrayList IDs, String sourceEntityID, String destinationEntityID) {
		// When no mapping is needed the same list object is returned, not a copy. Elements must be
		// Integers, or the cast below throws.
		if (sourceEntityID == null || destinationEntityID == null
				|| IDs == null || sourceEntityID.equals(destinationEntityID))
			return IDs;
		String iDsString = "";
		for (Object id:IDs) {
			iDsString = AppUtils.joinWithComma(iDsString, "" + ((Integer) id).intValue());
		}
		Cursor c = queryLinkedKeys(iDsString, sourceEntityID, destinationEntityID);
		return AppUtils.cursorIntColumnToList(c, 0, true);
	}


	public void deleteBonusMalus(ArrayList bonusIDs, boolean updateStackables, boolean removeOrfanDice) {
		//Cancella i bonuspersonaggi associati a questo bonus
		deleteBonusesByIds(bonusIDs);

		rebuildTables(false, true);

		String where = "_id IN (" + AppUtils.joinIntList(bonusIDs) + ")";
		SQLiteDatabase database = getDatabase();
		database.delete("BonusMalus", where, null);

		// Orphaned dice are checked only after the BonusMalus rows are gone.
		if (removeOrfanDice)
			deleteOrphanDadi();

		if (updateStackables)
			updateStackableItems(getDatabase());
	}


	/**
	 * Fills GestioneImport with one row per class for '#classes;' and then reopens the
	 * incompatible ones. The match conditions overlap: key 5 implies 4 and 3, and 3 implies 2. So
	 * the key under which a condition is stored decides which solution wins.
	 */
	public void analyzeClassImport (AsyncTaskFragment p_caller, boolean p_boolUpdateTemplate) {
		long lngIntItems = countRows("TipiPg", true);
		long lngExtItems = countRows("TipiPg", false);

		ImportRules itcScripts = new ImportRules();
		//1) CONFLITTO
		String strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome)) AND " +
				"est.edizione = int.edizione AND (" +
				" est.TppkCheVieneSpecializzato <> int.TppkCheVieneSpecializzato" +
				" OR est.MagiaCariche <> int.MagiaCariche" +
				" OR est.MagiaCircoli <> int.MagiaCircoli" +
				" OR est.MagiaDivina <> int.MagiaDivina" +
				" OR est.PoteriPsichici <> int.PoteriPsichici" +
				" )";
		// Same name and edition, but the structure columns differ and the external row is newer.
		// These rows are proposed for overwrite.
		itcScripts.put(5, new ImportRule(strGroupName + "  AND est.last_modified > int.last_modified", "ug_nome", "2_sovrascrivi", true, false));
		//2) CONFLITTO SENZA SOLUZIONI AUTOMATICHE
		itcScripts.put(4, new ImportRule(strGroupName, "ug_nome", "3_mantieni", true, false));
		//3) AGGIORNAMENTO
		strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome)) AND est.edizione = int.edizione AND est.last_modified > int.last_modified";
		itcScripts.put(3, new ImportRule(strGroupName, "ug_nome", "2_sovrascrivi", false, false));
		//4) IDENTICO
		strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome)) AND est.edizione = int.edizione ";
		itcScripts.put(2, new ImportRule(strGroupName, "ug_nome", "3_mantieni", false,false));
		//5) NUOVO DATO
		itcScripts.put(1, new ImportRule(null, "dato_inedito", "1_nuovo", false,true));

		//PRIMA FASE: PRIMA PREPARAZIONE DELLA TABELLA CON TUTTI I CONFLITTI SENZA SOLUZIONI
		p_caller.setProgressMessage(p_caller.getString(R.string.import_progress_analyze) + " " + lngIntItems + " " + p_caller.getString(R.string.import_progress_analyze_classes));

		String insertQuery;
		// The fourth argument is true only when the external table has rows.
		insertQuery = buildImportQuery("#classes;", "TipiPg", "_id", lngExtItems > 0, p_boolUpdateTemplate, "Nome", "edizione", itcScripts, null, null);
		database.execSQL(insertQuery);

		p_caller.setProgressMessage(p_caller.getString(R.string.import_progress_analyze) + " " + p_caller.getString(R.string.import_progress_analyze_usages));

		//Segno se il tipo Pg locale è utilizzato (è agganciato/collegato ad un'istanza)
		database.execSQL(
				"UPDATE GestioneImport SET utilizzato_int = 'TRUE'" +
						" WHERE tipo_contenuto = '#classes;'" +
						" AND id_locale IS NOT NULL" +
						" AND EXISTS (SELECT 'topomao'" +
						"     FROM Livelli tabLivInt" +
						"     WHERE tabLivInt.ChiaveTipoPg = id_locale" +
						"    )"
		);

		// Both updates below read esterno.Livelli or depend on utilizzato_est. When this check
		// fails, the solutions assigned above stay as they are.
		if (checkTable(true, "Livelli")) {
			//Segno se il tipo Pg esterno è utilizzato (è agganciato/collegato ad un'istanza)
			database.execSQL(
					"UPDATE GestioneImport SET utilizzato_est = 'TRUE'" +
							" WHERE tipo_contenuto = '#classes;'" +
							" AND EXISTS (SELECT 'topomao'" +
							"     FROM esterno.Livelli tabLivEst" +
							"     WHERE tabLivEst.ChiaveTipoPg = id_esterno" +
							"    )"
			);

			//I tipi Pg incompatibili usati nell'esterno con soluzione MANTIENI restano da risolvere: sbianco la soluzione
			database.execSQL("UPDATE GestioneImport SET soluzione = ''" +
					" WHERE tipo_contenuto = '#classes;'" +
					" AND UPPER(incompatibili) = 'TRUE'" +
					" AND UPPER(utilizzato_est) = 'TRUE'" +
					" AND soluzione = '3_mantieni'"
			);

			//I tipi Pg incompatibili usati sia in locale sia nell'esterno restano da risolvere: sbianco la soluzione
			database.execSQL("UPDATE GestioneImport SET soluzione = ''" +
					" WHERE tipo_contenuto = '#classes;'" +
					" AND UPPER(incompatibili) = 'TRUE'" +
					" AND UPPER(utilizzato_est) = 'TRUE'" +
					" AND UPPER(utilizzato_int) = 'TRUE'"
			);
		}
	}


	public void rebalanceAllSetBonuses() {
		rebalanceSetBonuses(getDatabase());
	}


	public ArrayList loadTalentRows(int p_tppk, boolean p_manageCarTot, boolean pv_boolFilterHidden, CharacterSheet p_infoTrans, CharacterSheet p_infoExt) {
		return getContentList(p_tppk, new int[]{2, 11}, null, p_manageCarTot, pv_boolFilterHidden, p_infoTrans, p_infoExt);
	}


	public String buildSpellLabel(int p_iTippiMagie) {
		return evaluateDiceFormula(getReadableDb(), false, p_iTippiMagie, false, null);
	}


	/**
	 * A null result gives 0. Elements 0, 1 and 3 are read, and anything unparseable counts as 0.
	 * For example, base "3", bonus "x" and extra "2" give 5 when p_translateMemory is set, or 3
	 * otherwise. With pv_boolReduce the total, an ability score, gives its modifier instead.
	 */
	public int computeTotalCharges(int p_idPg, String p_idTppk, int p_iTransC, boolean pv_boolReduce, boolean pv_boolFilterHidden, boolean p_translateMemory, boolean p_takeUses, ArrayList p_filter, String p_sec, CharacterSheet pv_infoExt) {
		String[] arrCharges = resolveImportRows(p_idPg, p_idTppk, p_iTransC, pv_boolFilterHidden, p_takeUses, true, false, p_filter, p_sec, pv_infoExt);

		if (arrCharges == null) {
			return 0;
		}
		else {
			int iBase = Utils.parseIntOr(0, arrCharges[0]);
			int iBonus = Utils.parseIntOr(0, arrCharges[1]);
			int iExtra = Utils.parseIntOr(0, arrCharges[3]);

			int iTotal = iBase;

			if (p_translateMemory) {
				iTotal += iBonus + iExtra;
			}

			return pv_boolReduce ? SheetActivity.abilityModifier(iTotal, 0) : iTotal;
		}
	}


	/**
	 * REPLACE matches on _id (idRiga is the existing Talenti_Pg id), so this rewrites instances in
	 * place instead of adding new ones. Any Talenti_Pg column not listed here goes back to its
	 * default. The source query must expose idLoc, utilizzabile and a_volonta. Rows with origine 5
	 * are left alone.
	 */
	public void insertTalentPgFromSource(String p_sourceQuery) {
		// Charge rules: not usable gives -1/-1, at will gives 0/0, otherwise the stored values are
		// kept. A negative stored total becomes -1 with 0 remaining. For example, total 3 and
		// remaining 1 stay 3/1, and total -2 becomes -1/0.
		String strQuery = "REPLACE INTO Talenti_Pg (_id, p_pk, ta_pk, cariche_tot, cariche_res, tp_pk, short_rest,livello_istanza_feat,descrizione_istanza_feat,origine,visibilm_utilizz) " +
				" SELECT idRiga, chiavepg, idLoc, calcolo_cariche_tot carTot, calcolo_cariche_res carRes, chiaveclasse, shortrest, livIstanza, descIstanza,origine,visibilm_utilizz FROM " +
				" ( " +
				" SELECT tal_pg._id idRiga," +
				" tal_pg.p_pk chiavepg," +
				" idLoc," +
				" tal_pg.tp_pk chiaveclasse," +
				" tal_pg.short_rest shortrest," +
				" tal_pg.livello_istanza_feat livIstanza," +
				" tal_pg.descrizione_istanza_feat descIstanza," +
				" tal_pg.origine," +
				" tal_pg.visibilm_utilizz," +
				" CASE WHEN utilizzabile LIKE 'false' THEN -1 " +
				" ELSE " +
				" (CASE WHEN a_volonta LIKE 'true' THEN 0 " +
				" ELSE (CASE WHEN tal_pg.cariche_tot >=0 THEN tal_pg.cariche_tot ELSE -1 END) " +
				" END) " +
				" END calcolo_cariche_tot, " +
				" CASE WHEN utilizzabile LIKE 'false' THEN -1 " +
				" ELSE " +
				" (CASE WHEN a_volonta LIKE 'true' THEN 0 " +
				" ELSE (CASE WHEN tal_pg.cariche_tot >=0 THEN tal_pg.cariche_res ELSE 0 END) " +
				" END) " +
				" END calcolo_cariche_res " +
				" FROM (" + p_sourceQuery + ") source, " +
				" Talenti_Pg tal_pg " +
				" WHERE tal_pg.ta_pk = idLoc " +
				" AND origine != 5" +
				" )";

		getDatabase().execSQL(strQuery);
	}


	/**
	 * List elements must be Integer. Ids are mapped through queryLinkedKeys only when prefix and
	 * field are both given and differ. Otherwise the list is joined as is.
	 */
	public String buildIdListFilter (ArrayList p_listFilter, String p_strTablePrefix, String p_strIdField) {
		String strFilterCond = null;

		if (p_strTablePrefix != null && p_strIdField != null && p_listFilter != null &&
				!p_strTablePrefix.equals(p_strIdField)) {
			String strIDs = "";
			Iterator iterAdd = p_listFilter.iterator();

			while (iterAdd.hasNext()) {
				strIDs = Utils.joinWithComma(strIDs,
						((Integer) iterAdd.next()).intValue() + "");
			}

			strFilterCond =
					Utils.cursorStringColumnJoin(queryLinkedKeys(strIDs, p_strTablePrefix, p_strIdField), 0, true);
		}
		else {
			strFilterCond = Utils.joinIntList(p_listFilter);
		}

		return strFilterCond;
	}


	/**
	 * Dependents are removed before the TipiPg row. Returns the number of TipiPg rows deleted, so
	 * 0 if the id does not exist.
	 */
	public int deleteClass(int p_id) {
		SQLiteDatabase db = getDatabase();
		String[] whereArgsTipi = {String.valueOf(p_id)};
		deleteSpecializationsForClass(p_id);
		db.delete("TipiMagie", "id_tipoPg = ?", whereArgsTipi);
		resetMagicTypeLinks(p_id);

		Cursor baseCursor = getBonusIdsByType(""+p_id);

		if (baseCursor.moveToFirst()) {
			ArrayList baseTalentsList = Utils.cursorIntColumnToList(baseCursor, 0, false);

			deleteBonusMalus(baseTalentsList, true, true);
		}

		baseCursor.close();

		String[] arrBindings = {
			String.valueOf(p_id)
		};
		return db.delete(
				"TipiPg",
				"_id = ?",
				arrBindings);
	}


	/**
	 * True if any row still has a null or empty solution, such as the incompatible classes blanked
	 * by analyzeClassImport.
	 */
	public boolean hasUnresolvedImports() {
		String strQuery =
				" SELECT 'topomao' FROM GestioneImport" +
						" WHERE soluzione IS NULL" +
						" OR soluzione LIKE ''";

		Cursor arrSources = getReadableDb().rawQuery(strQuery, null);

		boolean boolContainsUnresolved = arrSources.moveToFirst();

		arrSources.close();

		return boolContainsUnresolved;
	}


	public ArrayList loadFeatureRows(int p_tppk, boolean p_manageCarTot, boolean pv_boolFilterHidden, CharacterSheet p_infoTrans, CharacterSheet p_infoExt) {
		return getContentList(p_tppk, new int[]{1, 9, 10},null, p_manageCarTot, pv_boolFilterHidden, p_infoTrans, p_infoExt);
	}


	/**
	 * This always uses transform code 2 and always adds bonus and extra. The caller's flag turns
	 * the total, an ability score, into its modifier.
	 */
	public int computeRemainingCharges(int p_idPg, String p_idTppk, boolean p_translateMemory, ArrayList p_filter, String p_sec, CharacterSheet pv_infoExt) {
		return computeTotalCharges(p_idPg, p_idTppk, 2, p_translateMemory, true, true, true, p_filter, p_sec, pv_infoExt);
	}


	/**
	 * Builds a one-row SELECT of literals. Quotes are doubled in name, description and URL, and
	 * all three must be non-null. Booleans are written as 'true'/'false' text, which
	 * insertTalentPgFromSource compares with LIKE.
	 */
	public void insertTalentRow(int p_iID, String p_strName, String p_strDescr, boolean p_boolMeta, boolean p_boolUse, boolean p_boolForEver, int p_iDicePK, String p_strURL, int p_iBOTag, boolean p_boolCust, int p_iEdition, int p_iSTPK) {
		String strScript = "SELECT " +
				p_iID + " idLoc," +
				"'" + p_strName.replace("'", "''") + "' nome," +
				"'" + p_strDescr.replace("'", "''") + "' descrizione," +
				"'" + p_boolMeta + "' metamagia," +
				"'" + p_boolUse + "' utilizzabile," +
				"'" + p_boolForEver + "' a_volonta," +
				"" + p_iDicePK + " dc_pk," +
				"'" + p_strURL.replace("'", "''") + "' url," +
				"" + p_iBOTag + " handicap," +
				"'" + p_boolCust + "' custom," +
				"" + p_iEdition + " edizione, " +
				"" + p_iSTPK + " so_pk, " +
				(new Date()).getTime() + " last_modified";
		replaceTalento(strScript);
	}


	/**
	 * Removes links where the class is on either side. deleteSpecializationsBySpec only removes
	 * those where it is the specialization.
	 */
	public int deleteSpecializationsForClass (int p_tppk)
	{
		SQLiteDatabase db = getDatabase();
		String strSql =
				"Tppk_Classe = ? OR " +
						"Tppk_Specializzazione = ?";
		String arrValues[] = { String.valueOf(p_tppk), String.valueOf(p_tppk)};

		return db.delete("Specializzazioni_classi", strSql, arrValues);
	}


	/**
	 * The parentheses make the dice filter apply to both solutions.
	 */
	public boolean hasPendingImports(boolean p_boolDice) {
		String strQuery =
				" SELECT 'topomao' FROM GestioneImport" +
						" WHERE (soluzione LIKE '2_sovrascrivi'" +
						" OR soluzione LIKE '1_nuovo')";

		if (p_boolDice) {
			strQuery += " AND tipo_contenuto <> '#dice;'";
		}

		Cursor arrSources = getReadableDb().rawQuery(strQuery, null);

		boolean boolContainsUnresolved = arrSources.moveToFirst();

		arrSources.close();

		return boolContainsUnresolved;
	}


	public Cursor queryBonusIdsByKey(String p_strIDs) {
		String strQuery = "SELECT _id" +
				" FROM BonusMalus" +
				" WHERE tipo_bonus = 2" +
				" AND chiave_bonus IN (" + p_strIDs + ")";

		return getReadableDb().rawQuery(strQuery, null);
	}


	public String[] queryStringArray(int p_tppk, String p_column) {
		return getStatValues(getReadableDb(),p_tppk, p_column);
	}


	/**
	 * This is not clamped: a stored 0 becomes -1. It returns the number of rows updated, or 0 when
	 * the LibroMagie row is missing.
	 */
	public int decrementSpellMemory(int p_tppk, int p_iTippiMagie) {
		// LEGGO LA MEMORIA RESIDUA DELLA MAGIA
		Cursor pv_oCharges =
				getReadableDb().rawQuery("SELECT memoria_residua" +
						" FROM LibroMagie" +
						" WHERE _id = " + p_iTippiMagie, null);

		if (pv_oCharges.moveToFirst()) {
			int pv_iCarRes = pv_oCharges.getInt(0);
			pv_oCharges.close();
			SQLiteDatabase db = getDatabase();
			String WHERE = "_id = " + p_iTippiMagie;
			ContentValues args = new ContentValues();
			args.put("memoria_residua", pv_iCarRes - 1);
			markTableModified("Personaggi", "" + p_tppk);
			return db.update("LibroMagie", args, WHERE, null);
		}

		pv_oCharges.close();
		return 0;
	}


	/**
	 * Counts are always written. Null optional arguments leave their columns unchanged.
	 */
	public void updateCharacterBonus(int p_iBonusID, int p_iTotal, int p_iRemaining, int p_iShortrest, Integer p_iTPPK, Integer p_iTPPG, String p_rtnNote, Integer p_iOrigine) {
		String strWhere = "_id = " + p_iBonusID;
		ContentValues contentValues = new ContentValues();
		contentValues.put("cariche_tot", p_iTotal);
		contentValues.put("cariche_res", p_iRemaining);
		contentValues.put("short_rest", p_iShortrest);
		if (p_iTPPK != null) contentValues.put("tp_pk", p_iTPPK);
        if (p_iTPPG != null) contentValues.put("livello_istanza_feat", p_iTPPG);
        if (p_rtnNote != null) contentValues.put("descrizione_istanza_feat", p_rtnNote);
        if (p_iOrigine != null) contentValues.put("origine", p_iOrigine);
		getDatabase().update("Talenti_Pg", contentValues, strWhere, null);
    }


	public int deleteSpecializationsBySpec(int p_tppk)
	{
		SQLiteDatabase db = getDatabase();
		String strSql = "Tppk_Specializzazione = ?";
		String arrValues[] = { String.valueOf(p_tppk)};

		return db.delete("Specializzazioni_classi", strSql, arrValues);
	}


	/**
	 * A null name becomes the text 'null' inside the quotes. p_iSTPK excludes that id from the
	 * match. Returns the first match or null.
	 */
	public Integer findSourceId (String p_strName, int p_iEdition, Integer p_iSTPK) {
		String strQuery =
				"SELECT _id" +
						" FROM Sources" +
						" WHERE nome = '" + (p_strName != null ? p_strName.replace("'", "''") : null) + "'" +
						" AND ed_pk = " + p_iEdition;

		if (p_iSTPK != null) strQuery += " AND _id <> " + p_iSTPK;

		Cursor arrSources = getReadableDb().rawQuery(strQuery, null);

		Integer retValue = (arrSources.moveToFirst() ? arrSources.getInt(0) : null);

		arrSources.close();

		return retValue;
	}


	public String getRoleName(int p_iPG2Type) {
		return queryRoleName(getReadableDb(), false, p_iPG2Type);
	}


	/**
	 * The column is chosen by p_iTransC: 3 reads CaricheResCircolo3. The count is clamped at 0, so
	 * a stored 4 becomes 3 and a stored 0 stays 0.
	 */
	public void decrementCircleResidue(int p_idPg, int p_tppk, int p_iTransC) {
		SQLiteDatabase db = getReadableDb();
		String strColumn = "CaricheResCircolo" + p_iTransC;

		Cursor pv_oCharges = db.rawQuery("SELECT " + strColumn + ", spellbook_multiclass" +
				" FROM Livelli" +
				" WHERE ChiavePg = " + p_idPg +
				" AND ChiaveTipoPg = " + p_tppk, null);

		if (pv_oCharges.moveToFirst()) {
			int pv_iCarRes = pv_oCharges.getInt(pv_oCharges.getColumnIndex(strColumn)) - 1;

			pv_iCarRes = (pv_iCarRes < 0 ? 0 : pv_iCarRes);
			boolean boolAffectAllSpellbooks =
					pv_oCharges.getString(pv_oCharges.getColumnIndex("spellbook_multiclass")).equalsIgnoreCase("TRUE");

			SQLiteDatabase database = getDatabase();

			syncCircleCharges(p_idPg, p_tppk, p_iTransC, pv_iCarRes, boolAffectAllSpellbooks);

			String WHERE = "ChiavePg = " + p_idPg + " AND ChiaveTipoPg = " + p_tppk;

			// With spellbook_multiclass set, every Livelli row of the character that carries the
			// flag gets the new value, not only this class.
			if (boolAffectAllSpellbooks) {
				WHERE = "ChiavePg = " + p_idPg + " AND UPPER(spellbook_multiclass) = 'TRUE'";
			}

			ContentValues args = new ContentValues();
			args.put(strColumn, pv_iCarRes);
			database.update("Livelli", args, WHERE, null);
			markTableModified("Personaggi", "" + p_idPg);
		}

		pv_oCharges.close();
	}


	/**
	 * Collects the ids from queryBonusRows and applies the charges to their class-less instances.
	 * When there are no rows, nothing is written.
	 */
	public void setBonusCharges(int p_iBonusID, int p_iTotal, int p_iRemaining) {
		SQLiteDatabase database = getDatabase();

		Cursor baseCursor = queryBonusRows(p_iBonusID+"", null);

		if (baseCursor.moveToFirst()) {
			String strIDs = Utils.cursorStringColumnJoin(baseCursor, baseCursor.getColumnIndex("_id"), false);
			baseCursor.close();

			updateUnboundTalentCharges(database, strIDs, p_iTotal, p_iRemaining);
		}
		else {
			baseCursor.close();
		}
	}


	/**
	 * Inventory entries go first, then the BonusMalus rows of the objects, then the objects, then
	 * any dice left without references. When there is no inventory row, strCondition stays null
	 * and that step is skipped.
	 */
	public void deleteObjects(String p_strIDs) {
		Cursor oggetti = queryInventoryByOg(p_strIDs);

		String strCondition = null;

		if (oggetti.moveToFirst()) {
			for (int i = 0; i < oggetti.getCount(); i++) {
				strCondition = Utils.joinWithComma(strCondition, oggetti.getString(0));
				oggetti.moveToNext();
			}
		}

		oggetti.close();

		if (strCondition != null) {
			deleteInventoryItems(strCondition, true, null);
		}

		strCondition = "og_pk IN (" + p_strIDs + ")";
		getDatabase().delete("BonusMalus", strCondition, null);
		strCondition = "_id IN (" + p_strIDs + ")";
		getDatabase().delete("Oggetti", strCondition, null);
		deleteOrphanDadi();
	}


	/**
	 * Order matters. New dice are inserted first and keep their external id in id_importazione.
	 * Then the conflict rows are prepared, and only after that are the overwrites replaced by
	 * id_locale.
	 */
	public void importDice() {
		getDatabase().execSQL(
				"INSERT INTO Dadi (Nome,Formula,id_importazione,Standalone,last_modified) " +
						" SELECT est.Nome, est.Formula, import.id_esterno id_importazione, " +
						" est.Standalone, est.last_modified" +
						" FROM esterno.Dadi est, GestioneImport import" +
						" WHERE est._id = import.id_esterno " +
						" AND import.tipo_contenuto = '#dice;' " +
						" AND import.soluzione = '1_nuovo'"
		);

		prepareImportConflict("#dice;", "Dadi", "_id", "id_importazione");

		// REPLACE keeps the local _id, but Standalone and id_importazione are not listed, so
		// overwritten rows take their column defaults.
		getDatabase().execSQL(
				"REPLACE INTO Dadi (_id,Nome,Formula,last_modified) " +
						" SELECT import.id_locale idLoc, est.Nome, est.Formula, est.last_modified" +
						" FROM esterno.Dadi est, GestioneImport import" +
						" WHERE est._id = import.id_esterno " +
						" AND import.tipo_contenuto = '#dice;' " +
						" AND import.soluzione = '2_sovrascrivi'"
		);

		runScript("Dadi", "Nome", null);
	}


	/**
	 * The EXISTS guard keeps entries with no TipiMagie match from having circolo and power_cost
	 * set to NULL. Entries with id_tipoPg -1 are never touched.
	 */
	public void refreshSpellPowerCost(boolean p_boolUpdateCache) {
		getDatabase().execSQL("UPDATE LibroMagie SET \t(circolo,power_cost) =        (SELECT dispo.circolo, dispo.costo_potere       FROM \tTipiMagie dispo       WHERE \tdispo.id_magia = LibroMagie.id_magia       AND \t    dispo.id_tipoPg = LibroMagie.id_tipoPg)  WHERE \tid_tipoPg <> -1  AND \tEXISTS    (SELECT 'topomao'    FROM \tTipiMagie dispo   WHERE \tdispo.id_magia = LibroMagie.id_magia   AND \tdispo.id_tipoPg = LibroMagie.id_tipoPg)");

		if (p_boolUpdateCache) refreshBonusFlags(false, true, true);
	}


	public int getBookMemory(int p_tppk)
	{
		return getBonusCharges(getReadableDb(),p_tppk);
	}


	public Cursor queryTalentPgByTalents(ArrayList p_arrTalenti, boolean p_boolIncludeNoClass) {
		//Prendo tutte le istanze in Talenti_Pg dei talenti indicati, con il PG e la classe di riferimento.
		SQLiteDatabase db = getReadableDb();
		String strSelect = "SELECT Talenti_Pg._id, " +
				"Talenti_Pg.p_pk, " +
				"Talenti_Pg.tp_pk" +
				" FROM Talenti_Pg, Talenti" +
				" WHERE Talenti._id IN (" + Utils.joinIntList(p_arrTalenti) + ")" +
				" AND Talenti_Pg.ta_pk = Talenti._id";

		// Instances with a negative tp_pk have no class.
		if (!p_boolIncludeNoClass) {
			//Escludo le istanze senza classe di riferimento (tp_pk negativo)
			strSelect += " AND Talenti_Pg.tp_pk >=0";
		}

		return db.rawQuery(strSelect, null);
	}


	public String[] resolveImportRows(int p_idPg, String p_idTppk, int p_iTransC, boolean p_translateMemory, boolean p_takeUses, boolean p_addRealData, boolean p_addMemoria, ArrayList p_filter, String p_sec, CharacterSheet p_infoExt) {
		return computeStatSummary(getReadableDb(), context, p_idPg, p_idTppk, p_iTransC, p_translateMemory, p_takeUses, p_addRealData, p_addMemoria, p_filter, p_sec, p_infoExt);
	}


	public void updateTalentCharges(String p_strIDs, int p_iTotal, int p_iRemaining) {
		updateUnboundTalentCharges(getDatabase(), p_strIDs, p_iTotal, p_iRemaining);
	}


	public void deleteImportRow(String p_strContentType, int p_iContentID) {
		String strDeleteRows = "DELETE FROM GestioneImport" +
				" WHERE tipo_contenuto = '" + p_strContentType + "'" +
				" AND id_esterno = " + p_iContentID;

		getDatabase().execSQL(strDeleteRows);
	}


	/**
	 * Same scheme as for classes, but a match also needs an identical Formula, there are no
	 * conflict entries, and no edition column is used.
	 */
	public void analyzeDiceImport(AsyncTaskFragment p_caller, boolean p_boolUpdateTemplate) {
		ImportRules itcScripts = new ImportRules();

		long lngIntItems = countRows("Dadi", true);
		long lngExtItems = countRows("Dadi", false);

		//4) AGGIORNAMENTO
		String strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome))" +
				" AND est.Formula = int.Formula" +
				" AND est.last_modified > int.last_modified";
		itcScripts.put(3, new ImportRule(strGroupName, "ug_nome", "2_sovrascrivi", false));
		//5) IDENTICO
		strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome))" +
				" AND est.Formula = int.Formula";
		itcScripts.put(2, new ImportRule(strGroupName, "ug_nome", "3_mantieni", false));
		//6) NUOVO
		itcScripts.put(1, new ImportRule(null, "dato_inedito", "1_nuovo", true));

		//PRIMA FASE: PRIMA PREPARAZIONE DELLA TABELLA CON TUTTI I CONFLITTI SENZA SOLUZIONI
		p_caller.setProgressMessage(p_caller.getContext().getString(R.string.import_progress_analyze) + " " + lngIntItems + " " + p_caller.getString(R.string.import_progress_analyze_dice));

		String insertQuery = buildImportQuery("#dice;", "Dadi", "_id", lngExtItems > 0, p_boolUpdateTemplate, "Nome", null, itcScripts, null, null);
		database.execSQL(insertQuery);
	}


	/**
	 * Adds an entry with zero memory for each spell available to each character-level of a class
	 * whose MagiaDivina is 'TRUE'. Each filter is a comma-separated id list, and a null or empty
	 * filter is skipped.
	 */
	public void insertSpellBook(boolean pv_boolUpdateCache, String pv_strFilterPG, String pv_strFilterTypes, String pv_strFilterSpells) {
		String strQueryBase =
				"INSERT INTO LibroMagie (id_pg, id_magia, id_tipoPg, memoria_totale, memoria_residua, circolo, ordine, power_cost)  " +
						"SELECT tabLivelli.ChiavePg,tabDispo.id_magia,tabDispo.id_tipoPg,0,0,tabDispo.circolo,0,tabDispo.costo_potere " +
						"FROM \tMagie tabMagie, TipiMagie tabDispo, TipiPg tabClassi, Livelli tabLivelli " +
						"WHERE tabDispo.id_magia = tabMagie._id " +
						"AND \ttabDispo.id_tipoPg = tabClassi._id " +
						"AND \ttabLivelli.ChiaveTipoPg = tabClassi._id " +
						"AND \ttabClassi.MagiaDivina = 'TRUE'";

		if (Utils.hasNonBlankText(pv_strFilterPG)) {
			strQueryBase += " AND tabLivelli.ChiavePg IN (" + pv_strFilterPG + ")";
		}

		if (Utils.hasNonBlankText(pv_strFilterTypes)) {
			strQueryBase += " AND tabDispo.id_tipoPg IN (" + pv_strFilterTypes + ")";
		}

		if (Utils.hasNonBlankText(pv_strFilterSpells)) {
			strQueryBase += " AND tabDispo.id_magia IN (" + pv_strFilterSpells + ")";
		}

		// This prevents duplicate (character, spell, class) entries, so repeated calls add only
		// what is missing.
		strQueryBase += " AND NOT EXISTS (SELECT 'topomao'    FROM \tLibroMagie tabLibro    WHERE \ttabLibro.id_pg  = tabLivelli.ChiavePg    AND \ttabLibro.id_magia  = tabDispo.id_magia    AND \ttabLibro.id_tipoPg = tabDispo.id_tipoPg)";

		getDatabase().execSQL(strQueryBase);
		if (pv_boolUpdateCache) refreshBonusFlags(false, false, true);
	}


	public Cursor queryWithContext(Context p_context, int p_tppg, boolean p_boolReverse) {
		return getReadableDb().rawQuery(buildClassLevelQuery(p_context, p_tppg, p_boolReverse), null);
	}


	public String getTalentName(int p_iPG2Talent)
	{
		SQLiteDatabase db = getReadableDb();

		Cursor pv_oTalentName = db.rawQuery("SELECT Talenti.nome" +
				" FROM Talenti, Talenti_Pg" +
				" WHERE Talenti_Pg._id = " + p_iPG2Talent +
				" AND Talenti_Pg.ta_pk = Talenti._id", null);

		if (pv_oTalentName.moveToFirst()) {
			String strOut = pv_oTalentName.getString(0);
			pv_oTalentName.close();
			return strOut;
		}

		pv_oTalentName.close();
		return null;
	}


	/**
	 * The value is stored as text. If the character has no current_power row, nothing is written.
	 */
	public void setCurrentPower(int p_tppk, int p_iPowerPoint) {
		String WHERE = "id_pg = " + p_tppk +
				" AND tipo_stat = 'current_power'";
		ContentValues args = new ContentValues();
		args.put("valore_stat", "" + p_iPowerPoint);
		getDatabase().update("Personaggi", args, WHERE, null);
		markTableModified("Personaggi", "" + p_tppk);
	}


    /**
     * Only instances with tp_pk -1, meaning no class, are changed. p_strIDs is a comma-separated
     * list embedded as is.
     */
    public void updateUnboundTalentCharges(SQLiteDatabase p_database, String p_strIDs, int p_iTotal, int p_iRemaining) {
        String strWhere = "bopg_pk IN (" + p_strIDs + ") AND tp_pk = -1";
        ContentValues contentValues = new ContentValues();
        contentValues.put("cariche_tot", p_iTotal);
        contentValues.put("cariche_res", p_iRemaining);
        p_database.update("Talenti_Pg", contentValues, strWhere, null);
    }


	//I gregari di un gregario vengono riagganciati al padre di quest'ultimo
	public void fixCompanionRelations(boolean pv_boolRemoveCompanions) {
		String strSubQuery = " WITH pgRelations AS          (SELECT DISTINCT id_pg idGregario, valore_stat idPadre            FROM Personaggi           WHERE tipo_stat = 'pg_companion_of')";

		strSubQuery += "  UPDATE Personaggi SET valore_stat = (SELECT idPadre FROM pgRelations WHERE idGregario = valore_stat) WHERE tipo_stat = 'pg_companion_of' AND valore_stat IN (SELECT idGregario FROM pgRelations)";

		getDatabase().execSQL(strSubQuery);
		if (pv_boolRemoveCompanions) {
			removeCompanions();
		}
	}


	/**
	 * A null or empty list is a no-op. Without p_boolCheckRefs only the Dadi rows are deleted.
	 * With it, spells and talents pointing at them are reset to -1 and the related BonusMalus rows
	 * are deleted.
	 */
	public void deleteDice(String p_strIDs, boolean p_boolCheckRefs) {
		if (!Utils.hasNonBlankText(p_strIDs))
		{
			return;
		}

		String strClause = "_id IN (" + p_strIDs + ")";
		getDatabase().delete("Dadi", strClause, null);

		if (!p_boolCheckRefs) {
			return;
		}

		strClause = "id_dadi IN (" + p_strIDs + ")";
		ContentValues args = new ContentValues();
		args.put("id_dadi", -1);
		getDatabase().update("Magie", args, strClause, null);

		strClause = "dc_pk IN (" + p_strIDs + ")";
		args.clear();
		ContentValues args1 = new ContentValues();
		args1.put("dc_pk", -1);
		getDatabase().update("Talenti", args1, strClause, null);

		ArrayList arrMalus = Utils.cursorIntColumnToList(getBonusMalusIds(p_strIDs), 0, true);

		if (arrMalus != null && arrMalus.size() > 0) {
			deleteBonusMalus(arrMalus, false, false);
		}
	}


	/**
	 * Each flag triggers one refresh pass, always in this order: talents, buffs, features, then
	 * compute.
	 */
	public void refreshCaches(boolean p_boolBuffs, boolean p_boolCompute, boolean p_boolTalents, boolean p_boolFeatures) {
		if (p_boolTalents == true) refreshBonusPg(false, false, true, false);
		if (p_boolBuffs == true) refreshBonusPg(true, false, false, false);
		if (p_boolFeatures == true) refreshBonusPg(false, false, false, true);
		if (p_boolCompute == true) refreshBonusPg(false, true, false, false);
    }


    public Cursor queryLevelCharges(int chiavePg, int chiaveTipoPg) {
        // Column order matters to index-based readers: 0–9 are circles 0–9, 10 is
        // magie_preparabili_fifth, 11–20 are the residual circles 0–9, and 21 is
        // trucchetti_preparabili_fifth.
        String sqlQuery = "SELECT Livelli.CaricheCircolo0, Livelli.CaricheCircolo1, "
                + "Livelli.CaricheCircolo2, Livelli.CaricheCircolo3, "
                + "Livelli.CaricheCircolo4, Livelli.CaricheCircolo5, "
                + "Livelli.CaricheCircolo6, Livelli.CaricheCircolo7, "
                + "Livelli.CaricheCircolo8, Livelli.CaricheCircolo9, "
                + "Livelli.magie_preparabili_fifth, Livelli.CaricheResCircolo0, Livelli.CaricheResCircolo1, "
                + "Livelli.CaricheResCircolo2, Livelli.CaricheResCircolo3, "
                + "Livelli.CaricheResCircolo4, Livelli.CaricheResCircolo5, "
                + "Livelli.CaricheResCircolo6, Livelli.CaricheResCircolo7, "
                + "Livelli.CaricheResCircolo8, Livelli.CaricheResCircolo9, "
                + "Livelli.trucchetti_preparabili_fifth "
                + "FROM Livelli "
                + "WHERE Livelli.ChiavePg = "+chiavePg+" "
                + "AND Livelli.ChiaveTipoPg = "+chiaveTipoPg;
        return getReadableDb().rawQuery(sqlQuery,null);

    }


    /**
     * Returns the first column of the first row, or null when the query yields no rows.
     */
    public byte[] queryBlob(String sqlQuery) {
        byte[] blob=null;

        Cursor cursor = getReadableDb().rawQuery(sqlQuery,null);
        if (cursor.moveToFirst()) {
            blob = cursor.getBlob(0);
        }
        cursor.close();

        return blob;
    }


    public String readStringField(String tableName,String fieldName) {
        return getSourceNames(getReadableDb(),false,tableName,fieldName);
    }


    public Cursor queryDistinctIds(String tabName,String idColName) {
        // The id column is aliased to _id because Android's CursorAdapter requires a column with
        // that name.
        return getReadableDb().rawQuery("SELECT DISTINCT "+idColName+" AS _id FROM "+tabName+" ORDER BY _id",null);
    }


    public void markTableModified(String tabName,String pgPkList) {
        executeTask(getDatabase(),tabName,pgPkList);
    }


    /**
     * Returns null when no bonus row exists for the action item's pk.
     */
    public TrackedItem buildBonusResult(Bonus2 actionItem, boolean checkForBonusPg) {

        String editItemName = null;
        boolean equipBonus = false;
        boolean oneShotActivationMode = false;
        boolean variableActivationMode;
        Boolean nuAbilitato = null;

        TrackedItem bonusResult;
        int editPk = actionItem.getBonusPgId();
        Cursor resultQuery = queryBonusRows(null,""+editPk);
        if (resultQuery.moveToFirst()) {

            int bonusType = resultQuery.getInt(resultQuery.getColumnIndex("tipo_bonus"));
            String bonusDefaultVisibilityString = resultQuery.getString(resultQuery.getColumnIndex("default_visibility"));
            boolean bonusDefaultVisibility;
            // insertBonusMalus writes this value by string concatenation, giving "true" or
            // "false", so the comparison ignores case; any other text reads as false.
            if (bonusDefaultVisibilityString.equalsIgnoreCase("TRUE")) {
                bonusDefaultVisibility = true;
            }
            else bonusDefaultVisibility = false;

            int bonusInPk = resultQuery.getInt(resultQuery.getColumnIndex("in_pk"));
            int bonusTaPgPk = resultQuery.getInt(resultQuery.getColumnIndex("taPg_pk"));
            int bonusMPk = resultQuery.getInt(resultQuery.getColumnIndex("mat_pk"));
            int bonusLivPk = resultQuery.getInt(resultQuery.getColumnIndex("liv_pk"));
            int bonusPPk = resultQuery.getInt(resultQuery.getColumnIndex("p_pk"));
            int bonusBoPk = resultQuery.getInt(resultQuery.getColumnIndex("bo_pk"));
            int numeroAttivazioni = resultQuery.getInt(resultQuery.getColumnIndex("numero_attivazioni"));

            // A stored activation count of 0 makes the bonus one-shot, and that decides the mode
            // flags below.
            boolean isOneShot = (numeroAttivazioni==0);

            // Every column is read before the cursor closes, because the calls below run further
            // queries on the same database.
            resultQuery.close();

            markTableModified("Personaggi", "" + bonusPPk);

            if (bonusType==8) {
                nuAbilitato = updateBonusActivation(bonusBoPk,bonusPPk,bonusInPk,bonusTaPgPk,bonusMPk,bonusLivPk,bonusDefaultVisibility);
            }
            else {
                nuAbilitato = setBonusActivation(editPk,bonusDefaultVisibility);
            }

            equipBonus = (bonusType==4 && isOneShot);
            oneShotActivationMode = (bonusType==3 && isOneShot);
            variableActivationMode = (bonusType==3 && !isOneShot);

            boolean clearEditDice = (bonusType==4 && !isOneShot);
            boolean classBonusUnavail = true;


            // Character flags are recomputed only when the caller asks for it; the label is built
            // either way.
            if (checkForBonusPg)
                updateCharacterFlags(false, false, oneShotActivationMode, variableActivationMode, clearEditDice, oneShotActivationMode, classBonusUnavail, equipBonus, false);

            editItemName = actionItem.buildDisplayParts(context)[1];

            // If the activation call gives no state, the one-shot flag stands in for it.
            if (nuAbilitato==null) nuAbilitato = isOneShot;

            // Enabled bonuses get the play-forward symbol in front of the label, and others get
            // the cross mark.
            if (nuAbilitato.booleanValue()) editItemName=context.getString(R.string.symbol_emoji_play_forward)+" "+editItemName;
            else editItemName=context.getString(R.string.symbol_emoji_cross_mark)+" "+editItemName;

            bonusResult = new TrackedItem(editItemName);
            return bonusResult;
        }
        resultQuery.close();
        return null;
    }


    public void deleteOrphanDadi() {

        AppUtils.logDebug("MioDbH: deleteSetDadiOrfani");
        Cursor bonusMalusCursor = runBonusQuery(getReadableDb(), Boolean.FALSE);
        // Joins the _id column of every row that runBonusQuery returns into one id list.
        String deleteDice = AppUtils.cursorStringColumnJoin(bonusMalusCursor, bonusMalusCursor.getColumnIndex("_id"), true);
        if (AppUtils.hasNonBlankText(deleteDice)) {
            deleteDice(deleteDice, false);
        }
        // The DeleteDadiOrfani setting is cleared even when there were no dice to delete.
        clearTable("DeleteDadiOrfani");
        AppUtils.logDebug("MioDbH: deleteSetDadiOrfani complete");
    }


    public void applyBonusMalus(boolean treeBonus,boolean itemBonus,boolean spellBonus,boolean feat_SkillBonus) {

        // Nothing is applied unless the BonusMalus check passes. Each category is applied in its
        // own call, in a fixed order: tree, item, spell, feat/skill.
        if (checkTable(true,"BonusMalus")) {

            if (treeBonus)
                applyStatusFlags(true,false,false,false);
            if (itemBonus)
                applyStatusFlags(false,true,false,false);
            if (spellBonus)
                applyStatusFlags(false,false,true,false);
            if (feat_SkillBonus)
                applyStatusFlags(false, false, false, true);

        }

     }


    public void refreshBonusFlags(boolean classLevelQueriesUnavail,boolean equipmentQueriesUnavail,boolean skillQueriesUnavail) {

        cleanMagicBook(getDatabase(),classLevelQueriesUnavail,equipmentQueriesUnavail,skillQueriesUnavail);

    }


    public int findLevelId(int chiavePg,int chiaveTipoPg) {

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery("SELECT _id FROM Livelli WHERE ChiavePg = " + chiavePg + " AND ChiaveTipoPg = " + chiaveTipoPg, null);
        if(cursor.moveToFirst()) {

            int chiaveLivelliReturn;
            chiaveLivelliReturn = cursor.getInt(0);
            cursor.close();
            return chiaveLivelliReturn;
        }
        else {
            cursor.close();
            // Returns -1 when no row matches. If several rows match, the first one wins.
            AppUtils.logDebug("selectChiaveFromLivelli(): No level row found with parameters chiavePg "+chiavePg+", tppk "+chiaveTipoPg);
            return -1;
        }
    }


    public Cursor queryInventoryByOg(String ogInvPks) {
        return queryInventoryByOgIds(getReadableDb(),ogInvPks);
    }



    public void updateUsableVisibility(String tabName,ArrayList<Integer> primaryKeys) {

        String argList = AppUtils.joinIntList(primaryKeys);

        // An empty key list means there is nothing to toggle, so the update is skipped.
        if (!AppUtils.hasNonBlankText(argList))
            return;

        // Toggles visibilm_utilizz between 0 and 1 for the given rows
        String updateQuery;
        // Only queryUsabili feeds the CASE. Listed rows at 0 become 1, and every other listed row,
        // whether 1 or null, becomes 0.
        updateQuery = "WITH "
                    + "queryUsabili as "
                    + "\t(SELECT _id FROM "+tabName+" WHERE _id IN ("+argList+") AND visibilm_utilizz = 0), "
                    + " queryNonUsabili "
                    + "\tas "
                    + "\t(SELECT _id FROM "+tabName+" WHERE _id IN ("+argList+") AND visibilm_utilizz = 1) "
                    + " UPDATE "+tabName+" "
                    + "SET visibilm_utilizz = (CASE WHEN _id IN queryUsabili THEN 1 ELSE 0 END) "
                    + " WHERE _id IN ("+argList+") ";
        getDatabase().execSQL(updateQuery);

    }



    public void clearTable(String tab) {
        deleteSetting(getDatabase(),tab);
    }


    public boolean hasActiveBonus(boolean spellBonus,boolean equipmentBonus,
                                     boolean skillBonus,boolean spellBook,boolean abilities) {

        // The result is true only when the BonusMalus check passes and the enabled categories
        // together report at least one bonus.
        boolean attivaFiltriRisultato=true;
        int totaleBonus = 0;
        if (checkTable(true,"BonusMalus")) {
            if (spellBook) {
                totaleBonus = totaleBonus + insertSpellBonuses(!spellBonus, true);
            }

            if (equipmentBonus) {
                totaleBonus = totaleBonus + insertInventoryBonuses(!spellBonus, !spellBonus, true);
            }

            if (abilities) {
                totaleBonus = totaleBonus + insertClassBonuses(true, !spellBonus, !spellBonus, true);
            }
            if (skillBonus) {
                totaleBonus = totaleBonus + countAvailableSpells(!spellBonus, true);
            }

        }
        if (totaleBonus>0) return attivaFiltriRisultato;

        return false;
    }



    public int getHandicap(int talentPk) {

        SQLiteDatabase sqLiteDatabase = getReadableDb();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT handicap FROM Talenti WHERE _id = "+talentPk,null);
        // The result of the first-row move is not checked, so the talent id must exist.
        cursor.moveToFirst();
        int cursorReturn = cursor.getInt(0);
        cursor.close();
        return cursorReturn;
    }


    public void refreshTalentStatus() {
        insertTalentPgFromSource("SELECT _id idLoc, utilizzabile, a_volonta FROM Talenti");

    }


    public int findSpecializedLevelId(int chiavePg,int chiaveTipoPg,int tppkSpecializzato) {
        SQLiteDatabase db = getReadableDb();
        // Same lookup as findLevelId, also narrowed by the specialization key. Returns -1 when
        // nothing matches.
        Cursor cursor = db.rawQuery("SELECT _id FROM Livelli WHERE ChiavePg = "+chiavePg+" AND ChiaveTipoPg = "+chiaveTipoPg+" AND tppk_specializzato = "+tppkSpecializzato,null);
        if(cursor.moveToFirst()) {
            int chiaveLivelliReturn;
            chiaveLivelliReturn = cursor.getInt(0);
            cursor.close();
            return chiaveLivelliReturn;
        }
        else {
            cursor.close();
            Log.d("-------------->","No level row found with parameters chiavePg "+chiavePg+", tppk "+chiaveTipoPg+", tppkSpec "+tppkSpecializzato);
            return -1;
        }
    }


    public Cursor queryInventoryByOgIds(SQLiteDatabase db,String argList) {
        return db.rawQuery("SELECT _id, p_pk, evidenzia, slot, note_inventario FROM Inventari WHERE og_pk IN ("+argList+")",null);
    }


    public Cursor getNoteById(int rowId) {

        String sqlQuery = "SELECT " +
                "Note.Titolo, Note.Nota, Note.Colore " +
                "FROM Note " +
                "WHERE Note._id = "+rowId;

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(sqlQuery,null);
        return cursor;
    }


    public Cursor queryByIdAndString(int nPk, String sortbyPrefs) {
        return queryStatRow(getReadableDb(),nPk,sortbyPrefs);
    }


    public void consumeMemory(int spellPk,String idBonusStringlist) {

        String sqlQuery;
        // Both counters drop by one only on rows where both are still positive, so this statement
        // never takes either below zero.
        sqlQuery = "UPDATE LibroMagie SET memoria_totale = memoria_totale -1, memoria_residua = memoria_residua -1 "+" " +
                " WHERE _id in ("+idBonusStringlist+") " +
                " AND memoria_totale > 0 " +
                " AND memoria_residua > 0";

        SQLiteDatabase database = getDatabase();
        database.execSQL(sqlQuery);

        markTableModified("Personaggi",""+spellPk);

    }



    public long countRows(String tab, boolean isExternalDb) {

        String schema;
        // The "esterno." prefix selects the attached schema instead of the main one.
        if (isExternalDb) schema = "esterno.";
        else schema = "";

        SQLiteDatabase myDbHelper = getReadableDb();

        Cursor cursor = null;
        long result = -1L;

        // Any failure, such as a missing table, leaves the result at -1, and so does an empty
        // cursor.
        try {
            cursor = myDbHelper.rawQuery("SELECT COUNT (*) FROM "+schema+tab,null);
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } catch (Exception ignored) {}
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

       return result;
    }


    public int countMatching(String tabName,String strCondition) {
        return nextSequenceValue(getReadableDb(), tabName, strCondition);
    }


    public int getSpellTypeId(int tmPk) {
        Cursor cursor = getReadableDb().rawQuery("SELECT id_magia FROM TipiMagie WHERE _id = "+tmPk,null);

        // -1 means there is no TipiMagie row with that id.
        int returnValue = -1;
        if (cursor.moveToFirst()) {
            returnValue = cursor.getInt(0);
        }
        cursor.close();
        return returnValue;
    }


    public Cursor queryInventoryItems(int pPk,int secondaCategoria,int evidenziaPref,int tipoOggetto,String prefixClause, String filterString, boolean convertibile) {

        String criteri, query;

        criteri = "";

        // -1 applies no slot filter, 2 matches every slot above 1, and unlisted values also add no
        // filter.
        switch (secondaCategoria) {
            case -1:
                break;
            case 0:
                criteri = criteri + " AND Inventari.slot = 0";
                break;
            case 1:
                criteri = criteri + " AND Inventari.slot = 1";
                break;
            case 2:
                criteri = criteri + " AND Inventari.slot > 1";
                break;
        }

        // -1 turns off the highlight filter, and the same goes for the item type below.
        if (evidenziaPref!=-1) {
            criteri = criteri+ " AND Inventari.evidenzia = "+evidenziaPref;
        }


        if (tipoOggetto!=-1)
            criteri = criteri +" AND Oggetti.tipo = "+tipoOggetto;

        SQLiteDatabase db = getReadableDb();

        // Weight converted from grams to ounces when requested
        if (convertibile)
            query = "SELECT Inventari._id AS _id, Inventari.og_pk AS og_pk, Inventari.evidenzia, Inventari.note_inventario, Inventari.slot, Oggetti.nome, Oggetti.descrizione, Oggetti.tipo, Oggetti.peso*0.035274 AS peso";
        else
            query = "SELECT Inventari._id AS _id, Inventari.og_pk AS og_pk, Inventari.evidenzia, Inventari.note_inventario, Inventari.slot, Oggetti.nome, Oggetti.descrizione, Oggetti.tipo, Oggetti.peso";
        // The constant 0 column gives every row the same recycler_tipo_gruppo_o_figlio value.
        query = query + ", Inventari.quantita, 0 AS recycler_tipo_gruppo_o_figlio, Oggetti.name_ascii, Inventari.visibilm_utilizz FROM Inventari,Oggetti";

        // prefixClause is inserted verbatim between the FROM list and WHERE, so it must supply its
        // own leading space or comma.
        if (prefixClause!=null)
            query = query + prefixClause;

        query = query + " WHERE Inventari.p_pk = " + pPk + " AND Inventari.og_pk = Oggetti._id" + criteri;

        // filterString is raw SQL joined to the criteria with AND, and an empty string is ignored.
        if (filterString!=null&&!filterString.equalsIgnoreCase("")) {
            query = query + " AND " + filterString;
        }

        // Rows are sorted by name, then by slot in descending order.
        query = query + " ORDER BY name_ascii, slot DESC";

        return db.rawQuery(query, null);
    }


    public String getInventoryNote(int rowNum) {
        String notaInventario;
        SQLiteDatabase myDbHelper = getReadableDb();
        Cursor cursor = myDbHelper.rawQuery("SELECT note_inventario FROM Inventari WHERE _id = "+rowNum,null);
        if (cursor.moveToFirst()) {
            notaInventario = cursor.getString(0);
        }
        else notaInventario = "";
        cursor.close();
        return notaInventario;
    }


    public void updateLevelEntries(int itemPPk,int levelPk,int tppkNewSpec) {

        SQLiteDatabase database = getDatabase();

        Cursor cursor = queryBonusRows(""+itemPPk,null);
        String idBonusStringlist;

        // If the character has no bonus rows, the spellbook is left untouched.
        if (cursor.moveToFirst()) {
            idBonusStringlist = AppUtils.cursorStringColumnJoin(cursor, cursor.getColumnIndex("_id"), false);
        }
        else {
            cursor.close();
            return;
        }
        cursor.close();

        updateSpellbookMemory(database,idBonusStringlist,levelPk,tppkNewSpec);

    }


    public int updateSpecializedTppk(int chiaveDb,int vecchioValore,int nuovoValore) {

        SQLiteDatabase sqLiteDatabase;
        ContentValues cv;
        String where;

        int numRowsUpdated;
        where = "ChiavePg = "+chiaveDb+" "
                + "AND tppk_specializzato = "+ vecchioValore;

        cv = new ContentValues();
        cv.put("tppk_specializzato", Integer.valueOf(nuovoValore));
        sqLiteDatabase = getDatabase();
        // Every level row of the character still holding the old specialization key gets the new
        // one. Returns the number of rows changed.
        numRowsUpdated = sqLiteDatabase.update("Livelli",cv,where,null);
        return numRowsUpdated;
    }



    /**
     * The order is character links first, then their bonuses, then the Abilita rows themselves.
     * Only the Abilita delete count is returned.
     */
    public int deleteAbilities(String idList) {
        String abilCond = "ab_pk IN ("+idList+")";
        getDatabase().delete("AbilitaPg",abilCond,null);
        AppUtils.logDebug(abilCond);

        Cursor bonusCursor = queryBonusIdsByKey(idList);
        if (bonusCursor.moveToFirst()) {
            ArrayList<Integer> idBonusList = AppUtils.cursorIntColumnToList(bonusCursor, 0, false);
            deleteBonusMalus(idBonusList,false,true);
        }
        bonusCursor.close();

        String abilList = "_id IN ("+idList+")";
        AppUtils.logDebug(abilList);
        return getDatabase().delete("Abilita",abilList,null);
    }


    public void importTalents(boolean associaPersonaggi) {

        SQLiteDatabase db = getDatabase();

        // Brings in feats marked '1_nuovo' as new local rows, always with custom 'FALSE'. Null or
        // negative dc_pk and so_pk pass through unchanged, and other values are remapped to local
        // ids through GestioneImport.
        String sqlQuery1 = "INSERT INTO Talenti (nome, descrizione, metamagia, utilizzabile, a_volonta, dc_pk, url, handicap, custom,  edizione,last_modified, so_pk, id_importazione) "
                +" SELECT est.nome nome, est.descrizione descrizione, est.metamagia metamagia, "
                +" est.utilizzabile utilizzabile, est.a_volonta a_volonta, "
                +" CASE WHEN est.dc_pk IS NULL OR est.dc_pk<0 THEN est.dc_pk ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = est.dc_pk) END dc_pk, "
                +" est.url, est.handicap,'FALSE' custom, est.edizione, est.last_modified, CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk, import.id_esterno id_importazione "
                +"FROM esterno.Talenti est, GestioneImport import "
                +" WHERE est._id = import.id_esterno "
                +" AND import.tipo_contenuto = '#feats;' "
                +" AND import.soluzione = '1_nuovo'";

        db.execSQL(sqlQuery1);

        prepareImportConflict("#feats;","Talenti","_id","id_importazione");

        if (associaPersonaggi) {
            // ta_pk is resolved through the '#feats;' import rows, so this runs after the feat
            // insert and its conflict preparation. Only character feats with bopg_pk = -1 are
            // copied.
            String sqlQuery3 = "INSERT INTO Talenti_Pg (p_pk,ta_pk,tp_pk,cariche_tot,cariche_res,short_rest,bopg_pk,livello_istanza_feat,descrizione_istanza_feat,origine,visibilm_utilizz,id_importazione) SELECT "
                    +" import.id_locale, "
                    +"(SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#feats;' AND id_esterno = est.ta_pk), "
                    +"CASE WHEN (est.tp_pk <0) THEN est.tp_pk "
                    +" ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.tp_pk) "
                    +" END,est.cariche_tot,est.cariche_res,est.short_rest,est.bopg_pk,est.livello_istanza_feat,est.descrizione_istanza_feat,est.origine,est.visibilm_utilizz,est._id "
                    +"FROM esterno.Talenti_Pg est, GestioneImport import "
                    +" WHERE est.p_pk = import.id_esterno "
                    +" AND est.bopg_pk = -1"
                    +" AND import.tipo_contenuto = '#characters;' "
                    +" AND import.soluzione = '1_nuovo'";

            db.execSQL(sqlQuery3);

            prepareImportConflict("#internal_talentipg;","Talenti_Pg","_id","id_importazione");
        }


        // '2_sovrascrivi' feats overwrite the matched local row with the imported fields but keep
        // the local custom flag.
        String conditions1 = "SELECT import.id_locale idLoc, est.nome nome, est.descrizione descrizione, est.metamagia metamagia, "
                +" est.utilizzabile utilizzabile, est.a_volonta a_volonta, "
                +" CASE WHEN est.dc_pk IS NULL OR est.dc_pk<0 THEN est.dc_pk ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = est.dc_pk) "
                +" END dc_pk, "
                +" est.url url, est.handicap handicap, int.custom custom, est.edizione edizione, "
                +" CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk, est.last_modified "
                +" FROM esterno.Talenti est, GestioneImport import,Talenti int "
                +" WHERE est._id = import.id_esterno "
                +" AND int._id = import.id_locale "
                +" AND import.tipo_contenuto = '#feats;' "
                +" AND import.soluzione IN ('2_sovrascrivi')";


        replaceTalentoRows(conditions1,!associaPersonaggi,!associaPersonaggi,false);

        runScript("Talenti","nome",null);

        // Talent status on characters is refreshed only when character links were imported.
        if (associaPersonaggi) refreshTalentStatus();
    }


    public int getSpellBookMagicId(int rowNum) {
        int tmPk;
        String strQuery;
        SQLiteDatabase myDbHelper = getReadableDb();
        strQuery = "SELECT id_magia FROM LibroMagie WHERE _id = "+rowNum;
        Cursor cursor = myDbHelper.rawQuery(strQuery,null);
        tmPk = -1;
        if (cursor.moveToFirst()) {
            tmPk = cursor.getInt(0);
        }
        cursor.close();
        return tmPk;
    }


    /**
     * The weight is multiplied by 0.035274, so a peso of 1000 becomes about 35.27.
     */
    public Cursor queryInventorySlot(int pPk, int inventorySlot, boolean convertibile) {
        String query;

        // Weight converted from grams to ounces when requested
        if (convertibile)
            query = "SELECT Inventari._id AS _id, Oggetti.nome, Oggetti.descrizione, Oggetti.tipo, Oggetti.peso*0.035274 AS peso";
        else
            query = "SELECT Inventari._id AS _id, Oggetti.nome, Oggetti.descrizione, Oggetti.tipo, Oggetti.peso";

        query = query + ", Inventari.evidenzia, Inventari.quantita, Inventari.note_inventario, Oggetti.name_ascii FROM Inventari,Oggetti WHERE Inventari.p_pk = " + pPk
                + " AND Inventari.og_pk = Oggetti._id AND Inventari.slot = " + inventorySlot + " ORDER BY name_ascii";

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query,null);


        return cursor;
    }


    public Cursor queryItemsByOwner(int pPk,String nameFilter) {
        return queryNotes(pPk, getReadableDb(), nameFilter);
    }


    public void updateLevelsForKey(String characterKeyList,int chiaveLivelli,int spellBookPks) {
        updateSpellbookMemory(getDatabase(), characterKeyList, chiaveLivelli, spellBookPks);
    }


    public void mergeInventoryStacks(int inventoryPk,boolean clearEditDice) {

        Cursor cursor = getInventoryItem(inventoryPk);
        if (cursor.moveToFirst()) {
            int inventoryPPk = cursor.getInt(cursor.getColumnIndex("p_pk"));
            int inventoryOgPk = cursor.getInt(cursor.getColumnIndex("_id"));
            int inventorySlot = cursor.getInt(cursor.getColumnIndex("slot"));
            int inventoryQuantity = cursor.getInt(cursor.getColumnIndex("quantita"));
            int evidenziaPref = cursor.getInt(cursor.getColumnIndex("evidenzia"));

            cursor.close();

            // The query for stacks of the same item, owner and slot includes the kept row, which
            // is why the loop skips inventoryPk when summing.
            cursor = queryInventory(inventoryOgPk,inventoryPPk,inventorySlot,Boolean.TRUE);
            int numeroSovrapposti = cursor.getCount();
            String[] noteInventario;
            // A merge happens only when at least two stacks exist.
            if (cursor.moveToFirst() && numeroSovrapposti>=2) {

                int inventoryId;
                String mergeInventoryList = "";
                String mergeInventoryString = "";
                noteInventario = new String[numeroSovrapposti];
                for(int i=0;i<numeroSovrapposti;i++) {
                    inventoryId = cursor.getInt(cursor.getColumnIndex("_id"));
                    noteInventario[i] = cursor.getString(cursor.getColumnIndex("note_inventario"));
                    mergeInventoryList = AppUtils.joinWithComma(mergeInventoryList,""+inventoryId);
                    if (inventoryId !=inventoryPk) {
                        mergeInventoryString = AppUtils.joinWithComma(mergeInventoryString,""+inventoryId);
                        // Quantities add up onto the kept stack: kept 3 plus others 2 and 4 gives
                        // 9.
                        inventoryQuantity = inventoryQuantity+cursor.getInt(cursor.getColumnIndex("quantita"));
                        // The kept highlight stays when it is positive. Otherwise the first other
                        // stack with a positive value wins, or the last other stack's value if
                        // none has one.
                        if (evidenziaPref<=0) evidenziaPref = cursor.getInt(cursor.getColumnIndex("evidenzia"));
                    }
                    cursor.moveToNext();
                }

                cursor.close();

                String queryUpdate;
                // For activationMode 3 the kept stack's count becomes the SUM across all merged
                // stacks, e.g. 2 and 3 give 5. Only bonus rows already on the kept stack are
                // updated.
                queryUpdate = "UPDATE BonusPersonaggi SET numero_attivazioni =  "
                        +"( SELECT SUM (numero_attivazioni) "
                        +"   FROM BonusPersonaggi tabBonusPg "
                        +"   WHERE tabBonusPg.in_pk IN ("+mergeInventoryList+") "
                        +"   AND tabBonusPg.bo_pk = BonusPersonaggi.bo_pk"
                        +" ) "
                        +" WHERE in_pk = "+inventoryPk
                        +" AND EXISTS "
                        +" ( SELECT 'topomao' "
                        +"   FROM BonusMalus tabBonus "
                        +"   WHERE tabBonus._id = BonusPersonaggi.bo_pk "
                        +"  AND tabBonus.activationMode IN (3) "
                        +") ";
                getDatabase().execSQL(queryUpdate);

                // For activationMode 2 the count becomes the MAX across the stacks, so 2 and 3
                // give 3.
                queryUpdate = "UPDATE BonusPersonaggi SET numero_attivazioni =  "
                        +"( SELECT MAX (numero_attivazioni) "
                        +"   FROM BonusPersonaggi tabBonusPg "
                        +"   WHERE tabBonusPg.in_pk IN ("+mergeInventoryList+") "
                        +"   AND tabBonusPg.bo_pk = BonusPersonaggi.bo_pk"
                        +" ) "
                        +" WHERE in_pk = "+inventoryPk
                        +" AND EXISTS "
                        +" ( SELECT 'topomao' "
                        +"   FROM BonusMalus tabBonus "
                        +"   WHERE tabBonus._id = BonusPersonaggi.bo_pk "
                        +"  AND tabBonus.activationMode = 2 "
                        +") ";
                getDatabase().execSQL(queryUpdate);

                updateItemQuantity(inventoryPk,inventoryQuantity,null);
                setItemHighlight(""+inventoryPk,evidenziaPref);
                setInventoryNote(inventoryPPk,inventoryPk, AppUtils.joinUniqueTerms(noteInventario));

                if (clearEditDice) updateCharacterFlags(false,false,false,false,false,true,true,true,true);
                // The other stacks are deleted last, because both updates above read their bonus
                // rows.
                if (!mergeInventoryString.equalsIgnoreCase(""))
                    deleteInventoryItems(mergeInventoryString,clearEditDice,null);

            }
            else {
                cursor.close();
            }

        }
        else {
            cursor.close();
            return;
        }


    }



    public int insertBonusMalus(int itemPk,int abilityPk,int m_pk,int tp_pk,int tipo_bonus,String chiaveBonus,int valoreBonus,
                                int circoloSpellBonus,boolean giornaliero,int activationMode,int livelloClasse,
                                int differenzaSet,String note_bonus,boolean default_visibility,int resolFormulaMode,
                                int activMin,int activMax,boolean insertAndApply) {

        ContentValues cvForInsert = new ContentValues();

        if (note_bonus==null) note_bonus="";
        cvForInsert.put("og_pk", itemPk);
        cvForInsert.put("ta_pk", abilityPk);
        cvForInsert.put("m_pk", m_pk);
        cvForInsert.put("tp_pk", tp_pk);
        cvForInsert.put("tipo_bonus", tipo_bonus);
        cvForInsert.put("chiave_bonus", chiaveBonus);
        cvForInsert.put("valore_bonus", valoreBonus);
        cvForInsert.put("circolo", circoloSpellBonus);
        // default_visibility is stored as "true" or "false", while giornaliera below is stored as
        // "TRUE" or "FALSE".
        cvForInsert.put("default_visibility", ""+default_visibility);
        cvForInsert.put("resolFormulaMode", resolFormulaMode);
        // The activation bounds are stored as text.
        cvForInsert.put("activ_mode_min", ""+activMin);
        cvForInsert.put("activ_mode_max", ""+activMax);
        cvForInsert.put("livello_classe", livelloClasse);
        cvForInsert.put("activationMode", activationMode);
        cvForInsert.put("note_bonus", note_bonus);
        cvForInsert.put("differenza_set", differenzaSet);
        cvForInsert.put("giornaliera", (giornaliero?"TRUE":"FALSE"));


        SQLiteDatabase database = getDatabase();
        // insert returns -1 when the row cannot be added, and that value is returned as-is.
        int rowId = Integer.parseInt(String.valueOf(database.insert("BonusMalus", null, cvForInsert)));

        if (insertAndApply) {
            // Only the first owner key above -1 decides which bonus set is re-applied, in the
            // order item, ability, spell, class.
            if (itemPk > -1) {
                insertInventoryBonuses(true, true, false);
            } else if (abilityPk > -1) {
                countAvailableSpells(true, false);
            } else if (m_pk > -1) {
                insertSpellBonuses(true, false);
            } else if (tp_pk > -1) {
                insertClassBonuses(true, true, true, false);
            }
        }
        return rowId;

    }


    public void deleteAllFor(String sourcePks) {
        deleteSourcesById(getDatabase(),sourcePks);
    }

    public void importTalents(AsyncTaskFragment asyncTaskFragment, boolean replace_all_locale) {
      long nTotRigheLoc = countRows("Talenti", true);
      long nTotRigheImport = countRows("Talenti", false);
      ImportRules map_import_rules = new ImportRules();
      final String WHERE_ESISTENTE_IN_LOC = " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.edizione = int.edizione ";
      // Every row that meets rule 3 (same trimmed, case-insensitive name and same edition,
      // external copy newer) also meets rule 2. Only the extra last_modified test separates
      // overwrite from keep, and buildImportQuery decides between them by key.
      map_import_rules  .put(3, new ImportRule(WHERE_ESISTENTE_IN_LOC + "AND est.last_modified > int.last_modified", "ug_nome", "2_sovrascrivi", false));
      map_import_rules.put(2, new ImportRule(WHERE_ESISTENTE_IN_LOC, "ug_nome", "3_mantieni", false));
      map_import_rules   .put(1, new ImportRule(null, "dato_inedito", "1_nuovo", true));
      asyncTaskFragment.setProgressMessage(asyncTaskFragment.getString(R.string.import_progress_analyze) + " " + nTotRigheLoc + " " + asyncTaskFragment.getString(R.string.import_progress_analyze_feats));
      // An existing-import flag is passed only when the external table has rows. The local count
      // is shown as progress.
      final String sql_all_righe = buildImportQuery("#feats;", "Talenti", BaseColumns._ID, (nTotRigheImport > 0), replace_all_locale, "nome", "edizione", map_import_rules, null, null);
      database.execSQL(sql_all_righe);
    }


 
    
    
    public int getNextNoteOrder(int chiavePg) {
        int nOrdine = 0;
        final String sql_ordine = "SELECT " + "Ordine" + " FROM " + "Note" + " WHERE " +"ChiavePg" + " = " + chiavePg + " ORDER BY " + "Ordine";
        Cursor dbC = getReadableDb().rawQuery(sql_ordine, null);

        // The rows are sorted by Ordine, so the last one holds the highest value. With no notes
        // the result is 0. For example, orders 0, 1 and 4 give 5.
        if (dbC.moveToLast()) {
            nOrdine = dbC.getInt(0) + 1;
        }

        dbC.close();
        return nOrdine;
    }


    
    public int getInventoryObjectId(int in_pk) {
        int og_pk = -1;
        Cursor dbC = getReadableDb().rawQuery("SELECT " + "og_pk" + " FROM " + "Inventari" + " WHERE " + BaseColumns._ID + " = " + in_pk, null);

        // Do we have a value on the cursor?
        if (dbC.moveToFirst()) {
            og_pk = dbC.getInt(0);
        }

        dbC.close();
        return og_pk;
    }


    
    public Cursor queryInventory(int og_pk, int p_pk, Integer slot, Boolean stackable) {
        String strSql = "SELECT " + BaseColumns._ID + ", " + "evidenzia" + ", " + "slot" + ", " + "quantita" + ", " + "stackable" + ", " + "note_inventario" + " FROM " + "Inventari" + " WHERE " + "og_pk" + " = " + og_pk + " AND " + "p_pk" + " = " + p_pk;

        if (slot != null) strSql += " AND " + "slot" + " = " + slot;
        if (stackable != null) {
            // stackable is stored as text, so it is compared with the quoted 'TRUE' and 'FALSE'
            // literals. A null stackable applies no filter.
            if (stackable) strSql += " AND " +"stackable" + " = 'TRUE'";
            if (!stackable) strSql += " AND " + "stackable" + " = 'FALSE'";
        }

        return getReadableDb().rawQuery(strSql, null);
    }


    
    public void updateSpellbookMemory(SQLiteDatabase db, String list_id_divini, int nMemoryTot, int nMemoryRes) {
        // Only spellbook rows with id_tipoPg -1 in the given list are changed.
        final String whereClause = "bopg_pk IN (" + list_id_divini + ") AND id_tipoPg = -1";
        ContentValues values = new ContentValues();
        values.put("memoria_totale", nMemoryTot);
        values.put("memoria_residua", nMemoryRes);
        db.update("LibroMagie", values, whereClause, null);
    }


    public TrackedItem createBonusFromRecord(Bonus2 action_sheet_activated, int record_id, int livello_con_bonus) {
        int tipo_bonus, valore_bonus, activationMode, ao_pk, p_pk;
        String chiave_bonus;
        Cursor tb = queryBonusRows(null, "" + record_id);

        if (tb.moveToFirst()) {
            tipo_bonus = tb.getInt(tb.getColumnIndex("tipo_bonus"));
            chiave_bonus = tb.getString(tb.getColumnIndex("chiave_bonus"));
            valore_bonus = tb.getInt(tb.getColumnIndex("valore_bonus"));
            activationMode = tb.getInt(tb.getColumnIndex("activationMode"));
            ao_pk = tb.getInt(tb.getColumnIndex("in_pk"));
            p_pk = tb.getInt(tb.getColumnIndex("p_pk"));
            tb.getInt(tb.getColumnIndex("livello_classe"));
        }else {
            tb.close();
            return null;
        }
        tb.close();

        // The character is marked modified as soon as the bonus row exists, even when no branch
        // below produces a result.
        markTableModified("Personaggi", "" + p_pk);
        // The bonus type is tested before activationMode, so types 4 and 3 win over activation
        // mode 3.
        if (tipo_bonus == 4) {
            return createKeyedBonus(chiave_bonus, valore_bonus, record_id, livello_con_bonus, ao_pk);
        }
        if (tipo_bonus == 3) {
            return createSpellEntry(chiave_bonus, valore_bonus, record_id, livello_con_bonus, ao_pk);
        }
        if (activationMode == 3) {
            return createActionBonus(action_sheet_activated, record_id, livello_con_bonus);
        }
        return null;
    }


    
    public int insertAbility(String nome, String descrizione, int id_abilita_base, boolean senzaAddestram, String urlManuale, int edizione, int so_pk) {
        ContentValues values = new ContentValues();
        values.put("nome", nome);
        values.put("name_ascii", AppUtils.removeAccentsChars(nome,false));
        values.put("descrizione", descrizione);
        values.put("stat", id_abilita_base);
        // Flags are stored as the text 'TRUE' or 'FALSE', which is what the LIKE 'TRUE' filters
        // elsewhere expect.
        values.put("senza_addestram", (senzaAddestram ? "TRUE" : "FALSE"));
        // A null manual URL is stored as an empty string instead of NULL.
        if(urlManuale  != null) values.put("url",  urlManuale);
        else                    values.put("url","");
        values.put("edizione", edizione);
        values.put("so_pk", so_pk);
        values.put("last_modified", (new Date()).getTime());
        final long idRecord =  getDatabase().insert("Abilita", null, values);
        // Character abilities are rebuilt right after the insert, so they include the new row.
        rebuildCharacterAbilities(getDatabase());
        // A failed insert's -1 passes through. An id beyond int range would make the parse throw.
        return Integer.parseInt(String.valueOf(idRecord));
    }


    
    public boolean isTypeUnchanged(int Ch_es,int Ch_int) {

        final String sql = "SELECT 'topomao'  FROM esterno.TipiPg est, TipiPg int  WHERE est._id = " + Ch_es + " AND int._id = " + Ch_int + " AND (   est.TppkCheVieneSpecializzato <> int.TppkCheVieneSpecializzato   OR est.MagiaCariche <> int.MagiaCariche   OR est.MagiaCircoli <> int.MagiaCircoli   OR est.MagiaDivina <> int.MagiaDivina   OR est.PoteriPsichici <> int.PoteriPsichici )";



        Cursor dbC = getReadableDb().rawQuery(sql, null);

        // Do we have a value on the cursor?
        boolean ret = dbC.moveToFirst();
        dbC.close();
        // A row comes back only when at least one type flag differs, so true means no difference.
        // It is also true when either id matches no row.
        return !ret;
    }



    
    public int countMatchingRows(String table, String sql_where) {
        return getLastValue(getReadableDb(), table, sql_where);
    }


    
    public int getSpellbookCharacterId(String list_id_libro) {
        final String sql = "SELECT " + "id_pg" + " FROM " + "LibroMagie" + " WHERE " + BaseColumns._ID + " IN (" + list_id_libro + ")";
        Cursor dbC2 = getReadableDb().rawQuery(sql, null);
        int id_pg = -1;

        // With several ids, the character of whichever row comes first is returned. -1 means none
        // matched.
        if (dbC2.moveToFirst()) {
            id_pg = dbC2.getInt(0);
        }
        dbC2.close();
        return id_pg;
    }



    
    public Cursor queryInventoryByWeight(int id_pg, boolean usaUnitaMisura) {
        String Query1, Query2, Query3;
        Query1 = "SELECT " + "Inventari" + "." + BaseColumns._ID + ", " + "Inventari" + "." + "slot" + " AS querySlot, " + "Oggetti" + "." + "nome" + " AS queryNome, " + "Oggetti" + "." + "descrizione" + " AS queryDesc, " + "Oggetti" + "." + "tipo" + " AS queryTipo, " + "Oggetti" + "." + "peso";
        // The factor is applied before the alias, so queryPeso already holds the scaled weight and
        // the outer total uses it. For example, peso 100 becomes 3.5274.
        if(usaUnitaMisura)  Query1 += "*0.035274 " ;
        Query1 += " AS queryPeso"+ ", " + "Inventari" + "." + "quantita" + " AS queryQta, " + "0" + " AS " + "recycler_tipo_gruppo_o_figlio" + ", " + "Oggetti" + "." + "name_ascii" + " AS queryNomeAscii ";
        Query2 = "FROM " + "Inventari" + "," + "Oggetti" + " WHERE " + "Inventari" + "." + "p_pk" + " = " + id_pg + " AND " + "Inventari" + "." + "og_pk" + " = " + "Oggetti" + "." + BaseColumns._ID + " AND " + "Inventari" + "." + "slot" + " > 0";
        // The outer query needs the inner aliases, so the weight total can only be computed and
        // filtered here. For example, queryPeso 2 and queryQta 3 give queryTotPeso 6. Rows with
        // zero weight or zero quantity are dropped, and the rest are ordered heaviest first, then
        // by ASCII name.
        Query3 = "SELECT " + BaseColumns._ID + ", " + "querySlot" + ", " + "queryNome" + ", " + "queryDesc" + ", " + "queryTipo" + ", " + "queryPeso" + ", " + "queryQta" + ", " + "(queryPeso" + " *" + "queryQta" + ") as " + "queryTotPeso" + ", " + "recycler_tipo_gruppo_o_figlio" + ", " + "queryNomeAscii" + "  FROM ( " + Query1 + Query2 + " ) tabQuery " + " WHERE " + "queryTotPeso" + " > 0 ORDER BY " + "queryTotPeso" + " DESC, " + "queryNomeAscii";
        return getReadableDb().rawQuery(Query3, null);
    }


    
    public int countSpellbookEntries(int id_pg, int id_tipoPg, int circolo, boolean filtraAncora0) {
        int nCount;
        final String sql_numero_tot_gestibili = "SELECT COUNT (" + BaseColumns._ID + ") FROM " + "LibroMagie" + " WHERE " + "id_pg" + " = " + id_pg + " AND id_tipoPg = " + id_tipoPg + " AND memoria_totale > 0";
        String sql_entrate_libro = sql_numero_tot_gestibili;
        SQLiteDatabase db = getReadableDb();

        // A circolo of -1 means any circle. filtraAncora0 can be combined with it to leave out
        // circle 0.
        if (circolo != -1) sql_entrate_libro += " AND " + "circolo" + " = " + circolo;
        if (filtraAncora0) sql_entrate_libro += " AND " + "circolo" + " > 0";

        Cursor dbC = db.rawQuery(sql_entrate_libro, null);
        // COUNT always yields exactly one row, so this gives 0 when nothing matches.
        dbC.moveToFirst();
        nCount = dbC.getInt(0);
        dbC.close();

        return nCount;
    }


    
    public boolean isSpecializedCasterType(int id_tipoPg) {
        final String sql_personaggio_di_tipo_specializzato =
                "SELECT " + "TppkCheVieneSpecializzato" + " FROM " + "TipiPg" +
                        " WHERE " + BaseColumns._ID + " = " + id_tipoPg +
                        " AND (" + "MagiaCariche" + "  like 'TRUE'" +
                        " OR " + "MagiaCircoli" + "  like 'TRUE'" +
                        " OR " + "MagiaDivina" + "  like 'TRUE'" +
                        " OR " + "PoteriPsichici" + "  like 'TRUE'" + ")";
        Cursor dbC3 = getReadableDb().rawQuery(sql_personaggio_di_tipo_specializzato, null);
        boolean is_spec_type = false;

        // This is true only for a type with at least one magic flag set and
        // TppkCheVieneSpecializzato equal to -1. A missing or non-magic type gives false.
        if (dbC3.moveToFirst()) {
            int specializedFlag = dbC3.getInt(0);
            dbC3.close();
            return (specializedFlag == -1);

        }
        dbC3.close();
        return is_spec_type;
    }



    
    public void updateSpellbookEntry(int bopg_pk, Integer newNumTot, Integer newNumRes, Integer newCircle, Integer newPowerCost, boolean ignoraRefreshBonus) {
        String SQL_WHERE = BaseColumns._ID + " = " + bopg_pk;
        ContentValues values = new ContentValues();
        // A null argument leaves that column unchanged.
        if (newNumTot != null) values.put("memoria_totale", newNumTot);
        if (newNumRes != null) values.put("memoria_residua", newNumRes);
        if (newCircle != null) values.put("circolo", newCircle);
        if (newPowerCost != null) values.put("power_cost", newPowerCost);

        getDatabase().update("LibroMagie", values, SQL_WHERE, null);
        // Bonus flags are refreshed only when the circle changes, and the caller can suppress the
        // refresh.
        if (!ignoraRefreshBonus && (newCircle != null)) refreshBonusFlags(true, true, true);
    }



    
    public TrackedItem createClassBonus(Context context, int id_bonus, int id_pg, int livello_applica, ParamStore bonusSource, String tag_bonus, DiceFormula bonusMalus) {
        int tipo_bonus, valore_bonus, livello_classe;
        String chiave_bonus;

        Cursor tb = getBonusMalus(id_bonus);
        if (tb.moveToFirst()) {
            tipo_bonus = tb.getInt(tb.getColumnIndex("tipo_bonus"));
            chiave_bonus = tb.getString(tb.getColumnIndex("chiave_bonus"));
            valore_bonus = tb.getInt(tb.getColumnIndex("valore_bonus"));
            livello_classe = tb.getInt(tb.getColumnIndex("livello_classe"));

        }else {
            tb.close();
            return null;

        }
        tb.close();

        // A new ParamStore is created only when none is passed in, so a passed-in source gains
        // the level in place.
        if (bonusSource == null) bonusSource = new ParamStore();
        // A livello_classe of -1 means the bonus has no class level, so no level is recorded.
        if (livello_classe != -1) bonusSource.putLevel(false, livello_classe, context);

        markTableModified("Personaggi", "" + id_pg);
        if (tipo_bonus == 5) {
            return applyResourceBonus(context, id_pg, chiave_bonus, valore_bonus, livello_applica, bonusSource, tag_bonus, bonusMalus);
        }
        return null;
    }


    
    public void deleteInventoryItems(String list_id_inventario_to_del, boolean delete_others_refs, Integer modifyCharacterId) {
        String SQLWhereOgPk = BaseColumns._ID + " IN (" + list_id_inventario_to_del + ")";
        getDatabase().delete("Inventari", SQLWhereOgPk, null);

        // Import bookkeeping is cleared only when the caller asks for it.
        if (delete_others_refs) clearImportData(true, true);
        if (modifyCharacterId != null) markTableModified("Personaggi", "" + modifyCharacterId);
    }



    
    public int insertCharacterType(String name, String desc, String url, boolean mag_cariche, boolean mag_circoli, boolean mag_divina, boolean mag_psichica, boolean spec_set, boolean is_spec, boolean is_locale, int tab_content_id, int edizione, int so_pk) {
        SQLiteDatabase db = getDatabase();
        return (insertCharacterTypeRow(db, name, desc, url, mag_cariche, mag_circoli, mag_divina, mag_psichica, spec_set, is_spec, is_locale, tab_content_id, edizione, so_pk));
    }



    
    public void detachDatabase(String db_alias) {
        getDatabase().rawExecSQL("DETACH DATABASE " + db_alias + ";");
    }


    
    public void importExternalItems(boolean keepInventari) {
        // A negative external so_pk is copied unchanged. Any other value is mapped to its local id
        // through the '#source;' import rows. The external _id is stored in id_importazione so
        // later steps can link back to it.
        getDatabase().execSQL("INSERT INTO Oggetti (nome,descrizione,tipo,peso,auto_possesso,url,custom,edizione, id_tab_contenuti,id_importazione,last_modified,so_pk) " + " SELECT est.nome,est.descrizione,est.tipo,est.peso,est.auto_possesso,est.url,'FALSE' custom,est.edizione,-1 id_tab_contenuti, import.id_esterno id_importazione, est.last_modified, CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk FROM esterno.Oggetti est, GestioneImport import  WHERE est._id = import.id_esterno  AND import.tipo_contenuto = '#items;'  AND import.soluzione = '1_nuovo'");

        // Every imported auto-possessed item is given to each character whose class edition
        // matches, with slot 0 and quantity 0.
        getDatabase().execSQL("INSERT INTO Inventari (og_pk, p_pk, evidenzia, slot, quantita) " +
                " SELECT ogg._id, pg.id_pg,'FALSE' evidenzia, 0 slot, 0 quantita " +
                " FROM Oggetti ogg, " +
                " (SELECT DISTINCT Personaggi.id_pg, Personaggi.nome,TipiPg.edizione " +
                " FROM Personaggi, TipiPg, Livelli  WHERE Personaggi.id_pg = Livelli.ChiavePg " +
                " AND TipiPg._id = Livelli.ChiaveTipoPg) pg " +
                " WHERE  (ogg.id_importazione IS NOT NULL AND ogg.id_importazione > -1) " +
                " AND ogg.auto_possesso LIKE 'TRUE' " +
                " AND (ogg.edizione = pg.edizione)");
        prepareImportConflict("#items;", "Oggetti", BaseColumns._ID, "id_importazione");


        if (keepInventari) {
            // The local item id is looked up through GestioneImport rows of type '#items;', so
            // this copy has to come after the item insert and its prepareImportConflict call. The
            // owner comes from the local id of a newly imported character.
            getDatabase().execSQL("INSERT INTO Inventari (og_pk,p_pk,evidenzia,quantita,stackable,slot,note_inventario,visibilm_utilizz,id_importazione) " +
                    "SELECT  (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#items;' AND id_esterno = est.og_pk), import.id_locale,est.evidenzia,est.quantita,est.stackable,est.slot,est.note_inventario,est.visibilm_utilizz,est._id " +
                    "FROM esterno.Inventari est, GestioneImport import  WHERE est.p_pk = import.id_esterno  AND import.tipo_contenuto = '#characters;'  AND import.soluzione = '1_nuovo'");

            prepareImportConflict("#internal_inventory;", "Inventari", BaseColumns._ID, "id_importazione");

        }
        //marca gli autopossesso verso pg esistenti
        getDatabase().execSQL("INSERT INTO Inventari (og_pk,p_pk,evidenzia,slot,quantita) " +
                "SELECT oggInt._id og_pk, tabPersonaggi.chiavePg p_pk, 'FALSE' evidenzia, 0 slot, 0 quantita " +
                " FROM  GestioneImport import,  Oggetti oggInt,  esterno.Oggetti oggEst, " +
                " (SELECT DISTINCT Personaggi.id_pg chiavePg, TipiPg.edizione edizione " +
                "    FROM Personaggi, Livelli, TipiPg " +
                "    WHERE Personaggi.id_pg = Livelli.ChiavePg " +
                "    AND Livelli.ChiaveTipoPg = TipiPg._id) tabPersonaggi " +
                " WHERE import.tipo_contenuto = '#items;' " +
                " AND \timport.id_esterno = oggEst._id " +
                " AND \timport.id_locale = oggInt._id " +
                " AND \toggInt.auto_possesso LIKE 'FALSE' " +
                " AND \toggEst.auto_possesso LIKE 'TRUE' " +
                " AND \timport.soluzione = '2_sovrascrivi' " +
                " AND \ttabPersonaggi.edizione = oggEst.edizione ");

        // REPLACE reuses the local _id, so existing Inventari rows keep pointing at the item. The
        // local custom flag is kept, and every other field is taken from the external row.
        getDatabase().execSQL("REPLACE INTO Oggetti (_id,nome,descrizione,tipo,peso,auto_possesso,url,custom,edizione,id_tab_contenuti,last_modified,so_pk) " +
                " SELECT import.id_locale idLoc, est.nome,est.descrizione,est.tipo,est.peso,est.auto_possesso,est.url,int.custom custom,est.edizione,-1 id_tab_contenuti,est.last_modified, CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk " +
                "FROM esterno.Oggetti est, Oggetti int, GestioneImport import " +
                " WHERE est._id = import.id_esterno  AND int._id = import.id_locale " +
                " AND import.tipo_contenuto = '#items;'  AND import.soluzione = '2_sovrascrivi'");

        runScript("Oggetti", "nome", null);
    }


    
    public String[] listRecords(boolean cerca_topips, boolean cerca_livelliNonAttivi, int cerca_per_id_pg, String cerca_nome, int cerca_per_id_contenuto_abilita,
                                boolean cerca_anche_con_bonus_inattivi, int cerca_edizione, int excludePickedCircle, int excludePickedAbility, int excludePickedTalent,
                                boolean is_trait_magic, int excludePickedKnowledge, DiceFormula category_type, String select_last_trait_id, int excludePickedLevel, String exclude_ids_csv) {
        return buildBonusSummary(context, getReadableDb(), cerca_topips, cerca_livelliNonAttivi, false, cerca_per_id_pg,
                cerca_nome, cerca_per_id_contenuto_abilita, cerca_anche_con_bonus_inattivi, cerca_edizione,
                excludePickedCircle, excludePickedAbility, excludePickedTalent, is_trait_magic, excludePickedKnowledge,
                category_type, select_last_trait_id, excludePickedLevel, exclude_ids_csv);
    }


 
    
    public int getInventoryCharacterId(int og_pk) {
        int p_pk = -1;
        Cursor dbC = getReadableDb().rawQuery("SELECT " + "p_pk" + " FROM " + "Inventari" + " WHERE " + BaseColumns._ID + " = " + og_pk, null);

        if (dbC.moveToFirst()) {
            p_pk = dbC.getInt(0);
        }
        dbC.close();
        return p_pk;
    }


    
    public Cursor querySpellbookLevels(int id_pg) {
        // Circle magic always qualifies. Charge and divine magic count only for edition 1, and
        // only levels with a visible spellbook are listed.
        String strSql = "SELECT " + "Livelli." + BaseColumns._ID + ", " + "Livelli." + "ChiaveTipoPg" + " FROM " + "Livelli" + ", " + "TipiPg" + " WHERE (" + "Livelli" + "." + "ChiavePg" + " = " + id_pg + " AND " + "Livelli" + "." + "ChiaveTipoPg" + " = " + "TipiPg" + "." + BaseColumns._ID + " AND " + "Livelli" + "." + "spellbook_visibile" + "  like 'TRUE') AND ((" + "TipiPg" + "." + "MagiaCircoli" + "  like 'TRUE') OR " + "(" + "TipiPg" + "." + "edizione" + " = 1 AND (" + "TipiPg" + "." + "MagiaCariche" + "  like 'TRUE' OR " + "TipiPg" + "." + "MagiaDivina" + "  like 'TRUE')))";
        return getReadableDb().rawQuery(strSql, null);
    }


    
    public Cursor queryObjects(String withoutInventoryClause, String castTypeClause, int importGroupId, String orderMode, boolean usaUnitaMisura) {
        String strSql;
        strSql = "SELECT " + BaseColumns._ID + ", " +
                "nome" + ", " +
                "descrizione" + ", " +
                "tipo" + ", " +
                "peso";
        // The alias is added only when scaling, because the plain column is already named peso.
        // Either way the caller reads the weight under the same name.
        if (usaUnitaMisura) strSql += "*0.035274 AS " +"peso" ;

        strSql += ", name_ascii FROM " + "Oggetti" + " WHERE " + "edizione" + " = " + importGroupId;
        // This clause is appended as-is, so it must supply its own leading AND.
        if (withoutInventoryClause != null) strSql += withoutInventoryClause;

        // An empty cast-type clause is treated like null.
        if (castTypeClause != null && !castTypeClause.equalsIgnoreCase("")) strSql += " AND " + castTypeClause;
        strSql += buildSoPkWhere(orderMode);
        strSql += " ORDER BY " + "name_ascii";
        return getReadableDb().rawQuery(strSql, null);
    }


    
    public boolean isSpecializedType(int id_tipoPg) {
        final String sql_personaggio_di_tipo_specializzato = "SELECT " + "TppkCheVieneSpecializzato" + " FROM " + "TipiPg" + " WHERE " + BaseColumns._ID + " = " + id_tipoPg;
        Cursor dbC3 = getReadableDb().rawQuery(sql_personaggio_di_tipo_specializzato, null);
        boolean is_spec_type = false;

        // Only the value 1 counts here, so 0 and -1 both give false.
        if (dbC3.moveToFirst()) {
            int specializedFlag = dbC3.getInt(0);
            if (specializedFlag == 1) is_spec_type = true;
        }
        dbC3.close();
        return is_spec_type;
    }


    
    public long setLevel(int id_pg, int id_tipoPg, int id_tppk_specializzato, int livello) {
        SQLiteDatabase db = getDatabase();
        final String SQL_WHERE = "ChiavePg = " + id_pg + " AND ChiaveTipoPg = " + id_tipoPg + " AND tppk_specializzato = " + id_tppk_specializzato;

        ContentValues values = new ContentValues();
        values.put("Livello", livello);

        db.update("Livelli", values, SQL_WHERE, null);

        // The update changes only the level value, and the id returned is the one found afterwards
        // for the same character, type and specialization.
        long id_specialization = findSpecializedLevelId(id_pg, id_tipoPg, id_tppk_specializzato);
        return id_specialization;

    }


    
    public int useCharges(int record_id_talent, int use_value) {
        int maxCharges, residualCharges;
        Cursor dbC = getReadableDb().rawQuery("SELECT " + "cariche_tot" + ", " + "cariche_res" + ", " + "bopg_pk" + ", " + "tp_pk" + " FROM " + "Talenti_Pg" + " WHERE " + BaseColumns._ID + " = " + record_id_talent, null);

        dbC.moveToFirst();
        maxCharges = dbC.getInt(dbC.getColumnIndex("cariche_tot"));
        residualCharges = dbC.getInt(dbC.getColumnIndex("cariche_res"));

        // The amount used is capped at what is left. For example, 2 remaining and 5 requested
        // stores 0 and returns 2. The returned amount is not reduced when no update happens, and
        // the row must exist because the first move is not checked.
        if (residualCharges < use_value) {
            use_value = residualCharges;
        }

        // Nothing is written for a talent with no maximum charges or with none left.
        if (maxCharges > 0 && residualCharges > 0) {
            String where = BaseColumns._ID + " = " + record_id_talent;
            ContentValues values = new ContentValues();
            values.put("cariche_res", residualCharges - use_value);
            getDatabase().update("Talenti_Pg", values, where, null);
        }

        dbC.close();
        return use_value;
    }



    
    public int insertCharacterTypeRow(SQLiteDatabase db, String name, String desc, String url, boolean mag_cariche, boolean mag_circoli, boolean mag_divina, boolean mag_psichica, boolean spec_set, boolean is_spec, boolean is_locale, int tab_content_id, int edizione, int so_pk) {
        ContentValues values = new ContentValues();

        values.put("Nome", name);
        values.put("name_ascii", AppUtils.removeAccentsChars(name,false));
        values.put("Descrizione", desc);
        values.put("Url", url);
        values.put("so_pk", so_pk);
        values.put("last_modified", (new Date()).getTime());
        // The magic flags are text too, so they match the LIKE 'TRUE' tests in the type queries.
        if (mag_cariche) values.put("MagiaCariche", "TRUE");
        else values.put("MagiaCariche", "FALSE");
        if (mag_circoli) values.put("MagiaCircoli", "TRUE");
        else values.put("MagiaCircoli", "FALSE");
        if (mag_divina) values.put("MagiaDivina", "TRUE");
        else values.put("MagiaDivina", "FALSE");
        if (mag_psichica) values.put("PoteriPsichici", "TRUE");
        else values.put("PoteriPsichici", "FALSE");

        // spec_set takes precedence over is_spec. The stored values are 0, 1 or -1.
        if (spec_set) values.put("TppkCheVieneSpecializzato", 0);
        else if (is_spec) values.put("TppkCheVieneSpecializzato", 1);
        else values.put("TppkCheVieneSpecializzato", -1);


        // custom is set only for non-local types. For local ones it is left to the table.
        if (!is_locale) values.put("custom", "FALSE");
        values.put("id_tab_contenuti", tab_content_id);
        values.put("edizione", edizione);

        long id_record = db.insert("TipiPg", null, values);
        // This uses the same conversion as insertAbility: -1 stays -1, and an id beyond int range
        // throws.
        return Integer.parseInt(String.valueOf(id_record));
    }


    
    public void deleteActiveSpells(String list_ma_pk_to_del, boolean delete_others_refs, Integer modifyCharacterId) {
        String SQLWhereMaPk = BaseColumns._ID + " IN (" + list_ma_pk_to_del + ")";
        getDatabase().delete("Magie_Attive", SQLWhereMaPk, null);
        // Import bookkeeping is cleared only when the caller asks for it, as in
        // deleteInventoryItems.
        if (delete_others_refs) clearImportData(true, true);
        if (modifyCharacterId != null) markTableModified("Personaggi", "" + modifyCharacterId);
    }


    
    public void importObjects(AsyncTaskFragment asyncTaskFragment, boolean replace_all_locale) {
        long nTotRigheLoc = countRows("Oggetti", true);
        long nTotRigheIimport = countRows("Oggetti", false);
        final String sql_all_righe;
        ImportRules map_import_rules = new ImportRules();
        final String WHERE_ESISTENTE_IN_LOC = " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.edizione = int.edizione ";

        // These are the same three rules as for talents: a newer external row overwrites, an
        // equal-name row of the same edition is kept, and anything else is new.
        map_import_rules  .put(3, new ImportRule(WHERE_ESISTENTE_IN_LOC + "AND est.last_modified > int.last_modified", "ug_nome", "2_sovrascrivi", false));
        map_import_rules.put(2, new ImportRule(WHERE_ESISTENTE_IN_LOC, "ug_nome", "3_mantieni", false));
        map_import_rules   .put(1, new ImportRule(null, "dato_inedito", "1_nuovo", true));
        asyncTaskFragment.setProgressMessage(asyncTaskFragment.getString(R.string.import_progress_analyze) + " " + nTotRigheLoc + " " + asyncTaskFragment.getString(R.string.import_progress_analyze_items));
        sql_all_righe = buildImportQuery("#items;", "Oggetti", BaseColumns._ID, (nTotRigheIimport > 0), replace_all_locale, "nome", "edizione", map_import_rules, null, null);
        database.execSQL(sql_all_righe);
    }


    
    public int getCompanionId(int id_pg_master) {
        int id_pg;
        String sql_ritorna_id_se_companion = "SELECT " + "valore_stat" + " FROM " + "Personaggi" + " WHERE " + "id_pg" + " = " + id_pg_master + " AND " + "tipo_stat" + " = " + "'pg_companion_of'";
        Cursor dbC = getReadableDb().rawQuery(sql_ritorna_id_se_companion, null);

        if (dbC.moveToFirst()) {
            // A stored value that is not a number falls back to the master id, and no companion
            // row returns the master id itself.
            id_pg = AppUtils.parseIntOr(id_pg_master, dbC.getString(dbC.getColumnIndex("valore_stat")));
        } else {
            id_pg = id_pg_master;
        }
        dbC.close();
        return id_pg;
    }


    
    public Cursor queryMagicLevels(int id_pg) {
        SQLiteDatabase db = getReadableDb();
        String strSql = "SELECT " +
                "TipiPg" + "." + "Nome" + ", " +
                "Livelli" + "." + "Livello" + ", " +
                "TipiPg" + "." + BaseColumns._ID + ", " +
                "TipiPg" + "." + "PoteriPsichici" +
                " FROM " + "Livelli" + " , " + "TipiPg" +
                " WHERE " + "Livelli" + "." + "ChiaveTipoPg" + " = " + "TipiPg" + "." + BaseColumns._ID +
                " AND " + "Livelli" + "." + "ChiavePg" + " = " + id_pg +
                " AND (" + "TipiPg" + "." + "MagiaDivina" + "  like 'TRUE'" +
                " OR " + "TipiPg" + "." + "MagiaCircoli" + "  like 'TRUE'" +
                " OR " + "TipiPg" + "." + "PoteriPsichici" + "  like 'TRUE'" +
                " OR " + "TipiPg" + "." + "MagiaCariche" + "  like 'TRUE'" +
                ")";
        return db.rawQuery(strSql, null);
    }


    
    public Cursor queryAutoPossessionObjects(int edizione) {
        String strSql = "SELECT " + BaseColumns._ID + " FROM " +
                "Oggetti" + " WHERE " + "auto_possesso" + "  like 'TRUE'" +
                " AND " + "edizione" + " = " + edizione;

        return getReadableDb().rawQuery(strSql, null);
    }


    public boolean isDivineCaster(int id_tipoPg)
    {
        boolean divineCaster = false;
        String query = "SELECT MagiaDivina FROM TipiPg WHERE _id = " + id_tipoPg;
        String magicaDiv = "";
        Cursor cursor = getReadableDb().rawQuery(query, null);

        if (cursor.moveToFirst())
            magicaDiv = cursor.getString(0);
        cursor.close();

        // Only the text TRUE, in any case, counts. With no matching row the result is false.
        if (magicaDiv.equalsIgnoreCase("TRUE"))
            divineCaster = true;

        return divineCaster;
    }



    /**
     *
     * Aggiorna livello e specializzazione di una classe del personaggio e ne restituisce l'id del livello.
     *
     */
    public long updateClassLevel(int id_pg, int id_tipoPg,
                                int id_specializzato,
                                int chosenLevelXpThresh) {
        SQLiteDatabase db = getDatabase();

        String whereClause = "ChiavePg = " + id_pg +
                " AND ChiaveTipoPg = " + id_tipoPg;

        ContentValues cv = new ContentValues();
        // The value passed as chosenLevelXpThresh is stored as-is in Livello.
        cv.put("Livello", chosenLevelXpThresh);
        cv.put("tppk_specializzato", id_specializzato);

        // Updates every Livelli row for this character and class, not a single one. The id is then
        // looked up by the new specialization.
        db.update("Livelli", cv, whereClause, null);

        long rowId = findSpecializedLevelId(id_pg, id_tipoPg, id_specializzato);

        return rowId;
    }


    /* *****************
     *
     *   MAGIE
     *
     * *****************/

    public int insertSpell(String nome, String descrizione, boolean resistenza, String tempo, String raggio, String bersaglio,
                           String durata, String tsal, String statBase, String momentaneo, String urlLink, String colore, String sc,
                           String componenti, String descrizioneExt, boolean edit_mode, int edizione, int so_pk) {
        SQLiteDatabase db = getDatabase();

        ContentValues cv = new ContentValues();
        cv.put("nome", nome);
        // An accent-free copy of the name is stored next to it. The inventory list is sorted on
        // the same column of Oggetti.
        cv.put("name_ascii", Utils.removeAccentsChars(nome, false));
        cv.put("descrizione", descrizione);
        if (resistenza)
            cv.put("res_spell", "TRUE");
        else
            cv.put("res_spell", "FALSE");
        cv.put("tempo_casting", tempo);
        cv.put("raggio_azione", raggio);
        cv.put("bersaglio", bersaglio);
        cv.put("durata", durata);
        cv.put("tiro_salv", tsal);
        cv.put("stat_base", statBase);
        cv.put("scuola", sc);
        cv.put("colore", colore);
        cv.put("descrittori", descrizioneExt);
        cv.put("url_link", urlLink);
        cv.put("edizione", edizione);
        cv.put("so_pk", so_pk);
        // Milliseconds since the epoch. The import rules compare this value to choose the newer
        // copy.
        cv.put("last_modified", new Date().getTime());

        // In edit mode custom is not written, so an insert leaves it to the column default.
        if (!edit_mode)
            cv.put("custom", "FALSE");

        // -1 quando non è indicato alcun dado
        if (momentaneo != null && !momentaneo.equalsIgnoreCase(""))
            cv.put("id_dadi", momentaneo);
        else
            cv.put("id_dadi", -1);

        // componenti must not be null. An empty string leaves the column unset.
        if (!componenti.equalsIgnoreCase(""))
            cv.put("componenti", componenti);

        // insert returns the new row id, or -1 when the insert fails. Going through a String, an
        // id above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        int rowID = Integer.parseInt(String.valueOf(db.insert("Magie", null, cv)));
        return rowID;
    }


    /**
     * Remove spell from spellbook.
     */
    public void removeSpellFromBook(int id_pg, int id_magia,
                                    int id_tipoPg, boolean backupMode)
    {
        String[] wa = new String[] { String.valueOf(id_pg),
                String.valueOf(id_magia),  String.valueOf(id_tipoPg) };

        // Deletes every entry with this character, spell and class, so duplicate entries go
        // together.
        getDatabase().delete("LibroMagie",
                "id_pg = ? AND id_magia = ? AND id_tipoPg = ?",
                wa);

        // The character is marked as modified only in backup mode.
        if (backupMode)
            markTableModified("Personaggi", id_pg + "");
    }


    public void importSources()
    {
        // inserisce i manuali nuovi, poi sovrascrive quelli per cui è stata scelta la sovrascrittura
        getDatabase().execSQL("INSERT INTO Sources (nome,descrizione,locale,ed_pk,url,last_modified,id_importazione) " +
                " SELECT est.nome, est.descrizione, est.locale, est.ed_pk, est.url, est.last_modified ,import.id_esterno id_importazione " +
                " FROM esterno.Sources est, GestioneImport import" +
                " WHERE est._id = import.id_esterno " +
                " AND import.tipo_contenuto = '#source;' " +
                " AND import.soluzione = '1_nuovo'");

        prepareImportConflict("#source;", "Sources", "_id", "id_importazione");

        // REPLACE writes the external data under the local _id, so overwritten sources keep their
        // id. In SQLite the old row is deleted and reinserted, so columns left out of this list,
        // such as id_importazione, fall back to their defaults.
        getDatabase().execSQL("REPLACE INTO Sources (_id,nome,descrizione,locale,ed_pk,url,last_modified) " +
                " SELECT import.id_locale idLoc,est.nome, est.descrizione, est.locale, est.ed_pk, est.url, est.last_modified" +
                " FROM esterno.Sources est, GestioneImport import" +
                " WHERE est._id = import.id_esterno " +
                " AND import.tipo_contenuto = '#source;' " +
                " AND import.soluzione = '2_sovrascrivi'");

        runScript("Sources", "nome", null);
    }



    /**
     * Abbina i bonus esterni dei contenuti dei personaggi importati ai bonus interni equivalenti,
     * registrandoli in GestioneImport. In assenza di altre scelte considera i talenti del personaggio.
     */
    public void linkInternalBonuses(boolean isInventario, boolean isTalento, boolean isMagia, boolean isLivello)
    {
        String nomeTabella;
        String chiavePersonaggio;
        String chiaveContenuto;
        String chiaveBonusContenuto;
        String tipoContenuto;

        // Only the first true flag among isInventario, isMagia and isLivello picks the table. When
        // none of them is set, the character feats table is used.
        if (isInventario) {
            nomeTabella = "Inventari";
            chiavePersonaggio = "p_pk";
            chiaveContenuto = "og_pk";
            chiaveBonusContenuto = "og_pk";
            tipoContenuto = "#items;";
        }
        else if (isMagia)
        {
            nomeTabella = "Magie_Attive";
            chiavePersonaggio = "p_pk";
            chiaveContenuto = "m_pk";
            chiaveBonusContenuto = "m_pk";
            tipoContenuto = "#spells;";
        }
        else if (isLivello)
        {
            // For class levels the bonus rows point to the class through tp_pk, while the level
            // rows use ChiaveTipoPg. That is why the content key and the bonus key differ here.
            nomeTabella = "Livelli";
            chiavePersonaggio = "ChiavePg";
            chiaveContenuto = "ChiaveTipoPg";
            chiaveBonusContenuto = "tp_pk";
            tipoContenuto = "#classes;";
        }
        else {
            nomeTabella = "Talenti_Pg";
            chiavePersonaggio = "p_pk";
            chiaveContenuto = "ta_pk";
            chiaveBonusContenuto = "ta_pk";
            tipoContenuto = "#feats;";
        }

        // tipi di bonus la cui chiave o il cui valore si confrontano direttamente, oppure tramite l'id dei dadi importati
        String tipiChiaveDiretta = Utils.joinIntsWithComma(6, 8, 1, 9, 10, 11);
        // Bonus types 3 and 4 compare valore_bonus as stored. The types in tipiValoreDadi compare
        // it through the imported #dice; mapping. A type in neither list can never match.
        String tipiValoreDiretto = Utils.joinIntsWithComma(3, 4);
        String tipiValoreDadi = Utils.joinIntsWithComma(6, 8, 1, 2, 9, 10, 11);

        // Builds one statement from CTEs. It takes the characters whose import solution is 1_nuovo
        // and their contents on both sides. It pairs each external bonus with an internal bonus on
        // the same content whose settings all match. The nullable columns count NULL = NULL as
        // equal. Keys and values held as external ids are first turned into local ids through
        // GestioneImport.
        String query = " WITH            pgInteressati AS (SELECT id_esterno, id_locale FROM GestioneImport" +
                "                             WHERE tipo_contenuto = '#characters;'" +
                "                             AND soluzione = '1_nuovo')" +
                "           , contenutiEsterniDeiPg AS (SELECT " + chiaveContenuto + " FROM esterno." + nomeTabella +
                " WHERE " + chiavePersonaggio + " IN (SELECT id_esterno FROM pgInteressati))" +
                "           , contenutiInterniDeiPg AS (SELECT " + chiaveContenuto + " FROM " + nomeTabella +
                " WHERE " + chiavePersonaggio + " IN (SELECT id_locale FROM pgInteressati))" +
                "           , bonusInterniDeiContenuti AS (" +
                "                   SELECT * FROM BonusMalus WHERE " + chiaveBonusContenuto + " IN (SELECT * FROM contenutiInterniDeiPg))" +
                "            , bonusEsterniDeiContenuti AS (" +
                "                    SELECT * FROM esterno.BonusMalus" +
                "                   LEFT JOIN (SELECT id_locale idIntContenuto, id_esterno idEstJoin1" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '" + tipoContenuto + "')" +
                "                    ON idEstJoin1 = " + chiaveBonusContenuto +
                "                   LEFT JOIN (SELECT id_locale seChiaveIdTalento, id_esterno idEstJoin4" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#feats;')" +
                "                    ON idEstJoin4 = chiave_bonus" +
                "                   LEFT JOIN (SELECT id_locale seChiaveIdMagia, id_esterno idEstJoin5" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#spells;')" +
                "                    ON idEstJoin5 = chiave_bonus" +
                "                   LEFT JOIN (SELECT id_locale seChiaveIdSkill, id_esterno idEstJoin7" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#skills;')" +
                "                    ON idEstJoin7 = chiave_bonus" +
                "                   LEFT JOIN (SELECT id_locale seValoreIdDadi, id_esterno idEstJoin6" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#dice;')" +
                "                    ON idEstJoin6 = valore_bonus" +
                "                   WHERE " + chiaveBonusContenuto + " IN (SELECT * FROM contenutiEsterniDeiPg)" +
                "                    )" +

                "           , bonusAffini AS (SELECT tabEst._id idBonusEsterno, tabInt._id idBonusInterno" +
                "                   FROM bonusEsterniDeiContenuti tabEst, bonusInterniDeiContenuti tabInt" +
                "                   WHERE tabEst.idIntContenuto = tabInt." + chiaveBonusContenuto +
                "                   AND tabEst.tipo_bonus = tabInt.tipo_bonus" +
                "                   AND tabEst.activationMode = tabInt.activationMode" +
                "                   AND tabEst.giornaliera = tabInt.giornaliera" +
                "                   AND tabEst.activ_mode_min = tabInt.activ_mode_min" +
                "                   AND tabEst.activ_mode_max = tabInt.activ_mode_max" +
                "                   AND (tabEst.circolo = tabInt.circolo" +
                "                        OR (tabEst.circolo IS NULL AND tabInt.circolo IS NULL) )" +
                "                   AND (tabEst.default_visibility = tabInt.default_visibility" +
                "                        OR (tabEst.default_visibility IS NULL AND tabInt.default_visibility IS NULL) )" +
                "                   AND (tabEst.resolFormulaMode = tabInt.resolFormulaMode" +
                "                        OR (tabEst.resolFormulaMode IS NULL AND tabInt.resolFormulaMode IS NULL) )" +
                "                   AND (tabEst.livello_classe = tabInt.livello_classe" +
                "                        OR (tabEst.livello_classe IS NULL AND tabInt.livello_classe IS NULL) )" +
                "                   AND (tabEst.note_bonus = tabInt.note_bonus" +
                "                        OR (tabEst.note_bonus IS NULL AND tabInt.note_bonus IS NULL) )" +
                "                   AND (tabEst.differenza_set = tabInt.differenza_set" +
                "                        OR (tabEst.differenza_set IS NULL AND tabInt.differenza_set IS NULL) )" +
                "                   AND (   (tabEst.tipo_bonus IN(3) AND tabInt.chiave_bonus = tabEst.seChiaveIdTalento)" +
                "                       OR  (tabEst.tipo_bonus IN(4) AND tabInt.chiave_bonus = tabEst.seChiaveIdMagia)" +
                "                       OR  (tabEst.tipo_bonus IN(2) AND tabInt.chiave_bonus = tabEst.seChiaveIdSkill)" +
                "                       OR  (tabEst.tipo_bonus IN(" + tipiChiaveDiretta + ") AND tabInt.chiave_bonus = tabEst.chiave_bonus)" +
                "                       )" +
                "                   AND (   (tabEst.tipo_bonus IN (" + tipiValoreDadi + ") AND tabInt.valore_bonus = tabEst.seValoreIdDadi)" +
                "                       OR  (tabEst.tipo_bonus IN (" + tipiValoreDiretto + ") AND tabInt.valore_bonus = tabEst.valore_bonus)" +
                "                       )" +

                "           ) INSERT INTO GestioneImport (tipo_contenuto, id_esterno, problema, soluzione, id_locale)" +
                " SELECT '#internal_bonuses;', idBonusEsterno, 'ug_nome', '3_mantieni', idBonusInterno FROM bonusAffini" +
                " WHERE NOT EXISTS (SELECT 'topomao' FROM GestioneImport" +
                "        WHERE tipo_contenuto = '#internal_bonuses;'" +
                "       AND id_esterno = idBonusEsterno" +
                "       AND id_locale = idBonusInterno)";

        getDatabase().execSQL(query);
    }



    public int getFeatTypeKey(int id_talentoPG)
    {
        String query = "SELECT Talenti_Pg.ta_pk FROM Talenti_Pg" +
                " WHERE Talenti_Pg._id = " + id_talentoPG;
        Cursor talentoPgCursor = getReadableDb().rawQuery(query, null);

        // Stays -1 when no character feat has this id.
        int result = -1;
        if (talentoPgCursor.moveToFirst())
            result = talentoPgCursor.getInt(0);
        talentoPgCursor.close();

        return result;
    }



    /* *****************
     *
     *   TALENTI
     *
     * *****************/

    public Cursor getFeatList(int id_pg, boolean all)
    {
        String query = buildSpecializedLevelsQuery(id_pg, all);
        return getReadableDb().rawQuery(query, null);
    }




    /**
     *
     * Ottiene il cursor con gli oggetti in inventario del personaggio che non hanno alcuna voce con evidenzia diverso da 0.
     *
     */
    public Cursor getInventoryItems(int id_pg, boolean English)
    {
        // The results have one row per object, carrying the highest _id among that object's rows.
        // An object is left out completely if any of its rows for this character has evidenzia
        // other than 0.
        String query = "SELECT MAX (inv1._id)_id, inv1.og_pk AS og_pk"
                + ", inv1.evidenzia, inv1.slot, Oggetti.nome"
                + ", Oggetti.descrizione, Oggetti.tipo";

        if (!English)
            query += ", Oggetti.peso";
        else
            query += ", Oggetti.peso*0.035274 AS peso"; //conversione in once

        query += ", Oggetti.name_ascii" +
                " FROM Inventari AS inv1,Oggetti" +
                " WHERE inv1.p_pk = " + id_pg +
                " AND inv1.og_pk = Oggetti._id" +
                " AND inv1.evidenzia = 0" +
                " AND NOT EXISTS (SELECT 'TOPOMAO' FROM Inventari AS inv2 WHERE inv2.p_pk = inv1.p_pk AND inv2.og_pk = inv1.og_pk" +
                " AND inv2.evidenzia != 0)" + " GROUP BY og_pk, nome, p_pk ORDER BY name_ascii";

        return getReadableDb().rawQuery(query, null);
    }


    /**
     *
     * Recupera tutti i dettagli relativi a un oggetto.
     *
     */
    public Cursor getItemDetails(int id_oggetto)
    {
        String query = "SELECT Oggetti.nome, Oggetti.descrizione, Oggetti.tipo"
                + ", Oggetti.peso, Oggetti.auto_possesso, Oggetti.url, "
                + "Oggetti.so_pk" +
                " FROM Oggetti" +
                " WHERE Oggetti._id = " + id_oggetto;

        return getReadableDb().rawQuery(query, null);
    }


    public boolean isFavoriteSpell(int id_pg, int id_magia)
    {
        boolean magiaAggiunta = false;

        String query = "SELECT _id FROM Magie_Preferite WHERE " +
                "p_pk = " + id_pg + " AND m_pk = " + id_magia;
        Cursor r = getReadableDb().rawQuery(query, null);
        // Returns true as soon as one favorite row exists for this character and spell.
        if (r.moveToFirst())
            magiaAggiunta = true;
        r.close();

        return magiaAggiunta;
    }


    public void updateSpell(int magiaId, String nome, String descrizione, boolean resistenza,
                             String tempo, String raggio, String bersaglio, String durata, String tsal,
                             String statBase, String momentaneo, String urlLink, String colore, String sc,
                             String componenti, String descrizioneExt, int so_pk)
    {
        ContentValues cv = new ContentValues();
        cv.put("nome", nome);
        cv.put("name_ascii", Utils.removeAccentsChars(nome, false));
        cv.put("descrizione", descrizione);
        String res;
        if (resistenza)
            res = "TRUE";
        else
            res = "FALSE";
        cv.put("res_spell", res);
        cv.put("tempo_casting",tempo);
        cv.put("raggio_azione", raggio);
        cv.put("bersaglio", bersaglio);
        cv.put("durata", durata);
        cv.put("tiro_salv", tsal);
        cv.put("stat_base", statBase);
        cv.put("scuola",sc);
        cv.put("colore", colore);
        cv.put("url_link", urlLink);
        cv.put("descrittori", descrizioneExt);
        cv.put("so_pk", so_pk);
        cv.put("last_modified", new Date().getTime());

        // momentaneo must not be null here. An empty value leaves id_dadi unchanged, while
        // insertSpell writes -1 in that case.
        if(!momentaneo.equalsIgnoreCase(""))
            cv.put("id_dadi", momentaneo);
        // Always written, even when empty, unlike in insertSpell.
        cv.put("componenti", componenti);

        String whereClause = "_id = " + magiaId;

        getDatabase().update("Magie", cv, whereClause, null);
    }



    /* *****************
     *
     *   NOTE
     *
     * *****************/

    /**
     * Inserisce una nota
     */
    public void insertNote(int id_def_pg, String titolo, String testo, int ordine, String colore, boolean modifica)
    {
        ContentValues cv = new ContentValues();

        cv.put("ChiavePg", id_def_pg);
        cv.put("Titolo", titolo);
        cv.put("name_ascii", Utils.removeAccentsChars(titolo, false));
        cv.put("Nota", testo);
        cv.put("Ordine", ordine);
        cv.put("Colore", colore);

        getDatabase().insert("Note", null, cv);

        // Marks the character as modified, but only when modifica is set.
        if (modifica)
            markTableModified("Personaggi", id_def_pg + "");
    }


    /**
     * Rimuove dal libro delle magie le voci indicate oppure, se richiesto, tutte le voci con stesso personaggio,
     * magia e classe di quelle indicate.
     */
    public void removeSpellsFromBook(String ids, boolean sameSpellEntries)
    {
        StringBuilder builder;
        String closing;
        // ids is a comma-separated id list placed directly into the IN clause. With
        // sameSpellEntries, every entry sharing character, spell and class with a listed entry is
        // removed too.
        if (!sameSpellEntries) {
            builder = new StringBuilder();
            builder.append("_id IN (");
            builder.append(ids);
            closing = ")";
        } else {
            builder = new StringBuilder();
            builder.append("(id_pg, id_magia, id_tipoPg) IN  (SELECT id_pg, id_magia, id_tipoPg FROM LibroMagie WHERE _id IN (");
            builder.append(ids);
            closing = ") )";
        }
        String whereClause = builder.append(closing).toString();
        getDatabase().delete("LibroMagie", whereClause, null);
        // The character id is looked up after the delete has already run.
        markTableModified("Personaggi", "" + getSpellbookCharacterId(ids));
    }



    /* *****************
     *
     *   IMPORTAZIONI
     *
     * *****************/

    /**
     * Analizza i manuali da importare confrontandoli con quelli presenti e registra le soluzioni proposte.
     */
    public void analyzeSourcesImport(AsyncTaskFragment fragment, boolean backupMode)
    {
        ImportRules rules = new ImportRules();
        long externalSources = countRows("Sources", true);
        long internalSources = countRows("Sources", false);
        // Rule 3 applies when the trimmed name matches ignoring case, the edition is the same and
        // the external copy is newer by last_modified; it proposes an overwrite. Rule 2 applies on
        // the same name and edition without that date test; it proposes keeping the local copy.
        // Rule 1 has no condition and marks the source as new.
        rules.put(3, new ImportRule("UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.ed_pk = int.ed_pk AND est.last_modified > int.last_modified",
                "ug_nome", "2_sovrascrivi", false));
        rules.put(2, new ImportRule("UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.ed_pk = int.ed_pk", "ug_nome",
                "3_mantieni", false));
        rules.put(1, new ImportRule(null, "dato_inedito", "1_nuovo", true));
        fragment.setProgressMessage(fragment.getContext().getString(R.string.import_progress_analyze) + " " + externalSources + " "
                + fragment.getString(R.string.import_progress_analyze_handbooks));
        // The last argument tells the analysis whether any local sources exist yet.
        String query = buildImportQuery("#source;", "Sources", "_id", internalSources > 0L, backupMode, "nome", null, rules, null, null);
        // The statement runs on the database field, not on getDatabase().
        database.execSQL(query);
    }


    /**
     *
     * Abbina i bonus esterni dei personaggi importati come nuovi ai bonus interni equivalenti.
     *
     */
    public void importCharacterBonuses()
    {
        // Works only on external character bonuses whose character was resolved as 1_nuovo. Each
        // row must carry at least one link key above -1. A row pairs with a local BonusPersonaggi
        // row of the same mapped character and bonus when one of its mapped links, non-null and
        // above -1, equals the local link.
        String query = " WITH bonusPgEsterni AS (" +
                "            SELECT _id idEstBoPg,p_pk idEstPg,bo_pk idEstBo" +
                "           ,in_pk idEstInv,taPg_pk idEstTaPg,mat_pk idEstMatPk,liv_pk idEstLivPk" +
                "           , idIntPg, idIntBo, idIntInv, idIntTaPg, idIntMatPk, idIntLivPk, soluzPg" +
                "           FROM esterno.BonusPersonaggi" +
                "           LEFT JOIN (SELECT id_locale idIntPg, id_esterno idEstPgJoin, soluzione soluzPg" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#characters;'" +
                "           ) ON idEstPg = idEstPgJoin" +

                "           LEFT JOIN (SELECT id_locale idIntBo, id_esterno idEstBoJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_bonuses;'" +
                "           ) ON idEstBo = idEstBoJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntInv, id_esterno idEstInvJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_inventory;'" +
                "           ) ON idEstInv = idEstInvJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntTaPg, id_esterno idEstTaPgJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_talentipg;'" +
                "           ) ON idEstTaPg = idEstTaPgJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntMatPk, id_esterno idEstMatPkJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_magieattive;'" +
                "           ) ON idEstMatPk = idEstMatPkJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntLivPk, id_esterno idEstLivPkJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_livellipg;'" +
                "           ) ON idEstLivPk = idEstLivPkJoin" +

                "           WHERE (idEstInv > -1 OR idEstTaPg > -1 OR idEstMatPk > -1 OR idEstLivPk > -1)" +
                "           AND soluzPg = '1_nuovo' )" +

                " , bonusPgAbbinati AS ( SELECT tabBonusPgInt._id idIntBoPg, idEstBoPg" +
                "           FROM bonusPgEsterni, BonusPersonaggi tabBonusPgInt" +
                "            WHERE bonusPgEsterni.idIntPg = tabBonusPgInt.p_pk" +
                "           AND bonusPgEsterni.idIntBo = tabBonusPgInt.bo_pk" +
                "           AND (   (bonusPgEsterni.idIntTaPg IS NOT NULL AND bonusPgEsterni.idIntTaPg >-1 AND bonusPgEsterni.idIntTaPg = tabBonusPgInt.taPg_pk)" +
                "                OR (bonusPgEsterni.idIntInv IS NOT NULL AND bonusPgEsterni.idIntInv >-1 AND bonusPgEsterni.idIntInv = tabBonusPgInt.in_pk)" +
                "                OR (bonusPgEsterni.idIntMatPk IS NOT NULL AND bonusPgEsterni.idIntMatPk >-1 AND bonusPgEsterni.idIntMatPk = tabBonusPgInt.mat_pk)" +
                "                OR (bonusPgEsterni.idIntLivPk IS NOT NULL AND bonusPgEsterni.idIntLivPk >-1 AND bonusPgEsterni.idIntLivPk = tabBonusPgInt.liv_pk)" +
                "               )" +
                "           ) INSERT INTO GestioneImport (tipo_contenuto, id_esterno, problema, soluzione, id_locale)" +
                " SELECT '#internal_bonusPG;', idEstBoPg, 'ug_nome', '3_mantieni', idIntBoPg FROM bonusPgAbbinati";

        getDatabase().execSQL(query);
    }



    public void clearImportData(boolean resetOnlyChars, boolean reset)
    {
        // The final true is always passed from here, and the two flags are passed on unchanged.
        cleanOrphanBonuses(getDatabase(), resetOnlyChars, reset, true);
    }


    /**
     *
     * Trova l'id di un talento con il nome e l'edizione indicati, escludendo eventualmente un id; -1 se non esiste.
     *
     */
    public int findFeatId(String nome, int edizione, Integer id_lastEditezione)
    {
        int id_talentoLoaded = -1;

        // The name is bound as a parameter and has to match exactly. If several feats match, the
        // id of the first row returned is used.
        String query = "SELECT Talenti._id" +
                " FROM Talenti WHERE nome = ?" +
                " AND edizione = " + edizione;

        // When an id is given, that feat is left out of the search.
        if (id_lastEditezione != null)
            query += " AND _id <> " + id_lastEditezione;

        Cursor cursor = getReadableDb().rawQuery(query, new String[] { nome });

        if (cursor.moveToFirst())
            id_talentoLoaded = cursor.getInt(0);
        cursor.close();

        return id_talentoLoaded;
    }


    public int computeLevelValue(int id_pg, int i, CharacterSheet classe)
    {
        String query = buildBonusQuery(-1, id_pg, false, false, null, null, null);

        Cursor cursor = getReadableDb().rawQuery(query, null);

        // The result of moveToFirst is not checked, so resolveLevelValue may get an empty cursor.
        cursor.moveToFirst();
        int result = resolveLevelValue(context, cursor, i, classe);
        cursor.close();

        return result;
    }


    /**
     * Determina se la classe indicata lancia incantesimi.
     */
    public boolean hasSpellcasting(int id_tipoPg)
    {
        boolean spellcasting = false;

        String query = "SELECT MagiaCircoli, MagiaCariche, "
                + "MagiaDivina, edizione" +
                " FROM TipiPg WHERE _id" +
                " = " + id_tipoPg;

        Cursor tipiPgCursor = getReadableDb().rawQuery(query, null);

        if (tipiPgCursor.moveToFirst())
        {
            // MagiaCircoli set to TRUE is enough on its own. MagiaCariche or MagiaDivina count
            // only when edizione is 1. Each of the three columns has to hold text, or the
            // comparison throws.
            if (tipiPgCursor.getString(0).equalsIgnoreCase("TRUE") ||
                    ((tipiPgCursor.getString(1).equalsIgnoreCase("TRUE") || tipiPgCursor.getString(2).equalsIgnoreCase("TRUE"))
                            && tipiPgCursor.getInt(3) == 1))
                spellcasting = true;
        }
        tipiPgCursor.close();

        return spellcasting;
    }


    public void addImportedRecord(int recordId, String guid, String ownerGuid, String content, String recordJson) {
        updateSource(getDatabase(), recordId, guid, ownerGuid, content, recordJson);
    }


    /**
     * Associa una specializzazione a una classe.
     * @param charClass L'ID della classe del personaggio
     * @param spec L'ID della specializzazione
     * @return _id del nuovo record
     */
    public int addClassSpecialization(int charClass, int spec) {
        return insertClassSpecialization(getDatabase(), charClass, spec);
    }


    /**
     * Importa i dati sui personaggi.
     *
     * @return Un oggetto Bundle con la chiave 'pgDaEliminare' (contenente un elenco di id_locale) e
     * la chiave 'pgSovrascritti' (contenente una HashMap in cui la chiave è l'id locale
     * sovrascritto e il valore è il nuovo id locale)
     */
    public Bundle importCharacters() {
        final String TABLE_PG = "Personaggi";
        final String TABLE_NOTE_PG = "Note";
        final String CONTENT_DESCRIPTION = "#characters;";

        Bundle result = new Bundle();
        HashMap<Integer, Integer> pgSovrascritti = new HashMap<Integer, Integer>();

        // 1. estraggo gli id locali dei personaggi da sovrascrivere
        Cursor cursor = getReadableDb().rawQuery(
                "SELECT id_locale FROM GestioneImport " +
                        "WHERE tipo_contenuto = '" + CONTENT_DESCRIPTION + "' " +
                        "AND soluzione = '2_sovrascrivi'",
                null);
        // memorizzo gli id separati da virgola
        String pgDaEliminare = AppUtils.cursorStringColumnJoin(cursor, 0, true);
        // This is read before step 2 rewrites the same rows to '1_nuovo'. Afterwards the
        // '2_sovrascrivi' rows would no longer exist. The comma-joined list is reused in step 7's
        // IN (...) clause.
        result.putString("pgDaEliminare", pgDaEliminare);

        //2. Imposta la colonna 'soluzione' in GestioneImport a '1_nuovo' per i record con
        //soluzione '2_sovrascrivi'
        getDatabase().execSQL(
                "UPDATE GestioneImport " +
                        "SET soluzione = '1_nuovo' " +
                        "WHERE tipo_contenuto = '" + CONTENT_DESCRIPTION + "' " +
                        "AND soluzione = '2_sovrascrivi'"
        );

        //3. id di partenza per i nuovi personaggi
        int nuovoId = this.countMatching(TABLE_PG, "id_pg");

        //4. Estraggo le righe nuove da GestioneImport
        cursor = getReadableDb().rawQuery(
                "SELECT id_esterno, id_locale FROM GestioneImport " +
                        "WHERE tipo_contenuto = '" + CONTENT_DESCRIPTION + "' " +
                        "AND soluzione = '1_nuovo'",
                null
        );
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                int idEsterno = cursor.getInt(0);
                int idLoc = AppUtils.parseIntOr(-1, cursor.getString(1));

                //nuovo id locale del personaggio
                int nuovoIdInt = nuovoId + i;
                // Only rows whose id_locale parses as a number are mapped. A parse failure gives
                // -1 and is skipped, so brand-new rows with no prior local id never enter
                // pgSovrascritti. Example: nuovoId 40, third row (i = 2) with id_locale "7" maps 7
                // -> 42.
                if (idLoc > -1)
                    pgSovrascritti.put(idLoc, nuovoIdInt);
                //conservo il vecchio id locale in testo_int_2 e assegno il nuovo id
                String query =
                        "UPDATE GestioneImport " +
                                "SET testo_int_2 = id_locale, " +
                                "id_locale = " + nuovoIdInt +
                                " WHERE id_esterno = " + idEsterno +
                                " AND tipo_contenuto = '" + CONTENT_DESCRIPTION + "'";
                // The old local id is copied into testo_int_2 before id_locale is overwritten,
                // because step 7 matches companions on that old id. Each update touches only the
                // character rows with this id_esterno.
                getDatabase().execSQL(query);

                // The loop runs getCount() times and advances the cursor at its end, so row i gets
                // id nuovoId + i.
                cursor.moveToNext();
            }
        }
        cursor.close();
        result.putSerializable("pgSovrascritti", pgSovrascritti);

        //5. Insert degli elementi in Personaggi
        String query = "INSERT INTO " + TABLE_PG + " (id_pg,nome,tipo_stat,valore_stat,modificatore_temp,note," +
                "proficienza,immagine,stat_selezionata,last_modified) " +
                " SELECT import.id_locale id_pg, est.nome nome, est.tipo_stat tipo_stat, " +
                " (CASE " +
                " WHEN (est.tipo_stat  = 'pg_companion_of')" +
                " THEN (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '" + CONTENT_DESCRIPTION + "' AND id_esterno = est.valore_stat) " +
                " WHEN (est.tipo_stat  = 'sources_handbooks')" +
                " THEN (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#source;' AND id_esterno = est.valore_stat) " +
                " ELSE est.valore_stat " +
                " END) valore_stat, " +
                " est.modificatore_temp, est.note, " +
                " est.proficienza, est.immagine, est.stat_selezionata, est.last_modified " +
                " FROM GestioneImport import, esterno." + TABLE_PG + " est " +
                " WHERE est.id_pg = import.id_esterno " +
                " AND import.tipo_contenuto = '" + CONTENT_DESCRIPTION + "' " +
                " AND import.soluzione = '1_nuovo'";
        // This must follow step 4, so that import.id_locale already holds the new id. A
        // companion's valore_stat is rewritten to the new local id of the imported character it
        // points at. A handbook value is rewritten through the '#source;' rows. Any other stat is
        // copied unchanged.
        getDatabase().execSQL(query);

        //6. Insert note personaggi
        query = "INSERT INTO " + TABLE_NOTE_PG + " (ChiavePg,Titolo,Nota,Ordine,Colore) " +
                " SELECT  import.id_locale, est.Titolo, est.Nota, est.Ordine, est.Colore" +
                " FROM esterno." + TABLE_NOTE_PG + " est, GestioneImport import " +
                " WHERE est.ChiavePg = import.id_esterno " +
                " AND import.tipo_contenuto = '" + CONTENT_DESCRIPTION + "' " +
                " AND import.soluzione = '1_nuovo'";
        // Notes are joined on the external character id and stored under the new local id assigned
        // in step 4.
        getDatabase().execSQL(query);

        //7. Ristabilisce i legami companion verso i personaggi di cui sono cambiati gli id
        query = "UPDATE " + TABLE_PG +
                " SET valore_stat = " +
                "(SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '" + CONTENT_DESCRIPTION + "' " +
                "       AND testo_int_2 IS NOT NULL AND testo_int_2 = valore_stat) " +
                " WHERE tipo_stat = 'pg_companion_of' AND valore_stat IN (" + pgDaEliminare + ")";
        // Local characters that were companions of an overwritten character are repointed through
        // testo_int_2 to that character's new id. When no GestioneImport row matches, the subquery
        // yields NULL and valore_stat becomes NULL.
        getDatabase().execSQL(query);

        this.fixCompanionRelations(true);

        runScript(TABLE_NOTE_PG, "Titolo", null);
        runScript(TABLE_PG, "nome", null);

        return result;
    }


    /**
     * Registra in GestioneImport, con soluzione '3_mantieni', i talenti dei personaggi nuovi
     * collegati a bonus dettagliati già importati, se non sono già registrati.
     */
    public void importCharacterTalents() {
        // pgInteressati holds the characters being imported as new. talentiPgEst keeps their
        // external talents whose bopg_pk is above -1 and already has a '#internal_bonusPG;'
        // mapping. raccordoTalentiPg pairs each one with the local Talenti_Pg rows that have that
        // mapped bopg_pk.
        String query =
                //Estraggo tutti i boni dettagliati appartenenti ai pg che sto importando al momento
                " WITH            pgInteressati AS (SELECT id_esterno, id_locale FROM GestioneImport                              WHERE tipo_contenuto = '#characters;'                             AND soluzione = '1_nuovo')" +
                        "           , talentiPgEst AS (                   SELECT _id idEstTaPg, p_pk idEstPg, bopg_pk idEstBoPg, idIntBoPg                   FROM esterno.Talenti_Pg                   LEFT JOIN (SELECT id_locale idIntBoPg, id_esterno idEstJoin1                   FROM GestioneImport WHERE tipo_contenuto = '#internal_bonusPG;')                    ON idEstJoin1 = idEstBoPg                    WHERE idEstPg IN (SELECT id_esterno FROM pgInteressati)                    AND idEstBoPg > -1 AND idIntBoPg IS NOT NULL)" +
                        "           , raccordoTalentiPg AS (                   SELECT idEstTaPg, talentiPgInt._id idIntTaPg                   FROM talentiPgEst, Talenti_Pg talentiPgInt                   WHERE talentiPgEst.idIntBoPg = talentiPgInt.bopg_pk)" +
                        //scrivo in GestioneImport
                        " INSERT INTO GestioneImport (tipo_contenuto, id_esterno, problema, soluzione, id_locale) SELECT '#internal_talentipg;', idEstTaPg, 'ug_nome', '3_mantieni', idIntTaPg FROM raccordoTalentiPg WHERE NOT EXISTS (SELECT 'topomao' FROM GestioneImport        WHERE tipo_contenuto = '#internal_talentipg;'       AND id_esterno = idEstTaPg       AND id_locale = idIntTaPg)";

        // The NOT EXISTS guard makes a rerun add no duplicate '#internal_talentipg;' rows. The
        // constant selected inside it is irrelevant; only row existence counts.
        getDatabase().execSQL(query);
    }


    /**
     * Restituisce _id e Nome delle classi con magia divina di un'edizione.
     *
     * @param edition L'edizione di ambientazione
     */
    public Cursor getDivineCasterTypes(int edition) {
        // SQLite's LIKE without wildcards is an ASCII case-insensitive match, so 'true' and 'True'
        // also qualify.
        return getReadableDb().rawQuery(
                "SELECT _id, Nome" +
                        " FROM TipiPg" +
                        " WHERE MagiaDivina  like 'TRUE'" +
                        " AND edizione = " + edition, null);
    }


    /**
     * Restituisce l'id di un oggetto.
     *
     * @param itemName L'oggetto da cercare
     * @param edition  L'edizione di ambientazione
     * @param ignoreId Un id da escludere dalla ricerca, o null
     * @return Un Object Integer o null se l'oggetto non esiste
     */
    public Integer findItemId(String itemName, int edition, Integer ignoreId) {
        // The name is bound as a parameter; edition and ignoreId are numbers concatenated into the
        // SQL.
        String query = "SELECT _id FROM Oggetti WHERE nome = ? AND edizione = " + edition;
        if (ignoreId != null)
            query += " AND _id <> " + ignoreId;
        // String.valueOf on a null name yields the text "null", which is then searched as a name.
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(itemName)});
        Integer idItem = null;
        // Only the first matching row is returned. No row gives null.
        if (cursor.moveToFirst())
            idItem = cursor.getInt(0);
        cursor.close();
        return idItem;
    }


    /**
     * Indica se l'elemento dell'inventario è equipaggiato
     *
     * @param _id L'id dell'elemento
     * @return true se equipaggiato
     */
    public boolean isInventoryItemEquipped(int _id) {
        String query = "SELECT slot FROM Inventari WHERE _id = " + _id;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean result = false;
        // A missing inventory row counts as not equipped.
        if (cursor.moveToFirst()) {
            result = InventoryActivity.isEquippedSlot(cursor.getInt(
                    cursor.getColumnIndex("slot")));
        }
        cursor.close();
        return result;
    }


    /**
     * Inserisce l'associazione tra una classe e una specializzazione.
     *
     * @param db    SQLiteDatabase
     * @param charClass Id della classe
     * @param spec  Id della specializzazione
     * @return id del nuovo record
     */
    public int insertClassSpecialization(SQLiteDatabase db, int charClass, int spec) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("Tppk_Classe", charClass);
        initialValues.put("Tppk_Specializzazione", spec);

        // insert returns a long, -1 on failure, which passes through as -1. A row id beyond int
        // range makes parseInt throw NumberFormatException.
        return Integer.parseInt(String.valueOf(
                db.insert("Specializzazioni_classi", null, initialValues)));
    }


    public void cleanupImport(boolean clearData) {
        cleanupImportTables(getDatabase(), clearData);
    }


    /**
     * Analizza l'importabilità dei dati relativi ai personaggi.
     *
     * @param task Il task chiamante nel contesto dell'interfaccia
     * @param enableNewDiscovery Se true verranno archiviati anche i nuovi ritrovamenti.
     */
    public void analyzeCharacters(AsyncTaskFragment task, boolean enableNewDiscovery) {
        // personaggi con lo stesso nome sono considerati uguali solo se hanno classi della
        // stessa edizione
        ImportRules importRules = new ImportRules();
        // Only whether external rows exist matters here; the count is passed on as a boolean.
        long externalCharacters = this.countRows("Personaggi", false);

        // Any pair matching rule 3 also matches rule 2, since rule 3 only adds the condition that
        // the external copy is newer. Names are compared trimmed and case-insensitively. Class
        // editions must also match.
        importRules.put(3, new ImportRule(
                " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND classiPgEst.colEdPg = classiPgInt.colEdPg AND est.last_modified > int.last_modified",
                "ug_nome",
                "2_sovrascrivi",
                false));
        importRules.put(2, new ImportRule(
                " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND classiPgEst.colEdPg = classiPgInt.colEdPg ",
                "ug_nome",
                "3_mantieni",
                false));
        // With a null condition, this rule marks unmatched external characters as '1_nuovo'.
        importRules.put(1, new ImportRule(null, "dato_inedito",
                "1_nuovo", true));

        task.setProgressMessage(task.getString(R.string.import_progress_analyze) + " " + task.getString(R.string.characters_plural));

        // The two derived tables give one row per character per class edition it has levels in. A
        // character with levels in two editions therefore yields two rows. A character with no
        // levels yields none.
        String query = this.buildImportQuery(
                "#characters;",
                "Personaggi",
                "id_pg",
                externalCharacters > 0,
                enableNewDiscovery,
                "nome",
                null,
                importRules,
                //edizioni delle classi in cui ogni personaggio ha livelli
                " (SELECT DISTINCT tabLiv.ChiavePg colIdPg, tabCla.edizione colEdPg " +
                    " FROM esterno.Livelli tabLiv, esterno.TipiPg tabCla " +
                    " WHERE tabLiv.ChiaveTipoPg = tabCla._id ) classiPgEst," +
                " (SELECT DISTINCT tabLiv.ChiavePg colIdPg, tabCla.edizione colEdPg " +
                    " FROM Livelli tabLiv, TipiPg tabCla " +
                    " WHERE tabLiv.ChiaveTipoPg = tabCla._id ) classiPgInt ",
                " WHERE classiPgEst.colIdPg = ID_EST" +
                    " AND classiPgInt.colIdPg = ID_LOC "
                );

        database.execSQL(query);
    }


    /**
     * Aggiunge a Inventari un oggetto posseduto da un personaggio.
     *
     * @param itemId    L'oggetto posseduto
     * @param charId    Il proprietario dell'oggetto
     * @param highlight Un valore 0/1 che sta a indicare se si vuole evidenziare l'oggetto
     * @param slot      Lo slot dell'oggetto
     * @param qty       Quantità posseduta
     * @return L'id del nuovo elemento inserito in tabella
     */
    public int addInventoryItem(int itemId, int charId, int highlight, int slot, int qty, boolean commitChange, String notes) {
        return insertInventory(getDatabase(), itemId, charId, highlight, slot, qty, commitChange, notes);
    }


    /**
     * Cancella un tipo magia di una classe, o tutti i tipi magia della classe, e le relative
     * righe di LibroMagie.
     *
     * @param idSpell  L'id del tipo magia, o null per tutti
     * @param schoolId L'id in TipiPg della classe
     */
    public void deleteMagicType(Integer idSpell, int schoolId) {
        // With idSpell null, both deletes cover every magic type of the class.
        String condTipiMagie = "id_tipoPg = " + schoolId;
        String condLibroMagie = "id_tipoPg = " + schoolId;
        if (idSpell != null) {
            condTipiMagie += " AND id_magia = " + idSpell;
            condLibroMagie += " AND id_magia = " + idSpell;
        }

        SQLiteDatabase db = getDatabase();
        int deletedRows = db.delete("TipiMagie", condTipiMagie, null);
        // LibroMagie rows are deleted only if at least one TipiMagie row matched.
        if (deletedRows > 0)
            db.delete("LibroMagie", condLibroMagie, null);
    }


    public Cursor getLevelRows(int edition, boolean showIdColumn, String filtroNomePg, String pgNameInside,
                               boolean ignoreCase, Integer notPgId) {
        return queryLevels(getReadableDb(), edition, showIdColumn, filtroNomePg, pgNameInside, ignoreCase, notPgId);
    }


    public int countMatchingRows(int charId, int charClassId) {
        return countLevels(getReadableDb(), charId, charClassId);
    }


    /**
     * Restituisce una riga di Inventari con i dati dell'oggetto collegato.
     *
     * @param inventory_id ID del record della tabella Inventari
     * @return Un oggetto Cursor che identifica l'elemento specificato
     */
    public Cursor getInventoryItem(int inventory_id) {
        String query = "SELECT Oggetti._id, Oggetti.nome, Oggetti.descrizione, Oggetti.tipo, Oggetti.peso, " +
                "Oggetti.auto_possesso, Oggetti.url, Inventari.evidenzia, Inventari.slot, Inventari.quantita, " +
                "Inventari.stackable, Inventari.p_pk, Inventari.note_inventario" +
                " FROM Oggetti, Inventari" +
                " WHERE Oggetti._id = Inventari.og_pk AND Inventari._id = " + inventory_id;

        return getReadableDb().rawQuery(query, null);
    }


    /**
     * Indica se la classe indicata mediante l'id passato utilizza i poteri psichici.
     *
     * @param schoolId Un TipiPg id
     * @return true se TipiPg.PoteriPsichici per quella classe ha valore TRUE
     */
    public boolean hasPsychicPowers(int schoolId) {
        String query = "SELECT PoteriPsichici FROM TipiPg" +
                " WHERE _id = " + schoolId;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean powerDetected = false;
        // A missing class row gives false. The stored text is compared case-insensitively.
        if (cursor.moveToFirst()) {
            String value = cursor.getString(0);
            if (value.equalsIgnoreCase("TRUE")) {
                powerDetected = true;
            }
        }
        cursor.close();
        return powerDetected;
    }


    /**
     * Aggiorna le cariche residue per circolo di una singola classe del personaggio.
     *
     * @param charId           Id del personaggio
     * @param schoolId         Id in TipiPg della classe
     * @param updateDefaultVal Se vero, salva anche ogni carica con saveCircleCharge
     * @param updateSecondary  Se vero, segna il personaggio come modificato
     * @param charges          Un array con le cariche dei circoli da 0 a 9; -1 lascia invariato
     *                         il circolo
     */
    public void updateCircleCharges(int charId, int schoolId, boolean updateDefaultVal, boolean updateSecondary,
                                    int[] charges) {
        ContentValues values = new ContentValues();

        // charges must hold at least 10 entries, one per circle 0-9. Index i maps to column
        // CaricheResCircolo<i>. Example: {3, -1, ...} with all others -1 sets only
        // CaricheResCircolo0 = 3.
        for (int i = 0; i < 10; i++) {
            if (charges[i] == -1) continue;
            values.put("CaricheResCircolo" + i, charges[i]);

            if (updateDefaultVal) this.updateCircleMemory(charId, schoolId, i, false, charges[i]);
        }
        // When every entry is -1, no Livelli update is issued.
        if (values.size() > 0) {
            String charLev = "ChiavePg = " + charId + " " +
                    "AND ChiaveTipoPg = " + schoolId;

            this.getDatabase().update("Livelli", values, charLev, null);
        }

        if (updateSecondary) {
            this.markTableModified("Personaggi", charId + "");
        }
    }


    /**
     * Aggiunge una classe a un personaggio.
     *
     * @param characterId    Id del personaggio
     * @param schoolId       Id in TipiPg della classe
     * @param level          Livello da associare
     * @param specialization Id della classe specializzata
     * @return L'id della riga inserita in Livelli, -1 in caso di errore
     */
    public long addCharacterLevel(int characterId, int schoolId, int level, int specialization) {
        ContentValues values = new ContentValues();

        values.put("ChiavePg", characterId);
        values.put("ChiaveTipoPg", schoolId);
        values.put("Livello", level);
        values.put("tppk_specializzato", specialization);
        // The long row id is narrowed to int. A failed insert stays -1.
        int levelId = (int) this.getDatabase().insert("Livelli", null, values);

        // Class spells are added to the book after the insert, whatever its result.
        this.insertClassSpells(characterId, schoolId, true);
        return levelId;
    }


    /**
     * Rimuove dal libro incantesimi le righe di un personaggio per una classe.
     *
     * @param pgId     Id del personaggio
     * @param typePgId Id in TipiPg della classe
     * @return Il numero di righe cancellate
     */
    public int deleteSpellbookEntries(int pgId, int typePgId) {
        // Both ids are bound as arguments rather than concatenated.
        String[] args = {String.valueOf(pgId), String.valueOf(typePgId)};
        return this.getDatabase().delete("LibroMagie",
                "id_pg = ? AND id_tipoPg = ?",
                args);
    }


    /**
     * Importa le abilità da una fonte esterna.
     *
     * @param importDetails Se vero, importa anche le abilità (AbilitaPg) dei personaggi nuovi.
     */
    public void importAbilities(boolean importDetails) {
        // Negative source keys are kept as they are. Any other key is remapped to its local id
        // through the '#source;' import rows, and becomes NULL when no mapping exists.
        final String SO_PK_ISEXTERNAL = "CASE WHEN est.so_pk <0 THEN est.so_pk " +
                "ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') " +
                "END so_pk";

        // id_importazione records the external id of each inserted skill. prepareImportConflict is
        // given that column name.
        this.getDatabase().execSQL("INSERT INTO Abilita" +
                " (nome,descrizione,stat,senza_addestram,url,edizione,last_modified,so_pk,id_importazione) " +
                " SELECT est.nome, est.descrizione, est.stat, est.senza_addestram, est.url, est.edizione, " +
                "est.last_modified, " + SO_PK_ISEXTERNAL + ", import.id_esterno id_importazione " +
                " FROM esterno.Abilita est, GestioneImport import" +
                " WHERE est._id = import.id_esterno " +
                " AND import.tipo_contenuto = '#skills;' " +
                " AND import.soluzione = '1_nuovo'");

        this.prepareImportConflict("#skills;", "Abilita", "_id",
                "id_importazione");

        //le abilità da sovrascrivere mantengono il loro id locale
        this.getDatabase().execSQL("REPLACE INTO Abilita" +
                " (_id,nome,descrizione,stat,senza_addestram,url,edizione,last_modified,so_pk) " +
                " SELECT import.id_locale idLoc," +
                "est.nome, est.descrizione, est.stat, est.senza_addestram, est.url, est.edizione, " +
                "est.last_modified, " + SO_PK_ISEXTERNAL + " FROM esterno.Abilita est, GestioneImport import" +
                " WHERE est._id = import.id_esterno " +
                " AND import.tipo_contenuto = '#skills;' " +
                " AND import.soluzione = '2_sovrascrivi'");

        if (importDetails) {
            // This runs after both skill writes, so ab_pk can be remapped through every '#skills;'
            // row. Only characters imported as new receive AbilitaPg rows.
            this.getDatabase().execSQL("INSERT INTO AbilitaPg" +
                    " (p_pk,ab_pk,gradi,mod_temp,descrizione,di_classe,visibile,proficienza" +
                    ") " +
                    "SELECT  import.id_locale, " +
                    "(SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#skills;' AND id_esterno = est.ab_pk)" +
                        ",est.gradi,est.mod_temp,est.descrizione,est.di_classe,est.visibile,est.proficienza" +
                    " FROM esterno.AbilitaPg est, GestioneImport import " +
                    " WHERE est.p_pk = import.id_esterno " +
                    " AND import.tipo_contenuto = '#characters;' " +
                    " AND import.soluzione = '1_nuovo'");
        }

        rebuildCharacterAbilities(getDatabase());

        this.runScript("Abilita", "nome", null);
    }


    /**
     * Aggiunge a Inventari un oggetto posseduto da un personaggio.
     *
     * @param db        SQLiteDatabase
     * @param itemId    L'id del'oggetto
     * @param charId    L'id del personaggio
     * @param highlight Valore della colonna evidenzia
     * @param slot      Lo slot dell'oggetto
     * @param itemQty   La quantità posseduta dell'oggetto
     * @param commitVirtualEq Se true, chiama insertInventoryBonuses dopo l'inserimento
     * @return L'id del nuovo elemento inserito in tabella
     */
    public int insertInventory(SQLiteDatabase db, int itemId, int charId,
                               int highlight, int slot, int itemQty, boolean commitVirtualEq, String notes) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("og_pk", itemId);
        initialValues.put("p_pk", charId);
        initialValues.put("quantita", itemQty);
        initialValues.put("evidenzia", highlight);
        initialValues.put("slot", slot);
        // With null notes, note_inventario is left out of the insert.
        if (notes != null)
            initialValues.put("note_inventario", notes);

        // insert returns a long, -1 on failure, which passes through as -1. A row id beyond int
        // range makes parseInt throw.
        int newId = Integer.parseInt(String.valueOf(db.insert("Inventari", null, initialValues)));
        if (commitVirtualEq)
            insertInventoryBonuses(true, true, false);
        return newId;
    }


    /**
     * Cancella da TipiMagie le righe delle classi che non usano alcun tipo di magia.
     * @param deleteBookEntries Se true cancella anche le righe corrispondenti di LibroMagie
     */
    public void deleteNonCasterTypes(boolean deleteBookEntries) {

        // A class is removed only when all four flags equal 'FALSE' case-insensitively. A NULL
        // flag fails the comparison, so that class is kept.
        String query = "DELETE FROM TipiMagie WHERE id_tipoPg IN ( " +
                " SELECT _id FROM TipiPg" +
                " WHERE UPPER(MagiaCariche) = 'FALSE' " +
                "AND UPPER(MagiaCircoli) = 'FALSE' " +
                "AND UPPER(MagiaDivina) = 'FALSE' " +
                "AND UPPER(PoteriPsichici) = 'FALSE'" +
                " )";
        getDatabase().execSQL(query);

        if (deleteBookEntries) {
            query = "DELETE FROM LibroMagie WHERE id_tipoPg IN ( " +
                    " SELECT _id FROM TipiPg" +
                    " WHERE UPPER(MagiaCariche) = 'FALSE' " +
                    "AND UPPER(MagiaCircoli) = 'FALSE' " +
                    "AND UPPER(MagiaDivina) = 'FALSE' " +
                    "AND UPPER(PoteriPsichici) = 'FALSE'" +
                    " )";
            getDatabase().execSQL(query);
        }
    }


    /**
     * Restituisce i personaggi a cui è assegnata una specifica classe.
     *
     * @param schoolId L'id in TipiPg della classe
     * @return Oggetto Cursor
     */
    public Cursor getLevelCharacters(int schoolId) {
        String query = "SELECT DISTINCT Livelli.ChiavePg, Personaggi.nome" +
                " FROM Livelli, Personaggi" +
                " WHERE Livelli.ChiaveTipoPg = " + schoolId +
                " AND Livelli.ChiavePg = Personaggi.id_pg";
        return getReadableDb().rawQuery(query, null);
    }


    /**
     * Indica se un talento è di metamagia.
     *
     * @param perkId l'id del talento nella tabella Talenti
     * @return true se Talenti.metamagia vale TRUE
     */
    public boolean isMetamagicTalent(int perkId) {
        Cursor cursor = getReadableDb().rawQuery(
                "SELECT metamagia FROM Talenti" +
                        " WHERE _id = " + perkId, null
        );
        cursor.moveToFirst();
        boolean result = (cursor.getString(0).equalsIgnoreCase("TRUE")) ? true : false;
        cursor.close();

        if (result)
            return true;

        return false;
    }


    /**
     * Aggiorna le cariche residue per circolo delle classi del personaggio con libro incantesimi
     * multiclasse.
     *
     * @param charId           Id del personaggio
     * @param schoolId         Id in TipiPg della classe
     * @param updateDefaultVal Se vero, salva anche ogni carica con saveCircleCharge
     * @param updateSecondary  Se vero, segna il personaggio come modificato
     * @param charges          Un array con le cariche dei circoli da 0 a 9; -1 lascia invariato
     *                         il circolo
     */
    public void updateMulticlassCharges(int charId, int schoolId, boolean updateDefaultVal,
                                        boolean updateSecondary, int[] charges) {
        ContentValues values = new ContentValues();

        // charges must hold at least 10 entries; -1 leaves that circle's column untouched.
        for (int i = 0; i < 10; i++) {
            if (charges[i] == -1) continue;
            values.put("CaricheResCircolo" + i, charges[i]);

            if (updateDefaultVal) this.updateCircleMemory(charId, schoolId, i, true, charges[i]);
        }
        // When every entry is -1, no Livelli update is issued.
        if (values.size() > 0) {
            // Unlike updateCircleCharges, this updates every level of the character flagged
            // spellbook_multiclass (compared case-insensitively). schoolId is used only for
            // updateCircleMemory.
            String charLev = "ChiavePg = " + charId + " " +
                    "AND UPPER (spellbook_multiclass) = 'TRUE'";
            this.getDatabase().update("Livelli", values, charLev, null);
        }

        if (updateSecondary) {
            this.markTableModified("Personaggi", charId + "");
        }
    }


    /**
     * Esegue VACUUM sul database.
     */
    public void vacuumDatabase() {
        this.getDatabase().rawExecSQL("VACUUM;");
    }


    public int addLocalRecord(String name, String edId, String isbn, int rules, String abbrev) {
        return insertSource(getDatabase(), name, edId, isbn, rules, abbrev, false);
    }


    /**
     * Analizza i dati relativi alle abilità.
     *
     * @param task Il task chiamante nel contesto dell'interfaccia
     * @param enableNewDiscovery Se true verranno archiviati anche i nuovi ritrovamenti.
     */
    public void analyzeSkills(AsyncTaskFragment task, boolean enableNewDiscovery) {
        // localRows is used only in the progress message.
        long localRows = this.countRows("Abilita", true);
        long externalRows = this.countRows("Abilita", false);


        ImportRules importRules = new ImportRules();
        importRules.put(3, new ImportRule(
                " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.edizione = int.edizione AND est.last_modified > int.last_modified",
                "ug_nome",
                "2_sovrascrivi",
                false));
        importRules.put(2, new ImportRule(
                " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.edizione = int.edizione ",
                "ug_nome",
                "3_mantieni",
                false));
        importRules.put(1, new ImportRule(null, "dato_inedito",
                "1_nuovo", true));

        task.setProgressMessage(task.getString(R.string.import_progress_analyze) + " " + localRows + " " +
                task.getString(R.string.import_progress_analyze_skills));

        String query = this.buildImportQuery(
                "#skills;",
                "Abilita",
                "_id",
                externalRows > 0,
                enableNewDiscovery,
                "nome",
                "edizione",
                importRules,
                null, null
        );

        database.execSQL(query);
    }


    /**
     * Cancella dal libro incantesimi le righe il cui meta è fra quelli ottenuti dai talenti indicati.
     * @param charTalents Gli id dei talenti del personaggio
     */
    public void deleteSpellsByMeta(ArrayList<Integer> charTalents) {

        Cursor cursor = this.queryTalentPgByTalents(charTalents, true);
        // With no matching talents nothing is deleted. This also avoids building an empty IN list.
        if (cursor.moveToFirst()) {
            String condition = "meta IN (" + AppUtils.joinIntList(
                    AppUtils.cursorIntColumnToList(cursor, 0, false)
            ) + ")";

            this.getDatabase().delete("LibroMagie", condition, null);
        }
        cursor.close();
    }


    public int lookupLocalId(int idExt) {
        return sumSpecializedLevels(getReadableDb(), idExt);
    }


	public Cursor queryCharacters(String include_pg, String include_logch_pg, String exclude_pg, String exclude_logch_pg, String charater_name, Integer edition, boolean search_out_pos,
								  boolean include_companions, boolean query_external_db) {

		CharacterSelectorDialog.logQuery(0, null, null, 0);

		String database_prefix = query_external_db ? "esterno." : "";

		/********/ String filtro_classi = search_out_pos ? ""
				: " AND tabellaClassi.TppkCheVieneSpecializzato <> 0";
		boolean filtra_nome = AppUtils.hasNonBlankText(charater_name);
		String filtro_nome = !filtra_nome ? "" : " AND tabellaPg.name_ascii LIKE ?";
		String[] query_args = !filtra_nome ? null : new String[]{"%" + AppUtils.removeAccents(charater_name) + "%"};
		String filtro_edizione = (edition != null ? " AND tabellaClassi.edizione = " + edition : "");
		/********/
		String filtro_generale = "";
		if (AppUtils.hasNonBlankText(include_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"_id = " + include_pg);
		}
		if (AppUtils.hasNonBlankText(include_logch_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"(_id = " + include_logch_pg + " OR idPgPadre = "
							+ include_logch_pg + ")");
		}
		if (AppUtils.hasNonBlankText(exclude_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"_id <> " + exclude_pg);
		}
		if (AppUtils.hasNonBlankText(exclude_logch_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"_id <> " + exclude_logch_pg);
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"(idPgPadre IS NULL OR idPgPadre <> " + exclude_logch_pg
							+ ")");
		}
		if (!include_companions) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"idPgPadre IS NULL");
		}

		filtro_generale = (AppUtils.hasNonBlankText(filtro_generale) ? " WHERE "
				+ filtro_generale : filtro_generale);
		/********/
		String query_string = " WITH tabPg as (    SELECT id_pg as chiavePg, edizione, nome, "
				+ "GROUP_CONCAT(classeEliv,' ') classi, name_ascii        FROM (        SELECT "
				+ "\tDISTINCT tabellaPg.id_pg, tabellaClassi.edizione as edizione, tabellaPg.nome as nome,"
				+ "            CASE WHEN tabellaLivelli.Livello>1 THEN tabellaClassi.Nome ||' ('|| tabellaLivelli.Livello ||')'"
				+ "            ELSE tabellaClassi.Nome END as classeEliv,"
				+ "            tabellaPg.name_ascii as name_ascii       FROM \t"
				+ database_prefix
				+ "Personaggi tabellaPg, "
				+ database_prefix
				+ "TipiPg tabellaClassi, "
				+ database_prefix
				+ "Livelli tabellaLivelli        WHERE tabellaPg.id_pg = tabellaLivelli.ChiavePg AND tabellaClassi._id = tabellaLivelli.ChiaveTipoPg"
				+ filtro_classi
				+ filtro_edizione
				+ filtro_nome
				+ "       ORDER BY tabellaPg.name_ascii, tabellaPg.id_pg       )    GROUP BY id_pg)"
				/****/
				+ "  SELECT chiavePg as _id, edizione, nome, classi, dataCreazione, noteData, lastModified, idPgPadre,"
				+ "    CASE WHEN idPgPadre IS NULL OR idPgPadre = '' THEN '1'   ELSE '0' END as recycler_tipo_gruppo_o_figlio,"
				+ "    CASE WHEN idPgPadre IS NULL OR idPgPadre = '' THEN name_ascii"
				+ "   ELSE (SELECT name_ascii FROM tabPg WHERE chiavePg = idPgPadre) END as nomeAsciiPgPadre , infoAggiuntivePg,"
				+ "  name_ascii FROM (    SELECT * FROM tabPg AS selPg"
				/*** AGGIUNGI DATA CREAZIONE E LAST MODIFIED ***/
				+ "    LEFT JOIN (        SELECT tabPersonaggi.id_pg chiavePg, tabPersonaggi.valore_stat dataCreazione,"
				+ "        tabPersonaggi.note noteData, tabPersonaggi.last_modified lastModified        FROM "
				+ database_prefix
				+ "Personaggi tabPersonaggi        WHERE \ttabPersonaggi.tipo_stat = 'pgprefs_datacreazione'"
				+ "       ) selDato1    ON selPg.chiavePg = selDato1.chiavePg"
				/*** AGGIUNGI ID DEL PADRE ***/
				+ "    LEFT JOIN (        SELECT tabPersonaggi.id_pg chiavePg, tabPersonaggi.valore_stat idPgPadre       FROM "
				+ database_prefix
				+ "Personaggi tabPersonaggi        WHERE \ttabPersonaggi.tipo_stat = 'pg_companion_of'"
				+ "       ) selDato2    ON selPg.chiavePg = selDato2.chiavePg"
				/*** AGGIUNGI INFORMAZIONI AGGIUNTIVE SUL PERSONAGGIO ***/
				+ "   LEFT JOIN (        SELECT tabPersonaggi.id_pg chiavePg, tabPersonaggi.valore_stat infoAggiuntivePg       FROM "
				+ database_prefix
				+ "Personaggi tabPersonaggi        WHERE \ttabPersonaggi.tipo_stat = 'more_info'"
				+ "       ) selDato3    ON selPg.chiavePg = selDato3.chiavePg ) "
				/***/
				+ filtro_generale
				+ " ORDER BY nomeAsciiPgPadre, recycler_tipo_gruppo_o_figlio DESC, name_ascii";
		/********/
		SQLiteDatabase database = getReadableDb();
		Cursor cursore = database.rawQuery(query_string, query_args);
		return cursore;
	}


	public boolean hasSpellCircles(int id_tipoPg) {

		Cursor cursore = getReadableDb().rawQuery(
				"SELECT MagiaCircoli FROM TipiPg WHERE _id = " + id_tipoPg, null);

		if (cursore.moveToFirst()) {
			boolean has_circles = (cursore.getString(0)
					.equalsIgnoreCase("TRUE") ? true : false);
			cursore.close();
			if (has_circles)
				return true;
			else
				return false;
		} else {
			cursore.close();
			return false;
		}
	}


	public int deleteSpells(String id_import, boolean removeOrphanDice) {
		int numeroMagieEliminate;

		String query_string;
		Cursor cursore;
		ArrayList<Integer> array_BP;
		query_string = "_id IN (" + id_import + ")";
		getDatabase().delete("Magie", query_string, null);

		query_string = "id_magia IN (" + id_import + ")";
		getDatabase().delete("TipiMagie", query_string, null);

		query_string = "m_pk IN (" + id_import + ")";
		getDatabase().delete("Magie_Preferite", query_string, null);

		query_string = "m_pk IN (" + id_import + ")";
		getDatabase().delete("Magie_Attive", query_string, null);

		cursore = queryBonusIdsFor(id_import);

		if (cursore.moveToFirst()) {
			array_BP = AppUtils.cursorIntColumnToList(cursore, 0, false);
			deleteBonusMalus(array_BP, true, false);
		}
		cursore.close();

		query_string = "id_magia IN (" + id_import + ")";

		numeroMagieEliminate = getDatabase().delete("LibroMagie", query_string,
				null);
		/********/
		if (removeOrphanDice)
			deleteOrphanDadi();

		return numeroMagieEliminate;
	}


	public void importCharacterSpells(boolean containsCharacters) {
		if (containsCharacters) {
			getDatabase()
					.execSQL(
							"INSERT INTO Magie_Preferite (p_pk,m_pk) "
									+ " SELECT "
									+ " import.id_locale, "
									+ "(SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#spells;' AND id_esterno = est.m_pk)"
									+ " FROM esterno.Magie_Preferite est, GestioneImport import "
									+ " WHERE est.p_pk = import.id_esterno "
									+ " AND import.tipo_contenuto = '#characters;' "
									+ " AND import.soluzione = '1_nuovo'");
			getDatabase()
					.execSQL(
							"INSERT INTO LibroMagie (id_pg,id_magia,meta,id_tipoPg,memoria_totale,memoria_residua,circolo,ordine,bopg_pk,power_cost,visibilm_utilizz) "
									+ "SELECT "
									+ " import.id_locale, "
									+ "(SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#spells;' AND id_esterno = est.id_magia), "
									+ "(SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#internal_talentipg;' AND id_esterno = est.meta), "
									+

									"CASE WHEN (est.id_tipoPg <0) THEN est.id_tipoPg "
									+ " ELSE (SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#classes;' AND id_esterno = est.id_tipoPg) "
									+ " END, "
									+

									"est.memoria_totale,"
									+ "est.memoria_residua, "
									+ "est.circolo,"
									+ "est.ordine, "
									+ "est.bopg_pk,"
									+ "est.power_cost, "
									+ "est.visibilm_utilizz "
									+ "FROM esterno.LibroMagie est, GestioneImport import "
									+ " WHERE est.id_pg = import.id_esterno "
									+ " AND est.bopg_pk IS NULL"
									+ " AND import.tipo_contenuto = '#characters;' "
									+ " AND import.soluzione = '1_nuovo'");
		}
		refreshSpellPowerCost(false);

		// without the character spells already copied, the spell book is rebuilt from the imported spells
		insertSpellBook(false, null,
				null,
				containsCharacters ? null
						: "SELECT id_locale FROM GestioneImport "
								+ " WHERE tipo_contenuto = '#spells;' AND "
								+ "  soluzione IN ('2_sovrascrivi','1_nuovo')");

		refreshBonusFlags(true, true, true);
	}


	public void resetColumn(String tableName, String columnName) {
		// Placeholders can bind only values, not table or column names.

		getDatabase().execSQL(
				"UPDATE " + tableName + " SET " + columnName + " = -1");
	}


	public void removePreferredSpells(int id_pg, String id_magia_str) {
		String query_string = "p_pk = " + id_pg + " AND m_pk IN ("
				+ id_magia_str + ")";
		getDatabase().delete("Magie_Preferite", query_string, null);

		markTableModified("Personaggi", "" + id_pg);
	}


	public Cursor getCharacterLevels(int id_pg) {
		Cursor cursore = getReadableDb().rawQuery(
				"SELECT _id, ChiaveTipoPg FROM Livelli " + "WHERE ChiavePg = "
						+ id_pg, null);
		return cursore;
	}


	public Cursor getMaxWeightPrefs(int id_pg) {

		String query_string = "SELECT valore_stat, "
				+ "modificatore_temp, note, stat_selezionata "
				+ "FROM Personaggi " + "WHERE id_pg = " + id_pg + " "
				+ "AND tipo_stat = 'pgprefs_maxweight' "
				+ "ORDER BY modificatore_temp";
		Cursor cursore = getReadableDb().rawQuery(query_string, null);
		return cursore;
	}


	public boolean hasCastingSpells(int id_tipoPg) {
		Cursor cursore = getReadableDb().rawQuery(
				"SELECT MagiaCariche, MagiaDivina FROM TipiPg " + "WHERE _id = "
						+ id_tipoPg, null);

		if (cursore.moveToFirst()) {
			if (cursore.getString(0).equalsIgnoreCase("TRUE")
					|| cursore.getString(1).equalsIgnoreCase("TRUE")) {
				cursore.close();
				return true;
			} else {
				cursore.close();
				return false;
			}
		} else {
			cursore.close();
			return false;
		}
	}


	public int createCharacter(int tipo_pg, String nome_pg,
							   CharacterSheet foglio, String nome_originale_pg, String database_name) {
		SQLiteDatabase database = getDatabase();

		int id_pg = countMatching("Personaggi", "id_pg");
		long timestamp = (new Date()).getTime();
		foglio.setCharacterId(id_pg);
		foglio.setCharacterName(nome_pg);

		copyStatEntries(foglio, "life", "0");
		copyStatEntries(foglio, "power", "");
		copyStatEntries(foglio, "initiative", "0");
		copyStatEntries(foglio, "strength", "0");
		copyStatEntries(foglio, "dexterity", "0");
		copyStatEntries(foglio, "constitution", "0");
		copyStatEntries(foglio, "intelligence", "0");
		copyStatEntries(foglio, "wisdom", "0");
		copyStatEntries(foglio, "charisma", "0");
		copyStatEntries(foglio, "armor_class", "0");
		copyStatEntries(foglio, "damage", "0");
		copyStatEntries(foglio, "exp_max", "0");
		copyStatEntries(foglio, "pg_companion_of", "");
		copyStatEntries(foglio, "sources_handbooks", "");
		copyStatEntries(foglio, "pgprefs_genere", "M");
		insertCharacterBlob(id_pg, nome_pg, "pg_background",
				foglio.getBlobValue("pg_background", null));
		insertCharacterBlob(id_pg, nome_pg, "pg_icon",
				foglio.getBlobValue("pg_icon", null));

		insertCharacterStat(database, id_pg, nome_pg, "current_life", "0", 0,
				"", false, true);
		insertCharacterStat(database, id_pg, nome_pg, "current_power", "0", 0,
				"", false, true);
		insertCharacterStat(database, id_pg, nome_pg, "exp_cur", "0", 0, "",
				false, true);
		insertCharacterStat(database, id_pg, nome_pg, "more_info",
				nome_originale_pg, 0, "", false, true);
		insertCharacterStat(database, id_pg, nome_pg,
				"pgprefs_datacreazione", "" + timestamp, 0, "",
				false, true);

		/** regole PG */
		if (tipo_pg == 0) {
			copyStatEntries(foglio, "attacks", "0");
			copyStatEntries(foglio, "fortitude", "0");
			copyStatEntries(foglio, "reflex", "0");
			copyStatEntries(foglio, "will", "0");
			copyStatEntries(foglio, "spell_resist", "0");

			copyStatEntries(foglio,
					"pgprefs_skillCostMultiplier", "2");
			copyStatEntries(foglio,
					"pgprefs_skillBonusSeDiClasse", "0");
		}
		/** regole Mostro */
		else if (tipo_pg == 1) {
			insertCharacterStat(database, id_pg, nome_pg, "attacks",
					DiceSlice.formatFormula(2, 0, 1, 0, "strength"), 0, "", false, null);

			insertCharacterStat(database, id_pg, nome_pg, "attacks",
					DiceSlice.formatFormula(2, 0, 1, 0, "dexterity"), 0, "", false, null);

			copyStatEntries(foglio, "proficiency", "0");
			copyStatEntries(foglio, "hit_dice", "0");
			copyStatEntries(foglio, "passive_wisdom", "0");
			copyStatEntries(foglio, "strength_save", "0");
			copyStatEntries(foglio, "dexterity_save", "0");
			copyStatEntries(foglio, "constitution_save", "0");
			copyStatEntries(foglio, "intelligence_save", "0");
			copyStatEntries(foglio, "wisdom_save", "0");
			copyStatEntries(foglio, "charisma_save", "0");
			insertCharacterStat(database, id_pg, nome_pg, "death_saves", "0", 0,
					"", false, true);
		}
		/*********/
		markTableModified("Personaggi", "" + id_pg);
		Cursor cursore = queryAutoPossessionObjects(tipo_pg);

		if (cursore.moveToFirst()) {
			for (int i = 0; i < cursore.getCount(); i++) {
				addInventoryItem(cursore.getInt(0), id_pg, 0, 0, 1, true, null);
				cursore.moveToNext();
			}
		}
		cursore.close();
		return id_pg;
	}


	public void importSpells(boolean bool_activemagic) {

		getDatabase()
				.execSQL(
						"INSERT INTO Magie (nome,descrizione,res_spell,tempo_casting,raggio_azione,bersaglio,durata,tiro_salv,stat_base,id_dadi, "
								+ "url_link,colore,scuola,componenti,power,custom,descrittori,edizione,last_modified,so_pk,id_importazione) "
								+

								" SELECT est.nome,est.descrizione,est.res_spell,est.tempo_casting,est.raggio_azione,est.bersaglio,"
								+ "est.durata,est.tiro_salv,est.stat_base, "

								+ "CASE WHEN est.id_dadi IS NULL OR est.id_dadi<0 THEN est.id_dadi "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = est.id_dadi) END id_dadi, "
								+

								" est.url_link,est.colore,est.scuola,est.componenti,est.power,'FALSE' custom,est.descrittori,"
								+ "est.edizione,est.last_modified, "

								+ "CASE WHEN est.so_pk <0 THEN est.so_pk "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND "
								+ "tipo_contenuto = '#source;') "
								+ "END so_pk, "
								+

								" import.id_esterno id_importazione FROM esterno.Magie est, GestioneImport import "
								+ " WHERE est._id = import.id_esterno "
								+ " AND import.tipo_contenuto = '#spells;' "
								+ " AND import.soluzione = '1_nuovo'");

		prepareImportConflict("#spells;", "Magie", "_id",
				"id_importazione");

		getDatabase()
				.execSQL(
						"INSERT INTO TipiMagie (id_magia,id_tipoPg,circolo,costo_potere) "
								+ " SELECT DISTINCT "
								+

								" (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#spells;' AND id_esterno = est.id_magia) id_magia, "
								+ "(SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.id_tipoPg) id_tipoPg, " +

								"est.circolo circolo," + "est.costo_potere costo_potere " + "FROM esterno.TipiMagie est, " + "GestioneImport import "
								+ " WHERE " + "  (est.id_magia = import.id_esterno AND " + "import.tipo_contenuto = '#spells;' AND"
								+ " import.soluzione = '1_nuovo' )" + " OR " + "  (est.id_tipoPg = import.id_esterno AND " + "import.tipo_contenuto = '#classes;' AND"
								+ " import.soluzione = '1_nuovo' )");

		getDatabase()
				.execSQL(
						"REPLACE INTO Magie (_id,nome,descrizione,res_spell,tempo_casting,raggio_azione,bersaglio,durata,tiro_salv,stat_base,id_dadi, "
								+ "url_link,colore,scuola,componenti,power,custom,descrittori,edizione,last_modified,so_pk) "
								+

								" SELECT import.id_locale idLoc, est.nome,est.descrizione,est.res_spell,est.tempo_casting,est.raggio_azione,est.bersaglio,"
								+ "est.durata,est.tiro_salv,est.stat_base, "

								+ "CASE WHEN est.id_dadi IS NULL OR est.id_dadi<0 THEN est.id_dadi "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = est.id_dadi) "
								+ " END id_dadi, "
								+

								" est.url_link,est.colore,est.scuola,est.componenti,est.power,int.custom custom,est.descrittori,"
								+ "est.edizione,est.last_modified, "

								+ "CASE WHEN est.so_pk <0 THEN est.so_pk "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND "
								+ "tipo_contenuto = '#source;') "
								+ "END so_pk "
								+

								"FROM esterno.Magie est, Magie int, GestioneImport import "
								+ " WHERE est._id = import.id_esterno " + " AND int._id = import.id_locale " + " AND import.tipo_contenuto = '#spells;' "
								+ " AND import.soluzione = '2_sovrascrivi'");

		/********************** SOVRASCRIVI ***************/

		getDatabase()
				.execSQL(
						"WITH \tdispoMagieConChiavi AS ("
								+ "           SELECT * FROM TipiMagie AS dispoInt"
								+ "           LEFT JOIN (SELECT id_esterno mpkEsterno, id_locale mpkInterno, soluzione solMagia FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#spells;') leftJ1"
								+ "            ON dispoInt.id_magia = leftJ1.mpkInterno"
								+ "           LEFT JOIN (SELECT id_esterno tppkEsterno, id_locale tppkInterno, soluzione solClasse FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#classes;') leftJ2"
								+ "            ON dispoInt.id_tipoPg = leftJ2.tppkInterno"
								+ "           )"
								+

								// imported availabilities joined with their external circle and power cost
								"       ,dispoMagieConDati AS ("
								+ "            SELECT  dispoConChiavi._id, mpkInterno, tppkInterno, solMagia, solClasse,"
								+ "                   dispoEsterne.circolo as circoloEsterno, dispoEsterne.costo_potere as pptEsterni"
								+ "           FROM dispoMagieConChiavi dispoConChiavi, esterno.TipiMagie dispoEsterne"
								+ "           WHERE dispoConChiavi.mpkEsterno = dispoEsterne.id_magia"
								+ "            AND dispoConChiavi.tppkEsterno = dispoEsterne.id_tipoPg"
								+ "           ) REPLACE INTO TipiMagie(_id, id_magia, id_tipoPg, circolo, costo_potere) "
								+

								" SELECT _id, mpkInterno, tppkInterno, circoloEsterno, pptEsterni "
								+

								" FROM dispoMagieConDati WHERE solMagia IS NOT NULL "
								+ " AND solClasse IS NOT NULL "
								+ " AND (solMagia = '2_sovrascrivi' OR "
								+ "solClasse= '2_sovrascrivi')"
								+ " AND NOT EXISTS "
								+ "(SELECT 'topomao' FROM LibroMagie libro WHERE libro.id_magia = mpkInterno AND libro.id_tipoPg = tppkInterno "
								+ "AND libro.memoria_totale > 0"
								+ ")"

				);

		/********************** NUOVO ***************/
		getDatabase()
				.execSQL(
						"WITH \tdispoMagie AS ("
								+ "           SELECT * FROM esterno.TipiMagie AS dispoEst"
								+ "           LEFT JOIN (SELECT id_esterno mpkEsterno, id_locale mpkInterno, soluzione solMagia FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#spells;') leftJ1"
								+ "            ON dispoEst.id_magia = leftJ1.mpkEsterno"
								+ "           LEFT JOIN (SELECT id_esterno tppkEsterno, id_locale tppkInterno, soluzione solClasse FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#classes;') leftJ2"
								+ "            ON dispoEst.id_tipoPg = leftJ2.tppkEsterno"
								+ "           ) INSERT INTO TipiMagie(id_magia, id_tipoPg, circolo, costo_potere) " +

								"SELECT mpkInterno, tppkInterno, circolo, costo_potere " +

								"FROM dispoMagie WHERE (" +

								"solMagia = '2_sovrascrivi' OR " + "solClasse= '2_sovrascrivi')"
								+

								// skip pairs that already exist, so the PRIMARY KEY is not violated
								" AND NOT EXISTS "
								+

								"(SELECT 'topomao' FROM TipiMagie dispoPreesistenti WHERE dispoPreesistenti.id_magia = mpkInterno AND dispoPreesistenti.id_tipoPg = tppkInterno)"

				);

		deleteNonCasterTypes(false);
		runScript("Magie", "nome", null);

		if (bool_activemagic) {
			importActiveSpells();
		}
	}


	public boolean deleteCharacterTalents(String id_import, boolean bool_dadi) {
		String query_string;
		String testoModificato;
		if (!bool_dadi) {
			query_string = "SELECT DISTINCT _id FROM Talenti_Pg WHERE _id IN ("
					+ id_import + ") AND origine <> 5";

			Cursor cursore = getDatabase().rawQuery(query_string, null);
			if (cursore.moveToFirst()) {
				testoModificato = "";
				for (int i = 0; i < cursore.getCount(); i++) {
					testoModificato = AppUtils.joinWithComma(testoModificato, ""
							+ cursore.getInt(0));
					cursore.moveToNext();
				}
				id_import = testoModificato;
			} else {
				cursore.close();
				return false;
			}
			cursore.close();
		}
		query_string = "meta IN (" + id_import + ")";
		getDatabase().delete("LibroMagie", query_string, null);

		query_string = "_id IN (" + id_import + ")";
		getDatabase().delete("Talenti_Pg", query_string, null);

		clearImportData(false, true);

		return true;
	}


	public Cursor getSpellcasterClasses(int edizione) {
		Cursor cursore = getReadableDb()
				.rawQuery(
						"SELECT DISTINCT _id, Nome FROM TipiPg "
								+ "WHERE (MagiaCariche  like 'TRUE' OR MagiaCircoli  like 'TRUE') "
								+ "AND edizione = " + edizione, null);
		return cursore;
	}


	public Cursor getSpellDetails(int id_magia) {
		Cursor cursore = getReadableDb().rawQuery(
				"SELECT nome, scuola, raggio_azione, bersaglio, durata, "
						+ "tiro_salv, componenti, res_spell, tempo_casting, "
						+ "descrizione, colore, url_link, id_dadi, stat_base, "
						+ "descrittori, so_pk "
						+ "FROM Magie WHERE _id = " + id_magia, null);
		return cursore;
	}


	public double getTotalWeight(int id_pg, boolean equipggiati_b, boolean trasportati_b,
								 boolean conservati_b) {
		// inventory positions to sum: 2 equipped, 1 carried, 0 stored; -1 skips the slot
		int[] livelli_ordine_tipo_pg = {-1, -1, -1};

		if (equipggiati_b)
			livelli_ordine_tipo_pg[0] = 2;

		if (trasportati_b)
			livelli_ordine_tipo_pg[1] = 1;

		if (conservati_b)
			livelli_ordine_tipo_pg[2] = 0;

		double peso = 0;

		for (int i = 0; i < livelli_ordine_tipo_pg.length; i++) {

			if (livelli_ordine_tipo_pg[i] != -1) {
				Cursor cursore;
				cursore = queryInventoryItems(id_pg,
						livelli_ordine_tipo_pg[i], -1, -1, null, null, false);

				if (cursore.moveToFirst()) {
					for (int j = 0; j < cursore.getCount(); j++) {
						peso += cursore.getDouble(cursore
								.getColumnIndex("peso"))
								* cursore.getInt(cursore
								.getColumnIndex("quantita"));
						cursore.moveToNext();
					}
				}
				cursore.close();
			}
		}
		return peso;
	}


	public void renameCharacter(int id_pg, String nome_pg) {

		String query_string = "id_pg = " + id_pg;
		ContentValues dataToInsert;
		dataToInsert = new ContentValues();
		dataToInsert.put("nome", nome_pg);
		dataToInsert.put("name_ascii", AppUtils
				.removeAccentsChars(nome_pg, false));

		getDatabase().update("Personaggi", dataToInsert, query_string, null);
	}


	public int[] calculateStats(String nome, String descrizione, int numero_slot, double peso,
								boolean usabile, String bonuses_maluses, int durabilita,
								boolean ha_carica, int min_bonus, int max_bonus,
								int moltiplicatore_bonus) {
		return insertItem(getDatabase(), nome, descrizione, numero_slot, peso,
				usabile, bonuses_maluses, durabilita, ha_carica, min_bonus, max_bonus,
				moltiplicatore_bonus);
	}


	public int deleteTalents(ArrayList id_talenti, boolean bool_dadi) {
		int numeroTalentiEliminati;
		String query_string;

		String id_import = AppUtils.joinIntList(id_talenti);
		deleteSpellsByMeta(id_talenti);

		query_string = "ta_pk IN (" + id_import + ")";
		getDatabase().delete("Talenti_Pg", query_string, null);

		/** elimina possibili bonus del talento **/
		Cursor cursore = getBonusMalusIdsByKey(id_import);

		if (cursore.moveToFirst()) {
			ArrayList<Integer> array_BP;
			array_BP = AppUtils.cursorIntColumnToList(cursore, 0,
					false);
			deleteBonusMalus(array_BP, true, true);
		}
		cursore.close();

		query_string = "_id IN (" + id_import + ")";
		numeroTalentiEliminati = getDatabase().delete("Talenti", query_string,
				null);
		/********/
		if (bool_dadi) {
			deleteOrphanDadi();
		}
		return numeroTalentiEliminati;
	}


	public SQLiteDatabase db;


    //////////////////////////////////////////////////////////////////
    /**
     * analyzes the spells of the external database and fills the import management table
     * @param fragment task fragment showing the progress
     * @param overwriteMode if set, every external spell is treated as new
     */
    public void importSpells(AsyncTaskFragment fragment, boolean overwriteMode) {

        long destInternalRows = countRows("Magie", true);
        long destExternalRows = countRows("Magie", false);

        // creo lista delle regole prioritarie per l'import delle magie
        ImportRules rules = new ImportRules();
        // Names are compared trimmed and upper-cased, but SQLite UPPER changes only ASCII letters,
        // so accented names must otherwise match exactly. Rule 3 flags an external spell newer
        // than its same-name, same-edition internal twin for overwriting; rule 2 keeps the
        // internal one in the remaining same-name cases.
        rules.put(3, new ImportRule(
                " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.edizione = int.edizione AND est.last_modified > int.last_modified",
                "ug_nome",
                "2_sovrascrivi",
                false
        ));
        rules.put(2, new ImportRule(
                " UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.edizione = int.edizione",
                "ug_nome",
                "3_mantieni",
                false
        ));
        // The null condition makes this the catch-all ELSE rule, which buildImportQuery requires.
        // Being checked, it leaves the internal columns empty for new rows.
        rules.put(1, new ImportRule(
                null,
                "dato_inedito",
                "1_nuovo",
                true
        ));

        fragment.setProgressMessage(fragment.getString(R.string.import_progress_analyze) + " " + destInternalRows + " " + fragment.getString(R.string.import_progress_analyze_spells));
        // The fourth argument is destExternalRows > 0 and the fifth is overwriteMode. Only the
        // first being true and the second false builds the rule query; otherwise every external
        // spell is imported as new.
        String sqlImport = buildImportQuery(
                "#spells;",
                "Magie",
                "_id",
                destExternalRows > 0 ? true : false,
                overwriteMode,
                "nome",
                "edizione",
                rules,
                null,
                null
        );
        getDatabase().execSQL(sqlImport);
    }


    public Cursor getPsychicClassCursor(boolean specializationMandatory, int editionId) {
        SQLiteDatabase readableDatabase = getReadableDb();
        // LIKE without wildcards is a case-insensitive ASCII comparison in SQLite, so 'TRUE' and
        // 'true' both match.
        String query = "SELECT _id, Nome FROM TipiPg WHERE PoteriPsichici  like 'TRUE' AND edizione = " + editionId;
        if(specializationMandatory) query += " AND TppkCheVieneSpecializzato = -1";
        return readableDatabase.rawQuery(query, null);
    }


    /**
     * go get the ID of a spell which has a given name and edition
     * @param name name of spell to search
     * @param edition edition of spell to search
     * @param excObjectId do you wanna exclude from search the spell with THIS ID?
     * @return the spell's ID, if found, else null
     */
    public Integer findSpellId(String name, int edition, Integer excObjectId) {
        // When a name repeats within an edition, only the first match is returned. excObjectId
        // lets an edited spell be checked against every spell but itself.
        String query = "SELECT _id FROM Magie WHERE nome = ? AND edizione = " + edition;
        if(excObjectId != null) {
            query += " AND _id <> " + excObjectId;
        }
        SQLiteDatabase readableDatabase = getReadableDb();
        Cursor cursor = readableDatabase.rawQuery(query, new String[]{name});
        Integer spellId = null;
        if(cursor.moveToFirst()) {
            spellId = cursor.getInt(0);
        }
        cursor.close();
        return spellId;
    }


    /**
     * get an order index from NoteTable
     * @param noteId a note's id
     * @return order index of note
     */
    public Integer getNoteOrder(int noteId) {
        String getOrderIndexSql = "SELECT Ordine FROM Note WHERE _id = " + noteId;
        Cursor resultCursor = getReadableDb().rawQuery(getOrderIndexSql, null);
        Integer checkOrder = null;
        if(resultCursor.moveToFirst()) {
            checkOrder = resultCursor.getInt(0);
        }
        resultCursor.close();
        return checkOrder;
    }


    /**
     * runs "normalizeAsciiNames" on the writable database
     * @param table see other method
     * @param nomeCampoStringa see other method
     * @param nomeCampoProgressivo see other method
     */
    public void runScript(String table, String nomeCampoStringa, String nomeCampoProgressivo) {
        normalizeAsciiNames(table, nomeCampoStringa, nomeCampoProgressivo, getDatabase());
    }


    /**
     * insert a new item into db
     * @param db database connection to use
     * @param autoAdd new item is added to every inventory owner listed by queryLevels for the edition
     * @param characterId owner whose new inventory row ID is returned
     * @return an array with
     * [0] = item's insert ID
     * [1] = inventory row's insert ID (-1 if none)
     */
    public int[] insertItem(SQLiteDatabase db, String nome, String desc, int tipo, double peso, boolean autoAdd,
                             String url, int characterId, boolean isCustom, int edizioneId, int soId, int tabId) {

        //operazioni preliminari
        ContentValues nuovaRiga = new ContentValues();
        //riempie la riga da inserire
        nuovaRiga.put("nome", nome);
        // name_ascii is the accent-free copy of the name and must be rewritten whenever the name
        // changes, as updateNote does for titles.
        nuovaRiga.put("name_ascii", AppUtils.removeAccentsChars(nome, false));
        nuovaRiga.put("descrizione", desc);
        nuovaRiga.put("tipo", tipo);
        nuovaRiga.put("peso", peso);
        // Flags are stored as the text 'TRUE' or 'FALSE'. custom is written only for non-custom
        // items, so custom items get the column default, and url is written only when non-empty.
        if (autoAdd) nuovaRiga.put("auto_possesso", "TRUE");
        else nuovaRiga.put("auto_possesso", "FALSE");
        if (!isCustom) nuovaRiga.put("custom", "FALSE");
        if (!(url == null) && !url.equalsIgnoreCase("")) nuovaRiga.put("url", url);
        nuovaRiga.put("edizione", edizioneId);
        nuovaRiga.put("id_tab_contenuti", tabId);
        nuovaRiga.put("so_pk", soId);
        nuovaRiga.put("last_modified", (new Date().getTime()));
        // insert returns the new row id, or -1 on failure. The string is parsed back to an int for
        // the inventory rows and the result.
        String idInserito = String.valueOf(db.insert(
                "Oggetti", null, nuovaRiga));

        //------------------------ auto possesso oggetto --------------------------------------------------------

        int inventoryUtileId = -1; int currentTargetCharacterId;

        if (autoAdd) {
            Cursor listaPng = queryLevels(db, edizioneId, false, null, null, false, null);
            if (listaPng.moveToFirst()) {
                // One inventory row is added for every owner in listaPng. Only the one whose id
                // equals characterId is remembered. The second result therefore stays -1 if
                // characterId is not listed, and holds the last match if it is listed twice.
                for (int ik = 0; ik < listaPng.getCount(); ik++) {
                    currentTargetCharacterId = insertInventory(db,Integer.parseInt(idInserito),listaPng.getInt(0),0,0,1,false,null);
                    if (listaPng.getInt(0) == characterId) {
                        //memorizzo l'ID dell'inventario del personaggio pre-selezionato
                        inventoryUtileId = currentTargetCharacterId;
                    }
                    listaPng.moveToNext();
                }
            }
            listaPng.close();
        }
        return new int[]{Integer.parseInt(idInserito), inventoryUtileId};
    }

    //////////////////////////////////////////////////////////////////////////////////


    /**
     * is this character ID in the table?
     * @param characterId the character's ID
     * @return is this character ID in the table?
     */
    public boolean characterExists(int characterId) {
        // The selected constant is never read; only whether a row exists matters.
        String charExistsSql = "SELECT 'topomao' FROM Personaggi WHERE id_pg = " + characterId;
        Cursor resultCursor = getReadableDb().rawQuery(charExistsSql, null);
        boolean charExists = resultCursor.moveToFirst();
        resultCursor.close();
        return (charExists) ? true : false;
    }


    //////////////////////////////////////////////////////////////////
    public void importActiveSpells() {
        SQLiteDatabase destDb = getDatabase();
        // Only active spells of characters resolved as 1_nuovo are copied, with the character id
        // mapped to its new local id. Spell and class ids are mapped through their #spells; and
        // #classes; entries and become NULL when no mapping exists. id_importazione keeps the
        // external _id for prepareImportConflict.
        String sqlImport = "INSERT INTO Magie_Attive (p_pk,m_pk,tp_pk,activ_date,liv_classe,id_importazione) " +
                " SELECT import.id_locale, " +
                "(SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#spells;' AND id_esterno = est.m_pk), " +
                "(SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.tp_pk)," +
                "est.activ_date,est.liv_classe,est._id FROM esterno.Magie_Attive est, GestioneImport import " +
                " WHERE est.p_pk = import.id_esterno " +
                " AND import.tipo_contenuto = '" + "#characters;" + "' " +
                " AND import.soluzione = '1_nuovo'";
        destDb.execSQL(sqlImport);
        prepareImportConflict("#internal_magieattive;", "Magie_Attive", "_id", "id_importazione" );
    }


    // build a query for importing data
    public String buildImportQuery(
            String importType,// es: #spells;
            String internalTable,// table name, es: Magie
            String groupedCol,// id column, es: _id
            boolean overwriteMode,// compare the external rows with the internal ones
            boolean manualSolutions,// if set, every external row is treated as new
            String clausole,// es: 'nome'
            String editionClausole,// nome del colonna "edizione" da mettere nelle clausole se diverso da "edizione"
            ImportRules rankedRules,// casi di conflitto da considerare, in ordine di priorità decrescente
            String filtroEx, // ulteriore tabella da aggiungere alla FROM
            String filtroWhere // clausola da aggiungere dopo la FROM per applicare eventuale filtro "filtroEx"
    ) {
        Integer[] arRules = rankedRules.sortedKeys();
        int totalCases = arRules.length;
        //init variables for WHEN sections
        String elseSection = "";
        String whenSection = "";
        String incomValsSection = "";
        String probmLabelSection = "";
        String solutionLabelSection = "";
        String checkMulti = "";
        // Keys are visited from the last of sortedKeys back to the first, so that rule's WHEN is
        // written first. A SQL CASE stops at the first WHEN that holds, so when one pair meets
        // several conditions, the rule visited earlier wins.
        for (int i=totalCases-1; i >= 0; i--) {
            int arId = arRules[i];
            String whereDef = rankedRules.get(arId).getTitle();
            String problemaDef = rankedRules.get(arId).getSubtitle();
            String soluzioneDef = rankedRules.get(arId).getCaption();
            String incomValDef = String.valueOf(rankedRules.get(arId).isHidden()).toUpperCase(Locale.ENGLISH);

            // where conditions (where = null significa "tutti gli altri casi")
            if (whereDef == null) {
                // A rule with a null condition becomes the ELSE branch. When it is the only rule
                // there is no WHEN to hang an ELSE on, so an always-true WHEN is written instead.
                // If several rules have a null condition, only the last one visited is kept.
                elseSection = (totalCases == 1) ?  " WHEN (1=1) THEN " + arId : " ELSE " + arId;
            } else {
                whenSection += " WHEN (" + whereDef + ") THEN " + arId ;
            }

            // labels
            if (problemaDef != null) problemaDef = "'" + problemaDef + "'";
            if (soluzioneDef != null) soluzioneDef = "'" + soluzioneDef + "'";
            probmLabelSection += " WHEN " + arId + " THEN " + problemaDef;
            solutionLabelSection += " WHEN " + arId + " THEN " + soluzioneDef;

            // internal values group in check
            incomValsSection += " WHEN " + arId + " THEN '" + incomValDef + "'";
            // Keys of checked rules are collected into a comma list. Rows resolved to one of those
            // keys get empty internal id and texts in the outer SELECT. SQLite accepts an empty IN
            // list, which then never matches.
            if (rankedRules.get(arId).isChecked()) {
                checkMulti = AppUtils.joinWithComma(checkMulti, "" + arId);
            }

        }
        // Without a catch-all rule this message is returned instead of SQL, and passing it to
        // execSQL throws.
        if (!AppUtils.hasNonBlankText(elseSection)) {
            return "ERRORE QUERY: non hai censito un caso da usare per l'else (valori che non soddisfino alcuna condizione)";
        }

        // se ci sono clausole censite le costruisco
        String estClausoleAttr = "''";
        String intClausoleAttr = "''";
        // With no comparison column, a literal '' keeps the TESTO columns present, so the SELECT
        // still lines up with the INSERT column list.
        if (clausole != null) {
            estClausoleAttr = "est." + clausole;
            intClausoleAttr = "int." + clausole;
        }

        // se ci sono clausole relative al campo "edizione" lo inserisco
        String estEditionAttr = "''";
        String intEditionAttr = "''";
        if (editionClausole != null) {
            estEditionAttr = "est." + editionClausole;
            intEditionAttr = "int." + editionClausole;
        }

        //pulisco parametri opzionali prima di inserirli
        filtroEx = (!AppUtils.hasNonBlankText(filtroEx)) ? "" : ", " + filtroEx;
        filtroWhere = (AppUtils.hasNonBlankText(filtroWhere)) ? filtroWhere : "";

        //determina quale tipo di query costruire
        String finalQuery = "";
        // The rule-based query is built only when overwriteMode is set and manualSolutions is not.
        // Any other combination labels every external row dato_inedito / 1_nuovo with no internal
        // counterpart.
        if (overwriteMode && !manualSolutions) {
            // each external row takes the highest-priority rule it matches
            finalQuery =
                    " SELECT '" + importType + "' TIPO, ID_EST, TESTO_EST_1, TESTO_EST_2, " +
                    " CASE (INDEXCASO) "
                    + probmLabelSection
                    + " END PROBLEMA, CASE (INDEXCASO) "
                    + solutionLabelSection
                    + " END SOLUZIONE, CASE WHEN (INDEXCASO IN (" + checkMulti + ")) THEN '' ELSE ID_LOC END ID_LOC, "
                    + "CASE WHEN (INDEXCASO IN (" + checkMulti + ")) THEN '' ELSE TESTO_INT_1 END TESTO_INT_1, "
                    + "CASE WHEN (INDEXCASO IN (" + checkMulti + ")) THEN '' ELSE TESTO_INT_2 END TESTO_INT_2, "
                    + "CASE (INDEXCASO) " + incomValsSection + " END INCOMPATIBILI "
                    + "FROM (" +
                    "   SELECT DISTINCT ID_EST, TESTO_EST_1, TESTO_EST_2, Max(INDEXCASO) INDEXCASO, ID_LOC, TESTO_INT_1, TESTO_INT_2" +
                    "   FROM (" +
                    "       SELECT est." + groupedCol + " ID_EST, " + estClausoleAttr + " TESTO_EST_1, " + estEditionAttr + " TESTO_EST_2, " +
                    "int." + groupedCol + " ID_LOC, " + intClausoleAttr + " TESTO_INT_1, " + intEditionAttr + " TESTO_INT_2," +
                    "       CASE " + whenSection + " " + elseSection + " END INDEXCASO" +
                    "       FROM esterno." + internalTable + " est, " + internalTable + " int " + filtroEx +
                    "       " + filtroWhere +
                    " )" +
                    "   GROUP BY ID_EST " +
                    ")";
        } else {
            // every external row is imported as new data
            finalQuery =
                    " SELECT '" + importType + "' TIPO, ID_EST, TESTO_EST_1, TESTO_EST_2, " +
                            "'dato_inedito' PROBLEMA, '1_nuovo' SOLUZIONE, '' ID_LOC, '' TESTO_INT_1, '' TESTO_INT_2, 'FALSE' INCOMPATIBILI FROM (" +
                            "   SELECT DISTINCT ID_EST, TESTO_EST_1, TESTO_EST_2" +
                            "   FROM (" +
                            "       SELECT est." + groupedCol + " ID_EST, " + estClausoleAttr + " TESTO_EST_1, " + estEditionAttr + " TESTO_EST_2" +
                            "       FROM esterno." + internalTable + " est" +
                            "        )" +
                            "   GROUP BY ID_EST " +
                            ")";
        }
        // The SELECT columns must stay in the same order as this column list.
        return "INSERT INTO GestioneImport (tipo_contenuto, id_esterno, testo_est_1, testo_est_2, problema, soluzione, id_locale, testo_int_1, testo_int_2, incompatibili) "
                + finalQuery;
    }

	/////////////////////////////////////////////////////////////////

    /**
     * runs deleteOrphanTalentLinks on the writable database
     */
    public void rebuildTables(boolean reindexTable, boolean orderCleanup) {
        SQLiteDatabase db = getDatabase();
        deleteOrphanTalentLinks(db, reindexTable, orderCleanup, true);
    }


    //////////////////////////////////////////////////////////////////
    /**
     * go get the ID of a skill which has a given name and edition
     * @param name name of skill to search
     * @param edition edition of skill to search
     * @param excObjectId do you wanna exclude from search the skill with THIS ID?
     * @return a cursor over the matching skills' IDs
     */
    public Cursor findAbilityCursor(String name, int edition, Integer excObjectId) {
        String query = "SELECT Abilita._id FROM Abilita" +
                " WHERE nome = ?" +
                " AND edizione = " + edition;
        if(excObjectId != null) {
            query += " AND _id <> " + excObjectId;
        }
        SQLiteDatabase readableDatabase = getReadableDb();
        Cursor cursor = readableDatabase.rawQuery(query, new String[]{name});
        return cursor;
    }


    /**
     * @param characterId first filter passed to queryActiveSpells
     * @return the cursor of queryActiveSpells
     */
    public Cursor getFirstIdCursor(int characterId) {
        return queryActiveSpells(characterId, null, null);
    }


    public int getInventoryQuantity(int inventoryId) {
        String query = "SELECT quantita" +
                " FROM Inventari" +
                " WHERE _id = " + inventoryId;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        int toReturn = 0;
        if(cursor.moveToFirst()) {
            toReturn = cursor.getInt(0);
        }
        cursor.close();
        return toReturn;
    }


    /**
     * runs insertDice on the writable database
     */
    public int findIdByName(String nome, String edition, boolean precise) {
        SQLiteDatabase db = getDatabase();
        return insertDice(db, nome, edition, precise);
    }


    /**
     * is this table name in the database?
     * @param tableName name of the table to search
     * @return truth value of search result
     */
    public boolean tableExists(String tableName) {
        SQLiteDatabase db = getReadableDb();
        return tableExistsIn(false, db, tableName);
    }


    //////////////////////////////////////////////////////////////////
    public boolean copyDatabaseFromAssets() {
        File dbFile = context.getDatabasePath("CharacterManager.db");
        try {
            // copia l'attuale file di default nello storage
            InputStream sourceassetfile = context.getAssets().open("CharacterManager.rpp");
            // The helper's connection is closed before the file is overwritten, so no open handle
            // keeps using the old file.
            close();
            int copyCycleResult = DirUtils.copyStreamToFile(sourceassetfile, dbFile.getAbsolutePath(), null, (byte) 2);
            // Only a result of 1 from copyStreamToFile counts as success.
            if(copyCycleResult != 1) {
                Log.d("---------------->", context.getString(R.string.error_copy_file));
                return false;
            } else {
                return true;
            }
        }
        catch(Exception e) {
            Log.d("---------------->", context.getString(R.string.loadapp_error_loading_resource) + ": " + e);
            return false;
        }
    }


    public Cursor getEditionCursor(int characterId) {
        SQLiteDatabase db = getReadableDb();
        return queryPlayerType(db, false, characterId);
    }


    /**
     * get all values for a single spell already inserted in spellbook of a character
     * @param spellId id of spell to search
     * @param characterId id of character to search
     * @return cursor to load text data from
     */
    public Cursor getSpellBookEntry(int spellId, int characterId) {
        SQLiteDatabase db = getReadableDb();
        // The join on TipiPg drops entries whose class row is missing, and only entries with meta
        // NULL are returned.
        return db.rawQuery(
                "SELECT LibroMagie.id_tipoPg, LibroMagie.memoria_totale, LibroMagie.memoria_residua, LibroMagie.circolo, LibroMagie.ordine, LibroMagie.meta, LibroMagie._id, TipiPg.Nome, LibroMagie.power_cost" +
                        " FROM LibroMagie, TipiPg" +
                        " WHERE LibroMagie.id_magia = " + spellId +
                        " AND LibroMagie.id_pg = " + characterId +
                        " AND LibroMagie.meta IS NULL" +
                        " AND LibroMagie.id_tipoPg = TipiPg._id",
                null
        );
    }


    /**
     * calculate the new quantity of an item in inventory
     * @param charId a character's ID
     * @param itemId an item's ID
     * @param condition include only items that are equipped / not equipped
     * @return new total quantity of item
     */
    public int sumInventoryQuantity(int charId, int itemId, Boolean condition) {
        // SUM over no matching rows yields NULL, not 0.
        String queryPre = "SELECT SUM (quantita) " +
                " FROM Inventari" +
                " WHERE p_pk = " + charId +
                " AND og_pk = " + itemId;

        // true counts only rows with slot > 0, false only rows with slot = 0, and null counts
        // every slot.
        if(condition != null) {
            queryPre += (condition) ? " AND slot > " : " AND slot = " ;
            queryPre += 0;
        }

        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(queryPre, null);
        int newTotalQty = 0;
        if (cursor.moveToFirst()) {
            newTotalQty = cursor.getInt(0);
        }
        cursor.close();

        return newTotalQty;
    }


/////////////////////////////////////////////////////////////////
    public void moveNote(int characterId, int noteId, int origOrder, int destOrder) {
        //se la nota non si sposta, la considero proveniente dal fondo
        if(origOrder == destOrder) origOrder = getNextNoteOrder(characterId);
        // preparo la query che sposterà di una posizione le note coinvolte dallo spostamento
        String inOut = "";
        int lowerOrder;
        // Moving a note up shifts the notes in between by +1; moving it down shifts them by -1. In
        // the down case origOrder is swapped to the upper bound, so one WHERE serves both
        // directions. Example: moving from 5 to 2 turns orders 2, 3, 4 into 3, 4, 5. Moving from 2
        // to 5 turns 3, 4, 5 into 2, 3, 4. The moved note sits on an excluded bound, so it is not
        // shifted.
        if(origOrder > destOrder) {
            inOut = " +1";
            lowerOrder = destOrder;
        } else {
            inOut = " -1";
            lowerOrder = origOrder;
            origOrder = destOrder;
        }
        String updateOtherNotes = "UPDATE Note " +
                "SET Ordine" +
                " = Ordine" + inOut +
                " WHERE (Ordine < " + origOrder +
                " AND Ordine > " + lowerOrder +
                " ) " +
                " OR Ordine = " + destOrder;
        // The other notes must be shifted before the moved note takes destOrder. Otherwise the "OR
        // Ordine = destOrder" clause would shift the moved note as well.
        getDatabase().execSQL(updateOtherNotes);
        // preparo la query che dovrà spostare la Note
        String nota = "_id = " + noteId;
        ContentValues noteUpd = new ContentValues();
        noteUpd.put("Ordine", destOrder);
        // sposta la Note su database
        getDatabase().update("Note", noteUpd, nota, null);
    }


    public void updateNote(int noteId, String noteTitle, String noteContent, String noteColor, Integer characterId) {
        String where = "_id = " + noteId;
        ContentValues values = new ContentValues();
        values.put("Titolo", noteTitle);
        values.put("name_ascii", AppUtils.removeAccentsChars(noteTitle, false));
        values.put("Nota", noteContent);
        values.put("Colore", noteColor);
        getDatabase().update("Note", values, where, null);
        // With a null characterId, no character is marked modified.
        if (characterId != null) {
            markTableModified("Personaggi", characterId+"");
        }
    }


    /**
     * inserts the missing bonuses of the player type levels of all characters
     * @param updateStats update the character flags afterwards
     * @param updateSpells flag passed to updateCharacterFlags
     * @param updateItems flag passed to updateCharacterFlags
     * @param verifyAdd count the added rows
     * @return number of added rows, or 0 if not counted
     */
    public int insertClassBonuses(boolean updateStats, boolean updateSpells, boolean updateItems, boolean verifyAdd) {
        int cnt1 = 0;
        if (verifyAdd) cnt1 = countRecords();
        SQLiteDatabase db = getDatabase();
        // inserisco per ogni livello di personaggio i bonus associati al tipo di personaggio del livello
        String consider = "INSERT INTO BonusPersonaggi (bo_pk,in_pk,liv_pk,cariche_res,p_pk,numero_attivazioni) " +
                " SELECT tabBonus._id idBonus,-1, tabLivelli._id idLivello, tabBonus.valore_bonus cariche, tabLivelli.ChiavePg , 0 " +
                " FROM BonusMalus tabBonus, Livelli tabLivelli " +
                " WHERE tabLivelli.ChiaveTipoPg = tabBonus.tp_pk" +
                " AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi                 WHERE bo_pk = idBonus AND liv_pk = idLivello)";
        db.execSQL(consider);
        // aggiorno le variabili di modifica dei personaggi
        if(updateStats) updateCharacterFlags(false, true, true, false, false, updateItems, updateItems, updateSpells, true);
        // With verifyAdd off, cnt1 is still 0, so 0 is returned.
        if(verifyAdd) return countRecords() - cnt1;
        else return cnt1;
    }


    public Cursor findClassId(String name, int edition) {
        Cursor cursor = getReadableDb().rawQuery("SELECT _id FROM TipiPg WHERE Nome = ? AND edizione = " + edition, new String[]{name});
        return cursor;
    }


    public Cursor getOrderCursor(int characterId) {
        return queryActiveSpells(null, characterId, null);
    }


    public void shiftNoteOrder(int characterId, int shift) {
        String update = "UPDATE Note " +
                "SET Ordine" +
                    " = Ordine + " + shift +
                " WHERE ChiavePg = " + characterId;
        getDatabase().execSQL(update);
    }


    public void setInventoryNote(int characterId, int inventoryId, String noteText) {
        // svuoto la variabile se nulla per definirne una NOT NULL
        if(noteText == null) noteText = "";
        // preparo il valore da aggiornare
        ContentValues noteUpd = new ContentValues();
        noteUpd.put("note_inventario", noteText);
        // condizione della WHERE -> identifica la riga dell'inventario
        String nota = "_id = " + inventoryId;
        // aggiorno la nota nella collezione dell'inventario
        getDatabase().update("Inventari", noteUpd, nota, null);
        // segno il personaggio come modificato
        markTableModified("Personaggi", characterId + "");
    }


    public void attachDatabase(SQLiteDatabase databaseForAttach, String aliasDbAttached) {
        // SQLCipher's rawExecSQL runs ATTACH with a KEY clause. The path goes inside single quotes
        // and the alias is inserted as is, so the path must not contain a quote and the alias must
        // be a plain identifier.
        getDatabase().rawExecSQL(String.format("ATTACH DATABASE '%s' AS " + aliasDbAttached + " KEY '%s';",
                databaseForAttach.getPath(), interleaveCharSources()));
    }


    public void createAbilitiesTable(SQLiteDatabase db) {
        //ABILITA
        db.execSQL(MessageFormat.format("CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} STRING NOT NULL, {3} STRING, " +
                        "{4} INTEGER NOT NULL, {5} BOOLEAN NOT NULL DEFAULT FALSE, {6} STRING, " +
                        "{7} INTEGER NOT NULL DEFAULT 0, {8} INTEGER DEFAULT -1, " +
                        "{9} INTEGER NOT NULL DEFAULT -1, {10} INTEGER DEFAULT -1, {11} STRING);",
                "Abilita", "_id",
                "nome", "descrizione", "stat",
                "senza_addestram", "url", "edizione",
                "id_importazione", "so_pk",
                "last_modified", "name_ascii"));
    }


    /**
     * checks whether a table exists
     * @param attachedDb is the database attached or main?
     * @param tabName name of table to check
     * @return truth of table's existence
     */
    public boolean checkTable(boolean attachedDb, String tabName) {
        SQLiteDatabase db = getReadableDb();
        return tableExistsIn(attachedDb, db, tabName);
    }


    //////////////////////////////////////////////////////////////////
    /**
     * inserts the missing bonuses of the active spells of all characters
     * @param updateSpells flag passed to updateCharacterFlags
     * @param verifyAdd count the added rows
     * @return number of added rows, or 0 if not counted
     */
    public int insertSpellBonuses(boolean updateSpells, boolean verifyAdd) {
        int cnt1 = 0;
        if (verifyAdd) { cnt1 = countRecords(); }
        SQLiteDatabase db = getDatabase();

        String consider = "INSERT INTO BonusPersonaggi (bo_pk,in_pk,mat_pk,cariche_res        ,p_pk,numero_attivazioni) " +
                " SELECT tabBonus._id idBonus,-1, tabMagAttive._id idMagiaAttiva, tabBonus.valore_bonus cariche,        tabMagAttive.p_pk , 0 " +
                " FROM BonusMalus tabBonus, Magie_Attive tabMagAttive " +
                " WHERE tabMagAttive.m_pk = tabBonus.m_pk" +
                " AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi                 WHERE bo_pk = idBonus AND mat_pk = idMagiaAttiva)";
        db.execSQL(consider);

        // Unlike insertClassBonuses, the flags are updated on every call here.
        updateCharacterFlags(false, true, false, false, false, updateSpells, updateSpells, false, true);
        if (verifyAdd) return countRecords() - cnt1;
        else return cnt1;
    }


    /**
     * runs the query built by buildCharacterStatsQuery
     * @return a dataset based on the given arguments
     */
    public Cursor getCursorByIdAndName(int pgId, String sortOrder) {
        SQLiteDatabase db = getReadableDb();
        // compongo la query
        String query = buildCharacterStatsQuery(pgId, sortOrder);
        // eseguo la ricerca
        Cursor stats = db.rawQuery(query, null);
        return stats;
    }


    /**
     * moves a quantity of an inventory row to a slot
     * @param inventoryId inventory to be modified
     * @param equip destination slot
     * @param consume quantity to move
     * @param purgeChars chars rows associated to modified inventories will be INVALIDATED?
     * @return true if the whole row has been moved
     */
    public boolean consumeInventory(int inventoryId, int equip, int consume, boolean purgeChars) {
        // get inventory's values
        int inventoryQuantity = getInventoryQuantity(inventoryId);
        // Negative quantities are refused. Zero is accepted only when the row's quantity is
        // already zero, and a missing row also reads as 0; the whole row is then moved.
        if(consume < 0 || (consume == 0 && inventoryQuantity != 0)) return false;
        // se sposta meno del totale, divido la riga dell'inventario
        if (consume < inventoryQuantity) {
            // decremento la quantità della riga originale
            updateItemQuantity(inventoryId, (inventoryQuantity - consume), null);
            // poi aggiungo la nuova riga in inventory
            inventoryId = addInventoryItem(
                    // id oggetto in inventario
                    getInventoryObjectId(inventoryId),
                    // id proprietario dell'inventario
                    getInventoryCharacterId(inventoryId),
                    0,
                    equip,
                    consume,
                    // mark the inventory as modified?
                    purgeChars,
                    // uso la nota preesistente
                    getInventoryNote(inventoryId)
            );
            // false is returned because the original row keeps the remainder.
            mergeInventoryStacks(inventoryId, purgeChars);
            return false;
        } else {
            // sposta tutto sullo slot selezionato
            updateInventorySlot(inventoryId, equip);
            mergeInventoryStacks(inventoryId, false);
            if(purgeChars) updateCharacterFlags(true, false, false, true, true, true, true, true, true);
            return true;
        }
    }


    /**
     * updates the annotations on a feat purchased by one PG
     * @param featId feat purchase ID to edit
     * @param descFeat new text note to set
     */
    public void updateFeatDescription(int featId, String descFeat, String chaKey) {
        String condition = "_id = " + featId;
        ContentValues values = new ContentValues();
        //se la descrizione è nulla metto stringa vuota invece
        String desc = (descFeat != null) ? descFeat : "";
        values.put("descrizione_istanza_feat", desc);
        getDatabase().update("Talenti_Pg", values, condition, null);
        if (chaKey != null) {
            // segno il personaggio come modificato
            CharacterDatabase charDb = CharacterDatabase.getInstance(context);
            charDb.markTableModified("Personaggi", chaKey);
        }
    }


    /**
     * attach a database to the connection, detaching a previous one with the same alias if needed
     * @param databaseForAttach a Sqlite database connection
     * @param aliasDbAttached alias database attached in query
     */
    public void attachDatabaseSafely(SQLiteDatabase databaseForAttach, String aliasDbAttached) {
        try {
            attachDatabase(databaseForAttach, aliasDbAttached);
        } catch(Exception e) {
            // Only an "already in use" error leads to a detach and one retry. Any other attach
            // error is swallowed, and an error on the retry propagates.
            if(e.toString().contains("already in use")) {
                detachDatabase(aliasDbAttached);
                attachDatabase(databaseForAttach, aliasDbAttached);
            }
        }
    }


    public void createCharacterAbilitiesTable(SQLiteDatabase db) {
        //TABELLA INTERMEDIA TRA PERSONAGGI E ABILITÀ
        db.execSQL(MessageFormat.format("CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, " +
                        "{3} INTEGER NOT NULL, {4} INTEGER NOT NULL DEFAULT 0, " +
                        "{5} INTEGER NOT NULL DEFAULT 0, {6} STRING, " +
                        "{7} BOOLEAN NOT NULL DEFAULT FALSE, {8} BOOLEAN NOT NULL DEFAULT TRUE, " +
                        "{9} INTEGER DEFAULT 0);",
                "AbilitaPg", "_id",
                "p_pk", "ab_pk",
                "gradi", "mod_temp",
                "descrizione", "di_classe",
                "visibile", "proficienza"));
    }


    //////////////////////////////////////////////////////////////////
    /**
     * inserts the missing bonuses of the items in the characters' inventories
     * @param updateStats flag passed to updateCharacterFlags
     * @param updateItems flag passed to updateCharacterFlags
     * @param verifyAdd count the added rows
     * @return number of added rows, or 0 if not counted
     */
    public int insertInventoryBonuses(boolean updateStats, boolean updateItems, boolean verifyAdd) {
        int cnt1 = 0;
        if (verifyAdd) { cnt1 = countRecords(); }
        SQLiteDatabase db = getDatabase();
        // inserisco per ogni oggetto in inventario i bonus associati all'oggetto stesso
        String consider = "INSERT INTO BonusPersonaggi (bo_pk,in_pk,cariche_res,p_pk,numero_attivazioni) " +
                " SELECT tabBonus._id idBonus, tabInventari._id idInventario, tabBonus.valore_bonus cariche, tabInventari.p_pk , 0 " +
                " FROM BonusMalus tabBonus, Inventari tabInventari " +
                " WHERE tabInventari.og_pk = tabBonus.og_pk " +
                " AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi WHERE bo_pk = idBonus AND in_pk = idInventario)";
        db.execSQL(consider);

        updateCharacterFlags(true, true, false, false, false, updateItems, updateItems, updateStats, true);
        if (verifyAdd) return countRecords() - cnt1;
        else return cnt1;
    }


    /**
     * build an ordered query to export the entries of one or more data tables
     * @param tablesList a list of all content tables to export
     * @param prepareDice skip the dice table
     * @param skipSource skip the sources table
     * @param characterSelId not used here
     * @param sourceSelId selection passed to every section of the query
     * @return a SQL query to execute in order to an exportable packet
     */
    public String buildOrderedImportQuery(
            ArrayList tablesList,
            boolean prepareDice,
            boolean skipSource,
            String characterSelId,
            String sourceSelId
    ) {
        String finalSql = "";
        boolean characterExp = (tablesList != null) && tablesList.contains("Personaggi");

        // intestazione del pacchetto solo se non c'è una selezione
        if(!(AppUtils.hasNonBlankText(sourceSelId))) {
            finalSql += buildPacketHeaderQuery("", 0, !characterExp);
        }
        int ttbIdx = -1;
        for (Object alias : tablesList) {
            // Each section gets its table's index times 10, e.g. index 3 gives 30.
            ttbIdx = ShareExporter.getTableIndex((String)alias) * 10;
            switch ((String)alias) {
                case "Personaggi":
                    finalSql = buildCharactersImportQuery(finalSql, ttbIdx, sourceSelId);
                    break;
                case "Dadi":
                    if (!prepareDice) {
                        finalSql = buildDefaultImportQuery(finalSql, ttbIdx, "#dice;", context.getString(R.string.formulas_plural), sourceSelId);
                    }
                    break;
                case "TipiPg" :
                    finalSql = buildDefaultImportQuery(finalSql, ttbIdx, "#classes;", context.getString(R.string.class_plural), sourceSelId);
                    break;
                case "Abilita" :
                    finalSql = buildDefaultImportQuery(finalSql, ttbIdx, "#skills;", context.getString(R.string.Skills), sourceSelId);
                    break;
                case "Magie" :
                    finalSql = buildDefaultImportQuery(finalSql, ttbIdx, "#spells;", context.getString(R.string.Spells), sourceSelId);
                    break;
                case "Talenti" :
                    finalSql = buildDefaultImportQuery(finalSql, ttbIdx, "#feats;", context.getString(R.string.Feats_n_Traits), sourceSelId);
                    break;
                case "Oggetti" :
                    finalSql = buildDefaultImportQuery(finalSql, ttbIdx, "#items;", context.getString(R.string.items), sourceSelId);
                    break;
                case "Sources":
                    if(!skipSource) {
                        finalSql = buildDefaultImportQuery(finalSql, ttbIdx, "#source;", context.getString(R.string.sources_title), sourceSelId);
                    }
                    break;
                //all other tables are skipped
            }
        }
        // ordina tutte le sezioni della query
        finalSql = finalSql
                + " ORDER BY ordine,soluzione,name_ascii,testo_est_1";
        return finalSql;
    }


    // Resets every bonus of the character and recharges the talents and spells granted by those bonuses
    public void restoreBonusResources(int characterId, boolean bonusFilter) {
        Cursor cursor = queryBonusPersonaggiFiltered(null, null, "" + characterId, null, null, null, null, bonusFilter, false, false, true, true, false, false, false);
        // With no bonuses the method returns before the UPDATEs below, so they never run with an
        // empty IN list.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String bonusIds = "";
        for (int index = 0; index < cursor.getCount(); index++) {
            int bonusValue = cursor.getInt(cursor.getColumnIndex("valore_bonus"));
            cursor.getInt(cursor.getColumnIndex("tipo_bonus"));
            int bonusId = cursor.getInt(cursor.getColumnIndex("_id"));
            updateBonusCharacter("" + bonusId, bonusValue, null, null, null, null, characterId, null);
            bonusIds = AppUtils.joinWithComma(bonusIds, "" + bonusId);
            cursor.moveToNext();
        }
        cursor.close();
        // Origin 5 marks talents that come from bonuses. resetTalentCharges and
        // shortRestTalentCharges handle the other origins.
        getDatabase().execSQL("UPDATE Talenti_Pg SET cariche_res = cariche_tot WHERE p_pk = " + characterId
                + " AND origine = 5 AND bopg_pk IN (" + bonusIds + ")");
        // A negative id_tipoPg marks spells granted by a bonus rather than a class, the same rows
        // that queryBonusSpells reads with -1.
        getDatabase().execSQL("UPDATE LibroMagie SET memoria_residua = memoria_totale WHERE id_pg = " + characterId
                + " AND id_tipoPg< 0 AND bopg_pk IN (" + bonusIds + ")");
        // This runs after both UPDATEs so the refreshed bonuses see the recharged talents and
        // spells.
        refreshAllBonuses();
    }


    public Cursor getClassTypes(boolean includeSpecialized, boolean includeSubclasses, int edition, String search, String extraCondition) {
        // The -1 term is always present. The optional OR terms must stay inside this parenthesis,
        // which both branches below close before anything is ANDed on.
        String sql = "SELECT Nome, _id, TppkCheVieneSpecializzato, Descrizione, Url, name_ascii, MagiaCariche, MagiaCircoli, MagiaDivina, PoteriPsichici FROM TipiPg WHERE (TppkCheVieneSpecializzato = -1";
        if (includeSpecialized) {
            sql = sql + " OR TppkCheVieneSpecializzato = 0";
        }
        if (includeSubclasses) {
            sql = sql + " OR TppkCheVieneSpecializzato = 1";
        }
        // A negative edition means no edition filter.
        if (edition >= 0) {
            sql = sql + ") AND edizione = " + edition;
        } else {
            sql = sql + ")";
        }
        sql = sql + buildSearchCondition(search);
        if (AppUtils.hasNonBlankText(extraCondition)) {
            sql = sql + " AND " + extraCondition;
        }
        // Numeric order puts -1 first, then 0, then 1, so base classes are listed before the other
        // kinds.
        sql = sql + " ORDER BY TppkCheVieneSpecializzato, name_ascii";
        return getReadableDb().rawQuery(sql, null);
    }


    public Cursor getDiceFormula(int diceId) {
        return getReadableDb().rawQuery("SELECT Nome, Formula FROM Dadi WHERE _id = " + diceId + " ORDER BY Nome", null);
    }


    public void updateItem(int itemId, String name, String description, int type, double weight, boolean autoOwned, String url, int sourceId) {
        String where = "_id = " + itemId;
        ContentValues values = new ContentValues();
        values.put("nome", name);
        values.put("name_ascii", AppUtils.removeAccentsChars(name, false));
        values.put("descrizione", description);
        values.put("tipo", Integer.valueOf(type));
        values.put("peso", Double.valueOf(weight));
        // Booleans are stored as the text 'TRUE' or 'FALSE', matching the BOOLEAN defaults in the
        // table definitions.
        values.put("auto_possesso", autoOwned ? "TRUE" : "FALSE");
        // A null url leaves the stored url unchanged, unlike updateSkill, which always writes it.
        if (url != null) {
            values.put("url", url);
        }
        values.put("so_pk", Integer.valueOf(sourceId));
        // last_modified holds epoch milliseconds.
        values.put("last_modified", Long.valueOf(new Date().getTime()));
        getDatabase().update("Oggetti", values, where, null);
    }


    public int addActiveSpell(int characterId, int spellBookId, int spellId, String info, int classId, int classLevel) {
        ContentValues values = new ContentValues();
        values.put("p_pk", Integer.valueOf(characterId));
        values.put("m_pk", Integer.valueOf(spellId));
        values.put("tp_pk", Integer.valueOf(classId));
        values.put("liv_classe", Integer.valueOf(classLevel));
        values.put("activ_date", Long.valueOf(new Date().getTime()));
        // SQLiteDatabase.insert returns -1 when the row could not be inserted, and that value is
        // returned unchanged.
        int rowId = (int) getDatabase().insert("Magie_Attive", null, values);
        markTableModified("Personaggi", "" + characterId);
        // Active bonuses are recomputed only when this spell carries bonuses.
        if (hasSpellBonuses(spellId)) {
            updateActiveBonuses(true, false);
        }
        return rowId;
    }


    public void createBonusMalusTable(SQLiteDatabase database) {
        // Placeholder {n} takes the n-th name after the pattern, so a new column needs both a new
        // placeholder and a name appended at the same position.
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} STRING NOT NULL, {5} INTEGER NOT NULL, {6} INTEGER DEFAULT 0, {7} BOOLEAN NOT NULL, {8} INTEGER NOT NULL DEFAULT 1, {9} INTEGER DEFAULT -1, {10} STRING, {11} INTEGER DEFAULT 0, {12} INTEGER DEFAULT -1, {13} INTEGER DEFAULT -1, {14} INTEGER DEFAULT -1, {15} INTEGER DEFAULT -1, {16} BOOLEAN DEFAULT 'TRUE', {17} INTEGER DEFAULT 0,  {18} INTEGER DEFAULT -1, {19} INTEGER DEFAULT -1, {20} INTEGER DEFAULT -1);",
                "BonusMalus", "_id", "og_pk", "tipo_bonus", "chiave_bonus", "valore_bonus", "circolo", "giornaliera",
                "activationMode", "livello_classe", "note_bonus", "differenza_set", "ta_pk", "m_pk", "tp_pk",
                "id_importazione", "default_visibility", "resolFormulaMode", "activ_mode_min", "activ_mode_max", "tm_pk"));
    }


    // Restores the spell slots of the selected circles (0-9) and, per class, the prepared spells
    public void resetSpellSlots(int characterId, boolean fullRest, boolean[] circles) {
        int index = 0;
        Integer zero = 0;
        // The array must hold at least 10 entries. With no circle selected, nothing is updated.
        if (circles[0] || circles[1] || circles[2] || circles[3] || circles[4] || circles[5] || circles[6] || circles[7] || circles[8] || circles[9]) {
            String circleList = null;
            String slotAssignments = null;
            // If circles 1 and 3 are selected, circleList is "1,3" and slotAssignments is
            // "CaricheResCircolo1 = CaricheCircolo1, CaricheResCircolo3 = CaricheCircolo3".
            for (int circle = 0; circle < 10; circle++) {
                if (circles[circle]) {
                    if (circleList == null) {
                        circleList = "" + circle;
                    } else {
                        circleList = circleList + "," + circle;
                    }
                    if (slotAssignments == null) {
                        slotAssignments = "CaricheResCircolo" + circle + " = CaricheCircolo" + circle;
                    } else {
                        slotAssignments = slotAssignments + ", CaricheResCircolo" + circle + " = CaricheCircolo" + circle;
                    }
                }
            }
            // Requiring id_tipoPg >= 0 leaves bonus-granted spells out. restoreBonusResources
            // restores those.
            String baseWhere = "id_pg = " + characterId + " AND id_tipoPg >= 0  AND circolo IN (" + circleList + ")";
            SQLiteDatabase database = getReadableDb();
            Cursor cursor = getCharacterLevels(characterId);
            // Slots and prepared spells are restored only when the character has at least one
            // level row.
            if (cursor.moveToFirst()) {
                database.execSQL("UPDATE Livelli SET " + slotAssignments + " WHERE ChiavePg = " + characterId);
                if (fullRest) {
                    for (; index < cursor.getCount(); index++) {
                        // Column 1 of the levels cursor (ChiaveTipoPg) is the class id.
                        int classId = cursor.getInt(1);
                        if (!skipsMemoryReset(classId)) {
                            String where = baseWhere + " AND id_tipoPg = " + classId;
                            getDatabase().execSQL("UPDATE LibroMagie SET memoria_residua = memoria_totale WHERE " + where);
                        }
                        cursor.moveToNext();
                    }
                } else {
                    for (; index < cursor.getCount(); index++) {
                        int classId = cursor.getInt(1);
                        // On a partial rest, these classes lose their preparation entirely.
                        // Zeroing memoria_totale makes querySpellbook list these spells as
                        // unprepared.
                        if (clearsMemoryOnRest(classId)) {
                            String where = baseWhere + " AND id_tipoPg = " + classId;
                            ContentValues values = new ContentValues();
                            values.put("memoria_residua", zero);
                            values.put("memoria_totale", zero);
                            getDatabase().update("LibroMagie", values, where, null);
                        } else if (!skipsMemoryReset(classId)) {
                            String where = baseWhere + " AND id_tipoPg = " + classId;
                            getDatabase().execSQL("UPDATE LibroMagie SET memoria_residua = memoria_totale WHERE " + where);
                        }
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }
    }


    public Cursor getCharacterCursor(int characterId) {
        return buildCharacterCursor(getReadableDb(), false, characterId);
    }


    public Cursor queryList(int id, String first, String second, String third, String fourth, String fifth) {
        return getReadableDb().rawQuery(buildListQuery(id, first, second, third, fourth, fifth), null);
    }


    public void clearImportTable() {
        getDatabase().delete("GestioneImport", null, null);
    }


    public int setItemHighlight(String inventoryIds, int highlight) {
        SQLiteDatabase database = getDatabase();
        // inventoryIds is inserted directly into the IN list. The number of updated rows is
        // returned.
        String where = "_id IN (" + inventoryIds + ")";
        ContentValues values = new ContentValues();
        values.put("evidenzia", Integer.valueOf(highlight));
        return database.update("Inventari", values, where, null);
    }


    public void clearSpellMemory(int characterId, String spellBookIds) {
        SQLiteDatabase database = getDatabase();
        // The rows are selected only by LibroMagie ids. characterId is used only to mark the
        // character as modified.
        String where = "_id IN (" + spellBookIds + ")";
        ContentValues values = new ContentValues();
        Integer zero = 0;
        values.put("memoria_totale", zero);
        values.put("memoria_residua", zero);
        database.update("LibroMagie", values, where, null);
        markTableModified("Personaggi", "" + characterId);
    }


    public void createCharacterBonusesTable(SQLiteDatabase database) {
        // Placeholders map to the names that follow, in order, as in createBonusMalusTable.
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL DEFAULT 0, {5} INTEGER NOT NULL DEFAULT -1, {6} INTEGER NOT NULL DEFAULT 0, {7} STRING, {8} STRING, {9} INTEGER DEFAULT -1, {10} INTEGER DEFAULT -1, {11} INTEGER DEFAULT -1, {12} BOOLEAN DEFAULT 'TRUE', {13} STRING, {14} INTEGER DEFAULT -1);",
                "BonusPersonaggi", "_id", "bo_pk", "in_pk", "cariche_res", "p_pk", "numero_attivazioni", "nome",
                "descrizione", "taPg_pk", "mat_pk", "liv_pk", "visibile", "formula_prerisolta", "id_importazione"));
    }


    public int updateActiveBonuses(boolean first, boolean second) {
        return computeBonusState(getDatabase(), first, false);
    }


    public String buildClassLevelQuery(Context ctx, int characterId, boolean include_SpecializedClasses) {
        // -1 and 1 are always included, and 0 only when specialized classes are requested.
        String classesID = AppUtils.joinWithComma(AppUtils.joinWithComma("", "-1"), "1");
        String sql = "SELECT tabClassi._id, tabClassi.Nome, tabLivelli.Livello, tabClassi.TppkCheVieneSpecializzato, tabLivelli.tppk_specializzato, tabClassi.edizione, tabClassi.Descrizione, tabClassi.Url, tabClassi.MagiaCariche, tabClassi.MagiaCircoli, tabClassi.MagiaDivina, tabClassi.PoteriPsichici, tabClassi.name_ascii FROM Livelli tabLivelli, TipiPg tabClassi WHERE tabLivelli.ChiaveTipoPg = tabClassi._id AND tabLivelli.ChiavePg = "
                + characterId + " AND tabClassi.TppkCheVieneSpecializzato IN (" + (include_SpecializedClasses ? AppUtils.joinWithComma(classesID, "0") : classesID) + ")";
        return sql + " ORDER BY tabClassi.TppkCheVieneSpecializzato, tabClassi.name_ascii";
    }


    // current_life holds the damage taken: it is cleared, or reduced by the resting heal without going above 0
    public void resetLifeAndPower(int characterId, boolean clearLife, boolean healOnRest, boolean clearPower) {
        // The placeholder is replaced with the stat name before each update, so one WHERE serves
        // both current_life and current_power.
        String where = "id_pg = " + characterId + " AND tipo_stat = '[sostituiscimi]'";
        ContentValues values;
        if (clearLife) {
            values = new ContentValues();
            values.put("valore_stat", "0");
            getDatabase().update("Personaggi", values, where.replace("[sostituiscimi]", "current_life"), null);
        } else if (healOnRest) {
            int healing = getRestHealing(characterId);
            // With no healing for this character, current_life is left exactly as it was.
            if (healing != 0) {
                int life = AppUtils.parseIntOr(0, getStatValues(getReadableDb(), characterId, "current_life")[0]) + healing;
                // The stored value is damage as a number at or below 0, and healing moves it
                // toward 0. For example, -7 with a heal of 3 gives -4, while -2 with a heal of 5
                // gives 3, which is clamped to 0.
                int newLife = life <= 0 ? life : 0;
                values = new ContentValues();
                values.put("valore_stat", "" + newLife);
                getDatabase().update("Personaggi", values, where.replace("[sostituiscimi]", "current_life"), null);
            }
        }
        if (clearPower) {
            ContentValues powerValues = new ContentValues();
            powerValues.put("valore_stat", "0");
            getDatabase().update("Personaggi", powerValues, where.replace("[sostituiscimi]", "current_power"), null);
        }
    }


    public Cursor querySpellbook(int characterId, int classId, int circle, String meta, boolean includeSpecializations, boolean unpreparedOnly, boolean preparedOnly, boolean favoritesFirst, String search) {
        String sql = "SELECT Magie._id, Magie.nome, Magie.descrizione, Magie.res_spell, Magie.tempo_casting, Magie.raggio_azione, Magie.bersaglio, Magie.durata, Magie.tiro_salv, Magie.stat_base, Magie.id_dadi, Magie.url_link, Magie.colore, Magie.scuola, LibroMagie.power_cost, Magie.componenti, LibroMagie.memoria_totale, LibroMagie.memoria_residua, LibroMagie.id_tipoPg, LibroMagie.circolo, LibroMagie.ordine, LibroMagie.meta, LibroMagie._id, LibroMagie.bopg_pk, TipiPg.TppkCheVieneSpecializzato, TipiPg.Nome,(SELECT CASE (SELECT 'topomao' FROM Magie_Preferite WHERE p_pk = "
                + characterId
                + " AND m_pk = Magie._id) WHEN 'topomao' THEN 1 ELSE 2 END ) as ordMagiePreferite , Magie.name_ascii, LibroMagie.visibilm_utilizz FROM LibroMagie, Magie, TipiPg WHERE LibroMagie.id_magia = Magie._id AND LibroMagie.id_pg = "
                + characterId + " AND LibroMagie.circolo = " + circle + " AND LibroMagie.id_tipoPg = TipiPg._id";
        // unpreparedOnly wins when both flags are set. With neither set, prepared state is not
        // filtered.
        if (unpreparedOnly) {
            sql = sql + " AND LibroMagie.memoria_totale = 0";
        } else if (preparedOnly) {
            sql = sql + " AND LibroMagie.memoria_totale > 0";
        }
        if (includeSpecializations) {
            // the class itself plus its specializations, two levels deep
            String classIds = "" + classId;
            Cursor cursor = getSpecializations(characterId, classId);
            if (cursor.moveToFirst()) {
                for (int index = 0; index < cursor.getCount(); index++) {
                    int specializationId = cursor.getInt(cursor.getColumnIndex("_id"));
                    classIds = classIds + "," + specializationId;
                    Cursor subCursor = getSpecializations(characterId, specializationId);
                    if (subCursor.moveToFirst()) {
                        for (int subIndex = 0; subIndex < subCursor.getCount(); subIndex++) {
                            classIds = classIds + "," + subCursor.getInt(subCursor.getColumnIndex("_id"));
                            subCursor.moveToNext();
                        }
                    }
                    subCursor.close();
                    cursor.moveToNext();
                }
            }
            cursor.close();
            sql = sql + " AND LibroMagie.id_tipoPg IN (" + classIds + ")";
        } else {
            sql = sql + " AND LibroMagie.id_tipoPg = " + classId;
        }
        // A null meta matches only rows without meta, and "all" in any case disables the filter.
        // Any other value goes into the SQL unquoted, so it must already be a valid SQL literal.
        if (meta == null) {
            sql = sql + " AND LibroMagie.meta IS NULL";
        } else if (!meta.equalsIgnoreCase("all")) {
            sql = sql + " AND LibroMagie.meta = " + meta;
        }
        // The search condition is appended after the class and meta filters and before ORDER BY.
        sql = sql + buildTableSearchCondition("Magie", search);
        sql = sql + " ORDER BY ";
        if (favoritesFirst) {
            sql = sql + "ordMagiePreferite,";
        }
        sql = sql + "LibroMagie.meta, Magie.name_ascii";
        return getReadableDb().rawQuery(sql, null);
    }


    public String lookupValue(String key) {
        return getLocalSetting(getReadableDb(), key);
    }


    public void updateItemQuantity(int inventoryId, Integer quantity, Boolean stackable) {
        ContentValues values = new ContentValues();
        // A null argument leaves its column unchanged.
        if (quantity != null) {
            values.put("quantita", quantity);
        }
        if (stackable != null) {
            values.put("stackable", stackable.booleanValue() ? "TRUE" : "FALSE");
        }
        String where = "_id = " + inventoryId;
        getDatabase().update("Inventari", values, where, null);
    }


    public void insertCharacterBlob(int characterId, String name, String statType, byte[] image) {
        // A null image inserts nothing.
        if (image == null) {
            return;
        }
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        values.put("id_pg", Integer.valueOf(characterId));
        values.put("tipo_stat", statType);
        values.put("immagine", image);
        values.put("nome", name);
        values.put("name_ascii", AppUtils.removeAccentsChars(name, false));
        // The remaining stat columns are filled with empty or zero values.
        values.put("valore_stat", "");
        values.put("modificatore_temp", Integer.valueOf(0));
        values.put("note", "");
        database.insert("Personaggi", null, values);
    }


    public void resetTalentCharges(int characterId) {
        // Bonus-granted talents (origin 5) are skipped. restoreBonusResources recharges those.
        getDatabase().execSQL("UPDATE Talenti_Pg SET cariche_res = cariche_tot WHERE p_pk = " + characterId + " AND origine <> 5");
    }


    public Cursor getFilteredCharacterEntries(int characterId, boolean entryFlag, boolean filterFlag, String first, String second) {
        return CharacterSelectorDialog.buildOptionCursor(getCharacterEntries(characterId, entryFlag), filterFlag, first, second, null, false);
    }


    // Spells granted by bonuses, not bound to a class
    public Cursor queryBonusSpells(int characterId, int circle) {
        String sql = "SELECT Magie._id, Magie.nome, Magie.descrizione, Magie.res_spell, Magie.tempo_casting, Magie.raggio_azione, Magie.bersaglio, Magie.durata, Magie.tiro_salv, Magie.stat_base, Magie.id_dadi, Magie.url_link, Magie.colore, Magie.scuola, 0, Magie.componenti, LibroMagie.memoria_totale, LibroMagie.memoria_residua, LibroMagie.id_tipoPg, LibroMagie.circolo, LibroMagie.ordine, LibroMagie.meta, LibroMagie._id, LibroMagie.bopg_pk, -1, '', '', Magie.name_ascii, LibroMagie.visibilm_utilizz FROM LibroMagie, Magie WHERE LibroMagie.id_magia = Magie._id AND LibroMagie.id_pg = "
                + characterId + " AND LibroMagie.circolo = " + circle
                + " AND LibroMagie.id_tipoPg = -1 AND LibroMagie.bopg_pk IS NOT NULL ORDER BY LibroMagie.meta, Magie.name_ascii";
        return getReadableDb().rawQuery(sql, null);
    }


    public void updateSkill(int skillId, String name, String description, int stat, boolean untrained, String url, int sourceId) {
        ContentValues values = new ContentValues();
        values.put("nome", name);
        values.put("name_ascii", AppUtils.removeAccentsChars(name, false));
        values.put("descrizione", description);
        values.put("stat", Integer.valueOf(stat));
        values.put("url", url);
        values.put("so_pk", Integer.valueOf(sourceId));
        values.put("last_modified", Long.valueOf(new Date().getTime()));
        values.put("senza_addestram", untrained ? "TRUE" : "FALSE");
        getDatabase().update("Abilita", values, "_id = " + skillId, null);
    }


    public void updateCompanionOwner(int oldCharacterId, int newCharacterId) {
        ContentValues values = new ContentValues();
        // valore_stat is compared as text, so the old id is quoted.
        String where = "tipo_stat = 'pg_companion_of' AND valore_stat = '" + oldCharacterId + "'";
        values.put("valore_stat", "" + newCharacterId);
        getDatabase().update("Personaggi", values, where, null);
    }


    public void addFavoriteSpell(int characterId, int spellId) {
        ContentValues values = new ContentValues();
        values.put("p_pk", Integer.valueOf(characterId));
        values.put("m_pk", Integer.valueOf(spellId));
        getDatabase().insert("Magie_Preferite", null, values);
        markTableModified("Personaggi", "" + characterId);
    }


    public void shortRestTalentCharges(int characterId) {
        SQLiteDatabase database = getDatabase();
        // Only talents with a positive short_rest amount gain charges.
        database.execSQL("UPDATE Talenti_Pg SET cariche_res = (cariche_res + short_rest)  WHERE p_pk = " + characterId
                + " AND origine <> 5 AND short_rest > 0");
        // This must follow the addition above. It caps cariche_res at cariche_tot for every row in
        // the table, not just this character's.
        database.execSQL("UPDATE Talenti_Pg SET cariche_res = cariche_tot WHERE cariche_res > cariche_tot");
    }


    public Cursor queryByName(int id, String search, String extra) {
        if (AppUtils.hasNonBlankText(search)) {
            // The search is normalized, then escaped, and matched anywhere in name_ascii.
            String searchText = AppUtils.escapeQuotes(AppUtils.removeAccents(search));
            return getReadableDb().rawQuery(buildFilteredQuery(null, "name_ascii LIKE '%" + searchText + "%'", id, extra), null);
        }
        return getReadableDb().rawQuery(buildFilteredQuery(null, null, id, extra), null);
    }


    public void updateCharacterSkill(int characterId, int characterSkillId, Integer tempModifier, String description, Integer ranks, Boolean classSkill, Boolean visible, Double proficiency) {
        ContentValues values = new ContentValues();
        if (tempModifier != null) {
            values.put("mod_temp", tempModifier);
        }
        if (description != null) {
            values.put("descrizione", description);
        }
        if (ranks != null) {
            values.put("gradi", ranks);
        }
        if (proficiency != null) {
            values.put("proficienza", proficiency);
        }
        if (classSkill != null) {
            if (classSkill) {
                values.put("di_classe", "TRUE");
            } else {
                values.put("di_classe", "FALSE");
            }
        }
        if (visible != null) {
            if (visible) {
                values.put("visibile", "TRUE");
            } else {
                values.put("visibile", "FALSE");
            }
        }
        getDatabase().update("AbilitaPg", values, "_id = " + characterSkillId, null);
        // The character is marked modified after the skill row is written.
        markTableModified("Personaggi", "" + characterId);
    }


    public void refreshAllBonuses() {
        applyBonusRefresh(getDatabase());
    }


    // Sums the parts named in the formula: PROF, CIRCLE, STAT and a constant
    public int evaluateFormula(String formula, int characterId, int circle, int proficiency, int bonus, String stat) {
        // Each token is matched as a substring anywhere in the formula. For example, "PROF+STAT"
        // with proficiency 3, a STAT modifier of 1, a constant of "2" and a bonus of 1 gives 7.
        boolean hasProficiency = formula.contains("PROF");
        int total = 0;
        if (hasProficiency) {
            total = 0 + proficiency;
        }
        if (formula.contains("CIRCLE")) {
            total += circle;
        }
        if (formula.contains("STAT")) {
            total += computeRemainingCharges(characterId, stat, true, null, null, null);
        }
        String constant = extractConstant(formula);
        // bonus is always added. A constant that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        return (constant != null ? total + Integer.parseInt(constant) : total) + bonus;
    }


    public void createImportTable() {
        // Unlike the other create methods, this one creates the table on getDatabase() rather than
        // on a database passed in.
        createImportTable(getDatabase());
    }


    // onCreate runs inside getWritableDatabase, before the database field is set, so it passes
    // the database being created.
    public void createImportTable(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} STRING NOT NULL, {3} INTEGER NOT NULL, {4} STRING, {5} STRING, {6} STRING NOT NULL, {7} STRING, {8} INTEGER, {9} STRING, {10} STRING, {11} BOOLEAN DEFAULT 'FALSE', {12} BOOLEAN DEFAULT 'FALSE', {13} BOOLEAN DEFAULT 'FALSE', {14} STRING);",
                "GestioneImport", "_id", "tipo_contenuto", "id_esterno", "testo_est_1", "testo_est_2", "problema",
                "soluzione", "id_locale", "testo_int_1", "testo_int_2", "utilizzato_est", "utilizzato_int",
                "incompatibili", "name_ascii"));
    }


    public void saveCharacterEntry(int characterId, String first, String second, String third, int number, String fourth, boolean flag, Boolean optionalFlag) {
        insertCharacterStat(getDatabase(), characterId, first, second, third, number, fourth, flag, optionalFlag);
    }


    public void scheduleOrphanDiceCleanup() {
        // This only records the setting. Nothing is deleted here.
        saveSetting(getDatabase(), "DeleteDadiOrfani", "true");
    }


    public Cursor querySpellMemoryByBonus(String bonusIds) {
        // bonusIds is inserted directly into the IN list. id_tipoPg = -1 restricts the result to
        // bonus-granted spells.
        return getReadableDb()
                .rawQuery("SELECT _id, memoria_residua, bopg_pk FROM LibroMagie WHERE bopg_pk IN (" + bonusIds
                + ") AND id_tipoPg = -1", null);
    }



    public String buildTableQuery(boolean bGetAll, String sAppVersion) {
        return getSetting(this.getReadableDb(), bGetAll, sAppVersion);
    }



    /**
     * Toggles a bonus row with two conditional updates instead of a read. It returns true if the
     * counter went from 0 to 1, false if it went from 1 to 0, and null if no row with this _id has
     * a counter of 0 or 1.
     */
    public Boolean setBonusActivation (final int idBopk, final boolean bIsVisible) {
        final String conditionWhereNumAtt = "_id = "+idBopk+" AND numero_attivazioni = ";

        // prova: incremento del numero attivazioni da 0 a 1
        ContentValues values1 = new ContentValues();
        values1.put("numero_attivazioni", 1);
        values1.put("visibile", ""+bIsVisible);

        // Activation is tried first, so a row at 0 is always switched on. Only activation writes
        // "visibile", as lowercase "true"/"false" from string concatenation.
        if (getDatabase().update("BonusPersonaggi", values1, conditionWhereNumAtt+"0", null) != 0) {
            this.resetStatSelection();
            this.resetTemporaryModifiers();
            return true;

        } else { //incremento fallito

            // altra prova: de-incremento del numero attivazioni da 1 a 0
            ContentValues values0 = new ContentValues();
            values0.put("numero_attivazioni", 0);

            // Deactivation leaves "visibile" as it was. Only the counter is reset.
            if (getDatabase().update("BonusPersonaggi", values0, conditionWhereNumAtt+"1", null) != 0) { // azzera il contatore

                this.refreshSelectedStats();

                return false;

            } else return null; // non è potuto avvenire né un incremento né un de-incremento

        }
    }



    /**
     * An inventory row defaults to quantity 1 and stackable TRUE. id_importazione -1 means the row
     * did not come from an import.
     */
    public void createInventoryTable(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} " +
                        "INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} BOOLEAN NOT NULL DEFAULT FALSE, {5} " +
                        "INTEGER NOT NULL DEFAULT 0, {6} INTEGER NOT NULL DEFAULT 1, {7} BOOLEAN NOT NULL DEFAULT TRUE, " +
                        "{8} INTEGER DEFAULT -1, {9} STRING, {10} INTEGER DEFAULT 0);", "Inventari", "_id", "og_pk",
                "p_pk", "evidenzia", "slot", "quantita", "stackable", "id_importazione", "note_inventario", "visibilm_utilizz"));
    }



    /**
     * Reopens with the SQLCipher passphrase if the shared handle was closed. Because the handle is
     * shared, this can return a writable database opened earlier by getDatabase.
     */
    public SQLiteDatabase getReadableDb() {
        if (!this.database.isOpen())
            this.database = this.getReadableDatabase(interleaveCharSources());
        return this.database;
    }


    public void copyStatEntries(CharacterSheet sourceCharacter, String COL_TYPE, String nuovoIdPg) {
        if (!sourceCharacter.hasValue(COL_TYPE)) return;

        CharacterStat entryList = sourceCharacter.getValue(COL_TYPE);

        for (String entryId : entryList.getLabels(nuovoIdPg)) {
            insertCharacterStat(getDatabase(), sourceCharacter.getCharacterId(), sourceCharacter.getCharacterName(),
                    COL_TYPE, entryId, 0, entryList.getLabelOr(""), entryList.isUsed(sourceCharacter), entryList.isEnabled());
        }
    }


    /**
     * Returns null if no class has a positive cost for this spell. Otherwise it returns one
     * "ClassName cost" line per class, sorted by name. For example, costs Mago 3 and Chierico 2
     * give "Chierico 2" and "Mago 3" on two lines.
     */
    public String getSpellCostDescription(int idMagia) {
        SQLiteDatabase db = this.getReadableDb();
        String descrizioneCosti = null;
        //recupera i costi di ogni classe che conosce l'incantesimo
        Cursor costi = db.rawQuery("SELECT TipiPg.Nome, TipiMagie.costo_potere FROM TipiPg, TipiMagie WHERE TipiMagie.id_magia = "+idMagia+" AND TipiMagie.id_tipoPg = TipiPg._id AND TipiMagie.costo_potere > 0 ORDER BY TipiPg.Nome", null);
        if (costi.moveToFirst()) {
            descrizioneCosti="";
            for (int i=0;i<costi.getCount();i++){
                if (!costi.isNull(1) && costi.getInt(1) != 0) {
                    // The separator goes only between entries, so there is no leading or trailing
                    // line break.
                    if (!descrizioneCosti.equalsIgnoreCase("")) descrizioneCosti = descrizioneCosti.concat(System.getProperty("line.separator"));
                    descrizioneCosti = descrizioneCosti.concat(costi.getString(0)).concat(" ").concat(costi.getString(1));
                }
                costi.moveToNext();
            }
        }
        costi.close();
        return descrizioneCosti;
    }



    /**
     * The caller owns the returned cursor and must close it. The same applies to the other cursor
     * getters.
     */
    public Cursor getBonusCursor(int _id) {
        String query = this.buildSourcesQuery(_id, null, null, null,
                false, false, false, null);
        return this.getReadableDb().rawQuery(query, null);
    }



    public Cursor getAbilityCursor(int _id) {
        String abilQuery = "SELECT Abilita.nome, Abilita.descrizione, Abilita.stat, Abilita.senza_addestram" +
                ", Abilita.url, Abilita.so_pk" +
                " FROM Abilita WHERE _id = "+_id;
        return this.getReadableDb().rawQuery(abilQuery, null);
    }




    /**
     * Same toggle as setBonusActivation, but it matches on the full key of bonus, character,
     * inventory, character talent, material and level. It does not refresh stats or modifiers
     * afterwards.
     */
    public Boolean updateBonusActivation (final int idBopk, int idPg, int idInpk, int idTaPgpk, int idSapk, int idLipk, final boolean bIsVisible) {
        final String conditionWhereNumAtt = "bo_pk = "+idBopk+" AND p_pk = "+idPg+" AND in_pk = "+idInpk+" AND taPg_pk = "+idTaPgpk+" AND mat_pk = "+idSapk+" AND liv_pk = "+idLipk+" AND numero_attivazioni = ";

        // prova: incremento del numero attivazioni da 0 a 1
        ContentValues values1 = new ContentValues();
        values1.put("numero_attivazioni", 1);
        values1.put("visibile", ""+bIsVisible);

        if (getDatabase().update("BonusPersonaggi", values1, conditionWhereNumAtt+"0", null) != 0) {
            return true;

        } else { //incremento fallito

            // altra prova: de-incremento del numero attivazioni da 1 a 0
            ContentValues values0 = new ContentValues();
            values0.put("numero_attivazioni", 0);

            if (getDatabase().update("BonusPersonaggi", values0, conditionWhereNumAtt+"1", null) != 0) { // azzera il contatore
                return false;

            } else return null; // non è potuto avvenire né un incremento né un de-incremento

        }
    }


    /**
     * Only bonus types 3 and 4 with a value other than -1 or 0 change data. The method always
     * returns null, whether or not a row was found.
     */
    public TrackedItem applyBonusById(final int idBopk) {
        Cursor bonusCursor = this.queryBonusRows(null, ""+idBopk);

        if (!bonusCursor.moveToFirst()) {
            bonusCursor.close();
            return null;
        }

        int idPg = bonusCursor.getInt(bonusCursor.getColumnIndex("p_pk"));
        int tipoBonus = bonusCursor.getInt(bonusCursor.getColumnIndex("tipo_bonus"));
        int valoreBonus = bonusCursor.getInt(bonusCursor.getColumnIndex("valore_bonus"));

        switch (tipoBonus) {
            case 3:
                if (valoreBonus != -1 && valoreBonus != 0) {
                    this.updateBonusCharacter(""+idBopk, valoreBonus, null, null, null, null, idPg, null);
                    this.updateTalentCharges(""+idBopk, valoreBonus, valoreBonus);
                }
                break;
            case 4:
                if (valoreBonus != -1 && valoreBonus != 0) {
                    this.updateBonusCharacter(""+idBopk, valoreBonus, null, null, null, null, idPg, null);
                    this.updateLevelsForKey(""+idBopk, valoreBonus, valoreBonus);
                }
                break;
        }

        // Runs for every bonus found, even when the switch did nothing.
        this.updateStackableItems(getDatabase());
        bonusCursor.close();
        return null;
    }


    public void createSpellbookTable(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} " +
                        "INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL, {5} INTEGER NOT NULL, {6} " +
                        "INTEGER NOT NULL, {7} INTEGER NOT NULL, {8} INTEGER NOT NULL, {9} STRING, {10} INTEGER, {11} " +
                        "INTEGER DEFAULT NULL, {12} INTEGER DEFAULT 0);", "LibroMagie", "_id", "id_pg",
                "id_magia", "id_tipoPg", "memoria_totale", "memoria_residua", "circolo", "ordine", "meta", "bopg_pk",
                "power_cost", "visibilm_utilizz"));
    }


    /**
     * Returns null when there are no characters at all. If the id stored in preferences (-1 if
     * unset) no longer exists, the value from countMatchingRows is returned instead.
     */
    public Integer getLastUsedCharacter(SharedPreferences settings) {
        Cursor personaggi = getLevelRows(-1, false, null, null, false, null);
        boolean esistePg = personaggi.moveToFirst();
        personaggi.close();
        if (esistePg) {
            int ultimoPg = settings.getInt("UltimoPgUtilizzato", -1); //l'ultimo usato dal device
            return !characterExists(ultimoPg) ? countMatchingRows("Personaggi", "id_pg") : ultimoPg; // se quest'ultimo pg non è più disponibile, ne usa un altro
        } else return null; // nessun pg esistente
    }


    public void resetMagicTypeLinks(int idTppk) {
        // -1 marks an active spell with no spell type. Rows already linked to idTppk are detached,
        // not deleted.
        String sql = "UPDATE Magie_Attive SET tp_pk = -1 WHERE tp_pk = "+idTppk;
        getDatabase().execSQL(sql);
    }


    /**
     * The class-specific cost in TipiMagie takes priority. LibroMagie.power_cost is used only if
     * that row is missing or NULL. The result is 0 if neither gives a value.
     */
    public int getSpellCost (int idMagia, int idTipoPg, int idLibroMagie) {
        int costo = 0;
        Cursor cursor = this.getReadableDb().rawQuery("SELECT costo_potere FROM TipiMagie WHERE id_magia = "+idMagia+ " AND id_tipoPg = "+idTipoPg, null);
        if (cursor.moveToFirst() && !cursor.isNull(0)) costo = cursor.getInt(0);
        else {
            // The first cursor is closed before the variable is reused, so it does not leak.
            cursor.close();
            cursor = this.getReadableDb().rawQuery("SELECT power_cost FROM LibroMagie WHERE _id = "+idLibroMagie, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) costo = cursor.getInt(0);
        }
        cursor.close();
        return costo;
    }



    /**
     * Returns -1 if no row has this _id.
     */
    public int getSoPk(String nomeTabella, int _id) {
        int sourceId = -1;
        final Cursor queryCursor = this.getReadableDb().query(nomeTabella, new String[] {"so_pk"}, "_id = " + _id, null, null, null, null);
        if (queryCursor.moveToFirst()) sourceId = queryCursor.getInt(0);
        queryCursor.close();
        return sourceId;
    }


    public Cursor getAbilityCursorByEdition(int edizioneInternalCode, String classAbil, String sourceFilter) {
        String sSpellQuery = "SELECT _id, nome, name_ascii" +
                " FROM Abilita WHERE edizione = "+edizioneInternalCode;
        // A case-folded substring match on the normalized ASCII name. Quotes are escaped because
        // the text is placed inside a SQL literal.
        sSpellQuery = (Utils.hasNonBlankText(classAbil)) ? sSpellQuery + " AND name_ascii LIKE '%"+Utils.escapeQuotes(Utils.removeAccents(classAbil))+"%'" : sSpellQuery;
        sSpellQuery += buildSoPkWhere(sourceFilter);

        sSpellQuery += " ORDER BY name_ascii";

        return this.getReadableDb().rawQuery(sSpellQuery, null);
    }


    public void updateDice(int _id, String newNome, String newFormula) {
        final String diceWhere = "_id = " + _id;

        final ContentValues diceValues = new ContentValues();
        diceValues.put("Nome", newNome);
        // name_ascii is recomputed with every rename so searches on it stay in step with Nome.
        diceValues.put("name_ascii", Utils.removeAccentsChars(newNome, false));
        diceValues.put("Formula", newFormula);
        // Milliseconds since the epoch.
        diceValues.put("last_modified", new Date().getTime());

        this.getDatabase().update("Dadi", diceValues, diceWhere, null);
    }


    public int deleteBonusesByIds(final ArrayList arrayToDelete) {
        // Deletes every character bonus whose bonus id is in the list and returns the number of
        // rows removed.
        final String sBopkInParams = "bo_pk IN ("+Utils.joinIntList(arrayToDelete)+")";
        return getDatabase().delete("BonusPersonaggi", sBopkInParams, null);
    }


    /**
     * Columns {0} to {37}. There are ten circles, 0 to 9, each with total and remaining charges.
     * tppk_specializzato and id_importazione default to -1.
     */
    public void createLevelsTable(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} " +
                        "INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL, {5} INTEGER DEFAULT 0, {6} " +
                        "INTEGER DEFAULT 0, {7} INTEGER DEFAULT 0, {8} INTEGER DEFAULT 0, {9} INTEGER DEFAULT 0, {10} " +
                        "INTEGER DEFAULT 0, {11} INTEGER DEFAULT 0, {12} INTEGER DEFAULT 0, {13} INTEGER DEFAULT 0, {14} " +
                        "INTEGER DEFAULT 0, {15} INTEGER DEFAULT -1, {16} INTEGER NOT NULL DEFAULT 0, {17} INTEGER DEFAULT 0, {18} " +
                        "INTEGER DEFAULT 0, {19} INTEGER DEFAULT 0, {20} INTEGER DEFAULT 0, {21} INTEGER DEFAULT 0, {22} " +
                        "INTEGER DEFAULT 0, {23} INTEGER DEFAULT 0, {24} INTEGER DEFAULT 0, {25} INTEGER DEFAULT 0, {26} " +
                        "INTEGER DEFAULT 0, {27} BOOLEAN NOT NULL DEFAULT FALSE, {28} TEXT, {29} INTEGER NOT NULL DEFAULT 0, {30} TEXT, {31} " +
                        "TEXT, {32} INTEGER NOT NULL DEFAULT 0, {33} TEXT, {34} TEXT NOT NULL DEFAULT 'intelligence', " +
                        "{35} BOOLEAN NOT NULL DEFAULT 'FALSE', {36} INTEGER NOT NULL DEFAULT 0, {37} INTEGER DEFAULT -1);",
                "Livelli", "_id", "ChiavePg",
                "ChiaveTipoPg", "Livello", "CaricheCircolo0",
                "CaricheCircolo1", "CaricheCircolo2",
                "CaricheCircolo3", "CaricheCircolo4",
                "CaricheCircolo5", "CaricheCircolo6",
                "CaricheCircolo7", "CaricheCircolo8",
                "CaricheCircolo9", "tppk_specializzato", "magie_preparabili_fifth",
                "CaricheResCircolo0", "CaricheResCircolo1",
                "CaricheResCircolo2", "CaricheResCircolo3",
                "CaricheResCircolo4", "CaricheResCircolo5",
                "CaricheResCircolo6", "CaricheResCircolo7",
                "CaricheResCircolo8", "CaricheResCircolo9",
                "spellbook_visibile", "spellbook_dc", "spellbook_dc_mod", "spellbook_dc_notes",
                "spellbook_attack", "spellbook_attack_mod", "spellbook_attack_notes",
                "spellbook_stat_di_riferimento", "spellbook_multiclass", "trucchetti_preparabili_fifth", "id_importazione"));
    }



    /**
     * Shares the same field as getReadableDb. A closed handle is reopened as writable with the
     * same passphrase.
     */
    public SQLiteDatabase getDatabase() {
        if (!this.database.isOpen())
            this.database = this.getWritableDatabase(interleaveCharSources());
        return this.database;
    }


    public void insertCharacterStat(int idPg, String personaggio, String tipoStatBonus, String statBonus, double valoreStatBonus, String common_key_pg_tipopg, boolean usaModificatore){
        ContentValues values1 = new ContentValues();
        values1.put("id_pg", idPg);
        values1.put("nome", personaggio);
        values1.put("name_ascii", Utils.removeAccentsChars(personaggio, false));
        values1.put("tipo_stat", tipoStatBonus);
        values1.put("valore_stat", statBonus);
        values1.put("modificatore_temp", valoreStatBonus);
        // A null key is stored as an empty note, not NULL.
        values1.put("note", (common_key_pg_tipopg == null) ? "" : common_key_pg_tipopg);
        // Booleans in this table are stored as the text "TRUE" or "FALSE".
        values1.put("proficienza", (usaModificatore) ? "TRUE" : "FALSE");

        getDatabase().insert("Personaggi", null, values1);
    }




    /**
     * For "#internal_...;" content types, every local row whose external id is not -1 is inserted
     * as an "ug_nome" conflict resolved as "3_mantieni". For other types, GestioneImport rows
     * marked "1_nuovo" are replaced under their own _id, with id_locale set to the local row that
     * has the same external id.
     */
    public void prepareImportConflict(String tipoContenuto, String nomeTabella, String colonnaIdLocale, String colonnaIdEsterno) {
        // i contenuti interni vengono inseriti come da mantenere, gli altri aggiornano le righe marcate come nuove
        boolean contenutoInterno = tipoContenuto.equals("#internal_bonuses;") || tipoContenuto.equals("#internal_inventory;") ||
                tipoContenuto.equals("#internal_talentipg;") || tipoContenuto.equals("#internal_magieattive;") ||
                tipoContenuto.equals("#internal_livellipg;");
        final String Query;
        if (contenutoInterno) {
            Query = "INSERT INTO GestioneImport (tipo_contenuto, id_esterno, problema, soluzione, id_locale)  SELECT '"
                    + tipoContenuto + "',  tabInterna." + colonnaIdEsterno
                    + ",  '" + "ug_nome" + "',  '" + "3_mantieni" + "',  tabInterna."
                    + colonnaIdLocale
                    + " FROM " + nomeTabella + " tabInterna WHERE tabInterna."
                    + colonnaIdEsterno + " <> -1";
        } else {
            // REPLACE keyed on tabImport._id overwrites the existing conflict rows rather than
            // adding new ones.
            Query = "REPLACE into GestioneImport (_id,tipo_contenuto, id_esterno, problema, soluzione, id_locale)  SELECT DISTINCT"
                    + " tabImport._id,tabImport.tipo_contenuto, tabImport.id_esterno, tabImport.problema, tabImport.soluzione, tabInterna."
                    + colonnaIdLocale + " FROM " + nomeTabella + " tabInterna, GestioneImport tabImport "
                    + " WHERE tabImport.tipo_contenuto = '" + tipoContenuto
                    + "'  AND tabImport.soluzione = '" + "1_nuovo" + "'"
                    + "  AND tabImport.id_esterno = tabInterna."
                    + colonnaIdEsterno;
        }
        getDatabase().execSQL(Query);

        // This must run after the query, because both branches join or filter on colonnaIdEsterno.
        resetColumn(nomeTabella, colonnaIdEsterno);
    }



    public int getMinSpellCost (int idMagia) {
        int costo = 0;
        // MIN always returns one row, with NULL when nothing matches, so the NULL check is what
        // yields 0. Unlike getSpellCostDescription, zero and negative costs are included here.
        Cursor cursor = this.getReadableDb().rawQuery("SELECT MIN (costo_potere) FROM TipiMagie WHERE id_magia = "+idMagia, null);
        if (cursor.moveToFirst() && !cursor.isNull(0)) costo = cursor.getInt(0);
        cursor.close();
        return costo;
    }



    public Cursor getCharacterCursor (Integer idMagia, String originalModel, boolean includeOrphans, Context newContext) {
        String bonusQuery = this.buildSourcesQuery(null, idMagia, originalModel, null,
                true, includeOrphans, false, newContext);
        return this.getReadableDb().rawQuery(bonusQuery, null);
    }


    public Cursor getSpellCursor (int bopkIfPresent, boolean selfBookSpell, String sIdRedondant) {
        String query = buildAbilityQuery(bopkIfPresent, selfBookSpell, sIdRedondant, null);
        return this.getReadableDb().rawQuery(query, null);
    }


    public void updateCharacterFlags(boolean hasAdvClasses, boolean hasCurrency, boolean hasFeats, boolean hasEnergyPoints, boolean bHasDiceProperties, boolean bHasDexterityPenalty, boolean bHasInitiative, boolean bHasActivations, boolean bHasAlignments) {
        applyUpgradeSteps(getDatabase(), hasAdvClasses, hasCurrency, hasFeats, hasEnergyPoints, bHasDiceProperties, bHasDexterityPenalty, bHasInitiative, bHasActivations, bHasAlignments);
    }


    /**
     * Reads the character and class type from the level row before anything is deleted. This
     * depends on queryLivelli returning the class type in column 0 and the character in column 1.
     */
    public void deleteLevel(final int idLivello, final boolean deletedLastLinked, final boolean deletedLastClass) {
        Cursor cursor = this.queryLivelli(idLivello);
        cursor.moveToFirst();
        int idPersonaggio = cursor.getInt(1);
        int idTipoPersonaggio = cursor.getInt(0);
        // Spellbook entries and class talents are removed while the ids are still known. The level
        // row itself goes last.
        deleteSpellbookEntries(idPersonaggio, idTipoPersonaggio);

        SQLiteDatabase database = getDatabase();

        database.delete("Talenti_Pg", "p_pk = ? AND tp_pk = ?", new String[]{""
                + idPersonaggio, "" + idTipoPersonaggio});

        database.delete("Livelli", "_id = ?",
                new String[]{String.valueOf(idLivello)});

        // Resets the specialized class link to -1 for this character and class.
        this.updateSpecializedTppk(idPersonaggio, idTipoPersonaggio, -1);

        // deletedLastLinked takes precedence. deletedLastClass is only checked when it is false.
        if (deletedLastLinked) clearImportData(true,true);
        else if (deletedLastClass) cleanupImport(false);
    }



    public void createSpellsTable(SQLiteDatabase database) {
        database.execSQL(MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} " +
                        "STRING NOT NULL, {3} STRING, {4} BOOLEAN NOT NULL, {5} STRING NOT NULL, {6} STRING NOT NULL, " +
                        "{7} STRING NOT NULL, {8} STRING NOT NULL, {9} STRING NOT NULL, {10} STRING NOT NULL, {11} " +
                        "INTEGER, {12} STRING NOT NULL, {13} STRING NOT NULL, {14} STRING, {15} STRING, {16} INTEGER, {17} " +
                        "BOOLEAN NOT NULL DEFAULT TRUE, {18} STRING, {19} INTEGER NOT NULL DEFAULT 0, {20} INTEGER " +
                        "DEFAULT -1, {21} INTEGER NOT NULL DEFAULT -1, {22} INTEGER DEFAULT -1, {23} STRING);",
                "Magie", "_id", "nome", "descrizione", "res_spell",
                "tempo_casting", "raggio_azione", "bersaglio", "durata",
                "tiro_salv", "stat_base", "id_dadi", "url_link", "colore", "scuola",
                "componenti", "power", "custom", "descrittori",
                "edizione", "id_importazione", "so_pk", "last_modified", "name_ascii"));
    }




    public boolean hasSpellbookEntry(int idMagia) {
        // meta is compared as quoted text. Any matching row is enough.
        String query = "SELECT _id FROM LibroMagie WHERE meta = '"+idMagia+"'"; // se ci fosse più di un'entry, non sarebbe importante
        Cursor cursor = getReadableDb().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }



    public void renameEntry(String sNewName, String sPrefIdOrOld) {
        saveSetting(getDatabase(), sNewName, sPrefIdOrOld);
    }


    /**
     * Returns -1 if there is no row. A NULL bopg_pk is read back as 0 by getInt.
     */
    public int getBopgPk(int _id) {
        int bopgPk = -1;
        Cursor cursor = this.getReadableDb().rawQuery("SELECT bopg_pk FROM LibroMagie WHERE _id = "+_id, null);
        if (cursor.moveToFirst()) bopgPk = cursor.getInt(0);
        cursor.close();
        return bopgPk;
    }


    public int countRecords() {
        return countBonusPersonaggi(this.getReadableDb());
    }


    public Cursor getAbilityCursorForClass(int idTipoPg, String idFeat, String profOnly, Context newContext) {
        String query = this.buildSourcesQuery(null, idTipoPg, idFeat, profOnly, false, false, true, newContext);
        return this.getReadableDb().rawQuery(query, null);
    }


    public Cursor getSpellCursorWithFlags(int _id, boolean onlyClassSpells, boolean selfBookSpell) {
        return queryLinkedClassi(getReadableDb(), false, _id, onlyClassSpells, selfBookSpell);
    }


    public void updateBonusMalus(final int __id, final int tipo_bonus, final int valoreBonus, final int circolo, final int livelloClasse,
                                 final boolean bGiornaliera, final int decrementoValoreBonus, String nota, boolean bVisibleByDefault,
                                 final int formulaResolutionMode, int nAttMinActivations, int nAttMaxActivations) {
        // definisci condizioni della query per il bonus di avanzamento modificato
        final String whereClausole = "_id = " + __id;

        // metti i nuovi valori per il bonus di avanzamento che sto modificando
        final ContentValues values = new ContentValues();

        // note_bonus is always written, so null becomes an empty string rather than SQL NULL.
        nota = (nota == null) ? "" : nota;

        values.put("valore_bonus", valoreBonus);
        values.put("circolo", circolo);

        values.put("default_visibility", ""+bVisibleByDefault);
        values.put("resolFormulaMode", formulaResolutionMode);
        // Minimum and maximum activations are stored as text.
        values.put("activ_mode_min", ""+nAttMinActivations);
        values.put("activ_mode_max", ""+nAttMaxActivations);

        values.put("livello_classe", livelloClasse);
        values.put("giornaliera", (bGiornaliera) ? "TRUE" : "FALSE");
        values.put("note_bonus", nota);
        values.put("differenza_set", decrementoValoreBonus);

        // modifica il bonus di avanzamento reale nel database
        this.getDatabase().update("BonusMalus", values, whereClausole, null);

        // After the row is saved, each type propagates its new value: 4 to spell memory, 3 to
        // spellbook charges, 8 to linked data. Other types need nothing more.
        switch (tipo_bonus) {
            case 4:
                this.applySpellMemory(__id, valoreBonus);
                break;
            case 3:
                this.refreshMagicBookCharges(__id, valoreBonus);
                break;
            case 8:
                this.reloadLinkedData();
                break;
        }
    }


    public void updateInventorySlot(int __id, int slot) {
        final String whereClausole = "_id = " + __id;
        final ContentValues values = new ContentValues();
        values.put("slot", slot);
        this.getDatabase().update("Inventari", values, whereClausole, null);
    }


    public void deleteNotes(String noteList, int idParentChar) {
        String whereClausole = "_id IN ("+noteList+")";
        this.getDatabase().delete("Note", whereClausole, null);
        // Marks the parent character as modified after its notes are deleted.
        markTableModified("Personaggi", ""+idParentChar);
    }


    /**
     * True if any of the character's levels belongs to a class with one of the four magic flags.
     * SQLite LIKE ignores ASCII case, so "true" also matches.
     */
    public boolean hasSpellcastingLevels(int idCharacter) {
        String magieLevels;
        String query = "SELECT Livelli._id FROM Livelli, TipiPg WHERE Livelli.ChiavePg = "+idCharacter+" AND Livelli.ChiaveTipoPg = "
                +"TipiPg._id AND (";
        // Each flag ends with OR so the four conditions chain. The last one closes the parenthesis
        // opened in the query prefix.
        magieLevels = "TipiPg.MagiaCariche  like 'TRUE' OR ";
        magieLevels += "TipiPg.MagiaCircoli  like 'TRUE' OR ";
        magieLevels += "TipiPg.MagiaDivina  like 'TRUE' OR ";
        magieLevels += "TipiPg.PoteriPsichici  like 'TRUE')";
        magieLevels = query + magieLevels;

        Cursor cursorHasMagip = this.getReadableDb().rawQuery(magieLevels, null);
        if (cursorHasMagip.moveToFirst()) {
            cursorHasMagip.close();
            return true;
        } else {
            cursorHasMagip.close();
            return false;
        }
    }


    public Cursor getBonusIdsByType (final String sTpPkCommaSeparated) {
        final String sBonusIdsQuery = "SELECT _id FROM BonusMalus WHERE "+
                "tp_pk IN ("+sTpPkCommaSeparated+")";

        return getReadableDb().rawQuery(sBonusIdsQuery, null);
    }


    /**
     * The column name is built from the circle number. Livelli only has CaricheResCircolo0 to
     * CaricheResCircolo9, so idCircoloSpell must be 0 to 9. Returns -1 if the character has no
     * level in that class.
     */
    public int getResCircoloCharges(final int idPersonaggio, final int idCircoloSpell, final int idTipoPersonaggio) {
        // cerca le cariche residue del circolo specificato per il personaggio e la classe
        int caricheResidue = -1;
        Cursor cursorPd = this.getReadableDb().rawQuery("SELECT CaricheResCircolo" + idCircoloSpell + " FROM Livelli WHERE ChiavePg = " + idPersonaggio
                + " AND ChiaveTipoPg = " + idTipoPersonaggio, null);
        if (cursorPd.moveToFirst()) caricheResidue = cursorPd.getInt(0);
        return caricheResidue;
    }


    /**
     * Returns 0 without touching the database when every optional argument is null. The
     * character's modified mark is updated only when idPgToNotify is given.
     */
    public int updateBonusCharacter(final String bopkList, Integer iCharges, String sName, String sNote, Integer numAttivazioni, Boolean bVisible, Integer idPgToNotify, DiceFormula formulaEditata) {
        final String bonusWhereClausole = "_id IN (" + bopkList + ")";

        final ContentValues bonusValues = new ContentValues();
        if (iCharges != null) bonusValues.put("cariche_res", iCharges);
        if (sName != null) bonusValues.put("nome", sName);
        if (sNote != null) bonusValues.put("descrizione", sNote);
        if (numAttivazioni != null) bonusValues.put("numero_attivazioni", numAttivazioni);
        if (bVisible != null) bonusValues.put("visibile", (bVisible) ? "TRUE" : "FALSE");
        if (formulaEditata != null) bonusValues.put("formula_prerisolta", formulaEditata.toFormulaString());

        if (bonusValues.size() == 0) return 0; // nulla da modificare in realtà

        // aggiorna il valore (e anche nota e nome)
        int changed = this.getDatabase().update("BonusPersonaggi", bonusValues, bonusWhereClausole, null);

        if (idPgToNotify != null) markTableModified("Personaggi", ""+idPgToNotify);

        return changed;
    }


    public void applyImportFix (String nomeTabella, String fieldCompleto, int parametroSostitutivo) {
        replaceSource(getDatabase(), nomeTabella, fieldCompleto, parametroSostitutivo);
    }


    //<editor-fold desc="QUERIES AND WRITES USED BY THE SCREENS">

    /** Query for one image stat (pg_icon, pg_background) of a character, as the image loader reads it. */
    public static String buildImmagineQuery(int characterId, String statType, boolean external) {
        return "SELECT immagine FROM " + (external ? "esterno." : "") + "Personaggi WHERE id_pg = " + characterId
                + " AND tipo_stat = " + DatabaseUtils.sqlEscapeString(statType);
    }


    /** Classes of a character with their levels, optionally with the specializations. */
    public Cursor getCharacterClasses(int characterId, boolean includeSpecializations) {
        return getReadableDb().rawQuery(buildSpecializedLevelsQuery(characterId, includeSpecializations), null);
    }


    /** Specializations (domains and prestige classes) linked to a class. */
    public Cursor getDomains(int classId, boolean includeNotSpecialized, boolean includeSpecialized) {
        return queryLinkedClassi(getReadableDb(), false, classId, includeNotSpecialized, includeSpecialized);
    }


    /** True when at least one prestige class is linked to the class. */
    public boolean hasPrestigeOption(int classId) {
        Cursor cursor = getDomains(classId, false, true);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }


    /** Prestige classes are stored with TppkCheVieneSpecializzato = 1. */
    public boolean isPrestigeClass(int classId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT TppkCheVieneSpecializzato FROM TipiPg WHERE _id = ?",
                new String[]{"" + classId});
        boolean prestige = cursor.moveToFirst() && cursor.getInt(0) == 1;
        cursor.close();
        return prestige;
    }


    public static String queryRoleName(SQLiteDatabase db, boolean external, int classId) {
        Cursor cursor = db.rawQuery("SELECT Nome FROM " + (external ? "esterno." : "") + "TipiPg WHERE _id = ?",
                new String[]{"" + classId});
        String name = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return name;
    }


    /** One class row (TipiPg), from the attached external database when external is set. */
    public static Cursor queryPlayerType(SQLiteDatabase db, boolean external, int classId) {
        return db.rawQuery("SELECT * FROM " + (external ? "esterno." : "") + "TipiPg WHERE _id = ?",
                new String[]{"" + classId});
    }


    /** One character's stat rows, from the attached external database when external is set. */
    public static Cursor buildCharacterCursor(SQLiteDatabase db, boolean external, int characterId) {
        return db.rawQuery("SELECT * FROM " + (external ? "esterno." : "") + "Personaggi WHERE id_pg = ? ORDER BY _id",
                new String[]{"" + characterId});
    }


    /**
     * Characters (id_pg, nome) whose classes belong to an edition and that have no stat of the
     * given type yet.
     */
    public static Cursor queryStatsByType(SQLiteDatabase db, int edition, String statType) {
        return db.rawQuery("SELECT DISTINCT tabPg.id_pg, tabPg.nome FROM Personaggi tabPg, Livelli, TipiPg"
                + " WHERE Livelli.ChiavePg = tabPg.id_pg AND Livelli.ChiaveTipoPg = TipiPg._id AND TipiPg.edizione = ?"
                + " AND NOT EXISTS (SELECT _id FROM Personaggi WHERE id_pg = tabPg.id_pg AND tipo_stat = ?)",
                new String[]{"" + edition, statType});
    }


    /** " AND alias.so_pk condition", or "" without a condition. */
    public static String buildSoPkAnd(String alias, String condition) {
        return buildTableSearchCondition(alias, condition);
    }


    public static String qualifyClause(String alias, String condition) {
        return buildTableSearchCondition(alias, condition);
    }


    public static String buildSoPkWhere(String condition) {
        return buildSearchCondition(condition);
    }


    /** Null when the two texts are equal, otherwise the first one. */
    public static String nullIfSame(String text, String other) {
        return text != null && text.equals(other) ? null : text;
    }


    /** The classes that can cast a spell: class id, circle, class name, link id, spell id, power cost, psionic flag. */
    public Cursor getSpellbookCursor(int spellId) {
        return getReadableDb().rawQuery("SELECT TipiMagie.id_tipoPg, TipiMagie.circolo, TipiPg.Nome, TipiMagie._id, TipiMagie.id_magia, TipiMagie.costo_potere, TipiPg.PoteriPsichici"
                + " FROM TipiMagie, TipiPg WHERE TipiMagie.id_tipoPg = TipiPg._id AND TipiMagie.id_magia = ? ORDER BY TipiMagie.circolo, TipiPg.Nome",
                new String[]{"" + spellId});
    }


    /** Level text and first circle of a spell, as buildMagicDescriptions gives them. */
    public String[] getSpellLevelInfo(Context context, int spellId, String spellName) {
        return buildMagicDescriptions(context, spellId, spellName, getReadableDb(), false);
    }


    /** Class of a spellbook entry, -1 when the entry is gone or has no class. */
    public int getSpellbookClassId(int spellbookId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT id_tipoPg FROM LibroMagie WHERE _id = ?", new String[]{"" + spellbookId});
        int classId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return classId < 0 ? -1 : classId;
    }


    /** Bonus (BonusPersonaggi id) that put a spellbook entry there, -1 for none. */
    public int getBonusSpellId(int spellbookId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT bopg_pk FROM LibroMagie WHERE _id = ?", new String[]{"" + spellbookId});
        int bonusId = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
        cursor.close();
        return bonusId;
    }


    /** Level of a character in a class, -1 without one. */
    public int getClassLevel(int characterId, int classId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT Livello FROM Livelli WHERE ChiavePg = ? AND ChiaveTipoPg = ?",
                new String[]{"" + characterId, "" + classId});
        int level = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return level;
    }


    /**
     * Class level a bonus spell is cast at: the livello_classe of its bonus, or the character's
     * level in the bonus' class; -1 when neither is known. classId limits the lookup when given.
     */
    public int getBonusClassLevel(int bonusId, int characterId, Integer classId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT tabBonus.livello_classe, tabBonus.tp_pk FROM BonusPersonaggi tabBonusPg, BonusMalus tabBonus"
                + " WHERE tabBonusPg.bo_pk = tabBonus._id AND tabBonusPg._id = ?", new String[]{"" + bonusId});
        int level = -1;
        if (cursor.moveToFirst()) {
            level = cursor.getInt(0);
            int bonusClass = classId != null ? classId : cursor.getInt(1);
            if (level == -1 && bonusClass > -1) level = getClassLevel(characterId, bonusClass);
        }
        cursor.close();
        return level;
    }


    /** Slots per circle (CaricheCircolo0..9) and remaining ones (CaricheResCircolo0..9) of a character's class. */
    public Cursor getSpellCharges(int characterId, int classId) {
        return getReadableDb().rawQuery("SELECT * FROM Livelli WHERE ChiavePg = ? AND ChiaveTipoPg = ?",
                new String[]{"" + characterId, "" + classId});
    }


    public Cursor getActiveSpell(int activeSpellId) {
        return getReadableDb().rawQuery("SELECT * FROM Magie_Attive WHERE _id = ?", new String[]{"" + activeSpellId});
    }


    public void removeFavoriteSpell(int characterId, String spellIds) {
        getDatabase().delete("Magie_Preferite", "p_pk = " + characterId + " AND m_pk IN (" + spellIds + ")", null);
        markTableModified("Personaggi", "" + characterId);
    }


    /** True when the character has the class and the class casts spells. */
    public boolean isKnownBy(int characterId, int classId, boolean castersOnly) {
        if (getClassLevel(characterId, classId) == -1) return false;
        return !castersOnly || hasClassSpells(classId);
    }


    /** True when the class casts spells (charges, circles, divine or psionic). */
    public boolean hasClassSpells(int classId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT _id FROM TipiPg WHERE _id = ? AND (MagiaCariche LIKE 'TRUE'"
                + " OR MagiaCircoli LIKE 'TRUE' OR MagiaDivina LIKE 'TRUE' OR PoteriPsichici LIKE 'TRUE')", new String[]{"" + classId});
        boolean casts = cursor.moveToFirst();
        cursor.close();
        return casts;
    }


    /** Psionic classes pay spells with points instead of slots. */
    public boolean isPointsBased(int classId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT PoteriPsichici FROM TipiPg WHERE _id = ?", new String[]{"" + classId});
        boolean points = cursor.moveToFirst() && "TRUE".equalsIgnoreCase(cursor.getString(0));
        cursor.close();
        return points;
    }


    /** Classes with charges per circle (MagiaCariche or MagiaCircoli). */
    public boolean hasCircleCharges(int classId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT _id FROM TipiPg WHERE _id = ? AND (MagiaCariche LIKE 'TRUE' OR MagiaCircoli LIKE 'TRUE')",
                new String[]{"" + classId});
        boolean charges = cursor.moveToFirst();
        cursor.close();
        return charges;
    }


    /** Divine casters prepare again on a full rest, so their book memory is not refilled. */
    public boolean skipsMemoryReset(int classId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT MagiaDivina FROM TipiPg WHERE _id = ?", new String[]{"" + classId});
        boolean divine = cursor.moveToFirst() && "TRUE".equalsIgnoreCase(cursor.getString(0));
        cursor.close();
        return divine;
    }


    public boolean clearsMemoryOnRest(int classId) {
        return skipsMemoryReset(classId);
    }


    /** The distinct values of one column of a table, for the value pickers. */
    public Cursor queryValues(String table, String column) {
        return getReadableDb().rawQuery("SELECT DISTINCT " + column + " FROM " + table + " WHERE " + column + " IS NOT NULL AND "
                + column + " <> '' ORDER BY " + column, null);
    }


    /** Spells of an edition whose name contains the search text (all with none); sourceFilter limits the sources. */
    public Cursor searchSpellsByName(int edition, String search, String sourceFilter) {
        String query = "SELECT _id, nome, descrizione, name_ascii FROM Magie WHERE edizione = " + edition;
        String[] args = null;
        if (AppUtils.hasNonBlankText(search)) {
            query += " AND name_ascii LIKE ?";
            args = new String[]{"%" + AppUtils.removeAccents(search) + "%"};
        }
        return getReadableDb().rawQuery(query + buildSoPkWhere(sourceFilter) + " ORDER BY name_ascii", args);
    }


    /** Dice formula row (Nome, Formula, Standalone) by id. */
    public Cursor queryDice(int diceId) {
        return getReadableDb().rawQuery("SELECT _id, Nome, Formula, Standalone FROM Dadi WHERE _id = ?", new String[]{"" + diceId});
    }


    /** Sum of skill ranks of a character, limited to the skills of the given sources clause when given. */
    public int queryIntByQuery(int characterId, String condition) {
        // The sources condition (e.g. "IN (1)") applies to the skill's so_pk, as in buildAbilityQuery.
        Cursor cursor = getReadableDb().rawQuery("SELECT SUM(tabAbiPg.gradi) FROM AbilitaPg tabAbiPg, Abilita tabAbi WHERE tabAbiPg.p_pk = ?"
                + " AND tabAbiPg.ab_pk = tabAbi._id" + qualifyClause("tabAbi", condition), new String[]{"" + characterId});
        int total = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return total;
    }


    /** An integer column of the row where keyColumn = keyValue, -1 when there is none. */
    public int queryIntValue(boolean external, String table, String column, String keyColumn, String keyValue) {
        return getIntField(external, table, column, keyColumn, keyValue);
    }


    /** Source (so_pk) of a record, -1 when there is none. */
    public int getRecordSourceId(String table, int recordId) {
        return getIntField(false, table, "so_pk", "_id", "" + recordId);
    }


    public void deleteImportEntry(String contentType, int externalId) {
        getDatabase().delete("GestioneImport", "tipo_contenuto = ? AND id_esterno = ?", new String[]{contentType, "" + externalId});
    }


    /**
     * Sources of an edition whose name contains the filter, for the source pickers; sourcesClause
     * is the screen's source condition (e.g. "IN (1,2)") applied to the source ids.
     */
    public Cursor getSourcesFilterCursor(int editionId, String filter, String sourcesClause, Context context) {
        String query = "SELECT _id, nome, locale, descrizione, name_ascii FROM Sources WHERE ed_pk = " + editionId;
        String[] args = null;
        if (AppUtils.hasNonBlankText(filter)) {
            query += " AND name_ascii LIKE ?";
            args = new String[]{"%" + AppUtils.removeAccents(filter) + "%"};
        }
        if (AppUtils.hasNonBlankText(sourcesClause)) query += " AND _id " + sourcesClause;
        return getReadableDb().rawQuery(query + " ORDER BY name_ascii", args);
    }


    /** Name of a character bonus (its own, else the item, feat, spell or class it comes from) and, when asked, its description. */
    public String[] listIds(int bonusId, boolean withDescription) {
        return getBonusInfo(getReadableDb(), bonusId, withDescription);
    }


    /** The ids of the parent rows (parentTable) of the given rows of table, comma-separated: see buildIdListFilter. */
    public String joinNames(ArrayList ids, String table, String parentTable) {
        return buildIdListFilter(ids, table, parentTable);
    }


    /** Spell slots per circle of a spellbook class: writes charges and refills the remaining ones. */
    public void saveSpellSlots(int characterId, int classId, int[] charges) {
        ContentValues values = new ContentValues();
        for (int circle = 0; circle < 10 && circle < charges.length; circle++) {
            values.put("CaricheCircolo" + circle, charges[circle]);
            values.put("CaricheResCircolo" + circle, charges[circle]);
        }
        getDatabase().update("Livelli", values, "ChiavePg = ? AND ChiaveTipoPg = ?", new String[]{"" + characterId, "" + classId});
        markTableModified("Personaggi", "" + characterId);
    }


    /** Companion link of a character: a pg_companion_of stat holding the owner's id. */
    public void setCompanionValue(int characterId, int ownerId) {
        getDatabase().delete("Personaggi", "id_pg = ? AND tipo_stat = 'pg_companion_of'", new String[]{"" + characterId});
        ContentValues values = new ContentValues();
        values.put("id_pg", characterId);
        values.put("nome", getCharacterNameById(characterId));
        values.put("tipo_stat", "pg_companion_of");
        values.put("valore_stat", "" + ownerId);
        values.put("modificatore_temp", 0);
        values.put("note", "");
        getDatabase().insert("Personaggi", null, values);
    }


    private String getCharacterNameById(int characterId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT nome FROM Personaggi WHERE id_pg = ? LIMIT 1", new String[]{"" + characterId});
        String name = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return name;
    }


    /** After a character is saved: the data linked to its classes, feats and items is brought up to date. */
    public void reloadLinkedData() {
        updateCharacterFlags(true, true, true, true, true, true, true, true, true);
    }


    public void commitPendingChanges() {
        applyBonusRefresh(getDatabase());
    }


    public void deleteCharactersByIds(String characterIds) {
        deleteCharacters(getDatabase(), characterIds);
    }

    //</editor-fold>


    //<editor-fold desc="UPGRADE STEPS, BONUS STATE AND HELPERS">

    /** Adds a column when the table exists and does not have it yet, so each upgrade step can run once on any old schema. */
    private static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String definition) {
        if (!tableExists(db, table)) return;
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean found = false;
        while (cursor.moveToNext()) {
            if (column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) found = true;
        }
        cursor.close();
        if (!found) db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + definition + ";");
    }


    private static void addLegacyColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "Personaggi", "note", "TEXT NOT NULL DEFAULT ''");
        addColumnIfMissing(db, "Personaggi", "modificatore_temp", "INTEGER NOT NULL DEFAULT 0");
    }


    private static void addSpellbookVersionColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "LibroMagie", "ordine", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "LibroMagie", "meta", "STRING");
    }


    private static void addDefaultColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "Talenti", "custom", "BOOLEAN NOT NULL DEFAULT 'TRUE'");
        addColumnIfMissing(db, "Oggetti", "custom", "BOOLEAN NOT NULL DEFAULT 'TRUE'");
        addColumnIfMissing(db, "Magie", "custom", "BOOLEAN NOT NULL DEFAULT 'TRUE'");
    }


    private static void addPlayerColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "Personaggi", "proficienza", "BOOLEAN NOT NULL DEFAULT 'FALSE'");
        addColumnIfMissing(db, "Personaggi", "immagine", "BLOB");
    }


    /** Spellbook rows point at the class they belong to and at the bonus that granted them. */
    private static void migrateSpellRows(SQLiteDatabase db) {
        addColumnIfMissing(db, "LibroMagie", "bopg_pk", "INTEGER");
        if (tableExists(db, "LibroMagie"))
            db.execSQL("DELETE FROM LibroMagie WHERE id_pg NOT IN (SELECT DISTINCT id_pg FROM Personaggi)");
    }


    private static void addMagicBookColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "LibroMagie", "memoria_totale", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "LibroMagie", "memoria_residua", "INTEGER NOT NULL DEFAULT 0");
    }


    private static void addNoteColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "Note", "Ordine", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "Note", "Colore", "STRING");
    }


    private static void addBonusDisabledColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "BonusPersonaggi", "numero_attivazioni", "INTEGER NOT NULL DEFAULT 0");
    }


    private static void addBonusDisabledColumns2(SQLiteDatabase db) {
        addColumnIfMissing(db, "BonusPersonaggi", "nome", "STRING");
        addColumnIfMissing(db, "BonusPersonaggi", "descrizione", "STRING");
    }


    private static void addNoteTagColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "Talenti_Pg", "descrizione_istanza_feat", "STRING");
        addColumnIfMissing(db, "Talenti_Pg", "livello_istanza_feat", "INTEGER DEFAULT 0");
    }


    private static void addCharacterSlots(SQLiteDatabase db) {
        addColumnIfMissing(db, "Inventari", "slot", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "Inventari", "stackable", "BOOLEAN NOT NULL DEFAULT 'TRUE'");
    }


    /** Sources (step 87) replace the old per-table source text: every content row gets so_pk -1 until assigned. */
    private static void migrateSourceColumns(Context context, SQLiteDatabase db) {
        for (String table : new String[]{"TipiPg", "Talenti", "Abilita", "Magie", "Oggetti"}) {
            addColumnIfMissing(db, table, "so_pk", "INTEGER NOT NULL DEFAULT -1");
            addColumnIfMissing(db, table, "last_modified", "INTEGER DEFAULT -1");
        }
        addColumnIfMissing(db, "Dadi", "last_modified", "INTEGER DEFAULT -1");
    }


    /** Stats without a selection flag count as selected. */
    private static void migrateSelectedIds(SQLiteDatabase db) {
        if (tableExists(db, "Personaggi"))
            db.execSQL("UPDATE Personaggi SET stat_selezionata = 'TRUE' WHERE stat_selezionata IS NULL");
    }


    private static void addActivationModeMinMax(SQLiteDatabase db) {
        addColumnIfMissing(db, "BonusMalus", "activ_mode_min", "INTEGER DEFAULT -1");
        addColumnIfMissing(db, "BonusMalus", "activ_mode_max", "INTEGER DEFAULT -1");
    }


    /** The last columns of schema 105 that no earlier step adds. */
    private static void addRemainingColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "Magie_Attive", "id_importazione", "INTEGER DEFAULT -1");
        addColumnIfMissing(db, "Livelli", "id_importazione", "INTEGER DEFAULT -1");
        addColumnIfMissing(db, "BonusPersonaggi", "id_importazione", "INTEGER DEFAULT -1");
        addColumnIfMissing(db, "Inventari", "id_importazione", "INTEGER DEFAULT -1");
        addColumnIfMissing(db, "Talenti_Pg", "id_importazione", "INTEGER DEFAULT -1");
        addColumnIfMissing(db, "BonusMalus", "tm_pk", "INTEGER DEFAULT -1");
        addColumnIfMissing(db, "BonusPersonaggi", "formula_prerisolta", "STRING");
    }


    /** Recomputes the bonus state of every character from its inventory, defaults and classes. */
    private static void refreshPgBonuses(SQLiteDatabase db, boolean inventory, boolean defaults, boolean classes) {
        applyUpgradeSteps(db, inventory, defaults, classes, false, false, false, false, false, false);
    }


    private static void applyBonusRefresh(SQLiteDatabase db) {
        applyUpgradeSteps(db, true, true, true, true, true, false, false, true, true);
    }


    /** Refreshes the bonuses (all sources when full) and returns how many character bonuses are active. */
    private static int computeBonusState(SQLiteDatabase db, boolean full, boolean rebalance) {
        applyUpgradeSteps(db, full, full, full, true, full, false, false, full, rebalance);
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM BonusPersonaggi WHERE numero_attivazioni > 0", null);
        int active = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return active;
    }


    /**
     * Feats granted by bonuses take their total charges from the granting bonus; full refills the
     * remaining charges too, onlyActive limits it to bonuses with activations.
     */
    private static void updateTalentCharges(SQLiteDatabase db, boolean full, boolean onlyActive) {
        String source = "(SELECT tabBonus.valore_bonus FROM BonusMalus tabBonus, BonusPersonaggi tabBonusPg WHERE tabBonus._id = tabBonusPg.bo_pk"
                + " AND tabBonusPg._id = Talenti_Pg.bopg_pk" + (onlyActive ? " AND tabBonusPg.numero_attivazioni > 0" : "") + ")";
        db.execSQL("UPDATE Talenti_Pg SET cariche_tot = " + source + (full ? ", cariche_res = " + source : "")
                + " WHERE origine = 5 AND bopg_pk > -1 AND " + source + " IS NOT NULL");
    }


    /** Pre-resolved formulas of bonuses that are no longer active are dropped, so they resolve again on use. */
    private static void clearPreresolvedFormulas(SQLiteDatabase db) {
        db.execSQL("UPDATE BonusPersonaggi SET formula_prerisolta = NULL WHERE numero_attivazioni < 1");
    }


    /** {name, note} a character bonus row overrides, null where it keeps the bonus' own. */
    private static String[] readBonusLabels(Cursor cursor) {
        int name = cursor.getColumnIndex("nome");
        int note = cursor.getColumnIndex("descrizione");
        return new String[]{name >= 0 ? cursor.getString(name) : null, note >= 0 ? cursor.getString(note) : null};
    }


    /**
     * Removes the stat rows of one type of a character whose value is the given one (every row of
     * the type with allOfType); each non-null filter (note, temporary modifier, proficiency,
     * selection) narrows the rows removed.
     */
    private static void removeCharacterStat(SQLiteDatabase db, int characterId, String statType, String value, String note,
                                            Integer tempModifier, Boolean proficient, Boolean selected, boolean allOfType) {
        ArrayList<String> args = new ArrayList<>();
        String where = "id_pg = " + characterId + " AND tipo_stat = ?";
        args.add(statType);
        if (!allOfType) { where += " AND valore_stat = ?"; args.add(value); }
        if (note != null) { where += " AND note = ?"; args.add(note); }
        if (tempModifier != null) where += " AND modificatore_temp = " + tempModifier;
        if (proficient != null) where += " AND UPPER(proficienza) = '" + (proficient ? "TRUE" : "FALSE") + "'";
        if (selected != null) where += " AND UPPER(stat_selezionata) = '" + (selected ? "TRUE" : "FALSE") + "'";
        db.delete("Personaggi", where, args.toArray(new String[0]));
    }


    /** Removes one stat row (e.g. an image) of a character. */
    public void deleteStat(int characterId, String statType) {
        getDatabase().delete("Personaggi", "id_pg = ? AND tipo_stat = ?", new String[]{"" + characterId, statType});
    }


    /** Total memory of a character's spellbook for a class and circle, -1 when the class has no level row. */
    public int getTotalMemory(int characterId, int circle, int classId) {
        return getIntField(false, "Livelli", "CaricheCircolo" + circle, "ChiavePg = " + characterId + " AND ChiaveTipoPg", "" + classId);
    }


    public int getResidualMemory(int characterId, int circle, int classId) {
        return getIntField(false, "Livelli", "CaricheResCircolo" + circle, "ChiavePg = " + characterId + " AND ChiaveTipoPg", "" + classId);
    }


    /** A use of an item consumed by a bonus: its bonus row loses the used charges (never below 0). */
    private void registerUse(int bonusId, int amount) {
        getDatabase().execSQL("UPDATE BonusPersonaggi SET cariche_res = MAX(0, cariche_res - ?) WHERE _id = ?",
                new Object[]{amount, bonusId});
    }


    /** Name of a spell, null when there is none. */
    private String getSpellbookSummary(int spellId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT nome FROM Magie WHERE _id = ?", new String[]{"" + spellId});
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }


    /**
     * The feats' counterpart of insertSpellBonuses and insertClassBonuses: every feat of a character
     * gets the character rows of its bonuses; returns how many were added when counted.
     */
    public int countAvailableSpells(boolean updateBonuses, boolean countInserted) {
        return insertMissingTalentBonuses(getDatabase(), updateBonuses, countInserted);
    }


    /** The stat types (tipo_stat) a character has; onlySelected keeps the selected ones. */
    private static String[] loadStringArray(SQLiteDatabase db, int characterId, boolean onlySelected) {
        Cursor cursor = db.rawQuery("SELECT DISTINCT tipo_stat FROM Personaggi WHERE id_pg = ?"
                + (onlySelected ? " AND UPPER(stat_selezionata) = 'TRUE'" : ""), new String[]{"" + characterId});
        String[] types = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) types[i] = cursor.getString(0);
        cursor.close();
        return types;
    }


    /** Query for an integer value of a character's stat, the stat type given as key. */
    private String buildIntQuery(int characterId, String statType) {
        return "SELECT CAST(valore_stat AS INTEGER) FROM Personaggi WHERE id_pg = " + characterId + " AND tipo_stat = "
                + DatabaseUtils.sqlEscapeString(statType);
    }


    /** Routine clean-up: orphan bonuses, spellbook rows and dice are removed and the file compacted. */
    private void maintainDatabase(SQLiteDatabase db) {
        cleanOrphanBonuses(db, true, true, false);
        deleteOrphanDadi();
        db.rawExecSQL("VACUUM;");
    }


    /** Empties the import table and, with clearData, drops the import ids left on the imported rows. */
    private static void cleanupImportTables(SQLiteDatabase db, boolean clearData) {
        db.delete("GestioneImport", null, null);
        if (!clearData) return;
        for (String table : new String[]{"TipiPg", "Talenti", "Abilita", "Magie", "Oggetti", "Dadi", "Sources"}) {
            if (tableExists(db, table)) db.execSQL("UPDATE " + table + " SET id_importazione = -1");
        }
    }


    /** After an import: character bonuses, feats and spellbook rows left without their source are removed. */
    public void cleanupOrphanRecords() {
        SQLiteDatabase db = getDatabase();
        cleanOrphanBonuses(db, true, true, false);
    }


    /** Query over one content table (BonusTableContract.CATEGORIES[category]) with an optional condition. */
    private String buildFilteredQuery(String columns, String condition, int category, String extraCondition) {
        String query = "SELECT " + (columns != null ? columns : "*") + " FROM " + BonusTableContract.CATEGORIES[category] + " WHERE 1 = 1";
        if (AppUtils.hasNonBlankText(condition)) query += " AND " + condition;
        if (AppUtils.hasNonBlankText(extraCondition)) query += " AND " + extraCondition;
        return query + " ORDER BY name_ascii";
    }


    /** Query for one row of a table: the listed columns of the row whose idColumn is id. */
    private String buildListQuery(int id, String table, String idColumn, String columns, String orderBy, String condition) {
        return "SELECT " + (AppUtils.hasNonBlankText(columns) ? columns : "*") + " FROM " + table + " WHERE " + idColumn + " = " + id
                + (AppUtils.hasNonBlankText(condition) ? " AND " + condition : "")
                + (AppUtils.hasNonBlankText(orderBy) ? " ORDER BY " + orderBy : "");
    }


    /** Hit points regained on a rest: one per character level. */
    private int getRestHealing(int characterId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT SUM(Livello) FROM Livelli WHERE ChiavePg = ?", new String[]{"" + characterId});
        int healing = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return healing;
    }


    /** The stat rows of a character; onlySelected keeps the selected ones. */
    private Cursor getCharacterEntries(int characterId, boolean onlySelected) {
        return getReadableDb().rawQuery("SELECT * FROM Personaggi WHERE id_pg = ?"
                + (onlySelected ? " AND UPPER(stat_selezionata) = 'TRUE'" : "") + " ORDER BY _id", new String[]{"" + characterId});
    }


    /**
     * Value of a character's stat for a dice formula: the stored value, plus the temporary
     * modifier unless skipManual, plus (for stats) the active bonuses on it; requireBase10 turns
     * an ability score into its modifier. Names already in ignoreList are not counted again.
     */
    public int getStatValue(int characterId, String statName, int dieType, boolean requireBase10, boolean isStat, boolean skipManual,
                            boolean allowHits, ArrayList ignoreList, String sceneSql, CharacterSheet sheet) {
        String[] values = getStatValues(getReadableDb(), characterId, statName);
        int value = AppUtils.parseIntOr(0, values[0]);
        if (!skipManual) value += AppUtils.parseIntOr(0, values[1]);
        if (isStat) value += computeTotalValue(context, getReadableDb(), characterId, false, statName, ignoreList, sceneSql, sheet, sheet);
        return requireBase10 ? Math.floorDiv(value - 10, 2) : value;
    }


    /** Strikes spellbook entries through (visibilm_utilizz 1) or back (0). */
    public void toggleStrikethrough(String table, ArrayList<Integer> ids) {
        if (ids == null || ids.isEmpty()) return;
        getDatabase().execSQL("UPDATE " + table + " SET visibilm_utilizz = CASE WHEN visibilm_utilizz = 1 THEN 0 ELSE 1 END WHERE _id IN ("
                + AppUtils.joinIntList(ids) + ")");
    }


    /** Feat (Talenti id) of a character's feat instance, -1 when the instance is gone. */
    public int getFeatPkFromInstance(int featInstanceId) {
        return getIntField(false, "Talenti_Pg", "ta_pk", "_id", "" + featInstanceId);
    }

    //</editor-fold>


    /**
     * Characters (id_pg, nome) whose classes belong to an edition (any with -1), from the attached
     * external database when external is set; includeIds and excludeIds are id lists, companions
     * (characters with a pg_companion_of stat) only with includeCompanions, nameFilter a LIKE text.
     */
    public static Cursor queryCharacters(SQLiteDatabase db, int edition, boolean external, String includeIds, String excludeIds,
                                         boolean includeCompanions, String nameFilter) {
        String prefix = external ? "esterno." : "";
        String query = "SELECT DISTINCT tabPg.id_pg, tabPg.nome FROM " + prefix + "Personaggi tabPg WHERE 1 = 1";
        if (edition > -1) query += " AND tabPg.id_pg IN (SELECT Livelli.ChiavePg FROM " + prefix + "Livelli Livelli, " + prefix
                + "TipiPg TipiPg WHERE Livelli.ChiaveTipoPg = TipiPg._id AND TipiPg.edizione = " + edition + ")";
        if (includeIds != null) query += " AND tabPg.id_pg IN (" + includeIds + ")";
        if (excludeIds != null) query += " AND tabPg.id_pg NOT IN (" + excludeIds + ")";
        if (!includeCompanions) query += " AND tabPg.id_pg NOT IN (SELECT id_pg FROM " + prefix + "Personaggi WHERE tipo_stat = 'pg_companion_of')";
        String[] args = null;
        if (AppUtils.hasNonBlankText(nameFilter)) {
            query += " AND tabPg.nome LIKE ?";
            args = new String[]{"%" + nameFilter + "%"};
        }
        return db.rawQuery(query + " ORDER BY tabPg.id_pg", args);
    }


    // Dice formulas live in Dadi; onCreate passes the context like the other seeded tables.
    public void createDiceTable(Context context, SQLiteDatabase database) {
        createDadiTable(database);
    }


    // Coins are Oggetti rows of tipo 4 that createObjectsTable inserts for editions 0 and 1; this
    // creates the Edizioni table they refer to, with its two built-in rows.
    public void createCurrencyTable(SQLiteDatabase database) {
        createEdizioniTable(context, database);
    }


    // Indexes on the character keys that most queries join or filter on.
    public static void createIndexes(SQLiteDatabase database) {
        String[][] indexes = {{"Personaggi", "id_pg"}, {"Livelli", "ChiavePg"}, {"LibroMagie", "id_pg"},
                {"Inventari", "p_pk"}, {"Talenti_Pg", "p_pk"}, {"AbilitaPg", "p_pk"},
                {"BonusPersonaggi", "p_pk"}, {"BonusMalus", "og_pk"}, {"TipiMagie", "id_magia"}};
        for (String[] index : indexes) {
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_" + index[0] + "_" + index[1] + " ON " + index[0] + " (" + index[1] + ");");
        }
    }


    /**
     * SQLCipher native libraries must be loaded before any database is opened, so loadLibs comes
     * before getWritableDatabase. Raising the version number 105 makes onUpgrade run on existing
     * installs.
     */
    private CharacterDatabase(Context context) {
        super(context, "CharacterManager.db", null, 105);
        this.context = context;
        SQLiteDatabase.loadLibs(context);
        this.database = getWritableDatabase(interleaveCharSources());
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        createCharactersTable(database);
        createClassTypesTable(database);
        createLevelsTable(database);
        createActiveSpellsTable(database);
        createSpellsTable(database);
        createSpellbookTable(database);
        createTalentsTable(database);
        createCharacterTalentsTable(database);
        createAbilitiesTable(database);
        createCharacterAbilitiesTable(database);
        createSpellTypesTable(database);
        createInventoryTable(database);
        createBonusMalusTable(database);
        createCharacterBonusesTable(database);
        createObjectsTable(database);
        createNotesTable(database);
        createSettingsTable(database);
        createSourcesTable(database);
        createDiceTable(context, database);
        createImportTable(database);
        createCurrencyTable(database);
        createFavoriteSpellsTable(database);
        createSpecializzazioniTable(database);
        // Indexes are created last, after every table they refer to exists.
        createIndexes(database);
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        upgradeDatabase(context, database, oldVersion, newVersion, false);
    }
}
