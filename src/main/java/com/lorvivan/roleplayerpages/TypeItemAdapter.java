/*
 * A stat whose detail, base row and usage row present a formula compared against a bonus. Wherever
 * a formula is used, it comes from getFormulaOr with "0" as the fallback.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

class TypeItemAdapter extends CharacterStat {
    @Override
    public RollResult buildDetail(CharacterSheet character) {
        RollResult item = new RollResult(this, character);
        // For example formula "1d20+2" and bonus 4 give the title "1d20+2 vs 4".
        item.title = getFormulaOr("0") + " vs " + getBonus();
        return item;
    }

    public TypeItemAdapter(int id, String name, int order, String subtitle, String formula, String notes, String value,
                           String abilityIds, ArrayList usageEntries, int level, String breakdown, ArrayList groupEntries,
                           boolean fixed, boolean nonFixed, byte[] iconBytes) {
        super(id, name, order, subtitle, formula, notes, value, abilityIds, usageEntries, level, breakdown, groupEntries, fixed, nonFixed, iconBytes);
    }

    @Override
    public RollItem buildBaseRow(CharacterSheet character) {
        RollItem row = new RollItem(0, null, getSubtitle(), null, getFormulaOr("0"), null, true, true, false, true, false, false);
        // Rolls the base row for this character under the stat's key and passes the fixed flags
        // through.
        return row.roll(character.getContext(), character.getCharacterId(), character, getStatKey(), -1, isFixed(), isNotFixed());
    }

    @Override
    public RollItem buildUsageRow(CharacterSheet character) {
        // Usage row of kind 4 that shows the notes and the bonus as text.
        return new RollItem(4, null, getNotes(), null, "" + getBonus(), null, true, true, false, true, false, false);
    }
}
