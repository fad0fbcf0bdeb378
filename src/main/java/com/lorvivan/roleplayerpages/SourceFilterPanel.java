/*
 * Keeps a source-manual filter in one of three modes: all sources, all but the selected ones, or
 * only the selected ones. The state is selectedIds, selectedNames, excludeMode and
 * prioritizeLinks, and refreshView maps it onto the radio buttons, with an empty selection always
 * meaning "all". Picking happens in SourceEditorDialog: a result with request code 5 stores the
 * ids and reads their display names from CharacterDatabase. saveState and restoreState carry the
 * four fields through a Bundle, and changes are signalled by calling isEnabled on the optional
 * Toggle listener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Pannello per il filtro dei manuali sorgente: tutti, tutti tranne
 * alcuni, oppure solo alcuni.
 */
public class SourceFilterPanel
{

    /**
     * May be absent from the layout, so every use checks for null.
     */
    private CheckBox cbPrioritize;

    private RolePlayerActivity activity;

    /**
     * Has effect only while selectedIds is non-empty.
     */
    private boolean excludeMode;

    private Toggle listener;
    private Integer manualId;
    private TextView tvSourceExclude;
    private TextView tvSourceOnly;
    private TextView tvSourceWarning;
    private RadioButton rbSourceAll;
    private RadioButton rbSourceExcept;
    private RadioButton rbSourceOnly;
    /**
     * Defaults to true for a new panel.
     */
    private boolean prioritizeLinks = true;
    /**
     * Raw list whose elements getSelectedIdStrings casts to Integer.
     */
    private ArrayList selectedIds;

    private String selectedNames;
    private View root;

