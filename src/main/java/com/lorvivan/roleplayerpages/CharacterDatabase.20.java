package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

    public SQLiteDatabase database;

    public void addImportedRecord(int recordId, String guid, String ownerGuid, String content, String recordJson) {
        insertImportedRecord(getDatabase(), recordId, guid, ownerGuid, content, recordJson);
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
        ItemCollection importRules = new ItemCollection();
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

    public Cursor getLevelRows(int charClass, boolean isMulticlass, String sheetName, String sheetTypeName,
                               boolean boolean_orderByLevel, Integer arg_multiclassChar) {
        return queryLevels(getReadableDb(), charClass, isMulticlass, sheetName, sheetTypeName, boolean_orderByLevel, arg_multiclassChar);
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

            if (updateDefaultVal) this.saveCircleCharge(charId, schoolId, i, charges[i], false);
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
        this.addClassSpellsToBook(characterId, schoolId, true);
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

            if (updateDefaultVal) this.saveCircleCharge(charId, schoolId, i, charges[i], true);
        }
        // When every entry is -1, no Livelli update is issued.
        if (values.size() > 0) {
            // Unlike updateCircleCharges, this updates every level of the character flagged
            // spellbook_multiclass (compared case-insensitively). schoolId is used only for
            // saveCircleCharge.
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


        ItemCollection importRules = new ItemCollection();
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
}
