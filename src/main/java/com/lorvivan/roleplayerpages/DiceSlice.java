/*
 * Represents one token of a dice formula and converts it between a tagged text form and fields for
 * type, operator, count, value, stat key and optional floor and cap. The parsing constructor reads
 * that text and serialize writes it back. roll resolves the token to an int array: random dice
 * come from DiceRoller, a literal is used as is, a stat comes from the ParamStore or else from the
 * formula's sink or CharacterDatabase, and level values come from the ParamStore. applyBounds then
 * clamps or gates the values, and the RollResult is cached. formatRoll and formatResult both go
 * through roll, so they reuse the cached values until clearCache is called.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A single token of a dice formula: a die group, a fixed value, a character stat,
 * a level total, a single level's content, or an open/close parenthesis.
 * Each slice carries the operator that joins it to the previous one and optional
 * cap/floor bounds.
 */
class DiceSlice implements Serializable {

    // Tag constants: the markers written by serialize() and read by the parsing constructor.
    public static String multiplyTag = "[x]";
    public static String divideTag = "[:]";
    public static String subtractTag = "[-]";
    public static String floorTag = "[>=]";
    public static String capTag = "[<=]";
    public static String floorIfTag = "[if>=]";
    public static String capIfTag = "[if<=]";
    /**
     * Unlike the other markers this tag has no brackets, so the parsing constructor tests for it
     * only after every bracketed type tag.
     */
    public static String dieTag = "d";
    public static String statTag = "[ST]";
    public static String levelTotalTag = "[LT]";
    public static String levelContentTag = "[LC]";
    public static String openParenTag = "[(]";
    public static String closeParenTag = "[)]";


    /**
     * Maps the stat keys used in formulas to the stat names their values are read from.
     * Keys not listed are used as they are.
     */
    private static final HashMap DICE_STAT_NAME_MAP = new HashMap() {{
        put("modifiedcurrentlife", "current_life");
        put("modifiedcurrentpower", "current_power");
        // Both base and modified attack keys, min and max, share one stored name; resolveStatKey
        // tells them apart by passing dieType 2 or 3.
        put("baseattack_max", "attacks");
        put("baseattack_min", "attacks");
        put("modifiedattack_max", "attacks");
        put("modifiedattack_min", "attacks");
        put("nominal_strength", "strength");
        put("nominal_dexterity", "dexterity");
        put("nominal_constitution", "constitution");
        put("nominal_intelligence", "intelligence");
        put("nominal_wisdom", "wisdom");
        put("nominal_charisma", "charisma");
    }};

    /** Explanatory hint shown for each stat slice in {@link #describeType(Context)}. */
    private static final HashMap DICE_STAT_HINTS = new HashMap() {{
        // Keys are raw formula keys rather than mapped names, because describeStat looks up
        // statKey directly.
        put("current_life", R.string.dice_stat_consumed_hint);
        put("current_power", R.string.dice_stat_consumed_hint);
        put("modifiedcurrentlife", R.string.dice_stat_consumed_modified_hint);
        put("modifiedcurrentpower", R.string.dice_stat_consumed_modified_hint);
        put("nominal_strength", R.string.dice_stat_nominal);
        put("nominal_dexterity", R.string.dice_stat_nominal);
        put("nominal_constitution", R.string.dice_stat_nominal);
        put("nominal_intelligence", R.string.dice_stat_nominal);
        put("nominal_wisdom", R.string.dice_stat_nominal);
        put("nominal_charisma", R.string.dice_stat_nominal);
        put("baseattack_max", R.string.dice_attackmax_hint);
        put("baseattack_min", R.string.dice_attackmin_hint);
        put("modifiedattack_max", R.string.dice_attackmax_withmodif_hint);
        put("modifiedattack_min", R.string.dice_attackmin_withmodif_hint);
        put("exp_cur", R.string.dice_xp_current_hint);
        put("exp_max", R.string.dice_xp_max_hint);
        put("pgdice_last_power_cost", R.string.dice_last_power_cost_hint);
        put("pgdice_last_power_consumed", R.string.dice_last_power_consumed_hint);
        put("pgdice_last_spell_level", R.string.dice_last_spell_level_hint);
        put("pgdice_last_spell_slot", R.string.dice_last_spell_slot_hint);
    }};

