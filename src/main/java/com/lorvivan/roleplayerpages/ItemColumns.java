/*
 * Defines the column names of an items table, a map from names to display string resources, and a
 * list of two table names.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface ItemColumns extends BaseColumns {
	String[] COLUMNS={
		"nome",
		"edizione",
		"so_pk",
		"last_modified",
		"tipo",
		"descrizione",
		"peso",
		"auto_possesso",
		"url",
		_ID
	};

	/**
	 * Raw map filled by an anonymous subclass initializer. Its values are string resource ids, and
	 * the "Oggetti" key labels the table rather than a column. _ID has no label.
	 */
	final static HashMap COLUMN_LABELS = new HashMap(){
		{
			put("Oggetti", R.string.items);
		
			put("nome", (R.string.inventory_item_name));
			put("descrizione", (R.string.inventory_item_description));
			put("tipo", (R.string.inventory_type));
			put("peso", (R.string.inventory_weight));
			put("auto_possesso", (R.string.inventory_item_autocreate));
			put("url", (R.string.url_website));
			put("edizione", (R.string.edition));
			put("last_modified", (R.string.last_modified));
			put("so_pk", (R.string.sources_title_singular));
		}
	};
  final static String[] TABLE_NAMES={
		"Sources","BonusMalus"
	};

}
