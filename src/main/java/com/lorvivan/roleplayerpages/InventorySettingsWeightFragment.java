package com.lorvivan.roleplayerpages;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Edits the max weight entries of the last used character. Values are stored in grams and shown in
 * grams or ounces according to "weightunitpounds".
 */
public class InventorySettingsWeightFragment extends Fragment {
    CharacterDatabase database;
    SharedPreferences prefs;
    // The character we are working with
    int characterId;
    String characterName;

    // Views
    LinearLayout itemsContainer;
    View rootView;

    int rowCounter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate root view
        rootView = inflater.inflate(R.layout.inventory_settings_weight, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupViews loads the database and character before loadRows. refreshUnits runs while the
        // container is still empty, so it only loads prefs.
        setupViews();
        refreshUnits();
        loadRows();
    }

    private void loadCharacterInfo() {
        prefs = getActivity().getSharedPreferences("MieImpostazioni", 0);
        characterId = prefs.getInt("UltimoPgUtilizzato", -1);
        if (characterId == -1) {
            getActivity().finish();
            AppUtils.logActivityMessage(getActivity(), "c'\u00e8 qualche errore nel recupero della chiave pg! fix me!");
        }
        characterName = database.getNomePersonaggio(characterId);
    }

    private void setupViews() {
        // Get a database instance
        this.database = CharacterDatabase.getInstance(getContext());

        // Load current values we shall work with
        loadCharacterInfo();

        // Get the items container
        itemsContainer = rootView.findViewById(R.id.linear);
        rootView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlankRow();
            }
        });
    }

    private void addBlankRow() {
        addRow("", "", "");
    }

    private void loadRows() {
        // valore_stat becomes the row name, modificatore_temp the max weight in grams, and note
        // the notes, in cursor order.
        Cursor cursor = database.getMaxWeightPrefs(characterId);

        // Reset row counter
        rowCounter = 0;

        // Add rows
        if (cursor.moveToFirst())
            for (int i = 0; i < cursor.getCount(); i++) {
                // Add row
                String statValue = cursor.getString(cursor.getColumnIndex("valore_stat"));
                String tempModifier = cursor.getString(cursor.getColumnIndex("modificatore_temp"));
                String notes = cursor.getString(cursor.getColumnIndex("note"));
                addRow(statValue, tempModifier, notes);

                // Move to next row
                cursor.moveToNext();
            }

        // Close cursor
        cursor.close();
    }

    /**
     * The tag is the insertion order. It is not renumbered when rows are removed.
     */
    private void addRow(String weightName, String weightMax, String notes) {
        // Inflate our view
        final View v = getActivity().getLayoutInflater().inflate(R.layout.inventory_settings_weight_item, null);

        // Get handles to our edit texts
        EditText name = v.findViewById(R.id.edtxt);
        EditText notesTxt = v.findViewById(R.id.edtxt2);

        // Put the texts in...
        name.setText(weightName);
        notesTxt.setText(notes);

        // Now put the maximum too maybe using the right value
        double maxWeight = -1;
        // -1 marks a blank or non-numeric value, and the weight field is left empty. A stored 0 is
        // shown as 0 without conversion.
        try {
            maxWeight = Double.parseDouble(weightMax);
        } catch (Exception ignored) { }

        // Load the weight unit from sharedprefs
        boolean isLbLoad = prefs.getBoolean("weightunitpounds", false);

        // If in pounds, convert it
        String support;
        if (isLbLoad) {
            support = getString(R.string.ou);
            // Only positive values are converted.
            if (maxWeight > 0) maxWeight = InventoryActivity.gramsToOunces(maxWeight);
        } else {
            support = getString(R.string.gr);
        }

        // Then put the unit in...
        ((TextView)v.findViewById(R.id.txt5)).setText(support);

        // Then the max weight
        if (maxWeight >= 0)
            ((EditText)v.findViewById(R.id.edtxt1)).setText(InventoryActivity.formatDecimal(maxWeight, 0));

        // Then tag the row with its index
        v.setTag("" + rowCounter);

        // Then attach an event handler to the remove item button
        View cancelBtn = v.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeRow(v);
            }
        });

        // Then put it in the list
        itemsContainer.addView(v);

        // Then update our row counter
        rowCounter++;
    }

    private void removeRow(View v) {
        itemsContainer.removeView(v);
    }

    /**
     * Each positive value is treated as being in the other unit and converted once per call.
     * Example: 1000 in grams becomes its ounce equivalent after switching to pounds. Non-numeric
     * values and values of zero or less are left unchanged.
     */
    public void refreshUnits() {
        // Load the weight unit from sharedprefs
        prefs = getActivity().getSharedPreferences("MieImpostazioni", 0);
        boolean isLbLoad = prefs.getBoolean("weightunitpounds", false);
        // Then put the unit in...
        String support = getString(isLbLoad ? R.string.ou : R.string.gr);

        // Scan each row in the items container
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            ((TextView)itemsContainer.getChildAt(i).findViewById(R.id.txt5)).setText(support);

            // Then the max weight
            EditText edtxt1 = itemsContainer.getChildAt(i).findViewById(R.id.edtxt1);
            String val = edtxt1.getText().toString();
            try {
                double kgLoad = Double.parseDouble(val);
                if (kgLoad > 0) {
                    double load = kgLoad;
                    if (isLbLoad) load = InventoryActivity.gramsToOunces(load);
                    else load = InventoryActivity.ouncesToGrams(load);
                    edtxt1.setText(InventoryActivity.formatDecimal(load, 0));
                }
            } catch (Exception ignored) { }
        }
    }

    public void saveWeights() {
        // Clear the weight preferences
        database.deletePersonaggioStat(characterId, "pgprefs_maxweight");

        // Add all entries with a weight > 0 paying attention to the weight settings
        boolean someSaved = false;
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            View child = itemsContainer.getChildAt(i);
            EditText weight = child.findViewById(R.id.edtxt1);
            String w = weight.getText().toString();
            double value = 0;
            try {
                value = Double.parseDouble(w);
            } catch (NumberFormatException ignore) { }
            // A blank or non-numeric weight parses as 0, and the row is not saved.
            if (value > 0) {
                // Extract the name of the weight and the notes and save all the things!
                EditText name = child.findViewById(R.id.edtxt);
                String stName = name.getText().toString();
                EditText notes = child.findViewById(R.id.edtxt2);
                String stNotes = notes.getText().toString();

                // Convert the value according to the user's preference
                boolean lbLoad = prefs.getBoolean("weightunitpounds", false);
                // Entries are always stored in grams, whatever unit is shown.
                if (lbLoad) value = InventoryActivity.ouncesToGrams(value);

                // Save it
                database.insertCharacterStat(characterId, characterName,
                        "pgprefs_maxweight", stName, value, stNotes, false);

                // Notify we saved at least one
                someSaved = true;
            }
        }

        // Collapse the rows
        AppUtils.collapseView(getActivity(), itemsContainer);
        AppUtils.showSnackbarMedium(getActivity(), getString(R.string.save_completed), true);

        // Activate achievement if necessary
        if (someSaved) notifyWeightAchievement();
    }

    private void notifyWeightAchievement() {
        AchievementsEngine.unlockWithDefaultDelay(getContext(), R.string.achievement_id_weight);
    }
}
