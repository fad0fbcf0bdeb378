package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {
	
	/**
	 * Takes TipiMagie row ids, not spell ids, as a comma list. Each matching spell is added once
	 * per class the character has, and a spell already in the book for that class is skipped.
	 * Memory comes from the class's charges for the spell's circle only when the class uses
	 * circles, otherwise 0, and a stored -1 becomes 1. A circle outside 0 to 9 leaves both memory
	 * columns NULL.
	 */
	public void addSpellsToBook(int pgPk, String maghe) {
		String[] spellIds = splitIdList(maghe);
		String spellsSubquery = 	" SELECT "+pgPk+", magia, tppk, "+
									" (CASE memtot WHEN -1 THEN 1 ELSE memtot END) memtot, " +
									" (CASE memres WHEN -1 THEN 1 ELSE memres END) memres, " +
									" circolo, punti, 0 " +
									" FROM( "+
									" SELECT magia,tppk, "+
									" CASE WHEN MagiaCircoli = 'TRUE'\t" +
									"THEN "+
									" (CASE circolo "+ 
									" WHEN 0 THEN carM0 "+
									" WHEN 1 THEN carM1 "+ 
									" WHEN 2 THEN carM2 "+ 
									" WHEN 3 THEN carM3 "+ 
									" WHEN 4 THEN carM4 "+ 
									" WHEN 5 THEN carM5 "+ 
									" WHEN 6 THEN carM6 "+ 
									" WHEN 7 THEN carM7 "+ 
									" WHEN 8 THEN carM8 "+ 
									" WHEN 9 THEN carM9 "+ 
									" END) "+ 
									" ELSE 0 "+ 
									" END memtot, "+
									" CASE WHEN MagiaCircoli = 'TRUE'\t" +
									"THEN "+
									" (CASE circolo "+ 
									" WHEN 0 THEN carR0 "+ 
									" WHEN 1 THEN carR1 "+ 
									" WHEN 2 THEN carR2 "+ 
									" WHEN 3 THEN carR3 "+ 
									" WHEN 4 THEN carR4 "+ 
									" WHEN 5 THEN carR5 "+ 
									" WHEN 6 THEN carR6 "+ 
									" WHEN 7 THEN carR7 "+ 
									" WHEN 8 THEN carR8 "+ 
									" WHEN 9 THEN carR9 "+ 
									" END) "+ 
									" ELSE 0 "+ 
									" END memres, "+
									" circolo, punti FROM( "+
									" SELECT tabClassi._id tppk, tabDisponibilita.id_magia magia, tabDisponibilita.circolo circolo, tabDisponibilita.costo_potere punti, "+
									" tabLivelli.CaricheCircolo0 carM0, tabLivelli.CaricheCircolo1 carM1, tabLivelli.CaricheCircolo2 carM2, "+ 
									" tabLivelli.CaricheCircolo3 carM3, tabLivelli.CaricheCircolo4 carM4, tabLivelli.CaricheCircolo5 carM5, tabLivelli.CaricheCircolo6 carM6, "+ 
									" tabLivelli.CaricheCircolo7 carM7, tabLivelli.CaricheCircolo8 carM8, tabLivelli.CaricheCircolo9 carM9, "+ 
									" tabLivelli.CaricheResCircolo0 carR0, tabLivelli.CaricheResCircolo1 carR1, tabLivelli.CaricheResCircolo2 carR2, "+ 
									" tabLivelli.CaricheResCircolo3 carR3, tabLivelli.CaricheResCircolo4 carR4, tabLivelli.CaricheResCircolo5 carR5, tabLivelli.CaricheResCircolo6 carR6, "+ 
									" tabLivelli.CaricheResCircolo7 carR7, tabLivelli.CaricheResCircolo8 carR8, tabLivelli.CaricheResCircolo9 carR9, "+ 
									" tabClassi.Nome classe, tabClassi.MagiaCariche, tabClassi.MagiaCircoli, tabClassi.MagiaDivina, tabClassi.PoteriPsichici "+ 
									" FROM TipiPg tabClassi, Livelli tabLivelli, TipiMagie tabDisponibilita " +
									" WHERE tabLivelli.ChiavePg = "+pgPk +" AND tabDisponibilita._id IN ("+buildPlaceholders(spellIds.length)+") " +
									" AND tabClassi._id = tabLivelli.ChiaveTipoPg "+ 
									" AND tabClassi._id = tabDisponibilita.id_tipoPg "+ 
									" AND NOT EXISTS (SELECT 'topomao' FROM LibroMagie WHERE id_pg = "+pgPk+" AND id_tipoPg = tabClassi._id AND id_magia = tabDisponibilita.id_magia) )" +
									" )";
		
		// Only the IN list uses placeholders, so spellIds binds to them in order, while pgPk is
		// written into the text. A null list gives an empty IN list, which SQLite accepts and
		// which inserts nothing.
		getDatabase().execSQL("INSERT INTO LibroMagie (id_pg,id_magia,id_tipoPg,memoria_totale,memoria_residua,circolo,power_cost,ordine) "+spellsSubquery, (Object[]) spellIds);
		
		markTableModified("Personaggi", ""+pgPk);
		
		refreshBonusFlags(false, false, true);
	}
	
	public Cursor getBonusMalus(int idBonusMalus) {
		String queryString = "SELECT _id, tipo_bonus, chiave_bonus, valore_bonus, circolo, giornaliera, activationMode, livello_classe" +
							" FROM BonusMalus WHERE _id = "+idBonusMalus;
		return getReadableDb().rawQuery(queryString, null);
	}
	
	public Cursor getEntryCursor(int id) {
		return getEntryCursor(id, getReadableDb(), false, false);
	}
	
	public String getEntryString(int id) {
		return getEntryString(getReadableDb(), false, id);
	}
	
	/**
	 * Only rows with tp_pk -1 are returned.
	 */
	public Cursor getFeatChargesByBonus(String bopgPks) {
		String[] bonusIds = splitIdList(bopgPks);
		return getReadableDb().rawQuery("SELECT Talenti_Pg._id, Talenti_Pg.cariche_res, Talenti_Pg.bopg_pk FROM Talenti_Pg" +
				" WHERE Talenti_Pg.bopg_pk IN (" + buildPlaceholders(bonusIds.length) + ") AND Talenti_Pg.tp_pk = -1", bonusIds);
	}
	
	/**
	 * null gives an empty array. Each id is trimmed, and split drops trailing empty strings: "3,
	 * 7," gives ["3", "7"], while "3,,7" keeps an empty middle entry.
	 */
	private static String[] splitIdList(String list) {
		if (list == null) {
			return new String[0];
		}
		String[] ids = list.split(",");
		for (int index = 0; index < ids.length; index++) {
			ids[index] = ids[index].trim();
		}
		return ids;
	}
	
	/**
	 * E.g. 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String buildPlaceholders(int count) {
		StringBuilder placeholders = new StringBuilder();
		for (int index = 0; index < count; index++) {
			if (index != 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		return placeholders.toString();
	}
	
	public void applyDatabaseUpdate() {
		applyDatabaseUpdate(getDatabase());
	}
	
	// Adds the class's spells, plus the metamagic variants from the character's feats
	public void insertClassSpells(int pgPk, int tipoPgPk, boolean divineOnly) {
		SQLiteDatabase db = getDatabase();
		String divineFilter;
		// The filter is appended to both halves of the UNION. LIKE compares ASCII
		// case-insensitively, so 'true' also matches.
		if (divineOnly) {
			divineFilter = " AND MagiaDivina  like 'TRUE'";
		} else {
			divineFilter = "";
		}
		// The second half adds one copy per metamagic feat of the character, with the circle
		// shifted by the feat's handicap and kept within 0 to 9. meta holds the Talenti_Pg id and
		// is null for plain spells. E.g. handicap 3 turns circle 2 into 5 and drops circle 7.
		// UNION also removes identical rows.
		db.execSQL("INSERT INTO LibroMagie (id_pg, id_magia, id_tipoPg, memoria_totale, memoria_residua, circolo, ordine, meta)" +
				" SELECT ChiavePg , id_magia , tp._id , 0, 0, tm.circolo , 0, null" +
				" FROM Livelli, TipiPg tp, TipiMagie tm" +
				" WHERE tp._id = Livelli.ChiaveTipoPg AND tm.id_tipoPg = tp._id AND Livelli.ChiavePg = " +
				pgPk + " AND tp._id = " + tipoPgPk + divineFilter +
				" UNION  SELECT Talenti_Pg.p_pk , id_magia , tp._id , 0, 0, tm.circolo + Talenti.handicap , 0, Talenti_Pg._id" +
				" FROM Talenti, Talenti_Pg, Livelli, TipiPg tp, TipiMagie tm" +
				" WHERE Talenti._id = Talenti_Pg.ta_pk AND Talenti.metamagia  like 'TRUE' AND Talenti_Pg.p_pk = Livelli.ChiavePg" +
				" AND tm.circolo + Talenti.handicap <= 9 AND tm.circolo + Talenti.handicap >= 0" +
				" AND tp._id = Livelli.ChiaveTipoPg AND tm.id_tipoPg = tp._id AND Livelli.ChiavePg = " +
				pgPk + " AND tp._id = " + tipoPgPk + divineFilter);
	}
	
	/**
	 * The entry must exist, since its circle is read from the first row. Returns the residual
	 * memory that was stored.
	 */
	public int resetSpellMemory(int pgPk, int libroMagiePk, int tipoPgPk) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery("SELECT id_pg, circolo FROM LibroMagie WHERE _id = " + libroMagiePk, null);
		cursor.moveToFirst();
		int totalMemory = 1;
		int circolo = cursor.getInt(1);
		int classTotal = getTotalMemory(pgPk, circolo, tipoPgPk);
		int residualMemory = getResidualMemory(pgPk, circolo, tipoPgPk);
		// -1 means no value for the circle: one slot is used instead
		if (classTotal == -1) {
			residualMemory = 1;
		} else {
			totalMemory = classTotal;
		}
		cursor.close();
		String queryWhere = "_id = " + libroMagiePk;
		ContentValues cv = new ContentValues();
		cv.put("memoria_totale", Integer.valueOf(totalMemory));
		cv.put("memoria_residua", Integer.valueOf(residualMemory));
		db.update("LibroMagie", cv, queryWhere, null);
		markTableModified("Personaggi", "" + pgPk);
		return residualMemory;
	}
	
	public Cursor queryFiltered(int first, int second, int third, int fourth, boolean flag0, boolean flag1, boolean flag2,
			boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
		return queryFiltered(getReadableDb(), false, "" + first, "" + second, "" + third, "" + fourth,
				flag0, flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
	}
	
	public Cursor getFeat(int featPk) {
		String queryString = "SELECT _id, nome, descrizione, dc_pk, url, metamagia, utilizzabile, a_volonta, handicap, custom, so_pk FROM Talenti WHERE _id = "
				+ featPk;
		return getReadableDb().rawQuery(queryString, null);
	}
	
	// Null arguments leave the corresponding column unchanged
	public void updateSpellbookModifiers(int pgPk, int tipoPgPk, String dcMod, String dcNotes, String attackMod, String attackNotes) {
		String queryWhere = "ChiavePg = " + pgPk + " AND ChiaveTipoPg = " + tipoPgPk;
		ContentValues cv = new ContentValues();
		// Integer.parseInt runs before any write, so a non-numeric mod throws
		// NumberFormatException and leaves the row unchanged.
		if (dcMod != null) {
			cv.put("spellbook_dc_mod", Integer.valueOf(Integer.parseInt(dcMod)));
		}
		if (dcNotes != null) {
			cv.put("spellbook_dc_notes", dcNotes);
		}
		if (attackMod != null) {
			cv.put("spellbook_attack_mod", Integer.valueOf(Integer.parseInt(attackMod)));
		}
		if (attackNotes != null) {
			cv.put("spellbook_attack_notes", attackNotes);
		}
		getDatabase().update("Livelli", cv, queryWhere, null);
		markTableModified("Personaggi", "" + pgPk);
	}
		
	/**
	 * Does nothing unless livello is above 0. For each feat id in ta_pk without a spellbook entry,
	 * it copies every book row of the characters in bopg_pk, skipping psionic classes and
	 * id_tipoPg -1. Each copy has its circle raised by livello and kept under 10, memory 0, meta
	 * set to the feat id and bopg_pk -1. E.g. livello 3 copies a circle 6 spell to circle 9 and
	 * drops a circle 7 one.
	 */
	public void addMetamagicToBook(int[] bopg_pk, int[] ta_pk, int livello) {
		
		if (livello > 0) {
		// Joins the ids with commas, e.g. {4, 9} gives "4,9". An empty array leaves an empty IN
		// list, so nothing is copied.
		String listaPersonaggi = "";
		for (int i : bopg_pk) {
			if (listaPersonaggi.equalsIgnoreCase(""))
				listaPersonaggi += i;
			else listaPersonaggi += "," + i;
		}
		
		for (int i : ta_pk) {
			if (!hasSpellbookEntry(i)) {
				getDatabase().execSQL("INSERT INTO LibroMagie" +
						" (id_pg, id_magia, id_tipoPg, memoria_totale, memoria_residua, circolo, ordine, meta, bopg_pk)" +
						" SELECT LibroMagie.id_pg" +
									", LibroMagie.id_magia" +
									", LibroMagie.id_tipoPg" +
									", 0"+ // memoria_totale
									", 0"+ // memoria_residua
									", LibroMagie.circolo + "+livello +
									", LibroMagie.ordine" +
									", '"+i+"'"+
									", -1" +
									" FROM LibroMagie, TipiPg" +
											" WHERE LibroMagie.id_pg IN ("+listaPersonaggi+")" +
											" AND LibroMagie.id_tipoPg = TipiPg._id"+ 
											" AND TipiPg.PoteriPsichici = 'FALSE'"+
											" AND LibroMagie.id_tipoPg > -1"+
											" AND (LibroMagie.circolo + "+livello + ") <10");
			}
		}
		}
	}
	
	public void createFeatTable(SQLiteDatabase db) {
		
		// MessageFormat treats single quotes as quoting, so any SQL string literal added here must
		// double them. A STRING column type gets NUMERIC affinity in SQLite, so numeric-looking
		// text is stored as a number.
		db.execSQL(MessageFormat.format("CREATE TABLE " +
                "{0} (" +
                "{1} INTEGER PRIMARY KEY AUTOINCREMENT, " + // _id
                "{2} STRING NOT NULL, " + // nome
                "{3} STRING, " + // descrizione
                "{4} BOOLEAN NOT NULL DEFAULT FALSE, " + // metamagia
                "{5} BOOLEAN NOT NULL DEFAULT FALSE, " + // utilizzabile
                "{6} BOOLEAN NOT NULL DEFAULT FALSE, " + // a_volonta
                "{7} INTEGER, " + // dc_pk
				"{8} STRING, " + // url
		        "{9} INTEGER DEFAULT 0, " + // handicap
				"{10} BOOLEAN NOT NULL DEFAULT TRUE, " + // custom
		        "{11} INTEGER NOT NULL DEFAULT 0, " + // edition
		        "{12} INTEGER DEFAULT -1, " + // id_importazione
				"{13} INTEGER NOT NULL DEFAULT -1, " + // so_pk 
				"{14} INTEGER DEFAULT -1, " + // last_modified
				"{15} STRING" + // name_ascii 
				");",
				"Talenti",
				"_id",
				"nome",
				"descrizione",
				"metamagia",
				"utilizzabile",
				"a_volonta",
				"dc_pk",
				"url",
				"handicap",
				"custom",
				"edizione",
				"id_importazione",
				"so_pk",
				"last_modified",
				"name_ascii"
				));
	}
	
	/**
	 * Raises both counts by one, e.g. 2 total and 1 residual become 3 and 2, and returns the new
	 * residual. The entry must exist.
	 */
	public int incrementSpellMemory(int pgPk, int libroMagiePk) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery("SELECT memoria_totale, memoria_residua FROM LibroMagie WHERE _id = " + libroMagiePk,
				null);
		cursor.moveToFirst();
		int totalMemory = cursor.getInt(0);
		int residualMemory = cursor.getInt(1);
		cursor.close();
		String queryWhere = "_id = " + libroMagiePk;
		ContentValues cv = new ContentValues();
		cv.put("memoria_totale", Integer.valueOf(totalMemory + 1));
		int newResidualMemory = residualMemory + 1;
		cv.put("memoria_residua", Integer.valueOf(newResidualMemory));
		db.update("LibroMagie", cv, queryWhere, null);
		markTableModified("Personaggi", "" + pgPk);
		return newResidualMemory;
	}
	
	public void addSpellToClass(int magiaPk, int tipoPgPk, int circolo, int costoPotere, boolean updateSpellbook) {
		ContentValues cv = new ContentValues();
		cv.put("id_magia", Integer.valueOf(magiaPk));
		cv.put("id_tipoPg", Integer.valueOf(tipoPgPk));
		cv.put("circolo", Integer.valueOf(circolo));
		cv.put("costo_potere", Integer.valueOf(costoPotere));
		getDatabase().insert("TipiMagie", null, cv);
		if (updateSpellbook && hasClassSpells(tipoPgPk)) {
			insertSpellBook(true, null, "" + tipoPgPk, "" + magiaPk);
		}
	}
	
	public String[] getValues(Context context, int id, String filter) {
		return getValues(context, id, filter, getReadableDb(), false);
	}
	
	public Cursor getCharacterFeat(int featPgPk) {
		// The first column is Talenti._id, not the Talenti_Pg id passed in.
		String queryString = "SELECT Talenti._id, Talenti_Pg.cariche_tot, Talenti_Pg.cariche_res, Talenti.nome, Talenti.descrizione, Talenti.dc_pk, Talenti.url, Talenti.metamagia, Talenti.utilizzabile, Talenti.a_volonta, Talenti.handicap, Talenti_Pg.tp_pk, Talenti_Pg.bopg_pk, Talenti_Pg.ta_pk, Talenti_Pg.short_rest, Talenti_Pg.livello_istanza_feat, Talenti_Pg.descrizione_istanza_feat, Talenti_Pg.origine" +
				" FROM Talenti_Pg, Talenti WHERE Talenti_Pg._id = "
				+ featPgPk + " AND Talenti_Pg.ta_pk = Talenti._id";
		return getReadableDb().rawQuery(queryString, null);
	}
	
	// A null image removes the stat; otherwise it is updated, or inserted when missing
	public void saveStatImage(int pgPk, String name, String tipoStat, byte[] image) {
		SQLiteDatabase db = getDatabase();
		if (image == null) {
			deleteStat(pgPk, tipoStat);
		} else {
			String queryWhere = "id_pg = " + pgPk + " AND tipo_stat = ?";
			ContentValues cv = new ContentValues();
			cv.put("immagine", image);
			if (db.update("Personaggi", cv, queryWhere, new String[] { tipoStat }) == 0) {
				insertImage(pgPk, name, tipoStat, image);
			}
		}
	}
	
	/**
	 * charges needs at least ten entries, one per circle 0 to 9. Null text arguments leave their
	 * columns unchanged. spellbook_multiclass is stored as 'TRUE' or 'FALSE', the form the queries
	 * compare against.
	 */
	public void updateSpellbookSettings(int pgPk, int tipoPgPk, int[] charges, int preparableSpells, int preparableCantrips,
			boolean multiclass, String statDiRiferimento, String dc, String dcNotes, String attack, String attackNotes) {
		SQLiteDatabase db = getDatabase();
		String queryWhere = "ChiavePg = " + pgPk + " AND ChiaveTipoPg = " + tipoPgPk;
		ContentValues cv = new ContentValues();
		cv.put("CaricheCircolo0", Integer.valueOf(charges[0]));
		cv.put("CaricheCircolo1", Integer.valueOf(charges[1]));
		cv.put("CaricheCircolo2", Integer.valueOf(charges[2]));
		cv.put("CaricheCircolo3", Integer.valueOf(charges[3]));
		cv.put("CaricheCircolo4", Integer.valueOf(charges[4]));
		cv.put("CaricheCircolo5", Integer.valueOf(charges[5]));
		cv.put("CaricheCircolo6", Integer.valueOf(charges[6]));
		cv.put("CaricheCircolo7", Integer.valueOf(charges[7]));
		cv.put("CaricheCircolo8", Integer.valueOf(charges[8]));
		cv.put("CaricheCircolo9", Integer.valueOf(charges[9]));
		cv.put("magie_preparabili_fifth", Integer.valueOf(preparableSpells));
		cv.put("trucchetti_preparabili_fifth", Integer.valueOf(preparableCantrips));
		cv.put("spellbook_multiclass", multiclass ? "TRUE" : "FALSE");
		if (statDiRiferimento != null) {
			cv.put("spellbook_stat_di_riferimento", statDiRiferimento);
		}
		if (dc != null) {
			cv.put("spellbook_dc", dc);
		}
		if (dcNotes != null) {
			cv.put("spellbook_dc_notes", dcNotes);
		}
		if (attack != null) {
			cv.put("spellbook_attack", attack);
		}
		if (attackNotes != null) {
			cv.put("spellbook_attack_notes", attackNotes);
		}
		// Livelli gets the charges before the -1 values are replaced, so it keeps -1 while the
		// spellbook gets 1. The replacement writes into the caller's array.
		db.update("Livelli", cv, queryWhere, null);
		if (hasCircleCharges(tipoPgPk)) {
			// -1 charges are stored in the spellbook as one
			for (int circolo = 0; circolo < 10; circolo++) {
				if (charges[circolo] == -1) {
					charges[circolo] = 1;
				}
				updateCircleMemory(pgPk, tipoPgPk, circolo, multiclass, charges[circolo]);
			}
			if (!multiclass) {
				applyCharges(pgPk, tipoPgPk, false, false, charges);
			} else {
				applyMulticlassCharges(pgPk, tipoPgPk, false, false, charges);
			}
		}
		markTableModified("Personaggi", "" + pgPk);
	}
	
	// Gives the class every spell of the source classes, at their lowest circle and lowest power cost
	public void copySpellsFromClasses(int tipoPgPk, String[] sourceClasses) {
		if (sourceClasses == null) {
			return;
		}
		String classList = "";
		Object[] classArgs = new Object[sourceClasses.length * 2];
		for (int index = 0; index < sourceClasses.length; index++) {
			if (index != 0) {
				classList = classList + ",";
			}
			classList = classList + "?";
			String sourceClass = sourceClasses[index] == null ? null : sourceClasses[index].trim();
			classArgs[index] = sourceClass;
			classArgs[index + sourceClasses.length] = sourceClass;
		}
		// The cost subquery returns no row, and so a NULL cost, when its HAVING test on the circle
		// fails.
		String query = "INSERT INTO TipiMagie (id_magia, id_tipoPg, circolo, costo_potere) SELECT id_magia, " + tipoPgPk
				+ ", circolo_minimo,(SELECT costo_potere_minimo FROM (SELECT tab2.id_magia, MIN (tab2.costo_potere) costo_potere_minimo FROM TipiMagie tab2 WHERE tab2.id_magia = selezione1.id_magia AND id_tipoPg IN ("
				+ classList
				+ ") GROUP BY tab2.id_magia HAVING tab2.circolo = selezione1.circolo_minimo ) selezione2) costo_potere_minimo FROM (SELECT id_magia, MIN(tab1.circolo) circolo_minimo FROM TipiMagie tab1 WHERE id_tipoPg IN ("
				+ classList + ") GROUP BY id_magia ) selezione1";
		getDatabase().execSQL(query, classArgs);
	}
	
	public void createCharacterFeatTable(SQLiteDatabase db) {
		// p_pk, ta_pk and tp_pk have no default and must be given on every insert.
		db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL DEFAULT -1, {5} INTEGER NOT NULL DEFAULT 0, {6} INTEGER NOT NULL, {7} INTEGER NOT NULL DEFAULT -1, {8} INTEGER NOT NULL DEFAULT 0, {9} INTEGER DEFAULT 0, {10} STRING, {11} INTEGER, {12} INTEGER DEFAULT -1, {13} INTEGER DEFAULT 0);",
				"Talenti_Pg", "_id", "p_pk", "ta_pk", "cariche_tot", "cariche_res", "tp_pk", "bopg_pk", "short_rest",
				"livello_istanza_feat", "descrizione_istanza_feat", "origine", "id_importazione", "visibilm_utilizz"));
	}
	
	public void resetSpellbook(boolean addSpontaneusSpellsAndUpdateConfigurationIfSelectionIsSpontaneusCaster, boolean addSpecializationFeatAndConfigurationForWizard) {
		insertTalentsFromBonuses(getDatabase(), addSpontaneusSpellsAndUpdateConfigurationIfSelectionIsSpontaneusCaster, addSpecializationFeatAndConfigurationForWizard);
	}
	
	/**
	 * Deletes each 'pg_companion_of' row whose valore_stat names a character that has its own
	 * 'pg_companion_of' row. With rows 7 to 5, 5 to 3 and 3 to 1 (id_pg to valore_stat), the first
	 * two go and 3 to 1 stays.
	 */
	public void removeCompanions() {
		getDatabase().execSQL(
				"DELETE FROM Personaggi" +
				" WHERE tipo_stat = 'pg_companion_of'" +
				" AND valore_stat IN " +
				"       ( SELECT DISTINCT id_pg FROM Personaggi" +
				"            WHERE tipo_stat = 'pg_companion_of')");
	}
	
	public Cursor queryBonusRows(String bonusPgType, String bonusChiavePgType) {
		return queryBonusPersonaggi(bonusPgType, bonusChiavePgType, null, null, null, null, null);
	}
	
	// mode 1, 2 and 3 select TppkCheVieneSpecializzato = -1, 0 and 1
	public Cursor getClassesBySpecialization(int mode, int edizione, String importIdSo_pk) {
		// Only classes with at least one of the four magic flags are listed.
		String spellsSubquery = 	"SELECT _id, Nome, TppkCheVieneSpecializzato"+			
									" FROM TipiPg" +
									" WHERE (MagiaDivina  like 'TRUE'"+
									" OR MagiaCircoli  like 'TRUE'"+
									" OR PoteriPsichici  like 'TRUE'" +
									" OR MagiaCariche  like 'TRUE')";
		// Any other mode adds no specialization filter.
		switch (mode) {
			case 1:
				spellsSubquery += " AND TppkCheVieneSpecializzato = -1";
				break;
			case 2:
				spellsSubquery += " AND TppkCheVieneSpecializzato = 0";
				break;
			case 3:
				spellsSubquery += " AND TppkCheVieneSpecializzato = 1";
				break;
		}
		
		spellsSubquery += " AND edizione = " + edizione +
				buildSoPkWhere(importIdSo_pk)+
				" ORDER BY Nome";
		return getReadableDb().rawQuery(spellsSubquery, null);
	}
	
	/**
	 * The booleans are stored as "true" or "false" in lower case, not the 'TRUE' or 'FALSE' used
	 * elsewhere. Null texts are stored as empty strings, never NULL. A null recordId writes "_id =
	 * null", which matches no row.
	 */
	public void updateImportRecord(Long recordId, String soluzione, String id_locale, String testo_int_1, String testo_int_2, boolean utilizzato_int, boolean bonus_incompatibili) {
		ContentValues cv = new ContentValues();
		cv.put("soluzione", soluzione);
		cv.put("utilizzato_int", ""+utilizzato_int);
		cv.put("incompatibili", ""+bonus_incompatibili);
		if (id_locale != null) cv.put("id_locale", id_locale);
		else cv.put("id_locale", "");
		if (testo_int_1 != null) cv.put("testo_int_1", testo_int_1);
		else cv.put("testo_int_1", "");
		if (testo_int_2 != null) cv.put("testo_int_2", testo_int_2);
		else cv.put("testo_int_2", "");
		
		getDatabase().update("GestioneImport", cv, "_id = "+recordId, null);
	}
	
	/**
	 * Same as updateSpellbookSettings for the charges alone, always on the single-class path.
	 * charges needs at least ten entries.
	 */
	public void updateCircleCharges(int pgPk, int tipoPgPk, int[] charges) {
		SQLiteDatabase db = getDatabase();
		String queryWhere = "ChiavePg = " + pgPk + " AND ChiaveTipoPg = " + tipoPgPk;
		ContentValues cv = new ContentValues();
		cv.put("CaricheCircolo0", Integer.valueOf(charges[0]));
		cv.put("CaricheCircolo1", Integer.valueOf(charges[1]));
		cv.put("CaricheCircolo2", Integer.valueOf(charges[2]));
		cv.put("CaricheCircolo3", Integer.valueOf(charges[3]));
		cv.put("CaricheCircolo4", Integer.valueOf(charges[4]));
		cv.put("CaricheCircolo5", Integer.valueOf(charges[5]));
		cv.put("CaricheCircolo6", Integer.valueOf(charges[6]));
		cv.put("CaricheCircolo7", Integer.valueOf(charges[7]));
		cv.put("CaricheCircolo8", Integer.valueOf(charges[8]));
		cv.put("CaricheCircolo9", Integer.valueOf(charges[9]));
		// Livelli gets the charges before the -1 values are replaced, so it keeps -1 while the
		// spellbook gets 1. The replacement writes into the caller's array.
		db.update("Livelli", cv, queryWhere, null);
		if (hasCircleCharges(tipoPgPk)) {
			// -1 charges are stored in the spellbook as one
			for (int circolo = 0; circolo < 10; circolo++) {
				if (charges[circolo] == -1) {
					charges[circolo] = 1;
				}
				updateCircleMemory(pgPk, tipoPgPk, circolo, false, charges[circolo]);
			}
			applyCharges(pgPk, tipoPgPk, false, false, charges);
		}
		markTableModified("Personaggi", "" + pgPk);
	}
	
	public void createSpellClassTable(SQLiteDatabase db) {
		// costo_potere is the only nullable column besides the key, so a NULL cost from
		// copySpellsFromClasses is accepted.
		db.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL, {5} INTEGER);",
				"TipiMagie", "_id", "id_magia", "id_tipoPg", "circolo", "costo_potere"));
	}
	
}
