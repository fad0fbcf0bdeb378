/*
 * Constant table names and item column names for database queries, with BaseColumns' _ID first.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface InventoryContract extends BaseColumns{

	//Table names
	static String[] TABLE_NAMES = {"Oggetti","Personaggi"};

	//Columns
	String[] ITEM_COLUMNS = {_ID,"og_pk","p_pk","evidenzia","slot","quantita","stackable",
			"note_inventario","id_importazione"};

}
