/*
 * Search card for the TipiPg list. It builds a WHERE fragment from the search text and a
 * custom-only switch, passes it to applyFilter, and runs again on every switch change.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class SearchCardClasses extends SearchCardBase
        implements SearchCardBase.SearchBarListener, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat customSwitch;

    @Override
    public void onReady() {
        customSwitch = (SwitchCompat)searchCard
                .findViewById(R.id.search_switch1);
        customSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onQueryChanged(boolean manual, boolean minimalSupport) {
        if (!isEnabled()) return;

        // Disabling first keeps the resets below from calling back into this method through
        // onCheckedChanged.
        if (manual)
            disable();

        String query = "";

        if (manual) {
            //resets
            searchBox.setText("");
            customSwitch.setChecked(false);
        }
        else {
            query += buildLikeCondition("TipiPg", "name_ascii", searchBox, true, false);

            if (customSwitch.isChecked())
                query += " AND (custom = 'TRUE' OR custom = 'true')";
        }


        // The leading " AND " of the first condition is cut, so " AND a AND b" becomes "a AND b".
        if (!query.equals(""))
            query = query.substring(" AND ".length());

        enable();
        applyFilter("", query, minimalSupport);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isEnabled()) {
            //applica filtro
            onQueryChanged(false, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_classes, container, false);
    }
}
