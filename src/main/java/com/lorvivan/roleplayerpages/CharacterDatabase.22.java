package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Manages the default database file for this app and contains static methods for using it
 */
public class CharacterDatabase extends SQLiteOpenHelper
{

	public SQLiteDatabase db;
	Context context;

	// edition column of each importable table (null where the table has none)
	public static final HashMap editionColumns = new HashMap(){{
		put("Sources","ed_pk");
		put("TipiPg","edizione");
		put("Talenti","edizione");
		put("Abilita","edizione");
		put("Magie","edizione");
		put("Oggetti","edizione");
		// Dadi maps to null, and get also returns null for unlisted tables, so containsKey is
		// needed to tell the two apart.
		put("Dadi",null);
	}};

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

        fragment.setProgressMessage(fragment.getResourceString(R.string.import_progress_analyze) + " " + destInternalRows + " " + fragment.getResourceString(R.string.import_progress_analyze_spells));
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
        db.execSQL(sqlImport);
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
        return tableExistsInSchema(false, db, tableName);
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
     * @param themId an item's ID
     * @param condition include only items that are equipped / not equipped
     * @return new total quantity of item
     */
    public int sumInventoryQuantity(int charId, int themId, Boolean condition) {
        // SUM over no matching rows yields NULL, not 0.
        String queryPre = "SELECT SUM (quantita) " +
                " FROM Inventari" +
                " WHERE p_pk = " + charId +
                " AND og_pk = " + themId;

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

    public void createAbilitaTable(SQLiteDatabase db) {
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
        return tableExistsInSchema(attachedDb, db, tabName);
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
    public Cursor getCursorByIdAndName(int packageChars, String sortOrder) {
        SQLiteDatabase db = getReadableDb();
        // compongo la query
        String query = buildCharacterStatsQuery(packageChars, sortOrder);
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

    public void createAbilitaPgTable(SQLiteDatabase db) {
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
}
