package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper
	{
	Context context;
    public SQLiteDatabase database;

	/**
	 * Fills GestioneImport with one row per class for '#classes;' and then reopens the
	 * incompatible ones. The match conditions overlap: key 5 implies 4 and 3, and 3 implies 2. So
	 * the key under which a condition is stored decides which solution wins.
	 */
	public void analyzeClassImport (AsyncTaskFragment p_caller, boolean p_boolUpdateTemplate) {
		long lngIntItems = countRows("TipiPg", true);
		long lngExtItems = countRows("TipiPg", false);

		ItemCollection itcScripts = new ItemCollection();
		//1) CONFLITTO
		String strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome)) AND " +
				"est.edizione = int.edizione AND (" +
				" est.TppkCheVieneSpecializzato <> int.TppkCheVieneSpecializzato" +
				" OR est.MagiaCariche <> int.MagiaCariche" +
				" OR est.MagiaCircoli <> int.MagiaCircoli" +
				" OR est.MagiaDivina <> int.MagiaDivina" +
				" OR est.PoteriPsichici <> int.PoteriPsichici" +
				" )";
		// Same name and edition, but the structure columns differ and the external row is newer.
		// These rows are proposed for overwrite.
		itcScripts.put(5, new ListEntry(strGroupName + "  AND est.last_modified > int.last_modified", "ug_nome", "2_sovrascrivi", true, false));
		//2) CONFLITTO SENZA SOLUZIONI AUTOMATICHE
		itcScripts.put(4, new ListEntry(strGroupName, "ug_nome", "3_mantieni", true, false));
		//3) AGGIORNAMENTO
		strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome)) AND est.edizione = int.edizione AND est.last_modified > int.last_modified";
		itcScripts.put(3, new ListEntry(strGroupName, "ug_nome", "2_sovrascrivi", false, false));
		//4) IDENTICO
		strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome)) AND est.edizione = int.edizione ";
		itcScripts.put(2, new ListEntry(strGroupName, "ug_nome", "3_mantieni", false,false));
		//5) NUOVO DATO
		itcScripts.put(1, new ListEntry(null, "dato_inedito", "1_nuovo", false,true));

		//PRIMA FASE: PRIMA PREPARAZIONE DELLA TABELLA CON TUTTI I CONFLITTI SENZA SOLUZIONI
		p_caller.setProgressText(p_caller.getString(R.string.import_progress_analyze) + " " + lngIntItems + " " + p_caller.getString(R.string.import_progress_analyze_classes));

		String insertQuery;
		// The fourth argument is true only when the external table has rows.
		insertQuery = buildImportQuery("#classes;", "TipiPg", "_id", lngExtItems > 0, p_boolUpdateTemplate, "Nome", "edizione", itcScripts, null, null);
		database.execSQL(insertQuery);

		p_caller.setProgressDetail(p_caller.getString(R.string.import_progress_analyze) + " " + p_caller.getString(R.string.import_progress_analyze_usages));

		//Segno se il tipo Pg locale è utilizzato (è agganciato/collegato ad un'istanza)
		database.execSQL(
				"UPDATE GestioneImport SET utilizzato_int = 'TRUE'" +
						" WHERE tipo_contenuto = '#classes;'" +
						" AND id_locale IS NOT NULL" +
						" AND EXISTS (SELECT 'topomao'" +
						"     FROM Livelli tabLivInt" +
						"     WHERE tabLivInt.ChiaveTipoPg = id_locale" +
						"    )"
		);

		// Both updates below read esterno.Livelli or depend on utilizzato_est. When this check
		// fails, the solutions assigned above stay as they are.
		if (checkTable(true, "Livelli")) {
			//Segno se il tipo Pg esterno è utilizzato (è agganciato/collegato ad un'istanza)
			database.execSQL(
					"UPDATE GestioneImport SET utilizzato_est = 'TRUE'" +
							" WHERE tipo_contenuto = '#classes;'" +
							" AND EXISTS (SELECT 'topomao'" +
							"     FROM esterno.Livelli tabLivEst" +
							"     WHERE tabLivEst.ChiaveTipoPg = id_esterno" +
							"    )"
			);

			//I tipi Pg incompatibili usati nell'esterno con soluzione MANTIENI restano da risolvere: sbianco la soluzione
			database.execSQL("UPDATE GestioneImport SET soluzione = ''" +
					" WHERE tipo_contenuto = '#classes;'" +
					" AND UPPER(incompatibili) = 'TRUE'" +
					" AND UPPER(utilizzato_est) = 'TRUE'" +
					" AND soluzione = '3_mantieni'"
			);

			//I tipi Pg incompatibili usati sia in locale sia nell'esterno restano da risolvere: sbianco la soluzione
			database.execSQL("UPDATE GestioneImport SET soluzione = ''" +
					" WHERE tipo_contenuto = '#classes;'" +
					" AND UPPER(incompatibili) = 'TRUE'" +
					" AND UPPER(utilizzato_est) = 'TRUE'" +
					" AND UPPER(utilizzato_int) = 'TRUE'"
			);
		}
	}

	public void rebalanceAllSetBonuses() {
		rebalanceSetBonuses(getDatabase());
	}

	public ArrayList loadTalentRows(int p_tppk, boolean p_manageCarTot, boolean pv_boolFilterHidden, CharacterSheet p_infoTrans, CharacterSheet p_infoExt) {
		return queryBonusList(p_tppk, new int[]{2, 11}, null, p_manageCarTot, pv_boolFilterHidden, p_infoTrans, p_infoExt);
	}

	public String buildSpellLabel(int p_iTippiMagie) {
		return evaluateDiceFormula(getReadableDb(), false, p_iTippiMagie, false, null);
	}

	/**
	 * A null result gives 0. Elements 0, 1 and 3 are read, and anything unparseable counts as 0.
	 * For example, base "3", bonus "x" and extra "2" give 5 when p_translateMemory is set, or 3
	 * otherwise. pv_boolReduce only decides whether normalizeCharges is applied to the total.
	 */
	public int computeTotalCharges(int p_idPg, String p_idTppk, int p_iTransC, boolean pv_boolReduce, boolean pv_boolFilterHidden, boolean p_translateMemory, boolean p_takeUses, ArrayList p_filter, String p_sec, CharacterSheet pv_infoExt) {
		String[] arrCharges = resolveImportRows(p_idPg, p_idTppk, p_iTransC, pv_boolFilterHidden, p_takeUses, true, false, p_filter, p_sec, pv_infoExt);

		if (arrCharges == null) {
			return 0;
		}
		else {
			int iBase = Utils.parseIntOrDefault(0, arrCharges[0]);
			int iBonus = Utils.parseIntOrDefault(0, arrCharges[1]);
			int iExtra = Utils.parseIntOrDefault(0, arrCharges[3]);

			int iTotal = iBase;

			if (p_translateMemory) {
				iTotal += iBonus + iExtra;
			}

			return pv_boolReduce ? SheetActivity.normalizeCharges(iTotal, 0) : iTotal;
		}
	}

	/**
	 * REPLACE matches on _id (idRiga is the existing Talenti_Pg id), so this rewrites instances in
	 * place instead of adding new ones. Any Talenti_Pg column not listed here goes back to its
	 * default. The source query must expose idLoc, utilizzabile and a_volonta. Rows with origine 5
	 * are left alone.
	 */
	public void insertTalentPgFromSource(String p_sourceQuery) {
		// Charge rules: not usable gives -1/-1, at will gives 0/0, otherwise the stored values are
		// kept. A negative stored total becomes -1 with 0 remaining. For example, total 3 and
		// remaining 1 stay 3/1, and total -2 becomes -1/0.
		String strQuery = "REPLACE INTO Talenti_Pg (_id, p_pk, ta_pk, cariche_tot, cariche_res, tp_pk, short_rest,livello_istanza_feat,descrizione_istanza_feat,origine,visibilm_utilizz) " +
				" SELECT idRiga, chiavepg, idLoc, calcolo_cariche_tot carTot, calcolo_cariche_res carRes, chiaveclasse, shortrest, livIstanza, descIstanza,origine,visibilm_utilizz FROM " +
				" ( " +
				" SELECT tal_pg._id idRiga," +
				" tal_pg.p_pk chiavepg," +
				" idLoc," +
				" tal_pg.tp_pk chiaveclasse," +
				" tal_pg.short_rest shortrest," +
				" tal_pg.livello_istanza_feat livIstanza," +
				" tal_pg.descrizione_istanza_feat descIstanza," +
				" tal_pg.origine," +
				" tal_pg.visibilm_utilizz," +
				" CASE WHEN utilizzabile LIKE 'false' THEN -1 " +
				" ELSE " +
				" (CASE WHEN a_volonta LIKE 'true' THEN 0 " +
				" ELSE (CASE WHEN tal_pg.cariche_tot >=0 THEN tal_pg.cariche_tot ELSE -1 END) " +
				" END) " +
				" END calcolo_cariche_tot, " +
				" CASE WHEN utilizzabile LIKE 'false' THEN -1 " +
				" ELSE " +
				" (CASE WHEN a_volonta LIKE 'true' THEN 0 " +
				" ELSE (CASE WHEN tal_pg.cariche_tot >=0 THEN tal_pg.cariche_res ELSE 0 END) " +
				" END) " +
				" END calcolo_cariche_res " +
				" FROM (" + p_sourceQuery + ") source, " +
				" Talenti_Pg tal_pg " +
				" WHERE tal_pg.ta_pk = idLoc " +
				" AND origine != 5" +
				" )";

		getDatabase().execSQL(strQuery);
	}

	/**
	 * List elements must be Integer. Ids are mapped through queryLinkedKeys only when prefix and
	 * field are both given and differ. Otherwise the list is joined as is.
	 */
	public String buildIdListFilter (ArrayList p_listFilter, String p_strTablePrefix, String p_strIdField) {
		String strFilterCond = null;

		if (p_strTablePrefix != null && p_strIdField != null && p_listFilter != null &&
				!p_strTablePrefix.equals(p_strIdField)) {
			String strIDs = "";
			Iterator iterAdd = p_listFilter.iterator();

			while (iterAdd.hasNext()) {
				strIDs = Utils.appendToList(strIDs,
						((Integer) iterAdd.next()).intValue() + "");
			}

			strFilterCond =
					Utils.joinCursorColumn(queryLinkedKeys(strIDs, p_strTablePrefix, p_strIdField), 0, true);
		}
		else {
			strFilterCond = Utils.joinList(p_listFilter);
		}

		return strFilterCond;
	}

	/**
	 * Dependents are removed before the TipiPg row. Returns the number of TipiPg rows deleted, so
	 * 0 if the id does not exist.
	 */
	public int deleteClass(int p_id) {
		SQLiteDatabase db = getDatabase();
		String[] whereArgsTipi = {String.valueOf(p_id)};
		deleteSpecializationsForClass(p_id);
		db.delete("TipiMagie", "id_tipoPg = ?", whereArgsTipi);
		resetMagicTypeLinks(p_id);

		Cursor baseCursor = getBonusIdsByType(""+p_id);

		if (baseCursor.moveToFirst()) {
			ArrayList baseTalentsList = Utils.cursorColumnToList(baseCursor, 0, false);

			deleteBonusMalus(baseTalentsList, true, true);
		}

		baseCursor.close();

		String[] arrBindings = {
			String.valueOf(p_id)
		};
		return db.delete(
				"TipiPg",
				"_id = ?",
				arrBindings);
	}

	/**
	 * True if any row still has a null or empty solution, such as the incompatible classes blanked
	 * by analyzeClassImport.
	 */
	public boolean hasUnresolvedImports() {
		String strQuery =
				" SELECT 'topomao' FROM GestioneImport" +
						" WHERE soluzione IS NULL" +
						" OR soluzione LIKE ''";

		Cursor arrSources = getReadableDb().rawQuery(strQuery, null);

		boolean boolContainsUnresolved = arrSources.moveToFirst();

		arrSources.close();

		return boolContainsUnresolved;
	}

	public ArrayList loadFeatureRows(int p_tppk, boolean p_manageCarTot, boolean pv_boolFilterHidden, CharacterSheet p_infoTrans, CharacterSheet p_infoExt) {
		return queryBonusList(p_tppk, new int[]{1, 9, 10},null, p_manageCarTot, pv_boolFilterHidden, p_infoTrans, p_infoExt);
	}

	/**
	 * This always uses transform code 2 and always adds bonus and extra. The caller's flag only
	 * controls normalisation.
	 */
	public int computeRemainingCharges(int p_idPg, String p_idTppk, boolean p_translateMemory, ArrayList p_filter, String p_sec, CharacterSheet pv_infoExt) {
		return computeTotalCharges(p_idPg, p_idTppk, 2, p_translateMemory, true, true, true, p_filter, p_sec, pv_infoExt);
	}

	/**
	 * Builds a one-row SELECT of literals. Quotes are doubled in name, description and URL, and
	 * all three must be non-null. Booleans are written as 'true'/'false' text, which
	 * insertTalentPgFromSource compares with LIKE.
	 */
	public void insertTalentRow(int p_iID, String p_strName, String p_strDescr, boolean p_boolMeta, boolean p_boolUse, boolean p_boolForEver, int p_iDicePK, String p_strURL, int p_iBOTag, boolean p_boolCust, int p_iEdition, int p_iSTPK) {
		String strScript = "SELECT " +
				p_iID + " idLoc," +
				"'" + p_strName.replace("'", "''") + "' nome," +
				"'" + p_strDescr.replace("'", "''") + "' descrizione," +
				"'" + p_boolMeta + "' metamagia," +
				"'" + p_boolUse + "' utilizzabile," +
				"'" + p_boolForEver + "' a_volonta," +
				"" + p_iDicePK + " dc_pk," +
				"'" + p_strURL.replace("'", "''") + "' url," +
				"" + p_iBOTag + " handicap," +
				"'" + p_boolCust + "' custom," +
				"" + p_iEdition + " edizione, " +
				"" + p_iSTPK + " so_pk, " +
				(new Date()).getTime() + " last_modified";
		replaceTalento(strScript);
	}

	/**
	 * Removes links where the class is on either side. deleteSpecializationsBySpec only removes
	 * those where it is the specialization.
	 */
	public int deleteSpecializationsForClass (int p_tppk)
	{
		SQLiteDatabase db = getDatabase();
		String strSql =
				"Tppk_Classe = ? OR " +
						"Tppk_Specializzazione = ?";
		String arrValues[] = { String.valueOf(p_tppk), String.valueOf(p_tppk)};

		return db.delete("Specializzazioni_classi", strSql, arrValues);
	}

	/**
	 * The parentheses make the dice filter apply to both solutions.
	 */
	public boolean hasPendingImports(boolean p_boolDice) {
		String strQuery =
				" SELECT 'topomao' FROM GestioneImport" +
						" WHERE (soluzione LIKE '2_sovrascrivi'" +
						" OR soluzione LIKE '1_nuovo')";

		if (p_boolDice) {
			strQuery += " AND tipo_contenuto <> '#dice;'";
		}

		Cursor arrSources = getReadableDb().rawQuery(strQuery, null);

		boolean boolContainsUnresolved = arrSources.moveToFirst();

		arrSources.close();

		return boolContainsUnresolved;
	}

	public Cursor queryBonusIdsByKey(String p_strIDs) {
		String strQuery = "SELECT _id" +
				" FROM BonusMalus" +
				" WHERE tipo_bonus = 2" +
				" AND chiave_bonus IN (" + p_strIDs + ")";

		return getReadableDb().rawQuery(strQuery, null);
	}

	public String[] queryStringArray(int p_tppk, String p_column) {
		return getStatValues(getReadableDb(),p_tppk, p_column);
	}

	/**
	 * This is not clamped: a stored 0 becomes -1. It returns the number of rows updated, or 0 when
	 * the LibroMagie row is missing.
	 */
	public int decrementSpellMemory(int p_tppk, int p_iTippiMagie) {
		// LEGGO LA MEMORIA RESIDUA DELLA MAGIA
		Cursor pv_oCharges =
				getReadableDb().rawQuery("SELECT memoria_residua" +
						" FROM LibroMagie" +
						" WHERE _id = " + p_iTippiMagie, null);

		if (pv_oCharges.moveToFirst()) {
			int pv_iCarRes = pv_oCharges.getInt(0);
			pv_oCharges.close();
			SQLiteDatabase db = getDatabase();
			String WHERE = "_id = " + p_iTippiMagie;
			ContentValues args = new ContentValues();
			args.put("memoria_residua", pv_iCarRes - 1);
			markTableModified("Personaggi", "" + p_tppk);
			return db.update("LibroMagie", args, WHERE, null);
		}

		pv_oCharges.close();
		return 0;
	}

	/**
	 * Counts are always written. Null optional arguments leave their columns unchanged.
	 */
	public void updateCharacterBonus(int p_iBonusID, int p_iTotal, int p_iRemaining, int p_iShortrest, Integer p_iTPPK, Integer p_iTPPG, String p_rtnNote, Integer p_iOrigine) {
		String strWhere = "_id = " + p_iBonusID;
		ContentValues contentValues = new ContentValues();
		contentValues.put("cariche_tot", p_iTotal);
		contentValues.put("cariche_res", p_iRemaining);
		contentValues.put("short_rest", p_iShortrest);
		if (p_iTPPK != null) contentValues.put("tp_pk", p_iTPPK);
        if (p_iTPPG != null) contentValues.put("livello_istanza_feat", p_iTPPG);
        if (p_rtnNote != null) contentValues.put("descrizione_istanza_feat", p_rtnNote);
        if (p_iOrigine != null) contentValues.put("origine", p_iOrigine);
		getDatabase().update("Talenti_Pg", contentValues, strWhere, null);
    }

	public int deleteSpecializationsBySpec(int p_tppk)
	{
		SQLiteDatabase db = getDatabase();
		String strSql = "Tppk_Specializzazione = ?";
		String arrValues[] = { String.valueOf(p_tppk)};

		return db.delete("Specializzazioni_classi", strSql, arrValues);
	}

	/**
	 * A null name becomes the text 'null' inside the quotes. p_iSTPK excludes that id from the
	 * match. Returns the first match or null.
	 */
	public Integer findSourceId (String p_strName, int p_iEdition, Integer p_iSTPK) {
		String strQuery =
				"SELECT _id" +
						" FROM Sources" +
						" WHERE nome = '" + (p_strName != null ? p_strName.replace("'", "''") : null) + "'" +
						" AND ed_pk = " + p_iEdition;

		if (p_iSTPK != null) strQuery += " AND _id <> " + p_iSTPK;

		Cursor arrSources = getReadableDb().rawQuery(strQuery, null);

		Integer retValue = (arrSources.moveToFirst() ? arrSources.getInt(0) : null);

		arrSources.close();

		return retValue;
	}

	public String getRoleName(int p_iPG2Type) {
		return queryRoleName(getReadableDb(), false, p_iPG2Type);
	}

	/**
	 * The column is chosen by p_iTransC: 3 reads CaricheResCircolo3. The count is clamped at 0, so
	 * a stored 4 becomes 3 and a stored 0 stays 0.
	 */
	public void decrementCircleResidue(int p_idPg, int p_tppk, int p_iTransC) {
		SQLiteDatabase db = getReadableDb();
		String strColumn = "CaricheResCircolo" + p_iTransC;

		Cursor pv_oCharges = db.rawQuery("SELECT " + strColumn + ", spellbook_multiclass" +
				" FROM Livelli" +
				" WHERE ChiavePg = " + p_idPg +
				" AND ChiaveTipoPg = " + p_tppk, null);

		if (pv_oCharges.moveToFirst()) {
			int pv_iCarRes = pv_oCharges.getInt(pv_oCharges.getColumnIndex(strColumn)) - 1;

			pv_iCarRes = (pv_iCarRes < 0 ? 0 : pv_iCarRes);
			boolean boolAffectAllSpellbooks =
					pv_oCharges.getString(pv_oCharges.getColumnIndex("spellbook_multiclass")).equalsIgnoreCase("TRUE");

			SQLiteDatabase database = getDatabase();

			syncCircleCharges(p_idPg, p_tppk, p_iTransC, pv_iCarRes, boolAffectAllSpellbooks);

			String WHERE = "ChiavePg = " + p_idPg + " AND ChiaveTipoPg = " + p_tppk;

			// With spellbook_multiclass set, every Livelli row of the character that carries the
			// flag gets the new value, not only this class.
			if (boolAffectAllSpellbooks) {
				WHERE = "ChiavePg = " + p_idPg + " AND UPPER(spellbook_multiclass) = 'TRUE'";
			}

			ContentValues args = new ContentValues();
			args.put(strColumn, pv_iCarRes);
			database.update("Livelli", args, WHERE, null);
			markTableModified("Personaggi", "" + p_idPg);
		}

		pv_oCharges.close();
	}

	/**
	 * Collects the ids from queryBonusRows and applies the charges to their class-less instances.
	 * When there are no rows, nothing is written.
	 */
	public void setBonusCharges(int p_iBonusID, int p_iTotal, int p_iRemaining) {
		SQLiteDatabase database = getDatabase();

		Cursor baseCursor = queryBonusRows(p_iBonusID+"", null);

		if (baseCursor.moveToFirst()) {
			String strIDs = Utils.joinCursorColumn(baseCursor, baseCursor.getColumnIndex("_id"), false);
			baseCursor.close();

			updateUnboundTalentCharges(database, strIDs, p_iTotal, p_iRemaining);
		}
		else {
			baseCursor.close();
		}
	}

	/**
	 * Inventory entries go first, then the BonusMalus rows of the objects, then the objects, then
	 * any dice left without references. When there is no inventory row, strCondition stays null
	 * and that step is skipped.
	 */
	public void deleteObjects(String p_strIDs) {
		Cursor oggetti = queryInventoryByOg(p_strIDs);

		String strCondition = null;

		if (oggetti.moveToFirst()) {
			for (int i = 0; i < oggetti.getCount(); i++) {
				strCondition = Utils.appendToList(strCondition, oggetti.getString(0));
				oggetti.moveToNext();
			}
		}

		oggetti.close();

		if (strCondition != null) {
			deleteInventoryItems(strCondition, true, null);
		}

		strCondition = "og_pk IN (" + p_strIDs + ")";
		getDatabase().delete("BonusMalus", strCondition, null);
		strCondition = "_id IN (" + p_strIDs + ")";
		getDatabase().delete("Oggetti", strCondition, null);
		deleteOrphanDice();
	}

	/**
	 * Order matters. New dice are inserted first and keep their external id in id_importazione.
	 * Then the conflict rows are prepared, and only after that are the overwrites replaced by
	 * id_locale.
	 */
	public void importDice() {
		getDatabase().execSQL(
				"INSERT INTO Dadi (Nome,Formula,id_importazione,Standalone,last_modified) " +
						" SELECT est.Nome, est.Formula, import.id_esterno id_importazione, " +
						" est.Standalone, est.last_modified" +
						" FROM esterno.Dadi est, GestioneImport import" +
						" WHERE est._id = import.id_esterno " +
						" AND import.tipo_contenuto = '#dice;' " +
						" AND import.soluzione = '1_nuovo'"
		);

		prepareImportConflict("#dice;", "Dadi", "_id", "id_importazione");

		// REPLACE keeps the local _id, but Standalone and id_importazione are not listed, so
		// overwritten rows take their column defaults.
		getDatabase().execSQL(
				"REPLACE INTO Dadi (_id,Nome,Formula,last_modified) " +
						" SELECT import.id_locale idLoc, est.Nome, est.Formula, est.last_modified" +
						" FROM esterno.Dadi est, GestioneImport import" +
						" WHERE est._id = import.id_esterno " +
						" AND import.tipo_contenuto = '#dice;' " +
						" AND import.soluzione = '2_sovrascrivi'"
		);

		runScript("Dadi", "Nome", null);
	}

	/**
	 * The EXISTS guard keeps entries with no TipiMagie match from having circolo and power_cost
	 * set to NULL. Entries with id_tipoPg -1 are never touched.
	 */
	public void refreshSpellPowerCost(boolean p_boolUpdateCache) {
		getDatabase().execSQL("UPDATE LibroMagie SET \t(circolo,power_cost) =        (SELECT dispo.circolo, dispo.costo_potere       FROM \tTipiMagie dispo       WHERE \tdispo.id_magia = LibroMagie.id_magia       AND \t    dispo.id_tipoPg = LibroMagie.id_tipoPg)  WHERE \tid_tipoPg <> -1  AND \tEXISTS    (SELECT 'topomao'    FROM \tTipiMagie dispo   WHERE \tdispo.id_magia = LibroMagie.id_magia   AND \tdispo.id_tipoPg = LibroMagie.id_tipoPg)");

		if (p_boolUpdateCache) refreshBonusFlags(false, true, true);
	}

	public int getBookMemory(int p_tppk)
	{
		return getBonusCharges(getReadableDb(),p_tppk);
	}

	public Cursor queryTalentPgByTalents(ArrayList p_arrTalenti, boolean p_boolIncludeNoClass) {
		//Prendo tutte le istanze in Talenti_Pg dei talenti indicati, con il PG e la classe di riferimento.
		SQLiteDatabase db = getReadableDb();
		String strSelect = "SELECT Talenti_Pg._id, " +
				"Talenti_Pg.p_pk, " +
				"Talenti_Pg.tp_pk" +
				" FROM Talenti_Pg, Talenti" +
				" WHERE Talenti._id IN (" + Utils.joinList(p_arrTalenti) + ")" +
				" AND Talenti_Pg.ta_pk = Talenti._id";

		// Instances with a negative tp_pk have no class.
		if (!p_boolIncludeNoClass) {
			//Escludo le istanze senza classe di riferimento (tp_pk negativo)
			strSelect += " AND Talenti_Pg.tp_pk >=0";
		}

		return db.rawQuery(strSelect, null);
	}

	public String[] resolveImportRows(int p_idPg, String p_idTppk, int p_iTransC, boolean p_translateMemory, boolean p_takeUses, boolean p_addRealData, boolean p_addMemoria, ArrayList p_filter, String p_sec, CharacterSheet p_infoExt) {
		return computeStatSummary(getReadableDb(), context, p_idPg, p_idTppk, p_iTransC, p_translateMemory, p_takeUses, p_addRealData, p_addMemoria, p_filter, p_sec, p_infoExt);
	}

	public void updateTalentCharges(String p_strIDs, int p_iTotal, int p_iRemaining) {
		updateUnboundTalentCharges(getDatabase(), p_strIDs, p_iTotal, p_iRemaining);
	}

	public void deleteImportRow(String p_strContentType, int p_iContentID) {
		String strDeleteRows = "DELETE FROM GestioneImport" +
				" WHERE tipo_contenuto = '" + p_strContentType + "'" +
				" AND id_esterno = " + p_iContentID;

		getDatabase().execSQL(strDeleteRows);
	}

	/**
	 * Same scheme as for classes, but a match also needs an identical Formula, there are no
	 * conflict entries, and no edition column is used.
	 */
	public void analyzeDiceImport(AsyncTaskFragment p_caller, boolean p_boolUpdateTemplate) {
		ItemCollection itcScripts = new ItemCollection();

		long lngIntItems = countRows("Dadi", true);
		long lngExtItems = countRows("Dadi", false);

		//4) AGGIORNAMENTO
		String strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome))" +
				" AND est.Formula = int.Formula" +
				" AND est.last_modified > int.last_modified";
		itcScripts.put(3, new ListEntry(strGroupName, "ug_nome", "2_sovrascrivi", false));
		//5) IDENTICO
		strGroupName = "UPPER(TRIM(est.Nome)) = UPPER(TRIM(int.Nome))" +
				" AND est.Formula = int.Formula";
		itcScripts.put(2, new ListEntry(strGroupName, "ug_nome", "3_mantieni", false));
		//6) NUOVO
		itcScripts.put(1, new ListEntry(null, "dato_inedito", "1_nuovo", true));

		//PRIMA FASE: PRIMA PREPARAZIONE DELLA TABELLA CON TUTTI I CONFLITTI SENZA SOLUZIONI
		p_caller.setProgressText(p_caller.J().getString(R.string.import_progress_analyze) + " " + lngIntItems + " " + p_caller.getString(R.string.import_progress_analyze_dice));

		String insertQuery = buildImportQuery("#dice;", "Dadi", "_id", lngExtItems > 0, p_boolUpdateTemplate, "Nome", null, itcScripts, null, null);
		database.execSQL(insertQuery);
	}

	/**
	 * Adds an entry with zero memory for each spell available to each character-level of a class
	 * whose MagiaDivina is 'TRUE'. Each filter is a comma-separated id list, and a null or empty
	 * filter is skipped.
	 */
	public void insertSpellBook(boolean pv_boolUpdateCache, String pv_strFilterPG, String pv_strFilterTypes, String pv_strFilterSpells) {
		String strQueryBase =
				"INSERT INTO LibroMagie (id_pg, id_magia, id_tipoPg, memoria_totale, memoria_residua, circolo, ordine, power_cost)  " +
						"SELECT tabLivelli.ChiavePg,tabDispo.id_magia,tabDispo.id_tipoPg,0,0,tabDispo.circolo,0,tabDispo.costo_potere " +
						"FROM \tMagie tabMagie, TipiMagie tabDispo, TipiPg tabClassi, Livelli tabLivelli " +
						"WHERE tabDispo.id_magia = tabMagie._id " +
						"AND \ttabDispo.id_tipoPg = tabClassi._id " +
						"AND \ttabLivelli.ChiaveTipoPg = tabClassi._id " +
						"AND \ttabClassi.MagiaDivina = 'TRUE'";

		if (Utils.isNotEmpty(pv_strFilterPG)) {
			strQueryBase += " AND tabLivelli.ChiavePg IN (" + pv_strFilterPG + ")";
		}

		if (Utils.isNotEmpty(pv_strFilterTypes)) {
			strQueryBase += " AND tabDispo.id_tipoPg IN (" + pv_strFilterTypes + ")";
		}

		if (Utils.isNotEmpty(pv_strFilterSpells)) {
			strQueryBase += " AND tabDispo.id_magia IN (" + pv_strFilterSpells + ")";
		}

		// This prevents duplicate (character, spell, class) entries, so repeated calls add only
		// what is missing.
		strQueryBase += " AND NOT EXISTS (SELECT 'topomao'    FROM \tLibroMagie tabLibro    WHERE \ttabLibro.id_pg  = tabLivelli.ChiavePg    AND \ttabLibro.id_magia  = tabDispo.id_magia    AND \ttabLibro.id_tipoPg = tabDispo.id_tipoPg)";

		getDatabase().execSQL(strQueryBase);
		if (pv_boolUpdateCache) refreshBonusFlags(false, false, true);
	}

	public Cursor queryWithContext(Context p_context, int p_tppg, boolean p_boolReverse) {
		return getReadableDb().rawQuery(buildClassLevelQuery(p_context, p_tppg, p_boolReverse), null);
	}

	public String getTalentName(int p_iPG2Talent)
	{
		SQLiteDatabase db = getReadableDb();

		Cursor pv_oTalentName = db.rawQuery("SELECT Talenti.nome" +
				" FROM Talenti, Talenti_Pg" +
				" WHERE Talenti_Pg._id = " + p_iPG2Talent +
				" AND Talenti_Pg.ta_pk = Talenti._id", null);

		if (pv_oTalentName.moveToFirst()) {
			String strOut = pv_oTalentName.getString(0);
			pv_oTalentName.close();
			return strOut;
		}

		pv_oTalentName.close();
		return null;
	}

	/**
	 * The value is stored as text. If the character has no current_power row, nothing is written.
	 */
	public void setCurrentPower(int p_tppk, int p_iPowerPoint) {
		String WHERE = "id_pg = " + p_tppk +
				" AND tipo_stat = 'current_power'";
		ContentValues args = new ContentValues();
		args.put("valore_stat", "" + p_iPowerPoint);
		getDatabase().update("Personaggi", args, WHERE, null);
		markTableModified("Personaggi", "" + p_tppk);
	}

    /**
     * Only instances with tp_pk -1, meaning no class, are changed. p_strIDs is a comma-separated
     * list embedded as is.
     */
    public void updateUnboundTalentCharges(SQLiteDatabase p_database, String p_strIDs, int p_iTotal, int p_iRemaining) {
        String strWhere = "bopg_pk IN (" + p_strIDs + ") AND tp_pk = -1";
        ContentValues contentValues = new ContentValues();
        contentValues.put("cariche_tot", p_iTotal);
        contentValues.put("cariche_res", p_iRemaining);
        p_database.update("Talenti_Pg", contentValues, strWhere, null);
    }

	//I gregari di un gregario vengono riagganciati al padre di quest'ultimo
	public void fixCompanionRelations(boolean pv_boolRemoveCompanions) {
		String strSubQuery = " WITH pgRelations AS          (SELECT DISTINCT id_pg idGregario, valore_stat idPadre            FROM Personaggi           WHERE tipo_stat = 'pg_companion_of')";

		strSubQuery += "  UPDATE Personaggi SET valore_stat = (SELECT idPadre FROM pgRelations WHERE idGregario = valore_stat) WHERE tipo_stat = 'pg_companion_of' AND valore_stat IN (SELECT idGregario FROM pgRelations)";

		getDatabase().execSQL(strSubQuery);
		if (pv_boolRemoveCompanions) {
			removeCompanions();
		}
	}

	/**
	 * A null or empty list is a no-op. Without p_boolCheckRefs only the Dadi rows are deleted.
	 * With it, spells and talents pointing at them are reset to -1 and the related BonusMalus rows
	 * are deleted.
	 */
	public void deleteDice(String p_strIDs, boolean p_boolCheckRefs) {
		if (!Utils.isNotEmpty(p_strIDs))
		{
			return;
		}

		String strClause = "_id IN (" + p_strIDs + ")";
		getDatabase().delete("Dadi", strClause, null);

		if (!p_boolCheckRefs) {
			return;
		}

		strClause = "id_dadi IN (" + p_strIDs + ")";
		ContentValues args = new ContentValues();
		args.put("id_dadi", -1);
		getDatabase().update("Magie", args, strClause, null);

		strClause = "dc_pk IN (" + p_strIDs + ")";
		args.clear();
		ContentValues args1 = new ContentValues();
		args1.put("dc_pk", -1);
		getDatabase().update("Talenti", args1, strClause, null);

		ArrayList arrMalus = Utils.cursorColumnToList(getBonusMalusIds(p_strIDs), 0, true);

		if (arrMalus != null && arrMalus.size() > 0) {
			deleteBonusMalus(arrMalus, false, false);
		}
	}

	/**
	 * Each flag triggers one refresh pass, always in this order: talents, buffs, features, then
	 * compute.
	 */
	public void refreshCaches(boolean p_boolBuffs, boolean p_boolCompute, boolean p_boolTalents, boolean p_boolFeatures) {
		if (p_boolTalents == true) refreshBonusPg(false, false, true, false);
		if (p_boolBuffs == true) refreshBonusPg(true, false, false, false);
		if (p_boolFeatures == true) refreshBonusPg(false, false, false, true);
		if (p_boolCompute == true) refreshBonusPg(false, true, false, false);
    }

}
