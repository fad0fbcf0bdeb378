package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Database helper.
 *
 * <p>Contains methods used to access, create, and modify the content of the database.
 */
public class CharacterDatabase extends SQLiteOpenHelper {
    private static String buildRowDetails(Context ctx, SQLiteDatabase _db, boolean hasTranslatedColumns, Cursor ent, String fileName, HashMap<String, String> fieldNames, ArrayList<String> skippedFields, ArrayList<String> boldFields, ArrayList<String> leftIndentedFields, ArrayList<String> rightIndentedFields, HashMap<String, String> fieldValues) {
        //Clone the parameters so the caller's lists and maps are not modified.
        ArrayList<String> skipFields = (ArrayList<String>) skippedFields.clone();
        ArrayList<String> boldenFields = (ArrayList<String>) boldFields.clone();
        ArrayList<String> leftIndentFields = (ArrayList<String>) leftIndentedFields.clone();
        ArrayList<String> rightIndentFields = (ArrayList<String>) rightIndentedFields.clone();

        //Directly add the values unique to the record.
        HashMap<String, String> fValues;
        if (fieldValues != null) {
            fValues = (HashMap<String, String>) fieldValues.clone();
        } else {
            fValues = new HashMap<>();
        }

        //Data di ultima modifica, se presente.
        long lastModified = -1;
        int lastModifiedColumnIndex = ent.getColumnIndex("last_modified");

        if (lastModifiedColumnIndex != -1) {
            lastModified = ent.getLong(lastModifiedColumnIndex);
        }

        if (lastModified > -1) {
            fValues.put("last_modified", AppUtils.formatDate(lastModified, true));
        } else {
            skipFields.add("last_modified");
        }

        int soColumnIndex = ent.getColumnIndex("so_pk");
        int soPrimaryKeyValue = -1;

        if (soColumnIndex != -1) {
            soPrimaryKeyValue = ent.getInt(soColumnIndex);
        }

        //Add the name referenced by so_pk.
        if (soPrimaryKeyValue > -1) {
            fValues.put("so_pk", queryNameById(_db, hasTranslatedColumns, soPrimaryKeyValue));
        } else {
            skipFields.add("so_pk");
        }

        //Add extra bonus informaton.
        String sBonLine;

        //Nessun campo da mostrare che sia prestabilito; metti quelli di default e quelli dei bonus.
        switch (fileName) {
            case "Abilita":
                //Nome dell'edizione di abilità.
                fValues.put("edizione", getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione"))));

                //Viene dall'abilità senza addestramento?
                if (ent.getString(ent.getColumnIndex("senza_addestram")).equalsIgnoreCase("TRUE")) {
                    boldenFields.add("senza_addestram");
                    fValues.put("senza_addestram", ctx.getString(R.string.skills_available_untrained));
                } else {
                    skipFields.add("senza_addestram");
                }

                //Aggiungi il nome della statistica principale.
                switch (ent.getInt(ent.getColumnIndex("stat"))) {
                    case 0:
                        skipFields.add("stat");
                        break;

                    case 1:
                        fValues.put("stat", ctx.getString(R.string.strength));
                        break;

                    case 2:
                        fValues.put("stat", ctx.getString(R.string.dexterity));
                        break;

                    case 3:
                        fValues.put("stat", ctx.getString(R.string.constitution));
                        break;

                    case 4:
                        fValues.put("stat", ctx.getString(R.string.intelligence));
                        break;

                    case 5:
                        fValues.put("stat", ctx.getString(R.string.wisdom));
                        break;

                    case 6:
                        fValues.put("stat", ctx.getString(R.string.charisma));
                        break;
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, null, 0, true, false);

            case "Magie":
                //Ottieni i testi relativi ai requisiti dell'incantesimo.
                String[] spellRequirements = buildMagicDescriptions(ctx, ent.getInt(ent.getColumnIndex("_id")), ctx.getString(R.string.available_to_no_class), _db, hasTranslatedColumns);

                //Ottieni i requisiti dei bonus
                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, -1, -1, ent.getInt(ent.getColumnIndex("_id")), -1);

                //Anteponi il testo dei requisiti.
                sBonLine = AppUtils.appendNewline(spellRequirements[0]) + sBonLine;

                //Nome dell'edizione.
                fValues.put(
                        "edizione",
                        getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione")))
                );

                //Stringa con i componenti.
                fValues.put(
                        "componenti",
                        SpellListLoader.getComponentsText(ctx, ent.getString(ent.getColumnIndex("componenti")))
                );

                //SI/NO della resistenza agli incantesimi.
                fValues.put(
                        "res_spell",
                        ctx.getString(
                                ent.getString(
                                        ent.getColumnIndex("res_spell")
                                ).equalsIgnoreCase("TRUE") ? R.string.yes : R.string.no
                        )
                );

                //Aggiungi i dadi.
                int diceIdIndex = ent.getInt(ent.getColumnIndex("id_dadi"));

                if (diceIdIndex >= 0) {
                    String diceFormulaString = getDiceFormula(_db, hasTranslatedColumns, diceIdIndex, ctx);

                    if (AppUtils.hasNonBlankText(diceFormulaString)) {
                        fValues.put("id_dadi", diceFormulaString);
                    } else {
                        skipFields.add("id_dadi");
                    }
                } else {
                    skipFields.add("id_dadi");
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 4, true, false);

            case "Oggetti":
                //Ottieni i requisiti dei bonus
                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, ent.getInt(ent.getColumnIndex("_id")), -1, -1, -1);

                //Nome dell'edizione.
                fValues.put(
                        "edizione",
                        getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione")))
                );

                //Tipo di oggetto
                String objectTypeString = InventoryActivity.getItemTypeName(ctx, ent.getInt(ent.getColumnIndex("tipo")), false);

                if (objectTypeString != null) {
                    fValues.put("tipo", objectTypeString);
                }

                //SI/NO auto-possessione.
                fValues.put(
                        "auto_possesso",
                        ctx.getString(
                                ent.getString(
                                        ent.getColumnIndex("auto_possesso")
                                ).equalsIgnoreCase("TRUE") ? R.string.yes : R.string.no
                        )
                );

                //Peso.
                fValues.put(
                        "peso",
                        InventoryActivity.formatWeight(
                                ctx,
                                ent.getDouble(ent.getColumnIndex("peso")),
                                true
                        )
                );

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 5, true, true);

