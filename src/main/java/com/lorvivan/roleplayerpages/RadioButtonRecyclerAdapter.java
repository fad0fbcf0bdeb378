/*
 * Base adapter for a single-choice list. Subclasses supply the item ids and id-keyed maps of
 * title, icon and subtitle resources and of two editable row values, and this class turns them
 * into a MatrixCursor of string rows that the base engine binds. Each bound row shows its title,
 * an optional icon and a radio button checked only for the selected id; only the selected row also
 * shows its edit text fields. Clicking a row moves the selection and rebinds, a long press shows
 * the subtitle as an info dialog, and selectedTexts mirrors the two values of the selected row.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

abstract class RadioButtonRecyclerAdapter extends RecyclerEngine {
    /**
     * Column names of the backing cursor; getColumnNames puts a type column first and then these
     * in this order, and buildRow must fill its values in the same order.
     */
    private static String idColumn = "_id";
    private static String textColumn = "recy_rb_testo";
    private static String imageColumn = "recy_rb_image";
    private static String editText1Column = "recy_rb_editText1";
    private static String editText2Column = "recy_rb_editText2";
    /**
     * Maps each item type, as a string key, to its row layout; the constructor puts "0" for the
     * full layout and "3" for the compact one.
     */
    private ContentValues layoutIds;
    private InventoryItemListener listener;

    private int[] itemIds;
    private int selectedId;

    /**
     * Raw maps keyed by the boxed item id: the title and subtitle maps hold string resource ids,
     * the icon map holds icon ids, and rowValues holds a two-element String array of editable
     * values.
     */
    private HashMap titleResIds;
    private HashMap iconResIds;
    private HashMap subtitleResIds;
    private HashMap rowValues;

    /**
     * Each pending id is consumed by the next bind of the matching row and then reset to -1.
     */
    private int pendingHighlightId;
    private View pendingHighlightView;
    private int pendingPulseId;
    /**
     * The two values of the selected row, first and second edit text; either element can be null.
     */
    private String[] selectedTexts;

    public static int animationOffset = 50;
    /**
     * Holder extra key under which each bound row stores its item id, read back on click.
     */
    public static String selectedIdKey = "idRadiobuttonSelezionato";

    /**
     * Looks up its views only for item types 0 and 3; for any other type every view field stays
     * null.
     */
    public static class RadioButtonViewHolder extends RecyclerHolder {
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        RadioButton radioButton;
        EditText editText1;
        EditText editText2;
        View editTextsLayout;
        View editTextDivider;

        public boolean isChecked() {
            return radioButton.isChecked();
        }

        public RadioButtonViewHolder(View v, InventoryItemListener l, int itemType) {
            super(v, l, itemType, false, false);

            if (itemType == 0 || itemType == 3) {
                titleView = (TextView) v.findViewById(R.id.txt1);
                subtitleView = (TextView) v.findViewById(R.id.txt2);
                iconView = (ImageView) v.findViewById(R.id.imgContent);
                radioButton = (RadioButton) v.findViewById(R.id.rb1);
                editText1 = (EditText) v.findViewById(R.id.et1);
                editText2 = (EditText) v.findViewById(R.id.et2);
                editTextsLayout = v.findViewById(R.id.layEditTexts);
                editTextDivider = v.findViewById(R.id.et_divider);
                titleView.setAllCaps(true);
            }
        }
    }

    /**
     * Copies what the user has typed into the holder's two edit texts, unlike the other callers of
     * setSelectedTexts, which pass stored row values.
     */
    private void storeSelectedTexts(RadioButtonViewHolder vh) {
        setSelectedTexts(vh.editText1.getText().toString(), vh.editText2.getText().toString());
    }

    private void setSelectedTexts(String text1, String text2) {
        selectedTexts = new String[]{text1, text2};
    }

    /**
     * If both views exist, animates from the stored view to the newly bound one; in every case the
     * pending highlight is cleared so it fires at most once.
     */
    private void clearHighlight(View targetView) {
        if (targetView != null && pendingHighlightView != null) {
            new GplusAnimator(getContext()).animateSmall(pendingHighlightView, targetView);
        }
        pendingHighlightId = -1;
        pendingHighlightView = null;
    }

    /**
     * Plays the pulse animation on the row and clears the pending id so later rebinds do not
     * replay it.
     */
    private void pulseView(View targetView) {
        if (targetView != null) {
            Utils.animateView(getContext(), targetView, R.anim.pulse_down_twice);
        }
        pendingPulseId = -1;
    }

    private static String[] getColumnNames() {
        return new String[]{"recycler_tipo_gruppo_o_figlio", idColumn, textColumn, imageColumn, editText1Column, editText2Column};
    }

    /**
     * Builds one row per item id that has a title and skips ids with no title resource.
     * selectedTexts is reset first and refilled only when the selected id appears among the rows,
     * so a selection missing from the list leaves both texts null.
     */
    private MatrixCursor buildCursor() {
        MatrixCursor cursor;
        cursor = new MatrixCursor(getColumnNames());

        setSelectedTexts(null, null);

        // All rows share one item type: the full or the compact layout
        for (int type : new int[]{usesMinLayout() ? 3 : 0}) {
            for (int id : getItemIds()) {
                String title = getTitleText(id);
                if (title == null) continue;

                // A missing icon becomes the text "null" through string concatenation, which
                // bindDefaultSelected treats as no icon.
                String iconId = getIconRes(id) + "";
                String editText1 = getFirstValue(id);
                String editText2 = getSecondValue(id);

                String[] newRow = buildRow(id, type, title, iconId, editText1, editText2);

                cursor.addRow(newRow);

                if (id == getSelectedId()) {
                    setSelectedTexts(editText1, editText2);
                }
            }
        }
        return cursor;
    }

    /**
     * String.valueOf turns a null argument into the text "null"; for example an id with no
     * rowValues entry stores "null" in both edit text columns, and binding then keeps those fields
     * hidden.
     */
    private static String[] buildRow(int id, int type, String title, String iconId, String editText1, String editText2) {
        String typeStr = String.valueOf(type);
        String idStr = String.valueOf(id);
        String titleStr = String.valueOf(title);
        String iconIdStr = String.valueOf(iconId);
        String editText1Str = String.valueOf(editText1);
        String editText2Str = String.valueOf(editText2);
        return new String[]{typeStr, idStr, titleStr, iconIdStr, editText1Str, editText2Str};
    }

    /**
     * Shows the subtitle in a simple dialog titled with the upper-cased title and returns true, or
     * returns false without a dialog when the subtitle is missing or blank.
     */
    private boolean showInfoDialog(int id) {
        String subtitle = getSubtitleText(id);
        if (Utils.hasNonBlankText(subtitle)) {
            ConfirmDialog.showSimpleDialog(
                    null,
                    getActivity(),
                    getTitleText(id).toUpperCase(),
                    subtitle
            );
            return true;
        }
        return false;
    }

    /**
     * Marks the row and triggers a rebind; the pulse plays when that row is next bound in
     * bindDefaultSelected.
     */
    public void pulseItem(int id) {
        pendingPulseId = id;
        notifyChange();
    }

    @Override
    public void onItemClick(View item, RecyclerHolder rh) {
        // The id comes from the holder extra set during binding, with -1 when it is absent.
        int id = rh.getExtraInt(selectedIdKey, -1);
        RadioButtonViewHolder radioHolder;

        // Clicking the already selected row does nothing: there is no rebind and no listener call.
        if (id == getSelectedId()) return;

        radioHolder = (RadioButtonViewHolder) rh;
        setSelectedId(id);
        // Takes the stored row values rather than typed text. notifyChange then rebinds, so the
        // old row unchecks and hides its edit texts while the new one shows them.
        setSelectedTexts(getFirstValue(id), getSecondValue(id));
        notifyChange();
        super.onItemClick(item, rh);

        // The outer listener hears about the click only while the adapter is enabled.
        if (isEnabled() && listener != null) {
            listener.onItemClick(item, rh);
        }
    }

    @Override
    public void onItemBound(int position, View item, RecyclerHolder rh) {
        super.onItemBound(position, item, rh);
        RadioButtonViewHolder radioHolder;

        radioHolder = (RadioButtonViewHolder) rh;

        // At positions 1 and 2 a checked row copies its typed edit text contents into
        // selectedTexts, replacing the stored values set on click.
        if (position == 1 || position == 2) {
            if (radioHolder.isChecked()) {
                storeSelectedTexts(radioHolder);
            }
        }

        if (isEnabled() && listener != null) {
            listener.onItemBound(position, item, rh);
        }
    }

    /**
     * Binds the cursor's current row, read column by column, into the radio holder.
     */
    @Override
    public void bindDefaultSelected(RecyclerHolder rh, int position) {
        RadioButtonViewHolder radioHolder;

        radioHolder = (RadioButtonViewHolder) rh;

        int id = cursor.getInt(cursor.getColumnIndex(idColumn));
        String titoloTesto = cursor.getString(cursor.getColumnIndex(textColumn));
        String iconaId = cursor.getString(cursor.getColumnIndex(imageColumn));
        String editText1 = getStringByName(editText1Column, rh, true);
        String editText2 = getStringByName(editText2Column, rh, true);

        boolean editTextsVisibili = false;

        boolean selezionato = (id == getSelectedId());

        radioHolder.titleView.setText(titoloTesto);

        // The icon column holds "null" when the id had no icon; an unparsable value falls back to
        // icon id 0.
        if (Utils.hasNonBlankText(iconaId) && !iconaId.equalsIgnoreCase("null")) {
            int iconId = Utils.parseIntOr(0, iconaId);
            radioHolder.iconView.setVisibility(View.VISIBLE);
            Utils.setIconAttr(context, radioHolder.iconView, iconId);
        } else {
            radioHolder.iconView.setVisibility(View.GONE);
        }

        // The edit texts are shown only for the selected row
        if (selezionato && editText1 != null && !editText1.equalsIgnoreCase("null")) {
            editTextsVisibili = true;
            radioHolder.editText1.setVisibility(View.VISIBLE);
            radioHolder.editText1.setText(editText1);
            radioHolder.editText1.setHint(getFirstHint(id));
            bindEditText(radioHolder.editText1, editText1Column, 1, rh, false);
        } else {
            radioHolder.editText1.setVisibility(View.GONE);
        }

        // Follows the same rules as the first value; the divider shows only together with the
        // second field.
        if (selezionato && editText2 != null && !editText2.equalsIgnoreCase("null")) {
            editTextsVisibili = true;
            radioHolder.editTextDivider.setVisibility(View.VISIBLE);
            radioHolder.editText2.setVisibility(View.VISIBLE);
            radioHolder.editText2.setText(editText2);
            radioHolder.editText2.setHint(getSecondHint(id));
            bindEditText(radioHolder.editText2, editText2Column, 2, rh, false);
        } else {
            radioHolder.editTextDivider.setVisibility(View.GONE);
            radioHolder.editText2.setVisibility(View.GONE);
        }

        View editTextsLyt = radioHolder.editTextsLayout;
        // The container is hidden unless at least one field became visible, so for an unselected
        // row all of it is hidden.
        if (editTextsVisibili) {
            editTextsLyt.setVisibility(View.VISIBLE);
        } else {
            editTextsLyt.setVisibility(View.GONE);
        }

        // Stored so that onItemClick can tell which item this holder shows.
        rh.putExtraInt(selectedIdKey, id);
        radioHolder.radioButton.setVisibility(View.VISIBLE);
        radioHolder.radioButton.setChecked(selezionato);

        // The pending highlight and pulse fire here only when this row's id matches, and each then
        // resets.
        if (id == pendingHighlightId) {
            clearHighlight(rh.itemView);
        }
        if (id == pendingPulseId) {
            pulseView(rh.itemView);
        }
    }

    @Override
    public void bindTypeThreeSelected(RecyclerHolder rh, int position) {
        // Compact rows bind exactly like full ones.
        bindDefaultSelected(rh, position);
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = inflateLayout(viewGroup, viewType);
        // Passes the adapter itself as the holder's listener.
        RadioButtonViewHolder rh = new RadioButtonViewHolder(v, this, viewType);

        if (shouldAnimateEntry()) {
            animateIn(animationOffset, rh.itemView, R.anim.enter_appear_from_top_half, 4);
        }

        return rh;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    protected abstract boolean shouldAnimateEntry();

    protected abstract int[] getItemIds();

    protected HashMap createIconResMap() {
        return new HashMap();
    }

    protected HashMap createSubtitleResMap() {
        return new HashMap();
    }

    protected HashMap createRowValuesMap() {
        return new HashMap();
    }

    /**
     * Re-reads the ids and every map from the subclass. With rebuild set it also builds a new
     * cursor from them and swaps it in, which also refreshes selectedTexts. The constructor passes
     * false because it builds the first cursor itself.
     */
    protected void initMaps(boolean rebuild) {
        itemIds = getItemIds();
        titleResIds = createTitleResMap();
        iconResIds = createIconResMap();
        rowValues = createRowValuesMap();
        subtitleResIds = createSubtitleResMap();

        if (rebuild) {
            swapCursor(buildCursor(), false, true, true);
        }
    }

    /**
     * Catches the failure when selectedTexts is unset and returns null; the same null comes back
     * when the selected row had no first value.
     */
    public String getSelectedFirstText() {
        try {
            return selectedTexts[0];
        } catch (Exception e) {
            return null;
        }
    }

    public String getSelectedSecondText() {
        try {
            return selectedTexts[1];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns element 0 of the row's value pair, or null when the id has no entry; for example the
     * entry {"12", null} gives "12" here and null from getSecondValue.
     */
    protected String getFirstValue(int id) {
        String[] values = (String[]) rowValues.get(id);
        if (values == null) return null;
        return values[0];
    }

    protected String getSecondValue(int id) {
        String[] values = (String[]) rowValues.get(id);
        if (values == null) return null;
        return values[1];
    }

    /**
     * Every id gets the same placeholder hint unless a subclass overrides this.
     */
    protected String getFirstHint(int id) {
        return context.getString(R.string.symbol_fillable_value_short);
    }

    protected String getSecondHint(int id) {
        return context.getString(R.string.symbol_fillable_value_short);
    }

    protected Integer getIconRes(int id) {
        return (Integer) iconResIds.get(id);
    }

    protected String getSubtitleText(int id) {
        Integer resId = (Integer) subtitleResIds.get(id);
        if (resId == null) return null;
        return getContext().getString(resId);
    }

    protected abstract boolean usesMinLayout();

    protected abstract HashMap createTitleResMap();

    protected String getTitleText(int id) {
        Integer resId = (Integer) titleResIds.get(id);
        if (resId == null) return null;
        return getContext().getString(resId);
    }

    @Override
    public boolean onItemLongClick(View item, RecyclerHolder rh) {
        // The super result is the answer when no dialog is shown and no listener is consulted.
        boolean consumed = super.onItemLongClick(item, rh);
        long id;

        // If the id cannot be read, the failure is logged and the press is reported as not
        // consumed.
        try {
            id = getItemIdOf(rh);
        } catch (Exception e) {
            Utils.logDebug("RecyclerAdapter_radiobuttons.onRecyclerLongClick() errore: " + e.getMessage());
            return false;
        }

        // A subtitle takes priority: the dialog consumes the press and the outer listener is not
        // called.
        if (showInfoDialog((int) id)) return true;

        if (isEnabled() && listener != null) {
            consumed = listener.onItemLongClick(item, rh);
        }

        return consumed;
    }

    /**
     * Order matters here: the kept types and the selection are set before initMaps fills the maps,
     * and both come before buildCursor, which reads the maps and compares each id with the
     * selection.
     */
    public RadioButtonRecyclerAdapter(Context context, int selectedId, int... typesToKeep) {
        // Row layouts keyed by item type
        layoutIds = new ContentValues();
        layoutIds.put("0", R.layout.recycler_std_item_radiobutton_full);
        layoutIds.put("3", R.layout.recycler_std_item_radiobutton_min);

        // Reset first, then overwritten by setSelectedId below.
        this.selectedId = -1;
        pendingHighlightId = -1;
        pendingHighlightView = null;
        pendingPulseId = -1;

        setKeptIds(typesToKeep);
        setSelectedId(selectedId);
        initMaps(false);

        init(context, false, false, buildCursor(), layoutIds, idColumn);
        setTypeSixAnimated(true);
    }
}
