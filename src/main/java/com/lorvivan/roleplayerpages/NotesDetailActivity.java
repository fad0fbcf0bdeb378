/*
 * Shows one note for viewing, editing or creating, with a title, a formatted body and a color. The
 * intent extras pick mode 0, a new note that opens straight into editing, or mode 1, an existing
 * note loaded by id from CharacterDatabase; save sends these to createNote or saveNote. Each
 * outcome sets its own result code: 0 nothing, 1 created, 2 saved and closed, 3 saved in place, 4
 * deleted. The saved* fields mirror what the database holds, and unsaved changes are found from
 * the wasModified flag plus a comparison of the body with savedBody. Leaving edit mode or closing
 * while changes exist first goes through a save or discard dialog.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

/**
 * Acts as its own listener for dialog results, color picks, index changes and title text changes.
 */
public class NotesDetailActivity extends RolePlayerActivity implements ConfirmDialog.DialogListener, ConfirmDialog.ColorListener, IndexCallback, TextWatcher, RolePlayerActivity.CardSelectionListener {

    public static String TYPE_KEY = "tipo";
    public static String NOTE_ID_KEY = "idNota";

    private EditText titleField, bodyField;
    private View colorView;
    private FormatEngine formatBarController;
    /**
     * Title, body and color as last read from or written to the database; the baseline for
     * hasUnsavedChanges and for resetToSaved.
     */
    private    String savedTitle = "", savedBody = "";
    /**
     * Set by the first title edit or by a color pick, cleared by an in-place save or a reset; body
     * edits are not tracked here but by comparing with savedBody.
     */
    private boolean wasModified = false;
    /**
     * True while the fields are focusable and the save and color actions are shown; a new note
     * starts with it true.
     */
    private boolean isEditing = false;
    private View toolbarContainer;
    private View backgroundOutside, overlayBackground;
    /**
     * mode stays 0 (new note) unless the intent carries another type.
     */
    private int noteId, mode, savedColor;
    private int color;
    /**
     * Set after an in-place save and kept across recreation, so onCreate restores result 3 instead
     * of resetting it to 0.
     */
    private boolean savedToDb;

    private void addTextWatcher() {
        titleField.addTextChangedListener(this);
    }

    /**
     * With animated true while editing, unsaved changes open the dialog and return; choice 0 saves
     * through save(true), and choice 2 calls back with animated false, which skips the check and
     * closes.
     */
    private void closeEditor(boolean animated) {
        AppUtils.collapseView(this, titleField);

        if (isEditing && animated) {
            if (hasUnsavedChanges()) {
                ConfirmDialog.showCustomDialog(new ConfirmDialog.DialogListener() {
                                                   @Override
                                                   public boolean onDialogResult(int requestCode, int which, Bundle extra, Dialog dialog) {
                                                       switch (which) {
                                                           case 0:
                                                               save(true);
                                                               break;
                                                           case 2:
                                                               closeEditor(false);
                                                               break;
                                                       }
                                                       return true;
                                                   }
                                               }, this,
                        getString(R.string.exit_without_saving_title), getString(R.string.exit_without_saving_text_smart),
                        getString(R.string.save), getString(R.string.exit_without_saving_short), null,
                        R.style.Tasto_verde_pieno, R.style.Tasto_rosso_pieno,
                        0);
                return;
            }
        }
        coordinator.setVisibility(View.INVISIBLE);
        formatBarController.resetPanel();
        setOverlayVisible(false);
        // From API 21 finishAfterTransition lets the shared-element transition play in reverse;
        // older versions finish directly.
        if (AppUtils.isApiAtLeast(21)) {
            finishAfterTransition();
        } else {
            finish();
        }

    }

    private void setupFormatBar() {
        formatBarController = new FormatEngine(this);
        formatBarController.configureDefault(
                bodyField,
                findViewById(R.id.format_container),
                findViewById(R.id.format_filler_bg),
                false, false);
        applyEditableState();
    }

    /**
     * Example: savedBody "abc" and the body now "abcd" gives true even when wasModified is false.
     */
    private boolean hasUnsavedChanges() {
        return wasModified || !savedBody.equals(bodyField.getText().toString());
    }

    /**
     * The early return keeps onResume from replaying the slide-in when the toolbar is already
     * showing.
     */
    private void showToolbar(boolean animated) {
        // Controlla se è già visibile
        if (toolbarContainer.getVisibility() == View.VISIBLE)
            return;
        // Se non lo è, imposta visibile e la posiziona correttamente
        // Imposta visibile
        toolbarContainer.setVisibility(View.VISIBLE);
        // Setta la Y
        toolbarContainer.setTranslationY(0);
        if (animated) {
            AppUtils.animateWithDelay(this, toolbarContainer, R.anim.enter_slide_from_bottom_simple, 350);
        }
    }

