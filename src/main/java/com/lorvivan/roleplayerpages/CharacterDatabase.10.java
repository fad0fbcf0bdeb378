package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * {@link SQLiteOpenHelper} that creates and maintains the app database.
 */
public class CharacterDatabase extends SQLiteOpenHelper {

	public static int insertSource(SQLiteDatabase database, String name, String description, String url, int editionId,
			String locale, boolean unmodified) {
		ContentValues values = new ContentValues();
		values.put("nome", name);
		values.put("name_ascii", Utility.toAscii(name, false));
		values.put("ed_pk", Integer.valueOf(editionId));
		values.put("locale", locale);
		if (unmodified) {
			// -1 marks a source as unmodified instead of storing a timestamp in milliseconds.
			values.put("last_modified", Integer.valueOf(-1));
		} else {
			values.put("last_modified", Long.valueOf(new Date().getTime()));
		}
		// Empty description or url leaves the column out of the insert, so it keeps its default.
		if (Utility.isNotEmpty(description)) {
			values.put("descrizione", description);
		}
		if (Utility.isNotEmpty(url)) {
			values.put("url", url);
		}
		// insert returns -1 on failure, which the cast keeps.
		return (int) database.insert("Sources", null, values);
	}

	/**
	 * Sums the character's levels in classes that specialize another class.
	 */
	public static int getSpecializedClassLevelSum(SQLiteDatabase database, int characterId) {
		Cursor cursor = database.rawQuery("SELECT SUM (Livello)  FROM Livelli tabLivelli, TipiPg tabClassi  WHERE tabLivelli.ChiaveTipoPg = tabClassi._id AND tabLivelli.ChiavePg = "
				+ characterId + " AND tabClassi.TppkCheVieneSpecializzato <> 0 ", null);
		// An aggregate always returns one row; with no specialized levels SUM is NULL.
		int levelSum = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return levelSum;
	}

	/**
	 * Resets total and remaining spellbook memory for a circle; with a multiclass spellbook
	 * every class sharing it is updated.
	 */
	private void resetSpellbookMemory(int characterId, int classId, int circle, boolean multiclassSpellbook,
			int memory) {
		String classWhere = "id_pg = " + characterId + " AND id_tipoPg = " + classId + " AND circolo = " + circle
				+ " AND memoria_totale > 0";
		// In multiclass mode the update covers every class of the character whose level row has
		// spellbook_multiclass 'TRUE' in any case. Only rows with memoria_totale > 0 change, so
		// circles with no memory stay at 0.
		String where = multiclassSpellbook
				? "id_pg = " + characterId + " AND circolo = " + circle
				+ " AND id_tipoPg IN   (SELECT ChiaveTipoPg FROM Livelli WHERE ChiavePg = " + characterId
				+ " AND UPPER(spellbook_multiclass) = 'TRUE') AND memoria_totale > 0" : classWhere;
		ContentValues values = new ContentValues();
		values.put("memoria_totale", Integer.valueOf(memory));
		values.put("memoria_residua", Integer.valueOf(memory));
		getWritableDb().update("LibroMagie", values, where, null);
	}

