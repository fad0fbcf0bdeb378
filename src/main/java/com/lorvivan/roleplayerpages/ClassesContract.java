/*
 * Holds the table names, the column list and a column-to-title lookup for class records; as
 * interface fields all three are static and final, though the map's contents can still change.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface ClassesContract extends BaseColumns {
    String[] tableNames = new String[] {"Sources", "Specializzazioni_classi", "TipiMagie"};
    /**
     * The double-brace initializer fills an anonymous HashMap subclass once. The four spellcasting
     * columns share one title, and a column with no entry, such as _id, gives null from get.
     */
    HashMap columnTitles = new HashMap() {{
        put("Nome", R.string.class_editor_name);
        put("Descrizione", R.string.class_editor_description);
        put("Url", R.string.url_website);

        put("MagiaCariche", R.string.spellcasting_rules);
        put("MagiaCircoli", R.string.spellcasting_rules);
        put("MagiaDivina", R.string.spellcasting_rules);
        put("PoteriPsichici", R.string.spellcasting_rules);

        put("TppkCheVieneSpecializzato", R.string.class_editor_working_values);

        put("edizione", R.string.edition);
        put("last_modified", R.string.last_modified);
        put("so_pk", R.string.sources_title_singular);
        put("TipiPg", R.string.class_plural);
    }};

    String[] COLUMN_NAMES = {
            "Nome",
            "edizione",
            "so_pk",
            "last_modified",
            "TppkCheVieneSpecializzato",
            "MagiaCariche",
            "MagiaCircoli",
            "MagiaDivina",
            "PoteriPsichici",
            "Descrizione",
            "Url",
            "_id",
    };
}
