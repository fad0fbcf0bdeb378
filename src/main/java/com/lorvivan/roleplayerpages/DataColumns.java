/*
 * Shared constants for the data tables: the column names, ending with BaseColumns._ID; the three
 * table names; and a map from column or section keys to the string resources used as their labels.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface DataColumns extends BaseColumns {
    String[] columnNames = new String[]{
            "nome",
            "edizione",
            "so_pk",
            "last_modified",
            "metamagia",
            "handicap",
            "dc_pk",
            "descrizione",
            "url",
            _ID
    };

    String[] tableNames = new String[]{
            "Sources",
            "Dadi",
            "BonusMalus"
    };
    /**
     * The double-brace initializer creates an anonymous HashMap subclass that is filled once. It
     * maps "utilizzabile", "a_volonta" and "Talenti", which are not in columnNames, but it has no
     * entry for _ID.
     */
    HashMap keyToResource = new HashMap() {{
        put("Talenti", R.string.Feats_n_Traits);
        put("nome", R.string.feat_trait_name);
        put("descrizione", R.string.feat_description);
        put("metamagia", R.string.spell_metamagic);
        put("utilizzabile", R.string.feat_usable);
        put("a_volonta", R.string.feat_atwill);
        put("dc_pk", R.string.dice_title);
        put("url", R.string.url_website);
        put("handicap", R.string.spell_metamagic_handicap);
        put("edizione", R.string.edition);
        put("last_modified", R.string.last_modified);
        put("so_pk", R.string.sources_title_singular);
    }};
}
