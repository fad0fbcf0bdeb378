package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

    private static CharacterDatabase instance;

    Context context;
    public SQLiteDatabase database;

    /**
     * Maps each table to the column holding its edition. Sources uses ed_pk, and Dadi maps to null
     * because it has no edition column, so callers must handle null.
     */
    public static final HashMap<String, String> editionColumns = new HashMap<String, String>() {{
        put("Sources"  , "ed_pk");
        put("TipiPg"   , "edizione");
        put("Talenti"  , "edizione");
        put("Abilita"  , "edizione");
        put("Magie"    , "edizione");
        put("Oggetti"  , "edizione");
        put("Dadi"     , null);
    }};

    /**
     * Edition 0 characters get only the damage stat. Edition 1 characters get damage, the six
     * saving throws, death_saves at "0" and passive_wisdom, with formulas for edition 1.
     */
    private static void seedDefaultStats(SQLiteDatabase database) {
        // Create the default stats for the characters
        Cursor c = queryLevels(database, 0, false, null, null, false, null);
        if(c.moveToFirst()) {
            for(int i=0; i<c.getCount(); i++) {
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "damage", "1d6",    0, "", false, true);
                c.moveToNext();
            }
        }
        c.close();
        // Edition 1 characters also get the saving throws
        c = queryLevels(database, 1, false, null, null, false, null);
        if(c.moveToFirst()) {
            for(int i=0; i<c.getCount(); i++) {
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "damage",             "1d6",    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "strength_save",     CharacterStat.getFormula("strength_save",     1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "dexterity_save",    CharacterStat.getFormula("dexterity_save",    1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "constitution_save", CharacterStat.getFormula("constitution_save", 1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "intelligence_save", CharacterStat.getFormula("intelligence_save", 1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "wisdom_save",       CharacterStat.getFormula("wisdom_save",       1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "charisma_save",     CharacterStat.getFormula("charisma_save",     1),    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "death_saves",        "0",    0, "", false, true);
                insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "passive_wisdom",     CharacterStat.getFormula("passive_wisdom",    1),    0, "", false, true);
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * The activation counter changes even when item is null; only the returned summary depends on
     * item, and it is null in that case.
     */
    private BonusResult activateBonus(ActionItem item, int bonusId, int effectQty) {
        String effect = "UPDATE BonusPersonaggi"
                + " SET numero_attivazioni"
                + " = numero_attivazioni + " + effectQty
                + " WHERE _id = " + bonusId;
        getDatabase().execSQL(effect);

        if (item == null) return null;

        String bonus = context.getString(R.string.symbol_emoji_play_forward) + " "
                + item.getDisplayParts(context)[1];

        return new BonusResult(bonus);
    }

    /**
     * Only the exact uppercase names are matched, and any other value is left as it is. Once
     * converted, the names no longer match, so running this again changes nothing.
     */
    private static void updateSpellColors(SQLiteDatabase database) {
        // Update to the abstract color
        ContentValues cv = new ContentValues();
        // Nero -> -12232349
        cv.put("colore", "-12232349");
        database.update("Magie", cv, "colore = 'BLACK'", null);
        // Bianco -> -1
        cv = new ContentValues();
        cv.put("colore", "-1");
        database.update("Magie", cv, "colore = 'WHITE'", null);
        // Rosso -> -1739917
        cv = new ContentValues();
        cv.put("colore", "-1739917");
        database.update("Magie", cv, "colore = 'RED'", null);
        // Verde -> -8271996
        cv = new ContentValues();
        cv.put("colore", "-8271996");
        database.update("Magie", cv, "colore = 'GREEN'", null);
        // Giallo -> -3723
        cv = new ContentValues();
        cv.put("colore", "-3723");
        database.update("Magie", cv, "colore = 'YELLOW'", null);
        // Blu -> -15174190
        cv = new ContentValues();
        cv.put("colore", "-15174190");
        database.update("Magie", cv, "colore = 'BLUE'", null);
        // Marrone -> -8825529
        cv = new ContentValues();
        cv.put("colore", "-8825529");
        database.update("Magie", cv, "colore = 'BROWN'", null);
    }

    /**
     * SQLite needs a non-NULL default to add a NOT NULL column, so existing rows get -1. Adding a
     * column that already exists throws, so this must run once per database.
     */
    private static void addSpecializableColumn(SQLiteDatabase database) {
        // Add the specializable column
        String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT -1;",
                "TipiPg" ,
                "TppkCheVieneSpecializzato");
        database.execSQL(createFrase);
    }

    public static void deleteOrphanBookEntries(SQLiteDatabase database, boolean soloAttivi) {
        String extra = soloAttivi ? " AND numero_attivazioni > 0" : "";
        // Deletes spellbook rows whose bonus is gone (or, with soloAttivi, has no activations
        // left) and rows whose meta key no longer exists in Talenti_Pg. The activation filter
        // applies only to the bonus check, and rows with both keys NULL are kept.
        String deleteMagie = "DELETE FROM LibroMagie WHERE ("
                + " bopg_pk IS NOT NULL "
                + " AND NOT EXISTS (SELECT 'topomao' FROM BonusPersonaggi"
                + " WHERE _id = bopg_pk" + extra + ") "
                + ") "
                + " OR (meta IS NOT NULL "
                + " AND NOT EXISTS (SELECT 'topomao' FROM Talenti_Pg"
                + " WHERE _id = meta) "
                + ")";

        database.execSQL(deleteMagie);
    }

    private static void resetPsychicCosts(SQLiteDatabase database) {
        // Only runs when all three tables exist. UPPER lets any casing of 'true' count; classes
        // whose PoteriPsichici is NULL are not in the subquery, so their costs are reset too. Rows
        // with a NULL id_tipoPg are not updated, because NOT IN yields NULL for them.
        if (!tablesExist(database, "Magie"
                , "TipiPg"
                , "TipiMagie")) return;
        // Reset the power costs for the classes without psychic powers
        String createFrase =
                "UPDATE TipiMagie"
                        + " SET costo_potere = 0 "
                        + " WHERE id_tipoPg"
                        + " NOT IN ( "
                        + "       SELECT _id "
                        + "       FROM TipiPg "
                        + "        WHERE UPPER (PoteriPsichici) = 'TRUE' "
                        + ") ";
        database.execSQL(createFrase);
    }

    /**
     * Walks the fallbacks in order: the class level, the parent class level, then the levels from
     * the spell and talent queries, then a counted level for the first class key found. Each
     * lookup passes -1 as its fallback, and -1 means "not found". The cursor is read where it
     * stands, so it must already be on a row.
     */
    private static int resolveClassLevel(Context caller, Cursor c, int pgId, CharacterSheet sheet) {
        SQLiteDatabase db = CharacterDatabase.getInstance(caller).getReadableDb();

        int  livelloCl = -1;
        if(c.getCount() > 0) {
            livelloCl = c.getInt(c.getColumnIndex("livello_classe"));

            // Level of the parent class
            livelloCl = livelloCl == -1 ? AppUtils.getIntByName(c,"livello_classe_padre_1", -1) : livelloCl;

            // prese da altre prepared queries
            livelloCl = livelloCl == -1 ? AppUtils.getIntByName(c,"col_como_magia_liv_cl", -1) : livelloCl;
            livelloCl = livelloCl == -1 ? AppUtils.getIntByName(c,"col_como_talento_magia_liv_cl", -1) : livelloCl;

            if(livelloCl == -1) {
                // Class keys from the other prepared queries: the first one found is used
                int tppkClasse        = AppUtils.getIntByName(c, "col_como_classe_tppk", -1);
                int tppkMagia         = AppUtils.getIntByName(c, "col_como_magia_tppk", -1);
                int tppkTalento       = AppUtils.getIntByName(c, "col_como_talento_tppk", -1);
                int tppkTalentoClasse = AppUtils.getIntByName(c, "col_como_talento_classe_tppk", -1);
                int tppkTalentoMagia  = AppUtils.getIntByName(c, "col_como_talento_magia_tppk", -1);
                // Priority runs classe, magia, talento, talento_classe, talento_magia; when all
                // are -1 the result stays -1 and the character-wide sum is used.
                int tppkFacciamoFinta = tppkClasse != -1 ? tppkClasse
                        : tppkMagia != -1 ? tppkMagia
                        : tppkTalento != -1 ? tppkTalento
                        : tppkTalentoClasse != -1 ? tppkTalentoClasse
                        : tppkTalentoMagia;

                if(tppkFacciamoFinta != -1) {
                    // An in-memory sheet takes precedence over counting levels in the database.
                    if(sheet != null) livelloCl = sheet.getClassValue(tppkFacciamoFinta, -1);
                    else              livelloCl = CharacterDatabase.countLevels(db, pgId, tppkFacciamoFinta);
                }
            }
        }

        // No class level found: fall back to the character-wide value
        livelloCl = livelloCl != -1
                ? livelloCl :  CharacterDatabase.sumSpecializedLevels(db, pgId);

        return livelloCl;
    }

    /**
     * Only non-null arguments are written; an empty string is written as given. Setting the name
     * also refreshes name_ascii, and last_modified is always set to the current time in
     * milliseconds.
     */
    public static void updateSource(SQLiteDatabase database, int sourceId, String name, String description, String url, String locale) {
        String whereKey = "_id = "+sourceId;
        final ContentValues cv = new ContentValues();
        if(name != null)        {
            cv.put("nome", name);
            cv.put("name_ascii", AppUtils.removeAccentsChars(name, false));
        }
        if(description != null) cv.put("descrizione", description);
        if(url != null)         cv.put("url", url);
        if(locale != null)      cv.put("locale", locale);
        cv.put("last_modified", (new Date()).getTime());
        database.update("Sources", cv, whereKey, null);
    }

    /**
     * Applies a resource bonus (life, power or experience points) to a character, adding
     * the fixed amount, or the rolled formula when no positive amount is given, {@code times} times.
     *
     * @param context      receives the roll notification when it is a {@link HostActivity}
     * @param characterId  target character id
     * @param stat         "life", "power" or "exp_cur"
     * @param effectId     fixed amount added per time; when not positive the formula is rolled
     * @param times        number of times the amount is added
     * @param bonusSource  source forwarded to BonusMalus.rollTotal()
     * @param uniqueKey    key of the applied effect
     * @param bm           formula rolled when effectId is not positive
     * @return             the result with its human-readable summary
     */
    private BonusResult applyResourceBonus(Context context, final int characterId,
                                           final String stat, final int effectId,
                                           final int times,
                                           final BonusSource bonusSource, final String uniqueKey,
                                           final BonusMalus bm) {
        // The per-time amounts are summed into ref: a fixed amount of 5 with times 3 gives 15.
        // With times 0 or less ref stays 0 and the cross-mark symbol is shown.
        int ref = 0, delta = 0;
        BonusMalus resourceBm = effectId > 0 ? null : bm; // the formula is rolled only without a positive fixed amount

        // Sum the amounts of all the times
        for (int dd = 0; dd < times; dd++) {
            // Every iteration rolls again, so a formula applied three times is three independent
            // rolls, not one roll tripled.
            delta = (resourceBm == null) ? effectId : resourceBm.rollTotal(context, false, null, null, characterId, bonusSource);
            ref += delta;
        }
        String statKey = null, extraText, resourceName = null, statTitle = null;
        boolean isLifeType = false;

        // The stat that receives the change
        switch (stat) {
            case "life":   // Health points
                resourceName    = this.context.getString(R.string.bonus_riassunto_life_points_short);
                statKey         = "current_life";
                statTitle       = CharacterStat.getStatLabel(this.context, statKey, false);
                isLifeType      = true;
                break;
            case "power":  // Power points
                resourceName    = this.context.getString(R.string.bonus_riassunto_power_points_short);
                statKey         = "current_power";
                statTitle       = CharacterStat.getStatLabel(this.context, statKey, false);
                isLifeType      = true;
                break;
            case "exp_cur":    // Experience points
                resourceName    = this.context.getString(R.string.bonus_riassunto_experience_short);
                statKey         = "exp_cur";
                statTitle       = CharacterStat.getStatLabel(this.context, statKey, false);
                isLifeType      = false;
                break;
            default:
        }

        // Go to see the points currently available (before the saving modification)
        String[] valuesPt = queryStringArray(characterId, statKey);
        int startInputRef = AppUtils.parseIntOr(0, valuesPt[0]);
        int newValue = startInputRef + ref;
        // Update / insert the new points value
        newValue = isLifeType && newValue > 0 ? 0 : newValue;  // When we exceed the maximum capacity we stop.
        updateTipoMagiaBooleans(characterId, statKey, ""+newValue, null, null, null, null, false);

        // The symbol follows the sign of the total. The singular label is used only when ref is
        // exactly 1, so -1 takes the plural.
        String simbolo = ref > 0
                ? this.context.getString(R.string.symbol_emoji_regenerate_plus)
                : ref < 0
                ? this.context.getString(R.string.symbol_emoji_regenerate_minus)
                : this.context.getString(R.string.symbol_emoji_cross_mark);

        // Prepare the string to be returned to the showed
        extraText = ref == 1
                ? simbolo + " " + this.context.getString(R.string.bonus_applied_singular) + " " + ref + " "
                : simbolo + " " + this.context.getString(R.string.bonus_applied_plural) + " " + ref + " ";
        extraText += resourceName;

        // When the amount was rolled, the formula is also reported
        String rollForMsg = null;
        if(resourceBm != null) {
            // A repeated roll is reported with a count suffix, for example "1d8 x3"; for a fixed
            // amount rollForMsg stays null.
            String subRollFormatted = times == 1
                    ? resourceBm.toDisplayString(context)
                    : resourceBm.toDisplayString(context) + " x"+times;
            extraText += " (" + subRollFormatted + ")";
            rollForMsg = subRollFormatted;
        }

        // Notify (besides the returned result) the host activity that the effect has been rolled.
        if(context != null && context instanceof HostActivity) {
            ((HostActivity) context).sharePartyEffectRoll(uniqueKey, ""+ref, rollForMsg);
        }

        // Return the values
        return new BonusResult(extraText, -1
                , false
                , uniqueKey, ref
                , statTitle, extraText);
    }

    /**
     * Existing rows get 0. Adding a column that already exists throws, so this must run once per
     * database.
     */
    private void addHandicapColumn(SQLiteDatabase database) {
        // Add the handicap column
        String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;",
                "Talenti" ,
                "handicap");
        database.execSQL(createFrase);
    }

    /**
     * Every existing character, of any edition, gets the time of this run as its creation date,
     * not the time it was really created.
     */
    public static void seedCreationDate(SQLiteDatabase database) {
        if(!tableExists(database, "Personaggi")) return;
        // Store the creation date for the existing characters
        long nowDate = (new Date()).getTime();
        Cursor c = queryLevels(database, -1, false, null, null, false, null);
        if(!c.moveToFirst()) {
            c.close();
            return;
        }
        for(int i=0; i<c.getCount(); i++) {
            insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "pgprefs_datacreazione", ""+nowDate, 0, "before", false, null);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Builds the {@link BonusResult} holding the dice id and summary of the given key.
     *
     * @param uniqueKey      numeric key of the dice
     * @param mode           -1 for no result, 0 for the dice only, any other value also consumes the use
     * @param targetId       first value passed to {@link #registerUse}
     * @param amount         second value passed to {@link #registerUse}
     * @param qty            value passed to {@link #consumeStackableItem}
     * @return populated {@link BonusResult}; never {@code null}
     */
    private BonusResult buildResolvedBonus(String uniqueKey, int mode, int targetId, int amount, int qty) {
        boolean consumed = false;
        String spellPowerName = null;
        int spellPowerDiceId = -1;
        // Mode -1 returns dice id -1, a null name and consumed false. Any mode other than 0
        // consumes the item before registering the use. A non-numeric uniqueKey is looked up as
        // -1.
        if(mode != -1) {
            if(mode != 0) {
                consumed = consumeStackableItem(qty);
                registerUse(targetId, amount);
            }
            spellPowerDiceId = getIdDadiMagia(AppUtils.parseIntOr(-1, uniqueKey));
            spellPowerName = getSpellbookSummary(AppUtils.parseIntOr(-1, uniqueKey));
        }

        return new BonusResult(null, spellPowerDiceId, consumed, spellPowerName, null, null, null);
    }

    /**
     * ROUND with 0 digits rounds half away from zero and leaves a real value, so 2.5 becomes 3.0.
     */
    public static void roundWeights(SQLiteDatabase database) {
        if(!tableExists(database, "Oggetti")) return;
        final String updateFrase = "UPDATE Oggetti SET peso = ROUND (peso,0)";
        database.execSQL(updateFrase);
    }

    private static void addExpStats(SQLiteDatabase database) {
        // Add the experience point stats to existing PGs
        // Assume that table data is the exact as in creation or upgrade. Do not run after two different updates otherwise will result in duplicates!
        if(!tableExists(database, "Personaggi")) return;
        // The second INSERT also reads the exp_max rows just added, but DISTINCT keeps one row per
        // (id_pg, nome) pair, so each pair gets exactly one exp_max of '1000' and one exp_cur of
        // '0'. A character stored under two names gets a pair for each name.
        String updateFrase = "INSERT INTO Personaggi (id_pg, nome, tipo_stat, valore_stat, modificatore_temp, note) "
                + " SELECT DISTINCT id_pg, nome, 'exp_max' tipo_stat, '1000' valore_stat, 0 modificatore_temp, '' note "
                + " FROM Personaggi";
        database.execSQL(updateFrase);
        updateFrase = "INSERT INTO Personaggi (id_pg, nome, tipo_stat, valore_stat, modificatore_temp, note) "
                + " SELECT DISTINCT id_pg, nome, 'exp_cur' tipo_stat, '0' valore_stat, 0 modificatore_temp, '' note "
                + " FROM Personaggi";
        database.execSQL(updateFrase);
    }

    /**
     * With edition -1 every character in Personaggi is listed; otherwise only characters with a
     * level in a class of that edition. showIdColumn aliases id_pg as _id, the column Android
     * cursor adapters require. Null or blank filters are ignored. The result is ordered by the
     * accent-stripped name.
     */
    public static Cursor queryLevels(SQLiteDatabase db, int edition, boolean showIdColumn, String filtroNomePg, String pgNameInside, boolean eUgualePrecisa, Integer notPgId) {
        boolean hasWhere = false;
        // hasWhere decides whether each following condition opens with WHERE or joins with AND;
        // each block that adds a condition sets it.
        String createFrase = "SELECT DISTINCT Personaggi.id_pg"+(showIdColumn? " AS _id" : "")+", Personaggi.nome, Personaggi.name_ascii FROM Personaggi";

        if(edition != -1) {
            createFrase += ", Livelli, TipiPg WHERE Personaggi.id_pg = Livelli.ChiavePg AND Livelli.ChiaveTipoPg = TipiPg._id";
            createFrase += " AND TipiPg.edizione = "+edition;
            hasWhere = true;
        } // edition

        if(AppUtils.hasNonBlankText(filtroNomePg)) {
            // Matches a substring of the accent-stripped name, so the filter is accent-stripped
            // too.
            final String nomePgFormatted = AppUtils.escapeQuotes(AppUtils.removeAccents(filtroNomePg));
            // If there was a previous condition
            if(hasWhere)  createFrase += " AND ";
            else          createFrase += " WHERE ";
            // ---
            createFrase += "Personaggi.name_ascii LIKE '%"+nomePgFormatted+"%'";
            hasWhere = true;
        }

        // Name match, exact or case-insensitive
        if(AppUtils.hasNonBlankText(pgNameInside)) {
            final String pgNameInsideFormatted = AppUtils.escapeQuotes(pgNameInside);
            // If there was a previous condition
            if(hasWhere)  createFrase += " AND ";
            else          createFrase += " WHERE ";
            // ---
            if(!eUgualePrecisa)  createFrase += "Personaggi.nome = '"+pgNameInsideFormatted+"'";
            else                 createFrase += " UPPER (Personaggi.nome) = UPPER ('"+pgNameInsideFormatted+"')";
            hasWhere = true;
        } // hasNonBlankText(pgNameInside)

        if(notPgId != null) {
            // If there was a previous condition
            if(hasWhere)  createFrase += " AND ";
            else          createFrase += " WHERE ";
            // ---
            createFrase += "Personaggi.id_pg <> "+notPgId;
        } // notPgId

        // ---
        createFrase += " ORDER BY Personaggi.name_ascii";
        return db.rawQuery(createFrase, null);
    }

    public static int countLevels(SQLiteDatabase database, int chiavePG, int ttpk_specializzato) {
        if(ttpk_specializzato == -1) return -1;

        // Finds the specialization key stored on this character's level row for the class; when it
        // is -1 the class itself is used. It then sums the levels whose class or specialization
        // equals that key, counting only classes with TppkCheVieneSpecializzato other than 0.
        // Example: class 7 at level 3 plus class 9 specialized into 7 at level 2 gives 5. SUM over
        // no matching rows yields NULL, not 0.
        final String selectFrase = "SELECT SUM (Livello)  FROM (  WITH tabClasseDaAnalizzare AS (     WITH tabClasseSpecializ AS ( SELECT tppk_specializzato               FROM Livelli tabLivCase                WHERE tabLivCase.ChiavePg = "
                + chiavePG + " AND tabLivCase.ChiaveTipoPg = " + ttpk_specializzato
                + ")     SELECT CASE (tabClasseSpecializ.tppk_specializzato)      WHEN -1 THEN '" + ttpk_specializzato
                + "'     ELSE tabClasseSpecializ.tppk_specializzato     END tppkDaAnalizzare      FROM tabClasseSpecializ)  SELECT Livello FROM Livelli tabLiv, TipiPg tabClassi, tabClasseDaAnalizzare  WHERE tabLiv.ChiaveTipoPg = tabClassi._id AND tabLiv.ChiavePg = "
                + chiavePG
                + " AND tabClassi.TppkCheVieneSpecializzato <> 0 AND (tabLiv.ChiaveTipoPg = tabClasseDaAnalizzare.tppkDaAnalizzare OR tabLiv.tppk_specializzato = tabClasseDaAnalizzare.tppkDaAnalizzare) )";

        int lastLiv = -1;
        Cursor c = database.rawQuery(selectFrase, null);
        if(c.moveToFirst())  lastLiv = c.getInt(0);
        c.close();
        return lastLiv;
    }

    public static void updateAbilitySkills(SQLiteDatabase database) {
        if( !tableExists(database, "Abilita") ) return;
        // All edition 1 skills can be used untrained
        String updateFrase = "UPDATE Abilita SET senza_addestram = 'TRUE' WHERE edizione = 1";
        database.execSQL(updateFrase);
        // Any value other than 'FALSE' becomes 'TRUE'
        updateFrase = "UPDATE Abilita SET senza_addestram = 'TRUE' WHERE senza_addestram <> 'FALSE'";
        database.execSQL(updateFrase);
    }

    /**
     * Initialize the skill preferences of the edition 0 characters.
     */
    public static void seedSkillPrefs(SQLiteDatabase database) {
        if(!tableExists(database, "Personaggi")) return;

        // Create the default stats for the characters
        Cursor c = queryLevels(database, 0, false, null, null, false, null);
        if(!c.moveToFirst()) {
            c.close();
            return;
        }
        for(int i=0; i<c.getCount(); i++) {
            // Values are stored as strings: a skill cost multiplier of "2" and a class-skill bonus
            // of "0", only for edition 0 characters.
            insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "pgprefs_skillCostMultiplier"      , "2", 0, "", false, null);
            insertCharacterStat(database, c.getInt(c.getColumnIndex("id_pg")), c.getString(c.getColumnIndex("nome")), "pgprefs_skillBonusSeDiClasse"     , "0"  , 0, "", false, null);
            c.moveToNext();
        }
        c.close();
    }

    private static void updateActivationMode(SQLiteDatabase database) {
        if(!tableExists(database, "BonusMalus")) return;
        //Update the tables to the new activation type (silently)
        String createFrase = "UPDATE BonusMalus SET activationMode = 3 WHERE activationMode = 4";
        database.execSQL(createFrase);
    }

    private static void deleteOrphanCharges(SQLiteDatabase database) {
        if(!tablesExist(database, "CaricheOggetti", "Inventari", "BonusOggetti")) return;
        // A charge is deleted when either its inventory row or its bonus row is missing; a NULL
        // in_pk or bo_pk also counts as missing.
        final String deleteFrase = "DELETE FROM CaricheOggetti" +
                " WHERE NOT EXISTS (SELECT 'topomao' FROM Inventari" +
                        " WHERE _id = CaricheOggetti.in_pk)"
                +" OR NOT EXISTS (SELECT 'topomao' FROM BonusOggetti" +
                        " WHERE _id = CaricheOggetti.bo_pk)";
        database.execSQL(deleteFrase);
    }

    public static Cursor queryCharactersExcluding(SQLiteDatabase database, int edition, String... forbiddenString) {
        boolean hasWhere = false;
        String selectFrase = "SELECT DISTINCT Personaggi.id_pg, Personaggi.nome FROM Personaggi";
        if(edition != -1) {
            selectFrase = "SELECT DISTINCT Personaggi.id_pg, Personaggi.nome"
            + " FROM Personaggi, Livelli, TipiPg WHERE Personaggi.id_pg = Livelli.ChiavePg"
            + " AND Livelli.ChiaveTipoPg = TipiPg._id";
            selectFrase += " AND TipiPg.edizione = "+edition;
            hasWhere = true;
        } // edition
        // ---
        String pgNonValidi = "";
        // Each stat type is quoted and escaped before being joined into the IN list; with no types
        // given the list stays blank and nothing is excluded.
        for(String statType : forbiddenString) {
            pgNonValidi = AppUtils.joinWithComma(pgNonValidi, "'" + AppUtils.escapeQuotes(statType) + "'");
        }

        if(AppUtils.hasNonBlankText(pgNonValidi)) {
            if(hasWhere)  selectFrase += " AND ";
            else          selectFrase += " WHERE ";
            // ---
            selectFrase += " NOT EXISTS "
            + " (SELECT 'topomao' FROM Personaggi tabPgSubSel "
            + " WHERE tabPgSubSel.id_pg = Personaggi.id_pg AND tabPgSubSel.tipo_stat IN ("+pgNonValidi+") )";
        } // pgNonValidi

        return database.rawQuery(selectFrase, null);
    }

    /**
     * Sets the remaining memory of a spell circle.
     * @param chiavePg id of the pg
     * @param uniqueIntKey id of the class
     * @param circle circle of the spells
     * @param qty new remaining memory
     * @param checkSuperiorCircles if true, updates the circle of every class that shares the multiclass spell book
     * @return outcome of the SQLiteDatabase#update query method
     */
    private int updateRemainingMemory(int chiavePg, int uniqueIntKey, int circle, int qty, boolean checkSuperiorCircles) {
        final SQLiteDatabase database = getDatabase();
        final String solitarioFrase = "id_pg = "+chiavePg+" AND id_tipoPg = "+uniqueIntKey+" AND circolo = "+circle+" "
        + "AND memoria_totale > 0";
        final String multiplo = "id_pg = "+chiavePg+" AND circolo = "+circle+" "
        +  "AND id_tipoPg IN   "
        +  "(SELECT ChiaveTipoPg FROM Livelli WHERE ChiavePg = "+chiavePg
        +  " AND UPPER(spellbook_multiclass) = 'TRUE') AND memoria_totale > 0";

        // ---
        String whereFrase;
        // Update the table
        ContentValues contentValues = new ContentValues();
        contentValues.put("memoria_residua", qty);
        // Either the single class or all the classes sharing the multiclass spell book
        whereFrase = checkSuperiorCircles ? multiplo : solitarioFrase;
        // ---
        return database.update("LibroMagie", contentValues, whereFrase, null);
    }

    /**
     * Under SQLite's affinity rules the declared type STRING gives the column NUMERIC affinity, so
     * numeric-looking text such as "5" is stored as a number.
     */
    public static void addPreResolvedFormulaColumn(SQLiteDatabase database) {
        if(!tableExists(database, "BonusPersonaggi")) return;
        // Add the new entry to the table
        final String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} STRING;"
                , "BonusPersonaggi"
                , "formula_prerisolta");
        database.execSQL(createFrase);
    }

    /**
     * Existing rows get NULL. Adding a column that already exists throws, so this must run once
     * per database.
     */
    private static void addUrlColumn(SQLiteDatabase database) {
        // Add the URL column
        final String createFrase = MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT;"
                , "TipiPg" , "Url");
        database.execSQL(createFrase);
    }

}
