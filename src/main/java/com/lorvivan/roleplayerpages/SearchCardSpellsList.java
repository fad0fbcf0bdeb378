/*
 * Builds the filter for the spell list from a name text box and three switches. One switch keeps
 * only custom spells, one adds seven field-matching conditions from autocomplete boxes, and one
 * adds component checks that either require or exclude each ticked letter. onReady binds every
 * widget inside searchCard and registers this card on each switch, radio button, checkbox and text
 * field, so all these fields are null until it has run. Each change calls onQueryChanged, which
 * appends clauses in a fixed order (name, custom, advanced fields, components), cuts the leading
 * five characters and hands the result to applyFilter. onCheckedChanged also shows or hides the
 * two option panels.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;

public class SearchCardSpellsList extends SearchCardBase implements SearchCardBase.SearchBarListener, android.widget.CompoundButton.OnCheckedChangeListener {
    private SwitchCompat componentsSwitch;
    private SwitchCompat advancedSwitch;
    private SwitchCompat customSwitch;
    private RadioButton radioOption1;
    private RadioButton likeRadio;
    private CheckBox componentVCheck;
    private CheckBox componentSCheck;
    private CheckBox componentMCheck;
    private CheckBox componentFCheck;
    private CheckBox componentDCheck;
    private CheckBox componentXCheck;
    private View advancedPanel;
    private View componentPanel;
    private AutoCompleteTextView schoolField;
    private AutoCompleteTextView castingTimeField;
    private AutoCompleteTextView rangeField;
    private AutoCompleteTextView targetField;
    private AutoCompleteTextView durationField;
    private AutoCompleteTextView savingThrowField;
    private AutoCompleteTextView descriptorField;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.search_spellslist, viewGroup, false);
        // The cast requires the host activity to be a SpellsListActivity.
        showSearch(2, (SpellsListActivity) getActivity(), this, inflate, true);
        return inflate;
    }

    @Override
    public void onReady() {
        this.componentsSwitch = (SwitchCompat) this.searchCard.findViewById(R.id.search_switch2);
        this.componentsSwitch.setOnCheckedChangeListener(this);
        this.advancedSwitch = (SwitchCompat) this.searchCard.findViewById(R.id.search_switch3);
        this.advancedSwitch.setOnCheckedChangeListener(this);
        this.customSwitch = (SwitchCompat) this.searchCard.findViewById(R.id.search_switch4);
        this.customSwitch.setOnCheckedChangeListener(this);
        this.radioOption1 = (RadioButton) this.searchCard.findViewById(R.id.rb1);
        this.radioOption1.setOnCheckedChangeListener(this);
        // radioOption1 is never read directly: any state other than likeRadio checked selects NOT
        // LIKE, and its listener only rebuilds the query.
        this.likeRadio = (RadioButton) this.searchCard.findViewById(R.id.rb2);
        this.likeRadio.setOnCheckedChangeListener(this);
        this.componentVCheck = (CheckBox) this.searchCard.findViewById(R.id.cb_1);
        this.componentVCheck.setOnCheckedChangeListener(this);
        this.componentSCheck = (CheckBox) this.searchCard.findViewById(R.id.cb_2);
        this.componentSCheck.setOnCheckedChangeListener(this);
        this.componentMCheck = (CheckBox) this.searchCard.findViewById(R.id.cb_3);
        this.componentMCheck.setOnCheckedChangeListener(this);
        this.componentFCheck = (CheckBox) this.searchCard.findViewById(R.id.cb_4);
        this.componentFCheck.setOnCheckedChangeListener(this);
        this.componentDCheck = (CheckBox) this.searchCard.findViewById(R.id.cb_5);
        this.componentDCheck.setOnCheckedChangeListener(this);
        this.componentXCheck = (CheckBox) this.searchCard.findViewById(R.id.cb_6);
        this.componentXCheck.setOnCheckedChangeListener(this);
        this.schoolField = (AutoCompleteTextView) this.searchCard.findViewById(R.id.search_autocompl_1);
        this.castingTimeField = (AutoCompleteTextView) this.searchCard.findViewById(R.id.search_autocompl_2);
        this.rangeField = (AutoCompleteTextView) this.searchCard.findViewById(R.id.search_autocompl_3);
        this.targetField = (AutoCompleteTextView) this.searchCard.findViewById(R.id.search_autocompl_4);
        this.durationField = (AutoCompleteTextView) this.searchCard.findViewById(R.id.search_autocompl_5);
        this.savingThrowField = (AutoCompleteTextView) this.searchCard.findViewById(R.id.search_autocompl_6);
        this.descriptorField = (AutoCompleteTextView) this.searchCard.findViewById(R.id.search_autocompl_7);
        // Edits in any of the seven fields reach this card as a text-change listener; they alter
        // the query only while advancedSwitch is on.
        this.schoolField.addTextChangedListener(this);
        this.castingTimeField.addTextChangedListener(this);
        this.rangeField.addTextChangedListener(this);
        this.targetField.addTextChangedListener(this);
        this.durationField.addTextChangedListener(this);
        this.savingThrowField.addTextChangedListener(this);
        this.descriptorField.addTextChangedListener(this);
        // The two panels are only shown or hidden from onCheckedChanged. The widgets inside them
        // count toward the query through the switches, whatever the panels' visibility.
        this.advancedPanel = this.searchCard.findViewById(R.id.search_additional_1);
        this.componentPanel = this.searchCard.findViewById(R.id.search_additional_2);
    }

    @Override
    public void onQueryChanged(boolean reset, boolean refresh) {
        if (isEnabled()) {
            if (reset) {
                disable();
            }
            String conditions;
            // Reset clears the name box and the three switches. The autocomplete texts, radios and
            // component boxes keep their values but are ignored while their switches are off.
            if (reset) {
                this.searchBox.setText("");
                this.customSwitch.setChecked(false);
                this.advancedSwitch.setChecked(false);
                this.componentsSwitch.setChecked(false);
                conditions = "";
            } else {
                // The name condition comes first. The trim below removes five characters, so when
                // conditions is non-empty it must begin with " AND ", as every appended clause
                // does.
                conditions = "" + buildLikeCondition("Magie", "name_ascii", this.searchBox, true, false);
                if (this.customSwitch.isChecked()) {
                    conditions = conditions + " AND (Magie.custom = 'TRUE' OR Magie.custom = 'true')";
                }
                if (this.advancedSwitch.isChecked()) {
                    // Each field adds a GLOB-based condition on its own column, appended in this
                    // fixed order; the helper decides what an empty field contributes.
                    conditions = conditions + buildGlobCondition("Magie", "scuola", this.schoolField, true, false);
                    conditions = conditions + buildGlobCondition("Magie", "tempo_casting", this.castingTimeField, true, false);
                    conditions = conditions + buildGlobCondition("Magie", "raggio_azione", this.rangeField, true, false);
                    conditions = conditions + buildGlobCondition("Magie", "bersaglio", this.targetField, true, false);
                    conditions = conditions + buildGlobCondition("Magie", "durata", this.durationField, true, false);
                    conditions = conditions + buildGlobCondition("Magie", "tiro_salv", this.savingThrowField, true, false);
                    conditions = conditions + buildGlobCondition("Magie", "descrittori", this.descriptorField, true, false);
                }
                if (this.componentsSwitch.isChecked()) {
                    String likeOperator;
                    // With likeRadio checked, each ticked component must appear in componenti;
                    // otherwise every ticked component must be absent. The match is a substring
                    // test, so the letter anywhere in the column counts.
                    if (this.likeRadio.isChecked()) {
                        likeOperator = " LIKE '%";
                    } else {
                        likeOperator = " NOT LIKE '%";
                    }
                    if (this.componentVCheck.isChecked()) {
                        // For example, likeRadio on with V and M ticked appends " AND
                        // Magie.componenti LIKE '%V%' AND Magie.componenti LIKE '%M%'". With
                        // radioOption1 on instead, the same boxes give NOT LIKE, which keeps
                        // spells with neither letter.
                        conditions = conditions + " AND Magie.componenti" + likeOperator + "V%'";
                    }
                    if (this.componentSCheck.isChecked()) {
                        conditions = conditions + " AND Magie.componenti" + likeOperator + "S%'";
                    }
                    if (this.componentMCheck.isChecked()) {
                        conditions = conditions + " AND Magie.componenti" + likeOperator + "M%'";
                    }
                    if (this.componentFCheck.isChecked()) {
                        conditions = conditions + " AND Magie.componenti" + likeOperator + "F%'";
                    }
                    if (this.componentDCheck.isChecked()) {
                        conditions = conditions + " AND Magie.componenti" + likeOperator + "D%'";
                    }
                    if (this.componentXCheck.isChecked()) {
                        conditions = conditions + " AND Magie.componenti" + likeOperator + "X%'";
                    }
                }
            }
            // drop the leading " AND "
            String searchString = !conditions.equals("") ? conditions.substring(5) : conditions;
            // Re-enabling before applyFilter lets later widget changes rebuild the query again.
            enable();
            applyFilter("", searchString, refresh);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The query is rebuilt first. Panel visibility is updated afterwards and regardless of
        // isEnabled(), so a reset that unchecks the switches also hides both panels.
        if (isEnabled()) {
            onQueryChanged(false, false);
        }
        if (compoundButton == this.componentsSwitch) {
            if (isChecked) {
                this.componentPanel.setVisibility(View.VISIBLE);
            } else {
                this.componentPanel.setVisibility(View.GONE);
            }
        }
        if (compoundButton == this.advancedSwitch) {
            if (isChecked) {
                this.advancedPanel.setVisibility(View.VISIBLE);
            } else {
                this.advancedPanel.setVisibility(View.GONE);
            }
        }
    }
}
