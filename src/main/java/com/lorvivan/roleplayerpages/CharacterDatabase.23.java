package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

    // Resets every bonus of the character and recharges the talents and spells granted by those bonuses
    public void restoreBonusResources(int characterId, boolean bonusFilter) {
        Cursor cursor = queryBonuses(null, null, "" + characterId, null, null, null, null, bonusFilter, false, false, true, true, false, false, false);
        // With no bonuses the method returns before the UPDATEs below, so they never run with an
        // empty IN list.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String bonusIds = "";
        for (int index = 0; index < cursor.getCount(); index++) {
            int bonusValue = cursor.getInt(cursor.getColumnIndex("valore_bonus"));
            cursor.getInt(cursor.getColumnIndex("tipo_bonus"));
            int bonusId = cursor.getInt(cursor.getColumnIndex("_id"));
            resetBonus("" + bonusId, bonusValue, null, null, null, null, characterId, null);
            bonusIds = TextUtil.appendToList(bonusIds, "" + bonusId);
            cursor.moveToNext();
        }
        cursor.close();
        // Origin 5 marks talents that come from bonuses. resetTalentCharges and
        // shortRestTalentCharges handle the other origins.
        getDatabase().execSQL("UPDATE Talenti_Pg SET cariche_res = cariche_tot WHERE p_pk = " + characterId
                + " AND origine = 5 AND bopg_pk IN (" + bonusIds + ")");
        // A negative id_tipoPg marks spells granted by a bonus rather than a class, the same rows
        // that queryBonusSpells reads with -1.
        getDatabase().execSQL("UPDATE LibroMagie SET memoria_residua = memoria_totale WHERE id_pg = " + characterId
                + " AND id_tipoPg< 0 AND bopg_pk IN (" + bonusIds + ")");
        // This runs after both UPDATEs so the refreshed bonuses see the recharged talents and
        // spells.
        refreshAllBonuses();
    }

    public Cursor getClassTypes(boolean includeSpecialized, boolean includeSubclasses, int edition, String search, String extraCondition) {
        // The -1 term is always present. The optional OR terms must stay inside this parenthesis,
        // which both branches below close before anything is ANDed on.
        String sql = "SELECT Nome, _id, TppkCheVieneSpecializzato, Descrizione, Url, name_ascii, MagiaCariche, MagiaCircoli, MagiaDivina, PoteriPsichici FROM TipiPg WHERE (TppkCheVieneSpecializzato = -1";
        if (includeSpecialized) {
            sql = sql + " OR TppkCheVieneSpecializzato = 0";
        }
        if (includeSubclasses) {
            sql = sql + " OR TppkCheVieneSpecializzato = 1";
        }
        // A negative edition means no edition filter.
        if (edition >= 0) {
            sql = sql + ") AND edizione = " + edition;
        } else {
            sql = sql + ")";
        }
        sql = sql + buildSearchCondition(search);
        if (TextUtil.isNotEmpty(extraCondition)) {
            sql = sql + " AND " + extraCondition;
        }
        // Numeric order puts -1 first, then 0, then 1, so base classes are listed before the other
        // kinds.
        sql = sql + " ORDER BY TppkCheVieneSpecializzato, name_ascii";
        return getReadableDb().rawQuery(sql, null);
    }

    public Cursor getDiceFormula(int diceId) {
        return getReadableDb().rawQuery("SELECT Nome, Formula FROM Dadi WHERE _id = " + diceId + " ORDER BY Nome", null);
    }

    public void updateItem(int itemId, String name, String description, int type, double weight, boolean autoOwned, String url, int sourceId) {
        String where = "_id = " + itemId;
        ContentValues values = new ContentValues();
        values.put("nome", name);
        values.put("name_ascii", TextUtil.toAsciiName(name, false));
        values.put("descrizione", description);
        values.put("tipo", Integer.valueOf(type));
        values.put("peso", Double.valueOf(weight));
        // Booleans are stored as the text 'TRUE' or 'FALSE', matching the BOOLEAN defaults in the
        // table definitions.
        values.put("auto_possesso", autoOwned ? "TRUE" : "FALSE");
        // A null url leaves the stored url unchanged, unlike updateSkill, which always writes it.
        if (url != null) {
            values.put("url", url);
        }
        values.put("so_pk", Integer.valueOf(sourceId));
        // last_modified holds epoch milliseconds.
        values.put("last_modified", Long.valueOf(new Date().getTime()));
        getDatabase().update("Oggetti", values, where, null);
    }

    public int addActiveSpell(int characterId, int spellBookId, int spellId, String info, int classId, int classLevel) {
        ContentValues values = new ContentValues();
        values.put("p_pk", Integer.valueOf(characterId));
        values.put("m_pk", Integer.valueOf(spellId));
        values.put("tp_pk", Integer.valueOf(classId));
        values.put("liv_classe", Integer.valueOf(classLevel));
        values.put("activ_date", Long.valueOf(new Date().getTime()));
        // SQLiteDatabase.insert returns -1 when the row could not be inserted, and that value is
        // returned unchanged.
        int rowId = (int) getDatabase().insert("Magie_Attive", null, values);
        markModified("Personaggi", "" + characterId);
        // Active bonuses are recomputed only when this spell carries bonuses.
        if (hasSpellBonuses(spellId)) {
            updateActiveBonuses(true, false);
        }
        return rowId;
    }

    public void createBonusMalusTable(SQLiteDatabase database) {
        // Placeholder {n} takes the n-th name after the pattern, so a new column needs both a new
        // placeholder and a name appended at the same position.
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} STRING NOT NULL, {5} INTEGER NOT NULL, {6} INTEGER DEFAULT 0, {7} BOOLEAN NOT NULL, {8} INTEGER NOT NULL DEFAULT 1, {9} INTEGER DEFAULT -1, {10} STRING, {11} INTEGER DEFAULT 0, {12} INTEGER DEFAULT -1, {13} INTEGER DEFAULT -1, {14} INTEGER DEFAULT -1, {15} INTEGER DEFAULT -1, {16} BOOLEAN DEFAULT 'TRUE', {17} INTEGER DEFAULT 0,  {18} INTEGER DEFAULT -1, {19} INTEGER DEFAULT -1);",
                "BonusMalus", "_id", "og_pk", "tipo_bonus", "chiave_bonus", "valore_bonus", "circolo", "giornaliera",
                "activationMode", "livello_classe", "note_bonus", "differenza_set", "ta_pk", "m_pk", "tp_pk",
                "id_importazione", "default_visibility", "resolFormulaMode", "activ_mode_min", "activ_mode_max"));
    }

    // Restores the spell slots of the selected circles (0-9) and, per class, the prepared spells
    public void resetSpellSlots(int characterId, boolean fullRest, boolean[] circles) {
        int index = 0;
        Integer zero = 0;
        // The array must hold at least 10 entries. With no circle selected, nothing is updated.
        if (circles[0] || circles[1] || circles[2] || circles[3] || circles[4] || circles[5] || circles[6] || circles[7] || circles[8] || circles[9]) {
            String circleList = null;
            String slotAssignments = null;
            // If circles 1 and 3 are selected, circleList is "1,3" and slotAssignments is
            // "CaricheResCircolo1 = CaricheCircolo1, CaricheResCircolo3 = CaricheCircolo3".
            for (int circle = 0; circle < 10; circle++) {
                if (circles[circle]) {
                    if (circleList == null) {
                        circleList = "" + circle;
                    } else {
                        circleList = circleList + "," + circle;
                    }
                    if (slotAssignments == null) {
                        slotAssignments = "CaricheResCircolo" + circle + " = CaricheCircolo" + circle;
                    } else {
                        slotAssignments = slotAssignments + ", CaricheResCircolo" + circle + " = CaricheCircolo" + circle;
                    }
                }
            }
            // Requiring id_tipoPg >= 0 leaves bonus-granted spells out. restoreBonusResources
            // restores those.
            String baseWhere = "id_pg = " + characterId + " AND id_tipoPg >= 0  AND circolo IN (" + circleList + ")";
            SQLiteDatabase database = getReadableDb();
            Cursor cursor = getCharacterLevels(characterId);
            // Slots and prepared spells are restored only when the character has at least one
            // level row.
            if (cursor.moveToFirst()) {
                database.execSQL("UPDATE Livelli SET " + slotAssignments + " WHERE ChiavePg = " + characterId);
                if (fullRest) {
                    for (; index < cursor.getCount(); index++) {
                        // Column 2 of the levels cursor is read as the class id.
                        int classId = cursor.getInt(2);
                        if (!skipsMemoryReset(classId)) {
                            String where = baseWhere + " AND id_tipoPg = " + classId;
                            getDatabase().execSQL("UPDATE LibroMagie SET memoria_residua = memoria_totale WHERE " + where);
                        }
                        cursor.moveToNext();
                    }
                } else {
                    for (; index < cursor.getCount(); index++) {
                        int classId = cursor.getInt(2);
                        // On a partial rest, these classes lose their preparation entirely.
                        // Zeroing memoria_totale makes querySpellbook list these spells as
                        // unprepared.
                        if (clearsMemoryOnRest(classId)) {
                            String where = baseWhere + " AND id_tipoPg = " + classId;
                            ContentValues values = new ContentValues();
                            values.put("memoria_residua", zero);
                            values.put("memoria_totale", zero);
                            getDatabase().update("LibroMagie", values, where, null);
                        } else if (!skipsMemoryReset(classId)) {
                            String where = baseWhere + " AND id_tipoPg = " + classId;
                            getDatabase().execSQL("UPDATE LibroMagie SET memoria_residua = memoria_totale WHERE " + where);
                        }
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }
    }

    public Cursor getCharacterCursor(int characterId) {
        return buildCharacterCursor(getReadableDb(), false, characterId);
    }

    public Cursor queryList(int id, String first, String second, String third, String fourth, String fifth) {
        return getReadableDb().rawQuery(buildListQuery(id, first, second, third, fourth, fifth), null);
    }

    public void clearImportTable() {
        getDatabase().delete("GestioneImport", null, null);
    }

    public int setInventoryHighlight(String inventoryIds, int highlight) {
        SQLiteDatabase database = getDatabase();
        // inventoryIds is inserted directly into the IN list. The number of updated rows is
        // returned.
        String where = "_id IN (" + inventoryIds + ")";
        ContentValues values = new ContentValues();
        values.put("evidenzia", Integer.valueOf(highlight));
        return database.update("Inventari", values, where, null);
    }

    public void clearSpellMemory(int characterId, String spellBookIds) {
        SQLiteDatabase database = getDatabase();
        // The rows are selected only by LibroMagie ids. characterId is used only to mark the
        // character as modified.
        String where = "_id IN (" + spellBookIds + ")";
        ContentValues values = new ContentValues();
        Integer zero = 0;
        values.put("memoria_totale", zero);
        values.put("memoria_residua", zero);
        database.update("LibroMagie", values, where, null);
        markModified("Personaggi", "" + characterId);
    }

    public void createCharacterBonusTable(SQLiteDatabase database) {
        // Placeholders map to the names that follow, in order, as in createBonusMalusTable.
        database.execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} INTEGER NOT NULL DEFAULT 0, {5} INTEGER NOT NULL DEFAULT -1, {6} INTEGER NOT NULL DEFAULT 0, {7} STRING, {8} STRING, {9} INTEGER DEFAULT -1, {10} INTEGER DEFAULT -1, {11} INTEGER DEFAULT -1, {12} BOOLEAN DEFAULT 'TRUE', {13} STRING, {14} INTEGER DEFAULT -1);",
                "BonusPersonaggi", "_id", "bo_pk", "in_pk", "cariche_res", "p_pk", "numero_attivazioni", "nome",
                "descrizione", "taPg_pk", "mat_pk", "liv_pk", "visibile", "formula_prerisolta", "id_importazione"));
    }

    public int refreshBonusState(boolean first, boolean second) {
        return computeBonusState(getDatabase(), first, false);
    }

    public String buildClassLevelQuery(Context ctx, int characterId, boolean include_SpecializedClasses) {
        // -1 and 1 are always included, and 0 only when specialized classes are requested.
        String classesID = TextUtil.appendToList(TextUtil.appendToList("", "-1"), "1");
        String sql = "SELECT tabClassi._id, tabClassi.Nome, tabLivelli.Livello, tabClassi.TppkCheVieneSpecializzato, tabLivelli.tppk_specializzato, tabClassi.edizione, tabClassi.Descrizione, tabClassi.Url, tabClassi.MagiaCariche, tabClassi.MagiaCircoli, tabClassi.MagiaDivina, tabClassi.PoteriPsichici, tabClassi.name_ascii FROM Livelli tabLivelli, TipiPg tabClassi WHERE tabLivelli.ChiaveTipoPg = tabClassi._id AND tabLivelli.ChiavePg = "
                + characterId + " AND tabClassi.TppkCheVieneSpecializzato IN (" + (include_SpecializedClasses ? TextUtil.appendToList(classesID, "0") : classesID) + ")";
        return sql + " ORDER BY tabClassi.TppkCheVieneSpecializzato, tabClassi.name_ascii";
    }

    // current_life holds the damage taken: it is cleared, or reduced by the resting heal without going above 0
    public void resetLifeAndPower(int characterId, boolean clearLife, boolean healOnRest, boolean clearPower) {
        // The placeholder is replaced with the stat name before each update, so one WHERE serves
        // both current_life and current_power.
        String where = "id_pg = " + characterId + " AND tipo_stat = '[sostituiscimi]'";
        ContentValues values;
        if (clearLife) {
            values = new ContentValues();
            values.put("valore_stat", "0");
            getDatabase().update("Personaggi", values, where.replace("[sostituiscimi]", "current_life"), null);
        } else if (healOnRest) {
            int healing = getRestHealing(characterId);
            // With no healing for this character, current_life is left exactly as it was.
            if (healing != 0) {
                int life = TextUtil.parseIntOrDefault(0, getStatValues(characterId, "current_life")[0]) + healing;
                // The stored value is damage as a number at or below 0, and healing moves it
                // toward 0. For example, -7 with a heal of 3 gives -4, while -2 with a heal of 5
                // gives 3, which is clamped to 0.
                int newLife = life <= 0 ? life : 0;
                values = new ContentValues();
                values.put("valore_stat", "" + newLife);
                getDatabase().update("Personaggi", values, where.replace("[sostituiscimi]", "current_life"), null);
            }
        }
        if (clearPower) {
            ContentValues powerValues = new ContentValues();
            powerValues.put("valore_stat", "0");
            getDatabase().update("Personaggi", powerValues, where.replace("[sostituiscimi]", "current_power"), null);
        }
    }

    public Cursor querySpellbook(int characterId, int classId, int circle, String meta, boolean includeSpecializations, boolean unpreparedOnly, boolean preparedOnly, boolean favoritesFirst, String search) {
        String sql = "SELECT Magie._id, Magie.nome, Magie.descrizione, Magie.res_spell, Magie.tempo_casting, Magie.raggio_azione, Magie.bersaglio, Magie.durata, Magie.tiro_salv, Magie.stat_base, Magie.id_dadi, Magie.url_link, Magie.colore, Magie.scuola, LibroMagie.power_cost, Magie.componenti, LibroMagie.memoria_totale, LibroMagie.memoria_residua, LibroMagie.id_tipoPg, LibroMagie.circolo, LibroMagie.ordine, LibroMagie.meta, LibroMagie._id, LibroMagie.bopg_pk, TipiPg.TppkCheVieneSpecializzato, TipiPg.Nome,(SELECT CASE (SELECT 'topomao' FROM Magie_Preferite WHERE p_pk = "
                + characterId
                + " AND m_pk = Magie._id) WHEN 'topomao' THEN 1 ELSE 2 END ) as ordMagiePreferite , Magie.name_ascii, LibroMagie.visibilm_utilizz FROM LibroMagie, Magie, TipiPg WHERE LibroMagie.id_magia = Magie._id AND LibroMagie.id_pg = "
                + characterId + " AND LibroMagie.circolo = " + circle + " AND LibroMagie.id_tipoPg = TipiPg._id";
        // unpreparedOnly wins when both flags are set. With neither set, prepared state is not
        // filtered.
        if (unpreparedOnly) {
            sql = sql + " AND LibroMagie.memoria_totale = 0";
        } else if (preparedOnly) {
            sql = sql + " AND LibroMagie.memoria_totale > 0";
        }
        if (includeSpecializations) {
            // the class itself plus its specializations, two levels deep
            String classIds = "" + classId;
            Cursor cursor = getSpecializations(characterId, classId);
            if (cursor.moveToFirst()) {
                for (int index = 0; index < cursor.getCount(); index++) {
                    int specializationId = cursor.getInt(cursor.getColumnIndex("_id"));
                    classIds = classIds + "," + specializationId;
                    Cursor subCursor = getSpecializations(characterId, specializationId);
                    if (subCursor.moveToFirst()) {
                        for (int subIndex = 0; subIndex < subCursor.getCount(); subIndex++) {
                            classIds = classIds + "," + subCursor.getInt(subCursor.getColumnIndex("_id"));
                            subCursor.moveToNext();
                        }
                    }
                    subCursor.close();
                    cursor.moveToNext();
                }
            }
            cursor.close();
            sql = sql + " AND LibroMagie.id_tipoPg IN (" + classIds + ")";
        } else {
            sql = sql + " AND LibroMagie.id_tipoPg = " + classId;
        }
        // A null meta matches only rows without meta, and "all" in any case disables the filter.
        // Any other value goes into the SQL unquoted, so it must already be a valid SQL literal.
        if (meta == null) {
            sql = sql + " AND LibroMagie.meta IS NULL";
        } else if (!meta.equalsIgnoreCase("all")) {
            sql = sql + " AND LibroMagie.meta = " + meta;
        }
        // The search condition is appended after the class and meta filters and before ORDER BY.
        sql = sql + buildTableSearchCondition("Magie", search);
        sql = sql + " ORDER BY ";
        if (favoritesFirst) {
            sql = sql + "ordMagiePreferite,";
        }
        sql = sql + "LibroMagie.meta, Magie.name_ascii";
        return getReadableDb().rawQuery(sql, null);
    }

    public String lookupValue(String key) {
        return readValue(getReadableDb(), key);
    }

    public void updateInventoryItem(int inventoryId, Integer quantity, Boolean stackable) {
        ContentValues values = new ContentValues();
        // A null argument leaves its column unchanged.
        if (quantity != null) {
            values.put("quantita", quantity);
        }
        if (stackable != null) {
            values.put("stackable", stackable.booleanValue() ? "TRUE" : "FALSE");
        }
        String where = "_id = " + inventoryId;
        getDatabase().update("Inventari", values, where, null);
    }

    public void addCharacterImage(int characterId, String name, String statType, byte[] image) {
        // A null image inserts nothing.
        if (image == null) {
            return;
        }
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        values.put("id_pg", Integer.valueOf(characterId));
        values.put("tipo_stat", statType);
        values.put("immagine", image);
        values.put("nome", name);
        values.put("name_ascii", TextUtil.toAsciiName(name, false));
        // The remaining stat columns are filled with empty or zero values.
        values.put("valore_stat", "");
        values.put("modificatore_temp", Integer.valueOf(0));
        values.put("note", "");
        database.insert("Personaggi", null, values);
    }

    public void resetTalentCharges(int characterId) {
        // Bonus-granted talents (origin 5) are skipped. restoreBonusResources recharges those.
        getDatabase().execSQL("UPDATE Talenti_Pg SET cariche_res = cariche_tot WHERE p_pk = " + characterId + " AND origine <> 5");
    }

    public Cursor getFilteredCharacterEntries(int characterId, boolean entryFlag, boolean filterFlag, String first, String second) {
        return CursorFilter.filter(getCharacterEntries(characterId, entryFlag), filterFlag, first, second, null, false);
    }

    // Spells granted by bonuses, not bound to a class
    public Cursor queryBonusSpells(int characterId, int circle) {
        String sql = "SELECT Magie._id, Magie.nome, Magie.descrizione, Magie.res_spell, Magie.tempo_casting, Magie.raggio_azione, Magie.bersaglio, Magie.durata, Magie.tiro_salv, Magie.stat_base, Magie.id_dadi, Magie.url_link, Magie.colore, Magie.scuola, 0, Magie.componenti, LibroMagie.memoria_totale, LibroMagie.memoria_residua, LibroMagie.id_tipoPg, LibroMagie.circolo, LibroMagie.ordine, LibroMagie.meta, LibroMagie._id, LibroMagie.bopg_pk, -1, '', '', Magie.name_ascii, LibroMagie.visibilm_utilizz FROM LibroMagie, Magie WHERE LibroMagie.id_magia = Magie._id AND LibroMagie.id_pg = "
                + characterId + " AND LibroMagie.circolo = " + circle
                + " AND LibroMagie.id_tipoPg = -1 AND LibroMagie.bopg_pk IS NOT NULL ORDER BY LibroMagie.meta, Magie.name_ascii";
        return getReadableDb().rawQuery(sql, null);
    }

    public void updateSkill(int skillId, String name, String description, int stat, boolean untrained, String url, int sourceId) {
        ContentValues values = new ContentValues();
        values.put("nome", name);
        values.put("name_ascii", TextUtil.toAsciiName(name, false));
        values.put("descrizione", description);
        values.put("stat", Integer.valueOf(stat));
        values.put("url", url);
        values.put("so_pk", Integer.valueOf(sourceId));
        values.put("last_modified", Long.valueOf(new Date().getTime()));
        values.put("senza_addestram", untrained ? "TRUE" : "FALSE");
        getDatabase().update("Abilita", values, "_id = " + skillId, null);
    }

    public void updateCompanionOwner(int oldCharacterId, int newCharacterId) {
        ContentValues values = new ContentValues();
        // valore_stat is compared as text, so the old id is quoted.
        String where = "tipo_stat = 'pg_companion_of' AND valore_stat = '" + oldCharacterId + "'";
        values.put("valore_stat", "" + newCharacterId);
        getDatabase().update("Personaggi", values, where, null);
    }

    public void addFavoriteSpell(int characterId, int spellId) {
        ContentValues values = new ContentValues();
        values.put("p_pk", Integer.valueOf(characterId));
        values.put("m_pk", Integer.valueOf(spellId));
        getDatabase().insert("Magie_Preferite", null, values);
        markModified("Personaggi", "" + characterId);
    }

    public void shortRestTalentCharges(int characterId) {
        SQLiteDatabase database = getDatabase();
        // Only talents with a positive short_rest amount gain charges.
        database.execSQL("UPDATE Talenti_Pg SET cariche_res = (cariche_res + short_rest)  WHERE p_pk = " + characterId
                + " AND origine <> 5 AND short_rest > 0");
        // This must follow the addition above. It caps cariche_res at cariche_tot for every row in
        // the table, not just this character's.
        database.execSQL("UPDATE Talenti_Pg SET cariche_res = cariche_tot WHERE cariche_res > cariche_tot");
    }

    public Cursor queryByName(int id, String search, String extra) {
        if (TextUtil.isNotEmpty(search)) {
            // The search is normalized, then escaped, and matched anywhere in name_ascii.
            String searchText = TextUtil.escapeSql(TextUtil.normalizeText(search));
            return getReadableDb().rawQuery(buildFilteredQuery(null, "name_ascii LIKE '%" + searchText + "%'", id, extra), null);
        }
        return getReadableDb().rawQuery(buildFilteredQuery(null, null, id, extra), null);
    }

    public void updateCharacterSkill(int characterId, int characterSkillId, Integer tempModifier, String description, Integer ranks, Boolean classSkill, Boolean visible, Double proficiency) {
        ContentValues values = new ContentValues();
        if (tempModifier != null) {
            values.put("mod_temp", tempModifier);
        }
        if (description != null) {
            values.put("descrizione", description);
        }
        if (ranks != null) {
            values.put("gradi", ranks);
        }
        if (proficiency != null) {
            values.put("proficienza", proficiency);
        }
        if (classSkill != null) {
            if (classSkill) {
                values.put("di_classe", "TRUE");
            } else {
                values.put("di_classe", "FALSE");
            }
        }
        if (visible != null) {
            if (visible) {
                values.put("visibile", "TRUE");
            } else {
                values.put("visibile", "FALSE");
            }
        }
        getDatabase().update("AbilitaPg", values, "_id = " + characterSkillId, null);
        // The character is marked modified after the skill row is written.
        markModified("Personaggi", "" + characterId);
    }

    public void refreshAllBonuses() {
        applyBonusRefresh(getDatabase());
    }

    // Sums the parts named in the formula: PROF, CIRCLE, STAT and a constant
    public int evaluateFormula(String formula, int characterId, int circle, int proficiency, int bonus, String stat) {
        // Each token is matched as a substring anywhere in the formula. For example, "PROF+STAT"
        // with proficiency 3, a STAT modifier of 1, a constant of "2" and a bonus of 1 gives 7.
        boolean hasProficiency = formula.contains("PROF");
        int total = 0;
        if (hasProficiency) {
            total = 0 + proficiency;
        }
        if (formula.contains("CIRCLE")) {
            total += circle;
        }
        if (formula.contains("STAT")) {
            total += getStatModifier(characterId, stat, true, null, null, null);
        }
        String constant = extractConstant(formula);
        // bonus is always added. A constant that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        return (constant != null ? total + Integer.parseInt(constant) : total) + bonus;
    }

    public void createImportTable() {
        // Unlike the other create methods, this one creates the table on getDatabase() rather than
        // on a database passed in.
        getDatabase().execSQL(MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} STRING NOT NULL, {3} INTEGER NOT NULL, {4} STRING, {5} STRING, {6} STRING NOT NULL, {7} STRING, {8} INTEGER, {9} STRING, {10} STRING, {11} BOOLEAN DEFAULT 'FALSE', {12} BOOLEAN DEFAULT 'FALSE', {13} BOOLEAN DEFAULT 'FALSE', {14} STRING);",
                "GestioneImport", "_id", "tipo_contenuto", "id_esterno", "testo_est_1", "testo_est_2", "problema",
                "soluzione", "id_locale", "testo_int_1", "testo_int_2", "utilizzato_est", "utilizzato_int",
                "incompatibili", "name_ascii"));
    }

    public void saveCharacterEntry(int characterId, String first, String second, String third, int number, String fourth, boolean flag, Boolean optionalFlag) {
        writeCharacterEntry(getDatabase(), characterId, first, second, third, number, fourth, flag, optionalFlag);
    }

    public void scheduleOrphanDiceCleanup() {
        // This only records the setting. Nothing is deleted here.
        setLocalSetting("DeleteDadiOrfani", "true");
    }

    public Cursor querySpellMemoryByBonus(String bonusIds) {
        // bonusIds is inserted directly into the IN list. id_tipoPg = -1 restricts the result to
        // bonus-granted spells.
        return getReadableDb()
                .rawQuery("SELECT _id, memoria_residua, bopg_pk FROM LibroMagie WHERE bopg_pk IN (" + bonusIds
                + ") AND id_tipoPg = -1", null);
    }
}
