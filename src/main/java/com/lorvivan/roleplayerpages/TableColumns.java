/*
 * Constants for the character table name, the text columns, and a map from column names to label
 * string resources; BaseColumns adds the standard _ID and _COUNT names.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface TableColumns extends BaseColumns {

    public static final String[] CHARACTER_TABLE = new String[] { "Personaggi" };
    public static final String[] TEXT_COLUMNS = { "Titolo", "Nota" };
    public static final HashMap COLUMN_LABELS = new HashMap() {
        {
            put("Note", R.string.Notes);
            put("Titolo", R.string.notes_title);
            put("Nota", R.string.notes_text);
            put("Colore", R.string.color);
        }
    };
}
