/*
 * Constant table names, plus one column list led by BaseColumns._ID, shared through this
 * interface.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface CharacterContract extends BaseColumns {
	
	 String[] tableNames = { "Personaggi", "Magie", "TipiPg", "Talenti_Pg", "BonusPersonaggi" };
		

	 String[] characterColumns = { BaseColumns._ID, "id_pg", "id_magia", "id_tipoPg", "memoria_totale", "memoria_residua", "circolo", "ordine", "meta", "bopg_pk", "power_cost"};
	 
	 
	}
