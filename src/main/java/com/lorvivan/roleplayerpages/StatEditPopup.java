package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

//Popup per la modifica di statistiche
public class StatEditPopup extends BaseDialog2 implements BaseDialog2.DialogListener
{
    private String statName;
    private String statTitle;
    private CharacterSheet sheet;
    /**
     * Standard formula for the stat. It stays null when the stat is not a save or has no standard
     * formula, and then the base plus modifier option is hidden.
     */
    private DiceFormula formula=null;
    private boolean formulaAllowed,proficiencyVisible;
    private BaseDialog2.DialogListener listener;
    private DiceSelector diceSelectorController;

    //View
    private TextView titleText,subtitleText,formulaText;
    private RadioGroup radioGroup;
    private RadioButton formulaStdRadio,formulaCustomRadio,valueRadio;
    private EditText formulaStdEdit,valueEdit;
    private CheckBox proficientCheck;
    private Button saveAndNextButton,saveButton;
    private View formulaLayout,diceSelectorView;

    //Stato dello strumento dadi
    public static PageData getDiceSelectorState(Bundle dialogState)
    {
        // The bundle must not be null. Returns null when no dice selector state was saved, as with
        // states built by buildState(false).
        if(dialogState.getSerializable("statoDiceSelector")!=null)
            return (PageData) dialogState.getSerializable("statoDiceSelector");
        else
            return null;
    }
    /**
     * Empty string when the bundle has no saved value.
     */
    public static String getStatValue(Bundle dialogState)
    {
        return dialogState.getString("valore","");
    }
    //Stato della checkbox
    public static boolean isProficient(Bundle dialogState)
    {
        // False when the bundle has no saved flag.
        return dialogState.getBoolean("proficiente",false);
    }
    //------------------------------------------------------Creazione dialog---------------------------------------------------------------
    public StatEditPopup show(BaseDialog2.DialogListener listener,androidx.fragment.app.FragmentManager manager,String statName, CharacterSheet characterSheet)
    {
        this.setRetainOnRestore(true);
        // Fields are set before showing because onOverlayShown reads statName, sheet and both
        // flags.
        this.listener=listener;
        this.statName=statName;
        this.sheet =characterSheet;
        // Only save keys may be entered as a formula; every other stat gets the plain value option
        // alone.
        this.formulaAllowed =CharacterSheet.isSaveKey(statName);
        // The proficiency checkbox shows only for stat keys on edition 1 sheets.
        this.proficiencyVisible =(characterSheet.getEdition()==1 && CharacterSheet.isStatKey(statName));
        super.showDialog(this, R.style.MioDialog, R.layout.popup_stats_edit,manager,this.getClass().getSimpleName(),false);
        return this;
    }
    //Crea view
    @Override
    public void onOverlayShown(BaseDialog2 dialog2, Bundle dialogState)
    {
        //Bind view
        this.bindViews(dialog2.getView());
        //Imposta contesto nella sheet
        if(sheet !=null)
            sheet.setContext(getContext());
        //Applica opzioni dice selector
        diceSelectorController =new DiceSelector((androidx.appcompat.app.AppCompatActivity) getContext(),null,diceSelectorView,false, sheet.getCharacterId());
        diceSelectorController.setAllowed(false,true,true);

        //Variabili da inizializzare
        String defaultValue="";
        boolean proficient=false;
        // A null state means first opening. Otherwise values come from the "statusDialog" bundle
        // written by getOverlayState.
        boolean firstOpening=(dialogState ==null);

        //Stat and save
        if(firstOpening)
        {
            //Inizializza
            this.statTitle= CharacterStat.getStatLabel(getContext(),statName,true);
            //Se è un tiro salvezza imposta subtitle con formula adatta
            if(formulaAllowed)
            {
                // populateFields later replaces this subtitle when getTitleLabel returns a
                // non-null label.
                subtitleText.setText(getString(R.string.stat_edit_subtitle_formula));//Subtitle maggiore: tiro salvezza
                // Without a standard formula, formula stays null and the dice selector is the only
                // formula option.
                String stdFormula= CharacterStat.getFormula(statName,sheet.getEdition());
                if(stdFormula!=null)
                    formula=new DiceFormula(stdFormula);
            }
            CharacterStat statValue=sheet.getValue(statName);//Dati statistica

            //Valori di default
            defaultValue=statValue.getFormulaOr("");
            // The stored formula, or empty when there is none, and the proficiency flag seed the
            // fields.
            proficient=statValue.isUsed(sheet);
        }

        //Stat and save (salvato)
        else
        {
            //Carica stato
            Bundle optionsDialogState=dialogState.getBundle("statusDialog");
            // The restore branch reads only value and proficiency; statTitle and formula keep the
            // values already held by the fields.
            defaultValue=getStatValue(optionsDialogState);
            proficient=isProficient(optionsDialogState);
            //Ripristina subtitle del tiro salvezza
            if(formulaAllowed)
                subtitleText.setText(getString(R.string.stat_edit_subtitle_formula));
            //Carica strumento dadi
            diceSelectorController.restoreState(getDiceSelectorState(optionsDialogState));
        }

        //Attaccamento listeners
        attachListeners();

        //Imposta visibilità layers
        updateVisibility();

        //Popola campi
        populateFields(firstOpening,defaultValue,proficient);

        //Notifica il listener esterno
        if(listener!=null)
            listener.onOverlayShown(dialog2,dialogState);
    }
    /**
     * These callbacks pass straight to the external listener. Without one they do nothing, or
     * return null or false.
     */
    @Override
    public void onResult(int buttonCode, Bundle dialogState, BaseDialog2 dialog2, Activity attachedActivity)
    {
        if(listener!=null)
            listener.onResult(buttonCode,dialogState,dialog2,attachedActivity);
    }
    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 dialog2)
    {
        if(listener!=null)
            listener.onOverlayAttached(activity,dialog2);
    }
    @Override
    public BaseDialog2 getOverlay()
    {
        if(listener!=null)
            return listener.getOverlay();
        return null;
    }
    @Override
    public boolean onBackPressed()
    {
        if(listener!=null)
            return listener.onBackPressed();
        return false;
    }
    @Override
    public void onOverlayRestored(BaseDialog2 dialog2, Bundle dialogState)
    {
        if(listener!=null)
            listener.onOverlayRestored(dialog2,dialogState);
    }
    @Override
    public void onOverlayDismissed()
    {
        if(listener!=null)
            listener.onOverlayDismissed();
    }
    //-------------------------------------------------Elaborazione dati e stati--------------------------------------------------------
    private String currentValue()
    {
        // Builds the stored value from whichever radio is checked; the value is empty when none
        // is.
        String value;
        if(valueRadio.isChecked())
            value=valueEdit.getText().toString();
        else if(formulaCustomRadio.isChecked())
        {
            // An empty dice selector yields an empty value.
            DiceFormula diceFormulaSelector=diceSelectorController.getFormula();
            if(diceFormulaSelector==null)
                value="";
            else
                value=diceFormulaSelector.toFormulaString();
        }
        else
        if(formulaStdRadio.isChecked())
        {
            //Estrai dadi bonus aggiuntivi forniti
            DiceFormula extraDices=new DiceFormula();
            // A bonus of 0 adds no slice, so the result is just the standard formula.
            int extraBonus=Utils.parseIntOr(0,formulaStdEdit.getText().toString());
            if(extraBonus!=0)
                extraDices.appendSlice(new DiceSlice(1,1,extraBonus));

            //Unisci a quelli del modificatore
            extraDices.appendAll(formula);
            // The bonus slice must come first, because populateFields removes the first 1d1 slice
            // and compares the rest with the standard formula. A bonus of 2 gives a 1d1 slice
            // carrying 2 followed by the standard slices.
            value=extraDices.toFormulaString();
        }
        else
            value="";

        return value;
    }
    /**
     * Keys must match getStatValue, isProficient and getDiceSelectorState. Dice selector state is
     * added only when saving the overlay, not in results.
     */
    private Bundle buildState(boolean withDiceSelector)
    {
        Bundle  dialogState=new Bundle();

        //Inserisci valore senza controllo
        dialogState.putString("valore", currentValue());

        //Proficienza
        dialogState.putBoolean("proficiente",proficientCheck.isChecked());

        //Stato dadi
        if(withDiceSelector)
            dialogState.putSerializable("statoDiceSelector",diceSelectorController.getState());

        return dialogState;
    }
    @Override
    public Bundle getOverlayState()
    {
        //Crea stato chiamando funzione esterna se ne è registrata qualcuna
        Bundle dialogState;
        // The listener's bundle is extended, so the listener must not use the "statusDialog" key
        // itself.
        if(listener!=null)
            dialogState=listener.getOverlayState();
        else
            dialogState=null;

        if(dialogState==null)
            dialogState=new Bundle();

        //Inserisci stato
        dialogState.putBundle("statusDialog",buildState(true));
        return dialogState;
    }
    /**
     * Picks the radio and fills the inputs from the stored value. A blank value selects the
     * standard option when it exists, otherwise the plain value.
     */
    private void populateFields(boolean firstOpen, String value,boolean proficientSel)
    {
        //Titolo
        titleText.setText(statTitle);
        //Titolo edizione
        String titleString= CharacterStat.getTitleLabel(getContext(),statName);
        if(titleString!=null)
            subtitleText.setText(titleString);
        //Formula standard
        if(formula !=null)
            formulaText.setText(formula.toDisplayString(getContext()));
        proficientCheck.setChecked(proficientSel);

        //Valori senza controllo
        if(Utils.hasNonBlankText(value))
        {
            DiceFormula firstFormula=new DiceFormula(value);//Formula cliccata
            // When pickBySize returns false, the text is kept as a plain value.
            if(firstFormula.pickBySize(false,true))
            {
                //Confronta con la formula standard
                if(formula==null || !formula.toFormulaString().equals(firstFormula.toFormulaString()))
                {
                    //Scollega prima slice 1d1 e vedi se il resto combacia, in caso si tratta di bonus universale
                    DiceFormula glSlice=new DiceFormula(firstFormula);
                    // pos indexes the removed 1d1 slice and is reused on firstFormula below to
                    // read the bonus.
                    int pos=glSlice.removeFirstOfType(1);

                    //Se il modificatore non combacia abbiamo un valore aggiuntivo/formula
                    if(formula==null || !formula.toFormulaString().equals(glSlice.toFormulaString()))
                    {
                        // Each setChecked here fires the listeners attached earlier in
                        // onOverlayShown, which show the matching input view. On restore the
                        // selector is left alone, because onOverlayShown already restored its
                        // saved state.
                        formulaCustomRadio.setChecked(true);
                        //Setta strumento dadi
                        if(firstOpen)
                            diceSelectorController.setFormulaAndEditing(firstFormula,false);
                    }

                    //Se combacia duqnue mostra radiobottone e inserisci bonus eventuale nella editbox di testo
                    else
                    {
                        // The value is the standard formula plus a bonus, so the bonus goes back
                        // into the text field.
                        formulaStdRadio.setChecked(true);
                        // The slice is rolled only to read its modifier text.
                        RollResult tempDice=firstFormula.getSlice(pos).roll(getContext(),firstFormula,null);//Cerca dado utilizzato
                        formulaStdEdit.setText(tempDice.getValuesText());//Imposta modificatore
                    }
                }

                //Clicca direttamente sulla base standard se possibile
                else
                    formulaStdRadio.setChecked(true);
            }
            else
            {
                //Non è possibile interpretarlo come formula, usa numero semplice
                valueRadio.setChecked(true);
                valueEdit.setText(value);
            }
        }

        //Seleziona la opzione preferita
        else if(formulaAllowed && formula !=null)
            formulaStdRadio.setChecked(true);

        //Uniche due opzioni possibili
        else
            valueRadio.setChecked(true);
    }

    //--------------------------------------Controlli interfaccia-------------------------------
    //Inizializza views
    private void bindViews(View dialogView)
    {
        // Must run before any other method touches the views.
        titleText=dialogView.findViewById(R.id.txt1);
        subtitleText=dialogView.findViewById(R.id.txt3);
        formulaText=dialogView.findViewById(R.id.txtFormulaStd);
        radioGroup =dialogView.findViewById(R.id.radioGroup);
        formulaStdRadio =dialogView.findViewById(R.id.rbFormulaStd);
        formulaCustomRadio =dialogView.findViewById(R.id.rbFormulaCust);
        valueRadio =dialogView.findViewById(R.id.rbValore);
        formulaStdEdit =dialogView.findViewById(R.id.etFormulaStd);
        valueEdit =dialogView.findViewById(R.id.etValore);
        proficientCheck =dialogView.findViewById(R.id.cb_0);
        saveAndNextButton=dialogView.findViewById(R.id.saveAndNextPopup);
        saveButton=dialogView.findViewById(R.id.savePopup);
        formulaLayout=dialogView.findViewById(R.id.layFormulaStd);
        diceSelectorView=dialogView.findViewById(R.id.diceSelector);
    }
    //Imposta visibilità iniziale intero overlay
    private void updateVisibility()
    {
        //Checkbox
        if(proficiencyVisible)
            this.proficientCheck.setVisibility(View.VISIBLE);
        else
            this.proficientCheck.setVisibility(View.GONE);

        //Solo valore
        if(!formulaAllowed)
            setOptionVisibility(false,true,false);

        //Valore + formula personalizzata
        else if(formula ==null)
            setOptionVisibility(false,true,true);

        //Base + modificatori, valore e formula personalizzata
        else
            setOptionVisibility(true,true,true);
    }
    //Seleziona tra base + modificatori, valore, formula
    private void setOptionVisibility(boolean baseAndMod, boolean valore, boolean formulaCustom)
    {
        // Arguments are in the order base, value, custom, which differs from the order of the
        // radio fields.
        if(!baseAndMod)
            formulaStdRadio.setVisibility(View.GONE);
        else
            formulaStdRadio.setVisibility(View.VISIBLE);
        if(!formulaCustom)
            formulaCustomRadio.setVisibility(View.GONE);
        else
            formulaCustomRadio.setVisibility(View.VISIBLE);
        if(!valore)
            valueRadio.setVisibility(View.GONE);
        else
            valueRadio.setVisibility(View.VISIBLE);
    }
    //Attacca listeners alla view
    private void attachListeners()
    {
        //Base + modificatori
        formulaStdRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            // Inside the radio group, checking one radio unchecks another, so both listeners run
            // and only one input view stays visible.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                StatEditPopup.this.setStdFormulaVisible(isChecked);
            }
        });

        //Valore
        valueRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                StatEditPopup.this.setValueVisible(isChecked);
            }
        });

        //Base + modificatori + altri
        formulaCustomRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                StatEditPopup.this.setDiceSelectorVisible(isChecked);
            }
        });

        //Salva e passa alla prossima statistica
        saveAndNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                commitSelection(true);
            }
        });

        //Salva
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {commitSelection(false);
            }
        });
    }
    //La view con i modificatori standard e la base possibile è visibile
    private void setStdFormulaVisible(boolean checked)
    {
        if(checked)
        {
            formulaLayout.setVisibility(View.VISIBLE);
            //Mostra tastierino se cliccato
            Utils.showKeyboard(getContext(), formulaStdEdit);
        }
        else
            formulaLayout.setVisibility(View.GONE);
    }
    //La view del valore semplice
    private void setValueVisible(boolean checked)
    {
        if(checked)
        {
            valueEdit.setVisibility(View.VISIBLE);
            //Mostra tastierino se cliccato
            Utils.showKeyboard(getContext(), valueEdit);
        }
        else
            valueEdit.setVisibility(View.GONE);
    }
    //La view con lo strumento di progettazione dei dadi è visibile
    private void setDiceSelectorVisible(boolean checked)
    {
        if(checked)
        {
            diceSelectorView.setVisibility(View.VISIBLE);
            //Chiudi tastierino se presente
            Utils.collapseView(getContext(), diceSelectorView);
        }
        else
            diceSelectorView.setVisibility(View.GONE);
    }

    //------------------------------------------------Interazione finale----------------------------------
    //Cliccato salva o salva e avanti
    private void commitSelection(boolean saveAndNext)
    {
        //Seleziona azione nel popup scelto
        int queryId;
        // Code 2 means save and go to the next stat, code 1 means plain save. The state is read
        // from the views before the closing call.
        if(saveAndNext)
            queryId=2;
        else
            queryId=1;

        //Rispondi al listener
        listener.onResult(queryId,buildState(false),getOverlay(),getActivity());

        //Chiudi
        dismiss();
    }
}
