package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

/**
 * The static factories build the dialogs. An instance only owns the single loading dialog used by
 * updateLoadingDialog and showLoadingText.
 */
class ConfirmDialog {
    ResultListener listener;

    public interface ColorListener {
        void onColorPicked(int color);
    }
    /**
     * Returning true from onDialogResult lets the pressed button dismiss the dialog, and false
     * keeps it open. In buildDialog, button 1 reports actionId 0, button 3 reports 1, button 2
     * reports 2, and the image button reports 3 with a null bundle.
     */
    public interface ResultListener {
        /**
         * @param requestId identificativo della richiesta
         * @param actionId identificativo del bottone
         * @param result dati extra
         * @param dialog reference al dialog
         * @return true se il dialog va chiuso
         */
        boolean onDialogResult(final int requestId, final int actionId, final Bundle result, Dialog dialog);
    }

    /** The result listener under the name most callers use. */
    public interface DialogListener extends ResultListener {}
    /**
     * Holds the loader between calls, so repeated updates change the same window instead of
     * stacking new ones.
     */
    private NumberPickerDialog loadingDialog;
    public ConfirmDialog(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Thin forwarders to the private helpers below, where the behaviour lives.
     */
    static Bundle createResultBundle(int variableId, boolean checked, String inputText, EditText editText, Integer minValue, Integer maxValue) {
        return buildResultBundle(variableId, checked, inputText, editText, minValue, maxValue);
    }

    static void updateSeekBarLabel(SeekBar bar, TextView label, int base, int progress) {
        positionSeekBarBubble(bar, label, base, progress);
    }

    static void saveSpellCharges(int characterId, int multiclassSpellId, CharacterDatabase database, TabPagerAdapter adapter) {
        persistPages(characterId, multiclassSpellId, database, adapter);
    }

    /**
     * Mostra il dialog per l'assegnazione delle cariche per circolo
     * - ottiene un cursore sugli spellbook del personaggio
     * - crea un oggetto TabPagerAdapter per gestire le pagine
     * - crea una pagina per ogni spellbook con incantesimi e ne imposta il titolo con il nome (un'unica pagina per i multiclasse)
     * - su ogni singola pagina imposta 10 barre: se il numero di slot ÃƒÂ¨ -1 la disabilita e mostra il simbolo infinito, se ÃƒÂ¨ 0 la disabilita
     *
     * In fase di salvataggio legge le barre in ordine (le disabilitate valgono -1) e le salva su database
     *
     * @param host contesto da usare per il dialog
     * @param idChar id del personaggio
     */
    public static void showSpellChargesEditor(final RolePlayerActivity host, final int idChar) {
        // The dialog is shown before any page exists. If none gets added, it is dismissed again at
        // the end.
        final Dialog dialog = new Dialog(host, R.style.MioDialog);
        dialog.setContentView(R.layout.popup_std_viewpager);
        dialog.show();
        final CharacterDatabase db = CharacterDatabase.getInstance(host);
        // get Views
        View saveButton = dialog.findViewById(R.id.imgSave);
        ImageView help = (ImageView) dialog.findViewById(R.id.imgHelp);
        PagerTitleStrip title = (PagerTitleStrip) dialog.findViewById(R.id.tabs);
        TextView txt1 = (TextView) dialog.findViewById(R.id.txt1);
        TextView txtOver = (TextView) dialog.findViewById(R.id.txtOver);
        ViewPager viewPager = (ViewPager) dialog.findViewById(R.id.pager);

        // apply settings
        help.setVisibility(View.VISIBLE);
        AppUtils.setupToggle(host, help, dialog.findViewById(R.id.scrollTxtOver));
        txt1.setText(R.string.spellcharges_editor_popup_title);
        txtOver.setText(R.string.spellcharges_editor_popup_hints);
        final TabPagerAdapter adapter = new TabPagerAdapter(host, viewPager);
        viewPager.setAdapter(adapter);
        // Each row is one spellbook of the character. Columns 10 and 15 are read by position, so
        // they depend on this query's column order.
        final Cursor cursor = db.getSpellbookLivelli(idChar, true, true, true, true, true, true);
        if (cursor.moveToFirst()) {
            int multiclass = -1;
            boolean hasFoundMulticlass = false;
            for (int i = 0; i < cursor.getCount(); i++) {
                // colonna 10: id dello spellbook
                final int idSpell = cursor.getInt(10);
                // The flag must be a non-null string. Any value other than "TRUE", in any case,
                // counts as not multiclass.
                boolean isMulticlass = cursor.getString(cursor.getColumnIndex("spellbook_multiclass")).equalsIgnoreCase("TRUE");
                // All multiclass spellbooks share one page. Only the first one with spellcasting
                // gets it, and its id is what saving later treats as the multiclass entry.
                if (!isMulticlass || !hasFoundMulticlass) {
                    // Spellbooks without spellcasting get no page and are never saved from here.
                    if (db.hasSpellcasting(idSpell)) {
                        String txtTitle = "";
                        if(isMulticlass) {
                            txtTitle = host.getString(R.string.spell_sett_multiclass_title);
                            multiclass = idSpell;
                            hasFoundMulticlass = true;
                        } else {
                            // colonna 15: nome dello spellbook
                            txtTitle = cursor.getString(15);
                        }

                        // Index i is the circle 0–9. slot holds the maximum charges per circle and
                        // spellcharges the remaining ones; -1 in slot means unlimited.
                        int[] slot = new int[10];
                        int[] spellcharges = new int[10];
                        slot[0] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo0"));
                        slot[1] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo1"));
                        slot[2] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo2"));
                        slot[3] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo3"));
                        slot[4] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo4"));
                        slot[5] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo5"));
                        slot[6] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo6"));
                        slot[7] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo7"));
                        slot[8] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo8"));
                        slot[9] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo9"));
                        spellcharges[0] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo0"));
                        spellcharges[1] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo1"));
                        spellcharges[2] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo2"));
                        spellcharges[3] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo3"));
                        spellcharges[4] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo4"));
                        spellcharges[5] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo5"));
                        spellcharges[6] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo6"));
                        spellcharges[7] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo7"));
                        spellcharges[8] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo8"));
                        spellcharges[9] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo9"));

                        View pageToAdd = createSpellChargeRow(host, idChar, idSpell, slot, spellcharges, saveButton);
                        // The title index is the current count, so each title matches the page
                        // added on the next line.
                        adapter.addTitle(adapter.getCount(), txtTitle);
                        // add the page
                        adapter.addView(pageToAdd);
                    }
                }
                // Advances by hand. The loop count comes from getCount, so every row is visited
                // once, even when it is skipped.
                cursor.moveToNext();
            }
            // Stays -1 when no multiclass page was added.
            final int finalMulticlass = multiclass;
            adapter.notifyDataSetChanged();

            // set click on confirm
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSpellCharges(idChar, finalMulticlass, db, adapter);
                    dialog.dismiss();
                    // Only a SpellsActivity host is refreshed. For any other host the cast fails
                    // and the exception is ignored.
                    try {((SpellsActivity)host).refresh();} catch(ClassCastException ex) {}
                    AppUtils.showSnackbarMedium(host, host.getString(R.string.spellcharges_editor_popup_ok), false);
                }
            });
        }
        // Covers an empty cursor as well as rows that all lacked spellcasting: the dialog closes
        // instead of showing an empty pager.
        if(viewPager.getChildCount() == 0) {
            AppUtils.logActivityMessage(host, "QUI NON DOVEVI ENTRARE, imbecille");
            dialog.dismiss();
        }
        // Closing the cursor here does not affect saving, which reads the seek bars in the pages.
        cursor.close();
    }


    /**
     * Elaborazione interna del risultato dei dialog, crea un bundle con i dati generati e lo restituisce
     * @param id valore del dialog
     * @param check stato checkbox
     * @param inputText testo immesso nell'autocomplete field
     * @param chosenNumberInput view con i numeri inseriti
     * @param minNumber limite minimo concesso
     * @param maxNumber limite massimo concesso
     */
    private static Bundle buildResultBundle(int id, boolean check, String inputText, EditText chosenNumberInput, Integer minNumber, Integer maxNumber) {
        int value;
        Bundle result = new Bundle();
        // Listeners read the results back under these keys: variabileDiComodo, cbchecked,
        // inputText, selectedNumber.
        result.putInt("variabileDiComodo", id);
        result.putBoolean("cbchecked", check);
        result.putString("inputText", inputText);
        // The typed number, with 0 as the fallback passed to parseIntOr, is clamped to whichever
        // bounds are set. For example, with min 1 and max 10, 15 becomes 10 and -3 becomes 1. A
        // null bound leaves that side open.
        value = AppUtils.parseIntOr(0, chosenNumberInput.getText().toString());
        if(minNumber != null && value < minNumber) {
            value = minNumber;
        }
        if(maxNumber != null && value > maxNumber) {
            value = maxNumber;
        }
        result.putInt("selectedNumber", value);
        return result;
    }

    /**
     * Dialogo con un campo di testo autocompletabile
     * @param listener classe che riceverà l'evento
     * @param ctx activity da utilizzare
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @param fieldText testo iniziale del campo
     * @param hint suggerimento del campo
     * @param txt_over testo nascosto, se null non viene creato
     * @param adapt_array adapter per l'autocomplete view
     * @param saveAndNext se vero aggiunge il tasto "salva e prosegui"
     * @param showKeyboard se vero mostra la tastiera e dà il focus al campo
     * @param selectAllText se vero seleziona tutto il testo al focus
     * @param do_caps se vero imposta l'input in maiuscolo
     * @param formatText se vero abilita la formattazione del testo inserito
     * @param buttonText testo del tasto principale
     * @param typographicError stile del tasto principale
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static android.app.Dialog showAdapterDialog(ResultListener listener, final Activity ctx, final String title, final String mText, final String fieldText, final String hint, final String txt_over, ArrayAdapter adapt_array, boolean saveAndNext, boolean showKeyboard, boolean selectAllText, boolean do_caps, boolean formatText, String buttonText, int typographicError) {
        // The second button appears only with saveAndNext, since a null label means no button.
        // requestId is always 0 here.
        String button2Text = (saveAndNext ? ctx.getString(R.string.saveAndNext) : null);
        return buildDialog(listener, ctx.getLayoutInflater(), ctx, 0, title, mText, null, txt_over, null, false, false, false, null, null, 0, null, false, fieldText, hint, adapt_array, do_caps, formatText, buttonText, button2Text, null, typographicError, R.style.Tasto_verde_vuoto, 0, showKeyboard, selectAllText);

    }

    /**
     * Dialogo semplice con soltanto un tasto Ok, il listener deve essere un'activity
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static NumberPickerDialog showOkDialog(ResultListener listener, int requestId, final String title, final String mText, int typographicError) {
        // listener is cast to both Activity and Context, so it must be an Activity or the call
        // throws ClassCastException.
        return showFullDialog(listener, (Activity)listener, requestId, title, mText, null, null, null, false, null, false, ((Context)listener).getString(R.string.ok), null, null, typographicError, 0, 0);
    }

    /**
     * Dialogo con tre tasti da scegliere
     * @param ctx activity da utilizzare
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static NumberPickerDialog showButtonsDialog(ResultListener listener, final Activity ctx, int requestId, final String title, final String mText, final String button1Text, final String button2Text, final String button3Text, int typographicError1, int typographicError2, int typographicError3) {
        return showFullDialog(listener, ctx, requestId, title, mText, null, null, null, false, null, false, button1Text, button2Text, button3Text, typographicError1, typographicError2, typographicError3);
    }

    /**
     * Dialogo completo, può contenere:
     * @param listener classe che riceverà l'evento
     * @param ctx activity da utilizzare
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @param url_text se non null mostra il tasto immagine
     * @param txt_over testo nascosto, se null non viene creato
     * @param txt_over2 testo nascosto, se null non viene creato
     * @param allowQuote se vero abilita l'anteprima formattata del testo descrittivo
     * @param checkbox_text testo del checkbox, se null non viene creato
     * @param checkbox_checked stato iniziale del checkbox
     * @param button1Text testo del primo tasto
     * @param button2Text testo del secondo tasto
     * @param button3Text testo del terzo tasto
     * @param typographicError1 stile del primo tasto
     * @param typographicError2 stile del secondo tasto
     * @param typographicError3 stile del terzo tasto
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static NumberPickerDialog showFullDialog(ResultListener listener, final Activity ctx, final int requestId, final String title, final String mText, final String url_text, final String txt_over, final String txt_over2, boolean allowQuote, String checkbox_text, boolean checkbox_checked, String button1Text, String button2Text, String button3Text, int typographicError1, int typographicError2, int typographicError3) {
        // No seek bar is requested, so buildDialog never returns null on this path.
        return buildDialog(listener, ctx.getLayoutInflater(), ctx, requestId, title, mText, url_text, txt_over, txt_over2, allowQuote, false, false, null, null, 0, checkbox_text, checkbox_checked, null, null, null, false, false, button1Text, button2Text, button3Text, typographicError1, typographicError2, typographicError3, false, true);
    }

    /**
     * Dialogo semplice con soltanto un tasto Ok
     * @param ctx activity da utilizzare
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static NumberPickerDialog showSimpleDialog(ResultListener listener, final Activity ctx, final String title, final String mText) {
        // requestId is 0 and only the first button exists, reporting actionId 0.
        return showButtonsDialog(listener, ctx, 0, title, mText, ctx.getString(R.string.ok), null, null, R.style.Tasto_blu_pieno, 0, 0);
    }

    /**
     * Dialogo con possibilità di annullare l'operazione
     * @param ctx activity da utilizzare
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @param btnText testo del tasto da premere per confermare (es: "sì", "conferma", "vedi personaggio"...)
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static NumberPickerDialog showConfirmDialog(ResultListener listener, final Activity ctx, final String title, final String mText, final String btnText, int typographicError) {
        return showFullDialog(listener, ctx, 0, title, mText, null, null, null, false, null, false, btnText, null, null, typographicError, 0, 0);
    }

    /**
     * Dialogo con tre tasti da scegliere:
     * @param listener classe che riceverà l'evento
     * @param ctx activity da utilizzare
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @param button1Text testo del primo tasto
     * @param button2Text testo del secondo tasto
     * @param button3Text testo del terzo tasto
     * @param typographicError1 stile del primo tasto
     * @param typographicError2 stile del secondo tasto
     * @param typographicError3 stile del terzo tasto
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static NumberPickerDialog showCustomDialog(ResultListener listener, final Activity ctx, final String title, final String mText, final String button1Text, final String button2Text, final String button3Text, int typographicError1, int typographicError2, int typographicError3) {
        return showButtonsDialog(listener, ctx, 0, title, mText, button1Text, button2Text, button3Text, typographicError1, typographicError2, typographicError3);

    }

    /**
     * Dialogo con richiesta numerica
     * @param listener classe che riceverà l'evento
     * @param ctx activity da utilizzare
     * @param title titolo del dialog, se null non viene creato
     * @param mText testo descrittivo, se null non viene creato
     * @param useSeekBar se vero visualizza una seekbar
     * @param useNumberPicker se vero visualizza il campo numerico con i tasti piÃ¹/meno
     * @param minNumber numero minimo visualizzabile nel dialog
     * @param maxNumber numero massimo visualizzabile nel dialog
     * @param defaultValue numero predefinito da mostrare
     * @param title_bottone titolo del bottone
     * @param typographicError stile del bottone
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static NumberPickerDialog showNumberDialog(ResultListener listener, final Activity ctx, final String title, final String mText, boolean useSeekBar, boolean useNumberPicker, Integer minNumber, Integer maxNumber, int defaultValue, String title_bottone, int typographicError) {
        // Returns null when useSeekBar is set and min or max is null, or min > max, so callers
        // must check the result.
        return buildDialog(listener, ctx.getLayoutInflater(), ctx, 0, title, mText, null, null, null, false, useSeekBar, useNumberPicker, minNumber, maxNumber, defaultValue, null, false, null, null, null, false, false, title_bottone, null, null, typographicError, 0, 0, false, true);
    }

    /**
     * Mostra il dialog dell'orario
     * @param host activity da utilizzare
     * @param title titolo del dialog, se vuoto non viene mostrato
     * @param time_listener callback del timepicker
     * @param hour orario di default
     * @param miut minuti di default
     * @param tipo se vero visualizza un timepicker con 24 ore
     * @return Dialog dialog creato (necessario per poterlo chiudere in futuro)
     */
    public static Dialog showTimePicker(RolePlayerActivity host, String title, TimePickerDialog.OnTimeSetListener time_listener, final int hour, final int miut, final boolean tipo) {
        // The title is applied to the picker after it is shown, and only when it has non-blank
        // text.
        TimePickerDialog tp = new TimePickerDialog(host, time_listener, hour, miut, tipo);
        //Dialog basics
        tp.show();
        if(AppUtils.hasNonBlankText(title)) {
            AppUtils.showDialogMessage(tp, title, true);
        }
        return tp;
    }

    private static NumberPickerDialog buildDialog(final ResultListener dialogListener,
                                                  LayoutInflater inflater,
                                                  Activity activity,
                                                  final int requestId,
                                                  String title,
                                                  String message,
                                                  String urlText,
                                                  String animTxtMain,
                                                  String animTxtSecond,
                                                  boolean compileText,
                                                  boolean useSeekBar,
                                                  final boolean useNumberPicker,
                                                  final Integer minimum,
                                                  final Integer maximum,
                                                  int selectedValue,
                                                  String checkboxText,
                                                  boolean checkboxChecked,
                                                  String fieldText,
                                                  String hintMain,
                                                  ArrayAdapter adapt_array,
                                                  boolean caps,
                                                  boolean formatText,
                                                  String button1Text, String button2Text, String button3Text, int typoError1, int typoError2, int typoError3, boolean showKeyboard, boolean selectAll) {
        // stile del tasto (come stringa) -> layout del tasto
        ContentValues values_connected = new ContentValues();
        // Button layouts are looked up by the decimal string of the style id ("" + idStyle). A
        // style with no entry here makes getAsInteger return null, and unboxing that for inflate
        // throws a NullPointerException. So every button with non-null text needs a style listed
        // here.
        values_connected.put("" + R.style.Tasto_rosso_pieno, R.layout.button_rosso_pieno);
        values_connected.put("" + R.style.Tasto_rosso_vuoto, R.layout.button_rosso_vuoto);
        values_connected.put("" + R.style.Tasto_blu_pieno, R.layout.button_blu_pieno);
        values_connected.put("" + R.style.Tasto_blu_vuoto, R.layout.button_blu_vuoto);
        values_connected.put("" + R.style.Tasto_verde_pieno, R.layout.button_verde_pieno);
        values_connected.put("" + R.style.Tasto_verde_vuoto, R.layout.button_verde_vuoto);
        values_connected.put("" + R.style.Tasto_grigio_pieno, R.layout.button_grigio_pieno);
        values_connected.put("" + R.style.Tasto_grigio_vuoto, R.layout.button_grigio_vuoto);
        values_connected.put("" + R.style.Tasto_nero_vuoto, R.layout.button_nero_vuoto);

        final NumberPickerDialog custom_dialog = new NumberPickerDialog(activity, R.style.MioDialog);

        // The soft input mode is set before show so it applies when the window first appears.
        if (showKeyboard) {
            custom_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            custom_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        custom_dialog.setContentView(R.layout.popup_std_multipurpose);
        custom_dialog.show();
        // Hiding the keyboard happens after show, once the window exists.
        if (!showKeyboard) {
            AppUtils.hideDialog(custom_dialog);
        }

        //Declaration
        LinearLayout bottomLayout = (LinearLayout) custom_dialog.findViewById(R.id.linear);
        final CheckBox checkBox = (CheckBox) custom_dialog.findViewById(R.id.cb_0);
        TextView txt0 = (TextView) custom_dialog.findViewById(R.id.txt1);
        TextView txt1 = (TextView) custom_dialog.findViewById(R.id.txt2);
        final TextView txtSeekbarPop = (TextView) custom_dialog.findViewById(R.id.txtSeekbar);

        View layheadeQuestion = ((View) custom_dialog.findViewById(R.id.layHeader));
        final AppCompatSeekBar numberPicker = (AppCompatSeekBar) custom_dialog.findViewById(R.id.seekbar);
        final View lay_picker = (View) custom_dialog.findViewById(R.id.layoutPiuMeno);
        final Button btnAdd = (Button) lay_picker.findViewById(R.id.add);
        final Button btnSub = (Button) lay_picker.findViewById(R.id.sub);
        final EditText valuePopupEdt = (EditText) lay_picker.findViewById(R.id.valuePopupEdit);
        final AutoCompleteTextView autocompl_1 = (AutoCompleteTextView) custom_dialog.findViewById(R.id.autocompl_1);
        final View layout_formatted = (View) custom_dialog.findViewById(R.id.format_container);
        View layout_back = (View) custom_dialog.findViewById(R.id.format_filler_bg);
        // The formatting area starts hidden; only the field's formatting setup below may use it.
        layout_formatted.setVisibility(View.GONE);

        //GESTIONE TASTI E INFO
        //Titolo
        if (AppUtils.hasNonBlankText(title)) {
            txt0.setText(title);
        } else {
            layheadeQuestion.setVisibility(View.GONE);
        }

        //Corpo
        if (message != null) {
            txt1.setText(message);
            // compileText and formatText choose mutually exclusive previews: either the message
            // preview here or the field formatting further down. Both need an AppCompatActivity.
            if (compileText && !formatText && activity instanceof AppCompatActivity) {
                new FormatEngine((AppCompatActivity) activity).enablePreview(txt1);
            }
        } else {
            txt1.setVisibility(View.GONE);
        }

        //Checkbox
        if (checkboxText != null) {
            checkBox.setText(checkboxText);
            checkBox.setChecked(checkboxChecked);
            checkBox.setVisibility(View.VISIBLE);
        }
        if (useSeekBar) {
            // A seek bar needs both bounds, with min not greater than max; otherwise the whole
            // method returns null. min equal to max passes and gives a seek bar with max 0.
            if (minimum == null || maximum == null || minimum > maximum) {
                AppUtils.logDebug("IMPOSSIBILE avviare dialog con seekbar senza impostare min e max validi");
                return null;
            } else {
                numberPicker.setVisibility(View.VISIBLE);
            }
            // Seek bar progress is offset from the minimum: with min 3, max 8 and selected 5, max
            // becomes 5 and progress 2. A selected value outside the range is clamped by the seek
            // bar but still written as is to the number field.
            final int nPadding = selectedValue - minimum;
            numberPicker.setMax(maximum - minimum);
            numberPicker.setProgress(nPadding);
            valuePopupEdt.setText("" + selectedValue);
            if (!useNumberPicker) {
                // The floating label is used only when there is no number field to show the value.
                showSeekBarBubbleDelayed(numberPicker, txtSeekbarPop, minimum, nPadding);
            }
            numberPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                    // Inverse of the offset above: progress 2 with min 3 gives 5.
                    int nValore = minimum + progress;
                    // Only drags rewrite the field. A setProgress from the +/- buttons leaves the
                    // value those buttons already wrote.
                    if (fromUser) {
                        valuePopupEdt.setText("" + nValore);
                    }
                    if (!useNumberPicker) {
                        updateSeekBarLabel(numberPicker, txtSeekbarPop, minimum, progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar view) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar view) {
                }
            });
        }

        if (useNumberPicker) {
            //Picker con campo numerico
            lay_picker.setVisibility(View.VISIBLE);
            valuePopupEdt.setText("" + selectedValue);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps from the typed text, with 0 as the fallback passed to parseIntOr, and
                    // clamps only against a bound that is set.
                    int value = AppUtils.parseIntOr(0, valuePopupEdt.getText().toString()) + 1;
                    if (maximum != null && value > maximum) {
                        value = maximum;
                    }
                    valuePopupEdt.setText("" + value);
                    // The seek bar is made visible here only after both bounds passed the check,
                    // which is what keeps minimum usable in this subtraction.
                    if (numberPicker.getVisibility() == View.VISIBLE) {
                        numberPicker.setProgress(value - minimum);
                    }
                }
            });
            btnSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = AppUtils.parseIntOr(0, valuePopupEdt.getText().toString()) - 1;
                    if (minimum != null && value < minimum) {
                        value = minimum;
                    }
                    valuePopupEdt.setText("" + value);
                    if (numberPicker.getVisibility() == View.VISIBLE) {
                        numberPicker.setProgress(value - minimum);
                    }
                }
            });
        }
        // The field is shown only when fieldText is non-null. The buttons still read its text and
        // send it as inputText.
        if (fieldText != null) {
            //Autocompletamento
            autocompl_1.setVisibility(View.VISIBLE);
            autocompl_1.setText(fieldText);
            autocompl_1.setSelectAllOnFocus(selectAll);
            if (caps) {
                AppUtils.setAllCapsInput(autocompl_1);
            }
            // Focus is requested only together with the visible-keyboard mode set earlier.
            if (showKeyboard) {
                autocompl_1.requestFocus();
            }

            if (adapt_array != null) {
                autocompl_1.setAdapter(adapt_array);
            }
            if (hintMain != null) {
                autocompl_1.setHint(hintMain);
            }
            if (formatText && !compileText && activity instanceof AppCompatActivity) {
                new FormatEngine((AppCompatActivity) activity).configureDefault(autocompl_1, layout_formatted, layout_back, false, false);
            }
        }
        if (animTxtMain != null) {
            //Primo testo nascosto
            TextView animTxt1 = (TextView) custom_dialog.findViewById(R.id.txtOver);
            View lay_animTxt1 = (View) custom_dialog.findViewById(R.id.scrollTxtOver);
            ImageView imgTxt1 = (ImageView) custom_dialog.findViewById(R.id.imgInfo);
            animTxt1.setText(animTxtMain);
            // The two hidden texts use different toggle types, 1 here and 0 below, each with its
            // own image and scroll view.
            AppUtils.setupToggleWithType(activity, imgTxt1, lay_animTxt1, (byte) 1);
            imgTxt1.setVisibility(View.VISIBLE);
        }
        if (animTxtSecond != null) {
            //Secondo testo nascosto
            TextView animTxt2 = (TextView) custom_dialog.findViewById(R.id.txtOver2);
            View lay_animTxt2 = (View) custom_dialog.findViewById(R.id.scrollTxtOver2);
            ImageView imgTxt2 = (ImageView) custom_dialog.findViewById(R.id.imgHelp);
            animTxt2.setText(animTxtSecond);
            AppUtils.setupToggleWithType(activity, imgTxt2, lay_animTxt2, (byte) 0);
            imgTxt2.setVisibility(View.VISIBLE);
        }
        if (urlText != null) {
            //Tasto immagine
            ImageView imgInsert = (ImageView) custom_dialog.findViewById(R.id.imgUrl);
            imgInsert.setVisibility(View.VISIBLE);
            imgInsert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image button ignores the listener's return value and never dismisses the
                    // dialog itself.
                    if (dialogListener != null) {
                        dialogListener.onDialogResult(requestId, 3, null, custom_dialog);
                    }
                }
            });
        }
        // Buttons are added in the order 3, 2, 1, so button 3 comes first in the bottom layout
        // while reporting actionId 1.
        Button button;
        //Tasto 3
        if (button3Text != null) {
            final int idStyle = typoError3;
            final ContextThemeWrapper context = new ContextThemeWrapper(activity, idStyle);
            button = (Button) inflater.inflate(values_connected.getAsInteger("" + idStyle), null);
            button.setLayoutParams(new LinearLayout.LayoutParams(context, null));
            button.setText(button3Text);
            bottomLayout.addView(button);
            final NumberPickerDialog dialogRef = custom_dialog;
            final CheckBox checkBoxRef = checkBox;
            final AutoCompleteTextView fieldRef = autocompl_1;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean willDismiss = true;
                    if (dialogListener != null) {
                        String inputText = fieldRef.getText().toString();
                        // The id stored in the bundle comes from the dialog's getValue. The number
                        // is re-read from the field and clamped at click time, not taken from the
                        // seek bar.
                        willDismiss = dialogListener.onDialogResult(requestId, 1, createResultBundle(dialogRef.getValue(), checkBoxRef.isChecked(), inputText, valuePopupEdt, minimum, maximum), dialogRef);
                    }
                    // The keyboard is hidden even when the listener keeps the dialog open. With no
                    // listener the dialog always closes.
                    KeyboardLayoutListener.hideDialogKeyboard(dialogRef);
                    if (willDismiss) {
                        dialogRef.dismiss();
                    }
                }
            });
        }
        //Tasto 2
        if (button2Text != null) {
            final int idStyle = typoError2;
            final ContextThemeWrapper context = new ContextThemeWrapper(activity, idStyle);
            button = (Button) inflater.inflate(values_connected.getAsInteger("" + idStyle), null);
            button.setLayoutParams(new LinearLayout.LayoutParams(context, null));
            button.setText(button2Text);
            bottomLayout.addView(button);
            final NumberPickerDialog dialogRef = custom_dialog;
            final CheckBox checkBoxRef = checkBox;
            final AutoCompleteTextView fieldRef = autocompl_1;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean willDismiss = true;
                    if (dialogListener != null) {
                        String inputText = fieldRef.getText().toString();
                        willDismiss = dialogListener.onDialogResult(requestId, 2, createResultBundle(dialogRef.getValue(), checkBoxRef.isChecked(), inputText, valuePopupEdt, minimum, maximum), dialogRef);
                    }
                    KeyboardLayoutListener.hideDialogKeyboard(dialogRef);
                    if (willDismiss) {
                        dialogRef.dismiss();
                    }
                }
            });

        }
        //Tasto 1
        if (button1Text != null) {
            final int idStyle = typoError1;
            final ContextThemeWrapper context = new ContextThemeWrapper(activity, idStyle);
            button = (Button) inflater.inflate(values_connected.getAsInteger("" + idStyle), null);
            button.setLayoutParams(new LinearLayout.LayoutParams(context, null));
            button.setText(button1Text);
            bottomLayout.addView(button);
            final NumberPickerDialog dialogRef = custom_dialog;
            final CheckBox checkBoxRef = checkBox;
            final AutoCompleteTextView fieldRef = autocompl_1;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean willDismiss = true;
                    if (dialogListener != null) {
                        String inputText = fieldRef.getText().toString();
                        // Button 1 reports actionId 0, so the first button of every variant is
                        // action 0.
                        willDismiss = dialogListener.onDialogResult(requestId, 0, createResultBundle(dialogRef.getValue(), checkBoxRef.isChecked(), inputText, valuePopupEdt, minimum, maximum), dialogRef);
                    }
                    KeyboardLayoutListener.hideDialogKeyboard(dialogRef);
                    if (willDismiss) {
                        dialogRef.dismiss();
                    }
                }
            });
        }

        return custom_dialog;
    }

    /**
     * Mostra il selettore colore e comunica al listener il colore scelto
     */
    public static android.app.Dialog showColorPicker(final ColorListener listener, int color) {
        // listener must also be a Context, or the cast throws.
        final android.app.Dialog dialog = new android.app.Dialog((Context) listener, R.style.MioDialog);
        dialog.setContentView(R.layout.popup_std_color_picker);
        dialog.show();

        final LobsterPicker lobsterPicker = (LobsterPicker) dialog.findViewById(R.id.lobsterpicker);
        lobsterPicker.setColorHistoryEnabled(true);
        // The starting color is also put into the picker history.
        lobsterPicker.setHistory(color);
        lobsterPicker.setColor(color);
        LobsterShadeSlider shadeSlider = (LobsterShadeSlider) dialog.findViewById(R.id.shadeslider);
        lobsterPicker.addDecorator(shadeSlider);

        View confirm = dialog.findViewById(R.id.btn_ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a color only on confirm; closing the dialog any other way reports
                // nothing.
                listener.onColorPicked(lobsterPicker.getColor());
                dialog.dismiss();
            }
        });
        return dialog;

    }

    /**
     * Mostra un logo di attesa con testo, senza un'istanza esistente
     */
    public static Dialog createLoadingText(Context ctx, String textTitle, String textOverTitle, String textOverTitle2) {
        // A throwaway instance holds this loader, so later updates through this class cannot reach
        // it. The caller must dismiss the returned dialog itself.
        return new ConfirmDialog(null).updateLoadingDialog(ctx, textTitle, textOverTitle, -1, -1, textOverTitle2);
    }

    private static View createSpellChargeRow(final Activity host, final int idCharacter, final int tableId, int[] maxList, int[] valueList, final View saveButton) {
        // The tag carries the spellbook id as a decimal string. persistPages parses it back to
        // pick the row to update, so it must stay in this form.
        View cView = host.getLayoutInflater().inflate(R.layout.popup_viewpager_item_spellcharges, null);
        cView.setTag("" + tableId);
        // Both containers must hold the ten circles in the same order, because a seek bar's index
        // in linear3 picks its label in linear2.
        final LinearLayout seekBarContainer = (LinearLayout) cView.findViewById(R.id.linear3);
        final LinearLayout infoContainer = (LinearLayout) cView.findViewById(R.id.linear2);
        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar view) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar view) {
            }

            @Override
            public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                int idx = seekBarContainer.indexOfChild(view);
                ((TextView) infoContainer.getChildAt(idx)).setText(view.getProgress() + "/" + view.getMax());
                // The save button is revealed only by a user drag, not by the initial setProgress
                // below.
                if (fromUser) {
                    saveButton.setVisibility(View.VISIBLE);
                }
            }
        };
        for (int i = 0; i < 10; i++) {
            // An unlimited circle keeps its bar unconfigured and disabled. Saving turns any
            // disabled bar into -1.
            if (maxList[i] == -1) {
                //Cariche infinite
                seekBarContainer.getChildAt(i).setEnabled(false);
                ((TextView) infoContainer.getChildAt(i)).setText(host.getString(R.string.symbol_infinite));
            } else {
                // A remaining count of -1 on a limited circle is shown as 0, and this change is
                // written into the caller's array.
                if(valueList[i] == -1) {
                    valueList[i] = 0;
                }
                SeekBar bar = (SeekBar) seekBarContainer.getChildAt(i);
                bar.setMax(maxList[i]);
                bar.setProgress((valueList[i]));
                // A circle with no slots is disabled too and gets no label, so on save it is
                // stored as -1, like an unlimited one.
                if (maxList[i] == 0) {
                    bar.setEnabled(false);
                } else {
                    // The listener is attached after setProgress, so the initial value does not
                    // fire it; the label is set by hand on the next line.
                    bar.setOnSeekBarChangeListener(changeListener);
                    ((TextView) infoContainer.getChildAt(i)).setText((valueList[i]) + "/" + maxList[i]);
                }
            }
        }
        return cView;
    }

    private static void positionSeekBarBubble(SeekBar mSeekBar, TextView mTxtSeekbar, int nMin, int nPadding) {
        // Maps progress onto the track between the thumb offsets. With width 500, offset 20, max
        // 10 and progress 5: 5*460/10 = 230, so x = bar x + 230 + 10. A max of 0 puts the label
        // at the start of the track.
        int nXAxisPosition = mSeekBar.getMax() == 0 ? 0 : (nPadding * (mSeekBar.getWidth() - 2 * mSeekBar.getThumbOffset()) / mSeekBar.getMax());
        mTxtSeekbar.setVisibility(View.VISIBLE);
        mTxtSeekbar.setText("" + (nMin + nPadding));
        mTxtSeekbar.setX(mSeekBar.getX() + nXAxisPosition + mSeekBar.getThumbOffset() / 2);
    }

    private static void showSeekBarBubbleDelayed(final SeekBar mSeekBar, final TextView mTxtSeekbar, final int nMin, final int nPadding) {
        // The label is shown at once but positioned 200 ms later, after layout has given the seek
        // bar a width. Any exception from positioning is swallowed.
        mTxtSeekbar.setVisibility(View.VISIBLE);
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            public void run() {
                try {updateSeekBarLabel(mSeekBar, mTxtSeekbar, nMin, nPadding);} catch (Exception ex){}
            }
        }, 200);
    }

    private static void persistPages(int idCharacter, int multiclass, final CharacterDatabase db, TabPagerAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            View cView = adapter.getViewAt(i);
            int value = Integer.parseInt(cView.getTag().toString());
            final LinearLayout seekBarContainer = (LinearLayout) cView.findViewById(R.id.linear3);
            //Read values
            int[] toChange = new int[10];
            for (int j = 0; j < toChange.length; j++) {
                SeekBar bar = (SeekBar) seekBarContainer.getChildAt(j);
                // Disabled bars (unlimited or zero-slot circles) are saved as -1; enabled ones are
                // saved as their progress.
                if (bar.isEnabled()) {
                    toChange[j] = bar.getProgress();
                } else {
                    toChange[j] = -1;
                }
            }
            // Only the page whose id matches the remembered multiclass spellbook goes to the
            // multiclass update.
            if (value == multiclass) {
                db.updateMulticlassCharges(idCharacter, value, true, false, toChange);
            } else {
                db.updateCircleCharges(idCharacter, value, true, false, toChange);
            }

        }
        // Marked once, after every page has been written.
        db.markTableModified("Personaggi", "" + idCharacter);
    }

    public Dialog updateLoadingDialog(Context ctx, String title, String message, int progress, int totalProgress, String textOnBottom) {
        // A null context is the close request: the loader is dismissed if it is showing, errors
        // are ignored, and null is returned.
        if (ctx == null) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ex) {
                }
            }
            return null;
        } else if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new NumberPickerDialog(ctx, R.style.MioDialog);
            loadingDialog.setContentView(R.layout.popup_loader);
            // Set basics
            loadingDialog.show();
            // Set animation
            Animation rotation = AnimationUtils.loadAnimation(ctx, R.anim.rotation_infinite);
            (loadingDialog.findViewById(R.id.img1)).startAnimation(rotation);
            // Touch outside and back do not close the loader, so it needs an explicit dismiss,
            // such as a call with a null context.
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }

        TextView txtTitle = (TextView) loadingDialog.findViewById(R.id.txt1);
        TextView txtMessage = (TextView) loadingDialog.findViewById(R.id.txt2);
        txtTitle.setText(title);
        txtMessage.setText(message);
        // Title and message are replaced on every call, even when the loader is reused.
        updateProgress(progress, totalProgress, textOnBottom);
        return loadingDialog;
    }

    private void updateProgress(int progress, int totalProgress, String textOnBottom) {
        ProgressBar chargeProgress = (ProgressBar) loadingDialog.findViewById(R.id.progress_horizontal);
        TextView txtBottom = (TextView) loadingDialog.findViewById(R.id.txt3);
        // -1 keeps the current maximum. Any other value is set only when it differs.
        if (totalProgress != -1) {
            if (totalProgress != chargeProgress.getMax()) {
                chargeProgress.setMax(totalProgress);
            }
        }
        // -1 hides the bar, which is how text-only callers use the loader.
        if (progress != -1) {
            chargeProgress.setVisibility(View.VISIBLE);
            chargeProgress.setProgress(progress);
        } else {
            chargeProgress.setVisibility(View.GONE);
        }
        // A null bottom text hides its view.
        if (textOnBottom != null) {
            txtBottom.setText(textOnBottom);
            txtBottom.setVisibility(View.VISIBLE);
        } else {
            txtBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Mostra un logo di attesa con testo
     */
    public Dialog showLoadingText(Context ctx, String textTitle, String textOverTitle, String textOverTitle2) {
        // Progress -1 hides the bar and keeps its maximum.
        return updateLoadingDialog(ctx, textTitle, textOverTitle, -1, -1, textOverTitle2);
    }

}
