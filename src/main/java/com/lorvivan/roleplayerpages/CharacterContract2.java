/*
 * Holds the table names and the ordered column names for these records as string constants, and
 * inherits the standard _id and _count column names from BaseColumns.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

public interface CharacterContract2 extends BaseColumns {
	 String[] TABLE_NAMES = {"Personaggi", "TipiPg",};
	 /**
	  * After _id, the two key columns and the level, there are ten CaricheCircolo entries and then
	  * ten CaricheResCircolo entries, each numbered 0 to 9.
	  */
	 String[] COLUMNS = {"_id", "ChiavePg", "ChiaveTipoPg", "Livello", "CaricheCircolo0", "CaricheCircolo1", "CaricheCircolo2", "CaricheCircolo3", "CaricheCircolo4", "CaricheCircolo5", "CaricheCircolo6", "CaricheCircolo7", "CaricheCircolo8", "CaricheCircolo9", "CaricheResCircolo0", "CaricheResCircolo1", "CaricheResCircolo2", "CaricheResCircolo3", "CaricheResCircolo4", "CaricheResCircolo5", "CaricheResCircolo6", "CaricheResCircolo7", "CaricheResCircolo8", "CaricheResCircolo9",
			"tppk_specializzato",
			"magie_preparabili_fifth",
			"trucchetti_preparabili_fifth",
			"spellbook_visibile",
			"spellbook_stat_di_riferimento",
			"spellbook_dc",
			"spellbook_dc_mod",
			"spellbook_dc_notes",
			"spellbook_attack",
			"spellbook_attack_mod",
			"spellbook_attack_notes"
	};
}
