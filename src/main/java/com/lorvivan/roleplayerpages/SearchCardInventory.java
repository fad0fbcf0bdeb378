/*
 * Builds the filter for the inventory search card from three inputs: a text box, a switch that
 * turns on eight type-exclusion checkboxes, and a switch that keeps only custom items.
 * onCreateView inflates the layout and hands it to showSearch with this card as listener. onReady
 * then looks up the widgets inside searchCard and registers this card on each of them, so the
 * widget fields stay null until onReady has run. Every widget change goes through onCheckedChanged
 * into onQueryChanged, which concatenates the conditions and passes them to applyFilter.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class SearchCardInventory extends SearchCardBase implements SearchCardBase.SearchBarListener, android.widget.CompoundButton.OnCheckedChangeListener {
    private SwitchCompat customTypeSwitch;
    private SwitchCompat customFilterSwitch;
    private CheckBox typeCheckBox1;
    private CheckBox typeCheckBox2;
    private CheckBox typeCheckBox3;
    private CheckBox typeCheckBox4;
    private CheckBox typeCheckBox5;
    private CheckBox typeCheckBox6;
    private CheckBox typeCheckBox7;
    private CheckBox typeCheckBox8;
    /**
     * Holds the type checkboxes; onCheckedChanged shows it only while customTypeSwitch is on.
     */
    private View additionalPanel;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.search_inventory, viewGroup, false);
        // The cast requires the hosting activity to be an InventoryActivity, otherwise a
        // ClassCastException is thrown here.
        showSearch(3, (InventoryActivity) getActivity(), this, inflate, true);
        return inflate;
    }

    @Override
    public void onReady() {
        this.customTypeSwitch = (SwitchCompat) this.searchCard.findViewById(R.id.search_switch1);
        this.customFilterSwitch = (SwitchCompat) this.searchCard.findViewById(R.id.search_switch2);
        this.typeCheckBox1 = (CheckBox) this.searchCard.findViewById(R.id.cb_1);
        this.typeCheckBox2 = (CheckBox) this.searchCard.findViewById(R.id.cb_2);
        this.typeCheckBox3 = (CheckBox) this.searchCard.findViewById(R.id.cb_3);
        this.typeCheckBox4 = (CheckBox) this.searchCard.findViewById(R.id.cb_4);
        this.typeCheckBox5 = (CheckBox) this.searchCard.findViewById(R.id.cb_5);
        this.typeCheckBox6 = (CheckBox) this.searchCard.findViewById(R.id.cb_6);
        this.typeCheckBox7 = (CheckBox) this.searchCard.findViewById(R.id.cb_7);
        this.typeCheckBox8 = (CheckBox) this.searchCard.findViewById(R.id.cb_8);
        this.additionalPanel = this.searchCard.findViewById(R.id.search_additional_1);
        this.customTypeSwitch.setOnCheckedChangeListener(this);
        this.customFilterSwitch.setOnCheckedChangeListener(this);
        this.typeCheckBox1.setOnCheckedChangeListener(this);
        this.typeCheckBox2.setOnCheckedChangeListener(this);
        this.typeCheckBox3.setOnCheckedChangeListener(this);
        this.typeCheckBox4.setOnCheckedChangeListener(this);
        this.typeCheckBox5.setOnCheckedChangeListener(this);
        this.typeCheckBox6.setOnCheckedChangeListener(this);
        this.typeCheckBox7.setOnCheckedChangeListener(this);
        this.typeCheckBox8.setOnCheckedChangeListener(this);
    }

    @Override
    public void onQueryChanged(boolean reset, boolean refresh) {
        if (isEnabled()) {
            // disable() runs before the widgets are cleared below, because setChecked(false) fires
            // onCheckedChanged, which re-enters this method only while isEnabled() holds.
            if (reset) {
                disable();
            }
            String conditions;
            if (reset) {
                // Reset clears the text and both switches but leaves the eight checkboxes as they
                // are; they have no effect while customTypeSwitch is off.
                this.searchBox.setText("");
                this.customTypeSwitch.setChecked(false);
                this.customFilterSwitch.setChecked(false);
                conditions = "";
            } else {
                // The name condition opens the string, and the trim below removes exactly five
                // characters, so whenever conditions is non-empty it must begin with " AND ", as
                // every clause appended after it does.
                conditions = "" + buildLikeCondition("Oggetti", "name_ascii", this.searchBox, true, false);
                // Each checked box excludes one tipo value, and the box-to-value pairing is not
                // sequential (box 4 excludes 0, box 5 excludes 4, box 8 excludes 5). With boxes 1
                // and 4 checked and an empty name condition, conditions becomes " AND
                // Oggetti.tipo!=1 AND Oggetti.tipo!=0", which the trim turns into "Oggetti.tipo!=1
                // AND Oggetti.tipo!=0".
                if (this.customTypeSwitch.isChecked()) {
                    if (this.typeCheckBox1.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=1";
                    }
                    if (this.typeCheckBox2.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=2";
                    }
                    if (this.typeCheckBox3.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=3";
                    }
                    if (this.typeCheckBox4.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=0";
                    }
                    if (this.typeCheckBox5.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=4";
                    }
                    if (this.typeCheckBox6.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=6";
                    }
                    if (this.typeCheckBox7.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=7";
                    }
                    if (this.typeCheckBox8.isChecked()) {
                        conditions = conditions + " AND Oggetti.tipo!=5";
                    }
                }
                if (this.customFilterSwitch.isChecked()) {
                    // Keeps only rows whose custom column holds 'TRUE' or 'true'; other spellings
                    // are not matched.
                    conditions = conditions + " AND (Oggetti.custom = 'TRUE' OR Oggetti.custom = 'true')";
                }
            }
            // drop the leading " AND "
            String searchString = !conditions.equals("") ? conditions.substring(5) : conditions;
            // enable() runs before applyFilter, so later widget changes rebuild the query again.
            enable();
            applyFilter("", searchString, refresh);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Every checkbox and switch rebuilds the filter at once. The panel toggle below runs
        // regardless of isEnabled(), so a reset that unchecks customTypeSwitch still hides the
        // panel.
        if (isEnabled()) {
            onQueryChanged(false, false);
        }
        if (compoundButton == this.customTypeSwitch) {
            if (isChecked) {
                this.additionalPanel.setVisibility(View.VISIBLE);
            } else {
                this.additionalPanel.setVisibility(View.GONE);
            }
        }
    }
}
