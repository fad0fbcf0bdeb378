/*
 * Shared column and table names on top of the BaseColumns id.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface DataContract extends BaseColumns {
    String[] COLUMNS = {"_id", "p_pk", "m_pk", "tp_pk", "liv_classe", "activ_date", "id_importazione"};
    String[] TABLE_NAMES = {"Personaggi", "Magie", "LibroMagie"};
}
