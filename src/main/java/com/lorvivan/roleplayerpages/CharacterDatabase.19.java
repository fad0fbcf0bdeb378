package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Statements written with the esterno. prefix read the database being imported. That database must
 * be attached under this name before the import methods run.
 */
public class CharacterDatabase extends SQLiteOpenHelper
{
    Context context;
    public SQLiteDatabase database;

    public boolean isDivineCaster(int id_tipoPg)
    {
        boolean divineCaster = false;
        String query = "SELECT MagiaDivina FROM TipiPg WHERE _id = " + id_tipoPg;
        String magicaDiv = "";
        Cursor cursor = getReadableDb().rawQuery(query, null);

        if (cursor.moveToFirst())
            magicaDiv = cursor.getString(0);
        cursor.close();

        // Only the text TRUE, in any case, counts. With no matching row the result is false.
        if (magicaDiv.equalsIgnoreCase("TRUE"))
            divineCaster = true;

        return divineCaster;
    }


    /**
     *
     * Aggiorna livello e specializzazione di una classe del personaggio e ne restituisce l'id del livello.
     *
     */
    public long updateClassLevel(int id_pg, int id_tipoPg,
                                int id_specializzato,
                                int chosenLevelXpThresh) {
        SQLiteDatabase db = getDatabase();

        String whereClause = "ChiavePg = " + id_pg +
                " AND ChiaveTipoPg = " + id_tipoPg;

        ContentValues cv = new ContentValues();
        // The value passed as chosenLevelXpThresh is stored as-is in Livello.
        cv.put("Livello", chosenLevelXpThresh);
        cv.put("tppk_specializzato", id_specializzato);

        // Updates every Livelli row for this character and class, not a single one. The id is then
        // looked up by the new specialization.
        db.update("Livelli", cv, whereClause, null);

        long rowId = findSpecializedLevelId(id_pg, id_tipoPg, id_specializzato);

        return rowId;
    }

    /* *****************
     *
     *   MAGIE
     *
     * *****************/

    public int insertSpell(String nome, String descrizione, boolean resistenza, String tempo, String raggio, String bersaglio,
                           String durata, String tsal, String statBase, String momentaneo, String urlLink, String colore, String sc,
                           String componenti, String descrizioneExt, boolean edit_mode, int edizione, int so_pk) {
        SQLiteDatabase db = getDatabase();

        ContentValues cv = new ContentValues();
        cv.put("nome", nome);
        // An accent-free copy of the name is stored next to it. The inventory list is sorted on
        // the same column of Oggetti.
        cv.put("name_ascii", Utils.removeAccentsChars(nome, false));
        cv.put("descrizione", descrizione);
        if (resistenza)
            cv.put("res_spell", "TRUE");
        else
            cv.put("res_spell", "FALSE");
        cv.put("tempo_casting", tempo);
        cv.put("raggio_azione", raggio);
        cv.put("bersaglio", bersaglio);
        cv.put("durata", durata);
        cv.put("tiro_salv", tsal);
        cv.put("stat_base", statBase);
        cv.put("scuola", sc);
        cv.put("colore", colore);
        cv.put("descrittori", descrizioneExt);
        cv.put("url_link", urlLink);
        cv.put("edizione", edizione);
        cv.put("so_pk", so_pk);
        // Milliseconds since the epoch. The import rules compare this value to choose the newer
        // copy.
        cv.put("last_modified", new Date().getTime());

        // In edit mode custom is not written, so an insert leaves it to the column default.
        if (!edit_mode)
            cv.put("custom", "FALSE");

        // -1 quando non è indicato alcun dado
        if (momentaneo != null && !momentaneo.equalsIgnoreCase(""))
            cv.put("id_dadi", momentaneo);
        else
            cv.put("id_dadi", -1);

        // componenti must not be null. An empty string leaves the column unset.
        if (!componenti.equalsIgnoreCase(""))
            cv.put("componenti", componenti);

        // insert returns the new row id, or -1 when the insert fails. Going through a String, an
        // id above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        int rowID = Integer.parseInt(String.valueOf(db.insert("Magie", null, cv)));
        return rowID;
    }

