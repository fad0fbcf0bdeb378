package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

	public Cursor queryCharacters(String include_pg, String include_logch_pg, String exclude_pg, String exclude_logch_pg, String charater_name, Integer edition, boolean search_out_pos,
								  boolean include_companions, boolean query_external_db) {

		CharacterListQuery.logQuery(0, null, null, 0);

		String database_prefix = query_external_db ? "esterno." : "";

		/********/ String filtro_classi = search_out_pos ? ""
				: " AND tabellaClassi.TppkCheVieneSpecializzato <> 0";
		boolean filtra_nome = AppUtils.hasNonBlankText(charater_name);
		String filtro_nome = !filtra_nome ? "" : " AND tabellaPg.name_ascii LIKE ?";
		String[] query_args = !filtra_nome ? null : new String[]{"%" + AppUtils.removeAccents(charater_name) + "%"};
		String filtro_edizione = (edition != null ? " AND tabellaClassi.edizione = " + edition : "");
		/********/
		String filtro_generale = "";
		if (AppUtils.hasNonBlankText(include_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"_id = " + include_pg);
		}
		if (AppUtils.hasNonBlankText(include_logch_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"(_id = " + include_logch_pg + " OR idPgPadre = "
							+ include_logch_pg + ")");
		}
		if (AppUtils.hasNonBlankText(exclude_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"_id <> " + exclude_pg);
		}
		if (AppUtils.hasNonBlankText(exclude_logch_pg)) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"_id <> " + exclude_logch_pg);
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"(idPgPadre IS NULL OR idPgPadre <> " + exclude_logch_pg
							+ ")");
		}
		if (!include_companions) {
			filtro_generale = AppUtils.joinAnd(filtro_generale,
					"idPgPadre IS NULL");
		}

		filtro_generale = (AppUtils.hasNonBlankText(filtro_generale) ? " WHERE "
				+ filtro_generale : filtro_generale);
		/********/
		String query_string = " WITH tabPg as (    SELECT id_pg as chiavePg, edizione, nome, "
				+ "GROUP_CONCAT(classeEliv,' ') classi, name_ascii        FROM (        SELECT "
				+ "\tDISTINCT tabellaPg.id_pg, tabellaClassi.edizione as edizione, tabellaPg.nome as nome,"
				+ "            CASE WHEN tabellaLivelli.Livello>1 THEN tabellaClassi.Nome ||' ('|| tabellaLivelli.Livello ||')'"
				+ "            ELSE tabellaClassi.Nome END as classeEliv,"
				+ "            tabellaPg.name_ascii as name_ascii       FROM \t"
				+ database_prefix
				+ "Personaggi tabellaPg, "
				+ database_prefix
				+ "TipiPg tabellaClassi, "
				+ database_prefix
				+ "Livelli tabellaLivelli        WHERE tabellaPg.id_pg = tabellaLivelli.ChiavePg AND tabellaClassi._id = tabellaLivelli.ChiaveTipoPg"
				+ filtro_classi
				+ filtro_edizione
				+ filtro_nome
				+ "       ORDER BY tabellaPg.name_ascii, tabellaPg.id_pg       )    GROUP BY id_pg)"
				/****/
				+ "  SELECT chiavePg as _id, edizione, nome, classi, dataCreazione, noteData, lastModified, idPgPadre,"
				+ "    CASE WHEN idPgPadre IS NULL OR idPgPadre = '' THEN '1'   ELSE '0' END as recycler_tipo_gruppo_o_figlio,"
				+ "    CASE WHEN idPgPadre IS NULL OR idPgPadre = '' THEN name_ascii"
				+ "   ELSE (SELECT name_ascii FROM tabPg WHERE chiavePg = idPgPadre) END as nomeAsciiPgPadre , infoAggiuntivePg,"
				+ "  name_ascii FROM (    SELECT * FROM tabPg AS selPg"
				/*** AGGIUNGI DATA CREAZIONE E LAST MODIFIED ***/
				+ "    LEFT JOIN (        SELECT tabPersonaggi.id_pg chiavePg, tabPersonaggi.valore_stat dataCreazione,"
				+ "        tabPersonaggi.note noteData, tabPersonaggi.last_modified lastModified        FROM "
				+ database_prefix
				+ "Personaggi tabPersonaggi        WHERE \ttabPersonaggi.tipo_stat = 'pgprefs_datacreazione'"
				+ "       ) selDato1    ON selPg.chiavePg = selDato1.chiavePg"
				/*** AGGIUNGI ID DEL PADRE ***/
				+ "    LEFT JOIN (        SELECT tabPersonaggi.id_pg chiavePg, tabPersonaggi.valore_stat idPgPadre       FROM "
				+ database_prefix
				+ "Personaggi tabPersonaggi        WHERE \ttabPersonaggi.tipo_stat = 'pg_companion_of'"
				+ "       ) selDato2    ON selPg.chiavePg = selDato2.chiavePg"
				/*** AGGIUNGI INFORMAZIONI AGGIUNTIVE SUL PERSONAGGIO ***/
				+ "   LEFT JOIN (        SELECT tabPersonaggi.id_pg chiavePg, tabPersonaggi.valore_stat infoAggiuntivePg       FROM "
				+ database_prefix
				+ "Personaggi tabPersonaggi        WHERE \ttabPersonaggi.tipo_stat = 'more_info'"
				+ "       ) selDato3    ON selPg.chiavePg = selDato3.chiavePg ) "
				/***/
				+ filtro_generale
				+ " ORDER BY nomeAsciiPgPadre, recycler_tipo_gruppo_o_figlio DESC, name_ascii";
		/********/
		SQLiteDatabase database = getReadableDb();
		Cursor cursore = database.rawQuery(query_string, query_args);
		return cursore;
	}

	public boolean hasSpellCircles(int id_tipoPg) {

		Cursor cursore = getReadableDb().rawQuery(
				"SELECT MagiaCircoli FROM TipiPg WHERE _id = " + id_tipoPg, null);

		if (cursore.moveToFirst()) {
			boolean has_circles = (cursore.getString(0)
					.equalsIgnoreCase("TRUE") ? true : false);
			cursore.close();
			if (has_circles)
				return true;
			else
				return false;
		} else {
			cursore.close();
			return false;
		}
	}

	public int deleteSpells(String id_import, boolean bool1) {
		int numeroMagieEliminate;

		String query_string;
		Cursor cursore;
		ArrayList<Integer> array_BP;
		query_string = "_id IN (" + id_import + ")";
		getDatabase().delete("Magie", query_string, null);

		query_string = "id_magia IN (" + id_import + ")";
		getDatabase().delete("TipiMagie", query_string, null);

		query_string = "m_pk IN (" + id_import + ")";
		getDatabase().delete("Magie_Preferite", query_string, null);

		query_string = "m_pk IN (" + id_import + ")";
		getDatabase().delete("Magie_Attive", query_string, null);

		cursore = queryBonusIdsFor(id_import);

		if (cursore.moveToFirst()) {
			array_BP = AppUtils.cursorIntColumnToList(cursore, 0, false);
			deleteBonusMalus(array_BP, true, false);
		}
		cursore.close();

		query_string = "id_magia IN (" + id_import + ")";

		numeroMagieEliminate = getDatabase().delete("LibroMagie", query_string,
				null);
		/********/
		if (bool1)
			deleteOrphanDice();

		return numeroMagieEliminate;
	}

	public void importCharacterSpells(boolean bool_1) {
		if (bool_1) {
			getDatabase()
					.execSQL(
							"INSERT INTO Magie_Preferite (p_pk,m_pk) "
									+ " SELECT "
									+ " import.id_locale, "
									+ "(SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#spells;' AND id_esterno = est.m_pk)"
									+ " FROM esterno.Magie_Preferite est, GestioneImport import "
									+ " WHERE est.p_pk = import.id_esterno "
									+ " AND import.tipo_contenuto = '#characters;' "
									+ " AND import.soluzione = '1_nuovo'");
			getDatabase()
					.execSQL(
							"INSERT INTO LibroMagie (id_pg,id_magia,meta,id_tipoPg,memoria_totale,memoria_residua,circolo,ordine,bopg_pk,power_cost,visibilm_utilizz) "
									+ "SELECT "
									+ " import.id_locale, "
									+ "(SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#spells;' AND id_esterno = est.id_magia), "
									+ "(SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#internal_talentipg;' AND id_esterno = est.meta), "
									+

									"CASE WHEN (est.id_tipoPg <0) THEN est.id_tipoPg "
									+ " ELSE (SELECT id_locale FROM GestioneImport "
									+ "WHERE tipo_contenuto = '#classes;' AND id_esterno = est.id_tipoPg) "
									+ " END, "
									+

									"est.memoria_totale,"
									+ "est.memoria_residua, "
									+ "est.circolo,"
									+ "est.ordine, "
									+ "est.bopg_pk,"
									+ "est.power_cost, "
									+ "est.visibilm_utilizz "
									+ "FROM esterno.LibroMagie est, GestioneImport import "
									+ " WHERE est.id_pg = import.id_esterno "
									+ " AND est.bopg_pk IS NULL"
									+ " AND import.tipo_contenuto = '#characters;' "
									+ " AND import.soluzione = '1_nuovo'");
		}
		refreshSpellPowerCost(false);

		// without the character spells already copied, the spell book is rebuilt from the imported spells
		insertSpellBook(false, null,
				null,
				bool_1 ? null
						: "SELECT id_locale FROM GestioneImport "
								+ " WHERE tipo_contenuto = '#spells;' AND "
								+ "  soluzione IN ('2_sovrascrivi','1_nuovo')");

		refreshBonusFlags(true, true, true);
	}

	public void resetColumn(String tableName, String columnName) {
		// Placeholders can bind only values, not table or column names.

		getDatabase().execSQL(
				"UPDATE " + tableName + " SET " + columnName + " = -1");
	}

	public void removePreferredSpells(int id_pg, String id_magia_str) {
		String query_string = "p_pk = " + id_pg + " AND m_pk IN ("
				+ id_magia_str + ")";
		getDatabase().delete("Magie_Preferite", query_string, null);

		markTableModified("Personaggi", "" + id_pg);
	}

	public Cursor getCharacterLevels(int id_pg) {
		Cursor cursore = getReadableDb().rawQuery(
				"SELECT _id, ChiaveTipoPg FROM Livelli " + "WHERE ChiavePg = "
						+ id_pg, null);
		return cursore;
	}

	public Cursor getMaxWeightPrefs(int id_pg) {

		String query_string = "SELECT valore_stat, "
				+ "modificatore_temp, note, stat_selezionata "
				+ "FROM Personaggi " + "WHERE id_pg = " + id_pg + " "
				+ "AND tipo_stat = 'pgprefs_maxweight' "
				+ "ORDER BY modificatore_temp";
		Cursor cursore = getReadableDb().rawQuery(query_string, null);
		return cursore;
	}

	public boolean hasCastingSpells(int id_tipoPg) {
		Cursor cursore = getReadableDb().rawQuery(
				"SELECT MagiaCariche, MagiaDivina FROM TipiPg " + "WHERE _id = "
						+ id_tipoPg, null);

		if (cursore.moveToFirst()) {
			if (cursore.getString(0).equalsIgnoreCase("TRUE")
					|| cursore.getString(1).equalsIgnoreCase("TRUE")) {
				cursore.close();
				return true;
			} else {
				cursore.close();
				return false;
			}
		} else {
			cursore.close();
			return false;
		}
	}

	public int createCharacter(int tipo_pg, String nome_pg,
							   CharacterSheet foglio, String nome_originale_pg, String database_name) {
		SQLiteDatabase database = getDatabase();

		int id_pg = countMatching("Personaggi", "id_pg");
		long timestamp = (new Date()).getTime();
		foglio.setCharacterId(id_pg);
		foglio.setCharacterName(nome_pg);

		copyStatEntries(foglio, "life", "0");
		copyStatEntries(foglio, "power", "");
		copyStatEntries(foglio, "initiative", "0");
		copyStatEntries(foglio, "strength", "0");
		copyStatEntries(foglio, "dexterity", "0");
		copyStatEntries(foglio, "constitution", "0");
		copyStatEntries(foglio, "intelligence", "0");
		copyStatEntries(foglio, "wisdom", "0");
		copyStatEntries(foglio, "charisma", "0");
		copyStatEntries(foglio, "armor_class", "0");
		copyStatEntries(foglio, "damage", "0");
		copyStatEntries(foglio, "exp_max", "0");
		copyStatEntries(foglio, "pg_companion_of", "");
		copyStatEntries(foglio, "sources_handbooks", "");
		copyStatEntries(foglio, "pgprefs_genere", "M");
		insertCharacterBlob(id_pg, nome_pg, "pg_background",
				foglio.getBlobValue("pg_background", null));
		insertCharacterBlob(id_pg, nome_pg, "pg_icon",
				foglio.getBlobValue("pg_icon", null));

		insertCharacterStat(database, id_pg, nome_pg, "current_life", "0", 0,
				"", false, true);
		insertCharacterStat(database, id_pg, nome_pg, "current_power", "0", 0,
				"", false, true);
		insertCharacterStat(database, id_pg, nome_pg, "exp_cur", "0", 0, "",
				false, true);
		insertCharacterStat(database, id_pg, nome_pg, "more_info",
				nome_originale_pg, 0, "", false, true);
		insertCharacterStat(database, id_pg, nome_pg,
				"pgprefs_datacreazione", "" + timestamp, 0, "",
				false, true);

		/** regole PG */
		if (tipo_pg == 0) {
			copyStatEntries(foglio, "attacks", "0");
			copyStatEntries(foglio, "fortitude", "0");
			copyStatEntries(foglio, "reflex", "0");
			copyStatEntries(foglio, "will", "0");
			copyStatEntries(foglio, "spell_resist", "0");

			copyStatEntries(foglio,
					"pgprefs_skillCostMultiplier", "2");
			copyStatEntries(foglio,
					"pgprefs_skillBonusSeDiClasse", "0");
		}
		/** regole Mostro */
		else if (tipo_pg == 1) {
			insertCharacterStat(database, id_pg, nome_pg, "attacks",
					Dice.encodeFormula(2, 0, 1, 0, "strength"), 0, "", false, null);

			insertCharacterStat(database, id_pg, nome_pg, "attacks",
					Dice.encodeFormula(2, 0, 1, 0, "dexterity"), 0, "", false, null);

			copyStatEntries(foglio, "proficiency", "0");
			copyStatEntries(foglio, "hit_dice", "0");
			copyStatEntries(foglio, "passive_wisdom", "0");
			copyStatEntries(foglio, "strength_save", "0");
			copyStatEntries(foglio, "dexterity_save", "0");
			copyStatEntries(foglio, "constitution_save", "0");
			copyStatEntries(foglio, "intelligence_save", "0");
			copyStatEntries(foglio, "wisdom_save", "0");
			copyStatEntries(foglio, "charisma_save", "0");
			insertCharacterStat(database, id_pg, nome_pg, "death_saves", "0", 0,
					"", false, true);
		}
		/*********/
		markTableModified("Personaggi", "" + id_pg);
		Cursor cursore = queryAutoPossessionObjects(tipo_pg);

		if (cursore.moveToFirst()) {
			for (int i = 0; i < cursore.getCount(); i++) {
				addInventoryItem(cursore.getInt(0), id_pg, 0, 0, 1, true, null);
				cursore.moveToNext();
			}
		}
		cursore.close();
		return id_pg;
	}

	public void importSpells(boolean bool_activemagic) {

		getDatabase()
				.execSQL(
						"INSERT INTO Magie (nome,descrizione,res_spell,tempo_casting,raggio_azione,bersaglio,durata,tiro_salv,stat_base,id_dadi, "
								+ "url_link,colore,scuola,componenti,power,custom,descrittori,edizione,last_modified,so_pk,id_importazione) "
								+

								" SELECT est.nome,est.descrizione,est.res_spell,est.tempo_casting,est.raggio_azione,est.bersaglio,"
								+ "est.durata,est.tiro_salv,est.stat_base, "

								+ "CASE WHEN est.id_dadi IS NULL OR est.id_dadi<0 THEN est.id_dadi "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = est.id_dadi) END id_dadi, "
								+

								" est.url_link,est.colore,est.scuola,est.componenti,est.power,'FALSE' custom,est.descrittori,"
								+ "est.edizione,est.last_modified, "

								+ "CASE WHEN est.so_pk <0 THEN est.so_pk "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND "
								+ "tipo_contenuto = '#source;') "
								+ "END so_pk, "
								+

								" import.id_esterno id_importazione FROM esterno.Magie est, GestioneImport import "
								+ " WHERE est._id = import.id_esterno "
								+ " AND import.tipo_contenuto = '#spells;' "
								+ " AND import.soluzione = '1_nuovo'");

		prepareImportConflict("#spells;", "Magie", "_id",
				"id_importazione");

		getDatabase()
				.execSQL(
						"INSERT INTO TipiMagie (id_magia,id_tipoPg,circolo,costo_potere) "
								+ " SELECT DISTINCT "
								+

								" (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#spells;' AND id_esterno = est.id_magia) id_magia, "
								+ "(SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#classes;' AND id_esterno = est.id_tipoPg) id_tipoPg, " +

								"est.circolo circolo," + "est.costo_potere costo_potere " + "FROM esterno.TipiMagie est, " + "GestioneImport import "
								+ " WHERE " + "  (est.id_magia = import.id_esterno AND " + "import.tipo_contenuto = '#spells;' AND"
								+ " import.soluzione = '1_nuovo' )" + " OR " + "  (est.id_tipoPg = import.id_esterno AND " + "import.tipo_contenuto = '#classes;' AND"
								+ " import.soluzione = '1_nuovo' )");

		getDatabase()
				.execSQL(
						"REPLACE INTO Magie (_id,nome,descrizione,res_spell,tempo_casting,raggio_azione,bersaglio,durata,tiro_salv,stat_base,id_dadi, "
								+ "url_link,colore,scuola,componenti,power,custom,descrittori,edizione,last_modified,so_pk) "
								+

								" SELECT import.id_locale idLoc, est.nome,est.descrizione,est.res_spell,est.tempo_casting,est.raggio_azione,est.bersaglio,"
								+ "est.durata,est.tiro_salv,est.stat_base, "

								+ "CASE WHEN est.id_dadi IS NULL OR est.id_dadi<0 THEN est.id_dadi "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE tipo_contenuto = '#dice;' AND id_esterno = est.id_dadi) "
								+ " END id_dadi, "
								+

								" est.url_link,est.colore,est.scuola,est.componenti,est.power,int.custom custom,est.descrittori,"
								+ "est.edizione,est.last_modified, "

								+ "CASE WHEN est.so_pk <0 THEN est.so_pk "
								+ "ELSE (SELECT id_locale FROM GestioneImport WHERE id_esterno = est.so_pk AND "
								+ "tipo_contenuto = '#source;') "
								+ "END so_pk "
								+

								"FROM esterno.Magie est, Magie int, GestioneImport import "
								+ " WHERE est._id = import.id_esterno " + " AND int._id = import.id_locale " + " AND import.tipo_contenuto = '#spells;' "
								+ " AND import.soluzione = '2_sovrascrivi'");

		/********************** SOVRASCRIVI ***************/

		getDatabase()
				.execSQL(
						"WITH \tdispoMagieConChiavi AS ("
								+ "           SELECT * FROM TipiMagie AS dispoInt"
								+ "           LEFT JOIN (SELECT id_esterno mpkEsterno, id_locale mpkInterno, soluzione solMagia FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#spells;') leftJ1"
								+ "            ON dispoInt.id_magia = leftJ1.mpkInterno"
								+ "           LEFT JOIN (SELECT id_esterno tppkEsterno, id_locale tppkInterno, soluzione solClasse FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#classes;') leftJ2"
								+ "            ON dispoInt.id_tipoPg = leftJ2.tppkInterno"
								+ "           )"
								+

								// imported availabilities joined with their external circle and power cost
								"       ,dispoMagieConDati AS ("
								+ "            SELECT  dispoConChiavi._id, mpkInterno, tppkInterno, solMagia, solClasse,"
								+ "                   dispoEsterne.circolo as circoloEsterno, dispoEsterne.costo_potere as pptEsterni"
								+ "           FROM dispoMagieConChiavi dispoConChiavi, esterno.TipiMagie dispoEsterne"
								+ "           WHERE dispoConChiavi.mpkEsterno = dispoEsterne.id_magia"
								+ "            AND dispoConChiavi.tppkEsterno = dispoEsterne.id_tipoPg"
								+ "           ) REPLACE INTO TipiMagie(_id, id_magia, id_tipoPg, circolo, costo_potere) "
								+

								" SELECT _id, mpkInterno, tppkInterno, circoloEsterno, pptEsterni "
								+

								" FROM dispoMagieConDati WHERE solMagia IS NOT NULL "
								+ " AND solClasse IS NOT NULL "
								+ " AND (solMagia = '2_sovrascrivi' OR "
								+ "solClasse= '2_sovrascrivi')"
								+ " AND NOT EXISTS "
								+ "(SELECT 'topomao' FROM LibroMagie libro WHERE libro.id_magia = mpkInterno AND libro.id_tipoPg = tppkInterno "
								+ "AND libro.memoria_totale > 0"
								+ ")"

				);

		/********************** NUOVO ***************/
		getDatabase()
				.execSQL(
						"WITH \tdispoMagie AS ("
								+ "           SELECT * FROM esterno.TipiMagie AS dispoEst"
								+ "           LEFT JOIN (SELECT id_esterno mpkEsterno, id_locale mpkInterno, soluzione solMagia FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#spells;') leftJ1"
								+ "            ON dispoEst.id_magia = leftJ1.mpkEsterno"
								+ "           LEFT JOIN (SELECT id_esterno tppkEsterno, id_locale tppkInterno, soluzione solClasse FROM GestioneImport"
								+ "           WHERE tipo_contenuto = '#classes;') leftJ2"
								+ "            ON dispoEst.id_tipoPg = leftJ2.tppkEsterno"
								+ "           ) INSERT INTO TipiMagie(id_magia, id_tipoPg, circolo, costo_potere) " +

								"SELECT mpkInterno, tppkInterno, circolo, costo_potere " +

								"FROM dispoMagie WHERE (" +

								"solMagia = '2_sovrascrivi' OR " + "solClasse= '2_sovrascrivi')"
								+

								// skip pairs that already exist, so the PRIMARY KEY is not violated
								" AND NOT EXISTS "
								+

								"(SELECT 'topomao' FROM TipiMagie dispoPreesistenti WHERE dispoPreesistenti.id_magia = mpkInterno AND dispoPreesistenti.id_tipoPg = tppkInterno)"

				);

		deleteNonCasterTypes(false);
		runScript("Magie", "nome", null);

		if (bool_activemagic) {
			importActiveSpells();
		}
	}

	public boolean deleteCharacterTalents(String id_import, boolean bool_dadi) {
		String query_string;
		String testoModificato;
		if (!bool_dadi) {
			query_string = "SELECT DISTINCT _id FROM Talenti_Pg WHERE _id IN ("
					+ id_import + ") AND origine <> 5";

			Cursor cursore = getDatabase().rawQuery(query_string, null);
			if (cursore.moveToFirst()) {
				testoModificato = "";
				for (int i = 0; i < cursore.getCount(); i++) {
					testoModificato = AppUtils.joinWithComma(testoModificato, ""
							+ cursore.getInt(0));
					cursore.moveToNext();
				}
				id_import = testoModificato;
			} else {
				cursore.close();
				return false;
			}
			cursore.close();
		}
		query_string = "meta IN (" + id_import + ")";
		getDatabase().delete("LibroMagie", query_string, null);

		query_string = "_id IN (" + id_import + ")";
		getDatabase().delete("Talenti_Pg", query_string, null);

		clearImportData(false, true);

		return true;
	}

	public Cursor getSpellcasterClasses(int edizione) {
		Cursor cursore = getReadableDb()
				.rawQuery(
						"SELECT DISTINCT _id, Nome FROM TipiPg "
								+ "WHERE (MagiaCariche  like 'TRUE' OR MagiaCircoli  like 'TRUE') "
								+ "AND edizione = " + edizione, null);
		return cursore;
	}

	public Cursor getSpellDetails(int id_magia) {
		Cursor cursore = getReadableDb().rawQuery(
				"SELECT nome, scuola, raggio_azione, bersaglio, durata, "
						+ "tiro_salv, componenti, res_spell, tempo_casting, "
						+ "descrizione, colore, url_link, id_dadi, stat_base, "
						+ "descrittori, so_pk "
						+ "FROM Magie WHERE _id = " + id_magia, null);
		return cursore;
	}

	public double getTotalWeight(int id_pg, boolean equipggiati_b, boolean trasportati_b,
								 boolean conservati_b) {
		// inventory positions to sum: 2 equipped, 1 carried, 0 stored; -1 skips the slot
		int[] livelli_ordine_tipo_pg = {-1, -1, -1};

		if (equipggiati_b)
			livelli_ordine_tipo_pg[0] = 2;

		if (trasportati_b)
			livelli_ordine_tipo_pg[1] = 1;

		if (conservati_b)
			livelli_ordine_tipo_pg[2] = 0;

		double peso = 0;

		for (int i = 0; i < livelli_ordine_tipo_pg.length; i++) {

			if (livelli_ordine_tipo_pg[i] != -1) {
				Cursor cursore;
				cursore = queryInventoryItems(id_pg,
						livelli_ordine_tipo_pg[i], -1, -1, null, null, false);

				if (cursore.moveToFirst()) {
					for (int j = 0; j < cursore.getCount(); j++) {
						peso += cursore.getDouble(cursore
								.getColumnIndex("peso"))
								* cursore.getInt(cursore
								.getColumnIndex("quantita"));
						cursore.moveToNext();
					}
				}
				cursore.close();
			}
		}
		return peso;
	}

	public void renameCharacter(int id_pg, String nome_pg) {

		String query_string = "id_pg = " + id_pg;
		ContentValues dataToInsert;
		dataToInsert = new ContentValues();
		dataToInsert.put("nome", nome_pg);
		dataToInsert.put("name_ascii", AppUtils
				.removeAccentsChars(nome_pg, false));

		getDatabase().update("Personaggi", dataToInsert, query_string, null);
	}

	public int[] calculateStats(String nome, String descrizione, int numero_slot, double peso,
								boolean usabile, String bonuses_maluses, int durabilita,
								boolean ha_carica, int min_bonus, int max_bonus,
								int moltiplicatore_bonus) {
		return insertItem(getDatabase(), nome, descrizione, numero_slot, peso,
				usabile, bonuses_maluses, durabilita, ha_carica, min_bonus, max_bonus,
				moltiplicatore_bonus);
	}

	public int deleteTalents(ArrayList id_talenti, boolean bool_dadi) {
		int numeroTalentiEliminati;
		String query_string;

		String id_import = AppUtils.joinIntList(id_talenti);
		deleteSpellsByMeta(id_talenti);

		query_string = "ta_pk IN (" + id_import + ")";
		getDatabase().delete("Talenti_Pg", query_string, null);

		/** elimina possibili bonus del talento **/
		Cursor cursore = getBonusMalusIdsByKey(id_import);

		if (cursore.moveToFirst()) {
			ArrayList<Integer> array_BP;
			array_BP = AppUtils.cursorIntColumnToList(cursore, 0,
					false);
			deleteBonusMalus(array_BP, true, true);
		}
		cursore.close();

		query_string = "_id IN (" + id_import + ")";
		numeroTalentiEliminati = getDatabase().delete("Talenti", query_string,
				null);
		/********/
		if (bool_dadi) {
			deleteOrphanDice();
		}
		return numeroTalentiEliminati;
	}
}
