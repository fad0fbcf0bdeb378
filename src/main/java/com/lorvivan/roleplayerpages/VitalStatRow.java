/*
 * Shows one paired vital stat on the sheet: life, power or experience, each held under two keys
 * such as life and current_life. The constructor maps the given key to its pair, so either key of
 * a pair yields the same primaryKey and secondaryKey. The build methods read the sheet values
 * under those two keys to make the base, extra and usage rows. buildDetail adds a colour to the
 * CharacterStat detail and clamps its count.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;
import java.util.HashMap;

class VitalStatRow extends CharacterStat {

    /**
     * Static and shared by every row; getResourceKeysText joins it into one string.
     */
    private static ArrayList resourceKeys = new ArrayList() {{
        add("life");
        add("power");
    }};

    /**
     * Both keys of a pair map to the same array, primary first: current_power gives power and
     * current_power. A key outside these six makes get return null, and the constructor then
     * throws NullPointerException.
     */
    private HashMap keyPairs = new HashMap() {{
        put("life", new String[] {"life", "current_life"});
        put("current_life", new String[] {"life", "current_life"});
        put("power", new String[] {"power", "current_power"});
        put("current_power", new String[] {"power", "current_power"});
        put("exp_max", new String[] {"exp_max", "exp_cur"});
        put("exp_cur", new String[] {"exp_max", "exp_cur"});
    }};

    private ArrayList expKeys = new ArrayList() {{
        add("exp_max");
        add("exp_cur");
    }};

    private ArrayList cappedKeys = new ArrayList() {{
        add("life");
        add("current_life");
        add("power");
        add("current_power");
    }};

    private int defaultColor = R.color.miocol_scheda_consumabile;
    private HashMap colorByKey = new HashMap() {{
        put("life", R.color.miocol_scheda_hp);
        put("current_life", R.color.miocol_scheda_hp);
        put("power", R.color.miocol_scheda_pp);
        put("current_power", R.color.miocol_scheda_pp);
    }};

    private boolean modified = false;

    private String primaryKey;
    private String secondaryKey;

    /**
     * Looks up by getStatKey rather than primaryKey; experience keys have no entry and get
     * defaultColor.
     */
    private int getColor() {
        if (colorByKey.containsKey(getStatKey())) {
            return (int) colorByKey.get(getStatKey());
        } else {
            return defaultColor;
        }
    }

    public static String getResourceKeysText() {
        return Utils.joinStringList(resourceKeys, true);
    }

    private RollItem buildLifeRow(CharacterSheet sheet) {
        return new RollItem(0, null, getSubtitle(), null, "" + sheet.getIntValue(primaryKey, 0), sheet.getTextValue(primaryKey, "0"), true, true, false, true, true, true)
                .roll(sheet.getContext(), sheet.getCharacterId(), sheet, getStatKey(), -1, isFixed(), isNotFixed());
    }

    private RollItem buildExpRow(CharacterSheet sheet) {
        return new RollItem(0, null, getSubtitle(), null, sheet.getTextValue(primaryKey, "0"), null, true, false, false, false, false, false)
                .roll(sheet.getContext(), sheet.getCharacterId(), sheet, getStatKey(), -1, isFixed(), isNotFixed());
    }

    @Override
    public boolean isPercent() {
        return expKeys.contains(getStatKey());
    }

    @Override
    public boolean hasCap() {
        return cappedKeys.contains(getStatKey());
    }

    @Override
    public RollResult buildDetail(CharacterSheet sheet) {
        RollResult state = super.buildDetail(sheet);

        if (state == null) {
            return null;
        }

        // index receives a colour resource id from getColor.
        state.index = getColor();

        // A count above 100 is clamped and the detail hidden: 130 becomes 100 with hidden set to
        // true.
        if (state.count > 100) {
            state.count = 100;
            state.hidden = true;
        }

        // A detail that is still showing is also hidden when the secondary value carries a nonzero
        // bonus.
        if (!state.hidden && sheet.getValue(getAlternateKey()).getBonus() != 0) {
            state.hidden = true;
        }

        return state;
    }

    @Override
    public String getAlternateKey() {
        return secondaryKey;
    }

    @Override
    public String getKey() {
        return primaryKey;
    }

    @Override
    public RollItem buildBaseRow(CharacterSheet sheet) {
        // primaryKey can only be life, power or exp_max, so life and power both take the life row.
        switch(primaryKey) {
            case "exp_max":
                return buildExpRow(sheet);
            default:
                return buildLifeRow(sheet);
        }
    }

    @Override
    public RollItem buildExtraRow(CharacterSheet sheet) {
        switch(primaryKey) {
            case "exp_max":
                return new RollItem(2, null, getDescription(), null, sheet.getTextValue(secondaryKey, "0"), null, true, true, false, true, true, false);
            default:
                return new RollItem(2, null, getDescription(), null, sheet.getTextValue(secondaryKey, "0"), null, true, true, false, false, true, true);
        }
    }

    @Override
    public RollItem buildUsageRow(CharacterSheet sheet) {
        switch(primaryKey) {
            case "exp_max":
                // Experience has no usage row, so callers get null.
                return null;
            default:
                return new RollItem(4, null, getNotes(), null, "" + sheet.getIntValue(secondaryKey, 0), null, true, true, false, true, true, true);
        }
    }

    public VitalStatRow(int table_id, String key, int index, String title, String subtitle, String description, String notes, String formula, ArrayList effects, int roll_total, String roll_formula, ArrayList rollList, boolean hidden, boolean bonus, byte[] b) {
        super(table_id, key, index, title, subtitle, description, notes, formula, effects, roll_total, roll_formula, rollList, hidden, bonus, b);

        primaryKey = ((String[])keyPairs.get(key))[0];
        secondaryKey = ((String[])keyPairs.get(key))[1];
    }
}
