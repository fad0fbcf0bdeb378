/*
 * Drives an effect list screen for one character: it keeps a CacheBonuses collection, turns it
 * into cursor rows through a SourcesLoader, and shows them in a staggered grid, with a second grid
 * for picking the type of a new effect. initWith or restoreState must run first, since they create
 * the engine that nearly every other method reads. After that, refreshAll starts the loader once
 * and afterwards only notifies it, and each result is swapped into the BonusCursorAdapter. Row
 * actions, the multiple-use dialog and the bulk toggle switch all go through dispatchAction, which
 * changes the engine, refreshes the list and reports to the BonusListener. Configurators built by
 * EffectFactory report back through the ListActionListener callbacks, which add or replace bonuses
 * and can open the next one; saveState and restoreState share matching Bundle keys.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base: subclasses supply the engine and the list type and may override the boolean and
 * number hooks near the end. It receives configurator callbacks as a ListActionListener and passes
 * value callbacks on as a ValueCallback.
 */
public abstract class BonusEngineList implements ListActionListener, ValueCallback {

    /**
     * Host activity, the source of strings, resources, the loader manager and the purchase state.
     */
    private RolePlayerActivity activity;
    /**
     * Optional dialog host; while it is showing, snackbars and keyboard hiding target it instead
     * of the activity.
     */
    private Dialog dialog;
    /**
     * Receiver for onValueSet; while it is null, values are not passed on.
     */
    private ValueCallback valueCallback;
    
    /**
     * listVisible stays false until markVisible, keeping the empty-state image gone; loaderStarted
     * makes refreshAll start the loader on the first call and only notify it afterwards.
     */
    private boolean allowUse = false, listVisible = false, loaderStarted = false;
    private View zenImageView, addButton, configuratorView, rootView;
    private RecyclerView bonusRecycler, selectorRecycler;
    
    /**
     * Replaced by a new instance on every openConfigurator call and null until the first one,
     * which is why isConfiguratorShowing and closeConfigurator check it.
     */
    private BaseFragment configurator;
    
    /**
     * Null until reinitialize runs from initWith or restoreState; countEffects and isReadyToClose
     * check for that, while clearEngine, reloadEngine, buildMergedCursor and saveState need it
     * set.
     */
    private CacheBonuses bonusEngine;
    
    /**
     * headerCursor lives as long as this object and is placed first in every merged cursor;
     * selectorCursor is rebuilt empty by resetSelectorCursor on each fillSelectorRows.
     */
    private MatrixCursor headerCursor, selectorCursor;
    
    private BonusListener listener;
    
    // parametri
    private int pgKey, pgEdition;
    /**
     * initialFlag is handed unchanged to the BonusCursorAdapter when it is first created.
     */
    private boolean allowEdit = false, initialFlag;
    /**
     * Filled from the activity's getSourcesClause and passed to EffectFactory as the configurator
     * title.
     */
    private String title = "";
    
    // [sources loader]
    private int loaderUri;
    /**
     * Kept from the first loader result so reloadLoader can reset its arguments; null before that.
     */
    private SourcesLoader cursorLoaderHelper;
    /**
     * Top-level selector rows: "-1" and "-2" are groups listed in subtypeIds, while "8" and "9"
     * are leaves found in effectTypeIds.
     */
    private static final String[] defaultIds = new String[] {"-1", "-2", "8", "9"};
    /**
     * Selector ids locked for users without the full purchase; the indexed adds build the list
     * "4", "5", "7" in that order.
     */
    private static final ArrayList<String> fixedIds = new ArrayList<String>(){{
        add(0, "4");
        add(1, "5");
        add(2, "7");
    }};
    
    // [/sources loader]
    
    // [adapter]
    private BonusCursorAdapter bonusAdapter;

    // [/adapter]
    
    // [selector]
    private ProgressAdapter selectorAdapter;
    /**
     * Maps a leaf selector id to the type number EffectFactory receives, e.g. "4" opens type 9.
     * selectBonusType also uses its keys to decide that a tapped row opens a configurator.
     */
    public static final HashMap<String, Integer> effectTypeIds = new HashMap<String, Integer>(){{
        put("1", 1);
        put("4", 9);
        put("5", 10);
        put("2", 6);
        put("10", 8);
        put("3", 5);
        put("6", 2);
        put("7", 11);
        put("8", 3);
        put("9", 4);
    }};
    /**
     * Group id to child rows; each list starts with "0", the back row, which selectBonusType turns
     * back into the top-level list.
     */
    public static final HashMap<String, String[]> subtypeIds = new HashMap<String, String[]>(){{
        put("-1", new String[] { "0", "3", "1", "2", "4", "5", "10" });
        put("-2", new String[] { "0", "6", "7" });
    }};
    /**
     * Per selector id: index 0 is the title string and index 1 the description, while index 2 is
     * null in every entry. A null slot makes getString throw when unboxed; getTitle and
     * getDescription catch that and return an empty string, as for the description of "0".
     */
    public static final HashMap<String, Integer[]> stringResByType = new HashMap<String, Integer[]>(){{
        put("0", new Integer[]{R.string.menu_back, null, null});
        put("-1", new Integer[]{R.string.bonus_sheet, R.string.bonus_sheet_desc, null});
        put("1", new Integer[]{R.string.bonus_sheet_modifier, R.string.bonus_sheet_modifier_desc, null});
        put("2", new Integer[]{R.string.bonus_sheet_entry, R.string.bonus_sheet_entry_desc, null});
        put("10", new Integer[]{R.string.bonus_sheet_set, R.string.bonus_sheet_set_desc, null});
        put("3", new Integer[]{R.string.bonus_sheet_regen, R.string.bonus_sheet_regen_desc, null});
        put("4", new Integer[]{R.string.bonus_sheet_allstats, R.string.bonus_sheet_allstats_desc, null});
        put("5", new Integer[]{R.string.bonus_sheet_allsaves, R.string.bonus_sheet_allsaves_desc, null});
        put("-2", new Integer[]{R.string.bonus_skill, R.string.bonus_skill_desc, null});
        put("6", new Integer[]{R.string.bonus_skill_modifier, R.string.bonus_skill_modifier_desc, null});
        put("7", new Integer[]{R.string.bonus_skill_all, R.string.bonus_skill_all_desc, null});
        put("8", new Integer[]{R.string.bonus_feat, R.string.bonus_feat_desc, null});
        put("9", new Integer[]{R.string.bonus_spell_charges, R.string.bonus_spell_charges_desc, null});
    }};
    /**
     * Per selector id: index 0 is the main icon attribute and index 1 the badge attribute. String
     * concatenation turns a null slot into the text "null", which is the same value the catch
     * blocks return for unknown ids.
     */
    public static final HashMap<String, Integer[]> iconResByType = new HashMap<String, Integer[]>(){{
        put("0", new Integer[]{R.attr.mio_attr_drawable_icon_arrowLeft, null});
        put("-1", new Integer[]{R.attr.mio_attr_drawable_icon_sheet, null});
        put("1", new Integer[]{R.attr.mio_attr_drawable_icon_sheet, R.attr.mio_attr_drawable_icon_edit});
        put("2", new Integer[]{R.attr.mio_attr_drawable_icon_sheet, R.attr.mio_attr_drawable_icon_add});
        put("10", new Integer[]{R.attr.mio_attr_drawable_icon_sheet, R.attr.mio_attr_drawable_icon_bullseye_arrow});
        put("3", new Integer[]{R.attr.mio_attr_drawable_icon_sheet, R.attr.mio_attr_drawable_icon_sheet_main});
        put("4", new Integer[]{R.attr.mio_attr_drawable_icon_sheet, R.attr.mio_attr_drawable_icon_sheet_stats});
        put("5", new Integer[]{R.attr.mio_attr_drawable_icon_sheet, R.attr.mio_attr_drawable_icon_shield});
        put("-2", new Integer[]{R.attr.mio_attr_drawable_icon_skills, null});
        put("6", new Integer[]{R.attr.mio_attr_drawable_icon_skills, R.attr.mio_attr_drawable_icon_edit});
        put("7", new Integer[]{R.attr.mio_attr_drawable_icon_skills, R.attr.mio_attr_drawable_icon_line_spacing});
        put("8", new Integer[]{R.attr.mio_attr_drawable_icon_feats, R.attr.mio_attr_drawable_icon_add});
        put("9", new Integer[]{R.attr.mio_attr_drawable_icon_spell, R.attr.mio_attr_drawable_icon_add});
    }};
    public static final HashMap<Integer, Integer> idRemapTable = new HashMap<Integer, Integer>(){{
        put(6, 1);
        put(8, 2);
        put(1, 3);
        put(9, 4);
        put(10, 5);
        put(5, 6);
        put(2, 7);
        put(11, 8);
        put(3, 9);
        put(4, 10);
    }};
    