    private void bindViews()
    {
        tvSourceExclude = root.findViewById(R.id.tv_source_exclude);
        tvSourceOnly = root.findViewById(R.id.tv_source_only);
        tvSourceWarning = root.findViewById(R.id.tv_source_warning);
        rbSourceAll = root.findViewById(R.id.rb_source_all);
        rbSourceExcept = root.findViewById(R.id.rb_source_except);
        rbSourceOnly = root.findViewById(R.id.rb_source_only);
        cbPrioritize =  root.findViewById(R.id.cb_prioritizza);
        // Only the "all" radio fires the listener on check; the other two fire it later through
        // refreshView(true), after a picker result.
        rbSourceAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    showAllMode(false);
                    fireListener();
                }
            }
        });
        rbSourceExcept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    showExcludeMode(false);
                }
            }
        });
        rbSourceOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    showOnlyMode(false);
                }
            }
        });
        // Clicking either radio, or its text, opens the picker even when that radio is already
        // checked.
        rbSourceExcept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPicker(true);
            }
        });
        tvSourceExclude.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPicker(true);
            }
        });
        rbSourceOnly.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPicker(false);
            }
        });
        tvSourceOnly.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPicker(false);
            }
        });
        if (cbPrioritize != null)
        {
            cbPrioritize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked)
                {
                    setPrioritizeFlag(isChecked);
                }
            });
        }
    }

    private void fireListener()
    {
        if (listener != null)
        {
            listener.isEnabled();
        }
    }

    /**
     * Returns the field itself, not a copy.
     */
    public ArrayList getSelectedIds()
    {
        return selectedIds;
    }

    private String getSelectedNames()
    {
        return selectedNames;
    }

    public boolean hasSelection()
    {
        return selectedIds != null && selectedIds.size() > 0;
    }

    public boolean isExcludeMode()
    {
        return excludeMode;
    }

    public boolean isPrioritize()
    {
        return prioritizeLinks;
    }

    private void openPicker(final boolean exclude)
    {
        // The current ids and manualId are handed to the dialog so it opens preselected.
        new SourceEditorDialog().forPreselected(new BaseDialog2.Host()
                {
                    @Override
                    public void onOverlayShown(BaseDialog2 overlay,
                                               Bundle savedOverlayState)
                    {
                    }

                    @Override
                    public BaseDialog2 getOverlay()
                    {
                        return null;
                    }

                    @Override
                    public boolean onBackPressed()
                    {
                        return false;
                    }

                    @Override
                    public void onOverlayAttached(Activity activity,
                                                  BaseDialog2 overlay)
                    {
                    }

                    @Override
                    public void onOverlayDismissed()
                    {
                        // Re-syncs the radios with the stored state. For example, picking "except"
                        // and then dismissing with no ids leads back to "all".
                        refreshView(false);
                    }

                    @Override
                    public Bundle getOverlayState()
                    {
                        return null;
                    }

                    @Override
                    public void onOverlayRestored(BaseDialog2 overlay,
                                                  Bundle state)
                    {
                    }

                    @Override
                    public void onResult(int requestCode, Bundle result,
                                         BaseDialog2 dialog, Activity owner)
                    {
                        // Only request code 5 changes the selection.
                        if (requestCode == 5)
                        {
                            excludeMode = exclude;
                            selectedIds = SourceEditorDialog.getIdsArg(result);
                            // An empty result leaves names null, so refreshView falls back to
                            // "all" and clears the ids.
                            selectedNames = selectedIds.size() == 0
                                    ? null
                                    : CharacterDatabase.getInstance(owner)
                                            .readStringField(AppUtils.joinIntList(selectedIds),
                                                    null);
                            refreshView(true);
                        }
                    }

                }, activity.getSupportFragmentManager(),
                manualId,
                selectedIds);
    }

    private void restoreState(Bundle savedInstanceState)
    {
        // Missing keys give null ids and false flags, so prioritizeLinks becomes false rather than
        // its default true.
        selectedIds = (ArrayList) savedInstanceState.getSerializable("idManualiSelezionati");
        selectedNames = savedInstanceState.getString("nomiManualiSelezionati");
        excludeMode = savedInstanceState.getBoolean("flagExcept");
        prioritizeLinks = savedInstanceState.getBoolean("prioritizzaCollegamenti");
    }

    /**
     * Costruttore.
     *
     * @param activity activity container
     * @param root     vista del pannello
     * @param manualId id passato al dialog di scelta dei manuali
     * @param savedInstanceState stato salvato, se presente
     */
    public SourceFilterPanel(RolePlayerActivity activity,
                             View root,
                             Integer manualId,
                             Bundle savedInstanceState)
    {
        this.activity = activity;
        this.root = root;
        this.manualId = manualId;
        this.listener = null;
        root.setVisibility(View.VISIBLE);
        bindViews();
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        // No notification here, and the listener is still null anyway.
        refreshView(false);
    }

    private void refreshView(boolean notify)
    {
        // An empty or null selection wins over excludeMode.
        if (selectedIds == null || selectedIds.size() == 0)
        {
            showAllMode(true);
        }
        else if (excludeMode)
        {
            showExcludeMode(true);
        }
        else
        {
            showOnlyMode(true);
        }
        if (cbPrioritize != null)
        {
            cbPrioritize.setChecked(prioritizeLinks);
        }
        if (notify)
        {
            fireListener();
        }
    }

    public Bundle saveState()
    {
        Bundle state = new Bundle();
        state.putSerializable("idManualiSelezionati", getSelectedIds());
        state.putString("nomiManualiSelezionati", getSelectedNames());
        state.putBoolean("flagExcept", isExcludeMode());
        state.putBoolean("prioritizzaCollegamenti", isPrioritize());
        return state;
    }

    private void setPrioritizeFlag(boolean b)
    {
        prioritizeLinks = b;
    }

    /**
     * When modify checks a radio that was unchecked, the radio's listener also runs this method
     * again and fires the Toggle, even if refreshView was called with notify false.
     */
    private void showAllMode(boolean modify)
    {
        if (modify)
        {
            rbSourceAll.setChecked(true);
        }
        tvSourceExclude.setVisibility(View.GONE);
        tvSourceOnly.setVisibility(View.GONE);
        tvSourceWarning.setVisibility(View.GONE);
        if (cbPrioritize != null)
        {
            cbPrioritize.setVisibility(View.GONE);
        }
        // Switching to "all" discards the selection and its names.
        selectedIds = null;
        selectedNames = null;
    }

    private void showExcludeMode(boolean modify)
    {
        if (modify)
        {
            // The flag is set only when modify is true; a user click has already gone through the
            // picker result or refreshView.
            excludeMode = true;
            rbSourceExcept.setChecked(true);
        }
        tvSourceExclude.setVisibility(View.VISIBLE);
        tvSourceOnly.setVisibility(View.GONE);
        if (cbPrioritize != null)
        {
            cbPrioritize.setVisibility(View.VISIBLE);
        }
        // The warning is only made visible here; showAllMode is the method that hides it.
        if (hasSelection())
        {
            tvSourceWarning.setVisibility(View.VISIBLE);
        }
        // Shows the stored names, or a none-selected text when they are blank.
        tvSourceExclude.setText(AppUtils.hasNonBlankText(selectedNames) ? selectedNames : activity.getString(R.string.sources_none_selected));
    }

    private void showOnlyMode(boolean modify)
    {
        if (modify)
        {
            excludeMode = false;
            rbSourceOnly.setChecked(true);
        }
        tvSourceExclude.setVisibility(View.GONE);
        tvSourceOnly.setVisibility(View.VISIBLE);
        if (cbPrioritize != null)
        {
            cbPrioritize.setVisibility(View.VISIBLE);
        }
        if (hasSelection())
        {
            tvSourceWarning.setVisibility(View.VISIBLE);
        }
        tvSourceOnly.setText(AppUtils.hasNonBlankText(selectedNames) ? selectedNames : activity.getString(R.string.sources_none_selected));
    }

    /** Imposta la selezione e passa alla modalità "escludi". */
    public void setExcludeSelection(ArrayList ids, String names)
    {
        // Stores the given list itself and does not fire the listener.
        this.selectedIds = ids;
        this.selectedNames = names;
        showExcludeMode(true);
    }

    public void setListener(Toggle listener)
    {
        this.listener = listener;
    }

    /** Imposta la selezione e passa alla modalità "solo". */
    public void setOnlySelection(ArrayList ids, String names)
    {
        this.selectedIds = ids;
        this.selectedNames = names;
        showOnlyMode(true);
    }

    /** Cambia il manuale passato al dialog di scelta: "tutte" torna attiva. */
    public void setManualId(int manualId)
    {
        // Also drops back to "all", which discards the current selection.
        this.manualId = manualId;
        showAllMode(true);
    }

    /** Id selezionati come stringhe, oppure null se nessuno. */
    public String[] getSelectedIdStrings()
    {
        // An empty selection gives null; for example [3, 7] gives {"3", "7"}.
        if (selectedIds == null || selectedIds.size() == 0)
        {
            return null;
        }
        String[] ret = new String[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++)
        {
            // Each element must be an Integer, or the cast throws.
            ret[i] = ((Integer) selectedIds.get(i)).toString();
        }
        return ret;
    }

    public void reset()
    {
        // Clears the selection and checks "all".
        showAllMode(true);
    }
}
