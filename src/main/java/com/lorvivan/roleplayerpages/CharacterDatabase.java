package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

    private static CharacterDatabase instance = null;

    private static String databaseName = FormatEngine.RULE_LINE;

    /**
     * Maps each content table to the column holding its edition. Dadi has no such column, and
     * Sources uses ed_pk.
     */
    public static final HashMap<String, String> editionColumns = new HashMap<String, String>()
    {{
        put("Sources", "ed_pk");
        put("TipiPg", "edizione");
        put("Talenti", "edizione");
        put("Abilita", "edizione");
        put("Magie", "edizione");
        put("Oggetti", "edizione");
        put("Dadi", null);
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

    public static String buildDiceQuery(Boolean standalone) {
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
                + Utils.joinIntsComma(BonusTableContract.DICE_BONUS_TYPES)
                + ") AND tabContenuti.valore_bonus = tabDadi._id)                            OR (tabContenuti.tipo_bonus IN ("
                + Utils.joinIntsComma(BonusTableContract.NEGATIVE_DICE_BONUS_TYPES)
                + ") AND tabContenuti.valore_bonus = tabDadi._id * -1)                            )" + filter
                + ") SELECT * FROM ChildMagie  UNION SELECT * FROM ChildTalenti  UNION SELECT * FROM ChildBonus ),  ChildUncategorized as (SELECT tabDadi._id, tabDadi.Nome, tabDadi.Formula,                         null as quanti,0 as recycler_tipo_gruppo_o_figlio, 2 as ORDINE                         FROM Dadi tabDadi                          WHERE tabDadi._id NOT IN (SELECT _id FROM righeCategorizzate)                          "
                + filter + ") SELECT * FROM ChildUncategorized ";
        Utils.logDebug(query);
        return query;
    }

    public static int countSpellTypes(SQLiteDatabase db, boolean external, int classId) {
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
        return queryTableRows(db, "Talenti", condition);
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
    private static void addBonusSpellsToSpellbook(SQLiteDatabase db, boolean fromItems, boolean fromFeats, boolean fromClasses) {
        String filter = "";
        // The filter is built only when at least one origin is excluded. With all three true no
        // filter is added. With all three false nothing is appended either, so the filter stays
        // empty and bonuses of every origin are copied.
        if ((!fromItems || !fromFeats || !fromClasses) && (!fromItems || !fromFeats || !fromClasses)) {
            if (fromItems)
                filter = Utils.appendCondition("", "tabBonus.og_pk > -1");
            if (fromFeats)
                filter = Utils.appendCondition(filter, "tabBonus.ta_pk > -1");
            if (fromClasses)
                filter = Utils.appendCondition(filter, "tabBonus.tp_pk > -1");
            if (Utils.hasNonBlankText(filter))
                filter = " AND ( " + filter + " ) ";
        }
        // The NOT EXISTS check on bopg_pk skips character bonuses that already have a spellbook
        // row, so running this again never duplicates entries. Only bonuses with at least one
        // activation are copied, and every copied row gets class id -1 and order 0.
        db.execSQL("INSERT INTO LibroMagie (id_pg,id_magia,id_tipoPg,memoria_totale,memoria_residua,circolo,ordine,meta,bopg_pk)SELECT  tabBonusPg.p_pk id_pg,  tabBonus.chiave_bonus id_magia,  -1 id_tipoPg,  tabBonus.valore_bonus memoria_totale,  tabBonusPg.cariche_res memoria_residua,  tabBonus.circolo circolo,  0 ordine,  NULL meta,  tabBonusPg._id chiaveBonusPg FROM  BonusMalus tabBonus,  BonusPersonaggi tabBonusPg WHERE \ttabBonus.tipo_bonus = 4 AND \ttabBonus._id = tabBonusPg.bo_pk AND \ttabBonusPg.numero_attivazioni > 0 "
                + filter + " AND NOT EXISTS (SELECT 'topomao' FROM LibroMagie WHERE bopg_pk = chiaveBonusPg)");
    }

    public static String buildBonusDescription(SQLiteDatabase db, boolean davvero, Context context, int tipoBonus, int chiaveBonus, int valoreBonus, int idOriginTable) {
        return describeBonuses(db, davvero, context, tipoBonus, chiaveBonus, valoreBonus, idOriginTable, true, true, true, true, true, true, true, false, false);
    }

    public static String getClassNameForLevel(SQLiteDatabase db, int levelId) {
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
        setSetting(db, "VersioneContenuti", "0");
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
                idProp = SheetActivity.getOriginLabel(context, ownerId);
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

    public static String describeBonuses(SQLiteDatabase db, boolean davvero, Context context, int tipoBonus, int chiaveBonus, int valoreBonus, int idOriginTable,
            boolean cantrips, boolean sessione, boolean unHitMod, boolean selTipoBMClasseFisso, boolean selTipoBMclassico, boolean ridEl, boolean ridConsumo, boolean spesso, boolean categoria) {
        String description = "";
        Cursor cursor = queryBonusMalus(db, davvero, "" + tipoBonus, "" + chiaveBonus, "" + valoreBonus, "" + idOriginTable,
                cantrips, sessione, unHitMod, selTipoBMClasseFisso, selTipoBMclassico, ridEl, ridConsumo, spesso, categoria);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                description = "";
                for (int row = 0; row < cursor.getCount(); row++) {
                    // Rows are joined with a line break and each starts with the dot symbol. The
                    // first row gets no leading break.
                    boolean daily = cursor.getString(cursor.getColumnIndex("giornaliera"))
                            .equalsIgnoreCase("TRUE");
                    String[] bonusTexts = describeBonus(context, db, true, true, davvero,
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
                    description = (Utils.hasNonBlankText(description) ? Utils.appendLineBreak(description) : "")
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

    private static String caseWhenBranch(int key) {
        return " WHEN " + key + " THEN " + SqlMappings.CASE_VALUES.get(key);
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

}
