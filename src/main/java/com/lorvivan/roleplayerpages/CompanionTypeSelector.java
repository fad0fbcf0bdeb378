/*
 * Drives a two-way choice between a main character and a companion linked to another character,
 * with an AutoCompleteSpinner listing candidates from CharacterDatabase.queryCharacters. The
 * constructor binds views, loads candidates, restores or defaults the choice, and only then calls
 * updateVisibility, which reads the hasNoCompanions flag that loading sets. selectMain and
 * selectCompanion enable or dim the spinner and labels, then call isEnabled on the optional Toggle
 * listener. State round-trips through a Bundle that holds the selected companion id under
 * "mainPgDaCollegare", where -1 means the main type.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.RadioButton;
import android.widget.TextView;

public class CompanionTypeSelector
{

    private AutoCompleteSpinner companionSpinner;
    private View companionLayout;
    private Activity activity;
    /**
     * Kept in a field so selectCompanion can detach and reattach it around a programmatic check.
     */
    private CompoundButton.OnCheckedChangeListener checkListener;
    private Toggle listener;
    private TextView companionLabel;
    private TextView mainLabel;
    private RadioButton companionRadio;
    private RadioButton mainRadio;
    /**
     * Set by loadCompanions from a probe query and read by updateVisibility.
     */
    private boolean hasNoCompanions = false;
    private View root;

    private void bindViews()
    {
        mainLabel = root.findViewById(R.id.tv_char_type_main);
        companionLabel = root.findViewById(R.id.tv_char_type_companion);
        companionLayout = root.findViewById(R.id.lay_char_type_companion);
        companionSpinner = root.findViewById(R.id.sp_char_type_companion);
        mainRadio = root.findViewById(R.id.rb_char_type_main);
        companionRadio = root.findViewById(R.id.rb_char_type_companion);
        mainRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    // false because the radio is already checked when this fires.
                    selectMain(false);
                }
            }
        });
        checkListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    selectCompanion(false, null);
                }
            }
        };
        companionRadio.setOnCheckedChangeListener(checkListener);
    }

    /**
     * The adapter's provider re-runs the query for each typed constraint, while the probe below
     * runs once with no constraint.
     */
    private void loadCompanions(final int typeId,
                                final Integer skipPk)
    {
        companionSpinner.setAdapterDefault(
                activity,
                null,
                false,
                new FilterQueryProvider()
                {
                    @Override
                    public Cursor runQuery(CharSequence constraint)
                    {
                        return queryTable(activity, typeId, skipPk, constraint);
                    }
                },
                "nome");

        // cerco un qualunque possibile compagno: se non ce n'è nessuno
        // lo segnalo
        Cursor probe = queryTable(activity, typeId, skipPk, null);
        // moveToFirst is false only when the cursor has zero rows; the probe is closed at once
        // because only emptiness matters.
        hasNoCompanions = !probe.moveToFirst();
        probe.close();
    }

    /**
     * rowToSkip becomes text only when AppUtils.isSignedMatch(rowToSkip, true, false) holds;
     * otherwise no row is skipped. A null charSequence gives a null name.
     */
    private static Cursor queryTable(Context ctx, int rowToShow, Integer rowToSkip, CharSequence charSequence)
    {
        String name = null, toSkip = null;
        if (charSequence != null) name = charSequence.toString();
        if (AppUtils.isSignedMatch(rowToSkip, true, false)) toSkip = rowToSkip + "";
        return CharacterDatabase.getInstance(ctx).queryCharacters(
                null, null, toSkip,
                null,
                name,
                rowToShow,
                false, false, false);
    }

    private void updateVisibility()
    {
        // With no candidates the main type is forced and the companion radio disabled, which
        // overrides any restored companion choice.
        if (hasNoCompanions)
        {
            companionLayout.setVisibility(View.GONE);
            selectMain(true);
            companionLabel.setText(R.string.char_type_companion_none);
            companionRadio.setEnabled(false);
        }
        else
        {
            companionLayout.setVisibility(View.VISIBLE);
            companionLabel.setText(R.string.char_type_companion_text);
            companionRadio.setEnabled(true);
        }
    }

    private void restoreState(Bundle bundle)
    {
        // A missing key yields -1, which falls through to the main type.
        int pgPkToLink = bundle.getInt("mainPgDaCollegare", -1);
        if (pgPkToLink != -1)
            selectCompanion(true, pgPkToLink);
        else
            selectMain(true);
    }

    private void notifyChange()
    {
        // The only effect is the isEnabled call on the listener, when one is set.
        if(listener != null) listener.isEnabled();
    }

    /**
     * Costruttore.
     *
     * @param activity          activity container
     * @param root              vista del selettore
     * @param rowToShow         tipo di personaggio da cercare come compagno
     * @param skipPk            pg_pk del personaggio da escludere
     * @param savedInstanceState stato salvato, se presente
     */
    public CompanionTypeSelector(Activity activity,
                                 View root,
                                 int rowToShow,
                                 Integer skipPk,
                                 Bundle savedInstanceState)
    {
        this.activity = activity;
        this.root = root;
        root.setVisibility(View.VISIBLE);
        bindViews();
        loadCompanions(rowToShow, skipPk);

        // stato salvato se presente, altrimenti personaggio principale
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        else
        {
            selectMain(true);
        }
        // Called after the restore so that an empty candidate list still overrides a saved
        // companion choice.
        updateVisibility();
    }

    /** id del personaggio da collegare, oppure -1 se nessuno. */
    public int getSelectedCompanionId()
    {
        // A checked companion radio with no spinner selection also returns -1.
        if (companionRadio.isChecked())
        {
            Integer id = companionSpinner.getSelectedItemId();
            return id != null ? id : -1;
        }
        return -1;
    }

    /** Salva lo stato del selettore. */
    public Bundle saveState()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("mainPgDaCollegare", getSelectedCompanionId());
        return bundle;
    }

    /**
     * Reloads candidates for a new type and skip key; the radio choice changes only if no
     * candidates remain.
     */
    public void setup(int typeId,
                      Integer skipPk)
    {
        loadCompanions(typeId, skipPk);
        updateVisibility();
    }

    /** Seleziona il tipo compagno, con valore opzionale nello spinner. */
    public void selectCompanion(boolean checked,
                                Integer pkSavedValue)
    {
        if (checked)
        {
            // Detaching the listener keeps setChecked from running selectCompanion(false, null) a
            // second time and notifying twice.
            companionRadio.setOnCheckedChangeListener(null);
            companionRadio.setChecked(true);
            companionRadio.setOnCheckedChangeListener(checkListener);
        }
        companionSpinner.setEnabled(true);
        companionLayout.setAlpha(1.0F);
        // A null value keeps whatever the spinner already shows.
        if (pkSavedValue != null)
            companionSpinner.selectItemId(pkSavedValue);
        companionLabel.setEnabled(true);
        mainLabel.setEnabled(false);
        notifyChange();
    }

    /** Seleziona il tipo personaggio principale. */
    public void selectMain(boolean modify)
    {
        // false when called from the radio's own listener, since the radio is already checked
        // then.
        if (modify) mainRadio.setChecked(true);
        companionSpinner.setEnabled(false);
        // Alpha 0.4 dims the disabled companion area; selectCompanion restores 1.0.
        companionLayout.setAlpha(0.4F);
        companionLabel.setEnabled(false);
        mainLabel.setEnabled(true);
        notifyChange();
    }

    public void setListener(Toggle listener)
    {
        this.listener = listener;
    }
}
