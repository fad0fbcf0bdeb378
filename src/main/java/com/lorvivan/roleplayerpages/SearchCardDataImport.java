/*
 * Search card for the GestioneImport list with only a text box. The text feeds a LIKE condition on
 * name_ascii and a GLOB condition on testo_int_1, and both go to applyFilter together.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchCardDataImport extends SearchCardBase
        implements SearchCardBase.SearchBarListener {

    @Override
    public void onReady() {
        //nessun controllo attivo
    }

    @Override
    public void onQueryChanged(boolean manual, boolean minimalSupport) {
        if (!isEnabled()) return;

        if (manual)
            disable();

        String query = "";

        if (manual) {
            //resets
            searchBox.setText("");
        } else {
            query += buildLikeCondition("GestioneImport", "name_ascii", searchBox, false, false);
            query += buildGlobCondition("GestioneImport", "testo_int_1", searchBox, false, true);

            // No leading " AND " is cut here; the parentheses keep both conditions together as a
            // single term.
            if (AppUtils.hasNonBlankText(query)) {
                //restringe l'effetto delle ricerche
                query = " ( " + query + " ) ";
            }
        }


        enable();
        applyFilter("", query, minimalSupport);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_data_import, container, false);
    }
}
