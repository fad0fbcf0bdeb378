package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Popup listing the classes (TipiPg) of an edition, limited to the chosen sources.
 * Opened with open (character sheet) a tap picks one class: result 1 with "tppk" and "nome".
 * Opened with showPopup (spell editor) only classes with spells or power points are listed; the
 * checked ones are confirmed together as result 6, read back with getSelectedClasses,
 * getClassValues and hasPoints. A class written or updated by the AsyncTaskFragment class tasks
 * refreshes the list and is reported as result 2 or 3 with its "tppk".
 */
public class ClassEditorPopup extends BaseDialog2 implements BaseDialog2.DialogListener {
    private static final String KEY_IDS = "tppk";
    private static final String KEY_NAME = "nome";
    private static final String KEY_VALUES = "valori_classi";
    private static final String KEY_POINTS = "usa_punti";

    private DialogListener listener;
    private CharacterDatabase database;
    private int edition;
    private String sourcesClause;
    private boolean multiSelect;

    private ListView listView;
    private final ArrayList<Integer> classIds = new ArrayList<>();
    private final ArrayList<String> classNames = new ArrayList<>();
    private final ArrayList<Boolean> classPoints = new ArrayList<>();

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

    public ClassEditorPopup open(DialogListener listener, FragmentManager fm, Activity activity, CharacterDatabase database,
                                 int edition, String sourcesClause, AsyncTaskFragment taskFragment, ContentValues values,
                                 DialogListener sheetListener) {
        return start(listener, fm, database, edition, sourcesClause, false);
    }

    public ClassEditorPopup showPopup(DialogListener listener, FragmentManager fm, Activity activity, CharacterDatabase database,
                                      int edition, String sourcesClause, AsyncTaskFragment taskFragment) {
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
        super.showDialog(this, R.style.MioDialog, R.layout.popup_class_picker, fm, getClass().getSimpleName(), false);
        return this;
    }

    /** Reloads the classes, keeping the checks of the ids still listed. */
    public void refreshClassList() {
        if (listView == null || database == null) {
            return;
        }
        ArrayList<Integer> checked = checkedIds();
        classIds.clear();
        classNames.clear();
        classPoints.clear();

        String condition = Utils.hasNonBlankText(sourcesClause) ? "so_pk " + sourcesClause : null;
        if (multiSelect) {
            String casters = "(MagiaCariche LIKE 'TRUE' OR MagiaCircoli LIKE 'TRUE' OR PoteriPsichici LIKE 'TRUE')";
            condition = condition == null ? casters : condition + " AND " + casters;
        }
        Cursor cursor = database.getClassTypes(true, false, edition, null, condition);
        if (cursor.moveToFirst()) {
            do {
                classIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
                classNames.add(cursor.getString(cursor.getColumnIndex("Nome")));
                classPoints.add("TRUE".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("PoteriPsichici"))));
            } while (cursor.moveToNext());
        }
        cursor.close();

        listView.setAdapter(new ArrayAdapter<>(getActivity(), multiSelect
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, classNames));
        for (int i = 0; i < classIds.size(); i++) {
            listView.setItemChecked(i, checked.contains(classIds.get(i)));
        }
    }

    /** A class saved by AsyncTaskFragment.WriteItemTask. */
    public void onClassWritten(int classId) {
        refreshClassList();
        notifyHost(2, classBundle(classId));
    }

    /** A class changed by AsyncTaskFragment.UpdateCharacterTypeTask. */
    public void onClassUpdated(int classId) {
        refreshClassList();
        notifyHost(3, classBundle(classId));
    }

    private Bundle classBundle(int classId) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_IDS, classId);
        return bundle;
    }

    private ArrayList<Integer> checkedIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        if (listView == null) {
            return ids;
        }
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        for (int i = 0; positions != null && i < classIds.size(); i++) {
            if (positions.get(i)) {
                ids.add(classIds.get(i));
            }
        }
        return ids;
    }

    private void confirmSelection() {
        ArrayList<Integer> ids = checkedIds();
        if (ids.isEmpty()) {
            showSnackbar(getString(R.string.at_least_a_class));
            return;
        }
        ContentValues values = new ContentValues();
        boolean points = false;
        for (int i = 0; i < classIds.size(); i++) {
            if (ids.contains(classIds.get(i))) {
                values.put("" + classIds.get(i), classNames.get(i));
                points = points || classPoints.get(i);
            }
        }
        Bundle result = new Bundle();
        result.putIntegerArrayList(KEY_IDS, ids);
        result.putParcelable(KEY_VALUES, values);
        result.putBoolean(KEY_POINTS, points);
        notifyHost(6, result);
        dismiss();
    }

    @Override
    public void onOverlayShown(BaseDialog2 dialog, Bundle saved) {
        View view = dialog.getView();
        listView = (ListView) view.findViewById(R.id.list_classes);
        listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        View okButton = view.findViewById(R.id.btn_ok);
        okButton.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        if (!multiSelect) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    Bundle result = new Bundle();
                    result.putInt(KEY_IDS, classIds.get(position));
                    result.putString(KEY_NAME, classNames.get(position));
                    notifyHost(1, result);
                    dismiss();
                }
            });
        }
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

    @Override
    public boolean onBackPressed() {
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
        Bundle state = listener == null ? null : listener.getOverlayState();
        return state == null ? new Bundle() : state;
    }

    @Override
    public void onOverlayDismissed() {
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }
}
