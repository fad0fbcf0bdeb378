/*
 * Lists spells from a cursor, one checkbox row per spell, so the user can mark a spell as known.
 * When id 1 is among the kept ids, the row also lets the user edit circle, points and the
 * only-this-character flag. Binding copies the current row into the holder and then binds each
 * control to its column. Bound events show or hide the extra block based on the known checkbox.
 * Events go to the engine first and then, when enabled, to an optional listener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

 class SpellListAdapter extends RecyclerEngine {
    private String idColumn = "_id";
    private ContentValues defaults = new ContentValues();

    /**
     * The block shows only when id 1 is kept, and the second layout also needs
     * containsAllChildren. The keyboard opens only when animated is true, as it is from
     * onItemBound.
     */
    private void showKnownSpell(SpellViewHolder vh, boolean animated) {
        if (isKept(1)) {
            vh.layoutKnown.setVisibility(View.VISIBLE);

            if (containsAllChildren(vh, 1))
                vh.layoutExtra.setVisibility(View.VISIBLE);

            if (animated)
                AppUtils.showKeyboard(context, vh.circleField);

            vh.soloCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showing, hiding runs whatever the kept ids are, and it closes the keyboard on the
     * circle field.
     */
    private void hideKnownSpell(SpellViewHolder vh, boolean animated) {
        vh.layoutKnown.setVisibility(View.INVISIBLE);
        vh.layoutExtra.setVisibility(View.INVISIBLE);
        vh.soloCheck.setVisibility(View.GONE);
        KeyboardLayoutListener.hideKeyboard(context, vh.circleField);

        isKept(1);
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SpellViewHolder(inflateLayout(parent, viewType), this, viewType);
    }

    private InventoryItemListener itemListener;
    public void setItemListener(InventoryItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void onItemBound(int vType, View itemView, RecyclerHolder vh) {
        super.onItemBound(vType, itemView, vh);

        // For type 1, the known checkbox decides whether the extra block is shown.
        if (vType == 1) {
            SpellViewHolder holder = (SpellViewHolder) vh;

            if (holder.knownCheck.isChecked()) {
                showKnownSpell(holder, true);
            } else {
                hideKnownSpell(holder, true);
            }
        }

        if (isEnabled() && itemListener != null)
            itemListener.onItemBound(vType, itemView, vh);
    }
    @Override
    public boolean onItemLongClick(View itemView, RecyclerHolder vh) {
        boolean result = super.onItemLongClick(itemView, vh);

        if (isEnabled() && itemListener != null)
            return itemListener.onItemLongClick(itemView, vh);

        return result;
    }
    @Override
    public void onItemClick(View itemView, RecyclerHolder vh) {
        super.onItemClick(itemView, vh);

        if (isEnabled() && itemListener != null)
            itemListener.onItemClick(itemView, vh);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder vh, int position) {
        // The edit fields are unbound before their text is reset, so the setText calls below run
        // with no binding attached; they are rebound at the end.
        if (isKept(1)) {
            SpellViewHolder holder = (SpellViewHolder) vh;
            unbindEditText(holder.circleField,vh, "circolo");
            unbindEditText(holder.pointsField,vh, "punti");
        }

        String psyClass = getString(cursor.getColumnIndex("classe_psionica"), vh, false);
        if (psyClass.equalsIgnoreCase("TRUE"))
            replaceChildIdsOf(vh, 1);

        String circleStr = getString(cursor.getColumnIndex("circolo"), vh, true);
        String pointsStr = getString(cursor.getColumnIndex("punti"), vh, true);
        // A value of -1 shows as an empty field: circle "-1" displays blank, while "3" displays 3.
        circleStr = circleStr.equals("-1") ? "" : circleStr;
        pointsStr = pointsStr.equals("-1") ? "" : pointsStr;
        SpellViewHolder holder = (SpellViewHolder) vh;
        holder.knownCheck.setText(getString(cursor.getColumnIndex("nome"), vh, false));
        holder.soloCheck.setText(context.getString(R.string.spell_learn_manually_only_with_this_pg));
        holder.circleField.setText(circleStr);
        holder.pointsField.setText(pointsStr);

        // animated=false here, so binding a row never opens the keyboard.
        if (getBoolean(cursor.getColumnIndex("conosciuta"), vh, true)) {
            showKnownSpell(holder, false);
            holder.knownCheck.setChecked(true);
        } else {
            hideKnownSpell(holder, false);
            holder.knownCheck.setChecked(false);
        }

        if (getBoolean(cursor.getColumnIndex("solo_questo_pg"), vh, true)) {
            holder.soloCheck.setChecked(true);
        } else {
            holder.soloCheck.setChecked(false);
        }

        // The known checkbox is always bound, with id 1. Circle, points and solo are bound with
        // ids 2 to 4 only when id 1 is kept, matching the unbind at the top.
        bindCheckBox(holder.knownCheck, "conosciuta", 1, vh, false, 0);

        if (isKept(1)) {
            bindEditText(holder.circleField, "circolo", 2, vh, false);
            bindEditText(holder.pointsField, "punti", 3, vh,  false);
            bindCheckBox(holder.soloCheck, "solo_questo_pg", 4, vh, false, 0);
        }
    }

    public static class SpellViewHolder extends RecyclerHolder {
        CheckBox knownCheck;
        CheckBox soloCheck;
        EditText circleField;
        EditText pointsField;
        View layoutKnown;
        View layoutExtra;

        public SpellViewHolder(View layout, InventoryItemListener itemListener, int viewType) {
            super(layout,itemListener, viewType, false, false);

            // Only view type 0 looks up its views; other types leave every field null.
            switch (viewType) {
                case 0 :
                    knownCheck = (CheckBox) layout.findViewById(R.id.conosciMagiaClasse);
                    circleField = (EditText) layout.findViewById(R.id.conosciMagiaLivello);
                    pointsField = (EditText) layout.findViewById(R.id.conosciMagiaPunti);
                    soloCheck = (CheckBox) layout.findViewById(R.id.conosciMagiaPgAttuale);
                    layoutKnown = layout.findViewById(R.id.lay_1);
                    layoutExtra = layout.findViewById(R.id.lay_2);
                    break;
            }
        }
    }

    /**
     * Type 0 maps to the checkbox item layout; the defaults and kept ids must be set before init.
     */
    public SpellListAdapter(Context context, Cursor c, int... keptIds) {
        defaults.put("0", R.layout.recycler_std_item_checkbox);
        setKeptIds(keptIds);
        init(context, false, false, c, defaults, idColumn);
        setTypeSixAnimated(true);
    }
}