    /**
     * autoExpand enables the adapter header when the adapter is created. lastUsedFlag is rewritten
     * for every bonus in buildMergedCursor, so it ends up describing the last one and keeps its
     * old value when the list is empty.
     */
    private boolean autoExpand = true, lastUsedFlag = false;

    /**
     * The detect methods only ever set these to true; the Hidden variants also need a matching
     * bonus whose resolution is active. isPowerConsumed and isSlotConsumed read them.
     */
    private boolean
            containsClassLevel = false, containsClassLevelHidden = false,
            containsSlotConsumed = false, containsSlotConsumedHidden = false,
            containsPowerConsumed = false, containsPowerConsumedHidden = false;
    
    // filtri
    private boolean filterEnabled = false, filterExclusive = false, filterIncluded = false;
    /**
     * Ids handed to the adapter by reloadBonusAdapter; null until setFilter is called.
     */
    private int[] filterIds = null;
    
    /**
     * Null until bindToggle; refreshToggle and setToggleVisible skip them while they are null.
     */
    private View toggleRow = null;
    private SwitchCompat toggleSwitch = null;
    /**
     * Covers the list while a bulk toggle is being applied; shown and hidden by setToggleVisible.
     */
    private View loadingOverlay;
    
    /**
     * Only stores references, binds views and prepares an empty header cursor; no engine exists
     * until initWith or restoreState is called.
     */
    public BonusEngineList(RolePlayerActivity activity, View rootView, Dialog dialog,
                           ValueCallback valueCallback, BonusListener listener, boolean initialFlag, int loaderUri) {
        
        super();
        
        this.activity = activity;
        this.dialog = dialog;
        this.valueCallback = valueCallback;
        this.listener = listener;
        this.layoutInflater = activity.getLayoutInflater();
        this.title = activity.getSourcesClause();
        this.loaderUri = loaderUri;
        this.initialFlag = initialFlag;
        // Uses the same columns as the rows built later, so MergeCursor can stack header, normal
        // and greyed rows.
        this.headerCursor = new MatrixCursor(getSelectorColumns());

        // The root view must contain every id looked up in bindViews, because later code uses
        // those views directly.
        bindViews(rootView);
    }

    /**
     * May return null, in which case ensureBonusEngine falls back to a plain CacheBonuses for the
     * activity.
     */
    public abstract CacheBonuses createBonusEngine();

    public abstract int getListType();
    
    // [selector loader]
    private void startSelectorLoader() {
        // Destroying first discards any loader left under the same id, so the callback below is
        // the one that receives results.
        SourcesLoader.destroyLoader(LoaderManager.getInstance(this.activity), loaderUri);
        SourcesLoader.initLoader(LoaderManager.getInstance(this.activity), this.activity.getApplicationContext(), loaderUri, null,
                new SourcesLoader.QueryCallback() {
            @Override
            public Cursor transformCursor(Cursor data, Bundle filters) {
                // Ignores the queried cursor and filters and returns the rows built from the
                // engine, so the loader result is the in-memory bonuses rather than the query.
                return buildMergedCursor();
            }
            @Override
            public void onResult(SourcesLoader fetcher, Cursor result) {
                // Stored for reloadLoader; the same result then replaces the adapter's cursor, or
                // creates the adapter on the first call.
                cursorLoaderHelper = fetcher;
                setupBonusAdapter(result);
            }
        }, false, buildSelectorArgs(), new long[] {0, 0, 0});
    }
    
    /**
     * No arguments are sent; reloadLoader also sets the arguments to this null value.
     */
    private Bundle buildSelectorArgs() {
        return null;
    }
    // [/selector loader]
    
    // [bonus engine]
    public void markVisible() {
        listVisible = true;
        updateLoadingState();
    }
    
    /**
     * Needs an engine, so it must follow initWith or restoreState.
     */
    public void clearEngine() {
        bonusEngine.refreshBonuses();
    }
    
    /**
     * Builds a fresh engine on every call, discarding any previous one and its bonuses;
     * restoreState relies on this before loading saved bonuses into it.
     */
    private void ensureBonusEngine() {
        
        bonusEngine = createBonusEngine();
        
        if (bonusEngine == null) {
            bonusEngine = new CacheBonuses(activity);
        }
    }

    /**
     * Resets the add button, fills the selector with the top-level rows and then creates the
     * engine; callers load data into the engine afterwards.
     */
    private void reinitialize() {
        setupAddButton();
        fillSelectorRows(null);
        ensureBonusEngine();
    }
    // [/bonus engine]
    
    // [data]
    public BonusEngineList initWith(int pgKey, int pgEdition, boolean editable, boolean usable) {
        this.pgKey = pgKey;
        this.pgEdition = pgEdition;
        this.allowEdit = editable;
        this.allowUse = usable;
        
        reinitialize();
        // Must follow reinitialize, because setKeys runs on the engine created there.
        reloadEngine();
        
        return this;
    }
    
    /**
     * Counterpart of saveState; the keys must stay identical on both sides.
     */
    public void restoreState(Bundle state) {
        this.pgKey = state.getInt("chiavePg");
        this.pgEdition = state.getInt("edizionePg");
        this.loaderUri = state.getInt("loaderURI");
        this.allowEdit = state.getBoolean("allowEdit");
        this.allowUse = state.getBoolean("allowUse");
        
        // saveState does not write these three keys, so with its bundle Bundle.getBoolean yields
        // false, and the detect calls below set the flags from the loaded bonuses.
        this.containsClassLevel = state.getBoolean("containsSlice_ClassLevel");
        this.containsSlotConsumed = state.getBoolean("containsSlice_SlotConsumed");
        this.containsPowerConsumed = state.getBoolean("containsSlice_PowerConsumed");

        reinitialize();

        // The engine exists only after reinitialize, so loading the saved list has to come after
        // it.
        bonusEngine.fromBundle(activity, state.getBundle("statoLista"));
        this.detectClassLevelSlices();
        this.detectPowerConsumed();
        this.detectSlotConsumed();
        refreshAll();
        refreshToggle();

        // Present only when a configurator was visible at save time; the configurator is reopened
        // on the bonus rebuilt from this bundle.
        Bundle configuratorState = state.getBundle("statoConfiguratorBonusSottostante");
        if (configuratorState != null) {
            openConfiguratorFor(new BonusFactory().createBonusFromBundle(configuratorState));
        }
    }

    /**
     * Reflects the last bonus processed by buildMergedCursor: true when its pg id was not -1.
     */
    public boolean isLastUsedFlag() {
        return lastUsedFlag;
    }

    /**
     * Also false when no engine exists, since countEffects returns 0 then.
     */
    public boolean hasEffects() {
        return countEffects() > 0;
    }

    /**
     * Checks in order and stops at the first blocker: no engine (a bug report is filed), an error
     * resource from the engine (shown through the listener), or an open configurator (dismissed).
     * A second call after that dismissal can therefore return true.
     */
    public boolean isReadyToClose() {
        CacheBonuses engine = bonusEngine;

        if (engine == null) {
            AppUtils.reportBug(getActivity(), 15, null);
            return false;
        }

        // Null means no error; otherwise the value is a string resource id for the message.
        Integer error = engine.getDefaultId();

        if (error != null) {
            if (listener != null) {
                listener.onBonusMessage(getString3(error));
            }
            return false;
        }

        if (isConfiguratorShowing()) {
            configurator.dismissBonus(false);
            return false;
        }

        return true;
    }

