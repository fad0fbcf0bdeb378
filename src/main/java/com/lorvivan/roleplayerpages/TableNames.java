/*
 * Lists eight database table names as one constant array; as an interface field it is implicitly
 * public static final, and BaseColumns adds _ID and _COUNT.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface TableNames extends BaseColumns {
    // nomi di tabelle del database
    String[] tableNames =
            {
                    "AbilitaPg",
                    "Livelli",
                    "Note",
                    "Talenti_Pg",
                    "Inventari",
                    "BonusPersonaggi",
                    "LibroMagie",
                    "Magie_Preferite"};
}
