package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Database helper over the SQLCipher variant of SQLiteOpenHelper; its static helpers take the
 * database handle explicitly, so they can run during upgrades before an instance is ready.
 */
public class CharacterDatabase extends SQLiteOpenHelper {
    public SQLiteDatabase database;
    private static String separator = " | ";
    private static String databaseName = FormatEngine.RULE_LINE;
    //colonna dell'edizione per ogni tabella (null se la tabella non ne ha una)
    public static final HashMap<String, String> editionColumnByTable = new HashMap<String, String>() {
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
    //ritorna un riassunto del bonus selezionato
    public static String[] buildBonusSummary(Context context, SQLiteDatabase database, boolean showChargeNote, boolean isBonus, boolean allowFallbackBookMagie, int category, String targetEntryId,
                                             int charges, boolean isEachDayCharges, int levelKey, int equipping, int activationType, int startRound, boolean conditional, int tipo, BonusMalus bomo, String note, int valore_a_base, String preconditionalFormulaOverride) {

        String out[] = new String[3];
        boolean infiniteCharges = false;
        String after_bonus = ""; //note sull'equipaggiamento, durata e cariche del bonus
        //se si deve mettere la stringa dell'equipaggiamento
        if (showChargeNote) {
            switch (equipping) {
                case 1:
                    after_bonus += " " + context.getString(R.string.bonus_when_equip);
                    break;
                case 2:
                    after_bonus += " " + context.getString(R.string.bonus_when_active);
                    break;
                case 3:
                    after_bonus += " " + context.getString(R.string.bonus_when_used);
                    break;
                case 6:
                case 7:
                    after_bonus += " " + ActionItem.describeActivationBonus(context, equipping, activationType, startRound);
                    break;
            }
        }

        String dice_formula = "";
        //Aggiungo il valore del bonus al riassunto
        if (tipo > -1) {
            if (bomo != null) {
                dice_formula = " " + bomo.toDisplayString(context);
            }
        }

        if (conditional && showChargeNote)
            after_bonus += ", " + context.getString(R.string.bonus_riassunto_conditional);


        String livSource = "";
        // Shown only when levelKey is set (not -1) and notes are requested; only the feat and
        // spell cases (3 and 4) use it.
        if (levelKey != -1 && showChargeNote)
            livSource += " " + context.getString(R.string.bonus_riassunto_lvl) + " " + levelKey + ")";

        // Only categories 1 to 6 and 8 to 11 fill out[1]; any other value leaves it null when the
        // replace after the switch runs.
        case_tipo:
        switch (category) {
            //Aggiunge il riassunto di un bonus sulle caratteristiche del personaggio (strenght, intelligence, etc)
            case 1:
                out[0] = context.getString(R.string.bonus_sheet_modifier);
                // A non-blank override replaces the computed formula; a null or blank one falls
                // back to getDiceFormula. The same rule applies in every case below.
                String dice_formula_abi = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_abi = getDiceFormula(database, allowFallbackBookMagie, charges, context);
                // A formula of exactly "0" prints the note text instead of a modifier and sets the
                // returned flag to "true".
                if (AppUtils.hasNonBlankText(dice_formula_abi) && dice_formula_abi.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + ImportEntryList.getSaveLabel(context, targetEntryId);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_abi);

                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_abi + "] " + ImportEntryList.getSaveLabel(context, targetEntryId);
                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge informazione su un bonus su abilità
            case 2:
                out[0] = context.getString(R.string.bonus_skill_modifier);

                String dice_formula_sk = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_sk = getDiceFormula(database, allowFallbackBookMagie, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_sk) && dice_formula_sk.equals("0")) {
                    // targetEntryId must hold an integer in cases 2, 3 and 4, or parseInt throws
                    // NumberFormatException.
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + getAbilityName(database, allowFallbackBookMagie, Integer.parseInt(targetEntryId));
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_sk);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " [" + dice_formula_sk + "] " +
                            getAbilityName(database, allowFallbackBookMagie, Integer.parseInt(targetEntryId));

                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge informazione su un bonus al talento
            case 3:
                out[0] = context.getString(R.string.bonus_feat);
                out[1] = "";
                if (showChargeNote)
                    out[1] += context.getString(R.string.bonus_riassunto_grants);

                out[1] += " " + getTalentName(database, allowFallbackBookMagie, Integer.parseInt(targetEntryId)) + " ";


                if (isBonus)
                    out[1] += context.getString(R.string.bonus_riassunto_as_bonus_feat);

                out[1] += livSource + after_bonus;
                //Se e' un bonus, bisogna descrivere anche le ricariche
                if (isBonus) {
                    // Charges of 0 mean usable at will, positive values print the count, and
                    // negative values add nothing about charges.
                    if (charges == 0) {
                        out[1] += ", " + context.getString(R.string.bonus_riassunto_usable_at_will);
                        infiniteCharges = false;
                    } else if (charges > 0) {

                        out[1] += ", " + context.getString(R.string.bonus_riassunto_with) + " " + charges;

                        // Picks the singular text only for exactly one charge, e.g. "1 charge" but
                        // "3 charges".
                        if (charges == 1)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charge);
                        else
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charges);

                        if (isEachDayCharges)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_each_day);
                    }
                }

                break case_tipo;

            //aggiunge informazione su un bonus all'incantesimo
            case 4:
                out[0] = context.getString(R.string.bonus_spell_charges);
                out[1] = "";
                if (showChargeNote)
                    out[1] += context.getString(R.string.bonus_riassunto_grants);
                out[1] += " " + getMagicName(database, allowFallbackBookMagie, Integer.parseInt(targetEntryId)) + " ";
                if (isBonus) {
                    out[1] += context.getString(R.string.bonus_riassunto_as_bonus_spell);
                }
                out[1] += livSource + after_bonus;
                //Se e' un bonus, bisogna descrivere anche le ricariche
                if (isBonus) {
                    if (charges == 0) {
                        out[1] += ", " + context.getString(R.string.bonus_riassunto_usable_at_will);
                        infiniteCharges = false;
                    } else if (charges > 0) {

                        out[1] += ", " + context.getString(R.string.bonus_riassunto_with) + " " + charges;

                        if (charges == 1)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charge);
                        else
                            out[1] += " " + context.getString(R.string.bonus_riassunto_charges);

                        if (isEachDayCharges)
                            out[1] += " " + context.getString(R.string.bonus_riassunto_each_day);
                    }
                }

                break case_tipo;

            //aggiunge informazione sugli HP
            case 5:
                out[0] = context.getString(R.string.bonus_sheet_regen);


                String dice_formula_hp = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_hp = getDiceFormula(database, allowFallbackBookMagie, 0 - charges, context);
                dice_formula = nullIfSame(dice_formula, dice_formula_hp);

                out[1] = context.getString(R.string.bonus_riassunto_consumable_1) + dice_formula + " [" + dice_formula_hp + "] " + context.getString(R.string.bonus_riassunto_consumable_2) + " " +
                        ImportEntryList.getSaveLabel(context, targetEntryId) + " " + context.getString(R.string.bonus_riassunto_consumable_3) + after_bonus;

                break case_tipo;

            //aggiunge informazione su una voce aggiunta alla scheda
            case 6:
                out[0] = context.getString(R.string.bonus_sheet_entry);

                String dice_formula_add = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_add = getDiceFormula(database, allowFallbackBookMagie, charges, context);
                out[1] = context.getString(R.string.bonus_riassunto_adds_entry_1) + " [" + dice_formula_add + "]  " + context.getString(R.string.bonus_riassunto_adds_entry_2) + " " +
                        ImportEntryList.getSaveLabel(context, targetEntryId) + " " + context.getString(R.string.bonus_riassunto_adds_entry_3);
                out[1] += after_bonus;
                break case_tipo;

            //aggiunge informazione per un set
            case 8:
                out[0] = context.getString(R.string.bonus_sheet_set);

                String dice_formula_sett = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_sett = getDiceFormula(database, allowFallbackBookMagie, charges, context);
                dice_formula = nullIfSame(dice_formula, dice_formula_sett);
                // The base value is mentioned only when positive; 0 or less adds nothing.
                String base = (valore_a_base > 0) ? " " + context.getString(R.string.bonus_riassunto_adds_values_set_3) + " " + valore_a_base : "";
                out[1] = context.getString(R.string.bonus_riassunto_adds_values_set_1) + " " + ImportEntryList.getSaveLabel(context, targetEntryId) + " " + context.getString(R.string.bonus_riassunto_adds_values_set_2) + base +
                        context.getString(R.string.bonus_riassunto_adds_values_set_4) + " " + context.getString(R.string.bonus_riassunto_adds_values_set_5) + dice_formula + " [" + dice_formula_sett + "]" + after_bonus;
                break case_tipo;


            //aggiunge il riassunto di un bonus sulle caratteristiche di tutti del personaggio (strenght, intelligence, etc)
            case 9:
                out[0] = context.getString(R.string.bonus_sheet_allstats);
                String dice_formula_allABI = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_allABI = getDiceFormula(database, allowFallbackBookMagie, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_allABI) && dice_formula_allABI.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + context.getString(R.string.bonus_riassunto_all_ability_scores);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_allABI);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_allABI + "] " + context.getString(R.string.bonus_riassunto_all_ability_scores);
                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge il riassunto di un bonus su tutti i tiri salvezza
            case 10:
                out[0] = context.getString(R.string.bonus_sheet_allsaves);
                String dice_formula_allSA = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_allSA = getDiceFormula(database, allowFallbackBookMagie, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_allSA) && dice_formula_allSA.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + context.getString(R.string.bonus_riassunto_all_saves);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_allSA);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_allSA + "] " + context.getString(R.string.bonus_riassunto_all_saves);
                }

                out[1] += after_bonus;
                break case_tipo;

            //aggiunge il riassunto di un bonus su tutte le abilità
            case 11:
                out[0] = context.getString(R.string.bonus_skill_all);
                String dice_formula_allSK = preconditionalFormulaOverride;
                if (!AppUtils.hasNonBlankText(preconditionalFormulaOverride))
                    dice_formula_allSK = getDiceFormula(database, allowFallbackBookMagie, charges, context);
                if (AppUtils.hasNonBlankText(dice_formula_allSK) && dice_formula_allSK.equals("0")) { //se è uguale a 0 si deve evidenziare il test
                    out[1] = context.getString(R.string.bonus_riassunto_note_1) + " " + context.getString(R.string.bonus_riassunto_all_skills);
                    infiniteCharges = true;
                } else {
                    dice_formula = nullIfSame(dice_formula, dice_formula_allSK);
                    out[1] = context.getString(R.string.bonus_riassunto_modifier_1) + dice_formula + " ["
                            + dice_formula_allSK + "] " + context.getString(R.string.bonus_riassunto_all_skills);
                }

                out[1] += after_bonus;
                break case_tipo;
        }
        // A single pass turns each pair of spaces into one, so four spaces end up as two, not one.
        // It tidies joins such as the "]  " in case 6.
        out[1] = out[1].replace("  ", " ");
        out[1] = out[1].trim();
        // The note is added after trimming, so it always follows the summary after exactly one
        // space.
        if (AppUtils.hasNonBlankText(note))
            out[1] += " (" + note + ")";

        // Returned as text, so callers receive "true" or "false".
        out[2] = infiniteCharges + "";
        return out;
    }
    //importa le magie della prima edizione dal database incluso negli asset se nel db ne mancano
    private static void importBundledSpells(Context context, SQLiteDatabase database) {
        if (countSpellsByEdition(database, 1) < 300) {
            File handle;
            try {
                // The bundled file is copied to the cache so that it can be attached by path.
                handle = DirUtils.saveToCache(context, context.getAssets().open("CharacterManager.rpp"), null);
            } catch (Exception e) {
                AppUtils.showToast(context, "Error upgrading to latest version, please feedback the developer");
                Log.d("-------------------->", "Errore apertura file assets");
                return;
            }
            if (handle == null) {
                AppUtils.showToast(context, "Error upgrading to latest version, please feedback the developer");
                AppUtils.showToast(context, context.getString(R.string.error_cache_file));
                return;
            }
            // attacco il file sql al db corrente

            try {
                // SQLite refuses ATTACH inside a transaction, so the current one is committed
                // first. The finally block opens a new one so the caller's later endTransaction
                // stays balanced.
                database.setTransactionSuccessful();
                database.endTransaction();
                // The attached file is opened with the key from interleaveCharSources, the same
                // way the main database is encrypted.
                database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS temporaneo KEY '%s';", handle.getAbsolutePath(), CharacterDatabase.interleaveCharSources()));
            } catch (Exception e) {
                Log.d("---ATTACH 1----------->", e.getMessage());
                // The logged statement leaves out the key.
                Log.d("---------------------->", String.format("ATTACH DATABASE '%s' AS temporaneo;", handle.getAbsolutePath()));
            } finally {
                database.beginTransaction();
            }
            //cerco l'identificativo più basso delle magie da importare nel db attaccato
            String table = "Magie";
            String column = "edizione";
            String selectedValue = "1"; //valore di edizione
            String[] col2 = {"_id", "temporaneo." + table, column, selectedValue};
            // An aggregate query with no GROUP BY always returns one row, even when no spell of
            // edition 1 exists.
            Cursor cursor = database.rawQuery("SELECT MIN (" + col2[0] + ") FROM " + col2[1] + " WHERE " + col2[2] + " = " + col2[3], null);
            int minID = 0;
            if (cursor.moveToFirst()) {
                minID = cursor.getInt(0);
                cursor.close();
            } else {
                AppUtils.showToast(context, "Error upgrading to latest version, please feedback the developer");
                Log.d("-------------------->", "Errore estrazione ID da db temporaneo attaccato al db effettivo");
                try {
                    // Same commit, detach and reopen sequence as above, because DETACH also cannot
                    // run inside a transaction.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.rawExecSQL("DETACH DATABASE temporaneo;");
                } catch (Exception e) {
                    Log.d("---DETACH 1----------->", e.getMessage());
                } finally {
                    database.beginTransaction();
                }
                return;
            }
            //calcolo quindi il nuovo valore da aggiungere a tutti gli id di magie
            int lastID = nextSequenceValue(database, "Magie", "_id");
            // Offset that maps a source spell id onto the id range of the rows just inserted, e.g.
            // minID 5 and lastID 1200 give +1195. This matches only if the inserted rows keep the
            // order and spacing of the source ids.
            int toAdd = lastID - minID;
            // A negative offset already prints its own minus sign, so no "+" is added, e.g.
            // "id_magia -3".
            String char_toAdd = (toAdd < 0) ? "" : "+";

            //effettuo quindi l'inserimento dei dati nella tabella delle Magie, di quelle pronte da importare
            database.rawExecSQL("INSERT INTO " + table + " (nome, descrizione, res_spell, tempo_casting, raggio_azione, bersaglio, durata, tiro_salv, stat_base, id_dadi," + "url_link, colore, scuola, componenti, power, custom, descrittori, edizione" + ")" +
                    " SELECT nome, descrizione, res_spell, tempo_casting, raggio_azione, bersaglio, durata, tiro_salv, stat_base, id_dadi," +
                    "url_link, colore, scuola, componenti, power, custom, descrittori, edizione" +
                    " FROM temporaneo." + table + " WHERE temporaneo." + table + "." + column + " = " + selectedValue);

            //effettuo quindi l'inserimento dei dati nella tabella di corrispondenza tra le nuove magie inserite e le classi
            database.rawExecSQL("INSERT INTO TipiMagie (id_magia, id_tipoPg, circolo, costo_potere)" +
                    " SELECT id_magia " + char_toAdd + toAdd + ", id_tipoPg, circolo, costo_potere" +
                    " FROM temporaneo.TipiMagie, temporaneo." + table + " WHERE temporaneo.TipiMagie.id_magia = temporaneo." + table + "._id AND temporaneo." + table + "." + column + " = " + selectedValue);


            try {
                database.setTransactionSuccessful();
                database.endTransaction();
                database.rawExecSQL("DETACH DATABASE temporaneo;");
            } catch (Exception e) {
                Log.d("---DETACH 2----------->", e.getMessage());
            } finally {
                database.beginTransaction();
            }

            // The cached copy is deleted only after the detach.
            DirUtils.deleteRecursive(handle);
        }
    }
    //ottiene il valore della colonna nell'ultima riga di una tabella, -1 se la tabella è vuota
    public static int getLastValue(SQLiteDatabase database, String table, String column) {
        Cursor cursor = database.rawQuery("SELECT " + column + " FROM " + table, null);
        int id = -1;
        if (cursor.moveToLast()) { //mi sposto all'ultimo altrimenti non funziona se ci sono più di un record
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }
    //ricostruisce i collegamenti delle abilità dei personaggi
    public static void migrateAbilityLinks(SQLiteDatabase database) {

        //modifica effettuata solo se le tabelle delle abilità personaggi esistono
        if (!CharacterDatabase.tablesExist(database, "AbilitaPg", "Personaggi", "Abilita", "Livelli")) {
            return;
        }

        CharacterDatabase.rebuildCharacterAbilities(database);

    }
    // per mantenere la retrocompatibilità è necessario inserire in more_info
    // l'url del placeholder delle immagini
    private static void addMoreInfoImage(SQLiteDatabase database, Context context) {
        if (!CharacterDatabase.tablesExist(database, "Personaggi")) {
            return;
        }
        // aggiungo l'immagine segnaposto in testa al campo "more_info"
        String url = "https://images.example/the20/img/chars/hooded_stealth.png";
        // The text is placed inside a quoted SQL literal, so its quotes are escaped first.
        database.execSQL("UPDATE Personaggi SET valore_stat = '" +
                AppUtils.escapeQuotes(context.getString(R.string.sheet_more_info_added_image_prefix) +
                        url +
                        context.getString(R.string.sheet_more_info_added_image_suffix) +
                        context.getString(R.string.sheet_more_info_added_image_hint)
                ) + "' || valore_stat " +
                "WHERE tipo_stat = 'more_info'");

    }
    //sincronizza il circolo dei bonus degli oggetti che concedono incantesimi, prendendolo da TipiMagie
    private static void syncItemBonusCircles(SQLiteDatabase database) {

        // The EXISTS guard leaves circolo unchanged on bonuses with no matching spell, instead of
        // setting it to NULL. If a spell has several TipiMagie rows, the subquery takes whichever
        // row SQLite returns first. tipo_bonus 4 is the spell category, as in buildBonusSummary.
        database.rawExecSQL("UPDATE BonusOggetti" +
                " SET circolo" +
                " = (SELECT TipiMagie.circolo FROM TipiMagie WHERE TipiMagie.id_magia = BonusOggetti.chiave_bonus) " +
                " WHERE EXISTS" +
                " ( " +
                " SELECT * " +
                " FROM TipiMagie " +
                " WHERE TipiMagie.id_magia = BonusOggetti.chiave_bonus" +
                " ) " +
                " AND BonusOggetti.tipo_bonus = 4 "
        );
    }
    //ritorna una stringa riempita con informazione sul personaggio per generare un'anteprima
    public static String getCharacterInfo(Context context, int id_char, boolean finishstats) {
        String result = context.getString(R.string.not_set), creationDate = "";
        CharacterDatabase db = CharacterDatabase.getInstance(context);
        //ottengo tutte le informazioni sul personaggio da database
        Cursor cursor = db.queryCharacters(id_char + "", null, null, null, null, null, true, true, finishstats);
        String library = databaseName;
        int id_edizione = -1;
        //estraggo i dati dal cursore
        if (cursor.moveToFirst()) {
            String char_name = cursor.getString(cursor.getColumnIndex("nome"));
            String info_aggiuntive = cursor.getString(cursor.getColumnIndex("infoAggiuntivePg"));
            String classi = cursor.getString(cursor.getColumnIndex("classi"));
            long dataCreazione = cursor.getLong(cursor.getColumnIndex("dataCreazione"));
            // A non-blank noteData hides the creation date.
            boolean ignoraDate = AppUtils.hasNonBlankText(cursor.getString(cursor.getColumnIndex("noteData")));
            long lastModified = cursor.getLong(cursor.getColumnIndex("lastModified"));
            if (!ignoraDate)
                creationDate = context.getString(R.string.character_create_date) + ": " + AppUtils.formatDate(dataCreazione, true);
            String lastModDate = context.getString(R.string.last_modified) + ": " + AppUtils.formatDate(lastModified, true);
            id_edizione = cursor.getInt(cursor.getColumnIndex("edizione"));
            //nome del gioco
            String nome_gioco = getEditionName(context, id_edizione);
            //mette tutto insieme
            result = AppUtils.appendNewline(char_name);
            result = AppUtils.appendNewline(result + classi);
            result = AppUtils.appendNewline(result + nome_gioco);
            result = AppUtils.appendNewline(result);
            if (AppUtils.hasNonBlankText(creationDate))
                result = AppUtils.appendNewline(result + creationDate);
            // The last modified line is left out only when lastModified is negative.
            if (lastModified > -1)
                result = AppUtils.appendNewline(result + lastModDate);
            result = AppUtils.appendNewline(result + library);
            result = AppUtils.appendNewline(result + info_aggiuntive);
        }
        cursor.close();

        return result;
    }
    //riduce il numero di volte che un talento stile libro incantesimi può essere lanciato e ritorna quante volte è stato possibile settare
    private int reduceTalentCharges(int id_ta, int charges) {
        int to_return = charges;
        //controllo le cariche attuali per vedere se il numero di cariche da ridurre si può soddisfare
        int cariche_attuali = getBookMemory(id_ta);
        if (cariche_attuali < charges)
            to_return = cariche_attuali;
        if (cariche_attuali > 0) {
            //tolgo le cariche che è stato possibile ridurre
            int new_charges = cariche_attuali - to_return;
            //update database
            setBookMemory(id_ta, new_charges);
            ContentValues cv = new ContentValues();
            String where = "bopg_pk = " + id_ta;
            //update della quantità se ci riesco
            cv.put("cariche_res", new_charges);

            getDatabase().update("Talenti_Pg", cv, where, null);
        }

        return to_return;
    }
    //porta a 0 le cariche residue dei circoli rimaste a -1 quando il circolo ha cariche
    public static void resetCircleCharges(SQLiteDatabase database) {
        if (!CharacterDatabase.tableExists(database, "Livelli")) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            ContentValues values = new ContentValues();
            values.put("CaricheResCircolo" + i, 0);
            database.update("Livelli", values,
                    "CaricheResCircolo" + i + " = -1 AND CaricheCircolo" + i + " <> -1", null);
        }
    }
    //aggiunge le colonne destinate al libro degli incantesimi come quelle per le cd e il tiro per colpire
    private static void addSpellbookColumns(SQLiteDatabase database) {
        // MessageFormat treats single quotes as quoting, so the quotes around 'intelligence' in
        // the last pattern do not reach the SQL. Any literal quote added to these patterns needs
        // doubling.
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_dc"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0", "Livelli", "spellbook_dc_mod"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_dc_notes"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_attack"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER NOT NULL DEFAULT 0", "Livelli", "spellbook_attack_mod"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT", "Livelli", "spellbook_attack_notes"));
        database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} TEXT NOT NULL DEFAULT 'intelligence'", "Livelli", "spellbook_stat_di_riferimento"));
    }
    //cancella i bonus dei personaggi che puntano a righe non più esistenti
    public static void cleanOrphanBonuses(SQLiteDatabase database, boolean connect_equip, boolean include_edition, boolean add_to_bonuses) {
        // The selected literal does not matter inside EXISTS. A link column set to -1 means no
        // link and is never checked.
        database.execSQL("DELETE FROM BonusPersonaggi WHERE NOT EXISTS (SELECT 'topomao' FROM BonusMalus WHERE _id = BonusPersonaggi.bo_pk)"
                + " OR (in_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Inventari WHERE _id = BonusPersonaggi.in_pk) )"
                + " OR (taPg_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Talenti_Pg WHERE _id = BonusPersonaggi.taPg_pk) )"
                + " OR (mat_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Magie_Attive WHERE _id = BonusPersonaggi.mat_pk) )"
                + " OR (liv_pk > -1 AND NOT EXISTS (SELECT 'topomao' FROM Livelli WHERE _id = BonusPersonaggi.liv_pk) )");

        // connect_equip takes priority; include_edition and add_to_bonuses are read only when it
        // is false.
        if (connect_equip)
            CharacterDatabase.deleteOrphanTalentLinks(database, false, true, true);
        else {
            if (include_edition)
                resetEditionRows(database, false);
            if (add_to_bonuses)
                selectVisibleStats(database);
        }
    }
    //consuma le cariche richieste e recupera cd e nome della caratteristica del livello indicato
    private BonusResult createSpellEntry(String stat_base_pk, int preparing, int value_prep, int value, int usable_charges) {

        int liv_pk = AppUtils.parseIntOr(-1, stat_base_pk);
        String roleName = null;
        int valore_cd = -1;
        boolean changes_made = false;

        switch (preparing) {
            case -1:
                break;
            case 0: {
                //ottengo il valore delle cd
                valore_cd = getDcPkTalento(liv_pk);
                //ottengo il nome dell'abilità base dell'incantesimo essenziale per abilitare il test.
                roleName = getRoleName(liv_pk);
                break;
            }
            default: {
                //va usurato un oggetto con cariche
                changes_made = consumeStackableItem(usable_charges);
                // Uses value_prep as the Talenti_Pg key and value as the number of charges to
                // remove.
                reduceTalentCharges(value_prep, value);

                //ottengo il valore della CD di quel livello
                valore_cd = getDcPkTalento(liv_pk);
                //ottengo il nome dell'abilità base dell'incantesimo che serve per costruire il riassunto
                roleName = getRoleName(liv_pk);
                break;
            }
        }


        return new BonusResult(null, valore_cd, changes_made, roleName, null, null, null);
    }
    //aggiorna il costo in punti potere del libro incantesimi prendendolo da TipiMagie
    public static void updateSpellbookPowerCost(SQLiteDatabase database) {
        if (!CharacterDatabase.tablesExist(database, "LibroMagie", "TipiMagie")) {
            return;
        }
        // Matches on both spell and class. The EXISTS guard leaves power_cost unchanged on rows
        // with no matching pair.
        database.execSQL(new StringBuilder().append("UPDATE ").append("LibroMagie").append(" SET ").append("power_cost").append(" = ")
                .append(" (SELECT dispo.").append("costo_potere").append(" FROM ").append("TipiMagie").append(" dispo WHERE dispo.").append("id_magia").append(" = ")
                .append("LibroMagie").append(".").append("id_magia").append(" AND dispo.").append("id_tipoPg").append(" = ")
                .append("LibroMagie").append(".").append("id_tipoPg").append(")").append(" WHERE EXISTS ").append(" (SELECT dispo.").append("costo_potere")
                .append(" FROM ").append("TipiMagie").append(" dispo WHERE dispo.").append("id_magia").append(" = ").append("LibroMagie").append(".")
                .append("id_magia").append(" AND dispo.").append("id_tipoPg").append(" = ").append("LibroMagie").append(".").append("id_tipoPg")
                .append(")").toString());
    }

}
