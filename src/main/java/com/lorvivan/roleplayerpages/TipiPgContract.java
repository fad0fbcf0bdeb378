/*
 * Names the single table "TipiPg" and its three columns, with BaseColumns._ID first.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface TipiPgContract extends BaseColumns {
    String[] tableNames = new String[]{
            "TipiPg",
    };

    String[] columns = new String[]{
            BaseColumns._ID,
            "Tppk_Classe",
            "Tppk_Specializzazione",
    };
}
