package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import java.text.MessageFormat;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {
    private static CharacterDatabase instance;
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

    public static Cursor queryLinkedMagie(SQLiteDatabase database, String ids) {
        return queryLinkedClosure(database, "Magie", ids);
    }

    private static void addCostoPotereToTipiMagie(SQLiteDatabase database) {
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

    public static String buildCharacterBonusQuery(int characterId, int bonusPgId, boolean onlyActive, boolean onlyVisible,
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
        String typeFilter = types != null ? " AND tabBonus.tipo_bonus IN (" + AppUtils.joinInts(types) + ")" : "";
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
                Integer bonusType = BonusTypes.typeForKey(key);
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
        return "SELECT * FROM ( SELECT tabBonusPg._id, tabBonus.valore_bonus valBonus, tabBonus.tipo_bonus tipologia, tabBonusPg.numero_attivazioni attivazioni, tabDadi.Formula formulaDb, tabBonusPg.bo_pk, tabBonus.chiave_bonus, tabBonusPg.p_pk, tabBonusPg.in_pk, tabBonusPg.taPg_pk, tabBonusPg.mat_pk, tabBonusPg.liv_pk, tabBonus.livello_classe, tabBonus.og_pk, tabBonus.ta_pk, tabBonus.m_pk, tabBonus.tp_pk, tabBonus.circolo, tabBonus.default_visibility, tabBonus.resolFormulaMode, tabBonus.activ_mode_min, tabBonus.activ_mode_max, tabBonus.giornaliera, tabBonus.activationMode, tabBonus.differenza_set, tabBonus.note_bonus, tabBonusPg.cariche_res, tabBonusPg.visibile, tabBonusPg.formula_prerisolta FROM BonusMalus tabBonus, BonusPersonaggi tabBonusPg, Dadi tabDadi WHERE tabBonus._id = tabBonusPg.bo_pk AND valBonus = tabDadi._id"
                + characterFilter + bonusPgFilter + activeFilter + visibleFilter + excludedFilter + typeFilter + keyFilter
                + " ORDER BY chiave_bonus, bo_pk, in_pk, taPg_pk, mat_pk, liv_pk ) selBonus LEFT JOIN (SELECT tabTalentiPg._id id_taPgPk, tabBonus.livello_classe as livello_classe_padre_1            , tabBonusPg.mat_pk as col_bonus_padre_matpk            , tabBonusPg.liv_pk as col_bonus_padre_livpk FROM BonusMalus tabBonus, BonusPersonaggi tabBonusPg, Talenti_Pg tabTalentiPg WHERE tabBonusPg._id = tabTalentiPg.bopg_pk AND tabBonus._id = tabBonusPg.bo_pk ) selBonusPadre_Talento ON selBonus.taPg_pk = selBonusPadre_Talento.id_taPgPk LEFT JOIN (SELECT _id as idMagiaAttiva,tp_pk as col_como_talento_magia_tppk,liv_classe as col_como_talento_magia_liv_cl FROM Magie_Attive ) selBonusPadre_TalentoDaMagia ON selBonusPadre_Talento.col_bonus_padre_matpk = selBonusPadre_TalentoDaMagia.idMagiaAttiva LEFT JOIN (SELECT _id as idLivello,ChiaveTipoPg as col_como_talento_classe_tppk FROM Livelli ) selBonusPadre_TalentoDaLivClasse ON selBonusPadre_Talento.col_bonus_padre_livpk = selBonusPadre_TalentoDaLivClasse.idLivello LEFT JOIN (SELECT tabTalentiPg._id idTalentoPg, tabClassi._id as col_como_talento_tppk FROM TipiPg tabClassi, Talenti_Pg tabTalentiPg WHERE tabClassi._id = tabTalentiPg.tp_pk ) selTalentiClassi ON selBonus.taPg_pk = selTalentiClassi.idTalentoPg LEFT JOIN (SELECT tabMagAtt._id as idMagiaAttiva, tabMagAtt.tp_pk as col_como_magia_tppk            ,tabMagAtt.liv_classe as col_como_magia_liv_cl            ,tabMagie.nome as col_como_nome_da_magia FROM Magie_Attive tabMagAtt, Magie tabMagie WHERE tabMagie._id = tabMagAtt.m_pk ) selMagieAttive ON selBonus.mat_pk = selMagieAttive.idMagiaAttiva LEFT JOIN (SELECT tabLivelli._id idLivello, tabClassi._id as col_como_classe_tppk, tabClassi.Nome as col_como_nome_da_classe FROM TipiPg tabClassi, Livelli tabLivelli WHERE tabClassi._id = tabLivelli.ChiaveTipoPg ) selLivelliClassi ON selBonus.liv_pk = selLivelliClassi.idLivello LEFT JOIN (SELECT tabTalentiPg._id idTalPg, tabTalenti.nome as col_como_nome_da_talento, tabTalentiPg.descrizione_istanza_feat as col_como_note_da_talento, tabTalentiPg.origine as col_como_origin_talento FROM Talenti tabTalenti, Talenti_Pg tabTalentiPg WHERE tabTalenti._id = tabTalentiPg.ta_pk ) selTalentiPg ON selBonus.taPg_pk = selTalentiPg.idTalPg LEFT JOIN (SELECT tabInvent._id idInventario, tabInvent.slot, tabOggetti.nome as col_como_nome_da_oggetto FROM Inventari tabInvent, Oggetti tabOggetti WHERE tabOggetti._id = tabInvent.og_pk ) selSlotInventari ON selBonus.in_pk = selSlotInventari.idInventario";
    }

    public static Cursor queryDiceCategories(SQLiteDatabase database, Boolean flag) {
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
    private static String getStatValue(Context context, boolean fromCursor, Cursor cursor, StatEntry stat, boolean onlySelected) {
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
            value = stat.evaluate(true, false, context, null).asString();
            selected = stat.isSelected();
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
            Cursor bonusCursor = queryBonusMalus(database, false, null, null, null, null, true, true, false, false, false, false, false,
                    false, false);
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
    public static String extractPlainNumber(String formula) {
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

    private static void clearTemporaryModifiers(SQLiteDatabase database) {
        // Only stats among Stats.quotedKeyList that have a type-6 bonus keyed to that stat with at
        // least one activation are reset to 0.
        database.execSQL("UPDATE Personaggi SET modificatore_temp = 0 WHERE _id IN  ( SELECT tabPg._id  FROM Personaggi tabPg, BonusPersonaggi tabBonusPg, BonusMalus tabBonus WHERE tabBonusPg.bo_pk = tabBonus._id AND tabBonusPg.p_pk = tabPg.id_pg AND tabBonus.tipo_bonus = 6 AND tabBonus.chiave_bonus = tabPg.tipo_stat AND tabBonus.chiave_bonus IN ("
                + Stats.quotedKeyList() + ") AND tabBonusPg.numero_attivazioni > 0)");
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

    public static String buildCharacterClassesQuery(int characterId, boolean includeSpecializations) {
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
    public static String describeClassLinks(SQLiteDatabase database, boolean external, Context context, int classId, boolean withLabel) {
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
        database.execSQL("ALTER TABLE " + table + " ADD name_ascii STRING;");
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
}
