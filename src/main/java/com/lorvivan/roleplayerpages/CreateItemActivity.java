/*
 * Screen for creating a new inventory item or editing an existing one. The intent's type extra
 * selects mode 6 (create) or 7 (edit, with the item id), and onCreate then binds the views and
 * builds the selectable list of item types. It fills the form from saved state, from defaults or
 * from the database row, and only then attaches the bonus editor and change tracking. Saving
 * checks the name, the chosen type and the bonus editor, converts the weight when the pounds
 * setting is on, and runs a background task whose callback finishes the activity with a numeric
 * result code. updateTag holds the selected type, with -1 meaning none chosen yet.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * Listens to the app bar offset so the options menu can be rebuilt when the toolbar collapses, and
 * to bonus editor events so edits mark the form changed and scroll the form.
 */
public class CreateItemActivity extends RolePlayerActivity implements AppBarLayout.OnOffsetChangedListener,
                                                                BonusListener,
                                                                RolePlayerActivity.CardSelectionListener {

    /**
     * Intent extra keys read by leggiExtra; only the type values 6 and 7 lead to a save action or
     * a menu.
     */
    public static String TYPE_EXTRA = "tipo";
    public static String ID_EXTRA = "id";

    /**
     * Id of the edited item; stays -1 in create mode, and is passed to the bonus editor and used
     * to leave the item itself out of the duplicate-name check.
     */
    public int idOggetto = -1;
    /**
     * Screen mode: 6 creates and 7 edits; any other value leaves saveOrCreate without an action
     * and the menu without items.
     */
    public int tipo;

    private EditText nome, descrizione, peso, url;
    View updateManualeContainer;
    AutoCompleteSpinnerManuali updateManualeContainerSpinnerManuali;
    CheckBox cbAutoCrea;
    NestedScrollView scrollView;
    Dialog progressDialog;
    String mPendingName;
    private RecyclerView recycler1;
    /**
     * Despite the name, holds whether the toolbar was fully collapsed at the last offset change;
     * onPrepareOptionsMenu shows the save item only when this is true.
     */
    private boolean expanded = false;
    /**
     * Total scroll range of the app bar, read once on the first offset callback; -1 means it has
     * not been read yet.
     */
    private int totalScrollRange = -1;
    /**
     * Key of the selected item type; -1 until the user picks one, and validateType refuses to save
     * while it is -1.
     */
    int updateTag = -1;
    private RadioListAdapter adapter;
    private MatrixCursor typesCursor;
    private ItemBonusEditor fragment;
    private FormatEngine formatManager;
    private View container_bonus;
    private CollapsingToolbarLayout collapsingToolbar;
    private InstructionsFragment instructionsFragment;


    /**
     * Without any extras the screen defaults to create mode. An extras bundle that lacks the type
     * key yields 0 from getInt, which matches neither mode.
     */
    private void leggiExtra() {
        if (getIntent().getExtras() != null) {
            tipo = getIntent().getExtras().getInt(TYPE_EXTRA);
            // 6 = create a new item, 7 = edit an existing one
            if (tipo == 7)
                idOggetto = getIntent().getExtras().getInt(ID_EXTRA);
        } else
            tipo = 6;
    }


    /**
     * The result starts as RESULT_CANCELED, so leaving without saving reports a cancellation; in
     * edit mode the toolbar title is also replaced.
     */
    private void initViews() {
        appBar.addOnOffsetChangedListener(this);
        mPendingName = null;
        setResult(RESULT_CANCELED);
        if (tipo == 7)
            getSupportActionBar().setTitle(getString(R.string.inventory_edit_item));
    }


    /**
     * Builds an in-memory cursor for the type list, one row per key of ITEM_TYPES. Each key fills
     * both _id and tipo, and the displayed name is looked up from the key parsed as an int (-1 if
     * it does not parse).
     */
    private void createTypesCursor() {

        typesCursor = new MatrixCursor(new String[]{"_id", "tipo", "nome"});

        String[] elencoId = InventoryActivity.ITEM_TYPES.keySet().toArray(new String[0]);
        for (String s : elencoId)
            typesCursor.addRow(new String[]{s, s, InventoryActivity.getItemTypeName(this, AppUtils.parseIntOr(-1, s), false)});
    }


    /**
     * Weight is stored as a number parsed with the locale, falling back to 0.0. Because fillFields
     * skips a zero weight, a blank or unreadable weight comes back as an empty field. The bonus
     * editor's state goes into its own nested bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("nome", getNameText());
        outState.putString("descrizione", descrizione.getText().toString());
        outState.putInt("tipo", updateTag);
        outState.putDouble("peso", AppUtils.parseLocaleDouble(0.0, peso.getText().toString()));
        outState.putString("url", url.getText().toString());
        outState.putInt("idManuale", updateManualeContainerSpinnerManuali.getSelectedItemId());
        if (fragment != null)
            outState.putBundle("statoBonus", fragment.saveState());
        super.onSaveInstanceState(outState);
    }


    private String getNameText() {
        return nome.getText().toString();
    }


    /**
     * Returns true only when the description's format preview was open and got hidden;
     * onBackPressed uses this to consume the press.
     */
    private boolean closeFormatPanel() {
        return formatManager.hidePreviewIfShownWith(descrizione);
    }


    private void setupFormatManager() {
        formatManager = new FormatEngine(this);
        formatManager.configureDefault(descrizione, findViewById(R.id.format_container), findViewById(R.id.format_filler_bg), true, true);
        formatManager.bindTouchListeners(
            new View[]{descrizione},
            new View[]{descrizione},
            null,
            new View[]{nome, url, peso});
    }


    /**
     * On a fresh start the editor is initialised from the character key and edition. After
     * recreation its saved bundle is restored instead, so unsaved bonus edits survive. It relies
     * on idOggetto, so leggiExtra must already have run.
     */
    private void setupBonusController(Bundle savedInstanceState) {
        Bundle statoBonus = savedInstanceState != null ? savedInstanceState.getBundle("statoBonus") : null;
        fragment = new ItemBonusEditor(this, container_bonus, null, null, this, idOggetto,
                null, null, 0, true);
        fragment.markVisible();
        if (statoBonus == null)
            fragment.initWith(characterKey, edition, true, false);
        else
            fragment.restoreState(statoBonus);
        setEventListener(fragment);
    }


    private void setupInstructions() {
        SourceEditorDialog.bindManualiSpinner(this, progressDialog, updateManualeContainerSpinnerManuali, updateManualeContainer,
                edition, getSourcesClause(), getSupportFragmentManager(), null);
    }


    /**
     * The unit shown here follows the same weightunitpounds setting that drives the conversions in
     * saveItem, saveExisting and loadItem.
     */
    private void updateWeightLabel() {
        if (settings.getBoolean("weightunitpounds", false))
            ((TextView) findViewById(R.id.txtWeight)).setText(getString(R.string.inventory_weight) + " (" + getString(R.string.ou) + ")");
        else
            ((TextView) findViewById(R.id.txtWeight)).setText(getString(R.string.inventory_weight) + " (" + getString(R.string.gr) + ")");


    }


    /**
     * Registers each input with the base activity's change tracking; onCreate calls it after the
     * form has been filled.
     */
    private void setupValidation() {
        trackTextChanges(nome);
        trackTextChanges(descrizione);
        trackTextChanges(url);
        trackTextChanges(peso);
        trackCheckedChanges(cbAutoCrea);
        trackSpinner(updateManualeContainerSpinnerManuali);
    }


    /**
     * Result code 2 when the task reports the item as created and assigned, otherwise 1; the
     * task's result bundle goes back under "extras".
     */
    private void finishWithResult(boolean creato, Bundle extraInfo) {
        int code = creato ? 2 : 1;
        Intent returnIntent = new Intent().putExtra("extras", extraInfo);
        setResult(code, returnIntent);
        finish();
    }


    /**
     * Ends with code 3, used after an existing item has been written.
     */
    private void cancelWithCode() {
        setResult(3);
        finish();
    }


    /**
     * Writes a new item. The weight falls back to 0.0 when it can't be read, and is converted from
     * ounces to grams when the pounds setting is on.
     */
    private void saveItem(String nomeOggetto, boolean resetBonus) {
        AppUtils.collapseView(this, url);
        double pesoOggetto = 0.0;

        try {
            double read = AppUtils.parseLocaleDouble(0.0, peso.getText().toString());
            if (settings.getBoolean("weightunitpounds", false))
                read = InventoryActivity.ouncesToGrams(read);
            pesoOggetto = read;
        } catch (NumberFormatException ignored) {
        }

        // Writes the chosen name back into the field, which matters when the name came from the
        // save-as-new dialog.
        nome.setText(nomeOggetto);
        // Save-as-new passes true, which clears the bonus editor's engine before the task receives
        // the editor.
        if (resetBonus)
            fragment.clearEngine();

        // The completion callback gets the activity from the task, casts it back and finishes with
        // the result.
        new AsyncDialogTask(asyncFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle result, Activity activity) {
                CreateItemActivity host = (CreateItemActivity) activity;
                host.finishWithResult(AsyncDialogTask.isCreatedAndAssigned(result), result);
            }

        }, nomeOggetto, descrizione.getText().toString(), updateTag, pesoOggetto,
                cbAutoCrea.isChecked(), url.getText().toString(), characterKey,
                edition, updateManualeContainerSpinnerManuali.getSelectedItemId(), fragment);

    }


    /**
     * Called from the type list's click listener: hides the format preview, stores the chosen key
     * and marks the form changed.
     */
    private void setSelectedType(int type) {
        closeFormatPanel();
        updateTag = type;
        markChanged();
    }


    /**
     * Deletion runs only from the confirmation dialog's callback.
     */
    private void confirmDelete() {
        ConfirmDialog.DialogListener dialogListener = new ConfirmDialog.DialogListener() {
            @Override
            public boolean onDialogResult(int which, int dialogCode, Bundle bundle, Dialog dialog) {
                deleteItem();
                return true;
            }
        };

        ConfirmDialog.showConfirmDialog(dialogListener, this, getString(R.string.inventory_delete_title) , getString(R.string.inventory_delete_text),
                getString(R.string.menu_delete), R.style.Tasto_rosso_pieno);
    }


    /**
     * Deletes the row by its id passed as a string, then finishes with result code 4.
     */
    private void deleteItem() {
        CharacterDatabase.getInstance(this).deleteObjects("" + idOggetto);
        setResult(4);
        finish();
    }


    /**
     * The back button, the FAB and the save menu item all lead here. Create mode saves as a new
     * item using the name field, and edit mode rewrites the stored row.
     */
    private void saveOrCreate() {
        if (tipo == 6)
            saveAction(false);
        else if (tipo == 7)
            saveExisting();
    }


    private void showSaveToast() {
        AppUtils.showToast(this, getString(R.string.save));
    }


    /**
     * Checks run in order and the first failure stops the save. The name must be non-blank and
     * unique in the edition (this item excluded), a type must be chosen, and the bonus editor must
     * be ready to close.
     */
    private void saveExisting() {
        AppUtils.collapseView(this, url);

        if (!validateName(getNameText(), nome, true) || !validateType() || !fragment.isReadyToClose())
            return;

        String pesoLetto = peso.getText().toString();
        double pesoOggetto = 0.0;
        // A blank weight saves as 0.0. Otherwise -1.0 marks text that fails to parse: "abc"
        // scrolls to the field, pulses it, shows an error and aborts. An entered value of exactly
        // -1 is treated the same way.
        if (AppUtils.hasNonBlankText(pesoLetto)) {
            pesoOggetto = AppUtils.parseLocaleDouble(-1.0, pesoLetto);
            if (pesoOggetto == -1) {
                AppUtils.scrollToView(this, peso, scrollView);
                AppUtils.animateView(this, peso, R.anim.pulse_up_twice);
                AppUtils.showSnackbarShort(this, getString(R.string.inventory_create_error_weight), true);
                return;
            }
            if (settings.getBoolean("weightunitpounds", false))
                pesoOggetto = InventoryActivity.ouncesToGrams(pesoOggetto);
        }

        // Updates the existing row; on completion the activity finishes through cancelWithCode
        // with code 3.
        new PageWriteTask(asyncFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle result, Activity activity) {
                CreateItemActivity host = (CreateItemActivity) activity;
                host.cancelWithCode();
            }

        }, idOggetto, getNameText(), descrizione.getText().toString(), updateTag, pesoOggetto,
                cbAutoCrea.isChecked(), url.getText().toString(),
                edition, updateManualeContainerSpinnerManuali.getSelectedItemId(), fragment);
    }


    /**
     * When nuovo is true (the save-as-new menu item), the name is asked for in a dialog that stays
     * open while the name is invalid, because the listener returns false. Otherwise the name field
     * is used. Neither path excludes the item's own id, so saving as new under an unchanged name
     * is rejected as a duplicate.
     */
    private void saveAction(boolean nuovo) {
        if (!validateType() || !fragment.isReadyToClose())
            return;

        if (nuovo) {
            ConfirmDialog.DialogListener dialogListener = new ConfirmDialog.DialogListener() {
                @Override
                public boolean onDialogResult(int which, int dialogCode, Bundle params, Dialog dialog) {
                    String nomeOggetto = params.getString("inputText");
                    if (validateName(nomeOggetto, null, false)) {
                        saveItem(nomeOggetto, true);
                        return true;
                    }
                    return false;
                }
            };

            ConfirmDialog.showAdapterDialog(dialogListener, this, getString(R.string.saveAsNew), null,
                    "", getString(R.string.type_name_for_content), null, null, false, true, true,
                    false, false, getString(R.string.menu_save),
                    R.style.Tasto_verde_pieno);
        } else if (validateName(getNameText(), nome, false)) {
            saveItem(getNameText(), false);
        }
    }


    private void bindViews() {
        container_bonus = findViewById(R.id.container_bonus);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        recycler1 = (RecyclerView) findViewById(R.id.recycler1);
        scrollView = (NestedScrollView) findViewById(R.id.scrollViewCreaItem);
        cbAutoCrea = (CheckBox) findViewById(R.id.cbAutoCreate);
        nome = (EditText) findViewById(R.id.txtName);
        descrizione = (EditText) findViewById(R.id.valueDescription);
        peso = (EditText) findViewById(R.id.valueWeight);
        url = (EditText) findViewById(R.id.valueURL);
        updateManualeContainerSpinnerManuali = (AutoCompleteSpinnerManuali) findViewById(R.id.sp_handbook);
        updateManualeContainer = findViewById(R.id.v_handbook_editor);
    }


    /**
     * Sets updateTag first so the type selector is built with it preselected. The name is set
     * while touch-mode focus is off, and AppUtils turns it back on with 100 as its argument. A
     * weight of 0 leaves the field empty. Auto-create is checked only for a case-insensitive
     * "TRUE", and null unchecks it.
     */
    private void fillFields(String n, String desc, int newUpdateTag, double peso_mod,
                                String possesso, String urlValue, int manualeId) {
        updateTag = newUpdateTag;

        nome.setFocusableInTouchMode(false);
        nome.setText(n);
        AppUtils.enableFocusInTouchMode(nome, 100);
        descrizione.setText(desc);
        setupTypesSelector(newUpdateTag);
        if (peso_mod != 0)
            peso.setText(InventoryActivity.formatDecimal(peso_mod, 2));
        url.setText(urlValue);
        updateManualeContainerSpinnerManuali.selectItemWithRestrictedWarning(manualeId, true);
        if (possesso != null && possesso.equalsIgnoreCase("TRUE"))
            setAutoCreate(true);
        else
            setAutoCreate(false);
    }


    /**
     * Passes null as the possession flag, so fillFields unchecks the auto-create box here.
     */
    private void restoreState(Bundle savedInstanceState) {
        String n = savedInstanceState.getString("nome");
        String desc = savedInstanceState.getString("descrizione");
        int newUpdateTag = savedInstanceState.getInt("tipo");
        double peso_mod = savedInstanceState.getDouble("peso");
        String urlValue = savedInstanceState.getString("url");
        int manualeId = savedInstanceState.getInt("idManuale");
        fillFields(n, desc, newUpdateTag, peso_mod, null, urlValue, manualeId);
    }


    /**
     * Weights are stored in grams and converted to ounces for display only when positive and the
     * pounds setting is on. If the cursor has no row, nothing is filled and the type list is not
     * set up by this path.
     */
    private void loadItem() {
        String n, desc, possesso, urlValue;
        int newUpdateTag, manualeId;
        double peso_mod;
        Cursor item = CharacterDatabase.getInstance(this).getItemDetails(idOggetto);
        if (item.moveToFirst()) {
            peso_mod = item.getDouble(item.getColumnIndex("peso"));
            if (peso_mod > 0 && settings.getBoolean("weightunitpounds", false))
                peso_mod = InventoryActivity.gramsToOunces(peso_mod);
            n = item.getString(item.getColumnIndex("nome"));
            desc = item.getString(item.getColumnIndex("descrizione"));
            newUpdateTag = item.getInt(item.getColumnIndex("tipo"));
            possesso = item.getString(item.getColumnIndex("auto_possesso"));
            urlValue = item.getString(item.getColumnIndex("url"));
            manualeId = item.getInt(item.getColumnIndex("so_pk"));
            fillFields(n, desc, newUpdateTag, peso_mod, possesso, urlValue, manualeId);
        }
        item.close();
    }


    private void setAutoCreate(boolean checked) {
        cbAutoCrea.setChecked(checked);
    }


    /**
     * The first call creates the adapter with the given type preselected and a grid whose span
     * comes from resources. Later calls only swap in the cursor, leaving the selection to the
     * existing adapter.
     */
    private void setupTypesSelector(int updateTag) {
        if (adapter == null) {
            adapter = new RadioListAdapter(this, updateTag, typesCursor);
            adapter.setListener(new InventoryItemListener() {
                @Override
                public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder holder) {
                }

                @Override
                public void onItemClick(View caller, RecyclerEngine.RecyclerHolder holder) {
                    setSelectedType(adapter.getSelectedType());
                }

                @Override
                public boolean onItemLongClick(View caller, RecyclerEngine.RecyclerHolder holder) {
                    return false;
                }

            });
            int span = getResources().getInteger((R.integer.span_colonne_item_types_selector));
            recycler1.setLayoutManager(new GridLayoutManager(this, span));
            recycler1.setAdapter(adapter);
        } else
            adapter.swapCursor(typesCursor, false, true, false);
    }


    /**
     * With a field given, a failure scrolls to it, pulses it and shows a snackbar; with null (the
     * dialog path) a toast is shown instead.
     */
    private boolean validateName(String candidate, EditText field, boolean excludeMyself) {
        if (!AppUtils.hasNonBlankText(candidate)) {
            if (field != null) {
                AppUtils.scrollToView(this, field, scrollView);
                AppUtils.animateView(this, field, R.anim.pulse_up_twice);
                AppUtils.showSnackbarShort(this, getString(R.string.type_name_for_content), true);
            } else
                AppUtils.showToast(this, getString(R.string.type_name_for_content));
            return false;
        }

        // A null id means the lookup excludes no item, so any existing item with this name in the
        // edition counts as a duplicate.
        Integer excludedId = excludeMyself ? idOggetto : null;
        if (CharacterDatabase.getInstance(this).findItemId(candidate, edition, excludedId) != null) {
            if (field != null) {
                AppUtils.scrollToView(this, field, scrollView);
                AppUtils.animateView(this, field, R.anim.pulse_up_twice);
                AppUtils.showSnackbarShort(this, getString(R.string.inventory_create_error_namealready), true);
            } else
                AppUtils.showToast(this, getString(R.string.inventory_create_error_namealready));
            return false;
        }
        return true;
    }


    /**
     * Refuses to save while no type is selected, pulsing the type list and showing an error.
     */
    private boolean validateType() {
        if (updateTag == -1) {
            AppUtils.animateView(this, recycler1, R.anim.pulse_down_twice);
            AppUtils.showSnackbarShort(this, getString(R.string.inventory_create_error_notype), true);
            return false;
        }
        return true;
    }


    /**
     * Only dialog codes 7 and 12 count as edits of the form.
     */
    @Override
    public void onBonusChanged(Bonus2 actionItem, int dialogCode, TrackedItem dialogWrapper) {
        if (dialogCode == 7 || dialogCode == 12)
            markChanged();

    }


    /**
     * Waits two animation durations plus 10 before scrolling to the bottom; the scroll is skipped
     * in landscape.
     */
    @Override
    public void onBonusDismissed() {
        scrollToEndDelayed(Constants.animationDuration * 2 + 10, true);
    }


    @Override
    public void onBonusOpened() {
        scrollToEndDelayed(350, true);
    }


    /**
     * Shows the editor's message and scrolls to the bottom with no delay, except in landscape.
     */
    @Override
    public void onBonusMessage(String message) {
        AppUtils.showSnackbarShort(this, message, true);
        scrollToEndDelayed((int) 0, true);
    }


    @Override
    public String getListTitle() {
        return getNameText();
    }


    @Override
    public void onUrisChanged(Uri... uris) {

    }


    /**
     * Posts the scroll to the bottom of the form after the delay; in landscape with the flag set,
     * nothing is posted.
     */
    private void scrollToEndDelayed(int delay, boolean avoidInLandscape) {
        if (avoidInLandscape && AppUtils.isLandscape(this))
            return;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, delay);
    }


    @Override
    public void onReset() {
        AppUtils.showToast(this, getString(R.string.background_content_updated));
        finish();
    }


    /**
     * Back first closes the format preview, then lets the bonus editor consume the press, and only
     * then falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (closeFormatPanel())
            return;

        if (fragment != null && fragment.handleBackPress())
            return;

        super.onBackPressed();
    }


    /**
     * Collapsed means the offset equals minus the range, for example a range of 300 and an offset
     * of -300. The menu is invalidated only when this state flips, not on every scroll step.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (totalScrollRange == -1)
            totalScrollRange = appBarLayout.getTotalScrollRange();

        // only refresh the menu when the toolbar becomes fully collapsed or leaves that state
        boolean collapsed = totalScrollRange + verticalOffset == 0;
        if (collapsed == expanded)
            return;
        expanded = collapsed;
        invalidateOptionsMenu();
    }


    /**
     * The back arrow and the FAB both save through saveOrCreate; a long press on the FAB only
     * shows the save label as a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configure(false, R.layout.inventory_item_page, R.style.MioTemaInventario_Scuro, this, null)
                .setCoordinatorEnabled(true)
                .setBackButtonListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveOrCreate();
                    }
                }, null)
                .setFabListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveOrCreate();
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showSaveToast();
                        return true;
                    }
                });

        super.onCreate(savedInstanceState);

        // tipo must be read before the view setup, which depends on it. The types cursor must
        // exist before setupTypesSelector runs, and the form is filled before the bonus editor and
        // change tracking are attached.
        leggiExtra();
        bindViews();
        initViews();
        createTypesCursor();
        updateWeightLabel();
        setupInstructions();
        setupFormatManager();


        // Saved state takes priority over the mode. Create mode starts with no type, auto-create
        // unchecked and no handbook selected, while edit mode loads the stored row.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else if (tipo == 6) {
            setupTypesSelector(-1);
            setAutoCreate(false);
            updateManualeContainerSpinnerManuali.selectItemWithRestrictedWarning(-1, false);
        } else if (tipo == 7) {
            loadItem();
        }
        setupBonusController(savedInstanceState);
        setupValidation();
    }


    /**
     * The menu's contents are built in onPrepareOptionsMenu, which clears and inflates them each
     * time the menu is prepared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveOrCreate();
                break;
            case R.id.menu_save_as_new:
                saveAction(true);
                break;
            case R.id.menu_delete:
                confirmDelete();
                break;
            // Shows the next unseen hint when the card is hidden, otherwise pulses the visible
            // card; the fragment is looked up in onPostCreate.
            case R.id.menu_help:
                closeFormatPanel();
                if (!instructionsFragment.isCardVisible())
                    instructionsFragment.showNextUnseenHint(false, false);
                else
                    instructionsFragment.pulseCard();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The instructions fragment is looked up only after creation has finished.
        instructionsFragment = (InstructionsFragment) getSupportFragmentManager().findFragmentById(R.id.instructionsContainer);
    }


    /**
     * Inflates the create or edit menu according to the mode. When the toolbar is collapsed, the
     * save item is shown and the blank placeholder hidden; otherwise the format preview is closed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (tipo == 6)
            getMenuInflater().inflate(R.menu.menu_create_item, menu);
        else if (tipo == 7)
            getMenuInflater().inflate(R.menu.menu_edit_item, menu);

        if (expanded) {
            menu.findItem(R.id.menu_save).setVisible(true);
            menu.findItem(R.id.menu_blank).setVisible(false);
        } else {
            closeFormatPanel();
        }
        AppUtils.tintMenuIcons(this, menu, false);
        return true;
    }

}