    /**
     * Scans for bonuses with a static formula. The first one sets containsClassLevel, and the loop
     * stops at the first one whose resolution is also active, after setting the Hidden flag.
     * Without such a bonus, every entry is checked.
     */
    private void detectClassLevelSlices() {
        if (!this.hasEffects()) {
            return;
        }

        for (Bonus2 effect : bonusEngine.getBonuses()) {
            if (!effect.isStaticFormula(activity)) {
                continue;
            }

            this.containsClassLevel = true;

            if (!effect.isResolutionActive()) {
                continue;
            }

            this.containsClassLevelHidden = true;
            break;
        }
    }

    /**
     * Same scan as detectClassLevelSlices, keyed on dice of type pgdice_last_spell_slot.
     */
    private void detectSlotConsumed() {
        if (!this.hasEffects()) {
            return;
        }

        for (Bonus2 effect : bonusEngine.getBonuses()) {
            if (!effect.hasDiceOfType(activity, "pgdice_last_spell_slot")) {
                continue;
            }

            this.containsSlotConsumed = true;

            if (!effect.isResolutionActive()) {
                continue;
            }

            this.containsSlotConsumedHidden = true;
            break;
        }
    }

    /**
     * Same scan, keyed on dice of type pgdice_last_power_consumed.
     */
    private void detectPowerConsumed() {
        if (!this.hasEffects()) {
            return;
        }

        for (Bonus2 effect : bonusEngine.getBonuses()) {
            if (!effect.hasDiceOfType(activity, "pgdice_last_power_consumed")) {
                continue;
            }

            this.containsPowerConsumed = true;

            if (!effect.isResolutionActive()) {
                continue;
            }

            this.containsPowerConsumedHidden = true;
            break;
        }
    }

    /**
     * Points the engine at the current keys, recomputes the detect flags from the bonuses, reloads
     * the rows and re-evaluates the bulk switch.
     */
    public void reloadEngine() {
        bonusEngine.setKeys(pgKey, pgEdition);
        this.detectClassLevelSlices();
        this.detectPowerConsumed();
        this.detectSlotConsumed();
        refreshAll();
        refreshToggle();
    }
    
    public CacheBonuses getBonusEngine() {
        return bonusEngine;
    }

    /**
     * Runs as the loader's transform step. Bonuses are split into two cursors by their third
     * display field and merged after the header rows, so the order is header, normal, then greyed.
     */
    public Cursor buildMergedCursor() {
        MatrixCursor cursorFG = new MatrixCursor(getSelectorColumns());
        MatrixCursor cursorDE = new MatrixCursor(getSelectorColumns());

        for (Bonus2 effect : getBonusEngine().getBonuses()) {
            // The row id is the bonus pg id; -1 switches to the bo id and clears lastUsedFlag for
            // this row.
            int id = effect.getBonusPgId();

            lastUsedFlag = true;

            if (id == -1) {
                id = effect.getBoId();
                lastUsedFlag = false;
            }

            // Index 1 is the row text, and index 2 holds the text "TRUE" (in any case) for a
            // greyed bonus.
            String[] displayFields = effect.buildDisplayParts(activity, allowEdit, allowUse);

            String text = displayFields[1];
            // The wand attribute is the fallback icon.
            int icon = effect.getRangeValueOr(R.attr.mio_attr_drawable_icon_wand);
            int color;
            MatrixCursor cursor;

            if (displayFields[2].equalsIgnoreCase("TRUE")) {
                color = Bonus2.getGreyColor();
                cursor = cursorDE;
            }
            else {
                color = effect.getDefaultColor();
                cursor = cursorFG;
            }

            String testoLaterale = null;

            // Side text: with use allowed, a warning string plus the level suffix when the bonus
            // has a warning; in a list allowing neither use nor edit, getTitleText, which is null
            // unless a subclass overrides it.
            if (allowUse) {
                Integer warning = effect.getWarningResource(false);

                if (warning != null) {
                    testoLaterale = getString3(warning) + effect.getLevelSuffix(activity);
                }
            }
            else if (!allowEdit) {
                testoLaterale = getTitleText();
            }

            // The extra warning becomes the secondary side text, or null.
            Integer extraWarning = effect.getExtraWarning();
            String testoLateraleSub = extraWarning == null ? null : getString3(extraWarning);
            Boolean btszViewToggleSwitch = null;
            boolean flag9 = false;

            // The switch column stays null, written as "null", unless editing is off and the bonus
            // is passive. It then holds allowUse, and flag9 is set only when the bonus can also be
            // activated.
            if (!allowEdit && effect.isPassiveMode()) {
                flag9 = allowUse && effect.hasActivations();
                btszViewToggleSwitch = allowUse;
            }

            boolean resolvable = effect.isAvailable();
            boolean hasFormula = effect.hasSpecialDice();
            int resolutionMode = effect.getResolutionMode();
            int indiceSuCacheBonus = effect.getCollectionIndex();
            int maxCaricheUse = effect.getDefaultLimit();
            String recycler_tipo_gruppo_o_figlio = effect.getStackLabel();

            // Charge buttons are offered only when use is allowed; partial use follows the bonus's
            // read-only state either way.
            boolean btszSelectToPrepareCharges = allowUse && effect.isModeThree();
            boolean btszSelectToUseCharges = allowUse && effect.isLocked();
            boolean btszSelectToUseAll = allowUse && effect.isAutoStacking();
            boolean btszPartialUse = effect.isReadOnly();
            // Reset is offered with use allowed when the bonus has no activations or is automatic.
            boolean fromRest = allowUse && (!effect.hasActivations() || effect.isAutomatic());
            // Passed as greyedOut, so every bonus row gets row type "3".
            boolean hasAccent = false;

            // Edit and remove both follow allowEdit, and availability fills the deselezionabile
            // slot.
            cursor.addRow(buildRowValues(
                    id, indiceSuCacheBonus, icon, color, maxCaricheUse, text, testoLaterale,
                    recycler_tipo_gruppo_o_figlio, testoLateraleSub,
                    allowEdit, allowEdit, btszSelectToPrepareCharges, btszSelectToUseCharges,
                    btszSelectToUseAll, btszPartialUse, btszViewToggleSwitch, flag9, fromRest,
                    hasAccent, resolvable, resolutionMode, effect.canStack(), hasFormula
            ));
        }

        // MergeCursor reads its parts in array order; rows added to headerCursor appear in every
        // rebuilt cursor.
        Cursor cursorHG = new MergeCursor(new Cursor[]{
                headerCursor, cursorFG, cursorDE });

        return cursorHG;
    }
    // [/data]
    
    // [ui]
    public int getPgKey() {
        return pgKey;
    }

    public int getPgEdition() {
        return pgEdition;
    }

    public RolePlayerActivity getActivity() {
        return activity;
    }
    
    /**
     * Chainable; the value is read again on each start or notify of the loader.
     */
    public BonusEngineList setLoaderUri(int loaderUri) {
        this.loaderUri = loaderUri;
        return this;
    }
    
    /**
     * Container for the configurator, looked up once in bindViews.
     */
    public View getConfiguratorView() {
        return configuratorView;
    }

    /**
     * Empty-state image: gone until markVisible. After that it is visible only when no selector,
     * no configurator and no bonuses are shown; otherwise it is invisible, so it keeps its layout
     * space.
     */
    private void updateLoadingState() {
        zenImageView.setVisibility(!listVisible ? View.GONE :
                (!isSelectorVisible() && !isConfiguratorShowing() && !hasEffects() ? View.VISIBLE : View.INVISIBLE));
    }
    
