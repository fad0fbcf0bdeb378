package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Static methods roll formulas and show a result dialog; instance methods open the dice activity
 * or the quick-create dialog and report back through the ValueCallback.
 */
public class DiceRollFactory {
    private DiceQuickCreateDialog diceFragment;
    private ValueCallback listener;
    private AppCompatActivity activity;

    private void startDiceActivity(FloatingActionButton fab, int bonusType, String bonusFormula, int rppEdition) {
        // Crea l'attività dadi.
        Intent intent = new Intent(activity, DiceActivity.class);
        // Attributi dell'attività
        intent.putExtra("req_set", bonusType);
        intent.putExtra("req_form", bonusFormula);
        intent.putExtra("req_edition", rppEdition);
        // Theme colours are resolved here, with fallback colours, and passed as int extras.
        intent.putExtra("req_fab_col", ContextCompat.getColor(activity, AppUtils.getAttrResourceId(activity, R.attr.mio_attr_fab_color, R.color.md_yellow_500)));
        intent.putExtra("req_bg_col", ContextCompat.getColor(activity, AppUtils.getAttrResourceId(activity, R.attr.mio_attr_cardBackgroundColor, R.color.md_blue_300)));

        // Lancia l'attività per risultati
        // Get the transition name.
        Pair<View, String> container = Pair.create(fab, activity.getString(R.string.transition_fab));
        // Create the transition.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, container);
        // Request code 28: the caller's onActivityResult must check the same code.
        activity.startActivityForResult(intent, 28, options.toBundle());
    }