    /** Labels of the experience keys, used by {@link #getStatLabel(Context, String)}. */
    private static final HashMap EXPERIENCE_MAX_LABELS = new HashMap() {{
        put("exp_max", R.string.experience_max);
        put("exp_cur", R.string.experience);
    }};

    /** Die faces whose rolls are checked for a critical result — see {@link #findDieIndex}. */
    private static final int[] CRIT_FACES = new int[]{20};

    /**
     * No setter exists for the type, so a slice's kind is fixed by whichever constructor built it.
     */
    private int type;
    /**
     * Left at 0 by the three-argument constructor; serialize writes a tag only for 1, 2 and 3, so
     * addition leaves no marker in the text.
     */
    private int operator;
    /**
     * The parsing constructor leaves this at 1 for every type but dice; rollDice returns a single
     * 0 when it is zero or negative.
     */
    private int count = 1;
    /**
     * Besides the faces or literal, describe checks its sign before printing a plus or minus
     * symbol, and findDieIndex compares it with CRIT_FACES.
     */
    private int value;
    private String statKey; // "esempio: current life"
    /**
     * A null bound means no limit; when condition is true both bounds become a pass/fail test in
     * applyBounds instead of clamps.
     */
    private Integer floor = null;
    private Integer cap = null;
    private boolean condition = false;
    // Cached result of roll(); cleared via clearCache().
    private RollResult cachedRoll = null;

    /**
     * Builds an additive slice with no stat key, bounds or condition.
     */
    DiceSlice(int type, int count, int value) {
        super();
        init(type, 0, count, value, null, null, null, false);
    }

    /**
     * Bounds stay unset; formatFormula uses this to render a slice without going through the text
     * parser.
     */
    DiceSlice(int type, int operator, int count, int value, String statKey) {
        super();
        init(type, operator, count, value, statKey, null, null, false);
    }

    /**
     * Shared by every constructor so fields are assigned in one place; null cap or floor means
     * that bound is absent.
     */
    private void init(int type, int operator, int count, int value, String statKey, Integer cap, Integer floor, boolean condition) {
        this.type = type;
        this.operator = operator;
        this.count = count;
        this.statKey = statKey;
        this.value = value;
        this.floor = floor;
        this.cap = cap;
        this.condition = condition;
    }

