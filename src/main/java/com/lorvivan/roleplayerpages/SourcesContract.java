/*
 * Defines the columns of a sources table. PROJECTION lists the columns to query, including
 * BaseColumns._ID. COLUMN_LABELS maps the table name and each column name except _ID to a string
 * resource id for display; an anonymous HashMap subclass fills it once in an instance initializer.
 */
package com.lorvivan.roleplayerpages;

import android.provider.BaseColumns;

import java.util.HashMap;

public interface SourcesContract extends BaseColumns {
    String[] PROJECTION = {"nome", "ed_pk", "locale", "last_modified", "descrizione", "url", _ID};
    final static HashMap COLUMN_LABELS = new HashMap() {{
        // "Sources" is the table-name key, not a column.
        put("Sources", R.string.sources_title);
        put("nome", R.string.sources_name);
        put("descrizione", R.string.sources_description);
        put("locale", R.string.sources_locale);
        put("last_modified", R.string.last_modified);
        put("ed_pk", R.string.edition);
        put("url", R.string.url_website);
    }};
}
