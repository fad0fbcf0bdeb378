/*
 * Picks and edits classes in one dialog that swaps between a list and an editor by visibility.
 * start stores the database, edition, source clause and mode, then shows the dialog with this
 * object as its own DialogListener. Every overlay callback therefore arrives here and is passed on
 * to listener. The list can only load after onOverlayShown has found the views. refreshClassList
 * then rebuilds a MatrixCursor and three parallel lists that share positions with the adapter,
 * while checked keeps ids so checks survive reloads. Taps, the action mode, the editor's save and
 * the async class tasks all end in notifyHost with a numbered result.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Popup listing the classes (TipiPg) of an edition, limited to the chosen sources and to the
 * search card (SearchCardClasses), in a GroupedCursorAdapter of checkbox rows.
 * Opened with open (character sheet) the base and prestige classes are listed and a tap picks one
 * class: result 1 with "tppk" and "nome". A long press starts the selection, whose action menu
 * edits the selected class, shares the selected classes (result 5 with "tppk") or deletes them
 * (CharacterDatabase.deleteClass, then result 4). The add button and the edit action open the
 * class editor, whose save runs AsyncTaskFragment.startWriteItem or startUpdateCharacterType.
 * Opened with showPopup (spell editor) only classes with spells or power points are listed; the
 * checked ones are confirmed together as result 6, read back with getSelectedClasses,
 * getClassValues and hasPoints. A class written or updated by the AsyncTaskFragment class tasks
 * refreshes the list and is reported as result 2 or 3 with its "tppk".
 */
public class ClassEditorPopup extends BaseDialog2 implements BaseDialog2.DialogListener {
    /**
     * Carries a single class id for results 1, 2 and 3 and an id list for results 5 and 6.
     */
    private static final String KEY_IDS = "tppk";
    private static final String KEY_NAME = "nome";
    private static final String KEY_VALUES = "valori_classi";
    private static final String KEY_POINTS = "usa_punti";

    /**
     * Receives every numbered result and every forwarded overlay callback.
     */
    private DialogListener listener;
    /**
     * Set only by open. It stays null for showPopup, and then sourcesHost gives the handbook
     * editor no host.
     */
    private DialogListener sheetListener;
    private AsyncTaskFragment taskFragment;
    private CharacterDatabase database;
    private int edition;
    /**
     * Appended after "so_pk ", so it must begin with an operator: for example "IN (3,7)" gives the
     * condition "so_pk IN (3,7)".
     */
    private String sourcesClause;
    /**
     * The text the search card passes to filterByColumn, added as it stands to the query condition
     * with AND.
     */
    private String searchCondition;
    /**
     * True for showPopup. It enables checkbox picking and the OK button and limits the list to
     * casting classes.
     */
    private boolean multiSelect;

    private RecyclerView listView;
    private GroupedCursorAdapter adapter;
    private SearchCardClasses searchFragment;
    private View listContainer;
    private View editor;
    private EditText nameInput;
    private EditText descriptionInput;
    private EditText urlInput;
    private RadioGroup magicGroup;
    private AutoCompleteSpinnerManuali handbookSpinner;
    /** The class in the editor, -1 for a new one, and its kind (TppkCheVieneSpecializzato). */
    private int editedId = -1;
    /**
     * Passed to startUpdateCharacterType as the two flags kind == 0 and kind == 1. Kind -1 (a new
     * class, or a row that was not found) makes both flags false.
     */
    private int editedKind = -1;

    /**
     * classIds, classNames and classPoints are filled in one loop, so index i in each list
     * describes the row at adapter position i.
     */
    private final ArrayList<Integer> classIds = new ArrayList<>();
    private final ArrayList<String> classNames = new ArrayList<>();
    private final ArrayList<Boolean> classPoints = new ArrayList<>();
    /**
     * Holds class ids, not positions, so a check stays with its class when a search or a reload
     * moves the rows.
     */
    private final ArrayList<Integer> checked = new ArrayList<>();