    /**
     * The first call builds the selector adapter and a two-column grid on the cursor filled by
     * reinitialize. Later calls rebuild the top-level rows and swap them in, so the selector opens
     * at the top level each time.
     */
    private void showSelector() {

        if (selectorAdapter == null) {
            selectorAdapter = new ProgressAdapter(activity, false, selectorCursor);
            selectorAdapter.setListener(new InventoryItemListener() {
                @Override
                public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
                    // Computed by the adapter for the tapped row and handed on as the locked flag.
                    boolean disabled = selectorAdapter.containsAllChildren(holder, ProgressAdapter.defaultMode);
                    long rawId;

                    // A row without a readable id is logged and ignored.
                    try {
                        rawId = selectorAdapter.getItemIdOf(holder);
                    }
                    catch (Exception e) {
                        AppUtils.logDebug("onRecyclerClick di adapterSelector in BonusEngineList non trova ID");
                        return;
                    }

                    // The long id is turned back into the string key used by the maps, e.g. -1
                    // becomes "-1".
                    selectBonusType("" + (int) rawId, disabled);
                }
                @Override
                public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
                    return false;
                }
                @Override
                public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder holder) {

                }
            });

            selectorRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
            selectorRecycler.setAdapter(selectorAdapter);
        }
        else {
            fillSelectorRows(null);
            selectorAdapter.swapCursor(selectorCursor,
                    false, true, false);
        }
        
        // Shown only after the cursor is in place; the listener is then told the selector opened,
        // and the empty-state image is re-evaluated.
        selectorRecycler.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onBonusOpened();
        }

        updateLoadingState();
    }
    
    /**
     * Returns false when the selector is not visible, which lets handleBackPress and
     * toggleSelector go on. Otherwise it empties the adapter and goes invisible at once, then gone
     * 100 ms later, so isSelectorVisible is already false while the view still holds its space.
     */
    private boolean hideSelectorIfShown() {
        if (!isSelectorVisible()) {
            return false;
        }
        
        selectorAdapter.swapCursor(null, false, true, false);
        selectorRecycler.setVisibility(View.INVISIBLE);

        updateLoadingState();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Failures of the delayed call are ignored.
                try {
                    selectorRecycler.setVisibility(View.GONE);
                } catch (Exception e) {
                    // nothing
                }
            }
        }, 100);

        return true;
    }
    
    /**
     * Only VISIBLE counts, so the INVISIBLE step of hideSelectorIfShown already reads as hidden.
     */
    private boolean isSelectorVisible() {
        return selectorRecycler.getVisibility() == View.VISIBLE;
    }
    
    private boolean isConfiguratorShowing() {
        return configurator != null && configurator.isContainerVisible();
    }
    
    /**
     * Builds a new configurator for the given type and bonus (null for a new one). Save-and-new is
     * hidden when the bonus is last in the list: with 3 bonuses, index 2 gives 3 <= 3 and hides
     * it, while index 1 gives 3 <= 2 and shows it; new bonuses show it.
     */
    private void openConfigurator(int type, Bonus2 e) {
        configurator = new EffectFactory().
                create(this, type, title, e);
        
        boolean isLastBonus = false;
        
        if (e != null && e.hasCollectionIndex()) {
            isLastBonus = bonusEngine.getBonuses().
                    size() <= (e.getCollectionIndex() + 1);
        }
        
        configurator.setSaveAndNewVisible(!isLastBonus);
        configurator.onBonusChosen(e);
    }
    
    /**
     * Reopens an existing bonus with its own type.
     */
    private void openConfiguratorFor(Bonus2 e) {
        this.openConfigurator(e.getBonusType(), e);
    }
    
    /**
     * Any failure, for example when no configurator exists yet, yields null, which saveState
     * stores and restoreState then skips.
     */
    private Bundle saveConfiguratorState() {
        try {
            return configurator.getBonusIfVisible().toBundle();
        }
        catch (Exception eee) {
            return null;
        }
    }
    
    private void closeConfigurator() {
        if (configurator != null) {
            configurator.dismissBonus(false);
        }
    }
    
    /**
     * Back handling: the selector closes first, then an open configurator; true means the press
     * was consumed.
     */
    public boolean handleBackPress() {
        if (hideSelectorIfShown()) {
            return true;
        }
        
        if (isConfiguratorShowing()) {
            configurator.dismissBonus(false);
            return true;
        }
        
        return false;
    }
    
    /**
     * Counts matching bonuses and returns true once the count reaches 2; active starts the count
     * at 1, so a single match then suffices. With manual and passive both false, the test is
     * isEligibleForActivation(false); manual uses isEligibleForActivation(true); passive also
     * needs a formula and activations. For example, active false with one match leaves the count
     * at 1 and returns false.
     */
    public boolean countMatchingEffects(boolean manual, boolean passive, boolean active) {
        int found = active ? 1 : 0;
        boolean status = false;

        if (this.hasEffects()) {
            for (Bonus2 e : bonusEngine.getBonuses()) {
                if ((!manual && !passive && e.isEligibleForActivation(false)) ||
                        (manual && e.isEligibleForActivation(true)) ||
                        (passive && e.isEligibleForActivation(false) && e.usesFormula() &&
                                e.hasActivations())
                        ) {
                    found ++;
                }

                if (found == 2) {
                    status = true;
                    break;
                }
            }
        }

        return status;
    }

    /**
     * True when at least one bonus is eligible for manual activation.
     */
    public boolean hasCountedEffectsA() {
        return countMatchingEffects(true, false, true);
    }

    /**
     * True when at least one eligible bonus uses a formula and has activations.
     */
    public boolean hasCountedEffectsB() {
        return countMatchingEffects(false, true, true);
    }

    /**
     * True as soon as one bonus has activation mode 3; null modes are skipped.
     */
    public boolean hasChargeEffect() {
        if (!this.hasEffects()) {
            return false;
        }

        for (Bonus2 e : bonusEngine.getBonuses()) {
            Integer activationMode = e.getActivationMode();
            if (activationMode != null && activationMode == 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * maxCount reaches 1 at the first available bonus and the loop stops there, so the result is
     * true when any bonus is available.
     */
    public boolean hasSingleSelection() {
        if (!this.hasEffects()) {
            return false;
        }
        
        int maxCount = 0;
        boolean status = false;
        
        for (Bonus2 e : bonusEngine.getBonuses()) {
            
            if (e.isAvailable()) {
                maxCount ++;
            }
            
            if (maxCount == 1) {
                status = true;
                break;
            }
        }
        
        return status;
    }
    
    /**
     * Zero when no engine exists yet, which lets hasEffects run before initialisation.
     */
    public int countEffects() {
        return bonusEngine == null ? 0 : bonusEngine.getBonusCount();
    }
    
    /**
     * Called with each loader result. The first result creates the adapter, its listener, the
     * staggered grid and any pending filter; later results only swap the cursor.
     */
    private void setupBonusAdapter(Cursor cursor) {
        
        if (bonusAdapter != null) {
            bonusAdapter.swapCursor(cursor,
                    false, true, false);
        }
         else {
            bonusAdapter = new BonusCursorAdapter(activity, false, cursor, initialFlag);

            if (autoExpand) {
                bonusAdapter.enableHeader(true);
            }
            
            bonusAdapter.setListener(new InventoryItemListener() {
                @Override
                public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {

                }
                @Override
                public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
                    return false;
                }
                @Override
                public void onItemBound(int action, View view, RecyclerEngine.RecyclerHolder holder) {
                    // The holder extras carry the bonus index in the engine and, as text, the
                    // number of charges to use, which defaults to 1.
                    int idx = holder.getExtraInt("index", -1);
                    Bonus2 effect = getBonusEngine().getBonus(idx);
                    int chargesToUse = AppUtils.parseIntOr(1, holder.getExtraString("cariche_res"));
                    // The first argument here is the adapter's action code, not a position.
                    dispatchAction(action, effect, chargesToUse);
                }
            });
            
            // The column count comes from getColumnCount, which subclasses may override.
            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(this.getColumnCount(), StaggeredGridLayoutManager.VERTICAL);

            // A filter set before the adapter existed is applied now; the loader is not refreshed,
            // because its result is being delivered.
            if (this.filterEnabled) {
                reloadBonusAdapter(false);
            }
            
            bonusRecycler.setLayoutManager(manager);
            bonusRecycler.setAdapter(bonusAdapter);

            // Nested scrolling is turned off only on API level 21 or higher.
            if (AppUtils.isApiAtLeast(21)) {
                bonusRecycler.setNestedScrollingEnabled(false);
            }
        }

        this.updateLoadingState();
    }

    /**
     * Routes a selector tap: "0" returns to the top level, a group id shows its children, and a
     * leaf opens its configurator or, when locked, a message; unknown ids do nothing. Only the
     * first two cases reach the cursor swap at the end. For example, "-2" shows "0", "6" and "7".
     */
    private void selectBonusType(String id, boolean disabled) {
        if (id.equals("0")) {
            fillSelectorRows(null);
        }
        else if (subtypeIds.containsKey(id)) {
            fillSelectorRows(id);
        }
        else if (effectTypeIds.containsKey(id)) {
            if (!disabled) {
                this.openConfigurator(effectTypeIds.get(id), null);
                return;
            }
            else {
                this.showToast(getString3(R.string.settings_nolicense_masseffects));

                return;
            }
        }
        else {
            return;
        }

        selectorAdapter.swapCursor(selectorCursor,
                false, true, false);
    }
    
    /**
     * Adds one selector row unless its hook hides it: "3" follows isLineSpacingEnabled, "8"
     * isSlotEnabled and "9" isSlotPageEnabled. Locked rows keep their title but get the no-license
     * description, "false" in the enabled column and a fixed badge.
     */
    private void addSelectorRow(String string) {
        if (selectorCursor == null) {
            return;
        }
        
        switch (string) {
            case "3":
                if (!this.isLineSpacingEnabled()) return;
                break;
            case "8":
                if (!this.isSlotEnabled()) return;
                break;
            case "9":
                if (!isSlotPageEnabled()) return;
                break;
        }
        
        boolean blocked = this.isLicenseLocked(string);
        
        // Values follow the column order set in resetSelectorCursor.
        selectorCursor.addRow(new String[] {
                string, getTitle(string), getDescription(string, blocked), "" + (!blocked),
                getIconAttrId(string, blocked), getDescAttrId(string, blocked)
        });
    }
    
    /**
     * A null or unknown group falls back to defaultIds.
     */
    private void fillSelectorRows(String group) {
        resetSelectorCursor();
        
        for (String id : group == null || !subtypeIds.containsKey(group) ?
                defaultIds : subtypeIds.get(group)) {
            this.addSelectorRow(id);
        }
    }
    
    /**
     * Closes the previous cursor, if it is still open, before replacing it with an empty one.
     */
    private void resetSelectorCursor() {
        if (selectorCursor != null && !selectorCursor.isClosed()) {
            selectorCursor.close();
        }

        selectorCursor = new MatrixCursor(new String[] {
                "_id", "title", "subtitle", "enabled",
                "img1AttrId", "img2AttrId"
        });
    }
    
    /**
     * Main icon attribute as text, or "null" for an id with no entry.
     */
    private String getIconAttrId(String id, boolean blocked) {
        String value;

        try {
            value = "" + iconResByType.get(id)[0];
        }
        catch (Exception e) {
            value = "null";
        }

        return value;
    }

    /**
     * Locked rows get a fixed numeric attribute value; otherwise the badge attribute as text, or
     * "null" when absent.
     */
    private String getDescAttrId(String id, boolean blocked) {
        if (blocked) {
            return "2130969480";
        }

        String value;

        try {
            value = "" + iconResByType.get(id)[1];
        }
        catch (Exception e) {
            value = "null";
        }

        return value;
    }
    
    /**
     * True only for "4", "5" and "7" while the activity reports no full purchase.
     */
    private boolean isLicenseLocked(String group) {
         return fixedIds.contains(group) && !activity.hasFullPurchase();
    }
    
    /**
     * Missing ids and null title slots both end in the catch and give an empty string.
     */
    private String getTitle(String id) {
        String value;
        
        try {
            value = activity.getString(stringResByType.get(id)[0]);
        }
        catch (Exception e) {
            value = "";
        }
        
        return value;
    }
    
    /**
     * Locked rows show the no-license text in place of the description.
     */
    private String getDescription(String id, boolean blocked) {
        if (blocked) {
            return activity.getString(R.string.settings_nolicense_masseffects);
        }
        
        String value;
        
        try {
            value = activity.getString(stringResByType.get(id)[1]);
        }
        catch (Exception e) {
            value = "";
        }
        
        return value;
    }
    
    // ### altro
    public ParamStore buildRequestParams(boolean usableOnly, boolean levelDependent) {
        ParamStore params = new ParamStore();
        
        for (Bonus2 e : bonusEngine.getBonuses()) {

            boolean globalLevelDependent = levelDependent && e.getClassLevel() != - 1;

            if (usableOnly) {

                if (!e.isResolutionModeTwo()) {
                    continue;
                }
            }
            
            DiceFormula f = e.getLinkedFormula();
            
            if (f == null) {
                continue;
            }
            
            params = params.mergeFrom(f.collectSlices(activity, globalLevelDependent));
        }
        
        return params;
    }

    /**
     * Needs the bonus adapter, which exists only after the first loader result. Returns "" when
     * nothing is selected; otherwise the ids joined, or their names from the database when
     * resolveNames is set.
     */
    public String getSelectedIdsText(boolean resolveNames) {
        ArrayList list = bonusAdapter.getSelectedIds();

        if (list != null && list.size() != 0) {
            if (resolveNames) {
                return CharacterDatabase.getInstance(getActivity()).joinNames(list, "BonusPersonaggi", "BonusMalus");
            }

            return AppUtils.joinIntList(list);
        }

        return "";
    }
    
    /**
     * Builds one 25-value row. MatrixCursor.addRow assigns values by position, so the array must
     * keep the length and order of getSelectorColumns. greyedOut is not stored as such; it picks
     * the last value, "0" for true and "3" for false.
     */
    public String[] buildRowValues(
            
            int id, int indiceSuCacheBonus, int resIdIcona, int colore, int maxCaricheUse,
            String testo, String testoLaterale, String recycler_tipo_gruppo_o_figlio, String testoLateraleSub,
            boolean btszEdit, boolean btszRemove, boolean btszSelectToPrepareCharges,
            boolean btszSelectToUseCharges, boolean btszSelectToUseAll,
            boolean btszPartialUse, Boolean btszViewToggleSwitch, boolean btszViewToggle,
            boolean btszResetCharges, boolean greyedOut, boolean deselezionabile, int resolMode,
            boolean canStack, boolean haFormulaConDatiVarianti
            
            ) {
        
        String rowType = greyedOut ? "0" : "3";

        // stesso ordine delle colonne di getSelectorColumns()
        String[] toInsert = new String[] {
                "" + id,
                "" + indiceSuCacheBonus,
                "" + resIdIcona,
                "" + colore,
                "" + maxCaricheUse,
                "" + allowUse,
                "" + allowEdit,
                testo,
                testoLaterale,
                recycler_tipo_gruppo_o_figlio,
                testoLateraleSub,
                "" + btszEdit,
                "" + btszRemove,
                "" + btszSelectToPrepareCharges,
                "" + btszSelectToUseCharges,
                "" + btszSelectToUseAll,
                "" + btszPartialUse,
                "" + btszViewToggleSwitch,
                "" + btszViewToggle,
                "" + btszResetCharges,
                "" + deselezionabile,
                "" + resolMode,
                "" + canStack,
                "" + haFormulaConDatiVarianti,
                rowType
        };
        
        
        return toInsert;
    }
    
    // [interactions]
    private TrackedItem deactivateEffect(Bonus2 e) {

        TrackedItem tag = e.deactivate(getActivity());

        refreshToggle();
        refreshAll();
        return tag;
    }

    /**
     * Parameters start from getDefaultId; passing refresh as false lets a caller batch changes
     * before a single refresh.
     */
    private TrackedItem activateEffect(Bonus2 e, boolean refresh, boolean isAutomatic) {

        ParamStore params = new ParamStore(getDefaultId(), getActivity());
        TrackedItem tag = e.activate(getActivity(), params, isAutomatic);

        if (refresh) {
            refreshToggle();
            refreshAll();
        }

        return tag;
    }

    /**
     * Refreshes the list but, unlike deactivateEffect, not the toggle.
     */
    private TrackedItem rechargeEffect(Bonus2 e) {

        TrackedItem tag = e.recharge(getActivity());

        refreshAll();
        return tag;
    }

    /**
     * Spends charges for the character key; a blank bonus name falls back to the listener's list
     * title, which is null without a listener.
     */
    private TrackedItem useEffectCharges(Bonus2 effect, int selectedNumber, boolean refresh) {
        String title = effect.getName();
        TrackedItem result = null;

        if (!AppUtils.hasNonBlankText(title)) {
            title = this.getSelectorTitle();
        }

        ParamStore params = new ParamStore(getDefaultId(), getActivity());
        result = effect.spendOn(getActivity(), getPgKey(),
                selectedNumber, params, title);

        if (refresh) {
            refreshToggle();
            refreshAll();
        }

        return result;
    }

    /**
     * Shows the id text of each non-null item, through the engine when one is given, or as a short
     * snackbar on the activity otherwise. Returns true if at least one item was shown; null or
     * all-null arrays return false.
     */
    public static boolean showResultsOrToast(BonusEngineList engine, Activity activity, TrackedItem[] tags) {

        if (tags == null) {
            return false;
        }

        boolean status = false;

        for (TrackedItem tag : tags) {

            if (tag == null) {
                continue;
            }

            String msg = tag.getId();

            if (engine != null) {
                engine.showToast(msg);
            }
            else {
                AppUtils.showSnackbarShort(activity, msg, false);
            }

            status = true;
        }

        return status;
    }

    /**
     * Asks for a number of charges and sends it back through dispatchAction as a single use, so
     * both paths share useEffectCharges. Stackable bonuses get the charge-specific title and text.
     */
    private void showMultiUseDialog(final Bonus2 e) {
        final int defaultCharges = e.getDefaultLimit();

        String title = getString3(R.string.dialog_use_multiple_title);
        String text = getString3(R.string.dialog_use_multiple_text);

        if (e.canStack()) {
            title = getString3(R.string.dialog_effect_multiple_charges_title);
            text = getString3(R.string.dialog_effect_multiple_charges_text);
        }

        ConfirmDialog.showNumberDialog(new ConfirmDialog.DialogListener() {
                                     @Override
                                     public boolean onDialogResult(int resultCode, int actionId, Bundle params, Dialog d) {
                                         int nCaricheDaUtilizzare = params.getInt("selectedNumber");
                                         dispatchAction(BonusCursorAdapter.ACTION_USE, e, nCaricheDaUtilizzare);
                                         return true;
                                     }
                                 }, getActivity(), title, text, true,
                false, 1, defaultCharges, 1,
                    getString3(R.string.ok), R.style.Tasto_blu_pieno);
    }

    /**
     * Configure acts as a toggle: an open configurator is closed; otherwise this bonus's
     * configurator opens.
     */
    private void handleSelection(Bonus2 e) {

        if (e == null) {
            return;
        }

        if (this.isConfiguratorShowing()) {
            this.closeConfigurator();
        }
        else {
            this.openConfiguratorFor(e);
        }
    }

    /**
     * Single entry for row actions and internal codes. Only use, activate, recharge and deactivate
     * produce an item; code 9 closes the configurator, and other codes, such as 10 and 11 from
     * switchEffectsAction, change nothing here. Every call then shows any result and reports to
     * the listener.
     */
    public void dispatchAction(int action, Bonus2 e, int nCaricheDaUtilizzare) {

        TrackedItem tag = null;

        switch (action) {
            case BonusCursorAdapter.ACTION_USE:
                tag = useEffectCharges(e, nCaricheDaUtilizzare, true);
                break;
            case BonusCursorAdapter.ACTION_ACTIVATE:
                tag = activateEffect(e, true, true);
                break;
            case BonusCursorAdapter.ACTION_RECHARGE:
                tag = rechargeEffect(e);
                break;
            case BonusCursorAdapter.ACTION_DEACTIVATE:
                tag = deactivateEffect(e);
                break;
            case BonusCursorAdapter.ACTION_OPEN:
                handleLinkClick(e);
                break;
            case BonusCursorAdapter.ACTION_CONFIGURE:
                handleSelection(e);
                break;
            case BonusCursorAdapter.ACTION_REMOVE:
                removeEffectRow(e);
                break;
            case BonusCursorAdapter.ACTION_USE_MULTIPLE:
                showMultiUseDialog(e);
                break;
            case 9:
                if (this.isConfiguratorShowing()) {
                    this.closeConfigurator();
                }
                break;
        }

        // Does nothing unless there is both a bonus and an item.
        this.showRollResult(tag, e);

        if (this.getListener() != null) {
            this.getListener().onBonusChanged(e, action, tag);
        }
    }

    /**
     * Opens the content a bonus points to. Its key must give a number other than -1; otherwise a
     * bug report with the id, type and key is filed. Type 4 opens a spell and type 3 a feat
     * summary; other types do nothing.
     */
    private void handleLinkClick(Bonus2 effect) {
        int linkedId = AppUtils.parseIntOr(-1, effect.getBonusKey());

        if (linkedId == -1) {
            AppUtils.reportBug(getActivity(), 26,
                    effect.getStandaloneId() + " || " + effect.getBonusType() + " || " + effect.getBonusKey());
            return;
        }

        int type = effect.getBonusType();

        switch (type) {
            case 4:
                SpellsActivity.openSpellDetail(getActivity(), linkedId, null, false);
                break;
            case 3:
                new FeatViewDialog().newSummaryDialog(getActivity().
                                getSupportFragmentManager(), this.getPgKey(), this.getPgEdition(),
                        linkedId);
                break;
        }
    }

    /**
     * Removes the bonus at its index in the engine and reloads the rows; the bulk switch is left
     * as it is.
     */
    private void removeEffectRow(Bonus2 e) {
        bonusEngine.removeBonus(e.getCollectionIndex());
        refreshAll();
    }

    /**
     * The item's id is the message and its level a source id. A level of -1 shows a plain
     * snackbar; any other value adds a roll action that rolls that source for the character and
     * shares the result with the party. Blank messages show nothing.
     */
    private void showRollResult(TrackedItem tag, Bonus2 effect) {
        if (effect == null || tag == null) {
            return;
        }

        String title = tag.getNote();
        String text = tag.getId();
        int sourceId = tag.getLevel();

        if (AppUtils.hasNonBlankText(text)) {
            if (sourceId != -1) {
                this.showMessageDialog(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // The roll target is the bonus's class level, or
                                               // getDefaultId when it has none.
                                               ParamStore params = new ParamStore(getRollTargetId(effect),
                                                       getActivity());
                                               DiceResult stat = DiceRollFactory.
                                                       rollFromCursor(getActivity(), getPgKey(), sourceId, null, params);
                                               getActivity().sharePartyRoll(effect.getBonusType(), tag.getName(),
                                                       stat.getDisplayLabel(), stat.getText());
                                           }
                                       }, text, getString3(R.string.roll), 1,
                        300, activity.getResources().getColor(R.color.sfondoInventory));
            }
            else {
                this.showToast(text);
            }
        }

    }

    /**
     * Null gives 0, and a class level of -1 gives getDefaultId (-1 unless overridden); otherwise
     * the class level is used, e.g. 5 gives 5.
     */
    public int getRollTargetId(Bonus2 effect) {
        if (effect == null) {
            return 0;
        }

        int targetSlotId = effect.getClassLevel();

        return targetSlotId == -1 ? this.getDefaultId() : targetSlotId;
    }

    /**
     * While a dialog is showing, it hosts the snackbar so the message appears above it; otherwise
     * the activity shows it.
     */
    private void showMessageDialog(View.OnClickListener clickListener, String message, String action, int duration, int priority, int backgroundColor) {
        if (this.isDialogShowing()) {
            AppUtils.showDialogSnackbar(dialog, message, duration,
                    priority, action, backgroundColor, clickListener, false);

        }
        else {
            AppUtils.showSnackbar(getActivity(), null, message, duration, priority,
                    action, backgroundColor, clickListener, false);
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * A snackbar with no action and with zero duration, priority and colour.
     */
    private void showToast(String message) {
        showMessageDialog(null, message, null, 0, 0, 0);
    }

    /**
     * The first call starts the loader; later calls only notify it, and its next result swaps the
     * adapter cursor.
     */
    private void refreshAll() {
        if (!loaderStarted) {
            startSelectorLoader();
            loaderStarted = true;
        }
        else {
            reloadLoader();
        }
    }

    /**
     * Arguments can be reset only once a result has delivered the loader; the notify for loaderUri
     * is sent either way.
     */
    private void reloadLoader() {
        SourcesLoader loader = cursorLoaderHelper;

        if (loader != null) {
            loader.setArgs(buildSelectorArgs());
        }

        SourcesLoader.notifySlots(getActivity(), loaderUri);
    }

    /**
     * Hides the keyboard in the dialog when it is showing, otherwise in the activity.
     */
    private void refreshDialog() {
        if (this.isDialogShowing()) {
            KeyboardLayoutListener.hideDialogKeyboard(dialog);
        }
        else {
            KeyboardLayoutListener.hideKeyboard(getActivity(), bonusRecycler);
        }
    }

    /**
     * true covers the list with the overlay and shows the row, while the switch is hidden,
     * disabled and stripped of listeners so it cannot fire again during the bulk change. false
     * removes the overlay and row and re-enables the switch without reattaching its listener,
     * which refreshToggle does.
     */
    private void setToggleVisible(boolean forceHide) {
        if (forceHide) {
            loadingOverlay.setVisibility(View.VISIBLE);

            if (toggleRow != null) {
                toggleRow.setVisibility(View.VISIBLE);
            }

            if (toggleSwitch != null) {
                toggleSwitch.setVisibility(View.INVISIBLE);
                toggleSwitch.setClickable(false);
                toggleSwitch.setFocusable(false);
                toggleSwitch.setOnClickListener(null);
                toggleSwitch.setOnCheckedChangeListener(null);
            }
        }
        else {
            loadingOverlay.setVisibility(View.GONE);

            if (toggleRow != null) {
                toggleRow.setVisibility(View.GONE);
            }

            if (toggleSwitch != null) {
                toggleSwitch.setClickable(true);
                toggleSwitch.setFocusable(true);
            }
        }
    }

    /**
     * Resolves every bonus at once (the engine receives !active), reloads the rows and reports
     * code 10 right away. 200 ms later it refreshes the switch, shows the returned messages and
     * reports code 11, so the listener sees 10 before 11.
     */
    private void switchEffectsAction(final boolean active) {
        ParamStore params = new ParamStore(this.getDefaultId(), this.getActivity());

        final TrackedItem[] tags = getBonusEngine().resolveBonuses(!active,
                getPgKey(), 1, params, getSelectorTitle(), false, null);
        refreshAll();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Errors in the delayed step are logged and then dropped.
                try {
                    BonusEngineList.this.refreshToggle();
                    showResultsOrToast(BonusEngineList.this, getActivity(), tags);

                    dispatchAction(11, null, 0);
                }
                catch (Exception e) {
                    AppUtils.logDebug("BonusEngineList.tastoSwitchaEffetti() ERRORE " + e.getMessage());
                }
            }
        }, 200);

        dispatchAction(10, null, 0);
    }

    /**
     * Add button handler: closes the selector if it is shown, otherwise opens it.
     */
    private void toggleSelector() {
        if (this.hideSelectorIfShown()) {
            return;
        }

        this.showSelector();
    }

    /**
     * Title used when charges are spent and for bulk resolution; null without a listener.
     */
    public String getSelectorTitle() {
        return this.getListener() == null ? null : this.getListener().getListTitle();
    }

    /**
     * Default target id for parameter stores and rolls; subclasses may return another value.
     */
    public int getDefaultId() {
        return -1;
    }

    /**
     * With filterIncluded, the engine's bonus ids chosen by filterExclusive go in as the excluded
     * list; otherwise that list is null. filterIds is passed alongside. includeSources also
     * reloads the rows. Needs the adapter.
     */
    private void reloadBonusAdapter(boolean includeSources) {

        ArrayList<Integer> excludedIds = this.filterIncluded ? this.bonusEngine.getBonusIds(filterExclusive) : null;

        bonusAdapter.setSelectionWithExcluded(null, excludedIds, filterIds);

        if (includeSources) {
            this.refreshAll();
        }
    }

    /**
     * The add button is shown only when editing is allowed and addButtonShown is true; a null
     * value leaves the button as it is.
     */
    private void setSecondaryVisibility(Boolean addButtonShown, Boolean addButtonEnabled,
                                Boolean addButtonFading, Boolean multiUseButtonShown) {

        if (addButtonShown != null) {
            if (!this.isEditAllowed() || !addButtonShown) {
                addButton.setVisibility(View.GONE);
            }
            else {
                addButton.setVisibility(View.VISIBLE);
            }
        }

    }

    private String getString3(int resId) {
        return getActivity().getString(resId);
    }

    /**
     * Set in the constructor from the activity.
     */
    private LayoutInflater layoutInflater;
    
    /**
     * Looks up the child views once; the layout must contain all six ids.
     */
    private void bindViews(View baseView) {

        rootView = baseView;
        bonusRecycler = baseView.findViewById(R.id.lista_bonus);
        addButton = baseView.findViewById(R.id.btnBonusAdd);
        configuratorView = baseView.findViewById(R.id.bonusConfigurator);
        zenImageView = baseView.findViewById(R.id.zenImgBonus);
        selectorRecycler = baseView.findViewById(R.id.recycler_bonuses_selector);
        loadingOverlay = baseView.findViewById(R.id.bonus_list_loading_overlay);
    }

    /**
     * Runs on every reinitialize; the new click listener replaces the previous one and opens or
     * closes the selector.
     */
    private void setupAddButton() {
        this.setSecondaryVisibility(this.isEditAllowed(), null, null, null);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelector();
            }
        });
    }

    // flags
    public boolean isUseAllowed() {
        return allowUse;
    }
    
    public boolean isEditAllowed() { return allowEdit; }
    
    /**
     * Rebuilds the bulk switch. The overlay is cleared first, and the listener is detached so that
     * setChecked below does not start a bulk change. The switch is shown only when use is allowed
     * and at least two bonuses are eligible for activation; its checked state says whether any
     * eligible bonus uses a formula and has activations.
     */
    void refreshToggle() {

        this.setToggleVisible(false);

        if (this.toggleSwitch == null) {
            return;
        }

        this.toggleSwitch.setOnCheckedChangeListener(null);

        if (this.isUseAllowed() && this.countMatchingEffects(false, false, false)) {
            toggleSwitch.setVisibility(View.VISIBLE);
            toggleSwitch.setChecked(hasCountedEffectsB());

            // A user change covers the list, then resolves all bonuses after 150 ms; e.g.
            // switching on passes false to switchEffectsAction, which hands true to
            // resolveBonuses.
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    BonusEngineList.this.setToggleVisible(true);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            switchEffectsAction(!isChecked);
                        }
                    }, 150);
                }
            });

        }
        else {
            toggleSwitch.setVisibility(View.GONE);
        }

    }

    /**
     * Attaches the switch and its row; chainable. The switch is set up now only when isUsable is
     * true, otherwise at the next refreshToggle.
     */
    public BonusEngineList bindToggle(SwitchCompat toggle, View row, boolean isUsable) {
        this.toggleSwitch = toggle;
        this.toggleRow = row;

        if (isUsable) {
            this.refreshToggle();
        }

        return this;
    }

    /**
     * Static because the constructor needs it for headerCursor; each call returns a fresh array of
     * 25 names.
     */
    public static String[] getSelectorColumns() {
        return new String[] {
                "_id",
                "indexSuCacheBonus",
                "resIdIcona",
                "colore",
                "maxCaricheUse",
                "allowUse",
                "allowEdit",
                "testo",
                "testoCoperto",
                "testoLaterale",
                "testoLateraleSub",
                "btnEdit",
                "btnDelete",
                "btnUse",
                "btnRecharge",
                "btnReset",
                "btnOpenContent",
                "btnTogglePresence",
                "btnToggleStatus",
                "greyedOut",
                "deselezionabile",
                "resolMode",
                "isGestibileConCariche",
                "haFormulaConDatiVarianti",
                "recycler_tipo_gruppo_o_figlio"
        };
    }
    
    /**
     * Adds a row that is not a bonus, ahead of all bonus rows. Keys count down from 0 with each
     * header (0, -1, -2). typeId fills the icon slot and resId the colour slot of buildRowValues;
     * the row appears in the next merged cursor.
     */
    public void addHeaderRow(int typeId, int resId, String text) {
        // riga vuota (header)

        int virtualKey = headerCursor.getCount() * -1;

        headerCursor.addRow(buildRowValues(
                virtualKey, 0, typeId, resId, 0,
                text, null, null,
                null, false, false, false,
                false, false, false,
                null, false, this.isUseAllowed(), false,
                false, -1, false,
                false
        ));
    }
    
    public boolean canShowDialog() {
        return true;
    }

    /**
     * When false, the "8" selector row is left out.
     */
    public boolean isSlotEnabled() { return true; }
    
    /**
     * When false, the "9" selector row is left out.
     */
    public boolean isSlotPageEnabled() { return true; }
    
    /**
     * When false, the "3" selector row is left out.
     */
    public boolean isLineSpacingEnabled() { return true; }
    
    public int getDefaultSpan() { return 0; }
    
    /**
     * Span count of the staggered list, read from an integer resource.
     */
    public int getColumnCount() {
        return getActivity().getResources().getInteger(
                R.integer.span_colonne_effects);
    }

    public int getReducedColumnCount() {
        return getActivity().getResources().getInteger(
                R.integer.span_colonne_effects_ridotto);
    }

    public boolean isTrue() { return true; }

    public boolean isEnabledFlag() { return true; }

    public boolean isEnabled() { return true; }

    public boolean isDetailed() { return false; }

    public boolean isSelectable() { return true; }

    public boolean isEditable() { return true; }

    public boolean isHeaderItem() { return false; }

    public boolean isResolutionEnabled() { return true; }

    /** Activation type the configurator starts from; -1 leaves the choice to the fixed priority. */
    public int getDefaultActivationType() { return -1; }
    
    /**
     * Side text for rows in a list that allows neither use nor edit; null by default.
     */
    public String getTitleText() {
        return null;
    }
    
    // filtri
    public void setFilter(boolean include, boolean exclusive, int... filteredIds) {
        // Records the filter and, once the adapter exists, applies it and reloads the rows; before
        // that, setupBonusAdapter applies it on creation. filteredIds is stored as given.
        this.filterEnabled = true;
        this.filterExclusive = exclusive;
        this.filterIncluded = include;
        this.filterIds = filteredIds;

        if (this.bonusAdapter != null) {
            this.reloadBonusAdapter(true);
        }
    }

    /**
     * Captures the keys, permissions, loader id, the engine's bonuses and the open configurator's
     * bonus (null when there is none); needs an engine.
     */
    public Bundle saveState() {
        Bundle toReturn = new Bundle();

        toReturn.putInt("chiavePg", pgKey);
        toReturn.putInt("edizionePg", pgEdition);
        toReturn.putInt("loaderURI", loaderUri);
        toReturn.putBoolean("allowEdit", allowEdit);
        toReturn.putBoolean("allowUse", allowUse);
        toReturn.putBundle("statoLista", bonusEngine.toBundle());
        toReturn.putBundle("statoConfiguratorBonusSottostante", saveConfiguratorState());

        return toReturn;
    }


    /**
     * Restores the list opacity lowered in onRemove, shows the add button again if editing is
     * allowed and re-evaluates the empty-state image.
     */
    @Override
    public void onCancel() {
        this.bonusRecycler.setAlpha(1);
        this.setSecondaryVisibility(true, false, false, false);
        this.updateLoadingState();
    }

    /**
     * Passes configurator messages on to the listener, if there is one.
     */
    @Override
    public void onFilter(String filter) {
        if (listener != null) {
            listener.onBonusMessage(filter);
        }
    }

    /**
     * Appends a bonus from the configurator. Instances of the three listed classes unlock one
     * achievement, and a count above 2 (from the third bonus on) unlocks another. The rows then
     * reload, the keyboard hides and the listener gets code 12.
     */
    @Override
    public void onAdd(Bonus2 bonus) {
        this.bonusEngine.addBonus(bonus);
        boolean statRoll = bonus instanceof PowerCostMatcher || bonus instanceof AbilityStatPicker ||
                bonus instanceof PaletteYellowItem;

        if (statRoll) {
            AchievementsEngine.unlockWithDefaultDelay(activity, R.string.achievement_id_effects_mass);
        }

        boolean magicMinding = this.bonusEngine.getBonusCount() > 2;

        if (magicMinding) {
            AchievementsEngine.unlockWithDefaultDelay(activity, R.string.achievement_id_effects);
        }

        this.refreshAll();

        this.refreshDialog();

        if (this.listener != null) {
            this.listener.onBonusChanged(bonus, 12, null);
        }
    }

    @Override
    public void onSelectionChanged(Bonus2 bonus, boolean navigate) {
        // 1. aggiorna il valore nel datastore
        // 2. refresh
        // 3. apri l'eventuale prossimo elemento della lista
        int targetIndex = bonus.getCollectionIndex();
        // Replaces in place at the bonus's own index, so the index must still be valid in the
        // engine.
        this.bonusEngine.replaceBonus(targetIndex, bonus);

        this.refreshAll();

        this.refreshDialog();

        if (this.listener != null) {
            this.listener.onBonusChanged(bonus, 12, null);
        }

        // With navigate set, the bonus after targetIndex opens in a fresh configurator if the
        // engine returns one; e.g. saving index 2 opens index 3.
        if (navigate) {
            Bonus2 next = this.bonusEngine.getBonus(targetIndex + 1);

            if (next != null) {
                this.openConfiguratorFor(next);
            }
        }
    }

    @Override
    public void onRemove(Bonus2 bonus) {
        // Dims the list to 40 %, closes the selector, hides the add button and notifies the
        // listener; onCancel restores the opacity and the button.
        this.bonusRecycler.setAlpha(0.4f);
        this.hideSelectorIfShown();

        boolean isEditing = bonus != null && bonus.getCollectionIndex() != -1;
        this.setSecondaryVisibility(false, true, true, isEditing);

        if (listener != null) {
            this.listener.onBonusDismissed();
        }

        this.updateLoadingState();
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onValueSet(int intId, Integer classLevel, DiceFormula formula) {
        // Relays to the callback given to the constructor, if there is one.
        if (valueCallback != null) {
            valueCallback.onValueSet(intId, classLevel, formula);
        }
    }


    /**
     * true asks whether a power-consumed bonus with active resolution was found, false whether any
     * power-consumed bonus was found.
     */
    public boolean isPowerConsumed(boolean hasActivations) {
        return hasActivations ? containsPowerConsumedHidden : containsPowerConsumed;
    }

    /**
     * true asks whether a slot-consumed bonus with active resolution was found, false whether any
     * slot-consumed bonus was found.
     */
    public boolean isSlotConsumed(boolean hasActivations) {
        return hasActivations ? containsSlotConsumedHidden : containsSlotConsumed;
    }

    public BonusListener getListener() {
        return listener;
    }
}
