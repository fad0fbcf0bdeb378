/*
 * Collects activation choices for psionic power, a spell slot, charges, effects and formula
 * parameters, then hands them back as a Bundle. A caller uses createPsionDialog or
 * createChargesDialog, which store the inputs and the hasX flags and then show the dialog through
 * the base class with this object as its own listener. onOverlayShown binds the views and builds
 * each section, hiding any section whose flag is false. The OK button packs the values under the
 * keys that the static read* helpers decode, passes them to notifyHost with type 1 and dismisses.
 * Every other listener callback is forwarded to the caller's listener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.FragmentManager;

public class AdvancedActivationDialog extends BaseDialog2 implements BaseDialog2.DialogListener {
    /**
     * When false, the "use defaults" checkbox for formula parameters is hidden and unchecked.
     * createPsionDialog sets it to the inverse of showDefaultParams, and createChargesDialog
     * always sets it to true.
     */
    private boolean formulaDefaultFlag = true;
    private boolean hasPsion = false;
    private boolean hasSlot = false;
    private boolean hasCharges = false;
    private boolean hasFormula = false;
    private boolean hasEffects = false;
    /**
     * Lower bound of the charges seekbar, so its label reads 1 + progress.
     */
    private int chargesMin = 1;
    /**
     * The smaller of psionMaximum and psionLimit, computed in setupPsionSection.
     */
    private int psionSliderMax;
    private int chargesMax;
    private int psionMinimum;
    private int psionMaximum;
    private int psionLimit;
    /**
     * Per-slot charges, where -1 means infinite. It is indexed 0..9 together with slotUses by
     * setupSlotRadios.
     */
    private int[] slotCharges;
    private int[] slotUses;
    private int slotFirstIndex;
    /**
     * -1 leaves no radio pre-checked, because the slot loop only visits indices 0..9.
     */
    private int selectedSlot = -1;

    /**
     * Never null once a create method has run. The seekbar listeners write into this object, and
     * the same object goes into the result bundle.
     */
    private ParamStore formulaParams;

    private String psionText = "";
    private CheckBox cbFormulaDefault;
    private RadioGroup radioGroup;
    private View containerBonus;
    private DialogListener listener;
    private CheckBox cbCharges;
    private TextView txtPower;
    private AppCompatSeekBar seekPower;
    private AppCompatSeekBar seekCharges;
    private TextView txtSeekPower;
    private TextView txtSeekCharges;
    private ViewGroup listFormulaParams;
    private TextView txtDialogMain;
    private BonusEngineList effectPanel;
    private BonusEngineList activeEffectPanel;
    private CheckBox cbEffettiAll;
    private Button buttonOk;

    //frase opzionale mostrata in testa al dialog (-1 = nessuna)
    private int popupFraseId = -1;

    /**
     * Defaults to true when the key is absent, which is the case when the dialog had no charges
     * section.
     */
    public static boolean readChargesOnUse(final Bundle bundle) {
        return bundle.getBoolean("paramChargesOnUse", true);
    }

    /**
     * Null when there was no effects section or when "all effects" stayed checked.
     */
    public static String readSelectedEffects(final Bundle bundle) {
        return bundle.getString("paramEffettiSelezionatiOperatoreIN", null);
    }

    /**
     * Returns an empty store unless the formula section was shown and the defaults box was not
     * checked and visible. Only then is the edited store returned.
     */
    public static ParamStore readFormulaParams(final Bundle bundle) {
        ParamStore formulaParams = new ParamStore();

        final boolean showFormula = bundle.getBoolean("showSezioneFormulaParams", false);
        final boolean isDefault = bundle.getBoolean("paramFormulaParamsDefault", false);
        if (showFormula && !isDefault) {
            formulaParams = (ParamStore) bundle.getSerializable("paramFormulaParams");
        }
        return formulaParams;
    }

    /**
     * The level is put into whichever store readFormulaParams returned, including the fresh empty
     * one.
     */
    public static ParamStore readFormulaParamsFor(final Bundle bundle, final Integer diceLevel, final Context context) {
        final ParamStore store = readFormulaParams(bundle);
        if (diceLevel != null) {
            store.putLevel(true, diceLevel, context);
        }
        return store;
    }


    public static int readPower(final Bundle bundle) {
        return bundle.getInt("paramPower", 0);
    }

    public static boolean readShowPower(final Bundle bundle) {
        return bundle.getBoolean("showSezionePower");
    }

    public static boolean readShowSlot(final Bundle bundle) {
        return bundle.getBoolean("showSezioneSlot");
    }

    public static int readSlotPosition(final Bundle bundle) {
        // -1 when the slot section was not shown or when no radio was checked.
        return bundle.getInt("paramSlotPosition", -1);
    }

    public static int readCharges(final Bundle bundle) {
        // 1 when the charges section was not shown.
        return bundle.getInt("paramCharges", 1);
    }

    /**
     * If nothing is checked, the checked id is -1, findViewById finds no view, and indexOfChild
     * returns -1. Hidden radios are still counted, so the index lines up with the slot arrays.
     */
    private int getSelectedSlotIndex() {
        final RadioGroup radioGroup = this.radioGroup;
        return radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
    }

    private RolePlayerActivity getHostActivity() {
        return (RolePlayerActivity) getActivity();
    }


    /**
     * The value is read from the label, which already holds minimum + progress, so no offset is
     * added here.
     */
    private int getChargesValue() {
        return AppUtils.parseIntOr(0, txtSeekCharges.getText().toString());
    }

    private int getPowerValue() {
        return AppUtils.parseIntOr(0, txtSeekPower.getText().toString());
    }

    /**
     * Inflates one row per parameter into listFormulaParams. The seekbar max comes from the
     * parameter's limit, and a null value starts the row at 0.
     */
    private void addFormulaParamSeekbar(final String formulaParamKey, final String formulaParamLabel, final Integer formulaParamValue, final int formulaParamMax) {
        int seekbarValue = formulaParamValue == null ? 0 : formulaParamValue;
        getLayoutInflater().inflate(R.layout.list_item_formula_params, listFormulaParams);
        final View layoutItem = listFormulaParams.getChildAt(listFormulaParams.getChildCount() - 1); //ultimo figlio: quello appena aggiunto
        final SeekBar seekbarItem = layoutItem.findViewById(R.id.formulaParamsSeek);
        final TextView textviewItem = layoutItem.findViewById(R.id.formulaParamsTxt);
        final TextView valueviewItem = layoutItem.findViewById(R.id.formulaParamsValue);
        textviewItem.setText(formulaParamLabel);
        seekbarItem.setMax(formulaParamMax);
        seekbarItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes every move into the shared formulaParams, so the result bundle carries
                // the edited values.
                formulaParams.updateIfPresent(formulaParamKey, progress);
                valueviewItem.setText(progress + "");
            }
        });//fine listener

        // The listener is attached first, so a nonzero start value also fires it. Because a value
        // of 0 fires nothing, the next line sets the text directly.
        seekbarItem.setProgress(seekbarValue, false);
        valueviewItem.setText("" + seekbarValue);
    }

    //posiziona l'etichetta sopra il thumb della seekbar
    private static void updateSeekbarLabel(final SeekBar seekBar, final TextView label, final int labelValueModifier, final int progress) {
        // The label shows progress plus the modifier. For example, minimum 3 with progress 2 shows
        // "5".
        label.setVisibility(View.VISIBLE);
        label.setText("" + (progress + labelValueModifier));


        // Maps progress onto the track between the two thumb offsets using integer math. Width
        // 500, thumb offset 20, max 10 and progress 3 give 3 * 460 / 10 = 138. A max of 0 puts
        // the label at the start of the track.
        final int progressRatio = seekBar.getMax() == 0 ? 0 : progress * (seekBar.getWidth() - seekBar.getThumbOffset() * 2) / seekBar.getMax();
        // Shifts the label by half the thumb offset past the mapped position.
        label.setX(seekBar.getX() + progressRatio + seekBar.getThumbOffset() / 2);
    }

    //ritardato perche' la seekbar deve essere gia' misurata
    private static void scheduleSeekbarLabel(final SeekBar seekBar, final TextView label, final int labelValueModifier, final int progress) {
        // The label is shown at once, but its text and position are only set when the delayed
        // runnable runs.
        label.setVisibility(View.VISIBLE);
        // Posts to the current thread's looper after 200 ms, by which time the seekbar has a
        // measured width.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception is dropped. The label then stays visible but keeps its earlier text.
                try {
                    updateSeekbarLabel(seekBar, label, labelValueModifier, progress);
                } catch (Exception ex) {
                }
            }
        }, 200);
    }

    /**
     * hasEffects is decided here, before any view exists, from whether the source panel has a
     * single selection. This object is passed as the base dialog's listener so that its own
     * onOverlayShown builds the UI. Returns this for chaining.
     */
    private AdvancedActivationDialog showDialog(final DialogListener listener, final FragmentManager fm) {
        setRetainOnRestore(false);
        this.listener = listener;
        hasEffects = effectPanel != null && effectPanel.hasSingleSelection();
        super.showDialog(this, R.style.MioDialog, R.layout.popup_attivazione_avanzata, fm, getClass().getSimpleName(), false);
        return this;
    }

    private void setupOkButton() {
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                confirm();
            }
        });
        //frase opzionale
        if (popupFraseId != -1) {
            txtDialogMain.setVisibility(View.VISIBLE);
            txtDialogMain.setText(getString(popupFraseId));
        } else {
            txtDialogMain.setVisibility(View.GONE);
        }
    }

    private void setupChargesSection() {
        // The section is shown only when chargesMax is greater than 1.
        setupCollapsibleSection(
                hasCharges,
                getView().findViewById(R.id.lay_attivaz_charges),
                getView().findViewById(R.id.lay_attivaz_charges_container_full),
                getView().findViewById(R.id.lay_attivaz_charges_container),
                getView().findViewById(R.id.recycler_rotator_charges)
        );
        if (!hasCharges) return;
        // For example, chargesMax 5 gives a seekbar of 0..4 with labels 1..5.
        setupSeekbarRange(seekCharges, txtSeekCharges, chargesMin, chargesMax);
        // A hidden checkbox still reports its checked state in buildResultBundle.
        cbCharges.setVisibility(effectPanel != null && effectPanel.hasChargeEffect() ? View.VISIBLE : View.GONE);
    }

    private void setupEffectsSection() {
        setupCollapsibleSection(
                hasEffects,
                getView().findViewById(R.id.lay_attivaz_effects),
                getView().findViewById(R.id.lay_attivaz_effects_container_full),
                getView().findViewById(R.id.lay_attivaz_effects_container),
                getView().findViewById(R.id.recycler_rotator_effects)
        );
        if (!hasEffects) return;
        // While "all effects" is checked, the per-effect panel in containerBonus is hidden.
        cbEffettiAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                containerBonus.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        //ricrea il pannello effetti dello stesso tipo dentro containerBonus
        if (effectPanel instanceof SpellLevelDialog) {
            // Each branch builds a new panel of the same class as effectPanel inside
            // containerBonus, copying the level, slot, bonus or id values from the source panel.
            activeEffectPanel = new SpellLevelDialog(getHostActivity(), containerBonus, getDialog(), null, null, ((SpellLevelDialog) effectPanel).getLevel(), ((SpellLevelDialog) effectPanel).getSlot(), ((SpellLevelDialog) effectPanel).isReadOnly(), false).setLoaderUri(54);

        } else if (effectPanel instanceof LevelPickerItem) {
            activeEffectPanel = new LevelPickerItem(getHostActivity(), containerBonus, getDialog(), null, null, ((LevelPickerItem) effectPanel).getLevel(), ((LevelPickerItem) effectPanel).getMinLevel(), ((LevelPickerItem) effectPanel).getMaxLevel(), false).setLoaderUri(54);

        } else if (effectPanel instanceof SpellBonusEditor) {
            activeEffectPanel = new SpellBonusEditor(getHostActivity(), containerBonus, getDialog(), null, null, ((SpellBonusEditor) effectPanel).getBonusValue(), ((SpellBonusEditor) effectPanel).getSpellId(), ((SpellBonusEditor) effectPanel).getCastLevel(), false).setLoaderUri(54);

        } else if (effectPanel instanceof ItemBonusEditor) {
            activeEffectPanel = new ItemBonusEditor(getHostActivity(), containerBonus, getDialog(), null, null, ((ItemBonusEditor) effectPanel).getValue(), ((ItemBonusEditor) effectPanel).getSelectedId(), false, 0, false).setLoaderUri(54);
        }
        // getHostCostMin and getHostCostMax supply the host's characterKey and edition as the
        // first two arguments.
        activeEffectPanel.initWith(getHostCostMin(), getHostCostMax(), false, false);
        activeEffectPanel.setFilter(false, true, 1);
        // Set after the listener, so a change to checked hides containerBonus and the dialog
        // starts with all effects selected.
        cbEffettiAll.setChecked(true);
    }

    private void setupFormulaSection() {
        setupCollapsibleSection(
                hasFormula,
                getView().findViewById(R.id.lay_attivaz_formula_params),
                getView().findViewById(R.id.lay_attivaz_formula_params_container_full),
                getView().findViewById(R.id.lay_attivaz_formula_params_container),
                getView().findViewById(R.id.recycler_rotator_class_level)
        );
        // Rows for the parameters are built only when the section is enabled.
        if (!hasFormula) return;
        setupFormulaParams();
    }


    private void setupPsionSection() {
        setupCollapsibleSection(
                hasPsion,
                getView().findViewById(R.id.lay_attivaz_psion),
                getView().findViewById(R.id.lay_attivaz_psion_container_full),
                getView().findViewById(R.id.lay_attivaz_psion_container),
                getView().findViewById(R.id.recycler_rotator_psion)
        );
        if (!hasPsion) return;
        // For example, maximum 9 with limit 6 gives a slider maximum of 6, while maximum 4 with
        // limit 6 gives 4.
        psionSliderMax = (psionLimit >= psionMaximum ? psionMaximum : psionLimit);
        // Joins four string resources with the minimum, the maximum and the limit.
        psionText = getString(R.string.spell_cast_psionic_1) + " " + psionMinimum + " " + getString(R.string.spell_cast_psionic_2) + " " + psionMaximum + " " + getString(R.string.spell_cast_psionic_3) + " " + psionLimit + " " + getString(R.string.spell_cast_psionic_4);
        txtPower.setText(psionText);

        // If psionMinimum is above the slider maximum, setupSeekbarRange hides the seekbar and
        // leaves its label unset.
        setupSeekbarRange(seekPower, txtSeekPower, psionMinimum, psionSliderMax);
    }

    private void setupSlotSection() {
        setupCollapsibleSection(
                hasSlot,
                getView().findViewById(R.id.lay_attivaz_slot),
                getView().findViewById(R.id.lay_attivaz_slot_container_full),
                getView().findViewById(R.id.lay_attivaz_slot_container),
                getView().findViewById(R.id.recycler_rotator_slots)
        );
        if (!hasSlot) return;
        setupSlotRadios();
    }

    private void setupPlaceholder() {
    }

    /**
     * Must run before any setup method, because every section reads these fields. All views come
     * from the overlay's root view.
     */
    private void bindViews(final View root) {
        this.txtDialogMain = (TextView) root.findViewById(R.id.txtDialogMain);
        //bottoni
        this.buttonOk = (Button) root.findViewById(R.id.btn_ok);
        //psion
        this.txtPower = (TextView) root.findViewById(R.id.txtPowerCost);
        this.txtSeekPower = (TextView) root.findViewById(R.id.txtSeekbarPsion);
        this.seekPower = (AppCompatSeekBar) root.findViewById(R.id.seekbarPsion);
        //charges
        this.txtSeekCharges = (TextView) root.findViewById(R.id.txtSeekbarCharges);
        this.seekCharges = (AppCompatSeekBar) root.findViewById(R.id.seekbarCharges);
        this.cbCharges = (CheckBox) root.findViewById(R.id.cbCharges);
        //formula params
        this.listFormulaParams = (ViewGroup) root.findViewById(R.id.layFormulaParamsList);
        this.cbFormulaDefault = (CheckBox) root.findViewById(R.id.cbFormulaParamsDefault);
        //slot
        this.radioGroup = (RadioGroup) root.findViewById(R.id.radioGroup);
        //effect
        this.containerBonus = root.findViewById(R.id.container_bonus);
        this.cbEffettiAll = root.findViewById(R.id.cbEffectsAll);
    }

    private void restoreState(final Bundle savedInstanceState) {
    }

    /**
     * When the checkbox is hidden it is unchecked, so buildResultBundle reports no defaults and
     * the edited rows are used. Whether or not it is shown, one seekbar row is added per key in
     * formulaParams.
     */
    private void setupFormulaParams() {
        if (!formulaDefaultFlag) {
            cbFormulaDefault.setVisibility(View.GONE);
            cbFormulaDefault.setChecked(false);
        } else {
            cbFormulaDefault.setVisibility(View.VISIBLE);
            cbFormulaDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    listFormulaParams.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
            });

            // Set after the listener, so a change to checked hides the parameter list.
            cbFormulaDefault.setChecked(true);
        }
        for (final String formulaParamKey : formulaParams.getKeys()) {
            addFormulaParamSeekbar(formulaParamKey, formulaParams.getText(formulaParamKey), formulaParams.getInt(formulaParamKey), formulaParams.getLimit(formulaParamKey));
        }
    }

    /**
     * Shared by all five sections. A disabled section hides its outer container entirely. An
     * enabled one starts expanded, and a click on its header toggles the inner container, animates
     * the rotator and hides the keyboard.
     */
    private void setupCollapsibleSection(final boolean enabled, final View labelText, final View containerContainer, final View container, final RecyclerRotator recycler) {
        if (!enabled) {
            containerContainer.setVisibility(View.GONE);
            return;
        }
        containerContainer.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);

        //click sull'intestazione: espande/chiude la sezione
        labelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // True when the section is currently collapsed and is about to expand.
                final boolean animateBack = container.getVisibility() != View.VISIBLE;

                if (animateBack) {
                    container.setVisibility(View.VISIBLE);
                    recycler.animateToFlipped(true);
                } else {
                    container.setVisibility(View.GONE);
                    recycler.animateToNormal(true);
                }
                KeyboardLayoutListener.hideDialogKeyboard(AdvancedActivationDialog.this.getDialog());
            }
        }); //fine listener

    }

    private void setupSeekbarRange(final AppCompatSeekBar seekBar, final TextView label, final int minimum, final int maximum) {
        // An empty range hides the seekbar without attaching a listener or setting the label.
        if (minimum > maximum) {
            AppUtils.logDebug("DialogAttivazioneAvanzata setupSeekbar() con min > max");
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        //la seekbar parte da 0, l'etichetta mostra minimum + progress
        seekBar.setMax(maximum - minimum);
        // The label is placed through the delayed path because the seekbar may not yet have a
        // width here.
        seekBar.setProgress(0);
        scheduleSeekbarLabel(seekBar, label, minimum, 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekbarLabel(seekBar, label, minimum, progress);
            }
        });//fine listener
    }

    //mostra solo gli slot dal primo utilizzabile con usi residui o cariche infinite (-1)
    private void setupSlotRadios() {
        // Assumes the radio group holds exactly 10 slot radios, indexed like slotUses and
        // slotCharges.
        for (int i = 0; i < 10; i++) {
            final RadioButton radio = (RadioButton) radioGroup.getChildAt(i);
            // For example, with slotFirstIndex 2, slot 1 is hidden. Slot 3 with 0 uses and 4
            // charges is hidden, while 0 uses with charges -1 is shown as infinite.
            if (i < slotFirstIndex || (slotUses[i] <= 0 && slotCharges[i] != -1)) {
                radio.setVisibility(View.GONE);
            } else {
                final String name = radio.getText().toString();
                // Appends the remaining uses, or the infinite symbol, in parentheses to the
                // radio's current text.
                radio.setText((slotCharges[i] == -1 ? name + " (" + getString(R.string.symbol_infinite) : name + " (" + slotUses[i]) + ")");
                // A preselected slot that was hidden stays unchecked.
                if (i == selectedSlot) radio.setChecked(true);
            }
        }
    }

    private void confirm() {
        notifyHost(1, buildResultBundle());
        dismiss();
    }

    /**
     * Values are written only for enabled sections, and the three show flags are always written.
     * The read* helpers supply defaults for any key that is missing.
     */
    private Bundle buildResultBundle() {
        final Bundle bundle = new Bundle();

        if (hasPsion) {
            bundle.putInt("paramPower", getPowerValue());
        }
        if (hasSlot) {
            bundle.putInt("paramSlotPosition", getSelectedSlotIndex());
        }
        if (hasCharges) {
            bundle.putInt("paramCharges", getChargesValue());
            bundle.putBoolean("paramChargesOnUse", cbCharges.isChecked());
        }
        if (hasEffects) {
            bundle.putString("paramEffettiSelezionatiOperatoreIN", buildEffectsString());
        }
        if (hasFormula) {
            bundle.putSerializable("paramFormulaParams", formulaParams);
            // True only when the checkbox is checked and visible, so a hidden box always yields
            // false.
            bundle.putBoolean("paramFormulaParamsDefault", AppUtils.isCheckedAndVisible(cbFormulaDefault));
        }
        bundle.putBoolean("showSezionePower", hasPsion);
        bundle.putBoolean("showSezioneSlot", hasSlot);
        bundle.putBoolean("showSezioneFormulaParams", hasFormula);
        return bundle;
    }

    /**
     * Psion and slot values are stored only when their show flag is set. The formula section is
     * enabled only for a store with entries, otherwise an empty store is kept. showDefaultParams
     * hides the defaults checkbox and adds a hint line.
     */
    public AdvancedActivationDialog createPsionDialog(final DialogListener listener, final FragmentManager fm, final boolean showPsion, final int psionMinimum, final int psionMaximum, final int psionLimit, final boolean showSlot, final int slotFirstIndex, final int selectedSlot, final int[] slotCharges, final int[] slotUses, final boolean showDefaultParams, final BonusEngineList effectPanel, final ParamStore formulaParams) {
        this.effectPanel = effectPanel;
        if (showPsion) {
            this.hasPsion = true;
            this.psionMinimum = psionMinimum;
            this.psionMaximum = psionMaximum;
            this.psionLimit = psionLimit;
        }
        if (showSlot) {
            this.hasSlot = true;
            this.selectedSlot = selectedSlot;
            this.slotCharges = slotCharges;
            this.slotUses = slotUses;
            this.slotFirstIndex = slotFirstIndex;
        }
        if (formulaParams != null && formulaParams.hasEntries()) {
            this.hasFormula = true;
            this.formulaParams = formulaParams;
            // Inverted, so showing default params means the "use defaults" checkbox is not
            // offered.
            this.formulaDefaultFlag = !showDefaultParams;
        } else {
            this.formulaParams = new ParamStore();
        }

        if (showDefaultParams) {
            popupFraseId = R.string.dialog_advanced_activation_hint_npc_spell;
        }
        return showDialog(listener, fm);
    }

    public AdvancedActivationDialog createChargesDialog(final DialogListener listener, final FragmentManager fm, final Integer chargesMax, final BonusEngineList effectPanel, final ParamStore formulaParams) {
        // Null or 1 leaves the charges section hidden.
        if (chargesMax != null && chargesMax > 1) {
            this.hasCharges = true;
            this.chargesMax = chargesMax;
        }
        this.effectPanel = effectPanel;
        if (formulaParams != null && formulaParams.hasEntries()) {
            this.hasFormula = true;
            this.formulaParams = formulaParams;
            this.formulaDefaultFlag = true;
        } else {
            this.formulaParams = new ParamStore();
        }
        return showDialog(listener, fm);
    }

    @Override
    public void onOverlayShown(final BaseDialog2 overlay, final Bundle savedInstanceState) {
        // Runs before the views are bound and the sections are set up, with the caller's listener
        // notified last.
        AppUtils.closeDialog(getDialog());
        bindViews(overlay.getView());
        setupPlaceholder();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        setupOkButton();
        setupPsionSection();
        setupSlotSection();
        setupChargesSection();
        setupEffectsSection();
        setupFormulaSection();

        if (listener != null) listener.onOverlayShown(overlay, savedInstanceState);
    }


    /**
     * These callbacks forward to the caller's listener. Without one they do nothing or return
     * null, false or an empty Bundle.
     */
    @Override
    public void onResult(final int type, final Bundle data, final BaseDialog2 host, final Activity activity) {
        if (listener != null) listener.onResult(type, data, host, activity);
    }

    @Override
    public void onOverlayAttached(final Activity e, final BaseDialog2 overlay) {
        if (listener != null) listener.onOverlayAttached(e, overlay);
    }


    @Override
    public BaseDialog2 getOverlay() {
        return listener != null ? listener.getOverlay() : null;
    }

    @Override
    public boolean onBackPressed() {
        return listener != null ? listener.onBackPressed() : false;
    }

    @Override
    public void onOverlayRestored(final BaseDialog2 overlay, final Bundle overlayArguments) {
        if (listener != null) listener.onOverlayRestored(overlay, overlayArguments);
    }

    @Override
    public Bundle getOverlayState() {
        // Never returns null: a missing listener or a null state both yield an empty Bundle.
        Bundle out = listener != null ? listener.getOverlayState() : null;
        return out != null ? out : new Bundle();
    }

    @Override
    public void onOverlayDismissed() {
        if (listener != null) listener.onOverlayDismissed();
    }

    private int getHostCostMin() {
        // Returns the host activity's characterKey, used as the first initWith argument.
        return getHostActivity().characterKey;
    }

    private int getHostCostMax() {
        // Returns the host activity's edition, used as the second initWith argument.
        return getHostActivity().edition;
    }

    //null quando sono selezionati tutti gli effetti
    private String buildEffectsString() {
        // Also null when no per-effect panel was built.
        if (!cbEffettiAll.isChecked() && activeEffectPanel != null) {
            // The panel's own flag decides the format that getSelectedIdsText produces.
            final boolean isMultiSelectFlag = activeEffectPanel.isLastUsedFlag();
            return activeEffectPanel.getSelectedIdsText(isMultiSelectFlag);
        }
        return null;
    }
}