    /**
     * Remove spell from spellbook.
     */
    public void removeSpellFromBook(int id_pg, int id_magia,
                                    int id_tipoPg, boolean backupMode)
    {
        String[] wa = new String[] { String.valueOf(id_pg),
                String.valueOf(id_magia),  String.valueOf(id_tipoPg) };

        // Deletes every entry with this character, spell and class, so duplicate entries go
        // together.
        getDatabase().delete("LibroMagie",
                "id_pg = ? AND id_magia = ? AND id_tipoPg = ?",
                wa);

        // The character is marked as modified only in backup mode.
        if (backupMode)
            markTableModified("Personaggi", id_pg + "");
    }

    public void importSources()
    {
        // inserisce i manuali nuovi, poi sovrascrive quelli per cui è stata scelta la sovrascrittura
        getDatabase().execSQL("INSERT INTO Sources (nome,descrizione,locale,ed_pk,url,last_modified,id_importazione) " +
                " SELECT est.nome, est.descrizione, est.locale, est.ed_pk, est.url, est.last_modified ,import.id_esterno id_importazione " +
                " FROM esterno.Sources est, GestioneImport import" +
                " WHERE est._id = import.id_esterno " +
                " AND import.tipo_contenuto = '#source;' " +
                " AND import.soluzione = '1_nuovo'");

        prepareImportConflict("#source;", "Sources", "_id", "id_importazione");

        // REPLACE writes the external data under the local _id, so overwritten sources keep their
        // id. In SQLite the old row is deleted and reinserted, so columns left out of this list,
        // such as id_importazione, fall back to their defaults.
        getDatabase().execSQL("REPLACE INTO Sources (_id,nome,descrizione,locale,ed_pk,url,last_modified) " +
                " SELECT import.id_locale idLoc,est.nome, est.descrizione, est.locale, est.ed_pk, est.url, est.last_modified" +
                " FROM esterno.Sources est, GestioneImport import" +
                " WHERE est._id = import.id_esterno " +
                " AND import.tipo_contenuto = '#source;' " +
                " AND import.soluzione = '2_sovrascrivi'");

        runScript("Sources", "nome", null);
    }


