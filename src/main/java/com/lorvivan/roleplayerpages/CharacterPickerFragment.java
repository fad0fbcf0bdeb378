/*
 * Shows a dialog that lists characters in a two-column staggered grid and reports the picked ids
 * back to the caller. show stores the options and opens the dialog. When the dialog's view is
 * ready, onOverlayShown binds the views, builds a MergeCursor of optional fixed rows plus database
 * rows, and wires the clicks. A row click, or the done button in done-button mode, sends a Bundle
 * under the key "idSelezionati" through notifyHost, and callers decode it with getSelectedIds. The
 * other dialog callbacks are relayed to the listener passed to show when one is set.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public class CharacterPickerFragment extends BaseDialog2 implements BaseDialog2.DialogListener {

    private TextView titleView;
    private TextView subtitleView;
    private TextView footerView;
    private ImageView headerIcon;
    private RecyclerView listView;
    private ImageView doneButton;
    private CharacterSelectorAdapter targetAdapter;
    private BaseDialog2.DialogListener listener;
    private String title;
    private String subtitle;
    private boolean showDoneButton;
    private boolean multiSelect;
    private boolean showFooter = false;
    private boolean showCustomEntries;
    private boolean showNoneEntry;
    private boolean showOtherEntry;

    /**
     * Stays -1 until show receives a non-null source id; hasSourceId records whether one was
     * given, so -1 is never taken as a real id.
     */
    private int sourceId = -1;
    private boolean hasSourceId;

    private void findViews(View root) {
        titleView = (TextView) root.findViewById(R.id.txt1);
        subtitleView = (TextView) root.findViewById(R.id.txt3);
        footerView = (TextView) root.findViewById(R.id.txtDialogFooter);
        listView = (RecyclerView) root.findViewById(R.id.popup_lista);
        doneButton = (ImageView) root.findViewById(R.id.imgDone);
        headerIcon = (ImageView) root.findViewById(R.id.imgHeaderIcona);
    }

    /**
     * Builds the list in a fixed order: spacer and copy of the source character, spacer and
     * "other" row, the none or spacer row, then the custom characters. MergeCursor skips null
     * entries, so any part left null here simply does not appear.
     */
    private MergeCursor buildCursor() {
        MatrixCursor selfCursor = null;
        MatrixCursor selfPadding = null;

        if (hasSourceId) {
            // Queries only the source character, by its id turned into a string. The copied row
            // gets _id -1000001 in place of its own, so it cannot clash with the same character in
            // the custom list; getSelectedIds maps it back later.
            Cursor cursor = CharacterDatabase.getInstance(getContext()).queryCharacters(((sourceId ) + ""), null, null, null, null, null, false, true, false);
            if (cursor.moveToFirst()) {
                selfCursor = CharacterSelectorDialog.createEmptyCursor();
                AppUtils.copyRowReplacingTwo(selfCursor, cursor, "_id",
                        "-1000001");
                selfPadding = CharacterSelectorDialog.newNpcRow(
                        -1000000, null, null, 2);
            }
            // Closed whether or not a row was found, because any data needed has already been
            // copied into selfCursor.
            cursor.close();
        }

        MatrixCursor otherCursor = null;
        MatrixCursor otherPadding = null;

        if (this.showOtherEntry) {
            otherCursor = CharacterSelectorDialog.newNpcRow(-4000001, getString(
                            R.string.character_target_other),
                    getString(R.string.character_target_no_effects),
                    1);
            otherPadding = CharacterSelectorDialog.newNpcRow(
                    -4000000, null, null, 2);
        }

        MatrixCursor noneCursor = null;

        if (this.showNoneEntry) {
            noneCursor = CharacterSelectorDialog.newNpcRow(-2000000,
                    null, null, 2);
        }

        Cursor customCursor = null;

        if (this.showCustomEntries) {
            // Left open and handed to the MergeCursor that the adapter reads; when it has no rows,
            // the none row chosen above stays.
            customCursor = CharacterDatabase.getInstance(getContext()).queryCharacters(null, null, null, null, null, null, false, true, false);
            if (customCursor.moveToFirst()) {
                // the spacer before the custom entries takes the place of the none-entry row
                noneCursor = CharacterSelectorDialog.newNpcRow(
                        -3000000, null, null, 2);
            }
        }
        return new MergeCursor(new Cursor[]{selfPadding, selfCursor, otherPadding, otherCursor, noneCursor, null, null, customCursor});
    }

    private void setupViews() {
    }

    private void restoreState(Bundle state) {
    }

    /**
     * Starts from the adapter's selected ids, or an empty list when it returns null, and appends
     * the clicked id if one was given. Example: with selection [3, 7], a click on 9 gives [3, 7,
     * 9]; the done button passes null and sends just [3, 7].
     */
    private Bundle buildSelectionBundle(Integer selectedId) {
        Bundle bundle = new Bundle();
        ArrayList<Integer> ids = this.targetAdapter.getSelectedIds();
        if (ids == null) {
            ids = new ArrayList();
        }
        if (selectedId != null) {
            ids.add(selectedId);
        }
        bundle.putIntegerArrayList("idSelezionati", ids);
        return bundle;
    }

    /**
     * Reads the list written by buildSelectionBundle and passes it to AppUtils.replaceInt with
     * -1000001 and sourceId; -1000001 is the placeholder given to the source character row in
     * buildCursor.
     */
    public static ArrayList getSelectedIds(Bundle result,
                                           int sourceId) {
        ArrayList<Integer> ids = result.getIntegerArrayList("idSelezionati");
        return AppUtils.replaceInt(ids, -1000001, sourceId);
    }

    @Override
    public void onOverlayShown(BaseDialog2 overlay, Bundle savedState) {
        // findViews must run first, because every later step here uses the view fields it fills.
        findViews(overlay.getView());
        setupViews();
        if (savedState != null) {
            restoreState(savedState);
        }
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                notifyHost(1, buildSelectionBundle(null));
            }
        });

        titleView.setText(this.title);

        if (AppUtils.hasNonBlankText(this.subtitle)) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(this.subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        if (this.showFooter) {
            footerView.setVisibility(View.VISIBLE);
            footerView.setText(
                    getString(
                            R.string.under_construction_options));
        } else {
            footerView.setVisibility(View.GONE);
        }

        // The cursor is built only now, after show has set the flags that buildCursor reads. The
        // preferences file is opened with mode 0, the private mode.
        MergeCursor cursor = buildCursor();
        SharedPreferences prefs = getContext().getSharedPreferences(
                "MieImpostazioni", 0);
        this.targetAdapter = new CharacterSelectorAdapter(getContext(), false, prefs, false, cursor, sourceId);
        this.targetAdapter.setShowEffects(this.multiSelect);
        this.targetAdapter.setFooterEnabled(true);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.listView.setLayoutManager(layoutManager);
        this.listView.setAdapter(this.targetAdapter);
        // expandAll is called only after the adapter is attached to the list.
        this.targetAdapter.expandAll(true);

        // In done-button mode, single clicks are not reported: the click handler below returns
        // early, and the selection is sent from the done button instead.
        if (this.showDoneButton) {
            this.targetAdapter.setSelectionWithIncluded(null, null, 1);
        }

        this.targetAdapter.setListener(new InventoryItemListener() {

            @Override
            public void onItemBound(int position, View itemView, RecyclerEngine.RecyclerHolder holder) {
            }

            @Override
            public boolean onItemLongClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                return false;
            }

            @Override
            public void onItemClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
                // Only rows of view type 0 or 1 react; rows of other types are ignored.
                if ((holder.viewType == 0) || (
                        holder.viewType == 1)) {
                    if (showDoneButton) {
                        return;
                    }
                    int id;

                    try {
                        // If the id cannot be read, the error is logged and the click is dropped
                        // without notifying the host.
                        id = (int) targetAdapter.getItemIdOf(holder);
                    } catch (Exception e) {
                        AppUtils.logDebug("DialogCharacterTarget.onRecyclerClick() errore: " + e.getMessage());
                        return;
                    }

                    // The "other" row (-4000001) is reported with code 2, and any other id except
                    // -1 with code 1. Example: a click on id 12 sends code 1 with 12 appended to
                    // the current selection.
                    switch (id) {
                        case -4000001:
                            notifyHost(2, buildSelectionBundle(id));
                            break;
                        default:
                            if (id != -1) {
                                notifyHost(1, buildSelectionBundle(id));
                            }
                            break;
                    }
                }
            }
        });

        // Relayed last, so the caller sees the dialog with its list already set up.
        if (this.listener != null) {
            this.listener.onOverlayShown(overlay, savedState);
        }
    }

    @Override
    public void onResult(int requestCode, Bundle result,
                         BaseDialog2 overlay, Activity activity) {
        if (this.listener != null) {
            this.listener.onResult(requestCode, result, overlay, activity);
        }
    }

    @Override
    public void onOverlayAttached(Activity host, BaseDialog2 overlay) {
        if (this.listener != null) {
            this.listener.onOverlayAttached(host, overlay);
        }
    }

    @Override
    public BaseDialog2 getOverlay() {
        // Without a listener there is no overlay to hand back.
        if (this.listener != null) {
            return this.listener.getOverlay();
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        if (this.listener != null) {
            return this.listener.onBackPressed();
        }
        return false;
    }

    @Override
    public void onOverlayRestored(BaseDialog2 overlay,
                                  Bundle savedState) {
        if (listener != null) {
            listener.onOverlayRestored(overlay, savedState);
        }
    }

    @Override
    public Bundle getOverlayState() {
        Bundle state = null;
        if (listener != null) {
            state = listener.getOverlayState();
        }
        // Never returns null: a missing listener, or a null state from it, becomes an empty
        // Bundle.
        return state != null ? state : new Bundle();
    }

    @Override
    public void onOverlayDismissed() {
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }

    /**
     * All options are stored before showDialog, since onOverlayShown reads them once the dialog is
     * shown. A null sourceId leaves hasSourceId false and sourceId at -1, and the footer is shown
     * only when multiSelect is true.
     */
    public CharacterPickerFragment show(BaseDialog2.DialogListener listener, FragmentManager fm, String title, String subtitle, boolean showDoneButton, Integer sourceId, boolean showCustomEntries, boolean showNoneEntry, boolean showOtherEntry, boolean multiSelect) {
        setRetainOnRestore(false);
        this.listener = listener;
        this.title = title;
        this.subtitle = subtitle;
        this.showDoneButton = showDoneButton;
        this.multiSelect = multiSelect;
        this.showFooter = multiSelect;

        if (sourceId != null) {
            this.hasSourceId = true;
            this.sourceId = sourceId;
        }

        this.showCustomEntries = showCustomEntries;

        this.showNoneEntry = showNoneEntry;
        this.showOtherEntry = showOtherEntry;
        super.showDialog(this, R.style.MioDialog, R.layout.popup_std_recycler, fm, getClass().getSimpleName(), false);
        return this;
    }
}