	public static void addBonusVisibilityColumn(SQLiteDatabase database) {
		if (tableExists(database, "BonusPersonaggi")) {
			database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN DEFAULT 'TRUE';", "BonusPersonaggi",
					"visibile"));
		}
	}

	/**
	 * Appends to the import query the rows of one content type, optionally preceded by a
	 * header row with the match/update/new counts and followed by a separator row.
	 */
	private String buildImportGroupQuery(String query, int order, String contentType, String title, String filter,
			int rowType, boolean withHeader, boolean withSeparator) {
		String filterClause;
		if (Utility.isNotEmpty(filter)) {
			filterClause = " AND " + filter;
		} else {
			filterClause = "";
		}
		// GROUP BY id_esterno keeps one row per external id. Every UNION branch must list the same
		// 15 columns in this order.
		String rowsQuery = "SELECT _id, " + rowType
				+ " as recycler_tipo_gruppo_o_figlio, tipo_contenuto, soluzione, id_esterno, testo_est_1, testo_est_2, id_locale, testo_int_1, testo_int_2, 0 as countMatches, 0 as countUpdates, 0 as countNew, "
				+ order + " ordine, name_ascii FROM GestioneImport WHERE tipo_contenuto = '" + contentType + "'"
				+ filterClause + " GROUP BY id_esterno";
		// The separator sits one step after the group. The decrement below brings the value back
		// to order before the header offset is taken.
		int separatorOrder = order + 1;
		String separatorQuery = withSeparator
				? " UNION SELECT " + separatorOrder * -1
				+ " _id, 7 as recycler_tipo_gruppo_o_figlio, '' tipo_contenuto, '' soluzione, '' id_esterno, '' testo_est_1, '' testo_est_2, '' id_locale, '' testo_int_1, '' testo_int_2, '' as countMatches, '' as countUpdates, '' as countNew, "
				+ separatorOrder + " ordine, '' as name_ascii" : "";
		separatorOrder--;
		// With order 10 the header gets ordine 8 and _id -8, the rows ordine 10, and the separator
		// ordine 11 and _id -11. Synthetic rows take the negated ordine as _id, so changing one
		// offset moves both.
		int headerOrder = separatorOrder - 1 - 1;
		String headerQuery;
		if (withHeader) {
			String countQuery = "SELECT COUNT (_id) countTot FROM GestioneImport WHERE tipo_contenuto = '" + contentType
					+ "'" + filterClause;
			// The header is emitted only when countTot > 0, because the outer WHERE filters the
			// one-row count subquery. countTot applies the filter clause, but the three solution
			// counts match on tipo_contenuto alone.
			headerQuery = "SELECT " + headerOrder * -1 + " _id, 1 as recycler_tipo_gruppo_o_figlio, '" + contentType
					+ "' tipo_contenuto, '' soluzione, '' id_esterno, '" + title
					+ "' testo_est_1, '' testo_est_2, '' id_locale, countTot testo_int_1, '' testo_int_2, (SELECT COUNT(_id) FROM GestioneImport WHERE soluzione = '3_mantieni'    AND tipo_contenuto = '"
					+ contentType
					+ "') as countMatches, (SELECT COUNT(_id) FROM GestioneImport WHERE soluzione = '2_sovrascrivi'    AND tipo_contenuto = '"
					+ contentType
					+ "') as countUpdates, (SELECT COUNT(_id) FROM GestioneImport WHERE soluzione = '1_nuovo'    AND tipo_contenuto = '"
					+ contentType + "') as countNew, " + headerOrder + " ordine, '' as name_ascii FROM (" + countQuery
					+ ") WHERE countTot > 0 UNION ";
		} else {
			headerQuery = "";
		}
		StringBuilder builder;
		// An empty query starts the union, so no leading UNION is written. Plain UNION also drops
		// identical rows across branches.
		if (!query.equalsIgnoreCase("")) {
			builder = new StringBuilder();
			builder.append(" UNION ");
			builder.append(headerQuery);
			builder.append(rowsQuery);
		} else {
			builder = new StringBuilder();
			builder.append(headerQuery);
			builder.append(rowsQuery);
		}
		return query + builder.append(separatorQuery).toString();
	}

	/**
	 * Deletes the sources that are not referenced by the selected tables.
	 */
	public static void deleteUnusedSources(SQLiteDatabase database, String keepCondition, boolean keepSkills,
			boolean keepClasses, boolean keepSpells, boolean keepFeats, boolean keepItems, boolean keepHandbooks) {
		String where = "";
		if (keepSkills) {
			where = Utility.addAndCondition("", "_id NOT IN (SELECT so_pk FROM Abilita)");
		}
		if (keepClasses) {
			where = Utility.addAndCondition(where, "_id NOT IN (SELECT so_pk FROM TipiPg)");
		}
		if (keepSpells) {
			where = Utility.addAndCondition(where, "_id NOT IN (SELECT so_pk FROM Magie)");
		}
		if (keepFeats) {
			where = Utility.addAndCondition(where, "_id NOT IN (SELECT so_pk FROM Talenti)");
		}
		if (keepItems) {
			where = Utility.addAndCondition(where, "_id NOT IN (SELECT so_pk FROM Oggetti)");
		}
		if (keepHandbooks) {
			where = Utility.addAndCondition(where,
					"_id NOT IN (SELECT valore_stat FROM Personaggi WHERE tipo_stat = 'sources_handbooks')");
		}
		// keepCondition is pasted after "_id", so it must be a predicate fragment. For example "IN
		// (3,4)" keeps sources 3 and 4.
		if (Utility.isNotEmpty(keepCondition)) {
			where = Utility.addAndCondition(where, "_id NOT IN (SELECT _id FROM Sources WHERE _id " + keepCondition + ")");
		}
		// With no keep flags and no keepCondition, every source is deleted.
		database.execSQL(Utility.isNotEmpty(where) ? "DELETE FROM Sources WHERE " + where : "DELETE FROM Sources");
	}

	private static void deleteCharactersWithoutLevels(SQLiteDatabase database) {
		if (!tablesExist(database, "Personaggi", "Livelli")) {
			return;
		}
		String characterIds = Utility.cursorColumnToCsv(database.rawQuery("SELECT DISTINCT id_pg FROM Personaggi WHERE id_pg NOT IN ( SELECT DISTINCT ChiavePg FROM Livelli)",
				null), 0, true);
		// No character without levels means nothing to delete.
		if (!Utility.isNotEmpty(characterIds)) {
			return;
		}
		deleteCharacters(database, characterIds);
	}

	/**
	 * Moves the quantity bonuses (type 7) into the new quantity column of the inventory.
	 */
	public static void migrateQuantityToInventory(SQLiteDatabase database) {
		if (tableExists(database, "Inventari")) {
			// Not guarded against an existing column, so this migration can run only once per
			// database.
			database.execSQL("ALTER TABLE Inventari ADD quantita INTEGER NOT NULL DEFAULT 1;");
			if (tablesExist(database, "BonusMalus", "BonusPersonaggi")) {
				// The EXISTS guard limits the update to inventory rows that hold a type-7 bonus.
				// Other rows keep the default 1 instead of taking the subquery's NULL on a NOT
				// NULL column.
				database.execSQL("UPDATE Inventari SET quantita =  (SELECT tabBonusPg.cariche_res FROM BonusMalus tabBonus, BonusPersonaggi tabBonusPg WHERE tabBonusPg.bo_pk = tabBonus._id  AND tabBonusPg.in_pk = Inventari._id AND tabBonus.tipo_bonus = 7 )  WHERE EXISTS (SELECT 'topomao'  FROM BonusMalus, BonusPersonaggi, Oggetti WHERE BonusPersonaggi.bo_pk = BonusMalus._id AND BonusMalus.og_pk = Oggetti._id AND BonusPersonaggi.in_pk = Inventari._id AND BonusMalus.tipo_bonus = 7)");
				// The copy above must run before these deletes, or the charge values are lost.
				database.execSQL("DELETE FROM BonusPersonaggi WHERE bo_pk IN  (SELECT _id FROM BonusMalus WHERE tipo_bonus = 7 )");
			}
		}
		if (tableExists(database, "BonusMalus")) {
			database.execSQL("DELETE FROM BonusMalus WHERE tipo_bonus = 7");
		}
	}

	private static void addResolFormulaModeColumn(SQLiteDatabase database) {
		if (!tablesExist(database, "BonusMalus")) {
			return;
		}
		database.execSQL("ALTER TABLE BonusMalus ADD resolFormulaMode INTEGER DEFAULT 0;");
	}

	/**
	 * Appends to the import query a row with the package title and info, if any.
	 */
	private String appendPackageInfoQuery(String query, int order, boolean withSeparator) {
		String title = readImportMetadata(true, "TitoloPacchetto");
		String info = readImportMetadata(true, "InfoPacchetto");
		// No row is added when both title and info are empty. The info row and its separator
		// always use _id -1 and -2.
		if (!Utility.isNotEmpty(title) && !Utility.isNotEmpty(info)) {
			return query;
		}
		String infoText = info == null ? "" : info;
		String infoQuery = "SELECT -1 _id, 2 as recycler_tipo_gruppo_o_figlio, '' as tipo_contenuto, '' as soluzione, '' as id_esterno, '"
				+ Utility.escapeSql(title == null ? "" : title) + "' as testo_est_1, '" + Utility.escapeSql(infoText)
				+ "' as testo_est_2, '' as id_locale, '' as testo_int_1, '' as testo_int_2, '' as countMatches, '' as countUpdates, '' as countNew, "
				+ order + " ordine, '' as name_ascii";
		String separatorQuery = withSeparator
				? " UNION SELECT -2 as _id, 7 as recycler_tipo_gruppo_o_figlio, '' tipo_contenuto, '' soluzione, '' id_esterno, '' testo_est_1, '' testo_est_2, '' id_locale, '' testo_int_1, '' testo_int_2, '' as countMatches, '' as countUpdates, '' as countNew, "
				+ (order + 1) + " ordine, '' as name_ascii" : "";
		StringBuilder builder;
		if (!query.equalsIgnoreCase("")) {
			builder = new StringBuilder();
			builder.append(" UNION ");
		} else {
			builder = new StringBuilder();
		}
		return query + builder.append(infoQuery).append(separatorQuery).toString();
	}

	/**
	 * Returns an empty string when both texts are equal ignoring spaces, otherwise the first one.
	 */
	private static String blankIfSameIgnoringSpaces(String text, String other) {
		// Only plain spaces are stripped: "Long Sword" against "LongSword" gives "". A null on
		// either side returns text unchanged.
		if (text != null && other != null && text.replaceAll(" ", "").equals(other.replaceAll(" ", ""))) {
			return "";
		}
		return text;
	}

	/**
	 * Deletes the character feats whose granting bonus no longer exists (or is not activated).
	 */
	public static void deleteOrphanBonusFeats(SQLiteDatabase database, boolean onlyActivated, boolean cleanupBonuses,
			boolean cleanupFlag) {
		// A bopg_pk that is NULL or -1 marks a feat not granted by a bonus, and such feats are
		// kept. With onlyActivated, a bonus with zero activations counts as missing.
		database.execSQL("DELETE FROM Talenti_Pg WHERE bopg_pk IS NOT NULL  AND bopg_pk <> -1  AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi WHERE _id = bopg_pk"
				+ (onlyActivated ? " AND numero_attivazioni > 0" : "") + ")");
		if (cleanupBonuses) {
			cleanupCharacterBonuses(database, false, true, cleanupFlag);
		}
	}

	public static void convertQuantityBonuses(SQLiteDatabase database) {
		if (!tableExists(database, "BonusMalus")) {
			return;
		}
		// LIKE without wildcards works as a case-insensitive equality for ASCII text. Type 7 is
		// the quantity type that migrateQuantityToInventory later moves.
		database.execSQL("UPDATE BonusMalus SET tipo_bonus = 7 WHERE tipo_bonus = 5  AND chiave_bonus LIKE 'quantity'");
	}

	private static void addItemBonusCircleColumn(SQLiteDatabase database) {
		database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "BonusOggetti", "circolo"));
	}

	private String buildImportGroupQueryWithHeader(String query, int order, String contentType, String title,
			String filter) {
		return buildImportGroupQuery(query, order, contentType, title, filter, 0, true, false);
	}

	private static void migrateInventorySlots(SQLiteDatabase database) {
		database.execSQL("UPDATE Inventari  SET slot = 11  WHERE EXISTS (SELECT 'topomao' FROM Oggetti ogg WHERE ogg._id = Inventari.og_pk AND ogg.tipo IN (0,3))  AND slot > 1 ");
		database.execSQL("UPDATE Inventari  SET slot = 9  WHERE EXISTS (SELECT 'topomao' FROM Oggetti ogg WHERE ogg._id = Inventari.og_pk AND ogg.tipo = 1)  AND slot = 4 ");
		// This must follow the slot 4 to 9 move. Otherwise type-1 items just moved into slot 4
		// would be moved again to 9.
		database.execSQL("UPDATE Inventari  SET slot = 4  WHERE EXISTS (SELECT 'topomao' FROM Oggetti ogg WHERE ogg._id = Inventari.og_pk AND ogg.tipo = 1)  AND slot IN (2,3) ");
	}

	/**
	 * Fills name_ascii of the table from the given expression, then replaces accented
	 * characters in batches of 28.
	 */
	public static void updateNameAscii(String table, String expression, String whereClause, SQLiteDatabase database) {
		if (!tablesExist(database, table)) {
			return;
		}
		// whereClause is appended raw after a space, so it must carry its own WHERE keyword.
		if (whereClause == null) {
			whereClause = "";
		}
		database.execSQL("UPDATE " + table + " SET name_ascii = " + expression + " " + whereClause);
		int next;
		// The 64 characters are replaced in slices [0,28), [28,56) and [56,64). The bounds 64 and
		// 63 must match the length of both strings.
		for (int start = 0; start < 64; start = next) {
			next = start + 28;
			int end = next - 1;
			if (end > 63) {
				end = 63;
			}
			end++;
			// The two strings are aligned position by position: each accented character maps to
			// the letter at the same index. Adding or removing a character in one without the
			// other shifts every later mapping.
			database.execSQL("UPDATE " + table + " SET name_ascii = " + buildReplaceExpression("name_ascii",
					"\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u0152\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u0153\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff"
							.substring(start, end),
					"AAAAAAECEEEEIIIIDNOOOOO0OUUUUYPsaaaaaaeceeeeiiiiOnooooo0ouuuuypy".substring(start, end)) + " "
					+ whereClause);
		}
	}

	private static void addContentTableIdColumn(SQLiteDatabase database) {
		database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;", "TipiPg",
				"id_tab_contenuti"));
	}

	private String buildCharactersImportQuery(String query, int order, String filter) {
		return buildImportGroupQuery(query, order, "#characters;", null, filter, 1, false, true);
	}

	/**
	 * Builds a " WHERE " or " AND " clause on the so_pk column, optionally qualified by a table alias.
	 */
	private static String buildSourceFilter(String alias, String condition, boolean useWhere) {
		boolean hasCondition = Utility.isNotEmpty(condition);
		String empty = "";
		// An empty condition yields "" whatever useWhere is, so callers can always concatenate the
		// result. Alias "t" with "IN (1,2)" and useWhere false gives " AND t.so_pk IN (1,2)".
		if (!hasCondition) {
			return "";
		}
		String clause = (Utility.isNotEmpty(alias) ? alias + "." : empty) + "so_pk " + condition;
		StringBuilder builder;
		String keyword;
		if (useWhere) {
			builder = new StringBuilder();
			keyword = " WHERE ";
		} else {
			builder = new StringBuilder();
			keyword = " AND ";
		}
		return builder.append(keyword).append(clause).toString();
	}

	private static void migrateItemBonuses(SQLiteDatabase database) {
		if (!tableExists(database, "BonusOggetti")) {
			return;
		}
		moveTableRows(database, "BonusOggetti", "BonusMalus");
	}

	private static void addLevelImportIdColumn(SQLiteDatabase database) {
		if (tableExists(database, "Livelli")) {
			database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "Livelli",
					"id_importazione"));
		}
	}

	/**
	 * Sets the content table id of the standard classes, matched by their localized name.
	 */
	private static void assignClassContentTableIds(Context context, SQLiteDatabase database) {
		// Matching uses the localized names, so rows still stored under old names are only found
		// after localizeClassNames has run.
		String[] classNames = {context.getResources().getString(R.string.barbaro),
				context.getResources().getString(R.string.bardo), context.getResources().getString(R.string.chierico),
				context.getResources().getString(R.string.druido), context.getResources().getString(R.string.guerriero),
				context.getResources().getString(R.string.monaco), context.getResources().getString(R.string.paladino),
				context.getResources().getString(R.string.ranger), context.getResources().getString(R.string.ladro),
				context.getResources().getString(R.string.stregone), context.getResources().getString(R.string.mago),
				context.getResources().getString(R.string.psion),
				context.getResources().getString(R.string.guerrieropsichico),
				context.getResources().getString(R.string.spadaccinospirituale),
				context.getResources().getString(R.string.innato)};
		// This array is parallel to classNames: index i pairs a class name with its id. The loop
		// bound 15 must match both lengths. A name with no matching row updates nothing.
		int[] contentTableIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 41, 42, 43, 44};
		for (int i = 0; i < 15; i++) {
			String where = "Nome = ?";
			ContentValues values = new ContentValues();
			values.put("id_tab_contenuti", Integer.valueOf(contentTableIds[i]));
			database.update("TipiPg", values, where, new String[] {classNames[i]});
		}
	}

	public static int insertDice(SQLiteDatabase database, String name, String formula, boolean standalone) {
		ContentValues values = new ContentValues();
		values.put("Nome", name);
		values.put("name_ascii", Utility.toAscii(name, false));
		values.put("Formula", formula);
		values.put("last_modified", Long.valueOf(new Date().getTime()));
		values.put("Standalone", standalone ? "TRUE" : "FALSE");
		return (int) database.insert("Dadi", null, values);
	}

	public static boolean tableExists(SQLiteDatabase database, String table) {
		return tableExistsIn(false, database, table);
	}

	private static String sourceFilter(String condition) {
		return buildSourceFilter(null, condition, false);
	}

	private static void migrateItemCharges(SQLiteDatabase database) {
		if (!tableExists(database, "CaricheOggetti")) {
			return;
		}
		moveTableRows(database, "CaricheOggetti", "BonusPersonaggi");
	}

	/**
	 * Returns the display name of the record with the given id in the given table, or the
	 * "not set" text when it is not found.
	 */
	public static String getRecordName(Context context, String table, long id, boolean external, boolean detailed) {
		SQLiteDatabase database = getInstance(context).getReadableDb();
		String notSet = context.getString(R.string.not_set);
		StringBuilder builder;
		String[] columns;
		switch (table) {
			case "TipiPg":
				columns = ClassesTable.COLUMNS;
				builder = new StringBuilder();
				break;
			case "Personaggi":
				return getCharacterName(context, (int) id, external);
			case "Sources":
				columns = SourcesTable.COLUMNS;
				builder = new StringBuilder();
				break;
			case "Dadi":
				columns = DiceTable.COLUMNS;
				builder = new StringBuilder();
				break;
			case "Magie":
				columns = SpellsTable.COLUMNS;
				builder = new StringBuilder();
				break;
			case "Talenti":
				columns = FeatsTable.COLUMNS;
				builder = new StringBuilder();
				break;
			case "Oggetti":
				columns = ItemsTable.COLUMNS;
				builder = new StringBuilder();
				break;
			case "Abilita":
				columns = SkillsTable.COLUMNS;
				builder = new StringBuilder();
				break;
			default:
				// Unsupported tables fall back to the "not set" text.
				return notSet;
		}
		String where = builder.append("_id = ").append(id).toString();
		Cursor cursor = !external ? database.query(table, columns, where, null, null, null, null)
				: database.query("esterno." + table, columns, where, null, null, null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return notSet;
		}
		return formatRecordName(context, database, external, cursor, table, detailed);
	}

	private static void addDefaultVisibilityColumn(SQLiteDatabase database) {
		if (!tablesExist(database, "BonusMalus")) {
			return;
		}
		try {
			// The catch lets this step run on a database that already has the column. The value is
			// stored as the text 'TRUE'.
			database.execSQL("ALTER TABLE BonusMalus ADD default_visibility BOOLEAN DEFAULT 'TRUE';");
		} catch (SQLiteException e) {
			Utility.logWarning("MioDatabaseHelper.aggiungiColonnaDefaultVisibilityBonus(): catch su aggiunta colonna visibility, probabilmente gi\u00e0 creata (se stai aggiornando db molto vecchio \u00e8 possibile)");
		}
	}

	private static String sourceFilterForAlias(String alias, String condition) {
		return buildSourceFilter(alias, condition, false);
	}

	/**
	 * Renames the standard classes stored with their old names to the localized ones.
	 */
	private static void localizeClassNames(Context context, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("Nome", context.getResources().getString(R.string.psion));
		// Both old spellings map to the same localized name.
		database.update("TipiPg", values, "Nome = 'Psionic' OR Nome = 'Psionico'", null);
		ContentValues values1 = new ContentValues();
		values1.put("Nome", context.getResources().getString(R.string.guerriero));
		database.update("TipiPg", values1, "Nome = 'Warrior'", null);
		ContentValues values2 = new ContentValues();
		values2.put("Nome", context.getResources().getString(R.string.stregone));
		database.update("TipiPg", values2, "Nome = 'Wizard'", null);
		ContentValues values3 = new ContentValues();
		values3.put("Nome", context.getResources().getString(R.string.mago));
		database.update("TipiPg", values3, "Nome = 'Mage'", null);
		ContentValues values4 = new ContentValues();
		values4.put("Nome", context.getResources().getString(R.string.monaco));
		database.update("TipiPg", values4, "Nome = 'Monk'", null);
		ContentValues values5 = new ContentValues();
		values5.put("Nome", context.getResources().getString(R.string.barbaro));
		database.update("TipiPg", values5, "Nome = 'Barbarian'", null);
		ContentValues values6 = new ContentValues();
		values6.put("Nome", context.getResources().getString(R.string.bardo));
		database.update("TipiPg", values6, "Nome = 'Bard'", null);
		ContentValues values7 = new ContentValues();
		values7.put("Nome", context.getResources().getString(R.string.chierico));
		database.update("TipiPg", values7, "Nome = 'Cleric'", null);
		ContentValues values8 = new ContentValues();
		values8.put("Nome", context.getResources().getString(R.string.druido));
		database.update("TipiPg", values8, "Nome = 'Druid'", null);
	}

	public static Cursor queryClass(SQLiteDatabase database, boolean external, int classId) {
		return database.rawQuery("SELECT Nome, Descrizione, Url, TppkCheVieneSpecializzato, custom, id_tab_contenuti, edizione, MagiaCariche, MagiaCircoli, MagiaDivina, PoteriPsichici, so_pk FROM "
				+ (external ? "esterno." : "") + "TipiPg WHERE _id = " + classId, null);
	}

	/**
	 * Queries the active spells, filtered by spell if given, else by character, else by active spell id.
	 */
	private Cursor queryActiveSpells(Integer activeSpellId, Integer characterId, Integer spellId) {
		String activeSpellFilter = activeSpellId != null ? " AND tabMagieAttive._id = " + activeSpellId : "";
		// spellId takes precedence over characterId, which takes precedence over activeSpellId.
		// With all three null, every active spell is returned, newest first, then by name.
		String characterFilter = characterId != null ? " AND tabMagieAttive.p_pk = " + characterId : activeSpellFilter;
		String query = "SELECT tabMagieAttive._id, tabMagieAttive.p_pk, tabMagieAttive.m_pk, tabMagieAttive.activ_date, tabMagieAttive.tp_pk, tabMagieAttive.liv_classe, tabMagie.nome, tabMagie.colore, tabMagie.name_ascii FROM Magie_Attive tabMagieAttive, Magie tabMagie WHERE tabMagieAttive.m_pk = tabMagie._id"
				+ (spellId != null ? " AND tabMagieAttive.m_pk = " + spellId : characterFilter)
				+ " ORDER BY activ_date DESC, name_ascii";
		return getReadableDb().rawQuery(query, null);
	}

	private static void addSpellDescriptorsColumn(SQLiteDatabase database) {
		database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} STRING;", "Magie", "descrittori"));
	}

	/**
	 * Checks whether the table exists in the main or in the attached external database.
	 */
	public static boolean tableExistsIn(boolean external, SQLiteDatabase database, String table) {
		// With external set, the lookup needs a database attached under the schema name esterno.
		// The name match is exact and case-sensitive.
		Cursor cursor = database.rawQuery("SELECT name FROM " + (external ? "esterno." : "")
				+ "sqlite_master WHERE type = 'table' AND name = '" + table + "';", null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		if (found) {
			return true;
		}
		return false;
	}
}
