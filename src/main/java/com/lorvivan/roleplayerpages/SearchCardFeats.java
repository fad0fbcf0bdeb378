/*
 * Search card for the Talenti list: a LIKE condition on name_ascii plus the metamagia and custom
 * switches, joined with AND and passed to applyFilter. Any switch change runs the query again.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class SearchCardFeats extends SearchCardBase
        implements SearchCardBase.SearchBarListener, CompoundButton.OnCheckedChangeListener {
    private SwitchCompat metamagiaSwitch;
    private SwitchCompat customSwitch;

    @Override
    public void onReady() {
        metamagiaSwitch = (SwitchCompat)searchCard
                .findViewById(R.id.search_switch1);
        customSwitch = (SwitchCompat)searchCard
                .findViewById(R.id.search_switch2);
        metamagiaSwitch.setOnCheckedChangeListener(this);
        customSwitch.setOnCheckedChangeListener(this);

        //nel modo 1 il filtro metamagia è nascosto
        metamagiaSwitch.setVisibility(getMode() == 1
                ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onQueryChanged(boolean manual, boolean minimalSupport) {
        if (!isEnabled()) return;

        // Disabling here stops the switch resets below from coming back in through
        // onCheckedChanged.
        if (manual)
            disable();

        String query = "";

        if (manual) {
            //resets
            searchBox.setText("");
            metamagiaSwitch.setChecked(false);
            customSwitch.setChecked(false);
        }
        else {
            query += buildLikeCondition("Talenti", "name_ascii", searchBox, true, false);

            if (metamagiaSwitch.isChecked())
                query += " AND (Talenti.metamagia = 'TRUE' OR Talenti.metamagia = 'true')";

            if (customSwitch.isChecked())
                query += " AND (Talenti.custom = 'TRUE' OR Talenti.custom = 'true')";
        }


        if (!query.equals(""))
            query = query.substring(" AND ".length());

        // Re-enabled before applyFilter so that later switch changes trigger filtering again.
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
        return inflater.inflate(R.layout.search_feats, container, false);
    }
}
