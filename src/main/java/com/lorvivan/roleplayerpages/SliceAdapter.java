/*
 * RecyclerEngine adapter that shows one text line per cursor row, with a color view shown for
 * default-selected items and hidden for type-three ones. View types 0 and 3 both inflate
 * dice_item_slice, and the header and footer are enabled. Click, long-click and bind events go to
 * the base class first and are then forwarded to an optional InventoryItemListener while the
 * adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class SliceAdapter extends RecyclerEngine {
    public static int ANIMATION_DELAY = 50;
    private String idColumn = "_id";
    private InventoryItemListener listener;
    private ContentValues values;

    private void bindHolder(DiceSliceViewHolder h, boolean tipo1) {
        // The title text is column 1 of the current row.
        String testo = getString(1, h, false);
        h.titleView.setText(testo);
        View colore = h.colorView;
        if (tipo1) colore.setVisibility(View.VISIBLE);
        else colore.setVisibility(View.GONE);
    }

    @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerEngine.RecyclerHolder vh = new DiceSliceViewHolder(inflateLayout(parent, viewType), this, viewType);
        // New holders are animated in, with ANIMATION_DELAY as the delay, only when id 1 is among
        // the kept ids.
        if (isKept(1))
            animateIn(ANIMATION_DELAY, vh.itemView, com.lorvivan.roleplayerpages.R.anim.enter_appear_from_right_half, 0);
        return vh;
    }

    public void setEventListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder holder) {
        super.onItemBound(position, view, holder);
        if (!isEnabled() || (this.listener == null)) return;
        listener.onItemBound(position, view, holder);
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder vh) {
        boolean result = super.onItemLongClick(v, vh);
        // When the adapter is disabled or has no listener, the base class's answer is returned;
        // otherwise the listener's answer replaces it.
        if (!isEnabled() || (listener == null)) return result;
        return listener.onItemLongClick(v, vh);
    }

    @Override
    public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
        super.onItemClick(view, holder);
        if (!isEnabled() || (listener == null)) return;
        listener.onItemClick(view, holder);
    }

    @Override
    public void bindDefaultSelected(RecyclerEngine.RecyclerHolder viewHolder, int i) {
        bindHolder((DiceSliceViewHolder) viewHolder, true);
    }

    @Override
    public void bindTypeThreeSelected(RecyclerEngine.RecyclerHolder viewHolder, int i) {
        bindHolder((DiceSliceViewHolder) viewHolder, false);
    }

    public SliceAdapter(Context context, boolean multiSelect, Cursor cursor, int... keepIds) {
        values = new ContentValues();
        // Layouts are keyed by the view type as text, and both types use the same layout.
        values.put("0", R.layout.dice_item_slice);
        values.put("3", R.layout.dice_item_slice);
        setKeptIds(keepIds);
        init(context, false, multiSelect, cursor, values, this.idColumn);
        setHasStableIds(true);
        enableHeader(true);
        setFooterEnabled(true);
    }

    public static class DiceSliceViewHolder extends RecyclerEngine.RecyclerHolder {
        TextView titleView;
        View colorView;

        public DiceSliceViewHolder(View v, InventoryItemListener listener, int tipo) {
            super(v, listener, tipo, false, false);

            // Only types 0 and 3 look up their views; for any other type titleView and colorView
            // stay null, so bindHolder expects one of these two types.
            if (tipo == 0 || tipo == 3) {
                titleView = (TextView) v.findViewById(R.id.txt1);
                colorView = v.findViewById(R.id.vColor);
            }
        }
    }
}
