/*
 * Runs a dice popup in which the user builds a formula in a DicePanel, saves it as a named set,
 * reopens or deletes saved sets from a searchable list, and returns the formula to the caller.
 * onCreate reads the intent extras, binds views and listeners, builds the calculator, the sets
 * list and its loader, and then seeds the calculator from the preset set or formula. presetSetId
 * (-1 for none) and currentSetName are shared by most methods and decide the title, the delete
 * button and the save-form options. The help, save and delete-confirm overlays and the sets page
 * are opened one at a time, and back closes the topmost one first. The result code is 1 from
 * creation, and 2 with the extras res_form and res_set when the user throws.
 */
package com.lorvivan.roleplayerpages;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.ArcMotion;
import android.transition.Transition;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class DiceActivity extends RolePlayerActivity implements RolePlayerActivity.MediaListener, ValueCallback, SearchCardBase.SearchListener {

    private View backgroundView;
    private View cardView;
    private View page1View;
    private View calculatorView;
    private ImageView helpIcon;
    private TextView helpText;
    private View helpScrollView;
    private TextView titleText;
    private View clearButton;
    private View throwButton;
    private View saveIconView;
    private View formPanel;
    private View saveButton;
    private View deleteButton;
    private View deleteConfirmPanel;
    private View deleteConfirmButton;
    private View listButton;
    private RadioButton newSetRadio;
    private RadioButton existingSetRadio;
    private EditText newSetNameEdit;
    private EditText existingSetNameEdit;
    private View setsPage;
    private View diceButton;
    private RecyclerView setsRecycler;
    private View zenHintView;
    private TextView zenHintText;

    private DicePanel diceCalculator;
    private SimpleCardAdapter setsAdapter;
    private SourcesLoader setsLoader;
    private SearchCardBase searchFragment;
    /**
     * Database id of the saved set now loaded in the calculator, or -1 when none. It comes from
     * the "req_set" extra, a list tap or a save, and it drives the delete button and the "existing
     * set" option.
     */
    private int presetSetId = -1;
    /**
     * Formula from the "req_form" extra. showHelpText loads it only when no preset set id is
     * given.
     */
    private String presetFormula = null;
    /**
     * Name shown as the title and copied into the existing-set name field. When it is empty, the
     * default dice title is shown instead.
     */
    private String currentSetName = "";
    private int pgEdition = 0;
    /**
     * Start and end colours of the shared-element morph. They stay -1 only when the intent carries
     * no extras at all.
     */
    private int fabColor = -1;
    private int backgroundColor = -1;

    /**
     * Most lookups are scoped to a parent: page1View, formPanel or setsPage. Each parent must
     * therefore be found before its children. The layout is set by configure and super.onCreate,
     * so this must run after them.
     */
    private void bindViews() {
        backgroundView = findViewById(R.id.bg_dice);
        cardView = findViewById(R.id.card);
        page1View = findViewById(R.id.popup_page1);
        calculatorView = page1View.findViewById(R.id.calcolatrice_dadi);
        helpIcon = page1View.findViewById(R.id.imgHelp);
        helpText = page1View.findViewById(R.id.txtHelp);
        helpScrollView = page1View.findViewById(R.id.scrollTxtOver);
        titleText = page1View.findViewById(R.id.txt1);
        clearButton = page1View.findViewById(R.id.btn_clear);
        throwButton = page1View.findViewById(R.id.btn_throw);
        saveIconView = page1View.findViewById(R.id.imgSave);
        formPanel = page1View.findViewById(R.id.linear2);
        saveButton = formPanel.findViewById(R.id.btn_save);
        deleteButton = page1View.findViewById(R.id.btn_delete);
        deleteConfirmPanel = page1View.findViewById(R.id.linear3);
        deleteConfirmButton = deleteConfirmPanel.findViewById(R.id.btn_delete_ok);
        listButton = page1View.findViewById(R.id.imgList);
        newSetRadio = formPanel.findViewById(R.id.rb1);
        existingSetRadio = formPanel.findViewById(R.id.rb2);
        newSetNameEdit = formPanel.findViewById(R.id.edtxt1);
        existingSetNameEdit = formPanel.findViewById(R.id.edtxt2);
        setsPage = findViewById(R.id.popup_page2);
        diceButton = setsPage.findViewById(R.id.imgDice);
        setsRecycler = setsPage.findViewById(R.id.recycler2);
        zenHintView = setsPage.findViewById(R.id.zenHint);
        zenHintText = setsPage.findViewById(R.id.txtZenHint);
    }

    private void bindClickListeners() {
        // A tap on the dim background skips the panel checks of onBackPressed. It either shows the
        // exit dialog or closes the popup.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });
        helpIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passing false makes the help panel toggle. The other overlays and the calculator
                // editor are then closed so only help stays open.
                toggleHelpPanel(false);
                toggleFormPanel(true);
                diceCalculator.hideEditor();
                toggleDeleteConfirmPanel(true);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearSelection();
            }
        });
        throwButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult();
            }
        });
        saveIconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSaveForm();
            }
        });
        formPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFormPanel(true);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveCurrentSet();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteConfirmation();
            }
        });
        deleteConfirmPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleDeleteConfirmPanel(true);
            }
        });
        deleteConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteCurrentSet();
            }
        });
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSetsPage();
            }
        });
        // Only the second radio has a listener. When it becomes checked, the existing-name field
        // appears and takes input while the new-name field is disabled. When it becomes unchecked,
        // the reverse applies.
        existingSetRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int visibility = isChecked ? View.VISIBLE : View.GONE;
                if (buttonView == existingSetRadio) {
                    existingSetNameEdit.setVisibility(visibility);
                    existingSetNameEdit.setEnabled(isChecked);
                    newSetNameEdit.setEnabled(!isChecked);
                }
            }
        });
        diceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSetsPage();
            }
        });
    }

    /**
     * The grid has 3 columns on large screens and 2 otherwise. The empty hint stays hidden until
     * the first cursor arrives.
     */
    private void setupSetsList() {
        updateZenHint(false, false);
        int columns = largeScreen ? 3 : 2;
        setsRecycler.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        setsAdapter = new SimpleCardAdapter(this, false, null);
        setsAdapter.setListener(new InventoryItemListener() {
            public void onItemBound(int n, View view, RecyclerEngine.RecyclerHolder recyclerHolder) {
            }

            public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder recyclerHolder) {
                return false;
            }

            // The tapped row's id comes from the adapter. If that lookup throws, the tap is only
            // logged and ignored. Otherwise the long id is narrowed to int and opened.
            public void onItemClick(View view, RecyclerEngine.RecyclerHolder recyclerHolder) {
                long id;
                try {
                    id = setsAdapter.getItemIdOf(recyclerHolder);
                } catch (Exception ex) {
                    Utils.logDebug("Errore nel recupero id del set premuto");
                    return;
                }
                openSetById((int) id);
            }
        });
        setsRecycler.setAdapter(setsAdapter);
    }

    /**
     * Any loader with id 40 is destroyed first, so this query and callback replace any earlier
     * ones. onResult is the only place that assigns setsLoader, and filterSetsByName reads its
     * args, so filtering needs at least one delivered result.
     */
    private void initSetsLoader() {
        SourcesLoader.QueryCallback callback = new SourcesLoader.QueryCallback() {
            public Cursor transformCursor(Cursor cursor, Bundle args) {
                return null;
            }

            public void onResult(SourcesLoader loader, Cursor cursor) {
                setsLoader = loader;
                // These flags are the ones that buildLoaderArgs stored, either here at start or by
                // filterSetsByName. They tell applySetsCursor whether the rows are a search
                // result.
                boolean hasFilter = loader.getArgs().getBoolean("esisteFiltro", false);
                boolean hadFilter = loader.getArgs().getBoolean("primaEsistevaFiltro", false);
                applySetsCursor(cursor, hasFilter, hadFilter);
            }
        };
        Bundle loaderArgs = buildLoaderArgs(false, true);
        SourcesLoader.destroyLoader(getSupportLoaderManager(), 40);
        SourcesLoader.initLoader(getSupportLoaderManager(), getApplicationContext(), 40,
                CharacterDatabase.buildStandaloneDiceQuery(null), callback, false, loaderArgs,
                new long[]{600L, 0L, 0L});
    }

    /**
     * Called in onCreate right after initSetsLoader, with whatever setsLoader holds at that
     * moment.
     */
    private void resetSetsLoader() {
        SourcesLoader.registerObservers(true, setsLoader);
    }

    /**
     * Column 0 holds the set name and column 1 its formula. If no row matches presetSetId, the
     * name and the calculator are left as they were.
     */
    private void loadPresetSet() {
        Cursor cursor = CharacterDatabase.getInstance(this).getDiceFormula(presetSetId);
        if (cursor.moveToFirst()) {
            currentSetName = cursor.getString(0);
            diceCalculator.newFormula(cursor.getString(1));
            cursor.close();
        }
    }

    /**
     * clearSelection runs first and resets the id to -1, so the new id must be assigned after it.
     * updateControlsVisibility(true, ...) then shows the delete button and retitles with the
     * loaded name. Finally the search, the sets page and every overlay are closed.
     */
    private void openSetById(int id) {
        clearSelection();
        presetSetId = id;
        loadPresetSet();
        updateControlsVisibility(true, false);
        searchFragment.tryCloseSearch(true);
        hideSetsPage();
        toggleFormPanel(true);
        toggleDeleteConfirmPanel(true);
        toggleHelpPanel(true);
    }

    private void showSetsPage() {
        setsPage.setVisibility(View.VISIBLE);
        Utils.animateView(this, setsPage, R.anim.enter_slide_from_right);
    }

    /**
     * INVISIBLE keeps the hint's space in the layout. When shown, the text says either that a
     * search found nothing (filtered) or that no sets exist yet.
     */
    private void updateZenHint(boolean shouldShow, boolean filtered) {
        if (!shouldShow) {
            zenHintView.setVisibility(View.INVISIBLE);
        } else {
            zenHintView.setVisibility(View.VISIBLE);
            if (filtered) {
                zenHintText.setText(getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.search_no_result_newline));
            } else {
                zenHintText.setText(Utils.appendNewline(getString(R.string.symbol_cuteface_interesting)) + getString(R.string.dice_hint_sets_none));
            }
        }
    }

    /**
     * Besides filling the help text, this seeds the calculator. For example, "req_set" = 5 loads
     * set 5's name and formula. With "req_set" missing (-1), the name is cleared and "req_form" is
     * used, which may be null.
     */
    private void showHelpText() {
        helpText.setText(getString(R.string.dice_hint_quick) + getString(R.string.dice_hint_sets));
        if (presetSetId >= 0) {
            loadPresetSet();
        } else {
            currentSetName = "";
            diceCalculator.newFormula(presetFormula);
        }
    }

    /**
     * Visibility 0 is VISIBLE, so the condition reduces to "not visible". A hidden panel is shown
     * only when forceHide is false, and false is returned. A visible panel is hidden whatever
     * forceHide is, and true is returned. onBackPressed uses that true to stop after closing one
     * panel.
     */
    private boolean toggleHelpPanel(boolean forceHide) {
        if (!(forceHide && helpScrollView.getVisibility() == 0) && helpScrollView.getVisibility() != 0) {
            if (!forceHide) {
                Utils.animateEnter(this, helpScrollView, 0);
                helpIcon.setImageResource(Utils.getAttrResourceId(this, R.attr.mio_attr_drawable_icon_x, R.drawable.ic_clear_black_48dp));
            }
            return false;
        }
        Utils.animateExit(this, helpScrollView, 0);
        helpIcon.setImageResource(Utils.getAttrResourceId(this, R.attr.mio_attr_drawable_icon_help, R.drawable.ic_help_outline_black_48dp));
        return true;
    }

    private boolean toggleDeleteConfirmPanel(boolean forceHide) {
        if (!(forceHide && deleteConfirmPanel.getVisibility() == 0) && deleteConfirmPanel.getVisibility() != 0) {
            if (!forceHide) {
                deleteConfirmPanel.setVisibility(View.VISIBLE);
                Utils.animateView(this, deleteConfirmPanel, R.anim.enter_alpha);
            }
            return false;
        }
        // GONE is posted after the exit animation's duration, so the fade runs before the panel
        // leaves the layout. The try block swallows any error from that late call.
        int durationMillis = Utils.animateView(this, deleteConfirmPanel, R.anim.exit_alpha);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    deleteConfirmPanel.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        }, (long) durationMillis);
        return true;
    }

    /**
     * The page is shown only when it is GONE and forceHide is false. It is hidden only while
     * visible with no animation attached, so a page still sliding is left alone and false is
     * returned. hideSetsPage sets GONE only after its animation, so a tap during the slide-out
     * does nothing.
     */
    private boolean toggleSetsPageVisible(boolean forceHide) {
        if (!forceHide && setsPage.getVisibility() == View.GONE) {
            showSetsPage();
            return true;
        } else if (setsPage.getAnimation() == null && setsPage.getVisibility() != View.GONE) {
            hideSetsPage();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the delete confirmation and closes the save form, help and calculator editor, so only
     * the confirmation shows.
     */
    private void showDeleteConfirmation() {
        toggleDeleteConfirmPanel(false);
        toggleFormPanel(true);
        toggleHelpPanel(true);
        diceCalculator.hideEditor();
    }

    private void showSaveForm() {
        toggleFormPanel(false);
        toggleHelpPanel(true);
        diceCalculator.hideEditor();
        toggleDeleteConfirmPanel(true);
    }

    /**
     * Same toggle rules as toggleHelpPanel. While the form is open the save icon becomes an X.
     * When it closes, the icon turns back and the form goes INVISIBLE rather than GONE after the
     * fade.
     */
    private boolean toggleFormPanel(boolean forceHide) {
        if (!(forceHide && formPanel.getVisibility() == 0) && formPanel.getVisibility() != 0) {
            if (!forceHide) {
                ((ImageView) saveIconView).setImageResource(Utils.getAttrResourceId(this, R.attr.mio_attr_drawable_icon_x, R.drawable.ic_clear_black_48dp));
                formPanel.setVisibility(View.VISIBLE);
                Utils.animateView(this, formPanel, R.anim.enter_alpha);
            }
            return false;
        }
        ((ImageView) saveIconView).setImageResource(Utils.getAttrResourceId(this, R.attr.mio_attr_drawable_icon_save, R.drawable.ic_save_black_48dp));
        int durationMillis = Utils.animateView(this, formPanel, R.anim.exit_alpha);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    formPanel.setVisibility(View.INVISIBLE);
                } catch (Exception ignored) {
                }
            }
        }, (long) durationMillis);
        return true;
    }

    /**
     * Saving with a blank name in the selected field falls through to the pulse animation and the
     * error snackbar. A new name is stored via findIdByName, and the id it returns becomes
     * presetSetId. So after saving "Attack", that set is current, its name fills the existing
     * field, the new field is cleared and the delete button appears.
     */
    private void saveCurrentSet() {
        View invalidView;
        if (newSetRadio.isChecked()) {
            String name = newSetNameEdit.getText().toString();
            if (!Utils.hasNonBlankText(name)) {
                invalidView = newSetNameEdit;
            } else {
                Utils.collapseView(this, newSetNameEdit);
                presetSetId = database.findIdByName(name, diceCalculator.getFormulaText(true), true);
                toggleFormPanel(true);
                Utils.showSnackbarShort(this, getString(R.string.dice_saved) + " " + name, true);
                setChanged(false);
                currentSetName = name;
                existingSetNameEdit.setText(name);
                newSetNameEdit.setText("");
                // A null name reloads the whole list unfiltered, so it shows the new or renamed
                // set.
                filterSetsByName(null);
                updateControlsVisibility(true, false);
                // Achievements advance only for new sets, not for updates.
                AchievementsEngine.unlockWithDefaultDelay(this, R.string.achievement_id_dice_bronze);
                AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_dice_silver);
                AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_dice_gold);
                return;
            }
        } else {
            String existingName = existingSetNameEdit.getText().toString();
            if (!Utils.hasNonBlankText(existingName)) {
                invalidView = existingSetNameEdit;
            } else {
                Utils.collapseView(this, newSetNameEdit);
                // This overwrites the row presetSetId with the typed name and the current formula,
                // so a set can be renamed here.
                database.updateDice(presetSetId, existingName, diceCalculator.getFormulaText(true));
                toggleFormPanel(true);
                Utils.showSnackbarShort(this, getString(R.string.dice_saved) + " " + existingName, true);
                setChanged(false);
                currentSetName = existingName;
                filterSetsByName(null);
                updateControlsVisibility(true, false);
                return;
            }
        }
        Utils.animateView(this, invalidView, R.anim.pulse_up_twice);
        Utils.showSnackbarShort(this, getString(R.string.dice_error_no_name), true);
    }

    /**
     * The id is passed as a string. clearSelection then sets presetSetId back to -1 and empties
     * the calculator, and the list is reloaded unfiltered without the deleted set.
     */
    private void deleteCurrentSet() {
        database.deleteDice("" + presetSetId, true);
        clearSelection();
        toggleDeleteConfirmPanel(true);
        refreshTitle();
        Utils.showSnackbarShort(this, getString(R.string.delete_completed), true);
        filterSetsByName(null);
    }

    /**
     * The launching intent is reused as the result, carrying the formula and the current set name
     * (empty if none). Code 2 replaces the default 1 set in onCreate, so the caller can tell a
     * throw from a plain close.
     */
    private void finishWithResult() {
        Intent resultIntent = getIntent();
        resultIntent.putExtra("res_form", diceCalculator.getFormulaText(true));
        resultIntent.putExtra("res_set", currentSetName);
        setResult(2, resultIntent);
        closeActivity();
    }

    /**
     * Brings the popup back to "no set selected": empty name, id -1, empty calculator, no
     * unsaved-change flag and the default title.
     */
    private void clearSelection() {
        currentSetName = "";
        presetSetId = -1;
        diceCalculator.resetPanel();
        setChanged(false);
        refreshTitle();
    }

    private void toggleSetsPage() {
        toggleSetsPageVisible(false);
        diceCalculator.hideEditor();
    }

    private void hideSetsPage() {
        int durationMillis = Utils.animateView(this, setsPage, R.anim.exit_slide_to_right_simple);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    setsPage.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        }, (long) durationMillis);
    }

    /**
     * When hideThrowActions is true, the early return skips the title refresh even if
     * showSetActions is true. Otherwise, the delete button shows only when a saved set is loaded.
     * A blank formula hides throw and save, closes the form and forces the "new set" option. With
     * presetSetId 3 and an empty formula, delete and clear stay visible and throw is gone.
     */
    private void updateControlsVisibility(boolean showSetActions, boolean hideThrowActions) {
        if (hideThrowActions) {
            deleteButton.setVisibility(View.GONE);
            throwButton.setVisibility(View.GONE);
            saveIconView.setVisibility(View.GONE);
            clearButton.setVisibility(View.INVISIBLE);
            return;
        } else {
            if (presetSetId >= 0) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            if (Utils.hasNonBlankText(diceCalculator.getFormulaText(false))) {
                throwButton.setVisibility(View.VISIBLE);
                saveIconView.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
                if (presetSetId >= 0) {
                    existingSetRadio.setEnabled(true);
                }
            } else {
                throwButton.setVisibility(View.GONE);
                saveIconView.setVisibility(View.GONE);
                toggleFormPanel(true);
                existingSetRadio.setEnabled(false);
                newSetRadio.setChecked(true);
                if (presetSetId >= 0) {
                    // With a saved set loaded, clear stays available even when the formula is
                    // empty, so the set can still be deselected.
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (showSetActions) {
            refreshTitle();
        }
    }

    private void applySetsCursor(Cursor cursor, boolean hasFilter, boolean hadFilter) {
        setsAdapter.swapCursor(cursor, !hasFilter, true, false);
        // An empty cursor shows the hint. hasFilter chooses between the no-results text and the
        // no-sets text.
        updateZenHint(cursor.getCount() == 0, hasFilter);
    }

    /**
     * Before the args are replaced, the current "esisteFiltro" flag becomes the new
     * "primaEsistevaFiltro". For example, going from a search for "fire" to null gives hasFilter
     * false and hadFilter true.
     */
    public void filterSetsByName(String name) {
        Bundle loaderArgs = buildLoaderArgs(Utils.hasNonBlankText(name), setsLoader.getArgs().getBoolean("esisteFiltro", false));
        setsLoader.setArgs(loaderArgs);
        SourcesLoader.updateQuery(
                CharacterDatabase.buildStandaloneDiceQuery(name),
                setsLoader
        );
    }

    /**
     * The null checks let this run before bindViews has assigned the views. It also syncs the
     * existing-name field so an update starts from the current name.
     */
    private void refreshTitle() {
        if (titleText != null) {
            if (!Utils.hasNonBlankText(currentSetName)) {
                titleText.setText(getString(R.string.dice_title));
            } else {
                titleText.setText(currentSetName);
            }
        }
        if (existingSetNameEdit != null) {
            existingSetNameEdit.setText(currentSetName);
        }
    }

    private void initViews() {
        setTitle("");
    }

    /**
     * The fade-out also waits for the animation's duration before setting GONE, so the dim layer
     * disappears only after the fade.
     */
    private void toggleBackgroundView(boolean expand) {
        if (expand) {
            backgroundView.setVisibility(View.VISIBLE);
            Utils.animateView(this, backgroundView, R.anim.enter_alpha);
            return;
        }
        int durationMillis = Utils.animateView(this, backgroundView, R.anim.exit_alpha);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                backgroundView.setVisibility(View.GONE);
            }
        }, (long) durationMillis);
    }

    /**
     * Missing keys fall back to defaults: -1 for the set, null for the formula, edition 0, and
     * yellow and blue for the FAB and background colours.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            presetSetId = getIntent().getExtras().getInt("req_set", -1);
            presetFormula = getIntent().getExtras().getString("req_form", null);
            pgEdition = getIntent().getExtras().getInt("req_edition", 0);
            fabColor = getIntent().getExtras().getInt("req_fab_col", androidx.core.content.ContextCompat.getColor(this, R.color.md_yellow_500));
            backgroundColor = getIntent().getExtras().getInt("req_bg_col", androidx.core.content.ContextCompat.getColor(this, R.color.md_blue_300));
        }
    }

    private Bundle buildLoaderArgs(boolean hasFilter, boolean hadFilter) {
        Bundle args = new Bundle();
        args.putBoolean("esisteFiltro", hasFilter);
        args.putBoolean("primaEsistevaFiltro", hadFilter);
        return args;
    }

    /**
     * Before Lollipop no transitions are set. On Lollipop and later, the card morphs from the FAB
     * colour to the background colour over 650 ms on entry and back over 500 ms on return. Both
     * use the same arc and interpolator. The method needs readIntentExtras and bindViews to have
     * run first, for the colours and cardView.
     */
    private void setupSharedElementTransitions() {
        if (!Utils.isApiAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }
        ArcMotion pathMotion = new ArcMotion();
        pathMotion.setMinimumHorizontalAngle(50f);
        pathMotion.setMinimumVerticalAngle(50f);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_slow_in);
        Transition shared = new FabMorphTransition(fabColor, backgroundColor);
        shared.setPathMotion(pathMotion);
        shared.setInterpolator(interpolator);
        shared.setDuration(650L);
        Transition returnTransition = new RectMorphTransition(backgroundColor, fabColor);
        returnTransition.setPathMotion(pathMotion);
        returnTransition.setInterpolator(interpolator);
        returnTransition.setDuration(500L);
        shared.addTarget(cardView);
        returnTransition.addTarget(cardView);
        getWindow().setSharedElementEnterTransition(shared);
        getWindow().setSharedElementReturnTransition(returnTransition);
    }

    /**
     * On Lollipop and later, the background fades while the shared-element return runs. Older
     * versions just finish.
     */
    private void closeActivity() {
        if (Utils.isApiAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP)) {
            toggleBackgroundView(false);
            finishAfterTransition();
            return;
        }
        finish();
    }

    private void handleBack() {
        if (shouldShowExitDialog()) {
            return;
        }
        closeActivity();
    }

    public void onSearchShown(int columnIndex) {
    }

    public void onSearchHidden(int columnIndex) {
    }

    /**
     * Ends the popup without a throw result, so the caller gets code 1.
     */
    public void onReset() {
        finish();
    }

    /**
     * The column index and strictness are ignored. Any search text filters the sets by name.
     */
    public void filterByColumn(String column, String query, int columnIndex, boolean strict) {
        filterSetsByName(query);
    }

    public void onUrisChanged(Uri... uri) {
    }

    // Calculator events: 21 hides the set actions, 22 to 24 show them again; 23 also marks unsaved changes
    public void onValueSet(int id, Integer value, DiceFormula formula) {
        switch (id) {
            case 21:
                // Hiding throw actions returns before the title refresh, so the title stays as it
                // is.
                updateControlsVisibility(false, true);
                return;
            case 22:
            case 24:
                updateControlsVisibility(false, false);
                return;
            case 23:
                markChanged();
                updateControlsVisibility(false, false);
                return;
            default:
        }
    }

    /**
     * Each step returns once it closes something, so one back press closes one layer, in this
     * order: search, sets page, help, save form, delete confirmation, calculator editor. Only when
     * all are closed does the exit dialog or the close run.
     */
    public void onBackPressed() {
        if (searchFragment.tryCloseSearch(true)) {
            return;
        }
        if (toggleSetsPageVisible(true)) {
            return;
        }
        if (toggleHelpPanel(true)) {
            return;
        }
        if (toggleFormPanel(true)) {
            return;
        }
        if (toggleDeleteConfirmPanel(true)) {
            return;
        }
        if (diceCalculator.onBackPressed()) {
            return;
        }
        if (shouldShowExitDialog()) {
            return;
        }
        closeActivity();
    }

    /**
     * configure must come before super.onCreate, which builds the layout that bindViews reads.
     * readIntentExtras must precede the DicePanel (edition) and the transitions (colours).
     * showHelpText needs the calculator to exist, and setResult(1) is the default until a throw
     * sets 2.
     */
    protected void onCreate(Bundle savedInstanceState) {
        configure(false, R.layout.popup_dice, R.style.MioTemaDice_Scuro, this, null).reload()
                .setCoordinatorEnabled(false).setBackButtonListeners(null, new View.OnClickListener() {
            public void onClick(View view) {
                closeActivity();
            }
        });
        super.onCreate(savedInstanceState);
        readIntentExtras();
        initViews();
        bindViews();
        bindClickListeners();
        toggleBackgroundView(true);
        diceCalculator = new DicePanel(this, pgEdition, this, null, calculatorView, false, null, true, true, true, true, true);
        setupSetsList();
        initSetsLoader();
        resetSetsLoader();
        updateControlsVisibility(true, false);
        searchFragment = (SearchCardBase) getSupportFragmentManager().findFragmentById(R.id.search_fragment_dices);
        AchievementsEngine.configurePopupsForActivity(
                this
        );
        showHelpText();
        setupSharedElementTransitions();
        setResult(1);
    }

    /**
     * Android calls this after onCreate and onStart. The restored values therefore replace the
     * fields after the calculator, title and transitions were set up from the intent, and only
     * later actions such as saving, throwing or opening sets use them.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        presetSetId = savedInstanceState.getInt("preloadedSet", -1);
        presetFormula = savedInstanceState.getString("preloadedFormula", null);
        pgEdition = savedInstanceState.getInt("edizionePg", 0);
        currentSetName = savedInstanceState.getString("nomeSetCorrente", "");
        fabColor = savedInstanceState.getInt("fabColor", -1);
        backgroundColor = savedInstanceState.getInt("bgColor", -1);
    }

    /**
     * The keys must match those read in onRestoreInstanceState, or the restore falls back to its
     * defaults.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("preloadedSet", presetSetId);
        outState.putString("preloadedFormula", presetFormula);
        outState.putInt("edizionePg", pgEdition);
        outState.putString("nomeSetCorrente", currentSetName);
        outState.putInt("fabColor", fabColor);
        outState.putInt("bgColor", backgroundColor);
        super.onSaveInstanceState(outState);
    }
}
