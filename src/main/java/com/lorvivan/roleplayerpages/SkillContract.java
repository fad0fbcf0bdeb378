/*
 * Describes the skill data columns. PROJECTION lists the columns in order. PROJECTION_MAP pairs
 * each projected column, plus the table name Abilita, with a string resource used as its label.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface SkillContract extends BaseColumns
{
	String[] SOURCE_TABLE_NAMES ={"Sources"};
	HashMap PROJECTION_MAP = new HashMap(){{
		put("Abilita", R.string.Skills);
		put("nome", R.string.skills_name);
		put("descrizione", R.string.skills_description);
		put("stat", R.string.stat_modifier);
		put("senza_addestram", R.string.skills_available_untrained);
		put("url", R.string.url_website);
		put("edizione", R.string.edition);
		put("last_modified", R.string.last_modified);
		put("so_pk", R.string.sources_title_singular);
	}};
	String[] PROJECTION = {"nome", "edizione", "so_pk", "last_modified", "stat", "senza_addestram", "descrizione", "url"};
}