    /**
     * Parses one tagged token. For example [-]2d6[>=]3: the subtract tag is removed, giving
     * operator 1; the floor tag yields floor 3 and its text is removed, leaving 2d6; no bracketed
     * type tag is found but d is, so type 0; count is read left of d as 2 and value right of d as
     * 6.
     */
    DiceSlice(String dice) throws Exception {
        super();
        Integer operator = 0; // 0: addizione, 1: sottrazione, 2: moltiplicazione, 3: divisione
        // Only one operator tag is taken, checked in the order multiply, divide, subtract; replace
        // removes every occurrence so later tag searches do not see it.
        if (dice.contains(multiplyTag)) {
            operator = 2;
            dice = dice.replace(multiplyTag, "");
        } else if (dice.contains(divideTag)) {
            operator = 3;
            dice = dice.replace(divideTag, "");
        } else if (dice.contains(subtractTag)) {
            operator = 1;
            dice = dice.replace(subtractTag, "");
        }

        // condition è solo un valore true/false che si riferisce a floor e cap
        boolean condition = false;
        // Cap, Floor
        Integer cap = null;
        Integer floor = null;
        // Either conditional form turns condition on, and that single flag then governs both
        // bounds. The bound text is removed by rebuilding tag plus the parsed integer, which
        // matches the string when the number was written in plain form.
        if (dice.contains(capIfTag)) {
            condition = true;
            cap = AppUtils.parseIntOr(0, between(dice, capIfTag, false));
            dice = dice.replace(capIfTag + cap, "");
        } else if (dice.contains(capTag)) {
            cap = AppUtils.parseIntOr(0, between(dice, capTag, false));
            dice = dice.replace(capTag + cap, "");
        }
        if (dice.contains(floorIfTag)) {
            condition = true;
            floor = AppUtils.parseIntOr(0, between(dice, floorIfTag, false));
            dice = dice.replace(floorIfTag + floor, "");
        } else if (dice.contains(floorTag)) {
            floor = AppUtils.parseIntOr(0, between(dice, floorTag, false));
            dice = dice.replace(floorTag + floor, "");
        }

        Integer type = 1; // 0: dice, 1: fixed value, 2: dynamic class value, 3: level total, 4: single level's content
        // Order matters: stat, level and parenthesis tags are checked before the bare d, because a
        // stat key such as modifiedcurrentlife contains the letter d and would otherwise be read
        // as a die.
        if (dice.contains(levelTotalTag)) {
            type = 3;
        } else if (dice.contains(levelContentTag)) {
            type = 4;
        } else if (dice.contains(statTag)) {
            type = 2;
        } else if (dice.contains(openParenTag)) {
            type = 998;
        } else if (dice.contains(closeParenTag)) {
            type = 999;
        } else if (dice.contains(dieTag)) {
            type = 0;
        } else {
            // Text with no recognised tag must be a plain integer; case 1 below rejects anything
            // else.
            type = 1;
        }

        String statKey = null;
        int count = 1;
        int value = 0;
        // Level and parenthesis types keep count 1 and value 0; only dice, literals and stats read
        // further text.
        switch (type) {
            case 0: {
                count = AppUtils.parseIntOr(0, between(dice, dieTag, true));
                value = AppUtils.parseIntOr(0, between(dice, dieTag, false));
            }
            break;
            case 1: {
                try {
                    value = Integer.parseInt(dice);
                } catch (Exception ex) {
                    // Any parse failure is rethrown as a plain Exception with this message,
                    // without the original cause.
                    throw new Exception("Errore nell'interpretazione della formula");
                }
            }
            break;
            case 2: {
                // The key is the text after the stat tag up to the next [ or the end, since bounds
                // were already stripped above.
                statKey = between(dice, statTag, false);
            }
            break;
            default:
                break;
        }
        init(type, operator, count, value, statKey, cap, floor, condition);
    }

    /**
     * Stringa rappresentativa di questo oggetto. Esempio: 1d6+4
     * Non include info sulla cap o floor
     *
     * @return La stringa di cui sopra
     */
    public static String formatFormula(int type, int operator, int count, int value, String statKey) {
        // A temporary slice reuses serialize so the output matches the tagged format the parser
        // reads; for example type 0, operator 1, count 2, value 6 gives [-]2d6.
        DiceSlice slice = new DiceSlice(type, operator, count, value, statKey);
        return slice.serialize(false);
    }

    /** Returns the text after {@code tag} up to the next {@code [} (or the end), or, when
     * {@code extractLeft} is true, the text between the last {@code ]} before {@code tag} and {@code tag}.
     * Returns null when {@code tag} is missing. */
    private String between(String dice, String tag, boolean extractLeft) {
        if (!dice.contains(tag)) {
            return null;
        }

        int from = dice.indexOf(tag);
        int to = from;
        if (!extractLeft) {
            // Searching from one past the tag's start skips the tag's own opening bracket; for the
            // bracket-less d it starts just after that letter.
            to = dice.indexOf("[", from + 1);
            if (to == -1) {
                to = dice.length();
            }
            from += tag.length();
        } else { // left
            // Left extraction takes the text after the last ] before the tag; for 3d8, sub is 3,
            // lastIndexOf gives -1, so from is 0 and the result is 3.
            String sub = dice.substring(0, from);
            from = sub.lastIndexOf("]") + 1; // Start at the next string
        }
        String result = dice.substring(from, to);
        return result;
    }

    /** Type-discriminator of this slice: 0 die, 1 fixed value, 2 stat, 3 level total, 4 level content, 998/999 parentheses. */
    public int getType() {
        return this.type;
    }

    /** Faces for die slices, the number itself for fixed-value slices. */
    public int getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    /** How this slice combines with the running total. */
    public int getOperator() {
        return this.operator;
    }

    public boolean isCondition() {
        return condition;
    }

