/*
 * Fills the app's character database from a bundled content database and a bundled JSON spell
 * list. open2 copies the asset into the app's database path and builds an instance, whose
 * constructor opens that copy with SQLCipher. runStep then runs the import steps in a fixed order,
 * starting from a given step. Each step reads rows from the bundled tables, often in pages of 25,
 * and turns the text into app strings. It writes the results through CharacterDatabase and moves
 * the progress value on the AsyncTaskFragment. The edition field and the cdb and frag fields are
 * shared by every step, so runStep must set cdb and frag before any importer is called.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works as an SQLiteOpenHelper over the copied content file, and also holds the import logic that
 * moves that file's rows into CharacterDatabase. Create it through open2 so that the file exists
 * before the constructor opens it.
 */
public class DataImporter  extends SQLiteOpenHelper {

     /**
      * Used only to read string resources and assets while building text during import.
      */
     Context context;

    /**
     * Edition tag written with every inserted row. Each importer sets it on entry, and
     * importItemPage overwrites it for every row with the row's own value, so it only holds a
     * meaningful value while a step is running.
     */
    private int edition;
    /**
     * Source number passed with rows tagged edition 0.
     */
    private int edition0Source = 1;
    /**
     * Source number passed with rows tagged edition 1, including every row that loadSpellsJson
     * inserts.
     */
    private int edition1Source = 2;