    private static Dialog showResultDialog(final Context context, String title, String total, String formula, String hint, boolean showDieIcon, boolean showHidden) {
        final Dialog dialog = new Dialog(context, R.style.MioDialog);
        dialog.setContentView(R.layout.popup_dice_result);

        // Inizializza i testi del dialog.
        TextView titleView = dialog.findViewById(R.id.txt1);
        TextView formulaView = dialog.findViewById(R.id.txt3);
        TextView totalView = dialog.findViewById(R.id.txt2);

        titleView.setText(title);
        formulaView.setText(formula);
        // The concatenation turns a null total into the text "null".
        totalView.setText("" + total);

        // Show the dialog
        dialog.show();

        if (showDieIcon) {
            // Animate the dice icon.
            final TextView screenDieImage = dialog.findViewById(R.id.txt5);
            screenDieImage.setVisibility(View.VISIBLE);

            // Wait for a moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.animateView(context, screenDieImage, R.anim.pulse_up_twice);
                }
            }, 300);

            // Aggiunge al suggerimento l'avviso sul critico.
            if (showHidden) {
                if (AppUtils.hasNonBlankText(hint)) {
                    hint = AppUtils.appendNewline(hint) + context.getString(R.string.dice_critic_suggestion);
                } else {
                    hint = context.getString(R.string.dice_critic_suggestion);
                }
            }
        }

        // A blank hint leaves the hint row hidden.
        if (AppUtils.hasNonBlankText(hint)) {
            // Adds a hint.
            TextView hintText = dialog.findViewById(R.id.txt4);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(hint);
        }

        return dialog;
    }

    /**
     * Lancia un dado dalla classe {@link CharacterDatabase}.
     *
     * @param context    Contesto in cui visualizzare il riquadro.
     * @param rppEdition Edizione in cui si vuole lanciare il dado.
     * @param id         ID del dado nella classe database.
     * @param hint       Suggerimento da mostrare nel risultato.
     * @param listener   Listener per il dado.
     * @return Il risultato del lancio, oppure {@code null}.
     */
    public static DiceResult rollFromCursor(Context context, int rppEdition, int id, String hint,
                                            ParamStore listener) {
        // Prende le informazioni del dado dal database
        Cursor row = CharacterDatabase.getInstance(context).getDiceFormula(id);
        // The cursor is closed on both paths before returning.
        boolean exists = row.moveToFirst();

        if (!exists) {
            row.close();
            return null;
        }

        // Estrae i dati dalla riga.
        String formula = row.getString(1);
        String bonusTitle = row.getString(0);
        row.close();

        // Esegue il lancio
        return rollWithListener(context, rppEdition, new String[]{formula}, bonusTitle, hint, listener);
    }

    /**
     * Lancia uno o più dadi con un {@link ParamStore} vuoto.
     *
     * @param context         Contesto in cui visualizzare il riquadro.
     * @param rppEdition      Edizione in cui si vuole lanciare il dado.
     * @param formulas        Formule di cui fare un calcolo.
     * @param contentTitle    Titolo da mostrare nel risultato.
     * @param contentHelpText Suggerimento da mostrare nel risultato.
     * @return Il risultato del lancio, oppure {@code null}.
     */
    public static DiceResult rollWithDefaults(Context context, int rppEdition, String[] formulas, String contentTitle,
                                              String contentHelpText) {
        // Each call gets a new, empty ParamStore.
        return DiceRollFactory.rollWithListener(context, rppEdition, formulas, contentTitle, contentHelpText, new ParamStore());
    }

    /**
     * Lancia uno o più dadi usando lo stesso {@link ParamStore} per ognuno.
     *
     * @param context         Contesto in cui visualizzare il riquadro.
     * @param rppEdition      Edizione in cui si vuole lanciare il dado.
     * @param formulas        Formule di cui fare un calcolo.
     * @param contentTitle    Titolo da mostrare nel risultato.
     * @param contentHelpText Suggerimento da mostrare nel risultato.
     * @param listener        Listener per il dado.
     * @return Il risultato del lancio, oppure {@code null}.
     */
    public static DiceResult rollWithListener(Context context, int rppEdition, String[] formulas, String contentTitle,
                                              String contentHelpText, ParamStore listener) {
        // Costruisce un array di listener.
        ParamStore[] resultListeners = new ParamStore[formulas.length];

        // Riempie l'array con lo stesso listener.
        for (int i = 0; i < formulas.length; i++) {
            resultListeners[i] = listener;
        }

        return DiceRollFactory.rollDice(context, rppEdition, formulas, contentTitle, contentHelpText, resultListeners);
    }

    /**
     * Lancia uno o più dadi ottenendo il progresso attraverso degli elementi {@link ParamStore}.
     *
     * @param context         Contesto in cui visualizzare il riquadro.
     * @param rppEdition      Edizione in cui si vuole lanciare il dado.
     * @param formulas        Formule di cui fare un calcolo.
     * @param contentTitle    Titolo da mostrare nel risultato.
     * @param contentHelpText Suggerimento da mostrare nel risultato.
     * @param listeners       Listener per ogni dado.
     * @return Il risultato del lancio, oppure {@code null}.
     */
    public static DiceResult rollDice(Context context, int rppEdition, String[] formulas, String contentTitle,
                                      String contentHelpText, ParamStore[] listeners) {
        // This runs before the empty check, so context is read even when null is returned.
        String resultTitle = AppUtils.appendNewline(context.getString(R.string.dice_result));

        // Se non ci sono formule, non restituisce nulla.
        if (formulas == null || formulas.length == 0) {
            return null;
        }

        boolean multiResults = formulas.length > 1;
        boolean doAnimation = false;
        boolean hasSelectedRow = false;

        if (!AppUtils.hasNonBlankText(contentTitle)) {
            contentTitle = context.getString(R.string.dice_title);
        }

        // Mode 0 is Context.MODE_PRIVATE; a missing setting reads as true.
        SharedPreferences settings = context.getSharedPreferences("MieImpostazioni", 0);
        boolean showDiceOnlyIfCritical = settings.getBoolean("mostra_solo_dado_se_critico", true);

        DiceResult[] possibleResultsObj = new DiceResult[formulas.length];
        String resultStr = "";
        int resultInt = 0;
        String resultAfflictions = "";

        for (int i = 0; i < formulas.length; i++) {
            possibleResultsObj[i] = new DiceFormula(formulas[i]).roll(context, showDiceOnlyIfCritical, null, null,
                    rppEdition, listeners[i]);
            // Both flags are ORed across the rolls: one visible roll enables the animation, one
            // selected roll adds the divide-by-zero hint.
            doAnimation = doAnimation || possibleResultsObj[i].isVisible();
            hasSelectedRow = hasSelectedRow || possibleResultsObj[i].isSelected();

            // Adds a single result
            if (AppUtils.hasNonBlankText(resultAfflictions)) {
                resultAfflictions = AppUtils.appendNewline(resultAfflictions);
            }

            // With several formulas each text line starts with the dot symbol; a single formula
            // shows its text as is.
            resultAfflictions += multiResults ? context.getString(R.string.symbol_dot) +
                    possibleResultsObj[i].getText() : possibleResultsObj[i].getText();
            resultStr = (!resultStr.equals("") ? AppUtils.appendNewline(resultStr) : resultStr) + possibleResultsObj[i]
                    .getValue();
            // The sum is used only for the combined result; for rolls of 3 and 5 it is 8.
            resultInt += possibleResultsObj[i].getValue();
        }

        // Aggiunge il suggerimento sulla divisione per zero.
        if (hasSelectedRow) {
            if (AppUtils.hasNonBlankText(contentHelpText)) {
                contentHelpText = AppUtils.appendNewline(contentHelpText);
            } else {
                // A blank help text becomes "" so the hint never begins with "null".
                contentHelpText = "";
            }

            contentHelpText += context.getString(R.string.dice_hint_divided_zero);
        }

        resultTitle += resultAfflictions;

        // Mostra il risultato.
        showResultDialog(context, contentTitle, resultStr, resultTitle, contentHelpText, doAnimation, !showDiceOnlyIfCritical);

        // Con un solo dado restituisce il suo risultato.
        return !multiResults ? possibleResultsObj[0] : new DiceResult(showDiceOnlyIfCritical, resultInt, resultStr,
                resultAfflictions, doAnimation);
    }

    public void setListener(ValueCallback listener) {
        this.listener = listener;
    }

    /**
     * Lancia un'attività con la linea dei dadi.
     *
     * @param rppEdition Edizione da usare per convertire i bonus.
     */
    public void launchFromFab(FloatingActionButton fab, int rppEdition) {
        // Inizia l'attività.
        startDiceActivity(fab, -1, null, rppEdition);
    }

    /**
     * Visualizza una nuova istanza del frammento dei dadi.
     *
     * @param manager         Gestore che conterrà il frammento dadi.
     * @param startingFormula I valori iniziali del dado.
     * @param rppEdition      L'edizione di RPP.
     */
    public void showDiceFragment(androidx.fragment.app.FragmentManager manager, DiceFormula startingFormula, int rppEdition, boolean showSaveOption,
                                 boolean requestReroll, boolean allowCrits) {
        // Apre un nuovo frammento
        new DiceQuickCreateDialog().showQuickCreate(new BaseDialog2.DialogListener() {
            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState) {
                // Do nothing
            }

            @Override
            public void onResult(int resultCode, Bundle data, BaseDialog2 dialog, Activity activity) {
                // Only result code 1 is reported, as value type 13 with the dice set from the
                // attached dialog.
                if (resultCode == 1) {
                    DiceRollFactory.this.listener.onValueSet(13, null, diceFragment.getDiceSet());
                }
            }

            @Override
            public void onOverlayAttached(Activity owner, BaseDialog2 dialog) {
                // The attached instance is kept so that onResult and getOverlay use it, not the
                // new dialog created above.
                diceFragment = (DiceQuickCreateDialog) dialog;
            }

            @Override
            public BaseDialog2 getOverlay() {
                return diceFragment;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override
            public void onOverlayRestored(BaseDialog2 overlay, Bundle data) {
                // Do nothing
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override
            public void onOverlayDismissed() {
                // Do nothing
            }
        }, manager, startingFormula, rppEdition, showSaveOption, requestReroll, allowCrits);
    }

    public DiceRollFactory(AppCompatActivity activity, ValueCallback listener, int rppEdition) {
        this.activity = activity;
        this.listener = listener;
    }

}