    /** Limits that clip (or, with {@link #isCondition}, gate) the rolled value. */
    public Integer getCap() {
        return cap;
    }

    public Integer getFloor() {
        return floor;
    }

    /** Drop the cached roll result so the next {@link #roll} call re-resolves the slice. */
    public void clearCache() {
        this.cachedRoll = null;
    }

    /** Whether the operator joins this slice to the previous one with a multiplication or
     * division (vs. addition/subtraction). */
    public boolean isMultOrDiv() {
        return this.operator == 2 || this.operator == 3;
    }

    public boolean isRollable() {
        return this.type != 0 && this.type != 1 && this.type != 998 && this.type != 999;
    }

    public String getStatKey() {
        return this.statKey;
    }

    public boolean isStatType() {
        return getOperator() == 2;
    }

    // Stats relativi al livello
    public boolean isLevelBased() {
        return isStat() || isLevelContent() || isLevelTotal();
    }

    public boolean isLevelTotal() {
        return getType() == 3;
    }

    public boolean isLevelContent() {
        return getType() == 4;
    }

    public boolean isStat() {
        return getType() == 2;
    }

    public boolean isParenthesis() {
        return getType() == 999 || getType() == 998;
    }

    public boolean isParenOpen() {
        return getType() == 998;
    }

    public boolean isParenClose() {
        return getType() == 999;
    }

    /**
     * Add number to current count of die to be rolled.
     * Provide negative number to remove die.
     *
     * @param amount Number to add to current count.
     * @return Always true.
     */
    public boolean addCount(int amount) {
        // Unlike subtractCount this does not clamp, so a large negative amount can leave count
        // below zero, which rollDice treats as zero dice.
        this.count += amount;
        return true;
    }

    /**
     * Clamps at zero and reports whether any dice remain; count 2 minus 3 gives 0 and false.
     */
    public boolean subtractCount(int amount) {
        this.count -= amount;
        if (count < 0) {
            count = 0;
        }
        return this.count > 0;
    }

    /**
     * None of the setters clear cachedRoll, so a slice rolled before a change keeps returning the
     * old result until clearCache is called.
     */
    public void setOperator(int op) {
        this.operator = op;
    }