    /**
     * Abbina i bonus esterni dei contenuti dei personaggi importati ai bonus interni equivalenti,
     * registrandoli in GestioneImport. In assenza di altre scelte considera i talenti del personaggio.
     */
    public void linkInternalBonuses(boolean isInventario, boolean isTalento, boolean isMagia, boolean isLivello)
    {
        String nomeTabella;
        String chiavePersonaggio;
        String chiaveContenuto;
        String chiaveBonusContenuto;
        String tipoContenuto;

        // Only the first true flag among isInventario, isMagia and isLivello picks the table. When
        // none of them is set, the character feats table is used.
        if (isInventario) {
            nomeTabella = "Inventari";
            chiavePersonaggio = "p_pk";
            chiaveContenuto = "og_pk";
            chiaveBonusContenuto = "og_pk";
            tipoContenuto = "#items;";
        }
        else if (isMagia)
        {
            nomeTabella = "Magie_Attive";
            chiavePersonaggio = "p_pk";
            chiaveContenuto = "m_pk";
            chiaveBonusContenuto = "m_pk";
            tipoContenuto = "#spells;";
        }
        else if (isLivello)
        {
            // For class levels the bonus rows point to the class through tp_pk, while the level
            // rows use ChiaveTipoPg. That is why the content key and the bonus key differ here.
            nomeTabella = "Livelli";
            chiavePersonaggio = "ChiavePg";
            chiaveContenuto = "ChiaveTipoPg";
            chiaveBonusContenuto = "tp_pk";
            tipoContenuto = "#classes;";
        }
        else {
            nomeTabella = "Talenti_Pg";
            chiavePersonaggio = "p_pk";
            chiaveContenuto = "ta_pk";
            chiaveBonusContenuto = "ta_pk";
            tipoContenuto = "#feats;";
        }

        // tipi di bonus la cui chiave o il cui valore si confrontano direttamente, oppure tramite l'id dei dadi importati
        String tipiChiaveDiretta = Utils.arrToComma(6, 8, 1, 9, 10, 11);
        // Bonus types 3 and 4 compare valore_bonus as stored. The types in tipiValoreDadi compare
        // it through the imported #dice; mapping. A type in neither list can never match.
        String tipiValoreDiretto = Utils.arrToComma(3, 4);
        String tipiValoreDadi = Utils.arrToComma(6, 8, 1, 2, 9, 10, 11);

        // Builds one statement from CTEs. It takes the characters whose import solution is 1_nuovo
        // and their contents on both sides. It pairs each external bonus with an internal bonus on
        // the same content whose settings all match. The nullable columns count NULL = NULL as
        // equal. Keys and values held as external ids are first turned into local ids through
        // GestioneImport.
        String query = " WITH            pgInteressati AS (SELECT id_esterno, id_locale FROM GestioneImport" +
                "                             WHERE tipo_contenuto = '#characters;'" +
                "                             AND soluzione = '1_nuovo')" +
                "           , contenutiEsterniDeiPg AS (SELECT " + chiaveContenuto + " FROM esterno." + nomeTabella +
                " WHERE " + chiavePersonaggio + " IN (SELECT id_esterno FROM pgInteressati))" +
                "           , contenutiInterniDeiPg AS (SELECT " + chiaveContenuto + " FROM " + nomeTabella +
                " WHERE " + chiavePersonaggio + " IN (SELECT id_locale FROM pgInteressati))" +
                "           , bonusInterniDeiContenuti AS (" +
                "                   SELECT * FROM BonusMalus WHERE " + chiaveBonusContenuto + " IN (SELECT * FROM contenutiInterniDeiPg))" +
                "            , bonusEsterniDeiContenuti AS (" +
                "                    SELECT * FROM esterno.BonusMalus" +
                "                   LEFT JOIN (SELECT id_locale idIntContenuto, id_esterno idEstJoin1" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '" + tipoContenuto + "')" +
                "                    ON idEstJoin1 = " + chiaveBonusContenuto +
                "                   LEFT JOIN (SELECT id_locale seChiaveIdTalento, id_esterno idEstJoin4" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#feats;')" +
                "                    ON idEstJoin4 = chiave_bonus" +
                "                   LEFT JOIN (SELECT id_locale seChiaveIdMagia, id_esterno idEstJoin5" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#spells;')" +
                "                    ON idEstJoin5 = chiave_bonus" +
                "                   LEFT JOIN (SELECT id_locale seChiaveIdSkill, id_esterno idEstJoin7" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#skills;')" +
                "                    ON idEstJoin7 = chiave_bonus" +
                "                   LEFT JOIN (SELECT id_locale seValoreIdDadi, id_esterno idEstJoin6" +
                "                   FROM GestioneImport WHERE tipo_contenuto = '#dice;')" +
                "                    ON idEstJoin6 = valore_bonus" +
                "                   WHERE " + chiaveBonusContenuto + " IN (SELECT * FROM contenutiEsterniDeiPg)" +
                "                    )" +

                "           , bonusAffini AS (SELECT tabEst._id idBonusEsterno, tabInt._id idBonusInterno" +
                "                   FROM bonusEsterniDeiContenuti tabEst, bonusInterniDeiContenuti tabInt" +
                "                   WHERE tabEst.idIntContenuto = tabInt." + chiaveBonusContenuto +
                "                   AND tabEst.tipo_bonus = tabInt.tipo_bonus" +
                "                   AND tabEst.activationMode = tabInt.activationMode" +
                "                   AND tabEst.giornaliera = tabInt.giornaliera" +
                "                   AND tabEst.activ_mode_min = tabInt.activ_mode_min" +
                "                   AND tabEst.activ_mode_max = tabInt.activ_mode_max" +
                "                   AND (tabEst.circolo = tabInt.circolo" +
                "                        OR (tabEst.circolo IS NULL AND tabInt.circolo IS NULL) )" +
                "                   AND (tabEst.default_visibility = tabInt.default_visibility" +
                "                        OR (tabEst.default_visibility IS NULL AND tabInt.default_visibility IS NULL) )" +
                "                   AND (tabEst.resolFormulaMode = tabInt.resolFormulaMode" +
                "                        OR (tabEst.resolFormulaMode IS NULL AND tabInt.resolFormulaMode IS NULL) )" +
                "                   AND (tabEst.livello_classe = tabInt.livello_classe" +
                "                        OR (tabEst.livello_classe IS NULL AND tabInt.livello_classe IS NULL) )" +
                "                   AND (tabEst.note_bonus = tabInt.note_bonus" +
                "                        OR (tabEst.note_bonus IS NULL AND tabInt.note_bonus IS NULL) )" +
                "                   AND (tabEst.differenza_set = tabInt.differenza_set" +
                "                        OR (tabEst.differenza_set IS NULL AND tabInt.differenza_set IS NULL) )" +
                "                   AND (   (tabEst.tipo_bonus IN(3) AND tabInt.chiave_bonus = tabEst.seChiaveIdTalento)" +
                "                       OR  (tabEst.tipo_bonus IN(4) AND tabInt.chiave_bonus = tabEst.seChiaveIdMagia)" +
                "                       OR  (tabEst.tipo_bonus IN(2) AND tabInt.chiave_bonus = tabEst.seChiaveIdSkill)" +
                "                       OR  (tabEst.tipo_bonus IN(" + tipiChiaveDiretta + ") AND tabInt.chiave_bonus = tabEst.chiave_bonus)" +
                "                       )" +
                "                   AND (   (tabEst.tipo_bonus IN (" + tipiValoreDadi + ") AND tabInt.valore_bonus = tabEst.seValoreIdDadi)" +
                "                       OR  (tabEst.tipo_bonus IN (" + tipiValoreDiretto + ") AND tabInt.valore_bonus = tabEst.valore_bonus)" +
                "                       )" +

