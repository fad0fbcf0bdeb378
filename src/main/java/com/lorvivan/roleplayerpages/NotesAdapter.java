/*
 * Shows notes as cards in a list driven by a Cursor, reading title, subtitle and card color from
 * columns 1, 2 and 3. Setup happens in the constructor through RecyclerEngine's init and flags,
 * with view type 0 mapped to the note layout. Binding, clicks and long clicks run the base
 * behaviour first, then are forwarded to an optional listener while the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

class NotesAdapter extends RecyclerEngine
{
    /**
     * Set to 30 in the static block and passed to animateIn for every holder created.
     */
    public static int DEFAULT_PAGE_SIZE;
    private InventoryItemListener listener;
    private String idColumn;
    private ContentValues values;
    
    public NotesAdapter(final androidx.appcompat.app.AppCompatActivity activity, final boolean b, final Cursor cursor, final int n, final int... keptIds) {
        this.idColumn = "_id";
        this.values = new ContentValues();
        // Maps view type 0 to the note item layout; NotesViewHolder looks up its views only for
        // that type.
        this.values.put("0", R.layout.notes_recycler_item);
        this.setKeptIds(keptIds);
        this.init(activity, false, b, cursor, this.values, this.idColumn);
        this.createDecorator(activity, true, true, false);
        this.setTypeOneSelectable(true);
        this.setFooterEnabled(true);
        this.enableHeader(true);
        this.enableMarginLast(n);
    }
    
    @Override
    public RecyclerHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        final NotesViewHolder notesViewHolder = new NotesViewHolder(this.inflateLayout(viewGroup, n), this, n);
        this.animateIn(NotesAdapter.DEFAULT_PAGE_SIZE, notesViewHolder.itemView, R.anim.enter_appear_from_bottom_half, 4);
        return notesViewHolder;
    }
    
    public void setListener(final InventoryItemListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onItemBound(final int n, final View view, final RecyclerHolder RecyclerHolder) {
        super.onItemBound(n, view, RecyclerHolder);
        if (this.isEnabled() && this.listener != null) {
            this.listener.onItemBound(n, view, RecyclerHolder);
        }
    }
    
    @Override
    public boolean onItemLongClick(final View view, final RecyclerHolder RecyclerHolder) {
        final boolean onItemLongClick = super.onItemLongClick(view, RecyclerHolder);
        // The base handler always runs, but while enabled with a listener the listener's answer
        // replaces the base result.
        return (this.isEnabled() && this.listener != null) ? this.listener.onItemLongClick(view, RecyclerHolder) : onItemLongClick;
    }
    
    @Override
    public void onItemClick(final View view, final RecyclerHolder RecyclerHolder) {
        super.onItemClick(view, RecyclerHolder);
        if (this.isEnabled() && this.listener != null) {
            this.listener.onItemClick(view, RecyclerHolder);
        }
    }
    
    @Override
    public void bindDefaultSelected(final RecyclerHolder RecyclerHolder, final int n) {
        final NotesViewHolder notesViewHolder = (NotesViewHolder)RecyclerHolder;
        notesViewHolder.titleView.setText(this.getString(1, RecyclerHolder, false));
        notesViewHolder.subtitleView.setText(this.getString(2, RecyclerHolder, false));
        // Column 3 must hold a decimal integer color when non-blank, since Integer.parseInt throws
        // otherwise; blank uses -1.
        final String colorText = this.getString(3, RecyclerHolder, false);
        if (AppUtils.hasNonBlankText(colorText)) {
            this.setCardColor(notesViewHolder.card, Integer.parseInt(colorText));
        }
        else {
            this.setCardColor(notesViewHolder.card, -1);
        }
        this.getDecorator().decorate(notesViewHolder.subtitleView);
    }
    
    static {
        NotesAdapter.DEFAULT_PAGE_SIZE = 30;
    }
    
    public static class NotesViewHolder extends RecyclerHolder
    {
        CardView card;
        TextView titleView;
        TextView subtitleView;
        
        public NotesViewHolder(final View view, final InventoryItemListener InventoryItemListener, final int n) {
            super(view, InventoryItemListener, n, false, false);
            // For other view types card and both text views stay null, so bindDefaultSelected must
            // only receive type-0 holders.
            if (n == 0) {
                this.card = (CardView)view.findViewById(R.id.scheda);
                this.titleView = (TextView)view.findViewById(R.id.txt1);
                this.subtitleView = (TextView)view.findViewById(R.id.txt2);
                AppUtils.marqueeText(this.titleView);
            }
        }
    }
}
