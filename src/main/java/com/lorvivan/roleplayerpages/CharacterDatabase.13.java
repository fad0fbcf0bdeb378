package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {
    Context context;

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
    public Cursor getTipiPgByLivello(int pk, int tppkLivello_sp) {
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

    public void createNoteTable(SQLiteDatabase db) {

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
    public int getCaricheCircolo(int id, int circolo, int pgt) {
        SQLiteDatabase database = getReadableDb();
        String colonna = "CaricheCircolo" + Integer.toString(circolo);
        Cursor c = database.rawQuery("SELECT " + colonna + " FROM Livelli WHERE ChiavePg = " + id +
                " AND ChiaveTipoPg = " + pgt, null);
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
    public void createOggettiTable(SQLiteDatabase db) {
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
            refreshSpellFlags(false, false, true);
        }

        if (aggiornapg) {
            markTableModified("Personaggi", "" + chiavePg);
        }

        // A failed insert gives -1. Integer.parseInt throws if the row id is outside the int
        // range.
        return Integer.parseInt(int_id + "");

    }

    public boolean hasMagiaBonus(int chiaveMagia) {
        String query = "SELECT 'topomao'  FROM BonusMalus WHERE m_pk = " + chiaveMagia;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * The key list matches either as chiave_bonus for tipo_bonus 3 or as ta_pk.
     */
    public Cursor getBonusMalusIdsByKey(String chiaveChiaiviTalenti) {
        String query = "SELECT _id FROM BonusMalus WHERE " +
                "(tipo_bonus = 3 AND " +
                "chiave_bonus IN (" + chiaveChiaiviTalenti + ") )" +
                " OR " +
                "(ta_pk IN (" + chiaveChiaiviTalenti + ") )";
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
    public void createPersonaggiTable(SQLiteDatabase db) {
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

    public void updateMagieFlags(boolean resetAllowed, boolean resetMusical, boolean resetLibro) {
        insertBonusSpellsIntoBook(getDatabase(), resetAllowed, resetMusical, resetLibro);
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
}
