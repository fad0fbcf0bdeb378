/*
 * Shared column constants for a list of records: the projection of columns to query, a map from
 * each column name to the string resource that labels it, and an empty argument array.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface ListColumns extends BaseColumns {
    // The columns we are interested in from the database
    static String[] projection = new String[]{

            "Nome",
            "last_modified",
            "Formula",
    };
    //Inizializza label IDs
    static HashMap labelResources=new HashMap()
    {{
            put("Dadi",R.string.dice_title);
            put("Nome",R.string.dice_name);
            put("Formula",R.string.formula_singular);
            put("last_modified",R.string.last_modified);
        }};
    static String[] no_args=new String[]{};
    
}
