package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import java.text.MessageFormat;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

@SuppressWarnings({ "JavadocReference", "OverloadedMethodsWithSameNumberOfParameters" })
public class CharacterDatabase extends SQLiteOpenHelper {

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
            insertBonusTalents(db, true);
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
                resetModificatoreTemp(db);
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
    public static Cursor querySpecializations(SQLiteDatabase db, boolean fromExternalDb, int classId, boolean includeNotSpecialized, boolean includeSpecialized) {
        if (!includeNotSpecialized && !includeSpecialized) {
            return null;
        }

        String prefix = "";
        String values;
        if (includeNotSpecialized) {
            values = AppUtils.appendToList("", "0");
        } else {
            values = "";
        }
        if (includeSpecialized) {
            values = AppUtils.appendToList(values, "1");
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


}
