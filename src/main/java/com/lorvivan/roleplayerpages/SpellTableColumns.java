/*
 * Table and column names for spell data, plus the inherited BaseColumns id constants.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface SpellTableColumns extends BaseColumns {

    String[] TABLES = {"TipiPg", "Magie"};

    String[] COLUMNS = {"_id", "id_magia", "id_tipoPg", "circolo", "costo_potere"};
}