    /**
     * The list is returned unchanged; it is null when args is null or has no list under "tppk".
     */
    public static ArrayList getSelectedClasses(Bundle args) {
        return args == null ? null : args.getIntegerArrayList(KEY_IDS);
    }

    /** Names of the chosen classes keyed by their id as a string. */
    public static ContentValues getClassValues(Bundle args) {
        return args == null ? null : (ContentValues) args.getParcelable(KEY_VALUES);
    }

    /** True when at least one chosen class uses power points. */
    public static boolean hasPoints(Bundle args) {
        return args != null && args.getBoolean(KEY_POINTS);
    }

    /** sheetListener receives the results of the handbook editor. */
    public ClassEditorPopup open(DialogListener listener, FragmentManager fm, Activity activity, CharacterDatabase database,
                                 int edition, String sourcesClause, AsyncTaskFragment taskFragment, ContentValues values,
                                 DialogListener sheetListener) {
        this.taskFragment = taskFragment;
        this.sheetListener = sheetListener;
        // false selects single-pick mode: a tap returns one class at once.
        return start(listener, fm, database, edition, sourcesClause, false);
    }

    public ClassEditorPopup showPopup(DialogListener listener, FragmentManager fm, Activity activity, CharacterDatabase database,
                                      int edition, String sourcesClause, AsyncTaskFragment taskFragment) {
        this.taskFragment = taskFragment;
        return start(listener, fm, database, edition, sourcesClause, true);
    }

    private ClassEditorPopup start(DialogListener listener, FragmentManager fm, CharacterDatabase database, int edition,
                                   String sourcesClause, boolean multiSelect) {
        this.listener = listener;
        this.database = database;
        this.edition = edition;
        this.sourcesClause = sourcesClause;
        this.multiSelect = multiSelect;
        setRetainOnRestore(false);
        // The dialog reports to this object, which passes results on, so listener is stored before
        // the dialog is shown.
        super.showDialog(this, R.style.MioDialog, R.layout.popup_class_picker, fm, getClass().getSimpleName(), false);
        return this;
    }

