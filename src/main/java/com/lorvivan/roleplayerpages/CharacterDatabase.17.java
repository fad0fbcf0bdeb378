package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

    Context context;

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
    public BonusResult buildBonusResult(ActionItem actionItem, boolean checkForBonusPg) {

        String editItemName = null;
        boolean equipBonus = false;
        boolean oneShotActivationMode = false;
        boolean variableActivationMode;
        Boolean nuAbilitato = null;

        BonusResult bonusResult;
        int editPk = actionItem.getPk();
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

            editItemName = actionItem.getLabels(context)[1];

            // If the activation call gives no state, the one-shot flag stands in for it.
            if (nuAbilitato==null) nuAbilitato = isOneShot;

            // Enabled bonuses get the play-forward symbol in front of the label, and others get
            // the cross mark.
            if (nuAbilitato.booleanValue()) editItemName=context.getString(R.string.symbol_emoji_play_forward)+" "+editItemName;
            else editItemName=context.getString(R.string.symbol_emoji_cross_mark)+" "+editItemName;

            bonusResult = new BonusResult(editItemName);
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
        return queryStatRows(getReadableDb(),nPk,sortbyPrefs);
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


    public int insertBonusMalus(int itemPk,int abilityPk,int m_pk,int tp_pk,int tipo_bonus,String chiaveIponsu,int valoreBonus,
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
        cvForInsert.put("chiave_bonus", chiaveIponsu);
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
}
