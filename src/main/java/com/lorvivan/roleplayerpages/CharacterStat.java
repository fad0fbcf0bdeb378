/*
 * CharacterStat holds one character-sheet statistic: its key, position, texts, formula, an
 * optional list of extra entries, active effects and flags, and it is Serializable. Static tables
 * map stat keys to Android string resources and default dice formulas, and the static lookups fall
 * back to generic strings or null when a key is missing. getEntries puts a CategoryItem wrapping
 * this stat first, followed by the stored entries. computeValue evaluates those entries' formulas
 * and combines the results by mode, while buildSummary and buildBonusSummary turn them into
 * display text plus a count. buildResultRow picks buildInfoRow or buildDetail depending on the
 * sheet's advanced mode.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

class CharacterStat implements Serializable {
    /**
     * Key used for label lookups, for sheet bonus queries and for the column index taken from
     * ALL_STAT_KEYS.
     */
    private String statKey;
    /**
     * Passed as the roll index when formulas are evaluated, and as the row identifier for the
     * database update in fixSingleBase.
     */
    private int index;
    private int rank;
    private String displayName;
    private String subtitle;
    private String description;
    private String notes;
    private String prefix;
    /**
     * Formula text returned by getFormulaOr; a blank value makes callers use their fallback, such
     * as "0" for the base row.
     */
    private String formulaKey;
    /**
     * Extra CategoryItem entries that getEntries appends after the wrapping item; null until
     * initBonusList, addEntry or addEntries creates the list.
     */
    private ArrayList bonuses;
    /**
     * Flat value from the constructor's damageDie argument; computeValue adds it when bonuses
     * apply, the usage row shows it, and a nonzero value sets hidden in buildDetail.
     */
    private int bonus;
    private String displayKey;
    /**
     * Effect list whose elements are read both as Bonus2 (for visibility) and as ActiveEffect (for
     * the value) by sumActiveBonuses.
     */
    private ArrayList effects;
    /**
     * Returned by isUsed whatever sheet is passed; it decides whether buildSummary adds the
     * proficiency bonus.
     */
    private boolean used;
    private boolean enabled;
    private byte[] data;
    /**
     * Set once in the constructor from isUserStat, so it is false only for keys listed in
     * PREFERENCE_KEYS.
     */
    private boolean marked;
    private boolean ready = false;

    //lists
    public static final ArrayList ALL_STAT_KEYS = new ArrayList() {{
        // Order matters: indexOfStat returns the position in this list, and buildResultRow writes
        // it as the row's first column, e.g. "life" gives 0, "hit_dice" 17 and "exp_cur" 27.
        add("life");
        add("power");
        add("initiative");
        add("attacks");
        add("strength");
        add("dexterity");
        add("constitution");
        add("intelligence");
        add("wisdom");
        add("charisma");
        add("fortitude");
        add("reflex");
        add("will");
        add("spell_resist");
        add("armor_class");
        add("proficiency");
        add("damage");
        add("hit_dice");
        add("strength_save");
        add("dexterity_save");
        add("constitution_save");
        add("intelligence_save");
        add("wisdom_save");
        add("charisma_save");
        add("death_saves");
        add("passive_wisdom");
        add("exp_max");
        add("exp_cur");
    }};
    /**
     * Main label table for getStatLabel. It also covers keys outside ALL_STAT_KEYS, and the save
     * keys here map to the plain ability names, which getSaveLabel overrides through
     * SAVE_LABEL_IDS.
     */
    public static final HashMap STAT_LABEL_IDS = new HashMap() {{
        put("life", R.string.life);
        put("power", R.string.power);
        put("initiative", R.string.initiative);
        put("attacks", R.string.attacks);
        put("strength", R.string.strength);
        put("dexterity", R.string.dexterity);
        put("constitution", R.string.constitution);
        put("intelligence", R.string.intelligence);
        put("wisdom", R.string.wisdom);
        put("charisma", R.string.charisma);
        put("fortitude", R.string.fortitude);
        put("reflex", R.string.reflex);
        put("will", R.string.will);
        put("spell_resist", R.string.spellresistance);
        put("armor_class", R.string.armorclass);
        put("proficiency", R.string.proficiency);
        put("damage", R.string.damage);
        put("hit_dice", R.string.hit_dice);
        put("strength_save", R.string.strength);
        put("dexterity_save", R.string.dexterity);
        put("constitution_save", R.string.constitution);
        put("intelligence_save", R.string.intelligence);
        put("wisdom_save", R.string.wisdom);
        put("charisma_save", R.string.charisma);
        put("death_saves", R.string.death_saves);
        put("passive_wisdom", R.string.passive_wisdom);
        put("exp_max", R.string.experience);
        put("exp_cur", R.string.experience);
        put("current_life", R.string.damage_taken);
        put("current_power", R.string.power_consumed);
        put("baseattack_max", R.string.base_attack_max);
        put("baseattack_min", R.string.base_attack_min);
        put("modifiedattack_max", R.string.modified_attack_max);
        put("modifiedattack_min", R.string.modified_attack_min);
        put("modifiedcurrentlife", R.string.damage_taken_modif);
        put("modifiedcurrentpower", R.string.power_consumed_modif);
        put("nominal_strength", R.string.strength_nominal);
        put("nominal_dexterity", R.string.dexterity_nominal);
        put("nominal_constitution", R.string.constitution_nominal);
        put("nominal_intelligence", R.string.intelligence_nominal);
        put("nominal_wisdom", R.string.wisdom_nominal);
        put("nominal_charisma", R.string.charisma_nominal);
        put("pgdice_last_spell_level", R.string.dice_last_spell_level_name);
        put("pgdice_last_spell_slot", R.string.dice_last_spell_slot_name);
        put("pgdice_last_power_cost", R.string.dice_last_power_cost_name);
        put("pgdice_last_power_consumed", R.string.dice_last_power_consumed_name);
    }};
    /**
     * getSaveLabel checks this table first, so the six save keys get their own labels and every
     * other key falls through to STAT_LABEL_IDS.
     */
    public static final HashMap SAVE_LABEL_IDS = new HashMap() {{
        put("strength_save", R.string.strength_save);
        put("dexterity_save", R.string.dexterity_save);
        put("constitution_save", R.string.constitution_save);
        put("intelligence_save", R.string.intelligence_save);
        put("wisdom_save", R.string.wisdom_save);
        put("charisma_save", R.string.charisma_save);
    }};
    /**
     * Read only when getStatLabel is called with levelUp true; any key not listed here still uses
     * STAT_LABEL_IDS.
     */
    public static final HashMap LEVEL_UP_LABEL_IDS = new HashMap() {{
        put("exp_max", R.string.level_up_xp_short);
    }};
    /**
     * Source for getTitleLabel; a key that is not listed yields null.
     */
    public static final HashMap POWER_LABEL_IDS = new HashMap() {{
        put("exp_max", R.string.experience_max_text);
        put("power", R.string.power_subtitle);
        put("current_power", R.string.power_subtitle);
    }};
    /**
     * Starts empty, so getAltLabel returns null for every key until entries are put here.
     */
    public static final HashMap ROLES_LABEL_IDS = new HashMap() {{}};
    /**
     * Labels for getBaseValueLabel; unlisted keys get the generic base_value string.
     */
    public static final HashMap BASE_LABEL_IDS = new HashMap() {{
        put("damage", R.string.base_damage);
        put("attacks", R.string.base_attack);
        put("exp_max", R.string.level_up_xp_short);
        put("exp_cur", R.string.level_up_xp_short);
        put("death_saves", R.string.death_successes);
    }};
    /**
     * Labels for getConsumedLabel; unlisted keys, including null, get the generic consumed string.
     */
    public static final HashMap CONSUMED_LABEL_IDS = new HashMap() {{

        put("life", R.string.damage_taken);
        put("current_life", R.string.damage_taken);
        put("exp_max", R.string.stat_name_experience_cur);
        put("exp_cur", R.string.stat_name_experience_cur);
    }};
    /**
     * Labels for getModifierLabel; only death_saves differs from the generic modifier string.
     */
    public static final HashMap MODIFIER_LABEL_IDS = new HashMap() {{
        put("death_saves", R.string.death_failures);
    }};
    /**
     * Keys that isUserStat reports as non-user stats; the constructor stores that result in
     * marked.
     */
    public static final ArrayList PREFERENCE_KEYS = new ArrayList() {{
        add("pgprefs_datacreazione");
        add("pgprefs_maxweight");
        add("pgdice_last_power_consumed");
        add("pgdice_last_power_cost");
        add("pgdice_last_spell_slot");
        add("pgdice_last_spell_level");
    }};
    /**
     * Ability keys for isAbilityKey; in buildSummary an ability gets no proficiency bonus and
     * turns on appendBonuses.
     */
    public static final ArrayList ABILITY_KEYS = new ArrayList() {{
        add("strength");
        add("dexterity");
        add("constitution");
        add("intelligence");
        add("wisdom");
        add("charisma");
    }};
    public static final ArrayList ABILITY_AND_ATTACK_KEYS = new ArrayList() {{
        add("strength");
        add("dexterity");
        add("constitution");
        add("intelligence");
        add("wisdom");
        add("charisma");
        add("attacks");
        add("passive_wisdom");
    }};
    /**
     * allowsEmptyValue is false for these keys, so buildDetail returns null instead of "0" when
     * their summary is empty.
     */
    public static final ArrayList NO_BASE_VALUE_KEYS = new ArrayList() {{
        add("power");
        add("current_power");
        add("exp_max");
        add("exp_cur");
    }};
    /**
     * buildBonusSummary drops entries whose value text is "0" only for these keys.
     */
    public static final ArrayList XP_KEYS = new ArrayList() {{
        add("exp_max");
        add("exp_cur");
    }};
    /**
     * Joined into text by buildAttacksText.
     */
    public static final ArrayList ATTACK_KEYS = new ArrayList() {{
        add("attacks");
    }};
    public static final ArrayList SHEET_KEYS = new ArrayList() {{
        add("strength");
        add("dexterity");
        add("constitution");
        add("intelligence");
        add("wisdom");
        add("charisma");
        add("damage");
        add("hit_dice");
        add("initiative");
        add("fortitude");
        add("reflex");
        add("will");
        add("spell_resist");
        add("armor_class");
        add("strength_save");
        add("dexterity_save");
        add("constitution_save");
        add("intelligence_save");
        add("wisdom_save");
        add("charisma_save");
        add("passive_wisdom");
        add("life");
        add("power");
        add("proficiency");
    }};
    /**
     * getFormula checks this table before looking at listKey. The armor_class formula joins two
     * DiceSlice pieces with DiceFormula.join, one tied to a stat key and one with none.
     */
    public static final HashMap INITIATIVE_FORMULAS = new HashMap() {{
        put("initiative", DiceSlice.formatFormula(2, 0, 1, 0, "dexterity"));
        put("armor_class", DiceFormula.join(DiceSlice.formatFormula(1, 0, 1, 10, null), DiceSlice.formatFormula(2, 0, 1, 0, "dexterity")));
    }};
    /**
     * Default formulas that getFormula returns when listKey is 0.
     */
    public static final HashMap SAVE_FORMULAS = new HashMap() {{
        put("fortitude", DiceSlice.formatFormula(2, 0, 1, 0, "constitution"));
        put("reflex", DiceSlice.formatFormula(2, 0, 1, 0, "dexterity"));
        put("will", DiceSlice.formatFormula(2, 0, 1, 0, "wisdom"));
    }};
    /**
     * Default formulas that getFormula returns when listKey is 1; passive_wisdom joins two pieces,
     * as armor_class does.
     */
    public static final HashMap MODIFIER_FORMULAS = new HashMap() {{
        put("passive_wisdom", DiceFormula.join(DiceSlice.formatFormula(1, 0, 1, 10, null), DiceSlice.formatFormula(2, 0, 1, 0, "wisdom")));
        put("strength_save", DiceSlice.formatFormula(2, 0, 1, 0, "strength"));
        put("dexterity_save", DiceSlice.formatFormula(2, 0, 1, 0, "dexterity"));
        put("constitution_save", DiceSlice.formatFormula(2, 0, 1, 0, "constitution"));
        put("intelligence_save", DiceSlice.formatFormula(2, 0, 1, 0, "intelligence"));
        put("wisdom_save", DiceSlice.formatFormula(2, 0, 1, 0, "wisdom"));
        put("charisma_save", DiceSlice.formatFormula(2, 0, 1, 0, "charisma"));
    }};

    public static String getConsumedLabel(Context ctx, String key) { return ctx.getString(CONSUMED_LABEL_IDS.containsKey(key) ? ((Integer)CONSUMED_LABEL_IDS.get(key)).intValue() : R.string.consumed); }

    public static boolean isAbilityKey(String statKey) { return ABILITY_KEYS.contains(statKey); }

    public static String getModifierLabel(Context ctx, String key) { return ctx.getString(MODIFIER_LABEL_IDS.containsKey(key) ? ((Integer)MODIFIER_LABEL_IDS.get(key)).intValue() : R.string.modifier); }

    /**
     * A key missing from the chosen table makes get return null, and unboxing that throws; the
     * catch turns it, or a missing resource, into a null result.
     */
    public static String getStatLabel(Context ctx, String key, boolean levelUp) { try { return (levelUp && LEVEL_UP_LABEL_IDS.containsKey(key)) ? ctx.getString(((Integer)LEVEL_UP_LABEL_IDS.get(key)).intValue()) : ctx.getString(((Integer)STAT_LABEL_IDS.get(key)).intValue()); } catch(Exception e) { return null; } }

    /**
     * Each key goes through getSaveLabel, so save keys get save labels and the others get stat
     * labels. The result keeps the order and size of keys, with null for unknown keys.
     */
    public static ArrayList<String> getStatLabels(Context ctx, ArrayList<String> keys) { ArrayList<String> result=new ArrayList(keys.size()); for (String key : keys) result.add(getSaveLabel(ctx, key)); return result; }

    /**
     * Any key not in PREFERENCE_KEYS counts as a user stat, including keys that are in no table at
     * all.
     */
    public static boolean isUserStat(String key) { return !PREFERENCE_KEYS.contains(key); }

    public static String buildAttacksText() { return Utils.joinStringList(ATTACK_KEYS, true); }

    /**
     * Blank keys give null. The ability check runs before the saving-throw check, so a key that
     * matches both gets 9, one that matches only the saving-throw check gets 10, and any other key
     * gives null.
     */
    public static Integer getDieSizeFor(String key) {
        if (!Utils.hasNonBlankText(key)) return null;
        int dieSize;
        if (AbilityStatPicker.isAbility(key)) dieSize = 9; else if (PowerCostMatcher.isSavingThrow(key)) dieSize = 10; else return null;
        return Integer.valueOf(dieSize);
    }

    /**
     * Plain integers are parsed directly, e.g. "3" gives 3. Any other text is read as a
     * DiceFormula; if pickBySize(false, true) accepts it, it is bound to the sheet and rolled with
     * the stat stack and this stat's index, otherwise the result is 0.
     */
    private int evaluateValue(String value, Context ctx, CharacterSheet sheet, ArrayList statStack, String ignoredArg) {
        int result;
        try { result = Integer.parseInt(value); } catch (Exception ex) { DiceFormula df=new DiceFormula(value); if (df.pickBySize(false, true)) { df.setSink(sheet); result = df.rollTotal(ctx, false, statStack, ignoredArg, getIndex(), null); } else result = 0; }
        return result;
    }

    /**
     * Walks the entries, skips those removed by the filter flags, resolves each value and builds
     * the joined text in one of three ways: raw value text when skipBase is set, appendBonus when
     * saveKey is blank, or a saved/total ratio otherwise. It returns the summary (or emptyLabel
     * when blank) and a count string.
     */
    private static String[] buildBonusSummary(CharacterSheet sheet, Context ctx, String statKey, String saveKey, String emptyLabel, int rowIndex, ArrayList<CategoryItem> bonuses, int baseValue, int baseGrowth, int baseBonus, int saveBonus, int carryBonus, boolean forcePercent, boolean allowPercent, boolean skipBase, boolean appendBonuses, boolean forceConditional, boolean ignoreDisabled, boolean useSheetForDice) {
        // With more than one entry, baseValue is left out of each ratio total so that it is not
        // counted once per entry.
        boolean stackFormulas=bonuses!=null && bonuses.size() > 1;
        String summary="";
        String countStr="0";
        int matched=0;
        for (CategoryItem item : bonuses) {
            // ignoreDisabled keeps only the entry that wraps the stat itself, and forceConditional
            // keeps only enabled entries.
            if ((ignoreDisabled && !item.isCharacterCategory()) || (forceConditional && !item.isEnabled())) continue;
            if (matched != 0) summary += " • ";
            String valueText = resolveDisplayValue(ctx, item, sheet, rowIndex, useSheetForDice);
            // Null values are skipped; a value of "0" is skipped only for XP keys.
            if (valueText != null && (!valueText.equals("0") || isNotXpKey(statKey))) {
                if (skipBase) summary += valueText; else {
                    if (!Utils.hasNonBlankText(saveKey)) summary = appendBonus(summary, valueText, baseValue + baseGrowth + baseBonus, appendBonuses); else {
                        int diceValue = Utils.parseIntOr(0, valueText);
                        int savedBonus = sheet.getParsedIntValue(saveKey, 0);
                        int growth = baseGrowth + carryBonus;
                        // Example: diceValue 12 from a single entry adds baseValue 2, baseBonus 1
                        // and growth 3 (baseGrowth 0 + carryBonus 3), so total = 18; with
                        // savedBonus 5 and saveBonus 0, savedTotal = 8, giving "8/18" or, with
                        // forcePercent, ceil(800/18) = "45%".
                        int total = diceValue + (stackFormulas ? 0 : baseValue) + baseBonus + growth;
                        int savedTotal = savedBonus + saveBonus + growth;
                        // allowPercent also adds the non-growth part of the total to the saved
                        // side, e.g. 8 + (18 - 3) = 23 in the example above.
                        if (allowPercent) savedTotal += total - growth;
                        // A zero total gives 0 percent, so the division never sees zero.
                        int percent = total != 0 ? (int)Math.ceil((savedTotal * 100.0) / total) : 0;
                        countStr=percent+"";
                        summary =forcePercent ? summary + percent + "%" : summary + savedTotal + "/" + total;
                    }
                }
                matched++;
            }
        }
        // When more than one entry matched, the count is forced to "100" whatever the last percent
        // was.
        if (matched > 1) countStr="100";
        return new String[]{Utils.hasNonBlankText(summary) ? summary : emptyLabel, countStr};
    }

    /**
     * A null or empty list adds nothing. With forcePermanent only visible bonuses are added,
     * otherwise only hidden ones, so the two calls split a list between them.
     */
    private void addBonusRows(CharacterSheet sheet, ArrayList rows, ArrayList bonuses, boolean forcePermanent) {
        if (bonuses != null && bonuses.size() > 0) for (int i = 0; i < bonuses.size(); i++) {
            Bonus2 bonus = (Bonus2) bonuses.get(i);
            if ((forcePermanent && bonus.isVisible()) || (!forcePermanent && !bonus.isVisible())) rows.add(buildBonusRow(bonus, sheet));
        }
    }

    /**
     * A numeric baseValue is summed, e.g. "4" with totalBonus 2 appends "6" and, if appendBonus is
     * set, the formatted modifier of 6. Non-numeric text is kept with a signed suffix: "1d6"
     * becomes "1d6 +2", "1d6 -1", or stays "1d6" when the bonus is 0. A null summary counts as "".
     */
    public static String appendBonus(String summary, String baseValue, int totalBonus, boolean appendBonus) { int bonus; String result=(summary == null) ? "" : summary; try { bonus = Integer.parseInt(baseValue); } catch (NumberFormatException ex) { result = result + baseValue + ((totalBonus != 0) ? ((totalBonus > 0) ? (" +" + totalBonus) : (" " + totalBonus)) : ""); return result; } result += (bonus + totalBonus); if (appendBonus) result = result + " " + SheetActivity.formatModifierText(bonus + totalBonus, 0); return result; }

    /**
     * Only visible effects count; a null list gives 0.
     */
    private int sumActiveBonuses() { if (effects == null) return 0; int sum=0; for (int i = 0; i < effects.size(); i++) if (((Bonus2) effects.get(i)).isVisible()) sum += ((ActiveEffect) effects.get(i)).getPrecomputedValue(); return sum; }

    public static boolean isNotXpKey(String statKey) { return !XP_KEYS.contains(statKey); }

    /**
     * The entry that wraps the stat is always visible and, while the stat is not fixed, marked
     * disabled. The row is rolled at once against the sheet for this stat key and the entry's
     * position, using "0" when the entry has no formula.
     */
    private RollItem buildAttributeRow(CategoryItem item, CharacterSheet sheet) {
        String value=item.getSubtitle(); if (value == null) value = "";
        boolean visible=item.isCharacterCategory() || item.isVisible();
        boolean disabled=item.isCharacterCategory() && isNotFixed();
        return new RollItem(item.getRank(), item.getCategory(), value, item.getPrefix(), item.getFormulaOr("0"), (String) null, item.isEnabled(), visible, false, false, false, false).roll(sheet.getContext(), sheet.getCharacterId(), sheet, getStatKey(), item.getPosition(), isFixed(), disabled);
    }

    public static String getTitleLabel(Context ctx, String key) { try { return ctx.getString(((Integer)POWER_LABEL_IDS.get(key)).intValue()); } catch(Exception e) { return null; } }

    public static String getAltLabel(Context ctx, String key) { try { return ctx.getString(((Integer)ROLES_LABEL_IDS.get(key)).intValue()); } catch(Exception e) { return null; } }

    /**
     * The value column is the bonus's precomputed number as text and the category is
     * "BonusPersonaggi"; the row is built but not rolled, unlike the attribute rows.
     */
    private RollItem buildBonusRow(Bonus2 bonus, CharacterSheet sheet) { return new RollItem(bonus.getBonusPgId(), "BonusPersonaggi", bonus.getName(), bonus.buildNotes(true, true, true, "] ["), bonus.getPrecomputedValue() + "", (String) null, bonus.isVisible(), false, false, false, false, true); }

    /**
     * Example: ("initiative", 1) returns the initiative formula through the first table;
     * ("reflex", 0) finds it in SAVE_FORMULAS; ("reflex", 1) gives null because MODIFIER_FORMULAS
     * has no reflex; any other listKey gives null.
     */
    public static String getFormula(String statKey, int listKey) { try { if (INITIATIVE_FORMULAS.containsKey(statKey)) return (String) INITIATIVE_FORMULAS.get(statKey); if (listKey == 0) return (String) SAVE_FORMULAS.get(statKey); if (listKey == 1) return (String) MODIFIER_FORMULAS.get(statKey); return null; } catch(Exception e) { return null; } }

    /**
     * Unknown keys give -1.
     */
    public static int indexOfStat(String key) { return ALL_STAT_KEYS.indexOf(key); }

    /**
     * Returns null when the item has no formula, and the raw text when pickBySize rejects it. With
     * reuseSheetValue set, the formula is only formatted for display. Otherwise the wrapping entry
     * rolls a total filtered by its own stat key, and other entries roll a simple value with a
     * ParamStore built from their position.
     */
    private static String resolveDisplayValue(Context ctx, CategoryItem item, CharacterSheet sheet, int index, boolean reuseSheetValue) {
        boolean categoryEntry=item.isCharacterCategory();
        String value=item.getFormulaOr(null);
        if (value == null) return null;
        DiceFormula formula=new DiceFormula(value);
        if (formula.pickBySize(false, false)) {
            if (reuseSheetValue) value = formula.toDisplayString(ctx); else {
                if (sheet != null) formula.setSink(sheet);
                if (categoryEntry) { ArrayList filters=new ArrayList(); filters.add(item.getStatKey()); value = formula.rollTotal(ctx, false, filters, (String) null, index, null) + ""; } else { value = formula.rollSimple(ctx, false, index, new ParamStore(item.getPosition(), ctx)) + ""; }
            }
        }
        return value;
    }

    public static String getSaveLabel(Context ctx, String key) { return SAVE_LABEL_IDS.containsKey(key) ? ctx.getString(((Integer)SAVE_LABEL_IDS.get(key)).intValue()) : getStatLabel(ctx, key, false); }

    /**
     * Arguments map by position: value to rank, description to displayName, type to subtitle,
     * detail to description, detail2 to notes, typeKey to formulaKey, extraData to bonuses,
     * damageDie to bonus, label to displayKey and itemList to effects. The prefix starts empty.
     */
    public CharacterStat(int index, String key, int value, String description, String type, String detail, String detail2, String typeKey, ArrayList extraData, int damageDie, String label, ArrayList itemList, boolean flag1, boolean enabled, byte[] data) { statKey = key; this.index = index; rank = value; displayName = description; subtitle = type; this.description = detail; notes = detail2; prefix = ""; formulaKey = typeKey; bonuses = extraData; bonus = damageDie; displayKey = label; effects = itemList; used = flag1; this.enabled = enabled; this.data = data; marked = isUserStat(key); }

    public static String getBaseValueLabel(Context ctx, String key) { return ctx.getString(BASE_LABEL_IDS.containsKey(key) ? ((Integer)BASE_LABEL_IDS.get(key)).intValue() : R.string.base_value); }

    /**
     * This getter and the two that follow return "" instead of null or blank text.
     */
    public String getNotes() { if (Utils.hasNonBlankText(notes)) return notes; return ""; }

    public String getSubtitle() { if (Utils.hasNonBlankText(subtitle)) return subtitle; return ""; }

    public String getDescription() { if (Utils.hasNonBlankText(description)) return description; return ""; }

    public String getLabelOr(String fallback) { return Utils.hasNonBlankText(displayKey) ? displayKey : fallback; }

    /**
     * Advanced mode uses buildInfoRow with an empty description; otherwise buildDetail supplies
     * the row and displayKey becomes the description. Either returning null drops the row.
     * Columns: stat index, name, title, description, hidden, enabled, roll index, count,
     * playerIndex and a trailing "0".
     */
    public String[] buildResultRow(CharacterSheet sheet, int playerIndex) { String description; RollResult info; if (sheet.isAdvancedMode()) { info = buildInfoRow(sheet); if (info == null) return null; description = ""; } else { info = buildDetail(sheet); if (info == null) return null; description = displayKey; } info.description = description; return new String[]{indexOfStat(getStatKey()) + "", displayName, info.title, info.description, info.hidden + "", info.enabled + "", info.index + "", info.count + "", playerIndex + "", "0"}; }

    /**
     * Returns rows only when extra entries exist beyond the wrapping item, and null otherwise; for
     * attacks the entries come sorted in descending order.
     */
    public ArrayList buildEntries(CharacterSheet sheet) { ArrayList items=getEntries(isAttacksKey()); if (items != null && items.size() > 1) { ArrayList rows=new ArrayList(); for (int i = 0; i < items.size(); i++) rows.add(buildAttributeRow((CategoryItem) items.get(i), sheet)); return rows; } return null; }

    /**
     * Gathers rows from three sources in a fixed order: this stat's own effects, then the sheet's
     * stat bonuses, then its save bonuses, each filtered by permanentOnly.
     */
    public ArrayList collectBonuses(CharacterSheet sheet, boolean permanentOnly) { ArrayList result=new ArrayList(); addBonusRows(sheet, result, effects, permanentOnly); addBonusRows(sheet, result, sheet.getStatBonuses(statKey), permanentOnly); addBonusRows(sheet, result, sheet.getSaveBonuses(statKey), permanentOnly); return result; }

    /**
     * The base row appears only when there are no extra entries. The usage row is added here
     * because buildUsageRow returns a new row, and the extra row is null in this class.
     */
    public ArrayList buildDisplayRows(CharacterSheet sheet) { ArrayList rows=new ArrayList(); ArrayList entries=getAllEntries(); if (entries != null && entries.size() == 1) { RollItem baseRow=buildBaseRow(sheet); if (baseRow != null) rows.add(baseRow); } RollItem usageRow=buildUsageRow(sheet); if (usageRow != null) rows.add(usageRow); RollItem extraRow=buildExtraRow(sheet); if (extraRow != null) rows.add(extraRow); return rows; }

    public int getBaseBonus(CharacterSheet sheet) { return sheet.getTotalStatBonus(statKey) + sheet.getTotalSaveBonus(statKey); }

    public int getActiveBonus() { return sumActiveBonuses(); }

    /**
     * Null here, so buildSummary passes a blank saveKey and buildBonusSummary takes the
     * appendBonus path.
     */
    public String getAlternateKey() { return null; }

    public String getPrefix() { return prefix; }

    public String getFormulaOr(String fallback) { return Utils.hasNonBlankText(formulaKey) ? formulaKey : fallback; }

    /**
     * The bonus totals are added only when the sheet is not in advanced mode and forceQuick is
     * set. resetResult skips disabled entries, and without resetOnly only the wrapping entry is
     * evaluated. The statKey parameter hides the field and is passed through as ignoredArg.
     */
    public int computeValue(Context ctx, int mode, ArrayList statStack, String statKey, CharacterSheet sheet, boolean resetResult, boolean forceQuick, boolean resetOnly) {
        boolean noReset=sheet.isAdvancedMode();
        if (!noReset) noReset = !forceQuick;
        Integer result=null;
        ArrayList<CategoryItem> entries=getAllEntries();
        for (CategoryItem entry : entries) {
            if ((resetResult && !entry.isEnabled()) || (!resetOnly && !entry.isCharacterCategory())) continue;
            // Each evaluation gets the caller's stack with this stat's key added, so nested
            // formula rolls receive the chain of stats being computed.
            ArrayList stack=Utils.appendUnique(statStack, getStatKey());
            int dieValue=evaluateValue(entry.getFormulaOr("0"), ctx, sheet, stack, statKey);
            // modes 0 and 1 add up, 2 keeps the highest, 3 the lowest, 4 the last value
            switch(mode) {
                // Example with entry values 3, 5 and 2: modes 0 and 1 give 10, mode 2 gives 5,
                // mode 3 gives 2 and mode 4 gives 2; any other mode leaves the result null.
                case 2: result = result == null ? Integer.valueOf(dieValue) : Integer.valueOf(Math.max(result.intValue(), dieValue)); break;
                case 3: result = result == null ? Integer.valueOf(dieValue) : Integer.valueOf(Math.min(result.intValue(), dieValue)); break;
                case 4: result = Integer.valueOf(dieValue); break;
                default: if (mode != 0 && mode != 1) break;
                    result = result == null ? Integer.valueOf(dieValue) : Integer.valueOf(result.intValue() + dieValue);
            }
        }
        // No evaluated entry, or an unknown mode, returns 0 before any bonus is added.
        if (result == null) return 0;
        int total=result.intValue();
        if (noReset) return total;
        total += getBonus() + getActiveBonus() + getBaseBonus(sheet);
        return total;
    }

    /**
     * Takes the highest entry and skips disabled entries. It evaluates extra entries too, and adds
     * the bonuses unless the sheet is in advanced mode.
     */
    public int computeDefault(Context ctx, ArrayList statStack, String statKey, CharacterSheet sheet) { return computeValue(ctx, 2, statStack, statKey, sheet, true, true, true); }

    public ArrayList getBonusList() { return bonuses; }

    public ArrayList getAllEntries() { return getEntries(false); }

    /**
     * The result always starts with a CategoryItem wrapping this stat, so it has at least one
     * element. For rolls the list is sorted in CategoryItem's natural order and then reversed.
     */
    public ArrayList getEntries(boolean isRoll) { ArrayList result; boolean addRoll=false; if (bonuses != null) { int count=1 + bonuses.size(); addRoll = true; result = new ArrayList(count); } else { result = new ArrayList(1); } result.add(new CategoryItem(this, "Personaggi")); if (addRoll) for (Object child : bonuses) result.add(child); if (isRoll) { Collections.sort(result); Collections.reverse(result); } return result; }

    public void addEffect(ActiveEffect effect) { if (effects == null) initEffects(); effects.add(effect); }

    public String[] getLabels(String fallback) { ArrayList stats=getAllEntries(); String[] result=new String[stats.size()]; int index=0; for (Object stat : stats) { result[index] = ((CharacterStat) stat).getFormulaOr(fallback); index++; } return result; }

    /**
     * The list is created before the add, so the first entry needs no set-up by the caller.
     */
    public void addEntry(CategoryItem child) { if (getBonusList() == null) initBonusList(); bonuses.add(child); }

    /**
     * The list is created even when children is null, so the stat ends up with an empty, non-null
     * entry list.
     */
    public void addEntries(ArrayList children) { if (getBonusList() == null) initBonusList(); if (children == null) return; bonuses.addAll(children); }

    /**
     * With useSheetForDice all numbers are zero and skipBase is set, so raw entry values are
     * joined. Otherwise baseValue is the flat bonus, growth is active plus sheet bonuses,
     * proficiency applies only to used non-ability stats, and the rank of the alternate key is the
     * carry bonus. isFixed(), false here, is the last argument, so formulas are rolled.
     */
    public String[] buildSummary(CharacterSheet sheet, String emptyLabel, boolean useSheetForDice) { boolean ability=isAbilityKey(statKey); int proficiency=isUsed(sheet) && !ability ? sheet.getProficiencyBonus() : 0; int baseValue; int appendBonusVal; int bonus; int savedBonus; if (!useSheetForDice) { baseValue = getBonus(); appendBonusVal = getActiveBonus() + getBaseBonus(sheet); bonus = sheet.getIntValue(getAlternateKey(), 0); savedBonus = sheet.getValueRank(getAlternateKey(), 0); } else { baseValue = 0; appendBonusVal = 0; bonus = 0; savedBonus = 0; } if (sheet.isHidingBaseModifiers()) ability = false; return buildBonusSummary(sheet, sheet.getContext(), getKey(), getAlternateKey(), emptyLabel, sheet.getCharacterId(), getEntries(isAttacksKey()), baseValue, appendBonusVal, proficiency, bonus, savedBonus, isPercent(), hasCap(), useSheetForDice, ability, !useSheetForDice, useSheetForDice, isFixed()); }

    /**
     * "attacks" always qualifies; the six abilities qualify only while the stat is used.
     */
    public boolean isSpecialStat() { if (isUsed((CharacterSheet) null) || statKey.equals("attacks")) switch(statKey) { case "strength": case "dexterity": case "constitution": case "intelligence": case "wisdom": case "charisma": case "attacks": return true; } return false; }

    public boolean isAttacksKey() { return getStatKey().equals("attacks"); }

    public boolean isMarked() { return marked; }

    public void initEffects() { effects = new ArrayList(); }

    public boolean isPercent() { return false; }

    public void initBonusList() { bonuses = new ArrayList(); }

    public boolean isUsed(CharacterSheet sheet) { return used; }

    /**
     * Applies only to a disabled stat with no extra entries. It enables the stat, saves the change
     * through CharacterDatabase with TRUE in one flag and null in the other fields, logs it and
     * returns true.
     */
    public boolean fixSingleBase(Context ctx) { if (!isEnabled() && getAllEntries().size() == 1) { setEnabled(true); CharacterDatabase.getInstance(ctx).updateTipoMagiaBooleans(getIndex(), getStatKey(), (String) null, (String) null, (String) null, (Boolean) null, Boolean.TRUE, false); Utils.logDebug("Corretta stat " + getDisplayName() + " che aveva un valore base solo ed era deselezionato!"); return true; } return false; }

    public boolean isEnabled() { return enabled; }

    /**
     * Uses the sheet-value summary with an empty fallback label, so the title is the joined raw
     * entry texts.
     */
    public RollResult buildInfoRow(CharacterSheet sheet) { RollResult result = new RollResult(this, sheet); result.title = buildSummary(sheet, "", true)[0]; return result; }

    public boolean hasCap() { return false; }

    /**
     * The null fallback makes an empty summary return null here, unless allowsEmptyValue lets it
     * show as "0". The count comes from the summary's second element, and a nonzero flat bonus
     * marks the result hidden.
     */
    public RollResult buildDetail(CharacterSheet sheet) { RollResult result=new RollResult(this, sheet); boolean hidden=false; String[] summary=buildSummary(sheet, null, false); if (summary[0] == null) { if (!allowsEmptyValue()) return null; summary[0] = "0"; } result.title = summary[0]; result.count = Utils.parseIntOr(0, summary[1]); result.hidden = getBonus() != 0 ? true : hidden; return result; }

    /**
     * Drops this stat's extra entries that do not wrap a stat, then appends every entry from the
     * other stat, including the item that wraps that stat.
     */
    public void mergeFrom(CharacterStat stat) { if (getBonusList() == null) initBonusList(); removeNonBonuses(); addEntries(stat.getAllEntries()); }

    public String getStatKey() { return statKey; }

    public boolean allowsEmptyValue() { return !NO_BASE_VALUE_KEYS.contains(getStatKey()); }

    public int getIndex() { return index; }

    public String getKey() { return getStatKey(); }

    /**
     * A base row with rank 0 and position -1, rolled against this stat's own formula, or "0" when
     * it has none.
     */
    public RollItem buildBaseRow(CharacterSheet sheet) { return new RollItem(0, (String) null, getSubtitle(), (String) null, getFormulaOr("0"), (String) null, true, false, false, false, false, false).roll(sheet.getContext(), sheet.getCharacterId(), sheet, getStatKey(), -1, isFixed(), isNotFixed()); }

    public RollItem buildExtraRow(CharacterSheet sheet) { return null; }

    public int getRank() { return rank; }

    /**
     * Rank 4 row showing the notes and the flat bonus as text; it is returned without rolling.
     */
    public RollItem buildUsageRow(CharacterSheet sheet) { return new RollItem(4, (String) null, getNotes(), (String) null, "" + getBonus(), (String) null, true, true, false, true, true, true); }

    public byte[] getData() { return data; }

    /**
     * Stepping the index back after each removal keeps the element that shifts into the freed slot
     * from being skipped.
     */
    public void removeNonBonuses() { if (getBonusList() == null) initBonusList(); for (int i = 0; i < getBonusList().size(); i++) if (!((CategoryItem) getBonusList().get(i)).isCharacterCategory()) { getBonusList().remove(i); i--; } }

    public int getBonus() { return bonus; }

    public void setData(byte[] data) { this.data = data; }

    /**
     * isFixed is false here, so this is true and the rows built above mark the wrapping entry
     * disabled.
     */
    public boolean isNotFixed() { return !isFixed(); }

    public void setDisplayKey(String key) { displayKey = key; }

    public boolean isFixed() { return false; }

    public void setUsed(boolean used) { this.used = used; }

    public String getDisplayName() { if (Utils.hasNonBlankText(displayName)) return displayName; return ""; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setPrefix(String prefix) { this.prefix = prefix; }

    public void setFormulaKey(String formulaKey) { this.formulaKey = formulaKey; }
}
