package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {
    Context context;
    public SQLiteDatabase database;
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
      asyncTaskFragment.setProgressText(asyncTaskFragment.getString(R.string.import_progress_analyze) + " " + nTotRigheLoc + " " + asyncTaskFragment.getString(R.string.import_progress_analyze_feats));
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

    public BonusResult createBonusFromRecord(ActionItem action_sheet_activated, int record_id, int livello_con_bonus) {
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


    
    public BonusResult createClassBonus(Context context, int id_bonus, int id_pg, int livello_applica, BonusSource bonusSource, String tag_bonus, BonusMalus bonusMalus) {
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

        // A new BonusSource is created only when none is passed in, so a passed-in source gains
        // the level in place.
        if (bonusSource == null) bonusSource = new BonusSource();
        // A livello_classe of -1 means the bonus has no class level, so no level is recorded.
        if (livello_classe != -1) bonusSource.putLevel(false, livello_classe, context);

        markTableModified("Personaggi", "" + id_pg);
        if (tipo_bonus == 5) {
            return createSourcedBonus(context, id_pg, chiave_bonus, valore_bonus, livello_applica, bonusSource, tag_bonus, bonusMalus);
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
                                boolean is_trait_magic, int excludePickedKnowledge, BonusMalus category_type, String select_last_trait_id, int excludePickedLevel, String exclude_ids_csv) {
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
        asyncTaskFragment.setProgressText(asyncTaskFragment.getString(R.string.import_progress_analyze) + " " + nTotRigheLoc + " " + asyncTaskFragment.getString(R.string.import_progress_analyze_items));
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
}
