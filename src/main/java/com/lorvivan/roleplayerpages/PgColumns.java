/*
 * Column names of a table led by BaseColumns._ID, plus two type-name labels.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface PgColumns extends BaseColumns {

	public static final String[] columns = {
		_ID,
		"p_pk",
		"ab_pk",
		"gradi",
		"mod_temp",
		"descrizione",
		"di_classe",
		"visibile",
		"proficienza"
    };
	
	public static final String [] typeNames = {"Abilita", "Personaggi"};
}
