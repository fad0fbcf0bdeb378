/*
 * Search card for the Dadi list, where the text box alone drives a LIKE condition on name_ascii. A
 * manual call clears the box and applies an empty filter.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchCardDice extends SearchCardBase
        implements SearchCardBase.SearchBarListener{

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
        }
        else {
            query += buildLikeCondition("Dadi", "name_ascii", searchBox, true, false);
        }

        if (!query.equals(""))
            query = query.substring(" AND ".length());

        enable();
        applyFilter("", query, minimalSupport);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cardView = inflater.inflate(R.layout.search_dice, container, false);

        // The host is cast to DiceActivity, so under any other host this line throws
        // ClassCastException.
        showSearch(4, (DiceActivity)(getActivity()), this, cardView, false);

        return cardView;
    }
}
