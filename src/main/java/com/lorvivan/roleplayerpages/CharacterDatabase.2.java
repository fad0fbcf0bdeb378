package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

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
     * ALTER fails if the column already exists, so this migration runs only once.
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
            SQL = "ALTER TABLE LibroMagie ADD bopg_pk INTEGER;";
            db.execSQL(SQL);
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

    public static void creaTabellaSpecializzazioniClasse(SQLiteDatabase db) {
        // The pattern holds no single quote, which MessageFormat would treat as quoting. Without
        // IF NOT EXISTS, a second call throws.
        final String SQL = MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL);",
                "Specializzazioni_classi", "_id", "Tppk_Classe", "Tppk_Specializzazione");
        db.execSQL(SQL);
    }

    public static void rinominaTabella(SQLiteDatabase db, String origine, String destinazione) {
        final String SQL =  "ALTER TABLE " + origine + " RENAME TO " + destinazione + ";" ;
        db.execSQL(SQL);
    }

    /**
     * With usePreliminaryDatabase, the tables are read from the schema "esterno", which must be
     * attached to db. The caller closes the returned cursor.
     */
    public static Cursor queryMagicTypes(int idMagia, SQLiteDatabase db, boolean usePreliminaryDatabase, boolean checkA2Z) {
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
        if (checkA2Z) {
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
    private static void insertTalentsFromActiveBonuses(SQLiteDatabase db, boolean fullUpdate, boolean refreshBonuses) {
        // adds the talents granted by active talent bonuses that are not yet in the character's talents
        db.execSQL("INSERT INTO Talenti_Pg (p_pk,ta_pk,cariche_tot,cariche_res,tp_pk,bopg_pk,short_rest,origine) SELECT  tabBonusPg.p_pk p_pk,  tabBonus.chiave_bonus ta_pk,  tabBonus.valore_bonus cariche_tot,  tabBonusPg.cariche_res cariche_res,  -1 tp_pk,  tabBonusPg._id chiaveBonusPg,  0 short_rest,  5 origine  FROM  BonusMalus tabBonus,  BonusPersonaggi tabBonusPg  WHERE \ttabBonus.tipo_bonus = 3 AND \ttabBonus._id = tabBonusPg.bo_pk AND \ttabBonusPg.numero_attivazioni > 0  AND NOT EXISTS (SELECT 'topomao' FROM Talenti_Pg WHERE bopg_pk = chiaveBonusPg)");
        if (refreshBonuses) {
            refreshPgBonuses(db, true, false, true);
        }
        // Runs on every call, after the insert, whatever refreshBonuses is.
        updateTalentCharges(db, fullUpdate, false);
    }

    private static void aggiungiColonneActivationMode(SQLiteDatabase db) {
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
        applyUpgradeSteps(db, true, false, false, false, false, false, false, false, false);
    }

    private static void migrazioneBonusAbilitaDanno(SQLiteDatabase db) {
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
    public static Cursor queryBonusMalus(SQLiteDatabase db, boolean usePreliminaryDatabase, String selectedOrigins, String selectedTalents, String selectedMagics, String selectedItems,boolean includeNumbers, boolean includeCurrencies, boolean includeLanguages,boolean includeActivations, boolean includeExtra, boolean includeDamages, boolean includeMovements, boolean includeDailyActivations, boolean isActiveEffect) {

        final String connettore = usePreliminaryDatabase ? "esterno." : "";

        String selectionClause = "";

        if (AppUtils.hasNonBlankText(selectedOrigins) || AppUtils.hasNonBlankText(selectedTalents) || AppUtils.hasNonBlankText(selectedMagics) || AppUtils.hasNonBlankText(selectedItems)) {
            if (!AppUtils.hasNonBlankText(selectedOrigins)){
                selectedOrigins = "-1";
            }
            if (!AppUtils.hasNonBlankText(selectedTalents)) {
                selectedTalents = "-1";
            }
            if (!AppUtils.hasNonBlankText(selectedMagics)) {
                selectedMagics = "-1";
            }
            if (!AppUtils.hasNonBlankText(selectedItems)) {
                selectedItems = "-1";
            }
            selectionClause = " AND og_pk IN (" + selectedOrigins + ") AND ta_pk IN (" + selectedTalents + ") AND m_pk"
                    + " IN (" + selectedMagics + ") AND tp_pk IN (" + selectedItems + ")";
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
    private static void aggiungiColonneCariceResCirc(SQLiteDatabase db) {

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
     * Builds the result from characters 1, 2 and 3 in turn at each index, for as many indices as
     * fragment 1 has. One catch covers both appends, so when fragment 2 has no character at i,
     * fragment 3's character at i is dropped too. Example: "ab", "c", "de" gives "acd" and then
     * "b", so "acdb".
     */
    public static String interleaveFragments() {
        String result = "";
        for (int i = 0; i < AppUtils.getFragment(1).length(); i++) {
            result = result + AppUtils.getFragment(1).charAt(i);
            // the other fragments may be shorter: their missing characters are skipped
            try {
                result = result + AppUtils.getFragment(2).charAt(i);
                result = result + AppUtils.getFragment(3).charAt(i);
            } catch (Exception e) {}
        }
        return result;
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
    private static void reorderNote(SQLiteDatabase db) {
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

    public static void aggiungiTiriSalvezza(SQLiteDatabase db) {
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
    private static String buildReplaceChain(String expression, String fromChars, String toChars) {
        // wraps the expression in one REPLACE per character pair of the two lists
        for (int i = 0; i < fromChars.length(); i++) {
            expression = "REPLACE (" + expression + ",'" + fromChars.charAt(i) + "','" + toChars.charAt(i) + "')";
        }
        return expression;
    }
}
