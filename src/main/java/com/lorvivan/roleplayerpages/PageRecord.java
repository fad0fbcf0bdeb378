/*
 * Holds one sortable page entry with static lookups: an entry name maps to a category number, and
 * a category number maps to an icon attribute and a colour. compareTo orders records by sortKey,
 * while equals counts records as equal by id alone.
 */
package com.lorvivan.roleplayerpages;

import java.io.Serializable;
import java.util.HashMap;

class PageRecord implements Serializable, Comparable {
    public int level, flags, slot;
    public long id, sortKey;
    public String title, subtitle, detail, note;

    /**
     * Rules apply in order. A name accepted by PowerCostMatcher.isSavingThrow gives 3, then one
     * accepted by AbilityStatPicker.isAbility gives 2, then the fixed names below apply, and any
     * other name gives 1. For example, "attacks" gives 4 unless one of the two earlier checks
     * accepts it.
     */
    public static int typeOf(String voce) {
        if (PowerCostMatcher.isSavingThrow(voce)) {
            return 3;
        }
        if (AbilityStatPicker.isAbility(voce)) {
            return 2;
        }
        switch (voce) {
            case "current_life":
            case "life":
            case "hit_dice":
            case "damage":
                return 5;
            case "armor_class":
                return 3;
            case "spell_resist":
                return 3;
            case "death_saves":
                return 3;
            case "attacks":
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Returns the colour resource for indexes 1 to 10 and null for any other index, such as 0 or
     * 11.
     */
    public static Integer colorFor(int parseInt) {
        if(colorByIndex.containsKey(parseInt))
            return (Integer) colorByIndex.get(parseInt);
        return null;
    }

    /**
     * Does the same lookup against iconByIndex, returning null outside keys 1 to 10.
     */
    public static Integer iconFor(int parseInt) {
        if(iconByIndex.containsKey(parseInt))
            return (Integer) iconByIndex.get(parseInt);
        return null;
    }

    /**
     * The int id is widened into the long field.
     */
    public PageRecord(int id, int level, int flags, int slot, long sortKey, String title, String subtitle, String detail, String note) {
        this.id=id;
        this.level=level;
        this.flags=flags;
        this.slot=slot;
        this.sortKey=sortKey;
        this.title=title;
        this.subtitle=subtitle;
        this.detail=detail;
        this.note=note;
    }

    /**
     * Compares only sortKey, ascending, so two records with equal sortKey compare as 0 even when
     * their ids differ.
     */
    @Override
    public int compareTo(Object pageRecord) {
        if(sortKey<((PageRecord)pageRecord).sortKey) {
            return -1;
        } else if(sortKey>((PageRecord)pageRecord).sortKey) {
            return 1;
        }
        return 0;
    }

    /**
     * A null or non-PageRecord argument throws inside the try, which is caught and gives false.
     */
    @Override
    public boolean equals(Object pageRecord) {
        try {
            return ((PageRecord) pageRecord).id == this.id;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Values are theme attribute ids, not drawable ids.
     */
    public static final HashMap iconByIndex =
            new HashMap<Integer, Integer>() {
                {
                    put(1, R.attr.mio_attr_drawable_icon_sheet);
                    put(2, R.attr.mio_attr_drawable_icon_sheet_stats);
                    put(3, R.attr.mio_attr_drawable_icon_shield);
                    put(4, R.attr.mio_attr_drawable_icon_bullseye_arrow);
                    put(5, R.attr.mio_attr_drawable_icon_bandage);
                    put(6, R.attr.mio_attr_drawable_icon_skills);
                    put(7, R.attr.mio_attr_drawable_icon_spell);
                    put(8, R.attr.mio_attr_drawable_icon_feats);
                    put(9, R.attr.mio_attr_drawable_icon_sheet_main);
                    put(10, R.attr.mio_attr_drawable_icon_dice);
                }
            };

    /**
     * Several keys share a colour: 1, 2 and 3 are the same, and so are 5 and 9.
     */
    public static final HashMap colorByIndex =
            new HashMap<Integer, Integer>() {
                {
                    put(1, R.color.md_green_200);
                    put(2, R.color.md_green_200);
                    put(3, R.color.md_green_200);
                    put(4, R.color.md_brown_400);
                    put(5, R.color.miocol_desaturato_rosso);
                    put(6, R.color.md_yellow_200);
                    put(7, R.color.miocol_desaturato_blu);
                    put(8, R.color.miocol_desaturato_verde);
                    put(9, R.color.miocol_desaturato_rosso);
                    put(10, R.color.miocol_chiaro_grigio);
                }
            };

}
