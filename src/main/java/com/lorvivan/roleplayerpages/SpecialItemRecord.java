/*
 * A CharacterStat subclass that passes every constructor argument unchanged to the parent and
 * overrides only isFixed, which returns true for every instance.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

/** Character stat that always reports itself as fixed. */
class SpecialItemRecord extends CharacterStat {
    @Override
    public boolean isFixed() {
        return true;
    }

    public SpecialItemRecord(int statId, String statKey, int categoryId, String statName, String statAlias, String formula, String label, String subtitle, ArrayList values, int bonus, String hint, ArrayList nestedStats, boolean enabled, boolean pinned, byte[] image) {
        // The argument order must match the CharacterStat constructor exactly.
        super(statId, statKey, categoryId, statName, statAlias, formula, label, subtitle, values, bonus, hint, nestedStats, enabled, pinned, image);
    }
}