    /** Reloads the classes, keeping the checks of the ids still listed. */
    public void refreshClassList() {
        // Before onOverlayShown has run, listView is null and a call does nothing; the first load
        // is the call at the end of onOverlayShown.
        if (listView == null || database == null) {
            return;
        }
        classIds.clear();
        classNames.clear();
        classPoints.clear();

        // Source, caster and search filters are joined with AND, and each one is added only when
        // present. With none of them, the condition stays null.
        String condition = Utils.hasNonBlankText(sourcesClause) ? "so_pk " + sourcesClause : null;
        if (multiSelect) {
            // SQLite LIKE ignores ASCII case, so a flag stored as "true" also matches.
            String casters = "(MagiaCariche LIKE 'TRUE' OR MagiaCircoli LIKE 'TRUE' OR MagiaDivina LIKE 'TRUE' OR PoteriPsichici LIKE 'TRUE')";
            condition = condition == null ? casters : condition + " AND " + casters;
        }
        if (Utils.hasNonBlankText(searchCondition)) {
            condition = condition == null ? searchCondition : condition + " AND " + searchCondition;
        }
        // A level is taken in a base or prestige class (domains are chosen from their class row);
        // the spell editor also lists the domains.
        Cursor cursor = database.getClassTypes(multiSelect, !multiSelect, edition, null, condition);
        // CHECKED is written as the text "TRUE" or "FALSE" for the checkbox row layout, taken from
        // checked for each id.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "Nome", "CHECKED"});
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                classIds.add(id);
                classNames.add(cursor.getString(cursor.getColumnIndex("Nome")));
                // A class counts as using points only when PoteriPsichici equals "TRUE" in any
                // case; confirmSelection combines these values into the usa_punti result.
                classPoints.add("TRUE".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("PoteriPsichici"))));
                rows.addRow(new Object[]{id, classNames.get(classNames.size() - 1), checked.contains(id) ? "TRUE" : "FALSE"});
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Drops checks on classes that are no longer listed, for example after a search narrows
        // the list or a delete. checked is then always a subset of classIds, which
        // confirmSelection and sharing rely on.
        checked.retainAll(classIds);

        if (adapter == null) {
            // The adapter is built once, on the first load; later loads swap in the new cursor.
            adapter = new GroupedCursorAdapter(getActivity(), rows, multiSelect ? 25 : 24, new ItemTouchListener() {
                @Override
                public boolean onItemLongPressed(View view, GroupedCursorAdapter.ItemViewHolder holder) {
                    // A long press is ignored in multi-select mode and while the action mode is
                    // open. Otherwise it checks the row and opens the selection.
                    if (multiSelect || isActionModeOpen()) {
                        return false;
                    }
                    toggle(holder);
                    startSelection();
                    return true;
                }

                @Override
                public void onItemPressed(View view, GroupedCursorAdapter.ItemViewHolder holder) {
                    // In multi-select mode, or while the action mode is open, a tap only flips the
                    // check. Unchecking the last class closes the action mode; any other change
                    // refreshes the menu so the count and the edit item update.
                    if (multiSelect || isActionModeOpen()) {
                        toggle(holder);
                        if (isActionModeOpen()) {
                            if (checked.isEmpty()) finishActionMode(true);
                            else refreshActionMenu();
                        }
                        return;
                    }
                    // The position indexes the parallel lists filled in refreshClassList.
                    int position = holder.getAdapterPosition();
                    Bundle result = new Bundle();
                    result.putInt(KEY_IDS, classIds.get(position));
                    result.putString(KEY_NAME, classNames.get(position));
                    notifyHost(1, result);
                    dismiss();
                }
            }, R.layout.class_editor_checkbox_item);
            listView.setAdapter(adapter);
        } else {
            // The new cursor replaces the old one, and every row is redrawn with its current
            // check.
            adapter.swapCursor(rows);
            adapter.notifyDataSetChanged();
        }
    }

    private void toggle(GroupedCursorAdapter.ItemViewHolder holder) {
        int id = classIds.get(holder.getAdapterPosition());
        // The cast makes ArrayList remove the Integer object; a plain int would remove by index.
        if (checked.contains(id)) checked.remove((Integer) id);
        else checked.add(id);
        ((CheckBox) holder.checkBox).setChecked(checked.contains(id));
    }

    /** The action mode of the selected classes: edit one, share or delete them. */
    private void startSelection() {
        startActionMode(new ActionModeCallback() {
            @Override
            public void onDestroyActionMode(ToolbarCustom toolbar, boolean animate) {
                // Ending the selection clears every check and reloads, so no checkbox stays ticked
                // on screen.
                checked.clear();
                refreshClassList();
            }

            @Override
            public boolean onCreateActionMode(ToolbarCustom toolbar, Menu menu) {
                toolbar.inflateMenu(R.menu.menu_action_classes);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ToolbarCustom toolbar, Menu menu) {
                toolbar.setTitle(R.string.multiselection_title);
                toolbar.setSubtitle(getString(R.string.multiselection_currently) + " " + checked.size());
                // Edit is offered only when exactly one class is checked, since the editor takes
                // checked.get(0).
                menu.findItem(R.id.menu_edit).setVisible(checked.size() == 1);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ToolbarCustom toolbar, MenuItem item) {
                if (item.getItemId() == R.id.menu_edit) {
                    // The id is read before finishActionMode, because onDestroyActionMode empties
                    // checked; for the same reason share copies checked into a new list first.
                    openEditor(checked.get(0));
                    finishActionMode(false);
                } else if (item.getItemId() == R.id.menu_share) {
                    Bundle result = new Bundle();
                    result.putIntegerArrayList(KEY_IDS, new ArrayList<>(checked));
                    finishActionMode(false);
                    notifyHost(5, result);
                } else if (item.getItemId() == R.id.menu_delete) {
                    // Delete keeps the action mode open until the confirmation is answered.
                    confirmDelete();
                }
                return true;
            }
        });
    }

    /** The checked classes are deleted after a confirmation. */
    private void confirmDelete() {
        ConfirmDialog.showConfirmDialog(new ConfirmDialog.ResultListener() {
            @Override
            public boolean onDialogResult(int requestId, int actionId, Bundle result, Dialog dialog) {
                // Only actionId 0 deletes. Any other answer leaves the classes and the selection
                // unchanged.
                if (actionId == 0) {
                    // Classes are deleted one at a time. The action mode is then closed, and
                    // result 4 is sent with no bundle.
                    for (Integer id : checked) {
                        database.deleteClass(id);
                    }
                    finishActionMode(false);
                    showSnackbar(getString(R.string.delete_completed));
                    notifyHost(4, null);
                }
                return true;
            }
        }, getActivity(), getString(R.string.menu_delete), getString(R.string.class_editor_delete_text),
                getString(R.string.menu_delete), R.style.Tasto_rosso_pieno);
    }

    /** Shows the editor with the class classId, or empty for a new class when classId is -1. */
    private void openEditor(int classId) {
        editedId = classId;
        // The form is reset before any row is read, so a class whose row is missing opens as an
        // empty form, while editedId still keeps its id.
        editedKind = -1;
        nameInput.setText("");
        descriptionInput.setText("");
        urlInput.setText("");
        magicGroup.check(R.id.rb_magic_none);
        handbookSpinner.selectItemWithRestrictedWarning(-1, false);
        if (classId != -1) {
            Cursor row = CharacterDatabase.queryPlayerType(database.getReadableDb(), false, classId);
            if (row.moveToFirst()) {
                nameInput.setText(row.getString(row.getColumnIndex("Nome")));
                descriptionInput.setText(row.getString(row.getColumnIndex("Descrizione")));
                urlInput.setText(row.getString(row.getColumnIndex("Url")));
                editedKind = row.getInt(row.getColumnIndex("TppkCheVieneSpecializzato"));
                String[] columns = {"MagiaCariche", "MagiaCircoli", "MagiaDivina", "PoteriPsichici"};
                int[] radios = {R.id.rb_magic_slots, R.id.rb_magic_circles, R.id.rb_magic_divine, R.id.rb_magic_points};
                // A RadioGroup keeps a single checked button, so if several columns are TRUE the
                // last one in this order stays selected. With none TRUE, "none" stays checked.
                for (int i = 0; i < columns.length; i++) {
                    if ("TRUE".equalsIgnoreCase(row.getString(row.getColumnIndex(columns[i])))) magicGroup.check(radios[i]);
                }
                handbookSpinner.selectItemWithRestrictedWarning(row.getInt(row.getColumnIndex("so_pk")), false);
            }
            row.close();
        }
        listContainer.setVisibility(View.GONE);
        editor.setVisibility(View.VISIBLE);
    }

    private void closeEditor() {
        // Hides the keyboard before the editor is hidden, so it does not stay over the list.
        KeyboardLayoutListener.hideDialogKeyboard(getDialog());
        editor.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A new class is written as a base class; an edited one keeps its kind and the classes it is
     * linked to. The magic type sets one of the four flags, in the tasks' parameter order.
     */
    private void saveClass() {
        // The name is trimmed, so " Mage " is saved as "Mage".
        String name = nameInput.getText().toString().trim();
        // A blank name shakes the field and shows a message, and the editor stays open.
        if (!Utils.hasNonBlankText(name)) {
            AppUtils.animateView(getContext(), nameInput, R.anim.agita_orizz);
            AppUtils.showDialogMessage(getDialog(), getString(R.string.specify_name_content), true);
            return;
        }
        int magic = magicGroup.getCheckedRadioButtonId();
        // -1 when no handbook is selected.
        int source = handbookSpinner.getSelectedIdOrDefault(-1);
        // The editor closes before the task starts; the list refreshes only when the task calls
        // onClassWritten or onClassUpdated.
        closeEditor();
        if (editedId == -1) {
            // The four magic flags follow the radio group in the order slots, circles, divine,
            // points. At most one is true, and all are false when "none" is checked.
            taskFragment.startWriteItem(this, database, edition, name, descriptionInput.getText().toString(),
                    urlInput.getText().toString(), false, false, magic == R.id.rb_magic_slots, magic == R.id.rb_magic_circles,
                    magic == R.id.rb_magic_divine, magic == R.id.rb_magic_points, null, null, source);
        } else {
            // Maps each linked class's id (column 1, written as a string) to column 0 of
            // queryParentClasses, so that the update keeps the existing links.
            Bundle links = new Bundle();
            Cursor parents = CharacterDatabase.queryParentClasses(database.getReadableDb(), false, editedId);
            while (parents.moveToNext()) {
                links.putString("" + parents.getInt(1), parents.getString(0));
            }
            parents.close();
            taskFragment.startUpdateCharacterType(this, database, -1, editedId, false, name, descriptionInput.getText().toString(),
                    urlInput.getText().toString(), editedKind == 0, editedKind == 1, magic == R.id.rb_magic_slots,
                    magic == R.id.rb_magic_circles, magic == R.id.rb_magic_divine, magic == R.id.rb_magic_points, links, source);
        }
    }

    /** A class saved by AsyncTaskFragment.WriteItemTask. */
    public void onClassWritten(int classId) {
        // The list reloads first, so the new class is on screen before result 2 reaches the
        // listener.
        refreshClassList();
        notifyHost(2, classBundle(classId));
    }

    /** A class changed by AsyncTaskFragment.UpdateCharacterTypeTask. */
    public void onClassUpdated(int classId) {
        // The same order applies for updates: reload first, then result 3.
        refreshClassList();
        notifyHost(3, classBundle(classId));
    }

    private Bundle classBundle(int classId) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_IDS, classId);
        return bundle;
    }

    private void confirmSelection() {
        // Confirming with no check shows a message and keeps the popup open.
        if (checked.isEmpty()) {
            showSnackbar(getString(R.string.at_least_a_class));
            return;
        }
        ContentValues values = new ContentValues();
        boolean points = false;
        // Walking classIds pairs each checked id with its name and points flag. points becomes
        // true as soon as any checked class uses points.
        for (int i = 0; i < classIds.size(); i++) {
            if (checked.contains(classIds.get(i))) {
                values.put("" + classIds.get(i), classNames.get(i));
                points = points || classPoints.get(i);
            }
        }
        Bundle result = new Bundle();
        // Ids are kept in the order they were checked; this is the list getSelectedClasses
        // returns.
        result.putIntegerArrayList(KEY_IDS, new ArrayList<>(checked));
        result.putParcelable(KEY_VALUES, values);
        result.putBoolean(KEY_POINTS, points);
        notifyHost(6, result);
        dismiss();
    }

    /** The handbook editor's results go to sheetListener. */
    private Host sourcesHost() {
        // Returns null when no sheetListener was given; otherwise each call goes straight on to
        // sheetListener.
        return sheetListener == null ? null : new Host() {
            @Override public BaseDialog2 getOverlay() { return sheetListener.getOverlay(); }
            @Override public boolean onBackPressed() { return sheetListener.onBackPressed(); }
            @Override public void onOverlayAttached(Activity activity, BaseDialog2 dialog) { sheetListener.onOverlayAttached(activity, dialog); }
            @Override public void onOverlayRestored(BaseDialog2 dialog, Bundle saved) { sheetListener.onOverlayRestored(dialog, saved); }
            @Override public void onOverlayDismissed() { sheetListener.onOverlayDismissed(); }
            @Override public Bundle getOverlayState() { return sheetListener.getOverlayState(); }
            @Override public void onOverlayShown(BaseDialog2 dialog, Bundle saved) { sheetListener.onOverlayShown(dialog, saved); }
            @Override public void onResult(int id, Bundle args, BaseDialog2 dialog, Activity activity) { sheetListener.onResult(id, args, dialog, activity); }
        };
    }

    @Override
    public void onOverlayShown(BaseDialog2 dialog, Bundle saved) {
        // Views exist only once the dialog's view is built, so every lookup and the first load
        // happen here.
        View view = dialog.getView();
        listView = (RecyclerView) view.findViewById(R.id.list_classes);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listContainer = view.findViewById(R.id.lay_class_list);
        editor = view.findViewById(R.id.class_editor);
        nameInput = (EditText) view.findViewById(R.id.txt_class_name);
        descriptionInput = (EditText) view.findViewById(R.id.txt_class_description);
        urlInput = (EditText) view.findViewById(R.id.txt_class_url);
        magicGroup = (RadioGroup) view.findViewById(R.id.rg_class_magic);
        handbookSpinner = (AutoCompleteSpinnerManuali) view.findViewById(R.id.sp_handbook);
        SourceEditorDialog.bindManualiSpinner(getActivity(), getDialog(), handbookSpinner, view.findViewById(R.id.v_handbook_editor),
                edition, sourcesClause, getChildFragmentManager(), sourcesHost());

        View okButton = view.findViewById(R.id.btn_ok);
        // The OK button is shown only in multi-select mode, the one mode that confirms a set of
        // classes.
        okButton.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        view.findViewById(R.id.img_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(-1);
            }
        });
        view.findViewById(R.id.btn_save_class).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClass();
            }
        });

        searchFragment = (SearchCardClasses) getChildFragmentManager().findFragmentById(R.id.search_fragment);
        // Each search replaces searchCondition with the card's text and reloads the list; checks
        // on classes that are filtered out are dropped.
        searchFragment.configureSearch(0, new SearchCardBase.SearchListener() {
            @Override
            public void filterByColumn(String column, String text, int searchId, boolean exact) {
                searchCondition = text;
                refreshClassList();
            }

            @Override
            public void onSearchShown(int searchId) {
            }

            @Override
            public void onSearchHidden(int searchId) {
            }
        }, searchFragment, searchFragment.getView(), false, 0);

        // First load of the list; listener is told the overlay is shown only after the list is
        // filled.
        refreshClassList();
        if (listener != null) {
            listener.onOverlayShown(dialog, saved);
        }
    }

    @Override
    public void onResult(int id, Bundle args, BaseDialog2 dialog, Activity activity) {
        if (listener != null) {
            listener.onResult(id, args, dialog, activity);
        }
    }

    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 dialog) {
        if (listener != null) {
            listener.onOverlayAttached(activity, dialog);
        }
    }

    @Override
    public BaseDialog2 getOverlay() {
        return listener == null ? null : listener.getOverlay();
    }

    /** Back closes the editor, then an open search, before it reaches the listener. */
    @Override
    public boolean onBackPressed() {
        // Back first closes an open editor, then an open search, and only then reaches listener;
        // with no listener it returns false.
        if (editor != null && editor.getVisibility() == View.VISIBLE) {
            closeEditor();
            return true;
        }
        if (searchFragment != null && searchFragment.tryCloseSearch(true)) return true;
        return listener != null && listener.onBackPressed();
    }

    @Override
    public void onOverlayRestored(BaseDialog2 dialog, Bundle saved) {
        if (listener != null) {
            listener.onOverlayRestored(dialog, saved);
        }
    }

    @Override
    public Bundle getOverlayState() {
        // Never returns null: an empty Bundle stands in when listener has no state or is missing.
        Bundle state = listener == null ? null : listener.getOverlayState();
        return state == null ? new Bundle() : state;
    }

    @Override
    public void onOverlayDismissed() {
        if (searchFragment != null) searchFragment.attachTo(getChildFragmentManager());
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }
}
