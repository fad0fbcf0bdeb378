/*
 * Holds one skill entry of a character sheet and turns it into display data. computeTotal adds up
 * six parts: the points, the flat modifier, proficiency scaled by multiplier, the class bonus when
 * isClassSkill is set, the linked ability's modifier, and the effect sums. getStringArray feeds
 * that total into SkillCollection.buildSkillRow, while buildRows lists the same parts as separate
 * RollItem rows. Bonus lists come from the entry's own effects plus the collection's massive
 * bonuses, split by visibility. Sorting compares sortName, with a blank name treated as empty
 * text.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class AbilityScore implements Serializable, Comparable {
    private int baseValue;
    private int id;
    private int rank;
    /**
     * Values 1 to 6 map to an ability key through abilityName; 0 or any other value means no
     * linked ability, which drops both the ability bonus and the ability row.
     */
    private int abilityIndex;
    private String name;
    private String sortName;
    private String abbreviation;
    private String summary;
    private boolean enabled;
    private int points;
    private String overrideLabel;
    private boolean isClassSkill;
    private int modifier;
    private boolean special;
    /**
     * Scales the proficiency value; the product is cast to int, so it is truncated toward zero.
     */
    private double multiplier;
    /**
     * Stays null until initEffects or addEffect runs; sumEffects treats null as zero.
     */
    private ArrayList effects;

    private RollItem createBonus(Bonus2 bonus, SkillCollection collection) {
        return new RollItem(bonus.getBonusPgId(), "BonusPersonaggi", bonus.getName(), bonus.buildNotes(true, true, true, "] ["), bonus.getPrecomputedValue() + "", null, bonus.isVisible(), false, false, false, false, false);
    }

    /**
     * Appends, in iteration order, the bonuses whose visibility matches active: visible ones when
     * active is true, hidden ones when it is false. A null or empty list adds nothing.
     */
    private void addBonuses(SkillCollection collection, ArrayList target, ArrayList bonuses, boolean active) {
        if (bonuses != null && bonuses.size() > 0) {
            Iterator it = bonuses.iterator();
            while (it.hasNext()) {
                Bonus2 bonus = (Bonus2) it.next();
                if ((active && bonus.isVisible()) || (!active && !bonus.isVisible())) {
                    target.add(createBonus(bonus, collection));
                }
            }
        }
    }

    /**
     * Example: points 2, modifier 1, proficiency 3 with multiplier 1.5 gives 4 (4.5 truncated),
     * class bonus 3 when isClassSkill, ability modifier 2, effects 0 and extra 0, for a total of
     * 12. When an ability is linked, skillValues must hold an Integer under its key, or the
     * unboxing fails.
     */
    private int computeTotal(HashMap skillValues, int classBonus, int effectsAndDependencies) {
        int abilityBonus = 0;
        String abilityName = getAbilityName();
        if (abilityName != null) {
            abilityBonus = SheetActivity.abilityModifier(((Integer) skillValues.get(abilityName)).intValue(), 0);
        }
        int classBonusValue = isClassSkill ? classBonus : 0;
        int proficiencyBonus = 0;
        // A missing or zero "proficiency" entry contributes nothing, whatever the multiplier is.
        Integer proficiency = (Integer) skillValues.get("proficiency");
        if (proficiency != null && proficiency.intValue() != 0) {
            proficiencyBonus = (int) (((double) proficiency.intValue()) * multiplier);
        }
        return points + modifier + proficiencyBonus + classBonusValue + abilityBonus + (sumEffects() + effectsAndDependencies);
    }

    public static String abilityName(int abilityIndex) {
        switch (abilityIndex) {
            case 1:
                return "strength";
            case 2:
                return "dexterity";
            case 3:
                return "constitution";
            case 4:
                return "intelligence";
            case 5:
                return "wisdom";
            case 6:
                return "charisma";
            default:
                return null;
        }
    }

    /**
     * The entry's own effects come first, then the collection's massive bonuses, each filtered by
     * visibility.
     */
    private ArrayList collectBonuses(SkillCollection collection, boolean active) {
        ArrayList result = new ArrayList();
        addBonuses(collection, result, getEffects(), active);
        addBonuses(collection, result, collection.getMassiveBonuses(), active);
        return result;
    }

    /**
     * Creates the list lazily, so the first effect can be added to an entry built without one.
     */
    public void addEffect(YellowColorPicker effect) {
        if (getEffects() == null) {
            initEffects();
        }
        effects.add(effect);
    }

    public void initEffects() {
        effects = new ArrayList();
    }

    public int compareByName(AbilityScore other) {
        return getSortName().compareTo(other.getSortName());
    }

    /**
     * Same row layout as getStringArray, but the total slot is left at 0.
     */
    public String[] getBaseStringArray() {
        double value = (double) baseValue;
        return SkillCollection.buildSkillRow(0, id, name, isClassSkill, enabled, points, special, multiplier, 0, (int) value, 0, 0);
    }

    /**
     * The collection supplies the skill values and the class bonus, plus getBonusTotal, which
     * computeTotal adds as effectsAndDependencies.
     */
    public String[] getStringArray(SkillCollection collection) {
        int total = computeTotal(collection.getSkillValues(), collection.getClassBonus(), collection.getBonusTotal());
        double value = (double) baseValue;
        return SkillCollection.buildSkillRow(0, id, name, isClassSkill, enabled, points, special, multiplier, total, (int) value, 0, 0);
    }

    public int getId() {
        return id;
    }

    public int getBaseValue() {
        return baseValue;
    }

    public ArrayList getEffects() {
        return effects;
    }

    public String getAbilityName() {
        return abilityName(getAbilityIndex());
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getName() {
        return AppUtils.hasNonBlankText(name) ? name : "";
    }

    public String getSortName() {
        return AppUtils.hasNonBlankText(sortName) ? sortName : "";
    }

    /**
     * Returns null only when no ability is linked (index 0); any other unmapped index passes null
     * on to getStatLabel.
     */
    public String getLocalizedName(Context context) {
        if (getAbilityIndex() != 0) {
            return CharacterStat.getStatLabel(context, abilityName(getAbilityIndex()), false);
        }
        return null;
    }

    /**
     * overrideLabel wins only when it has non-blank text.
     */
    public String labelOr(String fallback) {
        return AppUtils.hasNonBlankText(overrideLabel) ? overrideLabel : fallback;
    }

    /**
     * Rows carry fixed ids 0 to 4, in this order: ability modifier, class bonus, points,
     * proficiency, modifier. Only the modifier row is always present, and it alone uses the
     * different flag set.
     */
    public ArrayList buildRows(Context context, SkillCollection collection) {
        ArrayList result = new ArrayList();
        if (getAbilityIndex() != 0) {
            result.add(new RollItem(0, null, getLocalizedName(context), null, SheetActivity.abilityModifier(((Integer) collection.getSkillValues().get(getAbilityName())).intValue(), 0) + "", null, true, false, false, false, false, false));
        }
        if (isClassSkill && collection.getClassBonus() > 0) {
            result.add(new RollItem(1, null, context.getString(R.string.skills_class_skill), null, collection.getClassBonus() + "", null, true, false, false, false, false, false));
        }
        if (points > 0) {
            result.add(new RollItem(2, null, context.getString(R.string.skills_points), null, points + "", null, true, false, false, false, false, false));
        }
        Integer proficiency = (Integer) collection.getSkillValues().get("proficiency");
        // Unlike computeTotal, this row also needs multiplier above 0, so a negative multiplier
        // still changes the total but gets no row; the label reads like "x1.5".
        if (multiplier > 0.0d && proficiency != null && proficiency.intValue() != 0) {
            int proficiencyBonus = (int) (((double) proficiency.intValue()) * multiplier);
            result.add(new RollItem(3, null, context.getString(R.string.proficiency) + " x" + multiplier, null, proficiencyBonus + "", null, true, false, false, false, false, false));
        }
        result.add(new RollItem(4, null, context.getString(R.string.modifier), null, modifier + "", null, true, true, false, true, true, false));
        return result;
    }

    /**
     * Returns the visible bonuses; getOtherBonuses returns the hidden ones.
     */
    public ArrayList getClassBonuses(SkillCollection collection) {
        return collectBonuses(collection, true);
    }

    public ArrayList getOtherBonuses(SkillCollection collection) {
        return collectBonuses(collection, false);
    }

    /**
     * Only visible effects count, and each element must be a Bonus2.
     */
    public int sumEffects() {
        if (getEffects() == null) {
            return 0;
        }
        int total = 0;
        Iterator it = getEffects().iterator();
        while (it.hasNext()) {
            Bonus2 effect = (Bonus2) it.next();
            if (effect.isVisible()) {
                total += effect.getPrecomputedValue();
            }
        }
        return total;
    }

    public int getAbilityIndex() {
        return abilityIndex;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSpecial() {
        return special;
    }

    public AbilityScore(int baseValue, int id, int rank, int abilityIndex, String name, String sortName, String abbreviation, String summary, boolean enabled, int points, int modifier, double multiplier, boolean isClassSkill, boolean special, String overrideLabel) {
        this.baseValue = baseValue;
        this.id = id;
        this.abilityIndex = abilityIndex;
        this.name = name;
        this.sortName = sortName;
        this.abbreviation = abbreviation;
        this.summary = summary;
        this.enabled = enabled;
        this.rank = rank;
        this.points = points;
        this.modifier = modifier;
        this.multiplier = multiplier;
        this.overrideLabel = overrideLabel;
        this.isClassSkill = isClassSkill;
        this.special = special;
    }

    /**
     * Orders by sort name alone, so entries with equal sort names compare as 0; the argument must
     * be an AbilityScore.
     */
    @Override
    public int compareTo(Object other) {
        return compareByName((AbilityScore) other);
    }
}
