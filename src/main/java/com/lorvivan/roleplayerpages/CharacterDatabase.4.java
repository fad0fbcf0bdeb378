package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {





	/**
	 * Recomputes numero_attivazioni for bonuses with activationMode 6 or 7. Exactly one flag must
	 * be true. Equal flags make this a no-op, which also keeps the deactivation query from ever
	 * using its whereClause fallback.
	 */
	private static void updateBonusActivations(boolean isClassActivation, boolean isLevelActivation, SQLiteDatabase db) {
		if(isClassActivation == isLevelActivation) {
			return;
		}


	
	// The activation pass sets 1 where the sum lies in [activ_mode_min, activ_mode_max], and
	// activ_mode_max = -1 means no upper bound. The deactivation pass then sets 0 only outside
	// that range, and rows of the other mode are left as they were. With min 5 and max -1, a bonus
	// turns on at sum 5 and never turns off at a higher sum.
	String whereClause = "";
	
	if(isLevelActivation) {
		// Mode 6 compares the character's total from queryLivelliCorretti, where levels with tipo
		// 0 count as 0. A character with no Livelli rows drops out of the inner join with
		// querySommeLivelliPg, so neither pass touches that character's bonuses.
		whereClause = " WHERE activationMode = 6 AND  sommaLivelliPgRagionata >= activ_mode_min AND (sommaLivelliPgRagionata <= activ_mode_max OR activ_mode_max = -1) ";
	}
	
	if(isClassActivation) {
		// Mode 7 sums the levels credited to the class of the level the bonus row points at
		// (liv_pk to ChiaveTipoPg). A level is credited to tppk_specializzato when tipo is 0, or
		// when tipo is 1 and tppk_specializzato is not -1. Otherwise it is credited to its own
		// class. For example, 3 levels in class A plus 2 levels of a tipo-1 class with
		// tppk_specializzato = A give A a sum of 5. A NULL sum never activates, and the second
		// pass deactivates it.
		whereClause = " WHERE activationMode = 7 AND  sommaLivelliClasseRagionata IS NOT NULL  AND  sommaLivelliClasseRagionata >= activ_mode_min AND (sommaLivelliClasseRagionata <= activ_mode_max OR activ_mode_max = -1) ";
	}

	//attiva
	db.execSQL("UPDATE BonusPersonaggi SET numero_attivazioni = 1 " +
        " WHERE _id IN ( SELECT _id FROM ( " +
                "WITH queryBonusOnLevel AS (" +
                "      SELECT * FROM (" +
                "      SELECT 	tabBonusPg._id,tabBonusPg.bo_pk, tabBonusPg.p_pk, tabBonusPg.liv_pk" +
                "     , tabBonusPg.numero_attivazioni, tabBonus.activationMode" +
                "     , tabBonus.activ_mode_min,tabBonus.activ_mode_max" +
                "     FROM BonusPersonaggi tabBonusPg, BonusMalus tabBonus" +
                "     WHERE tabBonusPg.bo_pk = tabBonus._id" +
                "     AND tabBonus.activationMode in (6,7)" +
                "     ) selBonusAttivabili" +
                "     LEFT JOIN (SELECT _id as idLiv, ChiaveTipoPg FROM Livelli) selLivelli" +
                "     ON selLivelli.idLiv = selBonusAttivabili.liv_pk" +
                "    ), queryLivelliPersonaggi AS (" +
                "     SELECT tabLivelli._id as idLiv, tabLivelli.ChiavePg as idPg, tabClassi._id as idClasse" +
                "     , tabLivelli.Livello livelloCl, tabClassi.Nome,tabClassi.TppkCheVieneSpecializzato as tipo" +
                "     , tabLivelli.tppk_specializzato as idClasseMadre" +
                "     FROM TipiPg tabClassi, Livelli tabLivelli" +
                "     WHERE tabClassi._id = tabLivelli.ChiaveTipoPg" +
                "     ), queryLivelliCorretti AS (" +
                "     SELECT queryLivelliPersonaggi.idPg, queryLivelliPersonaggi.idClasse,queryLivelliPersonaggi.idClasseMadre" +
                "     , queryLivelliPersonaggi.Nome," +
                "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (idClasseMadre)" +
                "           WHEN (queryLivelliPersonaggi.tipo = 1 AND idClasseMadre != -1) THEN (idClasseMadre)" +
                "           ELSE idClasse END) tppkMadreRagionato," +
                "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (0)" +
                "           ELSE livelloCl END) livelloRagionato" +
                "     FROM queryLivelliPersonaggi" +
                "     ), querySommeLivelliClasseRagionati AS (" +
                "     SELECT idPg, tppkMadreRagionato, SUM (livelloRagionato) sommaLivelliClasseRagionata" +
                "     FROM queryLivelliCorretti" +
                "     GROUP BY idPg, tppkMadreRagionato" +
                "     ), querySommeLivelliPg AS (" +
                "     SELECT idPg, SUM (livelloRagionato) sommaLivelliPgRagionata" +
                "     FROM queryLivelliCorretti" +
                "     GROUP BY idPg" +
                "     ) SELECT * FROM(" +
                "      SELECT 	queryBonusOnLevel._id,bo_pk,p_pk,liv_pk" +
                "     ,ChiaveTipoPg,numero_attivazioni,activationMode" +
                "     ,activ_mode_min,activ_mode_max" +
                "     , querySommeLivelliPg.sommaLivelliPgRagionata" +
                "     FROM queryBonusOnLevel,querySommeLivelliPg" +
                "     WHERE queryBonusOnLevel.p_pk = querySommeLivelliPg.idPg" +
                "     ) selBonusConLivelliPg LEFT JOIN" +
                "     (SELECT * FROM querySommeLivelliClasseRagionati) selLivelliClassi" +
                "     ON selLivelliClassi.idPg = selBonusConLivelliPg.p_pk" +
                "     AND selLivelliClassi.tppkMadreRagionato = selBonusConLivelliPg.ChiaveTipoPg) " + whereClause + " ) ");

    //disattiva
    db.execSQL("UPDATE BonusPersonaggi SET numero_attivazioni = 0 " +
            " WHERE _id IN ( SELECT _id FROM ( " +
            " WITH queryBonusOnLevel AS (" +
            "      SELECT * FROM (" +
            "      SELECT 	tabBonusPg._id,tabBonusPg.bo_pk, tabBonusPg.p_pk, tabBonusPg.liv_pk" +
            "     , tabBonusPg.numero_attivazioni, tabBonus.activationMode" +
            "     , tabBonus.activ_mode_min,tabBonus.activ_mode_max" +
            "     FROM BonusPersonaggi tabBonusPg, BonusMalus tabBonus" +
            "     WHERE tabBonusPg.bo_pk = tabBonus._id" +
            "     AND tabBonus.activationMode in (6,7)" +
            "     ) selBonusAttivabili" +
            "     LEFT JOIN (SELECT _id as idLiv, ChiaveTipoPg FROM Livelli) selLivelli" +
            "     ON selLivelli.idLiv = selBonusAttivabili.liv_pk" +
            "    ), queryLivelliPersonaggi AS (" +
            "     SELECT tabLivelli._id as idLiv, tabLivelli.ChiavePg as idPg, tabClassi._id as idClasse" +
            "     , tabLivelli.Livello livelloCl, tabClassi.Nome,tabClassi.TppkCheVieneSpecializzato as tipo" +
            "     , tabLivelli.tppk_specializzato as idClasseMadre" +
            "     FROM TipiPg tabClassi, Livelli tabLivelli" +
            "     WHERE tabClassi._id = tabLivelli.ChiaveTipoPg" +
            "     ), queryLivelliCorretti AS (" +
            "     SELECT queryLivelliPersonaggi.idPg, queryLivelliPersonaggi.idClasse,queryLivelliPersonaggi.idClasseMadre" +
            "     , queryLivelliPersonaggi.Nome," +
            "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (idClasseMadre)" +
            "           WHEN (queryLivelliPersonaggi.tipo = 1 AND idClasseMadre != -1) THEN (idClasseMadre)" +
            "           ELSE idClasse END) tppkMadreRagionato," +
            "     (CASE WHEN (queryLivelliPersonaggi.tipo = 0) THEN (0)" +
            "           ELSE livelloCl END) livelloRagionato" +
            "     FROM queryLivelliPersonaggi" +
            "     ), querySommeLivelliClasseRagionati AS (" +
            "     SELECT idPg, tppkMadreRagionato, SUM (livelloRagionato) sommaLivelliClasseRagionata" +
            "     FROM queryLivelliCorretti" +
            "     GROUP BY idPg, tppkMadreRagionato" +
            "     ), querySommeLivelliPg AS (" +
            "     SELECT idPg, SUM (livelloRagionato) sommaLivelliPgRagionata" +
            "     FROM queryLivelliCorretti" +
            "     GROUP BY idPg" +
            "     ) SELECT * FROM(" +
            "      SELECT 	queryBonusOnLevel._id,bo_pk,p_pk,liv_pk" +
            "     ,ChiaveTipoPg,numero_attivazioni,activationMode" +
            "     ,activ_mode_min,activ_mode_max" +
            "     , querySommeLivelliPg.sommaLivelliPgRagionata" +
            "     FROM queryBonusOnLevel,querySommeLivelliPg" +
            "     WHERE queryBonusOnLevel.p_pk = querySommeLivelliPg.idPg" +
            "     ) selBonusConLivelliPg LEFT JOIN" +
            "     (SELECT * FROM querySommeLivelliClasseRagionati) selLivelliClassi" +
            "     ON selLivelliClassi.idPg = selBonusConLivelliPg.p_pk" +
            "     AND selLivelliClassi.tppkMadreRagionato = selBonusConLivelliPg.ChiaveTipoPg ) " +
            ((isClassActivation)?
                            " WHERE activationMode = 7 "+
                            "AND (sommaLivelliClasseRagionata IS NULL " +
                            "      OR sommaLivelliClasseRagionata < activ_mode_min" +
                            "      OR (sommaLivelliClasseRagionata > activ_mode_max AND activ_mode_max > -1)" +
                            "     ) ":


                            (isLevelActivation)?
                                            " WHERE activationMode = 6 "+
                                            "AND(sommaLivelliPgRagionata < activ_mode_min" +
                                            "     OR (sommaLivelliPgRagionata > activ_mode_max AND activ_mode_max > -1)" +
                                            "    ) ":whereClause

            ) +

            " )");
	}

	/**
	 * No-op when the table is missing. SQLite rejects adding a column that already exists, so this
	 * runs once per table.
	 */
	private static void addVisibilityColumn(
			String nomeTabella, SQLiteDatabase db)
			{
		if( !tablesExist(db, nomeTabella)) {
			return;
		}


		db.execSQL("ALTER TABLE "+nomeTabella+" ADD visibilm_utilizz INTEGER DEFAULT 0;");

	}

	private void resetStatSelection() {
		SQLiteDatabase db = this.getDatabase();
		


		clearStatSelection(db);

	}

	/**
	 * Returns {name, quantity as text}. Both stay null when no inventory row joins to an item.
	 */
	public static String[] getItemNameAndQuantity(SQLiteDatabase db, int idInventario) {
		Cursor c = db.rawQuery(
			"SELECT tabOggetti.nome, tabInventari.quantita FROM Oggetti " +
			"tabOggetti, Inventari tabInventari WHERE tabOggetti._id = " +
			"tabInventari.og_pk AND tabInventari._id = " + idInventario, null);
		String [] oggettoESquantita = new String [] {null, null};
		if(c.moveToFirst()) {
			oggettoESquantita[0] = c.getString(0);
			oggettoESquantita[1] = "" + c.getInt(1);
		}
		c.close();
		return oggettoESquantita;
	}

	/**
	 * Runs only the mode 7 pass.
	 */
	public static void updateClassBonusActivations(SQLiteDatabase db) {
		updateBonusActivations(true, false, db);
				
	}

	/**
	 * The new columns default to TRUE, so rows inserted later without a value count as custom.
	 * Only existing TipiPg rows are then set to the text 'FALSE'; existing Magie, Oggetti and
	 * Talenti rows stay TRUE.
	 */
	private static void addCustomColumns(SQLiteDatabase db) {
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "Magie", "custom"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "Oggetti", "custom"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "Talenti", "custom"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "TipiPg", "custom"));
		//questi che avevo già sono tutti predefiniti
		ContentValues contentValues = new ContentValues();

		contentValues.put("custom", "FALSE");
		db.update("TipiPg", contentValues, null, null);

		contentValues.clear();
		
	}

	/**
	 * Sets stat_selezionata to 'FALSE' on Personaggi rows whose tipo_stat is the chiave_bonus of
	 * an active, visible tipo_bonus 6 bonus, except the attack keys. visibile is compared as text,
	 * ignoring case.
	 */
	private static void clearStatSelection(SQLiteDatabase db) {


		db.execSQL("UPDATE Personaggi SET stat_selezionata = 'FALSE' WHERE _id IN  " +
				"( SELECT tabPg._id  " +
				"FROM Personaggi tabPg, BonusPersonaggi tabBonusPg, BonusMalus tabBonus " +
				"WHERE tabBonusPg.bo_pk = tabBonus._id AND tabBonusPg.p_pk = tabPg.id_pg " +
				"AND tabBonus.tipo_bonus = 6 AND tabBonus.chiave_bonus = tabPg.tipo_stat " +
				"AND tabBonus.chiave_bonus NOT IN ("+ImportEntryList.buildAttacksText()+") " +
				"AND tabBonusPg.numero_attivazioni > 0 AND UPPER(tabBonusPg.visibile) = 'TRUE')");

	}

	/**
	 * Keeps the copies of each tipo_bonus 8 bonus in line with how many Personaggi rows have
	 * tipo_stat = chiave_bonus, per (bo_pk, p_pk, in_pk, taPg_pk, mat_pk, liv_pk). Excess copies
	 * are deleted before missing ones are inserted, so the insert counts the copies left after
	 * deletion.
	 */
	public static void rebalanceSetBonuses(SQLiteDatabase db) {
		String stringaLe_id_dei_bonus_in_eccesso = null;
		// Keeps the larger of (stat rows minus differenza_set) and 1, and reports the surplus as
		// quantiEliminare. For example, 5 stat rows, differenza_set 2 and 4 copies keep 3 and
		// delete 1. With 1 stat row and differenza_set 2, one copy is still kept.
		Cursor c = db.rawQuery(
			" WITH " +
				"queBonusSet as (" +
					"SELECT tabBonPg._id colIdBonPg, tabBonPg.p_pk colPg, tabBonPg.bo_pk colIdBonus, tabBonPg.in_pk colInv, tabBonPg.taPg_pk colIdTaPg, tabBonPg.mat_pk colIdMagAt, tabBonPg.liv_pk colIdLiv, tabBonPg.visibile, tabBonPg.formula_prerisolta, tabBon.chiave_bonus colChiaveBonus, tabBon.differenza_set colDifferenzaSet " +
					"FROM BonusPersonaggi tabBonPg, BonusMalus tabBon " +
					"WHERE tabBonPg.bo_pk = tabBon._id " +
					"AND tabBon.tipo_bonus = 8 " +
				"), " +
				" queBonusSetGrouped as (" +
					"SELECT *, COUNT (colIdBonus) quantiBonus " +
					"FROM queBonusSet " +
					" GROUP BY colIdBonus, colPg, colInv, colIdTaPg, colIdMagAt, colIdLiv " +
				") " +
				" SELECT *, " +
				" (CASE WHEN (quantiBonus - quantiMantenere >0) THEN (quantiBonus - quantiMantenere) ELSE 0 END) quantiEliminare " +
				" FROM " +
				" ( SELECT *, " +
				" (CASE WHEN ((quanteStat - colDifferenzaSet) >0) THEN (quanteStat-colDifferenzaSet) ELSE 1 END) quantiMantenere " +
				" FROM " +
				" (SELECT *, " +
				" (SELECT COUNT (tabPg._id) FROM Personaggi tabPg WHERE tabPg.id_pg = queBonusSet.colPg AND tabPg.tipo_stat = queBonusSet.colChiaveBonus) quanteStat, " +
				" (SELECT quantiBonus FROM queBonusSetGrouped WHERE queBonusSetGrouped.colPg = queBonusSet.colPg AND queBonusSetGrouped.colIdBonus = queBonusSet.colIdBonus " +
				" AND queBonusSetGrouped.colInv = queBonusSet.colInv  " +
				"AND  queBonusSetGrouped.colIdTaPg = queBonusSet.colIdTaPg AND queBonusSetGrouped.colIdMagAt = queBonusSet.colIdMagAt  " +
				"AND  queBonusSetGrouped.colIdLiv = queBonusSet.colIdLiv) quantiBonus  " +
				"FROM queBonusSet )  ) WHERE quantiEliminare > 0  ORDER BY colPg, colIdBonus, colInv, colIdTaPg, colIdMagAt, colIdLiv "
				, null);

		if(c.moveToFirst()) {
			int maxIndex = c.getCount();
			int pgAttuale = -1;
			int bonusAttuale = -1;
			int inventarioAttuale = -1;
			int taPgAttuale = -1;
			int magAtAttuale = -1;
			int livAttuale = -1;

			int quantiMantenuti = 0;

			// Rows arrive sorted by the group columns, so each group is contiguous.
			// quantiMantenuti counts the ids queued in the current group and restarts whenever any
			// key changes, so the first quantiEliminare ids of each group are queued.
			for(int i = 0; i<maxIndex; i++) {
				//recuperiamo le corrispondenze
				int newPg = c.getInt(c.getColumnIndex("colPg"));
				int newBonus = c.getInt(c.getColumnIndex("colIdBonus"));
				int newInv = c.getInt(c.getColumnIndex("colInv"));
				int newTaPg = c.getInt(c.getColumnIndex("colIdTaPg"));
				int newMagAt = c.getInt(c.getColumnIndex("colIdMagAt"));
				int newLiv = c.getInt(c.getColumnIndex("colIdLiv"));
				int daCancellare = c.getInt(c.getColumnIndex("quantiEliminare"));
				

				//azzeriamo quelli mantenuti se cambiamo gruppo
				if(pgAttuale != newPg || bonusAttuale != newBonus || inventarioAttuale != newInv
						|| taPgAttuale != newTaPg || magAtAttuale != newMagAt || livAttuale != newLiv) {
					quantiMantenuti = 0;
				}
				
				//finché non abbiamo raggiunto quanti eliminarne, aggiungiamo l'id alla lista da cancellare
				if(quantiMantenuti < (daCancellare)) {
					stringaLe_id_dei_bonus_in_eccesso=AppUtils.appendCsv(
						stringaLe_id_dei_bonus_in_eccesso,
							"" + c.getInt(c.getColumnIndex("colIdBonPg")));
					
					quantiMantenuti++;
				}
				
				//facciamo diventare i nuovi quelli attuali
				pgAttuale = newPg;
				bonusAttuale = newBonus;
				inventarioAttuale = newInv;
				taPgAttuale = newTaPg;
				magAtAttuale = newMagAt;
				livAttuale = newLiv;

				c.moveToNext();
				
			}
		}
		c.close();

		if(AppUtils.isNotEmpty(stringaLe_id_dei_bonus_in_eccesso))
			db.execSQL("DELETE FROM BonusPersonaggi WHERE _id IN ( " + stringaLe_id_dei_bonus_in_eccesso + " )");

		//ora aggiungiamo i bonus mancanti
		String creaBonusSet = "INSERT INTO BonusPersonaggi (bo_pk, in_pk, taPg_pk, mat_pk, liv_pk, p_pk, nome, descrizione, visibile, formula_prerisolta, cariche_res, numero_attivazioni) " +
			" SELECT colIdBonus, colInv, colIdTaPg, colIdMagAt, colIdLiv , colPg, colNome, colDescr, colVisibile, colForPreRis, colCariche, colAttiv " +
			" FROM ( " +
				" WITH queBonusSet as (" +
					"SELECT tabBonPg.p_pk colPg, tabBonPg.bo_pk colIdBonus, tabBonPg.in_pk colInv, tabBonPg.taPg_pk colIdTaPg, tabBonPg.mat_pk colIdMagAt, tabBonPg.liv_pk colIdLiv, tabBonPg.cariche_res colCariche, tabBonPg.numero_attivazioni colAttiv, tabBonPg.nome colNome, tabBonPg.descrizione colDescr,tabBonPg.visibile colVisibile, tabBonPg.formula_prerisolta colForPreRis " +
					", tabBon.chiave_bonus colChiaveBonus, tabBon.valore_bonus colValBonus, tabBon.differenza_set colDifferenzaSet, tabDadi.Formula colFormula, COUNT (tabBonPg.bo_pk) quantiBonus " +
					" FROM BonusPersonaggi tabBonPg, BonusMalus tabBon, Dadi tabDadi " +
					" WHERE colIdBonus = tabBon._id " +
					" AND tabBon.tipo_bonus = 8 AND colValBonus = tabDadi._id " +
					" GROUP BY colIdBonus, colPg, colInv, colIdTaPg, colIdMagAt, colIdLiv " +
				"), "+
				" contatori(n) as (" +
						"VALUES(1) " +
						"UNION ALL " +
						"SELECT n+1 " +
						"FROM contatori " +
						"WHERE n<100 " +  //100 è un valore cautelativo
				") " +
				" SELECT *, (CASE WHEN (quanteStat - colDifferenzaSet - quantiBonus)>0 THEN (quanteStat - colDifferenzaSet - quantiBonus) ELSE 0 END) daCreare " +
				" FROM " +
				" (SELECT * , (SELECT COUNT (tabPg._id) FROM Personaggi tabPg WHERE tabPg.id_pg = colPg AND tabPg.tipo_stat = colChiaveBonus) quanteStat " +
				" FROM queBonusSet " +
				") queBonusDaCreare, " +
				" contatori " +
				" WHERE daCreare > 0 " +
				" AND 	n <= daCreare "+
				" )";
		// Inserts (stat rows - differenza_set - existing copies) new rows per group by joining
		// with the counter 1..100, so at most 100 are added per group in one call. For example, 6
		// stat rows, differenza_set 1 and 2 copies give 3 new rows. Column values come from one
		// existing row of the group, as SQLite does for bare columns. Groups whose valore_bonus
		// has no Dadi row are not topped up.
		db.execSQL(creaBonusSet);

	}
	public static String getDiceFormula(
			SQLiteDatabase db, boolean importatoDaspaziRole,
			int ID_Dado, Context context) {
		return evaluateDiceFormula(db, importatoDaspaziRole, ID_Dado, true, context);
	}

	/**
	 * Returns "" when no row has that id. The "esterno." prefix works as in evaluateDiceFormula.
	 */
	public static String getItemName(
			SQLiteDatabase db, boolean importatoDaspaziRole, int ID_Oggetto) {
		String nomeOggetto = "";
		Cursor c = db.rawQuery("SELECT nome FROM " + ((importatoDaspaziRole)? "esterno.": "") +
			"Oggetti WHERE _id = " + ID_Oggetto, null);
		if (c.moveToFirst()) {
			nomeOggetto = c.getString(0);
		}
		c.close();
		return nomeOggetto;
	}

	/**
	 * Runs only the mode 6 pass.
	 */
	public static void updateLevelBonusActivations(SQLiteDatabase db) {


		updateBonusActivations(false, true, db);
		
	}

	/**
	 * Every existing row gets edizione 0, which getEditionLabel shows as "III".
	 */
	private static void addEditionColumns(SQLiteDatabase db) {
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Oggetti", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Talenti", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Abilita", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "Magie", "edizione"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0;", "TipiPg", "edizione"));
	}
	
	/**
	 * For each row from queryStatsByType, adds two "attacks" stat rows with the same character and
	 * name: one with a strength formula and one with a dexterity formula.
	 */
	private static void addAttackStatBonuses(SQLiteDatabase db) {
		if(!tablesExist(db, "Personaggi")) {
			return;
		}
		Cursor c = queryStatsByType(db, 1, "attacks");
		if (!c.moveToFirst()) {
			return;
		}
		for (int i = 0; i < c.getCount(); i++) {
			insertCharacterStat(
				db, c.getInt(c.getColumnIndex("id_pg")),
				c.getString(c.getColumnIndex("nome")), "attacks",
				DiceSlice.formatFormula(2, 0, 1, 0, "strength"), 0, "", false, null);
			insertCharacterStat(
				db, c.getInt(c.getColumnIndex("id_pg")),
				c.getString(c.getColumnIndex("nome")), "attacks",
				DiceSlice.formatFormula(2, 0, 1, 0, "dexterity"), 0, "", false, null);
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * 0 gives "III" and 1 gives "V". Any other value returns defaultEdition as passed.
	 */
	public static String getEditionLabel(int edition, String defaultEdition) {
		switch (edition) {
		case 0:
			return "III";
		case 1:
			return "V";
		default:
			return defaultEdition;
		}
	}

	/**
	 * A memoria_magia_pg of 0 or less is passed as is to all the character's levels and bonuses.
	 * Otherwise each spellbook row tied to the character's bonuses gets the smaller of
	 * memoria_residua and memoria_magia_pg. Only when it is capped is its bonus row updated too.
	 */
	private void applySpellMemory(int pgID, int memoria_magia_pg) {

		if(memoria_magia_pg<=0) {
			//disattiviamo tutte le magie
			updateLevelEntries(pgID, memoria_magia_pg, memoria_magia_pg);
			updateBonusPersonaggi("" + pgID, memoria_magia_pg, null,null);
		} else {

			Cursor cBonusPerMag = queryBonusRows("" + pgID, null);
			
			Cursor c = querySpellMemoryByBonus(AppUtils.cursorStringColumnJoin(cBonusPerMag, 0, true));



			if (!c.moveToFirst()) {
				c.close();
				return;
			}
			
			for (int i = 0; i < c.getCount(); i++) {


				int livelloMagiaComprataPg = c.getInt(c.getColumnIndex("memoria_residua"));
				int idMagiaLivPg = c.getInt(c.getColumnIndex("_id"));
				int idBonusLivPg = c.getInt(c.getColumnIndex("bopg_pk"));

				if(livelloMagiaComprataPg<=memoria_magia_pg) {
					//attiviamo questa magia a livello tutto
					updateSpellbookEntry(idMagiaLivPg, memoria_magia_pg, livelloMagiaComprataPg, null, null, true);

				} else {
					//attiviamo al livello di memoria magia la magia
					updateSpellbookEntry(idMagiaLivPg, memoria_magia_pg, memoria_magia_pg, null, null, true);
					updateBonusCharacter(""+idBonusLivPg, memoria_magia_pg, null, null, null, null, null, null);
				}



				c.moveToNext();
			}

			c.close();


		}


	}

	/**
	 * With importatoDaspaziRole the query reads the "esterno" schema, so that database must be
	 * attached. Returns null when no die has the id. A null or empty formula is returned as read
	 * and never converted.
	 */
	private static String evaluateDiceFormula(
			SQLiteDatabase db, boolean importatoDaspaziRole,
			int ID_Dado, boolean convertiFormulaInTesto, Context context) {
		String formula_ottimizzata = null;
		Cursor c = db.rawQuery("SELECT Formula FROM " + ((importatoDaspaziRole)? "esterno.": "") +
			"Dadi WHERE _id = " + ID_Dado, null);
		if(c.moveToFirst()) {
			formula_ottimizzata=c.getString(0);
		}
		c.close();
		

		if(convertiFormulaInTesto && AppUtils.isNotEmpty(formula_ottimizzata)) {
			return new DiceFormula(formula_ottimizzata).toDisplayString(context);
		}
		return formula_ottimizzata;
	}

	/**
	 * Returns "" when no row has that id.
	 */
	public static String getAbilityName(
			SQLiteDatabase db, boolean importatoDaspaziRole,
			int idAbilita) {
		String nomeAbilita="";
		Cursor c = db.rawQuery("SELECT nome FROM "+ ((importatoDaspaziRole)? "esterno.": "") +
			"Abilita WHERE _id = " + idAbilita, null);
		if (c.moveToFirst()) {
			nomeAbilita = c.getString(0);
		}
		c.close();
		return nomeAbilita;
	}

	/**
	 * Like the other column steps, this runs once; the flags default to the text 'FALSE'.
	 */
	public static void addImportFlagColumns(SQLiteDatabase db) {
		if (!tableExists(db, "GestioneImport")) {
			return;
		}
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'FALSE';",
			"GestioneImport", "utilizzato_est"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'FALSE';",
			"GestioneImport", "utilizzato_int"));
		db.execSQL(MessageFormat.format(
			"ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'FALSE';",
			"GestioneImport", "incompatibili"));
	}

	/**
	 * Deletes Inventari and BonusPersonaggi rows whose p_pk matches no Personaggi.id_pg, then runs
	 * cleanOrphanBonuses. The constant selected inside EXISTS is irrelevant; only whether a row
	 * exists counts.
	 */
	public static void removeOrphanedRecords(SQLiteDatabase db) {

		AppUtils.logDebug("correzione bug inventari non cancellati su delete pg");
		if (!tablesExist(db, "Personaggi",
				"Inventari")) {
			return;
		}
		db.execSQL("DELETE FROM Inventari WHERE NOT EXISTS (" +
				"   SELECT 'topomao' FROM Personaggi" +
				"   WHERE id_pg = Inventari.p_pk )");
		db.execSQL("DELETE FROM BonusPersonaggi" +
				" WHERE NOT EXISTS (" +
				"   SELECT 'topomao' FROM Personaggi" +
				"   WHERE id_pg = BonusPersonaggi.p_pk )");
		cleanOrphanBonuses(db, true, true, true);
	}
	
	
	
}
