package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

    Context context;
    public SQLiteDatabase database;


    public String buildTableQuery(boolean bGetAll, String sAppVersion) {
        return getValue(this.getReadableDb(), bGetAll, sAppVersion);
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
            this.resetBonusModifiers();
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

        ImportEntryList entryList = sourceCharacter.getValue(COL_TYPE);

        for (String entryId : entryList.getLabels(nuovoIdPg)) {
            insertStatEntry(getDatabase(), sourceCharacter.getCharacterId(), sourceCharacter.getCharacterName(),
                    COL_TYPE, entryId, 0, entryList.getLabelOr(""), entryList.isUsed(sourceCharacter), entryList.isDisabled());
        }
    }

    /**
     * Returns null if no class has a positive cost for this spell. Otherwise it returns one
     * "ClassName cost" line per class, sorted by name. For example, costs Mago 3 and Chierico 2
     * give "Chierico 2" and "Mago 3" on two lines.
     */
    public String getSpellCostDescription(int idMagia) {
        SQLiteDatabase db = this.getReadableDb();
        String descrCospession = null;
        //recupera i costi di ogni classe che conosce l'incantesimo
        Cursor costi = db.rawQuery("SELECT TipiPg.Nome, TipiMagie.costo_potere FROM TipiPg, TipiMagie WHERE TipiMagie.id_magia = "+idMagia+" AND TipiMagie.id_tipoPg = TipiPg._id AND TipiMagie.costo_potere > 0 ORDER BY TipiPg.Nome", null);
        if (costi.moveToFirst()) {
            descrCospession="";
            for (int i=0;i<costi.getCount();i++){
                if (!costi.isNull(1) && costi.getInt(1) != 0) {
                    // The separator goes only between entries, so there is no leading or trailing
                    // line break.
                    if (!descrCospession.equalsIgnoreCase("")) descrCospession = descrCospession.concat(System.getProperty("line.separator"));
                    descrCospession = descrCospession.concat(costi.getString(0)).concat(" ").concat(costi.getString(1));
                }
                costi.moveToNext();
            }
        }
        costi.close();
        return descrCospession;
    }


    /**
     * The caller owns the returned cursor and must close it. The same applies to the other cursor
     * getters.
     */
    public Cursor getBonusCursor(int _id) {
        String riffQuery = this.buildSourcesQuery(_id, null, null, null,
                false, false, false, null);
        return this.getReadableDb().rawQuery(riffQuery, null);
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
    public BonusResult applyBonusById(final int idBopk) {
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
        sSpellQuery = (Utils.isNotEmpty(classAbil)) ? sSpellQuery + " AND name_ascii LIKE '%"+Utils.escapeQuotes(Utils.normalizeSearch(classAbil))+"%'" : sSpellQuery;
        sSpellQuery += buildSoPkWhere(sourceFilter);

        sSpellQuery += " ORDER BY name_ascii";

        return this.getReadableDb().rawQuery(sSpellQuery, null);
    }

    public void updateDice(int _id, String newNome, String newFormula) {
        final String diceWhere = "_id = " + _id;

        final ContentValues diceValues = new ContentValues();
        diceValues.put("Nome", newNome);
        // name_ascii is recomputed with every rename so searches on it stay in step with Nome.
        diceValues.put("name_ascii", Utils.toAsciiName(newNome, false));
        diceValues.put("Formula", newFormula);
        // Milliseconds since the epoch.
        diceValues.put("last_modified", new Date().getTime());

        this.getDatabase().update("Dadi", diceValues, diceWhere, null);
    }

    public int deleteBonusesByIds(final ArrayList arrayToDelete) {
        // Deletes every character bonus whose bonus id is in the list and returns the number of
        // rows removed.
        final String sBopkInParams = "bo_pk IN ("+Utils.joinWithCommas(arrayToDelete)+")";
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
        values1.put("name_ascii", Utils.toAsciiName(personaggio, false));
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
    public int updateBonusCharacter(final String bopkList, Integer iCharges, String sName, String sNote, Integer numAttivazioni, Boolean bVisible, Integer idPgToNotify, BonusMalus formulaEditata) {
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
        updateSourceForIds(getDatabase(), nomeTabella, fieldCompleto, parametroSostitutivo);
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
        // Indexes are created last, after every table they refer to exists.
        createIndexes(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        upgradeDatabase(context, database, oldVersion, newVersion, false);
    }

}