                "           ) INSERT INTO GestioneImport (tipo_contenuto, id_esterno, problema, soluzione, id_locale)" +
                " SELECT '#internal_bonuses;', idBonusEsterno, 'ug_nome', '3_mantieni', idBonusInterno FROM bonusAffini" +
                " WHERE NOT EXISTS (SELECT 'topomao' FROM GestioneImport" +
                "        WHERE tipo_contenuto = '#internal_bonuses;'" +
                "       AND id_esterno = idBonusEsterno" +
                "       AND id_locale = idBonusInterno)";

        getDatabase().execSQL(query);
    }


    public int getFeatTypeKey(int id_talentoPG)
    {
        String query = "SELECT Talenti_Pg.ta_pk FROM Talenti_Pg" +
                " WHERE Talenti_Pg._id = " + id_talentoPG;
        Cursor talentoPgCursor = getReadableDb().rawQuery(query, null);

        // Stays -1 when no character feat has this id.
        int result = -1;
        if (talentoPgCursor.moveToFirst())
            result = talentoPgCursor.getInt(0);
        talentoPgCursor.close();

        return result;
    }


    /* *****************
     *
     *   TALENTI
     *
     * *****************/

    public Cursor getFeatList(int id_pg, boolean all)
    {
        String query = buildSpecializedLevelsQuery(id_pg, all);
        return getReadableDb().rawQuery(query, null);
    }



    /**
     *
     * Ottiene il cursor con gli oggetti in inventario del personaggio che non hanno alcuna voce con evidenzia diverso da 0.
     *
     */
    public Cursor getInventoryItems(int id_pg, boolean English)
    {
        // The results have one row per object, carrying the highest _id among that object's rows.
        // An object is left out completely if any of its rows for this character has evidenzia
        // other than 0.
        String query = "SELECT MAX (inv1._id)_id, inv1.og_pk AS og_pk"
                + ", inv1.evidenzia, inv1.slot, Oggetti.nome"
                + ", Oggetti.descrizione, Oggetti.tipo";

        if (!English)
            query += ", Oggetti.peso";
        else
            query += ", Oggetti.peso*0.035274 AS peso"; //conversione in once

        query += ", Oggetti.name_ascii" +
                " FROM Inventari AS inv1,Oggetti" +
                " WHERE inv1.p_pk = " + id_pg +
                " AND inv1.og_pk = Oggetti._id" +
                " AND inv1.evidenzia = 0" +
                " AND NOT EXISTS (SELECT 'TOPOMAO' FROM Inventari AS inv2 WHERE inv2.p_pk = inv1.p_pk AND inv2.og_pk = inv1.og_pk" +
                " AND inv2.evidenzia != 0)" + " GROUP BY og_pk, nome, p_pk ORDER BY name_ascii";

        return getReadableDb().rawQuery(query, null);
    }

    /**
     *
     * Recupera tutti i dettagli relativi a un oggetto.
     *
     */
    public Cursor getItemDetails(int id_oggetto)
    {
        String query = "SELECT Oggetti.nome, Oggetti.descrizione, Oggetti.tipo"
                + ", Oggetti.peso, Oggetti.auto_possesso, Oggetti.url, "
                + "Oggetti.so_pk" +
                " FROM Oggetti" +
                " WHERE Oggetti._id = " + id_oggetto;

        return getReadableDb().rawQuery(query, null);
    }

    public boolean isFavoriteSpell(int id_pg, int id_magia)
    {
        boolean magiaAggiunta = false;

        String query = "SELECT _id FROM Magie_Preferite WHERE " +
                "p_pk = " + id_pg + " AND m_pk = " + id_magia;
        Cursor r = getReadableDb().rawQuery(query, null);
        // Returns true as soon as one favorite row exists for this character and spell.
        if (r.moveToFirst())
            magiaAggiunta = true;
        r.close();

        return magiaAggiunta;
    }

    public void updateSpell(int magiaId, String nome, String descrizione, boolean resistenza,
                             String tempo, String raggio, String bersaglio, String durata, String tsal,
                             String statBase, String momentaneo, String urlLink, String colore, String sc,
                             String componenti, String descrizioneExt, int so_pk)
    {
        ContentValues cv = new ContentValues();
        cv.put("nome", nome);
        cv.put("name_ascii", Utils.removeAccentsChars(nome, false));
        cv.put("descrizione", descrizione);
        String res;
        if (resistenza)
            res = "TRUE";
        else
            res = "FALSE";
        cv.put("res_spell", res);
        cv.put("tempo_casting",tempo);
        cv.put("raggio_azione", raggio);
        cv.put("bersaglio", bersaglio);
        cv.put("durata", durata);
        cv.put("tiro_salv", tsal);
        cv.put("stat_base", statBase);
        cv.put("scuola",sc);
        cv.put("colore", colore);
        cv.put("url_link", urlLink);
        cv.put("descrittori", descrizioneExt);
        cv.put("so_pk", so_pk);
        cv.put("last_modified", new Date().getTime());

        // momentaneo must not be null here. An empty value leaves id_dadi unchanged, while
        // insertSpell writes -1 in that case.
        if(!momentaneo.equalsIgnoreCase(""))
            cv.put("id_dadi", momentaneo);
        // Always written, even when empty, unlike in insertSpell.
        cv.put("componenti", componenti);

        String whereClause = "_id = " + magiaId;

        getDatabase().update("Magie", cv, whereClause, null);
    }


    /* *****************
     *
     *   NOTE
     *
     * *****************/

    /**
     * Inserisce una nota
     */
    public void insertNote(int id_def_pg, String titolo, String testo, int ordine, String colore, boolean modifica)
    {
        ContentValues cv = new ContentValues();

        cv.put("ChiavePg", id_def_pg);
        cv.put("Titolo", titolo);
        cv.put("name_ascii", Utils.removeAccentsChars(titolo, false));
        cv.put("Nota", testo);
        cv.put("Ordine", ordine);
        cv.put("Colore", colore);

        getDatabase().insert("Note", null, cv);

        // Marks the character as modified, but only when modifica is set.
        if (modifica)
            markTableModified("Personaggi", id_def_pg + "");
    }

    /**
     * Rimuove dal libro delle magie le voci indicate oppure, se richiesto, tutte le voci con stesso personaggio,
     * magia e classe di quelle indicate.
     */
    public void removeSpellsFromBook(String ids, boolean sameSpellEntries)
    {
        StringBuilder builder;
        String closing;
        // ids is a comma-separated id list placed directly into the IN clause. With
        // sameSpellEntries, every entry sharing character, spell and class with a listed entry is
        // removed too.
        if (!sameSpellEntries) {
            builder = new StringBuilder();
            builder.append("_id IN (");
            builder.append(ids);
            closing = ")";
        } else {
            builder = new StringBuilder();
            builder.append("(id_pg, id_magia, id_tipoPg) IN  (SELECT id_pg, id_magia, id_tipoPg FROM LibroMagie WHERE _id IN (");
            builder.append(ids);
            closing = ") )";
        }
        String whereClause = builder.append(closing).toString();
        getDatabase().delete("LibroMagie", whereClause, null);
        // The character id is looked up after the delete has already run.
        markTableModified("Personaggi", "" + getSpellbookCharacterId(ids));
    }


    /* *****************
     *
     *   IMPORTAZIONI
     *
     * *****************/

    /**
     * Analizza i manuali da importare confrontandoli con quelli presenti e registra le soluzioni proposte.
     */
    public void analyzeSourcesImport(AsyncTaskFragment fragment, boolean backupMode)
    {
        ImportRules rules = new ImportRules();
        long externalSources = countRows("Sources", true);
        long internalSources = countRows("Sources", false);
        // Rule 3 applies when the trimmed name matches ignoring case, the edition is the same and
        // the external copy is newer by last_modified; it proposes an overwrite. Rule 2 applies on
        // the same name and edition without that date test; it proposes keeping the local copy.
        // Rule 1 has no condition and marks the source as new.
        rules.addRule(3, new ImportRule("UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.ed_pk = int.ed_pk AND est.last_modified > int.last_modified",
                "ug_nome", "2_sovrascrivi", false));
        rules.addRule(2, new ImportRule("UPPER(TRIM(est.nome)) = UPPER(TRIM(int.nome)) AND est.ed_pk = int.ed_pk", "ug_nome",
                "3_mantieni", false));
        rules.addRule(1, new ImportRule(null, "dato_inedito", "1_nuovo", true));
        fragment.updateProgress(fragment.J().getString(R.string.import_progress_analyze) + " " + externalSources + " "
                + fragment.k0(R.string.import_progress_analyze_handbooks));
        // The last argument tells the analysis whether any local sources exist yet.
        String query = buildImportAnalysisQuery("#source;", "Sources", "_id", internalSources > 0L, backupMode, "nome", null, rules, null, null);
        // The statement runs on the database field, not on getDatabase().
        database.execSQL(query);
    }

    /**
     *
     * Abbina i bonus esterni dei personaggi importati come nuovi ai bonus interni equivalenti.
     *
     */
    public void importCharacterBonuses()
    {
        // Works only on external character bonuses whose character was resolved as 1_nuovo. Each
        // row must carry at least one link key above -1. A row pairs with a local BonusPersonaggi
        // row of the same mapped character and bonus when one of its mapped links, non-null and
        // above -1, equals the local link.
        String query = " WITH bonusPgEsterni AS (" +
                "            SELECT _id idEstBoPg,p_pk idEstPg,bo_pk idEstBo" +
                "           ,in_pk idEstInv,taPg_pk idEstTaPg,mat_pk idEstMatPk,liv_pk idEstLivPk" +
                "           , idIntPg, idIntBo, idIntInv, idIntTaPg, idIntMatPk, idIntLivPk, soluzPg" +
                "           FROM esterno.BonusPersonaggi" +
                "           LEFT JOIN (SELECT id_locale idIntPg, id_esterno idEstPgJoin, soluzione soluzPg" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#characters;'" +
                "           ) ON idEstPg = idEstPgJoin" +

                "           LEFT JOIN (SELECT id_locale idIntBo, id_esterno idEstBoJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_bonuses;'" +
                "           ) ON idEstBo = idEstBoJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntInv, id_esterno idEstInvJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_inventory;'" +
                "           ) ON idEstInv = idEstInvJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntTaPg, id_esterno idEstTaPgJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_talentipg;'" +
                "           ) ON idEstTaPg = idEstTaPgJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntMatPk, id_esterno idEstMatPkJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_magieattive;'" +
                "           ) ON idEstMatPk = idEstMatPkJoin" +

                "           LEFT JOIN ( SELECT id_locale idIntLivPk, id_esterno idEstLivPkJoin" +
                "            FROM GestioneImport WHERE tipo_contenuto = '#internal_livellipg;'" +
                "           ) ON idEstLivPk = idEstLivPkJoin" +

                "           WHERE (idEstInv > -1 OR idEstTaPg > -1 OR idEstMatPk > -1 OR idEstLivPk > -1)" +
                "           AND soluzPg = '1_nuovo' )" +

                " , bonusPgAbbinati AS ( SELECT tabBonusPgInt._id idIntBoPg, idEstBoPg" +
                "           FROM bonusPgEsterni, BonusPersonaggi tabBonusPgInt" +
                "            WHERE bonusPgEsterni.idIntPg = tabBonusPgInt.p_pk" +
                "           AND bonusPgEsterni.idIntBo = tabBonusPgInt.bo_pk" +
                "           AND (   (bonusPgEsterni.idIntTaPg IS NOT NULL AND bonusPgEsterni.idIntTaPg >-1 AND bonusPgEsterni.idIntTaPg = tabBonusPgInt.taPg_pk)" +
                "                OR (bonusPgEsterni.idIntInv IS NOT NULL AND bonusPgEsterni.idIntInv >-1 AND bonusPgEsterni.idIntInv = tabBonusPgInt.in_pk)" +
                "                OR (bonusPgEsterni.idIntMatPk IS NOT NULL AND bonusPgEsterni.idIntMatPk >-1 AND bonusPgEsterni.idIntMatPk = tabBonusPgInt.mat_pk)" +
                "                OR (bonusPgEsterni.idIntLivPk IS NOT NULL AND bonusPgEsterni.idIntLivPk >-1 AND bonusPgEsterni.idIntLivPk = tabBonusPgInt.liv_pk)" +
                "               )" +
                "           ) INSERT INTO GestioneImport (tipo_contenuto, id_esterno, problema, soluzione, id_locale)" +
                " SELECT '#internal_bonusPG;', idEstBoPg, 'ug_nome', '3_mantieni', idIntBoPg FROM bonusPgAbbinati";

        getDatabase().execSQL(query);
    }


    public void clearImportData(boolean resetOnlyChars, boolean reset)
    {
        // The final true is always passed from here, and the two flags are passed on unchanged.
        cleanOrphanBonuses(getDatabase(), resetOnlyChars, reset, true);
    }

    /**
     *
     * Trova l'id di un talento con il nome e l'edizione indicati, escludendo eventualmente un id; -1 se non esiste.
     *
     */
    public int findFeatId(String nome, int edizione, Integer id_lastEditezione)
    {
        int id_talentoLoaded = -1;

        // The name is bound as a parameter and has to match exactly. If several feats match, the
        // id of the first row returned is used.
        String query = "SELECT Talenti._id" +
                " FROM Talenti WHERE nome = ?" +
                " AND edizione = " + edizione;

        // When an id is given, that feat is left out of the search.
        if (id_lastEditezione != null)
            query += " AND _id <> " + id_lastEditezione;

        Cursor cursor = getReadableDb().rawQuery(query, new String[] { nome });

        if (cursor.moveToFirst())
            id_talentoLoaded = cursor.getInt(0);
        cursor.close();

        return id_talentoLoaded;
    }

    public int computeLevelValue(int id_pg, int i, CharacterSheet classe)
    {
        String query = buildBonusQuery(-1, id_pg, false, false, null, null, null);

        Cursor cursor = getReadableDb().rawQuery(query, null);

        // The result of moveToFirst is not checked, so resolveLevelValue may get an empty cursor.
        cursor.moveToFirst();
        int result = resolveLevelValue(context, cursor, i, classe);
        cursor.close();

        return result;
    }

    /**
     * Determina se la classe indicata lancia incantesimi.
     */
    public boolean hasSpellcasting(int id_tipoPg)
    {
        boolean spellcasting = false;

        String query = "SELECT MagiaCircoli, MagiaCariche, "
                + "MagiaDivina, edizione" +
                " FROM TipiPg WHERE _id" +
                " = " + id_tipoPg;

        Cursor tipiPgCursor = getReadableDb().rawQuery(query, null);

        if (tipiPgCursor.moveToFirst())
        {
            // MagiaCircoli set to TRUE is enough on its own. MagiaCariche or MagiaDivina count
            // only when edizione is 1. Each of the three columns has to hold text, or the
            // comparison throws.
            if (tipiPgCursor.getString(0).equalsIgnoreCase("TRUE") ||
                    ((tipiPgCursor.getString(1).equalsIgnoreCase("TRUE") || tipiPgCursor.getString(2).equalsIgnoreCase("TRUE"))
                            && tipiPgCursor.getInt(3) == 1))
                spellcasting = true;
        }
        tipiPgCursor.close();

        return spellcasting;
    }
}
