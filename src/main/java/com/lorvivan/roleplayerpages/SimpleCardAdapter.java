/*
 * Shows cursor rows as cards with a title and a subtitle whose text is passed through
 * DiceFormula.evaluateText, using one layout for view type 0 and "_id" as the row id column.
 * Binds, clicks and long clicks are handled by RecyclerEngine first and are then forwarded to an
 * optional InventoryItemListener while the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class SimpleCardAdapter extends RecyclerEngine {
    private InventoryItemListener listener;
    private String idColumn = "_id";
    private ContentValues values = new ContentValues();

    public SimpleCardAdapter(Context context, boolean useGlobalDecorator, Cursor cursor, int... keptColumns) {
        super();

        // Maps view type "0" to its card layout; CardViewHolder looks up views only for that type.
        values.put("0", R.layout.recycler_std_item_card_squart);

        setKeptIds(keptColumns);

        init(context, false, useGlobalDecorator, cursor, values, idColumn);

        setCardAnimated(true);
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The adapter itself is passed to the holder as its listener.
        return new CardViewHolder(inflateLayout(parent, viewType), this, viewType);
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemBound(int position, View v, RecyclerHolder holder) {
        super.onItemBound(position, v, holder);
        if (isEnabled() && listener != null)
            listener.onItemBound(position, v, holder);
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerHolder holder) {
        boolean ret = super.onItemLongClick(v, holder);
        // When the event is forwarded, the listener's return value replaces the one from
        // RecyclerEngine.
        if (isEnabled() && listener != null)
            ret = listener.onItemLongClick(v, holder);
        return ret;
    }

    @Override
    public void onItemClick(View v, RecyclerHolder holder) {
        super.onItemClick(v, holder);
        if (isEnabled() && listener != null)
            listener.onItemClick(v, holder);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int type) {
        CardViewHolder curItemHold = (CardViewHolder) holder;
        // Column 1 is shown as the title; column 2 is evaluated as dice formula text before it is
        // shown.
        curItemHold.title.setText(getString(1, holder, false));
        curItemHold.subtitle.setText(DiceFormula.evaluateText(context, getString(2, holder, false)));
    }

    public static class CardViewHolder extends RecyclerHolder {
        TextView title, subtitle;

        public CardViewHolder(View itemView, InventoryItemListener listener, int itemType) {
            super(itemView, listener, itemType, false, false);

            // Holders of any other type keep title and subtitle null.
            if (itemType == 0) {
                title = itemView.findViewById(R.id.txt1);
                subtitle = itemView.findViewById(R.id.txt2);
            }
        }
    }
}