    private int hideToolbar() {
        toolbarContainer.setVisibility(View.GONE);
        toolbarContainer.setTranslationY(0);
        return 0;
    }

    private void removeTextWatcher() {
        titleField.removeTextChangedListener(this);
    }

    /**
     * The watcher is detached while both fields are set back, so the restore itself does not mark
     * the note modified; it is then reattached for the next edit.
     */
    private void resetToSaved() {
        wasModified = false;
        removeTextWatcher();
        bodyField.setText(savedBody);
        titleField.setText(savedTitle);
        addTextWatcher();
        color = savedColor;
        applyColor();
    }

    private void setupTransition() {
        Transition transition = new ChangeBounds();
        // 350 ms matches the delay loadNote waits before filling the body.
        transition.setDuration(350);
        getWindow().setSharedElementEnterTransition(transition);
    }

    private void showSaveMessage() {
        AppUtils.showSnackbarShort(this, getString(R.string.menu_save), true);
    }

    private void setOverlayVisible(boolean visible) {
        if (visible) {
            overlayBackground.setVisibility(View.VISIBLE);
        } else {
            // animateView returns the animation length, used as the delay before the overlay turns
            // invisible so the fade can finish first.
            int wait = AppUtils.animateView(this, overlayBackground, R.anim.exit_alpha);
            // Aspetta la fine dell'animazione e poi nasconde lo sfondo
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayBackground.setVisibility(View.INVISIBLE);
                    }
                }, wait);
            } catch (Exception exx) {
            }

        }
    }

    /**
     * Only leaving edit mode with animated true can be stopped by the dialog; discard restores the
     * saved values and calls back with animated false, and save(false) reaches saveNote, which
     * leaves edit mode itself.
     */
    private void setEditing(boolean editable, boolean animated) {
        if (!editable && animated) {
            if (hasUnsavedChanges()) {
                ConfirmDialog.showCustomDialog(new ConfirmDialog.DialogListener() {
                                                   @Override
                                                   public boolean onDialogResult(int requestCode, int which, Bundle extra, Dialog dialog) {
                                                       switch (which) {
                                                           case 2:
                                                               resetToSaved();
                                                               setEditing(false, false);
                                                               break;
                                                           case 0:
                                                               save(false);
                                                               break;
                                                       }
                                                       return true;
                                                   }
                                               }, this,
                        getString(R.string.exit_without_saving_title), getString(R.string.exit_without_saving_text_smart),
                        getString(R.string.save), getString(R.string.exit_without_saving_short), null,
                        R.style.Tasto_verde_pieno, R.style.Tasto_rosso_pieno,
                        0);
                return;
            }
        }
        isEditing = editable;
        // Aggiorna il menu
        invalidateOptionsMenu();
        // Aggiorna lo stato di modifica dei campi
        applyEditableState();
    }

    /**
     * The focusable flags switch both fields between read-only and editable, and the format panel
     * follows; formatBarController must already exist when this runs.
     */
    private void applyEditableState() {
        titleField.setFocusable(isEditing);
        bodyField.setFocusable(isEditing);
        titleField.setFocusableInTouchMode(isEditing);
        bodyField.setFocusableInTouchMode(isEditing);
        if (isEditing)
            formatBarController.showPanelWithText(true, bodyField);
        else
            formatBarController.hidePreviewWith(true, bodyField);
    }

    public void deleteNote() {
        // The id is passed as a string; result 4 reports the deletion, and closeEditor(false)
        // finishes without a prompt.
        CharacterDatabase.getInstance(this).deleteNotes("" + noteId, characterKey);
        setResult(4);
        closeEditor(false);
    }

    public void initViews() {
        // Colore di default in base al tema
        int defaultColor = AppUtils.applyDarkTheme(this) ? 0xFF455963 : 0xFFFFFFFF;
        savedColor = color = defaultColor;
        // Imposta la barra
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        configureToolbarHelper(true, this, true);
    }

    public void applyColor() {
        colorView.setBackgroundColor(color);
        toolbarContainer.setBackgroundColor(color);
    }

    public void bindViews() {
        titleField = (EditText) findViewById(R.id.edtxt1);
        bodyField = (EditText) findViewById(R.id.edtxt2);
        colorView = findViewById(R.id.view1);
        toolbarContainer = findViewById(R.id.toolbarContainer);
        backgroundOutside = findViewById(R.id.bg_outside);
        overlayBackground = findViewById(R.id.bg_activity_over_dialog);
        backgroundOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chiudi l'editor, ma prompta all'utente se vuole salvare o annullare
                closeEditor(true);
            }
        });
    }

    /**
     * Without extras, mode stays 0 and the screen creates a new note; noteId is read only for mode
     * 1.
     */
    public void readIntentExtras() {
        // Se ci sono i parametri, leggi l'id
        if (getIntent().getExtras() != null) {
            mode = getIntent().getExtras().getInt(TYPE_KEY);
            if (mode == 1) {
                noteId = getIntent().getExtras().getInt(NOTE_ID_KEY);
            }
        }
    }

    @Override
    public void onIndexSelected(int index) {
        // Index 1 hides the toolbar, 2 slides it back in; any other index is ignored.
        switch (index) {
            case 1:
                this.hideToolbar();
                break;
            case 2:
                // Mostra toolbar
                this.showToolbar(true);
                break;
        }
    }

    /**
     * With andClose, result 2 is set and the screen closes. Otherwise result 3 is set, the saved
     * baseline moves to the new values so hasUnsavedChanges reads false, and edit mode ends with
     * no prompt.
     */
    public void saveNote(boolean andClose) {
        String nuovoTitolo = titleField.getText().toString();
        String nuovaNota = bodyField.getText().toString();
        // The color is stored as a decimal string, e.g. 0xFFFFFFFF becomes "-1", which
        // Integer.parseInt in loadNote reads back to the same int.
        CharacterDatabase.getInstance(this).updateNote(noteId, nuovoTitolo, nuovaNota, "" + color, characterKey);
        if (andClose) {
            setResult(2);
            closeEditor(false);
        } else {
            setResult(3);
            wasModified = false;
            // The first title change removed the watcher; removing before adding re-arms it
            // exactly once.
            removeTextWatcher();
            addTextWatcher();
            savedTitle = nuovoTitolo;
            savedBody = nuovaNota;
            savedColor = color;
            savedToDb = true;
            setEditing(false, false);
            AppUtils.showSnackbarShort(this, getString(R.string.save_completed), true);
        }

    }

    @Override
    public void onReset() {
        // Closes at once, dropping any unsaved edits.
        AppUtils.showToast(this, getString(R.string.background_content_updated));
        finish();
    }

    @Override
    public void onUrisChanged(Uri... uris) {

    }

    /**
     * Inserts a row at the next note order for this character, sets result 1 and finishes
     * directly, without the shared-element exit or the overlay fade.
     */
    public void createNote() {
        AppUtils.collapseView(this, titleField);
        CharacterDatabase.getInstance(this).insertNote(
                characterKey,
                titleField.getText().toString(),
                bodyField.getText().toString(),
                CharacterDatabase.getInstance(this).getNextNoteOrder(characterKey),
                "" + color, true);
        setResult(1);
        finish();
    }

    /**
     * The body is set 350 ms later, the same length as the shared-element transition, and stays
     * invisible until then; when edit mode was restored, the restored body text is kept instead.
     * applyEditableState runs again once it is filled.
     */
    public void loadNote() {
        // If no row matches, the saved fields keep their empty initial values and the default
        // color, so the body is later filled as empty.
        Cursor nota = CharacterDatabase.getInstance(this).getNoteById(noteId);
        if (nota.moveToFirst()) {
            savedBody = nota.getString(nota.getColumnIndex("Nota"));
            bodyField.setVisibility(View.INVISIBLE);
            savedTitle = nota.getString(nota.getColumnIndex("Titolo"));
            titleField.setText(savedTitle);
            String nuovoColore = nota.getString(nota.getColumnIndex("Colore"));
            // A null or empty color column keeps the theme default.
            if (nuovoColore != null && !nuovoColore.equals("")) {
                savedColor = color = Integer.parseInt(nuovoColore);
            }
        }
        nota.close();
        // Ricrea il testo
        final boolean keepRestoredBody = isEditing;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bodyField.setVisibility(View.VISIBLE);
                if (!keepRestoredBody)
                    bodyField.setText(savedBody);
                else
                    formatBarController.setCurrentText(bodyField.getText().toString());
                applyEditableState();
            }
        }, 350);
    }

    @Override
    public void onColorPicked(int selectedColor) {
        color = selectedColor;
        // A color change doesn't touch the text, so the flag is set here directly.
        wasModified = true;
        applyColor();
    }

    public void pickColor() {
        ConfirmDialog.showColorPicker(this, color);
    }

    public void confirmDelete() {
        // Request code 3 is what onDialogResult maps to deleteNote.
        ConfirmDialog.showOkDialog(this, 3,
                getString(R.string.popup_confirm_delete_note_title),
                getString(R.string.popup_confirm_delete_note_text),
                R.style.Tasto_rosso_pieno);
    }

    public void onSaveClicked() {
        save(false);
    }

    public void save(boolean andClose) {
        // Any mode other than 0 or 1 saves nothing.
        if (mode == 0) {
            createNote();
        } else if (mode == 1) {
            saveNote(andClose);
        }
    }

    @Override
    public boolean onDialogResult(int requestCode, int which, Bundle extra, Dialog dialog) {
        // Only request 3, the delete confirmation, is handled; any other code returns false.
        switch (requestCode) {
            case 3:
                deleteNote();
                return true;
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

    }

    @Override
    public void onBackPressed() {
        // Se l'utente stava editando
        if (mode == 1 && isEditing) {
            setEditing(false, true);
        } else { // Se l'utente stava solo visualizzando
            closeEditor(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Configura l'activity
        configure(false, R.layout.notes_detail, R.style.MioTemaNotesDetail_Scuro, this, null)
                .reload()
                .setFabListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSaveClicked();
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showSaveMessage();
                        return true;
                    }
                });

        // configure runs before this call, and every view lookup below comes after it.
        super.onCreate(savedInstanceState);

        setupTransition();

        // Leggi l'id
        readIntentExtras();

        // On recreation, edit mode and whether a save already reached the database come from the
        // bundle; the other fields are restored in onRestoreInstanceState.
        if (savedInstanceState != null) {
            savedToDb = savedInstanceState.getBoolean("wasEditedToDb", false);
            isEditing = savedInstanceState.getBoolean("isEditing");
        } else {
            savedToDb = false;
        }

        // Imposta il risultato in base a un salvataggio già avvenuto
        if (savedToDb)
            setResult(3);
        else
            setResult(0);

        // Inizializza le View
        initViews();

        // Inizializza le view visibili
        bindViews();

        setOverlayVisible(true);

        // Empty title
        setTitle("");

        // Check type
        if (mode == 1) {
            // Runs before the watcher is attached, so setting the loaded title is not counted as
            // an edit.
            loadNote();
        } else {
            // A new note starts editable, with the keyboard on the title.
            isEditing = true;
            AppUtils.showKeyboard(this, titleField);
        }
        // Setup text format bar.
        setupFormatBar();

        // Register text changes
        addTextWatcher();

        // Paints the default or loaded color; the saved-state color overrides it later in
        // onRestoreInstanceState.
        applyColor();

    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        // Il menu viene creato in onPrepareOptionsMenu
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                save(false);
                return true;
            case R.id.menu_edit:
                setEditing(true, false);
                return true;
            case R.id.menu_delete:
                confirmDelete();
                return true;
            case R.id.menu_color:
                pickColor();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, which is how invalidateOptionsMenu in setEditing
        // swaps the visible actions.
        menu.clear();

        getMenuInflater().inflate(R.menu.menu_notes_detail, menu);


        // Mode 1 shows edit while viewing and save and color while editing; a new note hides edit
        // and shows save.
        if (mode == 1) {
            // Menu di una nota salvata
            // Mostra il pulsante elimina
            menu.findItem(R.id.menu_delete).setVisible(true);
            // Mostra pulsante edit solo se si sta visualizzando
            menu.findItem(R.id.menu_edit).setVisible(!isEditing);
            // Mostra pulsante salva solo se si sta editando
            menu.findItem(R.id.menu_save).setVisible(isEditing);
            // Mostra pulsante colore solo se si sta editando
            menu.findItem(R.id.menu_color).setVisible(isEditing);

        } else {
            // Menu nuova nota
            // Nasconde il tasto edit.
            menu.findItem(R.id.menu_edit).setVisible(false);
            // Mostra il pulsante di salvataggio
            menu.findItem(R.id.menu_save).setVisible(true);
        }
        AppUtils.tintMenuIcons(this, menu, true);

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the color picked before recreation replaces the one loadNote
        // read.
        super.onRestoreInstanceState(savedInstanceState);
        color = savedInstanceState.getInt("colore");
        savedColor = savedInstanceState.getInt("coloreNelDb");
        applyColor();
        wasModified = savedInstanceState.getBoolean("wasModified");
        // Restoring view state can change the title and detach the watcher; after wasModified is
        // read back, removing then adding reattaches it exactly once.
        removeTextWatcher();
        addTextWatcher();
        savedBody = savedInstanceState.getString("testoNelDb");

    }

    @Override
    public void onResume() {
        super.onResume();
        showToolbar(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys pair with the reads in onCreate and onRestoreInstanceState; savedTitle is not
        // stored, and loadNote reads it again for mode 1.
        outState.putInt("colore", color);
        outState.putInt("coloreNelDb", savedColor);
        outState.putBoolean("isEditing", isEditing);
        outState.putBoolean("wasModified", wasModified);
        outState.putBoolean("wasEditedToDb", savedToDb);
        outState.putString("testoNelDb", savedBody);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only the title carries this watcher; wasModified stays true until a save or reset re-arms
     * it.
     */
    @Override
    public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
        // Marca come modificato
        wasModified = true;
        // Rimuovi il listener così il prossimo cambiamento viene ignorato
        removeTextWatcher();
    }
}
