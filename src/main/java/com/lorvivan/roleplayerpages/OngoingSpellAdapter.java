/*
 * Shows ongoing spells from a cursor as a list with a header of view type 8 and rows of view type
 * 0. Rows take their name and spell id from the cursor; their clicks, long clicks and binds also
 * go to an optional InventoryItemListener while the adapter is enabled. Clicking the header shows
 * its title for a set time.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class OngoingSpellAdapter extends RecyclerEngine {
    private String idColumn = BaseColumns._ID;
    /**
     * Maps each view type, as a string, to its layout resource; filled in the constructor and
     * handed to init.
     */
    private ContentValues contentValues = new ContentValues();

    /**
     * Header click counter; each delayed hide task compares its own number with it to know whether
     * it is still the latest.
     */
    private int clickCount;

    @Override
    public void bindCellSize(RecyclerEngine.RecyclerHolder holder) {
        super.bindCellSize(holder);
        OngoingSpellHolder h = ((OngoingSpellHolder) holder);
        h.titleView.setText(getContext().getString(R.string.spell_ongoing_title));
        h.iconView.setImageResource(R.drawable.ic_clock_white_48);
    }

    @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType;
        return new OngoingSpellHolder(inflateLayout(parent, layoutId), this, viewType);
    }

    private InventoryItemListener itemListener;

    /**
     * Static, so one value holds for every instance; read at each header click.
     */
    public static int flashDurationMs = 2500;

    public void setItemListener(InventoryItemListener l) {
        itemListener = l;
    }

    @Override
    public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder item) {
        super.onItemBound(position, view, item);

        if (isEnabled() && itemListener != null) {
            itemListener.onItemBound(position, view, item);
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder item) {
        boolean r = super.onItemLongClick(view, item);
        if (isEnabled() && itemListener != null) {
            // With a listener present, its answer replaces the base result, though the base
            // handling still runs first.
            return itemListener.onItemLongClick(view, item);
        }
        return r;
    }

    @Override
    public void onItemClick(View v, final RecyclerEngine.RecyclerHolder holder) {
        final OngoingSpellHolder h = (OngoingSpellHolder) holder;

        // the header shows its title briefly; only the latest click hides it again
        if (holder.viewType == 8) {
            // With the 2500 ms default: a click at 0 ms takes id 1, another at 1000 ms takes id 2;
            // at 2500 ms the first task sees clickCount 2 and does nothing, and at 3500 ms the
            // second hides the title.
            final int id = ++this.clickCount;
            h.titleView.setVisibility(View.VISIBLE);
            // A Handler built without arguments posts to the looper of the thread that called
            // onItemClick.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (id == clickCount) {
                        h.titleView.setVisibility(View.GONE);
                    }

                }
            }, flashDurationMs);
        }
        else {
            super.onItemClick(v, holder);
            if (isEnabled() && itemListener != null) {
                itemListener.onItemClick(v, holder);
            }
        }
    }

    @Override
    public void bindDefaultSelected(RecyclerEngine.RecyclerHolder holder, int position) {
        String nome = getString(cursor.getColumnIndex("nome"), holder, false);
        OngoingSpellHolder h = (OngoingSpellHolder) holder;
        h.titleView.setText(nome);
        holder.putExtraInt("id_magia", cursor.getInt(cursor.getColumnIndex("m_pk")));
    }

    public OngoingSpellAdapter(Context c, boolean silentMode, Cursor cr, int... selectedIds) {
        this.contentValues.put("8", R.layout.tags_element_header_margin_full);
        this.contentValues.put("0", R.layout.tags_element_child);
        this.clickCount = 0;
        setKeptIds(selectedIds);
        init(c, false, silentMode, cr, contentValues, idColumn);
        setCardAnimated(true);
        setTypeOneHeaderClickable(false);
        enableHeader(false);
    }

    public static class OngoingSpellHolder extends RecyclerEngine.RecyclerHolder {
        TextView titleView;
        ImageView iconView;

        public OngoingSpellHolder(View itemView, InventoryItemListener listener, int viewType) {
            super(itemView, listener, viewType, true, false);
            // Only types 8 and 0 look up their views; any other type leaves titleView and iconView
            // null.
            switch (viewType) {
                case 8:
                    titleView = ((TextView) itemView.findViewById(R.id.txt1));
                    iconView = ((ImageView) itemView.findViewById(R.id.img1));
                    // The header title starts hidden and appears only during the timed display
                    // after a click.
                    titleView.setVisibility(View.GONE);
                    break;
                case 0:
                    titleView = ((TextView) itemView.findViewById(R.id.txt));
                    iconView = ((ImageView) itemView.findViewById(R.id.img1));
                    RecyclerEngine.bindClick(iconView, 1, this);
                    break;
            }
        }
    }
}
