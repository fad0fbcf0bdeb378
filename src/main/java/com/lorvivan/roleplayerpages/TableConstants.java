/*
 * Shared table names and two index lists; defaultIndices omits 0 and 5.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface TableConstants extends BaseColumns
{
    String[] tableNames = {"Personaggi", "Talenti", "TipiPg", "BonusPersonaggi"};
    int[] allIndices = {0, 1, 2, 3, 4, 5, 6};
    
    int[] defaultIndices = {1, 2, 3, 4, 6};
}