    public void setCount(int newCount) {
        this.count = newCount;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setCap(Integer cap) {
        this.cap = cap;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public void setCondition(boolean isCondition) {
        this.condition = isCondition;
    }

    /**
     * Short label used by describe. A die reads as count, the localized d letter, then faces. A
     * literal reads as its number and a stat goes through getStatLabel. The level kinds and
     * parentheses use fixed strings, and an unknown type gives an empty string.
     */
    public String getTypeLabel(Context ctx) {
        String msg = "";
        switch (type) {
            case 0: // Roll
                msg = count + ctx.getString(R.string.dice_localized_d) + value;
                break;

            case 1: // Literal
                // Appending to the empty string converts the int to text.
                msg += value;
                break;

            case 2: // Stat
                msg = getStatLabel(ctx, statKey);
                break;

            case 3: // Livello totale
                msg = ctx.getString(R.string.dice_lvl_total);
                break;

            case 4: // Contenuto livello singolo
                msg = ctx.getString(R.string.dice_lvl_content);
                break;

            case 998: // parenthesis open
                msg = "(";
                break;

            case 999: // parenthesis close
                msg = ")";
                break;

            default:
                break;
        }

        return msg;
    }

    /**
     * Returns null for die, literal and close-parenthesis slices, so callers must handle a missing
     * hint.
     */
    public String describeType(Context ctx) {
        switch (type) {
            case 2:
                return describeStat(ctx);
            case 3:
                return ctx.getString(R.string.dice_lvl_total_hint);
            case 4:
                return ctx.getString(R.string.dice_lvl_content_hint);
            case 998:
                // Parentheses: Shown for hint in modal when removing a die
                return ctx.getString(R.string.dice_parenthesis_remove_hint);
            default:
                return null;
        }
    }

    /**
     * Falls back to the generic stat hint for keys absent from DICE_STAT_HINTS. When CharacterStat
     * reports the raw key as an ability key, the base-10 note is appended.
     */
    private String describeStat(Context ctx) {
        int stringId = R.string.dice_stat_hint;
        if (DiceSlice.DICE_STAT_HINTS.containsKey(statKey)) {
            stringId = (int) DiceSlice.DICE_STAT_HINTS.get(statKey);
        }
        String str = ctx.getString(stringId);
        if (CharacterStat.isAbilityKey(statKey)) {
            str += " " + ctx.getString(R.string.dice_stat_base_10);
        }
        return str;
    }

    /**
     * Ottieni la label di un salvataggio.
     *
     * @return La label della statistica
     */
    public static String getStatLabel(Context ctx, String statKey) {
        // The experience keys are labelled here. Every other key gets its label from
        // CharacterStat.
        if (DiceSlice.EXPERIENCE_MAX_LABELS.containsKey(statKey)) {
            return ctx.getString((int) DiceSlice.EXPERIENCE_MAX_LABELS.get(statKey));
        }
        // Every key other than the two experience keys gets its label from CharacterStat.
        return CharacterStat.getSaveLabel(ctx, statKey);
    }

    /**
     * For example nominal_strength maps to strength and baseattack_min to attacks, while
     * current_life is not a key and is returned unchanged.
     */
    public static String mapStatName(String name) {
        if (DiceSlice.DICE_STAT_NAME_MAP.containsKey(name)) {
            return (String) DiceSlice.DICE_STAT_NAME_MAP.get(name);
        }
        return name;
    }

    /**
     * Applies only to dice whose face count is listed in CRIT_FACES, returning the index of the
     * first roll showing the maximum face or a 1. A d20 rolled as 7, 20, 1 gives 1, while any d6
     * gives null.
     */
    private Integer findDieIndex(int[] rolls) {
        boolean containsCritFace = false;
        for (int i = 0; i < DiceSlice.CRIT_FACES.length && !containsCritFace; i++) {
            if (DiceSlice.CRIT_FACES[i] == this.value) {
                containsCritFace = true;
            }
        }
        if (!containsCritFace) {
            return null;
        }

        // First roll showing the highest face or a 1
        for (int i = 0; i < rolls.length; i++) {
            if (rolls[i] == this.value || rolls[i] == 1) {
                return i;
            }
        }
        return null;
    }

    /**
     * Returns 0 at once when the name appears in the list built from the formula's sources.
     * Otherwise, if the formula has a sink holding an entry for the name, the value is computed
     * there and turned into an ability modifier locally when requireBase10 is set. Without such an
     * entry, CharacterDatabase is asked instead, with the getFaces value as its first argument and
     * requireBase10 passed through.
     */
    private int resolveStat(Context ctx, DiceFormula life, String name, int dieType, boolean isStat, boolean skipManual, boolean allowHits, boolean requireBase10) {
        int bonusId = life.getFaces();
        ArrayList ignoreList = AppUtils.copyList(life.getSources());
        if (ignoreList != null && ignoreList.contains(name)) {
            return 0;
        }
        int currentValue;
        String description = life.getDescription();
        if (life.getSink() != null) {
            CharacterStat sinkEntry = life.getSink().getValue(name);
            if (sinkEntry != null) {
                currentValue = sinkEntry.computeValue(ctx, dieType,
                        ignoreList, description, life.getSink(), isStat, skipManual, allowHits);
                if (requireBase10) {
                    currentValue = SheetActivity.abilityModifier(currentValue, 0);
                }
                return currentValue;
            }
        }

        currentValue = CharacterDatabase.getInstance(ctx).getStatValue(bonusId, name, dieType, requireBase10, isStat, skipManual, allowHits,
                ignoreList, description, null);
        return currentValue;
    }

    /**
     * Maps the key to a stored name, then picks lookup flags per key. requireBase10 starts from
     * whether the mapped name is an ability key. The nominal and last power/spell keys clear it,
     * so they read the raw score. A key outside the switch, such as strength, keeps it and is read
     * as a modifier.
     */
    private int resolveStatKey(Context ctx, String key, DiceFormula source) {
        String name = mapStatName(key);
        boolean requireBase10 = CharacterStat.isAbilityKey(name);
        int dieType;
        boolean isStat;
        boolean skipManual = true;
        boolean allowHits;
        // The switch uses the original key rather than the mapped name, because several keys map
        // to attacks but need different dieType and skipManual values.
        switch (key) {
            case "baseattack_max":
                dieType = 2;
                isStat = false;
                skipManual = false;
                allowHits = false;
                break;
            case "baseattack_min":
                dieType = 3;
                isStat = false;
                skipManual = false;
                allowHits = false;
                break;
            case "current_power":
            case "exp_cur":
            case "current_life":
                dieType = 2;
                isStat = true;
                skipManual = false;
                allowHits = true;
                break;
            case "nominal_dexterity":
            case "pgdice_last_power_cost":
            case "nominal_constitution":
            case "nominal_charisma":
            case "pgdice_last_power_consumed":
            case "nominal_strength":
            case "pgdice_last_spell_level":
            case "nominal_wisdom":
            case "pgdice_last_spell_slot":
            case "nominal_intelligence":
                dieType = 2;
                isStat = true;
                skipManual = false;
                allowHits = true;
                requireBase10 = false;
                break;
            case "modifiedattack_max":
                dieType = 2;
                isStat = false;
                allowHits = false;
                break;
            case "modifiedattack_min":
                dieType = 3;
                isStat = false;
                allowHits = false;
                break;
            default:
                dieType = 2;
                isStat = true;
                allowHits = true;
                break;
        }
        return resolveStat(ctx, source, name, dieType, isStat, skipManual, allowHits, requireBase10);
    }

    /**
     * Changes the array in place and returns it. Without condition each roll is clamped: cap 4
     * turns 6 into 4, floor 3 turns 1 into 3. The cap is applied first, so if the floor exceeds
     * the cap the floor wins. With condition each roll becomes 1 when it lies within both bounds
     * and 0 otherwise, so floor 15 turns 12, 17 into 0, 1.
     */
    private int[] applyBounds(int[] rolls) {
        if (getCap() != null || getFloor() != null) {
            for (int i = 0; i < rolls.length; i++) {
                // Valori condizionali (tu sputi sangue se ti va bene X o più)
                if (!isCondition()) {
                    if (getCap() != null) {
                        if (rolls[i] > getCap()) {
                            rolls[i] = getCap();
                        }
                    }
                    if (getFloor() != null) {
                        if (rolls[i] < getFloor()) {
                            rolls[i] = getFloor();
                        }
                    }
                }
                if (isCondition()) {
                    // Caso floor e cap: il risultato diventa 1 se li rispetta, altrimenti 0
                    boolean passes = true;
                    if (getCap() != null) {
                        if (rolls[i] > getCap()) {
                            passes = false;
                        }
                    }
                    if (getFloor() != null) {
                        if (rolls[i] < getFloor()) {
                            passes = false;
                        }
                    }
                    rolls[i] = passes ? 1 : 0;
                }
            }
        }
        return rolls;
    }

    /**
     * A non-positive count yields a single 0, so callers always receive at least one value.
     */
    private int[] rollDice(Context ctx) {
        if (count <= 0) {
            return new int[]{0};
        }
        int[] rolls = new int[count];
        DiceRoller roller = DiceRoller.getInstance(ctx);
        for (int i = 0; i < count; i++) {
            rolls[i] = roller.rollDie(value);
        }
        return rolls;
    }

    /**
     * Resolves the values of this slice; the result is cached until {@link #clearCache()}.
     */
    public RollResult roll(Context ctx, DiceFormula source, ParamStore seer) {
        // An empty ParamStore stands in for null so the stat and level branches need no null
        // checks.
        if (seer == null) {
            seer = new ParamStore();
        }
        // The cache ignores the arguments: once filled, later calls return it even when source or
        // seer differ.
        if (cachedRoll != null) {
            return cachedRoll;
        }
        int[] rolls = new int[]{0};
        Integer criticalIndex = null;
        // Parenthesis types match no case and keep the single 0. For dice, the critical index is
        // taken from the raw rolls before bounds are applied.
        switch (type) {
            case 0: { // Regolare dado
                rolls = rollDice(ctx);
                criticalIndex = findDieIndex(rolls);
            }
            break;

            case 1: { // Valore fisso
                rolls[0] = value;
            }
            break;

            case 2: { // Valore relativo a valori della classe
                Integer seerValue = seer.getStat(statKey);
                // A value already present in the seer takes precedence over looking the stat up
                // through the formula or database.
                rolls[0] = seerValue != null ? seerValue : resolveStatKey(ctx, statKey, source);
            }
            break;

            case 3: { // Level total
                int total = seer.getLevelA(0);
                rolls[0] = total;
            }
            break;

            case 4: { // Level content
                int content = seer.getLevelB(0);
                rolls[0] = content;
            }
            break;
        }
// Apply Cap & Floor
        rolls = applyBounds(rolls);

// Cache result
        cachedRoll = new RollResult(rolls, criticalIndex);

        return cachedRoll;
    }

    /**
     * Subtraction is printed regardless of disableOperator, so a negative slice keeps its sign;
     * the other operators are suppressed by the flag. A close parenthesis returns ) with no
     * operator. An added die that rolled 3 and 5 gives +(3+5).
     */
    public String formatRoll(Context ctx, DiceFormula source, ParamStore seer, boolean disableOperator) {
        RollResult roll = roll(ctx, source, seer);
        int[] rolls = roll.getValues();
        if (rolls.length <= 0) {
            return "";
        }

        String operator = "";
        switch (this.operator) {
            case 0: {
                if (!disableOperator) {
                    operator = "+";
                }
            }
            break;

            case 1: {
                operator = "-";
            }
            break;

            case 2: {
                if (!disableOperator) {
                    operator = "*";
                }
            }
            break;

            case 3: {
                if (!disableOperator) {
                    operator = "/";
                }
            }
            break;
        }

        String rollString = "";
        switch (type) {
            case 999: { // close bracket, shown without operator
                return ")";
            }
            case 998: { // open bracket
                rollString = "(";
            }
            break;
            case 0: { // roll
                rollString = "(" + AppUtils.joinInts("+", rolls) + ")";
            }
            break;

            case 1: // literal
            case 2: // stat
            case 3: // Level total
            case 4: { // Level content
                rollString += rolls[0];
            }
            break;
        }
        return operator + rollString;
    }

    /**
     * Leading slices are described without operator or leading space. For other slices the
     * values-only label is compared with the comma-joined rolls, and when the two differ, such as
     * a 2d6 that rolled 3 and 5, the rolls are appended in parentheses. The malus argument is the
     * formula passed to roll as its source.
     */
    public String formatResult(Context ctx, boolean isLeadingSlice, DiceFormula malus, ParamStore seer) {
        RollResult roll = roll(ctx, malus, seer);
        int[] rolls = roll.getValues();
        if (rolls.length <= 0) {
            return "";
        }

        String description = describe(ctx, (isLeadingSlice == false), (isLeadingSlice == false), false);

        if (!isParenthesis()) {
            String rollsStr = describe(ctx, false, false, true);
            String compareRolls = null;
            for (int i = 0; i < rolls.length; i++) {
                compareRolls = AppUtils.joinWithComma(compareRolls, "" + rolls[i]);
            }
            if (compareRolls != null && !compareRolls.equals(rollsStr)) {
// Add the rolled values when they differ from the plain label
                description += " (" + compareRolls + ")";
            }
        }

        return description;
    }

    /**
     * Writes the optional | marker, then the operator tag, value text, floor and finally cap, so
     * operator 1, 1d20 with conditional floor 10 gives [-]1d20[if>=]10. The parser finds tags
     * anywhere in the token and reads this back to the same fields. With condition set, both
     * bounds use the conditional tags.
     */
    public String serialize(boolean isFirst) {
        String operator = isFirst ? "|" : "";
        String values = "";
        String bounds = "";

// Bounds
        if (getFloor() != null) {
            bounds += isCondition() ? floorIfTag : floorTag;
            bounds += getFloor();
        }

        if (getCap() != null) {
            bounds += isCondition() ? capIfTag : capTag;
            bounds += getCap();
        }

// Operator
        switch (this.operator) {
            case 0: // plus
                break;
            case 1:
                operator += subtractTag;
                break;
            case 2:
                operator += multiplyTag;
                break;
            case 3:
                operator += divideTag;
                break;
        }

// Values
        switch (type) {
            case 0: // Roll
                values = count + dieTag + value;
                break;

            case 1: // Literal
                values += value;
                break;

            case 2: // Stat
                values = statTag + statKey;
                break;

            case 3: // Livello totale
                values = levelTotalTag;
                break;

            case 4: // Contenuto livello singolo
                values = levelContentTag;
                break;

            case 998: // parenthesis open
                values = openParenTag;
                break;

            case 999: // parenthesis close
                values = closeParenTag;
                break;
        }

        return operator + values + bounds;
    }

    /**
     * Builds display text from an operator symbol, the type label and the bounds. A close
     * parenthesis and valuesOnly both drop the operator. Subtraction ignores useOperator, but like
     * addition it shows only when value is not negative. Plain bounds follow the label in
     * parentheses. Conditional bounds wrap the label in parentheses headed by the upper-cased
     * localized if word.
     */
    public String describe(Context ctx, boolean useOperator, boolean withSpace, boolean valuesOnly) {
        String boundsStr = "";
        if (getFloor() != null) {
            boundsStr += ctx.getString(R.string.symbol_floor) + getFloor();
        }
        if (getCap() != null) {
            if (getFloor() != null) {
                boundsStr += " ";
            }
            boundsStr += ctx.getString(R.string.symbol_cap) + getCap();
        }

        String operator = "";
        if (!isParenClose()) {
            switch (this.operator) {
                case 0: {
                    if (!valuesOnly && useOperator && value >= 0) {
                        operator += "+";
                    }
                }
                break;

                case 1: {
                    if (!valuesOnly && value >= 0) {
                        operator += ctx.getString(R.string.symbol_sub);
                    }
                }
                break;

                case 2:
                    if (!valuesOnly && useOperator) {
                        operator += ctx.getString(R.string.symbol_multiply);
                    }
                    break;

                case 3: {
                    if (!valuesOnly && useOperator) {
                        operator += ctx.getString(R.string.symbol_divide);
                    }
                }
                break;
            }
            // The space is added even when no operator symbol was chosen.
            if (withSpace) {
                operator = " " + operator;
            }
        }

        String values = getTypeLabel(ctx);
        String fullMsg = "";
        // With no bounds set, boundsStr stays empty and only operator and label are returned.
        if (!AppUtils.hasNonBlankText(boundsStr)) {
            fullMsg = operator + values;
        } else if (!isCondition()) {
            fullMsg = operator + values + " (" + boundsStr + ")";
        } else {
            fullMsg = operator + "(" + (ctx.getString(R.string.dice_localized_if)).toUpperCase() + " " + values + " " + boundsStr + ")";
        }
        return fullMsg;
    }

    /**
     * Halves in place without clearing cachedRoll, and a die count never drops below 1. For
     * example 3d6 becomes 1d6, 1d6 stays 1d6, and a literal 7 becomes 3. Stat, level and
     * parenthesis slices are left unchanged.
     */
    public void halve() {
        switch (type) {
            case 0: { // roll
                count = Math.round(count / 2);
                if (count == 0) {
                    count = 1;
                }
            }
            break;

            case 1: { // literal
                value = Math.round(value / 2);
            }
            break;

            case 2: { // stat
            }
            break;

            case 3: { // Livello totale
            }
            break;

            case 4: { // Contenuto livello singolo
            }
            break;
        }
    }

    /**
     * Only two die slices can be equal, and only when they share operator, faces and condition
     * flag and neither has a floor or cap. Count is not compared, so 2d6 and 4d6 with the same
     * operator are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // Only die slices without cap or floor can be equal
        if (type != 0) {
            return false;
        }
        DiceSlice die = (DiceSlice) obj;
        if (type != die.type
                || operator != die.operator
                || value != die.value
                || isCondition() != die.isCondition()
                || getFloor() != die.getFloor()
                || getCap() != die.getCap()
                || getFloor() != null
                || getCap() != null
        ) {
            return false;
        }
        return true;
    }

}
