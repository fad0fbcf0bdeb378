/*
 * Drives a dice-formula keypad. Tabs of dice, digit and character-sheet variable buttons, plus an
 * operator column, edit a DiceFormula whose slices appear in a horizontal strip. Button lists are
 * built as MatrixCursors by static builders that read only a Bundle snapshot of panel state. Two
 * SourcesLoaders (ids 41 and 42) deliver these cursors to grid adapters, and restarting a loader
 * with fresh args is how a tab or operator change reaches the buttons. Presses decode numeric row
 * ids into a category and an index, append or merge slices, and then refreshPanel redraws the
 * strip and reports to the ValueCallback. An overlay editor, opened from a slice or from the
 * formula tab, edits cap, floor and condition on rollable slices or deletes a slice, and it dims
 * the panel while open.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

class DicePanel {

    /**
     * Sheet variable keys offered on the variables tab when listVariant is anything but 1. A key's
     * position becomes its button id as 9300 followed by the position, so strength at position 13
     * gives 930013. applyKey maps that index back through the same list, so both sides must read
     * one list in one order.
     */
    public static final ArrayList ATTRIBUTE_KEYS = new ArrayList() {{
        add("initiative");
        add("baseattack_max");
        add("baseattack_min");
        add("modifiedattack_max");
        add("modifiedattack_min");
        add("life");
        add("current_life");
        add("modifiedcurrentlife");
        add("power");
        add("current_power");
        add("modifiedcurrentpower");
        add("exp_cur");
        add("exp_max");
        add("strength");
        add("dexterity");
        add("constitution");
        add("intelligence");
        add("wisdom");
        add("charisma");
        add("nominal_strength");
        add("nominal_dexterity");
        add("nominal_constitution");
        add("nominal_intelligence");
        add("nominal_wisdom");
        add("nominal_charisma");
        add("armor_class");
        add("fortitude");
        add("reflex");
        add("will");
        add("spell_resist");
        add("pgdice_last_spell_level");
        add("pgdice_last_power_cost");
        add("pgdice_last_power_consumed");
    }};

    /**
     * Variant used when listVariant is 1. Compared with ATTRIBUTE_KEYS it adds proficiency, the
     * six ability saves and pgdice_last_spell_slot, and it drops the four attack keys, fortitude,
     * reflex, will and spell_resist.
     */
    public static final ArrayList ALT_ATTRIBUTE_KEYS = new ArrayList() {{
        add("proficiency");
        add("initiative");
        add("life");
        add("current_life");
        add("modifiedcurrentlife");
        add("power");
        add("current_power");
        add("modifiedcurrentpower");
        add("exp_cur");
        add("exp_max");
        add("strength");
        add("dexterity");
        add("constitution");
        add("intelligence");
        add("wisdom");
        add("charisma");
        add("nominal_strength");
        add("nominal_dexterity");
        add("nominal_constitution");
        add("nominal_intelligence");
        add("nominal_wisdom");
        add("nominal_charisma");
        add("armor_class");
        add("strength_save");
        add("dexterity_save");
        add("constitution_save");
        add("intelligence_save");
        add("wisdom_save");
        add("charisma_save");
        add("pgdice_last_spell_level");
        add("pgdice_last_spell_slot");
        add("pgdice_last_power_cost");
        add("pgdice_last_power_consumed");
    }};

    /**
     * Maps each key to the section it is listed under in buildSliceCursor, and a key absent here
     * stays in the current section. In both lists the keys of one section sit next to each other,
     * so each section gets exactly one header; an interleaved order would repeat headers.
     */
    public static final HashMap FIELD_GROUPS = new HashMap() {{
        put("proficiency", 1);
        put("initiative", 1);
        put("baseattack_max", 1);
        put("baseattack_min", 1);
        put("modifiedattack_max", 1);
        put("modifiedattack_min", 1);
        put("life", 2);
        put("current_life", 2);
        put("modifiedcurrentlife", 2);
        put("power", 2);
        put("current_power", 2);
        put("modifiedcurrentpower", 2);
        put("exp_cur", 2);
        put("exp_max", 2);
        put("strength", 3);
        put("dexterity", 3);
        put("constitution", 3);
        put("intelligence", 3);
        put("wisdom", 3);
        put("charisma", 3);
        put("nominal_strength", 4);
        put("nominal_dexterity", 4);
        put("nominal_constitution", 4);
        put("nominal_intelligence", 4);
        put("nominal_wisdom", 4);
        put("nominal_charisma", 4);
        put("fortitude", 5);
        put("reflex", 5);
        put("will", 5);
        put("strength_save", 5);
        put("dexterity_save", 5);
        put("constitution_save", 5);
        put("intelligence_save", 5);
        put("wisdom_save", 5);
        put("charisma_save", 5);
        put("armor_class", 5);
        put("spell_resist", 5);
        put("pgdice_last_spell_level", 6);
        put("pgdice_last_spell_slot", 6);
        put("pgdice_last_power_cost", 6);
        put("pgdice_last_power_consumed", 6);
    }};

    /**
     * Maps a section number to a pair of resource ids: the header title string and a theme
     * attribute whose integer is written as text into the img column. Every value used in
     * FIELD_GROUPS has an entry here, which matters because addGroupHeader indexes the array
     * without a null check.
     */
    public static final HashMap GROUP_HEADERS = new HashMap() {{
        put(1, new int[]{R.string.main, R.attr.mio_attr_drawable_icon_sheet});
        put(2, new int[]{R.string.consumable_points, R.attr.mio_attr_drawable_icon_sheet_main});
        put(3, new int[]{R.string.stats, R.attr.mio_attr_drawable_icon_sheet_stats});
        put(4, new int[]{R.string.stats_nominal, R.attr.mio_attr_drawable_icon_sheet_stats});
        put(5, new int[]{R.string.defense_and_saves, R.attr.mio_attr_drawable_icon_shield});
        put(6, new int[]{R.string.dice_section_spellcasting, R.attr.mio_attr_drawable_icon_spell});
    }};

    private AppCompatActivity activity;
    /**
     * Chooses the key list through getKeyList: 1 picks ALT_ATTRIBUTE_KEYS, and any other value
     * picks ATTRIBUTE_KEYS.
     */
    private int listVariant;

    private Dialog dialog;
    private View rootView;

    private boolean diceEnabled;
    private boolean numbersEnabled;
    private boolean variablesEnabled;
    private String formulaTitle;
    private boolean sliceSelectable;
    /**
     * True only on tablets at Lollipop or later. It gives both loaders a 500 ms first delay.
     */
    private boolean animationsEnabled;
    /**
     * Set from the first onResult of loader 41 (loader 42 for operatorLoader). While it is null,
     * restart calls start a new loader instead of pushing new args.
     */
    private SourcesLoader sliceLoader;
    private SourcesLoader operatorLoader;

    /**
     * The formula being edited. setFormula and newFormula replace it, and key handlers and the
     * editor mutate it in place.
     */
    private DiceFormula formula;

    /**
     * Operator index 0 to 3 (add, subtract, multiply, divide, going by the operator rows' labels).
     * Each new slice takes this value, and the operator column shows it as the checked row.
     */
    private int lastOperator = 0;
    /**
     * Tag of the button set showing: 0 dice, 1 numbers, 2 variables. Tag 3 opens the formula
     * overlay and is never stored here.
     */
    private int lastTab = 0;

    /**
     * False when no button tab is enabled; the hint then never comes back through setHintVisible.
     */
    private boolean panelEnabled = true;

    private View hintView;
    private RecyclerView sliceRecycler;
    private SliceAdapter sliceAdapter;
    private RecyclerView gridRecycler;
    private DiceButtonAdapter numberAdapter;
    private RecyclerView variablesRecycler;
    private DiceButtonAdapter variableAdapter;
    private TabLayout tabs;
    private View keypadView;
    private View overlayView;
    private View capFloorView;
    private ImageView okButton;
    private ImageView deleteButton;
    private CompoundButton conditionCheck;
    private TextView overlayTitle;
    private TextView overlaySubtitle;
    private TextView overlayText;
    private EditText floorInput;
    private EditText capInput;

    /**
     * When no dialog is showing, true sends messages to a snackbar on the keypad view instead of
     * one on the activity.
     */
    private boolean useInlineMessages = false;
    /**
     * Receives the current formula with an event code: 21 when the editor opens, 22 when it
     * closes, 23 after an edit from keys or the editor, and 24 after setFormula or newFormula.
     */
    private ValueCallback listener;
    /**
     * True after a key added a slice, so a following number key goes through addSliceMerged
     * instead of appendSlice. Operator and parenthesis keys clear it, so a number typed after them
     * starts a new slice.
     */
    private boolean pendingReplace = false;

    /**
     * Rows use the five columns of getColumnNames, and type 4 marks a divider. The id joins 9500
     * with the current row count (950012 when twelve rows exist), so dividers in one cursor never
     * share an id.
     */
    private static void addDividerRow(MatrixCursor table) {
        table.addRow(new String[]{
                "9500" + table.getCount(),
                "",
                "",
                "false",
                "4"
        });
    }

    /**
     * Appends a parenthesis slice for keys 998 and 999 from the operator column. An opening one
     * carries the current operator, and the selection then returns to add. A closing one is
     * refused with a hint unless isFavorable holds on the formula, and it always carries operator
     * 0.
     */
    private void handleOperatorKey(int key) {
        boolean autoResetOperator = false;
        int type = -1;
        // Defaults to the selected operator; only the closing branch overrides it.
        int figliDi = lastOperator;
        switch (key) {
            // open parenthesis
            case 998:
                autoResetOperator = true;
                type = 998;
                break;
            // close parenthesis
            case 999:
                if (!getFormula(false).isFavorable()) {
                    showHint(getString(R.string.dice_hint_operation_not_allowed));
                    return;
                } else {
                    type = 999;
                    figliDi = 0;
                }
                break;
        }
        // Type code 998 or 999 marks the parenthesis, with value 0 and no variable.
        DiceSlice slice = new DiceSlice(type, figliDi, 1, 0, null);
        formula.appendSlice(slice);
        refreshPanel(true, true);
        // The reset comes after the append so the open parenthesis keeps the operator chosen
        // before it, while the slices inside it start from add.
        if (autoResetOperator) {
            resetSelection();
        }
        // Cleared so a number typed next becomes its own slice instead of merging.
        pendingReplace = false;
    }

    /**
     * Writes a row of type 0, with conLivello stored as the text true or false. The number grid's
     * click listener reacts only to holders whose viewType is 0.
     */
    private static void addDiceRow(MatrixCursor table, String id, String text, boolean conLivello) {
        table.addRow(new String[]{id, text, "", "" + conLivello, "0"});
    }

    /**
     * Decides what a tap on a formula slice does. An open parenthesis followed by a slice that is
     * not a close gets the removal warning as its subtitle. An open parenthesis that is last or
     * directly closed loses its title, so unless it is rollable it is removed at once. Any other
     * slice opens the editor when it is rollable or describeType gives text, and is otherwise
     * removed. For example, tapping ( in ( d6 opens the editor with the warning.
     */
    private void handleSliceKey(int index) {
        DiceSlice slice = formula.getSlice(index);
        String title = slice.describeType(activity);

        String subtitle = null;
        if (slice.isParenOpen()) {
            DiceSlice next = formula.getSlice(index + 1);
            if (next != null && !next.isParenClose()) {
                subtitle = getString(R.string.dice_slice_remove_warning);
            } else {
                title = null;
            }
        }

        if (slice.isRollable() || Utils.hasNonBlankText(title)) {
            showSliceEditor(title, subtitle, slice, index);
        } else {
            removeSlice(index);
        }
    }

    /**
     * Builds a header row of type 1 whose id is - followed by the section number, such as -3 for
     * stats. These ids cannot collide with the positive button ids.
     */
    private static void addGroupHeader(MatrixCursor table, int statistica, Context context) {
        int[] data = (int[]) GROUP_HEADERS.get(statistica);
        table.addRow(new String[]{
                "-" + statistica,
                context.getString(data[0]),
                "" + data[1],
                "false",
                "1"
        });
    }

    /**
     * Passing true fades the slice strip, both grids, the tabs and the hint to 0.2 while the
     * editor overlay is up; false restores full opacity.
     */
    private void setPanelAlpha(boolean enabled) {
        float alpha = enabled ? 0.2f : 1f;
        sliceRecycler.setAlpha(alpha);
        gridRecycler.setAlpha(alpha);
        variablesRecycler.setAlpha(alpha);
        tabs.setAlpha(alpha);
        hintView.setAlpha(alpha);
    }

    /**
     * Operator rows use type 9 and other rows type 3. checked marks the currently selected
     * operator.
     */
    private static void addOperatorRow(MatrixCursor table, String row, String text, boolean checked, boolean isOperator) {
        int type = isOperator ? 9 : 3;
        table.addRow(new String[]{
                row,
                text,
                "",
                "" + checked,
                "" + type
        });
    }

    /**
     * vuota is true when the formula has no slices. A non-empty formula always hides the hint, and
     * an empty one shows it only while panelEnabled is true.
     */
    private void setHintVisible(boolean vuota) {
        if (!vuota) {
            this.hintView.setVisibility(View.GONE);
        } else if (!panelEnabled) {
            return;
        } else {
            this.hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a blank type 7 filler row whose id is 9400 plus the row count. In the numbers tab the
     * spacers land at counts 9 and 11, giving ids 94009 and 940011 with 0 between them.
     */
    private static void addSpacerRow(MatrixCursor table) {
        table.addRow(new String[]{
                "9400" + table.getCount(),
                "",
                "",
                "false",
                "7"
        });
    }

    /**
     * Looks up the panel root inside the dialog by R.id.calcolatrice_dadi and delegates to the
     * main constructor, so the dialog must already contain that view.
     */
    public DicePanel(AppCompatActivity activityWeakRef, int listVariant, ValueCallback callback, Dialog fragment, boolean isTablet, String formulaTitle, boolean sliceSelectable, boolean diceEnabled, boolean numbersEnabled, boolean variablesEnabled, boolean useInlineMessages) {
        this(activityWeakRef, listVariant, callback, fragment, fragment.findViewById(R.id.calcolatrice_dadi), isTablet, formulaTitle, sliceSelectable, diceEnabled, numbersEnabled, variablesEnabled, useInlineMessages);
    }

    /**
     * The call order matters. Views are bound before listeners and tabs use them, and setupTabs
     * fixes lastTab before the loaders snapshot it in buildLoaderArgs. Loaders start only when
     * some button tab exists, and the operator loader starts only when sliceSelectable is true.
     */
    public DicePanel(AppCompatActivity fragmentActivity, int listVariant, ValueCallback callback, Dialog dialog, View rootView, boolean isTablet, String formulaTitle, boolean sliceSelectable, boolean diceEnabled, boolean numbersEnabled, boolean variablesEnabled, boolean useInlineMessages) {
        listener = callback;

        activity = fragmentActivity;
        this.listVariant = listVariant;
        this.dialog = dialog;
        this.rootView = rootView;
        this.diceEnabled = diceEnabled;
        this.numbersEnabled = numbersEnabled;
        this.variablesEnabled = variablesEnabled;
        this.formulaTitle = formulaTitle;
        this.sliceSelectable = sliceSelectable;
        animationsEnabled = isTablet && Utils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP);
        this.useInlineMessages = useInlineMessages;
        formula = new DiceFormula();

        bindViews();
        setupListeners();
        setupTabs();
        setupSliceList();

        if (hasAnyTab()) {
            startSliceLoader();
            if (isSliceSelectable()) {
                startOperatorLoader();
            }
        }
    }

    /**
     * Drops blank text; anything else is shown as an auto-dismissing message.
     */
    private void showHint(String text) {
        if (Utils.hasNonBlankText(text)) {
            showMessage(text, true);
        }
    }

    /**
     * Plays pulse_up_twice on the hint view. handleKey uses it when multiply or divide is pressed
     * on an empty formula.
     */
    private void playPulseAnimation() {
        Utils.animateView(activity, hintView, R.anim.pulse_up_twice);
    }

    /**
     * Binds the operator cursor from loader 42 to the two-column variables grid. A null or empty
     * cursor is ignored and returns false. The first real cursor builds the layout manager,
     * adapter and click listener, and later cursors are swapped into the existing adapter. Row ids
     * 998 and 999 go to handleOperatorKey, and ids 0 to 3 go to handleKey.
     */
    private boolean bindVariableCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        } else if (variableAdapter == null) {
            int spanCount = 2;
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            variablesRecycler.setLayoutManager(layoutManager);
            variableAdapter = new DiceButtonAdapter(activity, false, cursor);
            if (Utils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                variableAdapter.addKeptIds(1);
            }
            variablesRecycler.setAdapter(variableAdapter);
            variableAdapter.setListener(new InventoryItemListener() {

                @Override
                public void onItemClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                    try {
                        int id = (int) variableAdapter.getItemIdOf(holder);
                        switch (id) {
                            // parenthesis keys
                            case 998:
                            case 999:
                                handleOperatorKey(id);
                                break;
                            default:
                                handleKey(id);
                                break;
                        }
                    } catch (Exception e) {
                        // A failed id lookup is only logged, and the tap is ignored.
                        Utils.logDebug("Errore nel recupero id tasto premuto " + e.getMessage());
                    }
                }

                @Override
                public boolean onItemLongClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                    return false;
                }

                @Override
                public void onItemBound(int pos, View itemView, RecyclerEngine.RecyclerHolder viewHolder) {
                }
            });
            return true;
        } else {
            variableAdapter.swapCursor(cursor, false, true, false);
            return true;
        }
    }

    /**
     * Binds the button cursor from loader 41 to the three-column main grid, creating the adapter
     * once and swapping cursors afterwards. An empty cursor, such as the one built for a disabled
     * tab, returns false and leaves the previous buttons showing. On the variables tab the swap
     * uses different flags and then expands all sections.
     */
    private boolean bindNumberCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        } else if (numberAdapter == null) {
            int groupCount = 3;
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(groupCount, StaggeredGridLayoutManager.VERTICAL);
            gridRecycler.setLayoutManager(layoutManager);
            numberAdapter = new DiceButtonAdapter(activity, false, cursor);
            if (Utils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                numberAdapter.addKeptIds(1);
            }
            numberAdapter.setListener(new InventoryItemListener() {

                @Override
                public void onItemClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                    // Taps on any other view type do nothing; headers, dividers and spacers are
                    // written with types 1, 4 and 7.
                    if (holder.viewType != 0) {
                        return;
                    }
                    try {
                        int id = (int) numberAdapter.getItemIdOf(holder);
                        applyKey(id);
                    } catch (Exception e) {
                        Utils.logDebug("Errore nel recupero id tasto premuto " + e.getMessage());
                    }
                }

                @Override
                public boolean onItemLongClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                    return false;
                }

                @Override
                public void onItemBound(int pos, View itemView, RecyclerEngine.RecyclerHolder viewHolder) {
                }
            });
            numberAdapter.expandAll(false);
            gridRecycler.setAdapter(numberAdapter);
            return true;
        } else {
            if (lastTab == 2) {
                numberAdapter.swapCursor(cursor, false, false, false);
                numberAdapter.expandAll(true);
            } else {
                numberAdapter.swapCursor(cursor, false, true, false);
            }
            return true;
        }
    }

    /**
     * Opens the editor with no slice, so the title is the formula_singular string, formulaTitle is
     * the body, and only OK is offered, with no delete button or bounds fields.
     */
    private void showFormulaOverlay() {
        showSliceEditor(formulaTitle, getString(R.string.formula_singular), null, 0);
    }

    /**
     * Acts only while the variables tab is showing, and returns whether it did anything. With
     * groupScanBackwards set it toggles -2, which is the id written for the section 2 header, and
     * expands the other sections; otherwise it expands all of them.
     */
    private boolean updateNumberTab(boolean groupScanBackwards) {
        if (lastTab == 2) {
            if (groupScanBackwards) {
                numberAdapter.toggleGroup(-2, false);
                numberAdapter.expandGroupsExcept(true, -2);
            } else {
                numberAdapter.expandAll(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Selects add (operator 0) and, when the operator column exists, reloads it so the checked row
     * follows.
     */
    private void resetSelection() {
        setOperator(0, true);
    }

    /**
     * Column layout shared by every button cursor: id, label, image attribute, a flag stored as
     * true or false text, and the row type in recycler_tipo_gruppo_o_figlio.
     */
    private static String[] getColumnNames() {
        return new String[]{
                "_id",
                "testo",
                "img",
                "boolean",
                "recycler_tipo_gruppo_o_figlio"
        };
    }

    /**
     * Builds the operator column from args alone. It writes four operator rows with ids 0 to 3,
     * checking the one equal to lastOperator, then the two parenthesis rows 998 and 999, which are
     * never checked. For example, lastOperator 2 checks only the multiply row.
     */
    private static Cursor buildOperatorCursorFrom(Context context, Bundle args) {
        MatrixCursor operatorCursor = new MatrixCursor(getColumnNames());

        int lastOperator = getLastOperator(args);
        addOperatorRow(operatorCursor, "" + 0, context.getString(R.string.symbol_add), 0 == lastOperator, true);
        addOperatorRow(operatorCursor, "" + 1, context.getString(R.string.symbol_sub), 1 == lastOperator, true);
        addOperatorRow(operatorCursor, "" + 2, context.getString(R.string.symbol_multiply), 2 == lastOperator, true);
        addOperatorRow(operatorCursor, "" + 3, context.getString(R.string.symbol_divide), 3 == lastOperator, true);
        addOperatorRow(operatorCursor, "998", context.getString(R.string.dice_parenthesis_open), false, true);
        addOperatorRow(operatorCursor, "999", context.getString(R.string.dice_parenthesis_close), false, true);

        return operatorCursor;
    }

    /**
     * Builds the buttons for the tab named in args, or an empty cursor when that tab's flag is
     * off. Ids encode a category followed by an index: dice are 9000 plus the sides, numbers 9100
     * plus the digit, level rows 92001 and 92002, and variables 9300 plus the list position.
     */
    private static Cursor buildSliceCursor(Context context, Bundle args, int listVariant) {
        MatrixCursor sliceCursor = new MatrixCursor(getColumnNames());

        int lastTab = getLastTab(args);
        if (lastTab == 0 && isDiceEnabled(args)) {
            // Die ids join 9000 with the side count, such as 900010 for d10 and 9000100 for d100,
            // so extractIndex recovers 10 and 100.
            addDiceRow(sliceCursor, "90002", context.getString(R.string.dice_d2), false);
            addDiceRow(sliceCursor, "90003", context.getString(R.string.dice_d3), false);
            addDiceRow(sliceCursor, "90004", context.getString(R.string.dice_d4), false);
            addDiceRow(sliceCursor, "90006", context.getString(R.string.dice_d6), false);
            addDiceRow(sliceCursor, "90008", context.getString(R.string.dice_d8), false);
            addDiceRow(sliceCursor, "900010", context.getString(R.string.dice_d10), false);
            addDiceRow(sliceCursor, "900012", context.getString(R.string.dice_d12), false);
            addDiceRow(sliceCursor, "900020", context.getString(R.string.dice_d20), false);
            addDiceRow(sliceCursor, "9000100", context.getString(R.string.dice_d100), false);
        } else if (lastTab == 1 && isNumbersEnabled(args)) {
            // Digits 1 to 9 get ids 91001 to 91009, and 0 follows as 91000.
            for (int i = 1; i <= 9; i++) {
                addDiceRow(sliceCursor, "9100" + i, "" + i, false);
            }
            addSpacerRow(sliceCursor);
            addDiceRow(sliceCursor, "91000", "0", false);
            addSpacerRow(sliceCursor);
        } else if (lastTab == 2 && isVariablesEnabled(args)) {
            // Section 1 is opened by hand because the two level rows come before any key.
            int currentStat = 1;
            addGroupHeader(sliceCursor, currentStat, context);
            addDiceRow(sliceCursor, "92001", context.getString(R.string.dice_lvl_content), true);
            addDiceRow(sliceCursor, "92002", context.getString(R.string.dice_lvl_total), true);
            ArrayList list = getKeyList(listVariant);
            for (Object obj : list) {
                String key = (String) obj;
                int group = currentStat;
                // Keys with no section entry stay in the current section.
                if (FIELD_GROUPS.containsKey(key)) {
                    group = (int) FIELD_GROUPS.get(key);
                }
                // A new section gets a divider and a header before its first key. In
                // ATTRIBUTE_KEYS, for example, life moves from section 1 to 2, which adds a
                // divider and then the consumable points header.
                if (group != currentStat) {
                    addDividerRow(sliceCursor);
                    addGroupHeader(sliceCursor, group, context);
                    currentStat = group;
                }
                // indexOf returns the first match. Keys are unique in both lists, so it equals the
                // key's position, and applyKey later reads the same position back.
                addDiceRow(sliceCursor, "9300" + list.indexOf(key), DiceSlice.getStatLabel(context, key), true);
            }
        }

        return sliceCursor;
    }

    /**
     * Snapshots panel state into the Bundle that the static cursor builders read. The builders see
     * nothing else, so any state they depend on must be put here and the loader restarted.
     */
    private Bundle buildLoaderArgs() {
        Bundle args = new Bundle();
        args.putBoolean("contieneSlice", formula.hasSlices());
        args.putBoolean("dice", diceEnabled);
        args.putBoolean("numbers", numbersEnabled);
        args.putBoolean("variables", variablesEnabled);
        args.putInt("lastOperator", lastOperator);
        args.putInt("lastTab", lastTab);
        return args;
    }

    /**
     * Turns a variable button's index back into its sheet key; 13 gives strength when listVariant
     * is not 1. An index past the end of the list makes ArrayList.get throw.
     */
    private String getFormulaVariable(int offset) {
        return (String) getKeyList(listVariant).get(offset);
    }

    /**
     * 1 selects ALT_ATTRIBUTE_KEYS and every other value selects ATTRIBUTE_KEYS. The list returned
     * is the shared static instance.
     */
    public static ArrayList getKeyList(int offset) {
        return offset != 1 ? DicePanel.ATTRIBUTE_KEYS : DicePanel.ALT_ATTRIBUTE_KEYS;
    }

    /**
     * A missing entry means add.
     */
    private static int getLastOperator(Bundle args) {
        return args.getInt("lastOperator", 0);
    }

    /**
     * A missing entry means the dice tab.
     */
    private static int getLastTab(Bundle args) {
        return args.getInt("lastTab", 0);
    }

    // The first four digits of a key identify its category
    private int extractCategory(int key) {
        // 930013 yields 9300. A key with fewer than four digits makes substring throw, so the key
        // itself comes back; it matches no category and reaches applyKey's default branch.
        int result = key;
        try {
            String text = String.valueOf(key);
            String unit = text.substring(0, 4);
            result = Utils.parseIntOr(key, unit);
        } catch (Exception ignored) {
        }
        return result;
    }

    private String getString(int resId) {
        return activity.getString(resId);
    }

    // The digits after the category identify the button inside it
    private int extractIndex(int key) {
        // 930013 gives 13 and 9000100 gives 100. A key with fewer than four digits throws in
        // substring and comes back unchanged.
        int result = key;
        try {
            String text = String.valueOf(key);
            String unit = text.substring(4);
            result = Utils.parseIntOr(key, unit);
        } catch (Exception ignored) {
        }
        return result;
    }

    private static boolean isDiceEnabled(Bundle args) {
        return args.getBoolean("dice", false);
    }

    private static boolean isNumbersEnabled(Bundle args) {
        return args.getBoolean("numbers", false);
    }

    private static boolean isVariablesEnabled(Bundle args) {
        return args.getBoolean("variables", false);
    }

    /**
     * Searches by tag rather than by position because setupTabs removes tabs. It returns null when
     * no remaining tab has that tag.
     */
    private TabLayout.Tab findTabById(int id) {
        TabLayout.Tab found = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            int tabId = (int) tab.getTag();
            if (tabId == id) {
                found = tab;
                break;
            }
        }
        return found;
    }

    /**
     * Looks up the cap and floor fields, the buttons and the overlay texts inside the overlay
     * view, and everything else under rootView.
     */
    private void bindViews() {
        hintView = rootView.findViewById(R.id.txtHint);
        sliceRecycler = rootView.findViewById(R.id.recycler1);
        gridRecycler = rootView.findViewById(R.id.recycler3);
        variablesRecycler = rootView.findViewById(R.id.recycler4);
        tabs = rootView.findViewById(R.id.tabs);
        keypadView = rootView.findViewById(R.id.calcolatrice_tasti);
        overlayView = rootView.findViewById(R.id.calcolatrice_overlay);
        capFloorView = overlayView.findViewById(R.id.overlay_cap_floor);
        okButton = overlayView.findViewById(R.id.overlay_ok);
        deleteButton = overlayView.findViewById(R.id.overlay_del);
        overlayTitle = overlayView.findViewById(R.id.tv_overlay_title);
        overlaySubtitle = overlayView.findViewById(R.id.tv_overlay_subtitle);
        overlayText = overlayView.findViewById(R.id.tv_overlay_text);
        floorInput = overlayView.findViewById(R.id.overlay_floor);
        capInput = overlayView.findViewById(R.id.overlay_cap);
        conditionCheck = overlayView.findViewById(R.id.overlay_if_condition);
    }

    /**
     * A tap on the overlay itself closes the editor; hideEditor does not read the cap and floor
     * fields, so nothing typed there is saved.
     */
    private void setupListeners() {
        overlayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideEditor();
            }
        });

        // With any button tab, the keypad shows and the operator column follows sliceSelectable.
        // With none, the keypad and hint are hidden and panelEnabled stays false.
        if (hasAnyTab()) {
            showKeypad();
            panelEnabled = true;
            if (isSliceSelectable()) {
                showVariablesView();
            } else {
                hideVariablesView();
            }
        } else {
            hideKeypad();
            panelEnabled = false;
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces loader 42. transformCursor ignores the loaded cursor and builds the operator rows
     * from args, and onResult keeps the instance so later changes can go through setArgs and
     * notifySlots. The first delay is 500 ms with animations and 0 otherwise.
     */
    private void startOperatorLoader() {
        int operatorDelay = animationsEnabled ? 500 : 0;
        SourcesLoader.destroyLoader(activity.getSupportLoaderManager(), 42);
        SourcesLoader.initLoader(activity.getSupportLoaderManager(), activity.getApplicationContext(), 42, null, new SourcesLoader.QueryCallback() {

            @Override
            public Cursor transformCursor(Cursor loadedCursor, Bundle args) {
                return buildOperatorCursorFrom(activity, args);
            }

            @Override
            public void onResult(SourcesLoader instance, Cursor cursor) {
                operatorLoader = instance;
                bindVariableCursor(cursor);
            }
        }, false, buildLoaderArgs(), new long[]{operatorDelay, 0, 0});
    }

    /**
     * Follows the same pattern on id 41: it builds the button rows for listVariant and binds them
     * to the main grid.
     */
    private void startSliceLoader() {
        int sliceDelay = animationsEnabled ? 500 : 0;
        SourcesLoader.destroyLoader(activity.getSupportLoaderManager(), 41);
        SourcesLoader.initLoader(activity.getSupportLoaderManager(), activity.getApplicationContext(), 41, null, new SourcesLoader.QueryCallback() {

            @Override
            public Cursor transformCursor(Cursor loadedCursor, Bundle args) {
                return buildSliceCursor(activity, args, listVariant);
            }

            @Override
            public void onResult(SourcesLoader instance, Cursor cursor) {
                sliceLoader = instance;
                bindNumberCursor(cursor);
            }
        }, false, buildLoaderArgs(), new long[]{sliceDelay, 0, 0});
    }

    /**
     * Sets up the horizontal strip of formula slices. The adapter starts with no cursor and is
     * filled by refreshPanel. A tap reads the slice index from the item id and hands it to
     * handleSliceKey.
     */
    private void setupSliceList() {
        LinearLayoutManager sliceLayoutManager = new LinearLayoutManager(activity);
        sliceLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        sliceRecycler.setLayoutManager(sliceLayoutManager);
        sliceAdapter = new SliceAdapter(activity, false, null);
        if (Utils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            sliceAdapter.addKeptIds(1);
        }
        sliceRecycler.setAdapter(sliceAdapter);
        sliceAdapter.setEventListener(new InventoryItemListener() {

            @Override
            public void onItemClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                int index;
                try {
                    index = (int) sliceAdapter.getItemIdOf(holder);
                } catch (Exception e) {
                    Utils.logDebug("Errore nel recupero id slice formula premuto");
                    return;
                }
                handleSliceKey(index);
            }

            @Override
            public boolean onItemLongClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                return false;
            }

            @Override
            public void onItemBound(int pos, View itemView, RecyclerEngine.RecyclerHolder viewHolder) {
            }
        });
    }

    /**
     * The starting tab is the first enabled one among dice, numbers and variables, falling back to
     * variables when none is enabled.
     */
    private void setupTabs() {
        if (diceEnabled) {
            lastTab = 0;
        } else {
            if (numbersEnabled) {
                lastTab = 1;
            } else {
                lastTab = 2;
            }
        }
        // Tag each tab with its index so it can still be found after some are removed
        tabs.getTabAt(0).setTag(0);
        tabs.getTabAt(1).setTag(1);
        tabs.getTabAt(2).setTag(2);
        tabs.getTabAt(3).setTag(3);
        // Removal runs from the highest position down, so each removeTabAt still points at the
        // intended tab. The formula tab stays only with a non-blank formulaTitle.
        if (!Utils.hasNonBlankText(formulaTitle)) {
            tabs.removeTabAt(3);
        }
        if (!variablesEnabled) {
            tabs.removeTabAt(2);
        }
        if (!numbersEnabled) {
            tabs.removeTabAt(1);
        }
        if (!diceEnabled) {
            tabs.removeTabAt(0);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                RolePlayerActivity.refreshTabAlpha(tabs);
                int id = (int) tab.getTag();
                // The formula tab opens the overlay instead of switching buttons. lastTab is left
                // unchanged, so hideEditor can reselect the previous tab.
                if (id == 3) {
                    showFormulaOverlay();
                } else {
                    selectTab(id);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                RolePlayerActivity.refreshTabAlpha(tabs);
            }
        });
        // Selecting fires onTabSelected, but selectTab returns early because lastTab already
        // matches. Any failure here is ignored.
        try {
            tabs.selectTab(findTabById(lastTab));
        } catch (Exception ignored) {
        }
    }

    private void showVariablesView() {
        if (variablesRecycler != null) {
            variablesRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void showKeypad() {
        if (keypadView != null) {
            keypadView.setVisibility(View.VISIBLE);
        }
    }

    private void hideVariablesView() {
        if (variablesRecycler != null) {
            variablesRecycler.setVisibility(View.GONE);
        }
    }

    private void hideKeypad() {
        if (keypadView != null) {
            keypadView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks where a message appears: in the dialog when it is showing, otherwise on a keypad
     * snackbar when useInlineMessages is set, otherwise on an activity snackbar.
     */
    private void showMessage(String message, boolean isAutoDismiss) {
        Utils.collapseView(activity, rootView);
        if (dialog != null && dialog.isShowing()) {
            Utils.showDialogMessage(dialog, message, isAutoDismiss);
        } else if (useInlineMessages) {
            Utils.showViewSnackbar(keypadView, message, isAutoDismiss);
        } else {
            Utils.showSnackbarShort(activity, message, isAutoDismiss);
        }
    }

    /**
     * Reselecting the current tab does nothing. A change stores the tag and reloads the buttons
     * through loader 41.
     */
    private void selectTab(int index) {
        if (lastTab == index) {
            return;
        }
        lastTab = index;
        restartSliceLoader();
    }

    private boolean isSliceSelectable() {
        return sliceSelectable;
    }

    /**
     * Counts only the three button tabs; the formula tab alone does not enable the keypad.
     */
    private boolean hasAnyTab() {
        return diceEnabled || numbersEnabled || variablesEnabled;
    }

    /**
     * Reports event 23 without scrolling, then returns the operator to add when the operator
     * column exists.
     */
    private void removeSlice(int index) {
        formula.removeSlice(index);
        refreshPanel(true, false);
        if (isSliceSelectable()) {
            resetSelection();
        }
    }

    /**
     * Rebuilds the strip from a fresh formula cursor on every change, so the adapter never shows
     * slices the formula no longer has. An empty cursor shows the hint and skips scrolling;
     * otherwise scroll moves to the last slice. The listener gets 23 when applyFormulaAction is
     * true and 24 when it is false.
     */
    private void refreshPanel(boolean applyFormulaAction, boolean scroll) {
        Cursor cursor = formula.toCursor(activity);
        sliceAdapter.swapCursor(cursor, false, true, false);
        boolean vuota = !cursor.moveToFirst();
        setHintVisible(vuota);
        if (!vuota && scroll) {
            Utils.scrollToLastItem(sliceRecycler);
        }
        if (listener != null) {
            int event = applyFormulaAction ? 23 : 24;
            listener.onValueSet(event, null, formula);
        }
    }

    /**
     * Clearing pendingReplace means a digit typed after an operator starts a new slice. The loader
     * restart is skipped when there is no operator column.
     */
    private void setOperator(int operator, boolean restartLoader) {
        lastOperator = operator;
        pendingReplace = false;
        if (restartLoader && isSliceSelectable()) {
            restartOperatorLoader();
        }
    }

    /**
     * If loader 42 has not delivered yet, it is started anew, but only when a button tab exists.
     * After that, fresh args are pushed and the slot is notified so transformCursor rebuilds the
     * rows.
     */
    private void restartOperatorLoader() {
        if (operatorLoader == null) {
            if (hasAnyTab()) {
                startOperatorLoader();
            }
            return;
        }
        operatorLoader.setArgs(buildLoaderArgs());
        SourcesLoader.notifySlots(activity, 42);
    }

    /**
     * Turns a grid button id into a slice that carries the selected operator. Category 9000 makes
     * a die whose index is its sides, 9100 a number whose index is its value, 9200 a level slice,
     * and 9300 a sheet variable found by position. For example, 91007 gives a number slice of 7.
     * An unknown category reports a bug and leaves the formula untouched.
     */
    private void applyKey(int key) {
        boolean shouldCombine = false;
        DiceSlice slice;
        String variable = null;
        int displayNumber = 0;
        int category = extractCategory(key);
        int index = extractIndex(key);
        switch (category) {
            // dice
            case 9000:
                slice = new DiceSlice(0, lastOperator, 1, index, null);
                break;
            // numbers
            case 9100:
                // Only numbers can merge, and only right after another key added a slice. Pressing
                // 1 then 2, for example, sends the 2 to addSliceMerged.
                shouldCombine = pendingReplace;
                slice = new DiceSlice(1, lastOperator, 1, index, null);
                break;
            // level rows: index 2 is the total level
            case 9200:
                slice = new DiceSlice(index == 2 ? 3 : 4, lastOperator, 1, displayNumber, null);
                break;
            // sheet variables
            case 9300:
                variable = getFormulaVariable(index);
                slice = new DiceSlice(2, lastOperator, 1, displayNumber, variable);
                break;
            default:
                Utils.reportBug(activity, 12, null);
                return;
        }
        if (shouldCombine) {
            formula.addSliceMerged(slice, true);
        } else {
            formula.appendSlice(slice);
        }
        refreshPanel(true, true);
        pendingReplace = true;
    }

    /**
     * Starts loader 41 if it has not delivered yet; otherwise it pushes fresh args so the grid
     * shows lastTab's buttons.
     */
    private void restartSliceLoader() {
        if (sliceLoader == null) {
            startSliceLoader();
            return;
        }
        sliceLoader.setArgs(buildLoaderArgs());
        SourcesLoader.notifySlots(activity, 41);
    }

    /**
     * Handles operator rows 0 to 3. Multiply and divide (2 and 3) need a previous slice that is
     * not an open parenthesis. On an empty formula they only pulse the hint, and after ( they only
     * show a hint; neither case changes the operator. Add and subtract are always accepted.
     */
    private void handleKey(int key) {
        switch (key) {
            case 2:
            case 3:
                if (!getFormula(false).hasSlices()) {
                    playPulseAnimation();
                    return;
                } else if (getFormula(false).getLastSlice().isParenOpen()) {
                    showHint(getString(R.string.dice_hint_operation_not_allowed));
                    return;
                } else {
                    setOperator(key, true);
                    return;
                }
        }
        setOperator(key, true);
    }

    /**
     * Returns false and does nothing while the overlay is already open, so only one edit runs at a
     * time. With a slice, the title falls back to the slice's type label, delete removes the slice
     * at focusIndex, and rollable slices also get cap, floor and condition fields.
     */
    public boolean showSliceEditor(String referenceLabel, String footerText, DiceSlice targetSlice, int focusIndex) {
        if (overlayView.getVisibility() != View.GONE) {
            return false;
        }

        if (listener != null) {
            listener.onValueSet(21, null, formula);
        }

        overlayView.setVisibility(View.VISIBLE);
        Utils.animateView(activity, overlayView, R.anim.enter_alpha);
        setPanelAlpha(true);
        // referenceLabel becomes the body text; a blank label gives an empty body, which is hidden
        // further down.
        String editorBody = Utils.hasNonBlankText(referenceLabel) ? referenceLabel : "";
        if (targetSlice == null) {
            overlayTitle.setText(footerText);
            deleteButton.setVisibility(View.GONE);
            capFloorView.setVisibility(View.GONE);
        } else {
            if (Utils.hasNonBlankText(footerText)) {
                overlayTitle.setText(footerText);
            } else {
                overlayTitle.setText(targetSlice.getTypeLabel(activity));
            }
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeSlice(focusIndex);
                    hideEditor();
                }
            });
            if (targetSlice.isRollable()) {
                capFloorView.setVisibility(View.VISIBLE);
                if (Utils.hasNonBlankText(editorBody)) {
                    // Two newlines separate the label from the bounds explanation when both are
                    // present.
                    editorBody = Utils.appendNewline(Utils.appendNewline(editorBody));
                }
                editorBody = editorBody + activity.getString(R.string.dice_overlay_cap_floor_subtitle);
                final Integer cap = targetSlice.getCap();
                final Integer floor = targetSlice.getFloor();
                // Stored bounds prefill the fields only when Utils.isSignedMatch accepts them;
                // otherwise the fields start blank.
                if (Utils.isSignedMatch(cap, true, false)) {
                    capInput.setText("" + cap);
                } else {
                    capInput.setText("");
                }
                if (Utils.isSignedMatch(floor, true, false)) {
                    floorInput.setText("" + floor);
                } else {
                    floorInput.setText("");
                }
                conditionCheck.setChecked(targetSlice.isCondition());
            } else {
                capFloorView.setVisibility(View.GONE);
            }
        }
        if (Utils.hasNonBlankText(editorBody)) {
            overlayText.setText(editorBody);
            overlayText.setVisibility(View.VISIBLE);
        } else {
            overlayText.setVisibility(View.GONE);
        }
        // OK saves only for rollable slices. A field that fails isValidInt clears that bound to
        // null. The condition holds only if a bound remains and the box is checked: cap 6 with a
        // blank floor keeps the box's state, while both blank force it off.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (targetSlice != null && targetSlice.isRollable()) {
                    String capValue = capInput.getText().toString();
                    String floorValue = floorInput.getText().toString();
                    Integer newCap = null;
                    Integer newFloor = null;
                    if (Utils.isValidInt(capValue, false)) {
                        newCap = Utils.parseIntOr(0, capValue);
                    }
                    if (Utils.isValidInt(floorValue, false)) {
                        newFloor = Utils.parseIntOr(0, floorValue);
                    }
                    targetSlice.setCap(newCap);
                    targetSlice.setFloor(newFloor);
                    boolean isCondition = (newCap != null || newFloor != null) && conditionCheck.isChecked();
                    targetSlice.setCondition(isCondition);
                    // Reports the change as event 23 and does not scroll, since the slice keeps
                    // its place.
                    refreshPanel(true, false);
                }
                hideEditor();
            }
        });
        return true;
    }

    /**
     * Null is ignored. With isCopy true the panel edits a new DiceFormula built from the argument;
     * with false it keeps the caller's object, so panel edits show up in it. Reports event 24.
     */
    public void setFormula(DiceFormula formula, boolean isCopy) {
        if (formula == null) {
            return;
        }
        if (isCopy) {
            this.formula = new DiceFormula(formula);
        } else {
            this.formula = formula;
        }
        refreshPanel(false, false);
    }

    /**
     * Replaces the formula with a new one built from rootSymbol, reports event 24 and returns the
     * new instance.
     */
    public DiceFormula newFormula(String rootSymbol) {
        formula = new DiceFormula(rootSymbol);
        refreshPanel(false, false);
        return formula;
    }

    /**
     * Returns whether the overlay was open. Closing reports event 22, calls collapseView on the
     * cap field, restores opacity and reselects lastTab's tab. The reselect also moves the
     * selection off the formula tab, so that tab can be tapped again.
     */
    public boolean hideEditor() {
        if (overlayView.getVisibility() != View.GONE) {
            if (listener != null) {
                listener.onValueSet(22, null, formula);
            }
            Utils.collapseView(activity, capInput);
            setPanelAlpha(false);
            tabs.selectTab(findTabById(lastTab));
            overlayView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * With normalize true, runs normalizeDice on the live formula before returning it, which
     * changes it for every holder. Handlers in this class pass false to read it unchanged.
     */
    public DiceFormula getFormula(boolean normalize) {
        if (normalize) {
            formula.normalizeDice();
        }
        return formula;
    }

    /**
     * Applies the same normalize rule as getFormula, then returns the toFormulaString text.
     */
    public String getFormulaText(boolean normalize) {
        if (normalize) {
            formula.normalizeDice();
        }
        return formula.toFormulaString();
    }

    /**
     * True means the back press closed the editor and was consumed.
     */
    public boolean onBackPressed() {
        if (hideEditor()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes any open editor, starts a formula with a null root symbol, returns the operator to
     * add, and re-expands every section when the variables tab is showing.
     */
    public void resetPanel() {
        hideEditor();
        newFormula(null);
        if (isSliceSelectable()) {
            resetSelection();
        }
        updateNumberTab(false);
    }
}
