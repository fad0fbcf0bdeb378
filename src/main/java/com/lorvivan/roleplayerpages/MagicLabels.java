/*
 * Names the columns of the spell records and four related tables, and maps column names to string
 * resources used as their labels.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface MagicLabels extends BaseColumns {
    /**
     * _ID from BaseColumns comes last, after sixteen named columns.
     */
    String[] spellColumns = {"nome", "edizione", "so_pk", "last_modified",
            "scuola", "componenti", "tempo_casting", "raggio_azione", "bersaglio", "durata", "tiro_salv", "res_spell",
            "descrittori", "id_dadi", "descrizione", "url_link", _ID};
    String[] tableNames = {"Sources", "Dadi", "TipiMagie", "BonusMalus"};
    /**
     * Interface fields are implicitly public static final, so only the reference is fixed; the
     * map, built by double-brace initialization as an anonymous HashMap subclass, stays mutable
     * and shared. Some keys, such as "stat_base" and "colore", are labelled though absent from
     * spellColumns.
     */
    HashMap<String, Integer> labels = new HashMap<String, Integer>() {{
        put("Magie", R.string.Spells);
        put("nome", R.string.spell_name);
        put("descrizione", R.string.spell_description);
        put("res_spell", R.string.spellresistance);
        put("tempo_casting", R.string.spell_cast_time);
        put("raggio_azione", R.string.spell_range);
        put("bersaglio", R.string.spell_target);
        put("durata", R.string.spell_duration);
        put("tiro_salv", R.string.spell_save);
        put("stat_base", R.string.stat_modifier);
        put("id_dadi", R.string.dice_title);
        put("url_link", R.string.url_website);
        put("colore", R.string.color);
        put("scuola", R.string.spell_school);
        put("componenti", R.string.spell_components);
        put("descrittori", R.string.spell_tags);
        put("edizione", R.string.edition);
        put("last_modified", R.string.last_modified);
        put("so_pk", R.string.sources_title_singular);
    }};
}