    /**
     * Counts the rows by the size of the cursor rather than with SQL count(). importPowers uses
     * the result to decide how many 25-row pages to read.
     */
    public int countPowers(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select name from power", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Row total for the item table, used by importItems as the bound of its paging loop.
     */
    public int countItems(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select name from item", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Row total for the spell table, used by importSpells as the bound of its paging loop.
     */
    public int countSpells(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select name from spell", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Counts only feats whose edizione column is 1, which matches the filter used by
     * queryEdition1FeatsPage, so the page loop and the page query see the same rows.
     */
    public int countEdition1Feats(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select name from feat where edizione = 1", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Counts only feats whose edizione column is 0, which matches the filter in
     * queryEdition0FeatsPage.
     */
    public int countEdition0Feats(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select name from feat where edizione = 0", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Connection to the copied content file, opened once in the constructor and passed to every
     * importer by runStep.
     */
    SQLiteDatabase db;
    /**
     * Progress receiver, set by runStep. Every importer calls setProgress on it, so it must be set
     * before any importer runs.
     */
    AsyncTaskFragment frag;
    /**
     * Destination of all inserts and lookups, set by runStep together with frag.
     */
    CharacterDatabase cdb;

    /**
     * Passes version 13 to the helper, so a file with a different stored version goes through
     * onUpgrade, which does nothing.
     */
    public DataImporter(Context context) {
        super(context, "Contents.db", null,13);
        this.context = context;

         // SQLCipher's getReadableDatabase takes the key as an argument. The value from
         // CharacterDatabase.interleaveCharSources is the key, and the call opens the database
         // file as soon as the object is constructed.
         db = this.getReadableDatabase(CharacterDatabase.interleaveCharSources());
    }

    /**
     * Left empty: the tables are read exactly as they are in the copied file, and nothing is
     * created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Also empty, so a version mismatch changes neither the schema nor the rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

    /**
     * Returns a ready importer, or null when the copy does not report 1 or when any exception is
     * thrown. Callers therefore have to check for null.
     */
    public static DataImporter open2(Context appContext) {
        // Copy database
        String dbName = appContext.getDatabasePath("Contents.db").toString();
        // The asset is written to the exact path that the helper later opens by the name
        // "Contents.db", so the copy has to finish before the constructor runs.
        try {
            InputStream in = appContext.getAssets().open("Contents.rpp");
            int val = DirUtils.copyStreamToFile(in, dbName, null, (byte) 2);
            if (val == 1) {
                DataImporter di = new DataImporter(appContext);
                return di;
            }
            else {
                Log.d("---------------->", appContext.getString(R.string.error_copy_file));
                return null;
            }
        }
        catch(Exception ex) {
            Log.d("---------------->", appContext.getString(R.string.loadapp_error_loading_resource)+": "+ex);
            return null;
        }
    }

    /**
     * val is the index of the first step to run. No case has a break, so control falls through and
     * runs every later step up to importItems. For example, val 10 runs loadSpellsJson,
     * importEdition1Feats and importItems. Values 0 and 1 both start at the first step, and any
     * value outside 0 to 12 runs nothing.
     */
    public void runStep(int val, AsyncTaskFragment frag, CharacterDatabase cdb) {
        // cdb and frag are stored before the switch because every importer reads them as fields
        // instead of taking them as parameters.
        this.cdb = cdb;
        this.frag = frag;
        switch(val) {
            case 0:
            // Order matters. This step creates class types 3 and 7, which importDomains then looks
            // up. The class and domain types from these first steps must exist before importSpells
            // and importPowers link spells to them.
            case 1: importMissingClasses(db);
            case 2: importEdition0Skills(db);
            case 3: importDomains(db);
            case 4: importPrestigeClasses(db);
            case 5: importSpells(db);
            case 6: importEdition0Feats(db);
            case 7: importPowers(db);
            // Creates types 54 to 65 for edition 1, which loadSpellsJson looks up two steps later.
            case 8: importBaseClasses(db);
            case 9: importEdition1Skills(db);
            case 10: loadSpellsJson();
            case 11: importEdition1Feats(db);
            // Runs last because items look up spells with findSpellId, so both spell imports must
            // already be done.
            case 12: importItems(db);
        }
    }

    /**
     * IMPORTATORI
     */

    public void importItems(SQLiteDatabase db) {
        // Set to -1 here only as a starting value, because importItemPage replaces it with each
        // row's own edition.
        edition = -1;
        // Progress advances by 25 per page from this base. For example, 60 items give pages at
        // offsets 0, 25 and 50, and the progress goes to 2419, 2444 and 2469.
        frag.setProgress(2394);
        int count = countItems(db);
        for (int i=0; i<count; i+=25) {
            importItemPage(db, 25, i);
            frag.setProgress(2394+i+25);
        }
    }

    /**
     * Reads one page of items. For each comma-separated category of a row it inserts one item,
     * adding a category suffix to the name where needed, and then attaches any spell or
     * enchantment bonuses to that inserted item.
     */
    public void importItemPage(SQLiteDatabase db, int limit, int offset) {
        Cursor power = queryItemsPage(db, limit, offset);
        if (power.moveToFirst()) {
            for (int i=0; i<power.getCount(); i++) {
                String categories = power.getString(3);
                double weight = power.getDouble(4);
                String description = power.getString(5);
                String weaponEnchantment = power.getString(6);
                String constructionRequirements = power.getString(7);
                // Column 1 picks both the edition tag and the source number for this row. A value
                // of 0 gives edition0Source, and any other value gives edition1Source.
                edition = power.getInt(1);
                int source;
                if (edition == 0)
                    source = edition0Source;
                else
                    source = edition1Source;

                // These three are declared outside the category loop. A spell name or level set by
                // one category therefore still applies to the later categories of the same row.
                String itemDescription = null;
                String spellName = null;
                int levelSpelle = 0;
                // A category value such as "Weapon, Wand" produces two inserted items for the same
                // source row, one per category.
                String[] cats = categories.split(", ");
                for (String category : cats) {
                    // The name is read again from the cursor for every category, so the suffixes
                    // added for one category do not pile up on the next.
                    String name = power.getString(2);
                    int categoryCheck;
                    switch (category) {
                        case "Item":
                            categoryCheck = 0;
                            break;
                        case "Weapon":
                            categoryCheck = 1;
                            // The value "Yes" only adds the name suffix. Any other non-empty value
                            // is treated as a list of enchantments further down.
                            if (weaponEnchantment != null && weaponEnchantment.equalsIgnoreCase("Yes"))
                                name += " Weapon";
                            break;
                        case "Armor":
                            categoryCheck = 2;
                            if (!name.contains("Armor"))
                                name += " Armor";
                            break;
                        case "Rod":
                            categoryCheck = 1;
                            if (!name.contains("Rod"))
                                name += " Rod";
                            break;
                        case "Staff":
                            categoryCheck = 1;
                            name += " Staff";
                            break;
                        case "Wearable":
                            categoryCheck = 2;
                            break;
                        case "Ring":
                            categoryCheck = 3;
                            if (!name.contains("Ring"))
                                name += " Ring";
                            break;
                        case "Wand":
                            categoryCheck = 1;
                            // Wands use level 50 in the spell bonus, and scrolls use 1. A name
                            // such as "X (Y)" gives the spell name "X".
                            levelSpelle = 50;
                            if (name.contains(" ("))
                                spellName = name.substring(0, name.indexOf(" ("));
                            else
                                spellName = name;
                            name = name+" Wand";
                            break;
                        case "Shield":
                            categoryCheck = 2;
                            if (!name.contains("Shield"))
                                name += " Shield";
                            break;
                        case "Potion":
                            categoryCheck = 4;
                            name += " Potion";
                            break;
                        case "Resource":
                            categoryCheck = 4;
                            break;
                        case "Scroll":
                            categoryCheck = 0;
                            name += " Scroll";
                            // Scrolls use the whole original name as the spell name, without
                            // trimming any parenthesised part.
                            spellName = power.getString(2);
                            levelSpelle = 1;
                            break;
                        case "Jewel":
                            categoryCheck = 3;
                            break;
                        default:
                            categoryCheck = -1;
                            Log.d("----------------->", " ATTENZIONE, CATEGORIA " + category + " NON GESTITA??");
                    }
                    // An unknown category ends the category loop, so the categories listed after
                    // it on the same row are skipped. The outer loop still moves on to the next
                    // row.
                    if (categoryCheck == -1)
                        break;

                    // The description is built only once per row and reused for every category of
                    // that row.
                    if (itemDescription == null) {
                        if (description == null || description.equals("None") || description.equals(""))
                            itemDescription = "";
                        else if (description.contains("<p>")) {
                            // Only the middle pieces between "<p>" markers are kept, because the
                            // loop runs from index 1 to length minus 2. With three markers there
                            // are four pieces, and only pieces 1 and 2 are kept.
                            String[] desc = description.split("<p>");
                            itemDescription = "";
                            for (int j = 1; j < desc.length - 1; j++) {
                                if (j == 1) {
                                    // Cuts the first kept piece at 5 characters past the start of
                                    // "</b>", dropping the bold tag and one character after it. If
                                    // "</b>" is missing, indexOf returns -1, so the cut starts at
                                    // index 4.
                                    int index = desc[j].indexOf("</b>") + 5;
                                    desc[j] = desc[j].substring(index);
                                }
                                itemDescription = AppUtils.appendNewline(itemDescription + Html.fromHtml(desc[j]).toString());
                            }
                        }
                        else itemDescription = AppUtils.appendNewline(description);

                        // The construction text is added after the aura label unless it is empty,
                        // a single space, or "None".
                        if (constructionRequirements != null && !constructionRequirements.equals("") && !constructionRequirements.equals(" ") && !constructionRequirements.equalsIgnoreCase("None")) {
                            itemDescription += context.getString(R.string.inventory_item_aura) + " " + constructionRequirements;
                        }
                    }
                    // weight is stored in pounds, converted to grams
                    int itemId = cdb.insertItem(cdb.getDatabase(), name, itemDescription, categoryCheck, weight * 453.592, false, "", -1, false, edition, source, power.getInt(0))[0];
                    // Spell bonuses only apply to the Wand and Scroll categories, and to any
                    // category that follows them on the same row.
                    if (spellName != null) {
                        // The name is bound as a query parameter, so it is passed as it is. The
                        // spell is looked up in the item's own edition.
                        Integer cpc = cdb.findSpellId(spellName, edition, null);
                        if (cpc != null) {
                            // The spell's cursor supplies column 1, which is passed to
                            // insertBonusMalus together with the spell id as text and the wand or
                            // scroll level.
                            Cursor spell = cdb.getSpellbookCursor(cpc);
                            if (spell.moveToFirst())
                                cdb.insertBonusMalus(itemId, -1, -1, -1, 4, ""+cpc, levelSpelle, spell.getInt(1), false, 1, -1, 0, null, true, 0, -1, -1, false);
                            else
                                Log.d("----------------->", " ATTENZIONE, MAGIA " + spellName + " TROVATA ma indisponibile, OGGETTO " + name);
                            spell.close();
                        } else
                            Log.d("----------------->", " ATTENZIONE, MAGIA " + spellName + " NON TROVATA, OGGETTO " + name);
                    }
                    // Values other than empty, a single space, "Yes" and "No" are treated as
                    // enchantment entries separated by " | ".
                    if (weaponEnchantment != null && !weaponEnchantment.equals("") && !weaponEnchantment.equalsIgnoreCase("Yes") && !weaponEnchantment.equalsIgnoreCase("No") && !weaponEnchantment.equals(" ")) {
                        String[] ef = weaponEnchantment.split(" \\| ");
                        for (String e : ef) {
                            if (e.contains("Armorclass")) {
                                // For example, "+2 Armorclass" becomes "2" and then 2, which is
                                // stored as an armor_class bonus. If the text left over is not a
                                // plain integer, parseInt throws and the step stops.
                                String vv = e.replace("+", "").replace(" Armorclass", "");
                                int val = Integer.parseInt(vv);
                                cdb.insertBonusMalus(itemId, -1, -1, -1, 1, "armor_class", val, 0, false, 1, -1, 0, null, true, 0, -1, -1, false);
                            }
                            else {
                                // The text is split at the first space. The word before it goes to
                                // the findIdByName lookup, and the rest of the text is stored as
                                // the detail of the damage bonus. An entry with no space makes
                                // index -1, and substring then throws.
                                int index = e.indexOf(" ");
                                String arma = e.substring(0, index);
                                String tipo = e.substring(index + 1);
                                int id = cdb.findIdByName(name, arma, false);
                                cdb.insertBonusMalus(itemId, -1, -1, -1, 6, "damage", id, 0, false, 1, -1, 0, tipo, true, 0, -1, -1, false);
                            }
                        }
                    }
                }
                // The cursor is advanced by hand at the end of every row, including rows where the
                // category loop ended early, so the row counter and the cursor position stay in
                // step.
                power.moveToNext();
            }
        }
        power.close();
    }

    /**
     * Builds edition 1 spells from the spells_5.json asset. Each optional JSON field is read
     * inside its own try, so a missing key leaves that field at its default value. Only a missing
     * name or a failure to read or parse the file ends the whole loop.
     */
    private void loadSpellsJson() {
        edition = 1;
        frag.setProgress(2025);
        // Maps the class names used in the JSON "classes" arrays to the type ids that
        // importBaseClasses created for edition 1 with content ids 54 to 65. That step must
        // therefore already have run.
        ContentValues classmap = new ContentValues();
        classmap.put("cleric", cdb.findTipoPgId(54, false, 1));
        classmap.put("fighter", cdb.findTipoPgId(55, false, 1));
        classmap.put("rogue", cdb.findTipoPgId(56, false, 1));
        classmap.put("wizard", cdb.findTipoPgId(57, false, 1));
        classmap.put("barbarian", cdb.findTipoPgId(58, false, 1));
        classmap.put("bard", cdb.findTipoPgId(59, false, 1));
        classmap.put("druid", cdb.findTipoPgId(60, false, 1));
        classmap.put("monk", cdb.findTipoPgId(61, false, 1));
        classmap.put("paladin", cdb.findTipoPgId(62, false, 1));
        classmap.put("ranger", cdb.findTipoPgId(63, false, 1));
        classmap.put("sorcerer", cdb.findTipoPgId(64, false, 1));
        classmap.put("warlock", cdb.findTipoPgId(65, false, 1));
        try {
            JSONArray jArr = new JSONArray(DirUtils.readAssetText(context, "spells_5.json"));
            for (int i=0; i<jArr.length(); i++) {
                // Progress here moves by one per spell rather than by page.
                frag.setProgress(2025 + i);
                JSONObject jsonPower = jArr.getJSONObject(i);

                String description = "";
                try {
                    description = jsonPower.getString("description");
                } catch (Exception ex) {}
                try {
                    // org.json's get throws when the key is missing, so the catch handles absent
                    // higher-level text and the description stays unchanged.
                    if (jsonPower.get("higher_levels") != null) {
                        description = AppUtils.appendNewline(description);
                        description = AppUtils.appendNewline(description);
                        description += jsonPower.getString("higher_levels");
                    }
                } catch (Exception ex) {}

                try {
                    JSONObject components = jsonPower.getJSONObject("components");
                    // The materials are listed under the other-requirements label, one per line,
                    // after AppUtils.appendNewline has been applied twice to the description.
                    JSONArray materials = components.getJSONArray("materials_needed");
                    description = AppUtils.appendNewline(description);
                    description = AppUtils.appendNewline(description);
                    description += context.getString(R.string.spell_other_requirements);
                    for (int j = 0; j < materials.length(); j++) {
                        description = AppUtils.appendNewline(description);
                        description += materials.getString(j);
                        description = AppUtils.appendNewline(description);
                    }
                } catch (Exception ex) {}

                String castingTime = "";
                try {
                    castingTime = jsonPower.getString("casting_time");
                } catch (Exception ex) {}

                String range = "";
                try {
                    range = jsonPower.getString("range");
                } catch (Exception ex) {}
                String target = "";
                String area = "";
                String effect = "";
                String duration = "";
                try {
                    duration = jsonPower.getString("duration");
                } catch (Exception ex) {;}
                String resistance = "";
                String school = "";
                try {
                    school = jsonPower.getString("school");
                    try {
                        // Capitalises the first letter, so "evocation" becomes "Evocation". An
                        // empty school makes substring throw, and the inner catch then keeps the
                        // empty string.
                        school = school.substring(0, 1).toUpperCase() + school.substring(1);
                    } catch (Exception ex) {}
                } catch (Exception ex) {}
                String ritual = "";
                try {
                    if (jsonPower.getBoolean("ritual"))
                        ritual = "ritual";
                } catch (Exception ex) {}
                String needed = "";
                try {
                    // Produces the same ";"-joined codes as the edition 0 import. For example,
                    // verbal, somatic and material all true give "V;S;M", and only somatic true
                    // gives "S".
                    JSONObject ob;
                    ob = jsonPower.getJSONObject("components");

                    try {
                        boolean verbal = ob.getBoolean("verbal");
                        if (verbal)
                            needed += "V";
                    } catch (Exception ex) {
                    }
                    try {
                        boolean somatic = ob.getBoolean("somatic");
                        if (somatic) {
                            if (!needed.equals(""))
                                needed += ";";
                            needed += "S";
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        boolean material = ob.getBoolean("material");
                        if (material) {
                            if (!needed.equals(""))
                                needed += ";";
                            needed += "M";
                        }
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {} ;

                // The name is read outside any inner try. A spell with no name throws to the outer
                // catch, which ends the import of all the remaining JSON entries.
                int idPower = cdb.insertSpell(
                        jsonPower.getString("name"),
                        description,
                        false,
                        castingTime,
                        range,
                        target,
                        duration,
                        effect,
                        area,
                        null, resistance, ""+ AppUtils.getDefaultColor(context), school, needed, ritual, false, edition, edition1Source);

                try {
                    // Each listed class name is looked up in classmap. An exception in this block
                    // skips the remaining classes of that spell but not the next spell.
                    JSONArray classi = jsonPower.getJSONArray("classes");
                    for (int h = 0; h < classi.length(); h++) {
                        cdb.insertClassSpell(idPower, classmap.getAsInteger(classi.getString(h)), jsonPower.getInt("level"), 0, true);
                    }
                } catch (Exception ex) { }
            }
        } catch (Exception ex) {Log.d("------------------>", "ERRORE: "+ex);;}
    }


    /**
     * Imports edition 1 skills. Each key ability is stored as its index in the fixed list None,
     * Str, Dex, Con, Int, Wis, Cha.
     */
    public void importEdition1Skills(SQLiteDatabase db) {
        edition = 1;
        frag.setProgress(1925);
        Cursor clas = querySkillsEdition1(db);
        if (clas.moveToFirst()) {
            for (int i=0; i<clas.getCount(); i++) {
                String name = clas.getString(0);
                String description = clas.getString(1);
                String attribute = clas.getString(2);
                List<String> values = new ArrayList<>(7);
                values.add(0, "None");
                values.add(1, "Str");
                values.add(2, "Dex");
                values.add(3, "Con");
                values.add(4, "Int");
                values.add(5, "Wis");
                values.add(6, "Cha");
                // For example, "Dex" gives 2. A value that is not in the list gives -1 from
                // indexOf.
                int att = values.indexOf(attribute);
                cdb.insertAbility(name, description, att, true, "", edition, edition1Source);
                clas.moveToNext();
            }
        }
        clas.close();
    }

    /**
     * Imports edition 0 skills only when CharacterDatabase has no edition 0 skills yet, so running
     * this step again does not add them a second time.
     */
    public void importEdition0Skills(SQLiteDatabase db) {
        edition = 0;
        frag.setProgress(150);
        Cursor check = cdb.getAbilityCursorByEdition(edition, null, null);
        // The check cursor is closed before the import begins. Only the emptiness of the result
        // matters.
        boolean noSkills = !check.moveToFirst();
        check.close();
        if (noSkills) {
            Cursor clas = querySkillsEdition0(db);
            if (clas.moveToFirst()) {
                for (int i = 0; i < clas.getCount(); i++) {
                    String name = clas.getString(0);
                    // The text columns are HTML and are reduced to plain text. A column equal to
                    // "None" is left out, and each part that is kept is separated from the text
                    // before it by the system line separator.
                    String description = Html.fromHtml(clas.getString(1)).toString();
                    if (!description.equals("None"))
                        description = "".concat(description);
                    else
                        description = "";
                    String skill_check = Html.fromHtml(clas.getString(2)).toString();
                    if (!skill_check.equals("None")) {
                        if (!description.equals(""))
                            description = description.concat(System.getProperty("line.separator"));
                        description = description.concat(skill_check);
                    }
                    String action = Html.fromHtml(clas.getString(3)).toString();
                    if (!action.equals("None")) {
                        if (!description.equals(""))
                            description = description.concat(System.getProperty("line.separator"));
                        // The action and try-again parts are preceded by their labels from the
                        // string resources, while the other parts are added without a label.
                        description = description.concat(context.getString(R.string.skills_content_action)).concat(action);
                    }
                    String special = Html.fromHtml(clas.getString(4)).toString();
                    if (!special.equals("None")) {
                        if (!description.equals(""))
                            description = description.concat(System.getProperty("line.separator"));
                        description = description.concat(special);
                    }
                    String untrained = Html.fromHtml(clas.getString(5)).toString();
                    if (!untrained.equals("None")) {
                        if (!description.equals(""))
                            description = description.concat(System.getProperty("line.separator"));
                        description = description.concat(untrained);
                    }
                    String restriction = Html.fromHtml(clas.getString(6)).toString();
                    if (!restriction.equals("None")) {
                        if (!description.equals(""))
                            description = description.concat(System.getProperty("line.separator"));
                        description = description.concat(restriction);
                    }
                    String try_again = Html.fromHtml(clas.getString(7)).toString();
                    if (!try_again.equals("None")) {
                        if (!description.equals(""))
                            description = description.concat(System.getProperty("line.separator"));
                        description = description.concat(context.getString(R.string.skills_content_try_again)).concat(try_again);
                    }
                    String trained = clas.getString(9);
                    boolean noUntrained = false;
                    // A trained value of exactly "Yes" is stored as the fourth argument of
                    // insertAbility. Any other text stores false.
                    if (trained.equals("Yes"))
                        noUntrained = true;
                    String attribute = clas.getString(8);
                    List<String> values = new ArrayList<>(7);
                    values.add(0, "None");
                    values.add(1, "Str");
                    values.add(2, "Dex");
                    values.add(3, "Con");
                    values.add(4, "Int");
                    values.add(5, "Wis");
                    values.add(6, "Cha");
                    int att = values.indexOf(attribute);
                    cdb.insertAbility(name, description, att, noUntrained, "", edition, edition0Source);
                    clas.moveToNext();
                }
            }
            clas.close();
        }
    }

    /**
     * Creates domain types for edition 0 and links each new domain to existing class types. Class
     * types 3 and 7 must already exist, which importMissingClasses ensures when it runs first.
     */
    public void importDomains(SQLiteDatabase db) {
        edition = 0;
        frag.setProgress(250);
        // If either class type is missing, findTipoPgId returns -1 as the check in
        // importMissingClasses shows, and that -1 is passed to addClassSpecialization as it is.
        int tppkId = cdb.findTipoPgId(3, false, edition);
        int tppkId2 = cdb.findTipoPgId(7, false, edition);
        Cursor domain = queryDomains(db);
        if (domain.moveToFirst()) {
            for (int i=0; i<domain.getCount(); i++) {
                String name = domain.getString(1);
                int dominio;
                // The first 36 rows of the cursor are linked to class types 3 and 7, and each
                // later row is linked to every type returned by getPsychicClassCursor. The two
                // groups are also inserted with different boolean flags.
                if (i<36) {
                    dominio = cdb.insertCharacterType(name, "", "", false, false, true, false, true, false, false, domain.getInt(0), edition, edition0Source);
                    cdb.addClassSpecialization(tppkId, dominio);
                    cdb.addClassSpecialization(tppkId2, dominio);
                }
                else {
                    dominio = cdb.insertCharacterType(name, "", "", false, false, false, true, true, false, false, domain.getInt(0), edition, edition0Source);
                    Cursor psy = cdb.getPsychicClassCursor(true, edition);
                    if (psy.moveToFirst()) {
                        for (int z=0; z<psy.getCount(); z++) {
                            int tppkId3 = psy.getInt(0);
                            cdb.addClassSpecialization(tppkId3, dominio);
                            psy.moveToNext();
                        }
                    }
                    psy.close();
                }
                domain.moveToNext();
            }

        }
        domain.close();
    }

    /**
     * Creates edition 0 prestige class types and sets one casting flag from the spell_type text.
     */
    public void importPrestigeClasses(SQLiteDatabase db) {
        edition = 0;
        frag.setProgress(350);
        Cursor clas = queryPrestigeClasses(db);
        if (clas.moveToFirst()) {
            for (int i=0; i<clas.getCount(); i++) {
                String cast = clas.getString(2);
                boolean cd = false;
                boolean cg = false;
                boolean psy = false;
                // "None" is tested first, so a value containing both "None" and "Psionic" sets no
                // flag. Any other value sets cd, except for the row with _id 29, which sets cg.
                if (cast.contains("None"))
                    cg = false;
                else if (cast.contains("Psionic"))
                    psy = true;
                else {
                    if (clas.getInt(0) != 29)
                        cd = true;
                    else
                        cg = true;
                }
                cdb.insertCharacterType(clas.getString(1), "", "", false, cg, cd, psy, false, true, false, clas.getInt(0), edition, edition0Source);
                clas.moveToNext();
            }
        }
        clas.close();
    }

    /**
     * Creates the twelve edition 1 class types with fixed content ids 54 to 65. Their names come
     * from the string resources, and the flags differ for each class.
     */
    public void importBaseClasses(SQLiteDatabase db) {
        edition = 1;
        frag.setProgress(1825);
        cdb.insertCharacterType(context.getString(R.string.chierico), "", "", false, false, true, false, false, false, false, 54, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.guerriero), "", "", false, false, false, false, false, false, false, 55, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.ladro), "", "", false, true, false, false, false, false, false, 56, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.mago), "", "", true, false, false, false, false, false, false, 57, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.barbaro), "", "", false, false, false, false, false, false, false, 58, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.bardo), "", "", false, true, false, false, false, false, false, 59, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.druido), "", "", false, false, true, false, false, false, false, 60, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.monaco), "", "", false, false, false, true, false, false, false, 61, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.paladino), "", "", false, false, true, false, false, false, false, 62, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.ranger), "", "", false, true, false, false, false, false, false, 63, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.stregone), "", "", false, true, false, false, false, false, false, 64, edition, edition1Source);
        cdb.insertCharacterType(context.getString(R.string.warlock), "", "", false, true, false, false, false, false, false, 65, edition, edition1Source);
    }

    /**
     * Creates the edition 0 class types with content ids 1 to 11 and 41 to 44 only when
     * findTipoPgId reports -1, so types that already exist are left untouched and the step can be
     * run again.
     */
    public void importMissingClasses(SQLiteDatabase db) {
        edition = 0;
        frag.setProgress(50);
        int id = cdb.findTipoPgId(1, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.barbaro), "", "", false, false, false, false, false, false, false, 1, edition, edition0Source);
        id = cdb.findTipoPgId(2, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.bardo), "", "", false, true, false, false, false, false, false, 2, edition, edition0Source);
        id = cdb.findTipoPgId(3, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.chierico), "", "", false, false, true, false, false, false, false, 3, edition, edition0Source);
        id = cdb.findTipoPgId(4, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.druido), "", "", false, false, true, false, false, false, false, 4, edition, edition0Source);
        id = cdb.findTipoPgId(5, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.guerriero), "", "", false, false, false, false, false, false, false, 5, edition, edition0Source);
        id = cdb.findTipoPgId(6, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.monaco), "", "", false, false, false, false, false, false, false, 6, edition, edition0Source);
        id = cdb.findTipoPgId(7, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.paladino), "", "", false, false, true, false, false, false, false, 7, edition, edition0Source);
        id = cdb.findTipoPgId(8, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.ranger), "", "", false, false, true, false, false, false, false, 8, edition, edition0Source);
        id = cdb.findTipoPgId(9, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.ladro), "", "", false, false, false, false, false, false, false, 9, edition, edition0Source);
        id = cdb.findTipoPgId(10, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.stregone), "", "", false, true, false, false, false, false, false, 10, edition, edition0Source);
        id = cdb.findTipoPgId(11, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.mago), "", "", true, false, false, false, false, false, false, 11, edition, edition0Source);

        id = cdb.findTipoPgId(41, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.psion), "", "", false, false, false, true, false, false, false, 41, edition, edition0Source);
        id = cdb.findTipoPgId(42, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.guerrieropsichico), "", "", false, false, false, true, false, false, false, 42, edition, edition0Source);
        id = cdb.findTipoPgId(43, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.spadaccinospirituale), "", "", false, false, false, false, false, false, false, 43, edition, edition0Source);
        id = cdb.findTipoPgId(44, false, edition);
        if (id == -1)
            cdb.insertCharacterType(context.getString(R.string.innato), "", "", false, false, false, true, false, false, false, 44, edition, edition0Source);
    }

    /**
     * Imports edition 0 spells page by page, moving the progress on from 450 by 25 for each page.
     */
    public void importSpells(SQLiteDatabase db) {
        edition = 0;
        frag.setProgress(450);
        int count = countSpells(db);
        for (int i=0; i<count; i+=25) {
            importSpellPage(db, 25, i);
            frag.setProgress(450+i+25);
        }
    }

    /**
     * Imports edition 1 feats in 25-row pages, with progress counted from 2344.
     */
    public void importEdition1Feats(SQLiteDatabase db) {
        edition = 1;
        frag.setProgress(2344);
        int count = countEdition1Feats(db);
        for (int i=0; i<count; i+=25) {
            importEdition1FeatPage(db, 25, i);
            frag.setProgress(2344+i+25);
        }
    }

    /**
     * Imports edition 0 feats in 25-row pages, with progress counted from 1150.
     */
    public void importEdition0Feats(SQLiteDatabase db) {
        edition = 0;
        frag.setProgress(1150);

        int count = countEdition0Feats(db);
        for (int i=0; i<count; i+=25) {
            importEdition0FeatPage(db, 25, i);
            frag.setProgress(1150+i+25);
        }
    }

    /**
     * Imports powers as edition 0 spells in 25-row pages, with progress counted from 1550.
     */
    public void importPowers(SQLiteDatabase db) {
        edition = 0;
        frag.setProgress(1550);
        int count = countPowers(db);
        for (int i=0; i<count; i+=25) {
            importPowerPage(db, 25, i);
            frag.setProgress(1550+i+25);
        }
    }

    /**
     * Builds each edition 1 feat text from the plain-text benefit, followed by a prerequisite
     * heading and its text when column 2 is not "None".
     */
    public void importEdition1FeatPage(SQLiteDatabase db, int limit, int offset) {
        Cursor feat = queryEdition1FeatsPage(db, limit, offset);
        if (feat.moveToFirst()) {
            for (int i=0; i<feat.getCount(); i++) {
                String ben = Html.fromHtml(feat.getString(1)).toString();
                // prerequisiti
                String pre = feat.getString(2);
                if (!pre.equals("None"))
                    ben = AppUtils.appendNewline(ben) + context.getString(R.string.feat_prerequisite) + System.getProperty("line.separator") + pre + System.getProperty("line.separator");

                cdb.insertTalento(feat.getString(0), ben, false, true, false, -1, "", 0, false, edition, edition1Source);
                feat.moveToNext();
            }
        }
        feat.close();
    }

    /**
     * Builds each edition 0 feat text from its benefit, special, normal and prerequisite columns,
     * leaving out any column equal to "None". The "Benefit: " and "Benefits: " prefixes are
     * removed from the benefit first.
     */
    public void importEdition0FeatPage(SQLiteDatabase db, int limit, int offset) {
        Cursor feat = queryEdition0FeatsPage(db, limit, offset);
        if (feat.moveToFirst()) {
            for (int i=0; i<feat.getCount(); i++) {
                String ben = Html.fromHtml(feat.getString(2)).toString();
                ben = ben.replace("Benefit: ","");
                ben = ben.replace("Benefits: ","");
                Boolean available = false;
                Boolean special = false;
                String b = feat.getString(3);
                if (!b.equals("None")) {
                    ben = ben + b + System.getProperty("line.separator");
                    special = true;
                }
                b = feat.getString(4);
                if (!b.equals("None")) {
                    // special and available only decide the blank lines between sections. The
                    // blank line before the prerequisite depends only on whether the normal text
                    // was added, not on the special text.
                    if (special)
                        ben = ben + System.getProperty("line.separator");
                    ben = ben + context.getString(R.string.feat_normal)+System.getProperty("line.separator")+b+System.getProperty("line.separator");
                    available = true;
                }
                b = feat.getString(5);
                if (!b.equals("None")) {
                    if (available)
                        ben = ben + System.getProperty("line.separator");
                    ben = ben + context.getString(R.string.feat_prerequisite)+System.getProperty("line.separator")+b+System.getProperty("line.separator");
                }

                String type = feat.getString(1);
                // A type containing "Meta" sets the first flag of insertTalento and clears the
                // second, and any other type does the opposite. Column 6 is passed as an integer.
                Boolean metamagia = type.contains("Meta");

                cdb.insertTalento(feat.getString(0), ben, metamagia, !metamagia, false, -1, "",feat.getInt(6), false, edition, edition0Source);
                feat.moveToNext();
            }
        }
        feat.close();
    }

    /**
     * Turns one page of edition 0 spell rows into spells and then links each spell to its classes
     * or domains. Columns are read by position, so the order of the select list in querySpellsPage
     * must not change.
     */
    public void importSpellPage(SQLiteDatabase db, int limit, int offset) {
        Cursor spell = querySpellsPage(db, limit, offset);
        if (spell.moveToFirst()) {
            for (int i=0; i<spell.getCount(); i++) {
                // Column 28 is _id, and the rows with _id 6 or 665 are skipped. The cursor still
                // advances after them.
                if (spell.getInt(28) != 6 && spell.getInt(28) != 665) {
                    boolean c = false;
                    // Column 11 containing "Yes" anywhere sets the boolean passed to insertSpell.
                    if (spell.getString(11).contains("Yes"))
                        c = true;
                    String cast = spell.getString(4);
                    if (cast.equalsIgnoreCase("None") || cast.equalsIgnoreCase("See text"))
                        cast = "";
                    else
                        cast = cast + "";
                    String range = spell.getString(5);
                    if (range.equalsIgnoreCase("None") || range.equalsIgnoreCase("See text"))
                        range = "";
                    else
                        range = range + "";
                    String target = spell.getString(6);
                    if (target.equalsIgnoreCase("None") || target.equalsIgnoreCase("See text"))
                        target = "";
                    else
                        target = target + "";
                    String effect = spell.getString(7);
                    // Column 7 is joined onto the column 6 text with "; " unless the two are equal
                    // ignoring case, or column 7 is "None" or "See text".
                    if (!effect.equalsIgnoreCase(spell.getString(6)) && !effect.equalsIgnoreCase("None") && !effect.equalsIgnoreCase("See text")) {
                        if (!target.equals(""))
                            target += "; ";
                        target += effect;
                    }
                    String duration = spell.getString(9);
                    if (duration.equalsIgnoreCase("None") || duration.equalsIgnoreCase("See text"))
                        duration = "";
                    else
                        duration = duration + "";
                    String saving = spell.getString(10);
                    // Unlike the other columns, "None" is kept here as it is, and only "See text"
                    // is cleared.
                    if (saving.equalsIgnoreCase("See text"))
                        saving = "";
                    else
                        saving = saving + "";
                    String mainclass = spell.getString(1);
                    String sub = spell.getString(23);
                    // Column 23 is appended in parentheses unless it is "None" or "See text", so
                    // "X" with "Y" becomes "X (Y)".
                    if (!sub.equalsIgnoreCase("None") && !sub.equalsIgnoreCase("See text"))
                        mainclass = mainclass + " (" + sub + ")";
                    String needed = spell.getString(3);
                    if (needed.equalsIgnoreCase("None") || needed.equalsIgnoreCase("See text"))
                        needed = "";
                    else {
                        boolean v = false;
                        // The component text is reduced to ";"-joined codes in a fixed order. For
                        // example, "V, S, M" gives V, S and M, so "V;S;M". "V, S, F/DF" matches V,
                        // ", S", "F/" and DF, giving "V;S;F;D".
                        if (needed.contains("V,") || needed.contains("V ") || needed.equals("V"))
                            v = true;
                        boolean s = false;
                        if (needed.contains("S,") || needed.contains(", S") || needed.equals("S"))
                            s = true;
                        boolean m = false;
                        if (needed.contains("M,") || needed.contains("M/") || needed.contains(", M") || needed.equals("M"))
                            m = true;
                        boolean f = false;
                        if (needed.contains("F,") || needed.contains("F/") || needed.contains(", F") || needed.equals("F"))
                            f = true;
                        boolean dfs = false;
                        if (needed.contains("DF"))
                            dfs = true;
                        boolean xp = false;
                        if (needed.contains("XP"))
                            xp = true;
                        needed = "";
                        if (v)
                            needed += "V";
                        if (s) {
                            if (!needed.equals(""))
                                needed += ";";
                            needed += "S";
                        }
                        if (m) {
                            if (!needed.equals(""))
                                needed += ";";
                            needed += "M";
                        }
                        if (f) {
                            if (!needed.equals(""))
                                needed += ";";
                            needed += "F";
                        }
                        if (dfs) {
                            if (!needed.equals(""))
                                needed += ";";
                            needed += "D";
                        }
                        if (xp) {
                            if (!needed.equals(""))
                                needed += ";";
                            needed += "X";
                        }
                    }
                    String descriptor = spell.getString(24);
                    // Any descriptor that contains "text" is cleared, not only the exact value
                    // "See text".
                    if (descriptor.equalsIgnoreCase("None") || descriptor.contains("text"))
                        descriptor = "";
                    else
                        descriptor = descriptor + "";
                    String material = spell.getString(22);
                    if (material.equalsIgnoreCase("None") || material.equalsIgnoreCase("See text"))
                        material = "";
                    else {
                        material += System.getProperty("line.separator");
                    }
                    String area = spell.getString(8);
                    // Column 8 goes in square brackets when column 22 already added text, and is
                    // added bare when it did not.
                    if (!(area.equalsIgnoreCase("None") || area.equalsIgnoreCase("See text"))) {
                        if (!material.equals(""))
                            material += "[" + area + "]";
                        else
                            material += area;
                        material += System.getProperty("line.separator");
                    }
                    String text = spell.getString(12);
                    if (!material.equals(""))
                        material += System.getProperty("line.separator");
                    String stringDescription = material + Html.fromHtml(text);
                    stringDescription += System.getProperty("line.separator");
                    // Collects the twelve extra text columns. Each value that is not "None" and
                    // has not already appeared earlier in the array, ignoring case, is added once
                    // under the other-requirements label.
                    String[] altre = {spell.getString(13), spell.getString(14), spell.getString(15), spell.getString(16), spell.getString(17), spell.getString(18), spell.getString(19), spell.getString(20),
                            spell.getString(21), spell.getString(25), spell.getString(26), spell.getString(27)};
                    String acc = "";
                    for (int count = 0; count < 12; count++) {
                        if (!altre[count].equalsIgnoreCase("None")) {
                            boolean ripetuta = false;
                            for (int j = 0; j < count; j++) {
                                if (altre[j].equalsIgnoreCase(altre[count]))
                                    ripetuta = true;
                            }
                            if (!ripetuta)
                                acc += altre[count] + System.getProperty("line.separator");
                        }
                    }
                    if (!acc.equals(""))
                        stringDescription += context.getString(R.string.spell_other_requirements) + System.getProperty("line.separator") + acc;
                    int idSpell = cdb.insertSpell(spell.getString(0), stringDescription, c, cast, range, target, duration, saving, "", "", "", "" + AppUtils.getDefaultColor(context), mainclass, needed, descriptor, false, edition, edition0Source);
                    String classAndCircle = spell.getString(2);
                    if (!classAndCircle.equalsIgnoreCase("None")) {
                        // The level text has the form "A/B 3, C 4". This produces links A 3, B 3
                        // and C 4, each made with powerPoints 0. A piece with no space makes
                        // singola[1] out of range and throws.
                        String[] classiCerchi = classAndCircle.split(", ");
                        for (int countClassiCerchi = 0; countClassiCerchi < classiCerchi.length; countClassiCerchi++) {
                            String[] singola = classiCerchi[countClassiCerchi].split(" ");
                            int cerchio = Integer.parseInt(singola[1]);
                            if (singola[0].contains("/")) {
                                String[] doppia = singola[0].split("/");
                                for (int countDoppia = 0; countDoppia < doppia.length; countDoppia++) {
                                    linkSpellToClass(db, cdb, idSpell, doppia[countDoppia], cerchio, 0);
                                }
                            } else
                                linkSpellToClass(db, cdb, idSpell, singola[0], cerchio, 0);
                        }
                    }
                }
                spell.moveToNext();
            }
        }
        spell.close();
    }

    /**
     * Turns one page of power rows into edition 0 spells. It then links each one to its classes,
     * with a power point value taken from column 18 through parseLevels.
     */
    public void importPowerPage(SQLiteDatabase db, int limit, int offset) {
        Cursor power = queryPowersPage(db, limit, offset);
        if (power.moveToFirst()) {
            for (int i=0; i<power.getCount(); i++) {
                boolean c = false;
                if (power.getString(12).contains("Yes"))
                    c = true;
                // Columns are read by position in queryPowersPage's select list. In most of these
                // columns a lowercase "see text" inside the value is also removed.
                String range = power.getString(5);
                if (range.equalsIgnoreCase("None") || range.equalsIgnoreCase("See spell text"))
                    range = "";
                else
                    range = range.replace("see text", "") + "";
                String duration = power.getString(6);
                if (duration.equalsIgnoreCase("None") || duration.equalsIgnoreCase("See text"))
                    duration = "";
                else
                    duration = duration.replace("see text", "") + "";
                String target = power.getString(7);
                if (target.equalsIgnoreCase("None") || target.equalsIgnoreCase("See text"))
                    target = "";
                else
                    target = target.replace("see text", "") + "";
                String effect = power.getString(8);
                if (!effect.equalsIgnoreCase(power.getString(7)) && !effect.equalsIgnoreCase("None") && !effect.equalsIgnoreCase("See text")) {
                    if (!target.equals(""))
                        target += "; ";
                    target += effect.replace("see text", "");
                }
                String saving = power.getString(10);
                if (saving.equalsIgnoreCase("None") || saving.equalsIgnoreCase("See text"))
                    saving = "";
                else
                    saving = saving.replace("see text", "") + "";
                String resistance = power.getString(11);
                if (resistance.equalsIgnoreCase("See text"))
                    resistance = "";
                else
                    resistance = resistance.replace("see text", "") + "";
                String mainclass = power.getString(1);
                String sub = power.getString(2);
                if (!sub.equalsIgnoreCase("None") && !sub.equalsIgnoreCase("See text"))
                    mainclass = mainclass + " (" + sub + ")";
                String needed = power.getString(4);
                // Column 4 becomes the single code "X" when it has any value other than "None".
                // The same column is added again under the other-requirements label a few steps
                // later.
                if (needed.equalsIgnoreCase("None"))
                    needed = "";
                else
                    needed = "X";
                String descriptor = power.getString(17);
                if (descriptor.equalsIgnoreCase("None") || descriptor.contains("text"))
                    descriptor = "";
                else
                    descriptor = descriptor + "";
                String material = power.getString(13);
                if (material.equalsIgnoreCase("None") || material.equalsIgnoreCase("See text"))
                    material = "";
                else {
                    material += System.getProperty("line.separator");
                }
                String focus = power.getString(16);
                if (!(focus.equalsIgnoreCase("None") || focus.equalsIgnoreCase("See text"))) {
                    // Column 16 is always wrapped in square brackets, while column 9 is wrapped
                    // only when text already precedes it.
                    material += "[" + focus.replace("; see text", "") + "]";
                    material += System.getProperty("line.separator");
                }
                String area = power.getString(9);
                if (!(area.equalsIgnoreCase("None") || area.equalsIgnoreCase("See text"))) {
                    if (!material.equals(""))
                        material += "[" + area.replace("; see text", "") + "]";
                    else
                        material += area;
                    material += System.getProperty("line.separator");
                }
                String text = power.getString(14);
                if (!material.equals(""))
                    material += System.getProperty("line.separator");
                String stringDescription = material + Html.fromHtml(text);
                String discipline = power.getString(4);
                if (!discipline.equalsIgnoreCase("None"))
                    stringDescription = stringDescription + context.getString(R.string.spell_other_requirements) + System.getProperty("line.separator") + discipline + System.getProperty("line.separator") + System.getProperty("line.separator");
                String focusCost = power.getString(15);
                if (!(focusCost.equalsIgnoreCase("None") || focusCost.equalsIgnoreCase("See text")))
                    stringDescription = stringDescription + Html.fromHtml(focusCost);

                // A name that already exists as a spell in edition 0 is only logged. The power is
                // still inserted as a separate spell.
                Integer cpc = cdb.findSpellId(power.getString(0), edition, null);
                if (cpc!=null)
                    Log.d("--------->", "POTERE DOPPIO: "+power.getString(0)+", EDIZIONE "+edition);
                int idSpell = cdb.insertSpell(power.getString(0), stringDescription, c, range, duration, target, saving, resistance, "", "", "", "" + AppUtils.getDefaultColor(context), mainclass, needed, descriptor, false, edition, edition0Source);
                String classAndCircle = power.getString(3);
                // The level pieces and the parsed power point values are consumed in the same
                // order. For example, "A/B 5, C 3" gives the values [5, 5, 3], so A, B and C get
                // 5, 5 and 3.
                Integer[] circles2 = parseLevels(power.getString(18));
                if (!classAndCircle.equalsIgnoreCase("None")) {
                    String[] classiCerchi = classAndCircle.split(", ");
                    int conteggio2 = 0;
                    for (int countClassiCerchi = 0; countClassiCerchi < classiCerchi.length; countClassiCerchi++) {
                        // Each piece is split into everything but its last two characters and its
                        // last character alone. "C 3" gives the name "C" and the level 3.
                        String letta = classiCerchi[countClassiCerchi].substring(0, classiCerchi[countClassiCerchi].length() - 2);
                        String numero = classiCerchi[countClassiCerchi].substring(classiCerchi[countClassiCerchi].length() - 1);
                        int cerchio = Integer.parseInt(numero);
                        if (letta.contains("/")) {
                            String[] doppia = letta.split("/");
                            for (int counterDoppia = 0; counterDoppia < doppia.length; counterDoppia++)
                                if (circles2.length > conteggio2) {
                                    linkSpellToClass(db, cdb, idSpell, doppia[counterDoppia], cerchio, circles2[conteggio2]);
                                    conteggio2++;
                                } else
                                    linkSpellToClass(db, cdb, idSpell, doppia[counterDoppia], cerchio, circles2[0]);
                        } else if (circles2.length > conteggio2) {
                            linkSpellToClass(db, cdb, idSpell, letta, cerchio, circles2[conteggio2]);
                            conteggio2++;
                        } else
                            linkSpellToClass(db, cdb, idSpell, letta, cerchio, circles2[0]);

                    }
                }
                power.moveToNext();
            }
        }
        power.close();
    }

    /**
     * Parses the power point text into one value per class link. The piece "A/B 5" adds 5 twice,
     * once for each name separated by "/", matching how importPowerPage expands the same names.
     */
    private Integer[] parseLevels(String allClasses) {
        List<Integer> levels = new ArrayList<>();
        // Both markers are removed before splitting, so "A 5, XP" parses like "A 5".
        allClasses = allClasses.replace(", XP","");
        allClasses = allClasses.replace("; see text","");
        if (allClasses.contains(",")) {
            String[] everyClass = allClasses.split(", ");
            for (int j = 0; j < everyClass.length; j++) {
                // Only the last character of each piece is parsed as the value.
                String[] oneClass = {everyClass[j].substring(0, everyClass[j].length() - 2), everyClass[j].substring(everyClass[j].length() - 1)};
                if (oneClass[0].contains("/")) {
                    String[] double2 = oneClass[0].split("/");
                    for (int k = 0; k < double2.length; k++) {
                        levels.add(Integer.parseInt(oneClass[1]));
                    }
                } else {
                    levels.add(Integer.parseInt(oneClass[1]));
                }
            }
        }
        else {
            // Text without a comma is parsed as a whole. For example, "7" gives [7], and any other
            // text makes parseInt throw.
            levels.add(Integer.parseInt(allClasses));
        }
        return (Integer[])levels.toArray(new Integer[levels.size()]);
    }

    /**
     * Links a spell to a class type found by name, trying the bundled class table first and then
     * the domain table. A name found in neither is logged and skipped.
     */
    public void linkSpellToClass(SQLiteDatabase db, CharacterDatabase cdb, int incantesimoId, String classname, int cerchio, int powerPoints) {
        boolean domain = false;
        int classeMagico = findClassId(db, classname);
        if (classeMagico == -1) {
            classeMagico = findDomainId(db, classname);
            // A name missing from the class table is looked up as a domain, and the domain flag
            // then changes how findTipoPgId matches the id. The edition passed to findTipoPgId is
            // always 0.
            domain = true;
        }
        if (classeMagico == -1) {
            Log.d("------->", classname + " non trovato nè come classe nè come dominio");
            return;
        }
        int tppkId = cdb.findTipoPgId(classeMagico, domain, 0);
        if (tppkId == -1)
            Log.d("------->","ERRORE su magia n."+incantesimoId+", CLASSE "+classname+" id contenuto:"+classeMagico+", tppk "+tppkId+" e circolo "+cerchio);
        else
            cdb.insertClassSpell(incantesimoId, tppkId, cerchio, powerPoints, true);
    }


    /**
     * Matches with SQLite LIKE, which for ASCII text ignores case, and any % or _ in the name acts
     * as a wildcard. Returns the _id of the first matching row, or -1 when there is none.
     */
    public int findClassId(SQLiteDatabase db, String className) {
        Cursor c = db.rawQuery("select _id from class where name like ?", new String[]{className});
        if (c.moveToFirst()) {
            int val = c.getInt(0);
            c.close();
            return val;
        }
        c.close();
        return -1;
    }

    /**
     * Same lookup as findClassId but against the domain table, returning -1 when no row matches.
     */
    public int findDomainId(SQLiteDatabase db, String domainName) {
        Cursor c = db.rawQuery("select _id from domain where name like ?", new String[]{domainName});
        if (c.moveToFirst()) {
            int val = c.getInt(0);
            c.close();
            return val;
        }
        c.close();
        return -1;
    }

    /**
     * Selects every class whose type text contains "Prestige", in the order SQLite returns them.
     */
    public Cursor queryPrestigeClasses(SQLiteDatabase db) {
        Cursor results = db.rawQuery("select _id, name, spell_type from class where type like '%Prestige%'", null);
        return results;
    }

    public Cursor querySkillsEdition1(SQLiteDatabase db) {
        Cursor results = db.rawQuery("select name, description, key_ability from skill where edizione = 1", null);
        return results;
    }

    public Cursor querySkillsEdition0(SQLiteDatabase db) {
        Cursor results = db.rawQuery("select name, description, skill_check, action, special, untrained, restriction, try_again, key_ability, trained from skill where edizione = 0", null);
        return results;
    }

    /**
     * importSpellPage reads this result by column position, so adding or moving a column here
     * shifts every index it uses. The integers limit and offset are joined into the SQL text
     * directly.
     */
    public Cursor querySpellsPage(SQLiteDatabase db, int limit, int offset) {
        Cursor results = db.rawQuery("select name, school, level, components, casting_time, range, target, area, effect, duration, saving_throw, spell_resistance, description, verbal_components, xp_cost, focus, arcane_focus, wizard_focus, sorcerer_focus, bard_focus, cleric_focus, druid_focus, short_description, subschool, descriptor, material_components, arcane_material_components, focus, _id from spell limit " + limit + " offset " + offset, null);
        return results;
    }

    /**
     * importItemPage reads these columns by position: 0 _id, 1 edizione, 2 name, and so on up to 7
     * aura.
     */
    public Cursor queryItemsPage(SQLiteDatabase db, int limit, int offset) {
        Cursor results = db.rawQuery("select _id, edizione, name, category, weight, full_text, special_ability, aura from item limit " + limit + " offset " + offset, null);
        return results;
    }

    /**
     * importPowerPage reads this result by column position, so the order of the select list has to
     * stay in step with its indexes.
     */
    public Cursor queryPowersPage(SQLiteDatabase db, int limit, int offset) {
        Cursor results = db.rawQuery("select name, discipline, subdiscipline, level, xp_cost, manifesting_time, range, target, area, effect, duration, saving_throw, power_resistance, short_description, description, augment, display, descriptor, power_points, _id from power limit " + limit + " offset " + offset, null);
        return results;
    }

    public Cursor queryEdition1FeatsPage(SQLiteDatabase db, int limit, int offset) {
        Cursor results = db.rawQuery("select name, benefit, prerequisite from feat where edizione = 1 limit " + limit + " offset " + offset, null);
        return results;
    }

    /**
     * importEdition0FeatPage reads the columns name through malus by positions 0 to 6.
     */
    public Cursor queryEdition0FeatsPage(SQLiteDatabase db, int limit, int offset) {
        Cursor results = db.rawQuery("select name, type, benefit, special, normal, prerequisite, malus from feat where edizione = 0 limit " + limit + " offset " + offset, null);
        return results;
    }

    /**
     * Returns every domain row. importDomains decides how to link each domain by its position in
     * this result, so the row order matters.
     */
    public Cursor queryDomains(SQLiteDatabase db) {
        Cursor results = db.rawQuery("select _id, name from domain",null);
        return results;
    }
}
