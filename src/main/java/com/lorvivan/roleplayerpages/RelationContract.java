/*
 * Shared column names and the two table names, Personaggi and Magie, for this relation.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface RelationContract extends BaseColumns {
    public static String[] relationColumns = new String[]{"_id", "p_pk", "m_pk"};
    public static String[] tableNames = new String[]{"Personaggi", "Magie"};
}
