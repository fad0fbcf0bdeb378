/*
 * Filters the notes list from one text box. The text is always matched against name_ascii, and
 * also against the Nota column unless searchSwitch is on. onReady registers this card on the
 * switch, so toggling it re-runs onQueryChanged, which passes the combined condition to
 * applyFilter. The switch field is null until onReady has run.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class SearchCardNotes extends SearchCardBase implements SearchCardBase.SearchBarListener, android.widget.CompoundButton.OnCheckedChangeListener {
    private SwitchCompat searchSwitch;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.search_notes, viewGroup, false);
        showSearch(6, (NotesActivity) getActivity(), this, inflate, true);
        return inflate;
    }

    @Override
    public void onReady() {
        this.searchSwitch = (SwitchCompat) this.searchCard.findViewById(R.id.search_switch1);
        this.searchSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onQueryChanged(boolean reset, boolean refresh) {
        if (isEnabled()) {
            if (reset) {
                disable();
            }
            String str = "";
            // Reset clears the text and the switch after disable(), so the switch callback does
            // not rebuild the query partway through, and the filter then goes out empty.
            if (reset) {
                this.searchBox.setText(str);
                this.searchSwitch.setChecked(false);
            } else {
                str = str + buildLikeCondition("Note", "name_ascii", this.searchBox, false, false);
                if (!this.searchSwitch.isChecked()) {
                    str = str + buildGlobCondition("Note", "Nota", this.searchBox, false, true);
                }
                if (AppUtils.hasNonBlankText(str)) {
                    // The whole condition is wrapped in parentheses so it stays one group wherever
                    // applyFilter places it; unlike the other cards, no leading characters are
                    // cut.
                    str = " ( " + str + " ) ";
                }
            }
            enable();
            applyFilter("", str, refresh);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isEnabled()) {
            onQueryChanged(false, false);
        }
    }
}
