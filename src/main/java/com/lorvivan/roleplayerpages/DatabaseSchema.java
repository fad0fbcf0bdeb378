/*
 * Shared name constants: six table names and eleven column names, with the _ID constant inherited
 * from BaseColumns listed first among the columns.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface DatabaseSchema extends BaseColumns
{
    public static final String[] tableNames = {"Inventari", "Talenti_Pg", "BonusMalus", "Personaggi", "Magie_Attive", "Livelli"};
    public static final String[] columnNames = {_ID, "bo_pk", "in_pk", "taPg_pk", "mat_pk", "liv_pk", "p_pk", "numero_attivazioni", "cariche_res", "nome","descrizione"};
}
