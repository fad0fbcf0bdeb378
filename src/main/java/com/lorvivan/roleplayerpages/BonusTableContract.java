package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface BonusTableContract extends BaseColumns {
    public static final String[] CATEGORIES = {"Abilita", "Talenti", "Magie", "Dadi", "TipiPg"};
    public static final String[] COLUMN_NAMES = {"_id", "og_pk", "ta_pk", "m_pk", "tp_pk", "tipo_bonus", "chiave_bonus", "valore_bonus", "circolo", "giornaliera", "activationMode", "livello_classe", "note_bonus", "differenza_set", "id_importazione"};
    /**
     * Positions in COLUMN_NAMES, e.g. 6 is chiave_bonus, so reordering that array shifts them.
     */
    public static final int[] SELECTED_COLUMN_INDEXES = {1, 2, 6, 8, 9, 10, 11};
    /**
     * Position 5 is tipo_bonus.
     */
    public static final int[] TYPE_COLUMN_INDEX = {5};
    /**
     * Bonus types whose valore_bonus holds a Dadi row id (the types the import matches through
     * the #dice; mapping).
     */
    public static final int[] DICE_BONUS_TYPES = {1, 2, 6, 8, 9, 10, 11};
    /**
     * Bonus types that store the Dadi row id negated in valore_bonus; none of the current types
     * does, and an empty IN () list matches nothing.
     */
    public static final int[] NEGATIVE_DICE_BONUS_TYPES = {};
}
