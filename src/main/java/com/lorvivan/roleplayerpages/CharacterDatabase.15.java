package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Ids and id lists are concatenated into the SQL text, so callers must pass numbers or
 * comma-separated lists of numbers. Every Cursor returned to a caller must be closed by that
 * caller.
 */
public class CharacterDatabase extends SQLiteOpenHelper {

	///////////////////////////////////////////////////////////////////////////////////
	//// Variables and initialization

	private static CharacterDatabase instance = null;
	Context context;

	// List of columns with edition info
	public static final HashMap editionColumns = new HashMap() {
		{
			put("Sources", "ed_pk");
			put("TipiPg", "edizione");
			put("Talenti", "edizione");
			put("Abilita", "edizione");
			put("Magie", "edizione");
			put("Oggetti", "edizione");
			put("Dadi", null);
		}
	};

	///////////////////////////////////////////////////////////////////////////////////
	//// Custom methods
	public void createTipiPgTable(SQLiteDatabase db) {
		// MessageFormat substitutes by position: adding a column means renumbering every later
		// placeholder and argument. All arguments are Strings, so no locale number grouping (e.g.
		// 1000 as "1,000") can leak into the SQL.
		String query = MessageFormat
				.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ "{2} TEXT NOT NULL, {3} TEXT, {4} TEXT, {5} BOOLEAN NOT NULL, "
								+ "{6} BOOLEAN NOT NULL, {7} BOOLEAN NOT NULL, {8} BOOLEAN NOT NULL, "
								+ "{9} INTEGER NOT NULL DEFAULT -1, {10} BOOLEAN NOT NULL DEFAULT TRUE, "
								+ "{11} INTEGER NOT NULL DEFAULT -1, {12} INTEGER NOT NULL DEFAULT 0, "
								+ "{13} INTEGER DEFAULT -1, {14} INTEGER NOT NULL DEFAULT -1, "
								+ "{15} INTEGER DEFAULT -1, {16} STRING);",
						"TipiPg", "_id", "Nome",
						"Descrizione", "Url",
						"MagiaCariche", "MagiaCircoli", "MagiaDivina",
						"PoteriPsichici", "TppkCheVieneSpecializzato",
						"custom", "id_tab_contenuti",
						"edizione", "id_importazione", "so_pk",
						"last_modified", "name_ascii"
				);
		db.execSQL(query);
	}

	public int insertTalentoPg(int idPg, int idTalento, int idTipoPg, int cariche_tot, int cariche_res, int short_rest, int livelloIstanza, String descrizioneIstanza, int origine, boolean budgetAlCaricamento) {
		ContentValues values = new ContentValues();
		values.put("p_pk", idPg);
		values.put("ta_pk", idTalento);
		values.put("tp_pk", idTipoPg);
		values.put("cariche_tot", cariche_tot);
		values.put("cariche_res", cariche_res);
		values.put("short_rest", short_rest);
		values.put("livello_istanza_feat", livelloIstanza);
		values.put("descrizione_istanza_feat", descrizioneIstanza);
		values.put("origine", origine);
		SQLiteDatabase database = getDatabase();
		// SQLiteDatabase.insert returns -1 on failure. The new row id is then passed to the
		// metamagic book, so the insert must come first.
		int id = (int)database.insert("Talenti_Pg", null, values);
		if (isMetamagicTalent(idTalento)) {
			addMetamagicToBook(new int[]{idPg}, new int[]{id}, getHandicap(idTalento));
		}
		// The spell budget is recounted only when the caller asks for it and the talent carries
		// bonuses. budgetAlCaricamento itself is not stored.
		if (budgetAlCaricamento && hasBonusForTalento(idTalento)) {
			countAvailableSpells(true, false);
		}
		return id;
	}

	public Cursor queryBonusPersonaggi(String bonusDaFiltrare, String bonusCompatibiliDaFiltrare,
									   String characterFilterKey, String itemFilterKey, String talentiPgFilterKey,
									   String materiali, String livelliFilterKey) {
		// Passes null for the daily filter and false for every type flag, so only the id filters
		// apply.
		return queryBonusPersonaggiFiltered(bonusDaFiltrare, bonusCompatibiliDaFiltrare, characterFilterKey,
				itemFilterKey, talentiPgFilterKey, materiali, livelliFilterKey,
				null, false, false, false, false, false, false, false);
	}

	//Recupera l'edizione di un tipo Pg dato il suo id
	public int getEdizione(int tipoPg){
		SQLiteDatabase database = getReadableDb();

		String query = "SELECT edizione FROM TipiPg WHERE _id = " + tipoPg;
		Cursor vista = database.rawQuery(query, null);

		int idPersonaggio = -1;
		// Returns -1 when the TipiPg row does not exist. The value read is the edition, not a
		// character id.
		if (vista.moveToFirst()){
			idPersonaggio = vista.getInt(0);
		}
		vista.close();

		return idPersonaggio;
	}

	public Cursor queryLivelli(int idTipoPg){
		SQLiteDatabase database = getReadableDb();
		String query = "SELECT ChiaveTipoPg, ChiavePg" +
				" FROM Livelli WHERE _id = " + idTipoPg;
		return database.rawQuery(query, null);
	}

	public void setImportSolution(String scelta){
		ContentValues args = new ContentValues();
		args.put("soluzione", scelta);
		String where = "id_locale IS NOT NULL AND "
				+ "id_locale <> ''";
		// Any other value updates every row that has a local id. The flags are compared with
		// UPPER, so stored 'false' and 'FALSE' both match.
		switch (scelta){
			// Only rows where at least one of the three flags is FALSE.
			case "2_sovrascrivi":
				where += " AND ( UPPER (utilizzato_est"
						+ ")='FALSE' OR UPPER (utilizzato_int"
						+ ")='FALSE' OR UPPER (incompatibili"
						+ ")='FALSE' )";
				break;

			// Same as above, but utilizzato_int is not considered.
			case "3_mantieni":
				where += " AND ( UPPER (utilizzato_est"
						+ ")='FALSE' OR UPPER (incompatibili"
						+ ")='FALSE' )";
				break;
		}
		SQLiteDatabase database = getDatabase();
		database.update("GestioneImport", args, where, null);
	}

	//Setta il campo SpellbookMulticlass di tutti i livelli di un personaggio a FALSE
	public void clearSpellbookMulticlass(int idPersonaggio){
		// Flags are stored as the text "FALSE", matching the rest of the table. The character is
		// then marked modified so the main list sees the change.
		String where = "ChiavePg = " + idPersonaggio;
		ContentValues args = new ContentValues();
		args.put("spellbook_multiclass", "FALSE");
		getDatabase().update("Livelli", args, where, null);
		// update last modified day for main list
		markTableModified("Personaggi", "" + idPersonaggio);
	}

	public Cursor queryBonusPersonaggiFiltered(String bonusDaFiltrare, String bonusPersonaggiDaFiltrare,
											   String personaggiDaFiltrare, String oggettiDaFiltrare, String talentiPg,
											   String materiali, String livelliDaFiltrare, Boolean mostraSoloGiornalieri,
											   boolean includiDaAttacco, boolean includiDaDifesa, boolean includiRistorazione,
											   boolean includiAbilita, boolean includiTrucchi, boolean includiMagie, boolean includiSpell) {

		// se richiesti filtra anche per tipo bonus
		String filtroTipiBonus = null;
		// Each include flag adds its group of tipo_bonus codes. With every flag false no type
		// filter is applied at all.
		if (includiDaAttacco) {
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "1");
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "9");
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "10");
		}
		if (includiDaDifesa) {
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "2");
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "11");
		}
		if (includiRistorazione)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "3");
		if (includiAbilita)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "4");
		if (includiTrucchi)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "5");
		if (includiMagie)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "6");
		if (includiSpell)
			filtroTipiBonus = AppUtils.joinWithComma(filtroTipiBonus, "8");

		// Each filter left null is omitted entirely. A non-null value is placed verbatim inside IN
		// (...).
		String filtroTipi = (filtroTipiBonus == null ? "" : " AND BonusMalus.tipo_bonus IN (" + filtroTipiBonus + ")");

		String filtroIdBonusMalus = (bonusDaFiltrare == null ? "" : " AND BonusPersonaggi.bo_pk IN (" + bonusDaFiltrare + ")");
		String filtroIdBonusPersonaggi = (bonusPersonaggiDaFiltrare == null ? "" : " AND BonusPersonaggi._id IN (" + bonusPersonaggiDaFiltrare + ")");
		String filtroIdPersonaggio = (personaggiDaFiltrare == null ? "" : " AND BonusPersonaggi.p_pk IN (" + personaggiDaFiltrare + ")");
		String filtroIdOggetto = (oggettiDaFiltrare == null ? "" : " AND BonusPersonaggi.in_pk IN (" + oggettiDaFiltrare + ")");
		String filtroIdTalento = (talentiPg == null ? "" : " AND BonusPersonaggi.taPg_pk IN (" + talentiPg + ")");
		String filtroIdMateriale = (materiali == null ? "" : " AND BonusPersonaggi.mat_pk IN (" + materiali + ")");
		String filtroIdLivello = (livelliDaFiltrare == null ? "" : " AND BonusPersonaggi.liv_pk IN (" + livelliDaFiltrare + ")");
		// Three states: null means no filter, true keeps daily bonuses only, false keeps non-daily
		// ones only. Values are stored as the text 'TRUE' or 'FALSE'.
		String filtroGiornaliera = (mostraSoloGiornalieri == null ? "" : (mostraSoloGiornalieri ? " AND BonusMalus.giornaliera like 'TRUE'" : " AND BonusMalus.giornaliera like 'FALSE'"));

		// Callers read columns by index, so this order must not change.
		String queryBonusPersonaggi = "SELECT "
				+ "BonusPersonaggi._id, "
				+ "BonusPersonaggi.bo_pk, "
				+ "BonusPersonaggi.in_pk, "
				+ "BonusPersonaggi.p_pk, "
				+ "BonusPersonaggi.numero_attivazioni, "
				+ "BonusPersonaggi.cariche_res, "
				+ "BonusMalus.tipo_bonus, "
				+ "BonusMalus.chiave_bonus, "
				+ "BonusMalus.valore_bonus, "
				+ "BonusMalus.circolo, "
				+ "BonusMalus.giornaliera, "
				+ "BonusMalus.activationMode, "
				+ "BonusMalus.livello_classe, "
				+ "BonusMalus.default_visibility, "
				+ "BonusPersonaggi.visibile, "
				+ "BonusPersonaggi.nome, "
				+ "BonusPersonaggi.descrizione, "
				+ "BonusPersonaggi.taPg_pk, "
				+ "BonusPersonaggi.mat_pk, "
				+ "BonusPersonaggi.liv_pk, "
				+ "BonusPersonaggi.formula_prerisolta"
				+ " FROM BonusPersonaggi, BonusMalus"
				+ " WHERE BonusPersonaggi.bo_pk"
				+ " = BonusMalus._id"
				+ filtroTipi
				+ filtroIdBonusMalus
				+ filtroIdBonusPersonaggi
				+ filtroIdPersonaggio
				+ filtroGiornaliera
				+ filtroIdOggetto
				+ filtroIdTalento
				+ filtroIdMateriale
				+ filtroIdLivello;
		SQLiteDatabase database = getReadableDb();
		Cursor bonusPersonaggi = database.rawQuery(queryBonusPersonaggi, null);
		return bonusPersonaggi;
	}

	// Legge un valore intero dalla riga che ha keyColumn = keyValue, -1 se non trovata
	public int getIntField(boolean esterno, String table, String column, String keyColumn, String keyValue) {
		// "esterno." addresses the attached external database. keyValue is inserted as-is, so text
		// keys must arrive already quoted.
		String dbPrefix = esterno ? "esterno." : "";
		Cursor cursor = getReadableDb().query(dbPrefix + table, new String[]{column},
				keyColumn + " = " + keyValue, null, null, null, null);
		// Returns -1 when no row matches. queryInt returns 0 in that case instead.
		int value = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		return value;
	}

	public String[] getStringArray(int key, boolean option) {
		return loadStringArray(getReadableDb(), key, option);
	}

	// Esegue la query costruita da buildIntQuery e ne ritorna il primo valore, 0 se vuota
	public int queryInt(int key, String filter) {
		String query = buildIntQuery(key, filter);
		Cursor cursor = getDatabase().rawQuery(query, null);
		// 0 when the query returns no rows.
		int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return value;
	}

	public void setSpellbookVisibile(int idPersonaggio, int idTipoPg, boolean visibile, boolean aggiornaModifica) {
		String where = "ChiavePg = " + idPersonaggio + " AND ChiaveTipoPg = " + idTipoPg;
		ContentValues args = new ContentValues();
		args.put("spellbook_visibile", visibile ? "TRUE" : "FALSE");
		getDatabase().update("Livelli", args, where, null);
		// The level rows are updated either way. Only the modification timestamp depends on this
		// flag.
		if (aggiornaModifica) {
			markTableModified("Personaggi", "" + idPersonaggio);
		}
	}

	public int mapIdToLocal(int id, String sourceEntityID, String destinationEntityID) {
		ArrayList list = new ArrayList<>();
		list.add(Integer.valueOf(id));
		// get(0) throws when the mapping returns an empty list. Unboxing a null element throws as
		// well.
		return (Integer) mapIdsToLocal(list, sourceEntityID, destinationEntityID).get(0);
	}

	public int insertTalento(String nome, String descrizione, boolean metamagia, boolean utilizzabile, boolean aVolonta,
			int idDC, String url, int handicap, boolean custom, int edizione, int idSource) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("nome", nome);
		values.put("name_ascii", AppUtils.toAscii(nome, false));
		values.put("descrizione", descrizione);
		if (metamagia) {
			values.put("metamagia", "TRUE");
		} else {
			values.put("metamagia", "FALSE");
		}
		if (utilizzabile) {
			values.put("utilizzabile", "TRUE");
		} else {
			values.put("utilizzabile", "FALSE");
		}
		if (aVolonta) {
			values.put("a_volonta", "TRUE");
		} else {
			values.put("a_volonta", "FALSE");
		}
		values.put("dc_pk", idDC);
		values.put("url", url);
		values.put("handicap", handicap);
		values.put("edizione", edizione);
		values.put("so_pk", idSource);
		// Milliseconds since the epoch.
		values.put("last_modified", new Date().getTime());
		// When custom is true the column is not set, so the table default applies.
		if (!custom) {
			values.put("custom", "FALSE");
		}
		try {
			// insertOrThrow returns a long. parseInt throws rather than wrapping once the row id
			// exceeds the int range.
			return Integer.parseInt(String.valueOf(database.insertOrThrow("Talenti", null, values)));
		} catch (android.database.sqlite.SQLiteException ex) {
			// se manca la colonna handicap la aggiunge e riprova
			if (ex.getMessage().toString().contains("has no column named handicap")) {
				addHandicapColumn(database);
			}
			return Integer.parseInt(String.valueOf(database.insertOrThrow("Talenti", null, values)));
		}
	}

	public void runMaintenance() {
		maintainDatabase(getDatabase());
	}

	public ArrayList getContentList(int contentType, int[] ids, String filter, boolean firstOption, boolean secondOption,
			ListLoadOption firstListOption, ListLoadOption secondListOption) {
		return loadContentList(context, getReadableDb(), contentType, ids, filter, firstOption, secondOption,
				null, null, firstListOption, secondListOption);
	}

	/**
	 * return edition number of the class of a level of a pg
	 * @param idPg
	 * @return edition number or -1 if the pg has no level
	 */
	public int getEdizioneByLivello(boolean Esterno, int idPg) {
		SQLiteDatabase database = getReadableDb();
		String dbPrefix = "";
		if (Esterno) {
			dbPrefix = "esterno.";
		}
		String query = "SELECT TipiPg.edizione FROM "
				+ dbPrefix + "TipiPg, " + dbPrefix + "Livelli WHERE TipiPg._id = Livelli."
				+ "ChiaveTipoPg AND Livelli.ChiavePg"
				+ " = " + idPg;
		Cursor pgClassCursor = database.rawQuery(query, null);

		int edizione = -1;
		// Without ORDER BY, a character with levels in several classes gets the edition of
		// whichever joined row SQLite returns first.
		if (pgClassCursor.moveToFirst())
			edizione = pgClassCursor.getInt(0);
		pgClassCursor.close();

		return edizione;

	}

	/**
	 * Return the id in TipiPg db of a class or specialization with the given id_tab_contenuti
	 * @param id_tab_contenuti
	 * @param isBaseClass true if searching for a class, false for a specialization
	 * @param ed_pk
	 * @return the id, or -1 if none is found
	 */
	public int findTipoPgId(int id_tab_contenuti, boolean isBaseClass, int ed_pk) {
		SQLiteDatabase db = getReadableDb();
		String query = "SELECT _id FROM TipiPg WHERE id_tab_contenuti = " + id_tab_contenuti
				+ " AND edizione = " + ed_pk;
		// TppkCheVieneSpecializzato = 0 marks a base class. Any non-zero value marks a
		// specialization.
		if (isBaseClass)
			query += " AND TppkCheVieneSpecializzato = 0";
		else
			query += " AND TppkCheVieneSpecializzato != 0";

		Cursor c = db.rawQuery(query, null);
		int key;
		if (c.moveToFirst()) {
			key = c.getInt(0);
			c.close();
			return key;
		}
		else {
			c.close();
			return -1;
		}
	}

	public void replaceTalento(String talentDaAggiornare) {
		replaceTalentoRows(talentDaAggiornare, true, true, true);
	}

	public void importContent(boolean standardMode) {

		//////////////////////// CLASSI /////////////////////////////

		//INSERISCO LE NUOVE CLASSI
		getDatabase().execSQL(
				"INSERT INTO TipiPg (Nome, MagiaCariche, MagiaCircoli, MagiaDivina, PoteriPsichici, custom,"
						+ " TppkCheVieneSpecializzato, id_tab_contenuti, edizione, Descrizione, Url, last_modified, so_pk, id_importazione) "
						+ " SELECT est.Nome Nome, est.MagiaCariche MagiaCariche, est.MagiaCircoli MagiaCircoli, est.MagiaDivina MagiaDivina, "
						+ " est.PoteriPsichici PoteriPsichici,'FALSE' custom, est.TppkCheVieneSpecializzato TppkCheVieneSpecializzato, "
						+ " est.id_tab_contenuti id_tab_contenuti, est.edizione edizione, est.Descrizione Descrizione, est.Url Url,est.last_modified, "
						// sostituisco a so_pk la chiave locale della source
						+ " CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk, "
						+ " import.id_esterno id_importazione "
						+ " FROM GestioneImport import, esterno.TipiPg est "
						+ " WHERE est._id = import.id_esterno "
						+ " AND import.tipo_contenuto = '#classes;' "
						// solo le classi selezionate dall'utente
						+ " AND import.soluzione = '1_nuovo'"
			);
		// Runs before the link insert below, which finds the new classes only through
		// GestioneImport.id_locale for '#classes;'.
		prepareImportConflict("#classes;", "TipiPg",
				"_id", "id_importazione");

		// collegamenti classi-specializzazioni delle nuove classi
		getDatabase().execSQL("INSERT INTO Specializzazioni_classi (Tppk_Classe, Tppk_Specializzazione) "
				+ " SELECT "
				+ " (SELECT id_locale FROM GestioneImport WHERE id_esterno = nuoveSpecializzazioni.classe AND tipo_contenuto = '#classes;') classe,"
				+ "  (SELECT id_locale FROM GestioneImport WHERE id_esterno = nuoveSpecializzazioni.specializzazione AND tipo_contenuto = '#classes;') specializzazione "
				+ " FROM ("
				+ "  SELECT DISTINCT tabEst.Tppk_Classe classe,tabEst.Tppk_Specializzazione specializzazione "
				+ " FROM esterno.Specializzazioni_classi tabEst, GestioneImport tabImport "
				+ " WHERE tabImport.tipo_contenuto = '#classes;' "
				+ " AND tabImport.soluzione = '1_nuovo' "
				+ " AND (tabEst.Tppk_Classe = tabImport.id_esterno OR tabEst.Tppk_Specializzazione = tabImport.id_esterno)"
				+ " ) nuoveSpecializzazioni"
		);

		//INSERIMENTO DELLE CLASSI DA SOVRASCRIVERE
		getDatabase().execSQL("REPLACE INTO TipiPg (_id,Nome,MagiaCariche,MagiaCircoli,MagiaDivina,PoteriPsichici, custom,TppkCheVieneSpecializzato,"
				+ "id_tab_contenuti,edizione,Descrizione,Url,last_modified,so_pk) "
				+ " SELECT import.id_locale idLoc, est.Nome, int.MagiaCariche, int.MagiaCircoli, int.MagiaDivina, int.PoteriPsichici,"
				+ " int.custom, int.TppkCheVieneSpecializzato, est.id_tab_contenuti, int.edizione, est.Descrizione, est.Url, est.last_modified, "
				// sostituisco a so_pk la chiave locale della source
				+ " CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk"
				+ " FROM GestioneImport import, esterno.TipiPg est, TipiPg int"
				+ " WHERE est._id = import.id_esterno "
				+ " AND int._id = import.id_locale "
				+ " AND import.tipo_contenuto = '#classes;' "
				// solo le classi selezionate dall'utente
				+ " AND import.soluzione = '2_sovrascrivi'"
				);

		// sovrascrivo con i dati esterni le classi non usate da nessun livello
		getDatabase().execSQL("REPLACE INTO TipiPg (_id,Nome,MagiaCariche,MagiaCircoli,MagiaDivina,PoteriPsichici, custom,TppkCheVieneSpecializzato,"
				+ "id_tab_contenuti,edizione,Descrizione,Url,last_modified,so_pk) "
				+ " SELECT import.id_locale idLoc, est.Nome, est.MagiaCariche, est.MagiaCircoli, est.MagiaDivina, est.PoteriPsichici,"
				+ " int.custom, est.TppkCheVieneSpecializzato, est.id_tab_contenuti, est.edizione, est.Descrizione, est.Url, est.last_modified, "
				// sostituisco a so_pk la chiave locale della source
				+ " CASE WHEN est.so_pk <0 THEN est.so_pk ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND tipo_contenuto = '#source;') END so_pk"
				+ " FROM GestioneImport import, esterno.TipiPg est, TipiPg int "
				+ " WHERE est._id = import.id_esterno "
				+ " AND int._id = import.id_locale "
				+ " AND import.tipo_contenuto = '#classes;' "
				// solo le classi selezionate dall'utente
				+ " AND import.soluzione = '2_sovrascrivi'"
				// solo se nessun livello usa quella classe o specializzazione
				+ " AND NOT EXISTS (SELECT _id FROM Livelli WHERE ChiaveTipoPg = import.id_locale OR tppk_specializzato = import.id_locale)");
		//rimuovo le entry della tabella di collegamento classi-specializzazioni
		// la cui specializzazione ha TppkCheVieneSpecializzato <> 0
		String query = "DELETE FROM Specializzazioni_classi WHERE _id IN ("
				+ "  SELECT special._id "
				+ " FROM Specializzazioni_classi special, TipiPg classi "
				+ " WHERE classi._id = special.Tppk_Specializzazione "
				+ " AND TppkCheVieneSpecializzato <> 0"
				+ " )";
		getDatabase().execSQL(query);

		// INSERISCO SOLO I NUOVI COLLEGAMENTI DELLE SPECIALIZZAZIONI SOVRASCRITTE
		query = "INSERT INTO Specializzazioni_classi (Tppk_Classe, Tppk_Specializzazione) "
				+ " SELECT "
				+ " (SELECT id_locale FROM GestioneImport "
				+ " WHERE id_esterno = nuoveSpecializzazioni.classe AND tipo_contenuto = '#classes;') classe,"
				+ "  (SELECT id_locale FROM GestioneImport "
				+ " WHERE id_esterno = nuoveSpecializzazioni.specializzazione AND tipo_contenuto = '#classes;') specializzazione "
				+ " FROM ("
				+ "  SELECT DISTINCT tabEst.Tppk_Classe classe,tabEst.Tppk_Specializzazione specializzazione "
				+ " FROM esterno.Specializzazioni_classi tabEst, GestioneImport tabImport "
				+ " WHERE tabImport.tipo_contenuto = '#classes;' "
				+ " AND tabImport.soluzione = '2_sovrascrivi' "
				+ " AND (tabEst.Tppk_Specializzazione = tabImport.id_esterno)"
				+ " ) nuoveSpecializzazioni"
				+ " WHERE NOT EXISTS (SELECT _id FROM Specializzazioni_classi WHERE Tppk_Classe = classe AND Tppk_Specializzazione = specializzazione)";
		getDatabase().execSQL(query);

		///////////////////////////////// LIVELLI /////////////////////////////
		// solo i nuovi livelli
		if (standardMode) {
			// Only characters marked '1_nuovo' get levels. ChiavePg becomes the character's local
			// id, and the class and specialization keys are mapped to local ids the same way so_pk
			// is.
			getDatabase().execSQL("INSERT INTO Livelli (ChiavePg,ChiaveTipoPg,tppk_specializzato,Livello,spellbook_stat_di_riferimento,"
					+ "magie_preparabili_fifth,trucchetti_preparabili_fifth,spellbook_multiclass,spellbook_visibile,"
					+ "spellbook_dc,spellbook_dc_mod,spellbook_dc_notes,spellbook_attack,spellbook_attack_mod,spellbook_attack_notes,"
					+ "CaricheCircolo0,CaricheCircolo1,CaricheCircolo2,CaricheCircolo3,CaricheCircolo4,"
					+ "CaricheCircolo5,CaricheCircolo6,CaricheCircolo7,CaricheCircolo8,CaricheCircolo9,"
					+ "CaricheResCircolo0,CaricheResCircolo1,CaricheResCircolo2,CaricheResCircolo3,CaricheResCircolo4,"
					+ "CaricheResCircolo5,CaricheResCircolo6,CaricheResCircolo7,CaricheResCircolo8,CaricheResCircolo9,"
					+ "id_importazione)"

					+ " SELECT "

					+ " import.id_locale"
					// usa la chiave locale della classe per ottenere la chiave locale del suo livello
					+ ", (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.ChiaveTipoPg)"

					// se la specializzazione ha una chiave esterna valida cerco la chiave locale nella tabella di gestione importazione
					+ ", CASE WHEN (est.tppk_specializzato <0) THEN est.tppk_specializzato "
					+ " ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.tppk_specializzato) "
					+ " END"

					+ ",est.Livello,est.spellbook_stat_di_riferimento,est.magie_preparabili_fifth,est.trucchetti_preparabili_fifth"
					+ ",est.spellbook_multiclass,est.spellbook_visibile,est.spellbook_dc,est.spellbook_dc_mod,est.spellbook_dc_notes"
					+ ",est.spellbook_attack,est.spellbook_attack_mod,est.spellbook_attack_notes"

					+ ",est.CaricheCircolo0,est.CaricheCircolo1,est.CaricheCircolo2,est.CaricheCircolo3,est.CaricheCircolo4"
					+ ",est.CaricheCircolo5,est.CaricheCircolo6,est.CaricheCircolo7,est.CaricheCircolo8,est.CaricheCircolo9"
					+ ",est.CaricheResCircolo0,est.CaricheResCircolo1,est.CaricheResCircolo2,est.CaricheResCircolo3,est.CaricheResCircolo4"
					+ ",est.CaricheResCircolo5,est.CaricheResCircolo6,est.CaricheResCircolo7,est.CaricheResCircolo8,est.CaricheResCircolo9"

					// id_importazione
					+ ",est._id"
					+ " FROM esterno.Livelli est, GestioneImport import "
					+ " WHERE est.ChiavePg = import.id_esterno "
					// accedo solo alla parte GestioneImport legata al contenuto in questione
					+ " AND import.tipo_contenuto = '#characters;' "
					+ " AND import.soluzione = '1_nuovo'"
			);
			prepareImportConflict("#internal_livellipg;", "Livelli",
					"_id", "id_importazione");
		}

		runScript("TipiPg", "Nome", null);
	}

	public Cursor queryEdizioni(String idClagliari) {
		String query = "SELECT _id, Nome, Custom FROM Edizioni";
		return getReadableDb().rawQuery(query, null);
	}

	//Recupera l'id del tipo pg associato ad un dato libro magie
	public int getLibroMagieTipoPg(int libroMagie) {
		String query = "SELECT id_tipoPg FROM LibroMagie WHERE _id = " + libroMagie;
		SQLiteDatabase database = getReadableDb();
		Cursor magieCursor = database.rawQuery(query, null);
		int tipoPg = -1;
		if (magieCursor.moveToFirst()) {
			tipoPg = magieCursor.getInt(0);
		}
		magieCursor.close();

		return tipoPg;
	}

	// talentDaAggiornare e' la parte SELECT che fornisce le righe da sostituire
	public void replaceTalentoRows(String talentDaAggiornare, boolean reloadSource
			, boolean updateBonusMalus, boolean reloadTalenti) {
		// The source reload receives the bare SELECT, so it has to run before the string is
		// wrapped into the REPLACE statement.
		if (reloadSource) {
			insertTalentPgFromSource(talentDaAggiornare);
		}

		// REPLACE resets every Talenti column not listed here, such as name_ascii, to its default.
		// The caller's SELECT must yield exactly these 13 columns in this order.
		talentDaAggiornare = "REPLACE INTO Talenti"
				+ " (_id, nome, descrizione"
				+ ", metamagia, utilizzabile, "
				+ "a_volonta, dc_pk, "
				+ "url, handicap, "
				+ "custom, "
				+ " edizione, so_pk, "
				+ "last_modified) "
				+ talentDaAggiornare;

		SQLiteDatabase database = getDatabase();
		database.execSQL(talentDaAggiornare);

		// reloads the full list of talents
		if (reloadTalenti)
			runScript("Talenti", "nome", null);

		// Refresh every possible associated bonusMalus
		if (updateBonusMalus)
			refreshBonusFlags(true, true, true);
	}

	public ArrayList mapIdsToLocal(ArrayList IDs, String sourceEntityID, String destinationEntityID) {
		// When no mapping is needed the same list object is returned, not a copy. Elements must be
		// Integers, or the cast below throws.
		if (sourceEntityID == null || destinationEntityID == null
				|| IDs == null || sourceEntityID.equals(destinationEntityID))
			return IDs;
		String iDsString = "";
		for (Object id:IDs) {
			iDsString = AppUtils.joinWithComma(iDsString, "" + ((Integer) id).intValue());
		}
		Cursor c = queryLinkedKeys(iDsString, sourceEntityID, destinationEntityID);
		return AppUtils.cursorIntColumnToList(c, 0, true);
	}

	public void deleteBonusMalus(ArrayList bonusIDs, boolean updateStackOverflow, boolean removeOrfanDice) {
		//Cancella i bonuspersonaggi associati a questo bonus
		deleteBonusesByIds(bonusIDs);

		rebuildTables(false, true);

		String where = "_id IN (" + AppUtils.joinIntList(bonusIDs) + ")";
		SQLiteDatabase database = getDatabase();
		database.delete("BonusMalus", where, null);

		// Orphaned dice are checked only after the BonusMalus rows are gone.
		if (removeOrfanDice)
			deleteOrphanDice();

		if (updateStackOverflow)
			updateStackableItems(getDatabase());
	}

}