            case "TipiPg":
                //Ottieni i requisiti dei bonus
                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, -1, -1, -1, ent.getInt(ent.getColumnIndex("_id")));

                //Campo TppkCheVieneSpecializzato (core / domain / prestige).
                switch (ent.getInt(ent.getColumnIndex("TppkCheVieneSpecializzato"))) {
                    case -1:
                        fValues.put("TppkCheVieneSpecializzato", ctx.getString(R.string.class_base_singular));
                        break;

                    case 0:
                        fValues.put("TppkCheVieneSpecializzato", ctx.getString(R.string.class_domain_singular));

                        //Aggiungi il testo delle classi, se presente.
                        String classNames = getClassNames(_db, hasTranslatedColumns, ctx, ent.getInt(ent.getColumnIndex("_id")), true);
                        if (AppUtils.hasNonBlankText(classNames)) {
                            sBonLine = (sBonLine == null ? "" : AppUtils.appendNewline(sBonLine)) + classNames;
                        }
                        break;

                    case 1:
                        fValues.put("TppkCheVieneSpecializzato", ctx.getString(R.string.class_prestige_singular));
                        break;
                }

                //Nome dell'edizione.
                fValues.put(
                        "edizione",
                        getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione")))
                );

                //Incantesimi disponibili.
                sBonLine = sBonLine != null ? AppUtils.appendNewline(sBonLine) : "";

                sBonLine += ctx.getString(R.string.class_no_spell_availability) + " " + countMagicTypes(_db, hasTranslatedColumns, ent.getInt(ent.getColumnIndex("_id")));

                //Tipo di magia e relativo campo.
                String mccString = ent.getString(ent.getColumnIndex("MagiaCariche"));
                String mccircString = ent.getString(ent.getColumnIndex("MagiaCircoli"));
                String mddString = ent.getString(ent.getColumnIndex("MagiaDivina"));
                String pppString = ent.getString(ent.getColumnIndex("PoteriPsichici"));

                if (mccString.equalsIgnoreCase("TRUE")) {
                    fValues.put("MagiaCariche", ctx.getString(R.string.class_editor_magictype_arcaneslots_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaDivina");
                    skipFields.add("PoteriPsichici");
                } else if (mccircString.equalsIgnoreCase("TRUE")) {
                    fValues.put("MagiaCircoli", ctx.getString(R.string.class_editor_magictype_arcanecircles_title));

                    skipFields.add("MagiaCariche");
                    skipFields.add("MagiaDivina");
                    skipFields.add("PoteriPsichici");
                } else if (mddString.equalsIgnoreCase("TRUE")) {
                    fValues.put("MagiaDivina", ctx.getString(R.string.class_editor_magictype_divine_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaCariche");
                    skipFields.add("PoteriPsichici");
                } else if (pppString.equalsIgnoreCase("TRUE")) {
                    fValues.put("PoteriPsichici", ctx.getString(R.string.class_editor_magictype_points_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaDivina");
                    skipFields.add("MagiaCariche");
                } else {
                    fValues.put("MagiaCariche", ctx.getString(R.string.class_editor_magictype_none_title));

                    skipFields.add("MagiaCircoli");
                    skipFields.add("MagiaDivina");
                    skipFields.add("PoteriPsichici");
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 3, true, false);

            case "Dadi":
                if (AppUtils.hasNonBlankText(ent.getString(ent.getColumnIndex("Formula")))) {
                    fValues.put("Formula", new BonusMalus(ent.getString(ent.getColumnIndex("Formula"))).toDisplayString(ctx));
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, null, 0, true, false);

            case "Talenti":
                //Nome dell'edizione del talento.
                fValues.put("edizione", getEditionName(ctx, ent.getInt(ent.getColumnIndex("edizione"))));

                //Dado associato al talento.
                int dcPkIndex = ent.getInt(ent.getColumnIndex("dc_pk"));

                if (dcPkIndex >= 0) {
                    String dcPk = getDiceFormula(_db, hasTranslatedColumns, dcPkIndex, ctx);

                    if (AppUtils.hasNonBlankText(dcPk)) {
                        fValues.put("dc_pk", dcPk);
                    } else {
                        skipFields.add("dc_pk");
                    }
                } else {
                    skipFields.add("dc_pk");
                }

                sBonLine = buildBonusDescription(_db, hasTranslatedColumns, ctx, -1, ent.getInt(ent.getColumnIndex("_id")), -1, -1);

                //Campo metatalento.
                if (ent.getString(ent.getColumnIndex("metamagia")).equalsIgnoreCase("TRUE")) {
                    fValues.put("metamagia", ctx.getString(R.string.spell_metamagic));
                    boldenFields.add("metamagia");
                } else {
                    skipFields.add("metamagia");
                    skipFields.add("handicap");
                }

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, sBonLine, 4, true, true);

            case "Sources":
                //Lingua del manuale.
                fValues.put("locale", new Locale(ent.getString(ent.getColumnIndex("locale"))).getDisplayLanguage());

                //Nome dell'edizione della fonte.
                fValues.put("ed_pk", getEditionName(ctx, ent.getInt(ent.getColumnIndex("ed_pk"))));

                //Usa i dettagli.
                return buildDescriptionText(ent, ctx, fieldNames, skipFields, boldenFields, leftIndentFields, rightIndentFields, fValues, null, 0, true, false);

            default:
                return "";
        }
    }

    public static Cursor queryNotes(int characterId, SQLiteDatabase db, String searchString) {
        return db.rawQuery(
                "SELECT Note._id, Note.Titolo, Note.Nota, Note.Colore, Note.Ordine FROM Note WHERE Note."
                        + "ChiavePg = "
                        + characterId
                        + (AppUtils.hasNonBlankText(searchString)
                        ? " AND " + searchString : "")
                        + (" ORDER BY Note.Ordine DESC, Note._id DESC"),
                null);
    }

    public static void migrateAttackStats(Context ctx, SQLiteDatabase db) {
        if (tableExists(db, "Personaggi")) {
            Cursor characterCursor = queryLevels(db, 0, false, null, null, false, null);

            if (characterCursor.moveToFirst()) {
                for (int i = 0; i < characterCursor.getCount(); i++) {
                    //Ottieni le informazioni del personaggio attuale.
                    int characterIdInt = characterCursor.getInt(characterCursor.getColumnIndex("id_pg"));
                    String characterNameString = characterCursor.getString(characterCursor.getColumnIndex("nome"));

                    //Ottieni il cursore con le statistiche del personaggio.
                    Cursor statCursor = queryStatRow(db, characterIdInt, "attacks");

                    if (statCursor.moveToFirst()) {
                        String statValue = statCursor.getString(statCursor.getColumnIndex("valore_stat"));
                        String statNote = statCursor.getString(statCursor.getColumnIndex("note"));
                        int statTempModifier = statCursor.getInt(statCursor.getColumnIndex("modificatore_temp"));

                        int countCarResIteration = 0;

                        //Il primo valore aggiorna la riga esistente, gli altri diventano nuove righe.
                        for (String modifier : statValue.split("/")) {
                            if (countCarResIteration == 0) {
                                updatePgStat(db, characterIdInt, "attacks", modifier, null, null, null, null, false);
                            } else {
                                insertCharacterStat(db, characterIdInt, characterNameString, "attacks", modifier, statTempModifier, statNote, false, true);
                            }

                            countCarResIteration++;
                        }
                    }

                    statCursor.close();

                    characterCursor.moveToNext();
                }
            }

            characterCursor.close();
        }
    }


    private static void addImageColumn(SQLiteDatabase db) {
        //Immagine di profilo
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BLOB;", "Personaggi", "immagine"));
    }

    public static void deleteSourcesById(SQLiteDatabase db, String idString) {
        //Cancella la sorgente.
        String deleteConditionString = "_id IN (" + idString + ")";

        //Source
        db.delete("Sources", deleteConditionString, null);

        //Abilità
        setSourceForIds(db, "Abilita", idString, -1);

        //Classi
        setSourceForIds(db, "TipiPg", idString, -1);

        //Incantesimi.
        setSourceForIds(db, "Magie", idString, -1);

        //Talenti.
        setSourceForIds(db, "Talenti", idString, -1);

        //Equipaggiamento.
        setSourceForIds(db, "Oggetti", idString, -1);

        //Statistiche dei personaggi che hanno queste fonti.
        deleteConditionString = "tipo_stat = 'sources_handbooks' AND valore_stat IN (" + idString + ")";

        db.delete("Personaggi", deleteConditionString, null);
    }
}
